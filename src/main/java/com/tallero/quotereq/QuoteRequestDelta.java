/*
 * Captures how a QuoteRequest differs between two states. A 21-bit mask in _changed names the
 * properties that differ, and one field per property holds each new value, so a clear bit means
 * "leave as is" while a set bit with a null value means "set to null". Deltas are built by
 * comparing an old and a new QuoteRequest, by the withSet copy-and-set methods, by join, or by one
 * of three decoders; applyTo writes the flagged values back into a QuoteRequest. The
 * Externalizable, packed and DOM forms each emit only the flagged properties in bit order, so
 * every reader must visit properties in exactly the order its writer did. The withSet methods and
 * cloneSubset build new instances and leave the receiver as it was.
 */
package com.tallero.quotereq;

import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.quote.QuotePK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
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
import org.w3c.dom.Node;

/**
 * Implements BusinessObjectDelta for QuoteRequest, plus Externalizable, Packable and
 * DOMCustomRecreatable, so one delta can travel as Java serialization, as packed binary or as a
 * DOM element. The property bit order is shared by all of these.
 */
public class QuoteRequestDelta
       implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
    /**
     * The value comes from SerialVersionHelper when the class loads, so it is whatever that helper
     * derives for this class rather than a fixed literal.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestDelta.class);
    /**
     * Written as the first int of every non-null packed delta and checked by _readPackedImpl,
     * which rejects any other header except the null tag. Changing it makes data packed with the
     * old value unreadable.
     */
    static final int PACKED_FORM_VERSION = -818843726;
    
    
    /**
     * Shared empty delta: the no-arg constructor leaves _changed at 0, so isEmpty() is true and
     * applyTo does nothing. The withSet methods and cloneSubset do not alter it, because they
     * build a new instance before setting anything.
     */
    public static final QuoteRequestDelta NO_CHANGE = new QuoteRequestDelta();
    
    
    
    /**
     * One bit per property, from 1 (bit 0) up to 1048576 (bit 20). The same bit selects a property
     * in _changed, in every a_properties argument and in all three encodings, and the bit order is
     * the order in which every method visits the properties.
     */
    public static final long PK_CHANGED = 1;
    public static final long AMOUNT_CURRENCY_CHANGED = 2;
    public static final long COUNTER_CURRENCY_CHANGED = 4;
    public static final long AMOUNT_CHANGED = 8;
    public static final long SETTLEMENT_TIME_CHANGED = 16;
    public static final long REQUEST_SELL_QUOTE_CHANGED = 32;
    public static final long REQUEST_BUY_QUOTE_CHANGED = 64;
    public static final long REQUESTED_DURATION_CHANGED = 128;
    public static final long TARGET_NODES_CHANGED = 256;
    public static final long RECEIVING_NODES_CHANGED = 512;
    public static final long CONNECTIVITY_STR_CHANGED = 1024;
    public static final long ROUTE_STR_CHANGED = 2048;
    public static final long SESSION_CHANGED = 4096;
    public static final long USER_CHANGED = 8192;
    public static final long NODE_CHANGED = 16384;
    public static final long SOURCE_TYPE_CHANGED = 32768;
    public static final long CREATED_TIME_CHANGED = 65536;
    public static final long CLIENT_QUOTE_REQUEST_INFO_CHANGED = 131072;
    public static final long QUOTE_RESPONSE_BY_NODE_CHANGED = 262144;
    public static final long FREEZE_REASON_CHANGED = 524288;
    public static final long FROZEN_TIME_CHANGED = 1048576;
    /**
     * Bits 0 to 17, which is 2^18 - 1, covering PK through CLIENT_QUOTE_REQUEST_INFO_CHANGED and
     * leaving out the last three properties.
     */
    public static final long CONST_PROPERTIES = 262143;
    /**
     * ALL_PROPERTIES minus QUOTE_RESPONSE_BY_NODE_CHANGED: 2097151 - 262144 = 1835007, so every
     * property except quoteResponseByNode.
     */
    public static final long PERSISTENT_PROPERTIES = 1835007;
    /**
     * All 21 bits, 2^21 - 1. The two-argument constructor passes it so that every property is
     * compared.
     */
    public static final long ALL_PROPERTIES = 2097151;
    /**
     * Cached result of hashCode. 0 means not yet computed, which is why hashCode never stores 0;
     * readExternal resets it because it refills the fields the hash depends on.
     */
    private transient int _hash;


    /**
     * Bit mask of the properties this delta carries; it is package-private, so code in the same
     * package can read or set it directly. A field is significant only while its bit is set. Every
     * builder here leaves fields with clear bits at their Java defaults, and equals, hashCode and
     * every encoder skip them.
     */
    long _changed;
    /**
     * New PK when PK_CHANGED is set; null here means the PK changed to null. Packed with
     * QuoteRequestPK.PACKER and externalized with IOUtil.writeObject.
     */
    private QuoteRequestPK _pk;
    /**
     * Value for AMOUNT_CURRENCY_CHANGED. It shares Currency.PACKER with _counterCurrency, so the
     * two are told apart only by their position in the stream.
     */
    private Currency _amountCurrency;
    /**
     * Value for COUNTER_CURRENCY_CHANGED; either currency can be flagged without the other.
     */
    private Currency _counterCurrency;
    /**
     * Value for AMOUNT_CHANGED. The constructor flags it only when the two DecimalValue objects
     * are not equal by equals, so values that DecimalValue.equals treats as equal are not reported
     * as a change.
     */
    private DecimalValue _amount;
    /**
     * Value for SETTLEMENT_TIME_CHANGED. writeExternal writes it as a packed long, while the
     * packed form writes a fixed 8-byte long.
     */
    private long _settlementTime;
    /**
     * Value for REQUEST_SELL_QUOTE_CHANGED. A false here is a real new value only when the bit is
     * set, since a clear bit also leaves false.
     */
    private boolean _requestSellQuote;
    /**
     * Value for REQUEST_BUY_QUOTE_CHANGED; hashCode mixes it in as 1 or 0.
     */
    private boolean _requestBuyQuote;
    /**
     * Value for REQUESTED_DURATION_CHANGED. It is a packed int in Externalizable form and a plain
     * 4-byte int in packed form.
     */
    private int _requestedDuration;
    /**
     * Value for TARGET_NODES_CHANGED. It uses the same NodePKSet.PACKER as _receivingNodes, so
     * only stream position distinguishes the two.
     */
    private NodePKSet _targetNodes;
    /**
     * Value for RECEIVING_NODES_CHANGED. cloneSubset and join pass this reference along without
     * copying the set.
     */
    private NodePKSet _receivingNodes;
    /**
     * Value for CONNECTIVITY_STR_CHANGED; withSetConnectivityStr accepts at most 4000 UTF-16
     * units.
     */
    private String _connectivityStr;
    /**
     * Value for ROUTE_STR_CHANGED, with the same 4000-unit limit in withSetRouteStr.
     */
    private String _routeStr;
    /**
     * Value for SESSION_CHANGED, packed with SessionRecordPK.PACKER.
     */
    private SessionRecordPK _session;
    /**
     * Value for USER_CHANGED, packed with UserPK.PACKER.
     */
    private UserPK _user;
    /**
     * Value for NODE_CHANGED. It is a single NodePK, separate from the two node sets above.
     */
    private NodePK _node;
    /**
     * Value for SOURCE_TYPE_CHANGED. It is stored as a packed unsigned int in Externalizable form
     * and as a 2-byte char in packed form.
     */
    private char _sourceType;
    /**
     * Value for CREATED_TIME_CHANGED; hashCode folds its two 32-bit halves together.
     */
    private long _createdTime;
    /**
     * Value for CLIENT_QUOTE_REQUEST_INFO_CHANGED; withSetClientQuoteRequestInfo caps it at 100
     * UTF-16 units.
     */
    private String _clientQuoteRequestInfo;
    /**
     * Value for QUOTE_RESPONSE_BY_NODE_CHANGED, the one property outside both CONST_PROPERTIES and
     * PERSISTENT_PROPERTIES. It is packed with COMPOUND_PACKER_1, which pairs NodePK keys with
     * QuotePK values.
     */
    private ImmutableHashMap<NodePK, QuotePK> _quoteResponseByNode;
    /**
     * Value for FREEZE_REASON_CHANGED, encoded in each form the same way as _sourceType.
     */
    private char _freezeReason;
    /**
     * Value for FROZEN_TIME_CHANGED, the highest bit (20). It is the last value written and read
     * in each of the three encodings.
     */
    private long _frozenTime;





    /**
     * Empty delta with _changed at 0. It is also the public no-arg constructor that Externalizable
     * deserialization needs and that every decoder here starts from.
     */
    public QuoteRequestDelta() {}





    /**
     * Compares every property by passing ALL_PROPERTIES to the three-argument constructor.
     */
    public QuoteRequestDelta(QuoteRequest a_old, QuoteRequest a_new) 
    {
	this(a_old, a_new, ALL_PROPERTIES);
    }

    
    /**
     * Flags each property selected by a_properties whose value differs between a_old and a_new,
     * and copies the new value. A null a_old flags every selected property, so the delta then
     * rebuilds a_new from nothing. a_new is dereferenced for every selected property, so it must
     * be non-null whenever any bit is selected. Example: a_properties = 24 (AMOUNT plus
     * SETTLEMENT_TIME), equal amounts, and settlement times 1000 then 2000 give _changed = 16 and
     * _settlementTime = 2000.
     */
    public QuoteRequestDelta(QuoteRequest a_old, QuoteRequest a_new, long a_properties) 
    {
        // Identity shortcut: nothing can differ between an object and itself, so the delta stays
        // empty. Two nulls do not take this exit.
        if((a_old == a_new) && (a_new != null)){
            return;
        }
        
        
        // Scratch holders that let each object test call each getter once per side inside the
        // compound condition.
        Object l_o;
        Object l_n;
        
        
        // Object rule: unchanged when both getters return the same reference; otherwise changed if
        // either side is null, and equals decides only when both are non-null. For example, two
        // distinct but equal PK objects are not flagged, while a PK going from non-null to null is
        // flagged.
        if(((a_properties & PK_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getPK()) != (l_n = a_new.getPK())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= PK_CHANGED;
                    
            _pk = a_new.getPK();
        }
        if(((a_properties & AMOUNT_CURRENCY_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getAmountCurrency()) != (l_n = a_new.getAmountCurrency())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= AMOUNT_CURRENCY_CHANGED;
                    
            _amountCurrency = a_new.getAmountCurrency();
        }
        if(((a_properties & COUNTER_CURRENCY_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getCounterCurrency()) != (l_n = a_new.getCounterCurrency())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= COUNTER_CURRENCY_CHANGED;
                    
            _counterCurrency = a_new.getCounterCurrency();
        }
        if(((a_properties & AMOUNT_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getAmount()) != (l_n = a_new.getAmount())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= AMOUNT_CHANGED;
                    
            _amount = a_new.getAmount();
        }
        // Primitive properties compare with != directly, so no null case arises.
        if(((a_properties & SETTLEMENT_TIME_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getSettlementTime() != a_new.getSettlementTime())))
        {
            _changed |= SETTLEMENT_TIME_CHANGED;
                    
            _settlementTime = a_new.getSettlementTime();
        }
        // Any flip is flagged, true to false included, which is why a stored false is meaningful
        // once the bit is set.
        if(((a_properties & REQUEST_SELL_QUOTE_CHANGED) != 0) 
           && ((a_old == null) || (a_old.isRequestSellQuote() != a_new.isRequestSellQuote())))
        {
            _changed |= REQUEST_SELL_QUOTE_CHANGED;
                    
            _requestSellQuote = a_new.isRequestSellQuote();
        }
        if(((a_properties & REQUEST_BUY_QUOTE_CHANGED) != 0) 
           && ((a_old == null) || (a_old.isRequestBuyQuote() != a_new.isRequestBuyQuote())))
        {
            _changed |= REQUEST_BUY_QUOTE_CHANGED;
                    
            _requestBuyQuote = a_new.isRequestBuyQuote();
        }
        if(((a_properties & REQUESTED_DURATION_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getRequestedDuration() != a_new.getRequestedDuration())))
        {
            _changed |= REQUESTED_DURATION_CHANGED;
                    
            _requestedDuration = a_new.getRequestedDuration();
        }
        // The two node sets are tested independently, so a delta can carry one without the other.
        if(((a_properties & TARGET_NODES_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getTargetNodes()) != (l_n = a_new.getTargetNodes())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= TARGET_NODES_CHANGED;
                    
            _targetNodes = a_new.getTargetNodes();
        }
        if(((a_properties & RECEIVING_NODES_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getReceivingNodes()) != (l_n = a_new.getReceivingNodes())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= RECEIVING_NODES_CHANGED;
                    
            _receivingNodes = a_new.getReceivingNodes();
        }
        if(((a_properties & CONNECTIVITY_STR_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getConnectivityStr()) != (l_n = a_new.getConnectivityStr())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= CONNECTIVITY_STR_CHANGED;
                    
            _connectivityStr = a_new.getConnectivityStr();
        }
        if(((a_properties & ROUTE_STR_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getRouteStr()) != (l_n = a_new.getRouteStr())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= ROUTE_STR_CHANGED;
                    
            _routeStr = a_new.getRouteStr();
        }
        if(((a_properties & SESSION_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getSession()) != (l_n = a_new.getSession())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= SESSION_CHANGED;
                    
            _session = a_new.getSession();
        }
        if(((a_properties & USER_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getUser()) != (l_n = a_new.getUser())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= USER_CHANGED;
                    
            _user = a_new.getUser();
        }
        if(((a_properties & NODE_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getNode()) != (l_n = a_new.getNode())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= NODE_CHANGED;
                    
            _node = a_new.getNode();
        }
        // chars compare by code unit.
        if(((a_properties & SOURCE_TYPE_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getSourceType() != a_new.getSourceType())))
        {
            _changed |= SOURCE_TYPE_CHANGED;
                    
            _sourceType = a_new.getSourceType();
        }
        if(((a_properties & CREATED_TIME_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getCreatedTime() != a_new.getCreatedTime())))
        {
            _changed |= CREATED_TIME_CHANGED;
                    
            _createdTime = a_new.getCreatedTime();
        }
        if(((a_properties & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getClientQuoteRequestInfo()) != (l_n = a_new.getClientQuoteRequestInfo())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= CLIENT_QUOTE_REQUEST_INFO_CHANGED;
                    
            _clientQuoteRequestInfo = a_new.getClientQuoteRequestInfo();
        }
        // The whole map is compared with its equals and, when different, the whole new map is
        // stored. The delta carries no per-entry difference.
        if(((a_properties & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0) 
           && ((a_old == null) || (((l_o = a_old.getQuoteResponseByNode()) != (l_n = a_new.getQuoteResponseByNode())) && ((l_o == null) || (l_n == null) || !l_o.equals(l_n)))))
        {
            _changed |= QUOTE_RESPONSE_BY_NODE_CHANGED;
                    
            _quoteResponseByNode = a_new.getQuoteResponseByNode();
        }
        if(((a_properties & FREEZE_REASON_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getFreezeReason() != a_new.getFreezeReason())))
        {
            _changed |= FREEZE_REASON_CHANGED;
                    
            _freezeReason = a_new.getFreezeReason();
        }
        // Last test. Each block reads only its own bit and field, so the blocks do not affect one
        // another.
        if(((a_properties & FROZEN_TIME_CHANGED) != 0) 
           && ((a_old == null) || (a_old.getFrozenTime() != a_new.getFrozenTime())))
        {
            _changed |= FROZEN_TIME_CHANGED;
                    
            _frozenTime = a_new.getFrozenTime();
        }
    }
    
    

    /**
     * True when no property is flagged; applyTo then returns without touching the target.
     */
    public boolean isEmpty()
    {
	return (_changed == 0);
    }




    /**
     * Raw mask, for tests against the _CHANGED constants or to pass on as a_properties to
     * cloneSubset and the append methods.
     */
    public long getChanged()
    {
	return _changed;
    }



    /**
     * Test this before calling getNewPK, which throws when the bit is clear.
     */
    public boolean isPKChanged()
    {
	return (_changed & PK_CHANGED) != 0;
    }



    /**
     * Throws IllegalStateException instead of returning a default when PK_CHANGED is clear, so
     * "unchanged" is never confused with "changed to null". A null return means the PK was set to
     * null.
     */
    public QuoteRequestPK getNewPK()
    {
	if((_changed & PK_CHANGED) == 0){
	    throw new IllegalStateException("no new PK value available");
	}
	
	return _pk;
    }
    
    
    
    /**
     * Returns a new delta holding every other flagged property of this one, plus PK set to
     * a_value; this delta is not altered. cloneSubset drops any existing PK entry before the bit
     * and value are added, so calling it on a delta that already has a PK replaces the value. On
     * NO_CHANGE it gives a delta with _changed = 1.
     */
    public QuoteRequestDelta withSetPK(QuoteRequestPK a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	// ~PK_CHANGED keeps every bit except bit 0. cloneSubset allocates the copy that the steps
	// below modify, so l_delta no longer refers to this.
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~PK_CHANGED);
	
	l_delta._changed |= PK_CHANGED;
	
	l_delta._pk = a_value;
	
	return l_delta;
    }
    



    public boolean isAmountCurrencyChanged()
    {
	return (_changed & AMOUNT_CURRENCY_CHANGED) != 0;
    }



    /**
     * Throws IllegalStateException unless AMOUNT_CURRENCY_CHANGED is set; a null result means the
     * currency was cleared.
     */
    public Currency getNewAmountCurrency()
    {
	if((_changed & AMOUNT_CURRENCY_CHANGED) == 0){
	    throw new IllegalStateException("no new amountCurrency value available");
	}
	
	return _amountCurrency;
    }
    
    
    
    /**
     * Same copy-and-set steps as withSetPK, for bit 1 (value 2).
     */
    public QuoteRequestDelta withSetAmountCurrency(Currency a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~AMOUNT_CURRENCY_CHANGED);
	
	l_delta._changed |= AMOUNT_CURRENCY_CHANGED;
	
	l_delta._amountCurrency = a_value;
	
	return l_delta;
    }
    



    public boolean isCounterCurrencyChanged()
    {
	return (_changed & COUNTER_CURRENCY_CHANGED) != 0;
    }



    /**
     * Returns the stored reference itself, so the caller and this delta share the same Currency
     * object.
     */
    public Currency getNewCounterCurrency()
    {
	if((_changed & COUNTER_CURRENCY_CHANGED) == 0){
	    throw new IllegalStateException("no new counterCurrency value available");
	}
	
	return _counterCurrency;
    }
    
    
    
    /**
     * A null a_value is stored and flagged like any other value, meaning "set to null" when
     * applied.
     */
    public QuoteRequestDelta withSetCounterCurrency(Currency a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~COUNTER_CURRENCY_CHANGED);
	
	l_delta._changed |= COUNTER_CURRENCY_CHANGED;
	
	l_delta._counterCurrency = a_value;
	
	return l_delta;
    }
    



    public boolean isAmountChanged()
    {
	return (_changed & AMOUNT_CHANGED) != 0;
    }



    /**
     * cloneSubset, join, equals, hashCode and appendFieldValues call this and the other getters
     * only after testing the bit themselves, so none of them reach the exception.
     */
    public DecimalValue getNewAmount()
    {
	if((_changed & AMOUNT_CHANGED) == 0){
	    throw new IllegalStateException("no new amount value available");
	}
	
	return _amount;
    }
    
    
    
    /**
     * Example: called on a delta with _changed = 16, it returns a new delta with _changed = 24
     * that keeps the same settlement time.
     */
    public QuoteRequestDelta withSetAmount(DecimalValue a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~AMOUNT_CHANGED);
	
	l_delta._changed |= AMOUNT_CHANGED;
	
	l_delta._amount = a_value;
	
	return l_delta;
    }
    



    public boolean isSettlementTimeChanged()
    {
	return (_changed & SETTLEMENT_TIME_CHANGED) != 0;
    }



    /**
     * The result is a primitive, so the guard is the only way to tell "not carried" apart from a
     * real 0.
     */
    public long getNewSettlementTime()
    {
	if((_changed & SETTLEMENT_TIME_CHANGED) == 0){
	    throw new IllegalStateException("no new settlementTime value available");
	}
	
	return _settlementTime;
    }
    
    
    
    /**
     * cloneSubset(~16) then OR 16: on a delta that already carries a settlement time, the old
     * value is replaced and the mask stays the same.
     */
    public QuoteRequestDelta withSetSettlementTime(long a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~SETTLEMENT_TIME_CHANGED);
	
	l_delta._changed |= SETTLEMENT_TIME_CHANGED;
	
	l_delta._settlementTime = a_value;
	
	return l_delta;
    }
    



    public boolean isRequestSellQuoteChanged()
    {
	return (_changed & REQUEST_SELL_QUOTE_CHANGED) != 0;
    }



    public boolean getNewRequestSellQuote()
    {
	if((_changed & REQUEST_SELL_QUOTE_CHANGED) == 0){
	    throw new IllegalStateException("no new requestSellQuote value available");
	}
	
	return _requestSellQuote;
    }
    
    
    
    /**
     * Flags the property even if a_value matches what a target already holds; the delta is
     * independent of any target.
     */
    public QuoteRequestDelta withSetRequestSellQuote(boolean a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~REQUEST_SELL_QUOTE_CHANGED);
	
	l_delta._changed |= REQUEST_SELL_QUOTE_CHANGED;
	
	l_delta._requestSellQuote = a_value;
	
	return l_delta;
    }
    



    public boolean isRequestBuyQuoteChanged()
    {
	return (_changed & REQUEST_BUY_QUOTE_CHANGED) != 0;
    }



    public boolean getNewRequestBuyQuote()
    {
	if((_changed & REQUEST_BUY_QUOTE_CHANGED) == 0){
	    throw new IllegalStateException("no new requestBuyQuote value available");
	}
	
	return _requestBuyQuote;
    }
    
    
    
    /**
     * Copy-and-set for bit 6 (value 64); the receiver keeps its own buy flag untouched.
     */
    public QuoteRequestDelta withSetRequestBuyQuote(boolean a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~REQUEST_BUY_QUOTE_CHANGED);
	
	l_delta._changed |= REQUEST_BUY_QUOTE_CHANGED;
	
	l_delta._requestBuyQuote = a_value;
	
	return l_delta;
    }
    



    public boolean isRequestedDurationChanged()
    {
	return (_changed & REQUESTED_DURATION_CHANGED) != 0;
    }



    public int getNewRequestedDuration()
    {
	if((_changed & REQUESTED_DURATION_CHANGED) == 0){
	    throw new IllegalStateException("no new requestedDuration value available");
	}
	
	return _requestedDuration;
    }
    
    
    
    /**
     * The int is stored as given; the encoders write whatever value is here.
     */
    public QuoteRequestDelta withSetRequestedDuration(int a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~REQUESTED_DURATION_CHANGED);
	
	l_delta._changed |= REQUESTED_DURATION_CHANGED;
	
	l_delta._requestedDuration = a_value;
	
	return l_delta;
    }
    



    public boolean isTargetNodesChanged()
    {
	return (_changed & TARGET_NODES_CHANGED) != 0;
    }



    public NodePKSet getNewTargetNodes()
    {
	if((_changed & TARGET_NODES_CHANGED) == 0){
	    throw new IllegalStateException("no new targetNodes value available");
	}
	
	return _targetNodes;
    }
    
    
    
    /**
     * Stores the given set reference; no copy of the set is made.
     */
    public QuoteRequestDelta withSetTargetNodes(NodePKSet a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~TARGET_NODES_CHANGED);
	
	l_delta._changed |= TARGET_NODES_CHANGED;
	
	l_delta._targetNodes = a_value;
	
	return l_delta;
    }
    



    public boolean isReceivingNodesChanged()
    {
	return (_changed & RECEIVING_NODES_CHANGED) != 0;
    }



    public NodePKSet getNewReceivingNodes()
    {
	if((_changed & RECEIVING_NODES_CHANGED) == 0){
	    throw new IllegalStateException("no new receivingNodes value available");
	}
	
	return _receivingNodes;
    }
    
    
    
    public QuoteRequestDelta withSetReceivingNodes(NodePKSet a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~RECEIVING_NODES_CHANGED);
	
	l_delta._changed |= RECEIVING_NODES_CHANGED;
	
	l_delta._receivingNodes = a_value;
	
	return l_delta;
    }
    



    public boolean isConnectivityStrChanged()
    {
	return (_changed & CONNECTIVITY_STR_CHANGED) != 0;
    }



    public String getNewConnectivityStr()
    {
	if((_changed & CONNECTIVITY_STR_CHANGED) == 0){
	    throw new IllegalStateException("no new connectivityStr value available");
	}
	
	return _connectivityStr;
    }
    
    
    
    /**
     * Rejects strings longer than 4000 UTF-16 units with IllegalArgumentException before any copy
     * is made, so a failed call builds nothing. null and strings of exactly 4000 units are
     * accepted. The exception message includes the whole rejected string.
     */
    public QuoteRequestDelta withSetConnectivityStr(String a_value)
    {
	// length() counts UTF-16 code units, so text with surrogate pairs reaches the limit with fewer
	// visible characters.
	if((a_value != null) && (a_value.length() > 4000)){
            throw new IllegalArgumentException("string '" + a_value + "' is too long, max allowed length is " + 4000);
        }

	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~CONNECTIVITY_STR_CHANGED);
	
	l_delta._changed |= CONNECTIVITY_STR_CHANGED;
	
	l_delta._connectivityStr = a_value;
	
	return l_delta;
    }
    



    public boolean isRouteStrChanged()
    {
	return (_changed & ROUTE_STR_CHANGED) != 0;
    }



    public String getNewRouteStr()
    {
	if((_changed & ROUTE_STR_CHANGED) == 0){
	    throw new IllegalStateException("no new routeStr value available");
	}
	
	return _routeStr;
    }
    
    
    
    /**
     * Same 4000-unit limit and the same check-before-copy order as withSetConnectivityStr.
     */
    public QuoteRequestDelta withSetRouteStr(String a_value)
    {
	if((a_value != null) && (a_value.length() > 4000)){
            throw new IllegalArgumentException("string '" + a_value + "' is too long, max allowed length is " + 4000);
        }

	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~ROUTE_STR_CHANGED);
	
	l_delta._changed |= ROUTE_STR_CHANGED;
	
	l_delta._routeStr = a_value;
	
	return l_delta;
    }
    



    public boolean isSessionChanged()
    {
	return (_changed & SESSION_CHANGED) != 0;
    }



    public SessionRecordPK getNewSession()
    {
	if((_changed & SESSION_CHANGED) == 0){
	    throw new IllegalStateException("no new session value available");
	}
	
	return _session;
    }
    
    
    
    /**
     * Copy-and-set for bit 12 (value 4096); a null session is stored and flagged.
     */
    public QuoteRequestDelta withSetSession(SessionRecordPK a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~SESSION_CHANGED);
	
	l_delta._changed |= SESSION_CHANGED;
	
	l_delta._session = a_value;
	
	return l_delta;
    }
    



    public boolean isUserChanged()
    {
	return (_changed & USER_CHANGED) != 0;
    }



    public UserPK getNewUser()
    {
	if((_changed & USER_CHANGED) == 0){
	    throw new IllegalStateException("no new user value available");
	}
	
	return _user;
    }
    
    
    
    public QuoteRequestDelta withSetUser(UserPK a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~USER_CHANGED);
	
	l_delta._changed |= USER_CHANGED;
	
	l_delta._user = a_value;
	
	return l_delta;
    }
    



    public boolean isNodeChanged()
    {
	return (_changed & NODE_CHANGED) != 0;
    }



    public NodePK getNewNode()
    {
	if((_changed & NODE_CHANGED) == 0){
	    throw new IllegalStateException("no new node value available");
	}
	
	return _node;
    }
    
    
    
    /**
     * Copy-and-set for bit 14 (value 16384), replacing any node already carried.
     */
    public QuoteRequestDelta withSetNode(NodePK a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~NODE_CHANGED);
	
	l_delta._changed |= NODE_CHANGED;
	
	l_delta._node = a_value;
	
	return l_delta;
    }
    



    public boolean isSourceTypeChanged()
    {
	return (_changed & SOURCE_TYPE_CHANGED) != 0;
    }



    public char getNewSourceType()
    {
	if((_changed & SOURCE_TYPE_CHANGED) == 0){
	    throw new IllegalStateException("no new sourceType value available");
	}
	
	return _sourceType;
    }
    
    
    
    /**
     * Every char value is accepted; there is no check of the code.
     */
    public QuoteRequestDelta withSetSourceType(char a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~SOURCE_TYPE_CHANGED);
	
	l_delta._changed |= SOURCE_TYPE_CHANGED;
	
	l_delta._sourceType = a_value;
	
	return l_delta;
    }
    



    public boolean isCreatedTimeChanged()
    {
	return (_changed & CREATED_TIME_CHANGED) != 0;
    }



    public long getNewCreatedTime()
    {
	if((_changed & CREATED_TIME_CHANGED) == 0){
	    throw new IllegalStateException("no new createdTime value available");
	}
	
	return _createdTime;
    }
    
    
    
    public QuoteRequestDelta withSetCreatedTime(long a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~CREATED_TIME_CHANGED);
	
	l_delta._changed |= CREATED_TIME_CHANGED;
	
	l_delta._createdTime = a_value;
	
	return l_delta;
    }
    



    public boolean isClientQuoteRequestInfoChanged()
    {
	return (_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0;
    }



    public String getNewClientQuoteRequestInfo()
    {
	if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) == 0){
	    throw new IllegalStateException("no new clientQuoteRequestInfo value available");
	}
	
	return _clientQuoteRequestInfo;
    }
    
    
    
    /**
     * The limit here is 100 units, not 4000: a 101-unit string throws IllegalArgumentException,
     * while a 100-unit string is accepted.
     */
    public QuoteRequestDelta withSetClientQuoteRequestInfo(String a_value)
    {
	if((a_value != null) && (a_value.length() > 100)){
            throw new IllegalArgumentException("string '" + a_value + "' is too long, max allowed length is " + 100);
        }

	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~CLIENT_QUOTE_REQUEST_INFO_CHANGED);
	
	l_delta._changed |= CLIENT_QUOTE_REQUEST_INFO_CHANGED;
	
	l_delta._clientQuoteRequestInfo = a_value;
	
	return l_delta;
    }
    



    public boolean isQuoteResponseByNodeChanged()
    {
	return (_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0;
    }



    public ImmutableHashMap<NodePK,QuotePK> getNewQuoteResponseByNode()
    {
	if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) == 0){
	    throw new IllegalStateException("no new quoteResponseByNode value available");
	}
	
	return _quoteResponseByNode;
    }
    
    
    
    /**
     * Replaces the whole map; this class offers no way to add or remove a single node entry.
     */
    public QuoteRequestDelta withSetQuoteResponseByNode(ImmutableHashMap<NodePK,QuotePK> a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~QUOTE_RESPONSE_BY_NODE_CHANGED);
	
	l_delta._changed |= QUOTE_RESPONSE_BY_NODE_CHANGED;
	
	l_delta._quoteResponseByNode = a_value;
	
	return l_delta;
    }
    



    public boolean isFreezeReasonChanged()
    {
	return (_changed & FREEZE_REASON_CHANGED) != 0;
    }



    public char getNewFreezeReason()
    {
	if((_changed & FREEZE_REASON_CHANGED) == 0){
	    throw new IllegalStateException("no new freezeReason value available");
	}
	
	return _freezeReason;
    }
    
    
    
    public QuoteRequestDelta withSetFreezeReason(char a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~FREEZE_REASON_CHANGED);
	
	l_delta._changed |= FREEZE_REASON_CHANGED;
	
	l_delta._freezeReason = a_value;
	
	return l_delta;
    }
    



    public boolean isFrozenTimeChanged()
    {
	return (_changed & FROZEN_TIME_CHANGED) != 0;
    }



    public long getNewFrozenTime()
    {
	if((_changed & FROZEN_TIME_CHANGED) == 0){
	    throw new IllegalStateException("no new frozenTime value available");
	}
	
	return _frozenTime;
    }
    
    
    
    /**
     * Highest bit. Like every withSet method it also works on NO_CHANGE, where it returns a delta
     * whose only bit is 1048576.
     */
    public QuoteRequestDelta withSetFrozenTime(long a_value)
    {
	QuoteRequestDelta l_delta = this;
	
	l_delta = (QuoteRequestDelta)l_delta.cloneSubset(~FROZEN_TIME_CHANGED);
	
	l_delta._changed |= FROZEN_TIME_CHANGED;
	
	l_delta._frozenTime = a_value;
	
	return l_delta;
    }
    


    /**
     * Combines this delta with a_other by passing the pair to the static join in that order, so
     * a_other wins wherever both flag a property. a_other must be a QuoteRequestDelta or the cast
     * throws ClassCastException; a null a_other makes the static join throw NullPointerException.
     */
    public BusinessObjectDelta join(BusinessObjectDelta a_other)
    {
        return join(new QuoteRequestDelta[]{ this, (QuoteRequestDelta)a_other });
    }





    /**
     * Writes every flagged value into a_target through its setters in bit order and leaves
     * unflagged properties alone. The target's interceptor is detached while the setters run. One
     * businessObjectBeforeTransientChange call precedes the batch, and one
     * businessObjectAfterTransientChange call follows it with the state the first call returned.
     * The reattachment and after call run in finally, so they happen even when a setter throws.
     */
    public void applyTo(BusinessObject a_target)
    {
        // Empty deltas return before the interceptor is touched, so no before or after hooks fire
        // for them.
        if(_changed == 0){
            return;
        }
            
        // Throws ClassCastException for a target that is not a QuoteRequest, before any property
        // is changed.
        QuoteRequest l_target = (QuoteRequest)a_target;
        BusinessObject.Interceptor l_interceptor = l_target._getInterceptor();
        
        
        // Detached before the before hook is called. If the target had no interceptor, no hook is
        // called and the finally block does nothing.
        l_target._setInterceptor(null);
        
        // The returned state is opaque here and is only handed back to the after hook.
        Object l_state =( (l_interceptor == null) ? null : l_interceptor.businessObjectBeforeTransientChange(l_target) );
        
        try{


            // PK is set first. Reordering these blocks changes the order of setter calls that the
            // target sees.
            if((_changed & PK_CHANGED) != 0){
                l_target.setPK(_pk);
            }
            if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){
                l_target.setAmountCurrency(_amountCurrency);
            }
            if((_changed & COUNTER_CURRENCY_CHANGED) != 0){
                l_target.setCounterCurrency(_counterCurrency);
            }
            if((_changed & AMOUNT_CHANGED) != 0){
                l_target.setAmount(_amount);
            }
            if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
                l_target.setSettlementTime(_settlementTime);
            }
            if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
                l_target.setRequestSellQuote(_requestSellQuote);
            }
            if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
                l_target.setRequestBuyQuote(_requestBuyQuote);
            }
            if((_changed & REQUESTED_DURATION_CHANGED) != 0){
                l_target.setRequestedDuration(_requestedDuration);
            }
            if((_changed & TARGET_NODES_CHANGED) != 0){
                l_target.setTargetNodes(_targetNodes);
            }
            if((_changed & RECEIVING_NODES_CHANGED) != 0){
                l_target.setReceivingNodes(_receivingNodes);
            }
            if((_changed & CONNECTIVITY_STR_CHANGED) != 0){
                l_target.setConnectivityStr(_connectivityStr);
            }
            if((_changed & ROUTE_STR_CHANGED) != 0){
                l_target.setRouteStr(_routeStr);
            }
            if((_changed & SESSION_CHANGED) != 0){
                l_target.setSession(_session);
            }
            if((_changed & USER_CHANGED) != 0){
                l_target.setUser(_user);
            }
            if((_changed & NODE_CHANGED) != 0){
                l_target.setNode(_node);
            }
            if((_changed & SOURCE_TYPE_CHANGED) != 0){
                l_target.setSourceType(_sourceType);
            }
            if((_changed & CREATED_TIME_CHANGED) != 0){
                l_target.setCreatedTime(_createdTime);
            }
            if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
                l_target.setClientQuoteRequestInfo(_clientQuoteRequestInfo);
            }
            if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
                l_target.setQuoteResponseByNode(_quoteResponseByNode);
            }
            if((_changed & FREEZE_REASON_CHANGED) != 0){
                l_target.setFreezeReason(_freezeReason);
            }
            if((_changed & FROZEN_TIME_CHANGED) != 0){
                l_target.setFrozenTime(_frozenTime);
            }

            
        }
        finally{
            // The interceptor is reattached before the after hook runs, so the target has it back
            // by then.
            if(l_interceptor != null){
                l_target._setInterceptor(l_interceptor);
                l_interceptor.businessObjectAfterTransientChange(l_target, l_state);
            }
        }
    }


    /**
     * Returns a new delta holding only the properties flagged both here and in a_properties; the
     * values are the same references, not copies. Example: _changed = 24 (amount and settlement
     * time) with a_properties = ~8 gives l_clone = 16, so only the settlement time is copied.
     * a_properties = 0 yields an empty delta, and ALL_PROPERTIES yields a copy that equals this
     * one.
     */
    public BusinessObjectDelta cloneSubset(long a_properties) 
    {
	QuoteRequestDelta l_ret = new QuoteRequestDelta();
	
	long l_set = getChanged();
	// ANDing with the current mask means every getter called below has its bit set, so none of
	// them throws.
	long l_clone = l_set & a_properties;
	
	l_ret._changed = l_clone;	                
           
        if((l_clone & PK_CHANGED) != 0){
            l_ret._pk = this.getNewPK();
        }
        
        if((l_clone & AMOUNT_CURRENCY_CHANGED) != 0){
            l_ret._amountCurrency = this.getNewAmountCurrency();
        }
        
        if((l_clone & COUNTER_CURRENCY_CHANGED) != 0){
            l_ret._counterCurrency = this.getNewCounterCurrency();
        }
        
        if((l_clone & AMOUNT_CHANGED) != 0){
            l_ret._amount = this.getNewAmount();
        }
        
        if((l_clone & SETTLEMENT_TIME_CHANGED) != 0){
            l_ret._settlementTime = this.getNewSettlementTime();
        }
        
        if((l_clone & REQUEST_SELL_QUOTE_CHANGED) != 0){
            l_ret._requestSellQuote = this.getNewRequestSellQuote();
        }
        
        if((l_clone & REQUEST_BUY_QUOTE_CHANGED) != 0){
            l_ret._requestBuyQuote = this.getNewRequestBuyQuote();
        }
        
        if((l_clone & REQUESTED_DURATION_CHANGED) != 0){
            l_ret._requestedDuration = this.getNewRequestedDuration();
        }
        
        if((l_clone & TARGET_NODES_CHANGED) != 0){
            l_ret._targetNodes = this.getNewTargetNodes();
        }
        
        if((l_clone & RECEIVING_NODES_CHANGED) != 0){
            l_ret._receivingNodes = this.getNewReceivingNodes();
        }
        
        if((l_clone & CONNECTIVITY_STR_CHANGED) != 0){
            l_ret._connectivityStr = this.getNewConnectivityStr();
        }
        
        if((l_clone & ROUTE_STR_CHANGED) != 0){
            l_ret._routeStr = this.getNewRouteStr();
        }
        
        if((l_clone & SESSION_CHANGED) != 0){
            l_ret._session = this.getNewSession();
        }
        
        if((l_clone & USER_CHANGED) != 0){
            l_ret._user = this.getNewUser();
        }
        
        if((l_clone & NODE_CHANGED) != 0){
            l_ret._node = this.getNewNode();
        }
        
        if((l_clone & SOURCE_TYPE_CHANGED) != 0){
            l_ret._sourceType = this.getNewSourceType();
        }
        
        if((l_clone & CREATED_TIME_CHANGED) != 0){
            l_ret._createdTime = this.getNewCreatedTime();
        }
        
        if((l_clone & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
            l_ret._clientQuoteRequestInfo = this.getNewClientQuoteRequestInfo();
        }
        
        if((l_clone & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
            l_ret._quoteResponseByNode = this.getNewQuoteResponseByNode();
        }
        
        if((l_clone & FREEZE_REASON_CHANGED) != 0){
            l_ret._freezeReason = this.getNewFreezeReason();
        }
        
        if((l_clone & FROZEN_TIME_CHANGED) != 0){
            l_ret._frozenTime = this.getNewFrozenTime();
        }
        
        				

	return l_ret;
    }
    
    
    
    /**
     * Appends the property names selected by a_properties in bit order, joined by a_separator, and
     * returns a_builder. It reads only a_properties, not _changed, so it can name any mask. For
     * example, a_properties = 3 with ", " appends "PK, amountCurrency". A mask of 0 appends
     * nothing.
     */
    public StringBuilder appendFieldNames(StringBuilder a_builder, long a_properties, String a_separator)
    {
	// l_firstDone starts true and means nothing has been appended yet. The separator is written
	// only after it turns false, so no separator precedes the first name.
	boolean l_firstDone = true;
	
	
	
    	if((a_properties & PK_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    // These names match the bean property names that encodeToElement writes and
    	    // decodeFromElement looks up.
    	    a_builder.append("PK");
    	}
    	
    	if((a_properties & AMOUNT_CURRENCY_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("amountCurrency");
    	}
    	
    	if((a_properties & COUNTER_CURRENCY_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("counterCurrency");
    	}
    	
    	if((a_properties & AMOUNT_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("amount");
    	}
    	
    	if((a_properties & SETTLEMENT_TIME_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("settlementTime");
    	}
    	
    	if((a_properties & REQUEST_SELL_QUOTE_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("requestSellQuote");
    	}
    	
    	if((a_properties & REQUEST_BUY_QUOTE_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("requestBuyQuote");
    	}
    	
    	if((a_properties & REQUESTED_DURATION_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("requestedDuration");
    	}
    	
    	if((a_properties & TARGET_NODES_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("targetNodes");
    	}
    	
    	if((a_properties & RECEIVING_NODES_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("receivingNodes");
    	}
    	
    	if((a_properties & CONNECTIVITY_STR_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("connectivityStr");
    	}
    	
    	if((a_properties & ROUTE_STR_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("routeStr");
    	}
    	
    	if((a_properties & SESSION_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("session");
    	}
    	
    	if((a_properties & USER_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("user");
    	}
    	
    	if((a_properties & NODE_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("node");
    	}
    	
    	if((a_properties & SOURCE_TYPE_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("sourceType");
    	}
    	
    	if((a_properties & CREATED_TIME_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("createdTime");
    	}
    	
    	if((a_properties & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("clientQuoteRequestInfo");
    	}
    	
    	if((a_properties & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("quoteResponseByNode");
    	}
    	
    	if((a_properties & FREEZE_REASON_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("freezeReason");
    	}
    	
    	if((a_properties & FROZEN_TIME_CHANGED) != 0){
    	    if(!l_firstDone){
    		a_builder.append(a_separator);	            
    	    }
    	    l_firstDone = false;
    	    a_builder.append("frozenTime");
    	}
    	
    	

        return a_builder;
    }    
    
    
    
    /**
     * Appends name, a_mapStr and value for each property in a_properties, separated by
     * a_separator, in bit order. Unlike appendFieldNames, it fetches values through the getters,
     * so a_properties must be a subset of getChanged(). Otherwise an IllegalStateException is
     * thrown partway through, and the earlier entries are already in a_builder. Example:
     * settlement time 2000, a_properties = 16 and a_mapStr "=" append "settlementTime=2000".
     */
    public StringBuilder appendFieldValues(StringBuilder a_builder, long a_properties, String a_separator, String a_mapStr)
    {
	boolean l_firstDone = true;
	
	
 	
  	if((a_properties & PK_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("PK"); 
 	    a_builder.append(a_mapStr);

	    // StringBuilder.append prints a null object as "null", so a PK changed to null reads
	    // "PK=null" when a_mapStr is "=".
	    a_builder.append(this.getNewPK());
 	}
  	
  	if((a_properties & AMOUNT_CURRENCY_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("amountCurrency"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewAmountCurrency());
 	}
  	
  	if((a_properties & COUNTER_CURRENCY_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("counterCurrency"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewCounterCurrency());
 	}
  	
  	if((a_properties & AMOUNT_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("amount"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewAmount());
 	}
  	
  	if((a_properties & SETTLEMENT_TIME_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("settlementTime"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewSettlementTime());
 	}
  	
  	if((a_properties & REQUEST_SELL_QUOTE_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("requestSellQuote"); 
 	    a_builder.append(a_mapStr);

	    // booleans append as true or false.
	    a_builder.append(this.getNewRequestSellQuote());
 	}
  	
  	if((a_properties & REQUEST_BUY_QUOTE_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("requestBuyQuote"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewRequestBuyQuote());
 	}
  	
  	if((a_properties & REQUESTED_DURATION_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("requestedDuration"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewRequestedDuration());
 	}
  	
  	if((a_properties & TARGET_NODES_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("targetNodes"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewTargetNodes());
 	}
  	
  	if((a_properties & RECEIVING_NODES_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("receivingNodes"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewReceivingNodes());
 	}
  	
  	if((a_properties & CONNECTIVITY_STR_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("connectivityStr"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewConnectivityStr());
 	}
  	
  	if((a_properties & ROUTE_STR_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("routeStr"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewRouteStr());
 	}
  	
  	if((a_properties & SESSION_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("session"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewSession());
 	}
  	
  	if((a_properties & USER_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("user"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewUser());
 	}
  	
  	if((a_properties & NODE_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("node"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewNode());
 	}
  	
  	if((a_properties & SOURCE_TYPE_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("sourceType"); 
 	    a_builder.append(a_mapStr);

	    // append(char) adds the character itself, not its numeric code.
	    a_builder.append(this.getNewSourceType());
 	}
  	
  	if((a_properties & CREATED_TIME_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("createdTime"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewCreatedTime());
 	}
  	
  	if((a_properties & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("clientQuoteRequestInfo"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewClientQuoteRequestInfo());
 	}
  	
  	if((a_properties & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("quoteResponseByNode"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewQuoteResponseByNode());
 	}
  	
  	if((a_properties & FREEZE_REASON_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("freezeReason"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewFreezeReason());
 	}
  	
  	if((a_properties & FROZEN_TIME_CHANGED) != 0){
 	    if(!l_firstDone){
 		a_builder.append(a_separator);	            
 	    }
 	    l_firstDone = false;

 	    a_builder.append("frozenTime"); 
 	    a_builder.append(a_mapStr);

	    a_builder.append(this.getNewFrozenTime());
 	}
  	

	return a_builder;
    }
    

    
    /**
     * Joins the whole array through the ranged overload.
     */
    public static QuoteRequestDelta join(QuoteRequestDelta[] a_deltas)
    {
        return join(a_deltas, 0, a_deltas.length);
    }
    
    

    /**
     * Merges a_deltas from a_offset up to a_offset + a_length - 1 into a new delta in which each
     * property takes its value from the highest-index delta that flags it. An empty range gives an
     * empty delta. Null elements throw NullPointerException, out-of-range bounds throw
     * ArrayIndexOutOfBoundsException, and the inputs are not modified.
     */
    public static QuoteRequestDelta join(QuoteRequestDelta[] a_deltas, int a_offset, int a_length)
    {
        QuoteRequestDelta l_ret = new QuoteRequestDelta();

	// Walks from the last delta back to the first, so the latest delta that flags a property
	// claims it. Example: [0] flags amount 5 and settlement 1, and [1] flags amount 7. i = 1
	// claims bit 8 (amount 7); i = 0 then gets only 24 & ~8 = 16, so the result has amount 7,
	// settlement 1 and _changed 24.
	for(int i = a_offset + a_length - 1; i >= a_offset; i--){
	    QuoteRequestDelta l_c = a_deltas[i];
	    // Bits this delta flags that no later delta has already claimed.
	    long l_joinChanged = (l_c.getChanged() & ~l_ret._changed);


    	    if((l_joinChanged & PK_CHANGED) != 0){
    		l_ret._pk = l_c.getNewPK();
    	    }
	    	    
    	    if((l_joinChanged & AMOUNT_CURRENCY_CHANGED) != 0){
    		l_ret._amountCurrency = l_c.getNewAmountCurrency();
    	    }
	    	    
    	    if((l_joinChanged & COUNTER_CURRENCY_CHANGED) != 0){
    		l_ret._counterCurrency = l_c.getNewCounterCurrency();
    	    }
	    	    
    	    if((l_joinChanged & AMOUNT_CHANGED) != 0){
    		l_ret._amount = l_c.getNewAmount();
    	    }
	    	    
    	    if((l_joinChanged & SETTLEMENT_TIME_CHANGED) != 0){
    		l_ret._settlementTime = l_c.getNewSettlementTime();
    	    }
	    	    
    	    if((l_joinChanged & REQUEST_SELL_QUOTE_CHANGED) != 0){
    		l_ret._requestSellQuote = l_c.getNewRequestSellQuote();
    	    }
	    	    
    	    if((l_joinChanged & REQUEST_BUY_QUOTE_CHANGED) != 0){
    		l_ret._requestBuyQuote = l_c.getNewRequestBuyQuote();
    	    }
	    	    
    	    if((l_joinChanged & REQUESTED_DURATION_CHANGED) != 0){
    		l_ret._requestedDuration = l_c.getNewRequestedDuration();
    	    }
	    	    
    	    if((l_joinChanged & TARGET_NODES_CHANGED) != 0){
    		l_ret._targetNodes = l_c.getNewTargetNodes();
    	    }
	    	    
    	    if((l_joinChanged & RECEIVING_NODES_CHANGED) != 0){
    		l_ret._receivingNodes = l_c.getNewReceivingNodes();
    	    }
	    	    
    	    if((l_joinChanged & CONNECTIVITY_STR_CHANGED) != 0){
    		l_ret._connectivityStr = l_c.getNewConnectivityStr();
    	    }
	    	    
    	    if((l_joinChanged & ROUTE_STR_CHANGED) != 0){
    		l_ret._routeStr = l_c.getNewRouteStr();
    	    }
	    	    
    	    if((l_joinChanged & SESSION_CHANGED) != 0){
    		l_ret._session = l_c.getNewSession();
    	    }
	    	    
    	    if((l_joinChanged & USER_CHANGED) != 0){
    		l_ret._user = l_c.getNewUser();
    	    }
	    	    
    	    if((l_joinChanged & NODE_CHANGED) != 0){
    		l_ret._node = l_c.getNewNode();
    	    }
	    	    
    	    if((l_joinChanged & SOURCE_TYPE_CHANGED) != 0){
    		l_ret._sourceType = l_c.getNewSourceType();
    	    }
	    	    
    	    if((l_joinChanged & CREATED_TIME_CHANGED) != 0){
    		l_ret._createdTime = l_c.getNewCreatedTime();
    	    }
	    	    
    	    if((l_joinChanged & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
    		l_ret._clientQuoteRequestInfo = l_c.getNewClientQuoteRequestInfo();
    	    }
	    	    
    	    if((l_joinChanged & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
    		l_ret._quoteResponseByNode = l_c.getNewQuoteResponseByNode();
    	    }
	    	    
    	    if((l_joinChanged & FREEZE_REASON_CHANGED) != 0){
    		l_ret._freezeReason = l_c.getNewFreezeReason();
    	    }
	    	    
    	    if((l_joinChanged & FROZEN_TIME_CHANGED) != 0){
    		l_ret._frozenTime = l_c.getNewFrozenTime();
    	    }
	    	    

        
            // Recording the claimed bits makes the next, earlier delta skip them.
            l_ret._changed |= l_joinChanged;
        }
            
        return l_ret;
    }
        
    
    
    /**
     * Rebuilds the delta from the layout writeExternal produces: a packed long mask, then each
     * flagged value in bit order. Properties whose bit is clear are not read and keep their
     * current values, which are the defaults on an instance made by the no-arg constructor. This
     * form has no version header, so any change to field order or encodings must be made in both
     * methods together.
     */
    public void readExternal(ObjectInput a_in) 
	throws java.lang.ClassNotFoundException, java.io.IOException
    { 
	// Clears the cached hash, because the fields it was computed from are about to be replaced.
	_hash = 0;

	// The mask comes first so that the reader knows which values follow.
	_changed = IOUtil.readPackedLong(a_in);
	
	
	if((_changed & PK_CHANGED) != 0){
	    // Objects go through IOUtil.readObject, the counterpart of IOUtil.writeObject in
	    // writeExternal.
	    _pk = (QuoteRequestPK) IOUtil.readObject(a_in);
	}

	
	if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){
	    _amountCurrency = (Currency) IOUtil.readObject(a_in);
	}

	
	if((_changed & COUNTER_CURRENCY_CHANGED) != 0){
	    _counterCurrency = (Currency) IOUtil.readObject(a_in);
	}

	
	if((_changed & AMOUNT_CHANGED) != 0){
	    _amount = (DecimalValue) IOUtil.readObject(a_in);
	}

	
	if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
	    _settlementTime = IOUtil.readPackedLong(a_in);
	}

	
	if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
	    _requestSellQuote = a_in.readBoolean();
	}

	
	if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
	    _requestBuyQuote = a_in.readBoolean();
	}

	
	if((_changed & REQUESTED_DURATION_CHANGED) != 0){
	    // Packed int, matching IOUtil.writePackedInt. Reading it any other way would put every
	    // later field out of step.
	    _requestedDuration = IOUtil.readPackedInt(a_in);
	}

	
	if((_changed & TARGET_NODES_CHANGED) != 0){
	    _targetNodes = (NodePKSet) IOUtil.readObject(a_in);
	}

	
	if((_changed & RECEIVING_NODES_CHANGED) != 0){
	    _receivingNodes = (NodePKSet) IOUtil.readObject(a_in);
	}

	
	if((_changed & CONNECTIVITY_STR_CHANGED) != 0){
	    _connectivityStr = (String) IOUtil.readObject(a_in);
	}

	
	if((_changed & ROUTE_STR_CHANGED) != 0){
	    _routeStr = (String) IOUtil.readObject(a_in);
	}

	
	if((_changed & SESSION_CHANGED) != 0){
	    _session = (SessionRecordPK) IOUtil.readObject(a_in);
	}

	
	if((_changed & USER_CHANGED) != 0){
	    _user = (UserPK) IOUtil.readObject(a_in);
	}

	
	if((_changed & NODE_CHANGED) != 0){
	    _node = (NodePK) IOUtil.readObject(a_in);
	}

	
	if((_changed & SOURCE_TYPE_CHANGED) != 0){
	    // chars travel as packed unsigned ints and are narrowed back here. writeExternal sends the
	    // char's 16-bit code, so the value read back is the original char.
	    _sourceType = (char) IOUtil.readPackedUnsignedInt(a_in);
	}

	
	if((_changed & CREATED_TIME_CHANGED) != 0){
	    _createdTime = IOUtil.readPackedLong(a_in);
	}

	
	if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
	    _clientQuoteRequestInfo = (String) IOUtil.readObject(a_in);
	}

	
	if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
	    // Generic type arguments are erased at run time, so this cast checks only that the object
	    // is an ImmutableHashMap.
	    _quoteResponseByNode = (ImmutableHashMap<NodePK,QuotePK>) IOUtil.readObject(a_in);
	}

	
	if((_changed & FREEZE_REASON_CHANGED) != 0){
	    _freezeReason = (char) IOUtil.readPackedUnsignedInt(a_in);
	}

	
	if((_changed & FROZEN_TIME_CHANGED) != 0){
	    _frozenTime = IOUtil.readPackedLong(a_in);
	}

    }
    
    
    
    /**
     * Writes the mask as a packed long, then each flagged value in bit order; unflagged fields
     * write nothing. Example: a delta with _changed = 16 writes the packed long 16 followed by the
     * packed settlement time.
     */
    public void writeExternal(ObjectOutput a_out) 
	throws java.io.IOException
    {
	IOUtil.writePackedLong(a_out, _changed);
	
	
	if((_changed & PK_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _pk);
	}

	
	if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _amountCurrency);
	}

	
	if((_changed & COUNTER_CURRENCY_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _counterCurrency);
	}

	
	if((_changed & AMOUNT_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _amount);
	}

	
	if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
	    IOUtil.writePackedLong(a_out, _settlementTime);
	}

	
	if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
	    a_out.writeBoolean(_requestSellQuote);
	}

	
	if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
	    a_out.writeBoolean(_requestBuyQuote);
	}

	
	if((_changed & REQUESTED_DURATION_CHANGED) != 0){
	    IOUtil.writePackedInt(a_out, _requestedDuration);
	}

	
	if((_changed & TARGET_NODES_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _targetNodes);
	}

	
	if((_changed & RECEIVING_NODES_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _receivingNodes);
	}

	
	if((_changed & CONNECTIVITY_STR_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _connectivityStr);
	}

	
	if((_changed & ROUTE_STR_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _routeStr);
	}

	
	if((_changed & SESSION_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _session);
	}

	
	if((_changed & USER_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _user);
	}

	
	if((_changed & NODE_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _node);
	}

	
	if((_changed & SOURCE_TYPE_CHANGED) != 0){
	    // _sourceType & 0xFFFF is the char's unsigned 16-bit code, so readExternal can restore it
	    // with a plain (char) cast.
	    IOUtil.writePackedUnsignedInt(a_out, (_sourceType&0xFFFF));
	}

	
	if((_changed & CREATED_TIME_CHANGED) != 0){
	    IOUtil.writePackedLong(a_out, _createdTime);
	}

	
	if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
	    IOUtil.writeObject(a_out, _clientQuoteRequestInfo);
	}

	
	if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
	    // Here the map goes through IOUtil.writeObject; the packed form uses COMPOUND_PACKER_1
	    // instead.
	    IOUtil.writeObject(a_out, _quoteResponseByNode);
	}

	
	if((_changed & FREEZE_REASON_CHANGED) != 0){
	    IOUtil.writePackedUnsignedInt(a_out, (_freezeReason&0xFFFF));
	}

	
	if((_changed & FROZEN_TIME_CHANGED) != 0){
	    IOUtil.writePackedLong(a_out, _frozenTime);
	}

    }
    
    

    /**
     * Shared packer returned by getPacker. P declares no fields, so one instance serves all
     * callers.
     */
    public static final P PACKER = new P();
    
    

    /**
     * Packable hook that hands out the shared PACKER.
     */
    public Packer getPacker()
    {
	return PACKER;
    }
    
    
    
    /**
     * Adapter from the Packer interface to the static _readPackedImpl and _writePackedImpl.
     * readPacked returns null when the null tag was written.
     */
    public static class P extends AbstractPacker
    {
	public P() {}
	
	
	
	public Object readPacked(PackedDataSource in) 
            throws IOException, ClassNotFoundException
        {
            return QuoteRequestDelta._readPackedImpl(in);
        }
        
        
        
        public void writePacked(PackedDataSink out, Object ob) 
            throws IOException
        {
            // The cast throws ClassCastException for anything that is not a QuoteRequestDelta.
            // null passes the cast and is written as the null tag.
            QuoteRequestDelta._writePackedImpl(out, (QuoteRequestDelta)ob);
        }
    }


    
    /**
     * Packs the quoteResponseByNode map with NodePK.PACKER for keys and QuotePK.PACKER for values.
     * Both packed read and write use this one instance, so the two stay in step.
     */
    private static final Packer COMPOUND_PACKER_1 = new ImmutableHashMapPacker(NodePK.PACKER, false, QuotePK.PACKER, false);
    
    
    
    /**
     * Reads the layout written by _writePackedImpl: an int header, a full 8-byte mask, then each
     * flagged value in bit order, using fixed-width primitives and each property type's packer. A
     * header equal to the null tag returns null. Any header other than that or PACKED_FORM_VERSION
     * throws StreamCorruptedException naming both values.
     */
    static QuoteRequestDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException
    {
	int l_version = in.readInt();

	// tag written in place of the version for a null delta
	if(l_version == 818843725){
	    return null;
	}
	else if(l_version != PACKED_FORM_VERSION){
	    // Rejecting unknown headers stops data packed in another layout from being read field by
	    // field as this one.
	    throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + l_version);
	}

	QuoteRequestDelta l_ret = new QuoteRequestDelta();

	// Unlike readExternal, the mask here is a plain 8-byte long, not a packed one.
	long l_changed = in.readLong();

	l_ret._changed = l_changed;

        
        
        if((l_changed&PK_CHANGED) != 0){
	    l_ret._pk = (QuoteRequestPK)QuoteRequestPK.PACKER.readPacked(in);
	}
                    
        if((l_changed&AMOUNT_CURRENCY_CHANGED) != 0){
            l_ret._amountCurrency = (Currency)Currency.PACKER.readPacked(in);
        }
        
        if((l_changed&COUNTER_CURRENCY_CHANGED) != 0){
            l_ret._counterCurrency = (Currency)Currency.PACKER.readPacked(in);
        }
        
        if((l_changed&AMOUNT_CHANGED) != 0){
            l_ret._amount = (DecimalValue)DecimalValue.PACKER.readPacked(in);
        }
        
        if((l_changed&SETTLEMENT_TIME_CHANGED) != 0){
            // Longs, ints and chars are fixed width in this form. readLong, readInt and readChar
            // must match writeLong, writeInt and writeChar in _writePackedImpl.
            l_ret._settlementTime = in.readLong();
        }
        
        if((l_changed&REQUEST_SELL_QUOTE_CHANGED) != 0){
            l_ret._requestSellQuote = in.readBoolean();
        }
        
        if((l_changed&REQUEST_BUY_QUOTE_CHANGED) != 0){
            l_ret._requestBuyQuote = in.readBoolean();
        }
        
        if((l_changed&REQUESTED_DURATION_CHANGED) != 0){
            l_ret._requestedDuration = in.readInt();
        }
        
        if((l_changed&TARGET_NODES_CHANGED) != 0){
            l_ret._targetNodes = (NodePKSet)NodePKSet.PACKER.readPacked(in);
        }
        
        if((l_changed&RECEIVING_NODES_CHANGED) != 0){
            l_ret._receivingNodes = (NodePKSet)NodePKSet.PACKER.readPacked(in);
        }
        
        if((l_changed&CONNECTIVITY_STR_CHANGED) != 0){
            // The three strings share StringPacker.INSTANCE, so only their position tells them
            // apart.
            l_ret._connectivityStr = (String)StringPacker.INSTANCE.readPacked(in);
        }
        
        if((l_changed&ROUTE_STR_CHANGED) != 0){
            l_ret._routeStr = (String)StringPacker.INSTANCE.readPacked(in);
        }
        
        if((l_changed&SESSION_CHANGED) != 0){
            l_ret._session = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(in);
        }
        
        if((l_changed&USER_CHANGED) != 0){
            l_ret._user = (UserPK)UserPK.PACKER.readPacked(in);
        }
        
        if((l_changed&NODE_CHANGED) != 0){
            l_ret._node = (NodePK)NodePK.PACKER.readPacked(in);
        }
        
        if((l_changed&SOURCE_TYPE_CHANGED) != 0){
            l_ret._sourceType = in.readChar();
        }
        
        if((l_changed&CREATED_TIME_CHANGED) != 0){
            l_ret._createdTime = in.readLong();
        }
        
        if((l_changed&CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
            l_ret._clientQuoteRequestInfo = (String)StringPacker.INSTANCE.readPacked(in);
        }
        
        if((l_changed&QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
            // Decoded by the same COMPOUND_PACKER_1 instance that wrote it.
            l_ret._quoteResponseByNode = (ImmutableHashMap<NodePK,QuotePK>)COMPOUND_PACKER_1.readPacked(in);
        }
        
        if((l_changed&FREEZE_REASON_CHANGED) != 0){
            l_ret._freezeReason = in.readChar();
        }
        
        if((l_changed&FROZEN_TIME_CHANGED) != 0){
            l_ret._frozenTime = in.readLong();
        }
        
        				
	
	return l_ret;
    }
    
    
    
    /**
     * For a null delta, writes the null tag alone. Otherwise it writes PACKED_FORM_VERSION, the
     * mask as a full long, and each flagged value in bit order. Example: _changed = 1 writes the
     * version int, the long 1, and then the PK through QuoteRequestPK.PACKER.
     */
    static void _writePackedImpl(PackedDataSink out, QuoteRequestDelta ob) 
            throws IOException
    {
	if(ob == null){
	    // Only the tag is written, with no mask, so _readPackedImpl returns as soon as it sees the
	    // tag.
	    out.writeInt(818843725);
	    return;
	}
	out.writeInt(PACKED_FORM_VERSION);

	long l_changed = ob._changed;

	// The mask must come before the values, because the reader uses it to decide which values to
	// read.
	out.writeLong(l_changed);
	
        
        
        if((l_changed&PK_CHANGED) != 0){
	    QuoteRequestPK.PACKER.writePacked(out, ob._pk);
	}
                    
        if((l_changed&AMOUNT_CURRENCY_CHANGED) != 0){
            Currency.PACKER.writePacked(out, ob._amountCurrency);
        }
        
        if((l_changed&COUNTER_CURRENCY_CHANGED) != 0){
            Currency.PACKER.writePacked(out, ob._counterCurrency);
        }
        
        if((l_changed&AMOUNT_CHANGED) != 0){
            DecimalValue.PACKER.writePacked(out, ob._amount);
        }
        
        if((l_changed&SETTLEMENT_TIME_CHANGED) != 0){
            out.writeLong(ob._settlementTime);
        }
        
        if((l_changed&REQUEST_SELL_QUOTE_CHANGED) != 0){
            out.writeBoolean(ob._requestSellQuote);
        }
        
        if((l_changed&REQUEST_BUY_QUOTE_CHANGED) != 0){
            out.writeBoolean(ob._requestBuyQuote);
        }
        
        if((l_changed&REQUESTED_DURATION_CHANGED) != 0){
            out.writeInt(ob._requestedDuration);
        }
        
        if((l_changed&TARGET_NODES_CHANGED) != 0){
            NodePKSet.PACKER.writePacked(out, ob._targetNodes);
        }
        
        if((l_changed&RECEIVING_NODES_CHANGED) != 0){
            NodePKSet.PACKER.writePacked(out, ob._receivingNodes);
        }
        
        if((l_changed&CONNECTIVITY_STR_CHANGED) != 0){
            StringPacker.INSTANCE.writePacked(out, ob._connectivityStr);
        }
        
        if((l_changed&ROUTE_STR_CHANGED) != 0){
            StringPacker.INSTANCE.writePacked(out, ob._routeStr);
        }
        
        if((l_changed&SESSION_CHANGED) != 0){
            SessionRecordPK.PACKER.writePacked(out, ob._session);
        }
        
        if((l_changed&USER_CHANGED) != 0){
            UserPK.PACKER.writePacked(out, ob._user);
        }
        
        if((l_changed&NODE_CHANGED) != 0){
            NodePK.PACKER.writePacked(out, ob._node);
        }
        
        if((l_changed&SOURCE_TYPE_CHANGED) != 0){
            // writeChar emits two bytes, matching readChar in _readPackedImpl.
            out.writeChar(ob._sourceType);
        }
        
        if((l_changed&CREATED_TIME_CHANGED) != 0){
            out.writeLong(ob._createdTime);
        }
        
        if((l_changed&CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
            StringPacker.INSTANCE.writePacked(out, ob._clientQuoteRequestInfo);
        }
        
        if((l_changed&QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
            COMPOUND_PACKER_1.writePacked(out, ob._quoteResponseByNode);
        }
        
        if((l_changed&FREEZE_REASON_CHANGED) != 0){
            out.writeChar(ob._freezeReason);
        }
        
        if((l_changed&FROZEN_TIME_CHANGED) != 0){
            out.writeLong(ob._frozenTime);
        }
        
        				
    }

    

    /**
     * Two deltas are equal when they have the same mask and, for each flagged property, equal new
     * values; values behind clear bits are not compared. Objects match when they are the same
     * reference or equal by equals, and two nulls match; primitives match by ==. Any object that
     * is not a QuoteRequestDelta, null included, is unequal.
     */
    public boolean equals(Object a_other)
    {
	if(!(a_other instanceof QuoteRequestDelta)){
	    return false;
	}
	QuoteRequestDelta l_compareTo = (QuoteRequestDelta)a_other;


        // Different masks are never equal, even when the shared properties agree. This test also
        // means every getter on l_compareTo below has its bit set.
        if(getChanged() != l_compareTo.getChanged()){
	    return false;
	}

	Object l_o;

        
        
        		    
        if((_changed & PK_CHANGED) != 0){                               
            // The getter on l_compareTo may be called up to three times. It only returns the
            // stored field, so each call yields the same value.
            if(!(((l_o = this.getNewPK()) == l_compareTo.getNewPK()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewPK() != null) 
                          && l_o.equals(l_compareTo.getNewPK())))){
                return false;
            }
        }

        
        		    
        if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){                               
            if(!(((l_o = this.getNewAmountCurrency()) == l_compareTo.getNewAmountCurrency()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewAmountCurrency() != null) 
                          && l_o.equals(l_compareTo.getNewAmountCurrency())))){
                return false;
            }
        }

        
        		    
        if((_changed & COUNTER_CURRENCY_CHANGED) != 0){                               
            if(!(((l_o = this.getNewCounterCurrency()) == l_compareTo.getNewCounterCurrency()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewCounterCurrency() != null) 
                          && l_o.equals(l_compareTo.getNewCounterCurrency())))){
                return false;
            }
        }

        
        		    
        if((_changed & AMOUNT_CHANGED) != 0){                               
            if(!(((l_o = this.getNewAmount()) == l_compareTo.getNewAmount()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewAmount() != null) 
                          && l_o.equals(l_compareTo.getNewAmount())))){
                return false;
            }
        }

        
        if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
            // Longs compare with ==; there is no null case.
            if(!(this.getNewSettlementTime() == l_compareTo.getNewSettlementTime())){
                return false;
            }
        }
	
        if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
            if(!(this.getNewRequestSellQuote() == l_compareTo.getNewRequestSellQuote())){
                return false;
            }
        }
	
        if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
            if(!(this.getNewRequestBuyQuote() == l_compareTo.getNewRequestBuyQuote())){
                return false;
            }
        }
	
        if((_changed & REQUESTED_DURATION_CHANGED) != 0){
            if(!(this.getNewRequestedDuration() == l_compareTo.getNewRequestedDuration())){
                return false;
            }
        }
	
        		    
        if((_changed & TARGET_NODES_CHANGED) != 0){                               
            if(!(((l_o = this.getNewTargetNodes()) == l_compareTo.getNewTargetNodes()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewTargetNodes() != null) 
                          && l_o.equals(l_compareTo.getNewTargetNodes())))){
                return false;
            }
        }

        
        		    
        if((_changed & RECEIVING_NODES_CHANGED) != 0){                               
            if(!(((l_o = this.getNewReceivingNodes()) == l_compareTo.getNewReceivingNodes()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewReceivingNodes() != null) 
                          && l_o.equals(l_compareTo.getNewReceivingNodes())))){
                return false;
            }
        }

        
        		    
        if((_changed & CONNECTIVITY_STR_CHANGED) != 0){                               
            if(!(((l_o = this.getNewConnectivityStr()) == l_compareTo.getNewConnectivityStr()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewConnectivityStr() != null) 
                          && l_o.equals(l_compareTo.getNewConnectivityStr())))){
                return false;
            }
        }

        
        		    
        if((_changed & ROUTE_STR_CHANGED) != 0){                               
            if(!(((l_o = this.getNewRouteStr()) == l_compareTo.getNewRouteStr()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewRouteStr() != null) 
                          && l_o.equals(l_compareTo.getNewRouteStr())))){
                return false;
            }
        }

        
        		    
        if((_changed & SESSION_CHANGED) != 0){                               
            if(!(((l_o = this.getNewSession()) == l_compareTo.getNewSession()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewSession() != null) 
                          && l_o.equals(l_compareTo.getNewSession())))){
                return false;
            }
        }

        
        		    
        if((_changed & USER_CHANGED) != 0){                               
            if(!(((l_o = this.getNewUser()) == l_compareTo.getNewUser()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewUser() != null) 
                          && l_o.equals(l_compareTo.getNewUser())))){
                return false;
            }
        }

        
        		    
        if((_changed & NODE_CHANGED) != 0){                               
            if(!(((l_o = this.getNewNode()) == l_compareTo.getNewNode()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewNode() != null) 
                          && l_o.equals(l_compareTo.getNewNode())))){
                return false;
            }
        }

        
        if((_changed & SOURCE_TYPE_CHANGED) != 0){
            if(!(this.getNewSourceType() == l_compareTo.getNewSourceType())){
                return false;
            }
        }
	
        if((_changed & CREATED_TIME_CHANGED) != 0){
            if(!(this.getNewCreatedTime() == l_compareTo.getNewCreatedTime())){
                return false;
            }
        }
	
        		    
        if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){                               
            if(!(((l_o = this.getNewClientQuoteRequestInfo()) == l_compareTo.getNewClientQuoteRequestInfo()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewClientQuoteRequestInfo() != null) 
                          && l_o.equals(l_compareTo.getNewClientQuoteRequestInfo())))){
                return false;
            }
        }

        
        		    
        if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){                               
            if(!(((l_o = this.getNewQuoteResponseByNode()) == l_compareTo.getNewQuoteResponseByNode()) 
                      || ((l_o != null) 
                          && (l_compareTo.getNewQuoteResponseByNode() != null) 
                          && l_o.equals(l_compareTo.getNewQuoteResponseByNode())))){
                return false;
            }
        }

        
        if((_changed & FREEZE_REASON_CHANGED) != 0){
            if(!(this.getNewFreezeReason() == l_compareTo.getNewFreezeReason())){
                return false;
            }
        }
	
        if((_changed & FROZEN_TIME_CHANGED) != 0){
            if(!(this.getNewFrozenTime() == l_compareTo.getNewFrozenTime())){
                return false;
            }
        }
	
        					
	 		
	return true;
    }




    /**
     * Computed once and cached in _hash. It starts from the mask; for each flagged property it
     * multiplies the running value by 137 as a long, folds the product's high 32 bits into its low
     * 32 bits with XOR, and XORs in that property's hash. Only the mask and flagged values feed
     * in, matching what equals compares. Example: _changed = 16 with settlement time 5 starts at
     * 16; 16 * 137 = 2192 with a zero high half; 2192 ^ 5 = 2197.
     */
    public int hashCode()
    {
	if(_hash == 0){
	    int l_this = 0;
	    long l_prod;
            
            // Folds the mask's two halves. * binds tighter than ^, so 0x1D multiplies only the
            // high half. For masks built from these constants the high half is 0, so the start
            // value is just (int)_changed.
            l_this ^= ((int)_changed) ^ ((int)(_changed>>>32)) * 0x1D;	
            
            if((_changed & PK_CHANGED) != 0){
                // Multiplying by 137L produces a long, so overflow of the int product lands in the
                // high half and is folded back rather than lost.
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	// A null value contributes 0, but a property changed to null still alters the hash
        	// through the multiply step above.
        	l_this ^= ((getNewPK() == null) ? 0 : getNewPK().hashCode());
            }
     
     
            if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewAmountCurrency() == null) ? 0 : getNewAmountCurrency().hashCode());
            }
     
     
            if((_changed & COUNTER_CURRENCY_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewCounterCurrency() == null) ? 0 : getNewCounterCurrency().hashCode());
            }
     
     
            if((_changed & AMOUNT_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewAmount() == null) ? 0 : getNewAmount().hashCode());
            }
     
     
            if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                long l_val = getNewSettlementTime();
        	// A long contributes its two 32-bit halves XORed together, the same mixing
        	// Long.hashCode uses.
        	l_this ^= (int)(l_val ^ (l_val >>> 32));
            }
     
     
            if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                // A boolean contributes 1 or 0.
                l_this ^= (getNewRequestSellQuote() ? 1 : 0);
            }
     
     
            if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                l_this ^= (getNewRequestBuyQuote() ? 1 : 0);
            }
     
     
            if((_changed & REQUESTED_DURATION_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                l_this ^= getNewRequestedDuration();
            }
     
     
            if((_changed & TARGET_NODES_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewTargetNodes() == null) ? 0 : getNewTargetNodes().hashCode());
            }
     
     
            if((_changed & RECEIVING_NODES_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewReceivingNodes() == null) ? 0 : getNewReceivingNodes().hashCode());
            }
     
     
            if((_changed & CONNECTIVITY_STR_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewConnectivityStr() == null) ? 0 : getNewConnectivityStr().hashCode());
            }
     
     
            if((_changed & ROUTE_STR_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewRouteStr() == null) ? 0 : getNewRouteStr().hashCode());
            }
     
     
            if((_changed & SESSION_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewSession() == null) ? 0 : getNewSession().hashCode());
            }
     
     
            if((_changed & USER_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewUser() == null) ? 0 : getNewUser().hashCode());
            }
     
     
            if((_changed & NODE_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewNode() == null) ? 0 : getNewNode().hashCode());
            }
     
     
            if((_changed & SOURCE_TYPE_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	// A char contributes its code unit, widened to int.
        	l_this ^= getNewSourceType();
            }
     
     
            if((_changed & CREATED_TIME_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                long l_val = getNewCreatedTime();
        	l_this ^= (int)(l_val ^ (l_val >>> 32));
            }
     
     
            if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewClientQuoteRequestInfo() == null) ? 0 : getNewClientQuoteRequestInfo().hashCode());
            }
     
     
            if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= ((getNewQuoteResponseByNode() == null) ? 0 : getNewQuoteResponseByNode().hashCode());
            }
     
     
            if((_changed & FREEZE_REASON_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));	
        	l_this ^= getNewFreezeReason();
            }
     
     
            if((_changed & FROZEN_TIME_CHANGED) != 0){
                l_prod = l_this * 137L;
                l_this = ((int)l_prod) ^ ((int)(l_prod>>>32));   
                long l_val = getNewFrozenTime();
        	l_this ^= (int)(l_val ^ (l_val >>> 32));
            }
     
     
                                
                

	    // 0 is reserved in _hash for "not computed", so a computed 0 is replaced by 60. Without
	    // this, a delta that hashes to 0 would be recomputed on every call.
	    if(l_this == 0){
		l_this = 60;
	    }	
	    
	    // The cache is not synchronised. Concurrent first calls may each compute the value, but
	    // they all store the same result.
	    _hash = l_this;
	}

	return _hash;
    }



    /**
     * Returns the XML fragment that XMLUtil.getXMLFragment produces for this delta, not the
     * appendFieldValues text.
     */
    public String toString()
    {
	return XMLUtil.getXMLFragment(this);
    }
    
    
    
    public String defaultElementName()
    {
        return null;
    }  
    
    
    
    /**
     * Appends one child element to elem for each flagged property, in bit order, built by
     * encoder.encodeBeanProperty with QuoteRequest.class and the property's bean name. Unflagged
     * properties get no child. decodeFromElement flags a property only when it finds that child,
     * so the set of children is what carries the mask.
     */
    public void encodeToElement(DOMEncoder encoder, Element elem)
    {
        Node child;
        
        
        
        
        if((_changed & PK_CHANGED) != 0){
            // Property names here must match the names decodeFromElement looks up. Otherwise that
            // property comes back unflagged.
            child = encoder.encodeBeanProperty(QuoteRequest.class, "PK", _pk);
            elem.appendChild(child);
        }
        
        if((_changed & AMOUNT_CURRENCY_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "amountCurrency", _amountCurrency);
            elem.appendChild(child);
        }
        
        if((_changed & COUNTER_CURRENCY_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "counterCurrency", _counterCurrency);
            elem.appendChild(child);
        }
        
        if((_changed & AMOUNT_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "amount", _amount);
            elem.appendChild(child);
        }
        
        if((_changed & SETTLEMENT_TIME_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "settlementTime", _settlementTime);
            elem.appendChild(child);
        }
        
        if((_changed & REQUEST_SELL_QUOTE_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "requestSellQuote", _requestSellQuote);
            elem.appendChild(child);
        }
        
        if((_changed & REQUEST_BUY_QUOTE_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "requestBuyQuote", _requestBuyQuote);
            elem.appendChild(child);
        }
        
        if((_changed & REQUESTED_DURATION_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "requestedDuration", _requestedDuration);
            elem.appendChild(child);
        }
        
        if((_changed & TARGET_NODES_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "targetNodes", _targetNodes);
            elem.appendChild(child);
        }
        
        if((_changed & RECEIVING_NODES_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "receivingNodes", _receivingNodes);
            elem.appendChild(child);
        }
        
        if((_changed & CONNECTIVITY_STR_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "connectivityStr", _connectivityStr);
            elem.appendChild(child);
        }
        
        if((_changed & ROUTE_STR_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "routeStr", _routeStr);
            elem.appendChild(child);
        }
        
        if((_changed & SESSION_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "session", _session);
            elem.appendChild(child);
        }
        
        if((_changed & USER_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "user", _user);
            elem.appendChild(child);
        }
        
        if((_changed & NODE_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "node", _node);
            elem.appendChild(child);
        }
        
        if((_changed & SOURCE_TYPE_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "sourceType", _sourceType);
            elem.appendChild(child);
        }
        
        if((_changed & CREATED_TIME_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "createdTime", _createdTime);
            elem.appendChild(child);
        }
        
        if((_changed & CLIENT_QUOTE_REQUEST_INFO_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "clientQuoteRequestInfo", _clientQuoteRequestInfo);
            elem.appendChild(child);
        }
        
        if((_changed & QUOTE_RESPONSE_BY_NODE_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "quoteResponseByNode", _quoteResponseByNode);
            elem.appendChild(child);
        }
        
        if((_changed & FREEZE_REASON_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "freezeReason", _freezeReason);
            elem.appendChild(child);
        }
        
        if((_changed & FROZEN_TIME_CHANGED) != 0){
            child = encoder.encodeBeanProperty(QuoteRequest.class, "frozenTime", _frozenTime);
            elem.appendChild(child);
        }
        
        	
    }



    /**
     * Builds a delta from the children of an element written by encodeToElement. Each property
     * that peek finds under its name is decoded to its declared type and flagged; properties not
     * found stay unflagged. Primitive properties are requested with the wrapper's TYPE class and
     * unboxed.
     */
    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList children)
    {               
        QuoteRequestDelta ret = new QuoteRequestDelta();

        
        
        if(children.peek("PK") != null){          
	    // The child that remove returns is what decoder.decode turns into the value. The bit is
	    // set only after decoding returns.
	    ret._pk = (QuoteRequestPK)decoder.decode(children.remove("PK"), QuoteRequestPK.class);
            ret._changed |= PK_CHANGED;
        }
        if(children.peek("amountCurrency") != null){          
	    ret._amountCurrency = (Currency)decoder.decode(children.remove("amountCurrency"), Currency.class);
            ret._changed |= AMOUNT_CURRENCY_CHANGED;
        }
        if(children.peek("counterCurrency") != null){          
	    ret._counterCurrency = (Currency)decoder.decode(children.remove("counterCurrency"), Currency.class);
            ret._changed |= COUNTER_CURRENCY_CHANGED;
        }
        if(children.peek("amount") != null){          
	    ret._amount = (DecimalValue)decoder.decode(children.remove("amount"), DecimalValue.class);
            ret._changed |= AMOUNT_CHANGED;
        }
        if(children.peek("settlementTime") != null){          
	    // Long.TYPE asks the decoder for a primitive long. The result arrives boxed as a Long and
	    // is unboxed here.
	    ret._settlementTime = ((Long)decoder.decode(children.remove("settlementTime"), Long.TYPE)).longValue();
            ret._changed |= SETTLEMENT_TIME_CHANGED;
        }
        if(children.peek("requestSellQuote") != null){          
	    ret._requestSellQuote = ((Boolean)decoder.decode(children.remove("requestSellQuote"), Boolean.TYPE)).booleanValue();
            ret._changed |= REQUEST_SELL_QUOTE_CHANGED;
        }
        if(children.peek("requestBuyQuote") != null){          
	    ret._requestBuyQuote = ((Boolean)decoder.decode(children.remove("requestBuyQuote"), Boolean.TYPE)).booleanValue();
            ret._changed |= REQUEST_BUY_QUOTE_CHANGED;
        }
        if(children.peek("requestedDuration") != null){          
	    ret._requestedDuration = ((Integer)decoder.decode(children.remove("requestedDuration"), Integer.TYPE)).intValue();
            ret._changed |= REQUESTED_DURATION_CHANGED;
        }
        if(children.peek("targetNodes") != null){          
	    ret._targetNodes = (NodePKSet)decoder.decode(children.remove("targetNodes"), NodePKSet.class);
            ret._changed |= TARGET_NODES_CHANGED;
        }
        if(children.peek("receivingNodes") != null){          
	    ret._receivingNodes = (NodePKSet)decoder.decode(children.remove("receivingNodes"), NodePKSet.class);
            ret._changed |= RECEIVING_NODES_CHANGED;
        }
        if(children.peek("connectivityStr") != null){          
	    ret._connectivityStr = (String)decoder.decode(children.remove("connectivityStr"), String.class);
            ret._changed |= CONNECTIVITY_STR_CHANGED;
        }
        if(children.peek("routeStr") != null){          
	    ret._routeStr = (String)decoder.decode(children.remove("routeStr"), String.class);
            ret._changed |= ROUTE_STR_CHANGED;
        }
        if(children.peek("session") != null){          
	    ret._session = (SessionRecordPK)decoder.decode(children.remove("session"), SessionRecordPK.class);
            ret._changed |= SESSION_CHANGED;
        }
        if(children.peek("user") != null){          
	    ret._user = (UserPK)decoder.decode(children.remove("user"), UserPK.class);
            ret._changed |= USER_CHANGED;
        }
        if(children.peek("node") != null){          
	    ret._node = (NodePK)decoder.decode(children.remove("node"), NodePK.class);
            ret._changed |= NODE_CHANGED;
        }
        if(children.peek("sourceType") != null){          
	    ret._sourceType = ((Character)decoder.decode(children.remove("sourceType"), Character.TYPE)).charValue();
            ret._changed |= SOURCE_TYPE_CHANGED;
        }
        if(children.peek("createdTime") != null){          
	    ret._createdTime = ((Long)decoder.decode(children.remove("createdTime"), Long.TYPE)).longValue();
            ret._changed |= CREATED_TIME_CHANGED;
        }
        if(children.peek("clientQuoteRequestInfo") != null){          
	    ret._clientQuoteRequestInfo = (String)decoder.decode(children.remove("clientQuoteRequestInfo"), String.class);
            ret._changed |= CLIENT_QUOTE_REQUEST_INFO_CHANGED;
        }
        if(children.peek("quoteResponseByNode") != null){          
	    // Decoded against the raw ImmutableHashMap class; the key and value types are not checked
	    // here.
	    ret._quoteResponseByNode = (ImmutableHashMap<NodePK,QuotePK>)decoder.decode(children.remove("quoteResponseByNode"), ImmutableHashMap.class);
            ret._changed |= QUOTE_RESPONSE_BY_NODE_CHANGED;
        }
        if(children.peek("freezeReason") != null){          
	    ret._freezeReason = ((Character)decoder.decode(children.remove("freezeReason"), Character.TYPE)).charValue();
            ret._changed |= FREEZE_REASON_CHANGED;
        }
        if(children.peek("frozenTime") != null){          
	    ret._frozenTime = ((Long)decoder.decode(children.remove("frozenTime"), Long.TYPE)).longValue();
            ret._changed |= FROZEN_TIME_CHANGED;
        }
        				



	
	// The properties flagged here are exactly those whose child was found.
	return ret;
    }

}
