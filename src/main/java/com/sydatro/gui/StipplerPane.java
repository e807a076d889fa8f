/*
 * Lays a translucent tiled overlay over a content pane and, while the overlay shows, re-dispatches
 * its mouse events to the components underneath. Both children share the single GridBagLayout cell
 * with full fill, so the overlay covers the content exactly, and the overlay sits on a higher
 * layer so it paints above and receives the mouse first. Stippling is switched by showing or
 * hiding the overlay, and the shared _stippleVisibilityChanging flag makes invalidate() repaint
 * instead of relaying out while that happens. The static defaults are read when each Stipple is
 * constructed, so changing them affects only panes created afterwards.
 */
package com.sydatro.gui;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/**
 *	StipplerPane is a JLayer-like component that lays a tinted overlay
 *	("stipple") over its content pane.  To stipple this component, call
 *	setStippled(true).  While stippled, mouse events reaching the overlay
 *	are forwarded to the components of the content pane.
 *	<p>
 *	Components cannot be added to or removed from this component directly,
 *	nor can a layout manager be set on it; an UnsupportedOperationException
 *	is thrown if you try.  Use getContentPane() instead.  The content pane
 *	defaults to a JPanel and can be changed by calling setContentPane().
 *	<p>
 *	The foreground, background, font, enabled and opaque properties are
 *	taken from and passed on to the content pane.  Nothing is done to alter
 *	the graphics of the pane to show the disabled state.
 */
public class StipplerPane extends JLayeredPane
	{
	/**
	 * Each string is one row of the tile and each character one pixel. Characters are shaded by
	 * their code between the lowest and highest code in the whole pattern, so here 'x' takes the
	 * foreground colour and spaces the background. Every row must be at least as long as the
	 * first, which sets the tile width.
	 */
	private static String[] _defaultPattern =
		{
		"x  ",
		" x ",
		};

	/**
	 * Written as the top byte of every texel, so it should stay within 0 to 255.
	 */
	private static int _defaultAlpha = 0x80;

	private static Color _defaultForeground = new Color(0x9c9c9c);
	private static Color _defaultBackground = new Color(0x808080);
	
	//
	//	Allows setting of the default stipple pattern & colors for the @ref{Stipple} class.
	//
	
	public static void setDefaultPattern(String[] pattern)
		{ _defaultPattern = pattern; }
	
	/**
	 * Existing panes keep their colours; only Stipples constructed after this call use the new
	 * values.
	 */
	public static void setDefaultColors(Color foreground, Color background, int alpha)
		{
		_defaultForeground = foreground;
		_defaultBackground = background;
		_defaultAlpha      = alpha;
		}
	
	/**
	 *	The »stipple« GUI component is added as a sibling of the content GUI
	 *	pane to the StipplerPane.  Since stippling is activated by changing
	 *	the visibility of this stipple component, this component can only be
	 *	a JComponent.
	 */

	protected static class Stipple extends JComponent
		{
		private String[] _pattern;
		private int      _alpha;

		private String _note = null;
		
		/**
		 * Cached texture, cleared by every setter that changes its inputs and rebuilt on the next
		 * paint; being transient, it is also rebuilt after deserialization.
		 */
		private transient Paint _paint;

		/**
		 * Null only in the throwaway instance built by getDefaultStippledPaint, which never
		 * reaches setVisible.
		 */
		protected final StipplerPane _parent;

		protected Stipple(StipplerPane parent)
			{
			super();
			
			_parent = parent;
			
			setPattern(StipplerPane._defaultPattern);
			setAlpha(StipplerPane._defaultAlpha);
			setForeground(StipplerPane._defaultForeground);
			setBackground(StipplerPane._defaultBackground);

			// Enabling mouse events makes the overlay a mouse target, so while visible it catches
			// the events over the content instead of the components beneath.
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}

		public void setPattern(String[] pattern)
			{
			_pattern = pattern;
			_paint   = null;
			}

		public void setAlpha(int alpha)
			{
			_alpha = alpha;
			_paint = null;
			}

		public void setForeground(Color c)
			{
			super.setForeground(c);
			
			_paint = null;
			}

		public void setBackground(Color c)
			{
			super.setBackground(c);
			
			_paint = null;
			}

		public boolean setNote(String note)
			{
			// Reports a change for null to "a" and for "a" to null (equals(null) is false), but
			// not for null to null or for equal strings.
			boolean changed = (_note == null ? (note != null) : (!_note.equals(note)));
			
			_note = note;
			
			return changed;
			}

		private Paint getStipplePaint()
			{
			int cols = _pattern[0].length();
			int rows = _pattern.length;
			
			// The first character seeds the range; the loop then widens it over every cell.
			int min = _pattern[0].charAt(0);
			int max = min;
			
			for (int i = 0; i < rows; i++)
				{ 
				for (int j = 0; j < cols; j++)
					{
					char c = _pattern[i].charAt(j);
					
					min = Math.min(c, min);
					max = Math.max(c, max);
					}
				}
			
			BufferedImage img = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_ARGB);
			
			float[] fgRGBA = getForeground().getRGBComponents(null);
			float[] bgRGBA = getBackground().getRGBComponents(null);
			
			for (int i = 0; i < rows; i++)
				{ 
				for (int j = 0; j < cols; j++)
					{
					// Maps the lowest code to 0 and the highest to 1; if every character is the
					// same, the whole tile gets the background colour.
					double per = (max == min ? 0 : (double)((int)_pattern[i].charAt(j) - min) / (max - min));
					
					// Components are floats from 0 to 1. Halfway between the default colours, red
					// is 255 * (128/255 + 28/255 * 0.5), which is 142.
					int rgbRed   = (int)(255 * (bgRGBA[0] + (fgRGBA[0] - bgRGBA[0]) * per));
					int rgbGreen = (int)(255 * (bgRGBA[1] + (fgRGBA[1] - bgRGBA[1]) * per));
					int rgbBlue  = (int)(255 * (bgRGBA[2] + (fgRGBA[2] - bgRGBA[2]) * per));
					
					// The colours' own alpha is ignored, so only _alpha sets the tile's
					// translucency.
					img.setRGB(j, i, (_alpha << 24) + (rgbRed << 16) + (rgbGreen << 8) + rgbBlue);
					}
				}
			
			// The anchor at the origin makes the pattern repeat every cols by rows pixels, aligned
			// to the component rather than to the clip.
			return new TexturePaint(img, new Rectangle(0, 0, cols, rows));
			}

		protected void paintNote(Graphics g)
			{
			// The length check is needed because TextLayout rejects an empty string.
			if (_note != null && _note.length() > 0)
				{
				Graphics2D G2D = (Graphics2D) g;
				
				TextLayout LAYOUT = new TextLayout(_note, G2D.getFont(), G2D.getFontRenderContext()); 
				
				int w = (int) Math.ceil(LAYOUT.getBounds().getWidth());
				int h = (int) Math.ceil(LAYOUT.getBounds().getHeight());
				
				// Centres the text box; for a 200-pixel-wide overlay and a 60-pixel note, x is 70.
				// drawString takes a baseline, hence y + h below.
				int x = (getWidth() - w) / 2;
				int y = (getHeight() - h) / 2;
				
				G2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));                 // Restore non-transparent
				G2D.setColor(Color.YELLOW);
				// Pads the box by 3 pixels on each side, so the size grows by 6.
				G2D.fillRect(x - 3, y - 3, w + 6, h + 6);
				G2D.setColor(Color.BLACK);
				G2D.drawString(_note, x, y + h);
				G2D.drawRect(x - 3, y - 3, w + 6, h + 6);
				}
			}

		protected void paintComponent(Graphics g)
			{
			try	{
				// The finally block pairs this request with the reset even if painting throws.
				AntialiasingUtil.requestAntialiasingIfNeeded(g);

				if (_paint == null) _paint = getStipplePaint();
				
				((Graphics2D) g).setPaint(_paint);
				
				//
				//	Instead of filling the entire component, we just fill the portion
				//	that is in the clip window.
				//
				
				Rectangle clip = g.getClipBounds();
				
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
				
				paintNote(g);
				}
			finally	{
				AntialiasingUtil.resetAntialiasing(g);
				}
			}

		public void setVisible(boolean v)
			{
			// The flag tells the parent's invalidate() that this change only shows or hides the
			// overlay, so the parent repaints instead of invalidating its layout. The layout skips
			// the overlay while hidden, so on showing it first takes the content pane's bounds.
			if (v) setBounds(_parent.getContentPane().getBounds());
			_parent._stippleVisibilityChanging = true;

			super.setVisible(v);

			// Cleared straight away so that later invalidations, such as changes in the content,
			// lay out normally.
			_parent._stippleVisibilityChanging = false;
			}
		}

	/**
	 * Set after setForeground(null) so getForeground returns this pane's own value rather than the
	 * content pane's.
	 */
	private boolean nullFG = false;
	private boolean nullBG = false;
	
	protected final Stipple _stipple;
	private   Container     _contentPane;

	private boolean _stippleVisibilityChanging;

	public StipplerPane()
		{ this(null); }

	public StipplerPane(Container contentPane)
		{
		// Calls the superclass directly because the override rejects any non-null layout.
		super.setLayout(new GridBagLayout());
		
		_stipple = createStipple();
		// Starts hidden, so a new pane is not stippled.
		_stipple.setVisible(false);
		// The content pane has no layer property and lands on the default layer, so this puts the
		// overlay above it.
		_stipple.putClientProperty(JLayeredPane.LAYER_PROPERTY, JLayeredPane.PALETTE_LAYER);
		_stipple.addMouseListener(_mouseForwarder);
		_stipple.addMouseMotionListener(_mouseForwarder);

		// Goes through super.addImpl because this class's addImpl always throws; -1 appends.
		super.addImpl(_stipple,
		              new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
		                                     GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
		                                     0, 0), -1);
		
		setContentPane((contentPane != null ? contentPane : createContentPane()));
		}

	protected Container createContentPane()
		{ return new JPanel(); }

	protected Stipple createStipple()
		{ return new Stipple(this); }

	public Container getContentPane()
		{ return _contentPane; }

	public static Paint getDefaultStippledPaint()
		{ return new Stipple(null).getStipplePaint(); }					// Brittle, but works...

	public void setContentPane(Container contentPane)
		{
		// Removes through super because the public remove() always throws.
		if (_contentPane != null)
			super.remove(_contentPane);
		
		_contentPane = contentPane;
		
		super.addImpl(_contentPane,
		              new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
		                                     GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
		                                     0, 0), -1);
		}

	public boolean isStippled()
		{ return _stipple.isVisible(); }

	public void setStippled(boolean stippled)
		{
		// Acts only on a real change, so no property event fires for a repeated value. The
		// forwarder is reset so enter and exit tracking starts afresh.
		if (stippled != isStippled())
			{
			_mouseForwarder.reset();
			
			_stipple.setVisible(stippled);
			
			firePropertyChange("stippled", !stippled, stippled);
			}
		}
	
	public void setStipplePattern(String[] pattern)
		{
		_stipple.setPattern(pattern);
		
		// A hidden overlay needs no repaint; it rebuilds its cleared paint when next shown.
		if (isStippled()) repaint();
		}

	public void setStippleColors(Color fg, Color bg, int alpha)
		{
		_stipple.setAlpha(alpha);
		
		_stipple.setForeground(fg);
		_stipple.setBackground(bg);
		
		if (isStippled()) repaint();
		}

	public void setStippleNote(String note)
		{
		// The note is stored even when not stippled; a repaint happens only if it changed and is
		// visible.
		if (_stipple.setNote(note) && isStippled())
			repaint();
		}

	private boolean _enableMouseEnterExitEvents;

	public void enableMouseEnterExitEvents(boolean b)
		{
		if (b != _enableMouseEnterExitEvents)
			{
			_enableMouseEnterExitEvents = b;
			// Resetting forgets the last target, so switching this on does not send an exit to a
			// stale component.
			_mouseForwarder.reset();
			firePropertyChange("mouseEnterExitEventsEnabled", !b, b);
			}
		}

	public boolean isMouseEnterExitEventsEnabled()
		{ return _enableMouseEnterExitEvents; }

	public boolean isOpaque()
		{ return _contentPane.isOpaque(); }

	public Color getForeground()
		{ return (nullFG || !_contentPane.isForegroundSet() ? super.getForeground() : _contentPane.getForeground()); }

	public void setForeground(Color fg)
		{
		if (fg == null)
			nullFG = true;

		_contentPane.setForeground(fg);

		if (fg != null)
			nullFG = false;
		}

	public Color getBackground()
		{ return (nullBG || !_contentPane.isBackgroundSet() ? super.getBackground() : _contentPane.getBackground()); }

	public void setBackground(Color bg)
		{
		if (bg == null)
			nullBG = true;

		_contentPane.setBackground(bg);

		if (bg != null)
			nullBG = false;
		}

	public Font getFont()
		{ return (_contentPane.isFontSet() ? _contentPane.getFont() : super.getFont()); }

	public void setFont(Font font)
		{ _contentPane.setFont(font); }

	public void setEnabled(boolean enabled)
		{ _contentPane.setEnabled(enabled); }

	public boolean isEnabled()
		{ return _contentPane.isEnabled(); }

	@Override
	public void invalidate()
		{
		// Keeps showing or hiding the overlay from triggering a layout pass over the content.
		if (_stippleVisibilityChanging) repaint();
		else                            super.invalidate();
		}

	protected void addImpl(Component c, Object constraints, int index)
		{ throw new UnsupportedOperationException("use StipplerPane.getContentPane().add() instead"); }

	public void remove(Component c)
		{ throw new UnsupportedOperationException("use StipplerPane.getContentPane().remove() instead"); }

	public void setLayout(LayoutManager l)
		{
		// Null passes through because the JLayeredPane constructor sets a null layout.
		if (l != null)
			throw new UnsupportedOperationException("use StipplerPane.getContentPane().setLayout() instead");
		
		super.setLayout(l);
		}

	/**
	 * Instance initializers run before the constructor body, so this exists when the constructor
	 * registers it on the overlay.
	 */
	private final MouseEventForwarder _mouseForwarder = new MouseEventForwarder();

	private class MouseEventForwarder implements MouseInputListener
		{
		/**
		 * The component that last received a synthesized ENTERED; it is used only while enter and
		 * exit events are enabled.
		 */
		private Component priorTarget = null;

		MouseEventForwarder()
			{ /* Nothing to do */ }

		void reset()
			{ priorTarget = null; }

		private void forwardMouseEvent(MouseEvent e)
			{
			// May return the content pane itself where no child is hit, or null outside it.
			Component target = getContentPane().findComponentAt(e.getX(),e.getY());

			if (_enableMouseEnterExitEvents)
				{
				// Moving from button A to button B sends EXITED to A and ENTERED to B, then the
				// original event to B.
				if (priorTarget != target)
					{
					if (priorTarget != null)
						priorTarget.dispatchEvent(getRetargetedMouseEvent(priorTarget, e, MouseEvent.MOUSE_EXITED));

					if (target != null)
						target.dispatchEvent(getRetargetedMouseEvent(target, e, MouseEvent.MOUSE_ENTERED));
					}
				
				priorTarget = target;
				}

			if (target != null)
				target.dispatchEvent(getRetargetedMouseEvent(target, e));
			}

		private MouseEvent getRetargetedMouseEvent(Component target, MouseEvent e)
			{ return getRetargetedMouseEvent(target, e, e.getID()); }

		private MouseEvent getRetargetedMouseEvent(Component target, MouseEvent e, int type)
			{
			// Converts to the target's own coordinates so it sees positions as if it had been hit
			// directly.
			Point p = SwingUtilities.convertPoint(StipplerPane.this, e.getX(), e.getY(), target);

			return new MouseEvent(target, type, e.getWhen(),
			                      e.getModifiers() | e.getModifiersEx(),
			                      p.x, p.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}

		public void mousePressed  (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseEntered  (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseMoved    (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseExited   (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseClicked  (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseReleased (MouseEvent e)      { forwardMouseEvent(e); }
		public void mouseDragged  (MouseEvent e)      { forwardMouseEvent(e); }
		}
	}
