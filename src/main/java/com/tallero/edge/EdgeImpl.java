/*
 * Holds one edge record: keys of a host and a client node, of host and client counterparties and
 * of a sublicense, a home currency, balance keys with a per-currency lookup, a comment, a set of
 * viewing nodes, and suspended and closed flags. Each setter runs an access check and wraps its
 * assignment in before/after change notifications from the base class, and getters of the six
 * non-key properties run a read check. Equality compares every property, and the hash is computed
 * lazily and cached in _hash. Three serialized forms are kept: Externalizable through the setters,
 * a versioned packed form that writes fields and the cached hash directly, and a DOM form built
 * from the bean properties. A summary string is built by filling a resource-loaded pattern with
 * edge values and optional node and counterparty objects.
 */
package com.tallero.edge;

import com.tallero.bal.BalancePK;
import com.tallero.bal.BalancePKSet;
import com.tallero.ctrpty.Counterparty;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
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
import java.text.Format;

import org.w3c.dom.Element;

/**
 * Business object for one edge; the property set here must stay in the same order across
 * writeExternal, readExternal, both packed methods, equalsImpl and hashCodeImpl, or the streams
 * and the hash stop lining up.
 */
public class EdgeImpl extends AbstractBusinessObject
    implements Edge, Externalizable, Packable, DOMCustomRecreatable
{
//--------------------------------------------------------------------------------------------
    private static final long serialVersionUID =
        SerialVersionHelper.getUID (EdgeImpl.class) ^ 0L;
//--------------------------------------------------------------------------------------------
    static final int PACKED_FORM_VERSION = 823697751;

    /**
     * Primary key of the edge; a null key gives -1 in slot 0 of format.
     */
    private EdgePK        _pk;
    /**
     * Key of the sublicense the edge belongs to.
     */
    private SublicensePK  _sublicense;
    /**
     * Key of the host-side node; format reads it with no null check.
     */
    private NodePK        _hostNode;
    /**
     * Key of the client-side node; format reads it with no null check.
     */
    private NodePK        _clientNode;
    private boolean       _suspended;
    private boolean       _closed;
    private Currency      _homeCurrency;
    private CounterpartyPK _hostCounterparty;
    private CounterpartyPK _clientCounterparty;
    /**
     * Set through setBalances, which turns null into BalancePKSet.EMPTY; the packed reader and the
     * hash-taking constructor store whatever they are given.
     */
    private BalancePKSet  _balances;
    /**
     * Balance key per currency; unlike the sets, setBalanceByCurrency stores null as is.
     */
    private ImmutableHashMap<Currency,BalancePK> _balanceByCurrency;
    /**
     * Set through setComment, which turns null into "" and rejects anything over 500 characters.
     */
    private String        _comment;
    /**
     * Set through setAllowedViewingNodes, which turns null into NodePKSet.EMPTY.
     */
    private NodePKSet     _allowedViewingNodes;

    // no-arg constructor for serialization !!NOT FOR GENERAL USE!!
    public EdgeImpl ()
    {
    }

    /**
     * Public constructor that goes through every setter, so nulls are replaced and the comment
     * length is checked and change events fire; the locking level is set to 3 only after all
     * properties are in place.
     */
    public EdgeImpl (EdgePK pk, SublicensePK sublicense, NodePK hostNode,
                     NodePK clientNode, boolean suspended, boolean closed,
                     Currency homeCurrency, CounterpartyPK hostCounterparty,
                     CounterpartyPK clientCounterparty, BalancePKSet balances,
                     ImmutableHashMap<Currency,BalancePK> balanceByCurrency,
                     String comment, NodePKSet allowedViewingNodes)
    {
        // Setter order follows the field order; a too-long comment throws from here and the object
        // is never returned.
        setPK (pk);
        setSublicense (sublicense);
        setHostNode (hostNode);
        setClientNode (clientNode);
        setSuspended (suspended);
        setClosed (closed);
        setHomeCurrency (homeCurrency);
        setHostCounterparty (hostCounterparty);
        setClientCounterparty (clientCounterparty);
        setBalances (balances);
        setBalanceByCurrency (balanceByCurrency);
        setComment (comment);
        setAllowedViewingNodes (allowedViewingNodes);
        _setLockingLevel (3);
    }

    /**
     * Package-level constructor that assigns fields directly, skipping setter checks, null
     * replacement and change events; the caller supplies the hash, and passing 0 leaves it to be
     * computed on the first hashCode call.
     */
    EdgeImpl (EdgePK pk, SublicensePK sublicense, NodePK hostNode,
              NodePK clientNode, boolean suspended, boolean closed,
              Currency homeCurrency, CounterpartyPK hostCounterparty,
              CounterpartyPK clientCounterparty, BalancePKSet balances,
              ImmutableHashMap<Currency,BalancePK> balanceByCurrency,
              String comment, NodePKSet allowedViewingNodes, int hash)
    {
        _pk = pk;
        _sublicense = sublicense;
        _hostNode = hostNode;
        _clientNode = clientNode;
        _suspended = suspended;
        _closed = closed;
        _homeCurrency = homeCurrency;
        _hostCounterparty = hostCounterparty;
        _clientCounterparty = clientCounterparty;
        _balances = balances;
        _balanceByCurrency = balanceByCurrency;
        _comment = comment;
        _allowedViewingNodes = allowedViewingNodes;
        // A hash that does not match the fields would make equals reject equal objects, because
        // equals compares hashes before fields.
        _hash = hash;
    }

    /**
     * Makes this object match source by building the delta from this to source and applying it
     * back onto this; a source that is not an Edge fails the cast with ClassCastException.
     */
    public void copyFrom (BusinessObject source)
    {
        new EdgeDelta (this, (Edge) source).applyTo (this);
    }

    public Edge clone ()
    {
        // The read check runs before copying, so cloning is subject to the same access rule as
        // reading the non-key properties.
        checkNonConstPropertyRead();
        EdgeImpl clone = (EdgeImpl) super.clone();
        // The copy is given locking level 3 whatever level this object had.
        clone._setLockingLevel (3);
        return clone;
    }

    public PrimaryKey getPrimaryKey ()
    {
        return getPK ();
    }

    /**
     * Delta going from this object to otherBO; the deltaFrom methods build the reverse direction
     * from the same constructor with the arguments swapped.
     */
    public BusinessObjectDelta deltaTo (BusinessObject otherBO)
    {
        return new EdgeDelta (this, (Edge) otherBO);
    }

    public BusinessObjectDelta deltaTo (BusinessObject otherBO, long changeDepth)
    {
        return new EdgeDelta (this, (Edge) otherBO, changeDepth);
    }

    /**
     * The boolean form picks one of two fixed change-depth values and passes it to the same
     * constructor as the long form.
     */
    public BusinessObjectDelta deltaTo (BusinessObject otherBO, boolean minorChanges)
    {
        return new EdgeDelta (this, (Edge) otherBO,
            minorChanges ? -1L : -464L);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject otherBO)
    {
        return new EdgeDelta ((Edge) otherBO, this);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject otherBO, long changeDepth)
    {
        return new EdgeDelta ((Edge) otherBO, this, changeDepth);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject otherBO, boolean minorChanges)
    {
        return new EdgeDelta ((Edge) otherBO, this,
            minorChanges ? -1L : -464L);
    }

    public EdgePK getPK ()
    {
        return _pk;
    }

    /**
     * Key-type setters use checkConstPropertyWrite, while the suspended, closed, balances, balance
     * map, comment and viewing-node setters use checkNonConstPropertyWrite.
     */
    public void setPK (EdgePK value)
    {
        checkConstPropertyWrite();
        // The value returned here is handed back in the finally block, so the after-change
        // notification is paired with its before-change call even if the assignment step throws.
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _pk = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public SublicensePK getSublicense ()
    {
        return _sublicense;
    }

    public void setSublicense (SublicensePK value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _sublicense = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public NodePK getHostNode ()
    {
        return _hostNode;
    }

    public void setHostNode (NodePK value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _hostNode = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public NodePK getClientNode ()
    {
        return _clientNode;
    }

    public void setClientNode (NodePK value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _clientNode = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    /**
     * Reads of the six non-key properties run checkNonConstPropertyRead; the key getters do not.
     */
    public boolean isSuspended ()
    {
        checkNonConstPropertyRead ();
        return _suspended;
    }

    public void setSuspended (boolean value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _suspended = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public boolean isClosed ()
    {
        checkNonConstPropertyRead ();
        return _closed;
    }

    public void setClosed (boolean value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _closed = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public Currency getHomeCurrency ()
    {
        return _homeCurrency;
    }

    public void setHomeCurrency (Currency value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _homeCurrency = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public CounterpartyPK getHostCounterparty ()
    {
        return _hostCounterparty;
    }

    public void setHostCounterparty (CounterpartyPK value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _hostCounterparty = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public CounterpartyPK getClientCounterparty ()
    {
        return _clientCounterparty;
    }

    public void setClientCounterparty (CounterpartyPK value)
    {
        checkConstPropertyWrite();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _clientCounterparty = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public BalancePKSet getBalances ()
    {
        checkNonConstPropertyRead();
        return _balances;
    }

    /**
     * Null is stored as BalancePKSet.EMPTY, so the setter never leaves _balances null.
     */
    public void setBalances (BalancePKSet value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        if (value == null) {
            value = BalancePKSet.EMPTY;
        }
        _balances = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public ImmutableHashMap<Currency,BalancePK> getBalanceByCurrency ()
    {
        checkNonConstPropertyRead();
        return _balanceByCurrency;
    }

    public void setBalanceByCurrency (ImmutableHashMap<Currency,BalancePK> value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        _balanceByCurrency = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public String getComment ()
    {
        checkNonConstPropertyRead();
        return _comment;
    }

    public void setComment (String value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        if (value == null) {
            value = "";
        }
        // Limit is inclusive: a 500-character comment is stored, a 501-character one throws; the
        // finally block still fires the after-change notification for the rejected value, and
        // _comment keeps its old value.
        if (value != null && value.length() > 500) {
            throw new IllegalArgumentException (
                "string '" + value + "' is too long, max allowed " +
                "length is " + 500);
        }

        _comment = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    public NodePKSet getAllowedViewingNodes ()
    {
        checkNonConstPropertyRead();
        return _allowedViewingNodes;
    }

    /**
     * Null is stored as NodePKSet.EMPTY, so the setter never leaves this set null.
     */
    public void setAllowedViewingNodes (NodePKSet value)
    {
        checkNonConstPropertyWrite ();
        Object oldValue = fireBusinessObjectBeforeTransientChange();
        try {
        if (value == null) {
            value = NodePKSet.EMPTY;
        }
        _allowedViewingNodes = value;
        } finally {
            fireBusinessObjectAfterTransientChange (oldValue);
        }
    }

    // Externalizable implementation
    public void readExternal (ObjectInput in)
        throws ClassNotFoundException, IOException
    {
        // The externalized form carries no hash, so the cache is cleared and hashCode recomputes
        // it from the fields read below.
        _hash = 0;
        // Reads go through the setters, so a null balance set, comment or viewing set read here is
        // replaced the same way as in the constructor, and a comment over 500 characters throws
        // during reading.
        setPK ((EdgePK) IOUtil.readObject (in));
        setSublicense ((SublicensePK) IOUtil.readObject (in));
        setHostNode ((NodePK) IOUtil.readObject (in));
        setClientNode ((NodePK) IOUtil.readObject (in));
        setSuspended (in.readBoolean());
        setClosed (in.readBoolean());
        setHomeCurrency ((Currency) IOUtil.readObject (in));
        setHostCounterparty ((CounterpartyPK) IOUtil.readObject (in));
        setClientCounterparty ((CounterpartyPK) IOUtil.readObject (in));
        setBalances ((BalancePKSet) IOUtil.readObject (in));
        setBalanceByCurrency ((ImmutableHashMap<Currency,BalancePK>) IOUtil.readObject (in));
        setComment ((String) IOUtil.readObject (in));
        setAllowedViewingNodes ((NodePKSet) IOUtil.readObject (in));
        // Deserialized objects get locking level 1, unlike the level 3 set by the public
        // constructor and by clone.
        _setLockingLevel (1);
    }

    /**
     * Writes fields raw in the order readExternal expects; the cached hash is not written.
     */
    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        IOUtil.writeObject (out, _pk);
        IOUtil.writeObject (out, _sublicense);
        IOUtil.writeObject (out, _hostNode);
        IOUtil.writeObject (out, _clientNode);
        out.writeBoolean (_suspended);
        out.writeBoolean (_closed);
        IOUtil.writeObject (out, _homeCurrency);
        IOUtil.writeObject (out, _hostCounterparty);
        IOUtil.writeObject (out, _clientCounterparty);
        IOUtil.writeObject (out, _balances);
        IOUtil.writeObject (out, _balanceByCurrency);
        IOUtil.writeObject (out, _comment);
        IOUtil.writeObject (out, _allowedViewingNodes);
    }

//--------------------------------------------------------------------------------------------
//
// packed data serialization and deserialization

    public static final P PACKER = new P ();
    /**
     * Both the instance getPacker and the static PACKER lead to the same static read and write
     * methods.
     */
    public Packer getPacker () {
        return PACKER;
    }
    public static class P extends AbstractPacker {
        public Object readPacked (PackedDataSource source)
                throws IOException, ClassNotFoundException {
            return _readPackedImpl (source);
        }
        public void writePacked (PackedDataSink sink, Object o)
                throws IOException {
            _writePackedImpl (sink, (EdgeImpl) o);
        }
    }
            /**
             * Packs the currency-to-balance map with Currency.PACKER for keys and BalancePK.PACKER
             * for values.
             */
            private static final Packer COMPOUND_PACKER_1 = new ImmutableHashMapPacker (Currency.PACKER, false, BalancePK.PACKER, false);


//--------------------------------------------------------------------------------------------

    // does the work for both the static packer and the interface extended packer
    static EdgeImpl _readPackedImpl (PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
        // Every packed record starts with a version int; the record is read only if it matches
        // PACKED_FORM_VERSION exactly, and any other value except the null marker throws
        // StreamCorruptedException.
        int version = source.readInt();
        // a null instance is written as the negated version minus one
        if (version == -PACKED_FORM_VERSION - 1) {
            return null;
        }

        // With PACKED_FORM_VERSION 823697751 the null marker is -823697752, so the two cannot
        // collide.
        if (version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException (
                "expected version " + PACKED_FORM_VERSION + " got " + version);
        }

        // Fields are filled directly rather than through setters, so no checks or events run and
        // nulls come back as null instead of EMPTY or "".
        EdgeImpl instance = new EdgeImpl();
        instance._pk = (EdgePK) EdgePK.PACKER.readPacked (source);
        instance._sublicense = (SublicensePK) SublicensePK.PACKER.readPacked (source);
        instance._hostNode = (NodePK) NodePK.PACKER.readPacked (source);
        instance._clientNode = (NodePK) NodePK.PACKER.readPacked (source);
        instance._suspended = source.readBoolean();
        instance._closed = source.readBoolean();
        instance._homeCurrency = (Currency) Currency.PACKER.readPacked (source);
        instance._hostCounterparty = (CounterpartyPK) CounterpartyPK.PACKER.readPacked (source);
        instance._clientCounterparty = (CounterpartyPK) CounterpartyPK.PACKER.readPacked (source);
        instance._balances = (BalancePKSet) BalancePKSet.PACKER.readPacked (source);
        instance._balanceByCurrency = (ImmutableHashMap<Currency,BalancePK>) COMPOUND_PACKER_1.readPacked (source);
        instance._comment = (String) StringPacker.INSTANCE.readPacked (source);
        instance._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked (source);
        // The writer's cached hash is restored as stored; if it was 0 it is computed again on the
        // first hashCode call.
        instance._hash = source.readInt();
        instance._setLockingLevel (1);
        return instance;
    }

    // does the work for both the static packer and the interface extended packer
    static void _writePackedImpl (PackedDataSink sink, EdgeImpl instance)
            throws IOException {
        // A null instance is written as the version marker alone with no fields, which the reader
        // turns back into null.
        if (instance == null) {
            sink.writeInt (-PACKED_FORM_VERSION - 1);
            return;
        }

        // The write order below must match the read order in _readPackedImpl field for field.
        sink.writeInt (PACKED_FORM_VERSION);
        EdgePK.PACKER.writePacked (sink, instance._pk);
        SublicensePK.PACKER.writePacked (sink, instance._sublicense);
        NodePK.PACKER.writePacked (sink, instance._hostNode);
        NodePK.PACKER.writePacked (sink, instance._clientNode);
        sink.writeBoolean (instance._suspended);
        sink.writeBoolean (instance._closed);
        Currency.PACKER.writePacked (sink, instance._homeCurrency);
        CounterpartyPK.PACKER.writePacked (sink, instance._hostCounterparty);
        CounterpartyPK.PACKER.writePacked (sink, instance._clientCounterparty);
        BalancePKSet.PACKER.writePacked (sink, instance._balances);
        COMPOUND_PACKER_1.writePacked (sink, instance._balanceByCurrency);
        StringPacker.INSTANCE.writePacked (sink, instance._comment);
        NodePKSet.PACKER.writePacked (sink, instance._allowedViewingNodes);
        // The cached hash goes last, as it stands at write time, including 0 if hashCode was never
        // called.
        sink.writeInt (instance._hash);
    }

//--------------------------------------------------------------------------------------------
// Object overrides

    public boolean equals (Object o)
    {
        if (o == this) {
            return true;
        }

        // Cached hashes are compared first so most unequal objects are rejected without walking
        // the fields.
        if (o == null || hashCode() != o.hashCode()) {
            return false;
        }

        return equalsImpl (o);
    }

    /**
     * Compares every property through the getters, so the read checks run on both objects; two
     * values match when they are the same reference or both are non-null and equal.
     */
    private boolean equalsImpl (Object o)
    {
        if (!(o instanceof Edge)) {
            return false;
        }

        Edge other = (Edge) o;
        Edge self = (Edge) this;
        Object selfAttrValue;
        Object otherAttrValue;

        selfAttrValue = self.getPK ();
        otherAttrValue = other.getPK ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getSublicense ();
        otherAttrValue = other.getSublicense ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getHostNode ();
        otherAttrValue = other.getHostNode ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getClientNode ();
        otherAttrValue = other.getClientNode ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        // Booleans are compared by value since they need no null handling.
        if (self.isSuspended () != other.isSuspended ()) {
            return false;
        }
        if (self.isClosed () != other.isClosed ()) {
            return false;
        }
        selfAttrValue = self.getHomeCurrency ();
        otherAttrValue = other.getHomeCurrency ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getHostCounterparty ();
        otherAttrValue = other.getHostCounterparty ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getClientCounterparty ();
        otherAttrValue = other.getClientCounterparty ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getBalances ();
        otherAttrValue = other.getBalances ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getBalanceByCurrency ();
        otherAttrValue = other.getBalanceByCurrency ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getComment ();
        otherAttrValue = other.getComment ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }
        selfAttrValue = self.getAllowedViewingNodes ();
        otherAttrValue = other.getAllowedViewingNodes ();
        if (!(selfAttrValue == otherAttrValue || selfAttrValue != null &&
                otherAttrValue != null && selfAttrValue.equals (otherAttrValue))) {
            return false;
        }

        return true;
    }

    /**
     * A cached 0 means not yet computed, which is why hashCodeImpl never returns 0.
     */
    public int hashCode ()
    {
        if (_hash == 0) {
            _hash = hashCodeImpl ();
        }
        return _hash;
    }

    private int hashCodeImpl ()
    {
        // Each step multiplies by 29 and XORs in the next property hash, with null as 0 and
        // booleans as 1 or 0; for example, a null key turns the start value 100 into 100 * 29 ^ 0
        // = 2900, and long overflow over the thirteen steps wraps silently.
        long hash = 100;
        hash = hash * 29 ^ (getPK () == null ? 0 : getPK ().hashCode ());
        hash = hash * 29 ^ (getSublicense () == null ? 0 : getSublicense ().hashCode ());
        hash = hash * 29 ^ (getHostNode () == null ? 0 : getHostNode ().hashCode ());
        hash = hash * 29 ^ (getClientNode () == null ? 0 : getClientNode ().hashCode ());
        hash = hash * 29 ^ (isSuspended () ? 1 : 0);
        hash = hash * 29 ^ (isClosed () ? 1 : 0);
        hash = hash * 29 ^ (getHomeCurrency () == null ? 0 : getHomeCurrency ().hashCode ());
        hash = hash * 29 ^ (getHostCounterparty () == null ? 0 : getHostCounterparty ().hashCode ());
        hash = hash * 29 ^ (getClientCounterparty () == null ? 0 : getClientCounterparty ().hashCode ());
        hash = hash * 29 ^ (getBalances () == null ? 0 : getBalances ().hashCode ());
        hash = hash * 29 ^ (getBalanceByCurrency () == null ? 0 : getBalanceByCurrency ().hashCode ());
        hash = hash * 29 ^ (getComment () == null ? 0 : getComment ().hashCode ());
        hash = hash * 29 ^ (getAllowedViewingNodes () == null ? 0 : getAllowedViewingNodes ().hashCode ());
        // Folds the long into an int by XORing its high and low 32 bits; a value of 2900 has a
        // zero high word and folds to 2900.
        int h = (int) (hash >>> 32) ^ (int) hash;
        // 0 is kept free as the not-computed marker in hashCode, so a fold that lands on 0 is
        // mapped to 100.
        if (h == 0) {
            h = 100;
        }
        return h;
    }

    /**
     * Renders the object as an XML fragment.
     */
    public String toString()
    {
        return XMLUtil.getXMLFragment (this);
    }

    /**
     * Tag name used for this object in the DOM form; encodeToElement and decodeFromElement work
     * through the bean properties.
     */
    public String defaultElementName () { return "Edge"; }
    
    public void encodeToElement (DOMEncoder encoder, Element el) {
        encoder.encodeAsJavaBean (el, this);
    }
    
    public static Object decodeFromElement (DOMDecoder decoder, Element el) {
        return decoder.decodeAsJavaBean (el, EdgeImpl.class);
    }

    // implementation of summary

    /**
     * Summary parameters and indices:
     * <ol>
     * <li> edge's lock order minor
     * <li> isSuspended yes=1 /no=0
     * <li> isClosed yes=1 /no=0
     * <li> comment
     * <li> home currency
     *
     * <li> host node's lock order minor
     * <li> does host node exist yes=1 /no=0
     * <li> host node's short name
     * <li> host node's summary
     *
     * <li> client node's lock order minor
     * <li> does client node exist yes=1 /no=0
     * <li> client node's short name
     * <li> client node's summary
     *
     * <li> host counterparty's lock order minor
     * <li> does host counterparty exist yes=1 /no=0
     * <li> host counterparty's defined short name
     * <li> host counterparty's defined summary
     *
     * <li> client counterparty's lock order minor
     * <li> does client counterparty exist yes=1 /no=0
     * <li> client counterparty's defined short name
     * <li> client counterparty's defined summary
     * </ol> */
    private static final FastMessageFormat summaryFmt;

    static {
        FastMessageFormat fmt;
        // If the bundle lookup or pattern parsing throws a RuntimeException, the trace is printed
        // and a fixed message becomes the pattern, so class initialization still completes and
        // summaries show that message.
        try {
            fmt = new FastMessageFormat (
                Res.getBundle().getString (Res.SUMMARY_FMT));
        } catch (RuntimeException re) {
            re.printStackTrace();
            fmt = new FastMessageFormat (
                "resource '" + Res.SUMMARY_FMT + "' invalid");
        }
        summaryFmt = fmt;
    }

    /**
     * Fills the shared summary pattern through format, which guards the pattern with a lock unless
     * it is Immutable.
     */
    public String getSummary (
        Node hostNode, Node clientNode, Counterparty hostCounterparty,
        Counterparty clientCounterparty)
    {
        return format (summaryFmt, hostNode, clientNode, hostCounterparty,
            clientCounterparty);
    }

    /**
     * Formatting parameters and indices:
     * <ol>
     * <li> edge's lock order minor
     * <li> isSuspended yes=1 /no=0
     * <li> isClosed yes=1 /no=0
     * <li> comment
     * <li> home currency
     *
     * <li> host node's lock order minor
     * <li> does host node exist yes=1 /no=0
     * <li> host node's defined short name
     * <li> host node's defined summary
     *
     * <li> client node's lock order minor
     * <li> does client node exist yes=1 /no=0
     * <li> client node's defined short name
     * <li> client node's defined summary
     *
     * <li> host counterparty's lock order minor
     * <li> does host counterparty exist yes=1 /no=0
     * <li> host counterparty's defined short name
     * <li> host counterparty's defined summary
     *
     * <li> client counterparty's lock order minor
     * <li> does client counterparty exist yes=1 /no=0
     * <li> client counterparty's defined short name
     * <li> client counterparty's defined summary
     * </ol> */
    public String format (
        Format f, Node hostNode, Node clientNode, Counterparty hostCounterparty,
        Counterparty clientCounterparty)
    {
        // Builds 21 arguments in the order of the javadoc list: slots 0 to 4 hold the edge's own
        // values, then four slots each for host node, client node, host counterparty and client
        // counterparty. Slot 0 is -1 when the key is null. When a node or counterparty object is
        // null, its exists slot is 0, its name slot is the key's toString, and its summary slot is
        // "".
        final Object [] fargs = new Object [] {getPK() == null ? -1 : getPK().getLockOrderMinor(),
isSuspended() ? 1 : 0,
isClosed() ? 1 : 0,
getComment(),
getHomeCurrency().getName(),
getHostNode().getLockOrderMinor(),
hostNode != null ? 1 : 0,
hostNode != null ? hostNode.getShortName() : getHostNode().toString(),
hostNode != null ? hostNode.getSummary (null) : "",
getClientNode().getLockOrderMinor(),
clientNode != null ? 1 : 0,
clientNode != null ? clientNode.getShortName() : getClientNode().toString(),
clientNode != null ? clientNode.getSummary (null) : "",
getHostCounterparty().getLockOrderMinor(),
hostCounterparty != null ? 1 : 0,
hostCounterparty != null ? hostCounterparty.getShortName() : getHostCounterparty().toString(),
hostCounterparty != null ?  hostCounterparty.getSummary (this, null, null) : "",
getClientCounterparty().getLockOrderMinor(),
clientCounterparty != null ? 1 : 0,
clientCounterparty != null ? clientCounterparty.getShortName() : getClientCounterparty().toString(),
clientCounterparty != null ?  clientCounterparty.getSummary (this, null, null) : ""}
;
        // java.text.Format instances are not safe for concurrent use, so a pattern not marked
        // Immutable is locked on itself while formatting; an Immutable one is used without a lock.
        if (f instanceof Immutable) {
            return f.format (fargs);
        } else {
            synchronized (f) {
                return f.format (fargs);
            }
        }
    }
}
