package com.sydatro.gui;

import com.sydatro.map.IntHashMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 *  Utility class for {@link BigNumberLabel} which renders individual decimal digits.
 */
class BigNumberUtil {

	private BigNumberUtil() {
		// prevent instantiation
	}
	
	/** fonts available within this Java image (no file-system installed font required). */
	private static final Map<String, Font> _jarFonts = new HashMap<String, Font>();
	static {    
		try { 
			ClassLoader cl = BigNumberUtil.class.getClassLoader();    
			_jarFonts.put("NJTransit",  Font.createFont(Font.TRUETYPE_FONT, cl.getResourceAsStream("images/NJTransit.ttf")));
		} catch (Exception ex) {
			System.err.println("BigNumberUtil:  error loading font");
		}
	}
	
	/** Fetch the root names of all fonts available within this Java image. */
	static Set<String> getEmbeddedFontNames() {
		return Collections.unmodifiableSet(_jarFonts.keySet());
	}
	/** Get an embedded font, given its file-system-independent name. */
	static Font getEmbeddedFont(String name){
		return _jarFonts.get(name);
	}

	/**
	 * Used when an ImageFont has no image for a char, and when fontObject is null.
	 */
	private static final Font fallbackFont = new Font("Monospaced", Font.BOLD, 10);

	/**
	 *  Keeps track of each individual char's height and width, by decimal place
	 *  (place 0 being the digit just left of the decimal point).  Places without
	 *  a specific size use the base height and width.
	 */
	static class CellMetrics
	{
		private int baseHeight, baseWidth;
		/**
		 * Keyed by decimal place. A get result of Integer.MIN_VALUE is treated as absent, so that
		 * value cannot serve as a real size.
		 */
		private IntHashMap specialHeight, specialWidth;
		/**
		 * -1 marks the cache as stale.
		 */
		private int maxHeightCache;  //  result of getMaxHeight, until it changes.

		public CellMetrics() {
			specialHeight = new IntHashMap();
			specialWidth = new IntHashMap();
			maxHeightCache = -1;
		}

		public void setHeight(int dim) {
			baseHeight = dim;
			specialHeight.clear();
			// No per-place heights remain, so the new base height is the maximum.
			maxHeightCache = dim;
		}
		public void setWidth(int dim) {
			baseWidth = dim;
			// Also drops all per-place widths.
			specialWidth.clear();
		}
		public void setHeightByPlace(int firstdig, int lastdig, int dim) {
			if (lastdig < firstdig)
				throw new IllegalArgumentException("least sig place " + firstdig + " > most sig place " + lastdig);
			// The range is inclusive, with one map entry per place. A height at least the cached
			// maximum keeps the cache exact. A smaller one may have replaced the tallest entry, so
			// the cache is marked stale.
			for (int i = firstdig; i <= lastdig; ++i)
				specialHeight.put(i, dim);
			// !! Do not reassign baseHeight;  IntHashMap.get normally returns minInt, for faster int-value math which excludes non-missing values of minInt.
			if (maxHeightCache >= 0 && dim >= maxHeightCache)
				maxHeightCache = dim;
			else
				maxHeightCache = -1;
		}
		public void setWidthByPlace(int firstdig, int lastdig, int dim) {
			if (lastdig < firstdig)
				throw new IllegalArgumentException("least sig place " + firstdig + " > most sig place " + lastdig);
			for (int i = firstdig; i <= lastdig; ++i)
				specialWidth.put(i, dim);
			// baseWidth's kept separate;  no need to reinit.
		}
		
		/** Find the height of char num by its index into the string.
		 *  @see #getCharHeight(int) */
		public int getCharHeight(int num, String line) {
			return getCharHeight(getDecimalPlaceOf(num, line));
		}
		/** Get height of a specific char on this screen,
		 *  counting from the decimal point (0 digit to the left = 0)
		 *  as set by {@link #setHeight} or {@link #setHeightByPlace}.
		 *  If space characters were used to add leading digits, for example,
		 *  use {@link #getCharHeight(int, String)}.
		 *  @see #getCharHeight(int, String)
		 */
		public int getCharHeight(int num) {
			int retval = specialHeight.get(num);
			return (retval == Integer.MIN_VALUE) ?  baseHeight : retval;
		}

		public int getCharWidth(int num, String line) {
			return getCharWidth(getDecimalPlaceOf(num, line));
		}
		public int getCharWidth(int num) {
			// since minInt is the default value for "not found", can't use autobox.
			int retval = specialWidth.get(num);
			return (retval == Integer.MIN_VALUE) ?  baseWidth : retval;
		}

		public int getBaseWidth()
		{
			return baseWidth;
		}
		public int getBaseHeight()
		{
			return baseHeight;
		}
		/**
		 *  Get the height of the tallest character on this screen,
		 *  as set by {@link #setHeight} or {@link #setHeightByPlace}.
		 */
		public int getMaxHeight()
		{
			if (maxHeightCache < 0)
			{
				maxHeightCache = baseHeight;
				Iterator<IntHashMap.Entry> sphi = specialHeight.entrySetIterator();
				while (sphi.hasNext())
				{
					IntHashMap.Entry me = sphi.next();
					maxHeightCache = Math.max(maxHeightCache, me.getValue());
				}
			}
			return maxHeightCache;
		}
		/** The total width of the string is the sum of the widths of each individual char */
		public int getTotalWidth(String str)
		{
			return getSubstringWidth(str, 0, str.length());
		}
		/** The width of the substring is the sum of the widths of each individual char */
		public int getSubstringWidth(String str, int start, int end)
		{
			int retval = 0;
			// A char's place is the decimal index minus its string index. Example: "12.5" has
			// decimal index 2, so '1' is place 2, '2' place 1, '.' place 0 and '5' place -1.
			int d = getDecimalIndex(str);
			for (int i = start; i < end; ++ i)
				retval += getCharWidth(d - i);
			return retval;
		}		
		/**
		 *  Get the position at point, or -1 if the point is not within any
		 *  character.  The point starts from the top-left of the string, like other
		 *  graphics renderings.
		 */
		public int getPositionAt(Point pt, String line)
		{
			// A point left of or above the text, or below its tallest cell, hits nothing; y equal
			// to the maximum height still counts.
			if ((pt.x < 0) || (pt.y < 0) || (pt.y > getMaxHeight()))
				return -1;
			int d = getDecimalIndex(line);
			int pos = 0;
			for (int i = 0; i < line.length(); ++ i)
			{
				int charwidth = getCharWidth(d - i);
				int newpos = pos + charwidth;
				if ((pt.x >= pos) && (pt.x < newpos))
					return i;
				pos = newpos;
			}
			return -1;
		}

		public static int getDecimalPlaceOf(int idx_for_char, String line)
		{
			return getDecimalIndex(line) - idx_for_char;
		}
		/**
		 *  Get the index in a string of the decimal point or, if there is none,
		 *  the index just after the last non-space char.
		 *  The initial ('0'th) char is at index 0, per usual for a string;
		 *  for example, if the decimal point is the second char,
		 *  we return 1, whereas for "12  " we return 2.
		 */
		public static int getDecimalIndex(String line)
		{
			int retval = line.indexOf('.');
			if (retval < 0)
			{
				retval = line.length();
				// Trailing pad spaces are skipped, so right-padded text keeps the same places as
				// the unpadded text.
				while ((retval > 0) && (line.charAt(retval - 1) == ' '))
					-- retval;
			}
			return retval;
		}
	}

	/**
	 *  Place the text line at the correct location,
	 *  based on the item's size, position, and horizontal/vertical alignment in that size.
	 *  Try to mimic Swing rendering alignment.
	 */
	private static Point getTextStartPosition
	(int x, int y, int width, int height, String line, CellMetrics fm, int horizontalAlignment, int verticalAlignment)
	{
		// var from vertical alignment
		switch (verticalAlignment)  // NORTH, SOUTH, CENTER:
		{
		// Offsets use the tallest cell and the total string width. When these exceed the area, the
		// offset is negative and the text starts before x or y.
		case BigNumberLabel.SOUTH:
			y += height - fm.getMaxHeight();
			break;
		case BigNumberLabel.NORTH:
			break;
		case BigNumberLabel.CENTER:
		default:
			y += (height - fm.getMaxHeight()) / 2;
		}
		
		// var from horizontal alignment
		switch (horizontalAlignment)  // EAST, WEST, CENTER
		{
		case BigNumberLabel.EAST:
			x += width - fm.getTotalWidth(line);
			break;
		case BigNumberLabel.WEST:
			break;
		case BigNumberLabel.CENTER:
		default:
			x += (width - fm.getTotalWidth(line)) / 2;
			break;
		}
		return new Point(x, y);
	}
	
	/**
	 *  Paint this character cell, at the given location, with large font digits.
	 *  An ImageFont image is used when available;  otherwise the char is drawn
	 *  with a scaled java.awt.Font.
	 */
	static void renderChar
	(Graphics g, int x, int postCharBaseline, int width, int height, int maxHeight,
			char c, Color fgcolor, Color bgcolor, Object fontObject, ImageObserver view)
	{
		// Spaces draw nothing; renderText has already filled the background.
		if (c == ' ')
			return;  // nothing to interpret;  we paint bkground rect elsewhere.

		if (fontObject instanceof ImageFont)
		{
			Image im = ((ImageFont) fontObject).getImage(c, width, height, fgcolor, bgcolor);
			if (im != null)
			{
				// Image bottoms sit on the shared baseline, so shorter cells line up at the bottom
				// with the tallest.
				g.drawImage(im, x, postCharBaseline - height, view);
				return;
			} else {
				System.err.println("renderChar fallback for " + width + "x" + height + " '" + c + "'");
				// The fallback draws with fallbackFont, not the label's own Font.
				fontObject = null;
			}
		}
	
		// fontObject is a java.awt.Font (or null):
		g.setFont(deriveFont(g, (fontObject instanceof Font) ? (Font) fontObject : fallbackFont, width, height));
		AntialiasingUtil.requestTextAntialiasing(g);
		String line = String.valueOf(c);
		Rectangle2D strbounds = g.getFontMetrics().getStringBounds(line, 0, 1, g);
		// The char is centered in its cell and lifted by a tenth of the tallest cell; for
		// maxHeight 60 it sits 6 px above the cell bottom.
		g.drawString(line, x + (int) ((width - strbounds.getWidth()) / 2.0), postCharBaseline - (int) (maxHeight * 0.1));
	}
	
	private static final String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	
	private static final Map<String, Font> fontCache = new HashMap<String, Font>();
	
	/**
	 * Derive a font from the given one, sized so that every digit fits
	 * within a cell of the given width and height.  Results are cached.
	 */
	private static Font deriveFont(Graphics g, Font font, int width, int height) {
	    double maxHeight = 0.0;
	    double minWidthHeightRatio = 100.0;
	    
		FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();

	    // The key leaves out the font size, so one face at any size shares the entry for a given
	    // cell size and render context. Entries are never evicted.
	    String key = font.getName() + ";" + font.getStyle() + ";" + width + ";" + height + ";" + frc.hashCode();
		// The lock covers only lookup and store; two threads may both compute a font, and the
		// later put replaces the earlier result.
		synchronized (fontCache) {
			Font cached = fontCache.get(key);
			if (cached != null)
				return cached;
		}

		// set maxHeight to the height of the tallest digit,
		// and minWidthHeightRatio to the lowest ratio (height per width)
		for (int i = 0; i < digits.length; i++)
		{
	        String digit = digits[i];
	        TextLayout layout = new TextLayout(digit, font, frc);
	        Rectangle2D rect = layout.getBounds();
	        // Ratio of ink height to width; the digit widest for its height gives the smallest
	        // ratio.
	        double whRatio = rect.getHeight() / rect.getWidth();
	        maxHeight = Math.max(maxHeight, rect.getHeight());
	        minWidthHeightRatio = Math.min(minWidthHeightRatio, whRatio);
	    }

	    // Target digit height is the smaller of 83% of the cell height and 90% of the height that
	    // the cell width allows at the smallest ratio. Example: a 40 by 60 cell with ratio 1.2
	    // gives min(49.8, 43.2) = 43.2. If the tallest digit measures 7.2 at size 10, the derived
	    // size is 60.
	    double resWidth = height * 0.83;
	    double resHeight = width * minWidthHeightRatio * 0.9; // 'char' font height per font width
	    double targetHeight = Math.min(resWidth, resHeight);
	    double factor = (targetHeight / maxHeight);

	    double fontDouble = font.getSize() * factor;
	    Font ret = font.deriveFont((float) fontDouble);
		synchronized (fontCache) {
			fontCache.put(key,  ret);
		}
	    return ret;
	}

	/**
	 * Return the caret position (-1 if not on any char) for a point, useful to check
	 * for in preparation of {@link BigNumberLabel#moveCaretPosition(int)},
	 * when mouse down happens on this label's region.
	 */
	static int getCaretPosition
	(int x, int y, int width, int height, String line, CellMetrics fm,
			int horizontalAlignment, int verticalAlignment, Point pt)
	{
		Point postext = getTextStartPosition
				(x, y, width, height, line, fm,
						horizontalAlignment, verticalAlignment);
		return fm.getPositionAt(new Point(pt.x - postext.x, pt.y - postext.y), line);
	}

	/**
	 * Paint a caret outlining the chars from lowCaret through highCaret, inclusive;
	 * solid when focused, dashed otherwise.
	 */
	static void renderCaret
	(Graphics g, int x, int y, int width, int height, String line,
			int lowCaret, int highCaret,
			CellMetrics fm, int horizontalAlignment, int verticalAlignment,
			Color caretColor, boolean focused)
	{
		Point postext = getTextStartPosition(x, y, width, height, line, fm, horizontalAlignment, verticalAlignment);
		int fieldheight = fm.getMaxHeight();

		// Caret ends past the last char are clamped onto it.
		int lowCaretTruncated = Math.min(line.length() - 1, lowCaret);
		int highCaretTruncated = Math.min(line.length() - 1, highCaret);
		postext.x += fm.getSubstringWidth(line, 0, lowCaretTruncated);

		g.setColor(caretColor);
		if (lowCaretTruncated >= line.length())
		{
			if (focused)
				g.fillRect(postext.x - 3, postext.y, 3, fieldheight);
			else
				BasicGraphicsUtils.drawDashedRect(g, postext.x - 3, postext.y, 3, fieldheight);
		}
		else
		{
			int subwidth = fm.getSubstringWidth(line, lowCaretTruncated, highCaretTruncated + 1);
			// The outline reaches two extra pixels into the next cell unless it ends on the last
			// char.
			int padwidth = (highCaretTruncated < (line.length() - 1)) ? 2 : 0;
			if (focused)
			{
				// Two nested rectangles give a 2-pixel solid outline.
				g.drawRect(postext.x, postext.y, subwidth - 1 + padwidth, fieldheight - 1);
				g.drawRect(postext.x + 1, postext.y + 1, subwidth - 3 + padwidth, fieldheight - 3);
			}
			else
				BasicGraphicsUtils.drawDashedRect(g, postext.x, postext.y, subwidth - 1 + padwidth, fieldheight - 1);
		}
	}

	/**
	 * Paint a text line as scaled numbers, each char in its own cell as sized by fm.
	 * Keeps the calling method clear of rendering issues.
	 * The whole area is first filled with the background color.
	 */
	static void renderText
	(Graphics g, int x, int y, int width, int height, String line, CellMetrics fm, int horizontalAlignment, int verticalAlignment,
			Color fgcolor, Color bgcolor, Object fontObject, ImageObserver view)
	{
		try {
			// The finally block restores antialiasing even if drawing throws.
			AntialiasingUtil.requestAntialiasing(g);
			g.setColor(bgcolor);
			g.fillRect(x, y, width, height);
			g.setColor(fgcolor);
			
			int uniformHeight = fm.getMaxHeight();
			Point postext = getTextStartPosition
					(x, y, width, height, line, fm, horizontalAlignment, verticalAlignment);
			int xchar = postext.x;
			// All cells share one baseline at the bottom of the tallest cell.
			int postCharBaseline = postext.y + uniformHeight;
			if (fontObject instanceof Font)
				// digits are scaled to the base cell size without aspect ratio distortion
				fontObject = deriveFont
					(g, (java.awt.Font) fontObject, fm.getBaseWidth(), fm.getBaseHeight());
			for (int i = 0; i < line.length(); ++ i)
			{
				int charwidth = fm.getCharWidth(i, line);
				int charheight = fm.getCharHeight(i, line);
				renderChar
				(g, xchar, postCharBaseline, charwidth, charheight, uniformHeight,
						line.charAt(i), fgcolor, bgcolor, fontObject, view);
				xchar += charwidth;
			}
		} finally {
			AntialiasingUtil.resetAntialiasing(g);
		}
    }
}
