/*
 * Checks UIUtil's numeric text field restrictions, both per typed key and on the whole text, and
 * that the log level menu sets the shared severity and tracks changes made elsewhere.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydatro.log.LoggingContext;
import com.sydatro.log.RuntimeLoggingConfig;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.Test;

public class UIUtilTest {

    /** Returns true when the field's filters let the typed character through. */
    private static boolean accepts(JTextField field, char c) {
        // Typed events carry VK_UNDEFINED and the character itself, as AWT requires for KEY_TYPED.
        // Every key listener sees the event in turn.
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
        for (KeyListener l : field.getKeyListeners()) {
            l.keyTyped(e);
        }
        // A filter rejects a character by consuming the event.
        return !e.isConsumed();
    }

    private static boolean verifies(JTextField field, String text) {
        field.setText(text);
        // Applies the field's InputVerifier to the whole text.
        return field.getInputVerifier().verify(field);
    }

    @Test
    public void numericFiltersRestrictTypingAndValues() {
        JTextField quantity = new JTextField();
        UIUtil.restrictToIntegral(quantity, false);
        assertTrue(accepts(quantity, '7'));
        assertFalse(accepts(quantity, '-'));
        assertFalse(accepts(quantity, '.'));
        assertTrue(verifies(quantity, "12"));
        assertFalse(verifies(quantity, "1.5"));
        // With false, both the '-' key and the text "-3" are refused. With true on the price
        // field, '-' is accepted.
        assertFalse(verifies(quantity, "-3"));

        JTextField price = new JTextField();
        UIUtil.restrictToNumeric(price, true);
        assertTrue(accepts(price, '-'));
        assertTrue(accepts(price, '.'));
        assertFalse(accepts(price, 'x'));
        assertTrue(verifies(price, "-1.25"));
        // A second decimal point fails the verifier even though each '.' can be typed on its own.
        assertFalse(verifies(price, "1.2.5"));
    }

    @Test
    public void logLevelMenuSetsAndFollowsTheLevel() {
        // The shared config is saved here and restored in finally, so other tests keep their
        // logging level.
        RuntimeLoggingConfig config = (RuntimeLoggingConfig) LoggingContext.Factory.getInstance();
        LoggingContext.Severity level = config.getMinimumSeverity();
        LogLevelMenu menu = UIUtil.createLogLevelMenu("Log level");
        try {
            item(menu, LoggingContext.WARN).doClick();
            assertEquals(LoggingContext.WARN, config.getMinimumSeverity());

            // Changing the level outside the menu must move the selection to the matching item.
            config.setMinimumSeverity(LoggingContext.DEBUG);
            assertTrue(item(menu, LoggingContext.DEBUG).isSelected());
            assertFalse(item(menu, LoggingContext.WARN).isSelected());
        } finally {
            config.setMinimumSeverity(level);
            menu.executeDispose();
        }
    }

    private static JMenuItem item(LogLevelMenu menu, LoggingContext.Severity severity) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getText().equals(severity.getName())) {
                return menu.getItem(i);
            }
        }
        // The test fails if no menu item's text equals the severity's name.
        throw new AssertionError("no item " + severity.getName());
    }
}
