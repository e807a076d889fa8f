/*
 * Builds context menus on demand for a container and its descendants by attaching one shared mouse
 * listener to each of them, using the hierarchy tracker's found and lost callbacks. On a popup
 * trigger, a new JPopupMenu is created and every PopupMenuSource from the clicked component up
 * through its parents may add items. The walk stops once it has processed a Dialog. The menu is
 * shown only if something was added, and once it closes its children are disposed on a later
 * event-queue pass. addSeparatorIfNeeded lets sources separate their groups of items without
 * producing a leading separator or two in a row.
 */
package com.sydatro.gui;

import com.sydatro.util.RuntimeLeakDetector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupMenuAssembler extends ContainerHierarchyTracker 
{
  public interface NoSeparatorCondition
  {
    boolean matches(Component component);
  }
  
  /**
   * Holds no state, so one instance serves every assembler and every popup.
   */
  static class Worker extends MouseInputAdapter implements PopupMenuListener
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
      // Both press and release are checked because platforms differ on which of the two reports
      // the popup trigger.
      if (e.isPopupTrigger())
        openPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
      if (e.isPopupTrigger())
        openPopup(e);
    }
    
    void openPopup(MouseEvent event)
    {
      JPopupMenu menu = new JPopupMenu();
      
      Component component = event.getComponent();
      // The innermost component runs first, so its items come before those added by its ancestors.
      // A Dialog still gets its own turn before the walk stops.
      while (component != null)
      {
        if (component instanceof PopupMenuSource)
          ((PopupMenuSource)component).updatePopupMenu(menu, event);
        if (component instanceof Dialog)
          break;
        
        component = component.getParent();
      }

      // An empty menu is never shown and never gets the listener, so it is not disposed through
      // this path.
      if (menu.getComponentCount() > 0)
      {
        menu.addPopupMenuListener(this);
        menu.show(event.getComponent(), event.getX(), event.getY());
        MenuElement[] menuArray = MenuSelectionManager.defaultManager().getSelectedPath();
        MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { menu });
        MenuSelectionManager.defaultManager().setSelectedPath(menuArray);
      }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      scheduleDisposePopup((JPopupMenu)e.getSource());
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
      scheduleDisposePopup((JPopupMenu)e.getSource());
    }

    void scheduleDisposePopup(final JPopupMenu menu)
    {
      // Deferred so that disposal runs after the current event dispatch finishes, not while the
      // menu is still handling it.
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            DisposablePanel.disposeChildren(menu);
            RuntimeLeakDetector.getInstance().gcExpected(menu);
          }
        });
    }
  }
  
  /**
   * Static and shared, so adding and removing always refer to the same listener instance.
   */
  static final MouseListener mouseListener = new Worker();

  public PopupMenuAssembler(Container container)
  {
    super(container);
    getTrackedContainer().addMouseListener(mouseListener);
  }
  
  @Override
  public void dispose()
  {
    // Guarded because the tracked container can be null here, which would otherwise throw.
    if (getTrackedContainer() != null)
      getTrackedContainer().removeMouseListener(mouseListener);
    super.dispose();
  }
  
  /**
   * Components whose class name contains either fragment are never hooked, neither when found nor
   * when lost.
   */
  private boolean isOkayToHookTo(Component component)
  {
    String className = component.getClass().getName();
    return !className.contains("TabbedPaneUI") && !className.contains("mydoggy.plaf");
  }

  @Override
  protected void descendantFound(ContainerHierarchyTracker tracker, Component component)
  {
    // The same filter is used on removal, so registration and removal stay symmetric.
    if (isOkayToHookTo(component))
      component.addMouseListener(mouseListener);
  }

  @Override
  protected void descendantLost(ContainerHierarchyTracker tracker, Component component)
  {
    if (isOkayToHookTo(component))
      component.removeMouseListener(mouseListener);
  }
  
  public static void addSeparatorIfNeeded(JPopupMenu menu)
  {
    addSeparatorIfNeeded(menu, null);
  }
  
  /**
   * Appends a separator only if the menu is not empty, its last item is not a separator, and the
   * condition (when given) does not match that last item. For example, for [Cut, Copy] a first
   * call appends a separator, and a second call sees it and does nothing.
   */
  public static void addSeparatorIfNeeded(JPopupMenu menu, NoSeparatorCondition condition)
  {
    if (menu.getComponentCount() == 0)
      return;                      // Don't add a separator to an empty menu
    
    Component lastComponent = menu.getComponent(menu.getComponentCount()-1);
    if (lastComponent instanceof JSeparator)
      return;                      // Don't add consecutive separators to a menu
    
    if (condition != null && condition.matches(lastComponent))
      return;

    menu.addSeparator();
  }
}
