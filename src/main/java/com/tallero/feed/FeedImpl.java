/*
 * Holds one feed record as a business object with thirteen properties, each with a setter that
 * runs an access check and fires before and after transient-change events around the assignment.
 * The same state travels in three forms: Java externalization, which goes field by field through
 * the setters; a versioned packed form, which assigns fields directly and also carries the cached
 * hash; and XML through the DOM encoder. Differences against another Feed are built as FeedDelta
 * objects, which copyFrom also uses. equals and hashCode cover all thirteen properties, and format
 * renders a summary line through a message pattern loaded once from a resource bundle.
 */
package com.tallero.feed;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.text.Format;

import org.w3c.dom.Element;

/**
 * This is the concrete "bean" implementation of Feed.
 * <p>
 */
public class FeedImpl
    extends AbstractBusinessObject
	implements Feed, java.io.Externalizable, com.sydatro.nio.Packable,
			   DOMCustomRecreatable
{
    /**
     * Derived from the class through SerialVersionHelper; the XOR with 0L leaves that value
     * unchanged.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(FeedImpl.class) ^0L;

    /**
     * Written first in every non-null packed form and checked on read. Its bitwise complement,
     * -1337870136, is the marker written in place of a null object, so the two values can never be
     * confused.
     */
    static final int PACKED_FORM_VERSION = 1337870135;

    /**
     * Zero arg constructor
     */
    public FeedImpl()
    {
    }

	public FeedImpl(FeedPK pk,
                    char feedType,
                    String symbol,
                    NodePK node,
                    int streamKey,
                    int streamPriority,
                    boolean highestPriority,
                    SessionRecordPK session,
                    UserPK user,
                    RoomPK room,
                    Object lastItemUploaded,
                    Object stateObject,
                    Object handshakeData)
	{
		// Every value goes through its setter, so the 20-character symbol limit applies and change
		// events fire for each field; the locking level is set to 3 only after all thirteen
		// setters have run.
		setPK(pk);
		setFeedType(feedType);
		setSymbol(symbol);
		setNode(node);
		setStreamKey(streamKey);
		setStreamPriority(streamPriority);
		setHighestPriority(highestPriority);
		setSession(session);
		setUser(user);
		setRoom(room);
		setLastItemUploaded(lastItemUploaded);
		setStateObject(stateObject);
		setHandshakeData(handshakeData);
		
		
		
        _setLockingLevel(3);
	}

    /**
     * Constructor that sets the fields directly, including the cached hash.
     */
    FeedImpl(FeedPK pk,
                    char feedType,
                    String symbol,
                    NodePK node,
                    int streamKey,
                    int streamPriority,
                    boolean highestPriority,
                    SessionRecordPK session,
                    UserPK user,
                    RoomPK room,
                    Object lastItemUploaded,
                    Object stateObject,
                    Object handshakeData,
             int hash)
    {
        // Assigns fields directly, with no access checks, no change events and no symbol length
        // test, and takes the hash as given. The caller must pass either 0, which hashCode later
        // recomputes, or the value hashCodeImpl would give for these fields. Unlike the public
        // constructor, it does not set a locking level.
        this._pk = pk;
        this._feedType = feedType;
        this._symbol = symbol;
        this._node = node;
        this._streamKey = streamKey;
        this._streamPriority = streamPriority;
        this._highestPriority = highestPriority;
        this._session = session;
        this._user = user;
        this._room = room;
        this._lastItemUploaded = lastItemUploaded;
        this._stateObject = stateObject;
        this._handshakeData = handshakeData;
        this._hash = hash;
    }

    /**
     * Copies  a Feed into this instance.
     */
    public void copyFrom(com.sydatro.cbo.BusinessObject src_)
    {
        // Copies by building a FeedDelta between this object and src_ and applying it back onto
        // this, so copying follows the same per-field path as any other delta; a src_ that is not
        // a Feed fails the cast with ClassCastException.
        new FeedDelta(this, (Feed)src_).applyTo(this);
    }

    /**
     * Public clone returning a Feed.
     */
    public Feed clone()
    {
		// Runs the same read check the non-const getters use before cloning; the clone is then
		// given locking level 3 whatever level this object has, matching the public constructor.
		checkNonConstPropertyRead();
        FeedImpl clone = (FeedImpl)super.clone();
        clone._setLockingLevel(3);
        return clone;
    }

    /**
     * Returns the primary key as a PrimaryKey (the original interface).
     */
    public com.sydatro.locks.PrimaryKey getPrimaryKey()
    {
        // FeedPK is a PrimaryKey, so the typed key is returned unchanged.
        return getPK();
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaTo(BusinessObject constVersion_)
    {
        // This object is passed first and the constant version second; the deltaFrom overloads
        // swap that order.
        return new FeedDelta(this, (Feed)constVersion_);
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaTo(BusinessObject constVersion_,
									   long options_)
    {
        return new FeedDelta(this, (Feed)constVersion_, options_);
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @param isSnapshot_ Is this delta being used for a snapshot?
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaTo(BusinessObject constVersion_,
                                       boolean isSnapshot_)
    {
        // The boolean becomes an options mask for the long constructor: -1L (all bits set) for a
        // snapshot and -64L (low six bits cleared) otherwise.
        return new FeedDelta(this,
                                       (Feed)constVersion_,
                                       isSnapshot_
                                       ? -1L
		: -64L);
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaFrom(BusinessObject constVersion_)
    {
        // The constant version is the first argument and this object the second, the reverse of
        // deltaTo.
        return
			new FeedDelta((Feed)constVersion_, this);
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaFrom(BusinessObject constVersion_,
										 long options_)
    {
        return
			new FeedDelta((Feed)constVersion_, this, options_);
    }

    /**
     * Returns a business object delta.
     *
     * @param constVersion_ The constant version to diff with
     * @param isSnapshot_ Is this delta being used for a snapshot?
     * @return The delta describing the differences between this object
     *         and the constant version
     */
    public BusinessObjectDelta deltaFrom(BusinessObject constVersion_,
                                         boolean isSnapshot_)
    {
        // Same snapshot-to-mask mapping as the boolean deltaTo, with the arguments in deltaFrom
        // order.
        return
            new FeedDelta((Feed)constVersion_, this,
                                    isSnapshot_
                                    ? -1L
		: -64L);
    }

    public FeedPK getPK()
    {
        return _pk;
    }

    /**
     * The first six properties (key, feed type, symbol, node, stream key and stream priority) use
     * checkConstPropertyWrite, and their getters make no read check. The other seven use the
     * non-const checks on both read and write.
     */
    public void setPK(FeedPK PK)
    {
        checkConstPropertyWrite();
        // The token from the before event is handed back to the after event in finally, so the
        // after event fires even when the assignment block throws.
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _pk = PK;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public char getFeedType()
	{
		return _feedType;
	}

    public void setFeedType(char feedType)
    {
        checkConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _feedType = feedType;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public String getSymbol()
	{
		return _symbol;
	}

    public void setSymbol(String symbol)
    {
        checkConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
    		// Null is accepted. A non-null string longer than 20 characters throws
    		// IllegalArgumentException and the field keeps its old value, while the after event
    		// still fires. A 20-character symbol passes and a 21-character one is rejected.
    		if ((symbol != null) && (symbol.length() > 20))
    		{
    			throw new IllegalArgumentException(
    				"string '" +
    				symbol +
    				"' is too long, max allowed length is " +
    				20);
    		}
            _symbol = symbol;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public NodePK getNode()
	{
		return _node;
	}

    public void setNode(NodePK node)
    {
        checkConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _node = node;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public int getStreamKey()
	{
		return _streamKey;
	}

    public void setStreamKey(int streamKey)
    {
        checkConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _streamKey = streamKey;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public int getStreamPriority()
	{
		return _streamPriority;
	}

    public void setStreamPriority(int streamPriority)
    {
        checkConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _streamPriority = streamPriority;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public boolean isHighestPriority()
	{
		// Getters from highestPriority onward run checkNonConstPropertyRead before returning; the
		// six const-property getters do not.
		checkNonConstPropertyRead();
		return _highestPriority;
	}

    public void setHighestPriority(boolean highestPriority)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _highestPriority = highestPriority;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public SessionRecordPK getSession()
	{
		checkNonConstPropertyRead();
		return _session;
	}

    public void setSession(SessionRecordPK PK)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _session = PK;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public UserPK getUser()
	{
		checkNonConstPropertyRead();
		return _user;
	}

    public void setUser(UserPK PK)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _user = PK;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public RoomPK getRoom()
	{
		checkNonConstPropertyRead();
		return _room;
	}

    public void setRoom(RoomPK PK)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _room = PK;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public Object getLastItemUploaded()
	{
		checkNonConstPropertyRead();
		return _lastItemUploaded;
	}

    public void setLastItemUploaded(Object lastItemUploaded)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _lastItemUploaded = lastItemUploaded;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public Object getStateObject()
	{
		checkNonConstPropertyRead();
		return _stateObject;
	}

    public void setStateObject(Object stateObject)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _stateObject = stateObject;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
	public Object getHandshakeData()
	{
		checkNonConstPropertyRead();
		return _handshakeData;
	}

    public void setHandshakeData(Object handshakeData)
    {
        checkNonConstPropertyWrite();
        Object bracket__ = fireBusinessObjectBeforeTransientChange();

        try
        {
            _handshakeData = handshakeData;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(bracket__);
        }
    }
    
 /**
     * Initializes the object from a data stream
     */
    public void readExternal(java.io.ObjectInput in)
        throws ClassNotFoundException, java.io.IOException
    {
	    // Clears the cached hash so hashCode recomputes it from the new fields, because the
	    // externalized stream carries no hash.
	    _hash = 0;
        // Fields are read in exactly the order writeExternal writes them. They go through the
        // setters, so the symbol length check, access checks and change events all apply, and they
        // do so before the locking level is changed at the end.
        setPK((FeedPK)com.sydatro.util.IOUtil.readObject(in));
        // writeExternal limits the feed type to its 16 bits as an unsigned value, so the narrowing
        // cast back to char restores it exactly.
        setFeedType((char)com.sydatro.util.IOUtil.readPackedUnsignedInt(in));
        setSymbol((String)com.sydatro.util.IOUtil.readObject(in));
        setNode((NodePK)com.sydatro.util.IOUtil.readObject(in));
        setStreamKey(com.sydatro.util.IOUtil.readPackedInt(in));
        setStreamPriority(com.sydatro.util.IOUtil.readPackedInt(in));
        setHighestPriority(in.readBoolean());
        setSession((SessionRecordPK)com.sydatro.util.IOUtil.readObject(in));
        setUser((UserPK)com.sydatro.util.IOUtil.readObject(in));
        setRoom((RoomPK)com.sydatro.util.IOUtil.readObject(in));
        setLastItemUploaded(com.sydatro.util.IOUtil.readObject(in));
        setStateObject(com.sydatro.util.IOUtil.readObject(in));
        setHandshakeData(com.sydatro.util.IOUtil.readObject(in));
        
        // Deserialized objects end at locking level 1, not the level 3 used by the public
        // constructor and clone.
        _setLockingLevel(1);
    }

    /**
     * Dumps this object as a data stream for externalization
     */
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        // Writes each property in the order readExternal expects; the cached hash is not written.
        com.sydatro.util.IOUtil.writeObject(out, _pk);
        // Masking with 0xFFFF keeps the char's 16 bits as a non-negative value; for example, 'T'
        // is written as 84.
        com.sydatro.util.IOUtil.writePackedUnsignedInt(out, _feedType & 0xFFFF);
        com.sydatro.util.IOUtil.writeObject(out, _symbol);
        com.sydatro.util.IOUtil.writeObject(out, _node);
        com.sydatro.util.IOUtil.writePackedInt(out, _streamKey);
        com.sydatro.util.IOUtil.writePackedInt(out, _streamPriority);
        out.writeBoolean(_highestPriority);
        com.sydatro.util.IOUtil.writeObject(out, _session);
        com.sydatro.util.IOUtil.writeObject(out, _user);
        com.sydatro.util.IOUtil.writeObject(out, _room);
        com.sydatro.util.IOUtil.writeObject(out, _lastItemUploaded);
        com.sydatro.util.IOUtil.writeObject(out, _stateObject);
        com.sydatro.util.IOUtil.writeObject(out, _handshakeData);
        
    }

    /******************* packer implementation ***************/

    /**
     * This is the implementation of the Packer facility for
     * the Feed interface.  The packed form starts with a version
     * marker; a stream with any other version is rejected.
     */
	public final static P PACKER = new P();
	/**
	 * A stateless adapter that lets the packer framework call the static read and write routines.
	 * writePacked casts its argument to FeedImpl: a null passes the cast and is written as the
	 * null marker, and any other Feed class fails it.
	 */
	public static class P
		extends AbstractPacker
	{
        public Object readPacked(PackedDataSource packedSrc)
            throws java.io.IOException, ClassNotFoundException
        {
            return _readPackedImpl(packedSrc);
        }

        public void writePacked(PackedDataSink packedSink, Object object)
            throws java.io.IOException
        {
            _writePackedImpl(packedSink, (FeedImpl)object);
        }

	}

    /**
     * Reads the layout _writePackedImpl produces: the version int, the thirteen fields in
     * declaration order, then the cached hash. Fields are assigned directly, so no setter checks,
     * events or symbol length test run. A leading int of 1337870135 proceeds, -1337870136 yields
     * null, and any other value throws StreamCorruptedException.
     */
    static FeedImpl _readPackedImpl(PackedDataSource packedSrc)
        throws java.io.IOException, ClassNotFoundException
    {
        int version = packedSrc.readInt();
        if (version == -1337870136)
        {
            return null;
        }

        if (version != PACKED_FORM_VERSION)
        {
            throw new java.io.StreamCorruptedException(
                "expected version " +
                PACKED_FORM_VERSION +
                " got " +
                version);
        }

        FeedImpl object = new FeedImpl();

        object._pk =
		(FeedPK)FeedPK.PACKER.readPacked(packedSrc);
        object._feedType =
		packedSrc.readChar();
        object._symbol =
		(String)StringPacker.INSTANCE.readPacked(packedSrc);
        object._node =
		(NodePK)NodePK.PACKER.readPacked(packedSrc);
        object._streamKey =
		packedSrc.readInt();
        object._streamPriority =
		packedSrc.readInt();
        object._highestPriority =
		packedSrc.readBoolean();
        object._session =
		(SessionRecordPK)SessionRecordPK.PACKER.readPacked(packedSrc);
        object._user =
		(UserPK)UserPK.PACKER.readPacked(packedSrc);
        object._room =
		(RoomPK)RoomPK.PACKER.readPacked(packedSrc);
        object._lastItemUploaded =
		GenericPacker.INSTANCE.readPacked(packedSrc);
        object._stateObject =
		GenericPacker.INSTANCE.readPacked(packedSrc);
        object._handshakeData =
		GenericPacker.INSTANCE.readPacked(packedSrc);
        // The stored hash is taken as is. If the writer had never computed its hash, this is 0 and
        // hashCode computes it on first use.
        object._hash =
		packedSrc.readInt();
        // Packed reads end at locking level 1, the same level readExternal leaves.
        object._setLockingLevel(1);
        return object;
    }

    /**
     * A null object produces only the null marker; otherwise the version is followed by the fields
     * in exactly the order _readPackedImpl reads them.
     */
    static void _writePackedImpl(PackedDataSink packedSink, FeedImpl object)
        throws java.io.IOException
    {
        if (object == null)
        {
            packedSink.writeInt(-1337870136);
            return;
        }

        packedSink.writeInt(PACKED_FORM_VERSION);
		FeedPK.PACKER
			.writePacked(packedSink, object._pk);
		packedSink.writeChar(object._feedType);
		StringPacker.INSTANCE
			.writePacked(packedSink, object._symbol);
		NodePK.PACKER
			.writePacked(packedSink, object._node);
		packedSink.writeInt(object._streamKey);
		packedSink.writeInt(object._streamPriority);
		packedSink.writeBoolean(object._highestPriority);
		SessionRecordPK.PACKER
			.writePacked(packedSink, object._session);
		UserPK.PACKER
			.writePacked(packedSink, object._user);
		RoomPK.PACKER
			.writePacked(packedSink, object._room);
		GenericPacker.INSTANCE
			.writePacked(packedSink, object._lastItemUploaded);
		GenericPacker.INSTANCE
			.writePacked(packedSink, object._stateObject);
		GenericPacker.INSTANCE
			.writePacked(packedSink, object._handshakeData);
		// Writes the current cache, which is 0 if hashCode was never called on this object.
		packedSink.writeInt(object._hash);
    }
    
	public com.sydatro.nio.Packer getPacker()
	{
		return PACKER;
	}
	
	/**
	 * Cheap tests come first: identity, then null, then a hashCode mismatch, each of which returns
	 * before any field is compared. A Feed of another class can therefore only be equal if its
	 * hashCode matches this one's.
	 */
	public boolean equals(Object o__)
	{
		if (o__ == (Object)this)
		{
			return true;
		}
		if ((o__ == null) ||
			(hashCode() != o__.hashCode()))
		{
			return false;
		}
		return equalsImpl(o__);
	}
    
    private boolean equalsImpl(Object o__)
    {
	   // Accepts any Feed, not only FeedImpl, and compares through getters, so this object's
	   // non-const read checks run during the comparison.
	   if (!(o__ instanceof Feed))
	   {
	       return false;
	   }
	   Feed other_ = (Feed)o__;
	   Feed self_ = this;
	   
	   FeedPK pk1;
	   FeedPK pk2;
	   String symbol1;
	   String symbol2;
	   NodePK node1;
	   NodePK node2;
	   SessionRecordPK session1;
	   SessionRecordPK session2;
	   UserPK user1;
	   UserPK user2;
	   RoomPK room1;
	   RoomPK room2;
	   Object lastItemUploaded1;
	   Object lastItemUploaded2;
	   Object stateObject1;
	   Object stateObject2;
	   Object handshakeData1;
	   Object handshakeData2;
	   
	   // Each reference pair is equal when both are the same reference, including both null, or
	   // both are non-null and equals agrees; a null against a non-null value is unequal.
	   // Primitives compare with ==. The assignments inside the expression only keep each getter
	   // from being called twice.
	   return
	      ((pk1=self_.getPK()) == (pk2=other_.getPK()) ||
		     pk1 != null && pk2 != null
			 && pk1.equals(pk2)) &&
	(self_.getFeedType() == other_.getFeedType()) &&
	      ((symbol1=self_.getSymbol()) == (symbol2=other_.getSymbol()) ||
		     symbol1 != null && symbol2 != null
			 && symbol1.equals(symbol2)) &&
	      ((node1=self_.getNode()) == (node2=other_.getNode()) ||
		     node1 != null && node2 != null
			 && node1.equals(node2)) &&
	(self_.getStreamKey() == other_.getStreamKey()) &&
	(self_.getStreamPriority() == other_.getStreamPriority()) &&
	(self_.isHighestPriority() == other_.isHighestPriority()) &&
	      ((session1=self_.getSession()) == (session2=other_.getSession()) ||
		     session1 != null && session2 != null
			 && session1.equals(session2)) &&
	      ((user1=self_.getUser()) == (user2=other_.getUser()) ||
		     user1 != null && user2 != null
			 && user1.equals(user2)) &&
	      ((room1=self_.getRoom()) == (room2=other_.getRoom()) ||
		     room1 != null && room2 != null
			 && room1.equals(room2)) &&
	      ((lastItemUploaded1=self_.getLastItemUploaded()) == (lastItemUploaded2=other_.getLastItemUploaded()) ||
		     lastItemUploaded1 != null && lastItemUploaded2 != null
			 && lastItemUploaded1.equals(lastItemUploaded2)) &&
	      ((stateObject1=self_.getStateObject()) == (stateObject2=other_.getStateObject()) ||
		     stateObject1 != null && stateObject2 != null
			 && stateObject1.equals(stateObject2)) &&
	      ((handshakeData1=self_.getHandshakeData()) == (handshakeData2=other_.getHandshakeData()) ||
		     handshakeData1 != null && handshakeData2 != null
			 && handshakeData1.equals(handshakeData2));
    }

	public int hashCode()
	{
		// 0 marks the hash as not yet computed. Because hashCodeImpl never returns 0, the stored
		// value is reused on every later call until _hash is reset to 0.
		if (_hash == 0)
		{
			_hash = hashCodeImpl();
		}
		return _hash;
	}

    private int hashCodeImpl()
    {

	   // Starts at 35, and for each property in declaration order multiplies by 29 and XORs in
	   // that property's hash: 0 for null, the char code for the feed type, and 1 or 0 for the
	   // boolean. It accumulates in a long. For example, with a null key and feed type 'T' (84):
	   // 29*35 ^ 0 = 1015, then 29*1015 = 29435, and 29435 ^ 84 = 29359.
	   long result = 35;

	   Object val;


	   result = 29*result ^
	((val = getPK()) == null ? 0 : val.hashCode());

	   result = 29*result ^
			getFeedType();

	   result = 29*result ^
	((val = getSymbol()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getNode()) == null ? 0 : val.hashCode());

	   result = 29*result ^
			getStreamKey();

	   result = 29*result ^
			getStreamPriority();

	   result = 29*result ^
			(isHighestPriority() ? 1 : 0);

	   result = 29*result ^
	((val = getSession()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getUser()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getRoom()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getLastItemUploaded()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getStateObject()) == null ? 0 : val.hashCode());

	   result = 29*result ^
	((val = getHandshakeData()) == null ? 0 : val.hashCode());

	   // Folds the long's high 32 bits into the low 32. A result of 0 is replaced by 35 so that 0
	   // stays free as the not-yet-computed marker.
	   int iresult = (int)(result ^ (result >>> 32));
	   return iresult == 0 ? 35 : iresult;
	}

    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName()
    {
        return "Feed";
    }

    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        // Both directions use the generic JavaBean encoding; the decoder is given FeedImpl.class
        // so that it rebuilds this concrete class.
        encoder.encodeAsJavaBean(element, this);
    }

    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        return decoder.decodeAsJavaBean(element, FeedImpl.class);
    }

    private FeedPK _pk;
    
    /**
     * The three codes that getFeedTypeName maps to named types.
     */
    public static final String ALLOWED_FEED_TYPES = "TFD";
    private char _feedType;
    private String _symbol;
    private NodePK _node;
    private int _streamKey;
    private int _streamPriority;
    private boolean _highestPriority;
    private SessionRecordPK _session;
    private UserPK _user;
    private RoomPK _room;
    private Object _lastItemUploaded;
    private Object _stateObject;
    private Object _handshakeData;
    

	/**
	 * Any other code yields FEED_TYPE_UNKNOWN with the char's hex value; for example, 'X' gives
	 * FEED_TYPE_UNKNOWN[0x58]. Every result begins with the ten-character prefix FEED_TYPE_, which
	 * format strips with substring(10).
	 */
	public static String getFeedTypeName(char feedType_)
	{
		switch(feedType_)
		{
			case 'T':
				return "FEED_TYPE_TIERED_SPOT";
			case 'D':
				return "FEED_TYPE_DEPOSIT_RATES";
			case 'F':
				return "FEED_TYPE_SWAP_RATES";
		}
		return "FEED_TYPE_UNKNOWN[0x" +
				Integer.toHexString(feedType_) + ']';
	}
	
	/**
	 * Loads the summary pattern once, at class initialization, from the Res bundle. If the lookup
	 * or the parse throws a RuntimeException (a missing key raises MissingResourceException, which
	 * is one), the stack trace is printed and a fallback pattern naming the resource key is used
	 * instead, so class initialization still completes.
	 */
	static
	{
        com.sydatro.text.FastMessageFormat fmt;
		try
		{
    		java.util.ResourceBundle bundle =
	    		Res.getBundle();
    		String fmtstr =
	    		bundle.getString(Res.SUMMARY_FMT);
            fmt = new com.sydatro.text.FastMessageFormat(fmtstr);
		}
		catch (RuntimeException r_)
		{
			r_.printStackTrace();
            fmt = new com.sydatro.text.FastMessageFormat("resource '" +
						Res.SUMMARY_FMT + "' invalid");
		}
        summaryFmt = fmt;
	}
    private static final com.sydatro.text.FastMessageFormat summaryFmt;

    public String getSummary(Node node)
    {
        // Every call shares the one static format, so concurrent callers serialize on the lock
        // taken in format.
        return format(summaryFmt, node);
    }

    public String format(Format format, Node node)
    {
        // Eleven arguments in a fixed positional order the pattern depends on: 0 key, 1 node, 2
        // user and 3 session lock-order minors, each -1 when absent; 4 node label; 5 stream key; 6
        // stream priority; 7 feed type name without its prefix, e.g. 'T' gives TIERED_SPOT; 8
        // symbol; 9 room minor or -1; 10 last item uploaded. The node label is <system> with no
        // node, otherwise the given Node's short name, or the key's toString when node is null.
        Object[] args =
                {
                    (getPK() == null)
                    ? -1
                    : getPK().getLockOrderMinor(),
                    (getNode() == null)
                    ? -1
                    : getNode().getLockOrderMinor(),
                    (getUser() == null)
                    ? -1
                    : getUser().getLockOrderMinor(),
                    (getSession() == null)
                    ? -1
                    : getSession().getLockOrderMinor(),
                    getNode() == null
                    ? "<system>"
                    : node == null
                    ? getNode().toString()
                    : node.getShortName(),
                    getStreamKey(),
                    getStreamPriority(),
                    getFeedTypeName(getFeedType()).substring(10),
                    getSymbol(),
                    ((getRoom() == null)
                        ? -1
                        : getRoom().getLockOrderMinor()),
                    getLastItemUploaded(),
                };
        // java.text.Format instances are not required to be thread-safe, so only a format marked
        // Immutable is used without holding its lock.
        if (format instanceof com.sydatro.util.Immutable)
        {
            return format.format(args);
        }
        synchronized(format)
        {
            return format.format(args);
        }
    }
}
