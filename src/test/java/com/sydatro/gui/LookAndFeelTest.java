/*
 * Checks that LookAndFeel.initialize sets Swing defaults, such as a long tooltip delay and
 * alt+Down opening a combo box's popup. It also checks that a border wrapped by Wrapper paints
 * with antialiasing on without leaving that hint on the caller's Graphics.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.l2fprod.common.swing.plaf.wrap.Wrapper;
import com.sydatro.log.LoggingContext;
import com.sydatro.log.RuntimeLoggingConfig;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.junit.Test;

public class LookAndFeelTest {

    @Test
    public void initializeSetsDefaultsAndWrapperAntialiasesBorders() {
        LookAndFeel.initialize();
        // Tooltips must stay up for at least 30000 ms.
        assertTrue(ToolTipManager.sharedInstance().getDismissDelay() >= 30000);
        InputMap comboMap = (InputMap) UIManager.get("ComboBox.ancestorInputMap");
        assertEquals("togglePopup", comboMap.get(KeyStroke.getKeyStroke("alt DOWN")));

        // No Wrap*UI delegates ship, so installing the wrapper warns once per UI; keep that quiet.
        RuntimeLoggingConfig config = (RuntimeLoggingConfig) LoggingContext.Factory.getInstance();
        // The shared severity is saved and restored in finally, so other tests keep their logging
        // level even if wrap() throws.
        LoggingContext.Severity level = config.getMinimumSeverity();
        config.setMinimumSeverity(LoggingContext.ERROR);
        try {
            Wrapper.wrap();
        } finally {
            config.setMinimumSeverity(level);
        }
        // A one-element array lets the anonymous border record the hint it sees while painting.
        final Object[] hintWhilePainting = new Object[1];
        Border border = Wrapper.wrap(new EmptyBorder(1, 1, 1, 1) {
            public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                hintWhilePainting[0] = ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            }
        });
        // Antialiasing is chosen before painting; the wrapped border should then apply it.
        AntialiasingUtil.setAntialiasChosen(true);
        Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        border.paintBorder(new JLabel(), g, 0, 0, 10, 10);
        assertEquals(RenderingHints.VALUE_ANTIALIAS_ON, hintWhilePainting[0]);
        // The caller's Graphics must not keep the antialias hint, so the wrapper must change it
        // only for the duration of the paint.
        assertNotEquals(RenderingHints.VALUE_ANTIALIAS_ON, g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
    }
}
