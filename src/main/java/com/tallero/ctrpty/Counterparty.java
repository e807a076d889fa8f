package com.tallero.ctrpty;

import com.tallero.alloc.ImmutableAccountList;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePK;
import com.tallero.limit.Limit;
import com.tallero.limit.RoomLimitGenerator;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.node.RoutingRole;
import com.tallero.sublic.SublicensePK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableIntList;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.util.Day;

import java.text.Format;

/**
 * A CounterParty represents a business relationship, i.e. the ability to trade, between two nodes. Nodes are
 * business rollup points for different departments of the same or another firm.
 */
public interface Counterparty
	extends BusinessObject
{
	/**
	 * Narrows the return type to Counterparty, so callers get a copy without casting.
	 */
	public Counterparty clone();

	/**
	 * Maximum length of a short name.
	 */
	static int MAX_SHORT_NAME_LENGTH = 20;

	/**
	 * Maximum length of a long name.
	 */
	static int MAX_LONG_NAME_LENGTH = 200;

	/**
	 * Maximum length of a generic textual field.
	 */
	static int MAX_CUSTOM_DATA_LENGTH = 100;

	/**
	 * Maximum length of a limit program.
	 */
	static int MAX_LIMIT_PROGRAM_LENGTH = 4000;

	/**
	 * Relationship types
	 */
	static char RELATIONSHIP_TYPE_CLIENT = ' ';

	/**
	 * Relationship types are single characters; client is a space, so a blank type reads as
	 * client, and any new type needs its own character.
	 */
	static char RELATIONSHIP_TYPE_INTERBANK = 'B';

	/**
	 * One of the three values getRelationshipType may return; isClient is the boolean view of the
	 * client type.
	 */
	static char RELATIONSHIP_TYPE_INTERBRANCH = 'H';

	/**
	 * The counter-party's id.
	 */
	public CounterpartyPK getPK();

	/**
	 * The key is the identity used by CounterpartyQuery.PK and by the lock order in
	 * CounterpartyPK.
	 */
	public void setPK( CounterpartyPK pk );

	/**
	 * The edge that is the foundation of this counterparty.
	 */
	public EdgePK getEdge();

	/**
	 * Set the edge that is the foundation of this counterparty.
	 */
	public void setEdge( EdgePK edge );

	/**
	 * Whether or not the edge is suspended.
	 */
	public boolean isEdgeSuspended();

	/**
	 * Set whether or not the edge is suspended.
	 */
	public void setEdgeSuspended( boolean b );

	/**
	 * Whether or not the edge is closed.
	 */
	public boolean isEdgeClosed();

	/**
	 * Set whether or not the edge is closed.
	 */
	public void setEdgeClosed( boolean b );

	/**
	 * The sublicense id for this counterparty.
	 */
	public SublicensePK getSublicense();

	/**
	 * Set the sublicense id for this counterparty.
	 */
	public void setSublicense( SublicensePK sublicense );

	/**
	 * The type of relationship this creates. Must be one of the static RELATIONSHIP_TYPE_* constants above.
	 */
	public char getRelationshipType();

	/**
	 * Set the type of relationship this creates. Must be one of the static RELATIONSHIP_TYPE_* constants above.
	 */
	public void setRelationshipType( char c );

	/**
	 * The id of the node that owns this counterparty.
	 */
	public NodePK getOwningNode();

	/**
	 * Set the id of the node that owns this counterparty.
	 */
	public void setOwningNode( NodePK n );

	/**
	 * The id of the node we are trading with.
	 */
	public NodePK getCounterpartyNode();

	/**
	 * Set the id of the node we are trading with.
	 */
	public void setCounterpartyNode( NodePK node );

	/**
	 * The short name.
	 */
	public String getShortName();

	/**
	 * Set the short name.
	 */
	public void setShortName( String s );

	/**
	 * The longer name.
	 */
	public String getLongName();

	/**
	 * Set the longer name.
	 */
	public void setLongName( String s );

	/**
	 * The artifical/generic data shoved into the edge.
	 */
	public String getCustomData();

	/**
	 * Set the artificial/generic data shoved into the edge.
	 */
	public void setCustomData( String s );

	/**
	 * Does a business relationship require a limit?
	 */
	public boolean isBoundedLimitRequired();

	/**
	 * Sets whether a business relationship require a limit?
	 */
	public void setBoundedLimitRequired( boolean b );

	/**
	 * Is this a client relationship, rather than an interbank or interbranch relationship?
	 */
	public boolean isClient();

	/**
	 * Sets whether this is a client relationship, rather than an interbank or interbranch relationship?
	 */
	public void setClient( boolean b );

	/**
	 * The routing groups.
	 * 
	 * @slotkey routingGroup
	 */
	public ImmutableIntList getRoutingGroups();

	/**
	 * The routing groups.
	 * 
	 * @see getRoutingGroups
	 */
	public void setRoutingGroups( ImmutableIntList g );

	/**
	 * The accounts.
	 * 
	 * @unique accountName
	 */
	public ImmutableAccountList getAccounts();

	/**
	 * The accounts.
	 * 
	 * @see getAccounts
	 */
	public void setAccounts( ImmutableAccountList g );

	/**
	 * The limit program for this relationship.
	 */
	public String getLimitProgram();

	/**
	 * Set the limit program for this relationship.
	 */
	public void setLimitProgram( String s );

	/**
	 * Limits for this relationship, by room.
	 */
	public ImmutableLongTreeMap<ImmutableList<Limit>> getLimitsByRoom();

	/**
	 * Limits for this relationship, by room.
	 * 
	 * @REMOVE_FIELD_ACCESSOR
	 */
	public void setLimitsByRoom( ImmutableLongTreeMap<ImmutableList<Limit>> m );

	/**
	 * The set of nodes that can view this relationship.
	 */
	public NodePKSet getAllowedViewingNodes();

	/**
	 * Set the nodes that can view this relationship.
	 */
	public void setAllowedViewingNodes( NodePKSet a );

	/**
	 * The first day of the period for which reports are requested.
	 */
	public Day getFirstReportableDay();

	/**
	 * Set the first day of the period for which reports are requested.
	 */
	public void setFirstReportableDay( Day d );

	/**
	 * The last day of the period for which reports are requested.
	 */
	public Day getLastReportableDay();

	/**
	 * Set the last day of the period for which reports are requested.
	 */
	public void setLastReportableDay( Day d );

	/**
	 * The supervisor's properties.
	 * 
	 * @REMOVE_FIELD_ACCESSOR
	 */
	public ImmutableProperties getSuperProperties();

	/**
	 * Replaces the whole supervisor property set; this interface has no per-key setter.
	 */
	public void setSuperProperties( ImmutableProperties p );

	/**
	 * The business properties.
	 * 
	 * @REMOVE_FIELD_ACCESSOR
	 */
	public ImmutableProperties getBusinessProperties();

	/**
	 * Replaces the whole business property set; this interface has no per-key setter.
	 */
	public void setBusinessProperties( ImmutableProperties p );

	/**
	 * @dontcode
	 */
	public int getRoutingGroup( RoutingRole r );

	/**
	 * Sets the group for one routing role; setRoutingGroups replaces the whole list.
	 */
	public void setRoutingGroup( RoutingRole role, int id );

	/**
	 *@dontcode
	 */
	public RoomLimitGenerator getRoomLimitGenerator();

	/**
	 *@dontcode
	 */
	public String getSummary( Edge edge, Node owningNode, Node counterpartyNode );

	/**
	 * Formats this counterparty with the given format.
	 */
	abstract public String format( Format format, Edge edge, Node owningNode, Node counterpartyNode );
}
