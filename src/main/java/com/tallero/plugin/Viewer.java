package com.tallero.plugin;

import com.sydatro.gui.Disposable;

/** 
 * Viewer represents any viewer of a data structure that we can't foresee the
 * exact nature of.
 */
public interface Viewer
    extends Disposable
{
    /**
     * reinitialize causes this viewer to destroy any existing data and
     * re-initialize itself based on whatever is named by the parameter passed
     * in.
     */
    public void reinitialize (final String ncl);

    /**
     * refresh takes no argument, unlike reinitialize, so it can only work from data the viewer
     * already holds. It cannot be used to switch to another source.
     */
    public void refresh ();

    /**
     * dispose tells this viewer to destroy all of its resources.
     */
    public void dispose ();

    /** 
     * addViewerListener adds a listener that will get all Viewer events
     */
    public void addViewerListener (final Listener listener);

    /** 
     * removeViewerListener removes a listener that was previously added via
     * #addViewerListener(Listener)
     */
    public void removeViewerListener (final Listener listener);

    //////////////////////////////////////////////////////////////////////
    /** 
     * Listener listens for viewer events.
     */
    public interface Listener
    {
        /**
         * viewerDisposed fires whenever a Viewer gets disposed.
         */
        public void viewerDisposed (final Viewer viewer);
    }
}
