/*
 * Holds the trading events accumulated for one session and filter, and notifies listeners when
 * events arrive, change or expire. The static factories cache one model per session and filter in
 * a shared holder, except newInstance, which builds a model that is never cached. Subclasses
 * supply the events and subscriptions, and call the protected handle and fire methods to notify
 * listeners. Each fire method reads the listener array under the object's lock, then calls the
 * listeners outside it, last-added first. A failing listener is handled or logged and does not
 * stop the others. Whether the model may be garbage collected follows from whether any listeners
 * remain.
 */
package com.tallero.util;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.ParticipantInfo;
import com.tallero.edge.EdgePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.order.OrderPK;
import com.tallero.sess.SessionRecord;
import com.tallero.sess.SessionRecordDelta;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserDelta;
import com.tallero.user.UserPK;
import com.tallero.util.event.TradeModelEvent;
import com.tallero.util.event.TradeModelEventListener;
import com.tallero.util.event.TradeModelImpl;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.util.List;
import java.util.SortedSet;

/**
 * An interface to represent trading activity that has accumulated.
 * At its heart, this is a list of TradeModelEvents.
 */
public abstract class TradeModel extends AbstractWeakSingleton<TradeModel.SessionAndFilter, TradeModel>
{
	/**
	 * Shared by all instances, so log output from every model goes to one context named for this
	 * class.
	 */
	protected static final LoggingContext staticLog = LoggingContext.Factory.create(TradeModel.class);

	/**
	 * Inactive entry lifetimes, in milliseconds.
	 */
	public static final long MIN_INACTIVE_ENTRY_LIFETIME = 2 * 60 * 1000;
	/**
	 * Ten minutes, 600000 ms, used by getInstance(Session); the minimum above is two minutes,
	 * 120000 ms.
	 */
	public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 10 * 60 * 1000;

    public static final String EVENT_BUFFER_MILLIS_PROPERTY = "tallero.event.buffer.millis";


    /**
     * Failure listeners are called by fireFailure with the Throwable a subclass reports.
     */
    public interface FailureListener
    {
		/**
		 * This method is invoked as a result of a failure in the trade model.
		 */
		public void failureChanged(Throwable h);
    }

    /**
     * Cache key for shared models: two keys match only when they hold the same Session object and
     * equal filters.
     */
    protected static class SessionAndFilter
	{
		final Session session;
		final TradeQueryModel filter;

		/**
		 * The filter is stored as given, so callers must pass a filter that will not change while
		 * it is a key.
		 */
		SessionAndFilter(Session session, TradeQueryModel filter)
		{
			this.session = session;
			this.filter = filter;
		}

		public boolean equals(Object o)
		{
			// Casts without a type check, so it assumes it is only compared with other
			// SessionAndFilter keys.
			SessionAndFilter oo = (SessionAndFilter) o;
			return session == oo.session && filter.equals(oo.filter);
		}

		public int hashCode()
		{
			// XOR of both hashes, consistent with equals because equal keys share the session and
			// have equal filters.
			return session.hashCode() ^ filter.hashCode();
		}

    }


	// Caches one TradeModel per session and filter.
	private static final InstanceHolder<SessionAndFilter,TradeModel> singletonHolder = new InstanceHolder<SessionAndFilter, TradeModel>() {
		// Passes the key and this holder so the new model is tied to the cache entry; newInstance
		// instead passes null for both.
		protected TradeModel newInstance(SessionAndFilter key, InstanceHolder<SessionAndFilter, TradeModel> holder) {
			return new TradeModelImpl(key, this, key.session, key.filter);
		}
	};

	/**
     * @param instance This object is cloned, so later changes by the caller have no effect.
	 */
	public static TradeModel getSharedInstance(Session session, TradeQueryModel instance)
	{
		// A nonzero starting sequence number is rejected for shared models, so a cached model
		// always uses a zero starting sequence number.
		if (instance.getStartingSequenceNumber() != 0)
			throw new IllegalArgumentException("TradeQueryModel.startingSequenceNumber cannot be used in sharedInstance");
		// The clone becomes part of the key, whose hash and equality come from the filter, so
		// later edits by the caller cannot disturb the cached entry.
		TradeQueryModel clone = instance.clone();
		return singletonHolder.getInstance(new SessionAndFilter(session, clone));
	}

	public static TradeModel getInstance(Session session, long inactiveEntryLifetime)
	{
		// Builds a fresh filter from the lifetime alone; calls with the same session and an equal
		// resulting filter return the same cached model.
		TradeQueryModel filter = new TradeQueryModel(null, inactiveEntryLifetime);

		// Narrows the filter to the session's principals before the lookup, so the perspective is
		// part of the cache key.
		filter.applyPerspectiveFor(session.getPrincipals());

		return singletonHolder.getInstance(new SessionAndFilter(session, filter));
	}

	public static TradeModel getInstance(Session session)
	{
		return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
	}

	public static TradeModel getInstance()
	{
		// Uses the session from Session.getInstance() and the ten-minute default lifetime.
		return getInstance(Session.getInstance());
	}

	/**
	 * @param instance This object will be used directly, and must not be subsequently updated by the caller.
	 */
	public static TradeModel newInstance(Session session, TradeQueryModel instance)
	{
		// Null key and holder bypass the cache, so every call returns a separate model.
		return new TradeModelImpl(null, null, session, instance);
	}

	/**
	 * Starts empty rather than null so that length checks and the fire loops need no null test.
	 */
	private TradeModelEventListener[] _listeners = new TradeModelEventListener[] {};
	private FailureListener[] _failListeners = new FailureListener[] {};


	/**
	 * The allowsGC flag is handed to the superclass; listener changes later reset it through
	 * setAllowsGC.
	 */
	protected TradeModel(SessionAndFilter key, AbstractWeakSingleton.InstanceHolder<SessionAndFilter, TradeModel> inHolder, boolean allowsGC)
	{

        super(key, inHolder, allowsGC);
    }

	public void disconnect()
	{
		super.disconnect();
	}

	public abstract Session getSession();

	public abstract TradeQueryModel getFilter();

	/**
	 * Obtain the inactive entry lifetime for this TradeModel.
	 */
	public abstract long getInactiveEntryLifetime();

	/**
	 * Reduce the inactive entry lifetime for this TradeModel.
	 *
	 * @param newInactiveEntryLifetime the new lifetime, in milliseconds.
	 */
	public abstract void reduceInactiveEntryLifetime(long newInactiveEntryLifetime);

	/**
	 * While this is true, the add, update and expire handlers return without notifying anyone.
	 */
	public abstract boolean isStarting();

	public abstract NodePKSet getNodes();

	/**
	 * Returns the one node only when the node set has exactly one member: a null set, an empty set
	 * and a set of two nodes each throw, with different messages.
	 */
	public NodePK getNode()
	{
		if (getNodes() == null)
			throw new RuntimeException("getNode is undefined if there is no constraint on the nodes viewing by this TradeModel");
		else if (getNodes().size() == 1)
			return getNodes().first();
		else if (getNodes().isEmpty())
				throw new RuntimeException("unexpected: getNodes() is empty");
		else
			throw new RuntimeException("getNode is undefined if there is more than one possible node, use getNodes instead");
	}

	public abstract RoomSubscription getRoomSubscription();

	public abstract NetworkSubscription getNetworkSubscription();

	public abstract FeeSubscription getFeeSubscription();

	public abstract TableSubscription<UserPK, User, UserDelta> getActiveUserSubscription();

	public abstract TableSubscription<SessionRecordPK,SessionRecord,SessionRecordDelta> getSessionRecordSubscription();

	public abstract TradingCalendar getTradingCalendar();

	/**
     * Get the counterparty for a specific edge.
     */
    public Counterparty getCounterpartyOf(EdgePK edgePK) {
    	// Passes no node but the model's node set, while the two-argument form passes a node and
    	// no set.
    	return getNetworkSubscription().getCounterpartyOf(edgePK, null, getNodes());
    }

    /**
     * Get the counterparty for a specific edge from the node's perspective
     */
    public Counterparty getCounterpartyOf(EdgePK edgePK, NodePK nodePK) {
    	return getNetworkSubscription().getCounterpartyOf(edgePK, nodePK, null);
    }

    /**
     * Get the counterparty name for a specific edge.
     */
    public String getCounterpartyName(EdgePK edgePK) {
    	// Same argument pattern as getCounterpartyOf: no node plus the model's node set.
    	return getNetworkSubscription().getCounterpartyName(edgePK, null, getNodes());
    }

    /**
     * Get the counterparty name for a specific edge from the node's perspective
     */
    public String getCounterpartyName(EdgePK edgePK, NodePK nodePK) {
    	// Uses the given node's perspective and passes no node set.
    	return getNetworkSubscription().getCounterpartyName(edgePK, nodePK, null);
    }

	public abstract SortedSet<TradeModelEvent> getEvents();

	public abstract TradeModelEvent getEvent(PrimaryKey eventPK, NodePK hostPK);

	public abstract List<TradeModelEvent> getEventsForOrder(OrderPK orderPK);

	public abstract List<TradeModelEvent> getEvents(PrimaryKey eventPK);

	public abstract CurrencyPair getCurrencyPairValue(CurrencyPairPK oldPk);

	public abstract CurrencyPair getDirectionalCurrencyPairValue(Currency lhsCurrency, Currency rhsCurrency);

	public abstract CurrencyPair getCurrencyPairValue(Currency lhsCurrency, Currency rhsCurrency);

	public abstract boolean isCurrencyPairOrderingPreferred(Currency lhsCurrency, Currency rhsCurrency);

	public abstract String getParticipantInfoString(ParticipantInfo info);

	/**
	 * Add a listener with default buffer milliseconds
	 */
	public abstract void addTradeModelEventListener(TradeModelEventListener listener);

	public abstract void addTradeModelEventListener(TradeModelEventListener listener, int bufferMillis);

    /**
     * Adds a listener that is notified directly, without buffering, and keeps this
     * TradeModel from being garbage collected.
	 */
	public synchronized void addUnbufferedTradeModelEventListener(TradeModelEventListener listener)
	{
		staticLog.debugCall("addTradeModelEventListener", listener);
		_listeners = (TradeModelEventListener[]) ArrayUtil.add(_listeners, listener);

		// Any listener present blocks collection, so this sets the flag to false directly instead
		// of recomputing it.
		setAllowsGC(false);
	}

	public synchronized void removeTradeModelEventListener(TradeModelEventListener listener)
	{
		staticLog.debugCall("removeTradeModelEventListener", listener);
		// Removal can leave no listeners, so the flag is recomputed and collection may become
		// allowed again.
		_listeners = (TradeModelEventListener[]) ArrayUtil.remove(_listeners, listener);

		recomputeAllowsGC();
	}

	protected synchronized TradeModelEventListener [] getTradeModelEventListeners()
	{
		return _listeners;
	}

	public synchronized void addFailureListener(FailureListener listener)
	{
		staticLog.debugCall("addFailureListener", listener);
		_failListeners = (FailureListener[]) ArrayUtil.add(_failListeners, listener);

		// After an add, the recomputation always yields false, since the failure array is now
		// non-empty.
		recomputeAllowsGC();
	}

	public synchronized void removeFailureListener(FailureListener listener)
	{
		staticLog.debugCall("removeFailureListener", listener);
		_failListeners = (FailureListener[]) ArrayUtil.remove(_failListeners, listener);

		recomputeAllowsGC();
	}

	public synchronized void addPerishableListener(Perishable.Listener listener)
	{
		super.addPerishableListener(listener);
		// Same rule as for event listeners: a perishable listener keeps the model alive.
		setAllowsGC(false);
	}

	public synchronized void removePerishableListener(Perishable.Listener listener)
	{
		super.removePerishableListener(listener);
		recomputeAllowsGC();
	}

	/**
	 * GC is allowed only if there are no TradeModelEventListeners, no FailureListeners, and
	 * no Perishable.Listeners.
	 */
	private synchronized void recomputeAllowsGC()
	{
		// Example: one trade listener and no others gives false; removing it leaves all three
		// empty and gives true.
		setAllowsGC(_listeners.length == 0 && _failListeners.length == 0 && getPerishableListeners().isEmpty());
	}


	/**
	 * Not gated by isStarting, so a subclass can call it to hand listeners the full event set once
	 * they are ready.
	 */
	protected void fireTradeModelInitialFresh()
	{
		staticLog.debugCall("fireTradeModelInitialFresh");
		TradeModelEventListener[] ll;
		synchronized(this) {
			ll = _listeners;
		}

		// Loops from the end, so the most recently added listener hears first.
		for (int ii = ll.length - 1; ii >= 0; ii--)
		{
			try
			{
				// getEvents() is evaluated again for each listener rather than once before the
				// loop.
				ll[ii].tradeModelInitialFresh(this, getEvents());
			}
			catch (RuntimeException e)
			{
				// Catching per listener keeps one failing listener from stopping the rest.
				ExceptionUtil.handleExceptionOrLog(e, staticLog);
			}
		}
	}

	protected void handleTradeModelEventAdded(TradeModelEvent tme)
	{
		staticLog.debugCall("handleTradeModelEventAdded", tme);

		// Suppressed during startup; listeners instead receive the whole set through
		// fireTradeModelInitialFresh.
		if (isStarting())
			return;

		TradeModelEventListener[] ll;
		synchronized(this) {	ll = _listeners; }
		for (int ii = ll.length - 1; ii >= 0; ii--)
		{
			try
			{
				ll[ii].tradeModelEventAdded(this, tme);
			}
			catch (RuntimeException e)
			{
				ExceptionUtil.handleExceptionOrLog(e, staticLog);
			}
		}
	}


	protected void handleTradeModelEventUpdated(TradeModelEvent tme)
	{
		staticLog.debugCall("handleTradeModelEventUpdated", tme);

		// Same startup suppression and notification order as the add handler.
		if (isStarting())
			return;

		TradeModelEventListener[] ll;
		synchronized(this) {	ll = _listeners; }
		for (int ii = ll.length - 1; ii >= 0; ii--)
		{
			try
			{
				ll[ii].tradeModelEventUpdated(this, tme);
			}
			catch (RuntimeException e)
			{
				ExceptionUtil.handleExceptionOrLog(e, staticLog);
			}
		}
	}

	protected void handleTradeModelEventExpired(TradeModelEvent tme)
	{
		staticLog.debugCall("handleTradeModelEventExpired", tme);
		// Expiry notices are also suppressed while the model is starting.
		if (isStarting())
			return;

		TradeModelEventListener[] ll;
		synchronized(this) {	ll = _listeners; }
		for (int ii = ll.length - 1; ii >= 0; ii--)
		{
			try
			{
				ll[ii].tradeModelEventExpired(this, tme);
			}
			catch (RuntimeException e)
			{
				ExceptionUtil.handleExceptionOrLog(e, staticLog);
			}
		}
	}

	/**
	 * Not gated by isStarting, so failures reach listeners even during startup.
	 */
	protected void fireFailure(Throwable e)
	{
		FailureListener[] ll;
		// Reads the array reference under the lock; listeners are then called outside it, so a
		// listener may add or remove listeners without holding this lock.
		synchronized(this) { ll = _failListeners; }

		for (int ii = ll.length - 1; ii >= 0; ii--)
		{
			try
			{
				ll[ii].failureChanged(e);
			}
			catch (RuntimeException e1)
			{
				ExceptionUtil.handleExceptionOrLog(e1, staticLog);
			}
		}
	}

}
