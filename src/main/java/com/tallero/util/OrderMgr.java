/*
 * Tracks the orders of a session in memory as Entry objects and sends the commands that create,
 * replace, modify, put on hold and cancel them. Each create, replace, modify and on-hold command
 * goes through wrapWithFreezeOrdersCmd, which puts it behind a freeze of the orders still being
 * canceled for the same symbol or room, taken from _predecessorsBySymbolOrRoom. Cancellation marks
 * entries as canceling and records them in _cancelingEntries. scheduleFollowupFreeze then sends
 * FreezeOrdersCmd batches, with growing delays, while requests remain. newEntryInstance links OCO
 * peers and uses _replacedEntryByCmd to tie a new entry to the entries its replacement command
 * replaces. The shared sets are guarded by the manager's monitor, and cancel calls made off the
 * session thread are re-posted to it.
 */
package com.tallero.util;

import com.tallero.deal.DealPKSet;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.oco.OcoDelta;
import com.tallero.oco.OcoPair;
import com.tallero.oco.OcoPairImpl;
import com.tallero.oco.cmds.CreateOcoOrdersCmd;
import com.tallero.oco.cmds.OcoOrderReplacementResponse;
import com.tallero.oco.cmds.ReplaceOcoOrderCmd;
import com.tallero.order.FIXOrderProperties;
import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderImpl;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.order.OrderQuery;
import com.tallero.order.cmds.AbstractOrderReplacementCmd;
import com.tallero.order.cmds.CoalesceOrderCmd;
import com.tallero.order.cmds.CreateOrderCmd;
import com.tallero.order.cmds.FreezeOrdersCmd;
import com.tallero.order.cmds.ModifyOrderCmd;
import com.tallero.order.cmds.OrderOnHoldCmd;
import com.tallero.order.cmds.OrderReplacementResponse;
import com.tallero.order.cmds.ReduceOrderCmd;
import com.tallero.order.cmds.ReplaceOrderCmd;
import com.tallero.order.cmds.RepriceOrderCmd;
import com.tallero.room.RoomPK;
import com.tallero.security.UserPrincipal;
import com.tallero.user.UserPK;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Command;
import com.sydatro.client.CommandTask;
import com.sydatro.client.CommandUsageException;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.log.PlannedObsolescence;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMEncoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * Keeps an in-memory list of orders and issues the commands that create, replace, modify and cancel them.
 * Orders being canceled are tracked as predecessors per symbol or room; new commands for the same
 * symbol or room are wrapped in a {@link FreezeOrdersCmd} that freezes those predecessors first.
 * Cancellations are followed up by freeze commands until the canceled orders are gone.
 */
public class OrderMgr extends AbstractMgr<OrderPK,Order, OrderDelta, OrderMgr.Entry> {
  /**
   * Sentinel for the expirationTime parameters. When repriceOrder, reduceOrder or replaceOrder
   * receive -1, they leave the expiration out of the delta they build, so the delta does not set
   * an expiration time.
   */
  public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1L;
  /**
   * Sentinel for replaceOrder's routingGroupMask. A value of 0 leaves the mask out of the delta,
   * so a mask of 0 cannot be requested through that overload.
   */
  public static final int REUSE_ORIGINAL_ROUTING_GROUP_MASK = 0;
  public static final int REUSE_ORIGINAL_ROUTING_GROUP = 0;
  /**
   * Default inactive entry lifetime in milliseconds; 300000 ms is five minutes.
   */
  public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 300000L;

  /**
   * Creates one OrderMgr per MgrInstanceKey. newInstance hands the holder itself to the
   * constructor, so each instance made here knows the holder that retains it.
   */
  private static final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<OrderPK,Order,OrderDelta,Entry>> singletonHolder
    = new AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<OrderPK,Order,OrderDelta,Entry>>() {
    protected OrderMgr newInstance(final AbstractMgr.MgrInstanceKey mgrInstanceKey, final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<OrderPK,Order,OrderDelta,Entry>> instanceHolder) {
      return new OrderMgr(mgrInstanceKey, this);
    }
  };

  /**
   * Get an instance. Only one instance of this class may exist for a given MgrInstanceKey.
   * The instances are retained by weak references.
   *
   * @param session a non-null Session.
   * @param expiredEntryLifetime the number of milliseconds an inactive entry is kept.
   *
   * @return the instance.
   */
  public static OrderMgr getInstance(final Session session, final long expiredEntryLifetime) {
    return (OrderMgr) singletonHolder.getInstance(new AbstractMgr.MgrInstanceKey(session, expiredEntryLifetime));
  }

  /**
   * Get an instance. Only one instance of this class may exist for a given MgrInstanceKey.
   * The instances are retained by weak references. This method uses the default
   * inactive entry lifetime {@link #DEFAULT_INACTIVE_ENTRY_LIFETIME}.
   *
   * @param session a non-null Session.
   * @return the instance.
   */
  public static OrderMgr getInstance(final Session session) {
    return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
  }

  /**
   * Get an instance for the session singleton returned by {@link Session#getInstance()},
   * using the default inactive entry lifetime {@link #DEFAULT_INACTIVE_ENTRY_LIFETIME}.
   */
  public static OrderMgr getInstance() {
    return getInstance(Session.getInstance());
  }

  /**
   * An order tracked by an OrderMgr, together with its cancellation, replacement and OCO state.
   */
  public static class Entry extends AbstractMgr.AbstractEntry<Order> {
    /**
     * True when the order had no PK when the entry was built, or when its session is one of the
     * manager's session records. It is fixed for the life of the entry and carried over by copies.
     */
    private final boolean _fromOurSession;
    /**
     * Set once a cancellation or replacement of this entry was requested. It is read and written
     * under the entry's monitor, and cancelAllEntries uses it to skip entries that are already
     * canceling.
     */
    private boolean _canceling;
    /**
     * The entry that replaces this one. setReplacementEntry allows it to be set only once.
     */
    private Entry _replacementEntry;
    /**
     * Weak references to the entries this one replaced, so holding a replacement entry does not
     * keep the replaced entries alive.
     */
    private Collection<WeakReference<Entry>> _replacedEntryRefs;
    /**
     * Shared link to the OCO peer. Both members of a pair point to the same OcoEntryImpl; the
     * field is null for plain orders.
     */
    private OcoEntryImpl _ocoEntry = null;
    /**
     * Timing logs. _splitTimesIn comes from the command whose expected value created the entry,
     * and _splitTimesOut from the latest command issued to change or freeze it.
     */
    SplitTimeLog _splitTimesIn, _splitTimesOut;
    /**
     * Static counter shared by all entries of every manager. It is incremented under the
     * OrderMgr.class lock, so concurrent constructors never hand out the same ID.
     */
    private static int NEXTID = 1;
    private final int uniqueEntryID;

    /**
     * Takes the next ID from the shared counter; the fromOurSession flag is worked out by
     * newEntryInstance before this constructor runs.
     */
    public Entry(final AbstractMgr<OrderPK, Order, OrderDelta, Entry> mgr, final boolean explicit, final int state, final Order value, final long entryAdjustedCreationTime, final long entryFinishedTime, final CommandTask commandTask, final boolean fromOurSession) {
      super(mgr, explicit, state, value, entryAdjustedCreationTime, entryFinishedTime, commandTask);
      this._fromOurSession = fromOurSession;
      synchronized (OrderMgr.class) {
        this.uniqueEntryID = NEXTID++;
      }
    }

    /**
     * Copy the entry; the order value is cloned, the other references are shared.
     */
    private Entry(final Entry other) {
      // The value goes through clone(), while the explicit flag, state, times and executing
      // command task are passed on as they are.
      super(other._mgr, other.isExplicit(), other.getState(), other.getValue().clone(), other.getEntryAdjustedCreationTime(), other.getEntryFinishedTime(), other.getExecutingCommandTask());
      this._fromOurSession = other._fromOurSession;
      this.uniqueEntryID = other.uniqueEntryID;
      this._canceling = other._canceling;
      this._replacementEntry = other._replacementEntry;
      // The copy shares the original's list of weak references; the list itself is not copied.
      this._replacedEntryRefs = other._replacedEntryRefs;
      // A new OcoEntryImpl is built from the original's limit and stop entries, so it refers to
      // those original entries rather than to this copy.
      this._ocoEntry = other._ocoEntry == null ? null : new OcoEntryImpl(other._ocoEntry.getLimitEntry(), other._ocoEntry.getStopEntry());
    }

    /**
     * A unique "ID" of the entry. Different entries for the same PK have different IDs;
     * copies made by {@link #deepCopy} keep the ID. Equality and hash code are based on this ID.
     */
    public int getUniqueEntryID() {
      return this.uniqueEntryID;
    }

    /**
     * Hash and equality use only the unique ID. A deepCopy therefore counts as the same element as
     * its original in the manager's sets, while two separate entries for the same PK stay
     * distinct.
     */
    public int hashCode() {
      return this.uniqueEntryID;
    }

    public boolean equals(final Object obj) {
      return obj != null && obj instanceof Entry && ((Entry) obj).uniqueEntryID == this.uniqueEntryID;
    }

    /**
     * Create a copy of this Entry.
     */
    public Entry deepCopy() {
      return new Entry(this);
    }

    public OrderMgr getOrderMgr() {
      return (OrderMgr) this._mgr;
    }

    /**
     * Whether the order has no PK yet or was created by one of the sessions of the manager.
     */
    public boolean isFromOurSession() {
      return this._fromOurSession;
    }

    // convenience methods
    public void cancel() {
      // Delegates to the owning manager, which re-posts the work to the session thread when called
      // from another thread.
      getOrderMgr().cancel(this);
    }
    
    public Entry modify(final OrderDelta orderDelta) {
      // Goes through modifyOrder; the returned entry is the replacement entry that modifyOrder
      // creates.
      return getOrderMgr().modifyOrder(this, orderDelta);
    }
    
    public Entry modifyOco(final OcoDelta orderDelta) {
      // Returns only the first element, which is the limit member of the replacement pair, even
      // when this entry is the stop order.
      return getOrderMgr().modifyOco(this, orderDelta)[0];
    }
    
    public synchronized boolean isCanceling() {
      return this._canceling;
    }

    synchronized void setCanceling(final boolean canceling) {
      this._canceling = canceling;
    }

    public synchronized Entry getReplacementEntry() {
      return this._replacementEntry;
    }

    synchronized void setReplacementEntry(final Entry other) {
      // A replacement can be set once. Setting the same entry again is accepted; any different
      // entry throws.
      if (this._replacementEntry != null && this._replacementEntry != other) {
        throw new RuntimeException("logic error");
      }
      this._replacementEntry = other;
    }

    /**
     * Get a list of replaced entries, or a null if none exist.
     * Replaced entries are weakly referenced; an entry that was garbage collected
     * appears as null in the list.
     *
     * @return the list of replaced entries.
     */
    public Collection<Entry> getReplacedEntries() {
      if (this._replacedEntryRefs == null) {
        return null;
      }
      // Each collected entry shows up as a null element, so callers must check the elements as
      // well as the returned list.
      final ArrayList<Entry> result = new ArrayList<Entry>(this._replacedEntryRefs.size());
      for (final WeakReference<Entry> replacedEntryRef : this._replacedEntryRefs) {
        result.add(replacedEntryRef.get());
      }
      // An empty reference list also yields null. Callers therefore see null both when nothing was
      // replaced and when setReplacedEntries received an empty collection.
      return result.isEmpty() ? null : result;
    }

    void setReplacedEntries(final Collection<Entry> replacedEntries) {
      // Builds a new list on each call, replacing any earlier references, in the iteration order
      // of the given collection.
      final ArrayList<WeakReference<Entry>> list = new ArrayList<WeakReference<Entry>>();
      for (final Entry replacedEntry : replacedEntries) {
        list.add(new WeakReference<Entry>(replacedEntry));
      }
      this._replacedEntryRefs = list;
    }

    /**
     * Get the PK of the order replaced by this order. If this order replaced more than one order,
     * throw a RuntimeException.
     *
     * @return the PK of the replaced order, or a null if there is no replaced entry or it was
     *         garbage collected.
     */
    public OrderPK getReplacedOrder() {
      final Collection<Entry> replacedEntries = getReplacedEntries();
      if (replacedEntries == null) {
        return null;
      } else if (replacedEntries.size() == 1) {
        final Entry replacedEntry = replacedEntries.iterator().next();
        // A collected replaced entry gives null, and so does a replaced order that has no PK yet.
        return replacedEntry == null ? null : replacedEntry.getValue().getPK();
      } else {
        throw new RuntimeException("getReplacedOrder is not defined for repriceOrder with multiple replacements");
      }
    }

    /**
     * Both OCO members receive the same OcoEntryImpl, set either by newEntryInstance or by
     * executeOcoTask.
     */
    synchronized void setOcoEntry(final OcoEntryImpl ocoEntry) {
      this._ocoEntry = ocoEntry;
    }

    /**
     * Get the OcoPair this entry belongs to.
     *
     * @return an OcoPair or null if this is not an OCO entry.
     */
    public synchronized OcoPair getOcoPair() {
      return this._ocoEntry == null ? null : this._ocoEntry.getOcoPair();
    }

    /**
     * Get the order value of the other entry of the OCO pair. If there is none, returns null.
     *
     * @return an Order or null, if none exists.
     */
    public synchronized Order getOcoCancelingOrderValue() {
      // Returns the stop entry's value when this entry is the limit entry, and the limit entry's
      // value in every other case.
      if (this._ocoEntry == null) {
        return null;
      } else if (this._ocoEntry.getLimitEntry() == this) {
        return this._ocoEntry.getStopEntry().getValue();
      } else {
        return this._ocoEntry.getLimitEntry().getValue();
      }
    }

    /**
     * Get a Canceling Entry, if one exists. The Canceling entry will be the linked limit or
     * stop order and not this, the initiating entry.
     *
     * @return an Entry or null, if none exists.
     */
    public synchronized Entry getOcoCancelingEntry() {
      // Members are compared by identity. Only the two entries stored in the OcoEntryImpl find
      // their peer; any other entry sharing it gets null.
      if (this._ocoEntry == null) {
        return null;
      } else if (this._ocoEntry.getStopEntry() == this) {
        return this._ocoEntry.getLimitEntry();
      } else if (this._ocoEntry.getLimitEntry() == this) {
        return this._ocoEntry.getStopEntry();
      } else {
        return null;
      }
    }
    public boolean isValidOCO() {
      final boolean entryActive;
      final boolean ocoActive;
      final boolean pairValid;
      
      // True only when this entry and its OCO peer are both in state 4. An entry without a peer is
      // never valid.
      entryActive = (this.getState() == 4);
      pairValid = (getOcoCancelingEntry() != null);
      ocoActive = (pairValid && getOcoCancelingEntry().getState() == 4);
      return (entryActive && pairValid && ocoActive);
    }

    /**
     * Change the on-hold state of the order.
     *
     * @param onHold true to put the order on hold, or false to remove it.
     */
    public void changeOnHoldState(final boolean onHold) {
      getOrderMgr().changeOnHoldState(this, onHold);
    }

    /**
     * Adds the entry's own flags and links to the elements written by the superclass. Replaced
     * entries that were collected are written as "GC-ed".
     */
    public synchronized void encodeToElement(final DOMEncoder encoder, final Element elt) {
      super.encodeToElement(encoder, elt);
      elt.appendChild(encoder.encodeBoolean("fromOurSession", this._fromOurSession));
      elt.appendChild(encoder.encodeBoolean("canceling", this._canceling));
      final Entry replacementEntry;
      final Collection<Entry> replacedEntries;
      // The replacement link and the replaced list are read together under the monitor, so they
      // form one consistent snapshot.
      synchronized (this) {
        replacementEntry = this._replacementEntry;
        replacedEntries = getReplacedEntries();
      }
      elt.appendChild(encoder.encodeString("replacementEntry", replacementEntry == null ? null : replacementEntry.getValue().getSummary(null, null, null)));
      String [] replacedEntryInfos = null;
      if (replacedEntries != null) {
        replacedEntryInfos = new String[replacedEntries.size()];
        int i = 0;
        for (final Entry replacedEntry : replacedEntries) {
          if (replacedEntry == null) {
            replacedEntryInfos[i++] = "GC-ed";
          } else {
            replacedEntryInfos[i++] = replacedEntry.getValue().getSummary(null, null, null);
          }
        }
      }
      // replacedEntryInfos stays null when nothing was replaced.
      elt.appendChild(encoder.encode("replacedEntries", null, replacedEntryInfos));
    }


    /**
     * Null unless execute or executeOcoTask set it for the entry built from their command's
     * expected value.
     */
    public SplitTimeLog getSplitTimesIn() {
      return this._splitTimesIn;
    }

    /**
     * Set by each method that issues a command for this entry. scheduleFollowupFreeze also sets
     * it, but only while it is still null.
     */
    public SplitTimeLog getSplitTimesOut() {
      return this._splitTimesOut;
    }

    public String toString() {
      return "OrderMgr.Entry(ID=" + getUniqueEntryID() + ", " + AbstractEntry.getStateName(getState()) + ", " + getValue().getSummary(null, null, null) + ")";
    }
  }

  /**
   * Entries being replaced, keyed by the replacement command being executed.
   */
  private final IdentityHashMap<Command, Collection<Entry>> _replacedEntryByCmd = new IdentityHashMap<Command, Collection<Entry>>();

  /**
   * Copy-on-write, so the fire methods can iterate while listeners are added or removed, even from
   * inside a callback.
   */
  private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

  /**
   * Capacity given to every SplitTimeLog this manager creates. It comes from the system property
   * tallero.order.split.time.slots and is 15 when unset; a non-numeric value makes the constructor
   * throw NumberFormatException.
   */
  private final int _splitTimeSlots;

  /**
   * True only when the property tallero.strict.predecessor.logic is exactly "true". In that mode
   * every command freezes all canceling entries, and the per-symbol and per-room map is not
   * maintained.
   */
  private final boolean _strictPredecessorLogic;

  /**
   * All Entries that are currently CANCELING.
   */
  private final Set<Entry> _cancelingEntries = new HashSet<Entry>();
  /**
   * Keys are symbol strings and RoomPKs, or any other key passed to getPredecessors. A symbol and
   * a room seen together on one entry map to the same set object, so entries added under one key
   * are found under the other. The map is unused in strict mode.
   */
  private final Map<Object,Collection<Entry>> _predecessorsBySymbolOrRoom = new HashMap<Object,Collection<Entry>>();

  /**
   * All entries whose cancellation was requested; an entry is removed when it expires.
   */
  private final Set<Entry> _userRequestedCancelEntries = new HashSet<Entry>();

  /**
   * PKs of orders to cancel for which no entry is known yet.
   */
  private final Set<OrderPK> _cancelingOrdersWithoutEntries = new HashSet<OrderPK>();

  /**
   * Time of the earliest pending request for a followup freeze command, or 0 if no request is pending.
   */
  private long _followupFreezeRequestTime = 0;
  /**
   * Time the last followup freeze was sent. scheduleFollowupFreeze uses it as the base of the
   * back-off delay.
   */
  private long _lastFollowupFreezeTime = 0;
  /**
   * Number of followup freezes sent and not yet finished. It rises when a freeze is sent and falls
   * in that freeze's success or failure callback, so the delay grows while freezes are
   * outstanding.
   */
  private int _pendingFollowupFreezeCount = 0;

  /**
   * Zero means the session's default timeout is used; getExecutionTimeout picks one of these three
   * by command type.
   */
  private int _orderCreationExecutionTimeout;
  private int _orderReplacementExecutionTimeout;
  private int _orderCancelExecutionTimeout;

  /**
   * When set, this node, and the user field below, replace the principal's node and user as
   * creator of new orders in every create method.
   */
  private NodePK _onBehalfOfNode;
  private UserPK _onBehalfOfUser;

  /**
   * Otherwise, use {@link #getInstance}.
   *
   * @param mgrInstanceKey the holder of the session and other parameters.
   * @param instanceHolder the instance holder assigned to contain this instance.
   */
  protected OrderMgr(final AbstractMgr.MgrInstanceKey mgrInstanceKey, final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<OrderPK,Order,OrderDelta,Entry>> instanceHolder) {
    super(mgrInstanceKey, instanceHolder);
    this._splitTimeSlots = Integer.parseInt(System.getProperty("tallero.order.split.time.slots", "15"));
    this._strictPredecessorLogic = "true".equals(System.getProperty("tallero.strict.predecessor.logic"));
  }

  /**
   * Create an instance that is not held by the singleton holder.
   */
  public OrderMgr(final Session session, final long inactiveEntryLifetime) {
    // Passes a null instance holder, unlike the instances that singletonHolder creates for
    // getInstance.
    this(new AbstractMgr.MgrInstanceKey(session, inactiveEntryLifetime), null);
  }

  /**
   * Look up an entry by its PK.
   *
   * @return the Entry, or null if there is none.
   */
  public OrderMgr.Entry getEntryForPK(final OrderPK orderPK) {
    return getAbstractEntryForPK(orderPK);
  }

  /**
   * Get the OCO pair of the entry for the given PK.
   *
   * @param orderPK the PK of an order that belongs to an OCO pair.
   * @return the OcoPair.
   */
  public OcoPair getOcoPairForPK(final OrderPK orderPK) {
    // Expects an entry to exist for the PK. The returned OcoPair is null when that entry is not
    // part of a pair.
    return getEntryForPK(orderPK).getOcoPair();
  }

  /**
   * Set the node used as the created node of new orders instead of the node of the session's principal.
   *
   * @param onBehalfNode the created node PK.
   */
  public void setOnBehalfOfNode(final NodePK onBehalfNode) {
    this._onBehalfOfNode = onBehalfNode;
  }

  /**
   * Get the value previously set by setOnBehalfOfNode.
   */
  public NodePK getOnBehalfOfNode() {
    return this._onBehalfOfNode;
  }

  /**
   * Set the user used as the created user of new orders instead of the user of the session's principal.
   *
   * @param onBehalfUser the created user PK.
   */
  public void setOnBehalfOfUser(final UserPK onBehalfUser) {
    this._onBehalfOfUser = onBehalfUser;
  }

  /**
   * Get the value previously set by setOnBehalfOfUser.
   */
  public UserPK getOnBehalfOfUser() {
    return this._onBehalfOfUser;
  }

  /**
   * Builds the Entry for a new order value, then links it to an already known OCO peer and to the
   * entries replaced by the command that produced it. Each replaced entry is marked canceling and
   * queued for a followup freeze, so the old orders get frozen once the replacement exists.
   */
  protected OrderMgr.Entry newEntryInstance(final boolean explicit, final int state, final Order value, final long entryAdjustedCreationTime, final long entryFinishedTime, final CommandTask commandTask, final OrderMgr.Entry repredecessorEntry) {
    // An order without a PK counts as ours. An order with a PK counts as ours only if its session
    // is one of the manager's session records.
    final boolean fromOurSession = value.getPK() == null || value.getSession() != null && getSessionRecords().contains(value.getSession());
    final OrderMgr.Entry entry = new OrderMgr.Entry(this, explicit, state, value, entryAdjustedCreationTime, entryFinishedTime, commandTask, fromOurSession);

    if (repredecessorEntry != null) {
      log.warn("newEntryInstance: canceling " + value.getPK() + " due to delayed server response");
      // With a repredecessorEntry, the entry is canceled and returned at once, skipping OCO and
      // replacement linking.
      cancel(entry);
      return entry;
    }

    // handle OCO
    final OrderPKSet ocoPKs = entry.getValue().getOcos();
    // getOcos holds the PKs of the peers. A peer that has no entry yet is skipped here; the link
    // is made later if the peer's own entry lists this order among its ocos.
    if (ocoPKs != null) {

      for (final OrderPK ocoPK : ocoPKs) {
        final OrderMgr.Entry ocoEntry = getEntryForPK(ocoPK);

        if (ocoEntry != null) {

          // if the other entry has not yet been joined to its peer, notify its change after joining
          final boolean pingForActivation = ocoEntry.getOcoCancelingEntry() == null;
          // A fresh OcoEntryImpl replaces any link either entry already had, so both sides end up
          // sharing this one.
          final OcoEntryImpl ocoEntryImpl = new OcoEntryImpl(ocoEntry, entry);

          // each member entry must refer to the same ocoEntry
          ocoEntry.setOcoEntry(ocoEntryImpl);
          entry.setOcoEntry(ocoEntryImpl);

          if (pingForActivation) {
            fireEntryChanged(ocoEntry.getState(), ocoEntry);
          }
        }
      }
    }

    // try to locate replaced entries
    Collection<Entry> replaced = null;

    if (value.getPK() != null) {
    }

    // The map holds a command only while executeReplaceOrderCmdTask or
    // executeReplaceOcoOrderCmdTask runs execute for it. Only entries created during that call are
    // linked to replaced entries.
    if (replaced == null && commandTask != null) {
      replaced = _replacedEntryByCmd.get(commandTask.getCommand());
    }

    // An OCO replacement registers both old entries, but each new member replaces only one of
    // them.
    if (replaced != null && replaced.size() == 2 && commandTask != null) {
      Command command = commandTask.getCommand();
      if (command instanceof FreezeOrdersCmd) {
        command = ((FreezeOrdersCmd) command).getSubcommand();
      }
      if (command instanceof ReplaceOcoOrderCmd){
        // an OCO replacement replaces the entry of the same kind (limit or stop) as the new entry
        final Entry[] replacedArr = replaced.toArray(new Entry[0]);
        final Entry replacedLimit;
        // Picks the old entry whose stop price is present exactly when the new entry's is.
        // Example: for a new stop order with stop price 10 and old entries [limit, stop], index 0
        // fails the test and index 1 is taken.
        if ((replacedArr[0].getValue().getStopPrice() == null && entry.getValue().getStopPrice() == null) ||
            (replacedArr[0].getValue().getStopPrice() != null && entry.getValue().getStopPrice() != null)) {
          replacedLimit = replacedArr[0];
        }
        else if ((replacedArr[1].getValue().getStopPrice() == null && entry.getValue().getStopPrice() == null) ||
            (replacedArr[1].getValue().getStopPrice() != null && entry.getValue().getStopPrice() != null)) {
          replacedLimit = replacedArr[1];
        } else {
          // Reached when both old entries differ from the new entry in whether they have a stop
          // price.
          throw new IllegalStateException("OCO replacement command cannot be matched to any replaced entries");
        }
        // Narrowed to a one-element list, so the new member replaces only its counterpart.
        replaced = Arrays.asList(new Entry[] {replacedLimit});
      }
    }

    if (replaced != null) {

      entry.setReplacedEntries(replaced);
      
      // Each replaced entry points at the new entry, is marked canceling, and is counted as a
      // user-requested cancel. A followup freeze is requested only on its first addition to the
      // canceling set.
      for (final Entry replacedEntry : replaced) {
        replacedEntry.setReplacementEntry(entry);
        replacedEntry.setCanceling(true);

        // The shared sets change under the manager's monitor, while the fire call below runs
        // outside it.
        synchronized (this) {
          if (addCancelingEntry(replacedEntry)) {
            requestFollowup();
          }
          _userRequestedCancelEntries.add(replacedEntry);
        }

        fireEntryChanged(replacedEntry.getState(), replacedEntry);
      }
    }

    return entry;
  }

  protected boolean isActive(final Order value) {
    // Orders in state 'F' are inactive; every other state counts as active.
    return value.getState() != 'F';
  }

  protected long getInactiveBeginTime(final Order value) {
    // The frozen time of the value marks the start of its inactive period.
    return value.getFrozenTime();
  }

  protected Query getQuery(final long minFrozenTime) {
    // orders not frozen yet or frozen at or after minFrozenTime, limited to the known nodes
    final Query q = OrderQuery.frozenTime().isEqual(0L)
    .or(OrderQuery.frozenTime().isGreaterThanOrEqual(minFrozenTime));
    final NodePKSet authorizedNodes = getNodes();
    // Example: a minFrozenTime of 1000 admits orders with frozen time 0 or 1500 and drops one
    // frozen at 900. A null node set adds no node condition.
    if (authorizedNodes == null) {
      return q;
    } else {
      return q.and(OrderQuery.node().isIn(authorizedNodes));
    }
  }

  protected boolean isIndeterminateMatch(final Order orderValue, final Order arrivedValue) {
    // Compares a tracked value with an arrived value field by field, where two nulls also count as
    // equal. An arrived routing group mask of -4 matches any mask. The arrived order must come
    // from one of the manager's sessions, and its PK must not already have an entry, so one
    // arrival cannot match two tracked values.
    return (orderValue.getRoom() == arrivedValue.getRoom() || orderValue.getRoom() != null && orderValue.getRoom().equals(arrivedValue.getRoom())) &&
      (orderValue.getSymbol() == arrivedValue.getSymbol() || orderValue.getSymbol() != null && orderValue.getSymbol().equals(arrivedValue.getSymbol())) &&
      orderValue.getCustomOrderInfo().equals(arrivedValue.getCustomOrderInfo()) &&
      (orderValue.getPrice() == arrivedValue.getPrice() || orderValue.getPrice() != null && orderValue.getPrice().equals(arrivedValue.getPrice())) &&
      (orderValue.getSize() == arrivedValue.getSize() || orderValue.getSize() != null && orderValue.getSize().equals(arrivedValue.getSize())) &&
      (orderValue.getCashSize() == arrivedValue.getCashSize() || orderValue.getCashSize() != null && orderValue.getCashSize().equals(arrivedValue.getCashSize())) &&
      (orderValue.getStopPrice() == arrivedValue.getStopPrice() || orderValue.getStopPrice() != null && orderValue.getStopPrice().equals(arrivedValue.getStopPrice())) &&
      orderValue.getExpirationTime() == arrivedValue.getExpirationTime() &&
      orderValue.getProcessingType() == arrivedValue.getProcessingType() &&
      (arrivedValue.getRoutingGroupMask() == -4 || orderValue.getRoutingGroupMask() == arrivedValue.getRoutingGroupMask()) &&
      (orderValue.getTargetNodes() == arrivedValue.getTargetNodes() || orderValue.getTargetNodes() != null && orderValue.getTargetNodes().equals(arrivedValue.getTargetNodes())) &&
      orderValue.getSourceType() == arrivedValue.getSourceType() && getSessionRecords().contains(arrivedValue.getSession()) &&
      !_entryByPK.containsKey(arrivedValue.getPK());
  }

  protected Order getRollbackResult(final OrderMgr.Entry executedTaskEntry, final CommandTask failedCommandTask, final Order currentOrder) {

    // a canceling entry whose command did not fail or was interrupted is rolled back to a frozen order
    if (executedTaskEntry.isCanceling() &&
        (failedCommandTask.getFailure() == null || failedCommandTask.getFailure() instanceof InterruptedException)) {
      // The clone is changed between _setLockingLevel(7) and _setLockingLevel(1): state 'F',
      // freeze reason 'u', and a frozen time of now plus the session's time correction. Example:
      // now 10000 with a correction of -20 gives 9980.
      final Order rollbackOrder = currentOrder.clone();
      rollbackOrder._setLockingLevel(7);
      rollbackOrder.setState('F');
      rollbackOrder.setFreezeReason('u');
      rollbackOrder.setFrozenTime(System.currentTimeMillis() + getSession().getTimeMilliCorrection());
      rollbackOrder._setLockingLevel(1);
      return rollbackOrder;
    }
    return null;
  }

  /**
   * Orders with a frozen time sort by it, earliest first, and come before every order with frozen
   * time 0. Ties fall to created time and then to CMP_NULL_PK_LAST. Example: frozen times 500, 0
   * and 300 sort as 300, 500, 0.
   */
  private static final Comparator<Order> PROCESSING_CMP = new Comparator<Order>() {
    public int compare(final Order order1, final Order order2) {
      final long frozenTime1 = order1.getFrozenTime();
      final long frozenTime2 = order2.getFrozenTime();
      if (frozenTime1 != frozenTime2) {
        if (frozenTime1 == 0) {
          return 1;
        } else if (frozenTime2 == 0) {
          return -1;
        } else {
          return frozenTime1 < frozenTime2 ? -1 : 1;
        }
      }
      
      final long createdTime1 = order1.getCreatedTime();
      final long createdTime2 = order2.getCreatedTime();
      if (createdTime1 != createdTime2) {
        return createdTime1 < createdTime2 ? -1 : 1;
      }
      return CMP_NULL_PK_LAST.compare(order1, order2);
    }
  };

  protected Comparator<Order> getProcessingCmp() {
    return PROCESSING_CMP;
  }

  /**
   * Get the timeout to use when issuing order creation commands.
   */
  public int getOrderCreationExecutionTimeout() {
    return this._orderCreationExecutionTimeout;
  }

  /**
   * Set the timeout to use when issuing order creation commands.
   * A zero timeout means to use {@link Session#getDefaultExecutionTimeout} instead.
   */
  public void setOrderCreationExecutionTimeout(final int orderCreationExecutionTimout) {
    this._orderCreationExecutionTimeout = orderCreationExecutionTimout;
  }

  /**
   * Get the timeout to use when issuing order replacement commands.
   */
  public int getOrderReplacementExecutionTimeout() {
    return this._orderReplacementExecutionTimeout;
  }

  /**
   * Set the timeout to use when issuing order replacement commands.
   * A zero timeout means to use {@link Session#getDefaultExecutionTimeout} instead.
   */
  public void setOrderReplacementExecutionTimeout(final int orderReplacementExecutionTimout) {
    this._orderReplacementExecutionTimeout = orderReplacementExecutionTimout;
  }

  /**
   * Get the timeout to use when issuing other commands, such as cancels.
   */
  public int getOrderCancelExecutionTimeout() {
    return this._orderCancelExecutionTimeout;
  }

  /**
   * Set the timeout to use when issuing other commands, such as cancels.
   * A zero timeout means to use {@link Session#getDefaultExecutionTimeout} instead.
   */
  public void setOrderCancelExecutionTimeout(final int orderCancelExecutionTimout) {
    this._orderCancelExecutionTimeout = orderCancelExecutionTimout;
  }

  /**
   * Create an order, a stop order or an OCO pair, depending on the given properties.
   *
   * @return the entry of the new order (the limit entry for an OCO pair).
   */
  public OrderMgr.Entry createOrder(final String symbol, final int flags, final DecimalValue size, final DecimalValue cashSize, final DecimalValue price, final FIXOrderProperties properties) {
    // createdTime is both the first split time and the base that properties.getExpirationTime
    // uses, so both orders of an OCO pair get the same expiration.
    final long createdTime = System.currentTimeMillis();
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("createOrder", createdTime);

    // The on-behalf user and node take priority. Without them, the session's user principal
    // supplies both, and both are null when there is no principal.
    final UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    final UserPK createdUser = this._onBehalfOfUser != null ? this._onBehalfOfUser : userPrincipal == null ? null : userPrincipal.getUser();
    final NodePK createdNode = this._onBehalfOfNode != null ? this._onBehalfOfNode : userPrincipal == null ? null : userPrincipal.getNode();
    
    // Three shapes are possible: an OCO pair of a limit order and a stop order, a single stop
    // order, or a plain order. isOco is checked before isStop.
    if (properties.isOco()) {
      // create two orders and wrap them in the OcoPair to supply to the new task

      // limit order
      final OrderImpl limitOrder = new OrderImpl(null, symbol, null, null, null,
                                                  null, null, null,
                                                  size,
                                                  properties.getSizeToShow(size), cashSize, price,
                                                  null, properties.getMatchSizeIncrement(), properties.getMinimumMatchSize(),
                                                  properties.getRoutingGroupMask(), properties.getTargetNodes(),
                                                  null, createdUser, createdNode,
                                                  properties.getTimeInForce(), ManualSourceType.isEntered() ? ' ' : 'F',
                                                  CreateOcoOrdersCmd.DUMMY_OCOS,
                                                  properties.isKilledOnDisconnect(),
                                                  'P', ' ', 0L,
                                                  properties.getExpirationTime(createdTime), 0L, 0L,
                                                  DecimalValue.ZERO, DecimalValue.ZERO,
                                                  null, DealPKSet.EMPTY, null,
                                                  null, properties.getClOrdID(), null, null, null, null, properties.getOrderFixData(), null, properties.getAllocationStrategy(), properties.getFlags(flags), null);
      
      // stop order
      final OrderImpl stopOrder = new OrderImpl(null, symbol, null, null, null,
                                                 null, null, null,
                                                 size,
                                                 properties.getSizeToShow(size), cashSize, properties.getOcoStopLimitPrice(),
                                                 properties.getOcoStopPrice(), properties.getMatchSizeIncrement(), properties.getMinimumMatchSize(),
                                                 properties.getRoutingGroupMask(), properties.getTargetNodes(),
                                                 null, createdUser, createdNode,
                                                 '1', ManualSourceType.isEntered() ? ' ' : 'F',
                                                 CreateOcoOrdersCmd.DUMMY_OCOS,
                                                 properties.isKilledOnDisconnect(),
                                                 'S', ' ', 0L,
                                                 properties.getExpirationTime(createdTime), 0L, 0L,
                                                 DecimalValue.ZERO, DecimalValue.ZERO,
                                                 null, DealPKSet.EMPTY, null,
                                                 null, properties.getOcoClOrdID(), null, null, null, null, properties.getOcoFixData(), null, properties.getAllocationStrategy(), properties.getOcoFlags(flags), null);
      // Both orders carry CreateOcoOrdersCmd.DUMMY_OCOS and travel in one command. The stop order
      // takes the stop limit price and stop price from the properties and a fixed time in force of
      // '1'.
      final CreateOcoOrdersCmd createCmd = new CreateOcoOrdersCmd(new OcoPairImpl(limitOrder, stopOrder));
      // The symbol selects the predecessors that are frozen before the create runs.
      final Command cmd = wrapWithFreezeOrdersCmd(createCmd, symbol, splitTimes);
      final CommandTask cmdTask = new CommandTask(cmd);
      // Returns the limit entry; its peer can be reached through getOcoCancelingEntry.
      return executeOcoTask((OcoPairImpl) createCmd.getOcoPair(), cmdTask, splitTimes);
    } else if (properties.isStop()) {
      // Stop orders convert processing type ' ' into the time in force instead of using
      // properties.getProcessingType().
      final CreateOrderCmd createCmd = new CreateOrderCmd(new OrderImpl(null, symbol, null, null, null,
                                                                        null, null, null,
                                                                        size,
                                                                        properties.getSizeToShow(size), cashSize, price,
                                                                        properties.getStopPrice(), properties.getMatchSizeIncrement(), properties.getMinimumMatchSize(),
                                                                        properties.getRoutingGroupMask(), properties.getTargetNodes(),
                                                                        null, createdUser, createdNode,
                                                                        OrderImpl.convertProcessingTypeToTimeInForce(' '), ManualSourceType.isEntered() ? ' ' : 'F',
                                                                        null,
                                                                        properties.isKilledOnDisconnect(),
                                                                        'S', ' ', 0L,
                                                                        properties.getExpirationTime(createdTime), 0L, 0L,
                                                                        DecimalValue.ZERO, DecimalValue.ZERO,
                                                                        null, DealPKSet.EMPTY, null,
                                                                        null, properties.getClOrdID(), null, null, null, null, properties.getOrderFixData(), null, properties.getAllocationStrategy(), properties.getFlags(flags), null));
      final Command cmd = wrapWithFreezeOrdersCmd(createCmd, symbol, splitTimes);
      final CommandTask cmdTask = new CommandTask(cmd);
      return execute(createCmd.getOrder(), cmdTask, splitTimes);
    } else {
      // Plain order: no stop price, and the time in force is converted from
      // properties.getProcessingType().
      final CreateOrderCmd createCmd = new CreateOrderCmd(new OrderImpl(null, symbol, null, null, null,
                                                                        null, null, null,
                                                                        size,
                                                                        properties.getSizeToShow(size), cashSize, price,
                                                                        null, properties.getMatchSizeIncrement(), properties.getMinimumMatchSize(),
                                                                        properties.getRoutingGroupMask(), properties.getTargetNodes(),
                                                                        null, createdUser, createdNode,
                                                                        OrderImpl.convertProcessingTypeToTimeInForce(properties.getProcessingType()), ManualSourceType.isEntered() ? ' ' : 'F',
                                                                        null,
                                                                        properties.isKilledOnDisconnect(),
                                                                        'P', ' ', 0L,
                                                                        properties.getExpirationTime(createdTime), 0L, 0L,
                                                                        DecimalValue.ZERO, DecimalValue.ZERO,
                                                                        null, DealPKSet.EMPTY, null,
                                                                        null, properties.getClOrdID(), null, null, null, null, properties.getOrderFixData(), null, properties.getAllocationStrategy(), properties.getFlags(flags), null));
      final Command cmd = wrapWithFreezeOrdersCmd(createCmd, symbol, splitTimes);
      final CommandTask cmdTask = new CommandTask(cmd);
      return execute(createCmd.getOrder(), cmdTask, splitTimes);
    }
  }

  /**
   * Create an order for a symbol (String) or a room (RoomPK).
   *
   * @return the entry of the new order.
   */
  public OrderMgr.Entry createOrder(final Object roomPKOrSymbolString, final String account, final DecimalValue size, final DecimalValue sizeToShow, final DecimalValue cashSize, final DecimalValue price, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final char processingType, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String fixData, final String text, final String allocationStrategy, final int flags, final boolean useBackendTimestamp) {
    // Same flow as the properties-based createOrder, but every order field comes from the
    // arguments.
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("createOrder", System.currentTimeMillis());

    final UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    final UserPK createdUser = this._onBehalfOfUser != null ? this._onBehalfOfUser : userPrincipal == null ? null : userPrincipal.getUser();
    final NodePK createdNode = this._onBehalfOfNode != null ? this._onBehalfOfNode : userPrincipal == null ? null : userPrincipal.getNode();
    
    // A String argument fills the symbol slot and a RoomPK fills the room slot; any other type
    // leaves both null. useBackendTimestamp selects 'G' instead of 'P' for that field.
    final CreateOrderCmd createCmd = new CreateOrderCmd(new OrderImpl(null, roomPKOrSymbolString instanceof String ? (String) roomPKOrSymbolString : null, account, roomPKOrSymbolString instanceof RoomPK ? (RoomPK) roomPKOrSymbolString : null, null,
                                                                      null, null, null,
                                                                      size,
                                                                      sizeToShow, cashSize,
                                                                      price, null, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes,
                                                                      null, createdUser, createdNode,
                                                                      OrderImpl.convertProcessingTypeToTimeInForce(processingType), ManualSourceType.isEntered() ? ' ' : 'F',
                                                                      null,
                                                                      killedOnDisconnect,
                                                                      useBackendTimestamp ? 'G' : 'P', ' ', 0L,
                                                                      expirationTime, 0L, 0L,
                                                                      DecimalValue.ZERO, DecimalValue.ZERO,
                                                                      null, DealPKSet.EMPTY, null,
                                                                      null, clOrdID, null, null, null, null, fixData, text, allocationStrategy, flags, null));
    // The same object is the predecessor key, so a String looks up its symbol set and a RoomPK its
    // room set.
    final Command cmd = wrapWithFreezeOrdersCmd(createCmd, roomPKOrSymbolString, splitTimes);
    final CommandTask cmdTask = new CommandTask(cmd);
    return execute(createCmd.getOrder(), cmdTask, splitTimes);
  }

  /**
   * Same as the full createOrder, with fixData null.
   */
  public OrderMgr.Entry createOrder(final Object roomPKOrSymbolString, final String account, final DecimalValue size, final DecimalValue sizeToShow, final DecimalValue cashSize, final DecimalValue price, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final char processingType, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String text, final String allocationStrategy, final int flags, final boolean useBackendTimestamp) {
    return createOrder(roomPKOrSymbolString, account, size, sizeToShow, cashSize, price, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes, processingType, killedOnDisconnect, expirationTime, clOrdID, null, text, allocationStrategy, flags, useBackendTimestamp);
  }

  /**
   * Like createOrder, but with a stop price and processing type ' '. useBackendTimestamp selects
   * 'G' instead of 'S'.
   */
  public OrderMgr.Entry createStopOrder(final Object roomPKOrSymbolString, final String account, final DecimalValue size, final DecimalValue sizeToShow, final DecimalValue cashSize, final DecimalValue price, final DecimalValue stopPrice, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String fixData, final String text, final String allocationStrategy, final int flags, final boolean useBackendTimestamp) {
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("createStopOrder", System.currentTimeMillis());

    final UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    final UserPK createdUser = this._onBehalfOfUser != null ? this._onBehalfOfUser : userPrincipal == null ? null : userPrincipal.getUser();
    final NodePK createdNode = this._onBehalfOfNode != null ? this._onBehalfOfNode : userPrincipal == null ? null : userPrincipal.getNode();
    
    final CreateOrderCmd createCmd = new CreateOrderCmd(new OrderImpl(null, roomPKOrSymbolString instanceof String ? (String) roomPKOrSymbolString : null, account, roomPKOrSymbolString instanceof RoomPK ? (RoomPK) roomPKOrSymbolString : null, null,
                                                                      null, null, null,
                                                                      size,
                                                                      sizeToShow, cashSize,
                                                                      price, stopPrice, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes,
                                                                      null, createdUser, createdNode,
                                                                      OrderImpl.convertProcessingTypeToTimeInForce(' '), ManualSourceType.isEntered() ? ' ' : 'F',
                                                                      null,
                                                                      killedOnDisconnect,
                                                                      useBackendTimestamp ? 'G' : 'S', ' ', 0L,
                                                                      expirationTime, 0L, 0L,
                                                                      DecimalValue.ZERO, DecimalValue.ZERO,
                                                                      null, DealPKSet.EMPTY, null,
                                                                      null, clOrdID, null, null, null, null, fixData, text, allocationStrategy, flags, null));
    final Command cmd = wrapWithFreezeOrdersCmd(createCmd, roomPKOrSymbolString, splitTimes);
    final CommandTask cmdTask = new CommandTask(cmd);
    return execute(createCmd.getOrder(), cmdTask, splitTimes);
  }

  public OrderMgr.Entry createStopOrder(final Object roomPKOrSymbolString, final String account, final DecimalValue size, final DecimalValue sizeToShow, final DecimalValue cashSize, final DecimalValue price, final DecimalValue stopPrice, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String text, final String allocationStrategy, final int flags, final boolean useBackendTimestamp) {
    // Delegates with fixData null.
    return createStopOrder(roomPKOrSymbolString, account, size, sizeToShow, cashSize, price, stopPrice, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes, killedOnDisconnect, expirationTime, clOrdID, null, text, allocationStrategy, flags, useBackendTimestamp);
  }

  /**
   * Create an OCO pair of a limit order and a stop order.
   *
   * @return the limit entry and the stop entry.
   */
  public OrderMgr.Entry[] createOcoOrders(final Object roomPKOrSymbolString, final DecimalValue size, final DecimalValue limitSizeToShow, final DecimalValue stopSizeToShow, final DecimalValue cashSize, final DecimalValue limitPrice, final DecimalValue stopPrice, final DecimalValue stopLimitPrice, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final char processingType, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String ocoClOrdID, final String fixData, final String ocoFixData, final String text, final String ocoText, final String allocationStrategy, final int flags, final int ocoFlags, final boolean useBackendTimestamp) {
    // Builds the limit order and the stop order from their separate arguments and sends them in
    // one CreateOcoOrdersCmd behind the usual predecessor freeze.
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("createOcoOrders", System.currentTimeMillis());

    final UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    final UserPK createdUser = this._onBehalfOfUser != null ? this._onBehalfOfUser : userPrincipal == null ? null : userPrincipal.getUser();
    final NodePK createdNode = this._onBehalfOfNode != null ? this._onBehalfOfNode : userPrincipal == null ? null : userPrincipal.getNode();

    // limit order
    final OrderImpl limitBuy = new OrderImpl(null, roomPKOrSymbolString instanceof String ? (String) roomPKOrSymbolString : null, null, roomPKOrSymbolString instanceof RoomPK ? (RoomPK) roomPKOrSymbolString : null, null,
                                             null, null, null,
                                             size,
                                             limitSizeToShow, cashSize,
                                             limitPrice, null, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes,
                                             null, createdUser, createdNode,
                                             OrderImpl.convertProcessingTypeToTimeInForce(processingType), ManualSourceType.isEntered() ? ' ' : 'F',
                                             CreateOcoOrdersCmd.DUMMY_OCOS,
                                             killedOnDisconnect,
                                             useBackendTimestamp ? 'G' : 'P', ' ', 0L, expirationTime, 0L, 0L,
                                             DecimalValue.ZERO, DecimalValue.ZERO,
                                             null, DealPKSet.EMPTY, null,
                                             null, clOrdID, null, null, null, null, fixData, text, allocationStrategy, flags, null);
    
    // stop order
    final OrderImpl stopSell = new OrderImpl(null, roomPKOrSymbolString instanceof String ? (String) roomPKOrSymbolString : null, null, roomPKOrSymbolString instanceof RoomPK ? (RoomPK) roomPKOrSymbolString : null, null,
                                             null, null, null,
                                             size,
                                             stopSizeToShow, cashSize,
                                             stopLimitPrice, stopPrice, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes,
                                             null, createdUser, createdNode,
                                             '1', ManualSourceType.isEntered() ? ' ' : 'F',
                                             CreateOcoOrdersCmd.DUMMY_OCOS,
                                             killedOnDisconnect,
                                             useBackendTimestamp ? 'G' : 'S', ' ', 0L, expirationTime, 0L, 0L,
                                             DecimalValue.ZERO, DecimalValue.ZERO,
                                             null, DealPKSet.EMPTY, null,
                                             null, ocoClOrdID, null, null, null, null, ocoFixData, ocoText, allocationStrategy, ocoFlags, null);

    final CreateOcoOrdersCmd createCmd = new CreateOcoOrdersCmd(new OcoPairImpl(limitBuy, stopSell));
    final Command cmd = wrapWithFreezeOrdersCmd(createCmd, roomPKOrSymbolString, splitTimes);
    final CommandTask cmdTask = new CommandTask(cmd);
    final Entry limitBuyEntry = executeOcoTask((OcoPairImpl) createCmd.getOcoPair(), cmdTask, splitTimes);
    // executeOcoTask links the pair before it returns, so the peer is available at once, before
    // the command completes.
    final Entry stopSellEntry = limitBuyEntry.getOcoCancelingEntry();
    return new OrderMgr.Entry [] { limitBuyEntry, stopSellEntry };
  }

  public OrderMgr.Entry[] createOcoOrders(final Object roomPKOrSymbolString, final DecimalValue size, final DecimalValue limitSizeToShow, final DecimalValue stopSizeToShow, final DecimalValue cashSize, final DecimalValue limitPrice, final DecimalValue stopPrice, final DecimalValue stopLimitPrice, final DecimalValue matchSizeIncrement, final DecimalValue minimumMatchSize, final int routingGroupMask, final NodePKSet targetNodes, final char processingType, final boolean killedOnDisconnect, final long expirationTime, final String clOrdID, final String ocoClOrdID, final String text, final String ocoText, final String allocationStrategy, final int flags, final int ocoFlags, final boolean useBackendTimestamp) {
    // Delegates with fixData and ocoFixData null.
    return createOcoOrders(roomPKOrSymbolString, size, limitSizeToShow, stopSizeToShow, cashSize, limitPrice, stopPrice, stopLimitPrice, matchSizeIncrement, minimumMatchSize, routingGroupMask, targetNodes, processingType, killedOnDisconnect, expirationTime, clOrdID, ocoClOrdID, null, null, text, ocoText, allocationStrategy, flags, ocoFlags, useBackendTimestamp);
  }

  /**
   * Replace the given entries by a single repriced order.
   *
   * @return the entry of the replacement order.
   */
  public OrderMgr.Entry repriceOrder(final Collection<Entry> entries, final OrderDelta delta) {
    this.log.debugCall("repriceOrder", entries, delta);
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("repriceOrder", System.currentTimeMillis());
    final ArrayList<OrderPK> orderPKs = new ArrayList<OrderPK>();
    final ArrayList<CommandTask> pendingCommandTasks = new ArrayList<CommandTask>();
    Entry firstEntry = null;
    for (final Entry orderEntry : entries) {
      // The first entry in iteration order selects the predecessor set to freeze.
      if (firstEntry == null) {
        firstEntry = orderEntry;
      }
      orderEntry._splitTimesOut = splitTimes;
      // Entries with a PK are named by PK. Entries still being created have no PK yet and are
      // named by their executing command task instead.
      if (orderEntry.getValue().getPK() != null) {
        orderPKs.add(orderEntry.getValue().getPK());
      } else {
        pendingCommandTasks.add(orderEntry.getExecutingCommandTask());
      }
    }
    final Command cmd = wrapWithFreezeOrdersCmd(new RepriceOrderCmd((OrderPKSet) OrderPKSet.EMPTY.withAddAll(orderPKs), pendingCommandTasks, delta), firstEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), entries, splitTimes);
  }

  /**
   * Builds a delta that sets the price and, unless expirationTime is
   * REUSE_ORIGINAL_EXPIRATION_TIME, also the expiration time.
   */
  public OrderMgr.Entry repriceOrder(final Collection<Entry> entries, final DecimalValue price, final long expirationTime) {
    this.log.debugCall("repriceOrder", entries, price);
    OrderDelta delta = OrderDelta.NO_CHANGE.withSetPrice(price);
    if (expirationTime != REUSE_ORIGINAL_EXPIRATION_TIME) {
      delta = delta.withSetExpirationTime(expirationTime);
    }
    return repriceOrder(entries, delta);
  }

  /**
   * Replaces one entry with a smaller order. As in replaceOrder, an entry without a PK is
   * addressed through its executing command task.
   */
  public OrderMgr.Entry reduceOrder(final Entry orderEntry, final DecimalValue size, final OrderDelta delta) {
    this.log.debugCall("reduceOrder", orderEntry, size, delta);
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("reduceOrder", System.currentTimeMillis());
    orderEntry._splitTimesOut = splitTimes;
    final ReduceOrderCmd reduceCmd;
    if (orderEntry.getValue().getPK() != null) {
      reduceCmd = new ReduceOrderCmd(orderEntry.getValue().getPK(), size, delta);
    } else {
      reduceCmd = new ReduceOrderCmd(orderEntry.getExecutingCommandTask(), size, delta);
    }
    final Command cmd = wrapWithFreezeOrdersCmd(reduceCmd, orderEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), Collections.singleton(orderEntry), splitTimes);
  }

  /**
   * Turns the expiration argument into a delta, leaving it out for REUSE_ORIGINAL_EXPIRATION_TIME,
   * and delegates with the same size.
   */
  public OrderMgr.Entry reduceOrder(final Entry orderEntry, final DecimalValue size, final long expirationTime) {
    this.log.debugCall("reduceOrder", orderEntry, size);
    OrderDelta delta = OrderDelta.NO_CHANGE;
    if (expirationTime != REUSE_ORIGINAL_EXPIRATION_TIME) {
      delta = delta.withSetExpirationTime(expirationTime);
    }
    PlannedObsolescence.fixBy("2005-12-31", "use of old OrderMgr.reduceOrder method");
    return reduceOrder(orderEntry, size, delta);
  }

  /**
   * Execute a replacement command task for the given entries, which get replaced by the new entry.
   * If no replacement value can be computed, the entries are canceled and an IllegalArgumentException is thrown.
   */
  OrderMgr.Entry executeReplaceOrderCmdTask(final CommandTask cmdTask, final Collection<Entry> entries, final SplitTimeLog splitTimes) {
    this.log.debugCall("executeReplaceOrderCmdTask", cmdTask, entries);
    final AbstractOrderReplacementCmd replacementCmd;
    // The subcommand is unwrapped to reach the replacement logic. The cast requires every command
    // passed here to be an AbstractOrderReplacementCmd, either bare or wrapped in a freeze.
    if (cmdTask.getCommand() instanceof FreezeOrdersCmd) {
      replacementCmd = (AbstractOrderReplacementCmd) ((FreezeOrdersCmd) cmdTask.getCommand()).getSubcommand();
    } else {
      replacementCmd = (AbstractOrderReplacementCmd) cmdTask.getCommand();
    }
    final ArrayList<Order> values = new ArrayList<Order>(entries.size());
    for (final Entry orderEntry : entries) {
      // Each entry can be replaced only once. A second replacement of the same entry throws before
      // anything is sent.
      if (orderEntry.getReplacementEntry() != null) {
        throw new RuntimeException("existing entry was already replaced");
      }
      values.add(orderEntry.getValue());
    }
    final Order replacementValue;
    try {
      // Usage errors in the command surface as IllegalArgumentException with the same message.
      replacementValue = replacementCmd.computeReplacementOrderValue(values);
    } catch (final CommandUsageException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
    // A null replacement, or one in state 'F', means there is nothing left to replace; the old
    // entries are then canceled and the call throws.
    if (replacementValue != null && replacementValue.getState() != 'F') {
      replacementValue._setLockingLevel(1);
      // Registered only for the duration of execute, so newEntryInstance can find the replaced
      // entries by command identity.
      this._replacedEntryByCmd.put(cmdTask.getCommand(), entries);
      final Entry replacementEntry = execute(replacementValue, cmdTask, splitTimes);
      this._replacedEntryByCmd.remove(cmdTask.getCommand());
      return replacementEntry;
    }
    cancelAllEntries(entries);
    throw new IllegalArgumentException("Unable to generate order replacement value; active unfilled size not available or size reduction is too large for existing entries in command "
        + replacementCmd + "; entries: " + entries);
  }

  private OrderMgr.Entry executeReplaceOcoOrderCmdTask(final CommandTask cmdTask, final Entry limitEntry, final Entry stopEntry, final SplitTimeLog splitTimes) {
    this.log.debugCall("executeReplaceOcoOrderCmdTask", cmdTask, limitEntry, stopEntry);
    final ReplaceOcoOrderCmd replaceCmd;
    if (cmdTask.getCommand() instanceof FreezeOrdersCmd) {
      replaceCmd = (ReplaceOcoOrderCmd) ((FreezeOrdersCmd) cmdTask.getCommand()).getSubcommand();
    } else {
      replaceCmd = (ReplaceOcoOrderCmd) cmdTask.getCommand();
    }
    // The pair is replaced only when neither member already has a replacement.
    if (limitEntry.getReplacementEntry() == null && stopEntry.getReplacementEntry() == null) {
      final OcoPairImpl currentPair = new OcoPairImpl(limitEntry.getValue(), stopEntry.getValue());
      final OcoPairImpl replacementPair;
      try {
        replacementPair = replaceCmd.computeReplacementOrderValues(currentPair);
      } catch (final CommandUsageException ex) {
        throw new IllegalArgumentException(ex.getMessage());
      }
      // Listed with the limit first and the stop second; newEntryInstance checks them in this
      // order when it matches each new member to its old counterpart.
      final List<Entry> entries = Arrays.asList(new Entry[] {limitEntry, stopEntry});
      if (replacementPair == null) {
        cancelAllEntries(entries);
        throw new IllegalArgumentException("Unable to generate OCO order replacement due to at least one order being canceled");
      }
      replacementPair.getLimitOrderValue()._setLockingLevel(1);
      replacementPair.getStopOrderValue()._setLockingLevel(1);
      this._replacedEntryByCmd.put(cmdTask.getCommand(), entries);
      final Entry replacementEntry = executeOcoTask(replacementPair, cmdTask, splitTimes);
      this._replacedEntryByCmd.remove(cmdTask.getCommand());
      return replacementEntry;
    }
    throw new RuntimeException("existing entry was already replaced");
  }

  public OrderMgr.Entry[] modifyOco(final Entry orderEntry, final OcoDelta delta) {
    return replaceOco(orderEntry, delta, true);
  }

  public OrderMgr.Entry[] replaceOcoOrder(final Entry orderEntry, final OcoDelta delta) {
    return replaceOco(orderEntry, delta, false);
  }

  private OrderMgr.Entry[] replaceOco(final Entry orderEntry, final OcoDelta delta, final boolean chainingOrders) {
    // Works from either member and fails with IllegalArgumentException when the entry has no
    // linked peer. The member without a stop price is treated as the limit entry, and a member
    // without a PK is named by its executing command task.
    final Entry ocoCancelingEntry = orderEntry.getOcoCancelingEntry();
    if (ocoCancelingEntry == null) {
      throw new IllegalArgumentException("Entry is not an oco entry");
    }
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("replaceOcoOrder", System.currentTimeMillis());
    orderEntry._splitTimesOut = splitTimes;
    ocoCancelingEntry._splitTimesOut = splitTimes;

    // the entry without a stop price is the limit entry
    final Entry limitEntry;
    final Entry stopEntry;
    if (orderEntry.getValue().getStopPrice() == null) {
      limitEntry = orderEntry;
      stopEntry = ocoCancelingEntry;
    } else {
      limitEntry = ocoCancelingEntry;
      stopEntry = orderEntry;
    }
    final OrderPK limitPK = limitEntry.getValue().getPK();
    final OrderPK stopPK = stopEntry.getValue().getPK();
    final ReplaceOcoOrderCmd replaceCmd = new ReplaceOcoOrderCmd(limitPK, limitPK == null ? limitEntry.getExecutingCommandTask() : null, stopPK,
                                                                 stopPK == null ? stopEntry.getExecutingCommandTask() : null, delta);
    // modifyOco passes true and replaceOcoOrder passes false.
    replaceCmd.setChainingOrders(chainingOrders);
    final Command cmd = wrapWithFreezeOrdersCmd(replaceCmd, orderEntry, splitTimes);
    final Entry replacementEntry = executeReplaceOcoOrderCmdTask(new CommandTask(cmd), limitEntry, stopEntry, splitTimes);
    final Entry replacementOcoEntry = replacementEntry.getOcoCancelingEntry();
    // The first element is the limit member of the replacement pair, as returned by
    // executeOcoTask.
    return new OrderMgr.Entry [] { replacementEntry, replacementOcoEntry };
  }

  public OrderMgr.Entry[] repriceOcoOrder(final Entry orderEntry, final OcoDelta delta) {
    // Same as replaceOcoOrder, so chaining is off.
    return replaceOcoOrder(orderEntry, delta);
  }

  public OrderMgr.Entry replaceOrder(final Entry orderEntry, final DecimalValue size, final OrderDelta delta) {
    // Replaces one entry using the given size and delta. The entry is addressed by PK, or by its
    // executing command task while it is still being created.
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("replaceOrder", System.currentTimeMillis());
    orderEntry._splitTimesOut = splitTimes;
    final ReplaceOrderCmd replaceCmd;
    if (orderEntry.getValue().getPK() != null) {
      replaceCmd = new ReplaceOrderCmd(orderEntry.getValue().getPK(), size, delta);
    } else {
      replaceCmd = new ReplaceOrderCmd(orderEntry.getExecutingCommandTask(), size, delta);
    }
    final Command cmd = wrapWithFreezeOrdersCmd(replaceCmd, orderEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), Collections.singleton(orderEntry), splitTimes);
  }

  public OrderMgr.Entry replaceOrder(final Entry orderEntry, final DecimalValue price, final DecimalValue size, final long expirationTime, final int routingGroupMask) {
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("replaceOrder", System.currentTimeMillis());
    orderEntry._splitTimesOut = splitTimes;
    // Builds the delta from the simple arguments: a null price, REUSE_ORIGINAL_EXPIRATION_TIME and
    // REUSE_ORIGINAL_ROUTING_GROUP_MASK each leave their field out. Example: price 10, expiration
    // -1 and mask 0 give a delta that sets only the price.
    OrderDelta delta = OrderDelta.NO_CHANGE;
    if (price != null) {
      delta = delta.withSetPrice(price);
    }
    if (expirationTime != REUSE_ORIGINAL_EXPIRATION_TIME) {
      delta = delta.withSetExpirationTime(expirationTime);
    }
    if (routingGroupMask != REUSE_ORIGINAL_ROUTING_GROUP_MASK) {
      delta = delta.withSetRoutingGroupMask(routingGroupMask);
    }
    final ReplaceOrderCmd replaceCmd;
    if (orderEntry.getValue().getPK() != null) {
      replaceCmd = new ReplaceOrderCmd(orderEntry.getValue().getPK(), size, delta);
    } else {
      replaceCmd = new ReplaceOrderCmd(orderEntry.getExecutingCommandTask(), size, delta);
    }
    final Command cmd = wrapWithFreezeOrdersCmd(replaceCmd, orderEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), Collections.singleton(orderEntry), splitTimes);
  }

  public OrderMgr.Entry replaceOrder(final OrderPK orderPK, final DecimalValue price, final DecimalValue size, final long expirationTime, final int routingGroupMask) {
    PlannedObsolescence.fixBy("2005-12-31", "use of old OrderMgr.repriceOrder method");
    // Only orders that already have an entry can be replaced by PK; any other PK gives
    // IllegalArgumentException.
    final Entry orderEntry = getEntryForPK(orderPK);
    if (orderEntry == null) {
      throw new IllegalArgumentException("unable to find OrderMgr.Entry for " + orderPK);
    }
    return replaceOrder(orderEntry, price, size, expirationTime, routingGroupMask);
  }

  public OrderMgr.Entry coalesceOrder(final Collection<Entry> entries, final DecimalValue size, final OrderDelta delta) {
    // Merges several entries into one order of the given size. PKs and pending command tasks are
    // collected as in repriceOrder.
    this.log.debugCall("coalesceOrder", entries, delta);
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("coalesceOrder", System.currentTimeMillis());
    Entry firstEntry = null;
    final ArrayList<OrderPK> orderPKs = new ArrayList<OrderPK>();
    final ArrayList<CommandTask> pendingCommandTasks = new ArrayList<CommandTask>();
    for (final Entry orderEntry : entries) {
      if (firstEntry == null) {
        firstEntry = orderEntry;
      }
      orderEntry._splitTimesOut = splitTimes;
      if (orderEntry.getValue().getPK() != null) {
        orderPKs.add(orderEntry.getValue().getPK());
      } else {
        pendingCommandTasks.add(orderEntry.getExecutingCommandTask());
      }
    }
    final Command cmd = wrapWithFreezeOrdersCmd(new CoalesceOrderCmd((OrderPKSet) OrderPKSet.EMPTY.withAddAll(orderPKs), pendingCommandTasks, size, delta), firstEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), entries, splitTimes);
  }

  public OrderMgr.Entry modifyOrder(final Entry orderEntry, final OrderDelta delta) {
    // Changes one order through executeReplaceOrderCmdTask. The cast there requires ModifyOrderCmd
    // to be an AbstractOrderReplacementCmd, and the old entry becomes linked to the new entry as
    // its replacement.
    this.log.debugCall("modifyOrder", delta);
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("modifyOrder", System.currentTimeMillis());
    orderEntry._splitTimesOut = splitTimes;
    final OrderPK orderPK = orderEntry.getValue().getPK();
    final ModifyOrderCmd modifyCmd;
    if (orderPK != null) {
      modifyCmd = new ModifyOrderCmd(orderPK, delta);
    } else {
      modifyCmd = new ModifyOrderCmd(orderEntry.getExecutingCommandTask(), delta);
    }
    final Command cmd = wrapWithFreezeOrdersCmd(modifyCmd, orderEntry, splitTimes);
    return executeReplaceOrderCmdTask(new CommandTask(cmd), Collections.singleton(orderEntry), splitTimes);
  }

  /**
   * Execute the task; if an expected order value is given, an entry for it is added and returned.
   */
  OrderMgr.Entry execute(final Order expectedValue, final CommandTask cmdTask, final SplitTimeLog splitTimes) {
    if (this.log.isDebugEnabled()) {
      this.log.debugCall("execute", expectedValue == null ? "null" : expectedValue.getSummary(null, null, null), cmdTask);
    }
    final Entry orderEntry;
    // Without an expected value no entry is tracked; scheduleFollowupFreeze uses this form for its
    // freezes.
    if (expectedValue != null) {
      orderEntry = (Entry) addExpectedValue(cmdTask, expectedValue, new AbstractMgr.BusinessObjectFunction<Order>() {
        // Maps the command's result to the order value. A FreezeOrdersCmd.Response is unwrapped to
        // its subcommand result, a replacement response gives its replacement value, and anything
        // else is cast to Order.
        public Order run(Object result) {
          if (result instanceof FreezeOrdersCmd.Response) {
            result = ((FreezeOrdersCmd.Response) result).getSubcommandResult();
          }
          if (result instanceof OrderReplacementResponse) {
            return ((OrderReplacementResponse) result).getReplacementOrderValue();
          }
          return (Order) result;
        }
      });
      orderEntry._splitTimesIn = splitTimes;
      // Every command other than a bare CreateOrderCmd gets the failure listener. A create wrapped
      // in a FreezeOrdersCmd gets it too, because the check looks at the outer command.
      if (!(cmdTask.getCommand() instanceof CreateOrderCmd)) {
        cmdTask.addClientTaskListener(new ScheduleFollowupFreezeOnFailure());
      }
    } else {
      orderEntry = null;
    }
    // Any freeze, wrapped or followup, clears the PKs it reports from
    // _cancelingOrdersWithoutEntries when it completes.
    if (cmdTask.getCommand() instanceof FreezeOrdersCmd) {
      cmdTask.addClientTaskListener(new CleanupCancelingOrdersWithoutEntries());
    }
    // Listeners are attached before execute, so they are in place when the task changes state.
    getSession().execute(cmdTask, getExecutionTimeout(cmdTask.getCommand()), Integer.MAX_VALUE);
    return orderEntry;
  }

  private OrderMgr.Entry executeOcoTask(final OcoPairImpl ocoPair, final CommandTask cmdTask, final SplitTimeLog splitTimes) {
    if (this.log.isDebugEnabled()) {
      this.log.debugCall("executeOcoTask", ocoPair.getSummary(null, null, null), cmdTask);
    }
    // Two expected values on one task, one per member. Each mapping function takes its member from
    // the shared OCO result.
    final Entry[] ocoEntries = new Entry[2];
    ocoEntries[0] = (Entry) addExpectedValue(cmdTask, ocoPair.getLimitOrderValue(), new AbstractMgr.BusinessObjectFunction<Order>() {
      public Order run(final Object result) {
        return OrderMgr.getOcoCommandResult(result).getLimitOrderValue();
      }
    });
    ocoEntries[1] = (Entry) addExpectedValue(cmdTask, ocoPair.getStopOrderValue(), new AbstractMgr.BusinessObjectFunction<Order>() {
      public Order run(final Object result) {
        return OrderMgr.getOcoCommandResult(result).getStopOrderValue();
      }
    });
    if (!(cmdTask.getCommand() instanceof CreateOcoOrdersCmd)) {
      cmdTask.addClientTaskListener(new ScheduleFollowupFreezeOnFailure());
    }
    ocoEntries[0]._splitTimesIn = splitTimes;
    ocoEntries[1]._splitTimesIn = splitTimes;
    // Linked right away, before the command runs, so callers can reach the peer of the returned
    // entry at once.
    final OcoEntryImpl ocoEntryImpl = new OcoEntryImpl(ocoEntries[0], ocoEntries[1]);
    ocoEntries[0].setOcoEntry(ocoEntryImpl);
    ocoEntries[1].setOcoEntry(ocoEntryImpl);

    // notify the joined entries in the session's thread
    final Runnable notifier = new Runnable() {
      public void run() {
        OrderMgr.this.fireEntryChanged(ocoEntries[0].getState(), ocoEntries[0]);
        OrderMgr.this.fireEntryChanged(ocoEntries[1].getState(), ocoEntries[1]);
      }
    };
    if (getSession().getThreadModel().isInThreadModel()) {
      notifier.run();
    } else {
      getSession().invokeLater(notifier);
    }
    if (cmdTask.getCommand() instanceof FreezeOrdersCmd) {
      cmdTask.addClientTaskListener(new CleanupCancelingOrdersWithoutEntries());
    }
    getSession().execute(cmdTask, getExecutionTimeout(cmdTask.getCommand()), Integer.MAX_VALUE);
    // Returns the limit member.
    return ocoEntries[0];
  }

  /**
   * Unwraps a freeze response and returns the pair of a replacement response. Any other result is
   * treated as an Order array and wrapped in a new OcoPairImpl.
   */
  static OcoPairImpl getOcoCommandResult(Object result) {
    if (result instanceof FreezeOrdersCmd.Response) {
      result = ((FreezeOrdersCmd.Response) result).getSubcommandResult();
    }
    if (result instanceof OcoOrderReplacementResponse) {
      return (OcoPairImpl) ((OcoOrderReplacementResponse) result).getReplacementPair();
    }
    return new OcoPairImpl((Order[]) result);
  }

  /**
   * A freeze is unwrapped first, so a wrapped create uses the creation timeout. A followup freeze
   * has a null subcommand and uses the cancel timeout, like every other command. Example: with a
   * creation timeout of 0 and a session default of 30000, a create uses 30000.
   */
  private int getExecutionTimeout(Command command) {
    if (command instanceof FreezeOrdersCmd) {
      command = ((FreezeOrdersCmd) command).getSubcommand();
    }
    int timeout;
    if (command instanceof CreateOrderCmd) {
      timeout = this._orderCreationExecutionTimeout;
    } else if (command instanceof AbstractOrderReplacementCmd) {
      timeout = this._orderReplacementExecutionTimeout;
    } else {
      timeout = this._orderCancelExecutionTimeout;
    }
    if (timeout == 0) {
      timeout = getSession().getDefaultExecutionTimeout();
    }
    return timeout;
  }

  /**
   * Cancel the order of the given entry.
   *
   * @param orderEntry the entry to be canceled.
   */
  public void cancel(final OrderMgr.Entry orderEntry) {
    this.log.debugCall("cancel", orderEntry);
    cancelAllEntries(Collections.singleton(orderEntry));
  }

  /**
   * Cancel an order by PK. If the order has an entry, {@link #cancel(OrderMgr.Entry)} is used;
   * otherwise the PK is remembered and the order is canceled by followup freezes or as soon as its entry is added.
   *
   * @param orderPK the order to be canceled.
   */
  public void cancel(final OrderPK orderPK) {
    this.log.debugCall("cancel", orderPK);
    // Runs only on the session thread. From any other thread the call re-posts itself and returns
    // at once.
    if (!getSession().getThreadModel().isInThreadModel()) {
      getSession().invokeLater(new Runnable() {
        public void run() {
          OrderMgr.this.cancel(orderPK);
        }

        public String toString() {
          return "OrderMgr.cancel(" + orderPK + ")";
        }
      });
    } else {
      final OrderMgr.Entry orderEntry = getEntryForPK(orderPK);
      // The PK is remembered, followup freezes include it, and fireEntryAdded or fireEntryChanged
      // cancels the entry once it appears.
      if (orderEntry == null) {

        // no entry yet: remember the PK and freeze it
        synchronized (this) {
          // Only the first request for a PK triggers a forced freeze; repeated requests do
          // nothing.
          if (this._cancelingOrdersWithoutEntries.add(orderPK)) {
            requestFollowup();
            scheduleFollowupFreeze(true);
          }
        }
      } else {
        cancel(orderEntry);
      }
    }
  }

  /**
   * Cancel the given entries, their OCO peers and the entries they replaced, using followup freeze commands.
   */
  public void cancelAllEntries(final Collection<Entry> entries) {
    this.log.debugCall("cancelAllEntries", entries);
    final int n = entries.size();
    // An empty collection returns at once, on any thread.
    if (n == 0) {
      return;
    }
    if (!getSession().getThreadModel().isInThreadModel()) {
      getSession().invokeLater(new Runnable() {
        public void run() {
          OrderMgr.this.cancelAllEntries(entries);
        }

        public String toString() {
          return "OrderMgr.cancelAllEntries(collection of " + n + " entries)";
        }
      });
    } else {

      // Breadth-first walk. processedEntries drops duplicates from the input and keeps entries
      // reached twice through replacement links from being queued again;
      // effectivePendingCancelEntries keeps, in order, the entries this call marks canceling.
      final List<Entry> remainingEntries = new ArrayList<Entry>();
      final Set<Entry> processedEntries = new LinkedHashSet<Entry>(n);
      final Set<Entry> effectivePendingCancelEntries = new LinkedHashSet<Entry>(n);
      for (final Entry entry : entries) {
        if (processedEntries.add(entry)) {
          remainingEntries.add(entry);
        }
      }
      // figure out which entries really need to be canceled
      while (!remainingEntries.isEmpty()) {
        // Example: canceling C, which replaced B, which replaced A, queues C, then B, then A, so
        // all three are marked and frozen together.
        Entry orderEntry = remainingEntries.remove(0);

        // for an entry already canceled, cancel its OCO peer instead
        if (isEntryCancelled(orderEntry)) {
          orderEntry = orderEntry.getOcoCancelingEntry();
          // If the peer is null or also in state 70 or 2, there is nothing left to cancel.
          if (isEntryCancelled(orderEntry)) {
            continue;
          }
        }

        // Test and set happen under the entry's monitor, so two calls cannot both claim the same
        // entry.
        synchronized (orderEntry) {

          if (orderEntry.isCanceling()) {
            continue;
          }

          orderEntry.setCanceling(true);
        }
        effectivePendingCancelEntries.add(orderEntry);

        // also cancel all replaced entries
        if (orderEntry.getReplacedEntries() != null) {
          for (final Entry replacedOrderEntry : orderEntry.getReplacedEntries()) {
            // replaced entries are weakly referenced and may have been GC-ed
            if (replacedOrderEntry != null && processedEntries.add(replacedOrderEntry)) {
              remainingEntries.add(replacedOrderEntry);
            }
          }
        }
      }

      // request cancelation
      for (final Entry orderEntry : effectivePendingCancelEntries) {

        // Both members of an OCO pair are counted as user-requested, although only this entry is
        // put into the canceling set.
        synchronized (this) {

          if (addCancelingEntry(orderEntry)) {
            requestFollowup();
          }
          this._userRequestedCancelEntries.add(orderEntry);

          if (orderEntry.getOcoCancelingEntry() != null) {
            this._userRequestedCancelEntries.add(orderEntry.getOcoCancelingEntry());
          }
        }

        // an entry without a PK is still being created: stop its command task
        if (orderEntry.getValue().getPK() == null) {
          getSession().stop(orderEntry.getExecutingCommandTask(), null, Integer.MAX_VALUE);
        }
      }

      // One forced freeze covers every entry of this call.
      scheduleFollowupFreeze(true);

      // Listeners are told after the freeze was sent, outside the manager's monitor.
      for (final Entry orderEntry : effectivePendingCancelEntries) {
        fireEntryChanged(orderEntry.getState(), orderEntry);
      }
    }
  }

  private boolean isEntryCancelled(final Entry orderEntry) {
    // A null entry counts as canceled too, so cancelAllEntries skips a missing OCO peer.
    return orderEntry == null || orderEntry.getState() == 70 || orderEntry.getState() == 2;
  }

  public void changeOnHoldState(final Entry orderEntry, final boolean onHold) {
    this.log.debugCall("changeOnHoldState", orderEntry, Boolean.valueOf(onHold));

    // Sends an OrderOnHoldCmd for the entry's PK, wrapped in a freeze of its predecessors. No
    // entry is created and nothing is returned.
    final OrderOnHoldCmd createCmd = new OrderOnHoldCmd(orderEntry.getValue().getPK(), onHold);
    final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
    splitTimes.append("changeOnHoldState", System.currentTimeMillis());
    final Command cmd = wrapWithFreezeOrdersCmd(createCmd, orderEntry, splitTimes);
    final CommandTask cmdTask = new CommandTask(cmd);
    getSession().execute(cmdTask, getExecutionTimeout(cmdTask.getCommand()), Integer.MAX_VALUE);
  }

  public synchronized boolean entryCancelWasRequested(final Entry orderEntry) {
    // Stays true until the entry expires and fireEntryExpired removes it.
    return orderEntry != null && this._userRequestedCancelEntries.contains(orderEntry);
  }

  synchronized void requestFollowup() {

    // keep the time of the earliest pending request
    if (this._followupFreezeRequestTime == 0) {
      this._followupFreezeRequestTime = System.currentTimeMillis();
    }
  }

  /**
   * Send a freeze command for all canceling entries and orders if a followup was requested.
   *
   * @param forceFreeze true to send the freeze right away; false to delay it depending on the
   * number of followup freezes still pending.
   */
  void scheduleFollowupFreeze(final boolean forceFreeze) {
    this.log.debugCall("scheduleFollowupFreeze", Boolean.valueOf(forceFreeze));

    final FreezeOrdersCmd cmd;
    synchronized (this) {
      // Without a pending request nothing is sent, forced or not; forcing only skips the delay.
      if (this._followupFreezeRequestTime == 0) {
        return;
      }
      if (!forceFreeze) {

        // delay of 0, 100, 300, 700, 1500... ms after the last freeze, at most 10 seconds
        final long minTargetTime = this._lastFollowupFreezeTime + Math.min(10000, (100 << Math.min(this._pendingFollowupFreezeCount, 20)) - 100);
        final long now = System.currentTimeMillis();
        if (minTargetTime > now) {
          // Re-posts itself for the remaining time and leaves the request pending, so the later
          // call still finds it.
          getSession().invokeLater(new Runnable() {
            public void run() {
              OrderMgr.this.scheduleFollowupFreeze(false);
            }

            public String toString() {
              return "OrderMgr.scheduleFollowupFreeze(false) scheduled for " + StringUtil.getUTCTimeOfDayMillis(minTargetTime);
            }
          }, (int) (minTargetTime - now));
          return;
        }
      }
      final long requestTime = this._followupFreezeRequestTime;
      // The request is consumed before the check below, so when nothing is canceling the request
      // is dropped and no freeze is sent.
      this._followupFreezeRequestTime = 0;
      if (this._cancelingEntries.isEmpty() && this._cancelingOrdersWithoutEntries.isEmpty()) {
        return;
      }
      final SplitTimeLog splitTimes = new SplitTimeLog(this._splitTimeSlots);
      splitTimes.append("freezeRequested", requestTime);
      OrderPKSet pks = OrderPKSet.EMPTY;
      List<CommandTask> pendingCommandTasks = null;

      for (final Entry cancelingEntry : this._cancelingEntries) {
        // Entries without a log get this freeze's log, so their timing shows when the freeze was
        // requested.
        if (cancelingEntry._splitTimesOut == null) {
          cancelingEntry._splitTimesOut = splitTimes;
        }

        final OrderPK orderPK = cancelingEntry.getValue().getPK();
        if (orderPK != null) {
          pks = (OrderPKSet) pks.withAdd(orderPK);
        } else {
          if (pendingCommandTasks == null) {
            pendingCommandTasks = new ArrayList<CommandTask>();
          }
          // Entries still being created have no PK and are frozen through their executing command
          // tasks.
          pendingCommandTasks.add(cancelingEntry.getExecutingCommandTask());
        }
      }

      if (!this._cancelingOrdersWithoutEntries.isEmpty()) {
        pks = (OrderPKSet) pks.withAddAll(this._cancelingOrdersWithoutEntries);
      }
      // A null subcommand makes this a plain freeze.
      cmd = new FreezeOrdersCmd(pks, pendingCommandTasks, null);
      this._lastFollowupFreezeTime = System.currentTimeMillis();
      // Raised here and lowered in the callbacks below, so each outstanding freeze lengthens the
      // next delay.
      this._pendingFollowupFreezeCount++;
      splitTimes.append("freeze(PKs=" + cmd.getOrders().size() + ",slots=" + cmd.getExecutingCommandTasks().size() + ")", this._lastFollowupFreezeTime);
      cmd.setSplitTimeLog(splitTimes);
    }
    if (this.log.isDebugEnabled()) {
      this.log.debug("scheduleFollowupFreeze: cmd = " + cmd.toShortString());
    }

    // after the freeze completes, check again; a failed freeze requests another followup
    execute(null, new CommandTask(cmd) {

      @Override
      public void commandSucceeded(final Object result) {
        synchronized (OrderMgr.this) {
          // A success only re-checks. Without a new request the next call returns at once, which
          // ends the chain.
          OrderMgr.this._pendingFollowupFreezeCount--;
        }
        OrderMgr.this.scheduleFollowupFreeze(false);
      }

      @Override
      public void commandFailed(final Throwable th) {
        synchronized (OrderMgr.this) {
          // A failure re-requests, so the next non-forced call sends a new freeze after the
          // back-off delay.
          OrderMgr.this.requestFollowup();
          OrderMgr.this._pendingFollowupFreezeCount--;
        }
        OrderMgr.this.scheduleFollowupFreeze(false);
      }
    }, null);
  }

  /**
   * Attached to freeze commands. It drops the PKs that are keys of a completed freeze's
   * getFilledSizeByOrder from _cancelingOrdersWithoutEntries.
   */
  private class CleanupCancelingOrdersWithoutEntries implements ClientTask.Listener {
    CleanupCancelingOrdersWithoutEntries() {
      super();
    }

    public void clientTaskStateChanged(final ClientTask task, final int oldState, final int newState) {
      final CommandTask commandTask = (CommandTask) task;
      // Acts only on state 3 with a return value. The return value is cast to
      // FreezeOrdersCmd.Response, so this listener is attached only to tasks whose command is a
      // FreezeOrdersCmd.
      if (newState == 3 && commandTask.getReturnValue() != null) {
        final FreezeOrdersCmd.Response freezeResponse = (FreezeOrdersCmd.Response) commandTask.getReturnValue();
        synchronized (OrderMgr.this) {

          // orders reported by the freeze no longer need to be remembered
          OrderMgr.this._cancelingOrdersWithoutEntries.removeAll(freezeResponse.getFilledSizeByOrder().keySet());
        }
      }
    }
  }

  /**
   * Attached to non-create commands. It sends a forced followup freeze when the command fails, so
   * pending cancellations go out without waiting for the back-off delay.
   */
  private class ScheduleFollowupFreezeOnFailure implements ClientTask.Listener {
    ScheduleFollowupFreezeOnFailure() {
      super();
    }

    public void clientTaskStateChanged(final ClientTask task, final int oldState, final int newState) {
      final CommandTask commandTask = (CommandTask) task;
      // Fires on state 3 with a failure; scheduleFollowupFreeze still sends nothing unless a
      // request is pending.
      if (newState == 3 && commandTask.getFailure() != null) {

        // the command failed: freeze the canceling orders right away
        OrderMgr.this.scheduleFollowupFreeze(true);
      }
    }
  }

  public void addOrderMgrListener(final OrderMgr.Listener li) {
    // Registering a listener keeps the manager from being garbage collected; null is rejected.
    if (li == null) {
      throw new IllegalArgumentException("Cannot add a null listener");
    }
    this._listeners.add(li);
    setAllowsGC(false);
  }

  public void removeOrderMgrListener(final OrderMgr.Listener li) {
    this._listeners.remove(li);
    // GC is allowed again only when no OrderMgr listener and no perishable listener remains.
    setAllowsGC(this._listeners.isEmpty() && getPerishableListeners().isEmpty());
  }

  public void addPerishableListener(final Perishable.Listener li) {
    super.addPerishableListener(li);
    // Perishable listeners pin the manager in the same way.
    setAllowsGC(false);
  }

  public void removePerishableListener(final Perishable.Listener li) {
    super.removePerishableListener(li);
    setAllowsGC(this._listeners.isEmpty() && getPerishableListeners().isEmpty());
  }

  protected void handleConnectedAndAuthenticated(final boolean miniTopology) {
    scheduleFollowupFreeze(true); // send any pending cancel requests
    super.handleConnectedAndAuthenticated(miniTopology);
  }

  protected void handleDisconnected() {
    super.handleDisconnected();
    // Only a session whose user principal has price feed permission drops its cancellation state
    // on disconnect. Any other session keeps the sets for later freezes.
    final UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    final boolean priceFeed = userPrincipal != null && userPrincipal.getPermissions().isPriceFeed();
    if (priceFeed) {
      synchronized (this) {
        this._cancelingEntries.clear();
        this._cancelingOrdersWithoutEntries.clear();
        this._predecessorsBySymbolOrRoom.clear();
      }
    }
  }

  protected void fireEntryAdded(final OrderMgr.Entry addedEntry) {
    this.log.debugCall("fireEntryAdded", addedEntry);
    // Listener exceptions are handled or logged one at a time, so a failing listener does not stop
    // the others.
    for (final Listener listener : this._listeners) {
      try {
        listener.orderEntryAdded(this, addedEntry);
      } catch (final RuntimeException ex) {
        ExceptionUtil.handleExceptionOrLog(ex, this.log);
      }
    }

    // run this after the listeners are finished running
    final OrderPK orderPK = addedEntry.getValue().getPK();
    if (orderPK != null) {
      synchronized (this) {
        // A PK that was passed to cancel(OrderPK) before its entry existed is removed here, and
        // its entry is canceled.
        if (this._cancelingOrdersWithoutEntries.remove(orderPK)) {
          cancel(addedEntry);
        }
      }
    }
  }

  protected void fireEntryChanged(final int oldState, final OrderMgr.Entry changedEntry) {
    if (this.log.isDebugEnabled()) {
      this.log.debugCall("fireEntryChanged", AbstractEntry.getStateName(oldState), changedEntry);
    }

    // cancelled entries no longer need to be frozen
    if (changedEntry.getState() == 2 || changedEntry.getState() == 70) {
      // Removing the entry before the listeners run means they already see it gone from
      // _cancelingEntries and from its predecessor set.
      removeCancelingEntry(changedEntry);
    }
    for (final Listener listener : this._listeners) {
      try {
        listener.orderEntryChanged(this, oldState, changedEntry);
      } catch (final RuntimeException ex) {
        ExceptionUtil.handleExceptionOrLog(ex, this.log);
      }
    }

    // run this after the listeners are finished running
    final OrderPK orderPK = changedEntry.getValue().getPK();
    if (orderPK != null) {
      synchronized (this) {
        // Same late cancel as in fireEntryAdded, for a PK remembered by cancel(OrderPK).
        if (this._cancelingOrdersWithoutEntries.remove(orderPK)) {
          cancel(changedEntry);
        }
      }
    }
  }

  protected void fireEntryExpired(final OrderMgr.Entry expiredEntry) {
    this.log.debugCall("fireEntryExpired", expiredEntry);
    synchronized (this) {
      // The entry stops counting as user-requested once it expires, so entryCancelWasRequested
      // returns false for it.
      this._userRequestedCancelEntries.remove(expiredEntry);
    }
    for (final Listener listener : this._listeners) {
      try {
        listener.orderEntryExpired(this, expiredEntry);
      } catch (final RuntimeException ex) {
        ExceptionUtil.handleExceptionOrLog(ex, this.log);
      }
    }
  }

  /**
   * Notified when entries are added, changed or expired.
   */
  public interface Listener {
    /**
     * Called before a remembered PK of the added entry is canceled, since that cancel runs after
     * all listeners return.
     */
    public void orderEntryAdded(final OrderMgr orderMgr, final Entry orderEntry);

    /**
     * Called when the state or value of an entry changes, including its cancelation status.
     */
    public void orderEntryChanged( final OrderMgr orderMgr, final int oldState, final OrderMgr.Entry orderEntry);

    /**
     * Called after the entry was removed from the user-requested set.
     */
    public void orderEntryExpired(final OrderMgr orderMgr, final Entry orderEntry);
  }

  /**
   * Returns true only if the entry was not yet canceling, and callers request a followup freeze
   * only then. Outside strict mode the entry also joins its symbol or room predecessor set.
   */
  private synchronized boolean addCancelingEntry(final Entry entry) {
    if (!this._strictPredecessorLogic) {
      getPredecessors(entry).add(entry);
    }
    return this._cancelingEntries.add(entry);
  }

  /**
   * Mirror of addCancelingEntry. In strict mode the canceling set is itself the predecessor set,
   * so one removal covers both.
   */
  private synchronized boolean removeCancelingEntry(final Entry entry) {
    if (!this._strictPredecessorLogic) {
      getPredecessors(entry).remove(entry);
    }
    return this._cancelingEntries.remove(entry);
  }

  /**
   * Get the canceling entries that a command for the given room, symbol or entry has to freeze first.
   * The collections of a symbol and a room are merged when an entry has both.
   */
  private synchronized Collection<Entry> getPredecessors(final Object roomOrSymbolOrEntry) {
    // In strict mode the live _cancelingEntries set is returned, not a copy.
    if (this._strictPredecessorLogic) {
      
      // anything could end up conflicting
      return this._cancelingEntries;
    } else if (roomOrSymbolOrEntry instanceof Entry) {
      final Entry orderEntry = (Entry) roomOrSymbolOrEntry;
      final String symbol = orderEntry.getValue().getSymbol();
      final RoomPK roomPK = orderEntry.getValue().getRoom();
      if (symbol != null) {
        // An entry with both a symbol and a room merges their sets so that both keys share one.
        // Example: with symbol set {A} and room set {B}, B is added to {A}, the room key then maps
        // to {A, B}, and later lookups by either key agree.
        Collection<Entry> symbolBasedEntries = this._predecessorsBySymbolOrRoom.get(symbol);
        if (roomPK != null) {
          final Collection<Entry> roomBasedEntries = this._predecessorsBySymbolOrRoom.get(roomPK);
          if (symbolBasedEntries != null) {
            if (roomBasedEntries != null) {
              if (symbolBasedEntries != roomBasedEntries) {
                symbolBasedEntries.addAll(roomBasedEntries);
                this._predecessorsBySymbolOrRoom.put(roomPK, symbolBasedEntries);
              }
              return symbolBasedEntries;
            } else {
              this._predecessorsBySymbolOrRoom.put(roomPK, symbolBasedEntries);
              return symbolBasedEntries;
            }
          } else if (roomBasedEntries != null) {
            this._predecessorsBySymbolOrRoom.put(symbol, roomBasedEntries);
            return roomBasedEntries;
          } else {
            // Neither key is known yet, so one new set is shared by both.
            final Set<Entry> sharedEntries = new HashSet<Entry>();
            this._predecessorsBySymbolOrRoom.put(symbol, sharedEntries);
            this._predecessorsBySymbolOrRoom.put(roomPK, sharedEntries);
            return sharedEntries;
          }
        } else {
          if (symbolBasedEntries == null) {
            symbolBasedEntries = new HashSet<Entry>();
            this._predecessorsBySymbolOrRoom.put(symbol, symbolBasedEntries);

          }
          return symbolBasedEntries;
        }
      } else if (roomPK != null) {
        Collection<Entry> roomBasedEntries = this._predecessorsBySymbolOrRoom.get(roomPK);
        if (roomBasedEntries == null) {
          roomBasedEntries = new HashSet<Entry>();
          this._predecessorsBySymbolOrRoom.put(roomPK, roomBasedEntries);
        }
        return roomBasedEntries;
      } else {
        // An entry with neither room nor symbol gets a throwaway set, so adding it there has no
        // lasting effect and it never appears as a predecessor.
        this.log.info("getPredecessors: no room or symbol for entry " + orderEntry.getUniqueEntryID());
        return new HashSet<Entry>();
      }
    } else {
      // Any other key, such as a symbol String or RoomPK passed by createOrder, is looked up
      // directly and gets an empty set on first use. That set is stored, so later additions
      // through an entry with the same symbol land in it.
      Collection<Entry> entries = this._predecessorsBySymbolOrRoom.get(roomOrSymbolOrEntry);
      if (entries == null) {
        entries = new HashSet<Entry>();
        this._predecessorsBySymbolOrRoom.put(roomOrSymbolOrEntry, entries);
      }
      return entries;
    }
  }


  /**
   * Wraps the given subcommand in a FreezeOrdersCmd that freezes the canceling predecessor orders
   * of the given room, symbol or entry and all canceling orders without entries. If there is nothing
   * to freeze, the subcommand is returned.
   */
  private synchronized Command wrapWithFreezeOrdersCmd(final FreezeOrdersCmd.Subcommand subcommand, final Object roomOrSymbolOrEntry, final SplitTimeLog splitTimes) {
    this.log.debugCall("wrapWithFreezeOrdersCmd", subcommand);

    // The whole method holds the manager's monitor, so the predecessor set cannot change while it
    // is read.
    final Collection<Entry> predecessors = getPredecessors(roomOrSymbolOrEntry);
    OrderPKSet pks = OrderPKSet.EMPTY;
    List<CommandTask> pendingCommandTasks = null;

    // construct list of all orders relevant to this symbol/room 
    for (final Entry cancelingEntry : predecessors) {
      final OrderPK orderPK = cancelingEntry.getValue().getPK();
      if (orderPK != null) {
        pks = (OrderPKSet) pks.withAdd(orderPK);
      } else {
        if (pendingCommandTasks == null) {
          pendingCommandTasks = new ArrayList<CommandTask>();
        }
        pendingCommandTasks.add(cancelingEntry.getExecutingCommandTask());
      }
    }

    // PKs canceled before their entries existed are frozen ahead of every command, whatever its
    // symbol or room.
    if (!this._cancelingOrdersWithoutEntries.isEmpty()) {
      pks = (OrderPKSet) pks.withAddAll(this._cancelingOrdersWithoutEntries);
    }

    final Command result;
    // With nothing to freeze, the subcommand is sent bare; callers and getExecutionTimeout
    // therefore unwrap a FreezeOrdersCmd only when one is present.
    if (pks.isEmpty() && pendingCommandTasks == null) {
      result = subcommand;
    } else {
      final FreezeOrdersCmd cmd = new FreezeOrdersCmd(pks, pendingCommandTasks, subcommand);
      splitTimes.append("freeze(PKs=" + cmd.getOrders().size() + ", slots=" + cmd.getExecutingCommandTasks().size() + ")", System.currentTimeMillis());
      result = cmd;
    }
    if (result != null) {
      // The log is attached to whichever command is sent, bare or wrapped.
      result.setSplitTimeLog(splitTimes);
    }
    return result;
  }
}
