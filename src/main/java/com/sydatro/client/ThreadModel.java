/*
 * Declares queuing runnables, optionally delayed, onto an execution context and checking whether
 * the caller runs in it.
 */
package com.sydatro.client;

public interface ThreadModel
{
	void invokeLater(Runnable runnable);

	void invokeLater(Runnable runnable, int runDelayMillis);

	boolean isInThreadModel();

	void verifyInThreadModel();

	void verifyNotInThreadModel();

	void flush();
}
