package com.sydatro.gui;

import com.sydatro.util.RuntimeLeakDetector;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A {@link JPanel} that can be disposed of.  Good for tabbed panes, dialog boxes,
 * and panels that should report if garbage collection of a disposable component
 * did not occur.
 */
public class DisposablePanel extends JPanel implements Disposable {

    public DisposablePanel( final LayoutManager layout, final boolean isDoubleBuffered ) {
        super( layout, isDoubleBuffered );
    }

    public DisposablePanel( final LayoutManager layout ) {
        super( layout );
    }

    public DisposablePanel( final boolean isDoubleBuffered ) {
        super( isDoubleBuffered );
    }

    public DisposablePanel() {
        super();
    }

    /**
     * Clears children first, then tells the leak detector this panel should now be collectable; do
     * not use the panel afterwards.
     */
    public void dispose() {
        DisposablePanel.disposeChildren( this );
        RuntimeLeakDetector.getInstance().gcExpected( this );
    }

    /**
     * Disposes of the children of <code>container</code> and releases the actions,
     * button models and carets it holds.
     *
     * @param container container to clean garbage from
     */
    public static void disposeChildren( final Container container ) {
        // Checked before anything else, so exempt containers keep their items, action, model and
        // children.
        if ( container instanceof DisposableExempt ) {
            return ;
        } // if
        // Menu items live in the popup menu, not among the menu's own components, so they are
        // walked here. No else follows: a JMenu is also an AbstractButton, so its action and model
        // are released next.
        if ( container instanceof JMenu ) {
            final JMenu menu = (JMenu)container;
            final int count = menu.getMenuComponentCount();
            for ( int nItem = count - 1; nItem >= 0; --nItem ) {
                final Component item = menu.getMenuComponent( nItem );
                disposeChild( item );
            } // for
        } // if
        if ( container instanceof AbstractButton ) {
            final AbstractButton button = (AbstractButton)container;
            final Action action = button.getAction();
            disposeIfDisposable( action );
            button.setAction( null );
            final ButtonModel buttonModel = button.getModel();
            disposeIfDisposable( buttonModel );
            // A fresh model replaces the old one so the button no longer refers to it.
            button.setModel( new DefaultButtonModel() );
        } else if ( container instanceof JComboBox ) {
            final JComboBox comboBox = (JComboBox)container;
            final Action action = comboBox.getAction();
            disposeIfDisposable( action );
            comboBox.setAction( null );
        } else if ( container instanceof JSpinner ) {
            // spinners and their children are left as they are
            return ;
        } else if ( container instanceof JTextComponent ) {
            final JTextComponent textComponent = (JTextComponent)container;
            if ( textComponent.getCaret() != null ) {
                //
                // hide the selection now, drop the caret later on the event thread
                textComponent.getCaret().setSelectionVisible( false );
                // The task holds the text component until it runs, so the component stays
                // reachable until then.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        textComponent.setCaret( null );
                    } // run()
                } );
            } // if
            // Only text fields carry an action here; other text components just lose the caret.
            if ( textComponent instanceof JTextField ) {
                final JTextField field = (JTextField)textComponent;
                final Action action = field.getAction();
                disposeIfDisposable( action );
                field.setAction( null );
                //
                // TODO: are hightlighters registered as a callback listener to anything?
                //
                field.setHighlighter(null);
            } // if
        } // if
        // Reached for every container except exempt ones and spinners; walks last to first.
        final int numChildren = container.getComponentCount();
        for ( int nChild = numChildren - 1; nChild >= 0; --nChild ) {
            final Component component = container.getComponent( nChild );
            disposeChild( component );
        } // for
    } // disposeChildren()

    /**
     * Disposes of <code>component</code> if it is {@link Disposable};
     * otherwise, if it is a <code>Container</code>, disposes of its children.
     *
     * @param component the component to dispose of
     */
    private static void disposeChild( final Component component ) {
        // A Disposable child is not walked here; its own dispose must clear its children.
        if ( component instanceof Disposable ) {
            final Disposable d = (Disposable)component;
            d.dispose();
            RuntimeLeakDetector.getInstance().gcExpected( component );
        } else if ( component instanceof Container ) {
            disposeChildren( (Container)component );
        } // if
    } // disposeChild()


    /**
     * If <code>object</code> is {@link Disposable} then dispose of it
     *
     * @param object the object to dispose of
     */
    private static void disposeIfDisposable(Object object) {
        if ( object instanceof Disposable ) {
            final Disposable disposable = (Disposable)object;
            disposable.dispose();
            RuntimeLeakDetector.getInstance().gcExpected( object );
        } // if
    } // disposeIfDisposable()

} // DisposablePanel
