/*
 * Records which of seven House fields changed, and their new values, as a bitmask in _changed plus
 * one slot per field. A delta can be built by comparing two House objects, extended with the
 * withSet methods, merged with join and replayed on a House with applyTo. A field's bit decides
 * everything: its getter throws when the bit is clear, and every copy, comparison, hash and
 * serialised form touches only fields whose bits are set, in one fixed order from PK to
 * businessProperties. The same delta can be written three ways: through Externalizable, through
 * the packed P packer with a leading version int, and as DOM elements named after House
 * properties.
 */
package com.tallero.house;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.nio.AbstractPacker;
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

public class HouseDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(HouseDelta.class);

  /**
   * Written first in the packed form and checked on read; its bitwise complement (-v-1) marks a
   * null delta, and that marker can never equal the version itself because no int equals its own
   * complement.
   */
  static final int PACKED_FORM_VERSION = -501818004;

  /**
   * Shared empty delta: _changed is 0, so isEmpty is true and applyTo returns at once.
   */
  public static final HouseDelta NO_CHANGE = new HouseDelta();

  /**
   * One bit per field; _changed ORs together the bits of fields that carry a new value, e.g.
   * 0x2|0x4 = 0x6 means only shortName and longName changed.
   */
  public static final long PK_CHANGED                   = 0x1;
  public static final long SHORT_NAME_CHANGED           = 0x2;
  public static final long LONG_NAME_CHANGED            = 0x4;
  public static final long NODES_CHANGED                = 0x8;
  public static final long ALLOWED_VIEWING_NODES_CHANGED = 0x10;
  public static final long SUPER_PROPERTIES_CHANGED     = 0x20;
  public static final long BUSINESS_PROPERTIES_CHANGED  = 0x40;

  /**
   * Same bit as PK_CHANGED.
   */
  public static final long CONST_PROPERTIES             = 0x1;

  /**
   * 0x7f is the OR of all seven field bits 0x1 through 0x40, so this and ALL_PROPERTIES select
   * every field.
   */
  public static final long PERSISTENT_PROPERTIES        = 0x7f;

  public static final long ALL_PROPERTIES               = 0x7f;

  /**
   * Cached hashCode where 0 means not yet computed, which is why hashCode turns a real 0 into 170
   * and readExternal clears it.
   */
  private transient int _hash;

  /**
   * A set bit with a null slot value is a real change to null, distinct from a clear bit, which
   * means the field is not part of this delta.
   */
  long _changed;

  /**
   * Meaningful only while PK_CHANGED is set in _changed; the six slots below follow the same rule
   * with their own bits.
   */
  private HousePK            _pk;
  private String             _shortName;
  private String             _longName;
  private NodePKSet          _nodes;
  private NodePKSet          _allowedViewingNodes;
  private ImmutableProperties _superProperties;
  private ImmutableProperties _businessProperties;

  /**
   * Builds an empty delta; the copy, join, read and decode paths start from it and then set bits
   * and slots directly.
   */
  public HouseDelta()
  {
  }

  public HouseDelta(House oldBusinessObject, House newBusinessObject)
  {
    // ~0L sets every bit, so all seven fields are compared.
    this(oldBusinessObject, newBusinessObject, ~0L);
  }

  public HouseDelta(House oldBusinessObject, House newBusinessObject, long mask)
  {
    // The same non-null instance on both sides cannot differ, so the delta stays empty. Otherwise
    // newBusinessObject must not be null, since every masked check below reads from it.
    if (oldBusinessObject == newBusinessObject && oldBusinessObject != null)
      return;

    Object o;
    Object n;

    // Primary Key Field
    if ((mask & (PK_CHANGED)) != 0) {
      // A field is recorded when oldBusinessObject is null, so every masked field counts as new,
      // or when the two values are different references and either is null or equals says they
      // differ; e.g. two distinct String objects both "A" are not recorded, while old null and new
      // "A" is. Bits outside the seven are never tested, so a mask of SHORT_NAME_CHANGED yields at
      // most that one bit.
      if (oldBusinessObject == null
        || ((o = oldBusinessObject.getPK()) != (n = newBusinessObject.getPK()) && (o == null || n == null || !o.equals(n)))) {
        _changed |= PK_CHANGED;
        _pk = newBusinessObject.getPK();
      }
    }

    if ((mask & (SHORT_NAME_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getShortName()) != (n = newBusinessObject.getShortName())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= SHORT_NAME_CHANGED;
        _shortName = newBusinessObject.getShortName();
      }
    }

    if ((mask & (LONG_NAME_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getLongName()) != (n = newBusinessObject.getLongName())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= LONG_NAME_CHANGED;
        _longName = newBusinessObject.getLongName();
      }
    }

    if ((mask & (NODES_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getNodes()) != (n = newBusinessObject.getNodes())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= NODES_CHANGED;
        _nodes = newBusinessObject.getNodes();
      }
    }

    if ((mask & (ALLOWED_VIEWING_NODES_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getAllowedViewingNodes()) != (n = newBusinessObject.getAllowedViewingNodes())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= ALLOWED_VIEWING_NODES_CHANGED;
        _allowedViewingNodes = newBusinessObject.getAllowedViewingNodes();
      }
    }

    if ((mask & (SUPER_PROPERTIES_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getSuperProperties()) != (n = newBusinessObject.getSuperProperties())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= SUPER_PROPERTIES_CHANGED;
        _superProperties = newBusinessObject.getSuperProperties();
      }
    }

    if ((mask & (BUSINESS_PROPERTIES_CHANGED)) != 0) {
      if (oldBusinessObject == null || ((o = oldBusinessObject.getBusinessProperties()) != (n = newBusinessObject.getBusinessProperties())
          && (o == null || n == null || !o.equals(n)))) {
        _changed |= BUSINESS_PROPERTIES_CHANGED;
        _businessProperties = newBusinessObject.getBusinessProperties();
      }
    }

  }

  /**
   * returns true if no field is changed.
   */
  public boolean isEmpty() { return _changed == 0; }
  /**
   * returns bitmask of fields changed.
   */
  public long getChanged() { return _changed; }

  // Primary Key Field
  /**
   * returns true if this delta has a change on Primary Key field.
   */
  public boolean isPKChanged() { return (_changed & PK_CHANGED) != 0; }

  /**
   * returns new value for Primary Key field.
   */
  public HousePK getNewPK()
  {
    // A clear bit means the slot holds nothing meaningful, so reading it is refused rather than
    // returning null, which would be a valid new value.
    if ((_changed & PK_CHANGED) == 0) throw new IllegalStateException("no new PK value available");
    return _pk;
  }

  /**
   * returns a delta with added Primary Key change.
   */
  public HouseDelta withSetPK(HousePK pk)
  {
    // Copies every other change, then sets this one, leaving this delta untouched; e.g. a delta
    // with bits 0x6 clones with mask ~0x1 to 0x6, then ORs in 0x1 to give 0x7 with the new PK.
    HouseDelta _temp = (HouseDelta) cloneSubset(~(PK_CHANGED));
    _temp._changed |= PK_CHANGED;
    _temp._pk = pk;
    return _temp;
  }

  /**
   * returns true if this delta has a change on shortName field.
   */
  public boolean isShortNameChanged() { return (_changed & SHORT_NAME_CHANGED) != 0; }

  /**
   * returns new String value for shortName field.
   */
  public String getNewShortName()
  {
    if ((_changed & SHORT_NAME_CHANGED) == 0) throw new IllegalStateException("no new shortName value available");
    return _shortName;
  }

  /**
   * returns a delta with added shortName change.
   */
  public HouseDelta withSetShortName(String shortName)
  {
    // The length is checked against House.MAX_SHORT_NAME_LENGTH before copying; null passes and is
    // stored as a change to null.
    if (shortName != null && shortName.length() > House.MAX_SHORT_NAME_LENGTH)
      throw new IllegalArgumentException("string '"+shortName+"' is too long, max allowed length is 20");
    HouseDelta _temp = (HouseDelta) cloneSubset(~(SHORT_NAME_CHANGED));
    _temp._changed |= SHORT_NAME_CHANGED;
    _temp._shortName = shortName;
    return _temp;
  }

  /**
   * returns true if this delta has a change on longName field.
   */
  public boolean isLongNameChanged() { return (_changed & LONG_NAME_CHANGED) != 0; }

  /**
   * returns new String value for longName field.
   */
  public String getNewLongName()
  {
    if ((_changed & LONG_NAME_CHANGED) == 0) throw new IllegalStateException("no new longName value available");
    return _longName;
  }

  /**
   * returns a delta with added longName change.
   */
  public HouseDelta withSetLongName(String longName)
  {
    // The length is checked against House.MAX_LONG_NAME_LENGTH before copying; null passes and is
    // stored as a change to null.
    if (longName != null && longName.length() > House.MAX_LONG_NAME_LENGTH)
      throw new IllegalArgumentException("string '"+longName+"' is too long, max allowed length is 200");
    HouseDelta _temp = (HouseDelta) cloneSubset(~(LONG_NAME_CHANGED));
    _temp._changed |= LONG_NAME_CHANGED;
    _temp._longName = longName;
    return _temp;
  }

  /**
   * returns true if this delta has a change on nodes field.
   */
  public boolean isNodesChanged() { return (_changed & NODES_CHANGED) != 0; }

  /**
   * returns new NodePKSet value for nodes field.
   */
  public NodePKSet getNewNodes()
  {
    if ((_changed & NODES_CHANGED) == 0) throw new IllegalStateException("no new nodes value available");
    return _nodes;
  }

  /**
   * returns a delta with added nodes change.
   */
  public HouseDelta withSetNodes(NodePKSet nodes)
  {
    // No check is made on the set here; null is stored as a change to null.
    HouseDelta _temp = (HouseDelta) cloneSubset(~(NODES_CHANGED));
    _temp._changed |= NODES_CHANGED;
    _temp._nodes = nodes;
    return _temp;
  }

  /**
   * returns true if this delta has a change on allowedViewingNodes field.
   */
  public boolean isAllowedViewingNodesChanged() { return (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0; }

  /**
   * returns new NodePKSet value for allowedViewingNodes field.
   */
  public NodePKSet getNewAllowedViewingNodes()
  {
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) == 0) throw new IllegalStateException("no new allowedViewingNodes value available");
    return _allowedViewingNodes;
  }

  /**
   * returns a delta with added allowedViewingNodes change.
   */
  public HouseDelta withSetAllowedViewingNodes(NodePKSet allowedViewingNodes)
  {
    HouseDelta _temp = (HouseDelta) cloneSubset(~(ALLOWED_VIEWING_NODES_CHANGED));
    _temp._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    _temp._allowedViewingNodes = allowedViewingNodes;
    return _temp;
  }

  /**
   * returns true if this delta has a change on superProperties field.
   */
  public boolean isSuperPropertiesChanged() { return (_changed & SUPER_PROPERTIES_CHANGED) != 0; }

  /**
   * returns new ImmutableProperties value for superProperties field.
   */
  public ImmutableProperties getNewSuperProperties()
  {
    if ((_changed & SUPER_PROPERTIES_CHANGED) == 0) throw new IllegalStateException("no new superProperties value available");
    return _superProperties;
  }

  /**
   * returns a delta with added superProperties change.
   */
  public HouseDelta withSetSuperProperties(ImmutableProperties superProperties)
  {
    HouseDelta _temp = (HouseDelta) cloneSubset(~(SUPER_PROPERTIES_CHANGED));
    _temp._changed |= SUPER_PROPERTIES_CHANGED;
    _temp._superProperties = superProperties;
    return _temp;
  }

  /**
   * returns true if this delta has a change on businessProperties field.
   */
  public boolean isBusinessPropertiesChanged() { return (_changed & BUSINESS_PROPERTIES_CHANGED) != 0; }

  /**
   * returns new ImmutableProperties value for businessProperties field.
   */
  public ImmutableProperties getNewBusinessProperties()
  {
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) == 0) throw new IllegalStateException("no new businessProperties value available");
    return _businessProperties;
  }

  /**
   * returns a delta with added businessProperties change.
   */
  public HouseDelta withSetBusinessProperties(ImmutableProperties businessProperties)
  {
    HouseDelta _temp = (HouseDelta) cloneSubset(~(BUSINESS_PROPERTIES_CHANGED));
    _temp._changed |= BUSINESS_PROPERTIES_CHANGED;
    _temp._businessProperties = businessProperties;
    return _temp;
  }

  /**
   * Puts this delta first and newDelta second, so newDelta's value wins for any field both change;
   * newDelta must be a HouseDelta or the cast throws ClassCastException.
   */
  public BusinessObjectDelta join(BusinessObjectDelta newDelta)
  {
    return join(new HouseDelta[] { this, ((HouseDelta) newDelta) });
  }

  public void applyTo(BusinessObject baseBusinessObject)
  {
    // An empty delta returns before the interceptor is touched, so no before or after notification
    // is sent.
    if (_changed == 0) return;
    House businessObject = (House) baseBusinessObject;
    // baseBusinessObject must be a House. The interceptor is detached while the setters run, and
    // its before and after hooks bracket the whole batch once; tempObject carries whatever the
    // before hook returned into the after hook.
    BusinessObject.Interceptor oldInterceptor = businessObject._getInterceptor();
    businessObject._setInterceptor(null);
    Object tempObject = oldInterceptor == null ? null : oldInterceptor.businessObjectBeforeTransientChange(businessObject);
    try {
      // primary key
      if ((_changed & (PK_CHANGED)) != 0)
        businessObject.setPK(_pk);
      if ((_changed & (SHORT_NAME_CHANGED)) != 0)
        businessObject.setShortName(_shortName);
      if ((_changed & (LONG_NAME_CHANGED)) != 0)
        businessObject.setLongName(_longName);
      if ((_changed & (NODES_CHANGED)) != 0)
        businessObject.setNodes(_nodes);
      if ((_changed & (ALLOWED_VIEWING_NODES_CHANGED)) != 0)
        businessObject.setAllowedViewingNodes(_allowedViewingNodes);
      if ((_changed & (SUPER_PROPERTIES_CHANGED)) != 0)
        businessObject.setSuperProperties(_superProperties);
      if ((_changed & (BUSINESS_PROPERTIES_CHANGED)) != 0)
        businessObject.setBusinessProperties(_businessProperties);
    }
    finally {
      // Runs even if a setter throws, so the interceptor is reattached and told the change ended;
      // with no interceptor there is nothing to restore.
      if (oldInterceptor != null) {
        businessObject._setInterceptor(oldInterceptor);
        oldInterceptor.businessObjectAfterTransientChange(businessObject, tempObject);
      }
    }
  }

  /**
   * Keeps only bits set both in this delta and in mask, and copies just those values; e.g. changed
   * 0x7 with mask 0x6 gives 0x6 holding shortName and longName.
   */
  public BusinessObjectDelta cloneSubset(long mask)
  {
    HouseDelta cloned = new HouseDelta();
    cloned._changed = (getChanged() & mask);
    // Every getter below is reached only for a bit in c, which is a subset of _changed, so none of
    // them throws.
    long c = cloned._changed;

    // primary key
    if ((c & (PK_CHANGED)) != 0)
      cloned._pk = getNewPK();
    if ((c & (SHORT_NAME_CHANGED)) != 0)
      cloned._shortName = getNewShortName();
    if ((c & (LONG_NAME_CHANGED)) != 0)
      cloned._longName = getNewLongName();
    if ((c & (NODES_CHANGED)) != 0)
      cloned._nodes = getNewNodes();
    if ((c & (ALLOWED_VIEWING_NODES_CHANGED)) != 0)
      cloned._allowedViewingNodes = getNewAllowedViewingNodes();
    if ((c & (SUPER_PROPERTIES_CHANGED)) != 0)
      cloned._superProperties = getNewSuperProperties();
    if ((c & (BUSINESS_PROPERTIES_CHANGED)) != 0)
      cloned._businessProperties = getNewBusinessProperties();

    return cloned;
  }

  /**
   * Names come from mask alone, not from _changed, so any field selected by mask is listed whether
   * or not this delta changes it; e.g. mask 0x6 with delimiter "," appends shortName,longName.
   */
  public StringBuilder appendFieldNames(StringBuilder buffer, long mask, String delimiter)
  {
    boolean first = true;

    // primary key
    if ((mask & (PK_CHANGED)) != 0) {
      // first = false is a separate statement on the same line and runs for every matched field,
      // so the delimiter goes before every name except the first.
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("PK");
    }
    if ((mask & (SHORT_NAME_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("shortName");
    }
    if ((mask & (LONG_NAME_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("longName");
    }
    if ((mask & (NODES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("nodes");
    }
    if ((mask & (ALLOWED_VIEWING_NODES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("allowedViewingNodes");
    }
    if ((mask & (SUPER_PROPERTIES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("superProperties");
    }
    if ((mask & (BUSINESS_PROPERTIES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("businessProperties");
    }

    return buffer;
  }

  /**
   * Values are read with the throwing getters, so mask must be a subset of getChanged(); e.g. mask
   * 0x2 with valueMarker "=" appends shortName=abc for a new short name abc, and a null value
   * appends null.
   */
  public StringBuilder appendFieldValues(StringBuilder buffer, long mask, String delimiter, String valueMarker)
  {
    boolean first = true;

    // primary key
    if ((mask & (PK_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("PK").append(valueMarker).append(getNewPK());
    }
    if ((mask & (SHORT_NAME_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("shortName").append(valueMarker).append(getNewShortName());
    }
    if ((mask & (LONG_NAME_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("longName").append(valueMarker).append(getNewLongName());
    }
    if ((mask & (NODES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("nodes").append(valueMarker).append(getNewNodes());
    }
    if ((mask & (ALLOWED_VIEWING_NODES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("allowedViewingNodes").append(valueMarker).append(getNewAllowedViewingNodes());
    }
    if ((mask & (SUPER_PROPERTIES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("superProperties").append(valueMarker).append(getNewSuperProperties());
    }
    if ((mask & (BUSINESS_PROPERTIES_CHANGED)) != 0) {
      if (!first) buffer.append(delimiter); first = false;
      buffer.append("businessProperties").append(valueMarker).append(getNewBusinessProperties());
    }

    return buffer;
  }

  public static HouseDelta join(HouseDelta[] deltas)
  {
    // Joins the whole array; an empty array gives an empty delta.
    return join(deltas, 0, deltas.length);
  }

  /**
   * Later deltas in the range take priority. Walking from the last element back, each delta adds
   * only bits not yet claimed; e.g. for [A{shortName a, longName l}, B{shortName b}], B first
   * claims 0x2 with b, then A's 0x6 masked by ~0x2 leaves 0x4, giving shortName b and longName l.
   * A null element in the range throws NullPointerException.
   */
  public static HouseDelta join(HouseDelta[] deltas, int offset, int length)
  {
    HouseDelta newDelta = new HouseDelta();

    // walk backwards so that the latest change of each field wins
    for (int i = offset + (length-1); i >= offset; i--) {
      HouseDelta delta = deltas[i];
      long changed = (delta.getChanged() & ~newDelta._changed);

      // primary key
      if ((changed & (PK_CHANGED)) != 0)
        newDelta._pk = delta.getNewPK();
      if ((changed & (SHORT_NAME_CHANGED)) != 0)
        newDelta._shortName = delta.getNewShortName();
      if ((changed & (LONG_NAME_CHANGED)) != 0)
        newDelta._longName = delta.getNewLongName();
      if ((changed & (NODES_CHANGED)) != 0)
        newDelta._nodes = delta.getNewNodes();
      if ((changed & (ALLOWED_VIEWING_NODES_CHANGED)) != 0)
        newDelta._allowedViewingNodes = delta.getNewAllowedViewingNodes();
      if ((changed & (SUPER_PROPERTIES_CHANGED)) != 0)
        newDelta._superProperties = delta.getNewSuperProperties();
      if ((changed & (BUSINESS_PROPERTIES_CHANGED)) != 0)
        newDelta._businessProperties = delta.getNewBusinessProperties();

      // Bits are claimed only after their values are copied, so each bit is taken by the newest
      // delta in the range that sets it.
      newDelta._changed |= changed;
    }

    return newDelta;
  }

  /**
   * Must read fields in exactly the order and under exactly the bits that writeExternal writes
   * them; the mask comes first so the reader knows which values follow.
   */
  public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
  {
    // Clears any cached hash, since this object's contents are being replaced.
    _hash = 0;
    _changed = IOUtil.readPackedLong(in);
    if ((_changed & PK_CHANGED) != 0) _pk = (HousePK) IOUtil.readObject(in);
    if ((_changed & SHORT_NAME_CHANGED) != 0) _shortName = (String) IOUtil.readObject(in);
    if ((_changed & LONG_NAME_CHANGED) != 0) _longName = (String) IOUtil.readObject(in);
    if ((_changed & NODES_CHANGED) != 0) _nodes = (NodePKSet) IOUtil.readObject(in);
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) _allowedViewingNodes = (NodePKSet) IOUtil.readObject(in);
    if ((_changed & SUPER_PROPERTIES_CHANGED) != 0) _superProperties = (ImmutableProperties) IOUtil.readObject(in);
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) != 0) _businessProperties = (ImmutableProperties) IOUtil.readObject(in);
  }

  /**
   * Writes the mask as a packed long, then only the set fields in bit order from PK to
   * businessProperties; changing that order breaks reading of data already written.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    IOUtil.writePackedLong(out, _changed);
    if ((_changed & PK_CHANGED) != 0) IOUtil.writeObject(out, _pk);
    if ((_changed & SHORT_NAME_CHANGED) != 0) IOUtil.writeObject(out, _shortName);
    if ((_changed & LONG_NAME_CHANGED) != 0) IOUtil.writeObject(out, _longName);
    if ((_changed & NODES_CHANGED) != 0) IOUtil.writeObject(out, _nodes);
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) IOUtil.writeObject(out, _allowedViewingNodes);
    if ((_changed & SUPER_PROPERTIES_CHANGED) != 0) IOUtil.writeObject(out, _superProperties);
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) != 0) IOUtil.writeObject(out, _businessProperties);
  }

  /**
   * Shared packer instance returned by getPacker.
   */
  public static final P PACKER = new P();
  public Packer getPacker() { return PACKER; }

  /**
   * Delegates both directions to the static helpers, so the packed format is defined in one place.
   */
  public static class P extends AbstractPacker
  {
    public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException
    {
      return _readPackedImpl(in);
    }

    public void writePacked(PackedDataSink out, Object obj) throws IOException
    {
      _writePackedImpl(out, (HouseDelta) obj);
    }
  }

  /**
   * Reads the version int first: the complement marker yields null, and any value other than
   * PACKED_FORM_VERSION throws StreamCorruptedException. The mask follows as a plain long rather
   * than the packed long readExternal uses, then each set field through its own type's packer, in
   * the same order _writePackedImpl uses.
   */
  static HouseDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException
  {
    HouseDelta obj;
    int version = in.readInt();
    // a null delta is written as a separate marker value
    if (version == (-PACKED_FORM_VERSION-1)) return null;
    if (version != PACKED_FORM_VERSION)
      throw new StreamCorruptedException("expected version "+PACKED_FORM_VERSION+" got "+version);
    obj = new HouseDelta();
    long changed = in.readLong();
    obj._changed = changed;
    if ((changed & PK_CHANGED) != 0) obj._pk = (HousePK) HousePK.PACKER.readPacked(in);
    if ((changed & SHORT_NAME_CHANGED) != 0) obj._shortName = (String) StringPacker.INSTANCE.readPacked(in);
    if ((changed & LONG_NAME_CHANGED) != 0) obj._longName = (String) StringPacker.INSTANCE.readPacked(in);
    if ((changed & NODES_CHANGED) != 0) obj._nodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
    if ((changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) obj._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
    if ((changed & SUPER_PROPERTIES_CHANGED) != 0) obj._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);
    if ((changed & BUSINESS_PROPERTIES_CHANGED) != 0) obj._businessProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);
    return obj;
  }

  static void _writePackedImpl(PackedDataSink out, HouseDelta obj) throws IOException
  {
    // A null delta is written as the complement of the version alone, with no mask or fields after
    // it.
    if (obj == null) {
      out.writeInt(-PACKED_FORM_VERSION-1);
      return;
    }
    out.writeInt(PACKED_FORM_VERSION);
    long changed = obj._changed;
    out.writeLong(changed);
    if ((changed & PK_CHANGED) != 0) HousePK.PACKER.writePacked(out, obj._pk);
    if ((changed & SHORT_NAME_CHANGED) != 0) StringPacker.INSTANCE.writePacked(out, obj._shortName);
    if ((changed & LONG_NAME_CHANGED) != 0) StringPacker.INSTANCE.writePacked(out, obj._longName);
    if ((changed & NODES_CHANGED) != 0) NodePKSet.PACKER.writePacked(out, obj._nodes);
    if ((changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) NodePKSet.PACKER.writePacked(out, obj._allowedViewingNodes);
    if ((changed & SUPER_PROPERTIES_CHANGED) != 0) ImmutableProperties.PACKER.writePacked(out, obj._superProperties);
    if ((changed & BUSINESS_PROPERTIES_CHANGED) != 0) ImmutableProperties.PACKER.writePacked(out, obj._businessProperties);
  }

  /**
   * Two deltas are equal when their masks match and every set field is equal, with null matching
   * only null; slots whose bits are clear are ignored, just as hashCode skips them.
   */
  public boolean equals(Object o)
  {
    // null and objects of other types fail the instanceof test.
    if (!(o instanceof HouseDelta)) return false;
    HouseDelta that = (HouseDelta) o;
    if (this.getChanged() != that.getChanged()) return false;
    Object n, n2;

    if ((_changed & PK_CHANGED) != 0 && !((n = this.getNewPK()) == (n2 = that.getNewPK()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & SHORT_NAME_CHANGED) != 0 && !((n = this.getNewShortName()) == (n2 = that.getNewShortName()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & LONG_NAME_CHANGED) != 0 && !((n = this.getNewLongName()) == (n2 = that.getNewLongName()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & NODES_CHANGED) != 0 && !((n = this.getNewNodes()) == (n2 = that.getNewNodes()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0 && !((n = this.getNewAllowedViewingNodes()) == (n2 = that.getNewAllowedViewingNodes()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & SUPER_PROPERTIES_CHANGED) != 0 && !((n = this.getNewSuperProperties()) == (n2 = that.getNewSuperProperties()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) != 0 && !((n = this.getNewBusinessProperties()) == (n2 = that.getNewBusinessProperties()) || ((n != null && n2 != null) && n.equals(n2)))) return false;
    return true;
  }

  /**
   * Mixes the mask, then each set field in bit order, multiplying by 137 in long arithmetic and
   * folding the high 32 bits back in. E.g. for _changed 0x2 the start is 2; for shortName, 2*137 =
   * 274, whose high half is 0, so result = 274 ^ shortName.hashCode(), or 274 if shortName is
   * null.
   */
  public int hashCode()
  {
    if (_hash != 0) return _hash;
    Object o;

    // Multiplication binds tighter than ^, so only the high half of the mask is multiplied by 29
    // before the XOR.
    int result = (((int) _changed) ^ ((int) (_changed >>> 32)) * 29);
    if ((_changed & PK_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewPK()) == null ? 0 : o.hashCode());
    if ((_changed & SHORT_NAME_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewShortName()) == null ? 0 : o.hashCode());
    if ((_changed & LONG_NAME_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewLongName()) == null ? 0 : o.hashCode());
    if ((_changed & NODES_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewNodes()) == null ? 0 : o.hashCode());
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewAllowedViewingNodes()) == null ? 0 : o.hashCode());
    if ((_changed & SUPER_PROPERTIES_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewSuperProperties()) == null ? 0 : o.hashCode());
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) != 0) result = ((int) (result*137L)) ^ ((int) ((result*137L) >>> 32)) ^ ((o = getNewBusinessProperties()) == null ? 0 : o.hashCode());

    // 0 is reserved in _hash for not computed, so a zero result becomes 170; an empty delta starts
    // at 0 and hashes to 170.
    if (result == 0) result = 170;
    return _hash = result;
  }

  public String toString()
  {
    // Goes through the DOM encoding below via XMLUtil, so the text shows only set fields.
    return XMLUtil.getXMLFragment(this);
  }

  public String defaultElementName() { return null; }
  /**
   * Appends one child per set field, named after the House bean property; unset fields produce no
   * element, which is how decodeFromElement tells them apart.
   */
  public void encodeToElement(DOMEncoder encoder, Element e)
  {
    if ((_changed & PK_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "PK", _pk));
    if ((_changed & SHORT_NAME_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "shortName", _shortName));
    if ((_changed & LONG_NAME_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "longName", _longName));
    if ((_changed & NODES_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "nodes", _nodes));
    if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "allowedViewingNodes", _allowedViewingNodes));
    if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "superProperties", _superProperties));
    if ((_changed & BUSINESS_PROPERTIES_CHANGED) != 0)
      e.appendChild(encoder.encodeBeanProperty(House.class, "businessProperties", _businessProperties));
  }

  /**
   * Sets a field's bit only when an element with its name is present, so the names must match
   * those encodeToElement writes; peek checks for the element and remove takes it from the list
   * before it is decoded. Elements with other names are left in elements.
   */
  public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements)
  {
    HouseDelta obj;
    obj = new HouseDelta();
    if (elements.peek("PK") != null) {
      obj._pk = (HousePK) decoder.decode(elements.remove("PK"), HousePK.class);
      obj._changed |= PK_CHANGED;
    }
    if (elements.peek("shortName") != null) {
      obj._shortName = (String) decoder.decode(elements.remove("shortName"), String.class);
      obj._changed |= SHORT_NAME_CHANGED;
    }
    if (elements.peek("longName") != null) {
      obj._longName = (String) decoder.decode(elements.remove("longName"), String.class);
      obj._changed |= LONG_NAME_CHANGED;
    }
    if (elements.peek("nodes") != null) {
      obj._nodes = (NodePKSet) decoder.decode(elements.remove("nodes"), NodePKSet.class);
      obj._changed |= NODES_CHANGED;
    }
    if (elements.peek("allowedViewingNodes") != null) {
      obj._allowedViewingNodes = (NodePKSet) decoder.decode(elements.remove("allowedViewingNodes"), NodePKSet.class);
      obj._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    }
    if (elements.peek("superProperties") != null) {
      obj._superProperties = (ImmutableProperties) decoder.decode(elements.remove("superProperties"), ImmutableProperties.class);
      obj._changed |= SUPER_PROPERTIES_CHANGED;
    }
    if (elements.peek("businessProperties") != null) {
      obj._businessProperties = (ImmutableProperties) decoder.decode(elements.remove("businessProperties"), ImmutableProperties.class);
      obj._changed |= BUSINESS_PROPERTIES_CHANGED;
    }
    return obj;
  }
}
