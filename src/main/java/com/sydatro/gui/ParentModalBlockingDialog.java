package com.sydatro.gui;

import com.sydatro.log.LoggingContext;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that disables its parent and blocks the calling thread in show()
 * until the dialog is hidden.
 * <ul>
 *   <li>Only one such dialog is visible at a time; showing another disposes the previous one.</li>
 *   <li>On the event dispatch thread, events are pumped locally while the dialog is visible,
 *     and mouse and key events bound for owner windows are dropped.</li>
 * </ul>
 * 
 * @see ModalityDialog
 */
public class ParentModalBlockingDialog extends ModalityDialog  {

  /**
   * Shared logger for all instances.
   */
  private static final LoggingContext log = LoggingContext.Factory.create(ParentModalBlockingDialog.class);

  /**
   * At most one instance is recorded here at a time. It is read and written only while holding
   * lock.
   */
  private static ParentModalBlockingDialog visibleDialog = null;
  private static Object lock = new Object();
  
  /**
   * True from show() until it stops blocking. _inTreeLock is true only while a thread other than
   * the event dispatch thread waits.
   */
  protected boolean _inModalLoop = false;
  protected boolean _inTreeLock = false;
  

  //---------------------------------------------------------------------------
  //  Constructors
  //---------------------------------------------------------------------------
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   */
  public ParentModalBlockingDialog(JFrame parent, String title) {
    super(parent, title, PARENT_BLOCKING_MODAL);
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   */
  public ParentModalBlockingDialog(Frame parent, String title) {
    super(parent, title, PARENT_BLOCKING_MODAL);
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   */
  public ParentModalBlockingDialog(JDialog parent, String title) {
    super(parent, title, PARENT_BLOCKING_MODAL);
  }
  
  /**
   * @param parent   parent frame or dialog (typically containing component) 
   * @param title    dialog title
   */
  public ParentModalBlockingDialog(Dialog parent, String title) {
    super(parent, title, PARENT_BLOCKING_MODAL);
  }

  public ParentModalBlockingDialog(String title) {
    super(title);
  }
  
  //---------------------------------------------------------------------------
  //  Instance methods
  //---------------------------------------------------------------------------

  /**
   *  Returns the always-correct value PARENT_BLOCKING_MODAL.
   */
  public int getModality() {
    return PARENT_BLOCKING_MODAL;
  }

  
  /**
   *  Not supported.  Do not call this method.  The modality of this 
   *  dialog is always PARENT_BLOCKING_MODAL.
   * 
   *  @param  modality  not used
   *  @throws UnsupportedOperationException  if this method is called
   */
  public void setModality(int modality) {
    throw new UnsupportedOperationException("Modality cannot be changed for this dialog");
  }

  public void setHideCallback(ActionListener callback) {
    throw new UnsupportedOperationException("Hide callback cannot be set for this dialog");
  }

  
  /**
   *  Overrides superclass method to support PARENT_BLOCKING_MODAL by disabling the
   *  parent and blocking until this dialog is hidden.
   */
  public final void show() {
    //
    //  Dispose of any existing dialog; only one may be visible at a time.
    //
    synchronized (lock) {
      if (visibleDialog != null) {
        visibleDialog.dispose();
      }
      // Requires a non-null parent. ModalityDialog.create always supplies one.
      getParent().setEnabled(false);
      // The JDialog is built non-modal and the stored modality is not PARENT_MODAL, so this
      // returns at once without a glass pane. The blocking below happens here instead.
      super.show();
      visibleDialog = this;
      _inModalLoop = true;
    }
    
    if (!SwingUtilities.isEventDispatchThread()) {
      Object tl = getTreeLock();
      synchronized (tl) {
        _inTreeLock = true;
        while (isVisible()) {
          try {
            // wait releases the tree lock, and the 10 ms timeout re-checks isVisible() even if
            // nothing calls notify. An interrupt ends the wait and clears the interrupt status;
            // show() may then return while the dialog is still visible.
            tl.wait(10);
          }
          catch (InterruptedException intr) {
            break;
          }
        }
        _inTreeLock = false;
      }
    }
    else {
      //  If this is the event dispatch thread, then just take on the function of
      //  local processing of the events.
      try {
        // Blocking the event dispatch thread would freeze the UI, including this dialog, so events
        // are pumped here. getNextEvent blocks until an event arrives.
        EventQueue eventQueue = getToolkit().getSystemEventQueue();
        while (isVisible()) {
          AWTEvent event = eventQueue.getNextEvent();
          Object eventSource = event.getSource();
          // True only when the source is a Window that owns this dialog, directly or through its
          // owners. Components inside that window do not match.
          boolean ownerWindow = isOwnerWindow(eventSource);
          if (event instanceof ActiveEvent) {
            ((ActiveEvent) event).dispatch();
          }
          else if (event instanceof PaintEvent) {
            //  Ensure paints are always sent
            invokeDispatchEvent(eventSource, event);
          }
          else if (eventSource instanceof Component) {
            if ((event instanceof MouseEvent) || (event instanceof KeyEvent)) {
              //
              //  Drop mouse and key events bound for owner windows
              //
              if (!ownerWindow) {
                ((Component) eventSource).dispatchEvent(event);
              }
            }
            else {
              //
              //  Dispatch from source
              //
              ((Component) eventSource).dispatchEvent(event);
            }
          }
          else if (eventSource instanceof MenuComponent) {
            ((MenuComponent) eventSource).dispatchEvent(event);
          }
        }
      }
      catch (InterruptedException ev) {
        log.info("show: received interrupted exception in parent modal wait loop", ev);
      }
    }
    // Reached on both the waiting and the pumping paths, including after an interrupt.
    _inModalLoop = false;
  }
  
  /**
   * Sources that are neither a Component nor a MenuComponent get a reflective
   * dispatchEvent(AWTEvent) call. If that fails, the event is only logged and dropped.
   */
  private void invokeDispatchEvent(Object source, AWTEvent event) {
    if (source instanceof Component) {
      ((Component) source).dispatchEvent(event);
    }
    else if (source instanceof MenuComponent) {
      ((MenuComponent) source).dispatchEvent(event);
    }
    else {
      try {
        Class<?> c = Class.forName(source.getClass().getName());
        Method m = c.getMethod("dispatchEvent", new Class<?> [] { AWTEvent.class });
        m.invoke(source, new Object[ ] { event });
      }
      catch (Exception e) {
        log.warn("invokeDispatchEvent: unable to invoke method", e);
      }
    }
  }
  
  /**
   *  Overrides superclass method to re-enable the parent and terminate the blocking.
   */
  public final void hide() {
    // Under lock, so it cannot interleave with another show() replacing visibleDialog. Clearing
    // visibleDialog and calling isVisible() afterwards ends either loop in show().
    synchronized (lock) {
      visibleDialog = null;
      Component parent = getParent();
      if (parent != null) {
        parent.setEnabled(true);
      }
      super.hide();
    }
  }
  
  /**
   * Returns true if the input eventSource is an owner (direct or indirect) of this dialog.
   */
  private boolean isOwnerWindow(Object eventSource) {
    // For example, if this dialog is owned by D and D by frame F, both D and F return true. Any
    // source that is not a Window returns false.
    boolean isAncestor = false;
    if (!(eventSource instanceof Window)) {
      return false;
    }
    Window esw = (Window) eventSource;
    
    Window owner = getOwner();
    while ((owner != null) && (!isAncestor)) {
      isAncestor = (esw == owner);
      owner = owner.getOwner();
    }
    return isAncestor;
  }
}
