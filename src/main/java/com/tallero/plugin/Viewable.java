package com.tallero.plugin;

/** 
 * Viewable represents any object that may produce a live Viewer.
 */
public interface Viewable
{
    /** 
     * create a Viewer that the plugin framework can use to show the
     * viewable object.
     */
    public Viewer createViewableComponent ();
}
