package com.tallero.sess;

import com.tallero.node.NodePK;
import com.tallero.order.OrderPKSet;
import com.tallero.quote.QuotePKSet;
import com.tallero.quotereq.QuoteRequestPKSet;
import com.tallero.room.RoomPKSet;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableLongTreeMapPacker;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.PrimitiveWrapperPacker;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

import org.w3c.dom.Element;

/**
 * A change set for a SessionRecord. It holds one bit per property in _changed and, for each set
 * bit, the property's new value. Every form it takes (Java serialization, the packed form and XML)
 * is driven by the same mask and the same property order.
 */
public class SessionRecordDelta
implements BusinessObjectDelta,
           Externalizable,
           Packable,
           DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(SessionRecordDelta.class);

    /**
     * The packed form's version tag. Readers compare it exactly, and its bitwise complement is
     * reserved to mark a null delta.
     */
    static final int PACKED_FORM_VERSION = 669269143;

    // This is the empty delta, it can be used for creating real deltas using the builder
    // methods of this class.
    public static final SessionRecordDelta NO_CHANGE = new SessionRecordDelta();

    //
    // Property bitmask values
    //
    public static final long PK_CHANGED = 0x1;
    /**
     * These bit values go into every serialized mask. Each must stay a distinct single bit with
     * its current value, and the same holds for PK_CHANGED above. The eighteen bits run from 0x1
     * to 0x20000.
     */
    public static final long LOGIN_NAME_CHANGED = 0x2;
    public static final long USER_AGENT_CHANGED = 0x4;
    public static final long INET_ADDRESS_CHANGED = 0x8;
    public static final long USER_CHANGED = 0x10;
    public static final long NODE_CHANGED = 0x20;
    public static final long PERMISSIONS_CHANGED = 0x40;
    public static final long CONNECT_TIME_CHANGED = 0x80;
    public static final long DISCONNECT_TIME_CHANGED = 0x100;
    public static final long LAST_ACTIVE_TIME_CHANGED = 0x200;
    public static final long STATUS_CHANGED = 0x400;
    public static final long ACTIVE_SESSION_ORDERS_CHANGED = 0x800;
    public static final long ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED = 0x1000;
    public static final long ACTIVE_SESSION_QUOTES_CHANGED = 0x2000;
    public static final long RECENT_DEALS_CHANGED = 0x4000;
    public static final long RECENT_ACCEPTED_QUOTES_CHANGED = 0x8000;
    public static final long BOUND_CONNECTION_CHANGED = 0x10000;
    public static final long SUBSCRIBED_ROOMS_CHANGED = 0x20000;

    //
    // Property groups bitmask values (for unions & differences)
    //
    public static final long CONST_PROPERTIES = (PK_CHANGED | LOGIN_NAME_CHANGED |
        USER_AGENT_CHANGED | INET_ADDRESS_CHANGED | USER_CHANGED | NODE_CHANGED |
        PERMISSIONS_CHANGED | CONNECT_TIME_CHANGED);
    /**
     * Evaluates to 0x107FF. It is the constant group 0xFF plus disconnect time, last active time,
     * status and bound connection.
     */
    public static final long PERSISTENT_PROPERTIES = (CONST_PROPERTIES | DISCONNECT_TIME_CHANGED |
        LAST_ACTIVE_TIME_CHANGED | STATUS_CHANGED | BOUND_CONNECTION_CHANGED);
    /**
     * Evaluates to 0x3FFFF, covering all eighteen property bits. CONST_PROPERTIES is already
     * contained in PERSISTENT_PROPERTIES, so listing both changes nothing.
     */
    public static final long ALL_PROPERTIES = (CONST_PROPERTIES | PERSISTENT_PROPERTIES |
        ACTIVE_SESSION_ORDERS_CHANGED | ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED |
        ACTIVE_SESSION_QUOTES_CHANGED | RECENT_DEALS_CHANGED | RECENT_ACCEPTED_QUOTES_CHANGED |
        SUBSCRIBED_ROOMS_CHANGED);

    //
    // Lazily calculated hash code
    //
    private transient int _hash;

    //
    // Delta state
    //
    long _changed;
    /**
     * Each value field is meaningful only while its bit in _changed is set. Otherwise it holds its
     * default, and every getter, serializer and comparison skips it.
     */
    private SessionRecordPK _pk;               // PK_CHANGED
    private String _loginName;              // LOGIN_NAME_CHANGED
    private String _userAgent;              // USER_AGENT_CHANGED
    private String _inetAddress;            // INET_ADDRESS_CHANGED
    private UserPK _user;                      // USER_CHANGED
    private NodePK _node;                      // NODE_CHANGED
    private UserPermissions _permissions;         // PERMISSIONS_CHANGED
    private long _connectTime;               // CONNECT_TIME_CHANGED
    private long _disconnectTime;            // DISCONNECT_TIME_CHANGED
    private long _lastActiveTime;            // LAST_ACTIVE_TIME_CHANGED
    private char _status;                    // STATUS_CHANGED
    private OrderPKSet _activeSessionOrders;    // ACTIVE_SESSION_ORDERS_CHANGED
    private QuoteRequestPKSet _activeSessionQuoteRequests; // ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED
    private QuotePKSet _activeSessionQuotes;   // ACTIVE_SESSION_QUOTES_CHANGED
    private ImmutableLongTreeMap<Long> _recentDeals;  // RECENT_DEALS_CHANGED
    private ImmutableLongTreeMap<Long> _recentAcceptedQuotes; // RECENT_ACCEPTED_QUOTES_CHANGED
    private String _boundConnection;        // BOUND_CONNECTION_CHANGED
    private RoomPKSet _subscribedRooms;     // SUBSCRIBED_ROOMS_CHANGED


    /**
     * Constructs an empty delta, does not care about "before" or "after" states
     * of the represented object - no properties are included in this empty delta.
     */
    public SessionRecordDelta()
    {
    }


    /**
     * Constructs a delta representing the difference between two instances of
     * the involved type.
     */
    public SessionRecordDelta(
            final SessionRecord oldRecord,
            final SessionRecord newRecord)
    {
        // -1L sets every bit, so every property is compared. Bits beyond ALL_PROPERTIES have no
        // effect because only known bits are tested.
        this(oldRecord, newRecord, -1L);
    }


    /**
     * Constructs a delta representing the difference between two instances of
     * the involved type.
     */
    public SessionRecordDelta(
            final SessionRecord oldRecord, // can be null for delta vs. full object
            final SessionRecord newRecord,
            final long mask)               // mask can be ALL_PROPERTIES
    {
        //
        // Shortcut return for identity check
        //
        if (oldRecord == newRecord && newRecord != null)
        {
            // Passing the same non-null record twice yields an empty delta without reading any
            // property. Two nulls do not take this shortcut.
            return;
        }

        //
        // Compare each property according to mask
        //

        {
            SessionRecordPK oldPK, newPK;
            // When oldRecord is null, every property selected by the mask is included
            // unconditionally. Otherwise a property is included only if the old and new values are
            // not the same reference and are not equal. A null on exactly one side counts as a
            // change, and null on both sides does not. newRecord must be non-null whenever the
            // mask selects any property.
            if ((mask & PK_CHANGED) != 0 && (oldRecord == null ||
              (oldPK = oldRecord.getPK()) != (newPK = newRecord.getPK()) &&
              (oldPK == null || newPK == null || !oldPK.equals(newPK))))
            {
                _changed |= PK_CHANGED;
                // The value is fetched again from newRecord instead of reusing newPK, because
                // newPK is assigned only when oldRecord is non-null. The same pattern repeats for
                // each property below.
                _pk = newRecord.getPK();
            }
        }

        {
            String oldLoginName, newLoginName;
            if ((mask & LOGIN_NAME_CHANGED) != 0 && (oldRecord == null ||
              (oldLoginName = oldRecord.getLoginName()) != (newLoginName = newRecord.getLoginName()) &&
              (oldLoginName == null || newLoginName == null || !oldLoginName.equals(newLoginName))))
            {
                _changed |= LOGIN_NAME_CHANGED;
                _loginName = newRecord.getLoginName();
            }
        }

        {
            String oldUserAgent, newUserAgent;
            if ((mask & USER_AGENT_CHANGED) != 0 && (oldRecord == null ||
              (oldUserAgent = oldRecord.getUserAgent()) != (newUserAgent = newRecord.getUserAgent()) &&
              (oldUserAgent == null || newUserAgent == null || !oldUserAgent.equals(newUserAgent))))
            {
                _changed |= USER_AGENT_CHANGED;
                _userAgent = newRecord.getUserAgent();
            }
        }

        {
            String oldInetAddress, newInetAddress;
            if ((mask & INET_ADDRESS_CHANGED) != 0 && (oldRecord == null ||
              (oldInetAddress = oldRecord.getInetAddress()) != (newInetAddress = newRecord.getInetAddress()) &&
              (oldInetAddress == null || newInetAddress == null || !oldInetAddress.equals(newInetAddress))))
            {
                _changed |= INET_ADDRESS_CHANGED;
                _inetAddress = newRecord.getInetAddress();
            }
        }

        {
            UserPK oldUser, newUser;
            if ((mask & USER_CHANGED) != 0 && (oldRecord == null ||
              (oldUser = oldRecord.getUser()) != (newUser = newRecord.getUser()) &&
              (oldUser == null || newUser == null || !oldUser.equals(newUser))))
            {
                _changed |= USER_CHANGED;
                _user = newRecord.getUser();
            }
        }

        {
            NodePK oldNode, newNode;
            if ((mask & NODE_CHANGED) != 0 && (oldRecord == null ||
              (oldNode = oldRecord.getNode()) != (newNode = newRecord.getNode()) &&
              (oldNode == null || newNode == null || !oldNode.equals(newNode))))
            {
                _changed |= NODE_CHANGED;
                _node = newRecord.getNode();
            }
        }

        {
            UserPermissions oldPermissions, newPermissions;
            if ((mask & PERMISSIONS_CHANGED) != 0 && (oldRecord == null ||
              (oldPermissions = oldRecord.getPermissions()) != (newPermissions = newRecord.getPermissions()) &&
              (oldPermissions == null || newPermissions == null || !oldPermissions.equals(newPermissions))))
            {
                _changed |= PERMISSIONS_CHANGED;
                _permissions = newRecord.getPermissions();
            }
        }

        {
            // Primitive times are compared by value, so there is no null handling. When oldRecord is
            // null the value is included even if it is 0.
            if ((mask & CONNECT_TIME_CHANGED) != 0 && (oldRecord == null ||
              oldRecord.getConnectTime() != newRecord.getConnectTime()))
            {
                _changed |= CONNECT_TIME_CHANGED;
                _connectTime = newRecord.getConnectTime();
            }
        }

        {
            if ((mask & DISCONNECT_TIME_CHANGED) != 0 && (oldRecord == null ||
              oldRecord.getDisconnectTime() != newRecord.getDisconnectTime()))
            {
                _changed |= DISCONNECT_TIME_CHANGED;
                _disconnectTime = newRecord.getDisconnectTime();
            }
        }

        {
            if ((mask & LAST_ACTIVE_TIME_CHANGED) != 0 && (oldRecord == null ||
              oldRecord.getLastActiveTime() != newRecord.getLastActiveTime()))
            {
                _changed |= LAST_ACTIVE_TIME_CHANGED;
                _lastActiveTime = newRecord.getLastActiveTime();
            }
        }

        {
            // Status is a char compared by value. It is included whenever it differs, or when
            // there is no old record.
            if ((mask & STATUS_CHANGED) != 0 && (oldRecord == null ||
              oldRecord.getStatus() != newRecord.getStatus()))
            {
                _changed |= STATUS_CHANGED;
                _status = newRecord.getStatus();
            }
        }

        {
            OrderPKSet oldActiveSessionOrders, newActiveSessionOrders;
            if ((mask & ACTIVE_SESSION_ORDERS_CHANGED) != 0 && (oldRecord == null ||
              (oldActiveSessionOrders = oldRecord.getActiveSessionOrders()) != (newActiveSessionOrders = newRecord.getActiveSessionOrders()) &&
              (oldActiveSessionOrders == null || newActiveSessionOrders == null || !oldActiveSessionOrders.equals(newActiveSessionOrders))))
            {
                _changed |= ACTIVE_SESSION_ORDERS_CHANGED;
                _activeSessionOrders = newRecord.getActiveSessionOrders();
            }
        }

        {
            QuoteRequestPKSet oldActiveSessionQuoteRequests, newActiveSessionQuoteRequests;
            if ((mask & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0 && (oldRecord == null ||
              (oldActiveSessionQuoteRequests = oldRecord.getActiveSessionQuoteRequests()) != (newActiveSessionQuoteRequests = newRecord.getActiveSessionQuoteRequests()) &&
              (oldActiveSessionQuoteRequests == null || newActiveSessionQuoteRequests == null || !oldActiveSessionQuoteRequests.equals(newActiveSessionQuoteRequests))))
            {
                _changed |= ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED;
                _activeSessionQuoteRequests = newRecord.getActiveSessionQuoteRequests();
            }
        }

        {
            QuotePKSet oldActiveSessionQuotes, newActiveSessionQuotes;
            if ((mask & ACTIVE_SESSION_QUOTES_CHANGED) != 0 && (oldRecord == null ||
              (oldActiveSessionQuotes = oldRecord.getActiveSessionQuotes()) != (newActiveSessionQuotes = newRecord.getActiveSessionQuotes()) &&
              (oldActiveSessionQuotes == null || newActiveSessionQuotes == null || !oldActiveSessionQuotes.equals(newActiveSessionQuotes))))
            {
                _changed |= ACTIVE_SESSION_QUOTES_CHANGED;
                _activeSessionQuotes = newRecord.getActiveSessionQuotes();
            }
        }

        {
            ImmutableLongTreeMap oldRecentDeals, newRecentDeals;
            if ((mask & RECENT_DEALS_CHANGED) != 0 && (oldRecord == null ||
              (oldRecentDeals = oldRecord.getRecentDeals()) != (newRecentDeals = newRecord.getRecentDeals()) &&
              (oldRecentDeals == null || newRecentDeals == null || !oldRecentDeals.equals(newRecentDeals))))
            {
                _changed |= RECENT_DEALS_CHANGED;
                _recentDeals = newRecord.getRecentDeals();
            }
        }

        {
            ImmutableLongTreeMap oldRecentAcceptedQuotes, newRecentAcceptedQuotes;
            if ((mask & RECENT_ACCEPTED_QUOTES_CHANGED) != 0 && (oldRecord == null ||
              (oldRecentAcceptedQuotes = oldRecord.getRecentAcceptedQuotes()) != (newRecentAcceptedQuotes = newRecord.getRecentAcceptedQuotes()) &&
              (oldRecentAcceptedQuotes == null || newRecentAcceptedQuotes == null || !oldRecentAcceptedQuotes.equals(newRecentAcceptedQuotes))))
            {
                _changed |= RECENT_ACCEPTED_QUOTES_CHANGED;
                _recentAcceptedQuotes = newRecord.getRecentAcceptedQuotes();
            }
        }

        {
            String oldBoundConnection, newBoundConnection;
            if ((mask & BOUND_CONNECTION_CHANGED) != 0 && (oldRecord == null ||
              (oldBoundConnection = oldRecord.getBoundConnection()) != (newBoundConnection = newRecord.getBoundConnection()) &&
              (oldBoundConnection == null || newBoundConnection == null || !oldBoundConnection.equals(newBoundConnection))))
            {
                _changed |= BOUND_CONNECTION_CHANGED;
                _boundConnection = newRecord.getBoundConnection();
            }
        }

        {
            RoomPKSet oldSubscribedRooms, newSubscribedRooms;
            if ((mask & SUBSCRIBED_ROOMS_CHANGED) != 0 && (oldRecord == null ||
              (oldSubscribedRooms = oldRecord.getSubscribedRooms()) != (newSubscribedRooms = newRecord.getSubscribedRooms()) &&
              (oldSubscribedRooms == null || newSubscribedRooms == null || !oldSubscribedRooms.equals(newSubscribedRooms))))
            {
                _changed |= SUBSCRIBED_ROOMS_CHANGED;
                _subscribedRooms = newRecord.getSubscribedRooms();
            }
        }

    }



    /**
     * Indicates whether this delta is empty - that is no property change has
     * been captured in the state of this delta.
     */
    public boolean isEmpty()
    {
        // True only when no bit is set. A delta whose values all match the target is still
        // non-empty if its bits are set.
        return _changed == 0;
    }


    /**
     * Returns 'mask' bitfield reflecting the "changed" state of all properties
     * present on this delta object. Users of this delta can check the contents
     * of this properties using three sets of methods:
     *
     * <pre>
     *     boolean is<Property>Changed()
     *     <PropType> getNew<Property>()
     *     <OwningType> withSet<Property>(<PropType> value)
     * </pre>
     *
     * To examine the state of a specific property, the client can use one of
     * the included mask pseudo-constants:
     *
     * <pre>
     *     PK_CHANGED, LOGIN_NAME_CHANGED, USER_AGENT_CHANGED, ...
     * </pre>
     *
     * @return long bitmask reflecting the valid properties.
     */
    public long getChanged()
    {
        // Deltas built by this class's constructors, builder methods, join and XML decoding only
        // ever carry bits within ALL_PROPERTIES. Deltas read from a stream carry whatever mask was
        // read.
        return _changed;
    }


    /**
     * Indicates whether the value for property PK has changed.
     */
    public boolean isPKChanged()
    {
        return (_changed & PK_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property PK. The returned value is not
     * meaningful if isPKChanged() returns false.
     *
     * @return actual new PK
     */
    public SessionRecordPK getNewPK()
    {
        // Throws rather than returning a stale or default field when the property is not in the
        // delta. Every getNew* method below follows the same rule.
        if ((_changed & PK_CHANGED) == 0)
        {
            throw new IllegalStateException("no new PK value available");
        }
        return _pk;
    }


    /**
     * "Modifies" this delta to include a new value for PK. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new PK to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetPK(
        final SessionRecordPK value)
    {
        // Copies every other included property into a fresh delta and then sets this one. This
        // delta, including the shared NO_CHANGE, is never modified, and the new delta starts with
        // an uncomputed hash.
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~PK_CHANGED);
        copy._changed |= PK_CHANGED;
        copy._pk = value;
        return copy;
    }


    /**
     * Indicates whether the value for property loginName has changed.
     */
    public boolean isLoginNameChanged()
    {
        return (_changed & LOGIN_NAME_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property loginName. The returned value is not
     * meaningful if isLoginNameChanged() returns false.
     *
     * @return actual new loginName
     */
    public String getNewLoginName()
    {
        if ((_changed & LOGIN_NAME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new loginName value available");
        }
        return _loginName;
    }


    /**
     * "Modifies" this delta to include a new value for loginName. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new loginName to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetLoginName(
        final String value)
    {
        // Length limit for loginName is 20 characters, and null is allowed. The check runs before
        // cloning, so a rejected value creates nothing. The constructor, readExternal, the packed
        // reader and the XML decoder do not apply this limit.
        if (value != null && value.length() > 20)
        {
            throw new IllegalArgumentException(
                "string '" + value + "' is too long, "+
                "max allowed length is " + 20);
        }
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~LOGIN_NAME_CHANGED);
        copy._changed |= LOGIN_NAME_CHANGED;
        copy._loginName = value;
        return copy;
    }


    /**
     * Indicates whether the value for property userAgent has changed.
     */
    public boolean isUserAgentChanged()
    {
        return (_changed & USER_AGENT_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property userAgent. The returned value is not
     * meaningful if isUserAgentChanged() returns false.
     *
     * @return actual new userAgent
     */
    public String getNewUserAgent()
    {
        if ((_changed & USER_AGENT_CHANGED) == 0)
        {
            throw new IllegalStateException("no new userAgent value available");
        }
        return _userAgent;
    }


    /**
     * "Modifies" this delta to include a new value for userAgent. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new userAgent to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetUserAgent(
        final String value)
    {
        // Length limit for userAgent is 200 characters, and null is allowed. Only this builder
        // method checks it.
        if (value != null && value.length() > 200)
        {
            throw new IllegalArgumentException(
                "string '" + value + "' is too long, "+
                "max allowed length is " + 200);
        }
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~USER_AGENT_CHANGED);
        copy._changed |= USER_AGENT_CHANGED;
        copy._userAgent = value;
        return copy;
    }


    /**
     * Indicates whether the value for property inetAddress has changed.
     */
    public boolean isInetAddressChanged()
    {
        return (_changed & INET_ADDRESS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property inetAddress. The returned value is not
     * meaningful if isInetAddressChanged() returns false.
     *
     * @return actual new inetAddress
     */
    public String getNewInetAddress()
    {
        if ((_changed & INET_ADDRESS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new inetAddress value available");
        }
        return _inetAddress;
    }


    /**
     * "Modifies" this delta to include a new value for inetAddress. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new inetAddress to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetInetAddress(
        final String value)
    {
        // Length limit for inetAddress is 40 characters, and null is allowed. Only this builder
        // method checks it.
        if (value != null && value.length() > 40)
        {
            throw new IllegalArgumentException(
                "string '" + value + "' is too long, "+
                "max allowed length is " + 40);
        }
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~INET_ADDRESS_CHANGED);
        copy._changed |= INET_ADDRESS_CHANGED;
        copy._inetAddress = value;
        return copy;
    }


    /**
     * Indicates whether the value for property user has changed.
     */
    public boolean isUserChanged()
    {
        return (_changed & USER_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property user. The returned value is not
     * meaningful if isUserChanged() returns false.
     *
     * @return actual new user
     */
    public UserPK getNewUser()
    {
        if ((_changed & USER_CHANGED) == 0)
        {
            throw new IllegalStateException("no new user value available");
        }
        return _user;
    }


    /**
     * "Modifies" this delta to include a new value for user. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new user to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetUser(
        final UserPK value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~USER_CHANGED);
        copy._changed |= USER_CHANGED;
        copy._user = value;
        return copy;
    }


    /**
     * Indicates whether the value for property node has changed.
     */
    public boolean isNodeChanged()
    {
        return (_changed & NODE_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property node. The returned value is not
     * meaningful if isNodeChanged() returns false.
     *
     * @return actual new node
     */
    public NodePK getNewNode()
    {
        if ((_changed & NODE_CHANGED) == 0)
        {
            throw new IllegalStateException("no new node value available");
        }
        return _node;
    }


    /**
     * "Modifies" this delta to include a new value for node. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new node to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetNode(
        final NodePK value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~NODE_CHANGED);
        copy._changed |= NODE_CHANGED;
        copy._node = value;
        return copy;
    }


    /**
     * Indicates whether the value for property permissions has changed.
     */
    public boolean isPermissionsChanged()
    {
        return (_changed & PERMISSIONS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property permissions. The returned value is not
     * meaningful if isPermissionsChanged() returns false.
     *
     * @return actual new permissions
     */
    public UserPermissions getNewPermissions()
    {
        if ((_changed & PERMISSIONS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new permissions value available");
        }
        return _permissions;
    }


    /**
     * "Modifies" this delta to include a new value for permissions. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new permissions to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetPermissions(
        final UserPermissions value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~PERMISSIONS_CHANGED);
        copy._changed |= PERMISSIONS_CHANGED;
        copy._permissions = value;
        return copy;
    }


    /**
     * Indicates whether the value for property connectTime has changed.
     */
    public boolean isConnectTimeChanged()
    {
        return (_changed & CONNECT_TIME_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property connectTime. The returned value is not
     * meaningful if isConnectTimeChanged() returns false.
     *
     * @return actual new connectTime
     */
    public long getNewConnectTime()
    {
        if ((_changed & CONNECT_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new connectTime value available");
        }
        return _connectTime;
    }


    /**
     * "Modifies" this delta to include a new value for connectTime. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new connectTime to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetConnectTime(
        final long value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~CONNECT_TIME_CHANGED);
        copy._changed |= CONNECT_TIME_CHANGED;
        copy._connectTime = value;
        return copy;
    }


    /**
     * Indicates whether the value for property disconnectTime has changed.
     */
    public boolean isDisconnectTimeChanged()
    {
        return (_changed & DISCONNECT_TIME_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property disconnectTime. The returned value is not
     * meaningful if isDisconnectTimeChanged() returns false.
     *
     * @return actual new disconnectTime
     */
    public long getNewDisconnectTime()
    {
        if ((_changed & DISCONNECT_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new disconnectTime value available");
        }
        return _disconnectTime;
    }


    /**
     * "Modifies" this delta to include a new value for disconnectTime. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new disconnectTime to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetDisconnectTime(
        final long value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~DISCONNECT_TIME_CHANGED);
        copy._changed |= DISCONNECT_TIME_CHANGED;
        copy._disconnectTime = value;
        return copy;
    }


    /**
     * Indicates whether the value for property lastActiveTime has changed.
     */
    public boolean isLastActiveTimeChanged()
    {
        return (_changed & LAST_ACTIVE_TIME_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property lastActiveTime. The returned value is not
     * meaningful if isLastActiveTimeChanged() returns false.
     *
     * @return actual new lastActiveTime
     */
    public long getNewLastActiveTime()
    {
        if ((_changed & LAST_ACTIVE_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new lastActiveTime value available");
        }
        return _lastActiveTime;
    }


    /**
     * "Modifies" this delta to include a new value for lastActiveTime. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new lastActiveTime to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetLastActiveTime(
        final long value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~LAST_ACTIVE_TIME_CHANGED);
        copy._changed |= LAST_ACTIVE_TIME_CHANGED;
        copy._lastActiveTime = value;
        return copy;
    }


    /**
     * Indicates whether the value for property status has changed.
     */
    public boolean isStatusChanged()
    {
        return (_changed & STATUS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property status. The returned value is not
     * meaningful if isStatusChanged() returns false.
     *
     * @return actual new status
     */
    public char getNewStatus()
    {
        if ((_changed & STATUS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new status value available");
        }
        return _status;
    }


    /**
     * "Modifies" this delta to include a new value for status. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new status to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetStatus(
        final char value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~STATUS_CHANGED);
        copy._changed |= STATUS_CHANGED;
        copy._status = value;
        return copy;
    }


    /**
     * Indicates whether the value for property activeSessionOrders has changed.
     */
    public boolean isActiveSessionOrdersChanged()
    {
        return (_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property activeSessionOrders. The returned value is not
     * meaningful if isActiveSessionOrdersChanged() returns false.
     *
     * @return actual new activeSessionOrders
     */
    public OrderPKSet getNewActiveSessionOrders()
    {
        if ((_changed & ACTIVE_SESSION_ORDERS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new activeSessionOrders value available");
        }
        return _activeSessionOrders;
    }


    /**
     * "Modifies" this delta to include a new value for activeSessionOrders. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new activeSessionOrders to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetActiveSessionOrders(
        final OrderPKSet value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~ACTIVE_SESSION_ORDERS_CHANGED);
        copy._changed |= ACTIVE_SESSION_ORDERS_CHANGED;
        copy._activeSessionOrders = value;
        return copy;
    }


    /**
     * Indicates whether the value for property activeSessionQuoteRequests has changed.
     */
    public boolean isActiveSessionQuoteRequestsChanged()
    {
        return (_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property activeSessionQuoteRequests. The returned value is not
     * meaningful if isActiveSessionQuoteRequestsChanged() returns false.
     *
     * @return actual new activeSessionQuoteRequests
     */
    public QuoteRequestPKSet getNewActiveSessionQuoteRequests()
    {
        if ((_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new activeSessionQuoteRequests value available");
        }
        return _activeSessionQuoteRequests;
    }


    /**
     * "Modifies" this delta to include a new value for activeSessionQuoteRequests. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new activeSessionQuoteRequests to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetActiveSessionQuoteRequests(
        final QuoteRequestPKSet value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED);
        copy._changed |= ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED;
        copy._activeSessionQuoteRequests = value;
        return copy;
    }


    /**
     * Indicates whether the value for property activeSessionQuotes has changed.
     */
    public boolean isActiveSessionQuotesChanged()
    {
        return (_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property activeSessionQuotes. The returned value is not
     * meaningful if isActiveSessionQuotesChanged() returns false.
     *
     * @return actual new activeSessionQuotes
     */
    public QuotePKSet getNewActiveSessionQuotes()
    {
        if ((_changed & ACTIVE_SESSION_QUOTES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new activeSessionQuotes value available");
        }
        return _activeSessionQuotes;
    }


    /**
     * "Modifies" this delta to include a new value for activeSessionQuotes. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new activeSessionQuotes to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetActiveSessionQuotes(
        final QuotePKSet value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~ACTIVE_SESSION_QUOTES_CHANGED);
        copy._changed |= ACTIVE_SESSION_QUOTES_CHANGED;
        copy._activeSessionQuotes = value;
        return copy;
    }


    /**
     * Indicates whether the value for property recentDeals has changed.
     */
    public boolean isRecentDealsChanged()
    {
        return (_changed & RECENT_DEALS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property recentDeals. The returned value is not
     * meaningful if isRecentDealsChanged() returns false.
     *
     * @return actual new recentDeals
     */
    public ImmutableLongTreeMap<Long> getNewRecentDeals()
    {
        if ((_changed & RECENT_DEALS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new recentDeals value available");
        }
        return _recentDeals;
    }


    /**
     * "Modifies" this delta to include a new value for recentDeals. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new recentDeals to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetRecentDeals(
        final ImmutableLongTreeMap<Long> value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~RECENT_DEALS_CHANGED);
        copy._changed |= RECENT_DEALS_CHANGED;
        copy._recentDeals = value;
        return copy;
    }


    /**
     * Indicates whether the value for property recentAcceptedQuotes has changed.
     */
    public boolean isRecentAcceptedQuotesChanged()
    {
        return (_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property recentAcceptedQuotes. The returned value is not
     * meaningful if isRecentAcceptedQuotesChanged() returns false.
     *
     * @return actual new recentAcceptedQuotes
     */
    public ImmutableLongTreeMap<Long> getNewRecentAcceptedQuotes()
    {
        if ((_changed & RECENT_ACCEPTED_QUOTES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new recentAcceptedQuotes value available");
        }
        return _recentAcceptedQuotes;
    }


    /**
     * "Modifies" this delta to include a new value for recentAcceptedQuotes. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new recentAcceptedQuotes to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetRecentAcceptedQuotes(
        final ImmutableLongTreeMap<Long> value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~RECENT_ACCEPTED_QUOTES_CHANGED);
        copy._changed |= RECENT_ACCEPTED_QUOTES_CHANGED;
        copy._recentAcceptedQuotes = value;
        return copy;
    }


    /**
     * Indicates whether the value for property boundConnection has changed.
     */
    public boolean isBoundConnectionChanged()
    {
        return (_changed & BOUND_CONNECTION_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property boundConnection. The returned value is not
     * meaningful if isBoundConnectionChanged() returns false.
     *
     * @return actual new boundConnection
     */
    public String getNewBoundConnection()
    {
        if ((_changed & BOUND_CONNECTION_CHANGED) == 0)
        {
            throw new IllegalStateException("no new boundConnection value available");
        }
        return _boundConnection;
    }


    /**
     * "Modifies" this delta to include a new value for boundConnection. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new boundConnection to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetBoundConnection(
        final String value)
    {
        // Length limit for boundConnection is 80 characters, and null is allowed. Only this
        // builder method checks it.
        if (value != null && value.length() > 80)
        {
            throw new IllegalArgumentException(
                "string '" + value + "' is too long, "+
                "max allowed length is " + 80);
        }
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~BOUND_CONNECTION_CHANGED);
        copy._changed |= BOUND_CONNECTION_CHANGED;
        copy._boundConnection = value;
        return copy;
    }


    /**
     * Indicates whether the value for property subscribedRooms has changed.
     */
    public boolean isSubscribedRoomsChanged()
    {
        return (_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L;
    }


    /**
     * Returns the new value of property subscribedRooms. The returned value is not
     * meaningful if isSubscribedRoomsChanged() returns false.
     *
     * @return actual new subscribedRooms
     */
    public RoomPKSet getNewSubscribedRooms()
    {
        if ((_changed & SUBSCRIBED_ROOMS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new subscribedRooms value available");
        }
        return _subscribedRooms;
    }


    /**
     * "Modifies" this delta to include a new value for subscribedRooms. The attempt may
     * return a new delta object, leaving the original one (this) unchanged.
     * Therefore the client should always assign the result of this call and
     * shall not assume that this method changes the state of the delta and not
     * return 'this'.
     *
     * @param value new subscribedRooms to be set
     * @return new delta reflecting the change
     */
    public SessionRecordDelta withSetSubscribedRooms(
        final RoomPKSet value)
    {
        final SessionRecordDelta copy = (SessionRecordDelta) cloneSubset(~SUBSCRIBED_ROOMS_CHANGED);
        copy._changed |= SUBSCRIBED_ROOMS_CHANGED;
        copy._subscribedRooms = value;
        return copy;
    }


    /**
     * Joins this delta with another delta. The resulting delta allows
     * caller to query whether a particular property has changed and return
     * the new value of that property. If two deltas are joined, the property
     * values are recalled from the second delta, while having the properties
     * of the first delta as backup values. That way we get all values of the
     * second delta, while not losing any of the values in the first delta.
     * Basically it the same as doing the following for each property:
     *
     * <pre>
     *     if (delta2.is<Property>Changed())
     *     {
     *         newValue = delta2.getNew<Property>());
     *     }
     *     else if (delta1.is<Property>Changed())
     *     {
     *         newValue = delta1.getNew<Property>());
     *     }
     * </pre>
     *
     * @param another delta to be added to this one
     * @return joined delta
     */
    public BusinessObjectDelta join(
        final BusinessObjectDelta another)
    {
        // Casts the argument, so passing any other delta type throws ClassCastException. The join
        // is computed in full before the method returns.
        return join(new SessionRecordDelta[] { this, (SessionRecordDelta) another });
    }


    /**
     * Applies all property values present on the delta to the given target
     * object of the given type.
     *
     * @param object target to be changed
     */
    public void applyTo(final BusinessObject object)
    {
        // An empty delta returns before the interceptor is touched, so no before/after callbacks
        // fire.
        if (_changed == 0)
        {
            return;
        }
        // The target must be a SessionRecord, or ClassCastException is thrown before anything is
        // changed.
        SessionRecord typedBO = (SessionRecord) object;

        // notify interceptor before modifying transient properties
        BusinessObject.Interceptor interceptor = typedBO._getInterceptor();
        // The interceptor is detached before the setters run and reattached only in the finally
        // block. The before-callback receives the object with no interceptor attached.
        typedBO._setInterceptor(null);
        // Whatever the before-callback returns is handed back unchanged to the after-callback.
        Object interceptorData = (interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(typedBO));
        try
        {
            // Setters run in bit order, and only for included properties. Properties not in the
            // delta keep their current values on the target.
            if ((_changed & PK_CHANGED) != 0L)
            {
                typedBO.setPK(_pk);
            }

            if ((_changed & LOGIN_NAME_CHANGED) != 0L)
            {
                typedBO.setLoginName(_loginName);
            }

            if ((_changed & USER_AGENT_CHANGED) != 0L)
            {
                typedBO.setUserAgent(_userAgent);
            }

            if ((_changed & INET_ADDRESS_CHANGED) != 0L)
            {
                typedBO.setInetAddress(_inetAddress);
            }

            if ((_changed & USER_CHANGED) != 0L)
            {
                typedBO.setUser(_user);
            }

            if ((_changed & NODE_CHANGED) != 0L)
            {
                typedBO.setNode(_node);
            }

            if ((_changed & PERMISSIONS_CHANGED) != 0L)
            {
                typedBO.setPermissions(_permissions);
            }

            if ((_changed & CONNECT_TIME_CHANGED) != 0L)
            {
                typedBO.setConnectTime(_connectTime);
            }

            if ((_changed & DISCONNECT_TIME_CHANGED) != 0L)
            {
                typedBO.setDisconnectTime(_disconnectTime);
            }

            if ((_changed & LAST_ACTIVE_TIME_CHANGED) != 0L)
            {
                typedBO.setLastActiveTime(_lastActiveTime);
            }

            if ((_changed & STATUS_CHANGED) != 0L)
            {
                typedBO.setStatus(_status);
            }

            if ((_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L)
            {
                typedBO.setActiveSessionOrders(_activeSessionOrders);
            }

            if ((_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L)
            {
                typedBO.setActiveSessionQuoteRequests(_activeSessionQuoteRequests);
            }

            if ((_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L)
            {
                typedBO.setActiveSessionQuotes(_activeSessionQuotes);
            }

            if ((_changed & RECENT_DEALS_CHANGED) != 0L)
            {
                typedBO.setRecentDeals(_recentDeals);
            }

            if ((_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L)
            {
                typedBO.setRecentAcceptedQuotes(_recentAcceptedQuotes);
            }

            if ((_changed & BOUND_CONNECTION_CHANGED) != 0L)
            {
                typedBO.setBoundConnection(_boundConnection);
            }

            if ((_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L)
            {
                typedBO.setSubscribedRooms(_subscribedRooms);
            }
        }
        finally
        {
            // restore interceptor after modifying transient properties
            if (interceptor != null)
            {
                // Runs even if a setter throws, so an interceptor that was present is always
                // restored and receives its after-callback. When there was no interceptor, the
                // target is left with none.
                typedBO._setInterceptor(interceptor);
                interceptor.businessObjectAfterTransientChange(typedBO, interceptorData);
            }
        }
    }


    /**
     * Clones this delta to construct a new one containing only a subset of
     * properties included on 'this' delta.
     *
     * @param mask subset of properties to be copied
     * @return new delta containing ONLY the specified properties
     */
    public BusinessObjectDelta cloneSubset(final long mask)
    {
        // Always returns a new delta, even when the mask selects everything or nothing.
        SessionRecordDelta clone = new SessionRecordDelta();
        // Bits requested in mask but absent from this delta are dropped, so every getNew* below
        // finds its bit set. Values are shared by reference with this delta, not copied.
        long mask2 = getChanged() & mask;
        clone._changed = mask2;

        if ((mask2 & PK_CHANGED) != 0L)
        {
            clone._pk = getNewPK();
        }

        if ((mask2 & LOGIN_NAME_CHANGED) != 0L)
        {
            clone._loginName = getNewLoginName();
        }

        if ((mask2 & USER_AGENT_CHANGED) != 0L)
        {
            clone._userAgent = getNewUserAgent();
        }

        if ((mask2 & INET_ADDRESS_CHANGED) != 0L)
        {
            clone._inetAddress = getNewInetAddress();
        }

        if ((mask2 & USER_CHANGED) != 0L)
        {
            clone._user = getNewUser();
        }

        if ((mask2 & NODE_CHANGED) != 0L)
        {
            clone._node = getNewNode();
        }

        if ((mask2 & PERMISSIONS_CHANGED) != 0L)
        {
            clone._permissions = getNewPermissions();
        }

        if ((mask2 & CONNECT_TIME_CHANGED) != 0L)
        {
            clone._connectTime = getNewConnectTime();
        }

        if ((mask2 & DISCONNECT_TIME_CHANGED) != 0L)
        {
            clone._disconnectTime = getNewDisconnectTime();
        }

        if ((mask2 & LAST_ACTIVE_TIME_CHANGED) != 0L)
        {
            clone._lastActiveTime = getNewLastActiveTime();
        }

        if ((mask2 & STATUS_CHANGED) != 0L)
        {
            clone._status = getNewStatus();
        }

        if ((mask2 & ACTIVE_SESSION_ORDERS_CHANGED) != 0L)
        {
            clone._activeSessionOrders = getNewActiveSessionOrders();
        }

        if ((mask2 & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L)
        {
            clone._activeSessionQuoteRequests = getNewActiveSessionQuoteRequests();
        }

        if ((mask2 & ACTIVE_SESSION_QUOTES_CHANGED) != 0L)
        {
            clone._activeSessionQuotes = getNewActiveSessionQuotes();
        }

        if ((mask2 & RECENT_DEALS_CHANGED) != 0L)
        {
            clone._recentDeals = getNewRecentDeals();
        }

        if ((mask2 & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L)
        {
            clone._recentAcceptedQuotes = getNewRecentAcceptedQuotes();
        }

        if ((mask2 & BOUND_CONNECTION_CHANGED) != 0L)
        {
            clone._boundConnection = getNewBoundConnection();
        }

        if ((mask2 & SUBSCRIBED_ROOMS_CHANGED) != 0L)
        {
            clone._subscribedRooms = getNewSubscribedRooms();
        }


        return clone;
    }


    /**
     * Appends the names of the properties in the specified mask to the
     * given string builder. Names of properties are appended in the order of their
     * declaration using the specified delimiter to separate them.
     *
     * @param buffer string builder to append to
     * @param mask mask of properties to append
     * @param delimiter to be used between property names
     * @return given string builder
     */
    public StringBuilder appendFieldNames(StringBuilder buffer, long mask, String delimiter)
    {
        // The flag starts true and is cleared after the first name is appended. The delimiter is
        // therefore placed only between names, never before the first one or after the last. An
        // empty mask leaves the buffer unchanged.
        boolean written = true;

        if ((mask & PK_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("PK");
        }

        if ((mask & LOGIN_NAME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("loginName");
        }

        if ((mask & USER_AGENT_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("userAgent");
        }

        if ((mask & INET_ADDRESS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("inetAddress");
        }

        if ((mask & USER_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("user");
        }

        if ((mask & NODE_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("node");
        }

        if ((mask & PERMISSIONS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("permissions");
        }

        if ((mask & CONNECT_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("connectTime");
        }

        if ((mask & DISCONNECT_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("disconnectTime");
        }

        if ((mask & LAST_ACTIVE_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("lastActiveTime");
        }

        if ((mask & STATUS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("status");
        }

        if ((mask & ACTIVE_SESSION_ORDERS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionOrders");
        }

        if ((mask & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionQuoteRequests");
        }

        if ((mask & ACTIVE_SESSION_QUOTES_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionQuotes");
        }

        if ((mask & RECENT_DEALS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("recentDeals");
        }

        if ((mask & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("recentAcceptedQuotes");
        }

        if ((mask & BOUND_CONNECTION_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("boundConnection");
        }

        if ((mask & SUBSCRIBED_ROOMS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("subscribedRooms");
        }


        return buffer;
    }


    /**
     * Appends the values of properties in the specified mask to the
     * given string builder. Names of properties are appended in the order of their
     * declaration using the specified delimiter to separate them.
     *
     * @param buffer string builder to append to
     * @param mask mask of properties to append
     * @param delimiter to be used between property names
     * @param keyValueSeparator to be used between property name and value
     * @return given string builder
     */
    public StringBuilder appendFieldValues(StringBuilder buffer, long mask, String delimiter, String keyValueSeparator)
    {
        // Unlike appendFieldNames, this reads the values through getNew*. Every bit in mask must
        // therefore be set in this delta, or IllegalStateException is thrown partway through,
        // after some output has already been appended. Null values append as "null", and status
        // appends as a character.
        boolean written = true;

        if ((mask & PK_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("PK").append(keyValueSeparator).append(getNewPK());
        }

        if ((mask & LOGIN_NAME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("loginName").append(keyValueSeparator).append(getNewLoginName());
        }

        if ((mask & USER_AGENT_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("userAgent").append(keyValueSeparator).append(getNewUserAgent());
        }

        if ((mask & INET_ADDRESS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("inetAddress").append(keyValueSeparator).append(getNewInetAddress());
        }

        if ((mask & USER_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("user").append(keyValueSeparator).append(getNewUser());
        }

        if ((mask & NODE_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("node").append(keyValueSeparator).append(getNewNode());
        }

        if ((mask & PERMISSIONS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("permissions").append(keyValueSeparator).append(getNewPermissions());
        }

        if ((mask & CONNECT_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("connectTime").append(keyValueSeparator).append(getNewConnectTime());
        }

        if ((mask & DISCONNECT_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("disconnectTime").append(keyValueSeparator).append(getNewDisconnectTime());
        }

        if ((mask & LAST_ACTIVE_TIME_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("lastActiveTime").append(keyValueSeparator).append(getNewLastActiveTime());
        }

        if ((mask & STATUS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("status").append(keyValueSeparator).append(getNewStatus());
        }

        if ((mask & ACTIVE_SESSION_ORDERS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionOrders").append(keyValueSeparator).append(getNewActiveSessionOrders());
        }

        if ((mask & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionQuoteRequests").append(keyValueSeparator).append(getNewActiveSessionQuoteRequests());
        }

        if ((mask & ACTIVE_SESSION_QUOTES_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("activeSessionQuotes").append(keyValueSeparator).append(getNewActiveSessionQuotes());
        }

        if ((mask & RECENT_DEALS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("recentDeals").append(keyValueSeparator).append(getNewRecentDeals());
        }

        if ((mask & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("recentAcceptedQuotes").append(keyValueSeparator).append(getNewRecentAcceptedQuotes());
        }

        if ((mask & BOUND_CONNECTION_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("boundConnection").append(keyValueSeparator).append(getNewBoundConnection());
        }

        if ((mask & SUBSCRIBED_ROOMS_CHANGED) != 0L)
        {
            if (!written)
            {
                buffer.append(delimiter);
            }
            written = false;
            buffer.append("subscribedRooms").append(keyValueSeparator).append(getNewSubscribedRooms());
        }


        return buffer;
    }


    /**
     * Joins given array of deltas to one delta.
     *
     * @param deltas to be joined
     * @return joined delta
     */
    public static SessionRecordDelta join(final SessionRecordDelta[] deltas)
    {
        // Joins the whole array, with later entries overriding earlier ones property by property.
        return join(deltas, 0, deltas.length);
    }


    /**
     * Joins given array of deltas to one delta.
     *
     * @param deltas to be joined
     * @param start index
     * @param count number of items in the array to be processed
     * @return joined delta
     */
    public static SessionRecordDelta join(final SessionRecordDelta[] deltas, final int start, final int count)
    {
        // The result is always a new delta, even for a single input. With count 0 it is empty. A
        // null array or null element throws NullPointerException, and start/count outside the
        // array throw ArrayIndexOutOfBoundsException.
        SessionRecordDelta head = new SessionRecordDelta();
        // Walks the deltas from last to first, so for any property the latest delta that carries
        // it wins. Example: deltas[0] sets lastActiveTime=100 and status, and deltas[1] sets
        // lastActiveTime=200. The result then has lastActiveTime=200, plus status taken from
        // deltas[0].
        for (int i = start + count - 1; i >= start; i--)
        {
            // Only bits not already taken by a later delta pass this filter. So each getNew* below
            // is called only for a bit present in cur, and never throws.
            SessionRecordDelta cur = deltas[i];
            // allow only values not included on old settings
            long mask = cur.getChanged() & (~head._changed);

            if ((mask & PK_CHANGED) != 0L)
            {
                head._pk = cur.getNewPK();
            }

            if ((mask & LOGIN_NAME_CHANGED) != 0L)
            {
                head._loginName = cur.getNewLoginName();
            }

            if ((mask & USER_AGENT_CHANGED) != 0L)
            {
                head._userAgent = cur.getNewUserAgent();
            }

            if ((mask & INET_ADDRESS_CHANGED) != 0L)
            {
                head._inetAddress = cur.getNewInetAddress();
            }

            if ((mask & USER_CHANGED) != 0L)
            {
                head._user = cur.getNewUser();
            }

            if ((mask & NODE_CHANGED) != 0L)
            {
                head._node = cur.getNewNode();
            }

            if ((mask & PERMISSIONS_CHANGED) != 0L)
            {
                head._permissions = cur.getNewPermissions();
            }

            if ((mask & CONNECT_TIME_CHANGED) != 0L)
            {
                head._connectTime = cur.getNewConnectTime();
            }

            if ((mask & DISCONNECT_TIME_CHANGED) != 0L)
            {
                head._disconnectTime = cur.getNewDisconnectTime();
            }

            if ((mask & LAST_ACTIVE_TIME_CHANGED) != 0L)
            {
                head._lastActiveTime = cur.getNewLastActiveTime();
            }

            if ((mask & STATUS_CHANGED) != 0L)
            {
                head._status = cur.getNewStatus();
            }

            if ((mask & ACTIVE_SESSION_ORDERS_CHANGED) != 0L)
            {
                head._activeSessionOrders = cur.getNewActiveSessionOrders();
            }

            if ((mask & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L)
            {
                head._activeSessionQuoteRequests = cur.getNewActiveSessionQuoteRequests();
            }

            if ((mask & ACTIVE_SESSION_QUOTES_CHANGED) != 0L)
            {
                head._activeSessionQuotes = cur.getNewActiveSessionQuotes();
            }

            if ((mask & RECENT_DEALS_CHANGED) != 0L)
            {
                head._recentDeals = cur.getNewRecentDeals();
            }

            if ((mask & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L)
            {
                head._recentAcceptedQuotes = cur.getNewRecentAcceptedQuotes();
            }

            if ((mask & BOUND_CONNECTION_CHANGED) != 0L)
            {
                head._boundConnection = cur.getNewBoundConnection();
            }

            if ((mask & SUBSCRIBED_ROOMS_CHANGED) != 0L)
            {
                head._subscribedRooms = cur.getNewSubscribedRooms();
            }

            // The mask is merged after the values are copied. It must stay outside the
            // per-property checks so that earlier deltas see these bits as already taken.
            head._changed |= mask;
        }
        return head;
    }


    /**
     * Reads the mask of changed properties and then the values of the changed properties from the given stream.
     */
    public void readExternal( ObjectInput ois ) throws ClassNotFoundException, IOException {
        // Clears the cached hash so it is recomputed from the freshly read values.
        _hash = 0;

        // The mask is read first and drives which values follow. Values come in ascending bit
        // order, matching writeExternal.
        _changed = IOUtil.readPackedLong(ois);

        // Fields whose bits are clear are not read and keep whatever they held before.
        if( (_changed & PK_CHANGED) != 0L )
        {
            _pk = (SessionRecordPK) IOUtil.readObject(ois);
        }

        if( (_changed & LOGIN_NAME_CHANGED) != 0L )
        {
            _loginName = (String) IOUtil.readObject(ois);
        }

        if( (_changed & USER_AGENT_CHANGED) != 0L )
        {
            _userAgent = (String) IOUtil.readObject(ois);
        }

        if( (_changed & INET_ADDRESS_CHANGED) != 0L )
        {
            _inetAddress = (String) IOUtil.readObject(ois);
        }

        if( (_changed & USER_CHANGED) != 0L )
        {
            _user = (UserPK) IOUtil.readObject(ois);
        }

        if( (_changed & NODE_CHANGED) != 0L )
        {
            _node = (NodePK) IOUtil.readObject(ois);
        }

        if( (_changed & PERMISSIONS_CHANGED) != 0L )
        {
            _permissions = (UserPermissions) IOUtil.readObject(ois);
        }

        if( (_changed & CONNECT_TIME_CHANGED) != 0L )
        {
            // Times use IOUtil's packed long here, which differs from the fixed-width longs of the
            // packed form.
            _connectTime = IOUtil.readPackedLong(ois);
        }

        if( (_changed & DISCONNECT_TIME_CHANGED) != 0L )
        {
            _disconnectTime = IOUtil.readPackedLong(ois);
        }

        if( (_changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
        {
            _lastActiveTime = IOUtil.readPackedLong(ois);
        }

        if( (_changed & STATUS_CHANGED) != 0L )
        {
            // Status travels as a packed unsigned int and is narrowed back to a char.
            _status = (char) IOUtil.readPackedUnsignedInt(ois);
        }

        if( (_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
        {
            _activeSessionOrders = (OrderPKSet) IOUtil.readObject(ois);
        }

        if( (_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
        {
            _activeSessionQuoteRequests = (QuoteRequestPKSet) IOUtil.readObject(ois);
        }

        if( (_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
        {
            _activeSessionQuotes = (QuotePKSet) IOUtil.readObject(ois);
        }

        if( (_changed & RECENT_DEALS_CHANGED) != 0L )
        {
            _recentDeals = (ImmutableLongTreeMap<Long>) IOUtil.readObject(ois);
        }

        if( (_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
        {
            _recentAcceptedQuotes = (ImmutableLongTreeMap<Long>) IOUtil.readObject(ois);
        }

        if( (_changed & BOUND_CONNECTION_CHANGED) != 0L )
        {
            _boundConnection = (String) IOUtil.readObject(ois);
        }

        if( (_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
        {
            _subscribedRooms = (RoomPKSet) IOUtil.readObject(ois);
        }
    }


    /**
     * Saves mask of changed properties and then the contents of every changed property.
     */
    public void writeExternal( ObjectOutput oos ) throws IOException {
        // The mask goes first so the reader knows which values follow. The values are written in
        // ascending bit order, matching readExternal.
        IOUtil.writePackedLong(oos, _changed);

        if( (_changed & PK_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _pk);
        }

        if( (_changed & LOGIN_NAME_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _loginName);
        }

        if( (_changed & USER_AGENT_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _userAgent);
        }

        if( (_changed & INET_ADDRESS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _inetAddress);
        }

        if( (_changed & USER_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _user);
        }

        if( (_changed & NODE_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _node);
        }

        if( (_changed & PERMISSIONS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _permissions);
        }

        if( (_changed & CONNECT_TIME_CHANGED) != 0L )
        {
            IOUtil.writePackedLong(oos, _connectTime);
        }

        if( (_changed & DISCONNECT_TIME_CHANGED) != 0L )
        {
            IOUtil.writePackedLong(oos, _disconnectTime);
        }

        if( (_changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
        {
            IOUtil.writePackedLong(oos, _lastActiveTime);
        }

        if( (_changed & STATUS_CHANGED) != 0L )
        {
            // A char widens to 0..65535, so the mask keeps the value within the unsigned range
            // that readExternal narrows back.
            IOUtil.writePackedUnsignedInt(oos, _status & 0xFFFF);
        }

        if( (_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _activeSessionOrders);
        }

        if( (_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _activeSessionQuoteRequests);
        }

        if( (_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _activeSessionQuotes);
        }

        if( (_changed & RECENT_DEALS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _recentDeals);
        }

        if( (_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _recentAcceptedQuotes);
        }

        if( (_changed & BOUND_CONNECTION_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _boundConnection);
        }

        if( (_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
        {
            IOUtil.writeObject(oos, _subscribedRooms);
        }
    }


    /**
     * All instances share the single static packer.
     */
    public Packer getPacker() {
        return PACKER;
    }


    /**
     * Stateless, so one instance serves all reads and writes.
     */
    public static final P PACKER = new P();

    /**
     * Packer delegating to the packed form reader and writer of this class.
     */
    public static class P extends AbstractPacker {

        /**
         * May return null when the stream holds the null marker.
         */
        public Object readPacked(PackedDataSource pds) throws IOException, ClassNotFoundException {
            return _readPackedImpl(pds);
        }

        /**
         * The cast accepts null, which is then written as the null marker. Any other type throws
         * ClassCastException.
         */
        public void writePacked(PackedDataSink pds, Object value) throws IOException {
            _writePackedImpl(pds, (SessionRecordDelta) value);
        }

    }

    // READER SIDE (PACKED SOURCE)
    private static final Packer COMPOUND_PACKER_1 = new ImmutableLongTreeMapPacker(PrimitiveWrapperPacker.LONG_PACKER, false);

    static SessionRecordDelta _readPackedImpl(PackedDataSource pds) throws IOException, ClassNotFoundException {
        int formVersion = pds.readInt();
        // The bitwise complement of the version marks a null delta, written by _writePackedImpl
        // for a null object. Any value other than the version or its complement is rejected as
        // corrupt.
        if( formVersion == (~PACKED_FORM_VERSION) ) return null;
        // The version is the only compatibility check in the packed form. Readers and writers must
        // agree exactly on property order and on the encoding of each property.
        if( formVersion != PACKED_FORM_VERSION ) throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + formVersion);
        SessionRecordDelta obj = new SessionRecordDelta();

        long changed;
        // The mask is taken as read. Bits outside ALL_PROPERTIES are kept in _changed, but no data
        // is read for them.
        obj._changed = changed = pds.readLong();

        // Values follow the mask in ascending bit order. This order must match _writePackedImpl
        // exactly, or every later property is read from the wrong offset.
        if( (changed & PK_CHANGED) != 0L )
        {
            obj._pk = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(pds);
        }

        if( (changed & LOGIN_NAME_CHANGED) != 0L )
        {
            obj._loginName = (String) StringPacker.INSTANCE.readPacked(pds);
        }

        if( (changed & USER_AGENT_CHANGED) != 0L )
        {
            obj._userAgent = (String) StringPacker.INSTANCE.readPacked(pds);
        }

        if( (changed & INET_ADDRESS_CHANGED) != 0L )
        {
            obj._inetAddress = (String) StringPacker.INSTANCE.readPacked(pds);
        }

        if( (changed & USER_CHANGED) != 0L )
        {
            obj._user = (UserPK) UserPK.PACKER.readPacked(pds);
        }

        if( (changed & NODE_CHANGED) != 0L )
        {
            obj._node = (NodePK) NodePK.PACKER.readPacked(pds);
        }

        if( (changed & PERMISSIONS_CHANGED) != 0L )
        {
            obj._permissions = (UserPermissions) UserPermissions.PACKER.readPacked(pds);
        }

        if( (changed & CONNECT_TIME_CHANGED) != 0L )
        {
            obj._connectTime = pds.readLong();
        }

        if( (changed & DISCONNECT_TIME_CHANGED) != 0L )
        {
            obj._disconnectTime = pds.readLong();
        }

        if( (changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
        {
            obj._lastActiveTime = pds.readLong();
        }

        if( (changed & STATUS_CHANGED) != 0L )
        {
            obj._status = pds.readChar();
        }

        if( (changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
        {
            obj._activeSessionOrders = (OrderPKSet) OrderPKSet.PACKER.readPacked(pds);
        }

        if( (changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
        {
            obj._activeSessionQuoteRequests = (QuoteRequestPKSet) QuoteRequestPKSet.PACKER.readPacked(pds);
        }

        if( (changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
        {
            obj._activeSessionQuotes = (QuotePKSet) QuotePKSet.PACKER.readPacked(pds);
        }

        if( (changed & RECENT_DEALS_CHANGED) != 0L )
        {
            // Both map properties use the same packer instance, so the two map fields have
            // identical encodings.
            obj._recentDeals = (ImmutableLongTreeMap<Long>) COMPOUND_PACKER_1.readPacked(pds);
        }

        if( (changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
        {
            obj._recentAcceptedQuotes = (ImmutableLongTreeMap<Long>) COMPOUND_PACKER_1.readPacked(pds);
        }

        if( (changed & BOUND_CONNECTION_CHANGED) != 0L )
        {
            obj._boundConnection = (String) StringPacker.INSTANCE.readPacked(pds);
        }

        if( (changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
        {
            obj._subscribedRooms = (RoomPKSet) RoomPKSet.PACKER.readPacked(pds);
        }

        return obj;
    }


    // WRITER SIDE (PACKED SINK)
    static void _writePackedImpl(PackedDataSink pds, SessionRecordDelta obj) throws IOException {
        if( obj == null )
        {
            // Writes only the null marker and no mask, which matches the early null return in
            // _readPackedImpl.
            pds.writeInt(~PACKED_FORM_VERSION);
            return;
        }

        pds.writeInt(PACKED_FORM_VERSION);
        long changed = obj._changed;
        // The packed form writes the mask as a full 8-byte long, while writeExternal uses IOUtil's
        // packed long. The two formats are not interchangeable.
        pds.writeLong(changed);

        // Values are written in ascending bit order. _readPackedImpl relies on this order.
        if( (changed & PK_CHANGED) != 0L )
        {
            SessionRecordPK.PACKER.writePacked(pds, obj._pk);
        }

        if( (changed & LOGIN_NAME_CHANGED) != 0L )
        {
            StringPacker.INSTANCE.writePacked(pds, obj._loginName);
        }

        if( (changed & USER_AGENT_CHANGED) != 0L )
        {
            StringPacker.INSTANCE.writePacked(pds, obj._userAgent);
        }

        if( (changed & INET_ADDRESS_CHANGED) != 0L )
        {
            StringPacker.INSTANCE.writePacked(pds, obj._inetAddress);
        }

        if( (changed & USER_CHANGED) != 0L )
        {
            UserPK.PACKER.writePacked(pds, obj._user);
        }

        if( (changed & NODE_CHANGED) != 0L )
        {
            NodePK.PACKER.writePacked(pds, obj._node);
        }

        if( (changed & PERMISSIONS_CHANGED) != 0L )
        {
            UserPermissions.PACKER.writePacked(pds, obj._permissions);
        }

        if( (changed & CONNECT_TIME_CHANGED) != 0L )
        {
            // Times go out as fixed 8-byte longs here, unlike the packed longs used by
            // writeExternal.
            pds.writeLong(obj._connectTime);
        }

        if( (changed & DISCONNECT_TIME_CHANGED) != 0L )
        {
            pds.writeLong(obj._disconnectTime);
        }

        if( (changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
        {
            pds.writeLong(obj._lastActiveTime);
        }

        if( (changed & STATUS_CHANGED) != 0L )
        {
            // Status is written as a raw 2-byte char, and _readPackedImpl reads it back with
            // readChar.
            pds.writeChar(obj._status);
        }

        if( (changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
        {
            OrderPKSet.PACKER.writePacked(pds, obj._activeSessionOrders);
        }

        if( (changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
        {
            QuoteRequestPKSet.PACKER.writePacked(pds, obj._activeSessionQuoteRequests);
        }

        if( (changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
        {
            QuotePKSet.PACKER.writePacked(pds, obj._activeSessionQuotes);
        }

        if( (changed & RECENT_DEALS_CHANGED) != 0L )
        {
            COMPOUND_PACKER_1.writePacked(pds, obj._recentDeals);
        }

        if( (changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
        {
            COMPOUND_PACKER_1.writePacked(pds, obj._recentAcceptedQuotes);
        }

        if( (changed & BOUND_CONNECTION_CHANGED) != 0L )
        {
            StringPacker.INSTANCE.writePacked(pds, obj._boundConnection);
        }

        if( (changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
        {
            RoomPKSet.PACKER.writePacked(pds, obj._subscribedRooms);
        }
    }


    /**
     * Compares the properties contained within this delta with those in another
     * delta.
     */
    public boolean equals( Object another ) {
        // Deltas are equal only when their masks are identical and every included value matches. A
        // delta with an extra property set is never equal, even if that value is unchanged. Two
        // empty deltas are equal.
        if( !(another instanceof SessionRecordDelta) ) return false;
        SessionRecordDelta x = (SessionRecordDelta) another;

        long changed;
        // This mask check happens before any getNew* call, so each getter below runs only for bits
        // both deltas contain.
        if( getChanged() != x.getChanged() ) return false;





        if( (changed = _changed) != x._changed ) return false;
        if( (changed & PK_CHANGED) != 0L )
        {
            SessionRecordPK oldValue = this.getNewPK();
            SessionRecordPK newValue = x.getNewPK();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & LOGIN_NAME_CHANGED) != 0L )
        {
            String oldValue = this.getNewLoginName();
            String newValue = x.getNewLoginName();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & USER_AGENT_CHANGED) != 0L )
        {
            String oldValue = this.getNewUserAgent();
            String newValue = x.getNewUserAgent();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & INET_ADDRESS_CHANGED) != 0L )
        {
            String oldValue = this.getNewInetAddress();
            String newValue = x.getNewInetAddress();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & USER_CHANGED) != 0L )
        {
            UserPK oldValue = this.getNewUser();
            UserPK newValue = x.getNewUser();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & NODE_CHANGED) != 0L )
        {
            NodePK oldValue = this.getNewNode();
            NodePK newValue = x.getNewNode();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & PERMISSIONS_CHANGED) != 0L )
        {
            UserPermissions oldValue = this.getNewPermissions();
            UserPermissions newValue = x.getNewPermissions();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & CONNECT_TIME_CHANGED) != 0L )
        {
            long oldValue = this.getNewConnectTime();
            long newValue = x.getNewConnectTime();
            // Primitive values are compared directly, with no null handling.
            if( oldValue != newValue ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & DISCONNECT_TIME_CHANGED) != 0L )
        {
            long oldValue = this.getNewDisconnectTime();
            long newValue = x.getNewDisconnectTime();
            if( oldValue != newValue ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
        {
            long oldValue = this.getNewLastActiveTime();
            long newValue = x.getNewLastActiveTime();
            if( oldValue != newValue ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & STATUS_CHANGED) != 0L )
        {
            char oldValue = this.getNewStatus();
            char newValue = x.getNewStatus();
            if( oldValue != newValue ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
        {
            OrderPKSet oldValue = this.getNewActiveSessionOrders();
            OrderPKSet newValue = x.getNewActiveSessionOrders();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
        {
            QuoteRequestPKSet oldValue = this.getNewActiveSessionQuoteRequests();
            QuoteRequestPKSet newValue = x.getNewActiveSessionQuoteRequests();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
        {
            QuotePKSet oldValue = this.getNewActiveSessionQuotes();
            QuotePKSet newValue = x.getNewActiveSessionQuotes();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & RECENT_DEALS_CHANGED) != 0L )
        {
            ImmutableLongTreeMap<Long> oldValue = this.getNewRecentDeals();
            ImmutableLongTreeMap<Long> newValue = x.getNewRecentDeals();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
        {
            ImmutableLongTreeMap<Long> oldValue = this.getNewRecentAcceptedQuotes();
            ImmutableLongTreeMap<Long> newValue = x.getNewRecentAcceptedQuotes();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & BOUND_CONNECTION_CHANGED) != 0L )
        {
            String oldValue = this.getNewBoundConnection();
            String newValue = x.getNewBoundConnection();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }



        if( (changed = _changed) != x._changed ) return false;
        if( (changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
        {
            RoomPKSet oldValue = this.getNewSubscribedRooms();
            RoomPKSet newValue = x.getNewSubscribedRooms();
            if( oldValue != newValue && (oldValue == null || oldValue == null || ! oldValue.equals(newValue)) ) return false;
        }


        return true;
    }



    /**
     * Returns the hashcode of the values of those properties which have been
     * changed.
     */
    public int hashCode() {
        // The hash is cached and nothing clears the cache except readExternal. No field or
        // _changed may change after hashCode has been called, or the cached value goes stale while
        // equals keeps comparing current values.
        if( _hash == 0 ) {
            // The seed folds both halves of the mask. (int) binds tighter than *, so only the high
            // half is multiplied by 29. Every bit this class defines lies within 0x3FFFF, so the
            // high half is 0 and the seed equals the mask. For example, a status-only delta has a
            // mask of 0x400, giving a seed of 1024.
            int hash = (int) _changed ^ (int) (_changed >>> 32) * 29;
            long mixed;

            if( (_changed & PK_CHANGED) != 0L )
            {
                // Each included property multiplies the running hash by 137 in 64 bits and XORs
                // the low and high words back together before XORing in the value's hash. A null
                // value contributes 0. Continuing the status-only example: 1024 * 137 = 140288
                // (0x22400), the high word is 0, and XOR with 'A' (65) gives 0x22441 = 140353.
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewPK() == null ? 0 : getNewPK().hashCode());
            }

            if( (_changed & LOGIN_NAME_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewLoginName() == null ? 0 : getNewLoginName().hashCode());
            }

            if( (_changed & USER_AGENT_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewUserAgent() == null ? 0 : getNewUserAgent().hashCode());
            }

            if( (_changed & INET_ADDRESS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewInetAddress() == null ? 0 : getNewInetAddress().hashCode());
            }

            if( (_changed & USER_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewUser() == null ? 0 : getNewUser().hashCode());
            }

            if( (_changed & NODE_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewNode() == null ? 0 : getNewNode().hashCode());
            }

            if( (_changed & PERMISSIONS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewPermissions() == null ? 0 : getNewPermissions().hashCode());
            }

            if( (_changed & CONNECT_TIME_CHANGED) != 0L )
            {
                // A long time value is folded to an int by XORing its high half into its low half,
                // so both halves affect the result.
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ ((int) (getNewConnectTime() ^ (getNewConnectTime() >>> 32)));
            }

            if( (_changed & DISCONNECT_TIME_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ ((int) (getNewDisconnectTime() ^ (getNewDisconnectTime() >>> 32)));
            }

            if( (_changed & LAST_ACTIVE_TIME_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ ((int) (getNewLastActiveTime() ^ (getNewLastActiveTime() >>> 32)));
            }

            if( (_changed & STATUS_CHANGED) != 0L )
            {
                // The status char widens to an int in 0..65535 before the XOR.
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ getNewStatus();
            }

            if( (_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewActiveSessionOrders() == null ? 0 : getNewActiveSessionOrders().hashCode());
            }

            if( (_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewActiveSessionQuoteRequests() == null ? 0 : getNewActiveSessionQuoteRequests().hashCode());
            }

            if( (_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewActiveSessionQuotes() == null ? 0 : getNewActiveSessionQuotes().hashCode());
            }

            if( (_changed & RECENT_DEALS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewRecentDeals() == null ? 0 : getNewRecentDeals().hashCode());
            }

            if( (_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewRecentAcceptedQuotes() == null ? 0 : getNewRecentAcceptedQuotes().hashCode());
            }

            if( (_changed & BOUND_CONNECTION_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewBoundConnection() == null ? 0 : getNewBoundConnection().hashCode());
            }

            if( (_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L )
            {
                mixed = hash * 137L; hash = (int) mixed ^ (int) (mixed >>> 32) ^ (getNewSubscribedRooms() == null ? 0 : getNewSubscribedRooms().hashCode());
            }

            // Zero is reserved to mean "not yet computed", so a computed hash of 0 is stored as 20
            // instead. Without this, a delta whose values hash to 0 would recompute the hash on
            // every call.
            _hash = (hash != 0 ? hash : 20);
        }
        return _hash;
    }


    /**
     * XML.
     */
    public String toString() {
        // The text form is an XML fragment, so its content follows encodeToElement and includes
        // only the properties in the delta.
        return XMLUtil.getXMLFragment(this);
    }


    /**
     * From DOMCustomRecreatable.
     */
    public String defaultElementName() {
        return null;
    }


    /**
     * From DOMCustomRecreatable.
     */
    public void encodeToElement(DOMEncoder encoder, Element element) {
        // Only included properties produce child elements, named after the SessionRecord bean
        // properties. decodeFromElement relies on these names.
        if( (_changed & PK_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"PK", _pk));
        }
        if( (_changed & LOGIN_NAME_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"loginName", _loginName));
        }
        if( (_changed & USER_AGENT_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"userAgent", _userAgent));
        }
        if( (_changed & INET_ADDRESS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"inetAddress", _inetAddress));
        }
        if( (_changed & USER_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"user", _user));
        }
        if( (_changed & NODE_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"node", _node));
        }
        if( (_changed & PERMISSIONS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"permissions", _permissions));
        }
        if( (_changed & CONNECT_TIME_CHANGED) != 0L ) {
            // The primitive time value is boxed to a Long when it is encoded.
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"connectTime", _connectTime));
        }
        if( (_changed & DISCONNECT_TIME_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"disconnectTime", _disconnectTime));
        }
        if( (_changed & LAST_ACTIVE_TIME_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"lastActiveTime", _lastActiveTime));
        }
        if( (_changed & STATUS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"status", _status));
        }
        if( (_changed & ACTIVE_SESSION_ORDERS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"activeSessionOrders", _activeSessionOrders));
        }
        if( (_changed & ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"activeSessionQuoteRequests", _activeSessionQuoteRequests));
        }
        if( (_changed & ACTIVE_SESSION_QUOTES_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"activeSessionQuotes", _activeSessionQuotes));
        }
        if( (_changed & RECENT_DEALS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"recentDeals", _recentDeals));
        }
        if( (_changed & RECENT_ACCEPTED_QUOTES_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"recentAcceptedQuotes", _recentAcceptedQuotes));
        }
        if( (_changed & BOUND_CONNECTION_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"boundConnection", _boundConnection));
        }
        if( (_changed & SUBSCRIBED_ROOMS_CHANGED) != 0L ) {
            element.appendChild(encoder.encodeBeanProperty(SessionRecord.class,"subscribedRooms", _subscribedRooms));
        }
    }


    /**
     * From DOMCustomRecreatable.
     */
    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elementList) {
        // The mask is rebuilt from which child elements are present. A missing element leaves its
        // bit clear rather than setting a default value.
        SessionRecordDelta instance = new SessionRecordDelta();

        // Each recognised element is removed from the list as it is consumed. Elements with other
        // names are left in place.
        if( elementList.peek("PK") != null ) {
            instance._pk = (SessionRecordPK) decoder.decode(
               elementList.remove("PK"), SessionRecordPK.class);
            instance._changed |= PK_CHANGED;
        }

        if( elementList.peek("loginName") != null ) {
            instance._loginName = (String) decoder.decode(
               elementList.remove("loginName"), String.class);
            instance._changed |= LOGIN_NAME_CHANGED;
        }

        if( elementList.peek("userAgent") != null ) {
            instance._userAgent = (String) decoder.decode(
               elementList.remove("userAgent"), String.class);
            instance._changed |= USER_AGENT_CHANGED;
        }

        if( elementList.peek("inetAddress") != null ) {
            instance._inetAddress = (String) decoder.decode(
               elementList.remove("inetAddress"), String.class);
            instance._changed |= INET_ADDRESS_CHANGED;
        }

        if( elementList.peek("user") != null ) {
            instance._user = (UserPK) decoder.decode(
               elementList.remove("user"), UserPK.class);
            instance._changed |= USER_CHANGED;
        }

        if( elementList.peek("node") != null ) {
            instance._node = (NodePK) decoder.decode(
               elementList.remove("node"), NodePK.class);
            instance._changed |= NODE_CHANGED;
        }

        if( elementList.peek("permissions") != null ) {
            instance._permissions = (UserPermissions) decoder.decode(
               elementList.remove("permissions"), UserPermissions.class);
            instance._changed |= PERMISSIONS_CHANGED;
        }

        if( elementList.peek("connectTime") != null ) {
            // The decoded value is unboxed into a primitive long, so a null result from the
            // decoder throws NullPointerException.
            instance._connectTime = (Long)  decoder.decode(
               elementList.remove("connectTime"), Long.TYPE);
            instance._changed |= CONNECT_TIME_CHANGED;
        }

        if( elementList.peek("disconnectTime") != null ) {
            instance._disconnectTime = (Long)  decoder.decode(
               elementList.remove("disconnectTime"), Long.TYPE);
            instance._changed |= DISCONNECT_TIME_CHANGED;
        }

        if( elementList.peek("lastActiveTime") != null ) {
            instance._lastActiveTime = (Long)  decoder.decode(
               elementList.remove("lastActiveTime"), Long.TYPE);
            instance._changed |= LAST_ACTIVE_TIME_CHANGED;
        }

        if( elementList.peek("status") != null ) {
            // The decoded value is unboxed into a primitive char, so a null result from the
            // decoder throws NullPointerException.
            instance._status = (Character)  decoder.decode(
               elementList.remove("status"), Character.TYPE);
            instance._changed |= STATUS_CHANGED;
        }

        if( elementList.peek("activeSessionOrders") != null ) {
            instance._activeSessionOrders = (OrderPKSet) decoder.decode(
               elementList.remove("activeSessionOrders"), OrderPKSet.class);
            instance._changed |= ACTIVE_SESSION_ORDERS_CHANGED;
        }

        if( elementList.peek("activeSessionQuoteRequests") != null ) {
            instance._activeSessionQuoteRequests = (QuoteRequestPKSet) decoder.decode(
               elementList.remove("activeSessionQuoteRequests"), QuoteRequestPKSet.class);
            instance._changed |= ACTIVE_SESSION_QUOTE_REQUESTS_CHANGED;
        }

        if( elementList.peek("activeSessionQuotes") != null ) {
            instance._activeSessionQuotes = (QuotePKSet) decoder.decode(
               elementList.remove("activeSessionQuotes"), QuotePKSet.class);
            instance._changed |= ACTIVE_SESSION_QUOTES_CHANGED;
        }

        if( elementList.peek("recentDeals") != null ) {
            instance._recentDeals = (ImmutableLongTreeMap<Long>) decoder.decode(
               elementList.remove("recentDeals"), ImmutableLongTreeMap.class);
            instance._changed |= RECENT_DEALS_CHANGED;
        }

        if( elementList.peek("recentAcceptedQuotes") != null ) {
            instance._recentAcceptedQuotes = (ImmutableLongTreeMap<Long>) decoder.decode(
               elementList.remove("recentAcceptedQuotes"), ImmutableLongTreeMap.class);
            instance._changed |= RECENT_ACCEPTED_QUOTES_CHANGED;
        }

        if( elementList.peek("boundConnection") != null ) {
            instance._boundConnection = (String) decoder.decode(
               elementList.remove("boundConnection"), String.class);
            instance._changed |= BOUND_CONNECTION_CHANGED;
        }

        if( elementList.peek("subscribedRooms") != null ) {
            instance._subscribedRooms = (RoomPKSet) decoder.decode(
               elementList.remove("subscribedRooms"), RoomPKSet.class);
            instance._changed |= SUBSCRIBED_ROOMS_CHANGED;
        }


        return instance;
    }


}
