package com.tallero.plugin;

import java.awt.LayoutManager;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * AbstractViewerPanel abstracts the implementation of the Viewer interface.
 */
public abstract class AbstractViewerPanel extends JPanel
    implements Viewer
{
    /**
     * The layout is handed straight to JPanel; the no-arg form keeps JPanel's default layout.
     */
    public AbstractViewerPanel (final LayoutManager layout)
    {
        super (layout);
    }

    public AbstractViewerPanel ()
    {
        super ();
    }

    /**
     * dispose implements Viewer.dispose
     */
    public void dispose ()
    {
        // inform anyone who cares that we're done
        fireViewerDisposed ();
    }


    /**
     * Subclasses must supply reinitialize and refresh; only dispose and listener handling are
     * shared here.
     */
    public abstract void reinitialize (final String ncl);
    /**
     * {@inheritDoc}
     */
    public abstract void refresh ();

    /**
     * addViewerListener implements Viewer.addViewerListener
     */
    public void addViewerListener (final Listener listener)
    {
        // The copy-on-write list keeps duplicates, so a listener added twice is notified twice.
        _listeners.add (listener);
    }

    /**
     * removeViewerListener implements Viewer.removeViewerListener
     */
    public void removeViewerListener (final Listener listener)
    {
        // Removes only the first matching entry.
        _listeners.remove (listener);
    }

    /**
     * Produce a new viewer event and send it to all listeners.
     */
    protected void fireViewerDisposed ()
    {
        // Iterates a snapshot of the list, so a listener that removes itself inside viewerDisposed
        // neither breaks the loop nor makes others be skipped.
        for (Listener l : _listeners) {
            l.viewerDisposed (this);
        }
    }

    /** The list of viewer listeners; copy-on-write so listeners may be
        added or removed while an event is being fired */
    private final CopyOnWriteArrayList<Listener> _listeners =
        new CopyOnWriteArrayList<Listener> ();

}
