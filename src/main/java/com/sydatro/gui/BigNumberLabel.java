package com.sydatro.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 *  A label (designed for nonnegative decimal numbers) which
 *  displays using images that are as big as the component wants
 *  them to be.  (Like the usual label, it may also display text
 *  in some failure cases.)
 */
public class BigNumberLabel extends JComponent
{
	//very very similar to the text in JTextComponent, but without overhead.

	public static final int CENTER = SwingConstants.CENTER;
	public static final int NORTH = SwingConstants.NORTH;
	public static final int SOUTH = SwingConstants.SOUTH;
	public static final int EAST = SwingConstants.EAST;
	public static final int WEST = SwingConstants.WEST;
	public static final int LEFT = SwingConstants.LEFT;
	public static final int RIGHT = SwingConstants.RIGHT;

	/** default size for drawn labels;  these are the base values. */
	public static final int RAW_HEIGHT = 60, RAW_WIDTH = 40;
	/** The default ratio of drawn labels, as used if only height or width is given. */
	public static final double DEFAULT_HEIGHT_WIDTH_RATIO = 1.5;
	
	/**
	 * Read once when the class loads; setDefaultFontName affects only labels constructed
	 * afterwards.
	 */
	protected static Object defaultFontObject = ImageFont.getDefault();
	
	private Dimension minSize = null, preferredSize = null, maxSize = null;
	private String text;
	/**
	 * Only verticalAlignment has an initializer here; horizontalAlignment always comes from the
	 * constructor argument.
	 */
	private int horizontalAlignment, verticalAlignment = CENTER;
	private final BigNumberUtil.CellMetrics cellMetrics = new BigNumberUtil.CellMetrics();
	/** The number of characters displayed by this label */
	private int numCols;
	/** How padding characters are to be added.  A value of
	 *  SwingConstants.LEFT pads on the left (right-justifying the text);
	 *  any other value pads on the right. */
	private int colPaddingAlignment = RIGHT;
	/**
	 * paddedText is text widened with spaces to numCols, and it is what gets drawn and hit-tested.
	 * padOffset is the number of leading pad spaces, so text index i sits at paddedText index i +
	 * padOffset.
	 */
	private String paddedText;
	private int padOffset;
	
	/**
	 * A negative dot or mark means no caret: nothing is drawn and the selection is empty.
	 */
	private int caretDot = -1, caretMark = -1;
	private boolean focusedCaretStyle = false;
	private Color caretColor = Color.red;

	private ImageFont imageFont;
	
	public BigNumberLabel()
	{
		this(null, CENTER, 10, -1, -1);
	}
	public BigNumberLabel(String start)
	{
		this(start, CENTER, 10, -1, -1);
	}
	public BigNumberLabel(String start, int horizAlign)
	{
		this(start, horizAlign, 10, -1, -1);
	}
	public BigNumberLabel(String start, int horizAlign, int numCols)
	{
		this(start, horizAlign, numCols, -1, -1);
	}
	public BigNumberLabel(String text, int horizAlign, int numCols, int charHeight)
	{
		this(text, horizAlign, numCols, charHeight, -1);
	}
	public BigNumberLabel(String text, int horizAlign, int numCols, int charHeight, int charWidth)
	{
		this.text = (text == null? "" : text);
		this.numCols = numCols;
		horizontalAlignment = horizAlign;
		// A missing dimension is derived from the other at the 60:40 raw ratio, rounded to
		// nearest. For example, charWidth 30 gives charHeight (30*60+20)/40 = 45; with neither
		// given, the cell is 60 by 40.
		if (charHeight <= 0)
		{
			if (charWidth <= 0)
				charHeight = RAW_HEIGHT;
			else
				charHeight = (charWidth * RAW_HEIGHT + (RAW_WIDTH>>1)) / RAW_WIDTH;  // int, charWidth * hw_ratio
		}
		if (charWidth <= 0)
			charWidth = (charHeight * RAW_WIDTH + (RAW_HEIGHT>>1)) / RAW_HEIGHT;
		// Setting a base size also clears any per-place sizes.
		cellMetrics.setHeight(charHeight);
		cellMetrics.setWidth(charWidth);
		setOpaque(true);
		// Throws IllegalArgumentException unless the default is a Font or an ImageFont.
		setFontObject(defaultFontObject);
		// paddedText must be set before the first paint or setText, since both read it.
		padText();
	}
	
	/** Fetch the value of [this [label]].numCols as set with setNumCols,
	 *  or given by constructor.
	 */
	public int getNumCols() {
		return numCols;
	}

	/** Resets the value of [this [label]].numCols, which is the
	 *  number of characters.  This determines its size shown.
	 */
	public void setNumCols(int numCols)
	{
		// Zero is accepted and turns padding off.
		if (numCols < 0)
			throw new IllegalArgumentException();
		if (this.numCols != numCols)
		{
			this.numCols = numCols;
			padText();
			// The preferred width is the base width times numCols, so layout must be redone.
			revalidate();
			repaint();
		}
	}

	/**
	 *  Lists all available font names.
	 *  This is a union of the fonts embedded in this Java image
	 *  ({@link com.sydatro.gui.BigNumberUtil#getEmbeddedFontNames}),   {@link ImageFont#getAvailableImageFontNames},
	 *  and java's {@link GraphicsEnvironment#getAvailableFontFamilyNames()}.
	 */
	public static String[] getAvailableFontNames()
	{
		Set embeddedFonts = BigNumberUtil.getEmbeddedFontNames();
		int n = embeddedFonts.size();
		String[] embeddedNames = new String[n];
		int i =0;
		for (Object o : embeddedFonts)
			embeddedNames[i ++] = (String) o;
		
		String[] imgnames = ImageFont.getAvailableImageFontNames();
		
		String[] avail_ttfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();        
		// Plain concatenation, in the same order that getFontObjectByName searches; a name found
		// in more than one source is listed more than once.
		String[] fullnames = new String[n + imgnames.length + avail_ttfonts.length];
		System.arraycopy(embeddedNames, 0, fullnames, 0, n);
		System.arraycopy(imgnames, 0, fullnames, n, imgnames.length);
		System.arraycopy(avail_ttfonts, 0, fullnames, n + imgnames.length, avail_ttfonts.length);
		
		return fullnames;
	}
	
	/** Get an actual usable font, given a font name or root name of an embedded font.
	  * See getAvailableFontNames for the possibilities.
	 */
	public static Object getFontObjectByName(String name)
	{
		// Lookup order: embedded font, then image font, then a system font by Font.decode syntax.
		Object retval = BigNumberUtil.getEmbeddedFont(name);   // null if none such
		if (retval == null)
			retval = ImageFont.decode(name);   // from graphically drawn images
		if (retval == null)
			retval = Font.decode(name);
		return retval;
	}
	/** Set the default font via name.  From {@link #getAvailableFontNames}. */
	public static void setDefaultFontName(String name)
	{
		defaultFontObject = getFontObjectByName(name);
		if (defaultFontObject == null)
		{
			System.err.println("Unknown font '" + name + "', using Monospaced-bold instead");
			defaultFontObject = new Font("Monospaced", Font.BOLD, 10);
		}
	}
	/**
	 * Exactly one of imageFont and the component Font is in use at a time; getFontObject prefers
	 * imageFont.
	 */
	public void setFontObject(Object fontObject)
	{
		if (fontObject instanceof Font)
		{
			setImageFont(null);
			setFont((Font) fontObject);
		} else if (! (fontObject instanceof ImageFont)) {
			throw new IllegalArgumentException
			("setFontObject requires a non-null Font or ImageFont argument");			
		} else {
			setImageFont((ImageFont) fontObject);
			setFont(null);
		}
	}
	public Object getFontObject() {
		Object retval = imageFont;
		if (retval == null)
			retval = getFont();
		return retval;
	}
	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
	}
	@Override
	public Font getFont() {
		return super.getFont();
	}
	public ImageFont getImageFont() {
		return imageFont;
	}
	public void setImageFont(ImageFont font)
	{
		if (imageFont != font)
		{
			imageFont = font;
			repaint();
		}
	}
	
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}
	public void setHorizontalAlignment(int align)
	{
		if (horizontalAlignment != align)
		{
			horizontalAlignment = align;
			repaint();
		}
	}
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}
	public void setVerticalAlignment(int align)
	{
		if (verticalAlignment != align)
		{
			verticalAlignment = align;
			repaint();
		}
	}

	/** Get the value of the colPaddingAlignment parameter as set by
	 *  {@link #setColPaddingAlignment}.  Any value other than
	 *  SwingConstants.LEFT displays numbers left-justified.
	 *  The default is SwingConstants.RIGHT.
	 */
	public int getColPaddingAlignment() {
		return colPaddingAlignment;
	}

	/** Set the value of the colPaddingAlignment parameter,
	 *  which is described in {@link #getColPaddingAlignment}.
	 */
	public void setColPaddingAlignment(int colPaddingAlignment) {
		if (this.colPaddingAlignment != colPaddingAlignment)
		{
			this.colPaddingAlignment = colPaddingAlignment;
			padText();
			repaint();
		}
	}

	/**
	 * Return the base char size, as used for places without a specific size.
	 */
	public Dimension getBaseCharSize() {
		return new Dimension(cellMetrics.getBaseWidth(), cellMetrics.getBaseHeight());
	}

	public void setCharSize(Dimension dim)
	{
		cellMetrics.setWidth(dim.width);
		cellMetrics.setHeight(dim.height);
	}
	public void setCharSize(int placeWidth, int placeHeight, Dimension dim)
	{
		setCharWidth(placeWidth, placeHeight, dim.width);
		setCharHeight(placeWidth, placeHeight, dim.height);
	}
	
	/**
	 *  Set the width to dim for the digits in the decimal places
	 *  digitLeastSig through digitMostSig, inclusive
	 *  (for example, each digit may have a different height
	 *  because trailing zeros will get super-scripted).
	 */	
	public void setCharWidth(int digitLeastSig, int digitMostSig, int dim)
	{
		cellMetrics.setWidthByPlace(digitLeastSig, digitMostSig, dim);
	}
	/**
	 *  Set the height to dim for the digits in the decimal places
	 *  digitLeastSig through digitMostSig, inclusive.
	 *  @see #setCharWidth(int, int, int)
	 */
	public void setCharHeight(int digitLeastSig, int digitMostSig, int dim)
	{
		cellMetrics.setHeightByPlace(digitLeastSig, digitMostSig, dim);
	}
	
	public String getText() {
		return getText(false);
	}

	public String getText(boolean truncated_to_ncols) {
		// Keeps only the first numCols characters; with numCols 0 the truncated text is empty.
		if (truncated_to_ncols  && (text.length() > getNumCols()))
			return text.substring(0, getNumCols());
		return text;
	}
	
	public void setText(String str)
	{
		if (str == null)
			str = "";
		if (text.equals(str))
			return;

		// Clamp both caret ends so they stay within the new text.
		if (caretDot > str.length())
			caretDot = str.length();
		if (caretMark > str.length())
			caretMark = str.length();
		String prev = text;
		text = str;
		// Relayout happens only when the padded length changes; -1 forces it if nothing was padded
		// yet.
		int prevTextLen = (paddedText == null) ? -1 : paddedText.length();
		padText();
		if (paddedText.length() != prevTextLen)
			revalidate();
		repaint();

		// Fired after the new text is in place, with the old and new values; equal text returned
		// early and fires nothing.
		firePropertyChange("text", prev, text);
	}
	
	public String getSelectedText() {
		if ((caretDot < 0) || (caretMark < 0))
			return "";
		return (caretDot < caretMark)
				? text.substring(caretDot, caretMark)
						: text.substring(caretMark, caretDot);
	}
	public void replaceSelection(String replacement)
	{
		// Without a caret (either end negative) the whole text is replaced; otherwise the caret
		// collapses to just after the inserted text.
		int lowCaret = Math.min(caretDot, caretMark),
		highCaret = Math.max(caretDot, caretMark);
		if (lowCaret < 0)
			setText(replacement);
		else {
			if (highCaret < text.length())
				setText(text.substring(0, lowCaret) + replacement + text.substring(highCaret));
			else
				setText(text.substring(0, lowCaret) + replacement);
			setCaretPosition(lowCaret + replacement.length());
		}
	}
	
	public int getCaretMark() {
		return caretMark;
	}
	public int getCaretPosition()
	{
		return caretDot;
	}
	/** Perform caretMark := caretDot := pos. */
	public void setCaretPosition(int pos)
	{
		if ((caretDot != pos) || (caretMark != pos))
		{
			caretDot = caretMark = pos;
			repaint();
		}
	}
	/** Perform caretDot := pos. */
	public void moveCaretPosition(int pos)
	{
		if (caretDot != pos)
		{
			caretDot = pos;
			repaint();
		}
	}
	/** Set mark at 0 and dot at the end of the text (selects all). */
	public void selectAll()
	{
		caretDot = text.length();
		caretMark = 0;
		repaint();
	}
	/** Mark ncols characters from the end,
	 *  set dot at the end of the string.
	 */
	public void selectLast(int ncols)
	{
		caretDot = text.length();
		// If ncols exceeds the text length, the mark goes negative, which shows no caret and
		// selects nothing.
		caretMark = caretDot - ncols;
		repaint();
	}
	
	/**
	 *  Fetch the current color in which the single-character outline
	 *  cursor is drawn.
	 */
	public Color getCaretColor() {
		return caretColor;
	}
	/**
	 *  Set the color in which the single-character outline cursor is drawn.
	 */
	public void setCaretColor(Color color)
	{
		caretColor = color;
		repaint();
	}
	
	/**
	 *  Is the caret drawn as if the component is focused?
	 */
	public boolean isFocusedCaretStyle() {
		return focusedCaretStyle;
	}
	
	/**
	 *  Set whether the caret is drawn in the focused style (solid outline)
	 *  rather than as a dashed outline.
	 */
	public void setFocusedCaretStyle(boolean focussed_style)
	{
		if (focusedCaretStyle != focussed_style)
		{
			focusedCaretStyle = focussed_style;
			repaint();
		}
	}

	/**
	 *  Translate a raw mouse point on the rendered Component into the position
	 *  of the character, or -1 if the point is not within any character.
	 */
	public int getCaretPositionForPoint(Point p)
	{
		Dimension size = getSize();
		// Hit-testing runs on paddedText from the component origin, then padOffset maps the result
		// back to a text index. Clicks on left padding clamp to -1, and clicks on right padding
		// clamp to text.length(). Example: numCols 5 with text "12" padded on the left gives
		// padOffset 3, so the fourth cell maps to 0.
		int pos = BigNumberUtil.getCaretPosition(0, 0, size.width, size.height, paddedText, cellMetrics, horizontalAlignment, verticalAlignment, p)
		- padOffset;
		return Math.max(-1, Math.min(pos, text.length()));
	}

	/**
	 *  Get the size of this label when it is not setMinimumSize'd or
	 *  setPreferredSize'd
	 */
	protected Dimension getActualSize()
	{
		// Width uses the base cell width for every column, ignoring per-place widths; height is
		// that of the tallest cell.
		Dimension dim = new Dimension(cellMetrics.getBaseWidth() * numCols, cellMetrics.getMaxHeight());
		Border b = getBorder();
		if (b != null)
		{
			Insets insets = b.getBorderInsets(this);
			dim.width += insets.left + insets.right;
			dim.height += insets.top + insets.bottom;
		}
		return dim;
	}

	/** return setMinimumSize value, or getActualSize() if not overridden by calling setMinimumSize. */
	@Override
	public Dimension getMinimumSize()
	{
		return (minSize != null) ? minSize : getActualSize();
	}

	/** setMinimumSize to a specific Dimension or null. */
	@Override
	public void setMinimumSize(Dimension dim)
	{
		minSize = dim;
	}
	
	/**
	 *  Return {@link #getActualSize} unless this component has been
	 *  {@link #setPreferredSize(Dimension)}, in which case
	 *  return that given Dimension.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return (preferredSize != null) ? preferredSize : getActualSize();
	}

	/**
	 *  Set a preferred size, or null to revert to {@link #getActualSize}.
	 */
	@Override
	public void setPreferredSize(Dimension dim)
	{
		preferredSize = dim;
	}
	
	/** return {@link #getPreferredSize()} unless setMaximumSize was called. */
	@Override
	public Dimension getMaximumSize()
	{
		return (maxSize != null) ? maxSize : getPreferredSize();
	}
	/** setMaximumSize to a specific Dimension, or null to revert to getPreferredSize(). */
	@Override
	public void setMaximumSize(Dimension dim)
	{
		maxSize = dim;
	}
	
	/**
	 * Repaints when foreground color changes.
	 */
	@Override
	public void setForeground(Color color)
	{
		super.setForeground(color);
		repaint();
	}
	/**
	 * Repaints when background color changes.
	 */
	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
		repaint();
	}

	/**
	 * Pads the text for caret positions and drawing, if needed.
	 */
	private void padText()
	{
		// No padding is added when numCols is zero or less, or when the text already fills it.
		// Example: numCols 5 with text "12" gives "   12" and padOffset 3 when padding on the
		// left, else "12   " and padOffset 0.
		padOffset = 0;
		paddedText = text;
		if ((numCols <= 0) || (text.length() >= numCols))
			return;
		char[] padded_str_chars = new char[numCols];
		if (colPaddingAlignment == LEFT)
		{
			padOffset = numCols - text.length();
			Arrays.fill(padded_str_chars, 0, padOffset, ' ');
			System.arraycopy(text.toCharArray(), 0, padded_str_chars, padOffset, text.length());
		} else {
			System.arraycopy(text.toCharArray(), 0, padded_str_chars, 0, text.length());
			Arrays.fill(padded_str_chars, text.length(), padded_str_chars.length, ' ');
		}
		paddedText = new String(padded_str_chars);
	}

	/**
	 *  Paint this scaled-character label over a filled background.
	 *  Nothing is drawn for blank chars.
	 *  Paint a caret (cursor) if caretDot >= 0 and caretMark >= 0.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		Insets insets = getInsets();
		int width = getWidth() - insets.left - insets.right;
		int height = getHeight() - insets.top - insets.bottom;

		BigNumberUtil.renderText
		(g, insets.left, insets.top, width, height, paddedText, cellMetrics, horizontalAlignment, verticalAlignment,
				getForeground(), getBackground(), getFontObject(), this);
		
		if ((caretDot >= 0) && (caretMark >= 0))
		{
			// Caret positions count in text; adding padOffset turns them into paddedText indices.
			int lowCaret = padOffset + Math.min(caretDot, caretMark),
			highCaret = padOffset + Math.max(caretDot, caretMark);
			BigNumberUtil.renderCaret(g, insets.left, insets.top, width, height, paddedText, lowCaret, highCaret,
					cellMetrics, horizontalAlignment, verticalAlignment, caretColor, focusedCaretStyle);
		}
	}

	/**
	 *  Create font images for all chars, at the current base height/width,
	 *  using the current foreground and background color.
	 *  Changing the height and width does not preload additional characters
	 *  on its own;  so, call this method again every time they change.
	 *  If the fontObject is a java.awt.Font, this method does nothing.
	 */
	public void preload() {
		// Only an ImageFont has images to preload.
		if (imageFont != null)
			imageFont.preload
			    (cellMetrics.getBaseWidth(), cellMetrics.getBaseHeight(),
			     this.getForeground(), this.getBackground());
	}
}
