/*
 * Holds one session record as a business object with 18 properties: identity keys, login and
 * client details, connect, disconnect and last-activity times, a status code, sets of active
 * orders, quote requests, quotes and subscribed rooms, two long-keyed maps of recent deals and
 * accepted quotes, and an encoded bound-connection string. Public setters fire paired before/after
 * change events from AbstractBusinessObject, enforce string length limits and swap some nulls for
 * empty values. The package constructor and the packed reader assign fields directly instead.
 * Records move in three forms: Java externalization, a versioned binary form through PACKER, and a
 * DOM bean encoding. A lazily cached hash backs equals, and shared message formats loaded once
 * from a resource bundle render localized summaries.
 */
package com.tallero.sess;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.order.OrderPKSet;
import com.tallero.quote.QuotePKSet;
import com.tallero.quotereq.QuoteRequestPKSet;
import com.tallero.room.RoomPKSet;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableLongTreeMapPacker;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.PrimitiveWrapperPacker;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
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
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Properties fall into two groups. The first eight (pk through connectTime) are written under
 * checkConstPropertyWrite and read with no check. The other ten are checked with
 * checkNonConstPropertyRead and checkNonConstPropertyWrite on both reads and writes.
 */
public class SessionRecordImpl extends AbstractBusinessObject implements SessionRecord, Externalizable, Packable, DOMCustomRecreatable {

   private static final long serialVersionUID = SerialVersionHelper.getUID(SessionRecordImpl.class) ^ 0;

   /** PACKED_FORM_VERSION is for use by Packable instances */
   final static int PACKED_FORM_VERSION = -553054337;

   /* ==========================  Simple Properties  ========================== */

   private SessionRecordPK _pk;
   /**
    * At most 20 characters. Unlike the other strings, setLoginName keeps a null as null.
    */
   private String _loginName;
   /**
    * Never null after setUserAgent, since null becomes the empty string; at most 200 characters.
    */
   private String _userAgent;
   /**
    * Never null after setInetAddress, since null becomes the empty string; at most 40 characters.
    */
   private String _inetAddress;
   private UserPK _user;
   private NodePK _node;
   private UserPermissions _permissions;
   /**
    * Plain long; format wraps it in new Date(...), so summaries treat it as epoch milliseconds.
    */
   private long _connectTime;
   private long _disconnectTime;
   private long _lastActiveTime;
   /**
    * One of the codes named by getStatusName. Only ' ' counts as connected for
    * getBoundConnectionOpenTime; 'D' does not.
    */
   private char _status;
   /**
    * The sets and maps from here on become their EMPTY constants when a setter receives null. The
    * packed reader and the package constructor skip this defaulting.
    */
   private OrderPKSet _activeSessionOrders;
   private QuoteRequestPKSet _activeSessionQuoteRequests;
   private QuotePKSet _activeSessionQuotes;
   /**
    * Long keys with Long values; both maps are packed through LONG_MAP_PACKER.
    */
   private ImmutableLongTreeMap<Long> _recentDeals;
   private ImmutableLongTreeMap<Long> _recentAcceptedQuotes;
   /**
    * Encoded text. While status is ' ' it holds a servicer name, a space and an open time; in any
    * other status the whole value is a close time. At most 80 characters.
    */
   private String _boundConnection;

   private RoomPKSet _subscribedRooms;

   /**
    * Public no-arg constructor, as Externalizable requires; _readPackedImpl also uses it as the
    * empty box to fill. All fields start null or zero.
    */
   public SessionRecordImpl() {
      super();
   }

   /** <<Primary Constructor>>  */
   public SessionRecordImpl (final SessionRecordPK pk,
                          final String LoginName,
                          final String UserAgent,
                          final String InetAddress,
                          final UserPK user,
                          final NodePK node,
                          final UserPermissions permissions,
                          final long connectTime,
                          final long disconnectTime,
                          final long lastActiveTime,
                          final char status,
                          final OrderPKSet activeSessionOrders,
                          final QuoteRequestPKSet activeSessionQuoteRequests,
                          final QuotePKSet activeSessionQuotes,
                          final ImmutableLongTreeMap<Long> recentDeals,
                          final ImmutableLongTreeMap<Long> recentAcceptedQuotes,
                          final String boundConnection,
                          final RoomPKSet subscribedRooms
   ) {
      super();
      // Every property goes through its setter, so length limits, null defaults and change events
      // apply just as in later updates. An over-long string throws IllegalArgumentException from
      // here.
      setPK(pk);
      setLoginName(LoginName);
      setUserAgent(UserAgent);
      setInetAddress(InetAddress);
      setUser(user);
      setNode(node);
      setPermissions(permissions);
      setConnectTime(connectTime);
      setDisconnectTime(disconnectTime);
      setLastActiveTime(lastActiveTime);
      setStatus(status);
      setActiveSessionOrders(activeSessionOrders);
      setActiveSessionQuoteRequests(activeSessionQuoteRequests);
      setActiveSessionQuotes(activeSessionQuotes);
      setRecentDeals(recentDeals);
      setRecentAcceptedQuotes(recentAcceptedQuotes);
      setBoundConnection(boundConnection);
      setSubscribedRooms(subscribedRooms);
      // The level is set only after every setter has run. clone uses the same level 3, while
      // records rebuilt by readExternal or _readPackedImpl get level 1.
      _setLockingLevel(3);  // iff all references to constant objects
   }

   /** <<Objectic Constructor>>  */
   SessionRecordImpl (final SessionRecordPK pk,
                          final String LoginName,
                          final String UserAgent,
                          final String InetAddress,
                          final UserPK user,
                          final NodePK node,
                          final UserPermissions permissions,
                          final long connectTime,
                          final long disconnectTime,
                          final long lastActiveTime,
                          final char status,
                          final OrderPKSet activeSessionOrders,
                          final QuoteRequestPKSet activeSessionQuoteRequests,
                          final QuotePKSet activeSessionQuotes,
                          final ImmutableLongTreeMap<Long> recentDeals,
                          final ImmutableLongTreeMap<Long> recentAcceptedQuotes,
                          final String boundConnection,
                          final RoomPKSet subscribedRooms,
                          final int hash
   ) {
      super();
      // Package-private path: fields are assigned raw, with no length checks, no null defaults, no
      // change events and no locking-level change.
      _pk = pk;
      _loginName = LoginName;
      _userAgent = UserAgent;
      _inetAddress = InetAddress;
      _user = user;
      _node = node;
      _permissions = permissions;
      _connectTime = connectTime;
      _disconnectTime = disconnectTime;
      _lastActiveTime = lastActiveTime;
      _status = status;
      _activeSessionOrders = activeSessionOrders;
      _activeSessionQuoteRequests = activeSessionQuoteRequests;
      _activeSessionQuotes = activeSessionQuotes;
      _recentDeals = recentDeals;
      _recentAcceptedQuotes = recentAcceptedQuotes;
      _boundConnection = boundConnection;
      _subscribedRooms = subscribedRooms;

      // Seeds the cached hash. A caller passing 0 leaves it to be computed on the first hashCode
      // call; hashCode returns any other value without recomputing it.
      _hash = hash;
   }

   public void copyFrom(BusinessObject src) {
      // Builds the delta from this record's state to src's and applies it back to this, so this
      // ends with src's values for the compared properties. A src that is not a SessionRecord
      // fails the cast with ClassCastException.
      new SessionRecordDelta((SessionRecord)this, (SessionRecord)src).applyTo(this);
   }

   public SessionRecord clone() {
      // The non-const read check runs before copying, so a clone is refused under the same
      // conditions as reading status or disconnectTime.
      checkNonConstPropertyRead();
      SessionRecordImpl copy = (SessionRecordImpl)super.clone();
      // The copy always gets level 3, the level the primary constructor sets, whatever level this
      // record had.
      copy._setLockingLevel(3);
      return copy;
   }

   public PrimaryKey getPrimaryKey() {
      // Returns the same object as getPK, typed as the lock package's PrimaryKey.
      return getPK();
   }

   /*  DELTA FACTORY METHODS  */
   /**  Creates a SessionRecordDelta by comparing the current state
    *   of this object with that of the argument.
    */
   public BusinessObjectDelta deltaTo(BusinessObject o2) {
      return new SessionRecordDelta((SessionRecord)this, (SessionRecord)o2);
   }

   /**  Creates a SessionRecordDelta by comparing the current state
    *   of this object with that of the argument using the given
    *   property mask.
    */
   public BusinessObjectDelta deltaTo(BusinessObject o2, long propertyMask) {
      return new SessionRecordDelta((SessionRecord)this, (SessionRecord)o2, propertyMask);
   }

   /**  Creates a SessionRecordDelta by comparing the current state
    *   of this object with that of the argument using a full
    *   property mask if <code>true</code> is passed or a mask without
    *   the low byte if <code>false</code> is passed.
    */
   public BusinessObjectDelta deltaTo(BusinessObject o2, boolean nonTransitive) {
      // true passes -1L, with all 64 mask bits set. false passes 0xffffffffffffff00L, which clears
      // bits 0 to 7 and so leaves out whatever properties SessionRecordDelta maps to those low
      // bits.
      return new SessionRecordDelta((SessionRecord) this,
                                  (SessionRecord) o2,
                                  nonTransitive ? -1L : 0xffffffffffffff00L);
   }

   /**  Creates a SessionRecordDelta by comparing the current state
    *   of the argument with that of this object.
    */
   public BusinessObjectDelta deltaFrom(BusinessObject o1) {
      // States are swapped relative to deltaTo: o1 is the earlier state and this the later one, so
      // the comparison matches o1.deltaTo(this).
      return new SessionRecordDelta((SessionRecord) o1, (SessionRecord) this);
   }

   /**  Creates a SessionRecordDelta by comparing the current state
    *   of the argument with that of this object using the given
    *   property mask.
    */
   public BusinessObjectDelta deltaFrom(BusinessObject o1, long propertyMask) {
      return new SessionRecordDelta((SessionRecord)o1, (SessionRecord)this, propertyMask);
   }

   /**  Creates a SessionRecordDelta by comparing the current state
    *   of the argument with that of this object using a full
    *   property mask if <code>true</code> is passed or a mask without
    *   the low byte if <code>false</code> is passed.
    */
   public BusinessObjectDelta deltaFrom(BusinessObject o1, boolean nonTransitive) {
      // Same mask choice as deltaTo(BusinessObject, boolean), with the two states swapped.
      return new SessionRecordDelta((SessionRecord) o1,
                                  (SessionRecord) this,
                                  nonTransitive ? -1L : 0xffffffffffffff00L);
   }

   /* ============================  Properties  ============================ */

   public SessionRecordPK getPK() {
      return _pk;
   } 

   public void setPK(final SessionRecordPK pk) {
      // Every setter has this shape: a write check for the property's group, then the
      // before-event, the assignment inside try, and the after-event in finally. The after-event
      // therefore fires even when validation throws, keeping the two events paired.
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _pk = pk;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public String getLoginName() {
      return _loginName;
   } 

   public void setLoginName(String LoginName) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // A null name passes. Only a non-null name over 20 characters is rejected; for example, a
         // 21-character name throws before _loginName changes.
         if ((LoginName != null) && (LoginName.length() > 20)) {
            throw new IllegalArgumentException("string '" + LoginName + "' is too long, max allowed length is " + 20);
         }
         _loginName = LoginName;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public String getUserAgent() {
      return _userAgent;
   } 

   public void setUserAgent(String UserAgent) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Null becomes the empty string, so getUserAgent never returns null once a setter has
         // run.
         if (UserAgent == null) {
            UserAgent = "";
         }
         // A value over 200 characters is rejected and the old one stays in place.
         if ((UserAgent != null) && (UserAgent.length() > 200)) {
            throw new IllegalArgumentException("string '" + UserAgent + "' is too long, max allowed length is " + 200);
         }
         _userAgent = UserAgent;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public String getInetAddress() {
      return _inetAddress;
   } 

   public void setInetAddress(String InetAddress) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Null becomes the empty string, as in setUserAgent.
         if (InetAddress == null) {
            InetAddress = "";
         }
         // Limit is 40 characters; a rejected value leaves the old address in place.
         if ((InetAddress != null) && (InetAddress.length() > 40)) {
            throw new IllegalArgumentException("string '" + InetAddress + "' is too long, max allowed length is " + 40);
         }
         _inetAddress = InetAddress;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public UserPK getUser() {
      return _user;
   } 

   public void setUser(final UserPK user) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _user = user;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public NodePK getNode() {
      return _node;
   } 

   public void setNode(final NodePK node) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _node = node;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public UserPermissions getPermissions() {
      return _permissions;
   } 

   public void setPermissions(final UserPermissions permissions) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _permissions = permissions;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public long getConnectTime() {
      return _connectTime;
   } 

   public void setConnectTime(final long ConnectTime) {
      checkConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _connectTime = ConnectTime;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public long getDisconnectTime() {
      // From here on, getters run the non-const read check, unlike the first eight properties.
      checkNonConstPropertyRead();
      return _disconnectTime;
   } 

   public void setDisconnectTime(final long DisconnectTime) {
      // The non-const write check guards this and the remaining setters.
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _disconnectTime = DisconnectTime;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public long getLastActiveTime() {
      checkNonConstPropertyRead();
      return _lastActiveTime;
   } 

   public void setLastActiveTime(final long LastActiveTime) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _lastActiveTime = LastActiveTime;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public char getStatus() {
      checkNonConstPropertyRead();
      return _status;
   } 

   public void setStatus(final char status) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         _status = status;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public OrderPKSet getActiveSessionOrders() {
      checkNonConstPropertyRead();
      return _activeSessionOrders;
   } 

   public void setActiveSessionOrders(OrderPKSet activeSessionOrders) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Null becomes OrderPKSet.EMPTY, so getActiveSessionOrders returns a set without a null
         // check after any setter call.
         if (activeSessionOrders == null) {
            activeSessionOrders = OrderPKSet.EMPTY;
         }
         _activeSessionOrders = activeSessionOrders;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public QuoteRequestPKSet getActiveSessionQuoteRequests() {
      checkNonConstPropertyRead();
      return _activeSessionQuoteRequests;
   } 

   public void setActiveSessionQuoteRequests(QuoteRequestPKSet activeSessionQuoteRequests) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Same null rule, using QuoteRequestPKSet.EMPTY.
         if (activeSessionQuoteRequests == null) {
            activeSessionQuoteRequests = QuoteRequestPKSet.EMPTY;
         }
         _activeSessionQuoteRequests = activeSessionQuoteRequests;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public QuotePKSet getActiveSessionQuotes() {
      checkNonConstPropertyRead();
      return _activeSessionQuotes;
   } 

   public void setActiveSessionQuotes(QuotePKSet activeSessionQuotes) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Same null rule, using QuotePKSet.EMPTY.
         if (activeSessionQuotes == null) {
            activeSessionQuotes = QuotePKSet.EMPTY;
         }
         _activeSessionQuotes = activeSessionQuotes;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public ImmutableLongTreeMap<Long> getRecentDeals() {
      checkNonConstPropertyRead();
      return _recentDeals;
   } 

   public void setRecentDeals(ImmutableLongTreeMap<Long> recentDeals) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Null becomes the shared empty map, so the getter returns a map after any setter call.
         if (recentDeals == null) {
            recentDeals = ImmutableLongTreeMap.EMPTY;
         }
         _recentDeals = recentDeals;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public ImmutableLongTreeMap<Long> getRecentAcceptedQuotes() {
      checkNonConstPropertyRead();
      return _recentAcceptedQuotes;
   } 

   public void setRecentAcceptedQuotes(ImmutableLongTreeMap<Long> recentAcceptedQuotes) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Same null rule as setRecentDeals.
         if (recentAcceptedQuotes == null) {
            recentAcceptedQuotes = ImmutableLongTreeMap.EMPTY;
         }
         _recentAcceptedQuotes = recentAcceptedQuotes;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public String getBoundConnection() {
      checkNonConstPropertyRead();
      return _boundConnection;
   } 

   public void setBoundConnection(String boundConnection) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         // Null becomes the empty string. The open-time and close-time getters then throw
         // NumberFormatException on it, because Long.parseLong rejects an empty string.
         if (boundConnection == null) {
            boundConnection = "";
         }
         // Limit is 80 characters; a rejected value leaves the old binding in place.
         if ((boundConnection != null) && (boundConnection.length() > 80)) {
            throw new IllegalArgumentException("string '" + boundConnection + "' is too long, max allowed length is " + 80);
         }
         _boundConnection = boundConnection;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }

   public RoomPKSet getSubscribedRooms() {
      checkNonConstPropertyRead();
      return _subscribedRooms;
   } 

   public void setSubscribedRooms(RoomPKSet subscribedRooms) {
      checkNonConstPropertyWrite();
      final Object oldState = fireBusinessObjectBeforeTransientChange();   // implicit lock acquisition
      try {
         if (subscribedRooms == null) {
            // Null becomes RoomPKSet.EMPTY.
            subscribedRooms = RoomPKSet.EMPTY;
         }
         _subscribedRooms = subscribedRooms;
      } finally {
         fireBusinessObjectAfterTransientChange(oldState);
      }
   }
  
   /* =====================  Custom Serialization Support  ===================== */

   public void readExternal(final ObjectInput in) throws ClassNotFoundException, IOException {
      // Clears the cached hash first, so hashCode recomputes from the values read rather than
      // returning one left over.
      _hash = 0;
      // Fields are read in exactly the order writeExternal writes them, and through the setters.
      // Length limits and null defaults therefore apply to incoming data, and a too-long string
      // throws IllegalArgumentException partway through the read.
      setPK((SessionRecordPK)IOUtil.readObject(in));
      setLoginName((String)IOUtil.readObject(in));
      setUserAgent((String)IOUtil.readObject(in));
      setInetAddress((String)IOUtil.readObject(in));
      setUser((UserPK)IOUtil.readObject(in));
      setNode((NodePK)IOUtil.readObject(in));
      setPermissions((UserPermissions)IOUtil.readObject(in));
      setConnectTime(IOUtil.readPackedLong(in));
      setDisconnectTime(IOUtil.readPackedLong(in));
      setLastActiveTime(IOUtil.readPackedLong(in));
      // The status char travels as a packed unsigned int and is narrowed back; for example, 'D'
      // goes out as 68 and comes back as 'D'.
      setStatus((char)IOUtil.readPackedUnsignedInt(in));
      setActiveSessionOrders((OrderPKSet)IOUtil.readObject(in));
      setActiveSessionQuoteRequests((QuoteRequestPKSet)IOUtil.readObject(in));
      setActiveSessionQuotes((QuotePKSet)IOUtil.readObject(in));
      setRecentDeals((ImmutableLongTreeMap)IOUtil.readObject(in));
      setRecentAcceptedQuotes((ImmutableLongTreeMap)IOUtil.readObject(in));
      setBoundConnection((String)IOUtil.readObject(in));
      setSubscribedRooms((RoomPKSet)IOUtil.readObject(in));      

      // Deserialized records get level 1, unlike the level 3 set by the primary constructor and
      // clone.
      _setLockingLevel(1);
   }

   public void writeExternal(final ObjectOutput out) throws IOException {
      // Writes raw field values with no checks, and this order defines the externalized layout
      // that readExternal follows. The cached hash is not written; the reader recomputes it
      // lazily.
      IOUtil.writeObject(out, _pk);
      IOUtil.writeObject(out, _loginName);
      IOUtil.writeObject(out, _userAgent);
      IOUtil.writeObject(out, _inetAddress);
      IOUtil.writeObject(out, _user);
      IOUtil.writeObject(out, _node);
      IOUtil.writeObject(out, _permissions);
      IOUtil.writePackedLong(out, _connectTime);
      IOUtil.writePackedLong(out, _disconnectTime);
      IOUtil.writePackedLong(out, _lastActiveTime);
      IOUtil.writePackedUnsignedInt(out, _status);
      IOUtil.writeObject(out, _activeSessionOrders);
      IOUtil.writeObject(out, _activeSessionQuoteRequests);
      IOUtil.writeObject(out, _activeSessionQuotes);
      IOUtil.writeObject(out, _recentDeals);
      IOUtil.writeObject(out, _recentAcceptedQuotes);
      IOUtil.writeObject(out, _boundConnection);      
      IOUtil.writeObject(out, _subscribedRooms);      
   }

   /**
    * Single shared packer, returned by getPacker. It also handles null records, since
    * _writePackedImpl writes a marker for them.
    */
   public static final P PACKER = new P();

   public Packer getPacker() {
      return PACKER;
   }
  
   /**
    * Adapts the two static pack routines to the Packer interface. writePacked casts its argument,
    * so a non-null object that is not a SessionRecordImpl fails with ClassCastException.
    */
   public static class P extends AbstractPacker {
            
      /**
       * @return the box for the unmarshalled data
       */
      public Object readPacked(final PackedDataSource source) throws IOException, ClassNotFoundException  {
         return _readPackedImpl(source);
         }

      public void writePacked(final PackedDataSink sink, final Object obj) throws IOException  {
         _writePackedImpl(sink, (SessionRecordImpl)obj);
      }
 }

   /**
    * Shared by both Long-valued maps; values pass through PrimitiveWrapperPacker.LONG_PACKER.
    */
   private static final Packer LONG_MAP_PACKER = new ImmutableLongTreeMapPacker(PrimitiveWrapperPacker.LONG_PACKER, false);

   static SessionRecordImpl _readPackedImpl(PackedDataSource source) throws IOException, ClassNotFoundException {
      // Layout is a version int, the 18 properties in field order, then the cached hash int.
      final int version = source.readInt();
      // marker written in place of a null record
      if (version == 553054336) {
         return null;
      }
      // Any value other than the current version or the null marker means the stream does not hold
      // this layout.
      if (version != PACKED_FORM_VERSION) {
         throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
      }
      // Fields are filled directly, bypassing the setters, so no length checks, null defaults or
      // change events apply to packed input.
      final SessionRecordImpl box = new SessionRecordImpl();
      box._pk = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(source);
      box._loginName = (String)StringPacker.INSTANCE.readPacked(source);
      box._userAgent = (String)StringPacker.INSTANCE.readPacked(source);
      box._inetAddress = (String)StringPacker.INSTANCE.readPacked(source);
      box._user = (UserPK)UserPK.PACKER.readPacked(source);
      box._node = (NodePK)NodePK.PACKER.readPacked(source);
      box._permissions = (UserPermissions)UserPermissions.PACKER.readPacked(source);
      // Times go as plain longs and the status as a char, where writeExternal uses IOUtil's packed
      // forms instead.
      box._connectTime = source.readLong();
      box._disconnectTime = source.readLong();
      box._lastActiveTime = source.readLong();
      box._status = source.readChar();
      box._activeSessionOrders = (OrderPKSet)OrderPKSet.PACKER.readPacked(source);
      box._activeSessionQuoteRequests = (QuoteRequestPKSet)QuoteRequestPKSet.PACKER.readPacked(source);
      box._activeSessionQuotes = (QuotePKSet)QuotePKSet.PACKER.readPacked(source);
      box._recentDeals = (ImmutableLongTreeMap)LONG_MAP_PACKER.readPacked(source);
      box._recentAcceptedQuotes = (ImmutableLongTreeMap)LONG_MAP_PACKER.readPacked(source);
      box._boundConnection = (String)StringPacker.INSTANCE.readPacked(source);
      box._subscribedRooms = (RoomPKSet)RoomPKSet.PACKER.readPacked(source);     
      // Restores the sender's cached hash as is, so hashCode skips recomputation; a stored 0 still
      // triggers it on first use.
      box._hash = source.readInt();
      // Same level 1 that readExternal gives.
      box._setLockingLevel(1);
      return box;
   }

   static void _writePackedImpl(final PackedDataSink sink, final SessionRecordImpl box) throws IOException {
      if (box == null) {
         // A null record is written as just the marker int, which _readPackedImpl turns back into
         // null.
         sink.writeInt(553054336);
         return;
      }
      // Every non-null record starts with PACKED_FORM_VERSION, which the reader checks before
      // anything else.
      sink.writeInt(PACKED_FORM_VERSION);
      SessionRecordPK.PACKER.writePacked(sink, box._pk);
      StringPacker.INSTANCE.writePacked(sink, box._loginName);
      StringPacker.INSTANCE.writePacked(sink, box._userAgent);
      StringPacker.INSTANCE.writePacked(sink, box._inetAddress);
      UserPK.PACKER.writePacked(sink, box._user);
      NodePK.PACKER.writePacked(sink, box._node);
      UserPermissions.PACKER.writePacked(sink, box._permissions);
      sink.writeLong(box._connectTime);
      sink.writeLong(box._disconnectTime);
      sink.writeLong(box._lastActiveTime);
      sink.writeChar(box._status);
      OrderPKSet.PACKER.writePacked(sink, box._activeSessionOrders);
      QuoteRequestPKSet.PACKER.writePacked(sink, box._activeSessionQuoteRequests);
      QuotePKSet.PACKER.writePacked(sink, box._activeSessionQuotes);
      LONG_MAP_PACKER.writePacked(sink, box._recentDeals);
      LONG_MAP_PACKER.writePacked(sink, box._recentAcceptedQuotes);
      StringPacker.INSTANCE.writePacked(sink, box._boundConnection);
      RoomPKSet.PACKER.writePacked(sink, box._subscribedRooms);      
      // The cached hash is written even when it is still 0, so the layout always ends with one
      // int.
      sink.writeInt(box._hash);
   }
  

   /* ===========================  equals, hashCode  =========================== */

   /**
    *  Compares hash codes first, then the argument's type
    *   and all properties for equality.
    */
   public boolean equals(Object o) {
       // Hash codes are compared before any field, so records with different hashes are rejected
       // cheaply. Because hashCode caches, only the first call on each record computes all 18
       // property hashes.
       boolean equals = false;
       if (o == this) {
           equals = true;
       } else if ((o != null) && hashCode() == o.hashCode()) {
           equals = equalsImpl(o);
       }
       return equals;
   }

   private boolean equalsImpl(Object obj) {
      // Accepts any SessionRecord implementation and compares it through the interface getters. On
      // this record, the getters of the second group run the non-const read check.
      if (!(obj instanceof SessionRecord)) {
         return false;
      }
      SessionRecord b = (SessionRecord)obj;
      SessionRecord a = this;
      // Each reference property matches when both sides are the same reference, including both
      // null, or when both are non-null and equals holds. Primitives are compared with ==.
      return ((a.getPK() == b.getPK()) || ((a.getPK() != null) && (b.getPK() != null) && a.getPK().equals(b.getPK()))
             )
             && ((a.getLoginName() == b.getLoginName()) || ((a.getLoginName() != null) && (b.getLoginName() != null) && a.getLoginName().equals(b.getLoginName()))
             )
             && ((a.getUserAgent() == b.getUserAgent()) || ((a.getUserAgent() != null) && (b.getUserAgent() != null) && a.getUserAgent().equals(b.getUserAgent()))
             )
             && ((a.getInetAddress() == b.getInetAddress()) || ((a.getInetAddress() != null) && (b.getInetAddress() != null) && a.getInetAddress().equals(b.getInetAddress()))
             )
             && ((a.getUser() == b.getUser()) || ((a.getUser() != null) && (b.getUser() != null) && a.getUser().equals(b.getUser()))
             )
             && ((a.getNode() == b.getNode()) || ((a.getNode() != null) && (b.getNode() != null) && a.getNode().equals(b.getNode()))
             )
             && ((a.getPermissions() == b.getPermissions()) || ((a.getPermissions() != null) && (b.getPermissions() != null) && a.getPermissions().equals(b.getPermissions()))
             )
             && ((a.getConnectTime() == b.getConnectTime())
             )
             && ((a.getDisconnectTime() == b.getDisconnectTime())
             )
             && ((a.getLastActiveTime() == b.getLastActiveTime())
             )
             && ((a.getStatus() == b.getStatus())
             )
             && ((a.getActiveSessionOrders() == b.getActiveSessionOrders()) || ((a.getActiveSessionOrders() != null) && (b.getActiveSessionOrders() != null) && a.getActiveSessionOrders().equals(b.getActiveSessionOrders()))
             )
             && ((a.getActiveSessionQuoteRequests() == b.getActiveSessionQuoteRequests()) || ((a.getActiveSessionQuoteRequests() != null) && (b.getActiveSessionQuoteRequests() != null) && a.getActiveSessionQuoteRequests().equals(b.getActiveSessionQuoteRequests()))
             )
             && ((a.getActiveSessionQuotes() == b.getActiveSessionQuotes()) || ((a.getActiveSessionQuotes() != null) && (b.getActiveSessionQuotes() != null) && a.getActiveSessionQuotes().equals(b.getActiveSessionQuotes()))
             )
             && ((a.getRecentDeals() == b.getRecentDeals()) || ((a.getRecentDeals() != null) && (b.getRecentDeals() != null) && a.getRecentDeals().equals(b.getRecentDeals()))
             )
             && ((a.getRecentAcceptedQuotes() == b.getRecentAcceptedQuotes()) || ((a.getRecentAcceptedQuotes() != null) && (b.getRecentAcceptedQuotes() != null) && a.getRecentAcceptedQuotes().equals(b.getRecentAcceptedQuotes()))
             )
             && ((a.getBoundConnection() == b.getBoundConnection()) || ((a.getBoundConnection() != null) && (b.getBoundConnection() != null) && a.getBoundConnection().equals(b.getBoundConnection()))
             )
             && ((a.getSubscribedRooms() == b.getSubscribedRooms()) || ((a.getSubscribedRooms() != null) && (b.getSubscribedRooms() != null) && a.getSubscribedRooms().equals(b.getSubscribedRooms()))
                    );
   }

   public int hashCode() {
      // 0 marks the hash as not yet computed. hashCodeImpl never returns 0, so once set the value
      // is kept until something resets _hash to 0, as readExternal does.
      if (_hash == 0) {
         _hash = hashCodeImpl();
      }
      return _hash;
   }

   private int hashCodeImpl() {
      // Each step multiplies by 29 and then XORs in the next property hash, because * binds
      // tighter than ^. The running value stays in a long and is folded down at the end.
      long result = 20;
      result = 29 * result ^ ((getPK() == null) ? 0 : getPK().hashCode());
      result = 29 * result ^ ((getLoginName() == null) ? 0 : getLoginName().hashCode());
      result = 29 * result ^ ((getUserAgent() == null) ? 0 : getUserAgent().hashCode());
      result = 29 * result ^ ((getInetAddress() == null) ? 0 : getInetAddress().hashCode());
      result = 29 * result ^ ((getUser() == null) ? 0 : getUser().hashCode());
      result = 29 * result ^ ((getNode() == null) ? 0 : getNode().hashCode());
      result = 29 * result ^ ((getPermissions() == null) ? 0 : getPermissions().hashCode());
      {
         final long __xorHelper;
         // Folds the 64-bit time into 32 bits by XORing its high half onto its low half; for
         // example, 0x100000002 gives 1 ^ 2 = 3.
         result = 29 * result ^ ((int)(((__xorHelper = getConnectTime()) ^ (__xorHelper >>> 32))));
      }
      {
         final long __xorHelper;
         result = 29 * result ^ ((int)(((__xorHelper = getDisconnectTime()) ^ (__xorHelper >>> 32))));
      }
      {
         final long __xorHelper;
         result = 29 * result ^ ((int)(((__xorHelper = getLastActiveTime()) ^ (__xorHelper >>> 32))));
      }
      // The status char widens to its code; for example, 'O' contributes 79.
      result = 29 * result ^ getStatus();
      result = 29 * result ^ ((getActiveSessionOrders() == null) ? 0 : getActiveSessionOrders().hashCode());
      result = 29 * result ^ ((getActiveSessionQuoteRequests() == null) ? 0 : getActiveSessionQuoteRequests().hashCode());
      result = 29 * result ^ ((getActiveSessionQuotes() == null) ? 0 : getActiveSessionQuotes().hashCode());
      result = 29 * result ^ ((getRecentDeals() == null) ? 0 : getRecentDeals().hashCode());
      result = 29 * result ^ ((getRecentAcceptedQuotes() == null) ? 0 : getRecentAcceptedQuotes().hashCode());
      result = 29 * result ^ ((getBoundConnection() == null) ? 0 : getBoundConnection().hashCode());
      result = 29 * result ^ ((getSubscribedRooms() == null) ? 0 : getSubscribedRooms().hashCode());
      
      // Folds the long accumulator the same way as the times. A fold of 0 is mapped to 20, so the
      // cache in hashCode never mistakes a computed value for an empty slot.
      final int folded = (int)(result >>> 32) ^ (int)result;
      return folded == 0 ? 20 : folded;
   }

   /* ================  toString and DOM encoding methods  ================= */

   /**
    *  Returns a Business Object xml fragment.
    */
   public String toString() {
      return XMLUtil.getXMLFragment(this);
   }

   public String defaultElementName() {
      return "SessionRecord";
   }

   public void encodeToElement(DOMEncoder encoder, Element node) {
      encoder.encodeAsJavaBean(node, this);
   }

   public static Object decodeFromElement(DOMDecoder decoder, Element e) {
      return decoder.decodeAsJavaBean(e, SessionRecordImpl.class);
   }

   /**
    * Every known name starts with the 7-character prefix STATUS_, which format strips off. Any
    * other code yields its hex value; for example, 'X' gives STATUS_UNKNOWN[0x58].
    */
   public static String getStatusName(final char status) {
     switch (status) {
     case ' ':                              return "STATUS_CONNECTED";
     case 'D':                              return "STATUS_CONNECTED_DEGRADED";
     case 'O':                              return "STATUS_DISCONNECTED_ORDERLY";
     case 'T':                              return "STATUS_DISCONNECTED_TIMEDOUT";
     case '1':                              return "STATUS_KILLED_1";
     case '2':                              return "STATUS_KILLED_2";
     case '3':                              return "STATUS_KILLED_3";
     case '9':                              return "STATUS_KILLED_9";
     default:                               return "STATUS_UNKNOWN[0x" + Integer.toHexString(status) + "]";
     }
   }

   public long getBoundConnectionOpenTime() {
      // Valid only while status is ' '. Any other code, 'D' included, throws IllegalStateException
      // carrying the status name.
      if (getStatus() != ' ') {
         throw new IllegalStateException(getStatusName(getStatus()));
      }
      String sb = getBoundConnection();
      // Takes the text after the last space as the open time; for example, "svc-a 1500" gives
      // 1500. With no space, lastIndexOf returns -1 and the whole string is parsed.
      int posn = sb.lastIndexOf(' ');
      return Long.parseLong(sb.substring(posn + 1));
   }

   public long getBoundConnectionCloseTime() {
      // Valid only when status is not ' '. The whole bound string must then parse as a long,
      // otherwise NumberFormatException is thrown.
      if (getStatus() == ' ') {
         throw new IllegalStateException(getStatusName(getStatus()));
      }
      return Long.parseLong(getBoundConnection());
   }

   public String getBoundConnectionServicer() {
      String sb = getBoundConnection();
      int posn = sb.lastIndexOf(' ');
      // Returns everything before the last space; for example, "svc a 1500" gives "svc a", and a
      // string with no space gives null. Unlike the two time getters, this one does not check the
      // status.
      return (posn < 0) ? null : sb.substring(0, posn);
   }

   /**
    * A cooked localized summary for use in UI's
    */
   public String getSummary(final User user, final Node node) {
      // Uses summaryFmt, built once in the static block from the resource bundle.
      return format(summaryFmt, user, node);
   }

   /**
    * A cooked localized summary for use in UI's
    */
   public String getSummaryWithoutDisconnect(final User user, final Node node) {
      // Same arguments as getSummary, applied to the second bundle pattern.
      return format(summaryWithoutDisconnectFmt, user, node);
   }

   public String format(final Format fmt, final User user, final Node node) {
      // Status is read once, so arguments 9 and 12 always describe the same code.
      final char status = getStatus();
      // Indexes the patterns can use: 0, 3 and 4 are the minor lock keys of the record, user and
      // node PKs, each -1 when that PK is null. 1, 2 and 11 are login, agent and address, and 10
      // is the address length. 5 and 6 are the node's short and long names, or the node PK's text
      // when no Node is passed. 7 and 8 are the connect and disconnect Dates. 9 is 0 for ' ', 1
      // for 'D', 2 otherwise. 12 is the status name without its prefix, e.g. KILLED_9.
      Object[] args = new Object[] {getPK() == null ? -1 : getPK().getLockOrderMinor(),
                                           getLoginName(),
                                           getUserAgent(),
                                           getUser() == null ? -1 :getUser().getLockOrderMinor(),
                                           getNode() == null ? -1 : getNode().getLockOrderMinor(),
                                           node != null ? node.getShortName() : getNode() != null ? getNode().toString() : null,
                                           node != null ? node.getLongName() : getNode() != null ? getNode().toString() : null,
                                           new Date(getConnectTime()),
                                           new Date(getDisconnectTime()),
                                           status == ' ' ? 0
                                              : status == 'D' ? 1 : 2,
                                           getInetAddress() == null ? 0 : getInetAddress().length(),
                                           getInetAddress(),
                                           getStatusName(status).substring(7)};
      // Formats marked Immutable are used directly. Any other Format is locked while it formats,
      // so concurrent summaries on one shared instance run one at a time.
      if (fmt instanceof Immutable) {
         return fmt.format(args);
      } else {
         synchronized (fmt) {
            return fmt.format(args);
         }
      }
   }

   static {
      // Runs once at class load and picks the time zone for the summary formats from the resource
      // bundle, where "default" means the JVM default. If the lookup throws, it prints the stack
      // trace and falls back to UTC.
      TimeZone fmt;
      try {
         String fmtTz = Res.getBundle().getString(Res.TIME_FMT_TZ);
         // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelt zone
         // name does not reach the catch below.
         fmt = "default".equals(fmtTz) ? TimeZone.getDefault() : TimeZone.getTimeZone(fmtTz);
      } catch (RuntimeException re) {
         re.printStackTrace();
         fmt = TimeZone.getTimeZone("UTC");
      }
      FastMessageFormat afmt;
      try {
         // A pattern that fails to load or build is replaced by a format made from a fixed message
         // naming the resource key, built without the time zone, so class loading still completes.
         afmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), fmt);
      } catch (RuntimeException re) {
         re.printStackTrace();
         afmt = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
      }
      summaryFmt = afmt;
      try {
         // Same fallback as for the full summary, keyed by the second resource name.
         afmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_WITHOUT_DISCONNECT_FMT), fmt);
      } catch (RuntimeException re) {
         re.printStackTrace();
         afmt = new FastMessageFormat("resource '" + Res.SUMMARY_WITHOUT_DISCONNECT_FMT + "' invalid");
      }
      summaryWithoutDisconnectFmt = afmt;
   }

//---------------------------------< Member Data >--------------------------------

   private static final FastMessageFormat summaryFmt;
   /**
    * Both formats are shared by every record and every thread; format decides per call whether to
    * lock them.
    */
   private static final FastMessageFormat summaryWithoutDisconnectFmt;

}
