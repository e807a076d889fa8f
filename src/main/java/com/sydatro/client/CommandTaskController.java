/*
 * Tracks a session's command tasks from scheduling to completion, keeping each one in one of three
 * places: a slot-keyed map of tasks already sent on a connection, a list waiting for a connection,
 * or a list waiting for authentication. scheduleExecute either dispatches a task at once or hands
 * it to a bundler, which later groups tasks scheduled from the same session-thread runnable into
 * one conversation bundle. Connection events, stop requests and incoming server replies each
 * return a SessionImpl.Action, or null when there is nothing to do. An action's enqueue step moves
 * tasks between the collections, and its setup, execute and cleanup phases drive each task's state
 * changes. When a Swing tree model is attached, it mirrors the three collections for debugging and
 * is rebuilt or trimmed after each change.
 */
package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.map.IntHashMap;
import com.sydatro.map.MutableLongTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class CommandTaskController implements TaskController<CommandTask> {
	protected final LoggingContext log = LoggingContext.Factory.create(this.getClass());

	/**
	 * Tasks sent to the server, keyed by slot. Replies, stop, stopFailed and connectionClosed find
	 * tasks here by slot, and removing a task marks it as no longer in flight.
	 */
	private final MutableLongTreeMap<CommandTask> _executingBySlot = MutableLongTreeMap.newInstance();
	/**
	 * Tasks that need no authentication but found no connection when enqueued; connectionOpened
	 * sends them again as one group.
	 */
	private final ArrayList<CommandTask> _pendingConnect = new ArrayList<CommandTask>();
	/**
	 * Tasks that need authentication but found no connection or an unauthenticated session when
	 * enqueued; connectionAuthenticated sends them again.
	 */
	private final ArrayList<CommandTask> _pendingAuth = new ArrayList<CommandTask>();
	private final SessionImpl _session;
	private final TaskBundler _taskBundler = new TaskBundler();

	CommandTaskController(SessionImpl session) {
		log.debugCall("<init>", session);
		_session = session;
	}
	
	// *******************************************
	// TaskController
	// *******************************************
	
	public boolean canExecute(ClientTask task) {
		return task instanceof CommandTask;
	}

	/**
	 * The deadline is fixed here, not at send time: for example now=1000 and executionTimeout=5000
	 * give expiration 6000, however long the task then waits.
	 */
	public void scheduleExecute(CommandTask task, int executionTimeout) {
		long now = System.currentTimeMillis();
		SessionData sessionData = new SessionData(_session, now, executionTimeout);
		task.setSessionData(sessionData);
		task.getCommand().appendSplitTime("scheduleExecute", now);
		if(log.isDebugEnabled()) log.debug("scheduleExecute: runnableID=" + sessionData.runnableID + ", slot=" + sessionData.slot + " for " + task.toShortString() + " from " + Thread.currentThread().getName());
		// Once the bundler holds tasks, later ones join the same batch even if bundling has since
		// been disabled, instead of being dispatched on their own.
		if (_session.isTaskBundlingEnabled() || !_taskBundler.isEmpty())
			_taskBundler.add(task);
		else
			_session.runAction(createMultipleTaskAction(Collections.singleton(task)));
	}
	
	/**
	 * A task may join a group that is empty, or one whose first task has the same auth requirement
	 * and the same runnableID, and only if it was scheduled on the session thread. A task
	 * scheduled elsewhere can therefore start a group but never join one.
	 */
	boolean canBundle(ArrayList<CommandTask> tasks, CommandTask nextTask) {
		if(tasks.isEmpty()) return true;
		CommandTask firstTask = tasks.get(0);
		if(firstTask.isAuthRequired() != nextTask.isAuthRequired()) return false; // auth and non-auth tasks are never bundled together
		SessionData nextSessionData = (SessionData)nextTask.getSessionData();
		SessionData firstSessionData = (SessionData)firstTask.getSessionData();
		return nextSessionData.executedOnSessionThread && nextSessionData.runnableID == firstSessionData.runnableID;
	}
	
	/**
	 * The tasks are copied into an array here because callers clear the source list right after
	 * this returns (connectionOpened, connectionAuthenticated, TaskBundler.run). Every caller
	 * passes a non-empty group whose tasks share one auth requirement, so taskArray[0] exists and
	 * speaks for all of them.
	 */
	SessionImpl.Action createMultipleTaskAction(Collection<CommandTask> tasks) {
		final int ntasks = tasks.size();
		final CommandTask[] taskArray = tasks.toArray(new CommandTask[ntasks]);
		// Identity comparison: this is true only for the controller's own pending list, so that
		// after sending, enqueue refreshes that list's debug node.
		final boolean theseAreTasksPendingAuth = tasks == _pendingAuth;
		final boolean theseAreTasksPendingConnect = tasks == _pendingConnect;
		return new SessionImpl.Action() {
			public void enqueue(Connection connection) {
				boolean canSend;
				if(taskArray[0].isAuthRequired()) {
					canSend = connection != null && _session.isAuthenticated();
				} else {
					canSend = connection != null;
				}
				if(canSend) {
					long now = System.currentTimeMillis();
					if(ntasks == 1) {
						CommandTask theTask = taskArray[0];
						SessionData sessionData = (SessionData)theTask.getSessionData();
						theTask.getCommand().appendSplitTime("transmit", now);
						// Expired or STATE_CANCELING tasks are not sent. They get
						// causeForStopBeforeExecute instead, which makes setupPhase finish them
						// with SERVER_TRANSACTION_ROLLEDBACK.
						int remainingToExecutionTimeout = (int)(sessionData.expiration - now);
						if(remainingToExecutionTimeout > 0 && theTask.getState() != ClientTask.STATE_CANCELING) {
							AbstractConnection.CommandRequestImpl conversationItem = new AbstractConnection.CommandRequestImpl(sessionData.slot, theTask.getCommand(), remainingToExecutionTimeout);
							// Registering the slot lets processConversationBundle, stop,
							// stopFailed and connectionClosed find this task later.
							_executingBySlot.put(sessionData.slot, theTask);
							connection.enqueueConversationItem(conversationItem);
						} else {
							sessionData.causeForStopBeforeExecute = new InterruptedException("client timeout of " + sessionData.executionTimeout + " ms exceeded before task sent to server");
						}
					} else {
						// Remaining time is cached per distinct executionTimeout value; a get
						// returning Integer.MIN_VALUE is read as no entry yet. Tasks that share a
						// timeout reuse the value computed from the first of them.
						IntHashMap remainingTimeouts = new IntHashMap(ntasks);
						Connection.ConversationItem[] conversationItems = new Connection.ConversationItem[ntasks];
						int nsent = 0;
						for(int i = 0; i < ntasks; ++i) {
							CommandTask theTask = taskArray[i];
							SessionData sessionData = (SessionData)theTask.getSessionData();
							theTask.getCommand().appendSplitTime("transmitBundle", now);
							int remainingToExecutionTimeout = remainingTimeouts.get(sessionData.executionTimeout);
							if(remainingToExecutionTimeout == Integer.MIN_VALUE) {
								remainingToExecutionTimeout = (int)(sessionData.expiration - now);
								remainingTimeouts.put(sessionData.executionTimeout, remainingToExecutionTimeout);
							}
							if(remainingToExecutionTimeout > 0 && theTask.getState() != ClientTask.STATE_CANCELING) {
								AbstractConnection.CommandRequestImpl conversationItem = new AbstractConnection.CommandRequestImpl(sessionData.slot, theTask.getCommand(), remainingToExecutionTimeout);
								conversationItems[nsent++] = conversationItem;
								_executingBySlot.put(sessionData.slot, theTask);
							} else {
								sessionData.causeForStopBeforeExecute = new InterruptedException("client timeout of " + sessionData.executionTimeout + " ms exceeded before task sent to server");
							}
						}
						// Drops the unused tail. For example, with 3 tasks of which 1 has expired,
						// the bundle holds 2 items.
						if(nsent < ntasks) conversationItems = Arrays.copyOf(conversationItems, nsent);
						// When every task has expired or is canceling, nothing is enqueued; all of
						// them carry a cause and finish rolled back.
						if(nsent > 0) {
							if(log.isDebugEnabled()) log.debug("MultipleTaskAction.enqueue: " + Arrays.asList(conversationItems));
							connection.enqueueConversationBundle(conversationItems);
						}
					}
					// Pending nodes are rebuilt only when the group came from that pending list,
					// because other groups were never shown there.
					reconstructExecutingTreeNode();
					if(theseAreTasksPendingAuth) reconstructPendingAuthTreeNode();
					if(theseAreTasksPendingConnect) reconstructPendingConnectTreeNode();
				} else {
					// Each task is parked according to its auth need, waiting for connectionOpened
					// or connectionAuthenticated to send it again.
					for(int i = 0; i < ntasks; ++i)
						(taskArray[i].isAuthRequired() ? _pendingAuth : _pendingConnect).add(taskArray[i]);
					reconstructPendingAuthTreeNode();
					reconstructPendingConnectTreeNode();
				}
			}
			public int numPasses() {
				return 1;
			}
			// Tasks stopped before sending finish rolled back; the others advance only from
			// STATE_CREATED.
			public void setupPhase(int pass) {
				// Other states are left untouched here and in the two phases below.
				for(int i = 0; i < ntasks; ++i) {
					CommandTask theTask = taskArray[i];
					SessionData sessionData = (SessionData)theTask.getSessionData();
					if(sessionData.causeForStopBeforeExecute != null) {
						theTask.setupDone(null, sessionData.causeForStopBeforeExecute, CommandTask.SERVER_TRANSACTION_ROLLEDBACK);
					} else if(theTask.getState() == ClientTask.STATE_CREATED) {
						theTask.setupWorking(_session);
					}
				}
			}
			public void executePhase(int pass) {
				for(int i = 0; i < ntasks; ++i) {
					CommandTask theTask = taskArray[i];
					if(((SessionData)theTask.getSessionData()).causeForStopBeforeExecute != null) {
						theTask.executeDone();
					} else if(theTask.getState() == ClientTask.STATE_CREATED) {
						theTask.executeWorking();
					}
				}
			}
			public void cleanupPhase(int pass) {
				for(int i = 0; i < ntasks; ++i) {
					CommandTask theTask = taskArray[i];
					if(((SessionData)theTask.getSessionData()).causeForStopBeforeExecute != null) {
						theTask.cleanupDone();
					} else if(theTask.getState() == ClientTask.STATE_CREATED) {
						theTask.cleanupWorking();
					}
				}
			}
		};
	}
	
	/**
	 * Returns null when nothing is in flight. Otherwise every executing task fails with status unknown,
	 * and the connection's cause is chained.
	 */
	public SessionImpl.Action connectionClosed(final Throwable cause) {
		log.debugCall("connectionClosed", cause);
		// With no tasks in flight there is nothing to fail, so no action is produced.
		if(_executingBySlot.isEmpty()) {
			return null;
		} else {
			return new SessionImpl.Action() {
				public int numPasses() {
					return 1;
				}
				public void setupPhase(int pass) {
					// Each task gets its own InterruptedException, and each chains the same
					// connection cause.
					for(CommandTask task : _executingBySlot.values()) {
						InterruptedException theCause = new InterruptedException("connection closed while CommandTask pending");
						theCause.initCause(cause);
						task.setupDone(null, theCause, CommandTask.SERVER_TRANSACTION_STATUS_UNKNOWN);
					}
				}
				public void executePhase(int pass) {
					for(Iterator<CommandTask> iterator = _executingBySlot.values().iterator(); iterator.hasNext();) {
						CommandTask task = iterator.next();
						task.executeDone();
					}
				}
				public void cleanupPhase(int pass) {
					for(Iterator<CommandTask> iterator = _executingBySlot.values().iterator(); iterator.hasNext();) {
						CommandTask task = iterator.next();
						task.cleanupDone();
					}
					// The map is cleared only after all three phases have walked the same tasks;
					// clearing it earlier would leave executePhase and cleanupPhase with nothing
					// to finish.
					_executingBySlot.clear();
					reconstructExecutingTreeNode();
				}
			};
		}
	}
	
	/**
	 * If enqueue still finds no connection, the same tasks are parked again in _pendingConnect.
	 */
	public SessionImpl.Action connectionOpened() {
		log.debugCall("connectionOpened");
		if(_pendingConnect.isEmpty()) {
			return null;
		} else {
			// The action is built before the clear, because it keeps its own copy of the list.
			SessionImpl.Action action = createMultipleTaskAction(_pendingConnect);
			_pendingConnect.clear();
			return action;
		}
	}
	
	/**
	 * If enqueue finds the session not yet authenticated, the tasks return to _pendingAuth.
	 */
	public SessionImpl.Action connectionAuthenticated() {
		log.debugCall("connectionAuthenticated");
		if(_pendingAuth.isEmpty()) {
			return null;
		} else {
			SessionImpl.Action action = createMultipleTaskAction(_pendingAuth);
			_pendingAuth.clear();
			return action;
		}
	}

	/**
	 * The task never reached the server, so enqueue touches no collection; the task simply
	 * finishes rolled back with the given cause.
	 */
	public SessionImpl.Action stoppedBeforeExecute(final CommandTask task, final Throwable cause) {
		log.debugCall("stoppedBeforeExecute", task, cause);
		task.getCommand().appendSplitTime("stoppedBeforeExecute", System.currentTimeMillis());
		return new SessionImpl.Action() {
			public void enqueue(Connection connection) { }
			public int numPasses() {
				return 1;
			}
			public void setupPhase(int pass) {
				task.setupDone(null, cause, CommandTask.SERVER_TRANSACTION_ROLLEDBACK);
			}
			public void executePhase(int pass) {
				task.executeDone();
			}
			public void cleanupPhase(int pass) {
				task.cleanupDone();
			}
		};
	}
	
	/**
	 * The phases read done and serverTransactionStatus as enqueue left them. If enqueue has not
	 * run, they see done=true with a rolled-back status.
	 */
	public SessionImpl.Action stop(final CommandTask task, final Throwable cause) {
		log.debugCall("stop", task, cause);
		task.getCommand().appendSplitTime("stop", System.currentTimeMillis());
		return new SessionImpl.Action() {
			boolean done = true;
			int serverTransactionStatus = CommandTask.SERVER_TRANSACTION_ROLLEDBACK;
			public void enqueue(Connection connection) {
				MutableTreeNode parent = null;
				SessionData sessionData = (SessionData)task.getSessionData();
				// An in-flight task is found by slot; a pending task is found by removing it from
				// its list.
				if(_executingBySlot.containsKey(sessionData.slot)) {
					if(connection != null) {
						// With a connection, the task stays in the executing map and enters the
						// canceling states. It finishes later through a ConversationEnd or
						// response handled in processConversationBundle, through stopFailed, or
						// through connectionClosed.
						done = false;
						connection.enqueueConversationItem(new AbstractConnection.ConversationEndImpl(sessionData.slot, cause));
					} else {
						_executingBySlot.remove(sessionData.slot);
						// With no connection the task cannot be cancelled remotely, so it ends at
						// once with status unknown instead of rolled back.
						serverTransactionStatus = CommandTask.SERVER_TRANSACTION_STATUS_UNKNOWN;
					}
					parent = _executingTreeNode;
				} else if(_pendingConnect.remove(task)) {
					parent = _pendingConnectTreeNode;
				} else if(_pendingAuth.remove(task)) {
					parent = _pendingAuthTreeNode;
				} else {
					// An unregistered task still finishes rolled back, because done stays true.
					log.warn("stop: attempt to stop task that is not registered with CommandTaskController: " + task);
				}
				// A canceling task stays listed under the executing node until its end arrives.
				if(parent != null && done)
					removeTaskTreeNode(parent, sessionData.slot);
			}
			public int numPasses() {
				return 1;
			}
			public void setupPhase(int pass) {
				if(done) {
					task.setupDone(null, cause, serverTransactionStatus);
				} else {
					task.setupCanceling(cause);
				}
			}
			public void executePhase(int pass) {
				if(done) {
					task.executeDone();
				} else {
					task.executeCanceling();
				}
			}
			public void cleanupPhase(int pass) {
				if(done) {
					task.cleanupDone();
				} else {
					task.cleanupCanceling();
				}
			}
		};
	}

	/**
	 * The task leaves the executing map and finishes with status unknown. The message wraps the
	 * task's existing failure as its cause.
	 */
	public SessionImpl.Action stopFailed(final CommandTask task, final String message) {
		log.debugCall("stopFailed", task, message);
		task.getCommand().appendSplitTime("stopFailed", System.currentTimeMillis());
		return new SessionImpl.Action() {
			public void enqueue(Connection connection) {
				SessionData sessionData = (SessionData)task.getSessionData();
				if(_executingBySlot.remove(sessionData.slot) != null) {
					if(_executingTreeNode != null) {
						removeTaskTreeNode(_executingTreeNode, sessionData.slot);
					}
				} else {
					log.warn("stopFailed: task that is not registered with CommandTaskController: " + task);
				}
			}
			public int numPasses() {
				return 1;
			}
			public void setupPhase(int pass) {
				task.setupDone(null, new RuntimeException(message, task.getFailure()), CommandTask.SERVER_TRANSACTION_STATUS_UNKNOWN);
			}
			public void executePhase(int pass) {
				task.executeDone();
			}
			public void cleanupPhase(int pass) {
				task.cleanupDone();
			}
		};
	}

	/**
	 * Each item this controller handles is set to null in the caller's array, so it is not
	 * processed twice. Items for unknown slots, or of other types, are left in place.
	 */
	public SessionImpl.Action processConversationBundle(Connection.ConversationItem[] conversationBundle) {
		log.debugCall("processConversationBundle", "..");
		ArrayList<Object[]> finishingTasks = null;
		for(int i = 0; i < conversationBundle.length; ++i) {
			if(conversationBundle[i] == null) {
				// skip
			} else if(conversationBundle[i] instanceof Connection.CommandResponse) {
				Connection.CommandResponse response = (Connection.CommandResponse)conversationBundle[i];
				CommandTask task = _executingBySlot.remove(response.getSlot());
				if(task != null) {
					// The item is consumed only when its slot matched an executing task.
					conversationBundle[i] = null;
					task.getCommand().appendSplitTime("receivedResponse", System.currentTimeMillis());
					if(finishingTasks == null) finishingTasks = new ArrayList<Object[]>();
					finishingTasks.add(new Object[] {task, response.getReturnValue(), response.getFailure()});
					if(_executingTreeNode != null)
						removeTaskTreeNode(_executingTreeNode, response.getSlot());
				}
			} else if(conversationBundle[i] instanceof Connection.MultiCommandAcknowledgement) {
				// An acknowledgement finishes each matched slot with no value and no failure, so
				// the setup phase marks it committed. The item is consumed even if no slot
				// matched.
				if(finishingTasks == null) finishingTasks = new ArrayList<Object[]>();
				for(int slot : ((Connection.MultiCommandAcknowledgement)conversationBundle[i]).getSlotArray()) {
					CommandTask task = _executingBySlot.remove(slot);
					if(task != null) {
						finishingTasks.add(new Object[] {task, null, null});
						if(_executingTreeNode != null)
							removeTaskTreeNode(_executingTreeNode, slot);
					}
				}
				conversationBundle[i] = null;
			} else if(conversationBundle[i] instanceof Connection.ConversationEnd) {
				Connection.ConversationEnd end = (Connection.ConversationEnd)conversationBundle[i];
				CommandTask task = _executingBySlot.remove(end.getSlot());
				if(task != null) {
					conversationBundle[i] = null;
					task.getCommand().appendSplitTime("receivedTaskEnd", System.currentTimeMillis());
					if(finishingTasks == null) finishingTasks = new ArrayList<Object[]>();
					finishingTasks.add(new Object[] {task, null, end.getCause()});
					if(_executingTreeNode != null)
						removeTaskTreeNode(_executingTreeNode, end.getSlot());
				}
			} else {
				// not processed by CommandTaskController
			}
		}
		// Null means no task finished in this bundle.
		if(finishingTasks == null) {
			return null;
		} else {
			final ArrayList<Object[]> finalClosures = finishingTasks;
			return new SessionImpl.Action() {
				public int numPasses() {
					return 1;
				}
				// Each entry is {task, returnValue, failure}. For example {task, 42, null}
				// finishes committed with 42, while a non-null failure means rolled back.
				public void setupPhase(int pass) {
					for(Object[] finalClosure : finalClosures) {
						((CommandTask)finalClosure[0]).setupDone(finalClosure[1], (Throwable)finalClosure[2], finalClosure[2] == null ? CommandTask.SERVER_TRANSACTION_COMMITTED : CommandTask.SERVER_TRANSACTION_ROLLEDBACK);
					}
				}
				public void executePhase(int pass) {
					for(Object[] finalClosure : finalClosures) {
						((CommandTask)finalClosure[0]).executeDone();
					}
				}
				public void cleanupPhase(int pass) {
					for(Object[] finalClosure : finalClosures) {
						((CommandTask)finalClosure[0]).cleanupDone();
					}
				}
			};
		}
	}
	
	// *******************************************
	// Debugging
	// *******************************************

	private DefaultTreeModel _debuggingTreeModel = null;
	/**
	 * The root node and its three category children; each is null until createDebuggingTreeNode
	 * runs, and again after destroyDebuggingTreeNode.
	 */
	private MutableTreeNode _debuggingTreeNode = null;
	private MutableTreeNode _pendingConnectTreeNode = null;
	private MutableTreeNode _pendingAuthTreeNode = null;
	private MutableTreeNode _executingTreeNode = null;
	
	private String getPendingConnectTitle() {
		return "pending connection (" + _pendingConnect.size() + ")";
	}
	
	private String getPendingAuthTitle() {
		return "pending authentication (" + _pendingAuth.size() + ")";
	}
	
	/**
	 * Example: three in-flight tasks give "executing (3)".
	 */
	private String getExecutingTitle() {
		return "executing (" + _executingBySlot.size() + ")";
	}

	/**
	 * The node is replaced rather than edited: the old one is removed, a new one lists each task
	 * in list order, and it goes back in at fixed index 0. Pending-auth uses index 1 and executing
	 * uses index 2. Removing first keeps the other two at their indexes, so each insert index
	 * stays valid.
	 */
	void reconstructPendingConnectTreeNode() {
		if(_debuggingTreeModel == null) return;
		if(_pendingConnectTreeNode != null)
			_debuggingTreeModel.removeNodeFromParent(_pendingConnectTreeNode);
		_pendingConnectTreeNode = new DefaultMutableTreeNode(getPendingConnectTitle());
		for(CommandTask task : _pendingConnect) {
			DefaultMutableTreeNode tn = new DefaultMutableTreeNode(task);
			_pendingConnectTreeNode.insert(tn, _pendingConnectTreeNode.getChildCount());
		}
		_debuggingTreeModel.insertNodeInto(_pendingConnectTreeNode, _debuggingTreeNode, 0);
	}

	void reconstructPendingAuthTreeNode() {
		if(_debuggingTreeModel == null) return;
		if(_pendingAuthTreeNode != null)
			_debuggingTreeModel.removeNodeFromParent(_pendingAuthTreeNode);
		_pendingAuthTreeNode = new DefaultMutableTreeNode(getPendingAuthTitle());
		for(CommandTask task : _pendingAuth) {
			DefaultMutableTreeNode tn = new DefaultMutableTreeNode(task);
			_pendingAuthTreeNode.insert(tn, _pendingAuthTreeNode.getChildCount());
		}
		_debuggingTreeModel.insertNodeInto(_pendingAuthTreeNode, _debuggingTreeNode, 1);
	}
	
	void reconstructExecutingTreeNode() {
		if(_debuggingTreeModel == null) return;
		if(_executingTreeNode != null)
			_debuggingTreeModel.removeNodeFromParent(_executingTreeNode);
		_executingTreeNode = new DefaultMutableTreeNode(getExecutingTitle());
		for(CommandTask task : _executingBySlot.values()) {
			DefaultMutableTreeNode tn = new DefaultMutableTreeNode(task);
			_executingTreeNode.insert(tn, _executingTreeNode.getChildCount());
		}
		_debuggingTreeModel.insertNodeInto(_executingTreeNode, _debuggingTreeNode, 2);
	}
	
	/**
	 * Scans the children linearly for the first task with this slot and removes only that one. It
	 * does nothing when no model is attached or no child matches.
	 */
	void removeTaskTreeNode(TreeNode parent, int slot) {
		if(_debuggingTreeModel == null) return;
		for(int i = 0, nc = parent.getChildCount(); i < nc; ++i) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)parent.getChildAt(i);
			if(getSlot((CommandTask)tn.getUserObject()) == slot) {
				_debuggingTreeModel.removeNodeFromParent(tn);
				return;
			}
		}
	}

	/**
	 * The root reports itself as a non-leaf even with no children. Children are built in index
	 * order 0, 1, 2, which the fixed insert indexes of the rebuild methods depend on.
	 */
	public MutableTreeNode createDebuggingTreeNode(DefaultTreeModel debuggingTreeModel) {
		log.debugCall("createDebuggingTreeNode", "..");
		_debuggingTreeModel = debuggingTreeModel;
		_debuggingTreeNode = new DefaultMutableTreeNode("CommandTasks") {
			public boolean isLeaf() {
				return false;
			}
		};
		reconstructPendingConnectTreeNode();
		reconstructPendingAuthTreeNode();
		reconstructExecutingTreeNode();
		return _debuggingTreeNode;
	}
	
	/**
	 * With the model set to null, every rebuild and remove method returns at once.
	 */
	public void destroyDebuggingTreeNode() {
		log.debugCall("destroyDebuggingTreeNode");
		_debuggingTreeModel = null;
		_debuggingTreeNode = null;
		_pendingConnectTreeNode = null;
		_pendingAuthTreeNode = null;
		_executingTreeNode = null;
	}
	
	/**
	 * Output order is executing, bundled, pending auth, then pending connect, joined with ", "
	 * into whatever b already holds.
	 */
	public StringBuilder appendPendingTasks(StringBuilder b) {
		appendTasks(b, _executingBySlot.values());
		_taskBundler.appendTasks(b);
		appendTasks(b, _pendingAuth);
		appendTasks(b, _pendingConnect);
		return b;
	}
	
	private StringBuilder appendTasks(StringBuilder b, Collection<CommandTask> tasks) {
		for(CommandTask task : tasks) {
			if(b.length() != 0) b.append(", ");
			b.append(task.toShortString());
		}
		return b;
	}

	/**
	 * Returns 0 for a task that has not been scheduled yet.
	 */
	public static int getSlot(CommandTask task) {
		return task.getSessionData() == null ? 0 : ((SessionData)task.getSessionData()).slot;
	}
	
	/**
	 * Per-task bookkeeping attached in scheduleExecute and read back through getSessionData by the
	 * actions.
	 */
	private static class SessionData {
		
		/**
		 * Gives each task scheduled off the session thread a new runnableID, so canBundle never
		 * groups such tasks together.
		 */
		private static final AtomicInteger uniqueIDRef = new AtomicInteger(1);

		boolean executedOnSessionThread;
		int runnableID;
		int slot;
		long expiration;
		int executionTimeout;
		/**
		 * Set by enqueue when the task had expired or was canceling before it could be sent; the
		 * phases then finish it rolled back.
		 */
		Throwable causeForStopBeforeExecute;
		
		SessionData(SessionImpl session, long now, int executionTimeout) {
			executedOnSessionThread = session.getThreadModel().isInThreadModel();
			if(executedOnSessionThread)
				runnableID = ((AbstractThreadModel)session.getThreadModel()).getCurrentRunnableID();
			else
				runnableID = uniqueIDRef.getAndIncrement();
			slot = session.getSlotNumber();
			this.executionTimeout = executionTimeout;
			this.expiration = now + executionTimeout;
		}
		
	}
	
	/**
	 * Collects scheduled tasks and dispatches them as a batch when the session runs it through
	 * invokeLater.
	 */
	private class TaskBundler implements Runnable {
		
		private ArrayList<CommandTask> _tasks = new ArrayList<CommandTask>();

		TaskBundler() {
		}
		
		/**
		 * Only the task that makes the list non-empty schedules a run, so each batch has one
		 * pending run. run empties the list, which lets the next add schedule again.
		 */
		public synchronized void add(CommandTask task) {
			_tasks.add(task);
			if(_tasks.size() == 1) _session.invokeLater(this);
		}
		
		public synchronized boolean isEmpty() {
			return _tasks.isEmpty();
		}
		
		public synchronized StringBuilder appendTasks(StringBuilder b) {
			for(CommandTask task : _tasks) {
				if(b.length() != 0) b.append(", ");
				b.append(task.toShortString());
			}
			return b;
		}

		/**
		 * The batch is taken under the lock and dispatched outside it. A one-task batch gets its
		 * action built inside the lock, because that call copies _tasks before the clear.
		 */
		public void run() {
			CommandTask[] taskArray = null;
			SessionImpl.Action singleTaskAction = null;
			int ntasks;
			synchronized(this) {
				ntasks = _tasks.size();
				if(ntasks == 1) {
					singleTaskAction = createMultipleTaskAction(_tasks);
				} else {
					taskArray = _tasks.toArray(new CommandTask[ntasks]);
				}
				_tasks.clear();
			}
			if(singleTaskAction != null) {
				_session.runAction(singleTaskAction);
			} else {
				// Consecutive compatible tasks form a group, and an incompatible task flushes it.
				// For example, A and B from one runnable followed by C from another give {A,B} and
				// then {C}. The done check applies only to batches of two or more.
				ArrayList<CommandTask> dispatchTasks = new ArrayList<CommandTask>(ntasks);
				for(CommandTask task : taskArray) {
					// Tasks already in STATE_DONE by the time the batch runs are dropped rather than
					// sent.
					if(task.getState() == ClientTask.STATE_DONE) continue;
					if(canBundle(dispatchTasks, task)) {
						dispatchTasks.add(task);
					} else {
						_session.runAction(createMultipleTaskAction(dispatchTasks));
						// Clearing is allowed here because createMultipleTaskAction has already
						// copied the group.
						dispatchTasks.clear();
						dispatchTasks.add(task);
					}
				}
				if(!dispatchTasks.isEmpty())
					_session.runAction(createMultipleTaskAction(dispatchTasks));
			}
		}
		
	}
	
}
