/*
 * Records which properties of an Edge differ between two images and carries the new value of each,
 * using a 64-bit mask in which each of thirteen flag constants marks one property. A delta comes
 * from comparing two Edge objects, from the withSet methods, from join, or from reading one of
 * three encodings. applyTo consumes it by writing the marked values into an Edge through its
 * setters. Every per-property step, from comparison through the Externalizable, packed and DOM
 * forms to equals and hashCode, visits the properties in the same flag order, and the binary
 * readers must keep that order to match their writers. A value field means something only while
 * its bit is set in _changed, and the getNew accessors throw when it is clear.
 */
package com.tallero.edge;

import com.tallero.bal.BalancePK;
import com.tallero.bal.BalancePKSet;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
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

/*
 * Set of changed Edge properties.
 */
public class EdgeDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
  /**
   * Computed from the class by SerialVersionHelper when the class is initialised.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(EdgeDelta.class);
  /**
   * Written as the first int of every packed form. Its bitwise complement is written instead to
   * stand for a null delta, and any other value makes _readPackedImpl throw
   * StreamCorruptedException, so changing this constant makes previously packed data unreadable.
   */
  static final int PACKED_FORM_VERSION = 0x95B4CFDF;

  /**
   * Shared delta built by the no-argument constructor, so its mask is 0 and isEmpty returns true;
   * applyTo on it returns at once.
   */
  public static final EdgeDelta NO_CHANGE = new EdgeDelta();
  /**
   * Each flag is one distinct bit of _changed, from 0x1 for PK up to 0x1000 for
   * allowedViewingNodes, and the code handles properties in this ascending bit order throughout.
   */
  public static final long PK_CHANGED = 0x0000000000000001l;
  public static final long SUBLICENSE_CHANGED = 0x0000000000000002l;
  public static final long HOST_NODE_CHANGED = 0x0000000000000004l;
  public static final long CLIENT_NODE_CHANGED = 0x0000000000000008l;
  public static final long SUSPENDED_CHANGED = 0x0000000000000010l;
  public static final long CLOSED_CHANGED = 0x0000000000000020l;
  public static final long HOME_CURRENCY_CHANGED = 0x0000000000000040l;
  public static final long HOST_COUNTERPARTY_CHANGED = 0x0000000000000080l;
  public static final long CLIENT_COUNTERPARTY_CHANGED = 0x0000000000000100l;
  public static final long BALANCES_CHANGED = 0x0000000000000200l;
  public static final long BALANCE_BY_CURRENCY_CHANGED = 0x0000000000000400l;
  public static final long COMMENT_CHANGED = 0x0000000000000800l;
  public static final long ALLOWED_VIEWING_NODES_CHANGED = 0x0000000000001000l;
  /**
   * Composite masks built from the flags above. CONST_PROPERTIES 0x1cf holds PK, sublicense,
   * hostNode, clientNode, homeCurrency, hostCounterparty and clientCounterparty;
   * PERSISTENT_PROPERTIES 0x1bff holds every flag except BALANCE_BY_CURRENCY_CHANGED;
   * ALL_PROPERTIES 0x1fff sets all thirteen bits. Any of them can be passed as changeMask to the
   * comparing constructor or to cloneSubset.
   */
  public static final long CONST_PROPERTIES = 0x00000000000001cfl;
  public static final long PERSISTENT_PROPERTIES = 0x0000000000001bffl;
  public static final long ALL_PROPERTIES = 0x0000000000001fffl;

  /**
   * Cached hashCode, where 0 means not yet computed, which is why hashCode never stores 0. It is
   * transient, so it is not serialized, and readExternal resets it.
   */
  private transient int _hash;
  
  /**
   * Bit set of changed properties using the flags above. It is package-private, so other classes
   * in com.tallero.edge can read and write it directly. Each value field below is meaningful only
   * while its bit is set here, and a value may be null even then.
   */
  long _changed;
  private EdgePK _pk;
  private SublicensePK _sublicense;
  private NodePK _hostNode;
  private NodePK _clientNode;
  private boolean _suspended;
  private boolean _closed;
  private Currency _homeCurrency;
  private CounterpartyPK _hostCounterparty;
  private CounterpartyPK _clientCounterparty;
  private BalancePKSet _balances;
  private ImmutableHashMap<Currency, BalancePK> _balanceByCurrency;
  private String _comment;
  private NodePKSet _allowedViewingNodes;

  /**
   * Empty delta with mask 0. cloneSubset, join, the readers and decodeFromElement start from it
   * and then set bits and values.
   */
  public EdgeDelta() {
  }

  public EdgeDelta(
    Edge  beforeImage,
    Edge  afterImage
    ) {
    // Compares every property, since ~0l has all 64 bits set and so lets every flag through the
    // mask test.
    this(beforeImage,afterImage,~0l);
  }

  /**
   * changeMask limits which properties are compared: a property whose flag is clear in the mask is
   * never marked, even if it differs. When oldEdge is null, every property allowed by the mask is
   * marked changed and takes its value from newEdge, as for a newly created Edge.
   */
  public EdgeDelta(
    Edge   oldEdge,
    Edge   newEdge,
    long   changeMask
    )
     {
    // The same non-null object on both sides cannot differ, so the delta stays empty and no getter
    // is called.
    if( oldEdge == newEdge && newEdge != null ) return;

    // Short aliases used only in the comparisons; the stored values are read from newEdge, which
    // is the same object as r.
    Edge l = oldEdge, r = newEdge;

// check PK
    EdgePK oldPK,newPK;
    // A property counts as changed when there is no old image, or when the references differ and
    // either one is null or equals reports them unequal. Distinct but equal objects therefore
    // count as unchanged. The assignments inside the condition capture both values, so each getter
    // is called once per side during the test, and the same three-part test repeats for every
    // object-valued property below.
    if( (changeMask & PK_CHANGED) != 0 && (
           l == null
        || (oldPK = l.getPK()) != (newPK = r.getPK()) && ( oldPK == null || newPK == null || !oldPK.equals(newPK) )
        )
      )
    {
      _changed |= PK_CHANGED;
      // The value is read again from newEdge instead of from newPK, because that local is never
      // assigned when l is null and the test short-circuits.
      _pk = newEdge.getPK();
    }

// check sublicense
    SublicensePK oldSublicense,newSublicense;
    if( (changeMask & SUBLICENSE_CHANGED) != 0 && (
           l == null
        || (oldSublicense = l.getSublicense()) != (newSublicense = r.getSublicense()) && ( oldSublicense == null || newSublicense == null || !oldSublicense.equals(newSublicense) )
        )
      )
    {
      _changed |= SUBLICENSE_CHANGED;
      _sublicense = newEdge.getSublicense();
    }

// check hostNode
    NodePK oldHostNode,newHostNode;
    if( (changeMask & HOST_NODE_CHANGED) != 0 && (
           l == null
        || (oldHostNode = l.getHostNode()) != (newHostNode = r.getHostNode()) && ( oldHostNode == null || newHostNode == null || !oldHostNode.equals(newHostNode) )
        )
      )
    {
      _changed |= HOST_NODE_CHANGED;
      _hostNode = newEdge.getHostNode();
    }

// check clientNode
    NodePK oldClientNode,newClientNode;
    if( (changeMask & CLIENT_NODE_CHANGED) != 0 && (
           l == null
        || (oldClientNode = l.getClientNode()) != (newClientNode = r.getClientNode()) && ( oldClientNode == null || newClientNode == null || !oldClientNode.equals(newClientNode) )
        )
      )
    {
      _changed |= CLIENT_NODE_CHANGED;
      _clientNode = newEdge.getClientNode();
    }

// check suspended
    if( (changeMask & SUSPENDED_CHANGED) != 0 && (
           l == null
        || l.isSuspended() != r.isSuspended()
        )
      )
    {
      // Booleans have no null case, so the plain != above decides the change, and the new value is
      // recorded even when it is false.
      _changed |= SUSPENDED_CHANGED;
      _suspended = newEdge.isSuspended();
    }

// check closed
    if( (changeMask & CLOSED_CHANGED) != 0 && (
           l == null
        || l.isClosed() != r.isClosed()
        )
      )
    {
      _changed |= CLOSED_CHANGED;
      _closed = newEdge.isClosed();
    }

// check homeCurrency
    Currency oldHomeCurrency,newHomeCurrency;
    if( (changeMask & HOME_CURRENCY_CHANGED) != 0 && (
           l == null
        || (oldHomeCurrency = l.getHomeCurrency()) != (newHomeCurrency = r.getHomeCurrency()) && ( oldHomeCurrency == null || newHomeCurrency == null || !oldHomeCurrency.equals(newHomeCurrency) )
        )
      )
    {
      _changed |= HOME_CURRENCY_CHANGED;
      _homeCurrency = newEdge.getHomeCurrency();
    }

// check hostCounterparty
    CounterpartyPK oldHostCounterparty,newHostCounterparty;
    if( (changeMask & HOST_COUNTERPARTY_CHANGED) != 0 && (
           l == null
        || (oldHostCounterparty = l.getHostCounterparty()) != (newHostCounterparty = r.getHostCounterparty()) && ( oldHostCounterparty == null || newHostCounterparty == null || !oldHostCounterparty.equals(newHostCounterparty) )
        )
      )
    {
      _changed |= HOST_COUNTERPARTY_CHANGED;
      _hostCounterparty = newEdge.getHostCounterparty();
    }

// check clientCounterparty
    CounterpartyPK oldClientCounterparty,newClientCounterparty;
    if( (changeMask & CLIENT_COUNTERPARTY_CHANGED) != 0 && (
           l == null
        || (oldClientCounterparty = l.getClientCounterparty()) != (newClientCounterparty = r.getClientCounterparty()) && ( oldClientCounterparty == null || newClientCounterparty == null || !oldClientCounterparty.equals(newClientCounterparty) )
        )
      )
    {
      _changed |= CLIENT_COUNTERPARTY_CHANGED;
      _clientCounterparty = newEdge.getClientCounterparty();
    }

// check balances
    BalancePKSet oldBalances,newBalances;
    if( (changeMask & BALANCES_CHANGED) != 0 && (
           l == null
        || (oldBalances = l.getBalances()) != (newBalances = r.getBalances()) && ( oldBalances == null || newBalances == null || !oldBalances.equals(newBalances) )
        )
      )
    {
      _changed |= BALANCES_CHANGED;
      _balances = newEdge.getBalances();
    }

// check balanceByCurrency
    ImmutableHashMap oldBalanceByCurrency,newBalanceByCurrency;
    if( (changeMask & BALANCE_BY_CURRENCY_CHANGED) != 0 && (
           l == null
        || (oldBalanceByCurrency = l.getBalanceByCurrency()) != (newBalanceByCurrency = r.getBalanceByCurrency()) && ( oldBalanceByCurrency == null || newBalanceByCurrency == null || !oldBalanceByCurrency.equals(newBalanceByCurrency) )
        )
      )
    {
      _changed |= BALANCE_BY_CURRENCY_CHANGED;
      _balanceByCurrency = newEdge.getBalanceByCurrency();
    }

// check comment
    String oldComment,newComment;
    // Two distinct String objects with the same text fail the reference test but pass equals, so
    // an old comment "a" and a new comment "a" count as unchanged.
    if( (changeMask & COMMENT_CHANGED) != 0 && (
           l == null
        || (oldComment = l.getComment()) != (newComment = r.getComment()) && ( oldComment == null || newComment == null || !oldComment.equals(newComment) )
        )
      )
    {
      _changed |= COMMENT_CHANGED;
      _comment = newEdge.getComment();
    }

// check allowedViewingNodes
    NodePKSet oldAllowedViewingNodes,newAllowedViewingNodes;
    if( (changeMask & ALLOWED_VIEWING_NODES_CHANGED) != 0 && (
           l == null
        || (oldAllowedViewingNodes = l.getAllowedViewingNodes()) != (newAllowedViewingNodes = r.getAllowedViewingNodes()) && ( oldAllowedViewingNodes == null || newAllowedViewingNodes == null || !oldAllowedViewingNodes.equals(newAllowedViewingNodes) )
        )
      )
    {
      _changed |= ALLOWED_VIEWING_NODES_CHANGED;
      _allowedViewingNodes = newEdge.getAllowedViewingNodes();
    }

  }

  /** Returns true if there are no changes encoded in this delta. */
  public boolean isEmpty() { return _changed == 0; }

  /** Returns the bit mask of changed fields. */
  public long getChanged() { return _changed; }

  /** Returns true if the pk field changed. */
  public boolean isPKChanged() { return (_changed & PK_CHANGED) != 0; }

  /** Returns new value of pk field or throws IllegalStateException. */
  public EdgePK getNewPK() {
    // Callers should test isPKChanged first. The bit, not the value, says whether a new PK exists,
    // because a recorded new value may itself be null.
    if( (_changed & PK_CHANGED) == 0 ) throw new IllegalStateException("no new PK value available");
    return _pk;
  }

  /** Returns delta with pk field rewritten by given value. */
  public EdgeDelta withSetPK(EdgePK  PK) {
    // cloneSubset with the complement mask copies every other changed property into a new delta,
    // so this delta is left untouched. For example, a delta with PK and comment changed yields a
    // copy that keeps the comment and takes the given PK.
    EdgeDelta d = (EdgeDelta)cloneSubset(~PK_CHANGED);
    // The bit is set even when the given value is null, so the result will later apply a null PK.
    d._changed |= PK_CHANGED;
    d._pk = PK;
    return d;
  }

  /** Returns true if the sublicense field changed. */
  public boolean isSublicenseChanged() { return (_changed & SUBLICENSE_CHANGED) != 0; }

  /** Returns new value of sublicense field or throws IllegalStateException. */
  public SublicensePK getNewSublicense() {
    if( (_changed & SUBLICENSE_CHANGED) == 0 ) throw new IllegalStateException("no new sublicense value available");
    return _sublicense;
  }

  /** Returns delta with sublicense field rewritten by given value. */
  public EdgeDelta withSetSublicense(SublicensePK  sublicense) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~SUBLICENSE_CHANGED);
    d._changed |= SUBLICENSE_CHANGED;
    d._sublicense = sublicense;
    return d;
  }

  /** Returns true if the hostNode field changed. */
  public boolean isHostNodeChanged() { return (_changed & HOST_NODE_CHANGED) != 0; }

  /** Returns new value of hostNode field or throws IllegalStateException. */
  public NodePK getNewHostNode() {
    if( (_changed & HOST_NODE_CHANGED) == 0 ) throw new IllegalStateException("no new hostNode value available");
    return _hostNode;
  }

  /** Returns delta with hostNode field rewritten by given value. */
  public EdgeDelta withSetHostNode(NodePK  hostNode) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~HOST_NODE_CHANGED);
    d._changed |= HOST_NODE_CHANGED;
    d._hostNode = hostNode;
    return d;
  }

  /** Returns true if the clientNode field changed. */
  public boolean isClientNodeChanged() { return (_changed & CLIENT_NODE_CHANGED) != 0; }

  /** Returns new value of clientNode field or throws IllegalStateException. */
  public NodePK getNewClientNode() {
    if( (_changed & CLIENT_NODE_CHANGED) == 0 ) throw new IllegalStateException("no new clientNode value available");
    return _clientNode;
  }

  /** Returns delta with clientNode field rewritten by given value. */
  public EdgeDelta withSetClientNode(NodePK  clientNode) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~CLIENT_NODE_CHANGED);
    d._changed |= CLIENT_NODE_CHANGED;
    d._clientNode = clientNode;
    return d;
  }

  /** Returns true if the suspended field changed. */
  public boolean isSuspendedChanged() { return (_changed & SUSPENDED_CHANGED) != 0; }

  /** Returns new value of suspended field or throws IllegalStateException. */
  public boolean getNewSuspended() {
    // A clear bit throws instead of returning false, so a returned false always means the property
    // was set to false.
    if( (_changed & SUSPENDED_CHANGED) == 0 ) throw new IllegalStateException("no new suspended value available");
    return _suspended;
  }

  /** Returns delta with suspended field rewritten by given value. */
  public EdgeDelta withSetSuspended(boolean  suspended) {
    // Same copy-then-set pattern as withSetPK; the original delta keeps its own suspended bit and
    // value.
    EdgeDelta d = (EdgeDelta)cloneSubset(~SUSPENDED_CHANGED);
    d._changed |= SUSPENDED_CHANGED;
    d._suspended = suspended;
    return d;
  }

  /** Returns true if the closed field changed. */
  public boolean isClosedChanged() { return (_changed & CLOSED_CHANGED) != 0; }

  /** Returns new value of closed field or throws IllegalStateException. */
  public boolean getNewClosed() {
    if( (_changed & CLOSED_CHANGED) == 0 ) throw new IllegalStateException("no new closed value available");
    return _closed;
  }

  /** Returns delta with closed field rewritten by given value. */
  public EdgeDelta withSetClosed(boolean  closed) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~CLOSED_CHANGED);
    d._changed |= CLOSED_CHANGED;
    d._closed = closed;
    return d;
  }

  /** Returns true if the homeCurrency field changed. */
  public boolean isHomeCurrencyChanged() { return (_changed & HOME_CURRENCY_CHANGED) != 0; }

  /** Returns new value of homeCurrency field or throws IllegalStateException. */
  public Currency getNewHomeCurrency() {
    if( (_changed & HOME_CURRENCY_CHANGED) == 0 ) throw new IllegalStateException("no new homeCurrency value available");
    return _homeCurrency;
  }

  /** Returns delta with homeCurrency field rewritten by given value. */
  public EdgeDelta withSetHomeCurrency(Currency  homeCurrency) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~HOME_CURRENCY_CHANGED);
    d._changed |= HOME_CURRENCY_CHANGED;
    d._homeCurrency = homeCurrency;
    return d;
  }

  /** Returns true if the hostCounterparty field changed. */
  public boolean isHostCounterpartyChanged() { return (_changed & HOST_COUNTERPARTY_CHANGED) != 0; }

  /** Returns new value of hostCounterparty field or throws IllegalStateException. */
  public CounterpartyPK getNewHostCounterparty() {
    if( (_changed & HOST_COUNTERPARTY_CHANGED) == 0 ) throw new IllegalStateException("no new hostCounterparty value available");
    return _hostCounterparty;
  }

  /** Returns delta with hostCounterparty field rewritten by given value. */
  public EdgeDelta withSetHostCounterparty(CounterpartyPK  hostCounterparty) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~HOST_COUNTERPARTY_CHANGED);
    d._changed |= HOST_COUNTERPARTY_CHANGED;
    d._hostCounterparty = hostCounterparty;
    return d;
  }

  /** Returns true if the clientCounterparty field changed. */
  public boolean isClientCounterpartyChanged() { return (_changed & CLIENT_COUNTERPARTY_CHANGED) != 0; }

  /** Returns new value of clientCounterparty field or throws IllegalStateException. */
  public CounterpartyPK getNewClientCounterparty() {
    if( (_changed & CLIENT_COUNTERPARTY_CHANGED) == 0 ) throw new IllegalStateException("no new clientCounterparty value available");
    return _clientCounterparty;
  }

  /** Returns delta with clientCounterparty field rewritten by given value. */
  public EdgeDelta withSetClientCounterparty(CounterpartyPK  clientCounterparty) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~CLIENT_COUNTERPARTY_CHANGED);
    d._changed |= CLIENT_COUNTERPARTY_CHANGED;
    d._clientCounterparty = clientCounterparty;
    return d;
  }

  /** Returns true if the balances field changed. */
  public boolean isBalancesChanged() { return (_changed & BALANCES_CHANGED) != 0; }

  /** Returns new value of balances field or throws IllegalStateException. */
  public BalancePKSet getNewBalances() {
    if( (_changed & BALANCES_CHANGED) == 0 ) throw new IllegalStateException("no new balances value available");
    return _balances;
  }

  /** Returns delta with balances field rewritten by given value. */
  public EdgeDelta withSetBalances(BalancePKSet  balances) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~BALANCES_CHANGED);
    d._changed |= BALANCES_CHANGED;
    d._balances = balances;
    return d;
  }

  /** Returns true if the balanceByCurrency field changed. */
  public boolean isBalanceByCurrencyChanged() { return (_changed & BALANCE_BY_CURRENCY_CHANGED) != 0; }

  /** Returns new value of balanceByCurrency field or throws IllegalStateException. */
  public ImmutableHashMap<Currency,BalancePK> getNewBalanceByCurrency() {
    if( (_changed & BALANCE_BY_CURRENCY_CHANGED) == 0 ) throw new IllegalStateException("no new balanceByCurrency value available");
    return _balanceByCurrency;
  }

  /** Returns delta with balanceByCurrency field rewritten by given value. */
  public EdgeDelta withSetBalanceByCurrency(ImmutableHashMap<Currency,BalancePK>  balanceByCurrency) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~BALANCE_BY_CURRENCY_CHANGED);
    d._changed |= BALANCE_BY_CURRENCY_CHANGED;
    d._balanceByCurrency = balanceByCurrency;
    return d;
  }

  /** Returns true if the comment field changed. */
  public boolean isCommentChanged() { return (_changed & COMMENT_CHANGED) != 0; }

  /** Returns new value of comment field or throws IllegalStateException. */
  public String getNewComment() {
    if( (_changed & COMMENT_CHANGED) == 0 ) throw new IllegalStateException("no new comment value available");
    return _comment;
  }

  /** Returns delta with comment field rewritten by given value. */
  public EdgeDelta withSetComment(String  comment) {
    // Only non-null comments are length checked; null is accepted and recorded as a change to
    // null.
    if( comment != null ) {
      // The limit is inclusive: a 500-character comment passes and one of 501 throws. The check
      // runs before cloning, so a rejected call creates no delta, and the message includes the
      // whole rejected string.
      if( comment.length()> 500  )  throw new IllegalArgumentException("string '" + comment + "' is too long, max allowed length is 500");
    }
    EdgeDelta d = (EdgeDelta)cloneSubset(~COMMENT_CHANGED);
    d._changed |= COMMENT_CHANGED;
    d._comment = comment;
    return d;
  }

  /** Returns true if the allowedViewingNodes field changed. */
  public boolean isAllowedViewingNodesChanged() { return (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0; }

  /** Returns new value of allowedViewingNodes field or throws IllegalStateException. */
  public NodePKSet getNewAllowedViewingNodes() {
    if( (_changed & ALLOWED_VIEWING_NODES_CHANGED) == 0 ) throw new IllegalStateException("no new allowedViewingNodes value available");
    return _allowedViewingNodes;
  }

  /** Returns delta with allowedViewingNodes field rewritten by given value. */
  public EdgeDelta withSetAllowedViewingNodes(NodePKSet  allowedViewingNodes) {
    EdgeDelta d = (EdgeDelta)cloneSubset(~ALLOWED_VIEWING_NODES_CHANGED);
    d._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    d._allowedViewingNodes = allowedViewingNodes;
    return d;
  }

  /**
   * Treats that as happening after this, so wherever both change a property, the value from that
   * wins. that must be an EdgeDelta or the cast throws ClassCastException.
   */
  public BusinessObjectDelta join(BusinessObjectDelta that) { return join(new EdgeDelta[] { this, (EdgeDelta)that }); }

  /**
   * Writes each marked value into the given Edge through its setters in flag order, and leaves
   * unmarked properties as they are.
   */
  public void applyTo(BusinessObject bo) {
    // An empty delta touches neither the object nor its interceptor.
    if( _changed == 0 ) return; // short-cut

    // The cast requires an Edge; any other BusinessObject throws ClassCastException.
    Edge subj = (Edge)bo;

    // The current interceptor is saved here so the finally block can reattach it.
    BusinessObject.Interceptor interceptor = subj._getInterceptor();
    // The setters run with no interceptor attached, and the interceptor hears about the batch only
    // through the before and after calls around it.
    subj._setInterceptor(null);
    // The object returned before the change is handed back unchanged to
    // businessObjectAfterTransientChange.
    Object context = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(subj);
    try {
      // Each setter runs only for a marked property, so a null is applied only when null was
      // recorded as the new value.
      if( (_changed & PK_CHANGED ) != 0 ) subj.setPK(_pk);
      if( (_changed & SUBLICENSE_CHANGED ) != 0 ) subj.setSublicense(_sublicense);
      if( (_changed & HOST_NODE_CHANGED ) != 0 ) subj.setHostNode(_hostNode);
      if( (_changed & CLIENT_NODE_CHANGED ) != 0 ) subj.setClientNode(_clientNode);
      if( (_changed & SUSPENDED_CHANGED ) != 0 ) subj.setSuspended(_suspended);
      if( (_changed & CLOSED_CHANGED ) != 0 ) subj.setClosed(_closed);
      if( (_changed & HOME_CURRENCY_CHANGED ) != 0 ) subj.setHomeCurrency(_homeCurrency);
      if( (_changed & HOST_COUNTERPARTY_CHANGED ) != 0 ) subj.setHostCounterparty(_hostCounterparty);
      if( (_changed & CLIENT_COUNTERPARTY_CHANGED ) != 0 ) subj.setClientCounterparty(_clientCounterparty);
      if( (_changed & BALANCES_CHANGED ) != 0 ) subj.setBalances(_balances);
      if( (_changed & BALANCE_BY_CURRENCY_CHANGED ) != 0 ) subj.setBalanceByCurrency(_balanceByCurrency);
      if( (_changed & COMMENT_CHANGED ) != 0 ) subj.setComment(_comment);
      if( (_changed & ALLOWED_VIEWING_NODES_CHANGED ) != 0 ) subj.setAllowedViewingNodes(_allowedViewingNodes);
    } // try
    finally {// restore interceptor back
      // Runs even when a setter throws, so the interceptor is reattached and told that the change
      // ended. With no interceptor there was nothing to restore.
      if( interceptor != null ) {
        subj._setInterceptor(interceptor);
        interceptor.businessObjectAfterTransientChange(subj,context);
      }
    } // finally
  }

  /**
   * Copies into a new delta only the properties marked both here and in changeMask. The getters
   * cannot throw, because each is reached only when its bit is set. For example, mask 0x801 (PK
   * and comment) with changeMask ~PK_CHANGED gives 0x800, a delta that holds only the comment.
   * Values are shared by reference, not copied.
   */
  public BusinessObjectDelta cloneSubset(long changeMask) {
    EdgeDelta rv = new EdgeDelta();
    long jointChanged = getChanged() & changeMask;
    rv._changed = jointChanged;
    if( (jointChanged & PK_CHANGED) != 0 ) rv._pk = getNewPK();
    if( (jointChanged & SUBLICENSE_CHANGED) != 0 ) rv._sublicense = getNewSublicense();
    if( (jointChanged & HOST_NODE_CHANGED) != 0 ) rv._hostNode = getNewHostNode();
    if( (jointChanged & CLIENT_NODE_CHANGED) != 0 ) rv._clientNode = getNewClientNode();
    if( (jointChanged & SUSPENDED_CHANGED) != 0 ) rv._suspended = getNewSuspended();
    if( (jointChanged & CLOSED_CHANGED) != 0 ) rv._closed = getNewClosed();
    if( (jointChanged & HOME_CURRENCY_CHANGED) != 0 ) rv._homeCurrency = getNewHomeCurrency();
    if( (jointChanged & HOST_COUNTERPARTY_CHANGED) != 0 ) rv._hostCounterparty = getNewHostCounterparty();
    if( (jointChanged & CLIENT_COUNTERPARTY_CHANGED) != 0 ) rv._clientCounterparty = getNewClientCounterparty();
    if( (jointChanged & BALANCES_CHANGED) != 0 ) rv._balances = getNewBalances();
    if( (jointChanged & BALANCE_BY_CURRENCY_CHANGED) != 0 ) rv._balanceByCurrency = getNewBalanceByCurrency();
    if( (jointChanged & COMMENT_CHANGED) != 0 ) rv._comment = getNewComment();
    if( (jointChanged & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) rv._allowedViewingNodes = getNewAllowedViewingNodes();
    return rv;
  }

  /**
   * Lists names for the bits of the changed argument, not of this delta's own mask, so it reads no
   * values and can describe any mask.
   */
  public StringBuilder appendFieldNames(StringBuilder out,long changed,String fldSep)
  {
    // The flag turns true after the first name, so fldSep is written only between names: mask 0x21
    // with ", " gives "PK, closed".
    boolean enteringFldSep = false;
    if( (changed & PK_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("PK"); }
    if( (changed & SUBLICENSE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("sublicense"); }
    if( (changed & HOST_NODE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("hostNode"); }
    if( (changed & CLIENT_NODE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("clientNode"); }
    if( (changed & SUSPENDED_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("suspended"); }
    if( (changed & CLOSED_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("closed"); }
    if( (changed & HOME_CURRENCY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("homeCurrency"); }
    if( (changed & HOST_COUNTERPARTY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("hostCounterparty"); }
    if( (changed & CLIENT_COUNTERPARTY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("clientCounterparty"); }
    if( (changed & BALANCES_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("balances"); }
    if( (changed & BALANCE_BY_CURRENCY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("balanceByCurrency"); }
    if( (changed & COMMENT_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("comment"); }
    if( (changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("allowedViewingNodes"); }
    return out;
  }

  /**
   * Reads each value through its getNew accessor, so every bit in changed must also be set in
   * getChanged(), or that accessor throws IllegalStateException. StringBuilder appends a null
   * value as the text null.
   */
  public StringBuilder appendFieldValues(StringBuilder out,long changed,String fldSep,String nameAndValueSep)
  {
    boolean enteringFldSep = false;
    if( (changed & PK_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("PK").append(nameAndValueSep).append(getNewPK()); }
    if( (changed & SUBLICENSE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("sublicense").append(nameAndValueSep).append(getNewSublicense()); }
    if( (changed & HOST_NODE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("hostNode").append(nameAndValueSep).append(getNewHostNode()); }
    if( (changed & CLIENT_NODE_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("clientNode").append(nameAndValueSep).append(getNewClientNode()); }
    if( (changed & SUSPENDED_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("suspended").append(nameAndValueSep).append(getNewSuspended()); }
    if( (changed & CLOSED_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("closed").append(nameAndValueSep).append(getNewClosed()); }
    if( (changed & HOME_CURRENCY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("homeCurrency").append(nameAndValueSep).append(getNewHomeCurrency()); }
    if( (changed & HOST_COUNTERPARTY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("hostCounterparty").append(nameAndValueSep).append(getNewHostCounterparty()); }
    if( (changed & CLIENT_COUNTERPARTY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("clientCounterparty").append(nameAndValueSep).append(getNewClientCounterparty()); }
    if( (changed & BALANCES_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("balances").append(nameAndValueSep).append(getNewBalances()); }
    if( (changed & BALANCE_BY_CURRENCY_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("balanceByCurrency").append(nameAndValueSep).append(getNewBalanceByCurrency()); }
    if( (changed & COMMENT_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("comment").append(nameAndValueSep).append(getNewComment()); }
    if( (changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) { if( enteringFldSep ) out.append(fldSep); else enteringFldSep = true; out.append("allowedViewingNodes").append(nameAndValueSep).append(getNewAllowedViewingNodes()); }
    return out;
  }

  /**
   * Joins the whole array; an empty array gives an empty delta.
   */
  public static EdgeDelta join(EdgeDelta[] trans) { return join(trans,0,trans.length); }

  /*
   * Joins given array of transitions into a single one assuming that transition
   * with index p happened *after* transition with index q if p > q.
   */
  public static EdgeDelta join(EdgeDelta[] trans,int offset,int len) {
    EdgeDelta rv = new EdgeDelta();

    // Walks from the newest delta to the oldest, so the first delta found to change a property
    // supplies its value and older ones cannot overwrite it.
    for( int index = offset + len - 1; index >= offset; --index ) {
      EdgeDelta change = trans[index];

      // Masks out properties already taken from a later delta. For example, if trans[0] sets
      // comment to "a" and closed to true and trans[1] sets comment to "b", index 1 is read first
      // and takes "b". At index 0 only the closed bit is left, so the result has comment "b" and
      // closed true.
      long jointChanged = change.getChanged() & ~rv._changed;
      
      if( (jointChanged & PK_CHANGED) != 0 ) {
        rv._pk = change.getNewPK();
      }

      if( (jointChanged & SUBLICENSE_CHANGED) != 0 ) {
        rv._sublicense = change.getNewSublicense();
      }

      if( (jointChanged & HOST_NODE_CHANGED) != 0 ) {
        rv._hostNode = change.getNewHostNode();
      }

      if( (jointChanged & CLIENT_NODE_CHANGED) != 0 ) {
        rv._clientNode = change.getNewClientNode();
      }

      if( (jointChanged & SUSPENDED_CHANGED) != 0 ) {
        rv._suspended = change.getNewSuspended();
      }

      if( (jointChanged & CLOSED_CHANGED) != 0 ) {
        rv._closed = change.getNewClosed();
      }

      if( (jointChanged & HOME_CURRENCY_CHANGED) != 0 ) {
        rv._homeCurrency = change.getNewHomeCurrency();
      }

      if( (jointChanged & HOST_COUNTERPARTY_CHANGED) != 0 ) {
        rv._hostCounterparty = change.getNewHostCounterparty();
      }

      if( (jointChanged & CLIENT_COUNTERPARTY_CHANGED) != 0 ) {
        rv._clientCounterparty = change.getNewClientCounterparty();
      }

      if( (jointChanged & BALANCES_CHANGED) != 0 ) {
        rv._balances = change.getNewBalances();
      }

      if( (jointChanged & BALANCE_BY_CURRENCY_CHANGED) != 0 ) {
        rv._balanceByCurrency = change.getNewBalanceByCurrency();
      }

      if( (jointChanged & COMMENT_CHANGED) != 0 ) {
        rv._comment = change.getNewComment();
      }

      if( (jointChanged & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) {
        rv._allowedViewingNodes = change.getNewAllowedViewingNodes();
      }

// finally update changed fields of result
      rv._changed |= jointChanged;
    }

    // The result's mask is the union of all input masks in the range, and its values are shared by
    // reference with the inputs.
    return rv;
  }

/*
 * Implements externalizable.
 */
  public void readExternal(ObjectInput in)
    throws ClassNotFoundException, IOException
  {
    // A cached hash would belong to the previous content, so it is cleared before new fields are
    // read.
    _hash = 0;
    // The mask comes first, in IOUtil's packed-long form, and decides which values follow. Each
    // value is read only if its bit is set, in the exact order writeExternal wrote them.
    _changed = IOUtil.readPackedLong(in);

    // Fields whose bits are clear keep whatever they held before this call.
    if( (_changed & PK_CHANGED) != 0 )
      _pk = (EdgePK)IOUtil.readObject(in);

    if( (_changed & SUBLICENSE_CHANGED) != 0 )
      _sublicense = (SublicensePK)IOUtil.readObject(in);

    if( (_changed & HOST_NODE_CHANGED) != 0 )
      _hostNode = (NodePK)IOUtil.readObject(in);

    if( (_changed & CLIENT_NODE_CHANGED) != 0 )
      _clientNode = (NodePK)IOUtil.readObject(in);

    // Booleans are read as raw booleans, not through IOUtil.readObject, matching writeExternal.
    if( (_changed & SUSPENDED_CHANGED) != 0 )
      _suspended = in.readBoolean();

    if( (_changed & CLOSED_CHANGED) != 0 )
      _closed = in.readBoolean();

    if( (_changed & HOME_CURRENCY_CHANGED) != 0 )
      _homeCurrency = (Currency)IOUtil.readObject(in);

    if( (_changed & HOST_COUNTERPARTY_CHANGED) != 0 )
      _hostCounterparty = (CounterpartyPK)IOUtil.readObject(in);

    if( (_changed & CLIENT_COUNTERPARTY_CHANGED) != 0 )
      _clientCounterparty = (CounterpartyPK)IOUtil.readObject(in);

    if( (_changed & BALANCES_CHANGED) != 0 )
      _balances = (BalancePKSet)IOUtil.readObject(in);

    if( (_changed & BALANCE_BY_CURRENCY_CHANGED) != 0 )
      _balanceByCurrency = (ImmutableHashMap)IOUtil.readObject(in);

    if( (_changed & COMMENT_CHANGED) != 0 )
      _comment = (String)IOUtil.readObject(in);

    if( (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 )
      _allowedViewingNodes = (NodePKSet)IOUtil.readObject(in);

  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Writes the mask and then only the marked values, in flag order. readExternal depends on this
    // order, so a property added here must be added at the same position there.
    IOUtil.writePackedLong(out,_changed);

    if( ( _changed & PK_CHANGED ) != 0 ) IOUtil.writeObject(out,_pk);
    if( ( _changed & SUBLICENSE_CHANGED ) != 0 ) IOUtil.writeObject(out,_sublicense);
    if( ( _changed & HOST_NODE_CHANGED ) != 0 ) IOUtil.writeObject(out,_hostNode);
    if( ( _changed & CLIENT_NODE_CHANGED ) != 0 ) IOUtil.writeObject(out,_clientNode);
    if( ( _changed & SUSPENDED_CHANGED ) != 0 ) out.writeBoolean(_suspended);
    if( ( _changed & CLOSED_CHANGED ) != 0 ) out.writeBoolean(_closed);
    if( ( _changed & HOME_CURRENCY_CHANGED ) != 0 ) IOUtil.writeObject(out,_homeCurrency);
    if( ( _changed & HOST_COUNTERPARTY_CHANGED ) != 0 ) IOUtil.writeObject(out,_hostCounterparty);
    if( ( _changed & CLIENT_COUNTERPARTY_CHANGED ) != 0 ) IOUtil.writeObject(out,_clientCounterparty);
    if( ( _changed & BALANCES_CHANGED ) != 0 ) IOUtil.writeObject(out,_balances);
    if( ( _changed & BALANCE_BY_CURRENCY_CHANGED ) != 0 ) IOUtil.writeObject(out,_balanceByCurrency);
    if( ( _changed & COMMENT_CHANGED ) != 0 ) IOUtil.writeObject(out,_comment);
    if( ( _changed & ALLOWED_VIEWING_NODES_CHANGED ) != 0 ) IOUtil.writeObject(out,_allowedViewingNodes);
  }

/*
 * Implements Packable
 */
  public static final P PACKER = new P();


  /**
   * Returns the shared P instance, which delegates to the static pack methods below.
   */
  public Packer getPacker() { return PACKER; }

  /**
   * Stateless adapter that routes the Packer interface to _readPackedImpl and _writePackedImpl.
   */
  public static class P extends AbstractPacker {
    @Override
    public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
      return EdgeDelta._readPackedImpl(in);
    }

    @Override
    public void writePacked(PackedDataSink out,Object object) throws IOException {
      // The cast throws ClassCastException for objects that are not EdgeDelta; null passes the
      // cast and is written as the null marker.
      EdgeDelta._writePackedImpl(out,(EdgeDelta)object);
    }

  } // class P

  /**
   * Packs the balanceByCurrency map with Currency.PACKER for keys and BalancePK.PACKER for values;
   * reader and writer share this one instance.
   */
  private static final Packer BALANCE_BY_CURRENCY_PACKER = new ImmutableHashMapPacker(Currency.PACKER,false,BalancePK.PACKER,false);

  static EdgeDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
    // The version int doubles as a null marker: the complement of PACKED_FORM_VERSION means the
    // writer was given null.
    int version = in.readInt();
    if( version == ~PACKED_FORM_VERSION ) return null;
    // Any other value means the data is not a packed EdgeDelta of this form, so reading stops
    // before the mask.
    if( version != PACKED_FORM_VERSION)
      throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);

    EdgeDelta rv = new EdgeDelta();

    // Unlike writeExternal's packed long, this form stores the mask as a full long.
    long changed; rv._changed = changed = in.readLong();

    
    // Values follow in flag order, each read through the packer of its type, matching
    // _writePackedImpl.
    if( (changed & PK_CHANGED) != 0 ) rv._pk = (EdgePK)EdgePK.PACKER.readPacked(in);
    
    if( (changed & SUBLICENSE_CHANGED) != 0 ) rv._sublicense = (SublicensePK)SublicensePK.PACKER.readPacked(in);
    
    if( (changed & HOST_NODE_CHANGED) != 0 ) rv._hostNode = (NodePK)NodePK.PACKER.readPacked(in);
    
    if( (changed & CLIENT_NODE_CHANGED) != 0 ) rv._clientNode = (NodePK)NodePK.PACKER.readPacked(in);
    
    if( (changed & SUSPENDED_CHANGED) != 0 ) rv._suspended = in.readBoolean();
    
    if( (changed & CLOSED_CHANGED) != 0 ) rv._closed = in.readBoolean();
    
    if( (changed & HOME_CURRENCY_CHANGED) != 0 ) rv._homeCurrency = (Currency)Currency.PACKER.readPacked(in);
    
    if( (changed & HOST_COUNTERPARTY_CHANGED) != 0 ) rv._hostCounterparty = (CounterpartyPK)CounterpartyPK.PACKER.readPacked(in);
    
    if( (changed & CLIENT_COUNTERPARTY_CHANGED) != 0 ) rv._clientCounterparty = (CounterpartyPK)CounterpartyPK.PACKER.readPacked(in);
    
    if( (changed & BALANCES_CHANGED) != 0 ) rv._balances = (BalancePKSet)BalancePKSet.PACKER.readPacked(in);
    
    if( (changed & BALANCE_BY_CURRENCY_CHANGED) != 0 ) rv._balanceByCurrency = (ImmutableHashMap<Currency,BalancePK>)BALANCE_BY_CURRENCY_PACKER.readPacked(in);
    
    if( (changed & COMMENT_CHANGED) != 0 ) rv._comment = (String)StringPacker.INSTANCE.readPacked(in);
    
    if( (changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) rv._allowedViewingNodes = (NodePKSet)NodePKSet.PACKER.readPacked(in);
    return rv;
  }

  static void _writePackedImpl(PackedDataSink           out, EdgeDelta object) throws IOException
  {
    // Null is encoded as the complemented version alone, with no mask and no values.
    if( object == null ) { out.writeInt(~PACKED_FORM_VERSION); return; }
    out.writeInt(PACKED_FORM_VERSION);
    long changed = object._changed;
    out.writeLong(changed);

    
    // Each packer here must be the same one _readPackedImpl uses at the same position, or the
    // reader desynchronises.
    if( (changed & PK_CHANGED) != 0 ) EdgePK.PACKER.writePacked(out,object._pk);
    
    if( (changed & SUBLICENSE_CHANGED) != 0 ) SublicensePK.PACKER.writePacked(out,object._sublicense);
    
    if( (changed & HOST_NODE_CHANGED) != 0 ) NodePK.PACKER.writePacked(out,object._hostNode);
    
    if( (changed & CLIENT_NODE_CHANGED) != 0 ) NodePK.PACKER.writePacked(out,object._clientNode);
    
    if( (changed & SUSPENDED_CHANGED) != 0 ) out.writeBoolean(object._suspended);
    
    if( (changed & CLOSED_CHANGED) != 0 ) out.writeBoolean(object._closed);
    
    if( (changed & HOME_CURRENCY_CHANGED) != 0 ) Currency.PACKER.writePacked(out,object._homeCurrency);
    
    if( (changed & HOST_COUNTERPARTY_CHANGED) != 0 ) CounterpartyPK.PACKER.writePacked(out,object._hostCounterparty);
    
    if( (changed & CLIENT_COUNTERPARTY_CHANGED) != 0 ) CounterpartyPK.PACKER.writePacked(out,object._clientCounterparty);
    
    if( (changed & BALANCES_CHANGED) != 0 ) BalancePKSet.PACKER.writePacked(out,object._balances);
    
    if( (changed & BALANCE_BY_CURRENCY_CHANGED) != 0 ) BALANCE_BY_CURRENCY_PACKER.writePacked(out,object._balanceByCurrency);
    
    if( (changed & COMMENT_CHANGED) != 0 ) StringPacker.INSTANCE.writePacked(out,object._comment);
    
    if( (changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) NodePKSet.PACKER.writePacked(out,object._allowedViewingNodes);
  }

  /**
   * Two deltas are equal when their masks match and every marked value matches. Unmarked fields
   * are ignored, so leftover values cannot affect equality.
   */
  public boolean equals(Object that) {
    if( !(that instanceof EdgeDelta) ) return false;

    EdgeDelta t = (EdgeDelta)that;
    // Masks must match exactly, so a delta that sets comment to null differs from one that leaves
    // comment unchanged.
    if( getChanged() != t.getChanged() ) return false;

    long jointChange = _changed;
    EdgeDelta l = this, r = t;
    Object lv,rv;
    // Same null-safe test as the constructor: identical references or equal objects match, and a
    // null against a non-null does not.
    if( (jointChange & PK_CHANGED) != 0 &&
        (lv = l.getNewPK()) != (rv = r.getNewPK()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & SUBLICENSE_CHANGED) != 0 &&
        (lv = l.getNewSublicense()) != (rv = r.getNewSublicense()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & HOST_NODE_CHANGED) != 0 &&
        (lv = l.getNewHostNode()) != (rv = r.getNewHostNode()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & CLIENT_NODE_CHANGED) != 0 &&
        (lv = l.getNewClientNode()) != (rv = r.getNewClientNode()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    // Booleans compare directly.
    if( (jointChange & SUSPENDED_CHANGED) != 0 &&
        l.getNewSuspended() != r.getNewSuspended() ) return false;
    if( (jointChange & CLOSED_CHANGED) != 0 &&
        l.getNewClosed() != r.getNewClosed() ) return false;
    if( (jointChange & HOME_CURRENCY_CHANGED) != 0 &&
        (lv = l.getNewHomeCurrency()) != (rv = r.getNewHomeCurrency()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & HOST_COUNTERPARTY_CHANGED) != 0 &&
        (lv = l.getNewHostCounterparty()) != (rv = r.getNewHostCounterparty()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & CLIENT_COUNTERPARTY_CHANGED) != 0 &&
        (lv = l.getNewClientCounterparty()) != (rv = r.getNewClientCounterparty()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & BALANCES_CHANGED) != 0 &&
        (lv = l.getNewBalances()) != (rv = r.getNewBalances()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & BALANCE_BY_CURRENCY_CHANGED) != 0 &&
        (lv = l.getNewBalanceByCurrency()) != (rv = r.getNewBalanceByCurrency()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & COMMENT_CHANGED) != 0 &&
        (lv = l.getNewComment()) != (rv = r.getNewComment()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    if( (jointChange & ALLOWED_VIEWING_NODES_CHANGED) != 0 &&
        (lv = l.getNewAllowedViewingNodes()) != (rv = r.getNewAllowedViewingNodes()) && (lv == null || rv == null || !lv.equals(rv)) ) return false;
    return true;
  }

  /**
   * Mixes the mask and each marked value in flag order, so deltas that are equal by equals get the
   * same hash.
   */
  public int hashCode() {
    // 0 marks the cache as empty; the result is computed once and reused.
    if( _hash == 0) {
      // Starts from the mask folded to an int: the low 32 bits xor the high 32 bits times 29. When
      // only the defined flags are set, the high half is 0 and h starts as the mask itself, for
      // example 2048 for a comment-only delta.
      int h = ((int)_changed) ^ ( (int)(_changed >>> 32 ) )*29;

      // Each step multiplies h by 137 in long arithmetic, folds the high 32 bits into the low,
      // then xors in the value's hash, using 0 for null. In the comment-only example, 2048*137 is
      // 280576 with a zero high half, so h becomes 280576 xor the comment's hash.
      if( (_changed & PK_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewPK()) == null ? 0 : getNewPK().hashCode() ); }
      if( (_changed & SUBLICENSE_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewSublicense()) == null ? 0 : getNewSublicense().hashCode() ); }
      if( (_changed & HOST_NODE_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewHostNode()) == null ? 0 : getNewHostNode().hashCode() ); }
      if( (_changed & CLIENT_NODE_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewClientNode()) == null ? 0 : getNewClientNode().hashCode() ); }
      // Booleans contribute 1 for true and 0 for false.
      if( (_changed & SUSPENDED_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( getNewSuspended() ? 1 : 0 ); }
      if( (_changed & CLOSED_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( getNewClosed() ? 1 : 0 ); }
      if( (_changed & HOME_CURRENCY_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewHomeCurrency()) == null ? 0 : getNewHomeCurrency().hashCode() ); }
      if( (_changed & HOST_COUNTERPARTY_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewHostCounterparty()) == null ? 0 : getNewHostCounterparty().hashCode() ); }
      if( (_changed & CLIENT_COUNTERPARTY_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewClientCounterparty()) == null ? 0 : getNewClientCounterparty().hashCode() ); }
      if( (_changed & BALANCES_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewBalances()) == null ? 0 : getNewBalances().hashCode() ); }
      if( (_changed & BALANCE_BY_CURRENCY_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewBalanceByCurrency()) == null ? 0 : getNewBalanceByCurrency().hashCode() ); }
      if( (_changed & COMMENT_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewComment()) == null ? 0 : getNewComment().hashCode() ); }
      if( (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 ) { h = (int) ( (h*137l) ^ ( (h*137l) >>> 32 ) ) ^ ( ((Object)getNewAllowedViewingNodes()) == null ? 0 : getNewAllowedViewingNodes().hashCode() ); }
      // A computed 0 is replaced by 100, so the cache sentinel stays unambiguous.
      _hash = h == 0 ? 100 : h;
    }
    return _hash;
  }

  /**
   * The text form is the XML fragment that XMLUtil.getXMLFragment produces for this object.
   */
  public String toString() { return XMLUtil.getXMLFragment(this); }

/*
 * Implements DOMCustomRecreatable
 */

  public String defaultElementName() { return null; }

  /**
   * Appends one child per marked property, built by encodeBeanProperty under the Edge property
   * name. The mask itself is not written, because decodeFromElement rebuilds it from the names
   * present.
   */
  public void encodeToElement(DOMEncoder encoder,Element e) {
    
    if( (_changed & PK_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"PK",_pk));
    
    if( (_changed & SUBLICENSE_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"sublicense",_sublicense));
    
    if( (_changed & HOST_NODE_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"hostNode",_hostNode));
    
    if( (_changed & CLIENT_NODE_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"clientNode",_clientNode));
    
    if( (_changed & SUSPENDED_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"suspended",_suspended));
    
    if( (_changed & CLOSED_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"closed",_closed));
    
    if( (_changed & HOME_CURRENCY_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"homeCurrency",_homeCurrency));
    
    if( (_changed & HOST_COUNTERPARTY_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"hostCounterparty",_hostCounterparty));
    
    if( (_changed & CLIENT_COUNTERPARTY_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"clientCounterparty",_clientCounterparty));
    
    if( (_changed & BALANCES_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"balances",_balances));
    
    if( (_changed & BALANCE_BY_CURRENCY_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"balanceByCurrency",_balanceByCurrency));
    
    if( (_changed & COMMENT_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"comment",_comment));
    
    if( (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 )
      e.appendChild(encoder.encodeBeanProperty(Edge.class,"allowedViewingNodes",_allowedViewingNodes));
    
  }

  /**
   * Builds a delta from named child elements. For each property name present, it decodes the value
   * with the matching type, removes that entry from fldStreams and sets the bit. An absent name
   * leaves its bit clear, so input with none of these names gives an empty delta.
   */
  public static Object decodeFromElement(DOMDecoder decoder,DOMDecoder.ElementList fldStreams) {
    EdgeDelta rv = new EdgeDelta();
    
    // The names tested here must match those written by encodeToElement, or the property is
    // dropped on the round trip.
    if( fldStreams.peek("PK") != null ) {
      rv._pk = 
        (EdgePK)decoder.decode(fldStreams.remove("PK"),EdgePK.class);

      rv._changed |= PK_CHANGED;
    }
    
    if( fldStreams.peek("sublicense") != null ) {
      rv._sublicense = 
        (SublicensePK)decoder.decode(fldStreams.remove("sublicense"),SublicensePK.class);

      rv._changed |= SUBLICENSE_CHANGED;
    }
    
    if( fldStreams.peek("hostNode") != null ) {
      rv._hostNode = 
        (NodePK)decoder.decode(fldStreams.remove("hostNode"),NodePK.class);

      rv._changed |= HOST_NODE_CHANGED;
    }
    
    if( fldStreams.peek("clientNode") != null ) {
      rv._clientNode = 
        (NodePK)decoder.decode(fldStreams.remove("clientNode"),NodePK.class);

      rv._changed |= CLIENT_NODE_CHANGED;
    }
    
    if( fldStreams.peek("suspended") != null ) {
      // The decoder returns a boxed Boolean, which is unboxed here.
      rv._suspended = 
        ((Boolean)decoder.decode(fldStreams.remove("suspended"),boolean.class)).booleanValue();

      rv._changed |= SUSPENDED_CHANGED;
    }
    
    if( fldStreams.peek("closed") != null ) {
      rv._closed = 
        ((Boolean)decoder.decode(fldStreams.remove("closed"),boolean.class)).booleanValue();

      rv._changed |= CLOSED_CHANGED;
    }
    
    if( fldStreams.peek("homeCurrency") != null ) {
      rv._homeCurrency = 
        (Currency)decoder.decode(fldStreams.remove("homeCurrency"),Currency.class);

      rv._changed |= HOME_CURRENCY_CHANGED;
    }
    
    if( fldStreams.peek("hostCounterparty") != null ) {
      rv._hostCounterparty = 
        (CounterpartyPK)decoder.decode(fldStreams.remove("hostCounterparty"),CounterpartyPK.class);

      rv._changed |= HOST_COUNTERPARTY_CHANGED;
    }
    
    if( fldStreams.peek("clientCounterparty") != null ) {
      rv._clientCounterparty = 
        (CounterpartyPK)decoder.decode(fldStreams.remove("clientCounterparty"),CounterpartyPK.class);

      rv._changed |= CLIENT_COUNTERPARTY_CHANGED;
    }
    
    if( fldStreams.peek("balances") != null ) {
      rv._balances = 
        (BalancePKSet)decoder.decode(fldStreams.remove("balances"),BalancePKSet.class);

      rv._changed |= BALANCES_CHANGED;
    }
    
    if( fldStreams.peek("balanceByCurrency") != null ) {
      // Decoded by the raw ImmutableHashMap class; no key or value types are given to the decoder.
      rv._balanceByCurrency = 
        (ImmutableHashMap)decoder.decode(fldStreams.remove("balanceByCurrency"),ImmutableHashMap.class);

      rv._changed |= BALANCE_BY_CURRENCY_CHANGED;
    }
    
    if( fldStreams.peek("comment") != null ) {
      rv._comment = 
        (String)decoder.decode(fldStreams.remove("comment"),String.class);

      rv._changed |= COMMENT_CHANGED;
    }
    
    if( fldStreams.peek("allowedViewingNodes") != null ) {
      rv._allowedViewingNodes = 
        (NodePKSet)decoder.decode(fldStreams.remove("allowedViewingNodes"),NodePKSet.class);

      rv._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    }
    // Fields whose names were absent keep their defaults, null or false.
    return rv;
  }

}
