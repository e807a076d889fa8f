/*
 * Tests StipplerPane. Once stippling is switched on, its stipple layer is what a hit test finds
 * over the content, yet a press dispatched to that layer still reaches the button beneath. The
 * pane's font and colours come from its parent when neither the pane nor its content pane has its
 * own.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class StipplerPaneTest {

    @Test
    public void stippleCoversContentAndForwardsClicks() {
        StipplerPane pane = new StipplerPane();
        JButton button = new JButton("Buy");
        final int[] presses = new int[1];
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                presses[0]++;
            }
        });
        pane.getContentPane().setLayout(new BorderLayout());
        pane.getContentPane().add(button);
        // The size and the explicit doLayout calls give the pane and its content pane real bounds
        // without a window, so getComponentAt at (10, 10) has a component to find.
        pane.setSize(100, 40);
        pane.doLayout();
        pane.getContentPane().doLayout();
        assertSame(pane.getContentPane(), pane.getComponentAt(10, 10));

        pane.setStippled(true);
        // After stippling, the same point hits the stipple layer instead of the content pane, so
        // the press below is dispatched to the stipple and counts on the button only if the pane
        // passes it on.
        assertSame(pane._stipple, pane.getComponentAt(10, 10));
        pane._stipple.dispatchEvent(new MouseEvent(pane._stipple, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1,
                false, MouseEvent.BUTTON1));
        assertEquals(1, presses[0]);
    }

    @Test
    public void fontAndColorsFallBackToParentWithoutContentPaneOwn() {
        JPanel parent = new JPanel();
        parent.setFont(new Font("Dialog", Font.BOLD, 13));
        parent.setForeground(Color.RED);
        // A bare AWT Container has no font or colour set, so this pane's content pane offers
        // nothing of its own and the values checked below must come from the parent panel.
        StipplerPane plain = new StipplerPane(new Container());
        StipplerPane cleared = new StipplerPane();
        parent.add(plain);
        parent.add(cleared);
        // Clearing the font after the pane has been added leaves getFont to fall back to the
        // parent's bold 13-point Dialog font.
        cleared.setFont(null);
        assertEquals(parent.getFont(), cleared.getFont());
        assertEquals(parent.getFont(), plain.getFont());
        assertEquals(Color.RED, plain.getForeground());
    }
}
