/*
 * Decorates another Border so that painting it runs between the beforePaint and afterPaint hooks
 * of the Behavior held by the Wrapper registered in UIManager. If no Wrapper is registered, the
 * wrapped border paints as usual.
 */
package com.l2fprod.common.swing.plaf.wrap;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * WrapBorder. <br>
 * A Border implementations that wraps some behavior around paintBorder() calls.
 */
public class WrapBorder implements Border {

    private Border wrapped;

    public WrapBorder(Border wrapped) {
        this.setWrapped(wrapped);
    }

    public Border getWrapped() { return wrapped; }
    public void setWrapped(Border wrapped) { this.wrapped = wrapped; }

    public boolean isBorderOpaque() {
        return wrapped == null ? false : wrapped.isBorderOpaque();
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width,
            int height) {
        
        // With a null wrapped border, nothing is painted, the border is not opaque and its insets
        // are null.
        if (this.wrapped == null) {
            return;
        }
        
        Wrapper wrapper = Wrapper.getWrapper();
        if (wrapper == null) {
            wrapped.paintBorder(c, g, x, y, width, height);
        } else {
            Behavior behavior = wrapper.getBehavior();
            behavior.beforePaint(g, c);
            
            try {
                wrapped.paintBorder(c, g, x, y, width, height);
            } finally {
                behavior.afterPaint(g, c);
            }
        }
    }

    public Insets getBorderInsets(Component c) {
        return wrapped == null ? null : wrapped.getBorderInsets(c);
    }

}
