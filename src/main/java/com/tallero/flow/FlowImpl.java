/*
 * Holds one flow record: the keys of its edge, host node, client node, deal and two balance
 * adjustments, a one-character type code, two flags, three timestamps, a currency and a size. Each
 * setter checks write permission and wraps the assignment in before and after transient-change
 * events. The public constructor and readExternal go through those setters, while the package
 * constructor and the packed reader assign fields directly. The object can be written in three
 * forms: Externalizable, a versioned packed layout through the nested packer, and a DOM element
 * encoded as a JavaBean. format turns the flow and any related objects passed in into a parameter
 * array for a resource-defined summary pattern.
 */
package com.tallero.flow;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.room.Room;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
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
import java.text.Format;
import java.util.Date;

import org.w3c.dom.Element;

public class FlowImpl extends AbstractBusinessObject implements Flow, Externalizable, Packable, DOMCustomRecreatable 
{

  /**
   * XOR with 0L leaves the helper's value unchanged, so the UID is exactly what
   * SerialVersionHelper derives for this class.
   */
  private static final long serialVersionUID =
      SerialVersionHelper.getUID(FlowImpl.class) ^ 0L;

  /**
   * Written as the first int of every non-null packed record, and checked by _readPackedImpl,
   * which rejects any other value except the null marker.
   */
  static final int PACKED_FORM_VERSION = 562682732;

  private FlowPK _pk;
  private EdgePK _edge;
  private NodePK _hostNode;
  private NodePK _clientNode;
  /**
   * Holds one of the characters in ALLOWED_TYPES when set through setType; the hash-taking
   * constructor and the packed reader store it without that check.
   */
  private char _type;
  private DealPK _deal;
  private BalanceAdjustmentPK _balanceAdjustment;
  private BalanceAdjustmentPK _cancelingBalanceAdjustment;
  private boolean _primary;
  private boolean _aggregated;
  private long _createdTime;
  private long _tradingSessionTime;
  private long _settlementTime;
  private Currency _currency;
  /**
   * After setSize, carries the units of the currency that was set when setSize ran.
   */
  private DecimalValue _size;


  public FlowImpl()
  {
  }

  public FlowImpl(FlowPK pk, EdgePK edge, NodePK hostNode, NodePK clientNode, 
      char type, DealPK deal, BalanceAdjustmentPK balanceAdjustment, 
      BalanceAdjustmentPK cancelingBalanceAdjustment, boolean primary, 
      boolean aggregated, long createdTime, long tradingSessionTime, 
      long settlementTime, Currency currency, DecimalValue size)
  {
    // Each value goes through its setter, so the type is validated, the size gets currency units
    // and change events fire. Currency is set before size because setSize reads getCurrency.
    setPK(pk);
    setEdge(edge);
    setHostNode(hostNode);
    setClientNode(clientNode);
    setType(type);
    setDeal(deal);
    setBalanceAdjustment(balanceAdjustment);
    setCancelingBalanceAdjustment(cancelingBalanceAdjustment);
    setPrimary(primary);
    setAggregated(aggregated);
    setCreatedTime(createdTime);
    setTradingSessionTime(tradingSessionTime);
    setSettlementTime(settlementTime);
    setCurrency(currency);
    setSize(size);

    // The locking level is set only after all properties are assigned. clone uses the same level
    // 3, while both deserializers use level 1.
    _setLockingLevel(3);
  }

  /**
   * Assigns the fields directly, without validation or change events.
   * 
   * @param hash
   *          The precomputed hash code.
   */
  FlowImpl(FlowPK pk, EdgePK edge, NodePK hostNode, NodePK clientNode, 
      char type, DealPK deal, BalanceAdjustmentPK balanceAdjustment, 
      BalanceAdjustmentPK cancelingBalanceAdjustment, boolean primary, 
      boolean aggregated, long createdTime, long tradingSessionTime, 
      long settlementTime, Currency currency, DecimalValue size, 
      int hash)
  {
    // Unlike the public constructor, this one skips type validation and unit joining and fires no
    // events. The given hash is stored as is; passing 0 makes hashCode compute it on first use.
    _pk = pk;
    _edge = edge;
    _hostNode = hostNode;
    _clientNode = clientNode;
    _type = type;
    _deal = deal;
    _balanceAdjustment = balanceAdjustment;
    _cancelingBalanceAdjustment = cancelingBalanceAdjustment;
    _primary = primary;
    _aggregated = aggregated;
    _createdTime = createdTime;
    _tradingSessionTime = tradingSessionTime;
    _settlementTime = settlementTime;
    _currency = currency;
    _size = size;
    _hash = hash;
  }

  public void copyFrom(BusinessObject object)
  {
    // Builds the delta from this object to the source and applies it back onto this one. A
    // non-Flow argument fails the cast with ClassCastException.
    new FlowDelta(this, (Flow)object).applyTo(this);
  }

  public Flow clone()
  {
    checkNonConstPropertyRead();
    // super.clone makes a field-by-field copy, so the clone shares the key, currency and size
    // references with this object.
    FlowImpl result = (FlowImpl)super.clone();
    // The copy is given level 3 whatever level the source has, for example level 1 after
    // deserialization.
    result._setLockingLevel(3);
    return result;
  }

  public PrimaryKey getPrimaryKey()
  {
    return getPK();
  }

  public BusinessObjectDelta deltaTo(BusinessObject to)
  {
    return new FlowDelta(this, (Flow)to);
  }

  public BusinessObjectDelta deltaTo(BusinessObject to,
      long ignorePropertyMask)
  {
    return new FlowDelta(this, (Flow)to, ignorePropertyMask);
  }

  public BusinessObjectDelta deltaTo(BusinessObject to,
      boolean minimal)
  {
    // minimal passes the all-ones mask -1L; otherwise the fixed mask -32128L is passed. What each
    // bit means is defined by FlowDelta. deltaFrom below uses the same pair of masks.
    return new FlowDelta(this, (Flow)to, minimal ? -1L :
        -32128L);
  }

  public BusinessObjectDelta deltaFrom(BusinessObject from)
  {
    return new FlowDelta((Flow)from, this);
  }

  public BusinessObjectDelta deltaFrom(BusinessObject from,
      long ignorePropertyMask)
  {
    return new FlowDelta((Flow)from, this, ignorePropertyMask);
  }

  public BusinessObjectDelta deltaFrom(BusinessObject from,
          boolean minimal)
  {
    return new FlowDelta((Flow)from, this, minimal ? -1L :
        -32128L);
  }

  public FlowPK getPK()
  {
    return _pk;
  }

  public void setPK(FlowPK pk)
  {
    // The permission check runs before the before-change event, so a rejected write fires no
    // events. The try/finally makes sure every before event is matched by an after event. All
    // other setters follow this pattern.
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _pk = pk;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public EdgePK getEdge()
  {
    return _edge;
  }

  public void setEdge(EdgePK edge)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _edge = edge;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public NodePK getHostNode()
  {
    return _hostNode;
  }

  public void setHostNode(NodePK hostNode)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _hostNode = hostNode;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public NodePK getClientNode()
  {
    return _clientNode;
  }

  public void setClientNode(NodePK clientNode)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _clientNode = clientNode;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public char getType()
  {
    return _type;
  }

  public void setType(char type)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      // The check throws inside the try, so after-change still fires and _type keeps its old
      // value. For example, 'x' gives indexOf -1 and throws IllegalArgumentException, while 'n' is
      // accepted.
      if (ALLOWED_TYPES.indexOf(type) < 0)
        throw new IllegalArgumentException("invalid type: " + type);
      
      _type = type;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public DealPK getDeal()
  {
    return _deal;
  }

  public void setDeal(DealPK deal)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _deal = deal;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public BalanceAdjustmentPK getBalanceAdjustment()
  {
    return _balanceAdjustment;
  }

  public void setBalanceAdjustment(BalanceAdjustmentPK balanceAdjustment)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _balanceAdjustment = balanceAdjustment;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public BalanceAdjustmentPK getCancelingBalanceAdjustment()
  {
    // Only this property and aggregated use the non-const read and write checks; the other
    // properties use the const checks.
    checkNonConstPropertyRead();
    return _cancelingBalanceAdjustment;
  }

  public void setCancelingBalanceAdjustment(BalanceAdjustmentPK
      cancelingBalanceAdjustment)
  {
    checkNonConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _cancelingBalanceAdjustment = cancelingBalanceAdjustment;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public boolean isPrimary()
  {
    return _primary;
  }

  public void setPrimary(boolean primary)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _primary = primary;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public boolean isAggregated()
  {
    checkNonConstPropertyRead();
    return _aggregated;
  }

  public void setAggregated(boolean aggregated)
  {
    checkNonConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _aggregated = aggregated;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public long getCreatedTime()
  {
    return _createdTime;
  }

  public void setCreatedTime(long createdTime)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _createdTime = createdTime;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public long getTradingSessionTime()
  {
    return _tradingSessionTime;
  }

  public void setTradingSessionTime(long tradingSessionTime)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _tradingSessionTime = tradingSessionTime;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public long getSettlementTime()
  {
    return _settlementTime;
  }

  public void setSettlementTime(long settlementTime)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _settlementTime = settlementTime;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public Currency getCurrency()
  {
    return _currency;
  }

  public void setCurrency(Currency currency)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      _currency = currency;
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }

  public DecimalValue getSize()
  {
    return _size;
  }

  public void setSize(DecimalValue size)
  {
    checkConstPropertyWrite();
    Object changeState = fireBusinessObjectBeforeTransientChange();
    try
    {
      // The units come from the currency that is set at this moment, so currency must be assigned
      // first. A null size throws NullPointerException. A later setCurrency does not change the
      // units already on _size.
      _size = size.joinUnits(Units.get(getCurrency()));
    }
    finally
    {
      fireBusinessObjectAfterTransientChange(changeState);
    }
  }


  public void readExternal(ObjectInput in)
    throws ClassNotFoundException, IOException
  {
    // The cached hash is cleared before the fields are replaced, so the next hashCode call
    // recomputes it from the values read.
    _hash = 0;

    setPK((FlowPK)IOUtil.readObject(in));
    setEdge((EdgePK)IOUtil.readObject(in));
    setHostNode((NodePK)IOUtil.readObject(in));
    setClientNode((NodePK)IOUtil.readObject(in));
    // The packed unsigned int is narrowed back to a char. This matches the masking in
    // writeExternal, so any char survives the round trip.
    setType((char) IOUtil.readPackedUnsignedInt(in));
    setDeal((DealPK)IOUtil.readObject(in));
    setBalanceAdjustment((BalanceAdjustmentPK)IOUtil.readObject(in));
    setCancelingBalanceAdjustment((BalanceAdjustmentPK)IOUtil.readObject(in));
    setPrimary(in.readBoolean());
    setAggregated(in.readBoolean());
    setCreatedTime(IOUtil.readPackedLong(in));
    setTradingSessionTime(IOUtil.readPackedLong(in));
    setSettlementTime(IOUtil.readPackedLong(in));
    // Currency is read and set before size so that setSize joins the units of the currency just
    // read.
    setCurrency((Currency)IOUtil.readObject(in));
    setSize((DecimalValue)IOUtil.readObject(in));

    // Level 1 is applied here, unlike the level 3 set by the public constructor and clone.
    _setLockingLevel(1);
  }

  public void writeExternal(ObjectOutput out)  throws IOException
  {
    // The fields are written in the same order readExternal reads them; changing one side without
    // the other breaks the stream.
    IOUtil.writeObject(out, _pk);
    IOUtil.writeObject(out, _edge);
    IOUtil.writeObject(out, _hostNode);
    IOUtil.writeObject(out, _clientNode);
    // A char widens to an int from 0 to 65535, so the mask keeps the value non-negative for the
    // unsigned encoding. For example, 't' is written as 116.
    IOUtil.writePackedUnsignedInt(out, _type & 0xffff);
    IOUtil.writeObject(out, _deal);
    IOUtil.writeObject(out, _balanceAdjustment);
    IOUtil.writeObject(out, _cancelingBalanceAdjustment);
    out.writeBoolean(_primary);
    out.writeBoolean(_aggregated);
    IOUtil.writePackedLong(out, _createdTime);
    IOUtil.writePackedLong(out, _tradingSessionTime);
    IOUtil.writePackedLong(out, _settlementTime);
    IOUtil.writeObject(out, _currency);
    IOUtil.writeObject(out, _size);
  }

  /**
   * A single shared packer instance. P keeps no state of its own; it only forwards to the static
   * read and write methods below.
   */
  public static final P PACKER = new P();

  public Packer getPacker()
  {
    return PACKER;
  }

  public static class P extends AbstractPacker
  {
    public Object readPacked(PackedDataSource in) throws IOException,
        ClassNotFoundException
    {
      return _readPackedImpl(in);
    }

    public void writePacked(PackedDataSink out, Object pack)
        throws IOException
    {
      _writePackedImpl(out, (FlowImpl)pack);
    }
  }

  static FlowImpl _readPackedImpl(PackedDataSource in)
  throws IOException, ClassNotFoundException
  {
    // The header is either PACKED_FORM_VERSION or the null marker, which equals
    // ~PACKED_FORM_VERSION (-562682732 - 1).
    int version = in.readInt();

    // marker written in place of a null object
    if (version == -562682733)
      return null;

    if (version != PACKED_FORM_VERSION)
      throw new StreamCorruptedException("expected version " +
          PACKED_FORM_VERSION + " got " + version);

    // The fields are assigned directly, in the same order _writePackedImpl writes them. No setters
    // run, so there are no events, no type check and no unit joining.
    FlowImpl result = new FlowImpl();

    result._pk = (FlowPK)FlowPK.PACKER.readPacked(in);
    result._edge = (EdgePK)EdgePK.PACKER.readPacked(in);
    result._hostNode = (NodePK)NodePK.PACKER.readPacked(in);
    result._clientNode = (NodePK)NodePK.PACKER.readPacked(in);
    result._type = in.readChar();
    result._deal = (DealPK)DealPK.PACKER.readPacked(in);
    result._balanceAdjustment = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);
    result._cancelingBalanceAdjustment = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);
    result._primary = in.readBoolean();
    result._aggregated = in.readBoolean();
    result._createdTime = in.readLong();
    result._tradingSessionTime = in.readLong();
    result._settlementTime = in.readLong();
    result._currency = (Currency)Currency.PACKER.readPacked(in);
    result._size = (DecimalValue)DecimalValue.PACKER.readPacked(in);
    // The writer's cached hash is copied as is. If the writer had never called hashCode, this is
    // 0, and the hash is computed lazily here.
    result._hash = in.readInt();

    result._setLockingLevel(1);

    return result;
  }

  static void _writePackedImpl(PackedDataSink out, FlowImpl obj)
  throws IOException
  {
    if (obj == null)
    {
      // The null marker takes the place of the whole record, so nothing else is written for a null
      // flow.
      out.writeInt(-562682733);
      return;
    }

    out.writeInt(PACKED_FORM_VERSION);

    FlowPK.PACKER.writePacked(out, obj._pk);
    EdgePK.PACKER.writePacked(out, obj._edge);
    NodePK.PACKER.writePacked(out, obj._hostNode);
    NodePK.PACKER.writePacked(out, obj._clientNode);
    out.writeChar(obj._type);
    DealPK.PACKER.writePacked(out, obj._deal);
    BalanceAdjustmentPK.PACKER.writePacked(out, obj._balanceAdjustment);
    BalanceAdjustmentPK.PACKER.writePacked(out, obj._cancelingBalanceAdjustment);
    out.writeBoolean(obj._primary);
    out.writeBoolean(obj._aggregated);
    out.writeLong(obj._createdTime);
    out.writeLong(obj._tradingSessionTime);
    out.writeLong(obj._settlementTime);
    Currency.PACKER.writePacked(out, obj._currency);
    DecimalValue.PACKER.writePacked(out, obj._size);
    // This writes the cached field, not hashCode(), so it may write 0; the reader handles 0 by
    // recomputing the hash.
    out.writeInt(obj._hash);
  }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    // Comparing hash codes first rejects most unequal objects without a field-by-field comparison.
    // As a side effect, this computes and caches both hashes.
    if (obj == null || hashCode() != obj.hashCode()) return false;

    return equalsImpl(obj);
  }

  private boolean equalsImpl(Object obj)
  {
    if (!(obj instanceof Flow)) return false;

    Flow other = (Flow) obj;
    Flow self = this;

    // Reference properties are equal when they are the same object (which covers both null) or
    // when both are non-null and equals says so. Primitives are compared with ==. Reading through
    // the getters applies the non-const read checks on both objects.
    return 
        (self.getPK() == other.getPK() ||
           (self.getPK() != null && other.getPK() != null &&
                self.getPK().equals(other.getPK())))
            &&
        (self.getEdge() == other.getEdge() ||
           (self.getEdge() != null && other.getEdge() != null &&
                self.getEdge().equals(other.getEdge())))
            &&
        (self.getHostNode() == other.getHostNode() ||
           (self.getHostNode() != null && other.getHostNode() != null &&
                self.getHostNode().equals(other.getHostNode())))
            &&
        (self.getClientNode() == other.getClientNode() ||
           (self.getClientNode() != null && other.getClientNode() != null &&
                self.getClientNode().equals(other.getClientNode())))
            &&
        (self.getType() == other.getType())
            &&
        (self.getDeal() == other.getDeal() ||
           (self.getDeal() != null && other.getDeal() != null &&
                self.getDeal().equals(other.getDeal())))
            &&
        (self.getBalanceAdjustment() == other.getBalanceAdjustment() ||
           (self.getBalanceAdjustment() != null && other.getBalanceAdjustment() != null &&
                self.getBalanceAdjustment().equals(other.getBalanceAdjustment())))
            &&
        (self.getCancelingBalanceAdjustment() == other.getCancelingBalanceAdjustment() ||
           (self.getCancelingBalanceAdjustment() != null && other.getCancelingBalanceAdjustment() != null &&
                self.getCancelingBalanceAdjustment().equals(other.getCancelingBalanceAdjustment())))
            &&
        (self.isPrimary() == other.isPrimary())
            &&
        (self.isAggregated() == other.isAggregated())
            &&
        (self.getCreatedTime() == other.getCreatedTime())
            &&
        (self.getTradingSessionTime() == other.getTradingSessionTime())
            &&
        (self.getSettlementTime() == other.getSettlementTime())
            &&
        (self.getCurrency() == other.getCurrency() ||
           (self.getCurrency() != null && other.getCurrency() != null &&
                self.getCurrency().equals(other.getCurrency())))
            &&
        (self.getSize() == other.getSize() ||
           (self.getSize() != null && other.getSize() != null &&
                self.getSize().equals(other.getSize())));
  }

  public int hashCode()
  {
    // 0 means not yet computed. hashCodeImpl never returns 0, so a computed hash is never
    // recomputed.
    if (_hash == 0)
      _hash = hashCodeImpl();

    return _hash;
  }

  private int hashCodeImpl()
  {
    // Each step multiplies by 29 and then XORs in the next property, because * binds tighter than
    // ^. Null references contribute 0, booleans contribute 1 or 0, and the type contributes its
    // char code.
    long hash = 90L;
    hash = 29L * hash ^
           (getPK() == null ? 0 : getPK().hashCode());
    hash = 29L * hash ^
           (getEdge() == null ? 0 : getEdge().hashCode());
    hash = 29L * hash ^
           (getHostNode() == null ? 0 : getHostNode().hashCode());
    hash = 29L * hash ^
           (getClientNode() == null ? 0 : getClientNode().hashCode());
    hash = 29L * hash ^
           (getType());
    hash = 29L * hash ^
           (getDeal() == null ? 0 : getDeal().hashCode());
    hash = 29L * hash ^
           (getBalanceAdjustment() == null ? 0 : getBalanceAdjustment().hashCode());
    hash = 29L * hash ^
           (getCancelingBalanceAdjustment() == null ? 0 : getCancelingBalanceAdjustment().hashCode());
    hash = 29L * hash ^
           (isPrimary() ? 1 : 0);
    hash = 29L * hash ^
           (isAggregated() ? 1 : 0);
    // Each long folds its high half into its low half. For example, 0x100000005 becomes
    // 0x100000005 ^ 0x1 = 0x100000004, which gives the int 4.
    hash = 29L * hash ^
           (int) (getCreatedTime() ^ (getCreatedTime() >>> 32));
    hash = 29L * hash ^
           (int) (getTradingSessionTime() ^ (getTradingSessionTime() >>> 32));
    hash = 29L * hash ^
           (int) (getSettlementTime() ^ (getSettlementTime() >>> 32));
    hash = 29L * hash ^
           (getCurrency() == null ? 0 : getCurrency().hashCode());
    hash = 29L * hash ^
           (getSize() == null ? 0 : getSize().hashCode());

    // The 64-bit result folds the same way. For example, 0x0000000100000002 gives 1 ^ 2 = 3, and a
    // fold of 0 is replaced by 90 so that it cannot match the "not computed" value.
    int i_hash = (int) (hash >>> 32) ^ (int) hash;
    return i_hash != 0 ? i_hash : 90;
  }

  public String toString()
  {
    // Renders the JavaBean DOM encoding as an XML fragment, so the text includes every bean
    // property.
    return XMLUtil.getXMLFragment(this);
  }

  public String defaultElementName()
  {
    return "Flow";
  }

  public void encodeToElement(DOMEncoder encoder, Element elem)
  {
    // Encoded and decoded as a JavaBean, so decoding creates the object with the no-arg
    // constructor and then calls the public setters.
    encoder.encodeAsJavaBean(elem, this);
  }

  public static Object decodeFromElement(DOMDecoder decoder, Element elem)
  {
    return decoder.decodeAsJavaBean(elem, FlowImpl.class);
  }

  /**
   * Lists the characters accepted by setType, the same four mapped by getTypeName and format.
   */
  public static final String ALLOWED_TYPES = "tnfc";

  public static String getTypeName(char type)
  {
    // This default covers any other char. For example, 'x' gives "TYPE_UNKNOWN[0x78]".
    String result = "TYPE_UNKNOWN[0x" + Integer.toHexString(type) + "]";

    switch (type)
    {
      case 't': result = "TYPE_FWD"; break;
      case 'n': result = "TYPE_SWAP_NEAR"; break;
      case 'f': result = "TYPE_SWAP_FAR"; break;
      case 'c': result = "TYPE_CREDIT_DEBIT"; break;
    }

    return result;
  }

  private static final FastMessageFormat summaryFmt;
  private static final Integer TYPE_UNKNOWN_INDEX;
  private static final Integer TYPE_CREDIT_DEBIT_INDEX;
  private static final Integer TYPE_FWD_INDEX;
  private static final Integer TYPE_SWAP_FAR_INDEX;
  private static final Integer TYPE_SWAP_NEAR_INDEX;

  static
  {
    FastMessageFormat fmt;

    try
    {
      // Loads the summary pattern from the resource bundle once, when the class is initialized.
      fmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT));
    }
    catch (RuntimeException e)
    {
      // Catching the RuntimeException keeps class initialization from failing. Summaries then
      // render the placeholder text that names the bad resource key.
      e.printStackTrace();

      fmt = new FastMessageFormat("resource '" +
          Res.SUMMARY_FMT + "' invalid");
    }

    summaryFmt = fmt;

    // These are the values the pattern receives in the type-index slot: -1 for an unknown type and
    // 0 to 3 for the four known types.
    TYPE_UNKNOWN_INDEX = Integer.valueOf(-1);
    TYPE_CREDIT_DEBIT_INDEX = Integer.valueOf(0);
    TYPE_FWD_INDEX = Integer.valueOf(1);
    TYPE_SWAP_FAR_INDEX = Integer.valueOf(2);
    TYPE_SWAP_NEAR_INDEX = Integer.valueOf(3);
  }

  public String getSummary(Edge edge, Counterparty hostCounterparty,
      Counterparty clientCounterparty, Node hostNode,
      Node clientNode, Deal originalDeal, CurrencyPair ccyPair, Room room, 
      BalanceAdjustment adj, Quote acceptedQuote, BalanceAdjustment cancelingAdj)
  {
    // Uses the shared summaryFmt. format synchronizes on it unless it implements Immutable.
    return format(summaryFmt, edge, hostCounterparty,
        clientCounterparty, hostNode, clientNode, originalDeal, ccyPair, room, adj, 
        acceptedQuote, cancelingAdj);
  }

  public String format(Format fmt, Edge edge, Counterparty hostCounterparty,
      Counterparty clientCounterparty, Node hostNode,
      Node clientNode, Deal originalDeal, CurrencyPair ccyPair, Room room, 
      BalanceAdjustment adj, Quote acceptedQuote, BalanceAdjustment cancelingAdj)
  {
    Integer typeIdx;

    // Any char outside the four known codes, such as one stored by the packed reader, maps to
    // TYPE_UNKNOWN_INDEX.
    switch (getType())
    {
      case 'c':
        typeIdx = TYPE_CREDIT_DEBIT_INDEX;
        break;
      case 't':
        typeIdx = TYPE_FWD_INDEX;
        break;
      case 'f':
        typeIdx = TYPE_SWAP_FAR_INDEX;
        break;
      case 'n':
        typeIdx = TYPE_SWAP_NEAR_INDEX;
        break;
      default:
        typeIdx = TYPE_UNKNOWN_INDEX;
    }

    // The quote key comes from the adjustment passed in, so it stays null when adj is null, and
    // that slot then shows -1 and "".
    QuotePK nominalQuotePK = null;
    
    if (adj != null)
      nominalQuotePK = adj.getQuote();
    
    // The pattern refers to these values by position, so reordering them changes the output. The
    // edge, host node, client node, currency and size must be non-null because they are
    // dereferenced without checks. Other missing values fall back to -1, the key's text, "?" or
    // "".
    Object[] parms = new Object[] {
        getPK() == null ? -1 : getPK().getLockOrderMinor(),
        getEdge().getLockOrderMinor(),
        edge == null ? getEdge().toString() : edge.getComment(),
        getHostNode().getLockOrderMinor(),
        hostNode == null ? getHostNode().toString() : hostNode.getShortName(),
        hostCounterparty == null ?
            edge == null ? "?" :
                edge.getHostCounterparty().toString() :
                  hostCounterparty.getShortName(),
        getClientNode().getLockOrderMinor(),
        clientNode == null ? getClientNode().toString() :
          clientNode.getShortName(),
        clientCounterparty == null ?
            edge == null ? "?" :
                edge.getClientCounterparty().toString() :
                  clientCounterparty.getShortName(),
        typeIdx,
        getDeal() == null ? -1 :
          getDeal().getLockOrderMinor(),
        getSummary(getDeal(), originalDeal),
        getBalanceAdjustment() == null ? -1 :
          getBalanceAdjustment().getLockOrderMinor(),
        getSummary(getBalanceAdjustment(), adj, hostNode, clientNode, acceptedQuote),
        nominalQuotePK == null ? -1 :
          nominalQuotePK.getLockOrderMinor(),
          getSummary(nominalQuotePK, acceptedQuote, hostNode, clientNode, adj), 
        getCancelingBalanceAdjustment() == null ? -1 :
          getCancelingBalanceAdjustment().getLockOrderMinor(),
        getSummary(getCancelingBalanceAdjustment(), cancelingAdj, hostNode, clientNode, null),
        Integer.valueOf(isPrimary() ? 1 : 0),
        Integer.valueOf(isAggregated() ? 1 : 0),
        new Date(getCreatedTime()),
        new Date(getTradingSessionTime()),
        new Date(getSettlementTime()),
        getCurrency().getName(),
        getCurrency().getLongName(),
        getCurrency().getCountryName(),
        getSize().toString(DecimalValueFormat.MONEY_NO_UNITS),
        Double.valueOf(getSize().doubleValue()),
        getSize().abs().toString(DecimalValueFormat.MONEY_NO_UNITS),
        Double.valueOf(Math.abs(getSize().doubleValue())),
    };

    // java.text.Format instances are not synchronized in general, so shared mutable formats are
    // locked while formatting. Only formats marked Immutable skip the lock.
    if (fmt instanceof Immutable)
      return fmt.format(parms);

    synchronized (fmt)
    {
      return fmt.format(parms);
    }
  }

  private static String getSummary(DealPK dealPK, Deal deal)
  {
    // With no key the text is empty; with a key but no loaded deal, it is the key's text.
    if (dealPK == null)
      return "";
    
    if (deal == null)
      return dealPK.toString();
    
    return deal.getSummary(null, null);
  }

  private static String getSummary(BalanceAdjustmentPK balAdjPK, 
      BalanceAdjustment adj, Node hostNode, Node clientNode, Quote quote)
  {
    if (balAdjPK == null)
      return "";
    
    if (adj == null)
      return balAdjPK.toString();
    
    Node entryNode = null;
    
    // The entry node is matched against the host node first, so if both nodes carry that key, the
    // host node is used. If neither matches, null is passed.
    if (adj.getEntryNode() != null)
    {
      if (hostNode != null && hostNode.getPK().equals(adj.getEntryNode()))
        entryNode = hostNode;
      else if (clientNode != null && clientNode.getPK().equals(adj.getEntryNode()))
        entryNode = clientNode;
    }
    
    return adj.getSummary(entryNode, null, quote);
  }

  private static String getSummary(QuotePK quotePK, Quote quote, 
      Node hostNode, Node clientNode, BalanceAdjustment nominalAdj)
  {
    if (quotePK == null)
      return "";
    
    if (quote == null)
      return quotePK.toString();
    
    Node requestingNode = null;
    
    // The requesting node and the quote's node are each resolved the same way as the entry node
    // above, checking the host node first and then the client node.
    if (hostNode != null && hostNode.getPK().equals(quote.getRequestingNode()))
      requestingNode = hostNode;
    else if (clientNode != null && clientNode.getPK().equals(quote.getRequestingNode()))
      requestingNode = clientNode;
    
    Node nd = null;
    
    if (hostNode != null && hostNode.getPK().equals(quote.getNode()))
      nd = hostNode;
    else if (clientNode != null && clientNode.getPK().equals(quote.getNode()))
      nd = clientNode;
    
    BalanceAdjustment acceptedAdj = null;
    
    // The adjustment is passed on only when its key matches the quote's accepted bid or accepted
    // offer; otherwise null is passed.
    if (nominalAdj != null && (nominalAdj.getPK().equals(quote.getBidAccepted()) || 
        nominalAdj.getPK().equals(quote.getOfferAccepted())))
      acceptedAdj = nominalAdj;
    
    return quote.getSummary(null, requestingNode, null, acceptedAdj, nd, null);
  }
}
