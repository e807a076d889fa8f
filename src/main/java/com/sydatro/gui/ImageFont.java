/*
 * Builds character images for a digit-style font from one grayscale strip, where each supported
 * character takes an equal-width cell. A static registry, filled when the class loads, maps font
 * names to instances and picks a default from a system property. getImage cuts the character's
 * cell out of the strip, scales it if needed, maps gray levels onto a blend between background and
 * foreground, and caches the result per character, size and colors. preload does the same for
 * every character on an executor. The private image and producer wrappers make a cut-out cell
 * report itself as a finished still image.
 */
package com.sydatro.gui;

import com.sydatro.util.LimitedPoolExecutor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * A font whose characters are cut out of a single master image, scaled and
 * colorized on demand. Rendered characters are cached.
 */
public class ImageFont {
    
    private static final boolean workAroundBug4764639 = true;

    /**
     * Shared by all fonts, so preload requests from every instance queue on the same executor.
     */
    private static final LimitedPoolExecutor preloadExecutor = new LimitedPoolExecutor(1);

    private static boolean imageFontLazyLoad = false;
    private static ImageFont imageFontDefault;
    private static final SortedMap<String, ImageFont> imageFontsByName;
    static {
        imageFontsByName = new TreeMap<String, ImageFont>();
        // Both registrations share one try, so a failure in the first font's constructor also
        // leaves the second unregistered; the error is only printed.
        try {
            imageFontsByName.put("AirplaneLCD", new ImageFont("images/AirplaneLCD60.png", 60, 40, "0123456789-.+:"));
            imageFontsByName.put("NJTransitB", new ImageFont("images/NJTransitB300.png", 300, 200, "0123456789-.+:"));
        } catch(Exception err) {
            System.err.println("ImageFont: " + err);
        }
        try {
            // Reading system properties can throw SecurityException; in that case the default
            // stays unset here and lazy loading stays off.
            String imageFontDefaultName = System.getProperty("image.font.default", "NJTransitB");
            imageFontDefault = imageFontsByName.get(imageFontDefaultName);
            imageFontLazyLoad = Boolean.parseBoolean(System.getProperty("image.font.lazy.load"));
        } catch (SecurityException err) {
            // default.
        }
        // If the named default is not registered, the first font in name order is used, which is
        // "AirplaneLCD" when both fonts are present.
        if (imageFontDefault == null && !imageFontsByName.isEmpty()) {
            imageFontDefault = imageFontsByName.values().iterator().next();
        }
    }
    public static String[] getAvailableImageFontNames() {
        return imageFontsByName.keySet().toArray(new String[0]);
    }
    public static ImageFont getDefault() {
        return imageFontDefault;
    }
    public static ImageFont decode(String name) {
        return imageFontsByName.get(name);
    }
    public static void setDefault(ImageFont imageFont) {
        imageFontDefault = imageFont;
    }

    private final int _rawHeight;
    private final int _rawWidth;
    private final String _charsSupported;
    private BufferedImage _masterImage;
    protected ImageFont(String url, int rawHeight, int rawWidth, String charsSupported) {
        _rawHeight = rawHeight;
        _rawWidth = rawWidth;
        _charsSupported = charsSupported;
        // The strip holds one cell per supported character, laid side by side; "NJTransitB" passes
        // height 300 and width 200, giving a 2800 by 300 image for its 14 characters.
        _masterImage = new CompletableBufferedImage(_rawWidth * _charsSupported.length(), _rawHeight, BufferedImage.TYPE_BYTE_GRAY);

        URL imageUrl = this.getClass().getClassLoader().getResource(url);
        ImageIcon imageIcon = null;
        // A missing resource or a read error leaves the strip all zero, so characters still
        // render, as plain background color.
        if (imageUrl == null) {
            System.err.println("ImageFont: could not load " + url);
        } else {
            try {
                // read the whole resource before handing the bytes to ImageIcon.
                BufferedInputStream in = new BufferedInputStream(imageUrl.openStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
                byte[] bf = new byte[10000];
                int c;
                while ((c = in.read(bf, 0, bf.length)) > 0) {
                    baos.write(bf, 0, c);
                }
                in.close();
                baos.flush();
                // ImageIcon waits for the image to finish loading, so the drawImage below can copy
                // it at once even with a null observer.
                imageIcon = new ImageIcon(baos.toByteArray());
            } catch (IOException err) {
                System.err.println("ImageFont: error loading " + url);
            }
        }
        if (imageIcon != null) {
            _masterImage.getGraphics().drawImage(imageIcon.getImage(), 0, 0, null);
        }
    }

    public void preload(final int width, final int height, final Color fg, final Color bg) {
        // Rendering runs off the calling thread and only fills the cache, so later getImage calls
        // with the same size and colors return at once.
        preloadExecutor.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < _charsSupported.length(); i++) {
                    getImage(_charsSupported.charAt(i), width, height, fg, bg);
                }
            }
        });
    }

    public int getRawHeight() {
        return _rawHeight;
    }
    public int getRawWidth() {
        return _rawWidth;
    }
    
    /**
     * Guarded by its own monitor; entries are never removed, so it grows with each distinct
     * character, size and color combination requested.
     */
    private final Map<CacheKey, Image> _characterCache = new HashMap<CacheKey, Image>();
    /**
     * can return null, which means to probably substitute a space, but
     * that's up to caller.
     */
    public Image getImage(char c, int charWidth, int charHeight, Color fg, Color bg) {
        CacheKey cacheKey = new CacheKey(c, charWidth, charHeight, fg, bg);
        Image img;
        // Only the lookup and the store are locked, and rendering happens outside the lock; two
        // threads asking for the same new key may both render it, and the later store replaces the
        // earlier one.
        synchronized (_characterCache) {
            img = _characterCache.get(cacheKey);
        }
        if (img != null) {
            return img;
        }
        if (_masterImage == null) { return null; }
        
        int idx = _charsSupported.indexOf(c);
        if (idx < 0) { return null; }

        ImageProducer imageProducer;

        // The cell starts at index times cell width; in "AirplaneLCD", '-' is at index 10, so its
        // cell starts at x 400 and is 40 wide.
        imageProducer = _masterImage.getSubimage(idx * _rawWidth, 0, _rawWidth, _rawHeight).getSource();
        
        if (charHeight != _rawHeight || charWidth != _rawWidth) {
            imageProducer = new FilteredImageSource(imageProducer, new AreaAveragingScaleFilter(charWidth, charHeight));
        }
        
        imageProducer = new FilteredImageSource(imageProducer, new ColorizeImageFilter(fg, bg));
        img = Toolkit.getDefaultToolkit().createImage(imageProducer);
        
        // Unless lazy loading is set, wrapping in ImageIcon makes the filter chain run now, so the
        // cached image is ready to draw; with lazy loading the chain runs on first draw.
        if (!imageFontLazyLoad) {
            ImageIcon ii = new ImageIcon(img);
            img = ii.getImage();
        }

        synchronized (_characterCache) {
            _characterCache.put(cacheKey, img);
        }

        return img;
    }

    /**
     * Key for the render cache; fg and bg must be non-null, since equals and hashCode call methods
     * on them.
     */
    private static class CacheKey {

        public char character;
        public int charWidth;
        public int charHeight;
        public Color fg;
        public Color bg;
        CacheKey(char character, int charWidth, int charHeight, Color fg, Color bg) {
            this.character = character;
            this.charWidth = charWidth;
            this.charHeight = charHeight;
            this.fg = fg;
            this.bg = bg;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof CacheKey)) {
                return false;
            }
            CacheKey that = (CacheKey)o;
            return this.charWidth == that.charWidth && this.charHeight == that.charHeight && this.fg.equals(that.fg) && this.bg.equals(that.bg) && this.character == that.character;
        }
        public int hashCode() {
            // The same five fields feed equals and this hash, so equal keys always hash alike; the
            // weights spread sizes and characters apart.
            return 1000000 * this.charWidth + 10000 * this.charHeight + 1037 * this.fg.hashCode() + this.bg.hashCode() + 6121 * this.character;
        }
    }

    /**
     * Blends each pixel between the background and foreground colors,
     * using the pixel's intensity.
     */
    private static class ColorizeImageFilter extends RGBImageFilter {

        /**
         * For each channel, the A value holds the background level and the M value holds
         * foreground minus background, both on a 0 to 1 scale.
         */
        double rA;
        double gA;
        double bA;
        double rM;
        double gM;
        double bM;
        ColorizeImageFilter(Color fg, Color bg) {
            super();
            canFilterIndexColorModel = false;
            rA = bg.getRed() / 255.0;
            gA = bg.getGreen() / 255.0;
            bA = bg.getBlue() / 255.0;
            rM = (fg.getRed() / 255.0) - rA;
            gM = (fg.getGreen() / 255.0) - gA;
            bM = (fg.getBlue() / 255.0) - bA;
        }
        public int filterRGB(int x, int y, int rgb) {
            // intensity is taken from the blue channel only; the source is grayscale.
            double rgbPower = (((double)(rgb & 0x000000ff)) / 255);
            // Alpha is kept from the source pixel.
            rgb = (
                (rgb & 0xff000000) +
                (((int)((rA + (rM * rgbPower)) * 255)) << 16) +
                (((int)((gA + (gM * rgbPower)) * 255)) << 8) +
                ((int)((bA + (bM * rgbPower)) * 255))
            );
            return rgb;
        }
    }
    
    /**
     * BufferedImage whose source and subimages report a single finished
     * frame as a completed static image.
     */
    private static class CompletableBufferedImage extends BufferedImage {
        private CompletableImageProducer _imageProducer;
        CompletableBufferedImage(int width, int height, int imageType) {
            super(width, height, imageType);
        }
        private CompletableBufferedImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied, Hashtable properties) {
            super(cm, raster, isRasterPremultiplied, properties);
        }
        /**
         * The wrapper is created once and reused, so every consumer sees the same producer.
         */
        public ImageProducer getSource() {
            if (_imageProducer == null) {
                _imageProducer = new CompletableImageProducer(super.getSource());
            }
            return _imageProducer;
        }
        /**
         * The child raster shares the parent's pixel data with its origin moved to 0,0, and the
         * result is again a completable image, so its source also reports completion.
         */
        public BufferedImage getSubimage(int x, int y, int w, int h) {
            return new CompletableBufferedImage(
                getColorModel(), 
                getRaster().createWritableChild(x, y, w, h, 0, 0, null), 
                getColorModel().isAlphaPremultiplied(), 
                null
            );
        }
    }
    /**
     * Sits between the real producer and a single consumer, registering itself with the producer
     * and forwarding each callback; a new add or start replaces the previous consumer.
     */
    private static class CompletableImageProducer implements ImageProducer, ImageConsumer {
        private ImageConsumer _consumer;
        private final ImageProducer _producer;
        CompletableImageProducer(ImageProducer producer) {
            _producer = producer;
        }
        public synchronized void addConsumer(ImageConsumer ic){
            _consumer = ic;
            _producer.addConsumer(this);
        }
        public synchronized void removeConsumer(ImageConsumer ic){
            if (_consumer == ic) {
                _consumer = null;
                _producer.removeConsumer(this);
            }
        }
        public synchronized void requestTopDownLeftRightResend(ImageConsumer ic){
            _consumer = ic;
            _producer.requestTopDownLeftRightResend(this);
        }
        public synchronized void startProduction(ImageConsumer ic) {
            _consumer = ic;
            _producer.startProduction(this);
        }
        public synchronized boolean isConsumer(ImageConsumer ic) {
            return _consumer == ic;
        }
        public void imageComplete(int status){
            // A finished single frame is reported as a finished static image, so consumers treat
            // the cell as a complete still image rather than waiting for more frames.
            _consumer.imageComplete((status == ImageConsumer.SINGLEFRAMEDONE) ? ImageConsumer.STATICIMAGEDONE : status);
        }
        public void setHints(int hintflags){
            _consumer.setHints(hintflags);
        }
        public void setDimensions(int width, int height){
            _consumer.setDimensions(width, height);
        }
        public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize){
            _consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
        }
        public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize){
            _consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
        }
        public void setColorModel(ColorModel model){
            _consumer.setColorModel(model);
        }
        public void setProperties(java.util.Hashtable props){
            _consumer.setProperties(props);
        }
    }
}
