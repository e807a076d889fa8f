/*
 * Represents one quote request as a business object: its currencies, a positive amount, times, buy
 * and sell flags, target and receiving node sets, encoded connectivity and route strings, session,
 * user, node, source type, and a response map with freeze state. Setters validate their input and
 * wrap each write in before and after change events. The same state moves through three forms:
 * Externalizable, a versioned packed form and JavaBean XML. Each reader must take fields in the
 * order its writer emitted them. The connectivity and route strings are parsed on demand into maps
 * keyed by target node, and those maps are held behind weak references that the matching setter
 * clears. Equality and a cached hash cover every field, and summaries come from a message format
 * built once when the class loads.
 */
package com.tallero.quotereq;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.quote.QuotePK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.map.LRUHashMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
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
import java.lang.ref.WeakReference;
import java.text.Format;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * The setters for quoteResponseByNode, freezeReason and frozenTime call
 * checkNonConstPropertyWrite, and their getters call checkNonConstPropertyRead. Every other setter
 * calls checkConstPropertyWrite, so the class's own properties fall into these two groups.
 */
public class QuoteRequestImpl extends AbstractBusinessObject
		implements QuoteRequest, Externalizable, Packable, DOMCustomRecreatable
{
	////// SERIALIZATION
	
	private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestImpl.class) ^ 0x0L;
	
	
	////// PACKED DATA SUPPORT

	static final int PACKED_FORM_VERSION = 1245796554;


	////// CONSTRUCTION
	
	public QuoteRequestImpl()
	{
	}
	
	/**
	 * Builds the request through the public setters, so all of their checks apply: amount must be
	 * positive, sourceType must be in ALLOWED_SOURCE_TYPES and freezeReason in
	 * ALLOWED_FREEZE_REASONS. The connectivity and route strings are capped at 4000 characters and
	 * clientQuoteRequestInfo at 100, and null for any of those three strings is stored as an empty
	 * string.
	 */
	public QuoteRequestImpl(QuoteRequestPK pk, 
			                Currency amountCurrency, 
			                Currency counterCurrency,
			                DecimalValue amount,
			                long settlementTime,
			                boolean requestSellQuote, 
			                boolean requestBuyQuote,
			                int requestedDuration,
			                NodePKSet targetNodes,
			                NodePKSet receivingNodes,
			                String connectivityStr,
			                String routeStr,
			                SessionRecordPK session, 
			                UserPK user, 
			                NodePK node, 
			                char sourceType,
			                long createdTime,
			                String clientQuoteRequestInfo,
			                ImmutableHashMap<NodePK,QuotePK> quoteResponseByNode,
				            char freezeReason,
				            long frozenTime)
	{
		setPK(pk);
		// amountCurrency must be set before amount, because setAmount reads it to attach currency
		// units and throws IllegalStateException while it is null; swapping these two calls breaks
		// every construction.
		setAmountCurrency(amountCurrency);
		setCounterCurrency(counterCurrency);
		setAmount(amount);
		setSettlementTime(settlementTime);
		setRequestSellQuote(requestSellQuote);
		setRequestBuyQuote(requestBuyQuote);
		setRequestedDuration(requestedDuration);
		setTargetNodes(targetNodes);
		setReceivingNodes(receivingNodes);
		setConnectivityStr(connectivityStr);
		setRouteStr(routeStr);
		setSession(session);
		setUser(user);
		setNode(node);
		setSourceType(sourceType);
		setCreatedTime(createdTime);
		setClientQuoteRequestInfo(clientQuoteRequestInfo);
		setQuoteResponseByNode(quoteResponseByNode);
		setFreezeReason(freezeReason);
		setFrozenTime(frozenTime);
		// Level 3 is also what clone gives its copy, whereas readExternal and _readPackedImpl
		// leave a decoded object at level 1.
		_setLockingLevel(3);
	}
	
	// Sets the fields directly, without validation, and takes a precomputed hash
	QuoteRequestImpl(QuoteRequestPK pk, 
                     Currency amountCurrency, 
                     Currency counterCurrency,
                     DecimalValue amount,
                     long settlementTime,
                     boolean requestSellQuote, 
                     boolean requestBuyQuote,
                     int requestedDuration,
                     NodePKSet targetNodes,
                     NodePKSet receivingNodes,
                     String connectivityStr,
                     String routeStr,
                     SessionRecordPK session, 
                     UserPK user, 
                     NodePK node, 
                     char sourceType,
                     long createdTime,
                     String clientQuoteRequestInfo,
                     ImmutableHashMap<NodePK,QuotePK> quoteResponseByNode,
                     char freezeReason,
                     long frozenTime,
                     int hash)
	{
		// Assigns fields directly, so none of the setter checks, null-to-empty conversions,
		// interning, unit joining or change events happen, and no locking level is set. Callers
		// must pass values already in the form the setters would produce, and the given hash
		// becomes the cached hash without being checked against the fields.
		_pk = pk;
		_amountCurrency = amountCurrency;
		_counterCurrency = counterCurrency;
		_amount = amount;
		_settlementTime = settlementTime;
		_requestSellQuote = requestSellQuote;
		_requestBuyQuote = requestBuyQuote;
		_requestedDuration = requestedDuration;
	    _targetNodes = targetNodes;
		_receivingNodes = receivingNodes;
		_connectivityStr = connectivityStr;
		_routeStr = routeStr;
		_session = session;
		_user = user;
		_node = node;
		_sourceType = sourceType;
		_createdTime = createdTime;
		_clientQuoteRequestInfo = clientQuoteRequestInfo;
		_quoteResponseByNode = quoteResponseByNode;
		_freezeReason = freezeReason;
		_frozenTime = frozenTime;
		// Passing 0 as hash leaves hashCode to compute it on first use.
		_hash = hash;
	}

	
	////// BUSINESS OBJECT

	@Override
	public void copyFrom(BusinessObject o)
	{
		// Builds the delta from this object to o and applies it back onto this, so whatever the
		// delta records between the two is written here; o must be a QuoteRequest or the cast
		// throws ClassCastException.
		QuoteRequestDelta d = new QuoteRequestDelta(this, (QuoteRequest) o);
		d.applyTo(this);
	}
	
	/**
	 * The non-const read check runs before copying; the object from super.clone is cast back to
	 * this class and given locking level 3, the same as a newly constructed request.
	 */
	@Override
	public QuoteRequest clone()
	{
		checkNonConstPropertyRead();
		final QuoteRequestImpl clone = (QuoteRequestImpl) super.clone();
		clone._setLockingLevel(3);
		return clone;
	}
	
	public PrimaryKey getPrimaryKey()
	{
		return getPK();
	}
	
	/**
	 * Each deltaTo builds a QuoteRequestDelta running from this object to the argument, and each
	 * deltaFrom builds one from the argument to this; all of them cast the argument to
	 * QuoteRequest.
	 */
	public BusinessObjectDelta deltaTo(BusinessObject to)
	{ 
		return new QuoteRequestDelta(this, (QuoteRequest) to);
	}
	
	public BusinessObjectDelta deltaTo(BusinessObject to, long atStamp)
	{ 
		return new QuoteRequestDelta(this, (QuoteRequest) to, atStamp);
	}

	public BusinessObjectDelta deltaTo(BusinessObject to, boolean persistentData)
	{ 
		// The boolean form only chooses the stamp handed to the delta: -1 when persistentData is
		// true, otherwise -262144, matching the deltaFrom form below.
		return new QuoteRequestDelta(this, (QuoteRequest) to, persistentData ? -1L : -262144L);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject from)
	{ 
		return new QuoteRequestDelta((QuoteRequest) from, this);
	}
	
	public BusinessObjectDelta deltaFrom(BusinessObject from, long atStamp)
	{ 
		return new QuoteRequestDelta((QuoteRequest) from, this, atStamp);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject from, boolean persistentData)
	{ 
		return new QuoteRequestDelta((QuoteRequest) from, this, persistentData ? -1L : -262144L);
	}

	
	////// QUOTEREQUEST PROPERTIES
	
	/////////////////////////////////////////////////

	private QuoteRequestPK _pk;

	public QuoteRequestPK getPK()
	{
		return _pk;
	}
	
	public void setPK(QuoteRequestPK pk)
	{
		// Every setter follows this pattern: a write check, then the before-change event, whose
		// guard is passed to the after-change event in a finally block, so the after event still
		// fires when validation inside the try throws.
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_pk = pk;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private Currency _amountCurrency;
	
	public Currency getAmountCurrency()
	{
		return _amountCurrency;
	}
	
	public void setAmountCurrency(Currency amountCurrency)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_amountCurrency = amountCurrency;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private Currency _counterCurrency;
	
	public Currency getCounterCurrency()
	{
		return _counterCurrency;
	}
	
	public void setCounterCurrency(Currency counterPrice)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_counterCurrency = counterPrice;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private DecimalValue _amount;
	
	public DecimalValue getAmount()
	{
		return _amount;
	}
	
	public void setAmount(DecimalValue amount)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// Zero and negative amounts are rejected; a null amount fails here with a
			// NullPointerException from signum.
			if (amount.signum() <= 0) throw new IllegalArgumentException("amount must be positive");
			if (getAmountCurrency() == null) throw new IllegalStateException("amountCurrency must be set before amount");

			// The stored amount carries units taken from the current amountCurrency, and
			// setAmountCurrency only assigns its field, so after changing the currency the amount
			// must be set again to carry the new units.
			_amount = amount.joinUnits(Units.get(getAmountCurrency(), 1));
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private long _settlementTime;
	
	public long getSettlementTime()
	{
		return _settlementTime;
	}
	
	public void setSettlementTime(long settlementTime)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_settlementTime = settlementTime;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private boolean _requestSellQuote;
	
	public boolean isRequestSellQuote()
	{
		return _requestSellQuote;
	}
	
	public void setRequestSellQuote(boolean b)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_requestSellQuote = b;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private boolean _requestBuyQuote;
	
	public boolean isRequestBuyQuote()
	{
		return _requestBuyQuote;
	}
	
	public void setRequestBuyQuote(boolean b)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_requestBuyQuote = b;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private int _requestedDuration;
	
	public int getRequestedDuration()
	{
		return _requestedDuration;
	}
	
	public void setRequestedDuration(int i)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_requestedDuration = i;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private NodePKSet _targetNodes;

	public NodePKSet getTargetNodes()
	{
		return _targetNodes;
	}
	
	public void setTargetNodes(NodePKSet targets)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_targetNodes = targets;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private NodePKSet _receivingNodes;
	
	public NodePKSet getReceivingNodes()
	{
		return _receivingNodes;
	}
	
	public void setReceivingNodes(NodePKSet receivers)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_receivingNodes = receivers;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private String _connectivityStr;

	public String getConnectivityStr()
	{
		return _connectivityStr;
	}
	
	public void setConnectivityStr(String connectivityStr)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// A null connectivity string is stored as empty, which unpackConnectivity turns into
			// an empty map.
			if (connectivityStr == null) connectivityStr = "";
            // A string of exactly 4000 characters is accepted; 4001 throws.
            if (connectivityStr.length() > 4000)
                throw new IllegalArgumentException("Connectivity string length " + connectivityStr.length() + " exceeds maximum allowed of " + 4000);
			// Interning makes requests with equal connectivity strings share one instance drawn
			// from the static pool.
			_connectivityStr = localIntern(connectivityStr);
			// Dropping the weak reference makes the next getConnectivityMap parse the new string
			// instead of returning the map built from the old one.
			_connectivityMapRef = null;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private String _routeStr;

	public String getRouteStr()
	{
		return _routeStr;
	}
	
	public void setRouteStr(String routeStr)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// Same handling as the connectivity string: null becomes empty, the limit is 4000
			// characters, the value is interned, and the cached route map is dropped so
			// getRouteMap parses again.
			if (routeStr == null) routeStr = "";
            if (routeStr.length() > 4000)
                throw new IllegalArgumentException("Route string length " + routeStr.length() + " exceeds maximum allowed of " + 4000);
			_routeStr = localIntern(routeStr);
			_routeMapRef = null;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private SessionRecordPK _session;

	public SessionRecordPK getSession()
	{
		return _session;
	}
	
	public void setSession(SessionRecordPK session)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_session = session;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private UserPK _user;

	public UserPK getUser()
	{
		return _user;
	}
	
	public void setUser(UserPK user)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_user = user;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private NodePK _node;

	public NodePK getNode()
	{
		return _node;
	}
	
	public void setNode(NodePK node)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_node = node;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private char _sourceType;

	public char getSourceType()
	{
		return _sourceType;
	}
	
	public void setSourceType(char srcType)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// Only 'M' or 'A' pass the indexOf test; any other char, for example 'X', throws with
			// "invalid source type: X".
			if (ALLOWED_SOURCE_TYPES.indexOf(srcType) < 0)
				throw new IllegalArgumentException("invalid source type: " + srcType);
			_sourceType = srcType;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private long _createdTime;

	public long getCreatedTime()
	{
		return _createdTime;
	}
	
	public void setCreatedTime(long dateTime)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_createdTime = dateTime;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}

	/////////////////////////////////////////////////

	private String _clientQuoteRequestInfo;

	public String getClientQuoteRequestInfo()
	{
		return _clientQuoteRequestInfo;
	}
	
	public void setClientQuoteRequestInfo(String s)
	{
		checkConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// Null becomes empty, and anything over 100 characters throws with the rejected string
			// quoted in the message.
			if (s == null) s = "";
			if (s != null && s.length() > 100)
				throw new IllegalArgumentException("string '" + s + "' is too long, max allowed length is " + 100);
			_clientQuoteRequestInfo = s;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private ImmutableHashMap<NodePK,QuotePK> _quoteResponseByNode;
	
	public ImmutableHashMap<NodePK,QuotePK> getQuoteResponseByNode()
	{
		// Like freezeReason and frozenTime, this getter goes through the non-const read check,
		// unlike the other getters.
		checkNonConstPropertyRead();
		return _quoteResponseByNode;
	}
	
	public void setQuoteResponseByNode(ImmutableHashMap<NodePK,QuotePK> quoteResponseByNode)
	{
		checkNonConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_quoteResponseByNode = quoteResponseByNode;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private char _freezeReason;
	
	public char getFreezeReason()
	{
		checkNonConstPropertyRead();
		return _freezeReason;
	}
	
	public void setFreezeReason(char freezeReason)
	{
		checkNonConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			// The allowed set is the space, 'u', 'a', 'x' and 'l'; the space is the value
			// getFreezeReasonName reports as not yet frozen.
			if (ALLOWED_FREEZE_REASONS.indexOf(freezeReason) < 0)
				throw new IllegalArgumentException("invalid freeze reason: " + freezeReason);
			
			_freezeReason = freezeReason;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	
	/////////////////////////////////////////////////

	private long _frozenTime;
	
	public long getFrozenTime()
	{
		checkNonConstPropertyRead();
		return _frozenTime;
	}
	
	public void setFrozenTime(long frozenTime)
	{
		checkNonConstPropertyWrite();
		
		Object guard = fireBusinessObjectBeforeTransientChange();
		try
		{
			_frozenTime = frozenTime;
		}
		finally
		{
			fireBusinessObjectAfterTransientChange(guard);
		}
	}
	

	////// EXTERNALIZABLE
	
	public void readExternal(ObjectInput in)
			throws ClassNotFoundException, IOException
	{
		// The cached hash is zeroed first so that hashCode recomputes it from the fields read
		// below.
		_hash = 0;
		// Fields are read in exactly the order writeExternal writes them, and through the setters.
		// A stream holding a non-positive amount, an unknown source type or freeze reason, or an
		// overlong string therefore fails with IllegalArgumentException, and amountCurrency must
		// come before amount.
		setPK((QuoteRequestPK) IOUtil.readObject(in));
		setAmountCurrency((Currency) IOUtil.readObject(in));
		setCounterCurrency((Currency) IOUtil.readObject(in));
		setAmount((DecimalValue) IOUtil.readObject(in));
		setSettlementTime(IOUtil.readPackedLong(in));
		setRequestSellQuote(in.readBoolean());
		setRequestBuyQuote(in.readBoolean());
		setRequestedDuration(IOUtil.readPackedInt(in));
		setTargetNodes((NodePKSet) IOUtil.readObject(in));
		setReceivingNodes((NodePKSet) IOUtil.readObject(in));
		setConnectivityStr((String) IOUtil.readObject(in));
		setRouteStr((String) IOUtil.readObject(in));
		setSession((SessionRecordPK) IOUtil.readObject(in));
		setUser((UserPK) IOUtil.readObject(in));
		setNode((NodePK) IOUtil.readObject(in));
		// Chars travel as packed unsigned ints and are narrowed back to char here.
		setSourceType((char) IOUtil.readPackedUnsignedInt(in));
		setCreatedTime(IOUtil.readPackedLong(in));
		setClientQuoteRequestInfo((String) IOUtil.readObject(in));
		setQuoteResponseByNode((ImmutableHashMap<NodePK,QuotePK>) IOUtil.readObject(in));
		setFreezeReason((char) IOUtil.readPackedUnsignedInt(in));
		setFrozenTime(IOUtil.readPackedLong(in));
		// A decoded object ends at locking level 1.
		_setLockingLevel(1);
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		// This write order and the read order in readExternal must stay in step; adding or moving
		// a field means changing both.
		IOUtil.writeObject(out, _pk);
		IOUtil.writeObject(out, _amountCurrency);
		IOUtil.writeObject(out, _counterCurrency);
		IOUtil.writeObject(out, _amount);
		IOUtil.writePackedLong(out, _settlementTime);
		out.writeBoolean(_requestSellQuote);
		out.writeBoolean(_requestBuyQuote);
		IOUtil.writePackedInt(out, _requestedDuration);
		IOUtil.writeObject(out, _targetNodes);
		IOUtil.writeObject(out, _receivingNodes);
		IOUtil.writeObject(out, _connectivityStr);
		IOUtil.writeObject(out, _routeStr);
		IOUtil.writeObject(out, _session);
		IOUtil.writeObject(out, _user);
		IOUtil.writeObject(out, _node);
		// The char is widened to its code for the packed unsigned encoding.
		IOUtil.writePackedUnsignedInt(out, _sourceType);
		IOUtil.writePackedLong(out, _createdTime);
		IOUtil.writeObject(out, _clientQuoteRequestInfo);
		IOUtil.writeObject(out, _quoteResponseByNode);
		IOUtil.writePackedUnsignedInt(out, _freezeReason);
		IOUtil.writePackedLong(out, _frozenTime);
	}

	
	////// PACKABLE
	
	public static final P PACKER = new P();
	
	/**
	 * Every instance returns the same static packer.
	 */
	public Packer getPacker()
	{
		return PACKER;
	}
	
	/**
	 * A stateless packer that forwards to the static impl methods; writePacked casts its argument,
	 * so null is written as the null marker and any type other than this class throws
	 * ClassCastException.
	 */
	public static class P extends AbstractPacker
	{
		public Object readPacked(PackedDataSource in)
				throws IOException, ClassNotFoundException
		{
			return _readPackedImpl(in);
		}
	
		public void writePacked(PackedDataSink out, Object o)
			throws IOException
		{
			_writePackedImpl(out, (QuoteRequestImpl) o);
		}
	}
	
	/**
	 * Packs the NodePK-to-QuotePK response map with the key and value types' own packers.
	 */
	private static final Packer QUOTE_RESPONSE_PACKER = 
	      new ImmutableHashMapPacker(NodePK.PACKER,false,QuotePK.PACKER,false);
	
	
	static QuoteRequestImpl _readPackedImpl(PackedDataSource in)
			throws IOException, ClassNotFoundException
	{
		// The leading int is either the null marker, which yields null, or PACKED_FORM_VERSION;
		// any other value is rejected as a corrupt stream before any field is read.
		int ver = in.readInt();
		// marker written in place of a null object
		if (ver == -1245796555)
			return null;
		if (ver != PACKED_FORM_VERSION) throw new StreamCorruptedException(
				"expected version " + PACKED_FORM_VERSION
				+ " got " + ver);
	
        // Fields are assigned directly, skipping setter validation, interning and change events,
        // in the same order _writePackedImpl writes them.
        QuoteRequestImpl o = new QuoteRequestImpl();
        o._pk = (QuoteRequestPK) QuoteRequestPK.PACKER.readPacked(in);
        o._amountCurrency = (Currency) Currency.PACKER.readPacked(in);
        o._counterCurrency = (Currency) Currency.PACKER.readPacked(in);
        o._amount = (DecimalValue) DecimalValue.PACKER.readPacked(in);
        o._settlementTime = in.readLong();
        o._requestSellQuote = in.readBoolean();
        o._requestBuyQuote = in.readBoolean();
        o._requestedDuration = in.readInt();
        o._targetNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
        o._receivingNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
        o._connectivityStr = (String) StringPacker.INSTANCE.readPacked(in);
		o._routeStr = (String) StringPacker.INSTANCE.readPacked(in);
        o._session = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(in);
        o._user = (UserPK) UserPK.PACKER.readPacked(in);
        o._node = (NodePK) NodePK.PACKER.readPacked(in);
        o._sourceType = in.readChar();
        o._createdTime = in.readLong();
        o._clientQuoteRequestInfo = (String) StringPacker.INSTANCE.readPacked(in);
        o._quoteResponseByNode = (ImmutableHashMap<NodePK,QuotePK>) QUOTE_RESPONSE_PACKER.readPacked(in);
        o._freezeReason = in.readChar();
        o._frozenTime = in.readLong();
        // The writer's cached hash is restored as it was; if it was still 0 on the writing side,
        // hashCode computes it here on first use.
        o._hash = in.readInt();
		// A decoded object ends at locking level 1, as in readExternal.
		o._setLockingLevel(1);
		return o;
	}
	
	
	static void _writePackedImpl(PackedDataSink out, QuoteRequestImpl o)
			throws IOException
	{
		// A null object is written as a single marker int, which _readPackedImpl turns back into
		// null.
		if (o == null)
		{
			out.writeInt(-1245796555);
			return;
		}
		out.writeInt(PACKED_FORM_VERSION);
        QuoteRequestPK.PACKER.writePacked(out, o._pk);
        Currency.PACKER.writePacked(out, o._amountCurrency);
        Currency.PACKER.writePacked(out, o._counterCurrency);
        DecimalValue.PACKER.writePacked(out, o._amount);
        out.writeLong(o._settlementTime);
        out.writeBoolean(o._requestSellQuote);
        out.writeBoolean(o._requestBuyQuote);
        out.writeInt(o._requestedDuration);
        NodePKSet.PACKER.writePacked(out, o._targetNodes);
        NodePKSet.PACKER.writePacked(out, o._receivingNodes);
        StringPacker.INSTANCE.writePacked(out, o._connectivityStr);
		StringPacker.INSTANCE.writePacked(out, o._routeStr);
        SessionRecordPK.PACKER.writePacked(out, o._session);
        UserPK.PACKER.writePacked(out, o._user);
        NodePK.PACKER.writePacked(out, o._node);
        out.writeChar(o._sourceType);
        out.writeLong(o._createdTime);
        StringPacker.INSTANCE.writePacked(out, o._clientQuoteRequestInfo);
        QUOTE_RESPONSE_PACKER.writePacked(out, o._quoteResponseByNode);
        out.writeChar(o._freezeReason);
        out.writeLong(o._frozenTime);
		// Writes the cached hash field rather than calling hashCode, so it is 0 when hashCode has
		// not yet run on this object.
		out.writeInt(o._hash);
	}


	////// EQUALS/HASHCODE/TOSTRING

	// compares the cached hash codes first as a cheap inequality test
	@Override
	public boolean equals(Object obj)
	{
		// Differing hashes prove inequality without comparing fields. hashCode is computed on both
		// sides if needed, and an argument of another type reaches equalsImpl only when its hash
		// happens to match.
		if (obj == this) return true;
		if (obj == null || (hashCode() != obj.hashCode())) return false;
		
		return equalsImpl(obj);
	}

	private boolean equalsImpl(Object obj)
	{
		// Compares against any QuoteRequest through its getters, not only this class. Object
		// fields are equal when both are null or equals holds, and primitives are compared with
		// !=.
		if (!(obj instanceof QuoteRequest)) return false;
		final QuoteRequest that = (QuoteRequest) obj; 
		
		{ final Object e1 = this.getPK(), e2 = that.getPK();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getAmountCurrency(), e2 = that.getAmountCurrency();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getCounterCurrency(), e2 = that.getCounterCurrency();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getAmount(), e2 = that.getAmount();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final long e1 = this.getSettlementTime(), e2 = that.getSettlementTime();
		  if (e1 != e2) return false; }
		{ final boolean e1 = this.isRequestSellQuote(), e2 = that.isRequestSellQuote();
		  if (e1 != e2) return false; }
		{ final boolean e1 = this.isRequestBuyQuote(), e2 = that.isRequestBuyQuote();
		  if (e1 != e2) return false; }
		{ final int e1 = this.getRequestedDuration(), e2 = that.getRequestedDuration();
		  if (e1 != e2) return false; }
		{ final Object e1 = this.getTargetNodes(), e2 = that.getTargetNodes();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getReceivingNodes(), e2 = that.getReceivingNodes();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getConnectivityStr(), e2 = that.getConnectivityStr();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getRouteStr(), e2 = that.getRouteStr();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getSession(), e2 = that.getSession();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
	     { final Object e1 = this.getUser(), e2 = that.getUser();
	       if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getNode(), e2 = that.getNode();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final char e1 = this.getSourceType(), e2 = that.getSourceType();
		  if (e1 != e2) return false; }
		{ final long e1 = this.getCreatedTime(), e2 = that.getCreatedTime();
		  if (e1 != e2) return false; }
		{ final Object e1 = this.getClientQuoteRequestInfo(), e2 = that.getClientQuoteRequestInfo();
	       if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final Object e1 = this.getQuoteResponseByNode(), e2 = that.getQuoteResponseByNode();
		  if ((e1 != e2) && ((e1 == null) || (e2 == null) || !(e1.equals(e2)))) return false; }
		{ final char e1 = this.getFreezeReason(), e2 = that.getFreezeReason();
		  if (e1 != e2) return false; }
		{ final long e1 = this.getFrozenTime(), e2 = that.getFrozenTime();
		  if (e1 != e2) return false; }
		return true;
	}
	
	/**
	 * The hash is computed once and cached, with 0 meaning not yet computed, which is why
	 * hashCodeImpl never returns 0.
	 */
	@Override
	public int hashCode()
	{
		if (_hash == 0) _hash = hashCodeImpl();
		return _hash;
	}
	
	private int hashCodeImpl()
	{
		final int PRIME = 29;
		
		long long_tmp;
		
		// Each field is folded in as hash*29 ^ fieldHash in a 64-bit accumulator, where * binds
		// tighter than ^. Starting from 60, a null PK gives 60*29 ^ 0 = 1740, and an
		// amountCurrency hashing to h then gives 50460 ^ h.
		long hash = 60;
		{ Object o = getPK();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getAmountCurrency();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getCounterCurrency();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getAmount();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ long_tmp = getSettlementTime();
	      // A long is folded to an int by xoring its two halves; 0x100000001 gives 0x100000001 ^ 1
	      // = 0x100000000, whose low 32 bits are 0, so it contributes 0.
	      hash = hash*PRIME ^ (int) (long_tmp ^ (long_tmp >>> 32)); }
		hash = hash*PRIME ^ (isRequestSellQuote() ? 1 : 0);
		hash = hash*PRIME ^ (isRequestBuyQuote() ? 1 : 0);
		// The int duration is sign-extended to long before the xor, so a negative duration also
		// flips every high bit of the accumulator.
		hash = hash*PRIME ^ getRequestedDuration();
		{ Object o = getTargetNodes();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getReceivingNodes();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getConnectivityStr();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getRouteStr();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getSession();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getUser();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getNode();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		// The char contributes its code, for example 77 for 'M'.
		hash = hash*PRIME ^ getSourceType();
		{ long_tmp = getCreatedTime();
	      hash = hash*PRIME ^ (int) (long_tmp ^ (long_tmp >>> 32)); }
		{ Object o = getClientQuoteRequestInfo();
		  hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		{ Object o = getQuoteResponseByNode();
	      hash = hash*PRIME ^ (o == null ? 0 : o.hashCode()); }
		hash = hash*PRIME ^ getFreezeReason();
		{ long_tmp = getFrozenTime();
	      hash = hash*PRIME ^ (int) (long_tmp ^ (long_tmp >>> 32)); }
		// The 64-bit accumulator is folded to 32 bits by xoring its high and low halves.
		int result = (int) (hash >>> 32) ^ (int) hash;
		// A result of 0 is replaced by 60, because hashCode treats a cached 0 as not yet computed.
		if (result == 0) result = 60;
		return result;
	}

	@Override
	public String toString()
	{
		// The string form is the object's XML fragment, so it shows whatever the XML encoding
		// includes.
		return XMLUtil.getXMLFragment(this);
	}


	public String defaultElementName()		{ return "QuoteRequest"; }


	public void encodeToElement(DOMEncoder encoder, Element elm)
	{
		// Delegates to the encoder's JavaBean encoding of this object; decodeFromElement pairs
		// with it by asking the decoder for a QuoteRequestImpl from the same kind of element.
		encoder.encodeAsJavaBean(elm, this);
	}

	
	public static Object decodeFromElement(DOMDecoder decoder, Element elm)
	{
		return decoder.decodeAsJavaBean(elm, QuoteRequestImpl.class);
	}

	
	////// LOCAL HACKS

	private static final Map localInternPool = new LRUHashMap(100);   
	
	private static final int LOCAL_INTERN_POOL_SIZE = 100;
	
	/** 
	 * Called to cache low-cardinality strings to avoid duplication.
	 * @param s the string to be interned
	 * @return the interned string
	 */
	private static final String localIntern(String s)
	{
		// Null passes through, and an empty string maps to the literal "", so neither enters the
		// pool.
		if (s == null) return null;
		if (s.length() == 0) return "";
		// The pool is a static map shared by every instance and thread, so lookup and insert
		// happen under its lock. The first string stored is the one returned for each later equal
		// string while it remains in the pool.
		synchronized(localInternPool)
		{
			String pooled = (String) localInternPool.get(s);
			if (pooled != null) return pooled;
			localInternPool.put(s, s);
			return s;						
		}
	}


	/**
	 * Transient weak caches of the parsed maps: they are never serialized, the matching setter
	 * clears them, and the collector may reclaim them, after which the getter parses again.
	 */
	private transient WeakReference _connectivityMapRef;
	private transient WeakReference _routeMapRef;

	
	////// SOURCE TYPE CONSTANTS

	public static final String ALLOWED_SOURCE_TYPES = "MA";

	/**
	 * Assigned exactly once in the static initializer below, from the resource bundle or as a
	 * placeholder.
	 */
	private static final FastMessageFormat summaryFmt;

	////// FREEZE REASON CONSTANTS

	public static final String ALLOWED_FREEZE_REASONS = " uaxl";

	////// TARGET CONNECTIVITY STRING ROUTINES

	public Map getConnectivityMap()
	{
		// A missing reference or a collected map both lead to a fresh parse of the current string,
		// which is cached again; after a collection a caller gets an equal but new map instance.
		Map connMap = _connectivityMapRef == null ? null : (Map) _connectivityMapRef.get();

		if (connMap == null)
		{
			connMap = unpackConnectivity(getConnectivityStr());
			_connectivityMapRef = new WeakReference(connMap);
		}

		return connMap;
	}

	public static Map unpackConnectivity(String connectivityVec)
	{
		// Null or empty input yields the shared immutable empty map.
		if (connectivityVec == null || connectivityVec.length() == 0)
			return Collections.EMPTY_MAP;

		ImmutableStringList strings = new ImmutableStringList(connectivityVec);
		// A non-empty string that yields no elements is treated as an internal error, not as an
		// empty map.
		if (strings.size() == 0)
			throw new RuntimeException("logic error");
		QuoteRequestTargetInfo elementToUse;
		// A single element gets a singleton map, so no HashMap is built.
		if (strings.size() == 1)
		{
			elementToUse = new QuoteRequestTargetInfo(strings.get(0));
			return Collections.singletonMap(elementToUse.getTargetNode(),elementToUse);
		}
		
		Map map = new HashMap(strings.size());
		// Walking from the last element to the first means that when two elements name the same
		// target node, the earlier one is put last and wins. For elements [A for n1, B for n1] the
		// map holds A.
		for (int i = strings.size() - 1; i >= 0; i--)
		{
			elementToUse = new QuoteRequestTargetInfo(strings.get(i));
			map.put(elementToUse.getTargetNode(),elementToUse);
		}
		// Callers get a read-only view and cannot change the cached map.
		return Collections.unmodifiableMap(map);
	}

	public static String packConnectivity(Map connMap)
	{
		// Only the values are encoded, each by its toString, so after unpacking the keys are
		// rebuilt from each value's target node. An empty map gives "", and a null map throws
		// NullPointerException.
		if (connMap.isEmpty()) return "";
		String[] allStrings = new String[connMap.size()];
		int i=0;
		for (Iterator iter = connMap.values().iterator(); iter.hasNext();)
		{
			QuoteRequestTargetInfo qrti = (QuoteRequestTargetInfo) iter.next();
			allStrings[i++] = qrti.toString();
		}

		return new ImmutableStringList(allStrings).toString();
	}

	public NodePK getPreviousNode(NodePK targetNode)
	{
		// Returns null when the node has no entry in the connectivity map.
		QuoteRequestTargetInfo targetInfo = (QuoteRequestTargetInfo) getConnectivityMap().get(targetNode);
		return targetInfo == null ? null : targetInfo.getPreviousNode();
	}

	public boolean canIssueManualQuote(NodePK targetNode)
	{
		QuoteRequestTargetInfo targetInfo =
			(QuoteRequestTargetInfo) getConnectivityMap().get(targetNode);
		// A node absent from the connectivity map may not quote manually; for a node present, its
		// target info decides.
		return targetInfo == null
			? false
			: targetInfo.isManualQuoteAllowed();
	}

	public boolean canIssueAutoQuote(NodePK targetNode)
	{
		QuoteRequestTargetInfo targetInfo =
			(QuoteRequestTargetInfo) getConnectivityMap().get(targetNode);
		// Same rule as canIssueManualQuote, but using the target info's automatic-quote flag.
		return targetInfo == null
			? false
			: targetInfo.isAutoQuoteAllowed();
	}

	////// ROUTE STRING ROUTINES

	public Map getRouteMap()
	{
		// Same caching as getConnectivityMap, applied to the route string and its weak reference.
		Map routeMap = _routeMapRef == null ? null : (Map) _routeMapRef.get();

		if (routeMap == null)
		{
			routeMap = unpackRoutes(getRouteStr());
			_routeMapRef = new WeakReference(routeMap);
		}

		return routeMap;
	}

	public static Map unpackRoutes(String routeVec)
	{
		// Mirrors unpackConnectivity: empty input gives an empty map, and a single element gives a
		// singleton map.
		if (routeVec == null || routeVec.length() == 0)
			return Collections.EMPTY_MAP;

		ImmutableStringList strings = new ImmutableStringList(routeVec);
		if (strings.size() == 0)
			throw new RuntimeException("logic error");
		QuoteRequestRouteInfo elementToUse;
		if (strings.size() == 1)
		{
			elementToUse = new QuoteRequestRouteInfo(strings.get(0));
			return Collections.singletonMap(elementToUse.getTargetNode(),elementToUse);
		}
		
		Map map = new HashMap(strings.size());
		// As with connectivity, the earliest element wins when two elements share a target node.
		for (int i = strings.size() - 1; i >= 0; i--)
		{
			elementToUse = new QuoteRequestRouteInfo(strings.get(i));
			map.put(elementToUse.getTargetNode(),elementToUse);
		}
		return Collections.unmodifiableMap(map);
	}

	public static String packRoutes(Map routeMap)
	{
		// Encodes only the values' toString forms, in the map's iteration order; an empty map
		// gives "".
		if (routeMap.isEmpty()) return "";
		String[] allStrings = new String[routeMap.size()];
		int i=0;
		for (Iterator iter = routeMap.values().iterator(); iter.hasNext();)
		{
			QuoteRequestRouteInfo qrti = (QuoteRequestRouteInfo) iter.next();
			allStrings[i++] = qrti.toString();
		}

		return new ImmutableStringList(allStrings).toString();
	}

	public static String getSourceTypeName(char srcType)
	{
		// Unknown codes are shown in hex; for example 'Z' gives "SOURCE_TYPE_UNKNOWN[0x5a]".
		switch (srcType)
		{
			case 'M': return "SOURCE_TYPE_MANUAL";
			case 'A': return "SOURCE_TYPE_AUTOMATED";
			default: return "SOURCE_TYPE_UNKNOWN[0x" + Integer.toHexString(srcType) + "]";
		}
	}

	public static String getFreezeReasonName(char reason)
	{
		switch (reason)
		{
			case ' ': return "FREEZE_REASON_NOT_YET_FROZEN";
			case 'a': return "FREEZE_REASON_QUOTE_ACCEPTED";
			case 'l': return "FREEZE_REASON_LOGOUT";
			case 'u': return "FREEZE_REASON_USER_CANCELED";
			case 'x': return "FREEZE_REASON_EXPIRATION";
			default: return "FREEZE_REASON_UNKNOWN[0x" + Integer.toHexString(reason) + "]";
		}
	}

	public String getSummary(Node node, User user)
	{
		// Every call shares the single static summaryFmt, so format serializes these calls unless
		// that format is Immutable.
		return format(summaryFmt, node, user);
	}

	public String format(Format fmt, Node node, User user)
	{
		// Encodes the two flags as one number: sell only gives 1, buy only 2, both 3 and neither
		// 0.
		Integer connectivityTargetIndex =
			new Integer(
				(this.isRequestSellQuote() ? 1 : 0) +
				(this.isRequestBuyQuote() ? 2 : 0));

		// The index comments are what the pattern's placeholders refer to, so reordering entries
		// changes every pattern's meaning. Both currencies and the amount are dereferenced without
		// null checks and must be set. PK, session, user and node fall back to -1, toString or "".
		// Index 11 is requestedDuration / 1000 truncated (1500 gives 1), and index 20 is 0 only
		// for the space freeze reason.
		Object[] oargs = new Object[]{
			this.getPK() == null ? -1 : this.getPK().getLockOrderMinor(), // 0
			this.getAmountCurrency().getName(), // 1
			this.getAmountCurrency().getLongName(), // 2
			this.getAmountCurrency().getCountryName(), // 3
			this.getCounterCurrency().getName(), // 4
			this.getCounterCurrency().getLongName(), // 5
			this.getCounterCurrency().getCountryName(), // 6
			this.getAmount().toString(DecimalValueFormat.MONEY_WITH_UNITS), // 7
			Double.valueOf(this.getAmount().doubleValue()), // 8
			new Date(this.getSettlementTime()), // 9
			connectivityTargetIndex, // 10
			new Integer(this.getRequestedDuration() / 1000), // 11
			(this.getSession() == null ? -1 : this.getSession().getLockOrderMinor()), // 12
			(this.getUser() == null ? -1 : this.getUser().getLockOrderMinor()), // 13
			(user == null ? (this.getUser() == null ? "" : this.getUser().toString()) : user.getLoginName()), // 14

			this.getNode() == null ? -1 : this.getNode().getLockOrderMinor(), // 15
			node == null ? (this.getNode() == null ? "" : this.getNode().toString()) : node.getShortName(), // 16
			node == null ? (this.getNode() == null ? "" : this.getNode().toString()) : node.getLongName(), // 17

			new Date(this.getCreatedTime()), // 18
			this.getClientQuoteRequestInfo(), // 19
			this.getFreezeReason() == ' ' ? 0 : 1, // 20
			new Date(this.getFrozenTime()), // 21
		};

		// Formats marked Immutable are used without locking; any other Format is locked while
		// formatting, because java.text.Format instances are not generally safe to share across
		// threads.
		if (fmt instanceof Immutable) {
			return fmt.format(oargs);
		} else {
			synchronized(fmt) {
				return fmt.format(oargs);
			}
		}
	}

	static
	{
		TimeZone timeFormatTz;
		FastMessageFormat format;

		try
		{
			// The value "default" selects the JVM's default zone, and any other value goes to
			// TimeZone.getTimeZone, which returns GMT for an unknown ID. A RuntimeException while
			// reading the resource prints its trace and falls back to UTC.
			String s = Res.getBundle().getString(Res.TIME_FMT_TZ);
			timeFormatTz = "default".equals(s) ?
				TimeZone.getDefault() :
				TimeZone.getTimeZone(s);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			timeFormatTz = TimeZone.getTimeZone("UTC");
		}

		try
		{
			// If the summary pattern cannot be read or parsed, a placeholder naming the resource
			// key is used, so getSummary then returns that fixed text instead of throwing.
			format = new FastMessageFormat(
					Res.getBundle().getString(Res.SUMMARY_FMT),
					timeFormatTz);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			format = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
		}

		// The final static field is assigned once, after both fallbacks have been resolved.
		summaryFmt = format;
	}


}
