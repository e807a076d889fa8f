/*
 * Paints a filled triangular arrow pointing left, right, up or down, optionally repeated several
 * times in a row. The static get*Arrow factories call a private constructor that fixes color,
 * count, direction and size and precomputes the triangle's vertex arrays once. paintIcon then
 * fills that same polygon repeatedly, shifting along the arrow's axis, and
 * getIconWidth/getIconHeight report the matching total size. Every factory passes a padding of 0,
 * so the copies touch edge to edge.
 */
package com.sydatro.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Highly flexible arrow icon. Arrows can be arbitrarily large or small, and
 * can be automatically repeated with some inter-spacing to
 * simulate a "fat" arrow.
 */
public class ArrowIcon implements Icon {
    private final Color _color;
    /**
     * _type holds one of the four direction constants; _number is how many copies are drawn.
     */
    private final int _number, _type, _width, _height, _padding;
    private final int[] _xCoords, _yCoords;

    private final static int LEFT = 0;
    private final static int RIGHT = 1;
    private final static int UP = 2;
    private final static int DOWN = 3;

    /**
     * Example: size 4 gives an icon 7 wide by 4 high. The width is odd so that the tip at width/2
     * = 3 is centered.
     */
    public static ArrowIcon getUpArrow(Color color, int size) {
        return getUpArrow(color, 2 * size - 1, size);
    }

    public static ArrowIcon getUpArrow(Color color, int width, int height) {
        return getUpArrow(1, color, width, height);
    }

    public static ArrowIcon getUpArrow(int number, Color color, int width, int height) {
        return new ArrowIcon(number, UP, color, width, height, 0);
    }

    public static ArrowIcon getDownArrow(Color color, int size) {
        return getDownArrow(color, 2 * size - 1, size);
    }

    public static ArrowIcon getDownArrow(Color color, int width, int height) {
        return getDownArrow(1, color, width, height);
    }

    public static ArrowIcon getDownArrow(int number, Color color, int width, int height) {
        return new ArrowIcon(number, DOWN, color, width, height, 0);
    }

    public static ArrowIcon getLeftArrow(Color color, int width, int height) {
        return getLeftArrow(1, color, width, height);
    }

    public static ArrowIcon getLeftArrow(int number, Color color,
                                         int width, int height) {
        return new ArrowIcon(number, LEFT, color, width, height, 0);
    }

    /**
     * Left and right arrows swap the axes: size 4 gives an icon 4 wide by 7 high.
     */
    public static ArrowIcon getLeftArrow(Color color, int size) {
        return getLeftArrow(color, size, 2 * size - 1);
    }

    public static ArrowIcon getRightArrow(Color color, int width, int height) {
        return getRightArrow(1, color, width, height);
    }

    public static ArrowIcon getRightArrow(int number, Color color,
                                          int width, int height) {
        return new ArrowIcon(number, RIGHT, color, width, height, 0);
    }

    public static ArrowIcon getRightArrow(Color color, int size) {
        return getRightArrow(color, size, 2 * size - 1);
    }

    private ArrowIcon(int number, int type, Color color, int width, int height, int padding) {

        _number = number;
        _padding = padding;
        _type = type;
        _color = color;
        _width = width;
        _height = height;

        // Vertices are in icon-local pixels, with width - 1 and height - 1 as the last pixel. For
        // a 7x4 UP arrow the points are (0,3), (6,3) and the tip (3,0). Any type other than LEFT,
        // RIGHT or DOWN falls through to the UP shape.
        switch (type) {
            case LEFT:
                _xCoords = new int[]{0, width - 1, width - 1};
                _yCoords = new int[]{height / 2, 0, height - 1};
                break;
            case RIGHT:
                _xCoords = new int[]{0, width - 1, 0};
                _yCoords = new int[]{0, height / 2, height - 1};
                break;
            case DOWN:
                _xCoords = new int[]{0, width - 1, width / 2};
                _yCoords = new int[]{0, 0, height - 1};
                break;
            default:
                // UP
                _xCoords = new int[]{0, width - 1, width / 2};
                _yCoords = new int[]{height - 1, height - 1, 0};
                break;
        }

    }


    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy translated to (x, y) and clipped to the icon size keeps the color,
        // hint and translations below out of the caller's Graphics. dispose releases the copy.
        Graphics2D g2d = (Graphics2D) g.create(x, y, getIconWidth(), getIconHeight());
        g2d.setColor(_color);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Runs _number times and does not use the index itself. A count of 0 or less draws
        // nothing.
        for (int idx = _number - 1; idx >= 0; idx--) {
            g2d.fillPolygon(_xCoords, _yCoords, _xCoords.length);
            if (_type == LEFT || _type == RIGHT) {
                // Horizontal arrows repeat sideways and vertical ones stack downwards, matching
                // how getIconWidth and getIconHeight grow.
                g2d.translate(_width + _padding, 0);
            } else {
                g2d.translate(0, _height + _padding);
            }
        }
        g2d.dispose();

    }

    /**
     * Example: a RIGHT arrow 5 wide with _number 3 and padding 0 is 15 wide, while its height
     * stays the single-arrow height.
     */
    public int getIconWidth() {
        return (_type == LEFT || _type == RIGHT ? _width * _number +
                _padding * (_number - 1) : _width);
    }

    public int getIconHeight() {
        return (_type == UP || _type == DOWN ? _height * _number +
                _padding * (_number - 1) : _height);
    }

    public Color getColor() {
        return _color;
    }
}
