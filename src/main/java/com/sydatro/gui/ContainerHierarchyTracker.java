package com.sydatro.gui;

import com.sydatro.util.RuntimeLeakDetector;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

/**
 * Maintains a listener on a {@link Container} and on all descendent {@link Container}s
 * so that container hierarchy changes may be tracked.
 */
public abstract class ContainerHierarchyTracker {
    /**
     * Shared by every container in the tree, so detach removes the same listener instance that
     * attach added.
     */
    private ContainerListener _containerListener;
    private Container _trackedContainer;

    /**
     * Existing descendants are reported through descendantFound during this constructor, before
     * any subclass field initializers have run. The root container itself is never reported.
     */
    public ContainerHierarchyTracker( Container containerToTrack ) {
        _containerListener =
            new ContainerListener() {
                public void componentAdded( final ContainerEvent e ) {
                    final Component c = e.getChild();
                    attach( c );
                    // attach runs first, so the new child's own descendants are reported before
                    // the child itself.
                    descendantFound( ContainerHierarchyTracker.this, c );
                }
                public void componentRemoved( final ContainerEvent e ) {
                    final Component c = e.getChild();
                    detach( c );
                    descendantLost( ContainerHierarchyTracker.this, c );
                }
            };
        _trackedContainer = containerToTrack;
        attach( _trackedContainer );
    }

    public void dispose() {
        // Reports descendantLost for every current descendant; afterwards getTrackedContainer
        // returns null.
        detach( _trackedContainer );
        _trackedContainer = null;
        RuntimeLeakDetector.getInstance().gcExpected( this );
    }

    private void attach( final Component c ) {
        if ( c instanceof Container ) {
            final Container container = (Container)c;
            final int count = container.getComponentCount();
            // Walks children last to first, reporting each child after its own subtree.
            for ( int nComp = count - 1; nComp >= 0; --nComp ) {
                final Component child = container.getComponent( nComp );
                attach( child );
                descendantFound( this, child );
            }
            container.addContainerListener( _containerListener );
        }
    }

    private void detach( final Component c ) {
        if ( c instanceof Container ) {
            final Container container = (Container)c;
            final int count = container.getComponentCount();
            for ( int nComp = count - 1; nComp >= 0; --nComp ) {
                final Component child = container.getComponent( nComp );
                detach( child );
                descendantLost( this, child );
            }
            container.removeContainerListener( _containerListener );
        }
    }

    public Container getTrackedContainer() {
        return _trackedContainer;
    }

    /**
     * Called when the tracked container has a child or descendant added
     * @param newDescendent the newly added {@link Component}
     */
    protected abstract void descendantFound( ContainerHierarchyTracker tracker, Component newDescendent );
    /**
     * Called when the tracked container has a child or descendant removed
     * @param oldDescendent the recently removed {@link Component}
     */
    protected abstract void descendantLost( ContainerHierarchyTracker tracker, Component oldDescendent );
}
