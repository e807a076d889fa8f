package com.sydatro.gui;

/**
 *  Interface for checks on whether frame should close.
 */
public
interface CloseConfirmation {
	/**
	 * Ask for permission to close from this frame;  for example,
	 * by asking whether to save any changes.
	 */
	boolean allowsClose(ManagedFrame frame);
}
