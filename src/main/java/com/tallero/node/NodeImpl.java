/*
 * Holds one node's configuration as a business object and keeps it consistent across construction,
 * mutation, copying and transport. The public constructor, readExternal and copyFrom (through
 * NodeDelta) route values through the setters. Each setter checks write permission, validates or
 * replaces null with an empty default, and brackets the assignment with before/after change
 * notifications. Three wire forms exist: Externalizable goes through the setters, the packed form
 * assigns fields directly and carries the cached hash, and the DOM form encodes the object as a
 * JavaBean. Equality and a lazily cached hash cover every field, and the facility map is parsed
 * from the stored XML on first use and cached until that XML is replaced.
 */
package com.tallero.node;

import com.sydatro.util.SerialVersionHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class NodeImpl extends com.sydatro.cbo.AbstractBusinessObject implements Node, java.io.Externalizable, com.sydatro.nio.Packable, com.sydatro.xml.DOMCustomRecreatable
{
	/**
	 * Derived from the class through SerialVersionHelper and then XORed with a fixed constant, so
	 * changing either input changes the stream UID and breaks compatibility with previously
	 * serialized objects.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(NodeImpl.class) ^ 0x2000bL;
	/**
	 * Written as the first int of every non-null packed record; _readPackedImpl rejects any other
	 * leading value except the separate null marker written by _writePackedImpl.
	 */
	static final int PACKED_FORM_VERSION = -1101526070;

	/**
	 * The key, the house and the credit-extender flag are the only fields whose setters use
	 * checkConstPropertyWrite and whose getters skip the read check; every other property uses the
	 * non-const checks.
	 */
	private com.tallero.node.NodePK _pk;
	private java.lang.String _shortName;
	private java.lang.String _longName;
	private com.tallero.house.HousePK _house;
	private com.tallero.user.UserPKSet _activeUsers;
	private com.tallero.edge.EdgePKSet _activeClientEdges;
	private com.tallero.edge.EdgePKSet _activeHostedEdges;
	private boolean _creditExtender;
	private com.sydatro.map.ImmutableStringList _routingGroupNames;
	private com.tallero.node.ImmutableRoutingGroupOverrideList _routingGroupOverrides;
	private com.tallero.node.BridgingRuleSet _matchingRuleSet;
	private com.tallero.node.BridgingRuleSet _rfqRuleSet;
	private com.tallero.alloc.PackedAllocationData _allocationData;
	/**
	 * Raw source for getFacilities; the parsed map is cached in the transient _facilities field
	 * declared further down.
	 */
	private java.lang.String _facilitiesXML;
	private com.tallero.node.NodePKSet _allowedViewingNodes;
	/**
	 * Through the setters, a null first day becomes Day.MIN_VALUE and a null last day becomes
	 * Day.MAX_VALUE, so an unset bound takes the widest value in its direction.
	 */
	private com.sydatro.util.Day _firstReportableDay;
	private com.sydatro.util.Day _lastReportableDay;
	private com.sydatro.map.ImmutableProperties _superProperties;
	private com.sydatro.map.ImmutableProperties _businessProperties;

/**
 * Leaves every field null; _readPackedImpl and Externalizable deserialization need this
 * constructor and then fill the fields in themselves.
 */
public NodeImpl()
{
}

public NodeImpl(
	com.tallero.node.NodePK pk,
	java.lang.String shortName,
	java.lang.String longName,
	com.tallero.house.HousePK house,
	com.tallero.user.UserPKSet activeUsers,
	com.tallero.edge.EdgePKSet activeClientEdges,
	com.tallero.edge.EdgePKSet activeHostedEdges,
	boolean creditExtender,
	com.sydatro.map.ImmutableStringList routingGroupNames,
	com.tallero.node.ImmutableRoutingGroupOverrideList routingGroupOverrides,
	com.tallero.node.BridgingRuleSet matchingRuleSet,
	com.tallero.node.BridgingRuleSet rfqRuleSet,
	com.tallero.alloc.PackedAllocationData allocationData,
	java.lang.String facilitiesXML,
	com.tallero.node.NodePKSet allowedViewingNodes,
	com.sydatro.util.Day firstReportableDay,
	com.sydatro.util.Day lastReportableDay,
	com.sydatro.map.ImmutableProperties superProperties,
	com.sydatro.map.ImmutableProperties businessProperties
)
{
	// Each value passes through its setter, so nulls become the empty defaults and name lengths
	// and routing group names are validated here, throwing IllegalArgumentException for bad input.
	setPK(pk);
	setShortName(shortName);
	setLongName(longName);
	setHouse(house);
	setActiveUsers(activeUsers);
	setActiveClientEdges(activeClientEdges);
	setActiveHostedEdges(activeHostedEdges);
	setCreditExtender(creditExtender);
	setRoutingGroupNames(routingGroupNames);
	setRoutingGroupOverrides(routingGroupOverrides);
	setMatchingRuleSet(matchingRuleSet);
	setRfqRuleSet(rfqRuleSet);
	setAllocationData(allocationData);
	setFacilitiesXML(facilitiesXML);
	setAllowedViewingNodes(allowedViewingNodes);
	setFirstReportableDay(firstReportableDay);
	setLastReportableDay(lastReportableDay);
	setSuperProperties(superProperties);
	setBusinessProperties(businessProperties);
	// Set only after every field has been assigned; clone applies the same level to its copy,
	// while both deserialization paths use level 1.
	_setLockingLevel(3);
}

/**
 * immutable fields can be re-used from one object to the other
 */
NodeImpl(
	com.tallero.node.NodePK pk,
	java.lang.String shortName,
	java.lang.String longName,
	com.tallero.house.HousePK house,
	com.tallero.user.UserPKSet activeUsers,
	com.tallero.edge.EdgePKSet activeClientEdges,
	com.tallero.edge.EdgePKSet activeHostedEdges,
	boolean creditExtender,
	com.sydatro.map.ImmutableStringList routingGroupNames,
	com.tallero.node.ImmutableRoutingGroupOverrideList routingGroupOverrides,
	com.tallero.node.BridgingRuleSet matchingRuleSet,
	com.tallero.node.BridgingRuleSet rfqRuleSet,
	com.tallero.alloc.PackedAllocationData allocationData,
	java.lang.String facilitiesXML,
	com.tallero.node.NodePKSet allowedViewingNodes,
	com.sydatro.util.Day firstReportableDay,
	com.sydatro.util.Day lastReportableDay,
	com.sydatro.map.ImmutableProperties superProperties,
	com.sydatro.map.ImmutableProperties businessProperties,
	int hash
)
{
	// Assigns straight to the fields, so no write checks, validation, null defaults or change
	// notifications occur, and no locking level is set. The caller must pass values that already
	// satisfy the setters' rules and a hash that matches them, or 0 so that hashCode recomputes
	// it.
	_pk = pk;
	_shortName = shortName;
	_longName = longName;
	_house = house;
	_activeUsers = activeUsers;
	_activeClientEdges = activeClientEdges;
	_activeHostedEdges = activeHostedEdges;
	_creditExtender = creditExtender;
	_routingGroupNames = routingGroupNames;
	_routingGroupOverrides = routingGroupOverrides;
	_matchingRuleSet = matchingRuleSet;
	_rfqRuleSet = rfqRuleSet;
	_allocationData = allocationData;
	_facilitiesXML = facilitiesXML;
	_allowedViewingNodes = allowedViewingNodes;
	_firstReportableDay = firstReportableDay;
	_lastReportableDay = lastReportableDay;
	_superProperties = superProperties;
	_businessProperties = businessProperties;
	// Stored as given; hashCode only recomputes when this is 0.
	_hash = hash;
}

/**
 * Builds a delta from this object's state to the other node's state and applies it back to this
 * object, so the copying rules, including which fields change, live in NodeDelta rather than here.
 */
public void copyFrom(final com.sydatro.cbo.BusinessObject object) {
	new com.tallero.node.NodeDelta(this, (com.tallero.node.Node) object).applyTo(this);
}


/**
 * Runs the non-const read check before copying, so a clone is only possible where reading is
 * allowed; the copy comes from the superclass clone and then gets locking level 3, matching the
 * public constructor.
 */
public com.tallero.node.Node clone()
{
	checkNonConstPropertyRead();
	final com.tallero.node.NodeImpl it = (com.tallero.node.NodeImpl)super.clone();
	it._setLockingLevel(3);
	return it;
}

/**
 * Exposes the node key as the generic primary key, so it is null whenever no key has been set.
 */
public com.sydatro.locks.PrimaryKey getPrimaryKey()
{
	return getPK();
}

/**
 * The delta runs from this node to the argument; the deltaFrom overloads swap the two so the
 * argument becomes the starting state.
 */
public com.sydatro.cbo.BusinessObjectDelta deltaTo(com.sydatro.cbo.BusinessObject object) {
	return new com.tallero.node.NodeDelta(this, (com.tallero.node.Node) object);
}

public com.sydatro.cbo.BusinessObjectDelta deltaTo(com.sydatro.cbo.BusinessObject object, long flags) {
	return new com.tallero.node.NodeDelta(this, (com.tallero.node.Node) object, flags);
}

/**
 * The boolean overload only chooses between two fixed flag values, -1L for true and -138L for
 * false, and deltaFrom uses the same mapping so both directions agree.
 */
public com.sydatro.cbo.BusinessObjectDelta deltaTo(com.sydatro.cbo.BusinessObject object, boolean setChangeMarkers) {
	return new com.tallero.node.NodeDelta(this, (com.tallero.node.Node) object, setChangeMarkers ? -1L : -138L);
}

/**
 * The argument is the starting state and this node the target, the reverse of deltaTo.
 */
public com.sydatro.cbo.BusinessObjectDelta deltaFrom(com.sydatro.cbo.BusinessObject object) {
	return new com.tallero.node.NodeDelta((com.tallero.node.Node) object, this);
}

public com.sydatro.cbo.BusinessObjectDelta deltaFrom(com.sydatro.cbo.BusinessObject object, long flags) {
	return new com.tallero.node.NodeDelta((com.tallero.node.Node) object, this, flags);
}

public com.sydatro.cbo.BusinessObjectDelta deltaFrom(com.sydatro.cbo.BusinessObject object, boolean setChangeMarkers) {
	return new com.tallero.node.NodeDelta((com.tallero.node.Node) object, this, setChangeMarkers ? -1L : -138L);
}

public com.tallero.node.NodePK getPK()
{
	return _pk;
}

/**
 * This is the pattern every setter follows: check write permission, fire the before-change
 * notification, assign inside try, and fire the after-change notification in finally, so each
 * before event is paired with an after event even when validation throws.
 */
public void setPK(com.tallero.node.NodePK pk)
{
	checkConstPropertyWrite();
	// The token returned here must be handed back to the after-change call below.
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		_pk = pk;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public java.lang.String getShortName()
{
	checkNonConstPropertyRead();
	return _shortName;
}

public void setShortName(java.lang.String shortName)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// A null short name is accepted and stored as null, unlike the long name, which is
		// defaulted to an empty string.
		if (shortName != null)
		{
			// Lengths equal to MAX_SHORT_NAME_LENGTH pass; only longer strings are rejected, and
			// the after-change notification still fires through finally.
			if (shortName.length() > MAX_SHORT_NAME_LENGTH) throw new IllegalArgumentException("string '" + shortName + "' is too long, max allowed length is " + MAX_SHORT_NAME_LENGTH);
		}
		_shortName = shortName;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public java.lang.String getLongName()
{
	checkNonConstPropertyRead();
	return _longName;
}

public void setLongName(java.lang.String longName)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// A null long name is stored as "", so after this setter getLongName returns a non-null
		// string.
		if (longName == null) longName = "";
		if (longName != null)
		{
			// Same bound rule as the short name: a length equal to MAX_LONG_NAME_LENGTH is
			// accepted.
			if (longName.length() > MAX_LONG_NAME_LENGTH) throw new IllegalArgumentException("string '" + longName + "' is too long, max allowed length is " + MAX_LONG_NAME_LENGTH);
		}
		_longName = longName;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.house.HousePK getHouse()
{
	return _house;
}

public void setHouse(com.tallero.house.HousePK house)
{
	// A const property like the key, so it is written under the const check and read without any
	// check.
	checkConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		_house = house;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.user.UserPKSet getActiveUsers()
{
	checkNonConstPropertyRead();
	return _activeUsers;
}

public void setActiveUsers(com.tallero.user.UserPKSet activeUsers)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Null becomes the shared empty set, which lets format call size() on the result without a
		// null test.
		if (activeUsers == null) activeUsers = com.tallero.user.UserPKSet.EMPTY;
		_activeUsers = activeUsers;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.edge.EdgePKSet getActiveClientEdges()
{
	checkNonConstPropertyRead();
	return _activeClientEdges;
}

public void setActiveClientEdges(com.tallero.edge.EdgePKSet activeClientEdges)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		if (activeClientEdges == null) activeClientEdges = com.tallero.edge.EdgePKSet.EMPTY;
		_activeClientEdges = activeClientEdges;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.edge.EdgePKSet getActiveHostedEdges()
{
	checkNonConstPropertyRead();
	return _activeHostedEdges;
}

public void setActiveHostedEdges(com.tallero.edge.EdgePKSet activeHostedEdges)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		if (activeHostedEdges == null) activeHostedEdges = com.tallero.edge.EdgePKSet.EMPTY;
		_activeHostedEdges = activeHostedEdges;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

/**
 * No read check, in line with the const write check its setter uses.
 */
public boolean isCreditExtender()
{
	return _creditExtender;
}

public void setCreditExtender(boolean creditExtender)
{
	checkConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		_creditExtender = creditExtender;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.sydatro.map.ImmutableStringList getRoutingGroupNames()
{
	checkNonConstPropertyRead();
	return _routingGroupNames;
}

public void setRoutingGroupNames(com.sydatro.map.ImmutableStringList routingGroupNames)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Null becomes the empty list, which passes every rule below; for example, ["", "", "A"]
		// is accepted, ["X"] fails on the first element, ["", "Y"] fails on the second, and any
		// list of 13 entries is rejected.
		if (routingGroupNames == null) routingGroupNames = com.sydatro.map.ImmutableStringList.EMPTY;

		// at most 12 entries; the first two must be empty
		if (routingGroupNames.size() > 12)
		{
			throw new IllegalArgumentException("invalid routingGroupNames, too many entries");
		}
		// The first two positions are checked independently, so a one-element list only needs its
		// single entry to be empty.
		if (routingGroupNames.size() > 0)
		{
			if (routingGroupNames.get(0).length() != 0)
			{
				throw new IllegalArgumentException("invalid routingGroupNames, first element is non-empty");
			}
		}
		if (routingGroupNames.size() > 1)
		{
			if (routingGroupNames.get(1).length() != 0)
			{
				throw new IllegalArgumentException("invalid routingGroupNames, second element is non-empty");
			}
		}

		_routingGroupNames = routingGroupNames;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.node.ImmutableRoutingGroupOverrideList getRoutingGroupOverrides()
{
	checkNonConstPropertyRead();
	return _routingGroupOverrides;
}

public void setRoutingGroupOverrides(com.tallero.node.ImmutableRoutingGroupOverrideList routingGroupOverrides)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Null becomes the empty override list; writeExternal also sends this empty list to older
		// protocol peers.
		if (routingGroupOverrides == null) routingGroupOverrides = com.tallero.node.ImmutableRoutingGroupOverrideList.EMPTY;
		_routingGroupOverrides = routingGroupOverrides;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.node.BridgingRuleSet getMatchingRuleSet()
{
	checkNonConstPropertyRead();
	return _matchingRuleSet;
}

public void setMatchingRuleSet(com.tallero.node.BridgingRuleSet matchingRuleSet)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Both bridging rule sets, like the allocation data, are stored as given with no null
		// default, so their getters can return null.
		_matchingRuleSet = matchingRuleSet;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.node.BridgingRuleSet getRfqRuleSet()
{
	checkNonConstPropertyRead();
	return _rfqRuleSet;
}

public void setRfqRuleSet(com.tallero.node.BridgingRuleSet rfqRuleSet)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		_rfqRuleSet = rfqRuleSet;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.alloc.PackedAllocationData getAllocationData()
{
	checkNonConstPropertyRead();
	return _allocationData;
}

public void setAllocationData(com.tallero.alloc.PackedAllocationData allocationData)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		_allocationData = allocationData;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public java.lang.String getFacilitiesXML()
{
	checkNonConstPropertyRead();
	return _facilitiesXML;
}

public void setFacilitiesXML(java.lang.String facilitiesXML)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Drops the cached facility map so the next getFacilities call reparses the new XML
		// instead of returning the old result.
		_facilities = null;
		// Defaulting to "" makes parseFacilitiesXML take its empty-map branch when no XML was
		// given.
		_facilitiesXML = (facilitiesXML == null ? "" : facilitiesXML);
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.tallero.node.NodePKSet getAllowedViewingNodes()
{
	checkNonConstPropertyRead();
	return _allowedViewingNodes;
}

public void setAllowedViewingNodes(com.tallero.node.NodePKSet allowedViewingNodes)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Null becomes the shared empty key set.
		if (allowedViewingNodes == null) allowedViewingNodes = com.tallero.node.NodePKSet.EMPTY;
		_allowedViewingNodes = allowedViewingNodes;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

/**
 * @see com.sydatro.util.Day
 */
public com.sydatro.util.Day getFirstReportableDay()
{
	checkNonConstPropertyRead();
	return _firstReportableDay;
}

/**
 * @see com.sydatro.util.Day
 */
public void setFirstReportableDay(com.sydatro.util.Day firstReportableDay)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// A null start day widens to Day.MIN_VALUE rather than being stored as null.
		if (firstReportableDay == null) firstReportableDay = com.sydatro.util.Day.MIN_VALUE;
		_firstReportableDay = firstReportableDay;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

/**
 * @see com.sydatro.util.Day
 */
public com.sydatro.util.Day getLastReportableDay()
{
	checkNonConstPropertyRead();
	return _lastReportableDay;
}

/**
 * @see com.sydatro.util.Day
 */
public void setLastReportableDay(com.sydatro.util.Day lastReportableDay)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// A null end day widens to Day.MAX_VALUE, the counterpart of the first-day default.
		if (lastReportableDay == null) lastReportableDay = com.sydatro.util.Day.MAX_VALUE;
		_lastReportableDay = lastReportableDay;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.sydatro.map.ImmutableProperties getSuperProperties()
{
	checkNonConstPropertyRead();
	return _superProperties;
}

public void setSuperProperties(com.sydatro.map.ImmutableProperties superProperties)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		// Both property maps default to the shared empty instance when null.
		if (superProperties == null) superProperties = com.sydatro.map.ImmutableProperties.EMPTY;
		_superProperties = superProperties;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}

public com.sydatro.map.ImmutableProperties getBusinessProperties()
{
	checkNonConstPropertyRead();
	return _businessProperties;
}

public void setBusinessProperties(com.sydatro.map.ImmutableProperties businessProperties)
{
	checkNonConstPropertyWrite();
	final Object tran = fireBusinessObjectBeforeTransientChange();
	try
	{
		if (businessProperties == null) businessProperties = com.sydatro.map.ImmutableProperties.EMPTY;
		_businessProperties = businessProperties;
	}
	finally
	{
		fireBusinessObjectAfterTransientChange(tran);
	}
}


public void readExternal(final java.io.ObjectInput input)
	throws ClassNotFoundException, java.io.IOException
{
	// Clears any cached hash before the fields change, so hashCode recomputes from the values read
	// below.
	_hash = 0;
	// Fields are read in exactly the order writeExternal writes them, and each goes through its
	// setter, so validation and null defaults apply to incoming data as they do to local calls.
	setPK((com.tallero.node.NodePK) com.sydatro.util.IOUtil.readObject(input));
	setShortName((java.lang.String) com.sydatro.util.IOUtil.readObject(input));
	setLongName((java.lang.String) com.sydatro.util.IOUtil.readObject(input));
	setHouse((com.tallero.house.HousePK) com.sydatro.util.IOUtil.readObject(input));
	setActiveUsers((com.tallero.user.UserPKSet) com.sydatro.util.IOUtil.readObject(input));
	setActiveClientEdges((com.tallero.edge.EdgePKSet) com.sydatro.util.IOUtil.readObject(input));
	setActiveHostedEdges((com.tallero.edge.EdgePKSet) com.sydatro.util.IOUtil.readObject(input));
	// The flag is a raw boolean in the stream, not an object, matching writeBoolean on the write
	// side.
	setCreditExtender(input.readBoolean());
	setRoutingGroupNames((com.sydatro.map.ImmutableStringList) com.sydatro.util.IOUtil.readObject(input));
	setRoutingGroupOverrides((com.tallero.node.ImmutableRoutingGroupOverrideList) com.sydatro.util.IOUtil.readObject(input));
	setMatchingRuleSet((com.tallero.node.BridgingRuleSet) com.sydatro.util.IOUtil.readObject(input));
	setRfqRuleSet((com.tallero.node.BridgingRuleSet) com.sydatro.util.IOUtil.readObject(input));
	setAllocationData((com.tallero.alloc.PackedAllocationData) com.sydatro.util.IOUtil.readObject(input));
	setFacilitiesXML((java.lang.String) com.sydatro.util.IOUtil.readObject(input));
	setAllowedViewingNodes((com.tallero.node.NodePKSet) com.sydatro.util.IOUtil.readObject(input));
	setFirstReportableDay((com.sydatro.util.Day) com.sydatro.util.IOUtil.readObject(input));
	setLastReportableDay((com.sydatro.util.Day) com.sydatro.util.IOUtil.readObject(input));
	setSuperProperties((com.sydatro.map.ImmutableProperties) com.sydatro.util.IOUtil.readObject(input));
	setBusinessProperties((com.sydatro.map.ImmutableProperties) com.sydatro.util.IOUtil.readObject(input));
	// The locking level is set only after every setter has run.
	_setLockingLevel(1);
}

public void writeExternal(final java.io.ObjectOutput output)
	throws java.io.IOException
{
	// The write order here must stay in step with readExternal field by field; inserting or
	// reordering a field breaks reading on the other side.
	com.sydatro.util.IOUtil.writeObject(output, _pk);
	com.sydatro.util.IOUtil.writeObject(output, _shortName);
	com.sydatro.util.IOUtil.writeObject(output, _longName);
	com.sydatro.util.IOUtil.writeObject(output, _house);
	com.sydatro.util.IOUtil.writeObject(output, _activeUsers);
	com.sydatro.util.IOUtil.writeObject(output, _activeClientEdges);
	com.sydatro.util.IOUtil.writeObject(output, _activeHostedEdges);
	output.writeBoolean(_creditExtender);
	com.sydatro.util.IOUtil.writeObject(output, _routingGroupNames);

	// When the stream's protocol version compares at or below "3.4.2", an empty override list is
	// written instead of the real one, so the field's slot stays in place for the reader while the
	// overrides themselves are not sent.
	if (com.sydatro.util.IOUtil.compareToProtocolVersion(output, "3.4.2") <= 0)	com.sydatro.util.IOUtil.writeObject(output, com.tallero.node.ImmutableRoutingGroupOverrideList.EMPTY);
	else com.sydatro.util.IOUtil.writeObject(output, _routingGroupOverrides);

	com.sydatro.util.IOUtil.writeObject(output, _matchingRuleSet);
	com.sydatro.util.IOUtil.writeObject(output, _rfqRuleSet);
	com.sydatro.util.IOUtil.writeObject(output, _allocationData);
	com.sydatro.util.IOUtil.writeObject(output, _facilitiesXML);
	com.sydatro.util.IOUtil.writeObject(output, _allowedViewingNodes);
	com.sydatro.util.IOUtil.writeObject(output, _firstReportableDay);
	com.sydatro.util.IOUtil.writeObject(output, _lastReportableDay);
	com.sydatro.util.IOUtil.writeObject(output, _superProperties);
	com.sydatro.util.IOUtil.writeObject(output, _businessProperties);
}

/**
 * A single shared packer; P holds no state and only forwards to the static read and write helpers
 * below.
 */
public static final P PACKER = new P();

public com.sydatro.nio.Packer getPacker()
{
	return PACKER;
}

/**
 * Adapts the static packed-form helpers to the AbstractPacker contract used by getPacker.
 */
public static class P extends com.sydatro.nio.AbstractPacker
{
	public Object readPacked(final com.sydatro.nio.PackedDataSource input)
		throws java.io.IOException, ClassNotFoundException
	{
		// May return null when the stream holds the null marker written for a null object.
		return com.tallero.node.NodeImpl._readPackedImpl(input);
	}

	public void writePacked(final com.sydatro.nio.PackedDataSink output, final Object object)
		throws java.io.IOException
	{
		// The cast means this packer accepts only NodeImpl instances or null.
		com.tallero.node.NodeImpl._writePackedImpl(output, (com.tallero.node.NodeImpl) object);
	}
}

static com.tallero.node.NodeImpl _readPackedImpl(final com.sydatro.nio.PackedDataSource input)
	throws java.io.IOException, ClassNotFoundException
{
	// Every record starts with a marker int: either the null marker or PACKED_FORM_VERSION.
	final int version = input.readInt();
	// This marker is written by _writePackedImpl for a null object, so reading it yields null
	// without consuming any further data.
	if (version == 1101526069) return null;
	if (version != PACKED_FORM_VERSION) // sanity check
	{
		// Any other leading value means the stream is out of step or from an incompatible form, so
		// reading stops before any fields are consumed.
		throw new java.io.StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
	}

	// Fields are assigned directly below rather than through the setters, so no validation, null
	// defaulting or change notification takes place, and the stored values are exactly what was
	// packed.
	final com.tallero.node.NodeImpl object = new com.tallero.node.NodeImpl();
	// Each field uses its own type's packer, in the same order as _writePackedImpl.
	object._pk = (com.tallero.node.NodePK) com.tallero.node.NodePK.PACKER.readPacked(input);
	object._shortName = (java.lang.String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(input);
	object._longName = (java.lang.String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(input);
	object._house = (com.tallero.house.HousePK) com.tallero.house.HousePK.PACKER.readPacked(input);
	object._activeUsers = (com.tallero.user.UserPKSet) com.tallero.user.UserPKSet.PACKER.readPacked(input);
	object._activeClientEdges = (com.tallero.edge.EdgePKSet) com.tallero.edge.EdgePKSet.PACKER.readPacked(input);
	object._activeHostedEdges = (com.tallero.edge.EdgePKSet) com.tallero.edge.EdgePKSet.PACKER.readPacked(input);
	object._creditExtender = input.readBoolean();
	object._routingGroupNames = (com.sydatro.map.ImmutableStringList) com.sydatro.map.ImmutableStringList.PACKER.readPacked(input);
	object._routingGroupOverrides = (com.tallero.node.ImmutableRoutingGroupOverrideList) com.tallero.node.ImmutableRoutingGroupOverrideList.PACKER.readPacked(input);
	object._matchingRuleSet = (com.tallero.node.BridgingRuleSet) com.tallero.node.BridgingRuleSet.PACKER.readPacked(input);
	object._rfqRuleSet = (com.tallero.node.BridgingRuleSet) com.tallero.node.BridgingRuleSet.PACKER.readPacked(input);
	object._allocationData = (com.tallero.alloc.PackedAllocationData) com.tallero.alloc.PackedAllocationData.PACKER.readPacked(input);
	object._facilitiesXML = (java.lang.String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(input);
	object._allowedViewingNodes = (com.tallero.node.NodePKSet) com.tallero.node.NodePKSet.PACKER.readPacked(input);
	object._firstReportableDay = (com.sydatro.util.Day) com.sydatro.util.Day.PACKER.readPacked(input);
	object._lastReportableDay = (com.sydatro.util.Day) com.sydatro.util.Day.PACKER.readPacked(input);
	object._superProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.map.ImmutableProperties.PACKER.readPacked(input);
	object._businessProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.map.ImmutableProperties.PACKER.readPacked(input);
	// The hash is taken from the stream rather than recomputed; a writer that never computed its
	// hash sends 0, and this reader then computes it lazily on first hashCode call.
	object._hash = input.readInt();
	// Same locking level as readExternal uses after deserialization.
	object._setLockingLevel(1);

	return object;
}

static void _writePackedImpl(final com.sydatro.nio.PackedDataSink output, final com.tallero.node.NodeImpl object)
	throws java.io.IOException
{
	// A null object is encoded as a single marker int with no field data after it.
	if (object == null)
	{
		output.writeInt(1101526069);
		return;
	}

	// The version marker lets the reader reject records in any other layout before it reads
	// fields.
	output.writeInt(PACKED_FORM_VERSION);
	com.tallero.node.NodePK.PACKER.writePacked(output, object._pk);
	com.sydatro.nio.StringPacker.INSTANCE.writePacked(output, object._shortName);
	com.sydatro.nio.StringPacker.INSTANCE.writePacked(output, object._longName);
	com.tallero.house.HousePK.PACKER.writePacked(output, object._house);
	com.tallero.user.UserPKSet.PACKER.writePacked(output, object._activeUsers);
	com.tallero.edge.EdgePKSet.PACKER.writePacked(output, object._activeClientEdges);
	com.tallero.edge.EdgePKSet.PACKER.writePacked(output, object._activeHostedEdges);
	output.writeBoolean(object._creditExtender);
	com.sydatro.map.ImmutableStringList.PACKER.writePacked(output, object._routingGroupNames);
	com.tallero.node.ImmutableRoutingGroupOverrideList.PACKER.writePacked(output, object._routingGroupOverrides);
	com.tallero.node.BridgingRuleSet.PACKER.writePacked(output, object._matchingRuleSet);
	com.tallero.node.BridgingRuleSet.PACKER.writePacked(output, object._rfqRuleSet);
	com.tallero.alloc.PackedAllocationData.PACKER.writePacked(output, object._allocationData);
	com.sydatro.nio.StringPacker.INSTANCE.writePacked(output, object._facilitiesXML);
	com.tallero.node.NodePKSet.PACKER.writePacked(output, object._allowedViewingNodes);
	com.sydatro.util.Day.PACKER.writePacked(output, object._firstReportableDay);
	com.sydatro.util.Day.PACKER.writePacked(output, object._lastReportableDay);
	com.sydatro.map.ImmutableProperties.PACKER.writePacked(output, object._superProperties);
	com.sydatro.map.ImmutableProperties.PACKER.writePacked(output, object._businessProperties);
	// Writes the cached hash as is, which may be 0 if hashCode has not yet been called on this
	// object.
	output.writeInt(object._hash);
}

public boolean equals(final Object object)
{
	// Identity short-circuits before any getter runs.
	if (object == this) return true;
	// Comparing hash codes first lets most unequal nodes be rejected using the cached value,
	// before the field-by-field comparison; it also computes and caches both hashes if needed.
	if (object == null || hashCode() != object.hashCode()) return false;
	return equalsImpl(object);
}

private boolean equalsImpl(final Object object)
{
	// Accepts any Node implementation, not only NodeImpl, and compares through the interface
	// getters.
	if (object instanceof com.tallero.node.Node == false) return false;
	final com.tallero.node.Node cast = (com.tallero.node.Node) object;
	final com.tallero.node.Node me = this;

	// Each reference field is equal when both sides hold the same reference (including both null)
	// or both are non-null and equal; a null on one side only gives false. The getters run their
	// read checks on both objects, so equality is subject to those checks.
	return ((me.getPK() == cast.getPK() || me.getPK() != null && cast.getPK() != null && me.getPK().equals(cast.getPK())) &&
	(me.getShortName() == cast.getShortName() || me.getShortName() != null && cast.getShortName() != null && me.getShortName().equals(cast.getShortName())) &&
	(me.getLongName() == cast.getLongName() || me.getLongName() != null && cast.getLongName() != null && me.getLongName().equals(cast.getLongName())) &&
	(me.getHouse() == cast.getHouse() || me.getHouse() != null && cast.getHouse() != null && me.getHouse().equals(cast.getHouse())) &&
	(me.getActiveUsers() == cast.getActiveUsers() || me.getActiveUsers() != null && cast.getActiveUsers() != null && me.getActiveUsers().equals(cast.getActiveUsers())) &&
	(me.getActiveClientEdges() == cast.getActiveClientEdges() || me.getActiveClientEdges() != null && cast.getActiveClientEdges() != null && me.getActiveClientEdges().equals(cast.getActiveClientEdges())) &&
	(me.getActiveHostedEdges() == cast.getActiveHostedEdges() || me.getActiveHostedEdges() != null && cast.getActiveHostedEdges() != null && me.getActiveHostedEdges().equals(cast.getActiveHostedEdges())) &&
	me.isCreditExtender() == cast.isCreditExtender() &&
	(me.getRoutingGroupNames() == cast.getRoutingGroupNames() || me.getRoutingGroupNames() != null && cast.getRoutingGroupNames() != null && me.getRoutingGroupNames().equals(cast.getRoutingGroupNames())) &&
	(me.getRoutingGroupOverrides() == cast.getRoutingGroupOverrides() || me.getRoutingGroupOverrides() != null && cast.getRoutingGroupOverrides() != null && me.getRoutingGroupOverrides().equals(cast.getRoutingGroupOverrides())) &&
	(me.getMatchingRuleSet() == cast.getMatchingRuleSet() || me.getMatchingRuleSet() != null && cast.getMatchingRuleSet() != null && me.getMatchingRuleSet().equals(cast.getMatchingRuleSet())) &&
	(me.getRfqRuleSet() == cast.getRfqRuleSet() || me.getRfqRuleSet() != null && cast.getRfqRuleSet() != null && me.getRfqRuleSet().equals(cast.getRfqRuleSet())) &&
	(me.getAllocationData() == cast.getAllocationData() || me.getAllocationData() != null && cast.getAllocationData() != null && me.getAllocationData().equals(cast.getAllocationData())) &&
	(me.getFacilitiesXML() == cast.getFacilitiesXML() || me.getFacilitiesXML() != null && cast.getFacilitiesXML() != null && me.getFacilitiesXML().equals(cast.getFacilitiesXML())) &&
	(me.getAllowedViewingNodes() == cast.getAllowedViewingNodes() || me.getAllowedViewingNodes() != null && cast.getAllowedViewingNodes() != null && me.getAllowedViewingNodes().equals(cast.getAllowedViewingNodes())) &&
	(me.getFirstReportableDay() == cast.getFirstReportableDay() || me.getFirstReportableDay() != null && cast.getFirstReportableDay() != null && me.getFirstReportableDay().equals(cast.getFirstReportableDay())) &&
	(me.getLastReportableDay() == cast.getLastReportableDay() || me.getLastReportableDay() != null && cast.getLastReportableDay() != null && me.getLastReportableDay().equals(cast.getLastReportableDay())) &&
	(me.getSuperProperties() == cast.getSuperProperties() || me.getSuperProperties() != null && cast.getSuperProperties() != null && me.getSuperProperties().equals(cast.getSuperProperties())) &&
	(me.getBusinessProperties() == cast.getBusinessProperties() || me.getBusinessProperties() != null && cast.getBusinessProperties() != null && me.getBusinessProperties().equals(cast.getBusinessProperties())));
}

public int hashCode()
{
	// Zero marks a hash not yet computed, so the first call computes and caches it and later calls
	// return the cached value.
	if (_hash == 0) _hash = hashCodeImpl();
	return _hash;
}

private int hashCodeImpl()
{
	// Starts from 160 and, for each field in turn, multiplies the running long by 29 and XORs in
	// that field's hash, using 0 for null and 1 or 0 for the boolean.
	int result = 160;
	long temp = result;
	temp = temp * 29L ^ (getPK() == null ? 0 : getPK().hashCode());
	temp = temp * 29L ^ (getShortName() == null ? 0 : getShortName().hashCode());
	temp = temp * 29L ^ (getLongName() == null ? 0 : getLongName().hashCode());
	temp = temp * 29L ^ (getHouse() == null ? 0 : getHouse().hashCode());
	temp = temp * 29L ^ (getActiveUsers() == null ? 0 : getActiveUsers().hashCode());
	temp = temp * 29L ^ (getActiveClientEdges() == null ? 0 : getActiveClientEdges().hashCode());
	temp = temp * 29L ^ (getActiveHostedEdges() == null ? 0 : getActiveHostedEdges().hashCode());
	temp = temp * 29L ^ (isCreditExtender() ? 1 : 0);
	temp = temp * 29L ^ (getRoutingGroupNames() == null ? 0 : getRoutingGroupNames().hashCode());
	temp = temp * 29L ^ (getRoutingGroupOverrides() == null ? 0 : getRoutingGroupOverrides().hashCode());
	temp = temp * 29L ^ (getMatchingRuleSet() == null ? 0 : getMatchingRuleSet().hashCode());
	temp = temp * 29L ^ (getRfqRuleSet() == null ? 0 : getRfqRuleSet().hashCode());
	temp = temp * 29L ^ (getAllocationData() == null ? 0 : getAllocationData().hashCode());
	temp = temp * 29L ^ (getFacilitiesXML() == null ? 0 : getFacilitiesXML().hashCode());
	temp = temp * 29L ^ (getAllowedViewingNodes() == null ? 0 : getAllowedViewingNodes().hashCode());
	temp = temp * 29L ^ (getFirstReportableDay() == null ? 0 : getFirstReportableDay().hashCode());
	temp = temp * 29L ^ (getLastReportableDay() == null ? 0 : getLastReportableDay().hashCode());
	temp = temp * 29L ^ (getSuperProperties() == null ? 0 : getSuperProperties().hashCode());
	temp = temp * 29L ^ (getBusinessProperties() == null ? 0 : getBusinessProperties().hashCode());
	// Folds the 64-bit accumulator into 32 bits by XORing its high and low halves; for example, a
	// value of 0x0000000100000002 gives 1 ^ 2 = 3.
	result = (int) (temp >>> 32) ^ (int) temp;
	// A computed 0 is remapped to 160 because hashCode treats 0 as "not yet computed" and would
	// otherwise recompute on every call.
	if (result == 0) result = 160;
	return result;
}

public String toString() {
	// The string form is this object's XML fragment, produced through the DOM encoding below.
	return com.sydatro.xml.XMLUtil.getXMLFragment(this);
}

/**
 * Element name used when this object is encoded to XML without a caller-supplied name.
 */
public String defaultElementName() {
	return "Node";
}

public void encodeToElement(com.sydatro.xml.DOMEncoder encoder, org.w3c.dom.Element element) {
	// Encodes the node as a JavaBean, so the XML form is driven by its getter and setter pairs.
	encoder.encodeAsJavaBean(element, this);
}

public static Object decodeFromElement(com.sydatro.xml.DOMDecoder decoder, org.w3c.dom.Element element) {
	// Decodes back into a NodeImpl as a JavaBean, so values come in through the setters and their
	// validation and defaults.
	return decoder.decodeAsJavaBean(element, com.tallero.node.NodeImpl.class);
}

public Map<String, com.tallero.facility.Facility> getFacilities() {
	// Parsed lazily from the stored XML and cached; if parsing throws, nothing is cached and each
	// later call tries again and throws again.
	if (_facilities == null) _facilities = parseFacilitiesXML(getFacilitiesXML());
	return _facilities;
}

public String getSummary(com.tallero.house.House house) {
	// Uses the shared summary pattern loaded from the resource bundle when the class is
	// initialized.
	return format(summaryFmt, house);
}

public String format(java.text.Format format, com.tallero.house.House house) {
	// Argument positions are fixed for any pattern: 0 is the key's lock-order value or -1 when no
	// key is set, 3 is the house key's lock-order value, 4 and 5 are the given house's short and
	// long names or, when no house is passed, the house key's string form for both, 6 to 8 are set
	// sizes, and 9 is the credit-extender flag as 1 or 0. The house key is dereferenced without a
	// null test, so it must be set.
	final Object[] args = new Object[] {
		getPK() == null ? -1 : getPK().getLockOrderMinor(),
		getShortName(),
		getLongName(),
		getHouse().getLockOrderMinor(),
		house == null ? getHouse().toString() : house.getShortName(),
		house == null ? getHouse().toString() : house.getLongName(),
		getActiveUsers().size(),
		getActiveClientEdges().size(),
		getActiveHostedEdges().size(),
		isCreditExtender() ? 1 : 0
	};
	// Formats marked Immutable are used directly, while any other Format is locked on itself for
	// the call, since java.text.Format instances are not generally safe for concurrent use.
	if (format instanceof com.sydatro.util.Immutable) return format.format(args);
	else synchronized (format) { return format.format(args); }
}

public static Map<String, com.tallero.facility.Facility> parseFacilitiesXML(final String facilitiesXML) {
	// An empty string yields an immutable empty map without parsing; the argument must not be
	// null.
	if (facilitiesXML.length() == 0) return Collections.emptyMap();
	try {
		// The string is turned into bytes with the platform default charset before the XML parser
		// reads it.
		final org.w3c.dom.Document doc = com.sydatro.xml.XMLUtil.parseDocument(
			new java.io.ByteArrayInputStream(facilitiesXML.getBytes()),
			com.sydatro.log.LoggingContext.INFO
		);
		// accepts an array, a Collection, or a name-keyed Map of facilities
		Object object = com.sydatro.xml.DOMDecoder.decode(doc);

		// if they give us an array, just convert it to a list
		if (object instanceof com.tallero.facility.Facility[]) {
			// Wrapping the array as a list sends it down the same Collection branch as other
			// lists.
			object = java.util.Arrays.asList((com.tallero.facility.Facility[]) object);
		}

		final Map<String, com.tallero.facility.Facility> result;

		// Collected into a TreeMap keyed by facility name, so the result is sorted by name and a
		// later facility with a duplicate name replaces an earlier one; for example, facilities
		// named "b", "a", "b" yield keys a and b, with b mapped to the second.
		if (object instanceof Collection) {
			result = new TreeMap<String, com.tallero.facility.Facility>();
			for (com.tallero.facility.Facility facility : (Collection<com.tallero.facility.Facility>) object) {
				result.put(facility.getName(), facility);
			}
		} else if (object instanceof Map) {
			// A decoded map is used as is, with its own ordering, once every key has been checked
			// against its facility's name.
			result = (Map<String, com.tallero.facility.Facility>) object;
			for (Map.Entry<String, com.tallero.facility.Facility> entry : result.entrySet()) {
				final com.tallero.facility.Facility facility = entry.getValue();
				// A mismatch such as key "x" holding a facility named "y" stops parsing, and the
				// catch below wraps the exception.
				if (!facility.getName().equals(entry.getKey())) {
					throw new IllegalArgumentException(
						"Facility name '" + facility.getName() + "' does not match map key '" + entry.getKey());
				}
			}
		} else {
			// Any other decoded type, including a single Facility on its own, is rejected.
			throw new IllegalArgumentException("expected array, Map, or Collection of Facility objects");
		}

		// Callers get a read-only view, so the cached map returned by getFacilities cannot be
		// changed through it.
		return Collections.unmodifiableMap(result);

	} catch (Exception e) {
		// Every failure, including the argument checks above and parser errors, reaches the caller
		// as one RuntimeException with the original exception kept as its cause.
		throw new RuntimeException("Facilities XML specification is broken.  Contact administrator.", e);
	}
}

/**
 * Transient, so it is left out of Java serialization and rebuilt from the XML on demand;
 * setFacilitiesXML clears it.
 */
private transient Map<String, com.tallero.facility.Facility> _facilities;

/**
 * Shared by every getSummary call; because it is shared across threads, format decides whether to
 * lock on it.
 */
private static final com.sydatro.text.FastMessageFormat summaryFmt;
static {
	com.sydatro.text.FastMessageFormat fmt;
	try {
		// Loads the summary pattern by key from the node resource bundle.
		fmt = new com.sydatro.text.FastMessageFormat(com.tallero.node.Res.getBundle().getString(com.tallero.node.Res.SUMMARY_FMT));
	} catch (RuntimeException e) {
		e.printStackTrace();
		// On a bad or missing resource the stack trace is printed and a fallback pattern is used
		// whose text names the key, so class initialization still succeeds and summaries show that
		// message instead of failing.
		fmt = new com.sydatro.text.FastMessageFormat("resource '" + com.tallero.node.Res.SUMMARY_FMT + "' invalid");
	}
	summaryFmt = fmt;
}

}
