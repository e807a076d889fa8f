/*
 * Decides the antialiasing and text-antialiasing rendering hints that painting code puts on a
 * Graphics2D. Three sources feed setAntialiasing and setTextAntialiasing: a global choice in
 * _antialiasChosen, a per-call Boolean, and per-Graphics override hints stored under two private
 * keys. The request methods are thin entry points to those two methods. An override set with
 * setAntialiasingOverride wins over everything until resetAntialiasing removes it. Without an
 * override, nothing is set when LookAndFeel.IS_MAC holds.
 */
package com.sydatro.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class AntialiasingUtil {
    /**
     * Global default used when a caller passes null for the Boolean. It starts false, so the "if
     * needed" requests turn antialiasing off until setAntialiasChosen(true) is called.
     */
    private static boolean _antialiasChosen;
    /**
     * Private hint key that carries a forced shape-antialias value on the Graphics itself.
     * isCompatibleValue admits only the two standard antialias values.
     */
    public static RenderingHints.Key KEY_ANTIALIASING_OVERRIDE =
            new RenderingHints.Key(Integer.MAX_VALUE) {
                public boolean isCompatibleValue(Object val) {
                    return (val.equals(RenderingHints.VALUE_ANTIALIAS_ON) ||
                            val.equals(RenderingHints.VALUE_ANTIALIAS_OFF));
                }
            };

    /**
     * Text counterpart of the override key above, admitting only the two standard text-antialias
     * values.
     */
    public static RenderingHints.Key KEY_TEXT_ANTIALIASING_OVERRIDE =
            new RenderingHints.Key(Integer.MAX_VALUE - 1) {
                public boolean isCompatibleValue(Object val) {
                    return (val.equals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON) ||
                            val.equals(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
                }
            };

    private AntialiasingUtil() {
    }

    public static boolean isAntialiasChosen() {
        return _antialiasChosen;
    }

    public static void setAntialiasChosen(boolean antialias) {
        _antialiasChosen = antialias;
    }

    /**
     * Stores forced values under both override keys. Later setAntialiasing and setTextAntialiasing
     * calls on this same Graphics apply these values instead of their own argument.
     */
    public static void setAntialiasingOverride(Graphics g, boolean aa) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(KEY_ANTIALIASING_OVERRIDE, aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(KEY_TEXT_ANTIALIASING_OVERRIDE, aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public static void requestAntialiasing(Graphics g) {
        setAntialiasing((Graphics2D) g, Boolean.TRUE);
    }

    public static void requestTextAntialiasing(Graphics g) {
        setTextAntialiasing((Graphics2D) g, Boolean.TRUE);
    }

    /**
     * Passing null makes setAntialiasing use the global _antialiasChosen value rather than forcing
     * antialiasing on.
     */
    public static void requestAntialiasingIfNeeded(Graphics g) {
        setAntialiasing((Graphics2D) g, null);
    }

    public static void requestTextAntialiasingIfNeeded(Graphics g) {
        setTextAntialiasing((Graphics2D) g, null);
    }

    /**
     * Copies the current hint map, drops both override keys and the three standard keys that the
     * set methods write, then writes the map back. The next setAntialiasing call therefore takes
     * its non-override branch.
     */
    public static void resetAntialiasing(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        RenderingHints hints = g2d.getRenderingHints();
        hints.remove(KEY_ANTIALIASING_OVERRIDE);
        hints.remove(KEY_TEXT_ANTIALIASING_OVERRIDE);

        hints.remove(RenderingHints.KEY_ANTIALIASING);
        hints.remove(RenderingHints.KEY_TEXT_ANTIALIASING);
        hints.remove(RenderingHints.KEY_RENDERING);
        g2d.setRenderingHints(hints);
    }

    public static boolean isAntialiasingAutoHandled() {
        return (LookAndFeel.IS_MAC ||
                LookAndFeel.IS_AFTER_1_5);
    }

    /**
     * Example: with no override, not IS_MAC, aa null and _antialiasChosen false, this sets
     * VALUE_ANTIALIAS_OFF and leaves KEY_RENDERING untouched. With aa TRUE it sets
     * VALUE_ANTIALIAS_ON plus VALUE_RENDER_QUALITY.
     */
    public static void setAntialiasing(Graphics2D g2d, Boolean aa) {
        Object aaOverride = g2d.getRenderingHint(KEY_ANTIALIASING_OVERRIDE);

        if (aaOverride != null) {
            //Override in place - always honor it.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaOverride);
            // Quality rendering is set whenever an override exists, even when the override value
            // is off.
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        } else if (!LookAndFeel.IS_MAC) {
            Object aaSetting;
            if (aa == null) {
                aaSetting = _antialiasChosen ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
            } else {
                aaSetting = aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
            }
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSetting);
            if (aaSetting.equals(RenderingHints.VALUE_ANTIALIAS_ON))
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }
    }

    /**
     * Makes the same decision as setAntialiasing, but for KEY_TEXT_ANTIALIASING and the text
     * override key.
     */
    public static void setTextAntialiasing(Graphics2D g2d, Boolean aa) {
        Object aaOverride = g2d.getRenderingHint(KEY_TEXT_ANTIALIASING_OVERRIDE);

        if (aaOverride != null) {
            //Override in place - always honor it.
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaOverride);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        } else if (!LookAndFeel.IS_MAC) {
            Object aaSetting;
            if (aa == null) {
                aaSetting = _antialiasChosen ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
            } else {
                aaSetting = aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
            }
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaSetting);
            if (aaSetting.equals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON))
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }
    }
}
