package com.sydatro.gui;

/**
 * Implemented by objects that DisposablePanel disposes explicitly when clearing a component tree.
 */
public interface Disposable {

    /**
     * Do not reference this component after disposing it
     */
    void dispose();
    
} // Disposable
