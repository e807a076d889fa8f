/*
 * Declares the contract for an organization record held as a business object, with bounds for
 * names and routing groups and a getter and setter pair for each attribute. Routing groups 0 and 1
 * are reserved for self routing, 2 through 11 are the numbered groups, and -1 places the node in
 * none. BridgingRuleSet.isMarkupApplied accepts only groups from SELF_ROUTING_GROUP to
 * MAX_ROUTING_GROUP, so -1 is rejected there.
 */
package com.tallero.node;

import com.tallero.alloc.PackedAllocationData;
import com.tallero.edge.EdgePKSet;
import com.tallero.facility.Facility;
import com.tallero.house.House;
import com.tallero.house.HousePK;
import com.tallero.user.UserPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.util.Day;

import java.text.Format;
import java.util.Map;

/**
 * Node represents an Organization that participates in our community.
 */
public interface Node extends BusinessObject
{
    /**
     * Upper bounds for the short and long name strings.
     */
    public static final int MAX_SHORT_NAME_LENGTH = 20;
    public static final int MAX_LONG_NAME_LENGTH = 200;

    /** Self Routing Group is 0. */
    public static final int SELF_ROUTING_GROUP = 0;

    /** Self Manual Routing Group is 1. */
    public static final int SELF_MANUAL_ROUTING_GROUP = 1;

    /** Minimum Routing Group number is 2. */
    public static final int MIN_ROUTING_GROUP = 2;

    /** Maximum Routing Group number is 11. */
    public static final int MAX_ROUTING_GROUP = 11;

    /**
     * Indicates that this {@link Node} should be placed in
     * no {@link #getRoutingGroupNames routing group}.
     */
    public static final int NIL_ROUTING_GROUP = -1;

    /**
     * Narrows the return type to Node, so callers need no cast.
     */
    public Node clone ();

    public NodePK getPK ();

    public void setPK (NodePK nodePK);

    public String getShortName ();

    public void setShortName (String shortName);

    public String getLongName ();

    public void setLongName (String longName);

    public HousePK getHouse ();

    public void setHouse (HousePK housePK);

    public UserPKSet getActiveUsers ();

    public void setActiveUsers (UserPKSet users);

    public EdgePKSet getActiveClientEdges ();

    public void setActiveClientEdges (EdgePKSet edgePKSet);

    public EdgePKSet getActiveHostedEdges ();

    public void setActiveHostedEdges (EdgePKSet edgePKSet);

    public boolean isCreditExtender ();

    public void setCreditExtender (boolean b);

    public ImmutableStringList getRoutingGroupNames ();

    public void setRoutingGroupNames (ImmutableStringList strings);

    /**
     * The returned list's lookup returns an override that names a target user as soon as one
     * applies, else the first applicable one, else null.
     */
    public ImmutableRoutingGroupOverrideList getRoutingGroupOverrides ();

    public void setRoutingGroupOverrides (ImmutableRoutingGroupOverrideList overrides);

    /**
     * Matching and RFQ flows each carry their own BridgingRuleSet; BridgingRuleSet.EMPTY stands
     * for a set with no rules rather than null.
     */
    public BridgingRuleSet getMatchingRuleSet ();

    public void setMatchingRuleSet (BridgingRuleSet matchingRuleSet);

    public BridgingRuleSet getRfqRuleSet ();

    public void setRfqRuleSet (BridgingRuleSet rfqMatchingRuleSet);

    public PackedAllocationData getAllocationData ();

    public void setAllocationData (PackedAllocationData data);

    /**
     * Facilities are exposed both as an XML string here and as a map keyed by name through
     * getFacilities.
     */
    public String getFacilitiesXML();

    public void setFacilitiesXML(String facilities);

    public NodePKSet getAllowedViewingNodes();

    public void setAllowedViewingNodes(NodePKSet membersWithSignedViewAgreement);

    /**
     * Reportable days form a range bounded by a first and a last Day.
     */
    public Day getFirstReportableDay ();
    public void setFirstReportableDay (Day firstReportableDay);

    public Day getLastReportableDay ();
    public void setLastReportableDay (Day lastReportableDay);

    public ImmutableProperties getSuperProperties ();
    public void setSuperProperties (ImmutableProperties superProperties);

    public ImmutableProperties getBusinessProperties ();
    public void setBusinessProperties (ImmutableProperties businessProperties);

    public Map <String, Facility> getFacilities();

    /**
     * Gets the summary of the node.
     */
    public String getSummary(House house);
    
    /**
     * Renders the node with the given Format, using the House for related details.
     */
    public String format (Format fmt, House house);
}
