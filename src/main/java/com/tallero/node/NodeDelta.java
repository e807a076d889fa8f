/*
 * Records which properties of a Node changed and their new values, as a 19-bit mask in _changed
 * plus one field per property. Deltas are built by comparing a before and an after Node, by
 * copy-and-set withSet calls, by merging with join, or by decoding, and applyTo consumes them by
 * pushing each flagged value into a Node's setters. Every reader of the value fields first tests
 * the matching bit, so the mask alone decides what a delta carries and fields of unset bits are
 * ignored. The Externalizable stream form, the versioned packed form and the XML element form all
 * share one layout: the mask first, then the values of its set bits in bit order.
 */
package com.tallero.node;

import com.tallero.alloc.PackedAllocationData;
import com.tallero.edge.EdgePKSet;
import com.tallero.house.HousePK;
import com.tallero.user.UserPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Day;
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

/**
 * Four encodings live side by side: Java Externalizable streams, the packed form through the
 * nested P packer, XML elements through DOMCustomRecreatable, and the BusinessObjectDelta contract
 * served by join, applyTo and cloneSubset. Adding a property means adding a flag, a field and a
 * branch in every bit-ordered method. It also means keeping the read and write order of each
 * encoding identical, since the stream and packed readers assign values to fields purely by bit
 * order.
 */
public class NodeDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
    /**
     * Obtained from SerialVersionHelper when the class loads rather than written as a literal;
     * Java serialization checks it against the value recorded by the writing side.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(NodeDelta.class);

    /**
     * Written as the first int of every packed record. _readPackedImpl accepts only this value or
     * its bitwise complement, so a record starting with any other int is rejected with
     * StreamCorruptedException before its mask is read.
     */
    static final int PACKED_FORM_VERSION = 1506617738;

    /**
     * Shared empty delta with a zero mask. withSet calls on it return fresh copies and leave it
     * empty, because each one goes through cloneSubset, which allocates a new NodeDelta.
     */
    public static final NodeDelta NO_CHANGE = new NodeDelta();

    /**
     * Each flag is one bit of _changed, bits 0 to 18 in declaration order. That order fixes the
     * order in which applyTo calls setters, the stream and packed forms write values, XML children
     * are emitted and appendFieldNames lists names. Callers use the same flags to choose
     * properties for the watched mask, cloneSubset and appendFieldValues.
     */
    public static final long   PK_CHANGED = (1L << 0);
    public static final long   SHORT_NAME_CHANGED = (1L << 1);
    public static final long   LONG_NAME_CHANGED = (1L << 2);
    public static final long   HOUSE_CHANGED = (1L << 3);
    public static final long   ACTIVE_USERS_CHANGED = (1L << 4);
    public static final long   ACTIVE_CLIENT_EDGES_CHANGED = (1L << 5);
    public static final long   ACTIVE_HOSTED_EDGES_CHANGED = (1L << 6);
    public static final long   CREDIT_EXTENDER_CHANGED = (1L << 7);
    public static final long   ROUTING_GROUP_NAMES_CHANGED = (1L << 8);
    public static final long   ROUTING_GROUP_OVERRIDES_CHANGED = (1L << 9);
    public static final long   MATCHING_RULE_SET_CHANGED = (1L << 10);
    public static final long   RFQ_RULE_SET_CHANGED = (1L << 11);
    public static final long   ALLOCATION_DATA_CHANGED = (1L << 12);
    public static final long   FACILITIES_XML_CHANGED = (1L << 13);
    public static final long   ALLOWED_VIEWING_NODES_CHANGED = (1L << 14);
    public static final long   FIRST_REPORTABLE_DAY_CHANGED = (1L << 15);
    public static final long   LAST_REPORTABLE_DAY_CHANGED = (1L << 16);
    public static final long   SUPER_PROPERTIES_CHANGED = (1L << 17);
    public static final long   BUSINESS_PROPERTIES_CHANGED = (1L << 18);
    /**
     * Combines bits 0, 3 and 7, giving the value 1 + 8 + 128 = 137.
     */
    public static final long   CONST_PROPERTIES =
        PK_CHANGED | HOUSE_CHANGED | CREDIT_EXTENDER_CHANGED;
    /**
     * Includes all 19 flags, so its value is 2^19 - 1 = 0x7FFFF; passing it to cloneSubset copies
     * the whole delta.
     */
    public static final long   PERSISTENT_PROPERTIES =
        ( PK_CHANGED | SHORT_NAME_CHANGED | LONG_NAME_CHANGED |
            HOUSE_CHANGED | ACTIVE_USERS_CHANGED |
            ACTIVE_CLIENT_EDGES_CHANGED | ACTIVE_HOSTED_EDGES_CHANGED |
            CREDIT_EXTENDER_CHANGED | ROUTING_GROUP_NAMES_CHANGED |
            ROUTING_GROUP_OVERRIDES_CHANGED | MATCHING_RULE_SET_CHANGED |
            RFQ_RULE_SET_CHANGED | ALLOCATION_DATA_CHANGED | ALLOWED_VIEWING_NODES_CHANGED |
            FACILITIES_XML_CHANGED | FIRST_REPORTABLE_DAY_CHANGED | LAST_REPORTABLE_DAY_CHANGED |
            SUPER_PROPERTIES_CHANGED | BUSINESS_PROPERTIES_CHANGED
        );
    /**
     * ALLOCATION_DATA_CHANGED is already part of PERSISTENT_PROPERTIES, so this mask also equals
     * 0x7FFFF.
     */
    public static final long   ALL_PROPERTIES =
        PERSISTENT_PROPERTIES | ALLOCATION_DATA_CHANGED;

    /**
     * Cached result of hashCode, where 0 means not yet computed. It is transient and no encoding
     * writes it, so a read-back delta computes it afresh.
     */
    private transient int _hash;

    /**
     * Mask of the properties this delta carries. A set bit means the matching field holds the new
     * value, and that value may itself be null. It is written directly only while this class
     * builds or fills an instance: the constructor, cloneSubset and withSet copies, join, the two
     * readers and the XML decoder.
     */
    long      _changed;

    /**
     * New values, one per flag. Each is meaningful only while its bit is set and otherwise stays
     * at its Java default. Reference fields are stored by plain assignment, so the delta shares
     * the objects it got from the after Node or the withSet argument.
     */
    private NodePK   _pk;
    private String   _shortName;
    private String   _longName;
    private HousePK   _house;
    private UserPKSet   _activeUsers;
    private EdgePKSet   _activeClientEdges;
    private EdgePKSet   _activeHostedEdges;
    /**
     * This field is primitive, so false is both its default and a real value. Only
     * CREDIT_EXTENDER_CHANGED tells a change to false apart from no change at all.
     */
    private boolean   _creditExtender;
    private ImmutableStringList   _routingGroupNames;
    private ImmutableRoutingGroupOverrideList   _routingGroupOverrides;
    private BridgingRuleSet   _matchingRuleSet;
    private BridgingRuleSet   _rfqRuleSet;
    private PackedAllocationData   _allocationData;
    private String   _facilitiesXML;
    private NodePKSet   _allowedViewingNodes;
    private Day   _firstReportableDay;
    private Day   _lastReportableDay;
    private ImmutableProperties   _superProperties;
    private ImmutableProperties   _businessProperties;

    /**
     * Builds an empty delta. Externalizable needs a public no-argument constructor to create the
     * instance that readExternal then fills. NO_CHANGE, cloneSubset, join and both decoders also
     * start from it.
     */
    public NodeDelta() {
    }

    /**
     * -1L sets every bit of the watched mask, so all 19 properties are compared. The higher bits
     * have no test of their own and never reach _changed.
     */
    public NodeDelta(Node _before, Node _after){
        this(_before, _after, -1L);
    }
    /**
     * Compares the two Nodes property by property, but only for properties whose flag is in
     * _watched, and records those that differ with their values taken from _after. A null _before
     * counts as different for every watched property, so the result describes the whole after Node
     * limited to the watched mask. Every taken branch reads _after, so _after must be non-null
     * whenever _watched selects a property.
     */
    public NodeDelta(Node _before, Node _after, long _watched) {
        // When both sides are the same non-null instance nothing can differ, so every test is
        // skipped and the delta stays empty. Any other pair, including a null _before, runs the
        // tests below.
        if (!(_before == _after && _after != null)) {

            NodePK _oldPK;
            NodePK _newPK;
            // True when the flag is watched and either _before is null or the values differ,
            // meaning different references and then either side null or equals false. The identity
            // check comes first, so equals is skipped when both getters return the same object.
            // The null checks keep equals from being called on null. Example: _watched =
            // SHORT_NAME_CHANGED | HOUSE_CHANGED (10) with a null _before gives _changed = 10 and
            // copies both values from _after.
            if(
                (_watched & PK_CHANGED) != 0 
                && (_before == null 
                    || (_oldPK = _before.getPK()) != (_newPK = _after.getPK())
                    && (_oldPK == null || _newPK == null
                        || !(_oldPK.equals(_newPK))))
            ) {
                this._changed |= PK_CHANGED;
                // The value is read again from _after rather than from _newPK, because _newPK is
                // assigned only when _before is non-null; the _before == null path never reaches that
                // assignment.
                this._pk = _after.getPK();
            }

            String _oldShortName;
            String _newShortName;
            // Same test as for PK. Example: old "A" and new "A" held in separate String objects
            // pass the != check, are both non-null and equal, so the bit stays clear. Old "A" with
            // new null sets the bit and stores null as the new value.
            if(
                (_watched & SHORT_NAME_CHANGED) != 0 
                && (_before == null 
                    || (_oldShortName = _before.getShortName()) != (_newShortName = _after.getShortName())
                    && (_oldShortName == null || _newShortName == null
                        || !(_oldShortName.equals(_newShortName))))
            ) {
                this._changed |= SHORT_NAME_CHANGED;
                this._shortName = _after.getShortName();
            }

            String _oldLongName;
            String _newLongName;
            if(
                (_watched & LONG_NAME_CHANGED) != 0 
                && (_before == null 
                    || (_oldLongName = _before.getLongName()) != (_newLongName = _after.getLongName())
                    && (_oldLongName == null || _newLongName == null
                        || !(_oldLongName.equals(_newLongName))))
            ) {
                this._changed |= LONG_NAME_CHANGED;
                this._longName = _after.getLongName();
            }

            HousePK _oldHouse;
            HousePK _newHouse;
            if(
                (_watched & HOUSE_CHANGED) != 0 
                && (_before == null 
                    || (_oldHouse = _before.getHouse()) != (_newHouse = _after.getHouse())
                    && (_oldHouse == null || _newHouse == null
                        || !(_oldHouse.equals(_newHouse))))
            ) {
                this._changed |= HOUSE_CHANGED;
                this._house = _after.getHouse();
            }

            UserPKSet _oldActiveUsers;
            UserPKSet _newActiveUsers;
            if(
                (_watched & ACTIVE_USERS_CHANGED) != 0 
                && (_before == null 
                    || (_oldActiveUsers = _before.getActiveUsers()) != (_newActiveUsers = _after.getActiveUsers())
                    && (_oldActiveUsers == null || _newActiveUsers == null
                        || !(_oldActiveUsers.equals(_newActiveUsers))))
            ) {
                this._changed |= ACTIVE_USERS_CHANGED;
                this._activeUsers = _after.getActiveUsers();
            }

            EdgePKSet _oldActiveClientEdges;
            EdgePKSet _newActiveClientEdges;
            if(
                (_watched & ACTIVE_CLIENT_EDGES_CHANGED) != 0 
                && (_before == null 
                    || (_oldActiveClientEdges = _before.getActiveClientEdges())
                    != (_newActiveClientEdges = _after.getActiveClientEdges())
                    && (_oldActiveClientEdges == null || _newActiveClientEdges == null
                        || !(_oldActiveClientEdges.equals(_newActiveClientEdges))))
            ) {
                this._changed |= ACTIVE_CLIENT_EDGES_CHANGED;
                this._activeClientEdges = _after.getActiveClientEdges();
            }

            EdgePKSet _oldActiveHostedEdges;
            EdgePKSet _newActiveHostedEdges;
            if(
                (_watched & ACTIVE_HOSTED_EDGES_CHANGED) != 0 
                && (_before == null 
                    || (_oldActiveHostedEdges = _before.getActiveHostedEdges())
                    != (_newActiveHostedEdges = _after.getActiveHostedEdges())
                    && (_oldActiveHostedEdges == null || _newActiveHostedEdges == null
                        || !(_oldActiveHostedEdges.equals(_newActiveHostedEdges))))
            ) {
                this._changed |= ACTIVE_HOSTED_EDGES_CHANGED;
                this._activeHostedEdges = _after.getActiveHostedEdges();
            }

            // A boolean has no identity or null question, so a plain != decides. With a null
            // _before the current value is recorded even when it is false.
            if(
                (_watched & CREDIT_EXTENDER_CHANGED) != 0 

                && (_before == null 
                    || _before.isCreditExtender()
                    != _after.isCreditExtender())
            ) {
                this._changed |= CREDIT_EXTENDER_CHANGED;
                this._creditExtender = _after.isCreditExtender();
            }

            ImmutableStringList _oldRoutingGroupNames;
            ImmutableStringList _newRoutingGroupNames;
            if(
                (_watched & ROUTING_GROUP_NAMES_CHANGED) != 0 
                && (_before == null 
                    || (_oldRoutingGroupNames = _before.getRoutingGroupNames())
                    != (_newRoutingGroupNames = _after.getRoutingGroupNames())
                    && (_oldRoutingGroupNames == null || _newRoutingGroupNames == null
                        || !(_oldRoutingGroupNames.equals(_newRoutingGroupNames))))
            ) {
                this._changed |= ROUTING_GROUP_NAMES_CHANGED;
                this._routingGroupNames = _after.getRoutingGroupNames();
            }

            ImmutableRoutingGroupOverrideList _oldRoutingGroupOverrides;
            ImmutableRoutingGroupOverrideList _newRoutingGroupOverrides;
            if(
                (_watched & ROUTING_GROUP_OVERRIDES_CHANGED) != 0 
                && (_before == null 
                    || (_oldRoutingGroupOverrides = _before.getRoutingGroupOverrides())
                    != (_newRoutingGroupOverrides = _after.getRoutingGroupOverrides())
                    && (_oldRoutingGroupOverrides == null || _newRoutingGroupOverrides == null
                        || !(_oldRoutingGroupOverrides.equals(_newRoutingGroupOverrides))))
            ) {
                this._changed |= ROUTING_GROUP_OVERRIDES_CHANGED;
                this._routingGroupOverrides = _after.getRoutingGroupOverrides();
            }

            BridgingRuleSet _oldMatchingRuleSet;
            BridgingRuleSet _newMatchingRuleSet;
            if(
                (_watched & MATCHING_RULE_SET_CHANGED) != 0 
                && (_before == null 
                    || (_oldMatchingRuleSet = _before.getMatchingRuleSet())
                    != (_newMatchingRuleSet = _after.getMatchingRuleSet())
                    && (_oldMatchingRuleSet == null || _newMatchingRuleSet == null
                        || !(_oldMatchingRuleSet.equals(_newMatchingRuleSet))))
            ) {
                this._changed |= MATCHING_RULE_SET_CHANGED;
                this._matchingRuleSet = _after.getMatchingRuleSet();
            }

            BridgingRuleSet _oldRfqRuleSet;
            BridgingRuleSet _newRfqRuleSet;
            if(
                (_watched & RFQ_RULE_SET_CHANGED) != 0 
                && (_before == null 
                    || (_oldRfqRuleSet = _before.getRfqRuleSet()) != (_newRfqRuleSet = _after.getRfqRuleSet())
                    && (_oldRfqRuleSet == null || _newRfqRuleSet == null
                        || !(_oldRfqRuleSet.equals(_newRfqRuleSet))))
            ) {
                this._changed |= RFQ_RULE_SET_CHANGED;
                this._rfqRuleSet = _after.getRfqRuleSet();
            }

            PackedAllocationData _oldAllocationData;
            PackedAllocationData _newAllocationData;
            if(
                (_watched & ALLOCATION_DATA_CHANGED) != 0 
                && (_before == null 
                    || (_oldAllocationData = _before.getAllocationData())
                    != (_newAllocationData = _after.getAllocationData())
                    && (_oldAllocationData == null || _newAllocationData == null
                        || !(_oldAllocationData.equals(_newAllocationData))))
            ) {
                this._changed |= ALLOCATION_DATA_CHANGED;
                this._allocationData = _after.getAllocationData();
            }

            // Facilities XML is compared as plain text with String.equals. Any textual difference,
            // whitespace included, marks it changed even if both strings hold the same XML
            // content.
            String _oldFacilitiesXML;
            String _newFacilitiesXML;
            if(
                (_watched & FACILITIES_XML_CHANGED) != 0 
                && (_before == null 
                    || (_oldFacilitiesXML = _before.getFacilitiesXML())
                    != (_newFacilitiesXML = _after.getFacilitiesXML())
                    && (_oldFacilitiesXML == null || _newFacilitiesXML == null
                        || !(_oldFacilitiesXML.equals(_newFacilitiesXML))))
            ) {
                this._changed |= FACILITIES_XML_CHANGED;
                this._facilitiesXML = _after.getFacilitiesXML();
            }

            NodePKSet _oldAllowedViewingNodes;
            NodePKSet _newAllowedViewingNodes;
            if(
                (_watched & ALLOWED_VIEWING_NODES_CHANGED) != 0 
                && (_before == null 
                    || (_oldAllowedViewingNodes = _before.getAllowedViewingNodes())
                    != (_newAllowedViewingNodes = _after.getAllowedViewingNodes())
                    && (_oldAllowedViewingNodes == null || _newAllowedViewingNodes == null
                        || !(_oldAllowedViewingNodes.equals(_newAllowedViewingNodes))))
            ) {
                this._changed |= ALLOWED_VIEWING_NODES_CHANGED;
                this._allowedViewingNodes = _after.getAllowedViewingNodes();
            }

            // Days go through the same identity, null and equals checks. A day that moves to null
            // records a change whose new value is null.
            Day _oldFirstReportableDay;
            Day _newFirstReportableDay;
            if(
                (_watched & FIRST_REPORTABLE_DAY_CHANGED) != 0 
                && (_before == null 
                    || (_oldFirstReportableDay = _before.getFirstReportableDay())
                    != (_newFirstReportableDay = _after.getFirstReportableDay())
                    && (_oldFirstReportableDay == null || _newFirstReportableDay == null
                        || !(_oldFirstReportableDay.equals(_newFirstReportableDay))))
            ) {
                this._changed |= FIRST_REPORTABLE_DAY_CHANGED;
                this._firstReportableDay = _after.getFirstReportableDay();
            }

            Day _oldLastReportableDay;
            Day _newLastReportableDay;
            if(
                (_watched & LAST_REPORTABLE_DAY_CHANGED) != 0 
                && (_before == null 
                    || (_oldLastReportableDay = _before.getLastReportableDay())
                    != (_newLastReportableDay = _after.getLastReportableDay())
                    && (_oldLastReportableDay == null || _newLastReportableDay == null
                        || !(_oldLastReportableDay.equals(_newLastReportableDay))))
            ) {
                this._changed |= LAST_REPORTABLE_DAY_CHANGED;
                this._lastReportableDay = _after.getLastReportableDay();
            }

            ImmutableProperties _oldSuperProperties;
            ImmutableProperties _newSuperProperties;
            if(
                (_watched & SUPER_PROPERTIES_CHANGED) != 0 
                && (_before == null 
                    || (_oldSuperProperties = _before.getSuperProperties())
                    != (_newSuperProperties = _after.getSuperProperties())
                    && (_oldSuperProperties == null || _newSuperProperties == null
                        || !(_oldSuperProperties.equals(_newSuperProperties))))
            ) {
                this._changed |= SUPER_PROPERTIES_CHANGED;
                this._superProperties = _after.getSuperProperties();
            }

            ImmutableProperties _oldBusinessProperties;
            ImmutableProperties _newBusinessProperties;
            if(
                (_watched & BUSINESS_PROPERTIES_CHANGED) != 0 
                && (_before == null 
                    || (_oldBusinessProperties = _before.getBusinessProperties())
                    != (_newBusinessProperties = _after.getBusinessProperties())
                    && (_oldBusinessProperties == null || _newBusinessProperties == null
                        || !(_oldBusinessProperties.equals(_newBusinessProperties))))
            ) {
                this._changed |= BUSINESS_PROPERTIES_CHANGED;
                this._businessProperties = _after.getBusinessProperties();
            }


        }
    }


    /**
     * True for NO_CHANGE, for a delta between a Node and itself, and whenever no watched property
     * differed.
     */
    public boolean isEmpty() {
        return this._changed == 0;
    }

    /**
     * The raw mask. cloneSubset, join and equals read it to learn which getNewX calls can be made
     * without an IllegalStateException.
     */
    public long getChanged() {
        return this._changed;
    }

    /**
     * Each isXChanged method tests one bit. Check it before calling the matching getNewX, which
     * throws when the bit is clear.
     */
    public boolean isPKChanged() {
        return (this._changed & PK_CHANGED) != 0;
    }

    /**
     * Throws instead of returning null when the bit is clear, because null is itself a legal new
     * value: a delta can record that the PK was set to null.
     */
    public NodePK getNewPK() {
        if ((this._changed & PK_CHANGED) == 0) {
            throw new IllegalStateException("no new PK value available");
        }

        return this._pk;
    }

    /**
     * Copy-and-set: cloneSubset(~PK_CHANGED) copies every other carried property into a new delta,
     * then the PK bit and value are added, replacing any PK this delta held. Example: on a delta
     * with mask SHORT_NAME_CHANGED | PK_CHANGED (3), the copy starts with mask 2, ends with mask 3
     * and the new PK, and this delta is left untouched.
     */
    public NodeDelta withSetPK(NodePK _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~PK_CHANGED);

        _delta._changed |= PK_CHANGED;
        _delta._pk = _v;
        return _delta;
    }

    public boolean isShortNameChanged() {
        return (this._changed & SHORT_NAME_CHANGED) != 0;
    }

    public String getNewShortName() {
        if ((this._changed & SHORT_NAME_CHANGED) == 0) {
            throw new IllegalStateException("no new shortName value available");
        }

        return this._shortName;
    }

    public NodeDelta withSetShortName(String _v) {
        // The length is checked before any copy is made, so an over-long name throws
        // IllegalArgumentException and no delta is returned. Null passes, and a name of exactly
        // Node.MAX_SHORT_NAME_LENGTH characters is accepted.
        if (_v != null && _v.length() > Node.MAX_SHORT_NAME_LENGTH) {
            throw new IllegalArgumentException("string '" + _v
                + "' is too long, max allowed length is "
                + Node.MAX_SHORT_NAME_LENGTH);

        }
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~SHORT_NAME_CHANGED);

        _delta._changed |= SHORT_NAME_CHANGED;
        _delta._shortName = _v;
        return _delta;
    }

    public boolean isLongNameChanged() {
        return (this._changed & LONG_NAME_CHANGED) != 0;
    }

    public String getNewLongName() {
        if ((this._changed & LONG_NAME_CHANGED) == 0) {
            throw new IllegalStateException("no new longName value available");
        }

        return this._longName;
    }

    public NodeDelta withSetLongName(String _v) {
        // Same bound rule as for the short name, checked against Node.MAX_LONG_NAME_LENGTH. These
        // two withSet methods are the only ones that check their argument; every other one accepts
        // any value, null included.
        if (_v != null && _v.length() > Node.MAX_LONG_NAME_LENGTH) {
            throw new IllegalArgumentException("string '" + _v
                + "' is too long, max allowed length is "
                + Node.MAX_LONG_NAME_LENGTH);

        }
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~LONG_NAME_CHANGED);

        _delta._changed |= LONG_NAME_CHANGED;
        _delta._longName = _v;
        return _delta;
    }

    public boolean isHouseChanged() {
        return (this._changed & HOUSE_CHANGED) != 0;
    }

    public HousePK getNewHouse() {
        if ((this._changed & HOUSE_CHANGED) == 0) {
            throw new IllegalStateException("no new house value available");
        }

        return this._house;
    }

    public NodeDelta withSetHouse(HousePK _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~HOUSE_CHANGED);

        _delta._changed |= HOUSE_CHANGED;
        _delta._house = _v;
        return _delta;
    }

    public boolean isActiveUsersChanged() {
        return (this._changed & ACTIVE_USERS_CHANGED) != 0;
    }

    public UserPKSet getNewActiveUsers() {
        if ((this._changed & ACTIVE_USERS_CHANGED) == 0) {
            throw new IllegalStateException("no new activeUsers value available");
        }

        return this._activeUsers;
    }

    public NodeDelta withSetActiveUsers(UserPKSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ACTIVE_USERS_CHANGED);

        _delta._changed |= ACTIVE_USERS_CHANGED;
        _delta._activeUsers = _v;
        return _delta;
    }

    public boolean isActiveClientEdgesChanged() {
        return (this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0;
    }

    public EdgePKSet getNewActiveClientEdges() {
        if ((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) == 0) {
            throw new IllegalStateException("no new activeClientEdges value available");
        }

        return this._activeClientEdges;
    }

    public NodeDelta withSetActiveClientEdges(EdgePKSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ACTIVE_CLIENT_EDGES_CHANGED);

        _delta._changed |= ACTIVE_CLIENT_EDGES_CHANGED;
        _delta._activeClientEdges = _v;
        return _delta;
    }

    public boolean isActiveHostedEdgesChanged() {
        return (this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0;
    }

    public EdgePKSet getNewActiveHostedEdges() {
        if ((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) == 0) {
            throw new IllegalStateException("no new activeHostedEdges value available");
        }

        return this._activeHostedEdges;
    }

    public NodeDelta withSetActiveHostedEdges(EdgePKSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ACTIVE_HOSTED_EDGES_CHANGED);

        _delta._changed |= ACTIVE_HOSTED_EDGES_CHANGED;
        _delta._activeHostedEdges = _v;
        return _delta;
    }

    public boolean isCreditExtenderChanged() {
        return (this._changed & CREDIT_EXTENDER_CHANGED) != 0;
    }

    /**
     * Throws when the bit is clear, because the stored false could then mean either a change to
     * false or no change.
     */
    public boolean getNewCreditExtender() {
        if ((this._changed & CREDIT_EXTENDER_CHANGED) == 0) {
            throw new IllegalStateException("no new creditExtender value available");
        }

        return this._creditExtender;
    }

    /**
     * Like every withSet method, returns a new delta. Setting false still marks the property as
     * changed.
     */
    public NodeDelta withSetCreditExtender(boolean _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~CREDIT_EXTENDER_CHANGED);

        _delta._changed |= CREDIT_EXTENDER_CHANGED;
        _delta._creditExtender = _v;
        return _delta;
    }

    public boolean isRoutingGroupNamesChanged() {
        return (this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0;
    }

    public ImmutableStringList getNewRoutingGroupNames() {
        if ((this._changed & ROUTING_GROUP_NAMES_CHANGED) == 0) {
            throw new IllegalStateException("no new routingGroupNames value available");
        }

        return this._routingGroupNames;
    }

    public NodeDelta withSetRoutingGroupNames(ImmutableStringList _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ROUTING_GROUP_NAMES_CHANGED);

        _delta._changed |= ROUTING_GROUP_NAMES_CHANGED;
        _delta._routingGroupNames = _v;
        return _delta;
    }

    public boolean isRoutingGroupOverridesChanged() {
        return (this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0;
    }

    public ImmutableRoutingGroupOverrideList getNewRoutingGroupOverrides() {
        if ((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) == 0) {
            throw new IllegalStateException("no new routingGroupOverrides value available");
        }

        return this._routingGroupOverrides;
    }

    public NodeDelta withSetRoutingGroupOverrides(ImmutableRoutingGroupOverrideList _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ROUTING_GROUP_OVERRIDES_CHANGED);

        _delta._changed |= ROUTING_GROUP_OVERRIDES_CHANGED;
        _delta._routingGroupOverrides = _v;
        return _delta;
    }

    public boolean isMatchingRuleSetChanged() {
        return (this._changed & MATCHING_RULE_SET_CHANGED) != 0;
    }

    public BridgingRuleSet getNewMatchingRuleSet() {
        if ((this._changed & MATCHING_RULE_SET_CHANGED) == 0) {
            throw new IllegalStateException("no new matchingRuleSet value available");
        }

        return this._matchingRuleSet;
    }

    public NodeDelta withSetMatchingRuleSet(BridgingRuleSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~MATCHING_RULE_SET_CHANGED);

        _delta._changed |= MATCHING_RULE_SET_CHANGED;
        _delta._matchingRuleSet = _v;
        return _delta;
    }

    public boolean isRfqRuleSetChanged() {
        return (this._changed & RFQ_RULE_SET_CHANGED) != 0;
    }

    public BridgingRuleSet getNewRfqRuleSet() {
        if ((this._changed & RFQ_RULE_SET_CHANGED) == 0) {
            throw new IllegalStateException("no new rfqRuleSet value available");
        }

        return this._rfqRuleSet;
    }

    public NodeDelta withSetRfqRuleSet(BridgingRuleSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~RFQ_RULE_SET_CHANGED);

        _delta._changed |= RFQ_RULE_SET_CHANGED;
        _delta._rfqRuleSet = _v;
        return _delta;
    }

    public boolean isAllocationDataChanged() {
        return (this._changed & ALLOCATION_DATA_CHANGED) != 0;
    }

    public PackedAllocationData getNewAllocationData() {
        if ((this._changed & ALLOCATION_DATA_CHANGED) == 0) {
            throw new IllegalStateException("no new allocationData value available");
        }

        return this._allocationData;
    }

    public NodeDelta withSetAllocationData(PackedAllocationData _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ALLOCATION_DATA_CHANGED);

        _delta._changed |= ALLOCATION_DATA_CHANGED;
        _delta._allocationData = _v;
        return _delta;
    }

    public boolean isFacilitiesXMLChanged() {
        return (this._changed & FACILITIES_XML_CHANGED) != 0;
    }

    public String getNewFacilitiesXML() {
        if ((this._changed & FACILITIES_XML_CHANGED) == 0) {
            throw new IllegalStateException("no new facilitiesXML value available");
        }

        return this._facilitiesXML;
    }

    public NodeDelta withSetFacilitiesXML(String _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~FACILITIES_XML_CHANGED);

        _delta._changed |= FACILITIES_XML_CHANGED;
        _delta._facilitiesXML = _v;
        return _delta;
    }

    public boolean isAllowedViewingNodesChanged() {
        return (this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0;
    }

    public NodePKSet getNewAllowedViewingNodes() {
        if ((this._changed & ALLOWED_VIEWING_NODES_CHANGED) == 0) {
            throw new IllegalStateException("no new allowedViewingNodes value available");
        }

        return this._allowedViewingNodes;
    }

    public NodeDelta withSetAllowedViewingNodes(NodePKSet _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~ALLOWED_VIEWING_NODES_CHANGED);

        _delta._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        _delta._allowedViewingNodes = _v;
        return _delta;
    }

    public boolean isFirstReportableDayChanged() {
        return (this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0;
    }

    public Day getNewFirstReportableDay() {
        if ((this._changed & FIRST_REPORTABLE_DAY_CHANGED) == 0) {
            throw new IllegalStateException("no new firstReportableDay value available");
        }

        return this._firstReportableDay;
    }

    public NodeDelta withSetFirstReportableDay(Day _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~FIRST_REPORTABLE_DAY_CHANGED);

        _delta._changed |= FIRST_REPORTABLE_DAY_CHANGED;
        _delta._firstReportableDay = _v;
        return _delta;
    }

    public boolean isLastReportableDayChanged() {
        return (this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0;
    }

    public Day getNewLastReportableDay() {
        if ((this._changed & LAST_REPORTABLE_DAY_CHANGED) == 0) {
            throw new IllegalStateException("no new lastReportableDay value available");
        }

        return this._lastReportableDay;
    }

    public NodeDelta withSetLastReportableDay(Day _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~LAST_REPORTABLE_DAY_CHANGED);

        _delta._changed |= LAST_REPORTABLE_DAY_CHANGED;
        _delta._lastReportableDay = _v;
        return _delta;
    }

    public boolean isSuperPropertiesChanged() {
        return (this._changed & SUPER_PROPERTIES_CHANGED) != 0;
    }

    public ImmutableProperties getNewSuperProperties() {
        if ((this._changed & SUPER_PROPERTIES_CHANGED) == 0) {
            throw new IllegalStateException("no new superProperties value available");
        }

        return this._superProperties;
    }

    public NodeDelta withSetSuperProperties(ImmutableProperties _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~SUPER_PROPERTIES_CHANGED);

        _delta._changed |= SUPER_PROPERTIES_CHANGED;
        _delta._superProperties = _v;
        return _delta;
    }

    public boolean isBusinessPropertiesChanged() {
        return (this._changed & BUSINESS_PROPERTIES_CHANGED) != 0;
    }

    public ImmutableProperties getNewBusinessProperties() {
        if ((this._changed & BUSINESS_PROPERTIES_CHANGED) == 0) {
            throw new IllegalStateException("no new businessProperties value available");
        }

        return this._businessProperties;
    }

    public NodeDelta withSetBusinessProperties(ImmutableProperties _v) {
        NodeDelta _delta = (NodeDelta)cloneSubset
            (~BUSINESS_PROPERTIES_CHANGED);

        _delta._changed |= BUSINESS_PROPERTIES_CHANGED;
        _delta._businessProperties = _v;
        return _delta;
    }


    /**
     * Merges this delta with one other. The argument must be a NodeDelta or the cast throws
     * ClassCastException. Because it sits later in the array, its values win for properties both
     * deltas carry.
     */
    public BusinessObjectDelta join(BusinessObjectDelta _other) {
        return join(new NodeDelta[]{this, (NodeDelta) _other});
    }

    /**
     * Writes every carried value into the given Node through its setters, in bit order. An empty
     * delta returns before the cast to Node, so even an argument of another type passes when
     * nothing changed.
     */
    public void applyTo(BusinessObject bo_) {
        if(this._changed == 0) {
            return;
        }

        Node _obj = (Node) bo_;

        // The current interceptor is saved and removed, so the setters run with none installed on
        // the object. It is notified once before all the setters and once after them.
        final BusinessObject.Interceptor interceptor
            = _obj._getInterceptor();
        _obj._setInterceptor(null);
        final Object oldVersion;
        if (interceptor == null) {
            oldVersion = null;
        } else {
            // The value returned here is kept and handed back unchanged to
            // businessObjectAfterTransientChange, which pairs the two callbacks. Without an
            // interceptor it stays null and neither callback runs.
            oldVersion
                = interceptor.businessObjectBeforeTransientChange(_obj);
        }
        try {
            // Setters run in flag order, PK first. If one throws, the later ones are not called
            // and the Node keeps the values already set.
            if((this._changed & PK_CHANGED) != 0) {
                _obj.setPK(this._pk);
            }
            if((this._changed & SHORT_NAME_CHANGED) != 0) {
                _obj.setShortName(this._shortName);
            }
            if((this._changed & LONG_NAME_CHANGED) != 0) {
                _obj.setLongName(this._longName);
            }
            if((this._changed & HOUSE_CHANGED) != 0) {
                _obj.setHouse(this._house);
            }
            if((this._changed & ACTIVE_USERS_CHANGED) != 0) {
                _obj.setActiveUsers(this._activeUsers);
            }
            if((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
                _obj.setActiveClientEdges(this._activeClientEdges);
            }
            if((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
                _obj.setActiveHostedEdges(this._activeHostedEdges);
            }
            if((this._changed & CREDIT_EXTENDER_CHANGED) != 0) {
                _obj.setCreditExtender(this._creditExtender);
            }
            if((this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
                _obj.setRoutingGroupNames(this._routingGroupNames);
            }
            if((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
                _obj.setRoutingGroupOverrides(this._routingGroupOverrides);
            }
            if((this._changed & MATCHING_RULE_SET_CHANGED) != 0) {
                _obj.setMatchingRuleSet(this._matchingRuleSet);
            }
            if((this._changed & RFQ_RULE_SET_CHANGED) != 0) {
                _obj.setRfqRuleSet(this._rfqRuleSet);
            }
            if((this._changed & ALLOCATION_DATA_CHANGED) != 0) {
                _obj.setAllocationData(this._allocationData);
            }
            if((this._changed & FACILITIES_XML_CHANGED) != 0) {
                _obj.setFacilitiesXML(this._facilitiesXML);
            }
            if((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                _obj.setAllowedViewingNodes(this._allowedViewingNodes);
            }
            if((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
                _obj.setFirstReportableDay(this._firstReportableDay);
            }
            if((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
                _obj.setLastReportableDay(this._lastReportableDay);
            }
            if((this._changed & SUPER_PROPERTIES_CHANGED) != 0) {
                _obj.setSuperProperties(this._superProperties);
            }
            if((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
                _obj.setBusinessProperties(this._businessProperties);
            }
        } finally {
            // Runs even when a setter throws: the saved interceptor is put back and told about the
            // change, then the exception continues to the caller. With no saved interceptor
            // nothing is restored, which leaves the Node with the null it already had.
            if (interceptor != null) {
                _obj._setInterceptor(interceptor);
                interceptor.businessObjectAfterTransientChange(_obj, oldVersion);
            }
        }
    }

    /**
     * Builds a new delta holding only the properties found both in this mask and in _properties,
     * sharing their value objects. Example: mask SHORT_NAME_CHANGED | LONG_NAME_CHANGED (6) with
     * _properties = ~SHORT_NAME_CHANGED gives subset 4, so only the long name is copied. Extra
     * bits in _properties select nothing beyond what this delta already carries.
     */
    public BusinessObjectDelta cloneSubset(long _properties) {
        NodeDelta _delta = new NodeDelta();
        long      _subset = getChanged() & _properties;
        _delta._changed = _subset;

        if((_subset & PK_CHANGED) != 0) {
            // Calling the getters is safe here because each call is reached only when its bit is
            // in _subset, which is part of getChanged().
            _delta._pk = getNewPK();
        }

        if((_subset & SHORT_NAME_CHANGED) != 0) {
            _delta._shortName = getNewShortName();
        }

        if((_subset & LONG_NAME_CHANGED) != 0) {
            _delta._longName = getNewLongName();
        }

        if((_subset & HOUSE_CHANGED) != 0) {
            _delta._house = getNewHouse();
        }

        if((_subset & ACTIVE_USERS_CHANGED) != 0) {
            _delta._activeUsers = getNewActiveUsers();
        }

        if((_subset & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            _delta._activeClientEdges = getNewActiveClientEdges();
        }

        if((_subset & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            _delta._activeHostedEdges = getNewActiveHostedEdges();
        }

        if((_subset & CREDIT_EXTENDER_CHANGED) != 0) {
            _delta._creditExtender = getNewCreditExtender();
        }

        if((_subset & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            _delta._routingGroupNames = getNewRoutingGroupNames();
        }

        if((_subset & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            _delta._routingGroupOverrides = getNewRoutingGroupOverrides();
        }

        if((_subset & MATCHING_RULE_SET_CHANGED) != 0) {
            _delta._matchingRuleSet = getNewMatchingRuleSet();
        }

        if((_subset & RFQ_RULE_SET_CHANGED) != 0) {
            _delta._rfqRuleSet = getNewRfqRuleSet();
        }

        if((_subset & ALLOCATION_DATA_CHANGED) != 0) {
            _delta._allocationData = getNewAllocationData();
        }

        if((_subset & FACILITIES_XML_CHANGED) != 0) {
            _delta._facilitiesXML = getNewFacilitiesXML();
        }

        if((_subset & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            _delta._allowedViewingNodes = getNewAllowedViewingNodes();
        }

        if((_subset & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            _delta._firstReportableDay = getNewFirstReportableDay();
        }

        if((_subset & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            _delta._lastReportableDay = getNewLastReportableDay();
        }

        if((_subset & SUPER_PROPERTIES_CHANGED) != 0) {
            _delta._superProperties = getNewSuperProperties();
        }

        if((_subset & BUSINESS_PROPERTIES_CHANGED) != 0) {
            _delta._businessProperties = getNewBusinessProperties();
        }

        return _delta;
    }

    /**
     * Appends the names of the flags set in _properties, not of this delta's own changes, so it
     * can describe any mask and never throws. Names come out in bit order, with _separator only
     * between them. Example: _properties = PK_CHANGED | HOUSE_CHANGED (9) with ", " gives "PK,
     * house", and a mask of 0 appends nothing. Returns the same builder for chaining.
     */
    public StringBuilder appendFieldNames
        (StringBuilder _sb, long _properties, String _separator)
    {
        // Stays true until the first name is written, so the separator goes before every name
        // except the first.
        boolean _first = true;
        if((_properties & PK_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("PK");
        }
        if((_properties & SHORT_NAME_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("shortName");
        }
        if((_properties & LONG_NAME_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("longName");
        }
        if((_properties & HOUSE_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("house");
        }
        if((_properties & ACTIVE_USERS_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeUsers");
        }
        if((_properties & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeClientEdges");
        }
        if((_properties & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeHostedEdges");
        }
        if((_properties & CREDIT_EXTENDER_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("creditExtender");
        }
        if((_properties & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("routingGroupNames");
        }
        if((_properties & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("routingGroupOverrides");
        }
        if((_properties & MATCHING_RULE_SET_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("matchingRuleSet");
        }
        if((_properties & RFQ_RULE_SET_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("rfqRuleSet");
        }
        if((_properties & ALLOCATION_DATA_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("allocationData");
        }
        if((_properties & FACILITIES_XML_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("facilitiesXML");
        }
        if((_properties & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("allowedViewingNodes");
        }
        if((_properties & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("firstReportableDay");
        }
        if((_properties & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("lastReportableDay");
        }
        if((_properties & SUPER_PROPERTIES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("superProperties");
        }
        if((_properties & BUSINESS_PROPERTIES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("businessProperties");
        }
        return _sb;
    }

    /**
     * Works like appendFieldNames but adds each property's new value after _nameValueSeparator.
     * Values come from the getNewX getters, so every bit in _properties must also be in this
     * delta's mask, or an IllegalStateException stops the output partway. Passing getChanged()
     * avoids this. Example: short name "abc", mask 2, separators ";" and "=" give "shortName=abc".
     */
    public StringBuilder appendFieldValues
        (
            StringBuilder _sb, long _properties, String _separator,
            String _nameValueSeparator
        )
    {
        boolean _first = true;
        if((_properties & PK_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            // StringBuilder.append(Object) prints a null value as "null", so a property changed to
            // null still appears in the output.
            _sb.append("PK").append(_nameValueSeparator).append(getNewPK());
        }
        if((_properties & SHORT_NAME_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("shortName").append(_nameValueSeparator).append(getNewShortName());
        }
        if((_properties & LONG_NAME_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("longName").append(_nameValueSeparator).append(getNewLongName());
        }
        if((_properties & HOUSE_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("house").append(_nameValueSeparator).append(getNewHouse());
        }
        if((_properties & ACTIVE_USERS_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeUsers").append(_nameValueSeparator).append(getNewActiveUsers());
        }
        if((_properties & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeClientEdges").append(_nameValueSeparator).append(getNewActiveClientEdges());
        }
        if((_properties & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("activeHostedEdges").append(_nameValueSeparator).append(getNewActiveHostedEdges());
        }
        if((_properties & CREDIT_EXTENDER_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("creditExtender").append(_nameValueSeparator).append(getNewCreditExtender());
        }
        if((_properties & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("routingGroupNames").append(_nameValueSeparator).append(getNewRoutingGroupNames());
        }
        if((_properties & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("routingGroupOverrides").append(_nameValueSeparator).append(getNewRoutingGroupOverrides());
        }
        if((_properties & MATCHING_RULE_SET_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("matchingRuleSet").append(_nameValueSeparator).append(getNewMatchingRuleSet());
        }
        if((_properties & RFQ_RULE_SET_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("rfqRuleSet").append(_nameValueSeparator).append(getNewRfqRuleSet());
        }
        if((_properties & ALLOCATION_DATA_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("allocationData").append(_nameValueSeparator).append(getNewAllocationData());
        }
        if((_properties & FACILITIES_XML_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("facilitiesXML").append(_nameValueSeparator).append(getNewFacilitiesXML());
        }
        if((_properties & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("allowedViewingNodes").append(_nameValueSeparator).append(getNewAllowedViewingNodes());
        }
        if((_properties & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("firstReportableDay").append(_nameValueSeparator).append(getNewFirstReportableDay());
        }
        if((_properties & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("lastReportableDay").append(_nameValueSeparator).append(getNewLastReportableDay());
        }
        if((_properties & SUPER_PROPERTIES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("superProperties").append(_nameValueSeparator).append(getNewSuperProperties());
        }
        if((_properties & BUSINESS_PROPERTIES_CHANGED) != 0) {
            if(!_first) {
                _sb.append(_separator);
            }
            _first = false;
            _sb.append("businessProperties").append(_nameValueSeparator).append(getNewBusinessProperties());
        }
        return _sb;
    }

    /**
     * Merges every delta in the array. An empty array gives an empty delta, and a null element
     * causes a NullPointerException when its mask is read.
     */
    public static NodeDelta join(final NodeDelta[] _deltas) {
        return join(_deltas, 0, _deltas.length);
    }

    /**
     * Merges _deltas[_offset] through _deltas[_offset + _length - 1] into a new delta carrying the
     * union of their masks. Each property takes its value from the last delta in the range that
     * carries it. Walking backwards and masking out properties already in the result means each
     * property is copied exactly once. The input deltas are not modified.
     */
    public static NodeDelta join
        (
        final NodeDelta[] _deltas, int _offset, int _length
        )
    {
        final NodeDelta _result = new NodeDelta();

        // later deltas take precedence, so walk backwards
        for (int _i = _offset + _length; --_i >= _offset;) {
            NodeDelta _delta = _deltas[_i];
            // Example: the range holds A, with short name "x" and long name "y", followed by B,
            // with short name "z". B is read first and gives mask 2 and "z". For A the mask
            // becomes 6 & ~2 = 4, so only "y" is copied. The result carries short name "z" and
            // long name "y".
            long      _deltaChanged = _delta.getChanged()
                    & (~_result._changed);

            if((_deltaChanged & PK_CHANGED) != 0) {
                _result._pk = _delta.getNewPK();
            }

            if((_deltaChanged & SHORT_NAME_CHANGED) != 0) {
                _result._shortName = _delta.getNewShortName();
            }

            if((_deltaChanged & LONG_NAME_CHANGED) != 0) {
                _result._longName = _delta.getNewLongName();
            }

            if((_deltaChanged & HOUSE_CHANGED) != 0) {
                _result._house = _delta.getNewHouse();
            }

            if((_deltaChanged & ACTIVE_USERS_CHANGED) != 0) {
                _result._activeUsers = _delta.getNewActiveUsers();
            }

            if((_deltaChanged & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
                _result._activeClientEdges = _delta.getNewActiveClientEdges();
            }

            if((_deltaChanged & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
                _result._activeHostedEdges = _delta.getNewActiveHostedEdges();
            }

            if((_deltaChanged & CREDIT_EXTENDER_CHANGED) != 0) {
                _result._creditExtender = _delta.getNewCreditExtender();
            }

            if((_deltaChanged & ROUTING_GROUP_NAMES_CHANGED) != 0) {
                _result._routingGroupNames = _delta.getNewRoutingGroupNames();
            }

            if((_deltaChanged & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
                _result._routingGroupOverrides = _delta.getNewRoutingGroupOverrides();
            }

            if((_deltaChanged & MATCHING_RULE_SET_CHANGED) != 0) {
                _result._matchingRuleSet = _delta.getNewMatchingRuleSet();
            }

            if((_deltaChanged & RFQ_RULE_SET_CHANGED) != 0) {
                _result._rfqRuleSet = _delta.getNewRfqRuleSet();
            }

            if((_deltaChanged & ALLOCATION_DATA_CHANGED) != 0) {
                _result._allocationData = _delta.getNewAllocationData();
            }

            if((_deltaChanged & FACILITIES_XML_CHANGED) != 0) {
                _result._facilitiesXML = _delta.getNewFacilitiesXML();
            }

            if((_deltaChanged & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                _result._allowedViewingNodes = _delta.getNewAllowedViewingNodes();
            }

            if((_deltaChanged & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
                _result._firstReportableDay = _delta.getNewFirstReportableDay();
            }

            if((_deltaChanged & LAST_REPORTABLE_DAY_CHANGED) != 0) {
                _result._lastReportableDay = _delta.getNewLastReportableDay();
            }

            if((_deltaChanged & SUPER_PROPERTIES_CHANGED) != 0) {
                _result._superProperties = _delta.getNewSuperProperties();
            }

            if((_deltaChanged & BUSINESS_PROPERTIES_CHANGED) != 0) {
                _result._businessProperties = _delta.getNewBusinessProperties();
            }

            // The result mask is widened only after this delta's values are copied, so the test
            // above compared only against properties taken from later deltas.
            _result._changed |= _deltaChanged;

        }
        return _result;
    }

    /**
     * Inverse of writeExternal: reads the mask, then one value for each set bit in the same bit
     * order. A change to the order in either method must be made in the other, or values are
     * assigned to the wrong fields.
     */
    @Override
    public void readExternal(final ObjectInput _s)
    throws ClassNotFoundException, IOException
    {
        // Clears the hash cache so the hash is recomputed from the fields read below, not from
        // whatever the instance held before.
        _hash = 0;

        // The mask is read in IOUtil's packed long form to match writePackedLong; the packed
        // encoding instead uses a plain readLong.
        _changed = IOUtil.readPackedLong(_s);

        if((this._changed & PK_CHANGED) != 0) {
            // Each value is cast to its field type, so a stream holding a different type at this
            // position fails with ClassCastException.
            this._pk = (NodePK) IOUtil.readObject(_s);
        }
        if((this._changed & SHORT_NAME_CHANGED) != 0) {
            this._shortName = (String) IOUtil.readObject(_s);
        }
        if((this._changed & LONG_NAME_CHANGED) != 0) {
            this._longName = (String) IOUtil.readObject(_s);
        }
        if((this._changed & HOUSE_CHANGED) != 0) {
            this._house = (HousePK) IOUtil.readObject(_s);
        }
        if((this._changed & ACTIVE_USERS_CHANGED) != 0) {
            this._activeUsers = (UserPKSet) IOUtil.readObject(_s);
        }
        if((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            this._activeClientEdges = (EdgePKSet) IOUtil.readObject(_s);
        }
        if((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            this._activeHostedEdges = (EdgePKSet) IOUtil.readObject(_s);
        }
        if((this._changed & CREDIT_EXTENDER_CHANGED) != 0) {
            // The boolean is read as a raw primitive, not through IOUtil.readObject, to mirror
            // writeBoolean in writeExternal.
            this._creditExtender = _s.readBoolean();
        }
        if((this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            this._routingGroupNames = (ImmutableStringList) IOUtil.readObject(_s);
        }
        if((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            // The reader accepts whatever list the writer sent. When the writer's peer check chose
            // the empty list, that empty list lands here with the bit still set.
            this._routingGroupOverrides = (ImmutableRoutingGroupOverrideList) IOUtil.readObject(_s);
        }
        if((this._changed & MATCHING_RULE_SET_CHANGED) != 0) {
            this._matchingRuleSet = (BridgingRuleSet) IOUtil.readObject(_s);
        }
        if((this._changed & RFQ_RULE_SET_CHANGED) != 0) {
            this._rfqRuleSet = (BridgingRuleSet) IOUtil.readObject(_s);
        }
        if((this._changed & ALLOCATION_DATA_CHANGED) != 0) {
            this._allocationData = (PackedAllocationData) IOUtil.readObject(_s);
        }
        if((this._changed & FACILITIES_XML_CHANGED) != 0) {
            this._facilitiesXML = (String) IOUtil.readObject(_s);
        }
        if((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            this._allowedViewingNodes = (NodePKSet) IOUtil.readObject(_s);
        }
        if((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            this._firstReportableDay = (Day) IOUtil.readObject(_s);
        }
        if((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            this._lastReportableDay = (Day) IOUtil.readObject(_s);
        }
        if((this._changed & SUPER_PROPERTIES_CHANGED) != 0) {
            this._superProperties = (ImmutableProperties) IOUtil.readObject(_s);
        }
        if((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
            this._businessProperties = (ImmutableProperties) IOUtil.readObject(_s);
        }
    }

    /**
     * Writes the mask, then only the values of set bits in bit order, so an empty delta encodes as
     * nothing but a mask of 0.
     */
    @Override
    public void writeExternal(final ObjectOutput _s)
    throws IOException
    {
        IOUtil.writePackedLong(_s, this._changed);

        if((this._changed & PK_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._pk);
        }

        if((this._changed & SHORT_NAME_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._shortName);
        }

        if((this._changed & LONG_NAME_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._longName);
        }

        if((this._changed & HOUSE_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._house);
        }

        if((this._changed & ACTIVE_USERS_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._activeUsers);
        }

        if((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._activeClientEdges);
        }

        if((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._activeHostedEdges);
        }

        if((this._changed & CREDIT_EXTENDER_CHANGED) != 0) {
            _s.writeBoolean(this._creditExtender);
        }

        if((this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._routingGroupNames);
        }

        if((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            // peers on protocol 3.4.2 or older get an empty list
            if (IOUtil.compareToProtocolVersion(_s, "3.4.2") <= 0) {
                // The bit was already written as set, so the receiver still records an override
                // change. Applying that delta sets the Node's overrides to this empty list, not to
                // the sender's value.
                IOUtil.writeObject(_s, ImmutableRoutingGroupOverrideList.EMPTY);
            } else {
                IOUtil.writeObject(_s, this._routingGroupOverrides);
            }
        }

        if((this._changed & MATCHING_RULE_SET_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._matchingRuleSet);
        }

        if((this._changed & RFQ_RULE_SET_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._rfqRuleSet);
        }

        if((this._changed & ALLOCATION_DATA_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._allocationData);
        }

        if((this._changed & FACILITIES_XML_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._facilitiesXML);
        }

        if((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._allowedViewingNodes);
        }

        if((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._firstReportableDay);
        }

        if((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._lastReportableDay);
        }

        if((this._changed & SUPER_PROPERTIES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._superProperties);
        }

        if((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
            IOUtil.writeObject(_s, this._businessProperties);
        }
    }

    /**
     * Shared packer instance. Each of its calls goes straight to the static _readPackedImpl or
     * _writePackedImpl.
     */
    public static final P   PACKER = new P();

    /**
     * Returns the same PACKER for every delta.
     */
    @Override
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Adapter from the generic Packer interface to the static packing methods below.
     */
    public static class P extends AbstractPacker {
        @Override
        public java.lang.Object readPacked(final PackedDataSource _input)
        throws IOException, ClassNotFoundException {
            return NodeDelta._readPackedImpl(_input);
        }
        @Override
        public void writePacked(final PackedDataSink _output, final java.lang.Object _object)
        throws IOException {
            // The cast throws ClassCastException for a non-null object that is not a NodeDelta. A
            // null passes through and is written as the null marker.
            NodeDelta._writePackedImpl(_output, (NodeDelta) _object);
        }
    }

    /**
     * Reads the layout _writePackedImpl produces: an int that is either the version or the null
     * marker, a long mask, then one value per set bit in bit order, each through its own type's
     * packer.
     */
    static NodeDelta _readPackedImpl(final PackedDataSource _input)
    throws IOException, ClassNotFoundException {
        int _version = _input.readInt();
        // the complement of the version marks a null delta
        if (_version == ~PACKED_FORM_VERSION) {
            return null;
        }

        // Any int other than the version and its complement means the data is not a NodeDelta
        // record in this layout, so reading stops before the mask.
        if (_version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException("expected version "
                + PACKED_FORM_VERSION
                + " got " + _version);

        }
        NodeDelta _result = new NodeDelta();
        // The mask is read as a plain long here, unlike the packed long of readExternal, so the
        // stream and packed binary forms cannot be read in place of each other.
        long _changed = _input.readLong();
        _result._changed = _changed;
        
        if((_changed & PK_CHANGED) != 0) {
            // Each value is decoded by the PACKER of its declared type, so the writer must have
            // used that same packer for this bit.
            _result._pk = (NodePK) NodePK.PACKER.readPacked(_input);
        }
        
        if((_changed & SHORT_NAME_CHANGED) != 0) {
            _result._shortName = (String) StringPacker.INSTANCE.readPacked(_input);
        }
        
        if((_changed & LONG_NAME_CHANGED) != 0) {
            _result._longName = (String) StringPacker.INSTANCE.readPacked(_input);
        }
        
        if((_changed & HOUSE_CHANGED) != 0) {
            _result._house = (HousePK) HousePK.PACKER.readPacked(_input);
        }
        
        if((_changed & ACTIVE_USERS_CHANGED) != 0) {
            _result._activeUsers = (UserPKSet) UserPKSet.PACKER.readPacked(_input);
        }
        
        if((_changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            _result._activeClientEdges = (EdgePKSet) EdgePKSet.PACKER.readPacked(_input);
        }
        
        if((_changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            _result._activeHostedEdges = (EdgePKSet) EdgePKSet.PACKER.readPacked(_input);
        }
        
        if((_changed & CREDIT_EXTENDER_CHANGED) != 0) {
            // Raw boolean, matching writeBoolean in _writePackedImpl; every other value goes
            // through a PACKER or through StringPacker.
            _result._creditExtender = _input.readBoolean();
        }
        
        if((_changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            _result._routingGroupNames = (ImmutableStringList) ImmutableStringList.PACKER.readPacked(_input);
        }
        
        if((_changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            _result._routingGroupOverrides = (ImmutableRoutingGroupOverrideList) ImmutableRoutingGroupOverrideList.PACKER.readPacked(_input);
        }
        
        if((_changed & MATCHING_RULE_SET_CHANGED) != 0) {
            _result._matchingRuleSet = (BridgingRuleSet) BridgingRuleSet.PACKER.readPacked(_input);
        }
        
        if((_changed & RFQ_RULE_SET_CHANGED) != 0) {
            _result._rfqRuleSet = (BridgingRuleSet) BridgingRuleSet.PACKER.readPacked(_input);
        }
        
        if((_changed & ALLOCATION_DATA_CHANGED) != 0) {
            _result._allocationData = (PackedAllocationData) PackedAllocationData.PACKER.readPacked(_input);
        }
        
        if((_changed & FACILITIES_XML_CHANGED) != 0) {
            _result._facilitiesXML = (String) StringPacker.INSTANCE.readPacked(_input);
        }
        
        if((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            _result._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked(_input);
        }
        
        if((_changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            _result._firstReportableDay = (Day) Day.PACKER.readPacked(_input);
        }
        
        if((_changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            _result._lastReportableDay = (Day) Day.PACKER.readPacked(_input);
        }
        
        if((_changed & SUPER_PROPERTIES_CHANGED) != 0) {
            _result._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(_input);
        }
        
        if((_changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
            _result._businessProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(_input);
        }
        
        return _result;
    }

    /**
     * A null delta is written as the complemented version alone. Otherwise the version, the mask
     * and the set values follow in the order _readPackedImpl reads them.
     */
    static void _writePackedImpl(final PackedDataSink _output, final NodeDelta _o)
    throws IOException {
        if (_o == null) {
            _output.writeInt(~PACKED_FORM_VERSION);
        } else {
            _output.writeInt(PACKED_FORM_VERSION);
            long _changed = _o._changed;
            _output.writeLong(_changed);
            
            // A value is written for every set bit, including null values; how a null is
            // represented is up to each type's packer.
            if((_changed & PK_CHANGED) != 0) {
                NodePK.PACKER.writePacked(_output, _o._pk);
            }
            
            if((_changed & SHORT_NAME_CHANGED) != 0) {
                StringPacker.INSTANCE.writePacked(_output, _o._shortName);
            }
            
            if((_changed & LONG_NAME_CHANGED) != 0) {
                StringPacker.INSTANCE.writePacked(_output, _o._longName);
            }
            
            if((_changed & HOUSE_CHANGED) != 0) {
                HousePK.PACKER.writePacked(_output, _o._house);
            }
            
            if((_changed & ACTIVE_USERS_CHANGED) != 0) {
                UserPKSet.PACKER.writePacked(_output, _o._activeUsers);
            }
            
            if((_changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
                EdgePKSet.PACKER.writePacked(_output, _o._activeClientEdges);
            }
            
            if((_changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
                EdgePKSet.PACKER.writePacked(_output, _o._activeHostedEdges);
            }
            
            if((_changed & CREDIT_EXTENDER_CHANGED) != 0) {
                _output.writeBoolean(_o._creditExtender);
            }
            
            if((_changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
                ImmutableStringList.PACKER.writePacked(_output, _o._routingGroupNames);
            }
            
            if((_changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
                // Unlike writeExternal, the packed form always writes the real override list, with
                // no peer protocol check.
                ImmutableRoutingGroupOverrideList.PACKER.writePacked(_output, _o._routingGroupOverrides);
            }
            
            if((_changed & MATCHING_RULE_SET_CHANGED) != 0) {
                BridgingRuleSet.PACKER.writePacked(_output, _o._matchingRuleSet);
            }
            
            if((_changed & RFQ_RULE_SET_CHANGED) != 0) {
                BridgingRuleSet.PACKER.writePacked(_output, _o._rfqRuleSet);
            }
            
            if((_changed & ALLOCATION_DATA_CHANGED) != 0) {
                PackedAllocationData.PACKER.writePacked(_output, _o._allocationData);
            }
            
            if((_changed & FACILITIES_XML_CHANGED) != 0) {
                StringPacker.INSTANCE.writePacked(_output, _o._facilitiesXML);
            }
            
            if((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                NodePKSet.PACKER.writePacked(_output, _o._allowedViewingNodes);
            }
            
            if((_changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
                Day.PACKER.writePacked(_output, _o._firstReportableDay);
            }
            
            if((_changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
                Day.PACKER.writePacked(_output, _o._lastReportableDay);
            }
            
            if((_changed & SUPER_PROPERTIES_CHANGED) != 0) {
                ImmutableProperties.PACKER.writePacked(_output, _o._superProperties);
            }
            
            if((_changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
                ImmutableProperties.PACKER.writePacked(_output, _o._businessProperties);
            }
            
        }
    }

    /**
     * Two deltas are equal when their masks match exactly and every carried value is equal, with
     * two nulls counting as equal. Fields of unset bits are never compared. This matches hashCode,
     * which mixes in only the mask and the carried values.
     */
    @Override
    public boolean equals(Object _other) {
        boolean _result = true;
        // A null argument and any other type fail this instanceof test, so equals(null) is false.
        if(!(_other instanceof NodeDelta)) {
            _result = false;
        } else {
            NodeDelta _that = (NodeDelta) _other;
            // Different masks end the comparison at once. A delta carrying a value still differs
            // from one that does not carry that property, even when the value matches the Node's
            // current state.
            if(getChanged() != _that.getChanged()) {
                _result = false;
            } else {

                NodeDelta _this = this;

                NodePK _thisPK;
                NodePK _thatPK;
                String _thisShortName;
                String _thatShortName;
                String _thisLongName;
                String _thatLongName;
                HousePK _thisHouse;
                HousePK _thatHouse;
                UserPKSet _thisActiveUsers;
                UserPKSet _thatActiveUsers;
                EdgePKSet _thisActiveClientEdges;
                EdgePKSet _thatActiveClientEdges;
                EdgePKSet _thisActiveHostedEdges;
                EdgePKSet _thatActiveHostedEdges;
                ImmutableStringList _thisRoutingGroupNames;
                ImmutableStringList _thatRoutingGroupNames;
                ImmutableRoutingGroupOverrideList _thisRoutingGroupOverrides;
                ImmutableRoutingGroupOverrideList _thatRoutingGroupOverrides;
                BridgingRuleSet _thisMatchingRuleSet;
                BridgingRuleSet _thatMatchingRuleSet;
                BridgingRuleSet _thisRfqRuleSet;
                BridgingRuleSet _thatRfqRuleSet;
                PackedAllocationData _thisAllocationData;
                PackedAllocationData _thatAllocationData;
                String _thisFacilitiesXML;
                String _thatFacilitiesXML;
                NodePKSet _thisAllowedViewingNodes;
                NodePKSet _thatAllowedViewingNodes;
                Day _thisFirstReportableDay;
                Day _thatFirstReportableDay;
                Day _thisLastReportableDay;
                Day _thatLastReportableDay;
                ImmutableProperties _thisSuperProperties;
                ImmutableProperties _thatSuperProperties;
                ImmutableProperties _thisBusinessProperties;
                ImmutableProperties _thatBusinessProperties;

                // Each if assigns one property's result and guards the next one, so the chain
                // stops at the first unequal property and _result keeps that false. If every test
                // passes, the final assignment decides. The tests use this delta's mask, which
                // equals the other's at this point, and each term is true outright when its bit is
                // clear.
                if((_result = ((_changed & PK_CHANGED) == 0
                    || (_thisPK = _this.getNewPK())
                    == (_thatPK = _that.getNewPK())
                    || _thisPK != null && _thatPK != null
                    && _thisPK.equals(_thatPK))))

                if((_result = ((_changed & SHORT_NAME_CHANGED) == 0
                    || (_thisShortName = _this.getNewShortName())
                    == (_thatShortName = _that.getNewShortName())
                    || _thisShortName != null && _thatShortName != null
                    && _thisShortName.equals(_thatShortName))))

                if((_result = ((_changed & LONG_NAME_CHANGED) == 0
                    || (_thisLongName = _this.getNewLongName())
                    == (_thatLongName = _that.getNewLongName())
                    || _thisLongName != null && _thatLongName != null
                    && _thisLongName.equals(_thatLongName))))

                if((_result = ((_changed & HOUSE_CHANGED) == 0
                    || (_thisHouse = _this.getNewHouse())
                    == (_thatHouse = _that.getNewHouse())
                    || _thisHouse != null && _thatHouse != null
                    && _thisHouse.equals(_thatHouse))))

                if((_result = ((_changed & ACTIVE_USERS_CHANGED) == 0
                    || (_thisActiveUsers = _this.getNewActiveUsers())
                    == (_thatActiveUsers = _that.getNewActiveUsers())
                    || _thisActiveUsers != null && _thatActiveUsers != null
                    && _thisActiveUsers.equals(_thatActiveUsers))))

                if((_result = ((_changed & ACTIVE_CLIENT_EDGES_CHANGED) == 0
                    || (_thisActiveClientEdges = _this.getNewActiveClientEdges())
                    == (_thatActiveClientEdges = _that.getNewActiveClientEdges())
                    || _thisActiveClientEdges != null && _thatActiveClientEdges != null
                    && _thisActiveClientEdges.equals(_thatActiveClientEdges))))

                if((_result = ((_changed & ACTIVE_HOSTED_EDGES_CHANGED) == 0
                    || (_thisActiveHostedEdges = _this.getNewActiveHostedEdges())
                    == (_thatActiveHostedEdges = _that.getNewActiveHostedEdges())
                    || _thisActiveHostedEdges != null && _thatActiveHostedEdges != null
                    && _thisActiveHostedEdges.equals(_thatActiveHostedEdges))))

                if((_result = ((_changed & CREDIT_EXTENDER_CHANGED) == 0
                    || _this.getNewCreditExtender() == _that.getNewCreditExtender())))

                if((_result = ((_changed & ROUTING_GROUP_NAMES_CHANGED) == 0
                    || (_thisRoutingGroupNames = _this.getNewRoutingGroupNames())
                    == (_thatRoutingGroupNames = _that.getNewRoutingGroupNames())
                    || _thisRoutingGroupNames != null && _thatRoutingGroupNames != null
                    && _thisRoutingGroupNames.equals(_thatRoutingGroupNames))))

                if((_result = ((_changed & ROUTING_GROUP_OVERRIDES_CHANGED) == 0
                    || (_thisRoutingGroupOverrides = _this.getNewRoutingGroupOverrides())
                    == (_thatRoutingGroupOverrides = _that.getNewRoutingGroupOverrides())
                    || _thisRoutingGroupOverrides != null && _thatRoutingGroupOverrides != null
                    && _thisRoutingGroupOverrides.equals(_thatRoutingGroupOverrides))))

                if((_result = ((_changed & MATCHING_RULE_SET_CHANGED) == 0
                    || (_thisMatchingRuleSet = _this.getNewMatchingRuleSet())
                    == (_thatMatchingRuleSet = _that.getNewMatchingRuleSet())
                    || _thisMatchingRuleSet != null && _thatMatchingRuleSet != null
                    && _thisMatchingRuleSet.equals(_thatMatchingRuleSet))))

                if((_result = ((_changed & RFQ_RULE_SET_CHANGED) == 0
                    || (_thisRfqRuleSet = _this.getNewRfqRuleSet())
                    == (_thatRfqRuleSet = _that.getNewRfqRuleSet())
                    || _thisRfqRuleSet != null && _thatRfqRuleSet != null
                    && _thisRfqRuleSet.equals(_thatRfqRuleSet))))

                if((_result = ((_changed & ALLOCATION_DATA_CHANGED) == 0
                    || (_thisAllocationData = _this.getNewAllocationData())
                    == (_thatAllocationData = _that.getNewAllocationData())
                    || _thisAllocationData != null && _thatAllocationData != null
                    && _thisAllocationData.equals(_thatAllocationData))))

                if((_result = ((_changed & FACILITIES_XML_CHANGED) == 0
                    || (_thisFacilitiesXML = _this.getNewFacilitiesXML())
                    == (_thatFacilitiesXML = _that.getNewFacilitiesXML())
                    || _thisFacilitiesXML != null && _thatFacilitiesXML != null
                    && _thisFacilitiesXML.equals(_thatFacilitiesXML))))

                if((_result = ((_changed & ALLOWED_VIEWING_NODES_CHANGED) == 0
                    || (_thisAllowedViewingNodes = _this.getNewAllowedViewingNodes())
                    == (_thatAllowedViewingNodes = _that.getNewAllowedViewingNodes())
                    || _thisAllowedViewingNodes != null && _thatAllowedViewingNodes != null
                    && _thisAllowedViewingNodes.equals(_thatAllowedViewingNodes))))

                if((_result = ((_changed & FIRST_REPORTABLE_DAY_CHANGED) == 0
                    || (_thisFirstReportableDay = _this.getNewFirstReportableDay())
                    == (_thatFirstReportableDay = _that.getNewFirstReportableDay())
                    || _thisFirstReportableDay != null && _thatFirstReportableDay != null
                    && _thisFirstReportableDay.equals(_thatFirstReportableDay))))

                if((_result = ((_changed & LAST_REPORTABLE_DAY_CHANGED) == 0
                    || (_thisLastReportableDay = _this.getNewLastReportableDay())
                    == (_thatLastReportableDay = _that.getNewLastReportableDay())
                    || _thisLastReportableDay != null && _thatLastReportableDay != null
                    && _thisLastReportableDay.equals(_thatLastReportableDay))))

                if((_result = ((_changed & SUPER_PROPERTIES_CHANGED) == 0
                    || (_thisSuperProperties = _this.getNewSuperProperties())
                    == (_thatSuperProperties = _that.getNewSuperProperties())
                    || _thisSuperProperties != null && _thatSuperProperties != null
                    && _thisSuperProperties.equals(_thatSuperProperties))))

                _result = ((_changed & BUSINESS_PROPERTIES_CHANGED) == 0
                    || (_thisBusinessProperties = _this.getNewBusinessProperties())
                    == (_thatBusinessProperties = _that.getNewBusinessProperties())
                    || _thisBusinessProperties != null && _thatBusinessProperties != null
                    && _thisBusinessProperties.equals(_thatBusinessProperties));

            }

        }
        return _result;
    }


    /**
     * Computes the hash lazily from the mask and the carried values, then caches it in _hash, so
     * later calls return the cached value without recomputing.
     */
    @Override
    public int hashCode() {
        int _h = _hash;
        if(_h == 0) {
            long _l;
            // Folds the 64-bit mask into an int: the high half times 0x1d (29), XOR the low half,
            // with the multiplication applied first. With only the 19 defined bits the high half
            // is 0, so _h starts as the mask itself, for example 2 for a delta carrying only a
            // short name.
            _h = (int)(this._changed) ^ (int)(this._changed >>> 32)*0x1d;
            if((this._changed & PK_CHANGED) != 0) {
                // Every carried property is mixed in the same way: multiply the running hash by
                // 0x89 (137) in long arithmetic, fold the high and low 32 bits together with XOR,
                // then XOR in the value's hash, using 0 for null. Example: _h = 2 with short name
                // "abc" gives _l = 274, and 274 ^ 96354 = 96624.
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewPK() == null) ? 0
                    : this.getNewPK().hashCode()));
            }
            if((this._changed & SHORT_NAME_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewShortName() == null) ? 0
                    : this.getNewShortName().hashCode()));
            }
            if((this._changed & LONG_NAME_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewLongName() == null) ? 0
                    : this.getNewLongName().hashCode()));
            }
            if((this._changed & HOUSE_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewHouse() == null) ? 0
                    : this.getNewHouse().hashCode()));
            }
            if((this._changed & ACTIVE_USERS_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewActiveUsers() == null) ? 0
                    : this.getNewActiveUsers().hashCode()));
            }
            if((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewActiveClientEdges() == null) ? 0
                    : this.getNewActiveClientEdges().hashCode()));
            }
            if((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewActiveHostedEdges() == null) ? 0
                    : this.getNewActiveHostedEdges().hashCode()));
            }
            // The boolean contributes 1 for true and 0 for false, where the reference properties
            // contribute their hashCode().
            if((this._changed & CREDIT_EXTENDER_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewCreditExtender()) ? 1 : 0));
            }
            if((this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewRoutingGroupNames() == null) ? 0
                    : this.getNewRoutingGroupNames().hashCode()));
            }
            if((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewRoutingGroupOverrides() == null) ? 0
                    : this.getNewRoutingGroupOverrides().hashCode()));
            }
            if((this._changed & MATCHING_RULE_SET_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewMatchingRuleSet() == null) ? 0
                    : this.getNewMatchingRuleSet().hashCode()));
            }
            if((this._changed & RFQ_RULE_SET_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewRfqRuleSet() == null) ? 0
                    : this.getNewRfqRuleSet().hashCode()));
            }
            if((this._changed & ALLOCATION_DATA_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewAllocationData() == null) ? 0
                    : this.getNewAllocationData().hashCode()));
            }
            if((this._changed & FACILITIES_XML_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewFacilitiesXML() == null) ? 0
                    : this.getNewFacilitiesXML().hashCode()));
            }
            if((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewAllowedViewingNodes() == null) ? 0
                    : this.getNewAllowedViewingNodes().hashCode()));
            }
            if((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewFirstReportableDay() == null) ? 0
                    : this.getNewFirstReportableDay().hashCode()));
            }
            if((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewLastReportableDay() == null) ? 0
                    : this.getNewLastReportableDay().hashCode()));
            }
            if((this._changed & SUPER_PROPERTIES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewSuperProperties() == null) ? 0
                    : this.getNewSuperProperties().hashCode()));
            }
            if((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
                _l = _h*0x89L;
                _h = ((int)_l ^ (int)(_l >>> 32)
                    ^ ((this.getNewBusinessProperties() == null) ? 0
                    : this.getNewBusinessProperties().hashCode()));
            }
            // zero means "not computed yet", so never cache it
            if(_h == 0){_h = 160;}
            // The 0 case is replaced before the value is stored, so a cached 0 cannot occur. An
            // empty delta such as NO_CHANGE hashes to 160.
            _hash = _h;
        }
        return _h;
    }

    @Override
    public String toString() {
        // The text comes from XMLUtil.getXMLFragment applied to this delta, not from
        // appendFieldValues.
        return XMLUtil.getXMLFragment(this);
    }

    @Override
    public String defaultElementName() {
        return null;
    }

    /**
     * Adds one child per carried property, in bit order, encoded as the Node bean property of the
     * same name. Unset properties produce no child, and decodeFromElement relies on exactly that
     * to rebuild the mask.
     */
    @Override
    public void encodeToElement(final DOMEncoder _encoder, final Element _element) {
        if((this._changed & PK_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "PK", this._pk));
        }

        if((this._changed & SHORT_NAME_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "shortName", this._shortName));
        }

        if((this._changed & LONG_NAME_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "longName", this._longName));
        }

        if((this._changed & HOUSE_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "house", this._house));
        }

        if((this._changed & ACTIVE_USERS_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "activeUsers", this._activeUsers));
        }

        if((this._changed & ACTIVE_CLIENT_EDGES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "activeClientEdges", this._activeClientEdges));
        }

        if((this._changed & ACTIVE_HOSTED_EDGES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "activeHostedEdges", this._activeHostedEdges));
        }

        if((this._changed & CREDIT_EXTENDER_CHANGED) != 0) {
            // Only the bit decides whether a child is written, so a change to false is encoded as
            // well.
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "creditExtender", this._creditExtender));
        }

        if((this._changed & ROUTING_GROUP_NAMES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "routingGroupNames", this._routingGroupNames));
        }

        if((this._changed & ROUTING_GROUP_OVERRIDES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "routingGroupOverrides", this._routingGroupOverrides));
        }

        if((this._changed & MATCHING_RULE_SET_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "matchingRuleSet", this._matchingRuleSet));
        }

        if((this._changed & RFQ_RULE_SET_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "rfqRuleSet", this._rfqRuleSet));
        }

        if((this._changed & ALLOCATION_DATA_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "allocationData", this._allocationData));
        }

        if((this._changed & FACILITIES_XML_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "facilitiesXML", this._facilitiesXML));
        }

        if((this._changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "allowedViewingNodes", this._allowedViewingNodes));
        }

        if((this._changed & FIRST_REPORTABLE_DAY_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "firstReportableDay", this._firstReportableDay));
        }

        if((this._changed & LAST_REPORTABLE_DAY_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "lastReportableDay", this._lastReportableDay));
        }

        if((this._changed & SUPER_PROPERTIES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "superProperties", this._superProperties));
        }

        if((this._changed & BUSINESS_PROPERTIES_CHANGED) != 0) {
            _element.appendChild(_encoder.encodeBeanProperty(com.tallero.node.Node.class, "businessProperties", this._businessProperties));
        }

    }

    /**
     * Rebuilds a delta from child elements. For each property whose name is present, the child is
     * decoded to the declared type, stored, and its bit set, so the mask follows from which
     * children exist. Matched children are removed from _elements, and names not listed here are
     * left there for the caller.
     */
    public static Object decodeFromElement(
        final DOMDecoder _decoder,
        final DOMDecoder.ElementList _elements
    ) {
        NodeDelta _delta = new NodeDelta();
        // peek only tests for the child; remove takes it out of _elements and hands it to the
        // decoder.
        if (_elements.peek("PK") != null) {
            _delta._pk = (NodePK) _decoder.decode(_elements.remove("PK"), NodePK.class);
            _delta._changed |= PK_CHANGED;
        }
        if (_elements.peek("shortName") != null) {
            _delta._shortName = (String) _decoder.decode(_elements.remove("shortName"), String.class);
            _delta._changed |= SHORT_NAME_CHANGED;
        }
        if (_elements.peek("longName") != null) {
            _delta._longName = (String) _decoder.decode(_elements.remove("longName"), String.class);
            _delta._changed |= LONG_NAME_CHANGED;
        }
        if (_elements.peek("house") != null) {
            _delta._house = (HousePK) _decoder.decode(_elements.remove("house"), HousePK.class);
            _delta._changed |= HOUSE_CHANGED;
        }
        if (_elements.peek("activeUsers") != null) {
            _delta._activeUsers = (UserPKSet) _decoder.decode(_elements.remove("activeUsers"), UserPKSet.class);
            _delta._changed |= ACTIVE_USERS_CHANGED;
        }
        if (_elements.peek("activeClientEdges") != null) {
            _delta._activeClientEdges = (EdgePKSet) _decoder.decode(_elements.remove("activeClientEdges"), EdgePKSet.class);
            _delta._changed |= ACTIVE_CLIENT_EDGES_CHANGED;
        }
        if (_elements.peek("activeHostedEdges") != null) {
            _delta._activeHostedEdges = (EdgePKSet) _decoder.decode(_elements.remove("activeHostedEdges"), EdgePKSet.class);
            _delta._changed |= ACTIVE_HOSTED_EDGES_CHANGED;
        }
        if (_elements.peek("creditExtender") != null) {
            // Decoded with boolean.class, cast to Boolean and then unboxed into the primitive
            // field.
            _delta._creditExtender = (Boolean) _decoder.decode(_elements.remove("creditExtender"), boolean.class);
            _delta._changed |= CREDIT_EXTENDER_CHANGED;
        }
        if (_elements.peek("routingGroupNames") != null) {
            _delta._routingGroupNames = (ImmutableStringList) _decoder.decode(_elements.remove("routingGroupNames"), ImmutableStringList.class);
            _delta._changed |= ROUTING_GROUP_NAMES_CHANGED;
        }
        if (_elements.peek("routingGroupOverrides") != null) {
            _delta._routingGroupOverrides = (ImmutableRoutingGroupOverrideList) _decoder.decode(_elements.remove("routingGroupOverrides"), ImmutableRoutingGroupOverrideList.class);
            _delta._changed |= ROUTING_GROUP_OVERRIDES_CHANGED;
        }
        if (_elements.peek("matchingRuleSet") != null) {
            _delta._matchingRuleSet = (BridgingRuleSet) _decoder.decode(_elements.remove("matchingRuleSet"), BridgingRuleSet.class);
            _delta._changed |= MATCHING_RULE_SET_CHANGED;
        }
        if (_elements.peek("rfqRuleSet") != null) {
            _delta._rfqRuleSet = (BridgingRuleSet) _decoder.decode(_elements.remove("rfqRuleSet"), BridgingRuleSet.class);
            _delta._changed |= RFQ_RULE_SET_CHANGED;
        }
        if (_elements.peek("allocationData") != null) {
            _delta._allocationData = (PackedAllocationData) _decoder.decode(_elements.remove("allocationData"), PackedAllocationData.class);
            _delta._changed |= ALLOCATION_DATA_CHANGED;
        }
        if (_elements.peek("facilitiesXML") != null) {
            _delta._facilitiesXML = (String) _decoder.decode(_elements.remove("facilitiesXML"), String.class);
            _delta._changed |= FACILITIES_XML_CHANGED;
        }
        if (_elements.peek("allowedViewingNodes") != null) {
            _delta._allowedViewingNodes = (NodePKSet) _decoder.decode(_elements.remove("allowedViewingNodes"), NodePKSet.class);
            _delta._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        }
        if (_elements.peek("firstReportableDay") != null) {
            _delta._firstReportableDay = (Day) _decoder.decode(_elements.remove("firstReportableDay"), Day.class);
            _delta._changed |= FIRST_REPORTABLE_DAY_CHANGED;
        }
        if (_elements.peek("lastReportableDay") != null) {
            _delta._lastReportableDay = (Day) _decoder.decode(_elements.remove("lastReportableDay"), Day.class);
            _delta._changed |= LAST_REPORTABLE_DAY_CHANGED;
        }
        if (_elements.peek("superProperties") != null) {
            _delta._superProperties = (ImmutableProperties) _decoder.decode(_elements.remove("superProperties"), ImmutableProperties.class);
            _delta._changed |= SUPER_PROPERTIES_CHANGED;
        }
        if (_elements.peek("businessProperties") != null) {
            _delta._businessProperties = (ImmutableProperties) _decoder.decode(_elements.remove("businessProperties"), ImmutableProperties.class);
            _delta._changed |= BUSINESS_PROPERTIES_CHANGED;
        }
        // The mask holds exactly the bits of the children found, so an element list with none of
        // these names yields an empty delta.
        return _delta;
    }
}
