package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.ctrpty.Counterparty;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePK;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.room.Room;
import com.tallero.room.RoomPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.locks.PrimaryKeyList;
import com.sydatro.util.AsymmetricComparator;
import com.sydatro.util.Currency;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract superclass for all TradeModelEvent implementation classes that declares
 * properties common to all events and implements methods thereon.
 *
 */
public abstract class AbstractTradeModelEvent
    implements DOMCustomRecreatable, TradeModelEvent
{
	// These comparators do not obey the standard contract of equals/compareTo.
	// For STATIC comparisons ONLY.

	static final Comparator<PrimaryKey> KEY_CMP =
		new Comparator<PrimaryKey>()
		{
			@SuppressWarnings("all")
			public int compare(PrimaryKey key0, PrimaryKey key1)
			{
				// Nulls sort after every key, and the same reference compares equal first, so
				// compareTo is never called with null.
				if (key0 == key1) return 0;
				if (key0 == null || key1 == null)
					return key0 == null ? 1 : -1;
				return key0.compareTo(key1);
			}
		};

	static final Comparator<BusinessObject> BO_KEY_CMP =
		new Comparator<BusinessObject>()
		{
			@SuppressWarnings("all")
			public int compare(BusinessObject bo0, BusinessObject bo1)
			{
				// A null object is compared as a null key, so it also sorts last.
				return KEY_CMP.compare(
					bo0 == null ? null : bo0.getPrimaryKey(),
					bo1 == null ? null : bo1.getPrimaryKey());
			}
		};

	static final AsymmetricComparator<BusinessObject, PrimaryKey> BO_TO_KEY_CMP =
		new AsymmetricComparator<BusinessObject, PrimaryKey>()
		{
			@SuppressWarnings("all")
			public int compare(BusinessObject bo, PrimaryKey key)
			{
				// Compares an object with a bare key, so sorted value arrays can be searched by
				// key without building a lookup object.
				return KEY_CMP.compare( (bo == null ? null : bo.getPrimaryKey()), key);
			}
		};

	/**
	 * Returns the objects sorted by primary key with trailing nulls removed. Every binarySearch on
	 * the result depends on this order. Duplicate keys are kept, and an empty collection gives an
	 * empty array.
	 */
	static BusinessObject[] buildValueArray(Collection<BusinessObject> objects)
	{
		BusinessObject[] arr = objects.toArray(new BusinessObject[objects.size()]);
		Arrays.sort(arr, BO_KEY_CMP);

		// trim null values at the end (they sort last)
		int i = arr.length;
		while (i > 0 && arr[i - 1] == null) --i;

		if (i != arr.length)
		{
			BusinessObject[] arr2 = new BusinessObject[i];
			System.arraycopy(arr, 0, arr2, 0, i);
			arr = arr2;
		}

		return arr;
	}

	/**
	 * Same as buildValueArray for bare keys. The result serves as the sorted missingKeys array
	 * searched by getAssociatedValue.
	 */
	static PrimaryKey[] buildKeyArray(Collection<PrimaryKey> keys)
	{
		PrimaryKey[] arr = keys.toArray(new PrimaryKey[keys.size()]);
		Arrays.sort(arr, KEY_CMP);

		// trim null values at the end (they sort last)
		int i = arr.length;
		while (i > 0 && arr[i - 1] == null) --i;

		if (i != arr.length)
		{
			PrimaryKey[] arr2 = new PrimaryKey[i];
			System.arraycopy(arr, 0, arr2, 0, i);
			arr = arr2;
		}

		return arr;
	}

	/**
	 * Values must already be sorted by key. Throws when the root key is absent, which always
	 * happens for an empty array.
	 */
	static short getRootIndex(PrimaryKey rootKey, BusinessObject[] values)
	{
		int i = AsymmetricComparator.Util.binarySearch(values, rootKey, BO_TO_KEY_CMP);
		if (i < 0) throw new IllegalArgumentException("rootKey " + rootKey + " not found in values");
		return (short) i;
	}

	void init(TradeModel tradeModel, NodePK perspectiveNode, short txnPart, short rootIndex, BusinessObject[] values, PrimaryKey[] missingKeys)
	{
		// txnPart must fit the low 6 bits of the sequence number: 0 to 63.
		if (txnPart < 0 || txnPart > MAX_TXN_PART) throw new IllegalArgumentException("invalid txnPart: " + txnPart);
		if (rootIndex < 0 || rootIndex >= values.length) throw new IllegalArgumentException("invalid rootIndex: " + rootIndex + " (" + values.length + " values)");

		_tradeModel = tradeModel;
		_perspectiveNode = perspectiveNode;
		_txnPart = txnPart;
		_rootIndex = rootIndex;
		_values = values;
		_missingKeys = missingKeys;

		// The transaction time is read from the root value, so this check must come after the
		// fields are set. The largest accepted time is 2^43 - 1, which fits 26 bits after the
		// 17-bit shift.
		long transactionTime = getTransactionTime();
		if (transactionTime < 0  ||  transactionTime > MAX_TRANSACTION_TIME)
			throw new IllegalArgumentException("invalid transaction time: " + transactionTime);
	}

	void reinit(short rootIndex, BusinessObject[] values, PrimaryKey[] missingKeys)
	{
		// The root key must not change, because compareTo and the sequence number are built from
		// it. The root index may move when values are re-sorted.
		PrimaryKey oldKey = _values[_rootIndex].getPrimaryKey();
		PrimaryKey newKey = values[rootIndex].getPrimaryKey();
		if (!oldKey.equals(newKey)) throw new IllegalArgumentException("reinit cannot change root key");

		_rootIndex = rootIndex;
		_values = values;
		_missingKeys = missingKeys;
	}

	/**
	 * Swaps in an object with the same key. Returns null when the key is absent or the stored
	 * object is the same or equal, otherwise the replaced object. The array is changed in place,
	 * so any event sharing it sees the change.
	 */
	BusinessObject replaceValue(BusinessObject value)
	{
		int i = Arrays.binarySearch(_values, value, BO_KEY_CMP);
		if (i < 0) return null;

		BusinessObject oldValue = _values[i];
		if (oldValue == value) return null;
		if (oldValue.equals(value)) return null;

		_values[i] = value;
		return oldValue;
	}

	BusinessObject[] getAssociatedValues()
	{
		// Returns the internal array itself, so changes to it affect this event.
		return _values;
	}

	public TradeModelEvent newFilteredInstance(TradeModel newTransformedModel)
	{
		// The new event shares the values and missingKeys arrays with this one, so replaceValue on
		// either is seen by both.
		return newInstance(
			getClass(),
			newTransformedModel,
			getPerspectiveNode(),
			_txnPart, _rootIndex,
			_values, _missingKeys);
	}

	private static AbstractTradeModelEvent newInstance(Class tradeModelEventClass, TradeModel tradeModel, NodePK perspectiveNode, short txnPart, short rootIndex, BusinessObject[] values, PrimaryKey[] missingKeys)
	{
		AbstractTradeModelEvent event;
		try
		{
			// The concrete class needs an accessible no-argument constructor; failures become
			// unchecked exceptions.
			event = (AbstractTradeModelEvent) tradeModelEventClass.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("unexpected", e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("unexpected", e);
		}

		event.init(tradeModel, perspectiveNode, txnPart, rootIndex, values, missingKeys);
		return event;
	}

	public TradeModel getTradeModel()
	{
		return _tradeModel;
	}

	public long getSequenceNumber()
	{
		return getSequenceNumber(
			getRootValue().getPrimaryKey().getLockOrderMinor(),
			getTransactionTime(),
			_txnPart);
	}

	/**
	 * High 32 bits hold the root key's lock order minor. Low 32 bits hold the transaction time
	 * shifted right by 17, so times within one 131,072-unit step share a value, above 6 bits of
	 * txnPart. Example: time 1,000,000 gives 7, shifted left 6 is 448, and txnPart 3 gives 451.
	 * The int low half is masked to 32 bits so its sign extension cannot overwrite the high half.
	 */
	public static long getSequenceNumber(int rootKeyLockOrderMinor, long transactionTime, short txnPart)
	{
		// m    = 32   bit root pk lock order minor
		// t    = 26   bit transaction timestamp
		// n    =  6   bit txnPart number
		return ((long) rootKeyLockOrderMinor << 32) | (((int) (transactionTime >> TRANSACTION_TIME_SHIFT) << TXN_PART_BITS) | txnPart) & 0xffffffffL;
	}

	public static int getSequenceNumberRootMinor(long sequenceNumber)
	{
		return (int) (sequenceNumber >>> 32);
	}

	/**
	 * Restores the time rounded down to a multiple of 2^17: bits 6 to 31 shifted left 11 put
	 * timestamp bit 0 back at bit 17. Example: low half 451 gives 448, then 917,504.
	 */
	public static long getSequenceNumberTimestamp(long sequenceNumber)
	{
		return ((sequenceNumber & 0xffffffc0L) << (TXN_PART_BITS + 5));
	}

	public static short getSequenceNumberTxnPart(long sequenceNumber)
	{
		return (short) (((int)sequenceNumber) & 0x3f);
	}

	/**
	 * Only Deal, BalanceAdjustment and PostTradeInstruction roots are handled; any other root type
	 * fails the final cast.
	 */
	public long getTransactionTime()
	{
		BusinessObject rootValue = getRootValue();

		if (rootValue instanceof Deal)
			return ((Deal) rootValue).getTradeTime();

		if (rootValue instanceof BalanceAdjustment)
			return ((BalanceAdjustment) rootValue).getEntryTime();

		return ((PostTradeInstruction) rootValue).getCreatedTime();
	}

	public NodePK getPerspectiveNode()
	{
		return _perspectiveNode;
	}

	@SuppressWarnings("unchecked")
	public Class getEventType()
	{
		// Finds the interface X that this class implements under the name XImpl in the same
		// package, else TradeModelEvent.
		Class thisClass = getClass();

		Class[] ifaces = thisClass.getInterfaces();
		for (Class iface : ifaces)
			if (thisClass.getName().equals(iface.getName() + "Impl"))
				return iface;

		return TradeModelEvent.class;
	}

	public BusinessObject getRootValue()
	{
		return _values[_rootIndex];
	}

	/**
	 * Three outcomes: the value if present, null if the key is recorded as missing, and an
	 * exception if the key has no association with this event.
	 */
	public BusinessObject getAssociatedValue(PrimaryKey key)
	{
		if (key == null) return null;

		int i = AsymmetricComparator.Util.binarySearch(_values, key, BO_TO_KEY_CMP);
		if (i >= 0) return _values[i];

		if (Arrays.binarySearch(_missingKeys, key, KEY_CMP) >= 0) return null;

		throw new IllegalArgumentException(key + ": is not associated with " + getClass().getName() + "[" + getRootValue().getPrimaryKey() + "]");
	}

    /**
     * <p>Were we affected by this PrimaryKey?  This can be used to
     * determine, for example, whether a particular {@link CurrencyPair}
     * had changed as a result of the current TradeModelEvent.
     *
     * @return true if the indicated key is associated with the event
     */
    public boolean isAssociated(PrimaryKey key)
    {
        // Keys recorded as missing give false here, although getAssociatedValue returns null for
        // them without throwing.
        if (key == null) return false;
        return AsymmetricComparator.Util.binarySearch(_values, key, BO_TO_KEY_CMP) >= 0;
    }

	public BalanceAdjustment get(BalanceAdjustmentPK key)
	{
		return (BalanceAdjustment) getAssociatedValue(key);
	}

	public CurrencyPair get(CurrencyPairPK key)
	{
		return (CurrencyPair) getAssociatedValue(key);
	}

	public Deal get(DealPK key)
	{
		return (Deal) getAssociatedValue(key);
	}

	public Edge get(EdgePK key)
	{
		return (Edge) getAssociatedValue(key);
	}

	public Flow get(FlowPK key)
	{
		return (Flow) getAssociatedValue(key);
	}

	public Node get(NodePK key)
	{
		return (Node) getAssociatedValue(key);
	}

	public Order get(OrderPK key)
	{
		return (Order) getAssociatedValue(key);
	}

	public PostTradeInstruction get(PostTradeInstructionPK key)
	{
		return (PostTradeInstruction) getAssociatedValue(key);
	}

	public Quote get(QuotePK key)
	{
		return (Quote) getAssociatedValue(key);
	}

	public QuoteRequest get(QuoteRequestPK key)
	{
		return (QuoteRequest) getAssociatedValue(key);
	}

	public Room get(RoomPK key)
	{
		return (Room) getAssociatedValue(key);
	}

	public User get(UserPK key)
	{
		return (User) getAssociatedValue(key);
	}

	public Counterparty get(CounterpartyPK key)
	{
		return (Counterparty) getAssociatedValue(key);
	}

	/**
	 * Get the {@link Counterparty} as seen by the current node of the
	 * specified {@link EdgePK}.
	 *
	 * @param edgeKey key of an {@link Edge}, which must be associated
	 *    with the event.
	 * @return the client/host {@link Counterparty} as seen by the
	 *    current node.
	 */
	protected Counterparty getCounterpartyOf(EdgePK edgeKey)
	{
		Edge edge = get(edgeKey);
		// Returns null when the perspective node is neither end of the edge.
		if (getPerspectiveNode().equals(edge.getHostNode()))
			return get(edge.getHostCounterparty());
		if (getPerspectiveNode().equals(edge.getClientNode()))
			return get(edge.getClientCounterparty());
		return null;
	}

	/**
	 * Get the start and end index describing that portion of the path which
	 * is seen by the current node.
	 *
	 * @param clientNodes Client node for each edge in the chain
	 * @param hostNodes Host node for each edge in the chain
	 * @param clientPerspectiveMask A bitmask indicating whether the client node
	 *          (as opposed to the host node) of the nth edge in the chain
	 *          is considered to be a normal perspective.
	 * @return long packing the first index of the relevant nodes/edges
	 *          in the high 32 bits and the last index (exclusive)
	 *          in the low 32 bits.  For example, if the return value
	 *          is (0x0000000300000005), the the relevant edges are with
	 *          edge indexes [3, 4] and the relevant nodes ARE node indexes
	 *          [3, 4, 5].  Note that end index is the first value not included.
	 *          To extract these values in the above example:
	 *          <pre>
	 *         int iFirst = (int) ((rangePacket >>> 32) & 0xffffffff);
	 *         int iLast = (int) (rangePacket & 0xffffffff);
	 *          </pre>
	 */
	protected long getRelevantEdgeRange(NodePKList clientNodes, NodePKList hostNodes, int clientPerspectiveMask)
	{
		int edgeCount = clientNodes.size();
		// No edges gives first and end both 0, an empty range.
		if (edgeCount == 0) return 0L;

		int iEnd = -1;

		NodePK myNode = getPerspectiveNode();
		// Scans from the last edge, so the latest edge touching the perspective node wins. The
		// edge's mask bit decides whether the range ends before or after that edge. The mask has
		// one bit per edge, for edges 0 to 31.
		for (int i = edgeCount - 1; i >= 0; --i)
		{
			boolean isClientPerspective = ((clientPerspectiveMask >> i) & 1) == 1;

			if (clientNodes.get(i).equals(myNode))
				iEnd = isClientPerspective ? i + 1 : i;
			else if (hostNodes.get(i).equals(myNode))
				iEnd = isClientPerspective ? i : i + 1;
			else continue;

			break;
		}

		// Thrown when the perspective node is on no edge.
		if (iEnd < 0) throw new IllegalArgumentException();
		// The range covers the edge before iEnd and the edge at iEnd, clamped to the list. Example
		// with 5 edges: client of edge 3 with its bit clear gives iEnd 3 and range 2 to 4; with
		// the bit set, iEnd 4 and range 3 to 5. iEnd 5 gives 4 to 5, iEnd 0 gives 0 to 1.
		int iFirstEdge = (iEnd == 0 ? 0 : (iEnd - 1));
		return ((long) iFirstEdge << 32) | ((long) ((iEnd == edgeCount ? iEnd - 1 : iEnd) + 1));
	}

	/**
	 * Split of the portion of the provided key list which is relevant
	 * for the current perspective.  This can be used to filter out keys
	 * for only Directed Edges and other {@link EdgeBasedFlowElement}s
	 * which are visible to the current perspective.  Also works to
	 * limit the scope of an Edge.
	 * <p>Note that this removes keys independently from the corresponding
	 * {@link EdgeBasedFlow} object!  PrimaryKeyList's can represent other
	 * objects besides just Edges.  Therefore, in order for a Flow to
	 * be fully consistent across different perspectives, it is up to
	 * the caller to ALSO filter/transform the EdgeBasedFlow object
	 * that corresponds to the PrimaryKeyList.  {@link #getRelevantEdgeRange}
	 * is provided to assist with this additional coordination.
	 *
	 * @param clientNodes Client node for each edge in the chain
	 * @param hostNodes Host node for each edge in the chain
	 * @param clientPerspectiveMask A bitmask indicating whether the client node
	 *          (as opposed to the host node) of the nth edge in the chain
	 *          is considered to be a normal perspective.
	 * @param keys PrimaryKeys for the provided nodes (or edges).
	 * @return subset of provided keys that belong to Edges which are visible
	 *          according to the perspective.
	 */
	protected PrimaryKeyList getRelevantEdgeBasedKeys(NodePKList clientNodes, NodePKList hostNodes, int clientPerspectiveMask, PrimaryKeyList keys)
	{
		long rangePacket = getRelevantEdgeRange(clientNodes, hostNodes, clientPerspectiveMask);
		int iFirstEdge = (int) ((rangePacket >>> 32) & 0xffffffff);
		int iEnd = (int) (rangePacket & 0xffffffff);

		// Keys come in equal blocks per edge. Example: 5 edges and 10 keys give 2 keys each, so
		// range 3 to 5 returns keys 6 to 9.
		int keysPerItem = clientNodes.size() == 0 ? 1 : keys.size() / clientNodes.size();
		if (clientNodes.size() > 0 && (keys.size() % clientNodes.size()) != 0)
			throw new IllegalArgumentException("key count " + keys.size() + " is not a multiple of node count " + clientNodes.size());

		return (PrimaryKeyList) keys.subList(keysPerItem * iFirstEdge, keysPerItem * iEnd);
	}

	/**
	 * Get the directional {@link CurrencyPair} object for a
	 * specified currency pair.
	 *
	 * @param baseCurrency base currency of the pair
	 * @param counterCurrency the other currency of the pair
	 * @return directional {@link CurrencyPair} object with the
	 *    specified <code>baseCurrency</code>.  If a no such
	 *    directional object exists, a directional object with the
	 *    specified <code>counterCurrency</code> is returned.
	 *    If no such directional object exists, <code>null</code>
	 *    is returned.
	 */
	protected CurrencyPair getCurrencyPairValueImpl(Currency baseCurrency, Currency counterCurrency)
	{
		CurrencyPair cp = getTradeModel().getDirectionalCurrencyPairValue(baseCurrency, counterCurrency);
		return cp != null ? cp
			: getTradeModel().getDirectionalCurrencyPairValue(counterCurrency, baseCurrency);
	}

	/**
	 * Is the directional {@link CurrencyPair} that exists for the
	 * specified currency pair inverted
	 * with respect to the specified base/counter ordering?
	 *
	 * @param baseCurrency specified base currency
	 * @param counterCurrency specified counter currency
	 * @return Returns <code>false</code> if and only if a
	 *    {@link CurrencyPair} specifically exists
	 *    with the specified <code>baseCurrency</code>.
	 */
	protected boolean isCurrencyPairInvertedImpl(Currency baseCurrency, Currency counterCurrency)
	{
		CurrencyPair cp = getTradeModel().getDirectionalCurrencyPairValue(baseCurrency, counterCurrency);
		// Also true when neither direction exists.
		return cp == null;
	}

	/**
	 * Get the precision with which the specified <code>baseCurrency</code>/
	 * <code>counterCurrency</code> should be priced.
	 *
	 * @param baseCurrency base currency of the pair
	 * @param counterCurrency the other currency of the pair
	 * @return the spot display precision of the directional pair, the
	 *     inverted display precision of the reverse pair, or 0 if
	 *     neither exists.
	 */
	protected int getMinRatePrecisionImpl(Currency baseCurrency, Currency counterCurrency)
	{
		CurrencyPair cp = getTradeModel().getDirectionalCurrencyPairValue(baseCurrency, counterCurrency);
		if (cp != null)
		{
			return cp.getSpotDisplayPrecision();
		}

		cp = getTradeModel().getDirectionalCurrencyPairValue(counterCurrency, baseCurrency);
		if (cp != null)
		{
			return cp.getInvertedDisplayPrecision();
		}

		return 0;
	}

	protected int getPipDecimals(Currency amountCurrency, Currency counterCurrency)
	{
		CurrencyPair cp = getCurrencyPairValueImpl(amountCurrency, counterCurrency);
		// A pip whose least significant digit place is -4 gives 4. Either direction of the pair is
		// used; 0 when neither exists.
		return cp == null ? 0 : -cp.getOnePip().getLeastSignificantDigitPlace();
	}

	/**
	 * @return name of element in XML representation, or null to use the
	 *   the normal encoding for the result of a call to <code>getClass().getName()</code>.
	*/
	public String defaultElementName()
	{
		return null;
	}

	public void encodeToElement(DOMEncoder encoder, Element elem)
	{
		elem.appendChild(encoder.encodeLong("sequenceNumber", getSequenceNumber()));
		elem.appendChild(encoder.encode("perspectiveNode", NodePK.class, getPerspectiveNode()));
		elem.appendChild(encoder.encodeInt("txnPart", _txnPart));

		// The root is written as its key, not its index. Decoding searches values for it again, so
		// values must be encoded in key order.
		elem.appendChild(encoder.encode("root", getRootValue().getPrimaryKey()));
		elem.appendChild(encoder.encode("values", BusinessObject[].class, _values));
		elem.appendChild(encoder.encode("missingKeys", BusinessObject[].class, _missingKeys));
	}

	public static TradeModelEvent decodeFromElement(DOMDecoder decoder, Class eventClass, DOMDecoder.ElementList children)
	{
		long sequenceNumber = decoder.decodeLong(children.remove("sequenceNumber"));
		NodePK perspectiveNode = (NodePK) decoder.decode(children.remove("perspectiveNode"), NodePK.class);
		short txnPart = (short) decoder.decodeInt(children.remove("txnPart"));
		PrimaryKey rootKey = (PrimaryKey) decoder.decode(children.remove("root"));
		BusinessObject[] values = (BusinessObject[]) decoder.decode(children.remove("values"), BusinessObject[].class);
		PrimaryKey[] missingKeys = (PrimaryKey[]) decoder.decode(children.remove("missingKeys"), PrimaryKey[].class);

		// values is not re-sorted here; the search relies on the encoded order.
		short rootIndex = (short) AsymmetricComparator.Util.binarySearch(values, rootKey, BO_TO_KEY_CMP);
		if (rootIndex < 0) throw new IllegalArgumentException("root key " + rootKey + " not found");

		// Decoded events carry no TradeModel, so getTradeModel returns null and the currency pair
		// helpers cannot be used on them.
		TradeModelEvent event = newInstance(
			eventClass,
			null,       // tradeModel
			perspectiveNode,
			txnPart, rootIndex,
			values, missingKeys);

		// The sequence number is recomputed from root key, root transaction time and txnPart. A
		// mismatch means the decoded values do not reproduce the encoded event.
		if (event.getSequenceNumber() != sequenceNumber)
			throw new IllegalArgumentException(
				"sequence number mismatch during XML decode, read " + sequenceNumber +
					" but restored " + eventClass.getName() + " has sequence number " +
					event.getSequenceNumber());

		return event;
	}

	public int compareTo(TradeModelEvent cmp)
	{
		// Orders by root lock order minor, then txnPart; transaction time is not compared. Other
		// TradeModelEvent implementations fail this cast.
		AbstractTradeModelEvent _cmp = (AbstractTradeModelEvent) cmp;
		if (this == _cmp) return 0;

		int rootCmp =
			getRootValue().getPrimaryKey().getLockOrderMinor() -
			_cmp.getRootValue().getPrimaryKey().getLockOrderMinor();
		if (rootCmp != 0) return rootCmp;

		return _txnPart - _cmp._txnPart;
	}

	@Override
	public String toString()
	{
		Class eventType = getEventType();
		String eventName = eventType.getName().substring(eventType.getName().lastIndexOf('.') + 1);

		try
		{
			Document doc = XMLUtil.newDocument();
			DOMEncoder encoder = new DOMEncoder(doc);

			Element elem = (Element) doc.appendChild(encoder.createElement("tradeModelEvent"));
			elem.appendChild(encoder.encode("eventType", eventName));
			elem.appendChild(encoder.encode("root", getRootValue().getPrimaryKey().toString()));
			elem.appendChild(encoder.encodeLong("sequenceNumber", getSequenceNumber()));
			elem.appendChild(encoder.encode("perspectiveNode", NodePK.class, getPerspectiveNode()));
			encoder.encodeAsJavaBean(elem, this, eventType);

			StringWriter strWriter = new StringWriter();
			XMLUtil.writeXML(strWriter, doc, true, true, 0);
			return strWriter.toString();
		}
		catch (IOException e)
		{
			// An encoding failure yields the short event name and message instead of throwing.
			return eventName + "#ERR:" + e.getMessage();
		}
	}

	private TradeModel _tradeModel;
	private NodePK _perspectiveNode;
	private short _txnPart;
	private short _rootIndex;
	private BusinessObject[] _values;
	private PrimaryKey[] _missingKeys;

	// 32 bit lock minor | 26 bit timestamp | N bit txnpart in low 6 bits
	private static final int TRANSACTION_TIME_BITS = 26;
	/**
	 * Transaction time is kept at a granularity of 2^17 units.
	 */
	private static final int TRANSACTION_TIME_SHIFT = 17;
	private static final long MAX_TRANSACTION_TIME = (1L << (TRANSACTION_TIME_BITS + TRANSACTION_TIME_SHIFT)) - 1L;
	private static final int TXN_PART_BITS = 6;
	private static final short MAX_TXN_PART = (1 << TXN_PART_BITS) - 1;
}
