package com.sydatro.gui;

import com.l2fprod.common.swing.plaf.wrap.WrapBorder;
import com.l2fprod.common.swing.plaf.wrap.Wrapper;
import com.sydatro.log.LoggingContext;
import com.sydatro.log.RuntimeLoggingConfig;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.ReflectUtil;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractSpinnerModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

public class UIUtil {

    private static final LoggingContext log = LoggingContext.Factory.create(UIUtil.class);

    private UIUtil() {}

    /**
     * Set the {@link Cursor} for a {@link Component} and all descendant components.
     *
     * @param comp the component to manipulate
     * @param cur the new cursor value
     */
    public static void recursiveSetCursor(Component comp, Cursor cur) {
        comp.setCursor(cur);
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (int i = cont.getComponentCount() - 1; i >= 0; --i) {
                recursiveSetCursor(cont.getComponent(i), cur);
            }
        }
    }

    /**
     * Set the {@link PreferredSizeScalable#setPreferredSizeScale} for all {@link Component}s
     * that are implementations of {@link PreferredSizeScalable}. Does
     * not operate recursively.
     *
     * @param cont the container to manipulate
     * @param scale the scale parameter
     *
     * @see PreferredSizeScalable
     */
    public static void recursiveSetScale(Container cont, float scale) {
        for (int i = cont.getComponentCount() - 1; i >= 0; --i) {
            Component comp = cont.getComponent(i);
            if (comp instanceof PreferredSizeScalable) {
                ((PreferredSizeScalable) comp).setPreferredSizeScale(scale);
            }
        }
    }

    /**
     * Find the first {@link Component} at or descendant of {@code comp}.
     *
     * @param comp the comp to (at least partially) search
     * @param clazz the class of {@code Component} to find
     *
     * @return the first instance of {@code clazz} at or descendant from {@code comp} or null
     *      if none can be found.
     */
    public static <T extends Component> T findDescendant(Component comp, Class<T> clazz) {
        if (clazz.isAssignableFrom(comp.getClass())) {
            return clazz.cast(comp);
        }

        // we know that comp is not an instance of T, so if it's not a container
        // then we'll definitely not find what is looking for
        if (!(comp instanceof Container)) {
            return null;
        }
        Container cont = (Container) comp;
        // comp itself is tested first. Children are then searched from the last index down, depth
        // first, and the first match in that order wins.
        for (int i = cont.getComponentCount() - 1; i >= 0; --i) {
            Component ancestor = findDescendant(cont.getComponent(i), clazz);
            if (ancestor != null) {
                return clazz.cast(ancestor);
            }
        }
        return null;
    }

    /**
     * Find the first {@link Component} that is {@code comp} or encloses it.
     *
     * @param comp the comp to (at least partially) search
     * @param clazz the class of {@code Component} to find
     *
     * @return the first instance of {@code clazz} that encloses {@code comp} or null
     *      if none can be found.
     */
    public static <T extends Component> T findAncestor(Component comp, Class<T> clazz) {
        // comp itself is tested before its parents.
        while (comp != null) {
            if (clazz.isAssignableFrom(comp.getClass())) {
                return clazz.cast(comp);
            }
            comp = comp.getParent();
        }
        return null;
    }

    /**
     * This method sets up a lightweight component focus mechanism for label
     * mnemonics.  It removes the default mnemonic behavior from labels.
     *
     * @param label {@code label} must not be null
     * @param mnemonic the mnemonic character
     *
     * @see #setLabelFocusMnemonic(JLabel, char, Action)
     */
    public static void setLabelFocusMnemonic(JLabel label, char mnemonic) {
        setLabelFocusMnemonic(label, mnemonic, getLabelFocusAction(label));
    }

    /**
     * This method sets up a lightweight component focus mechanism for label
     * mnemonics.  It removes the default mnemonic behavior from labels.
     *
     * @param label {@code label} must not be null
     * @param mnemonic the mnemonic character
     * @param action the action that should be executed when the mnemonic on
     * the label is pressed
     */
    public static void setLabelFocusMnemonic(JLabel label, char mnemonic, Action action) {
        label.setDisplayedMnemonic(mnemonic);
        //remove the default look and feel mnemonic registration for the char

        InputMap inputMap = SwingUtilities.getUIInputMap(label, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Clearing the UI input map removes every look-and-feel binding of the label for this
        // condition, not just the mnemonic. The displayed mnemonic set above still underlines the
        // character.
        if (inputMap != null) {
            inputMap.clear();
        }

        // The char is used as a key code, so it matches only where it equals a VK_ code, such as
        // 'A'-'Z' or '0'-'9'.
        KeyStroke mnemonicKS = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, false);
        // The key is the same for every character. Calling again on one label maps it to the new
        // action, and a keystroke bound by an earlier call also reaches that action.
        final String KEY = "focusMnemonic";
        label.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(mnemonicKS, KEY);
        label.getActionMap().put(KEY, action);
    }

    private static AbstractAction getLabelFocusAction(final JLabel theLabel) {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Nothing happens unless the label is enabled and showing and its labelFor is a
                // JComponent.
                if (theLabel.isEnabled() && theLabel.isShowing()
                        && theLabel.getLabelFor() instanceof JComponent) {
                    JComponent labelFor = (JComponent) theLabel.getLabelFor();
                    // A spinner passes focus on to the text field of a default editor, so typing
                    // starts in the editable field.
                    if (labelFor instanceof JSpinner) {
                        JComponent editor = ((JSpinner) labelFor).getEditor();
                        if (editor instanceof JSpinner.DefaultEditor) {
                            labelFor = ((JSpinner.DefaultEditor) editor).getTextField();
                        }
                    }
                    labelFor.grabFocus();
                    // Buttons are also clicked, so the mnemonic of a label for a check box toggles
                    // it.
                    if (labelFor instanceof AbstractButton) {
                        ((AbstractButton) labelFor).doClick();
                    }
                }
            }
        };
    }

    /**
     * This method sets up a lightweight component focus mechanism for label
     * mnemonics.  It removes the default mnemonic behavior from labels.
     *
     * @param focusable the component on which the mnemonic key binding is registered
     * @param label {@code label} must not be null
     * @param mnemonic the mnemonic character
     *
     * @see #setLabelFocusMnemonic(javax.swing.JLabel,char)
     */
    public static void setLabelFocusMnemonic(JComponent focusable, JLabel label, char mnemonic) {
        setLabelFocusMnemonic(focusable, label, mnemonic, getLabelFocusAction(label));
    }

    /**
     * This method sets up a lightweight component focus mechanism for label
     * mnemonics.  It removes the default mnemonic behavior from labels.
     *
     * @param focusable the component on which the mnemonic key binding is registered
     * @param label {@code label} must not be null
     * @param mnemonic the mnemonic character
     * @param action the action that should be executed when the mnemonic on
     * the label is pressed
     */
    public static void setLabelFocusMnemonic(JComponent focusable, JLabel label,
            char mnemonic, Action action) {
        label.setDisplayedMnemonic(mnemonic);

        //remove the default look and feel mnemonic registration for the char

        InputMap inputMap = SwingUtilities.getUIInputMap(label, JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (inputMap != null) {
            inputMap.clear();
        }

        KeyStroke mnemonicKS = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, false);
        // The key includes the character, so several labels can register distinct mnemonics on one
        // focusable. The binding sits in the ancestor map and fires only while focus is inside
        // focusable.
        final String KEY = "focusMnemonic_" + mnemonic;
        focusable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(mnemonicKS, KEY);
        focusable.getActionMap().put(KEY, action);
    }

    /**
     * Remove any mnemonics on the given label.  This is useful for example
     * when a label's text will be flipped back and forth between editable and
     * noneditable states. (Leaving a mnemonic up on a label that is sitting
     * next to a noneditable jtextfield will cause a confusing focus to occur.)
     *
     * @param label the label on which to remove the mnemonics
     */
    public static void removeMnemonics(JLabel label) {
        label.setDisplayedMnemonic(0);
        // Only the label's own focused-window map is searched. Bindings made on a separate
        // focusable by the four-argument setLabelFocusMnemonic stay in place. allKeys returns null
        // when the map holds no bindings.
        InputMap inputMap = label.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = label.getActionMap();
        KeyStroke[] keyStrokes = inputMap.allKeys();
        if (keyStrokes == null) {
            return;
        }
        for (KeyStroke keyStroke : keyStrokes) {
            if ((keyStroke.getModifiers() & ~KeyEvent.ALT_MASK) == KeyEvent.ALT_DOWN_MASK) {
                // The action key is looked up before the binding is removed, so it can be dropped
                // from the action map as well.
                Object key = inputMap.get(keyStroke);
                inputMap.remove(keyStroke);
                if (key != null) {
                    actionMap.remove(key);
                }
            }
        }
    }

    /**
     * Set a mnemonic for a label.  The string will be decoded.
     *
     * @param label the label
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(JLabel label, String mnemonic) {
        // The cast picks the JComponent overload with a null parent, so the mnemonic is bound on
        // the label itself.
        setMnemonic((JComponent) null, label, mnemonic);
    }

    /**
     * Set the mnemonic for a label.  The string will be decoded.
     *
     * @param p the parent component
     * @param label the label
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(JComponent p, JLabel label, String mnemonic) {
        setMnemonic(p, label, mnemonic, getLabelFocusAction(label));
    }

    /**
     * Set the mnemonic for a label.  The string will be decoded.
     *
     * @param p the parent component
     * @param label the label
     * @param mnemonic the mnemonic
     * @param action the action executed when the mnemonic is pressed
     */
    public static void setMnemonic(JComponent p, JLabel label, String mnemonic, Action action) {
        // The string encodes a character and an optional decimal index to underline: "S3" sets 'S'
        // and underlines the character at index 3. Null or empty input does nothing.
        if (mnemonic == null || mnemonic.length() == 0) {
            return;
        }
        if (p != null) {
            setLabelFocusMnemonic(p, label, mnemonic.charAt(0), action);
        } else {
            setLabelFocusMnemonic(label, mnemonic.charAt(0), action);
        }

        if (mnemonic.length() == 1) {
            return;
        }

        // A tail that is not a number, or an index outside the text, is ignored, and the mnemonic
        // set above stays.
        try {
            label.setDisplayedMnemonicIndex(Integer.parseInt(mnemonic.substring(1)));
        } catch (Exception exception2) {
        }
    }

    /**
     * Set a mnemonic for a button.  The string will be decoded.
     *
     * @param button the button
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(AbstractButton button, String mnemonic) {
        setMnemonic(null, button, mnemonic);
    }

    /**
     * Set the mnemonic for a button.  The string will be decoded.
     *
     * @param p the parent component
     * @param button the button
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(JComponent p, AbstractButton button, String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0) {
            return;
        }
        if (p != null) {
            setMnemonic(p, button, mnemonic.charAt(0));
        } else {
            button.setMnemonic((int) mnemonic.charAt(0));
        }

        if (mnemonic.length() == 1) {
            return;
        }

        // As for labels, a bad index is ignored and the mnemonic character stays set.
        try {
            button.setDisplayedMnemonicIndex(Integer.parseInt(mnemonic.substring(1)));
        } catch (Exception exception2) {
        }
    }

    /**
     * Set the mnemonic for a component with a specific action.  The string will be decoded.
     * {@code Action}'s do not have mnemonic components so anything more than one character
     * will be ignored.
     *
     * @param comp the component to connect to.
     * @param action the action as the target of the mnemonic
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(JComponent comp, Action action, String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0) {
            return;
        }
        if (comp != null) {
            setMnemonic(comp, action, mnemonic.charAt(0));
        } else {
            // With no component there is nothing to bind to. The new exception puts the caller's
            // stack trace in the log.
            log.warn("setMnemonic: call has no effect", new Exception());
        }
    }

    /**
     * Set a mnemonic for a {@code ToggleModel}. The string will be decoded.
     *
     * @param mdl the model
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(ToggleModel mdl, String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0) {
            return;
        }
        // The character is stored as an Integer under "MnemonicKey", the key name of
        // Action.MNEMONIC_KEY.
        mdl.putValue("MnemonicKey", (int) mnemonic.charAt(0));

        if (mnemonic.length() == 1) {
            return;
        }

        try {
            // The index is stored under "MnemonicPosition". An unparsable tail leaves only the
            // character set.
            mdl.putValue("MnemonicPosition", Integer.parseInt(mnemonic.substring(1)));
        } catch (Exception exception2) {
        }
    }

    /**
     * Set a mnemonic for an {@code Action}. The position of
     * the mnemonic is ignored for actions.
     *
     * @param action the action
     * @param mnemonic the mnemonic
     */
    public static void setMnemonic(Action action, String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0) {
            return;
        }
        // Only the first character is used; any index in the string is ignored.
        action.putValue("MnemonicKey", (int) mnemonic.charAt(0));
    }

    /**
     * This method sets up a lightweight component focus mechanism for button
     * mnemonics.  It removes the default mnemonic behavior from buttons.
     *
     * @param p {@code p} must not be null
     * @param button {@code button} must not be null
     * @param mnemonic the mnemonic character
     */
    public static void setMnemonic(final JComponent p, final AbstractButton button,
            char mnemonic) {
        button.setMnemonic(mnemonic);
        // Removing the button's focused-window map drops the look and feel's own mnemonic binding,
        // so the mnemonic fires only through p.
        button.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, null);

        // In WHEN_ANCESTOR_OF_FOCUSED_COMPONENT the mnemonic works only while focus is inside p.
        // The keys carry the character, so different mnemonics on the same p stay apart; a second
        // call with the same character replaces the first.
        InputMap inputMap = p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        final String KEY1 = "focusMnemonic1_" + mnemonic;
        final String KEY2 = "focusMnemonic2_" + mnemonic;

        // The char is widened to an int key code. It matches only where it equals a VK_ code, as
        // 'A'-'Z' and '0'-'9' do.
        KeyStroke mnemonicKS1 = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, false);
        KeyStroke mnemonicKS2 = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, true);

        // releasing the key without ALT also triggers the release action
        KeyStroke mnemonicReleaseKS = KeyStroke.getKeyStroke(mnemonic, 0, true);

        // The press goes to the button's "pressed" action and the release to "released", so the
        // button arms and then clicks as it would with a mouse.
        inputMap.put(mnemonicKS1, KEY1);
        inputMap.put(mnemonicKS2, KEY2);
        // Without this binding, letting go of ALT before the letter would leave the button
        // pressed, because the bare release would not reach the "released" action.
        inputMap.put(mnemonicReleaseKS, KEY2);

        p.getActionMap().put(KEY1, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The event is given the button as its source because the button's own pressed and
                // released actions act on the event source. Nothing happens unless the button is
                // enabled and showing.
                Action action = button.getActionMap().get("pressed");
                if (button.isEnabled() && button.isShowing() && action != null) {
                    action.actionPerformed(
                            new ActionEvent(button, e.getID(), e.getActionCommand()));
                }
            }
        });

        p.getActionMap().put(KEY2, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Action action = button.getActionMap().get("released");
                if (button.isEnabled() && button.isShowing() && action != null) {
                    action.actionPerformed(
                            new ActionEvent(button, e.getID(), e.getActionCommand()));
                }
            }
        });
    }

    /**
     * This method sets up a lightweight mnemonic mechanism for actions. That can be
     * used as an appropriate way to guarantee that mnemonics can be used for actions
     * registered to components other than buttons.
     *
     * @param comp {@code comp} must not be null
     * @param action the action that should be called when the mnemonic is
     * pressed
     * @param mnemonic the mnemonic character
     */
    public static void setMnemonic(JComponent comp, Action action, char mnemonic) {
        InputMap inputMap = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        final String KEY1 = "focusMnemonic1_" + mnemonic;
        final String KEY2 = "focusMnemonic2_" + mnemonic;

        KeyStroke mnemonicKS1 = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, false);
        KeyStroke mnemonicKS2 = KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_DOWN_MASK, true);

        // releasing the key without ALT is bound to a no-op action
        KeyStroke mnemonicReleaseKS = KeyStroke.getKeyStroke(mnemonic, 0, true);

        inputMap.put(mnemonicKS1, KEY1);
        inputMap.put(mnemonicKS2, KEY2);
        inputMap.put(mnemonicReleaseKS, KEY2);

        comp.getActionMap().put(KEY1, action);

        // The releases, with or without ALT, go to an action that does nothing, so they are
        // consumed here instead of reaching other bindings.
        comp.getActionMap().put(KEY2, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Set the clipped text of a text component.  If the text is too wide to
     * fit within the component it will be clipped and '...' appended.  User
     * is responsible for restoring any focus field if necessary.
     *
     * @param comp the text component (JTextField, JTextArea, etc)
     * @param text text to set
     * @param tipText tip text to set (if the text is not clipped)
     */
    public static void setClippedText(final JTextComponent comp, String text, String tipText) {
        Font font = comp.getFont();
        FontMetrics fm = comp.getFontMetrics(font);
        Insets insets = comp.getInsets();
        // The available width is the component's current width less its insets, so the component
        // must already be laid out. At width 0 any non-empty text is clipped.
        int width = comp.getWidth();
        width -= insets.left + insets.right;
        int textWidth = SwingUtilities.computeStringWidth(fm, text);
        if (textWidth <= width) {
            comp.setText(text);
            comp.setToolTipText(tipText);
        } else {
            String dots = "...";
            int dotsWidth = SwingUtilities.computeStringWidth(fm, dots);
            // The prefix gets the width left after the dots and a further 5-pixel margin. Example:
            // a field 120 wide with insets of 2 and 2 and dots 12 wide leaves 120 - 4 - 12 - 5 =
            // 99 pixels for the prefix.
            String subString = computeSubstringToFit(text,
                    width - dotsWidth - 5, fm);
            comp.setText(subString + dots);
            // When the text is clipped, the tooltip shows the full text and tipText is not used.
            comp.setToolTipText(text);
        }
    }

    /**
     * Binary search over the prefix length. A prefix narrower than w moves start up, a wider one
     * moves end down, and an exact width match is returned at once. An empty string, or a w of
     * zero or less, yields "".
     */
    private static String computeSubstringToFit(String string, int w, FontMetrics fm) {
        int start = 0;
        int end = string.length() - 1;
        while (start <= end) {
            int pivot = (start + end) >> 1;
            String subString = string.substring(0, pivot);
            int width = SwingUtilities.computeStringWidth(fm, subString);
            if (width < w) {
                start = pivot + 1;
            } else if (width > w) {
                end = pivot - 1;
            } else {
                return subString;
            }
        }
        return string.substring(0, start);
    }

    /**
     * Restore the tab focus traversal of JComponents so that tab
     * and shift tab work.
     *
     * @param comp the component with the problem.
     */
    public static void restoreTabFocusTraversal(final JComponent comp) {
        // The sets are copied because getFocusTraversalKeys returns an unmodifiable set. Existing
        // keys are kept and Tab and Shift+Tab are added.
        Set<AWTKeyStroke> forwardKeys = new HashSet<AWTKeyStroke>(
                comp.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        Set<AWTKeyStroke> backwardKeys = new HashSet<AWTKeyStroke>(
                comp.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        forwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
        backwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK));
        comp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeys);
        comp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardKeys);
    }

    /**
     * Grab a JSpinner that contains the input model.  The editor's text field
     * is replaced with one that does not consume ENTER, and consumes ESCAPE
     * only if it changed the text.
     *
     * @param model the model for the spinner.  Can be
     *    anything derived from {@code AbstractSpinnerModel}, but likely from
     *    SpinnerNumberModel or SpinnerDateModel.
     *
     * @return JSpinner with properly nested input model.
     */
    public static JSpinner getSpinner(AbstractSpinnerModel model) {
        JFormattedTextField tf = new JFormattedTextField() {
            @Override
            protected boolean processKeyBinding(
                    KeyStroke ks, KeyEvent evt, int condition, boolean pressed) {
                // The text is read before the binding runs so that the ESCAPE case can tell
                // whether the field reverted an edit.
                String text = getText();
                boolean processed = super.processKeyBinding(ks, evt, condition, pressed);
                // ENTER is still processed by the field, which can commit the edit. Returning
                // false lets ancestor and window bindings, such as a dialog's default button, see
                // the key as well.
                if (ks.equals(KeyStroke.getKeyStroke("ENTER"))) {
                    return false;
                }
                // ESCAPE counts as handled only when it changed the text. An ESCAPE with nothing
                // to revert goes on to the ancestors.
                if (ks.equals(KeyStroke.getKeyStroke("ESCAPE"))) {
                    return !text.equals(getText());
                }
                return processed;
            }
        };

        JSpinner spinner = new JSpinner(model);
        JSpinner.DefaultEditor e = (JSpinner.DefaultEditor) spinner.getEditor();
        JFormattedTextField ftf = e.getTextField();
        tf.setEditable(ftf.isEditable());
        tf.setFormatterFactory(ftf.getFormatterFactory());
        tf.setHorizontalAlignment(ftf.getHorizontalAlignment());
        tf.setColumns(ftf.getColumns());
        // The old field stops sending value changes to the editor before it is swapped out. The
        // new field is registered only after setValue, so setting the initial value is not pushed
        // back into the model.
        ftf.removePropertyChangeListener(e);
        e.remove(ftf);
        e.add(tf);
        tf.setValue(spinner.getValue());
        tf.addPropertyChangeListener(e);

        // Setting the same editor again would fire no change, so a throwaway editor is swapped in
        // first; switching back to e makes the spinner install e again with its replacement field.
        // Switching away from a DefaultEditor dismisses it, which drops it as a change listener of
        // the spinner, so e is added back as a listener below.
        spinner.setEditor(new JSpinner.DefaultEditor(spinner));
        spinner.setEditor(e);
        spinner.addChangeListener(e);
        // The formatter is read from the original field, whose formatter factory the new field has
        // shared since the copy above. With these settings invalid keystrokes are refused, each
        // valid edit is committed to the model at once, and typing overwrites.
        if (model instanceof SpinnerNumberModel && ftf.getFormatter() instanceof NumberFormatter) {
            NumberFormatter nf = (NumberFormatter) ftf.getFormatter();
            nf.setAllowsInvalid(false);
            nf.setCommitsOnValidEdit(true);
            nf.setOverwriteMode(true);
        }
        return spinner;
    }

    public static void enableSelectAllOnFocus(JTextComponent textComponent) {
        SelectAllPolicy.addPolicy(textComponent);
    }

    public static void enableSelectAllOnFocus(JComboBox comboBox) {
        SelectAllPolicy.addPolicy(comboBox);
    }

    public static void enableSelectAllOnFocus(JSpinner spinner) {
        SelectAllPolicy.addPolicy(spinner);
    }

    /**
     * Restrict the input field to only integer values.
     *
     * @param field the field to monitor and restrict
     * @param allowNegative true if the field can allow a negative value
     */
    public static void restrictToIntegral(JTextField field, boolean allowNegative) {
        // by default the NumericRestriction will restrict strings to the characters
        // found in a DecimalValue number.
        new NumericRestriction(field, true, true, allowNegative ? null : DecimalValue.ZERO, null);
    }

    /**
     * Restrict the input field to only numeric values.
     *
     * @param field the field to monitor and restrict
     * @param allowNegative true if the field can allow a negative value
     */
    public static void restrictToNumeric(JTextField field, boolean allowNegative) {
        // by default the NumericRestriction will restrict strings to the characters
        // found in a DecimalValue number.
        new NumericRestriction(field, true, false, allowNegative ? null : DecimalValue.ZERO, null);
    }

    /**
     * Simple utility to help restrict input fields to valid numeric values of
     * various forms.
     */
    private static class NumericRestriction
            extends InputVerifier
            implements KeyListener, ActionListener {

        /**
         * An instance is kept alive only by the field's key listener and input verifier, so the
         * restrict methods can drop the reference.
         */
        final JTextField target;
        final boolean allowEmpty;
        final boolean allowMinus;
        final boolean requireIntegral;
        final DecimalValue minValue;
        final DecimalValue maxValue;
        int consecutiveKeyErrors;

        NumericRestriction(
                JTextField target,
                boolean allowEmpty,
                boolean requireIntegral,
                DecimalValue minValue,
                DecimalValue maxValue) {
            this.target = target;
            this.allowEmpty = allowEmpty;
            // A minus sign can be typed only when there is no lower bound or the bound is
            // negative. The restrict methods pass zero when negatives are not allowed.
            this.allowMinus = minValue == null || minValue.signum() < 0;
            this.requireIntegral = requireIntegral;
            this.minValue = minValue;
            this.maxValue = maxValue;
            target.addKeyListener(this);
            target.setInputVerifier(this);
        }

        public boolean verify(final JComponent input) {
            return getErrorMessage() == null;
        }

        void showMessage(String message, String title) {
            // we'll be setting the focus manually after the dialog is dismissed.
            target.setInputVerifier(null);
            // The verifier was removed just above so that shouldYieldFocus does not run again
            // while focus moves to the dialog.
            ModalityDialog dialog = DialogUtil.fetchDialog(target, message, title, 0, 1);
            dialog.setHideCallback(this);
            dialog.show();
        }

        /**
         * Runs as the dialog's hide callback. It undoes the removal in showMessage and puts focus
         * back on the field.
         */
        public void actionPerformed(ActionEvent event) {
            // restore the input verifier and return focus to where it was.
            target.setInputVerifier(this);
            target.requestFocusInWindow();
        }

        public boolean shouldYieldFocus(JComponent input) {
            String message = getErrorMessage();
            if (message == null) {
                return true;
            }
            showMessage(message, "Missing Input");
            return false;
        }

        String getErrorMessage() {
            String text = target.getText().trim();
            DecimalValue dv = null;
            // Blank text is valid only when allowEmpty is set. Otherwise dv stays null and one of
            // the range messages below is returned.
            if (text.length() == 0) {
                if (allowEmpty) {
                    return null;
                }
            } else {
                try {
                    dv = new DecimalValue(text);
                } catch (RuntimeException e) {
                    // Any RuntimeException from DecimalValue counts as unparsable text.
                    return "Unable to interpret '" + text + "' as a numeric\nvalue, please try again";
                }
            }

            // Both bounds are inclusive. Integral means the text contains no '.', so "5.0" is
            // refused even though its value is whole.
            if (dv != null &&
                    (minValue == null || dv.compareTo(minValue) >= 0) &&
                    (maxValue == null || dv.compareTo(maxValue) <= 0) &&
                    (!requireIntegral || text.indexOf('.') < 0)) {
                return null;
            }

            String type = requireIntegral ? "an integer" : "a number";
            if (minValue == null) {
                if (maxValue == null) {
                    return "Please enter " + type;
                }
                return "Please enter " + type + " less than or equal to " + maxValue;
            }
            if (maxValue == null) {
                return "Please enter " + type + " greater than or equal to " + minValue;
            }

            return "Please enter " + type + " between " + minValue + " and " + maxValue +
                    " (inclusive)";
        }

        // the input verifier is only run when tabbing/clicking out of the component.
        // in order to force immediate feedback, this container has a key listener
        // attached that will generate a message if the input character is not one that
        // builds a proper number.
        public void keyPressed(KeyEvent e) { }

        public void keyReleased(KeyEvent e) { }

        public void keyTyped(KeyEvent event) {
            // Digits always pass; '.' passes only when integers are not required and '-' only when
            // allowMinus is set. Control characters below space, such as backspace and tab, and
            // DELETE also pass, so editing keys keep working. Pasted text bypasses this filter and
            // is checked only by the verifier.
            char key = event.getKeyChar();
            if (!Character.isDigit(key) &&
                    (requireIntegral || key != '.') &&
                    (!allowMinus || key != '-') &&
                    key >= KeyEvent.VK_SPACE &&
                    key != KeyEvent.VK_DELETE) {
                event.consume();
                // Each rejected key beeps, except every third, which shows a dialog listing the
                // allowed characters. The counter is reset only there, not by accepted keys.
                if (++consecutiveKeyErrors == 3) {
                    String back = requireIntegral ? (allowMinus ? " and '-'" : "") :
                        (allowMinus ? ", '-', and '.'" : " and '.'");
                    showMessage("Only the characters '0'-'9'" + back + " are allowed here",
                            "Numeric Input Error");
                    consecutiveKeyErrors = 0;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }

    /**
     * Return the viewport size for a table: the sum of the preferred column widths
     * by the height of the given number of rows.
     *
     * @param table the table to observe
     * @param rowCount the number of rows required
     *
     * @return dimension
     */
    public static Dimension dynamicScrollableViewportSize(final JTable table, final int rowCount) {
        final TableColumnModel colModel = table.getColumnModel();
        int width = 0;
        for (int i = 0; i < colModel.getColumnCount(); i++) {
            width += colModel.getColumn(i).getPreferredWidth();
        }
        // Example: three columns preferring 75 each with row height 16 and rowCount 10 give 225 x
        // 160. The header and any per-row heights are not counted.
        final int height = rowCount * table.getRowHeight();
        return new Dimension(width, height);
    }

    private static class CloseButtonIcon implements Icon {

        /**
         * The look-and-feel icon is read once, when the shared instance is built; later
         * look-and-feel changes are not seen.
         */
        private Icon _lookAndFeelIcon = UIManager.getIcon("InternalFrame.closeIcon");
        private Icon _normalImageIcon;
        private Icon _pressedImageIcon;

        CloseButtonIcon() {
            if (_lookAndFeelIcon == null) {
                fallBackToImages(null);
            }
        }

        private void fallBackToImages(Component c) {
            _lookAndFeelIcon = null;
            _normalImageIcon = new ImageIcon(getClass().getResource("/images/close_button16x16.gif"));
            _pressedImageIcon = new ImageIcon(getClass().getResource(
                    "/images/close_button_pressed16x16.gif"));
            if (c instanceof JComponent) {
                ((JComponent) c).revalidate();
            }
        }

        public void paintIcon(Component comp, Graphics gc, int x, int y) {
            if (_lookAndFeelIcon != null) {
                try {
                    _lookAndFeelIcon.paintIcon(comp, gc, x, y);
                    return;
                } catch (RuntimeException e) {
                    // If the look-and-feel icon throws while painting, the bundled images are used
                    // from then on. The component is revalidated because their size may differ.
                    fallBackToImages(comp);
                }
            }

            // The pressed image is used only for a JButton whose model is pressed.
            Icon i = (comp instanceof JButton && ((JButton) comp).getModel().isPressed()) ?
                _pressedImageIcon :
                _normalImageIcon;
            i.paintIcon(comp, gc, x, y);
        }

        public int getIconWidth() {
            return _lookAndFeelIcon != null ? _lookAndFeelIcon.getIconWidth() :
                _normalImageIcon.getIconWidth();
        }

        public int getIconHeight() {
            return _lookAndFeelIcon != null ? _lookAndFeelIcon.getIconHeight() :
                _normalImageIcon.getIconHeight();
        }
    }
    private static Icon _closeButtonIcon;

    /**
     * Return an icon designed for a frame close button.
     *
     * @return icon
     */
    public static Icon getCloseButtonIcon() {
        // Created on first use and shared by all callers, with no locking.
        if (_closeButtonIcon == null) {
            _closeButtonIcon = new CloseButtonIcon();
        }
        return _closeButtonIcon;
    }

    /**
     * Create a LogLevelMenu menu for the {@code RuntimeLoggingConfig}
     * from the {@code Factory}.
     * {@code LogLevelMenu} is for mutable logging configurations only -
     * null will be returned if the underlying factory instance is not
     * mutable.
     *
     * @param title the title of the menu
     * @return LogLevelMenu, or null if the logging context is not mutable
     */
    public static LogLevelMenu createLogLevelMenu(String title) {
        try {
            // A factory instance that is not a RuntimeLoggingConfig throws ClassCastException,
            // which is treated as not mutable.
            RuntimeLoggingConfig config =
                    (RuntimeLoggingConfig) LoggingContext.Factory.getInstance();
            if (!config.isMinimumSeverityMutable()) {
                return null;
            }
            return new LogLevelMenu(config, title);
        } catch (ClassCastException e0) {
            return null; // not mutable.
        }
    }

    /**
     * Return a color in Hexidecimal RGB form.
     *
     * @param c the color
     */
    public static String getHTMLColor(Color c) {
        return toHTMLForm(c);
    }

    /**
     * Register an {@code Action} to the given component so that
     * the action's accelerator key triggers it.
     *
     * @param comp the component to attach to
     * @param condition the input map condition - see {@code JComponent}
     * @param action the action that gets triggered
     */
    public static void registerAccelerator(JComponent comp, int condition, Action action) {
        // The action's "Name" value keys the action map, so actions with the same name on one
        // component replace each other. Without an "AcceleratorKey" the action is stored but not
        // bound to any key.
        Object c = action.getValue("Name");
        comp.getActionMap().put(c, action);
        KeyStroke ks = (KeyStroke) action.getValue("AcceleratorKey");
        if (ks != null) {
            comp.getInputMap(condition).put(ks, c);
        }
    }

    /**
     * Register a {@code Model} to the given component so that
     * the given keystroke will trigger the model as by calling
     * {@code doClick} on any press of the key.
     *
     * @param comp the component to attach to
     * @param condition the input map condition - see {@code JComponent}
     * @param model the model that gets doClicked
     */
    public static void registerAccelerator(
            JComponent comp,
            int condition,
            ToggleModel model) {
        registerAccelerator(comp, condition, new ActionStandin(model));
    }

    /**
     * A read-only Action over a ToggleModel. Values and the enabled state are read live, writes
     * are ignored, and no property changes are sent.
     */
    private static class ActionStandin implements Action {

        private final ToggleModel _model;

        ActionStandin(ToggleModel model) {
            _model = model;
        }
        public Object getValue(String key) {
            return _model.getValue(key);
        }

        public void actionPerformed(ActionEvent event) {
            _model.doClick();
        }

        public boolean isEnabled() {
            return _model.isEnabled();
        }

        public void putValue(String key, Object value) { }

        public void setEnabled(boolean b) { }

        public void addPropertyChangeListener(PropertyChangeListener listener) { }

        public void removePropertyChangeListener(PropertyChangeListener listener) { }
    }

    /**
     * Compute the maximum preferred width and height of the given components
     * and force them all to take on that same size (minimum, preferred and maximum).
     *
     * @param buttons the components that are to be sized
     */
    public static void sizeButtonsEqually(JComponent ... buttons) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (JComponent button: buttons) {
            // Clearing a forced preferred size first lets each component report its natural size,
            // so calling again after a text change measures afresh. Example: 80x24 and 110x22 both
            // become 110x24. Empty input does nothing.
            button.setPreferredSize(null);
            Dimension d = button.getPreferredSize();
            maxWidth = Math.max(maxWidth, d.width);
            maxHeight = Math.max(maxHeight, d.height);
        }
        Dimension size = new Dimension(maxWidth, maxHeight);
        for (JComponent button: buttons) {
            // set the size and avoid special behavior so that BoxLayout
            // will do the rest.
            button.setMinimumSize(size);
            button.setPreferredSize(size);
            button.setMaximumSize(size);
        }
    }

    /**
     * Return the usable screen bounds for the local graphics environment that contains the maximum
     * area of the given component.
     *
     * @param comp the component
     * @return bounds intersected with a screen.
     */
    public static Rectangle getUsableScreenBounds(Component comp) {
        if (comp == null) {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        return getUsableScreenBounds(getAbsoluteBounds(comp));
    }

    /**
     * Return the bounds of the given component relative to the screen.
     */
    public static Rectangle getAbsoluteBounds(Component comp) {
        // Adds each ancestor's offset up to and including the first Window, whose bounds are
        // already in screen coordinates. For a Window the loop does not run and its own bounds are
        // returned. A component outside any window ends up relative to its topmost ancestor. The
        // rectangle is fresh, so callers may change it.
        Component child0 = comp;
        Rectangle bounds = comp.getBounds();
        while (comp.getParent() != null && !(comp instanceof Window)) {
            comp = comp.getParent();
            bounds.x += comp.getBounds().x;
            bounds.y += comp.getBounds().y;
        }
        // Inside a popup menu the summed offsets are replaced by the component's location on
        // screen, which requires the component to be showing. The size is kept.
        if (comp instanceof JPopupMenu) {
            Point p2 = child0.getLocationOnScreen();
            bounds.x = p2.x;
            bounds.y = p2.y;
        }

        return bounds;
    }

    /**
     * Return the usable screen bounds for the local graphics environment that contains the maximum
     * area of the given rectangle.
     *
     * @param bounds the minimum bounds that the screen should contain
     * @return bounds inside of the screen (or one of the screens).
     */
    public static Rectangle getUsableScreenBounds(Rectangle bounds) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // maxArea starts at -1 so that the first screen wins even when no screen overlaps bounds.
        // On a tie the earlier screen is kept. The result is that screen's bounds less its insets,
        // such as a task bar.
        int maxArea = -1;
        Rectangle result = null;
        for (GraphicsDevice device: devices) {
            GraphicsConfiguration config = device.getDefaultConfiguration();
            Rectangle screen = config.getBounds();
            Rectangle isect = screen.intersection(bounds);
            int compArea = isect.isEmpty() ? 0 : isect.width * isect.height;
            if (compArea > maxArea) {
                maxArea = compArea;
                result = config.getBounds(); // important to not mutate screen state.
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
                result.x += insets.left;
                result.y += insets.top;
                result.width -= (insets.left + insets.right);
                result.height -= (insets.top + insets.bottom);
            }
        }

        // Reached only when there are no screen devices.
        if (result == null) {
            result = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }

        return result;
    }

    /**
     * Constrain the current bounds of the window to the current screen (and avoiding the task-bar
     * etc.)  This method also constrains the size of the window.  We take the window more or
     * less as a given.
     */
    public static Window constrainBoundsToScreen(Window window) {
        Rectangle bounds = getAbsoluteBounds(window);
        Rectangle sbounds = getUsableScreenBounds(bounds);

        // constrain the location of the window
        bounds.x = Math.max(sbounds.x, Math.min(bounds.x, (sbounds.x + sbounds.width) - bounds.width));
        bounds.y = Math.max(sbounds.y, Math.min(bounds.y, (sbounds.y + sbounds.height) - bounds.height));

        // just constrain the window's size. This will be the rare case that the window really
        // is to large to fit
        bounds.width = Math.min(bounds.width, sbounds.width);
        bounds.height = Math.min(bounds.height, sbounds.height);
        window.setBounds(bounds);

        return window;
    }

    /**
     * Compute the location for a rectangle so that it is visible on the
     * usable screen.
     *
     * @param bounds the desired location of the window
     *
     * @return rectangle relative to the screen
     */
    public static Rectangle getOnscreenBounds(Rectangle bounds) {
        Rectangle sbounds = getUsableScreenBounds(bounds);

        // constrain the location of the window
        int x = Math.max(sbounds.x, Math.min(bounds.x, (sbounds.x + sbounds.width) - bounds.width));
        int y = Math.max(sbounds.y, Math.min(bounds.y, (sbounds.y + sbounds.height) - bounds.height));

        // just constrain the window's size. This will be the rare case that the window really
        // is to large to fit
        int width = Math.min(bounds.width, sbounds.width);
        int height = Math.min(bounds.height, sbounds.height);

        return new Rectangle(x, y, width, height);
    }

    /**
     * Compute the location for a rectangle so that it is visible on the
     * usable screen - but if the rectangle is close enough to the edges of the screen,
     * then also snap it to the edge.
     *
     * @param bounds the desired location of the window
     * @param maxGap the snap range, must be non-negative
     * @param brect0 optional base rectangle whose closeness to the screen edges
     * is also considered.
     *
     * @return rectangle relative to the screen
     */
    public static Rectangle getSnapBounds(Rectangle bounds, int maxGap, Rectangle brect0) {
        if (maxGap < 0) {
            throw new IllegalArgumentException("snapRange should be non-negative");
        }
        Rectangle brect = getOnscreenBounds(bounds);
        Rectangle sbounds = getUsableScreenBounds(brect);

        // see if we are close to the top/left/bottom/right
        boolean snapTop = Math.abs(brect.y - sbounds.y) <= maxGap;
        boolean snapLeft = Math.abs(brect.x - sbounds.x) <= maxGap;
        boolean snapBottom = Math.abs(brect.y + brect.height - (sbounds.y + sbounds.height)) <= maxGap;
        boolean snapRight = Math.abs(brect.x + brect.width - (sbounds.x + sbounds.width)) <= maxGap;

        // if we are close to a base rectangle, then allow it to chime in as well
        if (brect0 != null) {
            // brect0 can only add snapping; it is never moved or returned.
            snapTop |= Math.abs(brect0.y - sbounds.y) <= maxGap;
            snapLeft |= Math.abs(brect0.x - sbounds.x) <= maxGap;
            snapBottom |= Math.abs(brect0.y + brect0.height - (sbounds.y + sbounds.height)) <= maxGap;
            snapRight |= Math.abs(brect0.x + brect0.width - (sbounds.x + sbounds.width)) <= maxGap;
        }

        int x = brect.x;
        int y = brect.y;
        // Top wins over bottom, and left over right, when both are in range, as with a window
        // nearly the size of the screen.
        if (snapTop) {
            y = sbounds.y;
        } else if (snapBottom) {
            y = sbounds.y + sbounds.height - brect.height;
        }
        if (snapLeft) {
            x = sbounds.x;
        } else if (snapRight) {
            x = sbounds.x + sbounds.width - brect.width;
        }

        // this method must return a rectangle that has the same dimensions as the
        // onscreen bounds - this method is only intended to move the element.
        return new Rectangle(x, y, brect.width, brect.height);
    }

    /**
     * Center the given window on the primary screen.
     *
     * @param window the window to modify.
     */
    public static Window centerOnScreen(Window window) {
        // Centers within the maximum window bounds, which is the usable area of the primary
        // screen.
        return setLocationScreenRelative(window, 0.5f, 0.5f);
    }

    /**
     * Center the given window on the screen that contains the most recent
     * managed frame. In the event that no managed frames have been seen,
     * this method deligates to <code>centerOnScreen</code>
     *
     * @param window the window to modify.
     */
    public static Window centerOnMostRecentFrameScreen(Window window) {
        // Without a focused managed frame, the last active one is used; it need not be showing.
        ManagedFrame focused = ManagedFrame.getFocusedManagedFrame();
        if (focused == null) {
            ManagedFrame[] all = ManagedFrame.getActiveManagedFrames();
            if (all.length > 0) {
                focused = all[all.length - 1];
            }
        }
        if (focused == null) {
            return centerOnScreen(window);
        }
        Rectangle screenBounds = getUsableScreenBounds(focused.getBounds());
        return setLocationUsableRelative(window, screenBounds, 0.5f, 0.5f);
    }

    /**
     * Center the given window on a component.
     *
     * @param window the window to modify.
     * @param comp the component to pin the window to
     */
    public static Window centerOnComponent(Window window, Component comp) {
        return setLocationComponentRelative(window, comp, 0.5f, 0.5f);
    }

    /**
     * Position the window so that the given relative location is pinned at
     * that point as taken relative to the desktop without concern for
     * desktop decorations etc.
     *
     * @param window the window to modify
     * @param relx the fraction (0.0 to 1.0) of the screen horizontal
     * shift to apply to share the horiztonal allocation
     * @param rely the fraction (0.0 to 1.0) of the screen vertical
     * shift to apply to share the vertical allocation.
     */
    public static Window setLocationScreenRelative(Window window, float relx, float rely) {
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getMaximumWindowBounds();
        return setLocationUsableRelative(window, screenBounds, relx, rely);
    }

    /**
     * Position the window so that the given relative location is pinned at
     * that point as taken relative to the screen that contains the given
     * component. The relative grid will be bounded by the usable screen
     * coordinates.
     * <br/>
     * If comp is null, the most recently focused <code>ManagedFrame</code> is used
     * instead. If no such component is showing, then the method will act as
     * <code>setLocationScreenRelative</code> on the primary screen.
     *
     * @param toPosition the window to modify
     * @param comp the component used to determine the screen's position
     * @param relx the fraction (0.0 to 1.0) of the screen horizontal
     * shift to apply to share the horiztonal allocation
     * @param rely the fraction (0.0 to 1.0) of the screen vertical
     * shift to apply to share the vertical allocation.
     */
    public static Window setLocationScreenRelative(Window toPosition, Component comp, float relx, float rely) {
        if (comp == null) {
            // The fallback order is the given component, then the focused managed frame, then the
            // last active one, then the primary screen if none of these is showing.
            comp = ManagedFrame.getFocusedManagedFrame();
        }
        if (comp == null) {
            // try any of the active managed frames as the "metric" for the screen
            ManagedFrame[] all = ManagedFrame.getActiveManagedFrames();
            if (all.length > 0) {
                comp = all[all.length - 1];
            }
        }
        if (comp == null || !comp.isShowing()) {
            return setLocationScreenRelative(toPosition, relx, rely);
        }

        Rectangle screenBounds = getUsableScreenBounds(getAbsoluteBounds(comp));
        return setLocationUsableRelative(toPosition, screenBounds, relx, rely);
    }

    /*
     * Position the window at the given fractions (0.0 to 1.0) of the space
     * left over in the rectangle after the window's size is taken away.
     *
     * @param toPosition the window to modify
     * @param rect encloses all of the available screen resources for the window
     * @param relx the fraction (0.0 to 1.0) of the screen horizontal
     * shift to apply to share the horiztonal allocation
     * @param rely the fraction (0.0 to 1.0) of the screen vertical
     * shift to apply to share the vertical allocation.
     */
    private static Window setLocationUsableRelative(
            Window toPosition,
            Rectangle rect,
            float relx,
            float rely) {
        // Fractions are clamped to 0-1 and apply to the space left after the window's size is
        // taken away. Example: rect width 1000, window width 400 and relx 0.5 give availX 600 and
        // x = rect.x + 300. A window wider than rect sits at rect.x.
        relx = Math.max(0.0f, Math.min(1.0f, relx));
        rely = Math.max(0.0f, Math.min(1.0f, rely));
        int availX = Math.max(0, rect.width - toPosition.getWidth());
        int availY = Math.max(0, rect.height - toPosition.getHeight());
        toPosition.setLocation(rect.x + (int) (availX * relx),
                rect.y + (int) (availY * rely));
        return toPosition;
    }

    /**
     * Position and set the size of the window so that it fits within the
     * maximum window bounds of the local graphics environment.
     *
     * @param toPosition the window to modify
     * @param relx the horizontal location of the window, scale 0.0 - 1.0
     * @param rely the vertical location of the window, scale 0.0 - 1.0
     * @param relwidth the width of the window, scale 0.0 - 1.0
     * @param relheight the height of the window, scale 0.0 - 1.0
     */
    public static Window setBoundsScreenRelative(Window toPosition,
            float relx,
            float rely,
            float relwidth,
            float relheight) {
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getMaximumWindowBounds();
        return setBoundsUsableRelative(toPosition, screenBounds, relx, rely, relwidth, relheight);
    }

    /**
     * Position and set the size of the window so that it fits within the screen bounds for the
     * current window that contains the given component (or falls back to the most recently
     * focused managed frame or screen as appropriate).
     *
     * @param toPosition the window to modify
     * @param comp the component used to determine the screen
     * @param relx the horizontal location of the window, scale 0.0 - 1.0
     * @param rely the vertical location of the window, scale 0.0 - 1.0
     * @param relwidth the width of the window, scale 0.0 - 1.0
     * @param relheight the height of the window, scale 0.0 - 1.0
     */
    public static Window setBoundsScreenRelative(Window toPosition,
            Component comp,
            float relx,
            float rely,
            float relwidth,
            float relheight) {
        if (comp == null) {
            comp = ManagedFrame.getFocusedManagedFrame();
        }
        if (comp == null) {
            // try any of the active managed frames as the "metric" for the screen
            ManagedFrame[] all = ManagedFrame.getActiveManagedFrames();
            if (all.length > 0) {
                comp = all[all.length - 1];
            }
        }
        if (comp == null || !comp.isShowing()) {
            return setBoundsScreenRelative(toPosition, relx, rely, relwidth, relheight);
        }
        Rectangle screenBounds = getUsableScreenBounds(getAbsoluteBounds(comp));
        return setBoundsUsableRelative(toPosition, screenBounds, relx, rely, relwidth, relheight);
    }

    /*
     * Set the bounds of the window as fractions (0.0 to 1.0) of the given
     * rectangle, keeping the window inside it.
     *
     * @param toPosition the window to modify
     * @param rect encloses all of the available screen resources for the window
     * @param relx the horizontal location of the window, scale 0.0 - 1.0
     * @param rely the vertical location of the window, scale 0.0 - 1.0
     * @param relwidth the width of the window, scale 0.0 - 1.0
     * @param relheight the height of the window, scale 0.0 - 1.0
     */
    private static Window setBoundsUsableRelative(
            Window toPosition,
            Rectangle rect,
            float relx,
            float rely,
            float relwidth,
            float relheight) {
        // Unlike setLocationUsableRelative, relx and rely are fractions of the whole rectangle,
        // clamped so the window stays inside it. Example: rect at x 0 width 1000 with relwidth 0.6
        // and relx 0.7 gives width 600 and x = min(400, 700) = 400. Negative fractions clamp to 0.
        final int width = Math.max(0, Math.min(rect.width, (int) (relwidth * rect.width)));
        final int height = Math.max(0, Math.min(rect.height, (int) (relheight * rect.height)));
        final int xloc = rect.x + Math.max(0, Math.min(rect.width - width, (int) (relx * rect.width)));
        final int yloc = rect.y + Math.max(0, Math.min(rect.height - height, (int) (rely * rect.height)));
        toPosition.setBounds(xloc, yloc, width, height);
        return toPosition;
    }

    /**
     * Position the {@code Window} relative to a component: a fraction of 0.0
     * places the window just before the component, 1.0 just after it. The
     * result is kept within the usable screen bounds. If the component is null
     * or not showing, the window is centered on the most recent frame's screen.
     *
     * @param toPosition the window to modify
     * @param comp the component to pin the window to
     * @param relx the horizontal fraction, scale 0.0 - 1.0
     * @param rely the vertical fraction, scale 0.0 - 1.0
     */
    public static Window setLocationComponentRelative(Window toPosition,
            Component comp,
            float relx,
            float rely) {
        if (comp == null || !comp.isShowing()) {
            return centerOnMostRecentFrameScreen(toPosition);
        }
        Rectangle screenbounds = getUsableScreenBounds(comp);
        Rectangle bounds = getAbsoluteBounds(comp);
        // relx 0 puts the window's right edge at the component's left edge, and 1 puts the
        // window's left edge at the component's right edge. Example: a component at x 500 width
        // 100 and a window width 300 give a range of 200 to 600; 0.5 gives 400, which centers the
        // window over the component.
        int xmin = bounds.x - toPosition.getWidth();
        int xmax = bounds.x + comp.getWidth();
        int ymin = bounds.y - toPosition.getHeight();
        int ymax = bounds.y + comp.getHeight();
        // As in the other clamps, max is applied last, so a window larger than the screen keeps
        // its left and top edges on screen.
        toPosition.setLocation(
                Math.max(screenbounds.x, Math.min((screenbounds.x + screenbounds.width) - toPosition.getWidth(),
                xmin + (int) (relx * (xmax - xmin)))),
                Math.max(screenbounds.y, Math.min((screenbounds.y + screenbounds.height) - toPosition.getHeight(),
                ymin + (int) (rely * (ymax - ymin)))));
        return toPosition;
    }

    /**
     * Translate the text representation of a color into a color.
     *
     * <p> Color can be forms can be #D3D3D3 - that is # symbol followed
     * by 2 hex digits per RGB component or #123 that repeats the digits
     * twice.  0xFF0000 (hex form) can be
     * used as well in addition to the named colors defined in the HTML specification.
     * The representation can also be rgb(128,5,32); components may also be given
     * as percentages (0% - 100%).
     *
     * <p> {@code Color}s can also be ui(<i>property</i>) that will look up
     * the associated color in the {@code UIManager} defaults
     *
     * <p> An empty string gives black, "null" gives {@code null}.
     *
     * @param color the text representation of the color
     *
     * @return {@code Color}, if multiple forms match then the first
     * form will be returned.  {@code null} will be returned if the color
     * does not match one
     * of the recognized forms or names of colors (e.g. "red", "#003333",
     * "0xFF0000", "rgb(128,5,32)" or "ui(Panel.background)" ).
     */
    public static Color parseColor(String color) {
        // color must not be null. The checks run in order; the prefix tests are case sensitive
        // while the names are not. Anything else is tried as bare hex, so "FF0000" gives red and
        // an unknown name such as "orange" gives null.
        Color cb = null;
        if (color.length() == 0) {
            cb = Color.black;
        } else if (color.equals("null")) {
            cb = null;
        } else if (color.startsWith("ui(")) {
            cb = parseUIManagerColor(color);
        } else if (color.startsWith("rgb(")) {
            cb = parseRGBColor(color);
        } else if (color.charAt(0) == '#') {
            cb = parseHexColor(color);
        } else if (color.equalsIgnoreCase("Black")) {
            cb = parseHexColor("#000000");
        } else if (color.equalsIgnoreCase("Silver")) {
            cb = parseHexColor("#C0C0C0");
        } else if (color.equalsIgnoreCase("Gray")) {
            cb = parseHexColor("#808080");
        } else if (color.equalsIgnoreCase("White")) {
            cb = parseHexColor("#FFFFFF");
        } else if (color.equalsIgnoreCase("Maroon")) {
            cb = parseHexColor("#800000");
        } else if (color.equalsIgnoreCase("Red")) {
            cb = parseHexColor("#FF0000");
        } else if (color.equalsIgnoreCase("Purple")) {
            cb = parseHexColor("#800080");
        } else if (color.equalsIgnoreCase("Fuchsia")) {
            cb = parseHexColor("#FF00FF");
        } else if (color.equalsIgnoreCase("Green")) {
            cb = parseHexColor("#008000");
        } else if (color.equalsIgnoreCase("Lime")) {
            cb = parseHexColor("#00FF00");
        } else if (color.equalsIgnoreCase("Olive")) {
            cb = parseHexColor("#808000");
        } else if (color.equalsIgnoreCase("Yellow")) {
            cb = parseHexColor("#FFFF00");
        } else if (color.equalsIgnoreCase("Navy")) {
            cb = parseHexColor("#000080");
        } else if (color.equalsIgnoreCase("Blue")) {
            cb = parseHexColor("#0000FF");
        } else if (color.equalsIgnoreCase("Teal")) {
            cb = parseHexColor("#008080");
        } else if (color.equalsIgnoreCase("Aqua")) {
            cb = parseHexColor("#00FFFF");
        } else {
            cb = parseHexColor(color);
        }

        return cb;
    }

    /**
     * Translate the text representation of a color into a color, using the
     * forms accepted by {@link #parseColor(String)}.
     *
     * <p> If the parse gives no color, then {@code fallback}
     * will be returned.
     *
     * @param color the text representation of the color
     * @param fallback the color to use if none is parsed
     *
     * @return {@code Color}
     */
    public static Color parseColor(String color, Color fallback) {
        Color result = parseColor(color);
        return result == null ? fallback : result;
    }

    /**
     * Produce the HTML-compatible string representaion of a color.
     *
     * @param c the color to convert
     *
     * @return string representation of the color, or an empty string
     * if c is null.
     */
    public static String toHTMLForm(Color c) {
        if (c == null) {
            return "";
        }
        // getRGB carries alpha in the top byte. Keeping the last six hex digits drops it, and the
        // five zeros pad a short value to at least six digits. Example: opaque blue 0xFF0000FF
        // gives "ff0000ff" and then "#0000ff"; fully transparent black gives "0" and then
        // "#000000". Digits are lower case.
        String x = "00000" + Integer.toHexString(c.getRGB());
        return ("#" + x.substring(x.length() - 6));
    }

    /**
     * Produce the string representation of a rgb visual color
     * (ignoring alpha).
     *
     * @param c the color to convert
     * @return string representation of the rgb
     */
    public static String getRGBHexString(Color c) {
        return toHTMLForm(c);
    }

    /**
     * Parse a hex-form color.
     *
     * @param hexColor the hex color string (with a leading # or 0x, or
     * neither - the 3 digit # form is also supported)
     *
     * @return color, null if the hex color cannot be parsed.
     */
    public static Color parseHexColor(String hexColor) {
        try {
            int length = hexColor.length();
            if (hexColor.startsWith("#")) {
                // "#abc" expands to "#aabbcc". Longer text is cut to six digits, so "#FF000080"
                // reads as "#FF0000" and the last pair is ignored.
                if (length == 4) {
                    hexColor = new String(new char[]{
                                '#',
                                hexColor.charAt(1),
                                hexColor.charAt(1),
                                hexColor.charAt(2),
                                hexColor.charAt(2),
                                hexColor.charAt(3),
                                hexColor.charAt(3)
                            });
                }
                return Color.decode(length <= 7 ? hexColor : hexColor.substring(0, 7));
            } else if (hexColor.startsWith("0x")) {
                // The "0x" form is cut to six digits after the prefix in the same way.
                return Color.decode(length <= 8 ? hexColor : hexColor.substring(0, 8));
            } else {
                // Without a prefix, the first six characters are read as hex.
                return Color.decode("0x" +
                        (length <= 6 ? hexColor : hexColor.substring(0, 6)));
            }
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Parse an rgb color.
     *
     * @param rgbColor the rgb color color to parse
     *
     * @return color, null if the rgb color cannot be parsed.
     */
    public static Color parseRGBColor(String rgbColor) {
        try {
            // The text between "rgb(" and the first ')' is split on commas. StringTokenizer skips
            // empty fields, so "rgb(1,,2)" has only two tokens and gives null, as does a missing
            // ')'. Tokens after the third are ignored.
            StringTokenizer tokens = new StringTokenizer(
                    rgbColor.substring(4, rgbColor.indexOf(')')), ",");
            int rr, rg, rb;
            String rt;
            rt = tokens.nextToken().trim();
            rr = parseRGBComponent(rt);
            rt = tokens.nextToken().trim();
            rg = parseRGBComponent(rt);
            rt = tokens.nextToken().trim();
            rb = parseRGBComponent(rt);

            return new Color(rr, rg, rb);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Parse a UIManager color of the form ui(<i>property</i>).
     *
     * @param uiProperty the text to parse
     * @return color, null if it cannot be parsed
     */
    public static Color parseUIManagerColor(String uiProperty) {
        try {
            // "ui(Panel.background)" looks up "Panel.background". An unknown key gives null from
            // UIManager.
            return UIManager.getColor(uiProperty.substring(3, uiProperty.indexOf(')')));
        } catch (Exception exception) {
            return null;
        }
    }

    private static int parseRGBComponent(String rgbComponent) {
        try {
            rgbComponent = rgbComponent.trim();
            int ci = rgbComponent.length();
            // "50%" gives (int) (50 * 2.55) = 127. Values are clamped to 0-255. An unparsable or
            // empty component gives 0 instead of failing the color, so "rgb(x,5,32)" parses as
            // (0,5,32).
            return rgbComponent.charAt(ci - 1) == '%' ?
                Math.min(255, Math.max(0, (int) (Double.parseDouble(rgbComponent.substring(0, ci - 1)) * 2.55))) :
                Math.min(255, Math.max(0, Integer.parseInt(rgbComponent)));
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * @return true if this application is running from web start.
     */
    public static boolean isWebStart() {
        return ReflectUtil.isWebStart();
    }
    /**
     * Holds the dispatchers added through this class so that setKeyboardFocusManager can move
     * them. It is changed only under the class lock.
     */
    private static KeyEventDispatcher[] _registeredDispatchers = new KeyEventDispatcher[0];

    /**
     * Add a dispatcher to the current keyboard focus manager and remember it.
     *
     * @param dispatcher the dispatcher to register
     */
    public static synchronized void addKeyEventDispatcher(KeyEventDispatcher dispatcher) {
        _registeredDispatchers = (KeyEventDispatcher[]) ArrayUtil.add(_registeredDispatchers, dispatcher);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
    }

    /**
     * Remove a dispatcher from the current keyboard focus manager.
     *
     * @param dispatcher the dispatcher to unregister
     */
    public static synchronized void removeKeyEventDispatcher(KeyEventDispatcher dispatcher) {
        _registeredDispatchers = (KeyEventDispatcher[]) ArrayUtil.remove(_registeredDispatchers, dispatcher);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
    }

    /**
     * Install a new keyboard focus manager, moving the registered key event
     * dispatchers and the property change listeners over to it.
     */
    public static synchronized void setKeyboardFocusManager(KeyboardFocusManager mgr) {
        // Everything is removed from the old manager first. The re-adding below goes to whichever
        // manager is current afterwards, so when the switch fails everything returns to the old
        // manager. Dispatchers added by other code stay on the old manager, while all of its
        // property change listeners move.
        for (KeyEventDispatcher r : _registeredDispatchers) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(r);
        }
        PropertyChangeListener[] listeners0 =
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getPropertyChangeListeners();
        for (PropertyChangeListener l : listeners0) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(l);
        }

        // this call can fail under a security manager; the old manager is kept then
        try {
            KeyboardFocusManager.setCurrentKeyboardFocusManager(mgr);
        } catch (SecurityException e) {

        }
        for (KeyEventDispatcher r : _registeredDispatchers) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(r);
        }
        for (PropertyChangeListener l : listeners0) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(l);
        }
    }

    public static void showFirstMatchingTab(JTabbedPane pane, Class windowClass) {
        int idx = -1;
        for (int i = 0; i < pane.getTabCount(); i++) {
            if (tabMatches(pane.getComponentAt(i), windowClass)) {
                idx = i;
                break;
            }
        }
        // With no match the index stays -1, which clears the selection.
        pane.setSelectedIndex(idx);
    }

    public static boolean tabMatches(Component c, Class windowClass) {
        if (c != null && windowClass.isAssignableFrom(c.getClass())) {
            return true;
        }
        // A tab matches when it is an instance itself, or when it holds one as a scroll pane's
        // view or as a container's only child. Deeper nesting does not match.
        if (c instanceof JScrollPane) {
            Component sub = ((JScrollPane) c).getViewport().getView();
            if (sub != null && windowClass.isAssignableFrom(sub.getClass())) {
                return true;
            }
        } else if (c instanceof Container && ((Container) c).getComponentCount() == 1) {
            Component sub = ((Container) c).getComponent(0);
            if (sub != null && windowClass.isAssignableFrom(sub.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param title the text to set on the border
     *
     * @return border
     */
    public static Border createTitledBorder(String title) {
        javax.swing.border.TitledBorder b = BorderFactory.createTitledBorder(title);
        // The result may be a wrapper, so callers that need the TitledBorder itself should go
        // through getTitledBorder.
        return AntialiasingUtil.isAntialiasingAutoHandled() ? b : Wrapper.wrap(b);
    }

    public static Border createTitledBorder(Border border, String title) {
        javax.swing.border.TitledBorder b = BorderFactory.createTitledBorder(border, title);
        return AntialiasingUtil.isAntialiasingAutoHandled() ? b : Wrapper.wrap(b);
    }

    /**
     * Wrapper for {@code javax.swing.BorderFactory#createTitledBorder}
     * that wraps the border with <code>Wrapper</code> unless antialiasing is
     * handled automatically. This method should be used in
     * place of the <code>BorderFactory</code> method.
     *
     * @param border
     * @param title
     * @param titleJustification
     * @param titlePosition
     * @param font
     * @param color
     * @return border
     */
    public static Border createTitledBorder(Border border,
            String title,
            int titleJustification,
            int titlePosition,
            Font font,
            Color color) {
        javax.swing.border.TitledBorder b = BorderFactory.createTitledBorder(border, title,
                titleJustification, titlePosition, font, color);
        return AntialiasingUtil.isAntialiasingAutoHandled() ? b : Wrapper.wrap(b);
    }

    /**
     * Allow the getBorder to be used for a specific <code>Border</code>
     * at internal sites without regard to the <code>Wrapper</code>
     * mechanism.
     *
     * @param border the border to inspect
     * @return <code>TitledBorder</code> assuming that the method
     * deals with titled borders
     */
    public static TitledBorder getTitledBorder(Border border) {
        // Unwraps a border from createTitledBorder when it was wrapped. Any other border type
        // throws ClassCastException.
        if (border instanceof WrapBorder) {
            border = ((WrapBorder) border).getWrapped();
        }
        return (TitledBorder) border;
    }
    
    /**
     * Change the foreground color of the component in such a way that it can be 
     * restored to its original value if needed.
     *
     * @param comp the component to change
     * @param color the new color
     */
    public static void overrideNativeForeground(JComponent comp, Color color) {
        // The original is recorded only on the first override, so later overrides still restore to
        // it. Boolean.FALSE marks a foreground that was never set, because a null client property
        // means nothing is recorded.
        if (comp.getClientProperty("nativeForeground") == null) {
            if (comp.isForegroundSet()) {
                comp.putClientProperty("nativeForeground", comp.getForeground());
            } else {
                comp.putClientProperty("nativeForeground", Boolean.FALSE);
            }
        }
        comp.setForeground(color);
    }

    /**
     * Restore the forground to its natural state prior to the first call to
     * overrideNativeForeground.
     */
    public static void restoreNativeForeground(JComponent comp) {
       Object native0 = comp.getClientProperty("nativeForeground");
       if (native0 != null) {
           comp.putClientProperty("nativeForeground", null);
           // A recorded Color is put back. The FALSE marker restores null, so the foreground is
           // inherited again. Clearing the property allows a fresh override cycle.
           if (native0 instanceof Color) {
               comp.setForeground((Color) native0);
           } else {
               comp.setForeground(null);
           }
       }
    }

    /**
     * Change the background color of the component in such a way that it can be 
     * restored to its original value if needed.
     *
     * @param comp the component to change
     * @param color the new color
     */
    public static void overrideNativeBackground(JComponent comp, Color color) {
        // Same recording rule as for the foreground: only the first override stores the original,
        // and FALSE means the background was never set.
        if (comp.getClientProperty("nativeBackground") == null) {
            if (comp.isBackgroundSet()) {
                comp.putClientProperty("nativeBackground", comp.getBackground());
            } else {
                comp.putClientProperty("nativeBackground", Boolean.FALSE);
            }
        }
        comp.setBackground(color);
    }

    /**
     * Restore the background to its natural state prior to the first call to
     * overrideNativeBackground.
     */
    public static void restoreNativeBackground(JComponent comp) {
       Object native0 = comp.getClientProperty("nativeBackground");
       if (native0 != null) {
           comp.putClientProperty("nativeBackground", null);
           // A recorded Color is put back; otherwise null is restored so the background is
           // inherited again.
           if (native0 instanceof Color) {
               comp.setBackground((Color) native0);
           } else {
               comp.setBackground(null);
           }
       }
    }
    
    /**
     * Return the window ancestor of a component.  Works for
     * popups as well.
     *
     * @param comp the component
     * @return <code>Window</code> if its findable or null otherwise
     */
    public static Window getWindowAncestor(Component comp) {
        while (comp != null) {
            // A popup menu is followed to its invoker rather than its parent, so a component in a
            // popup resolves to the invoker's window. comp itself is never returned, even when it
            // is a Window, because testing starts at its parent. A popup with no invoker gives
            // null.
            if (comp instanceof JPopupMenu) {
                comp = ((JPopupMenu)comp).getInvoker();
            } else {
                comp = comp.getParent();
                if (comp instanceof Window) {
                    return (Window) comp;
                }
            }
        }
        return null;
    }

    /**
     * Return the window ancestor of a component.  Works for
     * popups as well.
     *
     * @param comp the component
     * @param clazz the class of the ancestor
     * @return <code>T</code> if its findable or null otherwise
     */
    public static <T> T getAncestorOrNull(Component comp, Class<T> clazz) {
        // Only the window ancestor is tested; containers of clazz between comp and the window are
        // not found.
        Window w = getWindowAncestor(comp);
        if (w != null && clazz.isAssignableFrom(w.getClass())) {
            return clazz.cast(w);
        }
        return null;
    }

    /**
     * Picks the showing, focusable candidate whose center lies in direction dir from the center of
     * source and that is closest by |dx| + vweight*|dy|. On a tie the earlier candidate is kept.
     * Returns null if source is not showing or no candidate lies that way. Each candidate is
     * checked for isShowing before getLocationOnScreen, which throws for a component that is not
     * showing.
     */
    public static Component findNearestFocusableComponent(Component source,
            Component[] nearby,
            int dir,
            int vweight) {
        if (source == null || !source.isShowing()) {
            return null;
        }

        Component result = null;
        Point srccrd = source.getLocationOnScreen();
        int sx = srccrd.x;
        int sy = srccrd.y;
        int swidth = source.getWidth();
        int sheight = source.getHeight();
        int cx0 = sx + (swidth / 2);
        int cy0 = sy + (sheight / 2);
        int score0 = Integer.MAX_VALUE;

        for (Component tried : nearby) {
            if (tried != source && tried.isShowing() && tried.isFocusable()) {
                // is it better than result?
                Point crd = tried.getLocationOnScreen();
                int cx = crd.x;
                int cy = crd.y;
                int cwidth = tried.getWidth();
                int cheight = tried.getHeight();
                cx += cwidth / 2;
                cy += cheight / 2;
                int dx = cx - cx0;
                int dy = cy - cy0;
                int dirAngle = 0;
                // Screen y grows downward, so the two diagonal tests split the plane into four
                // sectors, with vertical distance scaled by vweight. Both tests true means above
                // (1), only right means right (3), neither means below (5), and only left means
                // left (7). Example with vweight 2: dx 30 and dy -10 give -20 < 30 and not -20 <
                // -30, so the direction is 3.
                boolean right = dy * vweight < dx;
                boolean left = dy * vweight < -dx;
                if (right) {
                    if (left) {
                        dirAngle = 1;
                    } else {
                        dirAngle = 3;
                    }
                } else {
                    if (left) {
                        dirAngle = 7;
                    } else {
                        dirAngle = 5;
                    }
                }
                // Continuing the example, the score is 30 + 10*2 = 50. A larger vweight penalises
                // vertical distance both here and in the sector tests.
                int score = Math.abs(dx) + (Math.abs(dy) * vweight);
                if (dirAngle == dir && score < score0) {
                    result = tried;
                    score0 = score;
                }
            }
        }
        return result;
    }
}
