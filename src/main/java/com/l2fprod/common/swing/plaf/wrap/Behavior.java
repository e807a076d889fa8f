/*
 * Defines a pair of hooks that a painter calls on either side of the wrapped UI's own painting,
 * both given the same Graphics and component.
 */
package com.l2fprod.common.swing.plaf.wrap;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Behavior. <br>
 * Something done before and after the wrapped UI paints.
 */
public interface Behavior {

    /**
     * Does nothing before or after painting.
     */
    Behavior NULL_BEHAVIOR = new Behavior() {
        public void beforePaint(Graphics g, Component component) {
        }

        public void afterPaint(Graphics g, Component component) {
        }
    };

    void beforePaint(Graphics g, Component component);

    void afterPaint(Graphics g, Component component);

}
