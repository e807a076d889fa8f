/*
 * Wraps an existing JScrollBar in a JScrollBar subclass that keeps the view pinned to the bottom
 * or top while a small toggle button is selected. The wrapped bar sits in the center of a
 * BorderLayout, with the button at its end. Almost every JScrollBar method is forwarded to the
 * wrapped bar, so value, range and listeners live in its model. setMaximum, setMinimum and
 * setValues move the value to the chosen end when autoscroll is on and the value is not adjusting.
 * The button's own action jumps there as soon as the button is switched on.
 */
package com.sydatro.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;

import javax.accessibility.AccessibleContext;
import javax.swing.BoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.plaf.ScrollBarUI;

public class AutoScrollBar extends JScrollBar {
    /**
     * The bar that does the real work. It is assigned first in the constructor because the
     * delegating overrides read it, including getOrientation, which decides the button placement.
     */
    private final JScrollBar _scrollBar;
    /**
     * The button's selected state is the autoscroll on/off flag; there is no separate field for
     * it.
     */
    private final JToggleButton _autoScrollEnableButton;
    /**
     * Fixed at construction; it chooses the target end, the icon, the tooltip and the button
     * position.
     */
    private boolean _scrollToBottom;

    /**
     * Wraps the given bar. Defaults to enabled and scroll down state with
     * the button exposed.
     */
    public AutoScrollBar(JScrollBar bar) {
        // Autoscroll starts on and targets the bottom.
        this(bar, true, true);
    }

    /**
     * Enable/disable state with button exposed.
     */
    public AutoScrollBar(JScrollBar bar, boolean state,
                         boolean scrollToBottom) {
        this(bar, state, scrollToBottom, true);

    }

    public AutoScrollBar(JScrollBar bar, boolean state, boolean scrollToBottom,
                         boolean addButton) {
        _scrollBar = bar;
        _scrollToBottom = scrollToBottom;

        // Picks scrollBottom7x7.gif or scrollTop7x7.gif under images/, loaded through the class
        // loader.
        String icon = "images/scroll" + (scrollToBottom ? "Bottom" : "Top") + "7x7.gif";
        ImageIcon buttonIcon = new ImageIcon(AutoScrollBar.class.
                getClassLoader().getResource(icon));
        _autoScrollEnableButton = new JToggleButton(buttonIcon, state);
        _autoScrollEnableButton.setPreferredSize(new Dimension(16, 16));
        _autoScrollEnableButton.setMargin(new Insets(0, 0, 1, 1));
        _autoScrollEnableButton.setFocusable(false);
        _autoScrollEnableButton.setFocusPainted(false);
        _autoScrollEnableButton.setToolTipText("Toggle automatic scroll-to-" +
                (scrollToBottom ? "bottom" : "top"));
        // Runs on every click but acts only when the click leaves the button selected. It then
        // jumps to the maximum or to 0 right away, instead of waiting for the next range change.
        _autoScrollEnableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isAutoscrollOn()) {
                    if (isScrollToBottom())
                        setValue(getMaximum());
                    else
                        setValue(0);
                }
            }
        });

        setLayout(new BorderLayout());
        add(_scrollBar, BorderLayout.CENTER);
        if (addButton) {
            // Places the button at the end that autoscroll targets: SOUTH or EAST for bottom,
            // NORTH or WEST for top, depending on the wrapped bar's orientation.
            String dir = (scrollToBottom ?
                    (getOrientation() == JScrollBar.VERTICAL ? BorderLayout.SOUTH : BorderLayout.EAST) :
                    (getOrientation() == JScrollBar.VERTICAL ? BorderLayout.NORTH : BorderLayout.WEST));
            add(_autoScrollEnableButton, dir);
        }

    }

    public boolean isScrollToBottom() {
        return _scrollToBottom;
    }

    public boolean isAutoscrollOn() {
        return _autoScrollEnableButton.isSelected();
    }

    public void setAutoscrollOn(boolean t) {
        _autoScrollEnableButton.setSelected(t);
    }

    /**
     * The range is updated first so that setValue(val) lands at the new end, where the model
     * clamps it to max minus extent. The jump is skipped while the value is adjusting.
     */
    public void setMaximum(int val) {
        _scrollBar.setMaximum(val);
        if (_scrollToBottom && !getValueIsAdjusting() &&
                _autoScrollEnableButton.isSelected()) {
            setValue(val);
        }
    }

    /**
     * Mirror of setMaximum for scroll-to-top bars, jumping to the new minimum.
     */
    public void setMinimum(int val) {
        _scrollBar.setMinimum(val);

        if (!_scrollToBottom && !getValueIsAdjusting() &&
                _autoScrollEnableButton.isSelected()) {
            setValue(val);

        }
    }

    /**
     * Only a growing maximum triggers the jump, and the new value is computed before the single
     * setValues call. Example: a max of 120 over a current 100 with extent 20 gives value 100,
     * showing the last 20 units. An extent larger than max clamps to 0. Scroll-to-top uses 0, not
     * min.
     */
    public void setValues(int val, int ext, int min, int max) {
        if (!getValueIsAdjusting() && max > getMaximum() &&
                _autoScrollEnableButton.isSelected()) {
            if (_scrollToBottom)
                val = Math.max(0, max - ext);
            else
                val = 0;
        }
        _scrollBar.setValues(val, ext, min, max);
    }

    /*    ---------------- Below methods are just standard delegates ----------   */


    /**
     * {@inheritDoc}
     */
    public void addAdjustmentListener(AdjustmentListener l) {
        _scrollBar.addAdjustmentListener(l);
    }

    /**
     * {@inheritDoc}
     */
    public AccessibleContext getAccessibleContext() {
        return _scrollBar.getAccessibleContext();
    }

    /**
     * {@inheritDoc}
     */
    public int getBlockIncrement() {
        return _scrollBar.getBlockIncrement();
    }

    /**
     * {@inheritDoc}
     */
    public int getBlockIncrement(int direction) {
        return _scrollBar.getBlockIncrement(direction);
    }

    /**
     * {@inheritDoc}
     */
    public int getMaximum() {
        return _scrollBar.getMaximum();
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getMaximumSize() {
        return _scrollBar.getMaximumSize();
    }

    /**
     * {@inheritDoc}
     */
    public int getMinimum() {
        return _scrollBar.getMinimum();
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getMinimumSize() {
        return _scrollBar.getMinimumSize();
    }

    /**
     * {@inheritDoc}
     */
    public BoundedRangeModel getModel() {
        return _scrollBar.getModel();
    }

    /**
     * {@inheritDoc}
     */
    public int getOrientation() {
        return _scrollBar.getOrientation();
    }

    /**
     * {@inheritDoc}
     */
    public ScrollBarUI getUI() {
        return _scrollBar.getUI();
    }

    /**
     * {@inheritDoc}
     */
    public String getUIClassID() {
        return _scrollBar.getUIClassID();
    }

    /**
     * {@inheritDoc}
     */
    public int getUnitIncrement() {
        return _scrollBar.getUnitIncrement();
    }

    /**
     * {@inheritDoc}
     */
    public int getUnitIncrement(int direction) {
        return _scrollBar.getUnitIncrement(direction);
    }

    /**
     * {@inheritDoc}
     */
    public int getValue() {
        return _scrollBar.getValue();
    }

    /**
     * {@inheritDoc}
     */
    public boolean getValueIsAdjusting() {
        // Reads the wrapped model's adjusting flag, which the autoscroll checks above rely on.
        return _scrollBar.getValueIsAdjusting();
    }

    /**
     * {@inheritDoc}
     */
    public int getVisibleAmount() {
        return _scrollBar.getVisibleAmount();
    }

    /**
     * {@inheritDoc}
     */
    public void removeAdjustmentListener(AdjustmentListener l) {
        _scrollBar.removeAdjustmentListener(l);
    }

    /**
     * {@inheritDoc}
     */
    public void setBlockIncrement(int blockIncrement) {
        _scrollBar.setBlockIncrement(blockIncrement);
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled(boolean x) {
        _scrollBar.setEnabled(x);
    }

    /**
     * {@inheritDoc}
     */
    public void setModel(BoundedRangeModel newModel) {
        // Replacing the model here swaps the one that all the delegates and autoscroll checks
        // read.
        _scrollBar.setModel(newModel);
    }

    /**
     * {@inheritDoc}
     */
    public void setOrientation(int orientation) {
        _scrollBar.setOrientation(orientation);
    }

    /**
     * {@inheritDoc}
     */
    public void setUnitIncrement(int unitIncrement) {
        _scrollBar.setUnitIncrement(unitIncrement);
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(int value) {
        _scrollBar.setValue(value);
    }

    /**
     * {@inheritDoc}
     */
    public void setValueIsAdjusting(boolean b) {
        _scrollBar.setValueIsAdjusting(b);
    }

    /**
     * {@inheritDoc}
     */
    public void setVisibleAmount(int extent) {
        _scrollBar.setVisibleAmount(extent);
    }

    /**
     * {@inheritDoc}
     */
    public void updateUI() {
        // JScrollBar's constructor calls updateUI before this class assigns _scrollBar, so that
        // early call must be skipped.
        if (_scrollBar != null) {
            _scrollBar.updateUI();
        }
    }
}
