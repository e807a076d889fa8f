/*
 * Declares what a controller for one kind of client task must answer: whether a task can run,
 * connection open, authenticate and close events, scheduling and stopping tasks, handling a bundle
 * of conversation items, and debugging views. Most of these return a SessionImpl.Action.
 */
package com.sydatro.client;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

interface TaskController<T extends ClientTask>
{
	boolean canExecute(final ClientTask task);

	SessionImpl.Action connectionClosed(Throwable failure);
	SessionImpl.Action connectionOpened();
	SessionImpl.Action connectionAuthenticated();

	void scheduleExecute(final T forTask, int delayInMillis);

	SessionImpl.Action stoppedBeforeExecute(final T task, Throwable failure);
	SessionImpl.Action stop(final T task, Throwable failure);
	SessionImpl.Action stopFailed(final T task, String failureMessage);
	SessionImpl.Action processConversationBundle(final Connection.ConversationItem[] conversationBundle);
	MutableTreeNode createDebuggingTreeNode(DefaultTreeModel treeModel);
	void destroyDebuggingTreeNode();
	StringBuilder appendPendingTasks(StringBuilder append);
}
