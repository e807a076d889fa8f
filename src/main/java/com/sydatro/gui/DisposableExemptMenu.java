package com.sydatro.gui;

import javax.swing.JMenu;

/**
 * A menu that is not disposed of by {@link DisposablePanel}.
 */
public class DisposableExemptMenu extends JMenu implements DisposableExempt {

    /**
     * disposeChildren returns at once for this menu, keeping its items and action.
     */
    public DisposableExemptMenu( final String text ) {
        super( text );
    }
} // DisposableExemptMenu
