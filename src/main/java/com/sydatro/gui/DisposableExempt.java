package com.sydatro.gui;

/**
 * <code>Container</code>/<code>Component</code>s that implement this interface
 * are not inspected by {@link DisposablePanel#disposeChildren(Container)}.
 */
public interface DisposableExempt {
} // DisposableExempt
