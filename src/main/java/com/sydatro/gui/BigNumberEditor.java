package com.sydatro.gui;

import com.sydatro.util.PriceFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * BigNumberEditor is an editable number display consisting of a number string
 * field and up/down arrow buttons to increment/decrement the value of that
 * string. It takes text via the keyboard or programmatically. When the editor
 * has the focus, the up/down arrow keys increment/decrement the number and the
 * page up/page down keys change it by ten increments.<P>
 *
 * The increment/decrement amount can be set via setIncrAmount()/getIncrAmount()
 * and setDecrAmount()/getDecrAmount(), respectively. The number string displayed
 * may be configured to use integer precision or a fixed or variable number of decimal
 * places via setImproperFracDenom()/getImproperFracDenom(), setMaxPrecision()/getMaxPrecision()
 * and setMinPrecision()/getMinPrecision(). The maximum and minimum values the
 * number string may take on may be set via setMaxValue()/getMaxValue() and
 * setMinValue()/getMinValue(). Whenever the value is set, it is rounded to the
 * nearest multiple of the snap value amount; set the snap amount via
 * setSnapValue()/getSnapValue(). The snap value of 0 means don't snap.<P>
 *
 * Numbers entered into the display will be parsed into a double. The double value
 * can be get via getDoubleValue() and set via setDoubleValue(). If the text entered
 * into the number display may not be parsed into a valid double, then the value of the
 * parseFailureDoubleValue will be returned by getDoubleValue(). The default value of
 * parseFailureDoubleValue is 0.<P>
 *
 * Changes to the value text are reported to PropertyChangeListeners as "text"
 * property changes when the value is set or the editor loses the focus, and as
 * INCR_TEXT property changes while the text is edited with the keyboard.
 */
public class BigNumberEditor extends JPanel implements KeyListener {
    /** The default width of a single text character. */
    private static final int DEFAULT_WIDTH = 24;
    /** The default height of a single text character. */
    private static final int DEFAULT_HEIGHT = 36;

    /** The property name used to report text changes made by keyboard editing. */
    public static final String INCR_TEXT = "incrtext";

    //
    // public constants
    //

    /**
     * The buttons are horizontal with the value text at the left side.
     **/
    public static final int HORIZONTAL = 0;
    /**
     * The increment button is above the value text and the decrement button below it.
     **/
    public static final int VERTICAL = 1;
    /**
     * The buttons are stacked vertically to the right of the value text.
     **/
    public static final int STACKED_BUTTONS_ON_RIGHT = 2;
    /**
     * No buttons are shown.
     **/
    public static final int NO_BUTTONS = 7;

    /**
     * When passed to setColPaddingAlignment(), specifies that any padding is to be added at
     * the left edge of the display.
     */
    public static final int LEFT = SwingConstants.LEFT;
    /**
     * When passed to setColPaddingAlignment(), specifies that any padding is to be added at
     * the right edge of the display.
     */
    public static final int RIGHT = SwingConstants.RIGHT;

    /** The default minimum value allowed by BigNumberEditor. */
    public static final double DEFAULT_MIN_VALUE = 0.0;
    /** The default maximum value allowed by BigNumberEditor. */
    public static final double DEFAULT_MAX_VALUE = 9.999999999999999E17;

    //
    // member variables
    //

    /**
     * A JButton that cannot receive focus.
     */
    private static class UnfocusableJButton extends JButton {
        /**
         * Disables focusability.
         */
        UnfocusableJButton() {
            // The buttons never take focus, so clicking them leaves keyboard focus with the
            // editor.
            setRequestFocusEnabled(false);
        }
        /**
         * Returns false.
         */
        public boolean isFocusable() {
            return false;
        }
    }

    protected JButton _incrButton = new UnfocusableJButton();
    protected JButton _decrButton = new UnfocusableJButton();
    protected NumberFormat _valueFormat = null;
    private int _improperFracDenom = 1;
    private int _maxPrecision = 0;
    private int _minPrecision = 0;
    private double _incrAmount = 1.0;
    private double _decrAmount = -1.0;
    private double _minValue = DEFAULT_MIN_VALUE;
    private double _maxValue = DEFAULT_MAX_VALUE;
    private double _snapValue = 0.0;
    private Color _focusColor = Color.black;
    private Color _textForeground = UIManager.getColor("textText");
    private Color _textDisabledForeground = UIManager.getColor("textInactiveText");
    protected final BigNumberLabel _value = new BigNumberLabel();
    protected int _orient;
    private double _parseFailureDoubleValue = 0.0;
    private boolean _mouseIsDown;
    private boolean _focusLossIsTemporary;
    private String _textOnFocusGained = "";
    private boolean _focusHighlightingEnabled;
    private int _focusLastChars = -1;

    //
    // constructor(s)
    //

    /**
     * Creates a default vertical BigNumberEditor.
     */
    public BigNumberEditor() {
        this(VERTICAL, true);
    }

    /**
     * Creates a BigNumberEditor in the specified orientation.
     * @param orient HORIZONTAL, VERTICAL, STACKED_BUTTONS_ON_RIGHT, or NO_BUTTONS.
     */
    public BigNumberEditor(int orient) {
        this(orient, true);
    }

    /**
     * Creates a BigNumberEditor in the specified orientation. It is a user option if
     * the editor shows a focus rectangle when focused. The rectangle is a dashed line
     * in the focus color.
     * @param orient HORIZONTAL, VERTICAL, STACKED_BUTTONS_ON_RIGHT, or NO_BUTTONS.
     * @param focusHighlightingEnabled if true then a dashed-line focus rect is drawn
     * around the editor when it has the focus.
     */
    public BigNumberEditor(int orient, boolean focusHighlightingEnabled) {
        super(new GridBagLayout());
        _orient = orient;
        _focusHighlightingEnabled = focusHighlightingEnabled;

        _incrButton.setRequestFocusEnabled(false);
        _incrButton.setHorizontalTextPosition(SwingConstants.LEADING);
        _incrButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    doIncr(1);
                    // Returns focus to the editor after a click so the arrow keys keep working.
                    requestFocusInWindow();
                }
            });

        _decrButton.setRequestFocusEnabled(false);
        _decrButton.setHorizontalTextPosition(SwingConstants.LEADING);
        _decrButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    doDecr(1);
                    requestFocusInWindow();
                }
            });

        addFocusListener(
            new FocusAdapter() {
                public void focusGained(FocusEvent ev) {
                    _textOnFocusGained = _value.getText();
                    _value.setFocusedCaretStyle(true);
                    repaint();
                    // Selection is deferred until the current event has been handled. It is
                    // skipped while a mouse press is placing the caret, and when focus returns
                    // after a temporary loss.
                    SwingUtilities.invokeLater(
                        new Runnable() { public void run() {
                            if( !_mouseIsDown && !_focusLossIsTemporary ) {
                                applySelectOnFocusPolicy();
                            }
                        }});
                }

                public void focusLost(FocusEvent ev) {
                    // Apply the current value.  This will normalize the display and clamp the value.
                    setDoubleValue(getDoubleValue());

                    // Kept until the next focus loss, and read by the deferred selection when
                    // focus returns.
                    _focusLossIsTemporary = ev.isTemporary();
                    if( !_focusLossIsTemporary ) {
                        // move the caret to the end of the text.
                        _value.setCaretPosition(_value.getText().length());
                        // Generate an event for the text change
                        if( !_textOnFocusGained.equals(_value.getText()) ) {
                            firePropertyChange("text", _textOnFocusGained, _value.getText());
                        }
                    }

                    _value.setFocusedCaretStyle(false);
                    repaint();
                }
            });

        addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent ev) {
                    requestFocusInWindow();
                }

                public void mousePressed(MouseEvent ev) {
                    _mouseIsDown = true;
                }

                public void mouseReleased(MouseEvent ev) {
                    // Clears the flag only after pending events have run, so a selection runnable
                    // queued during the press still sees it set.
                    SwingUtilities.invokeLater(
                        new Runnable() { public void run() {
                            _mouseIsDown = false;
                        }});
                }
            });

        addKeyListener(this);

        _value.setNumCols(3);
        // Starts at "0" with the caret after the digit.
        _value.setText("0");
        _value.setCaretPosition(1);
        _value.setCharSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        _value.setBackground(Color.white);
        _value.setForeground(_textForeground);
        _value.addMouseMotionListener(
            new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent ev) {
                    // Dragging keeps the mark from the press, so it extends the selection.
                    _value.moveCaretPosition(_value.getCaretPositionForPoint(ev.getPoint()));
                }
            });

        _value.addMouseListener(
            new MouseAdapter() {
                public void mousePressed(MouseEvent ev) {
                    _value.setCaretPosition(_value.getCaretPositionForPoint(ev.getPoint()));
                }

                public void mouseClicked(MouseEvent ev) {
                    // A double click selects the whole text.
                    if( ev.getClickCount() >= 2 ) {
                        _value.selectAll();
                    }
                    requestFocusInWindow();
                }
            });

        Border border = BorderFactory.createLoweredBevelBorder();
        _value.setBorder(border);

        if( orient == STACKED_BUTTONS_ON_RIGHT ) {
        	if( LookAndFeel.IS_MAC ) {
        		JToolBar buttonBar = getButtonBar(JToolBar.VERTICAL);
        		buttonBar.add(_incrButton);
        		buttonBar.add(_decrButton);

                add(_value, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(buttonBar, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        	}
        	else {
                _decrButton.setMargin(new Insets(1,1,1,1));
                _incrButton.setMargin(new Insets(1,1,1,1));

                // Spans two rows so the text sits beside both stacked buttons.
                add(_value, new GridBagConstraints(0, 0, 1, 2, 2, 0, GridBagConstraints.EAST,   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(_decrButton, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 2, 0, 0), 0, 0));
                add(_incrButton, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 2, 0, 0), 0, 0));
        	}
        } else if( orient == HORIZONTAL ) {
        	if( LookAndFeel.IS_MAC ) {
        		JToolBar buttonBar = getButtonBar(JToolBar.HORIZONTAL);
        		buttonBar.add(_decrButton);
        		buttonBar.add(_incrButton);

                add(_value, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(buttonBar, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        	}
        	else {
                _decrButton.setMargin(new Insets(1,1,1,1));
                _incrButton.setMargin(new Insets(1,1,1,1));

                add(_value, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
                add(_decrButton, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(3, 2, 3, 0), 0, 0));
                add(_incrButton, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(3, 2, 3, 3), 0, 0));
        	}
        } else if( orient == NO_BUTTONS ) {
            // just put the number component in, no buttons.
            add(_value, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        } else { // VERTICAL: increment button above, decrement button below
        	if( LookAndFeel.IS_MAC ) {
        		JToolBar buttonBar = getButtonBar(JToolBar.HORIZONTAL);
        		buttonBar.add(_incrButton);
        		JToolBar decrButtonBar = getButtonBar(JToolBar.HORIZONTAL);
        		decrButtonBar.add(_decrButton);

                add(_value, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(buttonBar, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
                add(decrButtonBar, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        	}
        	else {
                add(_value, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 3, 0, 3), 0, 0));
                add(_incrButton, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));
                add(_decrButton, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 3), 0, 0));
        	}
        }

        recomputeArrowIcons();
        setEnabled(true);
    }

    /**
     * Builds a non-floatable, borderless toolbar that does not take focus, used to hold the
     * buttons.
     */
    private JToolBar getButtonBar(int orientation) {
    	JToolBar bar = new JToolBar(orientation);

		bar.setFloatable(false);
		bar.setMargin(new Insets(0,0,0,0));
		bar.setBorder(null);
		bar.setRequestFocusEnabled(false);

		return bar;
	}

    private void recomputeArrowIcons() {
        int arrowH;
        int arrowW;
        switch( _orient ) {
        case NO_BUTTONS:
            return;
        case STACKED_BUTTONS_ON_RIGHT:
            // stack top and bottom buttons within the height of the
            // text field.
            arrowH =
                _value.getMinimumSize().height / 2 - 5;
            arrowW = arrowH;
            break;
        case HORIZONTAL:
            // make arrows span the text field height
            // closely but not exactly...
            arrowH =
                _value.getMinimumSize().height
                - 6;
            arrowW = arrowH / 2;
            break;
        case VERTICAL:
        default:
            // make the arrows 31 pixels wide and 16 pixels high.
            arrowH = 16;
            arrowW = 31;
            break;
        }

        // force arrow width to be odd because an even width does not look good.
        arrowW += (arrowW + 1)&1;

        // Recomputed on every enable change so the arrow colour follows the enabled state. The
        // constructor's setEnabled(true) sets the first icons.
        Color arrowColor = UIManager.getColor(isEnabled() ? "textText" : "textInactiveText");
        _incrButton.setIcon(ArrowIcon.getUpArrow(arrowColor, arrowW, arrowH));
        _decrButton.setIcon(ArrowIcon.getDownArrow(arrowColor, arrowW, arrowH));
    }

    /**
     * Paints the border and, if the editor has the focus and focus highlighting
     * is enabled, a dashed focus rectangle.
     */
    public void paintBorder(Graphics g) {
        super.paintBorder(g);

        // The dashed rectangle is drawn over the full component bounds, on top of the normal
        // border.
        if( hasFocus() && _focusHighlightingEnabled ) {
    		Dimension sz = getSize();
            g.setColor(_focusColor);
            BasicGraphicsUtils.drawDashedRect(g,
                0,
                0,
                sz.width,
                sz.height);
        }
    }

    /**
     * Returns whether the component is enabled.
     * {@inheritDoc}
     */
    public boolean isFocusable() {
        // A disabled editor cannot take focus.
        return isEnabled();
    }

    /**
     * Enables or disables the component and subordinate components.
     * {@inheritDoc}
     */
    public void setEnabled(boolean enabled) {
        // Null checks guard calls made before the button fields are initialized.
        if( _incrButton != null ) {
            _incrButton.setEnabled(enabled);
        }
        if( _decrButton != null ) {
            _decrButton.setEnabled(enabled);
        }
        _value.setEnabled(enabled);
        _value.setForeground(enabled ? _textForeground : _textDisabledForeground);
        super.setEnabled(enabled);
        recomputeArrowIcons();
    }

    /**
     * Returns the preferred size as the maximum size.
     * {@inheritDoc}
     */
    public Dimension getMaximumSize() {
        // A maximum equal to the preferred size stops layouts from stretching the editor.
        return getPreferredSize();
    }

    /**
     * Returns the font object of the number editor's value field.
     * @see BigNumberLabel#getFontObject()
     */
    public Object getFontObject() {
        return _value.getFontObject();
    }

    /**
     * Sets the Java font of the number editor's value field.
     */
    public void setFont(Font f) {
        // The JPanel constructor installs the default font through this override before _value is
        // initialized, so it can be null here and in getFont().
        if( _value != null ) {
            _value.setFont(f);
        }
    }

    /**
     * Returns the Java font of the number editor's value field.
     * @see BigNumberLabel#getFont()
     */
    public Font getFont() {
        return _value == null ? null : _value.getFont();
    }

    /**
     * Returns the ImageFont of the number editor's value field.
     * @see BigNumberLabel#getImageFont()
     */
    public ImageFont getImageFont() {
        return _value.getImageFont();
    }

    /**
     * Sets the ImageFont of the number editor's value field.
     * @see BigNumberLabel#setImageFont(ImageFont)
     */
    public void setImageFont(ImageFont f) {
        _value.setImageFont(f);
    }

    /**
     * Returns the foreground color of the value field component.
     * @return the foreground color of the value field component.
     */
    public Color getTextForeground() {
        return _textForeground;
    }

    /**
     * Sets the foreground color of the value field component when in the
     * enabled state.
     * @param c the foreground color of the value field component.
     */
    public void setTextForeground(Color c) {
        _textForeground = c;
        // only change it if enabled so we don't have to
        // keep track of it when enabled.
        if( isEnabled() ) {
            _value.setForeground(c);
        }
    }

    /**
     * Returns the foreground color of the value field component used
     * when disabled.
     * @return the foreground color of the value field component used
     * when disabled.
     */
    public Color getTextDisabledForeground() {
        return _textDisabledForeground;
    }

    /**
     * Sets the foreground color of the value field component when in the
     * disabled state.
     * @param c the foreground color of the value field component when
     * disabled.
     */
    public void setTextDisabledForeground(Color c) {
        _textDisabledForeground = c;
        // only change it if not enabled so we don't have to
        // keep track of it when disabled.
        if( !isEnabled() ) {
            _value.setForeground(c);
        }
    }

    /**
     * Returns the background color of the value field component.
     * @return the background color of the value field component.
     */
    public Color getTextBackground() {
        return _value.getBackground();
    }

    /**
     * Sets the background color of the value field component.
     * @param c the background color of the value field component.
     */
    public void setTextBackground(Color c) {
        _value.setBackground(c);
    }

    /**
     * Returns the color for the text caret.
     * @return the color for the text caret.
     */
    public Color getCaretColor() {
        return _value.getCaretColor();
    }

    /**
     * Sets the color for the text caret.
     * @param c the color for the text caret.
     */
    public void setCaretColor(Color c) {
        _value.setCaretColor(c);
    }

    /**
     * Returns the color for the focus rectangle.
     */
    public Color getFocusColor() {
        return _focusColor;
    }

    /**
     * Sets the color for the focus rectangle.
     */
    public void setFocusColor(Color c) {
        _focusColor = c;
    }

    /**
     * Get the increment button text.
     */
    public String getIncrButtonText() {
        return _incrButton.getText();
    }

    /**
     * Set the increment button text.
     */
    public void setIncrButtonText(String t) {
        _incrButton.setText(t);
    }

    /**
     * Get the increment button icon.
     */
    public Icon getIncrButtonIcon() {
        return _incrButton.getIcon();
    }

    /**
     * Set the increment button icon.
     */
    public void setIncrButtonIcon(Icon i) {
        _incrButton.setIcon(i);
    }

    /**
     * Get the decrement button text.
     */
    public String getDecrButtonText() {
        return _decrButton.getText();
    }

    /**
     * Set the decrement button text.
     */
    public void setDecrButtonText(String t) {
        _decrButton.setText(t);
    }

    /**
     * Get the decrement button icon.
     */
    public Icon getDecrButtonIcon() {
        return _decrButton.getIcon();
    }

    /**
     * Set the decrement button icon.
     */
    public void setDecrButtonIcon(Icon i) {
        _decrButton.setIcon(i);
    }

    /**
     * Returns the number display string.
     */
    protected String getText() {
        return _value.getText();
    }

    /**
     * Sets the number display string and fires a "text" property change if it changed.
     */
    protected void setText(String t) {
        String oldValue = _value.getText();
        // Fires nothing, and keeps the focus baseline, when the text is unchanged.
        if( !oldValue.equals(t) ) {
            _value.setText(t);
            // Moves the focus baseline to the new text, so a programmatic change is not reported
            // again when focus is lost.
            _textOnFocusGained = t;
            firePropertyChange("text", oldValue, t);
        }
    }

    /**
     * Tells the widget to call setDoubleValue(getDoubleValue()) which will
     * normalize the value of the display text string and generate a "text"
     * propertyChange event if the text was changed as a result of the call.
     */
    public void commitEdit() {
        setDoubleValue(getDoubleValue());
    }

    /**
     * Returns the position of the text insertion caret.
     *
     * @return the caret position.
     */
    public int getCaretPosition() {
        return _value.getCaretPosition();
    }

    /**
     * Sets the position of the text insertion caret.
     *
     * @param dot
     *            the caret position.
     */
    public void setCaretPosition(int dot) {
        _value.setCaretPosition(dot);
    }

    /**
     * This method implements the focus policy for this component. If
     * getFocusLastChars() is less than or equal to 0, then select all.
     * Otherwise, select the last getFocusLastChars() characters of the text
     * string. This method is called by the FocusListener so that when the
     * component gains the focus, this policy is carried out.
     */
    public void applySelectOnFocusPolicy() {
        if( _focusLastChars > 0 ) {
            _value.selectLast(_focusLastChars);
        } else {
            _value.selectAll();
        }
    }

    /**
     * Returns the number of columns displayed by the number display.
     */
    public int getNumCols() {
        return _value.getNumCols();
    }

    /**
     * Set the number of columns displayed by the number display.
     */
    public void setNumCols(int numCols) {
        _value.setNumCols(numCols);
        // reformat the current value.
        setDoubleValue(getDoubleValue());
    }

    /**
     * Get the side of the display to which the padding columns are added.
     */
    public int getColPaddingAlignment() {
        return _value.getColPaddingAlignment();
    }

    /**
     * Set the side of the display to which the padding columns are added.
     */
    public void setColPaddingAlignment(int alignment) {
        _value.setColPaddingAlignment(alignment);
    }

    /**
     * Returns the base character cell dimension.
     *
     * @return the base character cell dimension.
     */
    public Dimension getBaseCharSize() {
        return _value.getBaseCharSize();
    }

    /**
     * Sets the base character cell dimension to a given size.
     *
     * @param size
     *            the base character cell dimension.
     */
    public void setCharSize(Dimension size) {
        _value.setCharSize(size);
        recomputeArrowIcons();
    }

    /**
     * Sets the size of a range of characters to a given size.
     *
     * @param startIndex
     *            the 0-based index of the first character
     * @param endIndex
     *            the 0-based index of the last character
     * @param size
     *            the new size (i.e., width x height) of the characters in the
     *            range
     */
    public void setCharSize(int startIndex, int endIndex, Dimension size) {
        _value.setCharSize(startIndex, endIndex, size);
    }

    /**
     * Sets the size of a range of characters to a given width.
     *
     * @param startIndex
     *            the 0-based index of the first character
     * @param endIndex
     *            the 0-based index of the last character
     * @param w
     *            the new width of the characters in the range
     */
    public void setCharWidth(int startIndex, int endIndex, int w) {
        _value.setCharWidth(startIndex, endIndex, w);
    }

    /**
     * Sets the size of a range of characters to a given height.
     *
     * @param startIndex
     *            the 0-based index of the first character
     * @param endIndex
     *            the 0-based index of the last character
     * @param h
     *            the new height of the characters in the range
     */
    public void setCharHeight(int startIndex, int endIndex, int h) {
        _value.setCharHeight(startIndex, endIndex, h);
        recomputeArrowIcons();
    }

    /**
     * Returns the number formatter used to map a double value into the display
     * text string. The format returned will be one of these:
     * <dl>
     * <dt>_improperFracDenom != 1 &amp;&amp; _maxPrecision == 0</dt>
     * <dd>PriceFormat &quot;%Q-%0F&quot; with _improperFracDenom denom</dd>
     * <dt>_improperFracDenom != 1 &amp;&amp; _maxPrecision &gt; 0 &amp;&amp; _minPrecision == 0</dt>
     * <dd>PriceFormat &quot;%Q-%0.nF&quot;, n being _maxPrecision, with _improperFracDenom denom</dd>
     * <dt>_improperFracDenom != 1 &amp;&amp; _maxPrecision &gt; 0 &amp;&amp; _maxPrecision == _minPrecision</dt>
     * <dd>PriceFormat &quot;%Q-%0.0nF&quot;, n being _maxPrecision, with _improperFracDenom denom</dd>
     * <dt>_improperFracDenom == 1 &amp;&amp; _maxPrecision == 0</dt>
     * <dd>DecimalFormat &quot;0&quot;</dd>
     * <dt>_improperFracDenom == 1 &amp;&amp; _maxPrecision &gt; 0 &amp;&amp; _maxPrecision == _minPrecision</dt>
     * <dd>DecimalFormat &quot;0.00&quot; with _maxPrecision zeroes</dd>
     * <dt>_improperFracDenom == 1 &amp;&amp; _maxPrecision &gt; 0 &amp;&amp; _maxPrecision &gt; _minPrecision</dt>
     * <dd>DecimalFormat &quot;0.0##&quot; with _minPrecision zeroes and _maxPrecision - _minPrecision pound signs</dd>
     * </dl>
     * @throws IllegalArgumentException if _improperFracDenom != 1 and a nonzero
     * minimum precision differs from a nonzero maximum precision.
     */
    public NumberFormat getNumberFormat() {
        // The format is cached. Every setter that changes the denominator or a precision must null
        // _valueFormat, or the old format stays in use.
        if( _valueFormat != null ) {
            return _valueFormat;
        }

        if( _improperFracDenom != 1 ) {
            if( _maxPrecision == 0 ) {
                _valueFormat = new PriceFormat("%Q-%0F", _improperFracDenom);
            } else if( _minPrecision == 0 ) {
                _valueFormat = new PriceFormat("%Q-%0." + _maxPrecision + "F", _improperFracDenom);
            } else if( _minPrecision == _maxPrecision ) {
                _valueFormat = new PriceFormat("%Q-%0.0" + _maxPrecision + "F", _improperFracDenom);
            } else {
                // Reached when the denominator is not 1 and the minimum precision is nonzero and
                // differs from the maximum. setDoubleValue() calls this method, so
                // setMinPrecision() and setMaxPrecision() can throw.
                throw new IllegalArgumentException("unsupported min/max precision setting");
            }
        } else { // build the standard format for this precision.
            StringBuilder sb = new StringBuilder("0");
            // With a maximum precision of 0 the pattern is "0" and any minimum precision is
            // ignored.
            if( _maxPrecision > 0 ) {
                sb.append('.');
                for( int i = 0 ; i < _maxPrecision ; ++i ) {
                    // The loop runs only _maxPrecision times, so a minimum above the maximum
                    // yields all zeros. Max 4 and min 1 give "0.0###"; max 2 and min 3 give
                    // "0.00".
                    sb.append((i < _minPrecision) ? '0' : '#');
                }
            }

            // US symbols keep '.' as the decimal separator, matching the '.' the key handler
            // searches for.
            _valueFormat = new DecimalFormat(sb.toString(), new DecimalFormatSymbols(Locale.US));
        }

        return _valueFormat;
    }

    /** Returns the maximum number of fractional digits. Fractional digits are those digits to the right of the decimal point. */
    public int getMaxPrecision() {
        return _maxPrecision;
    }

    /**
     * Sets the maximum number of fractional digits. Fractional digits are those digits to the right of the decimal point.
     */
    public void setMaxPrecision(int digits) {
        _maxPrecision = Math.max(0, digits);
        // Drops the cached format so getNumberFormat() rebuilds it with the new precision before
        // the value is reformatted.
        _valueFormat = null;
        setDoubleValue(getDoubleValue());
    }

    /** Returns the minimum number of fractional digits. Fractional digits are those digits to the right of the decimal point. */
    public int getMinPrecision() {
        return _minPrecision;
    }

    /**
     * Sets the minimum number of fractional digits. Digits to the right of the decimal point. Setting this property to n
     * ensures that at least n fractional digits will be shown.
     */
    public void setMinPrecision(int digits) {
        _minPrecision = Math.max(0, digits);
        _valueFormat = null;
        setDoubleValue(getDoubleValue());
    }

    /**
     * Returns the denominator used to format fractional values. If equal to 1 then the value is formatted as a decimal
     * value.
     */
    public int getImproperFracDenom() {
        return _improperFracDenom;
    }

    /**
     * Sets the denominator used to format fractional values. If the value is 1, then the value is formatted as a
     * decimal value with the specified MinPrecision and MaxPrecision digits to the right of the decimal point.
     */
    public void setImproperFracDenom(int fracDenom) {
        // Reads the value before the denominator changes. The display text is still in the old
        // format, and the rebuilt format would parse it differently.
        double value = getDoubleValue();
        _improperFracDenom = fracDenom;
        _valueFormat = null;
        setDoubleValue(value);
    }

    /**
     * Returns the amount by which to increment the value on an increment-value action (generally by pressing an
     * increment button).
     *
     * @return the increment amount.
     */
    public double getIncrAmount() {
        return _incrAmount;
    }

    /**
     * Sets the amount to increment the value on an increment-value action (generally by pressing an increment
     * button). The absolute value is used.
     *
     * @param incrAmount the increment amount.
     */
    public void setIncrAmount(double incrAmount) {
        // Stored as an absolute value, so doIncr() always moves upward for a positive factor.
        _incrAmount = Math.abs(incrAmount);
    }

    /**
     * Returns the (negative) amount by which to change the value on a decrement-value action (generally by pressing a
     * decrement button).
     *
     * @return the decrement amount.
     */
    public double getDecrAmount() {
        return _decrAmount;
    }

    /**
     * Sets the amount to decrement the value on a decrement-value action (generally by pressing a decrement
     * button). The negated absolute value is stored.
     *
     * @param decrAmount the decrement amount.
     */
    public void setDecrAmount(double decrAmount) {
        // Stored negated, so doDecr() can add it.
        _decrAmount = -Math.abs(decrAmount);
    }

    /**
     * Causes the value of the BigNumberEditor to be changed by a given number of change amounts. The change amounts is a
     * multiple of the change amount.
     *
     * @param changeFactor
     *            the increment change factor (e.g., 1 = increment by incrAmount).
     */
    public void doIncr(int changeFactor) {
        // The decrement amount is stored negative, so both methods add. An increment of 0.5 with a
        // factor of 10 adds 5, and a negative factor reverses the direction.
        setDoubleValue(getDoubleValue() + _incrAmount * changeFactor);
    }

    /**
     * Causes the value of the BigNumberEditor to be changed by a given number of change amounts. The change amounts is a
     * multiple of the change amount.
     *
     * @param changeFactor
     *            the decrement change factor (e.g., 1 = decrement by decrAmount).
     */
    public void doDecr(int changeFactor) {
        setDoubleValue(getDoubleValue() + _decrAmount * changeFactor);
    }

    /**
     * Gets the minimum allowed value of the BigNumberEditor. Default is DEFAULT_MIN_VALUE.
     */
    public double getMinValue() {
        return _minValue;
    }

    /**
     * Sets the minimum allowed value of the BigNumberEditor. Default is DEFAULT_MIN_VALUE.
     * @throws IllegalArgumentException if the value exceeds getMaxValue().
     */
    public void setMinValue(double minValue) {
        // Compared against the current maximum. To move [0, 10] to [20, 30], call setMaxValue(30)
        // before setMinValue(20).
        if( minValue > _maxValue ) {
            throw new IllegalArgumentException("Minimum value may not exceed maximum value");
        }
        _minValue = minValue;
        // The displayed value is not reclamped here. It is clamped the next time getDoubleValue()
        // or setDoubleValue() runs.
        adjustParseFailureValue();
    }

    /**
     * Gets the maximum allowed value of the BigNumberEditor. Default is DEFAULT_MAX_VALUE.
     */
    public double getMaxValue() {
        return _maxValue;
    }

    /**
     * Sets the maximum allowed value of the BigNumberEditor. Default is DEFAULT_MAX_VALUE.
     * @throws IllegalArgumentException if the value is less than getMinValue().
     */
    public void setMaxValue(double maxValue) {
        if( maxValue < _minValue ) {
            throw new IllegalArgumentException("Maximum value may not be less than minimum value");
        }
        _maxValue = maxValue;
        adjustParseFailureValue();
    }

    /**
     * Gets the value snap amount of the BigNumberEditor. Default is 0--i.e., no snapping. Whenever the BigNumberEditor
     * value is set, it will be rounded to the nearest multiple of the snap value amount (use the get/setDoubleValue()
     * methods). Note that snapping is independent of the precision.
     */
    public double getSnapValue() {
        return _snapValue;
    }

    /**
     * Sets the value snap amount of the BigNumberEditor. Default is 0. Whenever the BigNumberEditor value is set, it
     * will be rounded to the nearest multiple of the snap value amount (use the get/setDoubleValue() methods).
     */
    public void setSnapValue(double snapValue) {
        _snapValue = snapValue;
        setDoubleValue(getDoubleValue());
    }

    /**
     * Gets the double value returned when the number string is unparseable. The default value of this parameter is 0.
     */
    public double getParseFailureDoubleValue() {
        return _parseFailureDoubleValue;
    }

    /**
     * Sets the double value returned when the number string is unparseable. The default value of this parameter is 0.
     */
    public void setParseFailureDoubleValue(double parseFailureDoubleValue) {
        _parseFailureDoubleValue = parseFailureDoubleValue;
    }

    /**
     * If parseFailureDoubleValue is not NaN, then it is clamped to the range of minValue and maxValue. This is needed
     * if the minimum or maximum changed to be > or < the parseFailureDoubleValue.
     */
    public void adjustParseFailureValue() {
        // A NaN failure value is kept unclamped, so callers can tell unparseable text from a real
        // number.
        if( !Double.isNaN(_parseFailureDoubleValue) ) {
            if( _parseFailureDoubleValue > _maxValue ) {
                _parseFailureDoubleValue = _maxValue;
            }
            if( _parseFailureDoubleValue < _minValue ) {
                _parseFailureDoubleValue = _minValue;
            }
        }
    }

    /**
     * Returns the double value of the number string. If the string can't be parsed, the part before the parse error is
     * parsed as a decimal number; if that fails too, the value of getParseFailureDoubleValue() is returned. A value
     * outside the allowed range is clamped and written back to the display.
     */
    public double getDoubleValue() {
        String number = _value.getText(true);
        Number d;
        try {
            d = getNumberFormat().parse(number);
        } catch( ParseException e ) {
            // Retries with only the text before the parse error: "12.5x" fails at offset 4 and
            // "12.5" is parsed. When the error is at offset 0 the retry string is empty, the retry
            // throws and the failure value is returned.
            String reparseString = number.substring(0, e.getErrorOffset());
            try {
                // The retry always uses a plain decimal format with US symbols, whatever the
                // display format.
                DecimalFormat decFmt = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
                d = decFmt.parse(reparseString);
            } catch( ParseException e2 ) {
                // The failure value is returned without clamping. setParseFailureDoubleValue()
                // does not clamp it.
                return getParseFailureDoubleValue();
            }
        }

        double doubleValue = d.doubleValue();
        // This getter has a side effect. An out-of-range value is written back through
        // setDoubleValue(), which can fire a "text" property change.
        if( doubleValue < _minValue ) {
            setDoubleValue(_minValue);
            return _minValue;
        } else if( doubleValue > _maxValue ) {
            setDoubleValue(_maxValue);
            return _maxValue;
        } else {
            return doubleValue;
        }
    }

    /**
     * Sets the double value of the number string. Any truncation or rounding of the incoming value is performed to meet
     * any specified constraints.
     */
    public void setDoubleValue(double doubleValue) {
        if( !Double.isNaN(_snapValue) && (_snapValue > 0) ) {
            // Rounds half up to the nearest multiple of the snap amount. With a snap of 0.25, 1.13
            // becomes floor(4.52 + 0.5) * 0.25 = 1.25, and -0.125 becomes floor(-0.5 + 0.5) * 0.25
            // = 0. Snapping runs before clamping, so the clamped result may not be a multiple of
            // the snap.
            doubleValue = Math.floor(doubleValue / _snapValue + 0.5) * _snapValue;
        }

        // NaN fails both range tests and goes to the format unclamped.
        if( !Double.isNaN(doubleValue) && (doubleValue < _minValue) ) {
            doubleValue = _minValue;
        } else if( !Double.isNaN(doubleValue) && (doubleValue > _maxValue) ) {
            doubleValue = _maxValue;
        }
        String priceString = getNumberFormat().format(doubleValue);
        setText(priceString);

        // Every set leaves the caret at the end of the new text.
        setCaretPosition(priceString.length());
    }

    /** Returns the number of character to select when focus enters. The default value is -1, which means to select all. */
    public int getFocusLastChars() {
        return _focusLastChars;
    }

    /**
     * Sets the number of character to select when focus enters. Set to non-positive to select all.
     */
    public void setFocusLastChars(int focusLastChars) {
        _focusLastChars = focusLastChars;
    }

    /**
     * Set the caret position in the text component.
     *
     * @param caretPos
     *            the caret position.
     * @param doSelect
     *            if true then the position is moved; otherwise, it is set.
     */
    private void setOrMoveCaret(int caretPos, boolean doSelect) {
        if( doSelect ) {
            // Moving keeps the mark, which extends the selection; setting collapses it.
            _value.moveCaretPosition(caretPos);
        } else {
            _value.setCaretPosition(caretPos);
        }
    }

    public BigNumberLabel getNumberRenderer() {
        return _value;
    }

    //
    // Implements the KeyListener interface
    //

    /**
     * Does nothing; text editing is handled in keyPressed().
     */
    public void keyTyped(KeyEvent evt) {
        // don't consume this event
        return;
    }

    public void keyPressed(KeyEvent evt) {
        boolean doConsume = false;

        try {
            // don't consume events that have any mods other than the shift mask set
            if( (evt.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_MASK)) != 0 ) {
                doConsume = false;
                return;
            }

            String oldText = _value.getText();

            int dot;

            // mark differs from dot when there is a selection
            int mark = _value.getCaretMark();
            dot = _value.getCaretPosition();

            // a negative caret position is treated as the end of the text.
            if( dot < 0 ) {
                dot = _value.getText().length();
            }

            // a negative mark means there is no selection; use dot as mark.
            if( mark < 0 ) {
                mark = dot;
            }

            switch( evt.getKeyCode() ) {
            case KeyEvent.VK_BACK_SPACE:
                // delete character to the left of dot and move the caret to the left to remain above that deleted char as
                // needed. Do it all in the case, no fallthrough.
                if( dot > 0 ) {
                    // Backspace removes only the character left of the caret; any selection is not
                    // removed. At position 0 the key is consumed with no change.
                    String t = _value.getText();
                    // perform the EXACT deleting using substring
                    _value.setText(t.substring(0, dot - 1) + t.substring(dot));
                    _value.setCaretPosition(dot - 1);
                    if( !oldText.equals(_value.getText()) ) {
                        // Keyboard edits fire INCR_TEXT and change the label directly, not through
                        // setText(). _textOnFocusGained therefore keeps its baseline, and focus
                        // loss reports the net "text" change.
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                }
                doConsume = true;
                return;

            case KeyEvent.VK_LEFT:
                // move caret to the left (create selection if shift is held) and consume
                // the key stroke.
                setOrMoveCaret(Math.max(dot - 1, 0), evt.isShiftDown());
                doConsume = true;
                return;

            case KeyEvent.VK_RIGHT:
                // move caret to the right (create selection if shift is held) and consume
                // the key stroke.
                setOrMoveCaret(Math.min(dot + 1, _value.getText().length()), evt.isShiftDown());
                doConsume = true;
                return;

            case KeyEvent.VK_UP:
                // increment the display value.
                doIncr(1);
                // Arrow and page keys go through setDoubleValue(), so they fire "text", not
                // INCR_TEXT.
                doConsume = true;
                return;

            case KeyEvent.VK_DOWN:
                // decrement the display value.
                doDecr(1);
                doConsume = true;
                return;

            case KeyEvent.VK_PAGE_UP:
                // range increment the display value.
                doIncr(10);
                doConsume = true;
                return;

            case KeyEvent.VK_PAGE_DOWN:
                // range decrement the display value.
                doDecr(10);
                doConsume = true;
                return;

            case KeyEvent.VK_DELETE:
                if( mark != dot ) {
                    // delete the selection.
                    _value.replaceSelection("");
                    if( !oldText.equals(_value.getText()) ) {
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                } else {
                    // mark == dot: delete the character to the right of the caret.
                    String t = _value.getText();
                    if( dot < t.length() ) {
                        _value.setText(t.substring(0, dot) + t.substring(dot + 1));
                        if( !oldText.equals(_value.getText()) ) {
                            firePropertyChange(INCR_TEXT, oldText, _value.getText());
                        }
                    }
                }
                doConsume = true;
                return;

            case KeyEvent.VK_HOME:
                setOrMoveCaret(0, evt.isShiftDown());
                doConsume = true;
                return;

            case KeyEvent.VK_END:
                setOrMoveCaret(_value.getText().length(), evt.isShiftDown());
                doConsume = true;
                return;

            case KeyEvent.VK_MINUS:
                // With decimal formatting and no negative minimum, the minus is neither inserted
                // nor consumed.
                if( _improperFracDenom == 1 && _minValue >= 0 ) {
                    // never consume this event.
                    return;
                }

                {
                    // Looks for an existing copy of the typed character, or failing that a period.
                    // If neither is present the minus is inserted at the caret like a digit.
                    int minusIx = _value.getText().indexOf(evt.getKeyChar());
                    if( minusIx < 0 ) {
                        minusIx = _value.getText().indexOf('.');
                        if( minusIx < 0 ) {
                            break;
                        }
                    }
                    if( mark != dot ) { // replace selection
                        // The separator lies before the selection, so the key is swallowed.
                        if( minusIx < Math.min(mark, dot) ) {
                            doConsume = true;
                            return;
                        }
                        _value.replaceSelection("-");
                        if( !oldText.equals(_value.getText()) ) {
                            firePropertyChange(INCR_TEXT, oldText, _value.getText());
                        }
                        doConsume = true;
                        return;
                    } else { // mark == dot
                        // A separator before the caret makes the key a no-op. A minus after the
                        // period is therefore ignored.
                        if( minusIx < dot ) { // do nothing
                            doConsume = true;
                            return;
                        }
                        // A period at or after the caret lets the minus be inserted at the caret,
                        // so "12.5" with the caret at 1 becomes "1-.5".
                        if( _value.getText().charAt(minusIx) == '.' ) {
                            break;
                        }
                    }
                    // Truncates at the caret, and the break then appends the typed character.
                    // "12-5" with the caret at 1 becomes "1-".
                    _value.setText(_value.getText().substring(0, dot));
                    if( !oldText.equals(_value.getText()) ) {
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                }
                break;

            case KeyEvent.VK_PERIOD:
            case KeyEvent.VK_DECIMAL: // decimal point on numeric keypad
                // With integer precision the period is neither inserted nor consumed.
                if( _maxPrecision == 0 ) {
                    // never consume this event.
                    return;
                }

                {
                    // if there isn't a period present, insert it like any other character.
                    int periodIx = _value.getText().indexOf(evt.getKeyChar());
                    // No period yet, so it is inserted at the caret like a digit (overwrite or
                    // append).
                    if( periodIx < 0 ) {
                        break;
                    }
                    if( mark != dot ) { // replace selection
                        // The period lies before the selection, so the key is swallowed.
                        if( periodIx < Math.min(mark, dot) ) {
                            doConsume = true;
                            return;
                        }
                        _value.replaceSelection(".");
                        if( !oldText.equals(_value.getText()) ) {
                            firePropertyChange(INCR_TEXT, oldText, _value.getText());
                        }
                        doConsume = true;
                        return;
                    } else { // mark == dot
                        if( periodIx < dot ) { // do nothing
                            doConsume = true;
                            return;
                        }
                    }
                    // Truncates at the caret, and the break appends the period. "12.50" with the
                    // caret at 1 becomes "1.".
                    _value.setText(_value.getText().substring(0, dot));
                    if( !oldText.equals(_value.getText()) ) {
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                }
                break;

            default:
                // only digits are inserted
                if( !Character.isDigit(evt.getKeyChar()) ) {
                    return;
                }
                break;
            } // end of switch over key value codes

            // insert the typed character; the event is consumed.
            doConsume = true;

            String numStr = _value.getText();
            if( dot != mark ) {
                _value.replaceSelection(String.valueOf(evt.getKeyChar()));
                if( !oldText.equals(_value.getText()) ) {
                    firePropertyChange(INCR_TEXT, oldText, _value.getText());
                }
                return;
            } else { // dot == mark.
                // Typing overwrites the character at the caret rather than inserting. On "123"
                // with the caret at 1, typing 9 gives "193" and moves the caret to 2.
                if( dot < numStr.length() ) { // overwrite a character
                    numStr = numStr.substring(0, dot) + evt.getKeyChar() + numStr.substring(dot + 1);
                    _value.setText(numStr);
                    _value.setCaretPosition(dot + 1);
                    if( !oldText.equals(_value.getText()) ) {
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                    return;
                } else { // append
                    int periodIx = numStr.indexOf('.');
                    if( periodIx >= 0 ) {
                        int placesAfterPeriod = numStr.length() - (periodIx + 1);
                        // A digit is appended only while the fractional digits are fewer than
                        // _maxPrecision. With a precision of 2, "3.14" takes no more digits at the
                        // end. This limit does not apply to overwriting.
                        if( placesAfterPeriod >= _maxPrecision ) {
                            return;
                        }
                    }
                    numStr = numStr + evt.getKeyChar();
                    _value.setText(numStr);
                    _value.setCaretPosition(numStr.length());
                    if( !oldText.equals(_value.getText()) ) {
                        firePropertyChange(INCR_TEXT, oldText, _value.getText());
                    }
                    return;
                }
            }
        } finally {
            // Only paths that set doConsume consume the event. Every early return before that
            // leaves it for other listeners.
            if( doConsume ) {
                evt.consume();
            }
        }
    }

    public void keyReleased(KeyEvent evt) {
        // do nothing
    }
}
