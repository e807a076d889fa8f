/*
 * Records which properties of a Feed differ between two versions, as a bitmask of changed
 * properties plus the new value of each flagged one. A delta is built by comparing two Feed
 * objects, or copied and extended with the withSet methods, each of which returns a fresh delta
 * and leaves the receiver unchanged. Deltas can be joined so that later values win, applied to a
 * Feed with its interceptor detached, and converted to and from Java externalization, a versioned
 * packed binary form and DOM elements. Every one of these paths walks the properties in the same
 * fixed bit order, from PK to handshakeData. A stored value is meaningful only while its bit is
 * set in _changed.
 */
package com.tallero.feed;

import com.tallero.node.NodePK;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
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
 * change aware bean for feed
 *
 *
 */
public class FeedDelta implements
    BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
  private final static long serialVersionUID = SerialVersionHelper.getUID(FeedDelta.class);
  /**
   * First int of the packed form. The reader rejects any other value except its bitwise
   * complement, which the writer emits in place of a null delta, so changing this constant makes
   * packed data written with the old value unreadable.
   */
  final static int PACKED_FORM_VERSION = 843896615;
  /**
   * Shared instance with no bits set, since the no-argument constructor leaves _changed at zero;
   * isEmpty returns true for it and applyTo returns at once.
   */
  public final static FeedDelta NO_CHANGE = new FeedDelta();

  /**
   * One bit per property, doubling from 1 to 4096. These bits make up _changed, the mask argument
   * of the constructor and cloneSubset, and the order in which every serialized form lists the
   * properties.
   */
  public final static long PK_CHANGED = 1L;
  public final static long FEED_TYPE_CHANGED = 2L;
  public final static long SYMBOL_CHANGED = 4L;
  public final static long NODE_CHANGED = 8L;
  public final static long STREAM_KEY_CHANGED = 16L;
  public final static long STREAM_PRIORITY_CHANGED = 32L;
  public final static long HIGHEST_PRIORITY_CHANGED = 64L;
  public final static long SESSION_CHANGED = 128L;
  public final static long USER_CHANGED = 256L;
  public final static long ROOM_CHANGED = 512L;
  public final static long LAST_ITEM_UPLOADED_CHANGED = 1024L;
  public final static long STATE_OBJECT_CHANGED = 2048L;
  public final static long HANDSHAKE_DATA_CHANGED = 4096L;

  /**
   * Bits 1 through 32: PK, feedType, symbol, node, streamKey and streamPriority.
   */
  public final static long CONST_PROPERTIES = 0x3fL; // 6
  /**
   * Bits 1 through 512, everything up to and including room; lastItemUploaded, stateObject and
   * handshakeData fall outside it.
   */
  public final static long PERSISTENT_PROPERTIES = 0x3ffL; // 10
  /**
   * All thirteen property bits, 1 through 4096, ORed together.
   */
  public final static long ALL_PROPERTIES = 0x1fffL; // 13

  /**
   * Cached result of hashCode, where 0 means not yet computed; readExternal resets it because it
   * refills the fields of an existing instance.
   */
  private transient int _hash;

  /**
   * Bitmask of the properties this delta carries. It is package visible, and cloneSubset and join
   * set it directly on fresh instances.
   */
  long _changed;
  /**
   * New values, one per property. Each is read only when its bit in _changed is set; otherwise it
   * holds a default or leftover value that the getters, equals, hashCode and every serializer
   * skip.
   */
  private FeedPK _pk;
  private char _feedType;
  private String _symbol;;
  private NodePK _node;
  private int _streamKey;
  private int _streamPriority;
  private boolean _highestPriority;
  private SessionRecordPK _session;
  private UserPK _user;
  private RoomPK _room;
  /**
   * Untyped properties: compared with equals, written through the generic object and packer paths,
   * and decoded as Object from DOM.
   */
  private Object _lastItemUploaded;
  private Object _stateObject;
  private Object _handshakeData;

  // -------------------------------------------------------
  // init
  // -------------------------------------------------------

  public FeedDelta()
  {
  }

  /**
   * Compares every property, because -1L has all 64 bits set and so passes each mask test.
   */
  public FeedDelta(Feed oldFeed, Feed newFeed)
  {
    this(oldFeed, newFeed, -1L);
  }

  /**
   * Builds a delta of the properties of newFeed that differ from oldFeed, limited to the bits set
   * in mask. Reference properties are compared with the null-safe equal, primitives with !=. With
   * a null oldFeed every masked property is recorded with the value from newFeed, giving a delta
   * that carries the whole masked state of newFeed. Example: mask 12 (SYMBOL_CHANGED |
   * NODE_CHANGED), with the two feeds differing only in symbol, sets _changed to 4 and stores only
   * the new symbol.
   */
  public FeedDelta(Feed oldFeed, Feed newFeed, long mask)
  {
    // The same non-null object on both sides cannot differ, so the delta stays empty and no getter
    // is called.
    if(oldFeed==newFeed && newFeed!=null) return;

    // oldFeed is tested for null before the || reaches its getter. newFeed is read in both
    // branches, so it must be non-null whenever a masked bit is tested.
    if((mask&PK_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getPK(), newFeed.getPK()) == false))
    {
      _changed |= PK_CHANGED;
      _pk = newFeed.getPK();
    }
    if((mask&FEED_TYPE_CHANGED)!=0L &&
      (oldFeed == null || oldFeed.getFeedType() != newFeed.getFeedType()))
    {
      _changed |= FEED_TYPE_CHANGED;
      _feedType = newFeed.getFeedType();
    }
    if((mask&SYMBOL_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getSymbol(), newFeed.getSymbol()) == false))
    {
      _changed |= SYMBOL_CHANGED;
      _symbol = newFeed.getSymbol();
    }
    if((mask&NODE_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getNode(), newFeed.getNode()) == false))
    {
      _changed |= NODE_CHANGED;
      _node = newFeed.getNode();
    }
    // Primitive properties are compared with != instead of equal.
    if((mask&STREAM_KEY_CHANGED)!=0L &&
      (oldFeed == null || oldFeed.getStreamKey() != newFeed.getStreamKey()))
    {
      _changed |= STREAM_KEY_CHANGED;
      _streamKey = newFeed.getStreamKey();
    }
    if((mask&STREAM_PRIORITY_CHANGED)!=0L &&
      (oldFeed == null || oldFeed.getStreamPriority() != newFeed.getStreamPriority()))
    {
      _changed |= STREAM_PRIORITY_CHANGED;
      _streamPriority = newFeed.getStreamPriority();
    }
    if((mask&HIGHEST_PRIORITY_CHANGED)!=0L &&
      (oldFeed == null || oldFeed.isHighestPriority() != newFeed.isHighestPriority()))
    {
      _changed |= HIGHEST_PRIORITY_CHANGED;
      _highestPriority = newFeed.isHighestPriority();
    }
    if((mask&SESSION_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getSession(), newFeed.getSession()) == false))
    {
      _changed |= SESSION_CHANGED;
      _session = newFeed.getSession();
    }
    if((mask&USER_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getUser(), newFeed.getUser()) == false))
    {
      _changed |= USER_CHANGED;
      _user = newFeed.getUser();
    }
    if((mask&ROOM_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getRoom(), newFeed.getRoom()) == false))
    {
      _changed |= ROOM_CHANGED;
      _room = newFeed.getRoom();
    }
    if((mask&LAST_ITEM_UPLOADED_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getLastItemUploaded(), newFeed.getLastItemUploaded()) == false))
    {
      _changed |= LAST_ITEM_UPLOADED_CHANGED;
      _lastItemUploaded = newFeed.getLastItemUploaded();
    }
    if((mask&STATE_OBJECT_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getStateObject(), newFeed.getStateObject()) == false))
    {
      _changed |= STATE_OBJECT_CHANGED;
      _stateObject = newFeed.getStateObject();
    }
    if((mask&HANDSHAKE_DATA_CHANGED)!=0L &&
      (oldFeed == null || equal(oldFeed.getHandshakeData(), newFeed.getHandshakeData()) == false))
    {
      _changed |= HANDSHAKE_DATA_CHANGED;
      _handshakeData = newFeed.getHandshakeData();
    }
  }

  // null safe equality: same reference, or both non null and equal
  private static boolean equal(Object a, Object b)
  {
    return a == b || (a != null && b != null && a.equals(b));
  }

  // -------------------------------------------------------
  // accessors
  // -------------------------------------------------------

  public boolean isEmpty()
  {
    // True when no bit is set, as for NO_CHANGE or a delta between identical Feeds.
    return _changed == 0L;
  }

  public long getChanged()
  {
    return _changed;
  }

  /**
   * Each property has the same trio: isXChanged tests its bit, getNewX returns the stored value,
   * and withSetX returns a copy holding the given value.
   */
  public boolean isPKChanged()
  {
    return (_changed & PK_CHANGED) != 0L;
  }

  /**
   * Throws IllegalStateException unless the PK bit is set, so callers test isPKChanged first. A
   * set bit with a null PK returns null.
   */
  public FeedPK getNewPK()
  {
    if((_changed & PK_CHANGED) == 0L)
      throw new IllegalStateException("no new PK value available");
    return _pk;
  }

  /**
   * Copies every other flagged property into a fresh delta, then sets the PK bit and value on the
   * copy, leaving this instance and its cached hash untouched. Example: on a delta with _changed 4
   * (symbol), the result has _changed 5 (PK and symbol).
   */
  public FeedDelta withSetPK(FeedPK pk)
  {
    // ~PK_CHANGED clears only the PK bit, so any existing PK value is dropped here and replaced
    // below.
    FeedDelta other = (FeedDelta)cloneSubset(~PK_CHANGED);
    other._changed |= PK_CHANGED;
    other._pk = pk;
    return other;
  }

  public boolean isFeedTypeChanged()
  {
    return (_changed & FEED_TYPE_CHANGED) != 0L;
  }

  public char getNewFeedType()
  {
    if((_changed & FEED_TYPE_CHANGED) == 0L)
      throw new IllegalStateException("no new feedType value available");
    return _feedType;
  }

  /**
   * The type of feed.
   */ 
  public FeedDelta withSetFeedType(char feedType)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~FEED_TYPE_CHANGED);
    other._changed |= FEED_TYPE_CHANGED;
    other._feedType = feedType;
    return other;
  }

  public boolean isSymbolChanged()
  {
    return (_changed & SYMBOL_CHANGED) != 0L;
  }

  public String getNewSymbol()
  {
    if((_changed & SYMBOL_CHANGED) == 0L)
      throw new IllegalStateException("no new symbol value available");
    return _symbol;
  }

  /**
   * This setter validates its input: a symbol longer than 20 characters is rejected, so a
   * 21-character string throws IllegalArgumentException, while null or a 20-character string is
   * accepted.
   */
  public FeedDelta withSetSymbol(String symbol)
  {
    if(symbol!=null && symbol.length()>20)
      throw new IllegalArgumentException("string '"+symbol+"' is too long, max allowed length is "+20);
    // The length check runs before the copy, so a rejected symbol creates no new delta.
    FeedDelta other = (FeedDelta)cloneSubset(~SYMBOL_CHANGED);
    other._changed |= SYMBOL_CHANGED;
    other._symbol = symbol;
    return other;
  }

  public boolean isNodeChanged()
  {
    return (_changed & NODE_CHANGED) != 0L;
  }

  public NodePK getNewNode()
  {
    if((_changed & NODE_CHANGED) == 0L)
      throw new IllegalStateException("no new node value available");
    return _node;
  }

  public FeedDelta withSetNode(NodePK pk)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~NODE_CHANGED);
    other._changed |= NODE_CHANGED;
    other._node = pk;
    return other;
  }

  public boolean isStreamKeyChanged()
  {
    return (_changed & STREAM_KEY_CHANGED) != 0L;
  }

  public int getNewStreamKey()
  {
    if((_changed & STREAM_KEY_CHANGED) == 0L)
      throw new IllegalStateException("no new streamKey value available");
    return _streamKey;
  }

  public FeedDelta withSetStreamKey(int streamKey)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~STREAM_KEY_CHANGED);
    other._changed |= STREAM_KEY_CHANGED;
    other._streamKey = streamKey;
    return other;
  }

  public boolean isStreamPriorityChanged()
  {
    return (_changed & STREAM_PRIORITY_CHANGED) != 0L;
  }

  public int getNewStreamPriority()
  {
    if((_changed & STREAM_PRIORITY_CHANGED) == 0L)
      throw new IllegalStateException("no new streamPriority value available");
    return _streamPriority;
  }

  public FeedDelta withSetStreamPriority(int streamPriority)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~STREAM_PRIORITY_CHANGED);
    other._changed |= STREAM_PRIORITY_CHANGED;
    other._streamPriority = streamPriority;
    return other;
  }

  public boolean isHighestPriorityChanged()
  {
    return (_changed & HIGHEST_PRIORITY_CHANGED) != 0L;
  }

  /**
   * A false result only means the new value is false; whether highestPriority changed at all is
   * answered by isHighestPriorityChanged.
   */
  public boolean getNewHighestPriority()
  {
    if((_changed & HIGHEST_PRIORITY_CHANGED) == 0L)
      throw new IllegalStateException("no new highestPriority value available");
    return _highestPriority;
  }

  public FeedDelta withSetHighestPriority(boolean highestPriority)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~HIGHEST_PRIORITY_CHANGED);
    other._changed |= HIGHEST_PRIORITY_CHANGED;
    other._highestPriority = highestPriority;
    return other;
  }

  public boolean isSessionChanged()
  {
    return (_changed & SESSION_CHANGED) != 0L;
  }

  public SessionRecordPK getNewSession()
  {
    if((_changed & SESSION_CHANGED) == 0L)
      throw new IllegalStateException("no new session value available");
    return _session;
  }

  public FeedDelta withSetSession(SessionRecordPK pk)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~SESSION_CHANGED);
    other._changed |= SESSION_CHANGED;
    other._session = pk;
    return other;
  }

  public boolean isUserChanged()
  {
    return (_changed & USER_CHANGED) != 0L;
  }

  public UserPK getNewUser()
  {
    if((_changed & USER_CHANGED) == 0L)
      throw new IllegalStateException("no new user value available");
    return _user;
  }

  public FeedDelta withSetUser(UserPK pk)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~USER_CHANGED);
    other._changed |= USER_CHANGED;
    other._user = pk;
    return other;
  }

  public boolean isRoomChanged()
  {
    return (_changed & ROOM_CHANGED) != 0L;
  }

  public RoomPK getNewRoom()
  {
    if((_changed & ROOM_CHANGED) == 0L)
      throw new IllegalStateException("no new room value available");
    return _room;
  }

  public FeedDelta withSetRoom(RoomPK pk)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~ROOM_CHANGED);
    other._changed |= ROOM_CHANGED;
    other._room = pk;
    return other;
  }

  public boolean isLastItemUploadedChanged()
  {
    return (_changed & LAST_ITEM_UPLOADED_CHANGED) != 0L;
  }

  public Object getNewLastItemUploaded()
  {
    if((_changed & LAST_ITEM_UPLOADED_CHANGED) == 0L)
      throw new IllegalStateException("no new lastItemUploaded value available");
    return _lastItemUploaded;
  }

  /**
   * The reference is stored as given, so a mutable object changed later by the caller is seen
   * through this delta.
   */
  public FeedDelta withSetLastItemUploaded(Object lastItemUploaded)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~LAST_ITEM_UPLOADED_CHANGED);
    other._changed |= LAST_ITEM_UPLOADED_CHANGED;
    other._lastItemUploaded = lastItemUploaded;
    return other;
  }

  public boolean isStateObjectChanged()
  {
    return (_changed & STATE_OBJECT_CHANGED) != 0L;
  }

  public Object getNewStateObject()
  {
    if((_changed & STATE_OBJECT_CHANGED) == 0L)
      throw new IllegalStateException("no new stateObject value available");
    return _stateObject;
  }

  public FeedDelta withSetStateObject(Object stateObject)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~STATE_OBJECT_CHANGED);
    other._changed |= STATE_OBJECT_CHANGED;
    other._stateObject = stateObject;
    return other;
  }

  public boolean isHandshakeDataChanged()
  {
    return (_changed & HANDSHAKE_DATA_CHANGED) != 0L;
  }

  public Object getNewHandshakeData()
  {
    if((_changed & HANDSHAKE_DATA_CHANGED) == 0L)
      throw new IllegalStateException("no new handshakeData value available");
    return _handshakeData;
  }

  public FeedDelta withSetHandshakeData(Object handshakeData)
  {
    FeedDelta other = (FeedDelta)cloneSubset(~HANDSHAKE_DATA_CHANGED);
    other._changed |= HANDSHAKE_DATA_CHANGED;
    other._handshakeData = handshakeData;
    return other;
  }

  // -------------------------------------------------------
  // BusinessObjectDelta interface
  // -------------------------------------------------------

  public BusinessObjectDelta join(BusinessObjectDelta delta)
  {
    // Only FeedDelta arguments are accepted; any other BusinessObjectDelta fails the cast with
    // ClassCastException. The argument goes second in the array, so its flagged values override
    // this delta's where both carry the same property.
    return join(new FeedDelta[] { this, (FeedDelta)delta });
  }

  /**
   * Writes each flagged value into the Feed through its setter, in bit order. Properties whose
   * bits are clear keep their current values.
   */
  public void applyTo(BusinessObject bo)
  {
    // An empty delta touches neither the Feed nor its interceptor.
    if(_changed == 0L) return;
    Feed o = (Feed)bo;
    BusinessObject.Interceptor i = o._getInterceptor();
    // The interceptor is removed before the setters run so they do not report changes through it.
    // The before-change call is also made with it already detached.
    o._setInterceptor(null); // prevent triggering transient changes
    // The token returned here is handed back unchanged to businessObjectAfterTransientChange once
    // all setters have run. With no interceptor it stays null and neither call is made.
    Object tokenObject = (i == null ? null :
        i.businessObjectBeforeTransientChange(o));
    try
    {
      if((_changed & PK_CHANGED) != 0L)
        o.setPK(_pk);
      if((_changed & FEED_TYPE_CHANGED) != 0L)
        o.setFeedType(_feedType);
      if((_changed & SYMBOL_CHANGED) != 0L)
        o.setSymbol(_symbol);
      if((_changed & NODE_CHANGED) != 0L)
        o.setNode(_node);
      if((_changed & STREAM_KEY_CHANGED) != 0L)
        o.setStreamKey(_streamKey);
      if((_changed & STREAM_PRIORITY_CHANGED) != 0L)
        o.setStreamPriority(_streamPriority);
      if((_changed & HIGHEST_PRIORITY_CHANGED) != 0L)
        o.setHighestPriority(_highestPriority);
      if((_changed & SESSION_CHANGED) != 0L)
        o.setSession(_session);
      if((_changed & USER_CHANGED) != 0L)
        o.setUser(_user);
      if((_changed & ROOM_CHANGED) != 0L)
        o.setRoom(_room);
      if((_changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
        o.setLastItemUploaded(_lastItemUploaded);
      if((_changed & STATE_OBJECT_CHANGED) != 0L)
        o.setStateObject(_stateObject);
      if((_changed & HANDSHAKE_DATA_CHANGED) != 0L)
        o.setHandshakeData(_handshakeData);
    }
    finally
    {
      // Runs even when a setter throws, so the Feed gets its interceptor back and the after-change
      // call pairs with the before-change call.
      if(i != null)
      {
        o._setInterceptor(i);
        i.businessObjectAfterTransientChange(o, tokenObject);
      }
    }
  }

  /**
   * Returns a new delta holding only the flagged properties whose bits are also in mask. A mask of
   * 0 yields an empty delta, and ~bit keeps everything except that one property. Example: _changed
   * 0x0c with mask ~0x04 gives _changed 0x08, the node only.
   */
  public BusinessObjectDelta cloneSubset(long mask)
  {
    FeedDelta copy = new FeedDelta();
    final long changed = getChanged() & mask;
    copy._changed = changed;
    // The getters cannot throw here, because each bit tested is already set in this delta's
    // _changed.
    if((changed & PK_CHANGED) != 0L)
      copy._pk = getNewPK();
    if((changed & FEED_TYPE_CHANGED) != 0L)
      copy._feedType = getNewFeedType();
    if((changed & SYMBOL_CHANGED) != 0L)
      copy._symbol = getNewSymbol();
    if((changed & NODE_CHANGED) != 0L)
      copy._node = getNewNode();
    if((changed & STREAM_KEY_CHANGED) != 0L)
      copy._streamKey = getNewStreamKey();
    if((changed & STREAM_PRIORITY_CHANGED) != 0L)
      copy._streamPriority = getNewStreamPriority();
    if((changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      copy._highestPriority = getNewHighestPriority();
    if((changed & SESSION_CHANGED) != 0L)
      copy._session = getNewSession();
    if((changed & USER_CHANGED) != 0L)
      copy._user = getNewUser();
    if((changed & ROOM_CHANGED) != 0L)
      copy._room = getNewRoom();
    if((changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      copy._lastItemUploaded = getNewLastItemUploaded();
    if((changed & STATE_OBJECT_CHANGED) != 0L)
      copy._stateObject = getNewStateObject();
    if((changed & HANDSHAKE_DATA_CHANGED) != 0L)
      copy._handshakeData = getNewHandshakeData();
    return copy;
  }

  /**
   * Appends the names of the properties selected by mask, not by _changed, separated by delim with
   * none before the first or after the last. Mask 5 appends "PK", delim, "symbol"; a mask of 0
   * leaves b unchanged.
   */
  public StringBuilder appendFieldNames(StringBuilder b, long mask, String delim)
  {
    boolean first = true;
    if((mask & PK_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("PK");
    }
    if((mask & FEED_TYPE_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("feedType");
    }
    if((mask & SYMBOL_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("symbol");
    }
    if((mask & NODE_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("node");
    }
    if((mask & STREAM_KEY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("streamKey");
    }
    if((mask & STREAM_PRIORITY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("streamPriority");
    }
    if((mask & HIGHEST_PRIORITY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("highestPriority");
    }
    if((mask & SESSION_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("session");
    }
    if((mask & USER_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("user");
    }
    if((mask & ROOM_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("room");
    }
    if((mask & LAST_ITEM_UPLOADED_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("lastItemUploaded");
    }
    if((mask & STATE_OBJECT_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("stateObject");
    }
    if((mask & HANDSHAKE_DATA_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("handshakeData");
    }
    return b;
  }

  /**
   * Appends name, kv and value for each property in mask, in bit order. Mask must be a subset of
   * getChanged(), because each value comes from a getter that throws IllegalStateException for an
   * unset bit. Example: delim ", " and kv "=" with mask 36, on a delta carrying symbol "X" and
   * streamPriority 3, gives "symbol=X, streamPriority=3".
   */
  public StringBuilder appendFieldValues(StringBuilder b, long mask, String delim, String kv)
  {
    boolean first = true;
    if((mask & PK_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      // StringBuilder.append(Object) writes "null" for a null value.
      b.append("PK").append(kv).append(getNewPK());
    }
    if((mask & FEED_TYPE_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("feedType").append(kv).append(getNewFeedType());
    }
    if((mask & SYMBOL_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("symbol").append(kv).append(getNewSymbol());
    }
    if((mask & NODE_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("node").append(kv).append(getNewNode());
    }
    if((mask & STREAM_KEY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("streamKey").append(kv).append(getNewStreamKey());
    }
    if((mask & STREAM_PRIORITY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("streamPriority").append(kv).append(getNewStreamPriority());
    }
    if((mask & HIGHEST_PRIORITY_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("highestPriority").append(kv).append(getNewHighestPriority());
    }
    if((mask & SESSION_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("session").append(kv).append(getNewSession());
    }
    if((mask & USER_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("user").append(kv).append(getNewUser());
    }
    if((mask & ROOM_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("room").append(kv).append(getNewRoom());
    }
    if((mask & LAST_ITEM_UPLOADED_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("lastItemUploaded").append(kv).append(getNewLastItemUploaded());
    }
    if((mask & STATE_OBJECT_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("stateObject").append(kv).append(getNewStateObject());
    }
    if((mask & HANDSHAKE_DATA_CHANGED) != 0L)
    {
      if(first) first = false;
      else b.append(delim);
      b.append("handshakeData").append(kv).append(getNewHandshakeData());
    }
    return b;
  }

  // -------------------------------------------------------
  // FeedDelta operations
  // -------------------------------------------------------

  public static FeedDelta join(FeedDelta[] deltas)
  {
    // Joins the whole array; an empty array yields an empty delta.
    return join(deltas, 0, deltas.length);
  }

  /**
   * Merges deltas[fromIndex] through deltas[fromIndex+len-1] into one delta. For each property,
   * the value comes from the highest-index delta that flags it. Walking backwards, each delta
   * contributes only bits not yet claimed. Example: A carrying symbol "X" and node n, followed by
   * B carrying symbol "Y": B claims symbol "Y", then A adds only node n, so the result has symbol
   * "Y" and node n. A null element throws NullPointerException.
   */
  public static FeedDelta join(FeedDelta[] deltas, int fromIndex, int len)
  {
    FeedDelta joined = new FeedDelta();
    long delta;
    FeedDelta pto;
    // last delta wins
    for(int i = fromIndex + len - 1; i >= fromIndex; --i)
    {
      pto = deltas[i];
      // Bits this delta flags that no later delta has claimed yet.
      delta = (pto.getChanged() & ~joined._changed);
      if((delta & PK_CHANGED) != 0L)
        joined._pk = pto.getNewPK();
      if((delta & FEED_TYPE_CHANGED) != 0L)
        joined._feedType = pto.getNewFeedType();
      if((delta & SYMBOL_CHANGED) != 0L)
        joined._symbol = pto.getNewSymbol();
      if((delta & NODE_CHANGED) != 0L)
        joined._node = pto.getNewNode();
      if((delta & STREAM_KEY_CHANGED) != 0L)
        joined._streamKey = pto.getNewStreamKey();
      if((delta & STREAM_PRIORITY_CHANGED) != 0L)
        joined._streamPriority = pto.getNewStreamPriority();
      if((delta & HIGHEST_PRIORITY_CHANGED) != 0L)
        joined._highestPriority = pto.getNewHighestPriority();
      if((delta & SESSION_CHANGED) != 0L)
        joined._session = pto.getNewSession();
      if((delta & USER_CHANGED) != 0L)
        joined._user = pto.getNewUser();
      if((delta & ROOM_CHANGED) != 0L)
        joined._room = pto.getNewRoom();
      if((delta & LAST_ITEM_UPLOADED_CHANGED) != 0L)
        joined._lastItemUploaded = pto.getNewLastItemUploaded();
      if((delta & STATE_OBJECT_CHANGED) != 0L)
        joined._stateObject = pto.getNewStateObject();
      if((delta & HANDSHAKE_DATA_CHANGED) != 0L)
        joined._handshakeData = pto.getNewHandshakeData();
      // Marks these bits as taken, so earlier deltas visited later in the loop cannot override
      // them.
      joined._changed |= delta;
    }
    return joined;
  }

  // -------------------------------------------------------
  // externalizable
  // -------------------------------------------------------

  public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
  {
    // The cached hash is cleared because the fields are replaced in place. The stream holds the
    // bitmask as a packed long, then each flagged value in bit order; reordering either this
    // method or writeExternal alone misaligns every later field.
    _hash = 0;
    _changed = IOUtil.readPackedLong(in);
    if((_changed & PK_CHANGED) != 0L)
      _pk = (FeedPK)IOUtil.readObject(in);
    // feedType travels as a packed unsigned int and is narrowed back to char. writeExternal masks
    // it to 16 bits, so 'A' is written as 65 and read back as 'A'.
    if((_changed & FEED_TYPE_CHANGED) != 0L)
      _feedType = (char)IOUtil.readPackedUnsignedInt(in);
    if((_changed & SYMBOL_CHANGED) != 0L)
      _symbol = (String)IOUtil.readObject(in);
    if((_changed & NODE_CHANGED) != 0L)
      _node = (NodePK)IOUtil.readObject(in);
    if((_changed & STREAM_KEY_CHANGED) != 0L)
      _streamKey = IOUtil.readPackedInt(in);
    if((_changed & STREAM_PRIORITY_CHANGED) != 0L)
      _streamPriority = IOUtil.readPackedInt(in);
    if((_changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      _highestPriority = in.readBoolean();
    if((_changed & SESSION_CHANGED) != 0L)
      _session = (SessionRecordPK)IOUtil.readObject(in);
    if((_changed & USER_CHANGED) != 0L)
      _user = (UserPK)IOUtil.readObject(in);
    if((_changed & ROOM_CHANGED) != 0L)
      _room = (RoomPK)IOUtil.readObject(in);
    // The untyped properties are read with no cast, so whatever type was written is accepted.
    if((_changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      _lastItemUploaded = IOUtil.readObject(in);
    if((_changed & STATE_OBJECT_CHANGED) != 0L)
      _stateObject = IOUtil.readObject(in);
    if((_changed & HANDSHAKE_DATA_CHANGED) != 0L)
      _handshakeData = IOUtil.readObject(in);
  }

  /**
   * Values carry no per-field tag, so a reader can locate each one only through the same bitmask
   * and bit order used here.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    IOUtil.writePackedLong(out, _changed);
    if((_changed & PK_CHANGED) != 0L)
      IOUtil.writeObject(out, _pk);
    if((_changed & FEED_TYPE_CHANGED) != 0L)
      IOUtil.writePackedUnsignedInt(out, (int)_feedType&0xFFFF);
    if((_changed & SYMBOL_CHANGED) != 0L)
      IOUtil.writeObject(out, _symbol);
    if((_changed & NODE_CHANGED) != 0L)
      IOUtil.writeObject(out, _node);
    if((_changed & STREAM_KEY_CHANGED) != 0L)
      IOUtil.writePackedInt(out, _streamKey);
    if((_changed & STREAM_PRIORITY_CHANGED) != 0L)
      IOUtil.writePackedInt(out, _streamPriority);
    if((_changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      out.writeBoolean(_highestPriority);
    if((_changed & SESSION_CHANGED) != 0L)
      IOUtil.writeObject(out, _session);
    if((_changed & USER_CHANGED) != 0L)
      IOUtil.writeObject(out, _user);
    if((_changed & ROOM_CHANGED) != 0L)
      IOUtil.writeObject(out, _room);
    if((_changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      IOUtil.writeObject(out, _lastItemUploaded);
    if((_changed & STATE_OBJECT_CHANGED) != 0L)
      IOUtil.writeObject(out, _stateObject);
    if((_changed & HANDSHAKE_DATA_CHANGED) != 0L)
      IOUtil.writeObject(out, _handshakeData);
  }

  // -------------------------------------------------------
  // packable
  // -------------------------------------------------------

  public final static P PACKER = new P();

  public Packer getPacker()
  {
    return PACKER;
  }

  /**
   * Packer for FeedDelta that holds no state and forwards to the static read and write methods;
   * PACKER is the shared instance returned by getPacker. The cast in writePacked makes any other
   * object type fail with ClassCastException.
   */
  public static class P extends AbstractPacker
  {
    @Override
    public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException
    {
      return _readPackedImpl(in);
    }

    @Override
    public void writePacked(PackedDataSink out, Object obj) throws IOException
    {
      _writePackedImpl(out, (FeedDelta)obj);
    }
  }

  // static implementation methods

  static FeedDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException
  {
    // The version int doubles as a null marker: its bitwise complement means a null delta was
    // written, and the reader returns null.
    final int version = in.readInt();
    if(version == ~PACKED_FORM_VERSION) return null; // null marker
    // Any other leading int throws StreamCorruptedException before any field is read.
    if(version != PACKED_FORM_VERSION)
      throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);

    FeedDelta o = new FeedDelta();

    // Unlike the externalized form, the packed form stores the bitmask as a plain long and the
    // primitives as raw char, int and boolean values.
    long changed = in.readLong();
    o._changed = changed;
    if((changed & PK_CHANGED) != 0L)
      o._pk = (FeedPK)FeedPK.PACKER.readPacked(in);
    if((changed & FEED_TYPE_CHANGED) != 0L)
      o._feedType = in.readChar();
    if((changed & SYMBOL_CHANGED) != 0L)
      o._symbol = (String)StringPacker.INSTANCE.readPacked(in);
    if((changed & NODE_CHANGED) != 0L)
      o._node = (NodePK)NodePK.PACKER.readPacked(in);
    if((changed & STREAM_KEY_CHANGED) != 0L)
      o._streamKey = in.readInt();
    if((changed & STREAM_PRIORITY_CHANGED) != 0L)
      o._streamPriority = in.readInt();
    if((changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      o._highestPriority = in.readBoolean();
    if((changed & SESSION_CHANGED) != 0L)
      o._session = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(in);
    if((changed & USER_CHANGED) != 0L)
      o._user = (UserPK)UserPK.PACKER.readPacked(in);
    if((changed & ROOM_CHANGED) != 0L)
      o._room = (RoomPK)RoomPK.PACKER.readPacked(in);
    if((changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      o._lastItemUploaded = GenericPacker.INSTANCE.readPacked(in);
    if((changed & STATE_OBJECT_CHANGED) != 0L)
      o._stateObject = GenericPacker.INSTANCE.readPacked(in);
    if((changed & HANDSHAKE_DATA_CHANGED) != 0L)
      o._handshakeData = GenericPacker.INSTANCE.readPacked(in);
    return o;
  }

  /**
   * Writes the version marker, the bitmask and the flagged values in bit order, mirroring
   * _readPackedImpl field for field. A null delta becomes only the complemented marker, with
   * nothing after it.
   */
  static void _writePackedImpl(PackedDataSink out, FeedDelta o) throws IOException
  {
    if(o == null)
    {
      out.writeInt(~PACKED_FORM_VERSION); // null marker
      return;
    }
    out.writeInt(PACKED_FORM_VERSION);

    long changed = o._changed;
    out.writeLong(changed);
    if((changed & PK_CHANGED) != 0L)
      FeedPK.PACKER.writePacked(out, o._pk);
    if((changed & FEED_TYPE_CHANGED) != 0L)
      out.writeChar(o._feedType);
    if((changed & SYMBOL_CHANGED) != 0L)
      StringPacker.INSTANCE.writePacked(out, o._symbol);
    if((changed & NODE_CHANGED) != 0L)
      NodePK.PACKER.writePacked(out, o._node);
    if((changed & STREAM_KEY_CHANGED) != 0L)
      out.writeInt(o._streamKey);
    if((changed & STREAM_PRIORITY_CHANGED) != 0L)
      out.writeInt(o._streamPriority);
    if((changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      out.writeBoolean(o._highestPriority);
    if((changed & SESSION_CHANGED) != 0L)
      SessionRecordPK.PACKER.writePacked(out, o._session);
    if((changed & USER_CHANGED) != 0L)
      UserPK.PACKER.writePacked(out, o._user);
    if((changed & ROOM_CHANGED) != 0L)
      RoomPK.PACKER.writePacked(out, o._room);
    if((changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      GenericPacker.INSTANCE.writePacked(out, o._lastItemUploaded);
    if((changed & STATE_OBJECT_CHANGED) != 0L)
      GenericPacker.INSTANCE.writePacked(out, o._stateObject);
    if((changed & HANDSHAKE_DATA_CHANGED) != 0L)
      GenericPacker.INSTANCE.writePacked(out, o._handshakeData);
  }

  // -------------------------------------------------------
  // object
  // -------------------------------------------------------

  @Override
  public boolean equals(Object object)
  {
    // Two deltas are equal when their bitmasks match and every flagged value matches. Leftover
    // values behind clear bits are skipped, so deltas with different leftovers but equal flagged
    // data compare equal.
    if(object instanceof FeedDelta == false) return false;
    FeedDelta o = (FeedDelta)object;
    long changed = getChanged();
    // Checking the masks first ensures every getter below is called only for a bit both sides have
    // set, so none throws.
    if(changed != o.getChanged()) return false;
    if((changed & PK_CHANGED) != 0L && equal(getNewPK(), o.getNewPK()) == false) return false;
    if((changed & FEED_TYPE_CHANGED) != 0L && getNewFeedType() != o.getNewFeedType()) return false;
    if((changed & SYMBOL_CHANGED) != 0L && equal(getNewSymbol(), o.getNewSymbol()) == false) return false;
    if((changed & NODE_CHANGED) != 0L && equal(getNewNode(), o.getNewNode()) == false) return false;
    if((changed & STREAM_KEY_CHANGED) != 0L && getNewStreamKey() != o.getNewStreamKey()) return false;
    if((changed & STREAM_PRIORITY_CHANGED) != 0L && getNewStreamPriority() != o.getNewStreamPriority()) return false;
    if((changed & HIGHEST_PRIORITY_CHANGED) != 0L && getNewHighestPriority() != o.getNewHighestPriority()) return false;
    if((changed & SESSION_CHANGED) != 0L && equal(getNewSession(), o.getNewSession()) == false) return false;
    if((changed & USER_CHANGED) != 0L && equal(getNewUser(), o.getNewUser()) == false) return false;
    if((changed & ROOM_CHANGED) != 0L && equal(getNewRoom(), o.getNewRoom()) == false) return false;
    if((changed & LAST_ITEM_UPLOADED_CHANGED) != 0L && equal(getNewLastItemUploaded(), o.getNewLastItemUploaded()) == false) return false;
    if((changed & STATE_OBJECT_CHANGED) != 0L && equal(getNewStateObject(), o.getNewStateObject()) == false) return false;
    if((changed & HANDSHAKE_DATA_CHANGED) != 0L && equal(getNewHandshakeData(), o.getNewHandshakeData()) == false) return false;
    return true;
  }

  /**
   * Combines the bitmask with each flagged value only, so leftovers behind clear bits never enter
   * the hash and the result agrees with equals.
   */
  @Override
  public int hashCode()
  {
    int h = _hash;
    if(h == 0)
    {
      long changed = getChanged();
      // Seeds with both halves of the 64-bit mask. All property bits lie in the low half, so
      // _changed 12 seeds h with 12 ^ 0, that is 12.
      h = (int)changed ^
          ((int)(changed >>> 32))*29;
      // The running hash is mixed before each flagged value is XORed in, so equal values under
      // different bits lead to different results.
      if((changed & PK_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewPK());
      if((changed & FEED_TYPE_CHANGED) != 0L)
        h = mix(h) ^ getNewFeedType();
      if((changed & SYMBOL_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewSymbol());
      if((changed & NODE_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewNode());
      if((changed & STREAM_KEY_CHANGED) != 0L)
        h = mix(h) ^ getNewStreamKey();
      if((changed & STREAM_PRIORITY_CHANGED) != 0L)
        h = mix(h) ^ getNewStreamPriority();
      if((changed & HIGHEST_PRIORITY_CHANGED) != 0L)
        h = mix(h) ^ (getNewHighestPriority()?1:0);
      if((changed & SESSION_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewSession());
      if((changed & USER_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewUser());
      if((changed & ROOM_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewRoom());
      if((changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewLastItemUploaded());
      if((changed & STATE_OBJECT_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewStateObject());
      if((changed & HANDSHAKE_DATA_CHANGED) != 0L)
        h = mix(h) ^ hash(getNewHandshakeData());
      // A computed hash of 0 is stored as 35, because 0 in _hash means not yet computed and would
      // force a recompute on every call.
      _hash = (h==0?35:h); // cache including on 0
    }
    return _hash;
  }

  // multiplies by 137 and folds the high half of the product into the low half
  private static int mix(int h)
  {
    // Multiplies in long arithmetic so the overflow bits are kept. h = 1 gives 137 with an empty
    // high half; h = 0x40000000 gives 0x2240000000, which folds to 0x40000000 ^ 0x22 = 0x40000022.
    long l = h*137L;
    return (int)l ^ (int)(l >>> 32);
  }

  // null safe hash code, 0 for null
  private static int hash(Object o)
  {
    return o == null ? 0 : o.hashCode();
  }

  @Override
  public String toString()
  {
    // Renders the delta as an XML fragment through XMLUtil.
    return XMLUtil.getXMLFragment(this);
  }

  // -------------------------------------------------------
  // DOMCustomRecreatable interface
  // -------------------------------------------------------

  public String defaultElementName() { return null; }

  /**
   * Appends one child per flagged property, named after the matching Feed bean property and in bit
   * order. An empty delta leaves e without children.
   */
  public void encodeToElement(DOMEncoder encoder, Element e)
  {
    if((_changed & PK_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "PK", _pk));
    if((_changed & FEED_TYPE_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "feedType", _feedType));
    if((_changed & SYMBOL_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "symbol", _symbol));
    if((_changed & NODE_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "node", _node));
    if((_changed & STREAM_KEY_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "streamKey", _streamKey));
    if((_changed & STREAM_PRIORITY_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "streamPriority", _streamPriority));
    if((_changed & HIGHEST_PRIORITY_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "highestPriority", _highestPriority));
    if((_changed & SESSION_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "session", _session));
    if((_changed & USER_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "user", _user));
    if((_changed & ROOM_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "room", _room));
    if((_changed & LAST_ITEM_UPLOADED_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "lastItemUploaded", _lastItemUploaded));
    if((_changed & STATE_OBJECT_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "stateObject", _stateObject));
    if((_changed & HANDSHAKE_DATA_CHANGED) != 0L)
      e.appendChild(encoder.encodeBeanProperty(Feed.class, "handshakeData", _handshakeData));
  }

  /**
   * Rebuilds a delta from child elements named after Feed properties. Each name present is decoded
   * to its type, its bit is set, and its element is removed from l, so elements matching no name
   * stay in l. A name that is absent leaves its bit clear.
   */
  public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList l)
  {
    FeedDelta o = new FeedDelta();
    if(l.peek("PK") != null)
    {
      o._pk = (FeedPK)decoder.decode(l.remove("PK"), FeedPK.class);
      o._changed |= PK_CHANGED;
    }
    if(l.peek("feedType") != null)
    {
      // The decoder result is cast to Character and unboxed into the char field; streamKey,
      // streamPriority and highestPriority are unboxed the same way.
      o._feedType = (Character)decoder.decode(l.remove("feedType"), char.class);
      o._changed |= FEED_TYPE_CHANGED;
    }
    if(l.peek("symbol") != null)
    {
      o._symbol = (String)decoder.decode(l.remove("symbol"), String.class);
      o._changed |= SYMBOL_CHANGED;
    }
    if(l.peek("node") != null)
    {
      o._node = (NodePK)decoder.decode(l.remove("node"), NodePK.class);
      o._changed |= NODE_CHANGED;
    }
    if(l.peek("streamKey") != null)
    {
      o._streamKey = (Integer)decoder.decode(l.remove("streamKey"), int.class);
      o._changed |= STREAM_KEY_CHANGED;
    }
    if(l.peek("streamPriority") != null)
    {
      o._streamPriority = (Integer)decoder.decode(l.remove("streamPriority"), int.class);
      o._changed |= STREAM_PRIORITY_CHANGED;
    }
    if(l.peek("highestPriority") != null)
    {
      o._highestPriority = (Boolean)decoder.decode(l.remove("highestPriority"), boolean.class);
      o._changed |= HIGHEST_PRIORITY_CHANGED;
    }
    if(l.peek("session") != null)
    {
      o._session = (SessionRecordPK)decoder.decode(l.remove("session"), SessionRecordPK.class);
      o._changed |= SESSION_CHANGED;
    }
    if(l.peek("user") != null)
    {
      o._user = (UserPK)decoder.decode(l.remove("user"), UserPK.class);
      o._changed |= USER_CHANGED;
    }
    if(l.peek("room") != null)
    {
      o._room = (RoomPK)decoder.decode(l.remove("room"), RoomPK.class);
      o._changed |= ROOM_CHANGED;
    }
    if(l.peek("lastItemUploaded") != null)
    {
      // The untyped properties are decoded with Object.class as the target type, so no specific
      // type is required of them.
      o._lastItemUploaded = decoder.decode(l.remove("lastItemUploaded"), Object.class);
      o._changed |= LAST_ITEM_UPLOADED_CHANGED;
    }
    if(l.peek("stateObject") != null)
    {
      o._stateObject = decoder.decode(l.remove("stateObject"), Object.class);
      o._changed |= STATE_OBJECT_CHANGED;
    }
    if(l.peek("handshakeData") != null)
    {
      o._handshakeData = decoder.decode(l.remove("handshakeData"), Object.class);
      o._changed |= HANDSHAKE_DATA_CHANGED;
    }
    return o;
  }
}
