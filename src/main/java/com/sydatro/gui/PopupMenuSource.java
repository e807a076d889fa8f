/*
 * Lets a component add its own items to a context menu built for a mouse event.
 */
package com.sydatro.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public interface PopupMenuSource
{
  public void updatePopupMenu(JPopupMenu menu, MouseEvent mouseEvent);
}
