/*
 * Records which properties of a Counterparty differ between two versions and carries the new value
 * of each, so that a change can be stored, sent, merged and replayed onto another object. A long
 * bit mask, _changed, holds one flag per property. A value field means something only while its
 * flag is set, and every getter, copier, comparer and serializer checks the mask before it touches
 * a value. Deltas come from diffing two objects in the constructor, from the withSet methods that
 * return modified copies, or from decoding one of three forms: Java externalization, the packed
 * binary form through PACKER, and DOM elements. join merges a sequence of deltas with later ones
 * winning, and applyTo pushes the flagged values into a Counterparty through its setters.
 */
package com.tallero.ctrpty;

import com.tallero.alloc.ImmutableAccountList;
import com.tallero.edge.EdgePK;
import com.tallero.limit.Limit;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.map.ImmutableIntList;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableProperties;

/**
 * Each property has a flag constant, a private value field, an isXChanged test, a getNewX accessor
 * and a withSetX copier. It also has one block in each of the diff constructor, applyTo,
 * cloneSubset, join, the two appenders, the three serializers, equals and hashCode. All of these
 * list the properties in the same bit order, so a new property needs a block in each of them.
 */
public class CounterpartyDelta
  extends java.lang.Object
  implements com.sydatro.cbo.BusinessObjectDelta, java.io.Externalizable, com.sydatro.nio.Packable, com.sydatro.xml.DOMCustomRecreatable
{
  /**
   * Computed at class load from the class itself by the shared helper, not fixed as a literal in
   * source.
   */
  private static final long serialVersionUID = com.sydatro.util.SerialVersionHelper.getUID(CounterpartyDelta.class);
  /**
   * Written first by _writePackedImpl and checked by _readPackedImpl, which throws
   * StreamCorruptedException for any other leading int except the separate null marker.
   */
  static final int PACKED_FORM_VERSION = -236673143;
  /**
   * Shared delta with an empty mask: isEmpty is true and applyTo returns at once. The withSet
   * methods build new instances, so calling one on NO_CHANGE yields a one-property delta and
   * leaves this instance empty.
   */
  public static final CounterpartyDelta NO_CHANGE = new CounterpartyDelta();
  
  /**
   * One bit per property, ascending in the order the properties are processed everywhere in this
   * class; a delta's mask is the OR of the flags it carries. For example, a delta that changes
   * only shortName and client has mask 256 | 4096 = 4352.
   */
  public static final long PK_CHANGED = 1L;
  public static final long EDGE_CHANGED = 2L;
  public static final long EDGE_SUSPENDED_CHANGED = 4L;
  public static final long EDGE_CLOSED_CHANGED = 8L;
  public static final long SUBLICENSE_CHANGED = 16L;
  public static final long RELATIONSHIP_TYPE_CHANGED = 32L;
  public static final long OWNING_NODE_CHANGED = 64L;
  public static final long COUNTERPARTY_NODE_CHANGED = 128L;
  public static final long SHORT_NAME_CHANGED = 256L;
  public static final long LONG_NAME_CHANGED = 512L;
  public static final long CUSTOM_DATA_CHANGED = 1024L;
  public static final long BOUNDED_LIMIT_REQUIRED_CHANGED = 2048L;
  public static final long CLIENT_CHANGED = 4096L;
  public static final long ROUTING_GROUPS_CHANGED = 8192L;
  public static final long ACCOUNTS_CHANGED = 16384L;
  public static final long LIMIT_PROGRAM_CHANGED = 32768L;
  public static final long LIMITS_BY_ROOM_CHANGED = 65536L;
  public static final long ALLOWED_VIEWING_NODES_CHANGED = 131072L;
  public static final long FIRST_REPORTABLE_DAY_CHANGED = 262144L;
  public static final long LAST_REPORTABLE_DAY_CHANGED = 524288L;
  public static final long SUPER_PROPERTIES_CHANGED = 1048576L;
  public static final long BUSINESS_PROPERTIES_CHANGED = 2097152L;
  /**
   * Union of the PK, edge, sublicense, relationshipType, owningNode, counterpartyNode,
   * boundedLimitRequired and client flags: 1 + 2 + 16 + 32 + 64 + 128 + 2048 + 4096 = 6387.
   */
  public static final long CONST_PROPERTIES = 6387L;
  /**
   * Every flag except LIMITS_BY_ROOM_CHANGED: ALL_PROPERTIES 4194303 minus 65536 gives 4128767.
   */
  public static final long PERSISTENT_PROPERTIES = 4128767L;
  
  /**
   * All 22 flags, bits 0 through 21, which is 2^22 - 1 = 4194303.
   */
  public static final long ALL_PROPERTIES = 4194303L;
  /**
   * Result of hashCode, filled on the first call. Being transient, it starts at 0 in a
   * Java-deserialized copy, and readExternal also clears it before it replaces the fields.
   */
  private transient int _hash;
  /**
   * Mask of the flags whose value fields are valid. A value field with a clear bit may hold
   * anything (on a fresh instance, the Java default) and is never read by the getters, equals,
   * hashCode or the serializers.
   */
  long _changed;
  private CounterpartyPK _pk;
  private EdgePK _edge;
  private boolean _edgeSuspended;
  private boolean _edgeClosed;
  private SublicensePK _sublicense;
  /**
   * Kept as a char. The externalized form writes it as a packed unsigned int of its 16 bits, and
   * the packed form writes it as a raw char.
   */
  private char _relationshipType;
  private NodePK _owningNode;
  private NodePK _counterpartyNode;
  private java.lang.String _shortName;
  private java.lang.String _longName;
  private java.lang.String _customData;
  private boolean _boundedLimitRequired;
  private boolean _client;
  private ImmutableIntList _routingGroups;
  private ImmutableAccountList _accounts;
  private java.lang.String _limitProgram;
  /**
   * Keyed by long. It is the only property that needs a composed packer, LIMITS_BY_ROOM_PACKER, in
   * the packed form.
   */
  private ImmutableLongTreeMap<ImmutableList<Limit>> _limitsByRoom;
  private NodePKSet _allowedViewingNodes;
  private com.sydatro.util.Day _firstReportableDay;
  private com.sydatro.util.Day _lastReportableDay;
  private ImmutableProperties _superProperties;
  private ImmutableProperties _businessProperties;
  
  /**
   * Leaves the mask empty. Externalizable needs a public no-arg constructor to build an instance
   * before readExternal, and cloneSubset, join and the decoders start from one too.
   */
  public CounterpartyDelta() {}
  
  public CounterpartyDelta(Counterparty base, Counterparty updated)
  {
    // Mask -1 has all 64 bits set, so every property's flag passes the mask test and every
    // property is diffed.
    this(base, updated, -1L);
  }
  
  /**
   * Sets a flag and copies updated's value for each property whose flag is in mask and whose value
   * differs; all other flags stay clear. Mask bits outside the 22 flags are ignored. With base
   * null, every masked property is taken from updated, giving a snapshot of it. Example: with mask
   * SHORT_NAME_CHANGED | CLIENT_CHANGED (4352) and only client differing, _changed ends as 4096.
   */
  public CounterpartyDelta(Counterparty base, Counterparty updated, long mask)
  {
    // The same non-null object on both sides cannot differ, so the delta stays empty without
    // calling any getter.
    if (base == updated) {
      if (updated != null) {
        return;
      }
    }
    

    // An object field counts as changed when exactly one side is null or equals() returns false;
    // identical references count as unchanged without calling equals().
    if ((mask & PK_CHANGED) != 0L) {
      if ((base == null) || ((base.getPK() != updated.getPK()) && ((base.getPK() == null) || (updated.getPK() == null) || (!base.getPK().equals(updated.getPK())))))
      {
        // The flag and the value are set together, which keeps every flagged value field valid for
        // the getters.
        this._changed |= PK_CHANGED;
        // Keeps the reference returned by updated's getter as it is; this code makes no copy.
        this._pk = updated.getPK();
      }
    }
    

    if ((mask & EDGE_CHANGED) != 0L) {
      if ((base == null) || ((base.getEdge() != updated.getEdge()) && ((base.getEdge() == null) || (updated.getEdge() == null) || (!base.getEdge().equals(updated.getEdge())))))
      {
        this._changed |= EDGE_CHANGED;
        this._edge = updated.getEdge();
      }
    }
    

    // Primitive properties compare with != and need no null handling; a null base still marks them
    // changed.
    if ((mask & EDGE_SUSPENDED_CHANGED) != 0L) {
      if ((base == null) || (base.isEdgeSuspended() != updated.isEdgeSuspended()))
      {
        this._changed |= EDGE_SUSPENDED_CHANGED;
        this._edgeSuspended = updated.isEdgeSuspended();
      }
    }
    

    if ((mask & EDGE_CLOSED_CHANGED) != 0L) {
      if ((base == null) || (base.isEdgeClosed() != updated.isEdgeClosed()))
      {
        this._changed |= EDGE_CLOSED_CHANGED;
        this._edgeClosed = updated.isEdgeClosed();
      }
    }
    

    if ((mask & SUBLICENSE_CHANGED) != 0L) {
      if ((base == null) || ((base.getSublicense() != updated.getSublicense()) && ((base.getSublicense() == null) || (updated.getSublicense() == null) || (!base.getSublicense().equals(updated.getSublicense())))))
      {
        this._changed |= SUBLICENSE_CHANGED;
        this._sublicense = updated.getSublicense();
      }
    }
    

    // relationshipType is compared as a raw char, so any two different char codes count as a
    // change.
    if ((mask & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      if ((base == null) || (base.getRelationshipType() != updated.getRelationshipType()))
      {
        this._changed |= RELATIONSHIP_TYPE_CHANGED;
        this._relationshipType = updated.getRelationshipType();
      }
    }
    

    // owningNode and counterpartyNode share the NodePK type but have separate flags and fields, so
    // each one is diffed on its own.
    if ((mask & OWNING_NODE_CHANGED) != 0L) {
      if ((base == null) || ((base.getOwningNode() != updated.getOwningNode()) && ((base.getOwningNode() == null) || (updated.getOwningNode() == null) || (!base.getOwningNode().equals(updated.getOwningNode())))))
      {
        this._changed |= OWNING_NODE_CHANGED;
        this._owningNode = updated.getOwningNode();
      }
    }
    

    if ((mask & COUNTERPARTY_NODE_CHANGED) != 0L) {
      if ((base == null) || ((base.getCounterpartyNode() != updated.getCounterpartyNode()) && ((base.getCounterpartyNode() == null) || (updated.getCounterpartyNode() == null) || (!base.getCounterpartyNode().equals(updated.getCounterpartyNode())))))
      {
        this._changed |= COUNTERPARTY_NODE_CHANGED;
        this._counterpartyNode = updated.getCounterpartyNode();
      }
    }
    

    // Strings go through String.equals, so a difference in case or whitespace counts as a change.
    if ((mask & SHORT_NAME_CHANGED) != 0L) {
      if ((base == null) || ((base.getShortName() != updated.getShortName()) && ((base.getShortName() == null) || (updated.getShortName() == null) || (!base.getShortName().equals(updated.getShortName())))))
      {
        this._changed |= SHORT_NAME_CHANGED;
        this._shortName = updated.getShortName();
      }
    }
    

    if ((mask & LONG_NAME_CHANGED) != 0L) {
      if ((base == null) || ((base.getLongName() != updated.getLongName()) && ((base.getLongName() == null) || (updated.getLongName() == null) || (!base.getLongName().equals(updated.getLongName())))))
      {
        this._changed |= LONG_NAME_CHANGED;
        this._longName = updated.getLongName();
      }
    }
    

    if ((mask & CUSTOM_DATA_CHANGED) != 0L) {
      if ((base == null) || ((base.getCustomData() != updated.getCustomData()) && ((base.getCustomData() == null) || (updated.getCustomData() == null) || (!base.getCustomData().equals(updated.getCustomData())))))
      {
        this._changed |= CUSTOM_DATA_CHANGED;
        this._customData = updated.getCustomData();
      }
    }
    

    if ((mask & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      if ((base == null) || (base.isBoundedLimitRequired() != updated.isBoundedLimitRequired()))
      {
        this._changed |= BOUNDED_LIMIT_REQUIRED_CHANGED;
        this._boundedLimitRequired = updated.isBoundedLimitRequired();
      }
    }
    

    if ((mask & CLIENT_CHANGED) != 0L) {
      if ((base == null) || (base.isClient() != updated.isClient()))
      {
        this._changed |= CLIENT_CHANGED;
        this._client = updated.isClient();
      }
    }
    

    // Collection values use their own equals, so two distinct but equal instances count as
    // unchanged, and only a differing content or a one-sided null sets the flag.
    if ((mask & ROUTING_GROUPS_CHANGED) != 0L) {
      if ((base == null) || ((base.getRoutingGroups() != updated.getRoutingGroups()) && ((base.getRoutingGroups() == null) || (updated.getRoutingGroups() == null) || (!base.getRoutingGroups().equals(updated.getRoutingGroups())))))
      {
        this._changed |= ROUTING_GROUPS_CHANGED;
        this._routingGroups = updated.getRoutingGroups();
      }
    }
    

    if ((mask & ACCOUNTS_CHANGED) != 0L) {
      if ((base == null) || ((base.getAccounts() != updated.getAccounts()) && ((base.getAccounts() == null) || (updated.getAccounts() == null) || (!base.getAccounts().equals(updated.getAccounts())))))
      {
        this._changed |= ACCOUNTS_CHANGED;
        this._accounts = updated.getAccounts();
      }
    }
    

    if ((mask & LIMIT_PROGRAM_CHANGED) != 0L) {
      if ((base == null) || ((base.getLimitProgram() != updated.getLimitProgram()) && ((base.getLimitProgram() == null) || (updated.getLimitProgram() == null) || (!base.getLimitProgram().equals(updated.getLimitProgram())))))
      {
        this._changed |= LIMIT_PROGRAM_CHANGED;
        this._limitProgram = updated.getLimitProgram();
      }
    }
    

    // The map is compared as a whole; a difference in any room's list flags the entire
    // limitsByRoom property, and the whole new map is stored.
    if ((mask & LIMITS_BY_ROOM_CHANGED) != 0L) {
      if ((base == null) || ((base.getLimitsByRoom() != updated.getLimitsByRoom()) && ((base.getLimitsByRoom() == null) || (updated.getLimitsByRoom() == null) || (!base.getLimitsByRoom().equals(updated.getLimitsByRoom())))))
      {
        this._changed |= LIMITS_BY_ROOM_CHANGED;
        this._limitsByRoom = updated.getLimitsByRoom();
      }
    }
    

    if ((mask & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      if ((base == null) || ((base.getAllowedViewingNodes() != updated.getAllowedViewingNodes()) && ((base.getAllowedViewingNodes() == null) || (updated.getAllowedViewingNodes() == null) || (!base.getAllowedViewingNodes().equals(updated.getAllowedViewingNodes())))))
      {
        this._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        this._allowedViewingNodes = updated.getAllowedViewingNodes();
      }
    }
    

    // Day values are compared with equals, like the other object properties.
    if ((mask & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      if ((base == null) || ((base.getFirstReportableDay() != updated.getFirstReportableDay()) && ((base.getFirstReportableDay() == null) || (updated.getFirstReportableDay() == null) || (!base.getFirstReportableDay().equals(updated.getFirstReportableDay())))))
      {
        this._changed |= FIRST_REPORTABLE_DAY_CHANGED;
        this._firstReportableDay = updated.getFirstReportableDay();
      }
    }
    

    if ((mask & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      if ((base == null) || ((base.getLastReportableDay() != updated.getLastReportableDay()) && ((base.getLastReportableDay() == null) || (updated.getLastReportableDay() == null) || (!base.getLastReportableDay().equals(updated.getLastReportableDay())))))
      {
        this._changed |= LAST_REPORTABLE_DAY_CHANGED;
        this._lastReportableDay = updated.getLastReportableDay();
      }
    }
    

    if ((mask & SUPER_PROPERTIES_CHANGED) != 0L) {
      if ((base == null) || ((base.getSuperProperties() != updated.getSuperProperties()) && ((base.getSuperProperties() == null) || (updated.getSuperProperties() == null) || (!base.getSuperProperties().equals(updated.getSuperProperties())))))
      {
        this._changed |= SUPER_PROPERTIES_CHANGED;
        this._superProperties = updated.getSuperProperties();
      }
    }
    

    // The blocks do not depend on one another; they follow flag order only to match the rest of
    // the class.
    if ((mask & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      if ((base == null) || ((base.getBusinessProperties() != updated.getBusinessProperties()) && ((base.getBusinessProperties() == null) || (updated.getBusinessProperties() == null) || (!base.getBusinessProperties().equals(updated.getBusinessProperties())))))
      {
        this._changed |= BUSINESS_PROPERTIES_CHANGED;
        this._businessProperties = updated.getBusinessProperties();
      }
    }
  }
  

  /**
   * True when no flag is set, as for NO_CHANGE or a diff of the same object; applyTo does nothing
   * for such a delta.
   */
  public boolean isEmpty()
  {
    return this._changed == 0L;
  }
  
  /**
   * Returns the raw mask, to test against the *_CHANGED constants or to pass to appendFieldNames,
   * appendFieldValues or cloneSubset.
   */
  public long getChanged()
  {
    return this._changed;
  }
  
  public boolean isPKChanged()
  {
    return (this._changed & PK_CHANGED) != 0L;
  }
  
  /**
   * Throws IllegalStateException unless the PK flag is set. A null return therefore means the
   * delta sets PK to null, never that PK is unchanged; check isPKChanged first.
   */
  public CounterpartyPK getNewPK()
  {
    if ((this._changed & PK_CHANGED) == 0L) {
      throw new IllegalStateException("no new PK value available");
    }
    return this._pk;
  }
  
  /**
   * Returns a copy that carries a new PK and leaves this delta as it was. cloneSubset(-2) passes
   * ~PK_CHANGED, so every other carried property is copied and any old PK is dropped before the
   * new value goes in.
   */
  public CounterpartyDelta withSetPK(CounterpartyPK value)
  {
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-2L);
    // OR-ing the flag into a copy that had it cleared sets it whether or not this delta already
    // carried the property.
    delta._changed |= PK_CHANGED;
    delta._pk = value;
    return delta;
  }
  
  public boolean isEdgeChanged()
  {
    return (this._changed & EDGE_CHANGED) != 0L;
  }
  
  public EdgePK getNewEdge()
  {
    if ((this._changed & EDGE_CHANGED) == 0L) {
      throw new IllegalStateException("no new edge value available");
    }
    return this._edge;
  }
  
  public CounterpartyDelta withSetEdge(EdgePK value)
  {
    // -3 is ~EDGE_CHANGED (~2). Every withSet method follows this pattern: the mask is minus the
    // flag minus one, which equals the complement of that flag.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-3L);
    delta._changed |= EDGE_CHANGED;
    delta._edge = value;
    return delta;
  }
  
  public boolean isEdgeSuspendedChanged()
  {
    return (this._changed & EDGE_SUSPENDED_CHANGED) != 0L;
  }
  
  /**
   * A primitive getter also throws when its flag is clear, because a stored false cannot show
   * whether the value was ever set.
   */
  public boolean getNewEdgeSuspended()
  {
    if ((this._changed & EDGE_SUSPENDED_CHANGED) == 0L) {
      throw new IllegalStateException("no new edgeSuspended value available");
    }
    return this._edgeSuspended;
  }
  
  public CounterpartyDelta withSetEdgeSuspended(boolean value)
  {
    // -5 is ~EDGE_SUSPENDED_CHANGED (~4), clearing only that bit in the copy.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-5L);
    delta._changed |= EDGE_SUSPENDED_CHANGED;
    delta._edgeSuspended = value;
    return delta;
  }
  
  public boolean isEdgeClosedChanged()
  {
    return (this._changed & EDGE_CLOSED_CHANGED) != 0L;
  }
  
  public boolean getNewEdgeClosed()
  {
    if ((this._changed & EDGE_CLOSED_CHANGED) == 0L) {
      throw new IllegalStateException("no new edgeClosed value available");
    }
    return this._edgeClosed;
  }
  
  public CounterpartyDelta withSetEdgeClosed(boolean value)
  {
    // -9 is ~EDGE_CLOSED_CHANGED (~8).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-9L);
    delta._changed |= EDGE_CLOSED_CHANGED;
    delta._edgeClosed = value;
    return delta;
  }
  
  public boolean isSublicenseChanged()
  {
    return (this._changed & SUBLICENSE_CHANGED) != 0L;
  }
  
  public SublicensePK getNewSublicense()
  {
    if ((this._changed & SUBLICENSE_CHANGED) == 0L) {
      throw new IllegalStateException("no new sublicense value available");
    }
    return this._sublicense;
  }
  
  public CounterpartyDelta withSetSublicense(SublicensePK value)
  {
    // -17 is ~SUBLICENSE_CHANGED (~16).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-17L);
    delta._changed |= SUBLICENSE_CHANGED;
    delta._sublicense = value;
    return delta;
  }
  
  public boolean isRelationshipTypeChanged()
  {
    return (this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L;
  }
  
  /**
   * Returns the stored char code. With the flag clear it throws rather than return the default
   * char 0.
   */
  public char getNewRelationshipType()
  {
    if ((this._changed & RELATIONSHIP_TYPE_CHANGED) == 0L) {
      throw new IllegalStateException("no new relationshipType value available");
    }
    return this._relationshipType;
  }
  
  public CounterpartyDelta withSetRelationshipType(char value)
  {
    // -33 is ~RELATIONSHIP_TYPE_CHANGED (~32). Any char is accepted, with no range check.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-33L);
    delta._changed |= RELATIONSHIP_TYPE_CHANGED;
    delta._relationshipType = value;
    return delta;
  }
  
  public boolean isOwningNodeChanged()
  {
    return (this._changed & OWNING_NODE_CHANGED) != 0L;
  }
  
  public NodePK getNewOwningNode()
  {
    if ((this._changed & OWNING_NODE_CHANGED) == 0L) {
      throw new IllegalStateException("no new owningNode value available");
    }
    return this._owningNode;
  }
  
  public CounterpartyDelta withSetOwningNode(NodePK value)
  {
    // -65 is ~OWNING_NODE_CHANGED (~64).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-65L);
    delta._changed |= OWNING_NODE_CHANGED;
    delta._owningNode = value;
    return delta;
  }
  
  public boolean isCounterpartyNodeChanged()
  {
    return (this._changed & COUNTERPARTY_NODE_CHANGED) != 0L;
  }
  
  public NodePK getNewCounterpartyNode()
  {
    if ((this._changed & COUNTERPARTY_NODE_CHANGED) == 0L) {
      throw new IllegalStateException("no new counterpartyNode value available");
    }
    return this._counterpartyNode;
  }
  
  public CounterpartyDelta withSetCounterpartyNode(NodePK value)
  {
    // -129 is ~COUNTERPARTY_NODE_CHANGED (~128).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-129L);
    delta._changed |= COUNTERPARTY_NODE_CHANGED;
    delta._counterpartyNode = value;
    return delta;
  }
  
  public boolean isShortNameChanged()
  {
    return (this._changed & SHORT_NAME_CHANGED) != 0L;
  }
  
  public java.lang.String getNewShortName()
  {
    if ((this._changed & SHORT_NAME_CHANGED) == 0L) {
      throw new IllegalStateException("no new shortName value available");
    }
    return this._shortName;
  }
  
  public CounterpartyDelta withSetShortName(java.lang.String value)
  {
    // Checked before copying, so an oversized value creates no new delta; null passes. Example: a
    // 21-character name throws and a 20-character one is accepted, with length counted in UTF-16
    // chars by String.length. The diff constructor and the decoders apply no such limit.
    if ((value != null) && (value.length() > 20)) {
      throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is " + 20);
    }
    // -257 is ~SHORT_NAME_CHANGED (~256).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-257L);
    delta._changed |= SHORT_NAME_CHANGED;
    delta._shortName = value;
    return delta;
  }
  
  public boolean isLongNameChanged()
  {
    return (this._changed & LONG_NAME_CHANGED) != 0L;
  }
  
  public java.lang.String getNewLongName()
  {
    if ((this._changed & LONG_NAME_CHANGED) == 0L) {
      throw new IllegalStateException("no new longName value available");
    }
    return this._longName;
  }
  
  public CounterpartyDelta withSetLongName(java.lang.String value)
  {
    // Same check as withSetShortName with a 200-char limit, so a 201-char long name throws
    // IllegalArgumentException.
    if ((value != null) && (value.length() > 200)) {
      throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is " + 200);
    }
    // -513 is ~LONG_NAME_CHANGED (~512).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-513L);
    delta._changed |= LONG_NAME_CHANGED;
    delta._longName = value;
    return delta;
  }
  
  public boolean isCustomDataChanged()
  {
    return (this._changed & CUSTOM_DATA_CHANGED) != 0L;
  }
  
  public java.lang.String getNewCustomData()
  {
    if ((this._changed & CUSTOM_DATA_CHANGED) == 0L) {
      throw new IllegalStateException("no new customData value available");
    }
    return this._customData;
  }
  
  public CounterpartyDelta withSetCustomData(java.lang.String value)
  {
    // Limit of 100 chars; the message repeats the whole rejected string.
    if ((value != null) && (value.length() > 100)) {
      throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is " + 100);
    }
    // -1025 is ~CUSTOM_DATA_CHANGED (~1024).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-1025L);
    delta._changed |= CUSTOM_DATA_CHANGED;
    delta._customData = value;
    return delta;
  }
  
  public boolean isBoundedLimitRequiredChanged()
  {
    return (this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L;
  }
  
  public boolean getNewBoundedLimitRequired()
  {
    if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) == 0L) {
      throw new IllegalStateException("no new boundedLimitRequired value available");
    }
    return this._boundedLimitRequired;
  }
  
  public CounterpartyDelta withSetBoundedLimitRequired(boolean value)
  {
    // -2049 is ~BOUNDED_LIMIT_REQUIRED_CHANGED (~2048).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-2049L);
    delta._changed |= BOUNDED_LIMIT_REQUIRED_CHANGED;
    delta._boundedLimitRequired = value;
    return delta;
  }
  
  public boolean isClientChanged()
  {
    return (this._changed & CLIENT_CHANGED) != 0L;
  }
  
  public boolean getNewClient()
  {
    if ((this._changed & CLIENT_CHANGED) == 0L) {
      throw new IllegalStateException("no new client value available");
    }
    return this._client;
  }
  
  public CounterpartyDelta withSetClient(boolean value)
  {
    // -4097 is ~CLIENT_CHANGED (~4096).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-4097L);
    delta._changed |= CLIENT_CHANGED;
    delta._client = value;
    return delta;
  }
  
  public boolean isRoutingGroupsChanged()
  {
    return (this._changed & ROUTING_GROUPS_CHANGED) != 0L;
  }
  
  /**
   * Returns the list reference held by the delta, which is the one taken from updated or passed to
   * withSetRoutingGroups.
   */
  public ImmutableIntList getNewRoutingGroups()
  {
    if ((this._changed & ROUTING_GROUPS_CHANGED) == 0L) {
      throw new IllegalStateException("no new routingGroups value available");
    }
    return this._routingGroups;
  }
  
  /**
   * Collection properties get no length or content check; the value is stored as given, null
   * included.
   */
  public CounterpartyDelta withSetRoutingGroups(ImmutableIntList value)
  {
    // -8193 is ~ROUTING_GROUPS_CHANGED (~8192).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-8193L);
    delta._changed |= ROUTING_GROUPS_CHANGED;
    delta._routingGroups = value;
    return delta;
  }
  
  public boolean isAccountsChanged()
  {
    return (this._changed & ACCOUNTS_CHANGED) != 0L;
  }
  
  public ImmutableAccountList getNewAccounts()
  {
    if ((this._changed & ACCOUNTS_CHANGED) == 0L) {
      throw new IllegalStateException("no new accounts value available");
    }
    return this._accounts;
  }
  
  public CounterpartyDelta withSetAccounts(ImmutableAccountList value)
  {
    // -16385 is ~ACCOUNTS_CHANGED (~16384).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-16385L);
    delta._changed |= ACCOUNTS_CHANGED;
    delta._accounts = value;
    return delta;
  }
  
  public boolean isLimitProgramChanged()
  {
    return (this._changed & LIMIT_PROGRAM_CHANGED) != 0L;
  }
  
  public java.lang.String getNewLimitProgram()
  {
    if ((this._changed & LIMIT_PROGRAM_CHANGED) == 0L) {
      throw new IllegalStateException("no new limitProgram value available");
    }
    return this._limitProgram;
  }
  
  public CounterpartyDelta withSetLimitProgram(java.lang.String value)
  {
    // The largest limit among the string properties is 4000 chars; a 4001-char program throws
    // IllegalArgumentException.
    if ((value != null) && (value.length() > 4000)) {
      throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is " + 4000);
    }
    // -32769 is ~LIMIT_PROGRAM_CHANGED (~32768).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-32769L);
    delta._changed |= LIMIT_PROGRAM_CHANGED;
    delta._limitProgram = value;
    return delta;
  }
  
  public boolean isLimitsByRoomChanged()
  {
    return (this._changed & LIMITS_BY_ROOM_CHANGED) != 0L;
  }
  
  public ImmutableLongTreeMap<ImmutableList<Limit>> getNewLimitsByRoom()
  {
    if ((this._changed & LIMITS_BY_ROOM_CHANGED) == 0L) {
      throw new IllegalStateException("no new limitsByRoom value available");
    }
    return this._limitsByRoom;
  }
  
  public CounterpartyDelta withSetLimitsByRoom(ImmutableLongTreeMap<ImmutableList<Limit>> value)
  {
    // -65537 is ~LIMITS_BY_ROOM_CHANGED (~65536). On a delta that already carries limitsByRoom,
    // the old map is replaced whole, not merged room by room.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-65537L);
    delta._changed |= LIMITS_BY_ROOM_CHANGED;
    delta._limitsByRoom = value;
    return delta;
  }
  
  public boolean isAllowedViewingNodesChanged()
  {
    return (this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L;
  }
  
  public NodePKSet getNewAllowedViewingNodes()
  {
    if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) == 0L) {
      throw new IllegalStateException("no new allowedViewingNodes value available");
    }
    return this._allowedViewingNodes;
  }
  
  public CounterpartyDelta withSetAllowedViewingNodes(NodePKSet value)
  {
    // -131073 is ~ALLOWED_VIEWING_NODES_CHANGED (~131072).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-131073L);
    delta._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    delta._allowedViewingNodes = value;
    return delta;
  }
  
  public boolean isFirstReportableDayChanged()
  {
    return (this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L;
  }
  
  /**
   * A null return means the delta sets the first reportable day to null; an unset day throws
   * instead.
   */
  public com.sydatro.util.Day getNewFirstReportableDay()
  {
    if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) == 0L) {
      throw new IllegalStateException("no new firstReportableDay value available");
    }
    return this._firstReportableDay;
  }
  
  public CounterpartyDelta withSetFirstReportableDay(com.sydatro.util.Day value)
  {
    // -262145 is ~FIRST_REPORTABLE_DAY_CHANGED (~262144). No ordering against lastReportableDay is
    // checked.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-262145L);
    delta._changed |= FIRST_REPORTABLE_DAY_CHANGED;
    delta._firstReportableDay = value;
    return delta;
  }
  
  public boolean isLastReportableDayChanged()
  {
    return (this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L;
  }
  
  public com.sydatro.util.Day getNewLastReportableDay()
  {
    if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) == 0L) {
      throw new IllegalStateException("no new lastReportableDay value available");
    }
    return this._lastReportableDay;
  }
  
  public CounterpartyDelta withSetLastReportableDay(com.sydatro.util.Day value)
  {
    // -524289 is ~LAST_REPORTABLE_DAY_CHANGED (~524288).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-524289L);
    delta._changed |= LAST_REPORTABLE_DAY_CHANGED;
    delta._lastReportableDay = value;
    return delta;
  }
  
  public boolean isSuperPropertiesChanged()
  {
    return (this._changed & SUPER_PROPERTIES_CHANGED) != 0L;
  }
  
  public ImmutableProperties getNewSuperProperties()
  {
    if ((this._changed & SUPER_PROPERTIES_CHANGED) == 0L) {
      throw new IllegalStateException("no new superProperties value available");
    }
    return this._superProperties;
  }
  
  public CounterpartyDelta withSetSuperProperties(ImmutableProperties value)
  {
    // -1048577 is ~SUPER_PROPERTIES_CHANGED (~1048576).
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-1048577L);
    delta._changed |= SUPER_PROPERTIES_CHANGED;
    delta._superProperties = value;
    return delta;
  }
  
  public boolean isBusinessPropertiesChanged()
  {
    return (this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L;
  }
  
  public ImmutableProperties getNewBusinessProperties()
  {
    if ((this._changed & BUSINESS_PROPERTIES_CHANGED) == 0L) {
      throw new IllegalStateException("no new businessProperties value available");
    }
    return this._businessProperties;
  }
  
  public CounterpartyDelta withSetBusinessProperties(ImmutableProperties value)
  {
    // -2097153 is ~BUSINESS_PROPERTIES_CHANGED (~2097152), the highest flag.
    CounterpartyDelta delta = (CounterpartyDelta)cloneSubset(-2097153L);
    delta._changed |= BUSINESS_PROPERTIES_CHANGED;
    delta._businessProperties = value;
    return delta;
  }
  
  public com.sydatro.cbo.BusinessObjectDelta join(com.sydatro.cbo.BusinessObjectDelta delta)
  {
    // Passes this delta first and the argument second, so where both carry a property the
    // argument's value wins. An argument of another BusinessObjectDelta type throws
    // ClassCastException at the cast.
    return join(new CounterpartyDelta[] { this, (CounterpartyDelta)delta });
  }
  

  /**
   * Calls the Counterparty setter for each flagged property in flag order and leaves unflagged
   * properties as they are. bo must be a Counterparty, or the cast throws.
   */
  public void applyTo(com.sydatro.cbo.BusinessObject bo)
  {
    // An empty delta returns before the interceptor is touched, so no before or after notice is
    // sent.
    if (this._changed == 0L) {
      return;
    }
    
    Counterparty obj = (Counterparty)bo;
    com.sydatro.cbo.BusinessObject.Interceptor interceptor = obj._getInterceptor();
    // The interceptor is detached while the setters run, and learns of the whole batch through one
    // before call and one after call.
    obj._setInterceptor(null);
    // The value returned by the before call is handed back unchanged to the after call.
    Object state = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(obj);
    try {
      if ((this._changed & PK_CHANGED) != 0L) {
        obj.setPK(this._pk);
      }
      if ((this._changed & EDGE_CHANGED) != 0L) {
        obj.setEdge(this._edge);
      }
      if ((this._changed & EDGE_SUSPENDED_CHANGED) != 0L) {
        obj.setEdgeSuspended(this._edgeSuspended);
      }
      if ((this._changed & EDGE_CLOSED_CHANGED) != 0L) {
        obj.setEdgeClosed(this._edgeClosed);
      }
      if ((this._changed & SUBLICENSE_CHANGED) != 0L) {
        obj.setSublicense(this._sublicense);
      }
      if ((this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
        obj.setRelationshipType(this._relationshipType);
      }
      if ((this._changed & OWNING_NODE_CHANGED) != 0L) {
        obj.setOwningNode(this._owningNode);
      }
      if ((this._changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
        obj.setCounterpartyNode(this._counterpartyNode);
      }
      if ((this._changed & SHORT_NAME_CHANGED) != 0L) {
        obj.setShortName(this._shortName);
      }
      if ((this._changed & LONG_NAME_CHANGED) != 0L) {
        obj.setLongName(this._longName);
      }
      if ((this._changed & CUSTOM_DATA_CHANGED) != 0L) {
        obj.setCustomData(this._customData);
      }
      if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
        obj.setBoundedLimitRequired(this._boundedLimitRequired);
      }
      if ((this._changed & CLIENT_CHANGED) != 0L) {
        obj.setClient(this._client);
      }
      if ((this._changed & ROUTING_GROUPS_CHANGED) != 0L) {
        obj.setRoutingGroups(this._routingGroups);
      }
      if ((this._changed & ACCOUNTS_CHANGED) != 0L) {
        obj.setAccounts(this._accounts);
      }
      if ((this._changed & LIMIT_PROGRAM_CHANGED) != 0L) {
        obj.setLimitProgram(this._limitProgram);
      }
      if ((this._changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
        obj.setLimitsByRoom(this._limitsByRoom);
      }
      if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
        obj.setAllowedViewingNodes(this._allowedViewingNodes);
      }
      if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
        obj.setFirstReportableDay(this._firstReportableDay);
      }
      if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
        obj.setLastReportableDay(this._lastReportableDay);
      }
      if ((this._changed & SUPER_PROPERTIES_CHANGED) != 0L) {
        obj.setSuperProperties(this._superProperties);
      }
      if ((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
        obj.setBusinessProperties(this._businessProperties);
      }
    } finally {
      // Runs even when a setter throws, so the interceptor is reattached and still gets the after
      // call. With no interceptor nothing is restored, since null was already in place.
      if (interceptor != null) {
        obj._setInterceptor(interceptor);
        interceptor.businessObjectAfterTransientChange(obj, state);
      }
    }
  }
  

  public com.sydatro.cbo.BusinessObjectDelta cloneSubset(long mask)
  {
    // Returns a new delta carrying only the properties flagged both here and in mask. Example: a
    // delta with mask 4352 (shortName and client) cloned with -257 keeps only client, giving mask
    // 4096.
    CounterpartyDelta deltaCopy = new CounterpartyDelta();
    
    // AND-ing with getChanged keeps mask bits for properties this delta lacks out of the copy, so
    // each getter below is called only for a flag it holds and cannot throw.
    long clonedFields = getChanged() & mask;
    deltaCopy._changed = clonedFields;
    
    if ((clonedFields & PK_CHANGED) != 0L) {
      // The value moves by reference, as returned by the getter, so the copy and this delta share
      // the same objects.
      deltaCopy._pk = getNewPK();
    }
    
    if ((clonedFields & EDGE_CHANGED) != 0L) {
      deltaCopy._edge = getNewEdge();
    }
    
    if ((clonedFields & EDGE_SUSPENDED_CHANGED) != 0L) {
      deltaCopy._edgeSuspended = getNewEdgeSuspended();
    }
    
    if ((clonedFields & EDGE_CLOSED_CHANGED) != 0L) {
      deltaCopy._edgeClosed = getNewEdgeClosed();
    }
    
    if ((clonedFields & SUBLICENSE_CHANGED) != 0L) {
      deltaCopy._sublicense = getNewSublicense();
    }
    
    if ((clonedFields & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      deltaCopy._relationshipType = getNewRelationshipType();
    }
    
    if ((clonedFields & OWNING_NODE_CHANGED) != 0L) {
      deltaCopy._owningNode = getNewOwningNode();
    }
    
    if ((clonedFields & COUNTERPARTY_NODE_CHANGED) != 0L) {
      deltaCopy._counterpartyNode = getNewCounterpartyNode();
    }
    
    if ((clonedFields & SHORT_NAME_CHANGED) != 0L) {
      deltaCopy._shortName = getNewShortName();
    }
    
    if ((clonedFields & LONG_NAME_CHANGED) != 0L) {
      deltaCopy._longName = getNewLongName();
    }
    
    if ((clonedFields & CUSTOM_DATA_CHANGED) != 0L) {
      deltaCopy._customData = getNewCustomData();
    }
    
    if ((clonedFields & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      deltaCopy._boundedLimitRequired = getNewBoundedLimitRequired();
    }
    
    if ((clonedFields & CLIENT_CHANGED) != 0L) {
      deltaCopy._client = getNewClient();
    }
    
    if ((clonedFields & ROUTING_GROUPS_CHANGED) != 0L) {
      deltaCopy._routingGroups = getNewRoutingGroups();
    }
    
    if ((clonedFields & ACCOUNTS_CHANGED) != 0L) {
      deltaCopy._accounts = getNewAccounts();
    }
    
    if ((clonedFields & LIMIT_PROGRAM_CHANGED) != 0L) {
      deltaCopy._limitProgram = getNewLimitProgram();
    }
    
    if ((clonedFields & LIMITS_BY_ROOM_CHANGED) != 0L) {
      deltaCopy._limitsByRoom = getNewLimitsByRoom();
    }
    
    if ((clonedFields & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      deltaCopy._allowedViewingNodes = getNewAllowedViewingNodes();
    }
    
    if ((clonedFields & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      deltaCopy._firstReportableDay = getNewFirstReportableDay();
    }
    
    if ((clonedFields & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      deltaCopy._lastReportableDay = getNewLastReportableDay();
    }
    
    if ((clonedFields & SUPER_PROPERTIES_CHANGED) != 0L) {
      deltaCopy._superProperties = getNewSuperProperties();
    }
    
    if ((clonedFields & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      deltaCopy._businessProperties = getNewBusinessProperties();
    }
    
    return deltaCopy;
  }
  

  public java.lang.StringBuilder appendFieldNames(java.lang.StringBuilder sb, long fields, java.lang.String fieldSeparator)
  {
    // Appends the names of the properties flagged in fields, in bit order, with fieldSeparator
    // between names and none before the first or after the last; fields 0 appends nothing. Only
    // the fields argument is used, not this delta's mask. Example: fields 4352 with separator ", "
    // appends "shortName, client".
    boolean first = true;
    
    if ((fields & PK_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      // first suppresses the separator until a name has been written; each later block then puts
      // the separator before its own name.
      first = false;
      sb.append("PK");
    }
    

    if ((fields & EDGE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edge");
    }
    

    if ((fields & EDGE_SUSPENDED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edgeSuspended");
    }
    

    if ((fields & EDGE_CLOSED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edgeClosed");
    }
    

    if ((fields & SUBLICENSE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("sublicense");
    }
    

    if ((fields & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("relationshipType");
    }
    

    if ((fields & OWNING_NODE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("owningNode");
    }
    

    if ((fields & COUNTERPARTY_NODE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("counterpartyNode");
    }
    

    if ((fields & SHORT_NAME_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("shortName");
    }
    

    if ((fields & LONG_NAME_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("longName");
    }
    

    if ((fields & CUSTOM_DATA_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("customData");
    }
    

    if ((fields & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("boundedLimitRequired");
    }
    

    if ((fields & CLIENT_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("client");
    }
    

    if ((fields & ROUTING_GROUPS_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("routingGroups");
    }
    

    if ((fields & ACCOUNTS_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("accounts");
    }
    

    if ((fields & LIMIT_PROGRAM_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("limitProgram");
    }
    

    if ((fields & LIMITS_BY_ROOM_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("limitsByRoom");
    }
    

    if ((fields & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("allowedViewingNodes");
    }
    

    if ((fields & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("firstReportableDay");
    }
    

    if ((fields & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("lastReportableDay");
    }
    

    if ((fields & SUPER_PROPERTIES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("superProperties");
    }
    

    if ((fields & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("businessProperties");
    }
    
    return sb;
  }
  

  public java.lang.StringBuilder appendFieldValues(java.lang.StringBuilder sb, long fields, java.lang.String fieldSeparator, java.lang.String valueSeparator)
  {
    // Same layout as appendFieldNames, with each name followed by valueSeparator and the value.
    // The values come through the getters, so every bit in fields must also be set here, or
    // IllegalStateException is thrown partway through with sb already partly filled. Example:
    // fields 4096, separators ";" and "=", client true appends "client=true".
    boolean first = true;
    
    if ((fields & PK_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      // A null value appends as "null" through StringBuilder.append(Object), the same form a null
      // PK set by withSetPK takes.
      sb.append("PK").append(valueSeparator).append(getNewPK());
    }
    

    if ((fields & EDGE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edge").append(valueSeparator).append(getNewEdge());
    }
    

    if ((fields & EDGE_SUSPENDED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edgeSuspended").append(valueSeparator).append(getNewEdgeSuspended());
    }
    

    if ((fields & EDGE_CLOSED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("edgeClosed").append(valueSeparator).append(getNewEdgeClosed());
    }
    

    if ((fields & SUBLICENSE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("sublicense").append(valueSeparator).append(getNewSublicense());
    }
    

    if ((fields & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      // StringBuilder.append(char) writes the character itself, not its numeric code.
      sb.append("relationshipType").append(valueSeparator).append(getNewRelationshipType());
    }
    

    if ((fields & OWNING_NODE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("owningNode").append(valueSeparator).append(getNewOwningNode());
    }
    

    if ((fields & COUNTERPARTY_NODE_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("counterpartyNode").append(valueSeparator).append(getNewCounterpartyNode());
    }
    

    if ((fields & SHORT_NAME_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("shortName").append(valueSeparator).append(getNewShortName());
    }
    

    if ((fields & LONG_NAME_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("longName").append(valueSeparator).append(getNewLongName());
    }
    

    if ((fields & CUSTOM_DATA_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("customData").append(valueSeparator).append(getNewCustomData());
    }
    

    if ((fields & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("boundedLimitRequired").append(valueSeparator).append(getNewBoundedLimitRequired());
    }
    

    if ((fields & CLIENT_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("client").append(valueSeparator).append(getNewClient());
    }
    

    if ((fields & ROUTING_GROUPS_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("routingGroups").append(valueSeparator).append(getNewRoutingGroups());
    }
    

    if ((fields & ACCOUNTS_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("accounts").append(valueSeparator).append(getNewAccounts());
    }
    

    if ((fields & LIMIT_PROGRAM_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("limitProgram").append(valueSeparator).append(getNewLimitProgram());
    }
    

    if ((fields & LIMITS_BY_ROOM_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("limitsByRoom").append(valueSeparator).append(getNewLimitsByRoom());
    }
    

    if ((fields & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("allowedViewingNodes").append(valueSeparator).append(getNewAllowedViewingNodes());
    }
    

    if ((fields & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("firstReportableDay").append(valueSeparator).append(getNewFirstReportableDay());
    }
    

    if ((fields & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("lastReportableDay").append(valueSeparator).append(getNewLastReportableDay());
    }
    

    if ((fields & SUPER_PROPERTIES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("superProperties").append(valueSeparator).append(getNewSuperProperties());
    }
    

    if ((fields & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      if (!first) {
        sb.append(fieldSeparator);
      }
      first = false;
      sb.append("businessProperties").append(valueSeparator).append(getNewBusinessProperties());
    }
    
    return sb;
  }
  

  public static CounterpartyDelta join(CounterpartyDelta[] deltas)
  {
    // Joins the whole array, so later elements override earlier ones property by property.
    return join(deltas, 0, deltas.length);
  }
  

  // Later deltas win: walk backwards and only take fields not already set.
  public static CounterpartyDelta join(CounterpartyDelta[] deltas, int startIndex, int deltaCount)
  {
    // Reads deltaCount elements from startIndex; a deltaCount of 0 returns an empty delta. The
    // inputs are not modified, and the result is always a new instance, even for a single input.
    CounterpartyDelta joinedDelta = new CounterpartyDelta();
    
    for (int i = startIndex + deltaCount - 1; i >= startIndex; i--) {
      CounterpartyDelta delta = deltas[i];
      
      // newChanges holds the flags this delta carries that no later delta has supplied. Example:
      // for [A: shortName X, client true; B: shortName Y], the pass on B takes shortName Y. The
      // pass on A then gets newChanges = client only, so the result is shortName Y with client
      // true.
      long newChanges = delta.getChanged() & ~joinedDelta._changed;
      
      if ((newChanges & PK_CHANGED) != 0L)
      {
        joinedDelta._pk = delta.getNewPK();
      }
      
      if ((newChanges & EDGE_CHANGED) != 0L)
      {
        joinedDelta._edge = delta.getNewEdge();
      }
      
      if ((newChanges & EDGE_SUSPENDED_CHANGED) != 0L)
      {
        joinedDelta._edgeSuspended = delta.getNewEdgeSuspended();
      }
      
      if ((newChanges & EDGE_CLOSED_CHANGED) != 0L)
      {
        joinedDelta._edgeClosed = delta.getNewEdgeClosed();
      }
      
      if ((newChanges & SUBLICENSE_CHANGED) != 0L)
      {
        joinedDelta._sublicense = delta.getNewSublicense();
      }
      
      if ((newChanges & RELATIONSHIP_TYPE_CHANGED) != 0L)
      {
        joinedDelta._relationshipType = delta.getNewRelationshipType();
      }
      
      if ((newChanges & OWNING_NODE_CHANGED) != 0L)
      {
        joinedDelta._owningNode = delta.getNewOwningNode();
      }
      
      if ((newChanges & COUNTERPARTY_NODE_CHANGED) != 0L)
      {
        joinedDelta._counterpartyNode = delta.getNewCounterpartyNode();
      }
      
      if ((newChanges & SHORT_NAME_CHANGED) != 0L)
      {
        joinedDelta._shortName = delta.getNewShortName();
      }
      
      if ((newChanges & LONG_NAME_CHANGED) != 0L)
      {
        joinedDelta._longName = delta.getNewLongName();
      }
      
      if ((newChanges & CUSTOM_DATA_CHANGED) != 0L)
      {
        joinedDelta._customData = delta.getNewCustomData();
      }
      
      if ((newChanges & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L)
      {
        joinedDelta._boundedLimitRequired = delta.getNewBoundedLimitRequired();
      }
      
      if ((newChanges & CLIENT_CHANGED) != 0L)
      {
        joinedDelta._client = delta.getNewClient();
      }
      
      if ((newChanges & ROUTING_GROUPS_CHANGED) != 0L)
      {
        joinedDelta._routingGroups = delta.getNewRoutingGroups();
      }
      
      if ((newChanges & ACCOUNTS_CHANGED) != 0L)
      {
        joinedDelta._accounts = delta.getNewAccounts();
      }
      
      if ((newChanges & LIMIT_PROGRAM_CHANGED) != 0L)
      {
        joinedDelta._limitProgram = delta.getNewLimitProgram();
      }
      
      if ((newChanges & LIMITS_BY_ROOM_CHANGED) != 0L)
      {
        joinedDelta._limitsByRoom = delta.getNewLimitsByRoom();
      }
      
      if ((newChanges & ALLOWED_VIEWING_NODES_CHANGED) != 0L)
      {
        joinedDelta._allowedViewingNodes = delta.getNewAllowedViewingNodes();
      }
      
      if ((newChanges & FIRST_REPORTABLE_DAY_CHANGED) != 0L)
      {
        joinedDelta._firstReportableDay = delta.getNewFirstReportableDay();
      }
      
      if ((newChanges & LAST_REPORTABLE_DAY_CHANGED) != 0L)
      {
        joinedDelta._lastReportableDay = delta.getNewLastReportableDay();
      }
      
      if ((newChanges & SUPER_PROPERTIES_CHANGED) != 0L)
      {
        joinedDelta._superProperties = delta.getNewSuperProperties();
      }
      
      if ((newChanges & BUSINESS_PROPERTIES_CHANGED) != 0L)
      {
        joinedDelta._businessProperties = delta.getNewBusinessProperties();
      }
      
      // Flags are merged only after the value copies, so within one pass the tests above still
      // reflect later deltas alone.
      joinedDelta._changed |= newChanges;
    }
    
    return joinedDelta;
  }
  

  public void readExternal(java.io.ObjectInput in)
    throws java.lang.ClassNotFoundException, java.io.IOException
  {
    // Restores the mask, then each flagged value in bit order, the exact order writeExternal used;
    // the two methods must change together or the stream is misread. Value fields behind clear
    // bits are neither read nor reset. The cached hash is cleared first because both the mask and
    // the values are about to be replaced.
    this._hash = 0;
    // The mask uses IOUtil's packed-long encoding, matching writePackedLong in writeExternal.
    this._changed = com.sydatro.util.IOUtil.readPackedLong(in);
    if ((this._changed & PK_CHANGED) != 0L) {
      this._pk = ((CounterpartyPK)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & EDGE_CHANGED) != 0L) {
      this._edge = ((EdgePK)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & EDGE_SUSPENDED_CHANGED) != 0L) {
      // Booleans use the stream's single-byte form, matching the writeBoolean calls in
      // writeExternal.
      this._edgeSuspended = in.readBoolean();
    }
    if ((this._changed & EDGE_CLOSED_CHANGED) != 0L) {
      this._edgeClosed = in.readBoolean();
    }
    if ((this._changed & SUBLICENSE_CHANGED) != 0L) {
      this._sublicense = ((SublicensePK)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      // relationshipType was written as the unsigned 16-bit value of the char, so the cast back to
      // char restores it.
      this._relationshipType = ((char)com.sydatro.util.IOUtil.readPackedUnsignedInt(in));
    }
    if ((this._changed & OWNING_NODE_CHANGED) != 0L) {
      this._owningNode = ((NodePK)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
      this._counterpartyNode = ((NodePK)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & SHORT_NAME_CHANGED) != 0L) {
      this._shortName = ((java.lang.String)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & LONG_NAME_CHANGED) != 0L) {
      this._longName = ((java.lang.String)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & CUSTOM_DATA_CHANGED) != 0L) {
      this._customData = ((java.lang.String)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      this._boundedLimitRequired = in.readBoolean();
    }
    if ((this._changed & CLIENT_CHANGED) != 0L) {
      this._client = in.readBoolean();
    }
    if ((this._changed & ROUTING_GROUPS_CHANGED) != 0L) {
      this._routingGroups = ((ImmutableIntList)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & ACCOUNTS_CHANGED) != 0L) {
      this._accounts = ((ImmutableAccountList)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & LIMIT_PROGRAM_CHANGED) != 0L) {
      this._limitProgram = ((java.lang.String)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
      // Cast to the raw map type; the element type is not checked when read.
      this._limitsByRoom = ((ImmutableLongTreeMap)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      this._allowedViewingNodes = ((NodePKSet)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      this._firstReportableDay = ((com.sydatro.util.Day)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      this._lastReportableDay = ((com.sydatro.util.Day)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & SUPER_PROPERTIES_CHANGED) != 0L) {
      this._superProperties = ((ImmutableProperties)com.sydatro.util.IOUtil.readObject(in));
    }
    if ((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      this._businessProperties = ((ImmutableProperties)com.sydatro.util.IOUtil.readObject(in));
    }
  }
  

  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException
  {
    // Writes the mask, then one entry per flagged property in bit order, so unflagged properties
    // take no space. Objects go through IOUtil.writeObject, booleans through writeBoolean, and
    // relationshipType as a packed unsigned int.
    com.sydatro.util.IOUtil.writePackedLong(out, this._changed);
    if ((this._changed & PK_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._pk);
    }
    if ((this._changed & EDGE_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._edge);
    }
    if ((this._changed & EDGE_SUSPENDED_CHANGED) != 0L) {
      out.writeBoolean(this._edgeSuspended);
    }
    if ((this._changed & EDGE_CLOSED_CHANGED) != 0L) {
      out.writeBoolean(this._edgeClosed);
    }
    if ((this._changed & SUBLICENSE_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._sublicense);
    }
    if ((this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      // & 0xFFFF widens the char to a non-negative int for the unsigned writer; a char already
      // lies in 0..65535, so the value is unchanged.
      com.sydatro.util.IOUtil.writePackedUnsignedInt(out, this._relationshipType & 0xFFFF);
    }
    if ((this._changed & OWNING_NODE_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._owningNode);
    }
    if ((this._changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._counterpartyNode);
    }
    if ((this._changed & SHORT_NAME_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._shortName);
    }
    if ((this._changed & LONG_NAME_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._longName);
    }
    if ((this._changed & CUSTOM_DATA_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._customData);
    }
    if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      out.writeBoolean(this._boundedLimitRequired);
    }
    if ((this._changed & CLIENT_CHANGED) != 0L) {
      out.writeBoolean(this._client);
    }
    if ((this._changed & ROUTING_GROUPS_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._routingGroups);
    }
    if ((this._changed & ACCOUNTS_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._accounts);
    }
    if ((this._changed & LIMIT_PROGRAM_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._limitProgram);
    }
    if ((this._changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._limitsByRoom);
    }
    if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._allowedViewingNodes);
    }
    if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._firstReportableDay);
    }
    if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._lastReportableDay);
    }
    if ((this._changed & SUPER_PROPERTIES_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._superProperties);
    }
    if ((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      com.sydatro.util.IOUtil.writeObject(out, this._businessProperties);
    }
  }
  
  /**
   * Shared packer for the packed binary form; getPacker returns this same instance for every
   * delta.
   */
  public static final P PACKER = new P();
  
  public com.sydatro.nio.Packer getPacker() { return PACKER; }
  
  /**
   * Sends both directions to the static implementations below, so the packed layout is defined in
   * a single place.
   */
  public static class P extends com.sydatro.nio.AbstractPacker {
    @Override
    public java.lang.Object readPacked(com.sydatro.nio.PackedDataSource pds) throws java.io.IOException, java.lang.ClassNotFoundException {
      return CounterpartyDelta._readPackedImpl(pds);
    }
    
    @Override
    public void writePacked(com.sydatro.nio.PackedDataSink pds, java.lang.Object object) throws java.io.IOException {
      CounterpartyDelta._writePackedImpl(pds, (CounterpartyDelta)object);
    } }
  
  /**
   * Packs limitsByRoom as a long-keyed map whose values are lists, each element packed with
   * Limit.PACKER. The boolean arguments to the two packers are passed as they stand.
   */
  private static final com.sydatro.nio.Packer LIMITS_BY_ROOM_PACKER = new com.sydatro.map.ImmutableLongTreeMapPacker(new com.sydatro.map.ImmutableListPacker(Limit.PACKER, true), false);
  
  static CounterpartyDelta _readPackedImpl(com.sydatro.nio.PackedDataSource pds)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Reads the version int, returns null for the null marker, and rejects any other version. It
    // then reads a 64-bit mask and each flagged value in bit order, mirroring _writePackedImpl
    // field by field.
    int version = pds.readInt();
    // marker written for a null delta
    if (version == 236673142) {
      return null;
    }
    
    // Any other leading int means the data does not follow this layout, so reading stops before
    // the mask is consumed.
    if (version != PACKED_FORM_VERSION) {
      throw new java.io.StreamCorruptedException("expected version -236673143 got " + version);
    }
    
    CounterpartyDelta instance = new CounterpartyDelta();
    // Unlike the externalized form, the packed form stores the mask as a fixed-size long.
    long changed = pds.readLong();
    instance._changed = changed;
    
    if ((changed & PK_CHANGED) != 0L) {
      // Each object value uses its own type's PACKER, the same one _writePackedImpl uses for that
      // property.
      instance._pk = ((CounterpartyPK)CounterpartyPK.PACKER.readPacked(pds));
    }
    
    if ((changed & EDGE_CHANGED) != 0L) {
      instance._edge = ((EdgePK)EdgePK.PACKER.readPacked(pds));
    }
    
    if ((changed & EDGE_SUSPENDED_CHANGED) != 0L) {
      instance._edgeSuspended = pds.readBoolean();
    }
    
    if ((changed & EDGE_CLOSED_CHANGED) != 0L) {
      instance._edgeClosed = pds.readBoolean();
    }
    
    if ((changed & SUBLICENSE_CHANGED) != 0L) {
      instance._sublicense = ((SublicensePK)SublicensePK.PACKER.readPacked(pds));
    }
    
    if ((changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      // Read as a raw char here, whereas readExternal reads a packed unsigned int.
      instance._relationshipType = pds.readChar();
    }
    
    if ((changed & OWNING_NODE_CHANGED) != 0L) {
      instance._owningNode = ((NodePK)NodePK.PACKER.readPacked(pds));
    }
    
    if ((changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
      instance._counterpartyNode = ((NodePK)NodePK.PACKER.readPacked(pds));
    }
    
    if ((changed & SHORT_NAME_CHANGED) != 0L) {
      // All four string properties share StringPacker.INSTANCE in both directions.
      instance._shortName = ((java.lang.String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(pds));
    }
    
    if ((changed & LONG_NAME_CHANGED) != 0L) {
      instance._longName = ((java.lang.String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(pds));
    }
    
    if ((changed & CUSTOM_DATA_CHANGED) != 0L) {
      instance._customData = ((java.lang.String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(pds));
    }
    
    if ((changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      instance._boundedLimitRequired = pds.readBoolean();
    }
    
    if ((changed & CLIENT_CHANGED) != 0L) {
      instance._client = pds.readBoolean();
    }
    
    if ((changed & ROUTING_GROUPS_CHANGED) != 0L) {
      instance._routingGroups = ((ImmutableIntList)ImmutableIntList.PACKER.readPacked(pds));
    }
    
    if ((changed & ACCOUNTS_CHANGED) != 0L) {
      instance._accounts = ((ImmutableAccountList)ImmutableAccountList.PACKER.readPacked(pds));
    }
    
    if ((changed & LIMIT_PROGRAM_CHANGED) != 0L) {
      instance._limitProgram = ((java.lang.String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(pds));
    }
    
    if ((changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
      // The composed packer is needed because the map's value type is a list of Limit and has no
      // single PACKER of its own.
      instance._limitsByRoom = ((ImmutableLongTreeMap)LIMITS_BY_ROOM_PACKER.readPacked(pds));
    }
    
    if ((changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      instance._allowedViewingNodes = ((NodePKSet)NodePKSet.PACKER.readPacked(pds));
    }
    
    if ((changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      instance._firstReportableDay = ((com.sydatro.util.Day)com.sydatro.util.Day.PACKER.readPacked(pds));
    }
    
    if ((changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      instance._lastReportableDay = ((com.sydatro.util.Day)com.sydatro.util.Day.PACKER.readPacked(pds));
    }
    
    if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) {
      instance._superProperties = ((ImmutableProperties)ImmutableProperties.PACKER.readPacked(pds));
    }
    
    if ((changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      instance._businessProperties = ((ImmutableProperties)ImmutableProperties.PACKER.readPacked(pds));
    }
    
    return instance;
  }
  

  static void _writePackedImpl(com.sydatro.nio.PackedDataSink pds, CounterpartyDelta instance)
    throws java.io.IOException
  {
    // Writes the version, the mask as a plain long, then each flagged value with the packer for
    // its type, in the bit order _readPackedImpl expects. A null instance writes only the marker
    // int, which the reader turns back into null.
    if (instance == null) {
      pds.writeInt(236673142);
      return;
    }
    
    pds.writeInt(PACKED_FORM_VERSION);
    
    long changed = instance._changed;
    // Written before any value, because the reader needs the mask to know which values follow.
    pds.writeLong(changed);
    
    if ((changed & PK_CHANGED) != 0L) {
      CounterpartyPK.PACKER.writePacked(pds, instance._pk);
    }
    
    if ((changed & EDGE_CHANGED) != 0L) {
      EdgePK.PACKER.writePacked(pds, instance._edge);
    }
    
    if ((changed & EDGE_SUSPENDED_CHANGED) != 0L) {
      pds.writeBoolean(instance._edgeSuspended);
    }
    
    if ((changed & EDGE_CLOSED_CHANGED) != 0L) {
      pds.writeBoolean(instance._edgeClosed);
    }
    
    if ((changed & SUBLICENSE_CHANGED) != 0L) {
      SublicensePK.PACKER.writePacked(pds, instance._sublicense);
    }
    
    if ((changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      pds.writeChar(instance._relationshipType);
    }
    
    if ((changed & OWNING_NODE_CHANGED) != 0L) {
      NodePK.PACKER.writePacked(pds, instance._owningNode);
    }
    
    if ((changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
      NodePK.PACKER.writePacked(pds, instance._counterpartyNode);
    }
    
    if ((changed & SHORT_NAME_CHANGED) != 0L) {
      com.sydatro.nio.StringPacker.INSTANCE.writePacked(pds, instance._shortName);
    }
    
    if ((changed & LONG_NAME_CHANGED) != 0L) {
      com.sydatro.nio.StringPacker.INSTANCE.writePacked(pds, instance._longName);
    }
    
    if ((changed & CUSTOM_DATA_CHANGED) != 0L) {
      com.sydatro.nio.StringPacker.INSTANCE.writePacked(pds, instance._customData);
    }
    
    if ((changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      pds.writeBoolean(instance._boundedLimitRequired);
    }
    
    if ((changed & CLIENT_CHANGED) != 0L) {
      pds.writeBoolean(instance._client);
    }
    
    if ((changed & ROUTING_GROUPS_CHANGED) != 0L) {
      ImmutableIntList.PACKER.writePacked(pds, instance._routingGroups);
    }
    
    if ((changed & ACCOUNTS_CHANGED) != 0L) {
      ImmutableAccountList.PACKER.writePacked(pds, instance._accounts);
    }
    
    if ((changed & LIMIT_PROGRAM_CHANGED) != 0L) {
      com.sydatro.nio.StringPacker.INSTANCE.writePacked(pds, instance._limitProgram);
    }
    
    if ((changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
      // Must stay paired with the same LIMITS_BY_ROOM_PACKER in _readPackedImpl, or the nested
      // list layout would not match.
      LIMITS_BY_ROOM_PACKER.writePacked(pds, instance._limitsByRoom);
    }
    
    if ((changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      NodePKSet.PACKER.writePacked(pds, instance._allowedViewingNodes);
    }
    
    if ((changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      com.sydatro.util.Day.PACKER.writePacked(pds, instance._firstReportableDay);
    }
    
    if ((changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      com.sydatro.util.Day.PACKER.writePacked(pds, instance._lastReportableDay);
    }
    
    if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) {
      ImmutableProperties.PACKER.writePacked(pds, instance._superProperties);
    }
    
    if ((changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      ImmutableProperties.PACKER.writePacked(pds, instance._businessProperties);
    }
  }
  

  @Override
  public boolean equals(java.lang.Object o)
  {
    // Two deltas are equal when they carry the same set of flags and every flagged value matches
    // by reference or by equals; values behind clear flags are ignored. Null and any object that
    // is not a CounterpartyDelta are unequal.
    if (!(o instanceof CounterpartyDelta)) {
      return false;
    }
    
    CounterpartyDelta other = (CounterpartyDelta)o;
    // Checked first, so the getters on other below cannot throw: every flag set here is also set
    // there.
    if (getChanged() != other.getChanged()) {
      return false;
    }
    
    // Object values count two nulls as equal through the reference test, and one null against a
    // non-null as unequal; primitives compare with ==.
    return (((this._changed & PK_CHANGED) == 0L) || (this.getNewPK() == other.getNewPK()) || ((this.getNewPK() != null) && (other.getNewPK() != null) && (this.getNewPK().equals(other.getNewPK()))))
        && (((this._changed & EDGE_CHANGED) == 0L) || (this.getNewEdge() == other.getNewEdge()) || ((this.getNewEdge() != null) && (other.getNewEdge() != null) && (this.getNewEdge().equals(other.getNewEdge()))))
        && (((this._changed & EDGE_SUSPENDED_CHANGED) == 0L) || (this.getNewEdgeSuspended() == other.getNewEdgeSuspended()))
        && (((this._changed & EDGE_CLOSED_CHANGED) == 0L) || (this.getNewEdgeClosed() == other.getNewEdgeClosed()))
        && (((this._changed & SUBLICENSE_CHANGED) == 0L) || (this.getNewSublicense() == other.getNewSublicense()) || ((this.getNewSublicense() != null) && (other.getNewSublicense() != null) && (this.getNewSublicense().equals(other.getNewSublicense()))))
        && (((this._changed & RELATIONSHIP_TYPE_CHANGED) == 0L) || (this.getNewRelationshipType() == other.getNewRelationshipType()))
        && (((this._changed & OWNING_NODE_CHANGED) == 0L) || (this.getNewOwningNode() == other.getNewOwningNode()) || ((this.getNewOwningNode() != null) && (other.getNewOwningNode() != null) && (this.getNewOwningNode().equals(other.getNewOwningNode()))))
        && (((this._changed & COUNTERPARTY_NODE_CHANGED) == 0L) || (this.getNewCounterpartyNode() == other.getNewCounterpartyNode()) || ((this.getNewCounterpartyNode() != null) && (other.getNewCounterpartyNode() != null) && (this.getNewCounterpartyNode().equals(other.getNewCounterpartyNode()))))
        && (((this._changed & SHORT_NAME_CHANGED) == 0L) || (this.getNewShortName() == other.getNewShortName()) || ((this.getNewShortName() != null) && (other.getNewShortName() != null) && (this.getNewShortName().equals(other.getNewShortName()))))
        && (((this._changed & LONG_NAME_CHANGED) == 0L) || (this.getNewLongName() == other.getNewLongName()) || ((this.getNewLongName() != null) && (other.getNewLongName() != null) && (this.getNewLongName().equals(other.getNewLongName()))))
        && (((this._changed & CUSTOM_DATA_CHANGED) == 0L) || (this.getNewCustomData() == other.getNewCustomData()) || ((this.getNewCustomData() != null) && (other.getNewCustomData() != null) && (this.getNewCustomData().equals(other.getNewCustomData()))))
        && (((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) == 0L) || (this.getNewBoundedLimitRequired() == other.getNewBoundedLimitRequired()))
        && (((this._changed & CLIENT_CHANGED) == 0L) || (this.getNewClient() == other.getNewClient()))
        && (((this._changed & ROUTING_GROUPS_CHANGED) == 0L) || (this.getNewRoutingGroups() == other.getNewRoutingGroups()) || ((this.getNewRoutingGroups() != null) && (other.getNewRoutingGroups() != null) && (this.getNewRoutingGroups().equals(other.getNewRoutingGroups()))))
        && (((this._changed & ACCOUNTS_CHANGED) == 0L) || (this.getNewAccounts() == other.getNewAccounts()) || ((this.getNewAccounts() != null) && (other.getNewAccounts() != null) && (this.getNewAccounts().equals(other.getNewAccounts()))))
        && (((this._changed & LIMIT_PROGRAM_CHANGED) == 0L) || (this.getNewLimitProgram() == other.getNewLimitProgram()) || ((this.getNewLimitProgram() != null) && (other.getNewLimitProgram() != null) && (this.getNewLimitProgram().equals(other.getNewLimitProgram()))))
        && (((this._changed & LIMITS_BY_ROOM_CHANGED) == 0L) || (this.getNewLimitsByRoom() == other.getNewLimitsByRoom()) || ((this.getNewLimitsByRoom() != null) && (other.getNewLimitsByRoom() != null) && (this.getNewLimitsByRoom().equals(other.getNewLimitsByRoom()))))
        && (((this._changed & ALLOWED_VIEWING_NODES_CHANGED) == 0L) || (this.getNewAllowedViewingNodes() == other.getNewAllowedViewingNodes()) || ((this.getNewAllowedViewingNodes() != null) && (other.getNewAllowedViewingNodes() != null) && (this.getNewAllowedViewingNodes().equals(other.getNewAllowedViewingNodes()))))
        && (((this._changed & FIRST_REPORTABLE_DAY_CHANGED) == 0L) || (this.getNewFirstReportableDay() == other.getNewFirstReportableDay()) || ((this.getNewFirstReportableDay() != null) && (other.getNewFirstReportableDay() != null) && (this.getNewFirstReportableDay().equals(other.getNewFirstReportableDay()))))
        && (((this._changed & LAST_REPORTABLE_DAY_CHANGED) == 0L) || (this.getNewLastReportableDay() == other.getNewLastReportableDay()) || ((this.getNewLastReportableDay() != null) && (other.getNewLastReportableDay() != null) && (this.getNewLastReportableDay().equals(other.getNewLastReportableDay()))))
        && (((this._changed & SUPER_PROPERTIES_CHANGED) == 0L) || (this.getNewSuperProperties() == other.getNewSuperProperties()) || ((this.getNewSuperProperties() != null) && (other.getNewSuperProperties() != null) && (this.getNewSuperProperties().equals(other.getNewSuperProperties()))))
        && (((this._changed & BUSINESS_PROPERTIES_CHANGED) == 0L) || (this.getNewBusinessProperties() == other.getNewBusinessProperties()) || ((this.getNewBusinessProperties() != null) && (other.getNewBusinessProperties() != null) && (this.getNewBusinessProperties().equals(other.getNewBusinessProperties()))));
  }
  

  @Override
  public int hashCode()
  {
    // Mixes the mask, then each flagged value in bit order, which keeps it consistent with equals:
    // equal deltas have equal masks and equal flagged values. The result is computed once and kept
    // in _hash.
    if (this._hash == 0) {
      // Casts and * bind before ^, so h = low 32 bits of the mask XOR (high 32 bits * 29). All
      // flags lie in the low 22 bits, so for masks built here the second term is 0 and h starts as
      // the mask itself.
      int h = (int)this._changed ^ (int)(this._changed >>> 32) * 29;
      
      if ((this._changed & PK_CHANGED) != 0L) {
        // Each step multiplies h by 137 as a long, XORs the high and low halves, then XORs in the
        // value's hash, or 0 for null. Example: mask 1 with a null PK gives h = 1, l = 137, h =
        // 137 ^ 0 ^ 0 = 137.
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewPK() == null ? 0 : getNewPK().hashCode());
      }
      
      if ((this._changed & EDGE_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewEdge() == null ? 0 : getNewEdge().hashCode());
      }
      
      if ((this._changed & EDGE_SUSPENDED_CHANGED) != 0L) {
        // Booleans contribute 1 for true and 0 for false.
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewEdgeSuspended() ? 1 : 0);
      }
      
      if ((this._changed & EDGE_CLOSED_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewEdgeClosed() ? 1 : 0);
      }
      
      if ((this._changed & SUBLICENSE_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewSublicense() == null ? 0 : getNewSublicense().hashCode());
      }
      
      if ((this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
        // The char contributes its 16-bit code widened to int.
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ getNewRelationshipType();
      }
      
      if ((this._changed & OWNING_NODE_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewOwningNode() == null ? 0 : getNewOwningNode().hashCode());
      }
      
      if ((this._changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewCounterpartyNode() == null ? 0 : getNewCounterpartyNode().hashCode());
      }
      
      if ((this._changed & SHORT_NAME_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewShortName() == null ? 0 : getNewShortName().hashCode());
      }
      
      if ((this._changed & LONG_NAME_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewLongName() == null ? 0 : getNewLongName().hashCode());
      }
      
      if ((this._changed & CUSTOM_DATA_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewCustomData() == null ? 0 : getNewCustomData().hashCode());
      }
      
      if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewBoundedLimitRequired() ? 1 : 0);
      }
      
      if ((this._changed & CLIENT_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewClient() ? 1 : 0);
      }
      
      if ((this._changed & ROUTING_GROUPS_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewRoutingGroups() == null ? 0 : getNewRoutingGroups().hashCode());
      }
      
      if ((this._changed & ACCOUNTS_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewAccounts() == null ? 0 : getNewAccounts().hashCode());
      }
      
      if ((this._changed & LIMIT_PROGRAM_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewLimitProgram() == null ? 0 : getNewLimitProgram().hashCode());
      }
      
      if ((this._changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewLimitsByRoom() == null ? 0 : getNewLimitsByRoom().hashCode());
      }
      
      if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewAllowedViewingNodes() == null ? 0 : getNewAllowedViewingNodes().hashCode());
      }
      
      if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewFirstReportableDay() == null ? 0 : getNewFirstReportableDay().hashCode());
      }
      
      if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewLastReportableDay() == null ? 0 : getNewLastReportableDay().hashCode());
      }
      
      if ((this._changed & SUPER_PROPERTIES_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewSuperProperties() == null ? 0 : getNewSuperProperties().hashCode());
      }
      
      if ((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
        long l = h * 137L; h = (int)l ^ (int)(l >>> 32) ^ (getNewBusinessProperties() == null ? 0 : getNewBusinessProperties().hashCode());
      }
      
      // 0 means "not yet computed", so substitute a fixed non-zero value
      this._hash = (h == 0 ? 180 : h);
    }
    // An empty delta, NO_CHANGE included, computes 0 and so always returns 180.
    return this._hash;
  }
  

  @Override
  public java.lang.String toString()
  {
    // Returns an XML fragment built by XMLUtil from this object rather than a field list;
    // appendFieldValues gives a plain name and value string.
    return com.sydatro.xml.XMLUtil.getXMLFragment(this);
  }
  

  public java.lang.String defaultElementName()
  {
    // Returns null, so this delta supplies no element name of its own.
    return null;
  }
  

  public void encodeToElement(com.sydatro.xml.DOMEncoder encoder, org.w3c.dom.Element parent)
  {
    // Appends one child element per flagged property, in bit order, encoded as the matching
    // Counterparty bean property. The names are the strings decodeFromElement looks for and
    // appendFieldNames prints. An unflagged property produces no element, which is how the decoder
    // knows it is absent.
    if ((this._changed & PK_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "PK", this._pk));
    }
    if ((this._changed & EDGE_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "edge", this._edge));
    }
    if ((this._changed & EDGE_SUSPENDED_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "edgeSuspended", this._edgeSuspended));
    }
    if ((this._changed & EDGE_CLOSED_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "edgeClosed", this._edgeClosed));
    }
    if ((this._changed & SUBLICENSE_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "sublicense", this._sublicense));
    }
    if ((this._changed & RELATIONSHIP_TYPE_CHANGED) != 0L) {
      // The char is boxed to Character explicitly before it reaches the encoder.
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "relationshipType", Character.valueOf(this._relationshipType)));
    }
    if ((this._changed & OWNING_NODE_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "owningNode", this._owningNode));
    }
    if ((this._changed & COUNTERPARTY_NODE_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "counterpartyNode", this._counterpartyNode));
    }
    if ((this._changed & SHORT_NAME_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "shortName", this._shortName));
    }
    if ((this._changed & LONG_NAME_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "longName", this._longName));
    }
    if ((this._changed & CUSTOM_DATA_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "customData", this._customData));
    }
    if ((this._changed & BOUNDED_LIMIT_REQUIRED_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "boundedLimitRequired", this._boundedLimitRequired));
    }
    if ((this._changed & CLIENT_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "client", this._client));
    }
    if ((this._changed & ROUTING_GROUPS_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "routingGroups", this._routingGroups));
    }
    if ((this._changed & ACCOUNTS_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "accounts", this._accounts));
    }
    if ((this._changed & LIMIT_PROGRAM_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "limitProgram", this._limitProgram));
    }
    if ((this._changed & LIMITS_BY_ROOM_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "limitsByRoom", this._limitsByRoom));
    }
    if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "allowedViewingNodes", this._allowedViewingNodes));
    }
    if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "firstReportableDay", this._firstReportableDay));
    }
    if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "lastReportableDay", this._lastReportableDay));
    }
    if ((this._changed & SUPER_PROPERTIES_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "superProperties", this._superProperties));
    }
    if ((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0L) {
      parent.appendChild(encoder.encodeBeanProperty(Counterparty.class, "businessProperties", this._businessProperties));
    }
    
  }
  

  public static java.lang.Object decodeFromElement(com.sydatro.xml.DOMDecoder decoder, com.sydatro.xml.DOMDecoder.ElementList elements)
  {
    // Builds a delta from the elements present. Each name found is decoded to its type, removed
    // from the list and flagged, so the element's presence, not its value, decides whether the
    // property is carried. Elements with other names stay in the list.
    CounterpartyDelta instance = new CounterpartyDelta();
    
    // peek tests for the element without consuming it; remove then takes it out so that nothing
    // later sees it again.
    if (elements.peek("PK") != null) {
      instance._pk = ((CounterpartyPK)decoder.decode(elements.remove("PK"), CounterpartyPK.class));
      instance._changed |= PK_CHANGED;
    }
    

    if (elements.peek("edge") != null) {
      instance._edge = ((EdgePK)decoder.decode(elements.remove("edge"), EdgePK.class));
      instance._changed |= EDGE_CHANGED;
    }
    

    if (elements.peek("edgeSuspended") != null) {
      // Primitives are decoded against the primitive class, Boolean.TYPE here, and then unboxed.
      instance._edgeSuspended = ((Boolean)decoder.decode(elements.remove("edgeSuspended"), Boolean.TYPE)).booleanValue();
      instance._changed |= EDGE_SUSPENDED_CHANGED;
    }
    

    if (elements.peek("edgeClosed") != null) {
      instance._edgeClosed = ((Boolean)decoder.decode(elements.remove("edgeClosed"), Boolean.TYPE)).booleanValue();
      instance._changed |= EDGE_CLOSED_CHANGED;
    }
    

    if (elements.peek("sublicense") != null) {
      instance._sublicense = ((SublicensePK)decoder.decode(elements.remove("sublicense"), SublicensePK.class));
      instance._changed |= SUBLICENSE_CHANGED;
    }
    

    if (elements.peek("relationshipType") != null) {
      // relationshipType is decoded against Character.TYPE and unboxed to a char.
      instance._relationshipType = ((Character)decoder.decode(elements.remove("relationshipType"), Character.TYPE)).charValue();
      instance._changed |= RELATIONSHIP_TYPE_CHANGED;
    }
    

    if (elements.peek("owningNode") != null) {
      instance._owningNode = ((NodePK)decoder.decode(elements.remove("owningNode"), NodePK.class));
      instance._changed |= OWNING_NODE_CHANGED;
    }
    

    if (elements.peek("counterpartyNode") != null) {
      instance._counterpartyNode = ((NodePK)decoder.decode(elements.remove("counterpartyNode"), NodePK.class));
      instance._changed |= COUNTERPARTY_NODE_CHANGED;
    }
    

    if (elements.peek("shortName") != null) {
      instance._shortName = ((java.lang.String)decoder.decode(elements.remove("shortName"), java.lang.String.class));
      instance._changed |= SHORT_NAME_CHANGED;
    }
    

    if (elements.peek("longName") != null) {
      instance._longName = ((java.lang.String)decoder.decode(elements.remove("longName"), java.lang.String.class));
      instance._changed |= LONG_NAME_CHANGED;
    }
    

    if (elements.peek("customData") != null) {
      instance._customData = ((java.lang.String)decoder.decode(elements.remove("customData"), java.lang.String.class));
      instance._changed |= CUSTOM_DATA_CHANGED;
    }
    

    if (elements.peek("boundedLimitRequired") != null) {
      instance._boundedLimitRequired = ((Boolean)decoder.decode(elements.remove("boundedLimitRequired"), Boolean.TYPE)).booleanValue();
      instance._changed |= BOUNDED_LIMIT_REQUIRED_CHANGED;
    }
    

    if (elements.peek("client") != null) {
      instance._client = ((Boolean)decoder.decode(elements.remove("client"), Boolean.TYPE)).booleanValue();
      instance._changed |= CLIENT_CHANGED;
    }
    

    if (elements.peek("routingGroups") != null) {
      instance._routingGroups = ((ImmutableIntList)decoder.decode(elements.remove("routingGroups"), ImmutableIntList.class));
      instance._changed |= ROUTING_GROUPS_CHANGED;
    }
    

    if (elements.peek("accounts") != null) {
      instance._accounts = ((ImmutableAccountList)decoder.decode(elements.remove("accounts"), ImmutableAccountList.class));
      instance._changed |= ACCOUNTS_CHANGED;
    }
    

    if (elements.peek("limitProgram") != null) {
      instance._limitProgram = ((java.lang.String)decoder.decode(elements.remove("limitProgram"), java.lang.String.class));
      instance._changed |= LIMIT_PROGRAM_CHANGED;
    }
    

    if (elements.peek("limitsByRoom") != null) {
      // Decoded as the raw map class, leaving element types to the decoder.
      instance._limitsByRoom = ((ImmutableLongTreeMap)decoder.decode(elements.remove("limitsByRoom"), ImmutableLongTreeMap.class));
      instance._changed |= LIMITS_BY_ROOM_CHANGED;
    }
    

    if (elements.peek("allowedViewingNodes") != null) {
      instance._allowedViewingNodes = ((NodePKSet)decoder.decode(elements.remove("allowedViewingNodes"), NodePKSet.class));
      instance._changed |= ALLOWED_VIEWING_NODES_CHANGED;
    }
    

    if (elements.peek("firstReportableDay") != null) {
      instance._firstReportableDay = ((com.sydatro.util.Day)decoder.decode(elements.remove("firstReportableDay"), com.sydatro.util.Day.class));
      instance._changed |= FIRST_REPORTABLE_DAY_CHANGED;
    }
    

    if (elements.peek("lastReportableDay") != null) {
      instance._lastReportableDay = ((com.sydatro.util.Day)decoder.decode(elements.remove("lastReportableDay"), com.sydatro.util.Day.class));
      instance._changed |= LAST_REPORTABLE_DAY_CHANGED;
    }
    

    if (elements.peek("superProperties") != null) {
      instance._superProperties = ((ImmutableProperties)decoder.decode(elements.remove("superProperties"), ImmutableProperties.class));
      instance._changed |= SUPER_PROPERTIES_CHANGED;
    }
    

    if (elements.peek("businessProperties") != null) {
      instance._businessProperties = ((ImmutableProperties)decoder.decode(elements.remove("businessProperties"), ImmutableProperties.class));
      instance._changed |= BUSINESS_PROPERTIES_CHANGED;
    }
    
    // Flags come only from the elements found, so an empty list yields an empty delta.
    return instance;
  }
}
