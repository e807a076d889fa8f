/*
 * Swing action that flips a window's always-on-top state on each invocation, reading the state
 * from the window rather than storing it, and fires an alwaysOnTop property change with the old
 * and new values.
 */
package com.sydatro.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Action that toggles whether the provided Window stays on top of other windows.
 *
 */
public class AlwaysOnTopAction extends AbstractAction {

   private final Window _window;

   public static final String ALWAYS_ON_TOP = "alwaysOnTop";

   public AlwaysOnTopAction(Window window) {
      _window = window;
      setEnabled(true);
      putValue(NAME, "Always on Top");
      putValue(SHORT_DESCRIPTION, "Always on Top");
   }

   /**
    * Goes through actionPerformed so the enabled check and the property change apply; nothing
    * happens when the state already matches or the action is disabled.
    */
   public void setOnTop(boolean onTop) {
      if /* different */(onTop != isAlwaysOnTop()) {
         actionPerformed(null);
      }
   }

   /**
    * @param e
    *           can be null.
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      if (!isEnabled()) {
         return;
      }
      boolean oldValue = isAlwaysOnTop();
      boolean newValue = !oldValue;
      _window.setAlwaysOnTop(newValue);
      this.firePropertyChange(ALWAYS_ON_TOP, oldValue, newValue);
   }

   public boolean isAlwaysOnTop() {
      return _window.isAlwaysOnTop();
   }

   /**
    * @return the checkbox menu item that manages this action.
    */
   public JCheckBoxMenuItem getManagedCheckboxMenuItem() {
      // Each call builds a new item; overriding configurePropertiesFromAction makes it start
      // checked to match the window's current state. The cast assumes that any action set on the
      // item is an AlwaysOnTopAction.
      return new JCheckBoxMenuItem(this) {

         @Override
         protected void configurePropertiesFromAction(Action a) {
            super.configurePropertiesFromAction(a);
            if (a != null) {
               this.setSelected(((AlwaysOnTopAction) a).isAlwaysOnTop());
            }
         }
      };
   }
}
