/*
 * Types keys into BigNumberEditor and checks the value, the display after an increment, and
 * selection replacement in BigNumberLabel.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class BigNumberEditorTest {

    private static void type(BigNumberEditor editor, String keys) {
        for (char c : keys.toCharArray()) {
            // Only '-' and digits map to the right key codes. Any other character would produce a
            // wrong code.
            int code = c == '-' ? KeyEvent.VK_MINUS : KeyEvent.VK_0 + (c - '0');
            editor.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, code, c));
        }
    }

    @Test
    public void priceTypedInThirtySecondsBecomesTheValue() {
        BigNumberEditor editor = new BigNumberEditor();
        editor.setNumCols(6);
        editor.setImproperFracDenom(32);
        editor.applySelectOnFocusPolicy();
        // With denominator 32, "101-16" means 101 + 16/32 = 101.5.
        type(editor, "101-16");
        assertEquals(101.5, editor.getDoubleValue(), 0.0);

        editor.doIncr(1);
        // doIncr(1) adds one whole unit, and the tick part is rendered unchanged as "-16".
        assertEquals("102-16", editor.getNumberRenderer().getText());
    }

    @Test
    public void replacingASelectionKeepsTheCharacterAfterIt() {
        BigNumberLabel label = new BigNumberLabel("12345");
        label.setCaretPosition(1);
        label.moveCaretPosition(3);
        label.replaceSelection("9");
        // The selection runs from index 1 to 3, covering "23". Replacing it with "9" gives "1" +
        // "9" + "45".
        assertEquals("1945", label.getText());
    }
}
