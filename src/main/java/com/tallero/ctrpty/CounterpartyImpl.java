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
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableIntList;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableLongTreeMapPacker;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Day;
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

public class CounterpartyImpl extends AbstractBusinessObject implements Counterparty, Externalizable, Packable, DOMCustomRecreatable {

    private static final long serialVersionUID =  SerialVersionHelper.getUID (CounterpartyImpl.class)  ^ ((long) 0 ) ;
    /**
     * Any change to the packed field order or types must come with a new value here. A packed null
     * is written as -(version + 1), which is -899202202 for this value.
     */
    static final int PACKED_FORM_VERSION = 899202201;

    private CounterpartyPK _pk;

    private EdgePK _edge;

    private boolean _edgeSuspended;

    private boolean _edgeClosed;

    private SublicensePK _sublicense;

    private char _relationshipType;

    private NodePK _owningNode;

    private NodePK _counterpartyNode;

    private String _shortName;

    private String _longName;

    private String _customData;

    private boolean _boundedLimitRequired;

    private boolean _client;

    private ImmutableIntList _routingGroups;

    private ImmutableAccountList _accounts;

    private String _limitProgram;

    private ImmutableLongTreeMap< ImmutableList<Limit> > _limitsByRoom;

    private NodePKSet _allowedViewingNodes;

    private Day _firstReportableDay;

    private Day _lastReportableDay;

    private ImmutableProperties _superProperties;

    private ImmutableProperties _businessProperties;

    public CounterpartyImpl() {

        super() ;

    }

    /**
     * Every value goes through its setter, so checks and null defaults apply. The setter order
     * matters only where one setter reads another property.
     */
    public CounterpartyImpl( CounterpartyPK pk, EdgePK edge, boolean edgeSuspended, boolean edgeClosed, SublicensePK sublicense, char relationshipType, NodePK owningNode, NodePK counterpartyNode, String shortName, String longName, String customData, boolean boundedLimitRequired, boolean client, ImmutableIntList routingGroups, ImmutableAccountList accounts, String limitProgram, ImmutableLongTreeMap<ImmutableList<Limit>> limitsByRoom, NodePKSet allowedViewingNodes, Day firstReportableDay, Day lastReportableDay, ImmutableProperties superProperties, ImmutableProperties businessProperties ) {

        super() ;

        this.setPK( pk ) ;

        this.setEdge( edge ) ;

        this.setEdgeSuspended( edgeSuspended ) ;

        this.setEdgeClosed( edgeClosed ) ;

        this.setSublicense( sublicense ) ;

        this.setRelationshipType( relationshipType ) ;

        this.setOwningNode( owningNode ) ;

        this.setCounterpartyNode( counterpartyNode ) ;

        this.setShortName( shortName ) ;

        this.setLongName( longName ) ;

        this.setCustomData( customData ) ;

        // This must run before setLimitProgram, because the limit program is compiled using the
        // bounded-limit flag current at that moment.
        this.setBoundedLimitRequired( boundedLimitRequired ) ;

        this.setClient( client ) ;

        this.setRoutingGroups( routingGroups ) ;

        this.setAccounts( accounts ) ;

        this.setLimitProgram( limitProgram ) ;

        this.setLimitsByRoom( limitsByRoom ) ;

        this.setAllowedViewingNodes( allowedViewingNodes ) ;

        this.setFirstReportableDay( firstReportableDay ) ;

        this.setLastReportableDay( lastReportableDay ) ;

        this.setSuperProperties( superProperties ) ;

        this.setBusinessProperties( businessProperties ) ;

        // Instances built here end at locking level 3. Deserialized instances end at level 1.
        this._setLockingLevel( 3 ) ;

    }

    /**
     * This constructor stores every value as given, with no validation, no null defaults and no
     * change events, and it does not set a locking level. hash_ must be 0 or the value
     * hashCodeImpl would produce for these fields.
     */
    CounterpartyImpl( CounterpartyPK pk_, EdgePK edge_, boolean edgeSuspended_, boolean edgeClosed_, SublicensePK sublicense_, char relationshipType_, NodePK owningNode_, NodePK counterpartyNode_, String shortName_, String longName_, String customData_, boolean boundedLimitRequired_, boolean client_, ImmutableIntList routingGroups_, ImmutableAccountList accounts_, String limitProgram_, ImmutableLongTreeMap<ImmutableList<Limit>> limitsByRoom_, NodePKSet allowedViewingNodes_, Day firstReportableDay_, Day lastReportableDay_, ImmutableProperties superProperties_, ImmutableProperties businessProperties_, int hash_ ) {

        super() ;

        this._pk = pk_;

        this._edge = edge_;

        this._edgeSuspended = edgeSuspended_;

        this._edgeClosed = edgeClosed_;

        this._sublicense = sublicense_;

        this._relationshipType = relationshipType_;

        this._owningNode = owningNode_;

        this._counterpartyNode = counterpartyNode_;

        this._shortName = shortName_;

        this._longName = longName_;

        this._customData = customData_;

        this._boundedLimitRequired = boundedLimitRequired_;

        this._client = client_;

        this._routingGroups = routingGroups_;

        this._accounts = accounts_;

        this._limitProgram = limitProgram_;

        this._limitsByRoom = limitsByRoom_;

        this._allowedViewingNodes = allowedViewingNodes_;

        this._firstReportableDay = firstReportableDay_;

        this._lastReportableDay = lastReportableDay_;

        this._superProperties = superProperties_;

        this._businessProperties = businessProperties_;

        this._hash = hash_;

    }

    /**
     *  Copies the values of another <code>Counterparty</code> into this one
     *
     * */
    public void copyFrom( BusinessObject other ) {

        (new CounterpartyDelta( this, ( Counterparty ) other)).applyTo(this);

    }

    /**
     *  Clones this <code>Counterparty</code>
     *
     * @return the clone
     *
     * */
    public Counterparty clone() {

        // Cloning counts as a non-const read and is subject to the same check as the other
        // non-const getters.
        checkNonConstPropertyRead() ;

        CounterpartyImpl clone = ( CounterpartyImpl ) super.clone();

        // A clone gets locking level 3 whatever level the source had, so a clone of a deserialized
        // object can be treated like a newly constructed one.
        clone._setLockingLevel( 3 ) ;

        return clone;

    }

    /**
     * Returns the primary key for this business object.
     *
     * @return PrimaryKey
     */
    public PrimaryKey getPrimaryKey() {

        return this.getPK();

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param  other   the given business object
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaTo(BusinessObject other) {

        return new CounterpartyDelta(this, (Counterparty)other);

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param other      the given business object
     * @param options    other options
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaTo(BusinessObject other, long options) {

        return new CounterpartyDelta(this, (Counterparty)other, options);

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param other        the given business object
     * @param forInsert    selects the options passed to the delta
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaTo(BusinessObject other, boolean forInsert) {

        // For an insert, -1L has every option bit set. Otherwise a fixed mask is passed.
        return new CounterpartyDelta(this, (Counterparty)other, forInsert ? -1L : -6388L );

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param other    the given business object
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaFrom(BusinessObject other) {

        // The deltaFrom variants swap the argument order relative to deltaTo, so other is the
        // starting state and this is the target.
        return new CounterpartyDelta((Counterparty)other, this);

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param other      the given business object
     * @param options    other options
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaFrom(BusinessObject other, long options) {

        return new CounterpartyDelta((Counterparty)other, this, options);

    }

    /**
     * Creates a BusinessObjectDelta instance
     * @param other          the given business object
     * @param forInsert      selects the options passed to the delta
     *
     * @return the created business object delta instance
     */
    public BusinessObjectDelta deltaFrom(BusinessObject other, boolean forInsert) {

        // This uses the same option choice as deltaTo(other, forInsert), with the endpoints
        // reversed.
        return new CounterpartyDelta((Counterparty)other, this, forInsert ? -1L : -6388L);

    }

    /**
     * Gets the 'PK' property
     *
     * @return the 'PK' property
     */
    public CounterpartyPK getPK() {

        return this._pk ;

    }

    /**
     * Sets the 'PK' property
     *
     * @param pk       the value to be assigned to the 'PK'
     */
    public void setPK( CounterpartyPK pk ) {

        // The PK belongs to the group checked with checkConstPropertyWrite. Its getter, like the
        // other getters in this group, does no read check.
        checkConstPropertyWrite() ;

        // The before and after change notifications are paired through finally, so a setter that
        // throws never leaves a before-phase without its matching after-phase.
        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._pk = pk;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Edge' property
     *
     * @return the 'Edge' property
     */
    public EdgePK getEdge() {

        return this._edge ;

    }

    /**
     * Sets the 'Edge' property
     *
     * @param edge       the value to be assigned to the 'Edge'
     */
    public void setEdge( EdgePK edge ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._edge = edge;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Edge Suspended' property
     *
     * @return the 'Edge Suspended' property
     */
    public boolean isEdgeSuspended() {

        // This getter belongs to the group guarded by checkNonConstPropertyRead. The const-group
        // getters return their fields without any check.
        checkNonConstPropertyRead() ;

        return this._edgeSuspended ;

    }

    /**
     * Sets the 'Edge Suspended' property
     *
     * @param edgeSuspended       the value to be assigned to the 'Edge Suspended'
     */
    public void setEdgeSuspended( boolean edgeSuspended ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._edgeSuspended = edgeSuspended;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Edge Closed' property
     *
     * @return the 'Edge Closed' property
     */
    public boolean isEdgeClosed() {

        checkNonConstPropertyRead() ;

        return this._edgeClosed ;

    }

    /**
     * Sets the 'Edge Closed' property
     *
     * @param edgeClosed       the value to be assigned to the 'Edge Closed'
     */
    public void setEdgeClosed( boolean edgeClosed ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._edgeClosed = edgeClosed;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Sublicense' property
     *
     * @return the 'Sublicense' property
     */
    public SublicensePK getSublicense() {

        return this._sublicense ;

    }

    /**
     * Sets the 'Sublicense' property
     *
     * @param sublicense       the value to be assigned to the 'Sublicense'
     */
    public void setSublicense( SublicensePK sublicense ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._sublicense = sublicense;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Relationship' property
     *
     * @return the 'Relationship' property
     */
    public char getRelationshipType() {

        return this._relationshipType ;

    }

    /**
     * Sets the 'Relationship' property
     *
     * @param relationshipType       the value to be assigned to the 'Relationship'
     */
    public void setRelationshipType( char relationshipType ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// Only space, 'B' and 'H' are accepted. An exception thrown here still reaches the
            	// finally block, so the after-change event fires even when the value is rejected.
            	if( " BH".indexOf(relationshipType) < 0 ) { throw new IllegalArgumentException("invalid relationship type: "+relationshipType) ; }
            	this._relationshipType = relationshipType;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Owning Node' property
     *
     * @return the 'Owning Node' property
     */
    public NodePK getOwningNode() {

        return this._owningNode ;

    }

    /**
     * Sets the 'Owning Node' property
     *
     * @param owningNode       the value to be assigned to the 'Owning Node'
     */
    public void setOwningNode( NodePK owningNode ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._owningNode = owningNode;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Counterparty Node' property
     *
     * @return the 'Counterparty Node' property
     */
    public NodePK getCounterpartyNode() {

        return this._counterpartyNode ;

    }

    /**
     * Sets the 'Counterparty Node' property
     *
     * @param counterpartyNode       the value to be assigned to the 'Counterparty Node'
     */
    public void setCounterpartyNode( NodePK counterpartyNode ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._counterpartyNode = counterpartyNode;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Short Name' property
     *
     * @return the 'Short Name' property
     */
    public String getShortName() {

        checkNonConstPropertyRead() ;

        return this._shortName ;

    }

    /**
     * Sets the 'Short Name' property (at most 20 characters)
     *
     * @param shortName       the value to be assigned to the 'Short Name'
     */
    public void setShortName( String shortName ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null short name is kept as null, unlike the long name and custom data.
            	// Anything over 20 characters is rejected.
            	if( shortName != null && shortName.length() > 20) { throw new IllegalArgumentException("string '" + shortName + "' is too long, max allowed length is " + 20) ; } this._shortName = shortName;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Long Name' property
     *
     * @return the 'Long Name' property
     */
    public String getLongName() {

        checkNonConstPropertyRead() ;

        return this._longName ;

    }

    /**
     * Sets the 'Long Name' property (at most 200 characters)
     *
     * @param longName       the value to be assigned to the 'Long Name'
     */
    public void setLongName( String longName ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null long name is stored as an empty string. The 200-character limit is
            	// therefore checked only against non-null text.
            	if( longName == null ) { longName = "" ; } if( longName != null && longName.length() > 200) { throw new IllegalArgumentException("string '" + longName + "' is too long, max allowed length is " + 200) ; } this._longName = longName;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Custom Data' property
     *
     * @return the 'Custom Data' property
     */
    public String getCustomData() {

        checkNonConstPropertyRead() ;

        return this._customData ;

    }

    /**
     * Sets the 'Custom Data' property (at most 100 characters)
     *
     * @param customData       the value to be assigned to the 'Custom Data'
     */
    public void setCustomData( String customData ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null value becomes an empty string. Anything over 100 characters is rejected.
            	if( customData == null ) { customData = "" ; } if( customData != null && customData.length() > 100) { throw new IllegalArgumentException("string '" + customData + "' is too long, max allowed length is " + 100) ; } this._customData = customData;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Bounded Limit Required' property
     *
     * @return the 'Bounded Limit Required' property
     */
    public boolean isBoundedLimitRequired() {

        return this._boundedLimitRequired ;

    }

    /**
     * Sets the 'Bounded Limit Required' property
     *
     * @param boundedLimitRequired       the value to be assigned to the 'Bounded Limit Required'
     */
    public void setBoundedLimitRequired( boolean boundedLimitRequired ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._boundedLimitRequired = boundedLimitRequired;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Client' property
     *
     * @return the 'Client' property
     */
    public boolean isClient() {

        return this._client ;

    }

    /**
     * Sets the 'Client' property
     *
     * @param client       the value to be assigned to the 'Client'
     */
    public void setClient( boolean client ) {

        checkConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._client = client;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Routing Groups' property
     *
     * @return the 'Routing Groups' property
     */
    public ImmutableIntList getRoutingGroups() {

        checkNonConstPropertyRead() ;

        return this._routingGroups ;

    }

    /**
     * Sets the 'Routing Groups' property
     *
     * @param routingGroups       the value to be assigned to the 'Routing Groups'
     */
    public void setRoutingGroups( ImmutableIntList routingGroups ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._routingGroups = routingGroups;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Accounts' property
     *
     * @return the 'Accounts' property
     */
    public ImmutableAccountList getAccounts() {

        checkNonConstPropertyRead() ;

        return this._accounts ;

    }

    /**
     * Sets the 'Accounts' property
     *
     * @param accounts       the value to be assigned to the 'Accounts'
     */
    public void setAccounts( ImmutableAccountList accounts ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with the EMPTY list, so the getter never returns
            	// null after this setter runs.
            	if( accounts == null ) { accounts = ( ImmutableAccountList. EMPTY ) ; } this._accounts = accounts;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Limit Program' property
     *
     * @return the 'Limit Program' property
     */
    public String getLimitProgram() {

        checkNonConstPropertyRead() ;

        return this._limitProgram ;

    }

    /**
     * Sets the 'Limit Program' property
     *
     * @param limitProgram       the value to be assigned to the 'Limit Program'
     */
    public void setLimitProgram( String limitProgram ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// The limit program is compiled before it is stored. If compilation throws,
            	// neither the cached generator nor the program text changes. Compilation reads the
            	// bounded-limit flag as it stands now, and setBoundedLimitRequired does not
            	// recompile, so the flag has to be set first. Programs longer than 4000 characters
            	// are rejected, and null is accepted.
            	if( limitProgram != null && limitProgram.length() > 4000) { throw new IllegalArgumentException("limitProgram should be at most 4000 in length"); } _roomLimitGenerator = RoomLimitGenerator.compile( limitProgram, isBoundedLimitRequired() ); this._limitProgram = limitProgram;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Limits By Room' property
     *
     * @return the 'Limits By Room' property
     */
    public ImmutableLongTreeMap< ImmutableList<Limit> > getLimitsByRoom() {

        checkNonConstPropertyRead() ;

        return this._limitsByRoom ;

    }

    /**
     * Sets the 'Limits By Room' property
     *
     * @param limitsByRoom       the value to be assigned to the 'Limits By Room'
     */
    public void setLimitsByRoom( ImmutableLongTreeMap< ImmutableList<Limit> > limitsByRoom ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	this._limitsByRoom = limitsByRoom;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Allowed Viewing Nodes' property
     *
     * @return the 'Allowed Viewing Nodes' property
     */
    public NodePKSet getAllowedViewingNodes() {

        checkNonConstPropertyRead() ;

        return this._allowedViewingNodes ;

    }

    /**
     * Sets the 'Allowed Viewing Nodes' property
     *
     * @param allowedViewingNodes       the value to be assigned to the 'Allowed Viewing Nodes'
     */
    public void setAllowedViewingNodes( NodePKSet allowedViewingNodes ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with the EMPTY set.
            	if( allowedViewingNodes == null ) { allowedViewingNodes = ( NodePKSet. EMPTY ) ; } this._allowedViewingNodes = allowedViewingNodes;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'First Reportable Day' property
     *
     * @return the 'First Reportable Day' property
     */
    public Day getFirstReportableDay() {

        checkNonConstPropertyRead() ;

        return this._firstReportableDay ;

    }

    /**
     * Sets the 'First Reportable Day' property
     *
     * @param firstReportableDay       the value to be assigned to the 'First Reportable Day'
     */
    public void setFirstReportableDay( Day firstReportableDay ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with Day.MIN_VALUE, leaving the reportable range
            	// open at the start.
            	if( firstReportableDay == null ) { firstReportableDay = ( Day. MIN_VALUE ) ; } this._firstReportableDay = firstReportableDay;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Last Reportable Day' property
     *
     * @return the 'Last Reportable Day' property
     */
    public Day getLastReportableDay() {

        checkNonConstPropertyRead() ;

        return this._lastReportableDay ;

    }

    /**
     * Sets the 'Last Reportable Day' property
     *
     * @param lastReportableDay       the value to be assigned to the 'Last Reportable Day'
     */
    public void setLastReportableDay( Day lastReportableDay ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with Day.MAX_VALUE, leaving the reportable range
            	// open at the end.
            	if( lastReportableDay == null ) { lastReportableDay = ( Day. MAX_VALUE ) ; } this._lastReportableDay = lastReportableDay;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Super Properties' property
     *
     * @return the 'Super Properties' property
     */
    public ImmutableProperties getSuperProperties() {

        checkNonConstPropertyRead() ;

        return this._superProperties ;

    }

    /**
     * Sets the 'Super Properties' property
     *
     * @param superProperties       the value to be assigned to the 'Super Properties'
     */
    public void setSuperProperties( ImmutableProperties superProperties ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with ImmutableProperties.EMPTY.
            	if( superProperties == null ) { superProperties = ( ImmutableProperties. EMPTY ) ; } this._superProperties = superProperties;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Gets the 'Business Properties' property
     *
     * @return the 'Business Properties' property
     */
    public ImmutableProperties getBusinessProperties() {

        checkNonConstPropertyRead() ;

        return this._businessProperties ;

    }

    /**
     * Sets the 'Business Properties' property
     *
     * @param businessProperties       the value to be assigned to the 'Business Properties'
     */
    public void setBusinessProperties( ImmutableProperties businessProperties ) {

        checkNonConstPropertyWrite() ;

        Object firstPhase =  fireBusinessObjectBeforeTransientChange() ;

        try {
            	// A null argument is replaced with ImmutableProperties.EMPTY.
            	if( businessProperties == null ) { businessProperties = ( ImmutableProperties. EMPTY ) ; } this._businessProperties = businessProperties;
        } finally {
            fireBusinessObjectAfterTransientChange( firstPhase ) ;
        }

    }

    /**
     * Restore from an <code>ObjectInput</code>
     * @param oi     the ObjectInput
     *
     * @throws IOException when encounter IO problem
     * @throws ClassNotFoundException when a serialized class cannot be found
     */
    public void readExternal( ObjectInput oi ) throws ClassNotFoundException, IOException {

        // Every field is replaced below, so any cached hash would be stale. Clearing it to 0
        // forces hashCode to recompute.
        _hash = 0;

        this.setPK(  (CounterpartyPK) IOUtil.readObject( oi )  ) ;

        this.setEdge(  (EdgePK) IOUtil.readObject( oi )  ) ;

        this.setEdgeSuspended( oi.readBoolean() ) ;

        this.setEdgeClosed( oi.readBoolean() ) ;

        this.setSublicense(  (SublicensePK) IOUtil.readObject( oi )  ) ;

        // Because the value passes through setRelationshipType, a stream holding any character
        // other than space, 'B' or 'H' fails with IllegalArgumentException.
        this.setRelationshipType( (char) IOUtil.readPackedUnsignedInt( oi ) ) ;

        this.setOwningNode(  (NodePK) IOUtil.readObject( oi )  ) ;

        this.setCounterpartyNode(  (NodePK) IOUtil.readObject( oi )  ) ;

        this.setShortName(  (String) IOUtil.readObject( oi )  ) ;

        this.setLongName(  (String) IOUtil.readObject( oi )  ) ;

        this.setCustomData(  (String) IOUtil.readObject( oi )  ) ;

        // The bounded-limit flag is read before the limit program so that setLimitProgram compiles
        // with the restored flag and not the default false.
        this.setBoundedLimitRequired( oi.readBoolean() ) ;

        this.setClient( oi.readBoolean() ) ;

        this.setRoutingGroups(  (ImmutableIntList) IOUtil.readObject( oi )  ) ;

        this.setAccounts(  (ImmutableAccountList) IOUtil.readObject( oi )  ) ;

        this.setLimitProgram(  (String) IOUtil.readObject( oi )  ) ;

        this.setLimitsByRoom(  (ImmutableLongTreeMap< ImmutableList<Limit> >) IOUtil.readObject( oi )  ) ;

        this.setAllowedViewingNodes(  (NodePKSet) IOUtil.readObject( oi )  ) ;

        this.setFirstReportableDay(  (Day) IOUtil.readObject( oi )  ) ;

        this.setLastReportableDay(  (Day) IOUtil.readObject( oi )  ) ;

        this.setSuperProperties(  (ImmutableProperties) IOUtil.readObject( oi )  ) ;

        this.setBusinessProperties(  (ImmutableProperties) IOUtil.readObject( oi )  ) ;

        // Objects read from a stream end at locking level 1. The public constructor and clone set
        // level 3.
        this._setLockingLevel( 1 ) ;

    }

    /**
     * Save to an <code>ObjectOutput</code>
     * @param oo     the ObjectOutput
     *
     * @throws IOException when encounter IO problem
     */
    public void writeExternal( ObjectOutput oo ) throws IOException {

        // The write order must match readExternal exactly, because fields carry no tags.
        IOUtil.writeObject( oo, this._pk ) ;

        IOUtil.writeObject( oo, this._edge ) ;

        oo.writeBoolean( _edgeSuspended ) ;

        oo.writeBoolean( _edgeClosed ) ;

        IOUtil.writeObject( oo, this._sublicense ) ;

        // The char is written as an unsigned value of at most 0xFFFF. readExternal narrows it back
        // with a cast.
        IOUtil.writePackedUnsignedInt( oo, this._relationshipType & 0xFFFF ) ;

        IOUtil.writeObject( oo, this._owningNode ) ;

        IOUtil.writeObject( oo, this._counterpartyNode ) ;

        IOUtil.writeObject( oo, this._shortName ) ;

        IOUtil.writeObject( oo, this._longName ) ;

        IOUtil.writeObject( oo, this._customData ) ;

        oo.writeBoolean( _boundedLimitRequired ) ;

        oo.writeBoolean( _client ) ;

        IOUtil.writeObject( oo, this._routingGroups ) ;

        IOUtil.writeObject( oo, this._accounts ) ;

        IOUtil.writeObject( oo, this._limitProgram ) ;

        IOUtil.writeObject( oo, this._limitsByRoom ) ;

        IOUtil.writeObject( oo, this._allowedViewingNodes ) ;

        IOUtil.writeObject( oo, this._firstReportableDay ) ;

        IOUtil.writeObject( oo, this._lastReportableDay ) ;

        IOUtil.writeObject( oo, this._superProperties ) ;

        IOUtil.writeObject( oo, this._businessProperties ) ;

    }

    /**
     * This is the shared packer returned by getPacker, and it delegates to the static read and
     * write methods below.
     */
    public static final P PACKER = new P();

    public Packer getPacker() {
		return PACKER;
	}

    /**
     *P - packer for {@link CounterpartyImpl}
     * @see Packer
      */
    public static class P extends AbstractPacker {

        /**
         * Reader part
         * @param ds The PackedDataSource
         * @return an object
         * @throws IOException when encounter IO problem
         * @throws ClassNotFoundException when a packed class cannot be found
         */
        public Object readPacked(final PackedDataSource ds) throws IOException, ClassNotFoundException {

           return CounterpartyImpl._readPackedImpl( ds );

        }

        /**
         * Writer part
         * @param ds The PackedDataSink
         * @param o the given object
         * @throws IOException when encounter IO problem
         */
        public void writePacked( final PackedDataSink ds, final Object o) throws IOException {

           CounterpartyImpl._writePackedImpl( ds, ( CounterpartyImpl ) o);

        }

    }

    /**
     * One shared packer instance is used for both reading and writing the limits map, so both
     * sides see the same nested layout.
     */
    private static final Packer LIMITS_BY_ROOM_PACKER = new ImmutableLongTreeMapPacker(
				new ImmutableListPacker(Limit.PACKER, true), false);

    /**
     * The generator is derived from _limitProgram and the bounded-limit flag. It is not part of
     * the serialized or packed form, or of equals and hashCode.
     */
    private transient RoomLimitGenerator _roomLimitGenerator;

    static CounterpartyImpl _readPackedImpl( final PackedDataSource ds ) throws IOException, ClassNotFoundException {

        // The leading int is either the version or the null marker. Any other value means the
        // stream does not match this layout.
        final int ver = ds.readInt() ;

        // a null instance is written as -(version + 1)
        if (  ver == -(PACKED_FORM_VERSION + 1)  )  {

            return null ;

        } else if ( ver != PACKED_FORM_VERSION ) {

            throw new StreamCorruptedException("expected version "+(long)PACKED_FORM_VERSION+" got "+ver ) ;

        }

        CounterpartyImpl res = new CounterpartyImpl();

        // Fields are assigned directly and bypass the setters. That means no length or
        // relationship-type checks, no null-to-default substitution and no change events, and the
        // room limit generator stays null until getRoomLimitGenerator builds it.
        res._pk = (CounterpartyPK) CounterpartyPK.PACKER.readPacked( ds );

        res._edge = (EdgePK) EdgePK.PACKER.readPacked( ds );

        res._edgeSuspended = ds.readBoolean() ;

        res._edgeClosed = ds.readBoolean() ;

        res._sublicense = (SublicensePK) SublicensePK.PACKER.readPacked( ds );

        res._relationshipType = ds.readChar() ;

        res._owningNode = (NodePK) NodePK.PACKER.readPacked( ds );

        res._counterpartyNode = (NodePK) NodePK.PACKER.readPacked( ds );

        res._shortName = ( String ) StringPacker.INSTANCE.readPacked( ds );

        res._longName = ( String ) StringPacker.INSTANCE.readPacked( ds );

        res._customData = ( String ) StringPacker.INSTANCE.readPacked( ds );

        res._boundedLimitRequired = ds.readBoolean() ;

        res._client = ds.readBoolean() ;

        res._routingGroups = (ImmutableIntList) ImmutableIntList.PACKER.readPacked( ds );

        res._accounts = (ImmutableAccountList) ImmutableAccountList.PACKER.readPacked( ds );

        res._limitProgram = ( String ) StringPacker.INSTANCE.readPacked( ds );

        res._limitsByRoom = (ImmutableLongTreeMap< ImmutableList<Limit> >) LIMITS_BY_ROOM_PACKER.readPacked( ds );

        res._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked( ds );

        res._firstReportableDay = (Day) Day.PACKER.readPacked( ds );

        res._lastReportableDay = (Day) Day.PACKER.readPacked( ds );

        res._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked( ds );

        res._businessProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked( ds );

        // The packed form carries the cached hash, so it is restored as stored and not recomputed.
        // It must agree with hashCodeImpl for equals to work. A stored 0 makes hashCode compute
        // the value on first use.
        res._hash = ds.readInt() ;

        res._setLockingLevel( 1 ) ;

        return res;

    }

    static void _writePackedImpl( final PackedDataSink ds, final CounterpartyImpl o ) throws IOException {

        // A null instance is written as the marker int alone, with no fields following.
        if ( o== null ) { ds.writeInt( -(PACKED_FORM_VERSION + 1) ) ; return; } else { ds.writeInt( PACKED_FORM_VERSION ) ; }

        CounterpartyPK.PACKER.writePacked( ds, o._pk );

        EdgePK.PACKER.writePacked( ds, o._edge );

        ds.writeBoolean( o._edgeSuspended );

        ds.writeBoolean( o._edgeClosed );

        SublicensePK.PACKER.writePacked( ds, o._sublicense );

        ds.writeChar( o._relationshipType );

        NodePK.PACKER.writePacked( ds, o._owningNode );

        NodePK.PACKER.writePacked( ds, o._counterpartyNode );

        StringPacker.INSTANCE.writePacked( ds, o._shortName );

        StringPacker.INSTANCE.writePacked( ds, o._longName );

        StringPacker.INSTANCE.writePacked( ds, o._customData );

        ds.writeBoolean( o._boundedLimitRequired );

        ds.writeBoolean( o._client );

        ImmutableIntList.PACKER.writePacked( ds, o._routingGroups );

        ImmutableAccountList.PACKER.writePacked( ds, o._accounts );

        StringPacker.INSTANCE.writePacked( ds, o._limitProgram );

        LIMITS_BY_ROOM_PACKER.writePacked( ds, o._limitsByRoom );

        NodePKSet.PACKER.writePacked( ds, o._allowedViewingNodes );

        Day.PACKER.writePacked( ds, o._firstReportableDay );

        Day.PACKER.writePacked( ds, o._lastReportableDay );

        ImmutableProperties.PACKER.writePacked( ds, o._superProperties );

        ImmutableProperties.PACKER.writePacked( ds, o._businessProperties );

        // The hash is written as currently cached. It is 0 if hashCode has never been called, and
        // the reader then recomputes it lazily.
        ds.writeInt( o._hash ) ;

    }

     /**
      * Is this <code>CounterpartyImpl</code> equals to another object?
      * @param obj the given object
      *
      * @return true if the <code>CounterpartyImpl</code> equals to the given object
      */
     public boolean equals( Object obj ) {

         if ( obj == this ) { return true; }

         // Unequal hash codes reject early, before the field-by-field comparison. Because
         // equalsImpl accepts any Counterparty, another implementation compares equal only if its
         // hashCode also matches this formula.
         return obj != null && hashCode() == obj.hashCode() && equalsImpl(obj);

     }

     private boolean equalsImpl( Object obj ) {

         // Only the Counterparty interface getters are compared, so the concrete class of obj does
         // not matter.
         if ( !( obj instanceof Counterparty ) ) { return false; }

         final Counterparty o2 = ( Counterparty ) obj;

         final Counterparty o1=this;

         Object o11=null ,o21=null ;

         return  ( ( o11=o1.getPK() )  == ( o21=o2.getPK() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getEdge() )  == ( o21=o2.getEdge() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  o1.isEdgeSuspended()  ==  o2.isEdgeSuspended()  &&  o1.isEdgeClosed()  ==  o2.isEdgeClosed()  &&  ( ( o11=o1.getSublicense() )  == ( o21=o2.getSublicense() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  o1.getRelationshipType()  == o2.getRelationshipType()  &&  ( ( o11=o1.getOwningNode() )  == ( o21=o2.getOwningNode() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getCounterpartyNode() )  == ( o21=o2.getCounterpartyNode() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getShortName() )  == ( o21=o2.getShortName() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getLongName() )  == ( o21=o2.getLongName() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getCustomData() )  == ( o21=o2.getCustomData() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  o1.isBoundedLimitRequired()  ==  o2.isBoundedLimitRequired()  &&  o1.isClient()  ==  o2.isClient()  &&  ( ( o11=o1.getRoutingGroups() )  == ( o21=o2.getRoutingGroups() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getAccounts() )  == ( o21=o2.getAccounts() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getLimitProgram() )  == ( o21=o2.getLimitProgram() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getLimitsByRoom() )  == ( o21=o2.getLimitsByRoom() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getAllowedViewingNodes() )  == ( o21=o2.getAllowedViewingNodes() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getFirstReportableDay() )  == ( o21=o2.getFirstReportableDay() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getLastReportableDay() )  == ( o21=o2.getLastReportableDay() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getSuperProperties() )  == ( o21=o2.getSuperProperties() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  )  &&  ( ( o11=o1.getBusinessProperties() )  == ( o21=o2.getBusinessProperties() )  ||  ( ( o11 != null && o21 != null )  &&  o11.equals( o21 )  )  ) ;

     }

     /**
      * Returns the hash code value for this <code>CounterpartyImpl</code>.
      * @return  hash code value for this <code>CounterpartyImpl</code>.
      */
     public int hashCode() {

         if ( _hash == 0 ) { _hash = hashCodeImpl();}

         return _hash;

     }

     private int hashCodeImpl( ) {

         // Each step evaluates as (code * 29) ^ fieldHash, because * binds tighter than ^. Long
         // overflow wraps silently. The fields and their order must stay in step with equalsImpl
         // and with any stored hashes.
         long code = 180L;

         code = code *  29L  ^ (getPK() == null ? 0 : getPK().hashCode() );

         code = code *  29L  ^ (getEdge() == null ? 0 : getEdge().hashCode() );

         code = code *  29L  ^ (isEdgeSuspended() ? 1 : 0);

         code = code *  29L  ^ (isEdgeClosed() ? 1 : 0);

         code = code *  29L  ^ (getSublicense() == null ? 0 : getSublicense().hashCode() );

         // The char is widened to its UTF-16 code value before the XOR.
         code = code *  29L  ^ getRelationshipType() ;

         code = code *  29L  ^ (getOwningNode() == null ? 0 : getOwningNode().hashCode() );

         code = code *  29L  ^ (getCounterpartyNode() == null ? 0 : getCounterpartyNode().hashCode() );

         code = code *  29L  ^ (getShortName() == null ? 0 : getShortName().hashCode() );

         code = code *  29L  ^ (getLongName() == null ? 0 : getLongName().hashCode() );

         code = code *  29L  ^ (getCustomData() == null ? 0 : getCustomData().hashCode() );

         code = code *  29L  ^ (isBoundedLimitRequired() ? 1 : 0);

         code = code *  29L  ^ (isClient() ? 1 : 0);

         code = code *  29L  ^ (getRoutingGroups() == null ? 0 : getRoutingGroups().hashCode() );

         code = code *  29L  ^ (getAccounts() == null ? 0 : getAccounts().hashCode() );

         code = code *  29L  ^ (getLimitProgram() == null ? 0 : getLimitProgram().hashCode() );

         code = code *  29L  ^ (getLimitsByRoom() == null ? 0 : getLimitsByRoom().hashCode() );

         code = code *  29L  ^ (getAllowedViewingNodes() == null ? 0 : getAllowedViewingNodes().hashCode() );

         code = code *  29L  ^ (getFirstReportableDay() == null ? 0 : getFirstReportableDay().hashCode() );

         code = code *  29L  ^ (getLastReportableDay() == null ? 0 : getLastReportableDay().hashCode() );

         code = code *  29L  ^ (getSuperProperties() == null ? 0 : getSuperProperties().hashCode() );

         code = code *  29L  ^ (getBusinessProperties() == null ? 0 : getBusinessProperties().hashCode() );

         // This folds the 64-bit accumulator into 32 bits by XORing its halves. For example,
         // 0x0000000100000002 gives 1 ^ 2 = 3.
         int result = ( int ) ( code >>> 32 ) ^ ( int ) code;

         // In hashCode, 0 means "not yet computed". A genuine 0 result is mapped to 180 so it is
         // cached like any other value and not recomputed on every call.
         return result == 0 ? 180 : result;

     }

     /**
      * Returns a String that represents the value of this object.
      * @return  a String that represents the value of this object
      */
     public String toString() {

         return XMLUtil.getXMLFragment(this);

     }

    public String defaultElementName() {

        return "Counterparty" ;

    }

    public void encodeToElement(DOMEncoder distill, Element e) {

        distill.encodeAsJavaBean(e, this);

    }

    public static Object decodeFromElement(DOMDecoder recreate, Element e) {

        return recreate.decodeAsJavaBean(e, CounterpartyImpl. class ) ;

    }

    public int getRoutingGroup(RoutingRole r) {

        ImmutableIntList i = getRoutingGroups();

        // A null routing-group list yields -1. Otherwise the role's intValue is used as the list
        // index.
        return i == null ? -1 : i.get(r.intValue());

    }

    public void setRoutingGroup(RoutingRole r, int rg) {

        ImmutableIntList i = getRoutingGroups();

        // A null list has no group (-1) for any role, so a new list starts with -1 for each role.
        if (i == null) {
            i = new ImmutableIntList();
            for (int role = 0; role <= RoutingRole.MAX_INT_VALUE; role++)
                i = i.withSet(role, -1);
        }

        // The list is replaced through setRoutingGroups rather than modified in place, so the
        // write check and change events apply.
        setRoutingGroups(i.withSet(r.intValue(), rg));

    }

    public RoomLimitGenerator getRoomLimitGenerator() {

        String limitProgram = getLimitProgram();

        // Instances filled without setLimitProgram get their generator compiled lazily here. This
        // happens after packed reads, with the package-private constructor, and with the no-arg
        // constructor. There is no synchronization, so two threads may each compile one, and the
        // last assignment wins.
        if (_roomLimitGenerator == null)
            _roomLimitGenerator = RoomLimitGenerator.compile
                    (limitProgram, isBoundedLimitRequired());

        return _roomLimitGenerator;

    }

    public String getSummary(Edge edge, Node owningNode, Node ctrptyNode) {

        return format(summaryFmt, edge, owningNode, ctrptyNode);

    }

    public String format(Format fmt, Edge edge, Node owningNode, Node ctrptyNode) {

        // format expects non-null values for the limit program, edge, owning node and counterparty
        // node. Only the PK may be null, and it is rendered as -1. The program is trimmed before
        // it is compared and measured.
        String program = getLimitProgram().trim();

        // The trading-halted code is 1 for the exact trimmed program "allow-none nil #" and 2 for
        // "allow-all nil #". Any other program gives 0.
        int tradingHalted = program.equals
                ( "allow-none nil #" ) ? 1 :
                program.equals
                        ( "allow-all nil #" ) ? 2 :
                        0;

        // These argument positions are the {n} indices the format pattern refers to. Reordering
        // this array changes every summary.
        Object [] args = new Object [] {

                getPK() == null ? -1 : getPK().getLockOrderMinor(), // [0]{CtrptyID}
                getEdge().getLockOrderMinor(),            // [1]{EdgeID}
                edge == null ? getEdge().toString() :
                        getEdgeSummary(edge, this, owningNode, ctrptyNode), // [2]{EdgeSummary}
                edge == null ? "" : edge.getComment(),            // [3]{EdgeComment}
                getShortName(),                                   // [4]{CtrptyShortName}
                getLongName(),                                    // [5]{CtrptyLongName}
                getCustomData(),                                  // [6]{CustomData}
                getOwningNode().getLockOrderMinor(),              // [7]{OwningNodeID}
                owningNode == null ?
                        getOwningNode().toString() :
                        owningNode.getShortName(),                // [8]{OwningNodeSummary}
                getCounterpartyNode().getLockOrderMinor(),        // [9]{CtrptyNodeID}
                ctrptyNode == null ?
                        getCounterpartyNode().toString() :
                        ctrptyNode.getShortName(),                // [10]{CtrptyNodeSummary}
                isClient() ? 1 : 0,                               // [11]{IsClient}
                program,                                          // [12]{LimitProgram}
                tradingHalted,                                    // [13]{TradingHalted}
                program.length(),                                 // [14]{LimitProgramLength}
        };

        // Formats marked Immutable are called without locking. Any other Format is locked on its
        // own monitor, because shared mutable formats are not thread safe.
        if (fmt instanceof Immutable) {
            return fmt.format ( args );
        }

        // mutable formats are not thread safe
        synchronized (fmt) {
            return fmt.format ( args );
        }

    }

    private static String getEdgeSummary(Edge edge, Counterparty cptyImpl,
                                         Node owningNode, Node ctrptyNode) {

        Node hostNode = null, clientNode = null;

        // The edge's host is matched to whichever supplied node has that PK, with the owning node
        // checked first. If neither matches, the host stays null.
        if (owningNode != null && edge.getHostNode().equals(owningNode.getPK()))
            hostNode = owningNode;
        else if (ctrptyNode != null && edge.getHostNode().equals(ctrptyNode.getPK()))
            hostNode = ctrptyNode;

        // The client node is resolved the same way as the host. Either node parameter may be null.
        if (owningNode != null && edge.getClientNode().equals(owningNode.getPK()))
            clientNode = owningNode;
        else if (ctrptyNode != null && edge.getClientNode().equals(ctrptyNode.getPK()))
            clientNode = ctrptyNode;

        // Unresolved host or client nodes are passed as null and handled by Edge.getSummary.
        return edge.getSummary(hostNode, clientNode, null, null);

    }

    private static final FastMessageFormat summaryFmt;
    static {
        FastMessageFormat x;
        try {
            // If the resource lookup or pattern parsing throws a RuntimeException, a fallback
            // pattern naming the key is used. Class initialization therefore still succeeds, and
            // summaries show that text in place of the real format.
            x = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT));
        } catch (RuntimeException e) {
            e.printStackTrace();
            x = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
        }
        summaryFmt = x;
    }

}
