package com.sydatro.gui;

import com.sydatro.util.StringUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Defines a model for use with any form of ToggleButton, (JToggleButton,
 * JCheckBox, JRadioButton).  Also allows sharing between these components and
 * JCheckBoxMenuItem and JRadioButtonMenuItem.
 */
public class ToggleModel extends JToggleButton.ToggleButtonModel {

   /** Name of bound property for Name. */
   public static final String NAME = "Name";
   /** Name of bound property for ShortDescription. */
   public static final String SHORT_DESCRIPTION = "ShortDescription";
   /** Property name used for the unselected icon. */
   public static final String SMALL_ICON = "SmallIcon";
   /** Property name used for the selected icon. */
   public static final String SMALL_SELECTED_ICON = "SmallSelectedIcon";
   /** Property name used for MnemonicKey. */
   public static final String MNEMONIC_KEY = "MnemonicKey";
   /** Property name used for MnemonicPosition. */
   public static final String MNEMONIC_POSITION = "MnemonicPosition";

   /**
    * Listeners registered here receive a change event only when putValue actually alters a stored
    * value.
    */
   private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
   /**
    * Holds the bound properties by key. Null is never stored; putting null removes the key
    * instead.
    */
   private final Map _values = new HashMap(7);

   
   public ToggleModel() {
      this(null, null);
   }

   public ToggleModel(final String name) {
      this(name, null);
   }

   /**
    * Both values go through putValue, so a null name or icon simply leaves that key absent.
    */
   public ToggleModel(final String name, final Icon smallIcon) {
      putValue(NAME, name);
      putValue(SMALL_ICON, smallIcon);
   }

   /**
    * Returns the value stored under the given key, or null if there is none.
    */
   public Object getValue(final String key) {
      return _values.get(key);
   }

   /**
    * A null value removes the key. Any other value is stored, and an event fires only if the
    * result differs from the old value by identity and by equals. Putting the same value twice
    * therefore fires nothing. A non-String value under SHORT_DESCRIPTION throws
    * ClassCastException.
    */
   public void putValue(final String key, Object value) {
      final Object old;

      if (value == null) {
         old = _values.remove(key);
      } else {
         // The short description is stored in tooltip form.
         if (key.equals(SHORT_DESCRIPTION)) {
            value = StringUtil.toToolTipString((String) value);
         }
         old = _values.put(key, value);
      }

      if (old != value && (old == null || !old.equals(value))) {
         _propertyChangeSupport.firePropertyChange(key, old, value);
      }
   }

   /**
    * Propagate events if any value associated with a key is modified.
    */
   public void addPropertyChangeListener(final PropertyChangeListener listener) {
      _propertyChangeSupport.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(final PropertyChangeListener listener) {
      _propertyChangeSupport.removePropertyChangeListener(listener);
   }

   /**
    * Simulates a click by arming, pressing and releasing the model.
    */
   public void doClick() {
      // The order matters: a ToggleButtonModel toggles its selection and fires its action only
      // when it is released while still armed. Disarming before releasing would do neither.
      setArmed(true);
      setPressed(true);
      setPressed(false);
      setArmed(false);
   }

   /** Binds a button to this model and keeps it in sync with the model's properties. */
   private static class Bridge implements Disposable, PropertyChangeListener {
      private final AbstractButton _button;
      private final ToggleModel _model;

      /**
       * Installs the model, copies the current property values onto the button, then listens for
       * later changes. Registering the listener last means the button reacts to no event before it
       * is fully set up.
       */
      Bridge(final AbstractButton button, final ToggleModel model) {
         _button = button;
         _model = model;

         // Install model before registering the listener
         _button.setModel(model);

         
         _button.setText((String) model.getValue(NAME));
         _button.setIcon(_model.getWrappedIcon(_button, (Icon) model.getValue(SMALL_ICON)));
         _button.setSelectedIcon(_model.getWrappedIcon(_button, (Icon) model
               .getValue(SMALL_SELECTED_ICON)));
         _button.setToolTipText(StringUtil.toToolTipString((String) model
               .getValue(SHORT_DESCRIPTION)));
         
         final Integer mnemonic = (Integer) model.getValue(MNEMONIC_KEY);
         // An absent mnemonic leaves the button's own default in place here. propertyChange clears
         // the mnemonic explicitly instead.
         if (mnemonic != null) {
            _button.setMnemonic(mnemonic.intValue());
         }

         final Integer displayedMnemonicIndex = (Integer) model.getValue(MNEMONIC_POSITION);
         if (displayedMnemonicIndex != null) {
            _button.setDisplayedMnemonicIndex(displayedMnemonicIndex.intValue());
         }

         // Finally install the listener
         _model.addPropertyChangeListener(this);
      }

      /** Removes listener and uninstalls model. */
      public void dispose() {
         // First remove listener, then uninstall model
         _model.removePropertyChangeListener(this);
         // Only the listener is removed at once. The model is detached later on the event dispatch
         // thread.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _button.setModel(null);
            }
         });
      }

      /**
       * A removed value arrives as null. It clears the text, icon or tooltip, resets the mnemonic
       * to 0 and the displayed index to -1. Keys not listed here are ignored.
       */
      public void propertyChange(final PropertyChangeEvent e) {
         final String key = e.getPropertyName();
         final Object value = e.getNewValue();

         if (key.equals(NAME)) {
            _button.setText((String) value);
         } else if (key.equals(SMALL_ICON)) {
            _button.setIcon(_model.getWrappedIcon(_button, (Icon) value));
         } else if (key.equals(SMALL_SELECTED_ICON)) {
            _button.setSelectedIcon(_model.getWrappedIcon(_button, (Icon) value));
         } else if (key.equals(SHORT_DESCRIPTION)) {
            _button.setToolTipText(StringUtil.toToolTipString((String) value));
         } else if (key.equals(MNEMONIC_KEY)) {
            _button.setMnemonic((value == null) ? 0 : ((Integer) value).intValue());
         } else if (key.equals(MNEMONIC_POSITION)) {
            _button
                  .setDisplayedMnemonicIndex((value == null) ? -1 : ((Integer) value).intValue());
         }
      }
   }

   /**
    * Each of the five component classes below is bound to a model through its own Bridge. Calling
    * dispose unbinds it.
    */
   private static class ToggleButton extends JToggleButton implements Disposable {
      private final Bridge _bridge;

      ToggleButton(final ToggleModel model) {
         _bridge = new Bridge(this, model);
      }

      public void dispose() {
         _bridge.dispose();
      }

      /**
       * Detaches this button's item listener from the previous model and clears the field before
       * the superclass installs the new model.
       */
      public void setModel(ButtonModel model) {
         ButtonModel oldModel = getModel();
         if ((oldModel != null) && (itemListener != null)) {
            oldModel.removeItemListener(itemListener);
            itemListener = null;
         }
         super.setModel(model);
      }
   }

   /** Creates a new ToggleButton linked to this model. */
   public JToggleButton createToggleButton() {
      // Every call returns a new component sharing this model's selection and properties. Call
      // dispose when it is discarded, or the model keeps it as a listener.
      return new ToggleButton(this);
   }

   private static class RadioButton extends JRadioButton implements Disposable {
      private final Bridge _bridge;

      RadioButton(final ToggleModel model) {
         _bridge = new Bridge(this, model);
      }

      public void dispose() {
         _bridge.dispose();
      }

      public void setModel(ButtonModel model) {
         ButtonModel oldModel = getModel();
         if ((oldModel != null) && (itemListener != null)) {
            oldModel.removeItemListener(itemListener);
            itemListener = null;
         }
         super.setModel(model);
      }
   }

   /** Creates a new RadioButton linked to this model. */
   public JRadioButton createRadioButton() {
      return new RadioButton(this);
   }

   private static class CheckBox extends JCheckBox implements Disposable {
      private final Bridge _bridge;

      CheckBox(final ToggleModel model) {
         _bridge = new Bridge(this, model);
      }

      public void dispose() {
         _bridge.dispose();
      }

      public void setModel(ButtonModel model) {
         ButtonModel oldModel = getModel();
         if ((oldModel != null) && (itemListener != null)) {
            oldModel.removeItemListener(itemListener);
            itemListener = null;
         }
         super.setModel(model);
      }
   }

   /** Creates a new CheckBox linked to this model. */
   public JCheckBox createCheckBox() {
      return new CheckBox(this);
   }

   private static class RadioButtonMenuItem extends JRadioButtonMenuItem
         implements Disposable {
      private final Bridge _bridge;

      RadioButtonMenuItem(final ToggleModel model) {
         _bridge = new Bridge(this, model);
      }

      public void dispose() {
         _bridge.dispose();
      }

      public void setModel(ButtonModel model) {
         ButtonModel oldModel = getModel();
         if ((oldModel != null) && (itemListener != null)) {
            oldModel.removeItemListener(itemListener);
            itemListener = null;
         }
         super.setModel(model);
      }
   }

   /** Creates a new RadioButtonMenuItem linked to this model. */
   public JRadioButtonMenuItem createRadioButtonMenuItem() {
      return new RadioButtonMenuItem(this);
   }

   private static class CheckBoxMenuItem extends JCheckBoxMenuItem implements Disposable {
      private final Bridge _bridge;

      CheckBoxMenuItem(final ToggleModel model) {
         _bridge = new Bridge(this, model);
      }

      public void dispose() {
         _bridge.dispose();
      }

      public void setModel(ButtonModel model) {
         ButtonModel oldModel = getModel();
         if ((oldModel != null) && (itemListener != null)) {
            oldModel.removeItemListener(itemListener);
            itemListener = null;
         }
         super.setModel(model);
      }
   }

   /** Creates a new CheckBoxMenuItem linked to this model. */
   public JCheckBoxMenuItem createCheckBoxMenuItem() {
      return new CheckBoxMenuItem(this);
   }

   /**
    * Provide a hook for wrapping the icon; pads it when the button uses a JGoodies UI.
    * 
    * @param button
    *           the button being wrapped
    * @param icon
    *           The icon to wrap
    */
   protected Icon getWrappedIcon(final AbstractButton button, final Icon icon) {
      // Icons are padded only when the button's UI class name starts with "com.jgoodies". Any
      // other UI gets the icon unchanged. For example, a 16x16 icon becomes 24x18.
      if ((icon != null)
            && button.getUI().getClass().getName().startsWith("com.jgoodies")) {
         return new PaddedIcon(icon, new Insets(1, 4, 1, 4));
      }
      return icon;
   }

   /**
    * Adds the given insets as padding around an icon.
    */
   private static class PaddedIcon implements Icon {
      private final Icon _underlying;
      private final Insets _insets;

      PaddedIcon(final Icon delegate, final Insets insets) {
         this._underlying = delegate;
         this._insets = insets;
      }

      public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
         // The underlying icon is offset by the left and top insets. The right and bottom insets
         // only enlarge the reported size.
         _underlying.paintIcon(c, g, x + _insets.left, y + _insets.top);
      }

      public int getIconWidth() {
         return _underlying.getIconWidth() + _insets.left + _insets.right;
      }

      public int getIconHeight() {
         return _underlying.getIconHeight() + _insets.top + _insets.bottom;
      }
   }
}
