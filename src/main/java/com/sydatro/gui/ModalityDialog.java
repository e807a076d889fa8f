package com.sydatro.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.security.AccessControlException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Dialog with a specific modality.
 */
public class ModalityDialog extends JDialog  {
  
  /**
   * Called after super.hide(), with action command "hidden".
   */
  private ActionListener _hideCallback = null;
  
  /**
   * Saved by show() and put back on the parent by hide().
   */
  private Component _prevGlassPane;
  private int _modality;
  /**
   * Guards against re-entrant hide() calls, for example from the callback. A nested call skips the
   * restore and callback and only calls super.hide().
   */
  private boolean _hiding;
  
  /**
   *  No modality
   */
  public static final int MODELESS = 0;
  
  /**
   *  Modal with respect to parent window only.
   */
  public static final int PARENT_MODAL = 1;
  
  /**
   *  Application modal
   */
  public static final int GLOBALLY_MODAL = 2;

  /**
   *  Parent modal, which also blocks the calling thread until the dialog is hidden.
   * 
   * @see ParentModalBlockingDialog
   */
   static final int PARENT_BLOCKING_MODAL = 3;

  
  /**
   * Registering these empty listeners makes a visible glass pane the target of mouse, wheel and
   * key events, so the components beneath do not receive them.
   */
  final MouseInputAdapter mouseConsumer = new MouseInputAdapter(){};
  final KeyAdapter keyConsumer = new KeyAdapter() {};
  final MouseWheelListener wheelConsumer = new MouseWheelListener() {
     public void mouseWheelMoved(MouseWheelEvent e) {
     }
  };
  
  
  //---------------------------------------------------------------------------
  //  Inner classes
  //---------------------------------------------------------------------------

  private class InputTrappingGlassPane extends JPanel implements AWTEventListener {
    
    private Window _parent;
    
    /**
     * Created non-opaque so the parent's content still paints through.
     */
    InputTrappingGlassPane(Window parent) {
      _parent = parent;
      addMouseListener(mouseConsumer);
      addMouseMotionListener(mouseConsumer);
      addMouseWheelListener(wheelConsumer);
      addKeyListener(keyConsumer);
      setOpaque(false);
    }
    
    /**
     *  Consume any input events bound for the parent.
     */
    public void eventDispatched(AWTEvent event) {
      // Consumes every key, mouse, motion and wheel event whose source component lies in _parent.
      // This dialog is a separate window, so its own events pass.
      Object source = event.getSource();
      boolean ourEvent = event.getSource() instanceof Component;
      if ((event instanceof InputEvent) &&
          (ourEvent) && 
          (SwingUtilities.windowForComponent((Component) source) == _parent)) {
        
        ((InputEvent) event).consume();
      }
    }

    
    /**
     * The global AWT listener is active only while the pane is visible. If a security manager
     * forbids adding it, the pane's own listeners still block input.
     */
    public void setVisible(final boolean vis) {
      try {
        if (vis) {
          Toolkit.getDefaultToolkit().addAWTEventListener(this, (AWTEvent.KEY_EVENT_MASK | 
              AWTEvent.MOUSE_EVENT_MASK |
              AWTEvent.MOUSE_MOTION_EVENT_MASK |
              AWTEvent.MOUSE_WHEEL_EVENT_MASK));
        }
        else {
          Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        }
      }
      catch (AccessControlException ace) {
        // pass
      }
      super.setVisible(vis);
    }
  }
  
  //---------------------------------------------------------------------------
  //  Constructors
  //---------------------------------------------------------------------------
  
  /**
   * @param componentRelativeToParent  component whose window becomes the parent
   * @param title    dialog title
   * @param modality one of ModalityDialog.MODELESS, ModalityDialog.PARENT_MODAL, 
   *                 ModalityDialog.GLOBALLY_MODAL, or ModalityDialog.PARENT_BLOCKING_MODAL
   */
  public static ModalityDialog create(
    Component componentRelativeToParent, 
    String title, 
    int modality) {
    // A null component, a window that is neither a Frame nor a Dialog, or no window at all falls
    // back to the shared root frame from JOptionPane.
    Window parent = UIUtil.getWindowAncestor(componentRelativeToParent);
    if (modality == PARENT_BLOCKING_MODAL) {
      if (parent instanceof JFrame) {
        return new ParentModalBlockingDialog((JFrame) parent, title);
      }
      else if (parent instanceof Frame) {
        return new ParentModalBlockingDialog((Frame) parent, title);
      }
      else if (parent instanceof JDialog) {
        return new ParentModalBlockingDialog((JDialog) parent, title);
      }
      else if (parent instanceof Dialog) {
        return new ParentModalBlockingDialog((Dialog) parent, title);
      }
      else {
        return new ParentModalBlockingDialog(JOptionPane.getRootFrame(), title); 
      }
    }
    else {
      if (parent instanceof JFrame) {
        return new ModalityDialog((JFrame) parent, title, modality);
      }
      else if (parent instanceof Frame) {
        return new ModalityDialog((Frame) parent, title, modality);
      }
      else if (parent instanceof JDialog) {
        return new ModalityDialog((JDialog) parent, title, modality);
      }
      else if (parent instanceof Dialog) {
        return new ModalityDialog((Dialog) parent, title, modality);
      }
      else {
        return new ModalityDialog(JOptionPane.getRootFrame(), title, modality); 
      }
    }
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   * @param modality one of ModalityDialog.MODELESS, ModalityDialog.PARENT_MODAL, 
   *                 or ModalityDialog.GLOBALLY_MODAL
   */
  public ModalityDialog(
    JFrame parent, 
    String title, 
    int modality) {
    // JDialog modality is true only for GLOBALLY_MODAL; PARENT_MODAL is kept and handled by show().
    super(parent == null ? JOptionPane.getRootFrame() : parent, title, modality == GLOBALLY_MODAL);
    _modality = modality;
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   * @param modality one of ModalityDialog.MODELESS, ModalityDialog.PARENT_MODAL, 
   *                 or ModalityDialog.GLOBALLY_MODAL
   */
  public ModalityDialog(
    Frame parent, 
    String title, 
    int modality) {
    super(parent == null ? JOptionPane.getRootFrame() : parent, title, modality == GLOBALLY_MODAL);
    _modality = modality;
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   * @param modality one of ModalityDialog.MODELESS, ModalityDialog.PARENT_MODAL, 
   *                 or ModalityDialog.GLOBALLY_MODAL
   */
  public ModalityDialog(
    JDialog parent, 
    String title, 
    int modality) {
    // Unlike the Frame constructors, a null parent is passed through unchanged here.
    super(parent, title, modality == GLOBALLY_MODAL);
    _modality = modality;
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   * @param modality one of ModalityDialog.MODELESS, ModalityDialog.PARENT_MODAL, 
   *                 or ModalityDialog.GLOBALLY_MODAL
   */
  public ModalityDialog(
    Dialog parent, 
    String title, 
    int modality) {
    super(parent, title, modality == GLOBALLY_MODAL);
    _modality = modality;
  }

  
  /**
   * _modality keeps its default 0, which is MODELESS, and the dialog is not modal.
   */
  public ModalityDialog(String title) {
    super(JOptionPane.getRootFrame());
    setTitle(title);
  }
  
  //---------------------------------------------------------------------------
  //  Instance methods
  //---------------------------------------------------------------------------

  /**
   *  Get modality of this dialog.
   */
  public int getModality() {
    return _modality;
  }

  /**
   *  Set modality of this dialog, to PARENT_MODAL, GLOBALLY_MODAL, 
   *  or MODELESS.
   * 
   *  @param  modality  PARENT_MODAL, GLOBALLY_MODAL, or MODELESS
   */
  public void setModality(int modality) {
    // Modality is fixed while the dialog is shown, because show() and hide() decide on the glass
    // pane using it.
    if (this.isVisible()) {
      throw new IllegalStateException("Cannot change modality while dialog is visible");
    }
    _modality = modality;
    setModal(modality == GLOBALLY_MODAL);
  }
  
  /**
   *  Overrides superclass method to support PARENT_MODAL by adding a glass 
   *   pane that consumes input events.
   */
  public void show() {
    // For a dialog, getParent() is the owner window.
    Container parent = getParent();
    if ((parent != null) && (_modality == PARENT_MODAL)) {
      if (parent instanceof JDialog) {
        JDialog pd = (JDialog) parent;
        //
        //  Set up glass pane to trap user input, to make the parent modal
        //  with respect to this dialog.
        //
        _prevGlassPane = pd.getGlassPane();
        if (!(_prevGlassPane instanceof InputTrappingGlassPane)) {
          //
          //  If we already have a glass pane, do not add our own glass pane.
          //
          InputTrappingGlassPane glassPane = new InputTrappingGlassPane(pd);
          pd.setGlassPane(glassPane);
          glassPane.setVisible(true);
        }
      }
      else if (parent instanceof JFrame) {
        JFrame pf = (JFrame) parent;
        //
        //  Set up glass pane to trap user input, to make the parent modal
        //  with respect to this dialog.
        //
        _prevGlassPane = pf.getGlassPane();
        if (!(_prevGlassPane instanceof InputTrappingGlassPane)) {
          //
          //  If we already have a glass pane, do not add our own glass pane.
          //
          InputTrappingGlassPane glassPane = new InputTrappingGlassPane(pf);
          pf.setGlassPane(glassPane);
          glassPane.setVisible(true);
        }
      }
    }
    super.show();
  }

  
  /**
   *  Overrides superclass method to support PARENT_MODAL by removing the glass 
   *   pane that consumes input events, and to notify the hide callback.
   */
  public void hide() {
    // Only the first hide() of a visible dialog restores the glass pane and fires the callback. A
    // hidden dialog, or a nested call, just calls super.hide().
    if (!_hiding && isVisible()) {
      _hiding = true;
      Container parent = getParent();
      if ((parent != null) && (_modality == PARENT_MODAL)) {
        if (parent instanceof JDialog) {
          JDialog pd = (JDialog) parent;
          // Hides the current glass pane unless it is the one saved in show(), then puts that one back.
          if (pd.getGlassPane() != _prevGlassPane) {
            pd.getGlassPane().setVisible(false);
          }
          pd.setGlassPane(_prevGlassPane);
        }
        else if (parent instanceof JFrame) {
          JFrame pf = (JFrame) parent;
          if (pf.getGlassPane() != _prevGlassPane) {
            pf.getGlassPane().setVisible(false);
          }
          pf.setGlassPane(_prevGlassPane);
        }
      }
      super.hide();
      if (_hideCallback != null) {
        _hideCallback.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "hidden"));
      }
      _hiding = false;
      return;
    }
    super.hide();
  }
  
  
  /**
   * Sets a callback to be called when the method hide() hides this dialog.
   */
  public void setHideCallback(ActionListener callback) {
    _hideCallback = callback;
  }
  
}
