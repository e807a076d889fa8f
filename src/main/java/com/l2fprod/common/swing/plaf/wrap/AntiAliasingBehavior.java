/*
 * Prepares a Graphics for painting a component by copying the component's foreground color and
 * font and requesting shape and text antialiasing, then resets antialiasing after painting.
 */
package com.l2fprod.common.swing.plaf.wrap;

import com.sydatro.gui.AntialiasingUtil;

import java.awt.Component;
import java.awt.Graphics;

/**
 * AntiAliasingBehavior. <br>
 */
public class AntiAliasingBehavior implements Behavior {

    public void beforePaint(Graphics g, Component component) {
        g.setColor(component.getForeground());
        g.setFont(component.getFont());
        AntialiasingUtil.requestAntialiasingIfNeeded(g);
        AntialiasingUtil.requestTextAntialiasingIfNeeded(g);
    }

    /**
     * The color and font set in beforePaint are not restored here.
     */
    public void afterPaint(Graphics g, Component component) {
        AntialiasingUtil.resetAntialiasing(g);
    }

}
