/*
 * Checks that AutoScrollBar keeps its value at the end of a growing range, stops following when
 * autoscroll is off, and catches up when its toggle button is clicked.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

import org.junit.Test;

public class AutoScrollBarTest {

    @Test
    public void followsGrowingRangeOnlyWhileToggledOn() {
        AutoScrollBar bar = new AutoScrollBar(new JScrollBar(JScrollBar.VERTICAL));
        bar.setValues(0, 20, 0, 200);
        // Following the end means the value is max minus extent: 200 - 20 = 180.
        assertEquals(180, bar.getValue());

        bar.setAutoscrollOn(false);
        bar.setValues(50, 20, 0, 300);
        // With autoscroll off, the value 50 stays even though the range grows to 300.
        assertEquals(50, bar.getValue());

        UIUtil.findDescendant(bar, JToggleButton.class).doClick();
        // Clicking the embedded toggle turns autoscroll back on and jumps to 300 - 20 = 280.
        assertEquals(280, bar.getValue());
    }
}
