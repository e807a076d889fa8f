package com.sydatro.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Shared utilities for factoring zoom menus and combo boxes, managing shared
 * defaults between {@link ManagedFrame}s.
 */
public class ZoomUtility {
   private ZoomUtility() {
   }

   /**
    * New scales chosen from the combo box or the menu are copied here too, so later windows can
    * start from the last zoom used.
    */
   private static float defaultPreferredSizeScale = 1.0f;

   public static float getDefaultPreferredSizeScale() {
      return defaultPreferredSizeScale;
   }

   public static void setDefaultPreferredSizeScale(final float defaultPreferredSizeScale) {
      ZoomUtility.defaultPreferredSizeScale = defaultPreferredSizeScale;
   }

   /**
    * Creates the "Zoom window" menu.
    * 
    * @param target
    *           The {@link PreferredSizeScalable} provided directly or obtained from a managed frame.
    * @return The zoom menu, or null if the target is neither a {@link PreferredSizeScalable} nor a managed frame with a matching {@link PreferredSizeScalable} content pane.
    * @see ManagedFrame#getMatchingContentPane(Class)
    */
   @SuppressWarnings("unchecked")
   public static JMenu createZoomMenu(final Container target) {
      final PreferredSizeScalable scaleTarget;
      // A managed frame is scaled through its content pane that matches PreferredSizeScalable. Any
      // other target must implement the interface itself.
      if (target instanceof ManagedFrame) {
         scaleTarget = ((ManagedFrame) target).getMatchingContentPane(PreferredSizeScalable.class);
         if (scaleTarget == null) {
           return null;
         }
      } else if (!(target instanceof PreferredSizeScalable)) {
         return null;
      } else {
         scaleTarget = (PreferredSizeScalable) target;
      }

      final JMenu menu = new JMenu("Zoom window");

      // Each menu gets its own actions, so its items act on this target only.
      final ZoomAction[] menuActions = new ZoomAction[ZOOM_CHOICES.length];
      int value = 50;
      for (int i = 0; i < ZOOM_CHOICES.length; ++i) {
         final ZoomAction zoomAction = new ZoomAction(ZOOM_CHOICES[i], value);
         value += 10;
         menuActions[i] = zoomAction;
         zoomAction.setCurrentTarget(scaleTarget);
         final JMenuItem menuItem = new JMenuItem(zoomAction);
         menu.add(menuItem);
      }

      // Refresh the enabled flags from the current scale each time the menu opens
      menu.addMenuListener(new MenuListener() {
         public void menuSelected(MenuEvent e) {
            for (final ZoomAction zoomAction : menuActions) {
               zoomAction.setCurrentTarget(scaleTarget);
            }
         }

         public void menuDeselected(MenuEvent e) {
         }

         public void menuCanceled(MenuEvent e) {
         }
      });

      return menu;
   }

   /**
    * Holds 16 choices from 50% to 200% in steps of 10. createZoomMenu builds its actions from the
    * same start and step, so both must change together.
    */
   private final static String[] ZOOM_CHOICES = new String[16];

   static {
      int value = 50;
      for (int i = 0; i < ZOOM_CHOICES.length; ++i) {
         ZOOM_CHOICES[i] = (value + "%").intern();
         value += 10;
      }
   }

   /**
    * Returns null on the same conditions as createZoomMenu.
    */
   @SuppressWarnings("unchecked")
   public static JComboBox createZoomComboBox(final Container target) {
      final PreferredSizeScalable scaleTarget;
      if (target instanceof ManagedFrame) {
         scaleTarget = ((ManagedFrame) target).getMatchingContentPane(PreferredSizeScalable.class);
         if (scaleTarget == null) {
            return null;
         }
      } else if (!(target instanceof PreferredSizeScalable)) {
         return null;
      } else {
         scaleTarget = (PreferredSizeScalable) target;
      }
      
      // For example, a scale of 1.25 gives "125%". That text is not among the choices, but the
      // editable combo still shows it.
      final int current = Math.round(scaleTarget.getPreferredSizeScale() * 100);
      final JComboBox combo = new JComboBox(ZOOM_CHOICES);
      combo.setEditable(true);

      combo.setSelectedItem((current + "%").intern());
      combo.setMaximumRowCount(1 + ZOOM_CHOICES.length); // Show all choices without scrolling
      // Sizes the field for three digits and a percent sign. The maximum size then keeps layouts
      // from stretching it.
      combo.setPrototypeDisplayValue("444%");
      combo.setMaximumSize(combo.getPreferredSize());
      combo.setToolTipText("Zoom");
      SelectAllPolicy.addPolicy(combo);

      // Respond to user edit
      combo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String text = String.valueOf(combo.getSelectedItem());

            int ix = text.indexOf('%');
            if (ix >= 0) {
               text = text.substring(0, ix);
            }

            int percent;

            try {
               // Input is clamped to 10..500 percent, with or without a trailing '%'. For example,
               // "750%" gives 500 and a scale of 5.0. Text that does not parse leaves the scale
               // unchanged, and the combo then shows the current value again.
               percent = Math.max(10, Math.min(500, Integer.parseInt(text)));
               float scale = percent * 0.01f;
               scaleTarget.setPreferredSizeScale(scale);
               setDefaultPreferredSizeScale(scale);
            } catch (Exception ex) {
               // Fall back to the current scale
               percent = Math.round(scaleTarget.getPreferredSizeScale() * 100);
            }

            // Publish formatted value in combo
            combo.setSelectedItem((percent + "%").intern());

            Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                  .getFocusOwner();
            if (combo.isAncestorOf(focus) && (combo.getParent() != null)) {
               // Move focus away from the combo once the edit is applied
               combo.getParent().requestFocusInWindow();
            }
         }
      });

      // Only JComponent targets fire "preferredSizeScale" events. Other targets do not update the
      // combo when their scale is changed elsewhere.
      if (scaleTarget instanceof JComponent) {
         // We can listen for "preferredSizeScale" changes
         ((JComponent) scaleTarget).addPropertyChangeListener(
                     "preferredSizeScale", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                           int ix = Math.round(scaleTarget.getPreferredSizeScale() * 100);
                           combo.setSelectedItem((ix + "%").intern());
                        }
                     });
      }
      
      return combo;
   }

   /**
    * Carries one fixed scale. It acts on the target that createZoomMenu assigned to its menu.
    */
   @SuppressWarnings("unchecked")
   private static class ZoomAction extends AbstractAction {
      public static final String TARGET_COMPONENT = "targetComponent";

      private final float _preferredSizeScale;
      private PreferredSizeScalable _currentTarget;

      ZoomAction(String name, final int percent) {
         super(name);
         _preferredSizeScale = percent * 0.01f;
      }

      /**
       * The item is disabled when there is no target, or when the target's scale already equals
       * this action's scale exactly, as a float.
       */
      public void setCurrentTarget(PreferredSizeScalable currentTarget) {
         _currentTarget = currentTarget;
         setEnabled(currentTarget != null && currentTarget.getPreferredSizeScale() != _preferredSizeScale);
      }

      public void actionPerformed(final ActionEvent e) {
         if (_currentTarget != null) {
            _currentTarget.setPreferredSizeScale(_preferredSizeScale);
            setDefaultPreferredSizeScale(_preferredSizeScale);
         }
      }
   }
}
