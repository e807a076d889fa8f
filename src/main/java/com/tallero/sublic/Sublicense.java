package com.tallero.sublic;

import com.tallero.alloc.ImmutableAccountList;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.edge.EdgePK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.RoutingRole;
import com.tallero.userauth.UserAuthorizationPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableIntList;
import com.sydatro.util.Currency;

import java.text.Format;

/** Interface for the sublicense business object. */
public
interface Sublicense
    extends BusinessObject
{

    //  Constants

    /** Maximum length of the {@link #getFacilityName} property. */
    public static final int MAX_FACILITY_NAME_LENGTH = 20;

    /** Maximum length of the {@link #getSublicenseeShortName} property. */
    public static final int MAX_SUBLICENSEE_SHORT_NAME_LENGTH = 20;

    /** Maximum length of the {@link #getSublicenseeLongName} property. */
    public static final int MAX_SUBLICENSEE_LONG_NAME_LENGTH = 200;

    /** Maximum length of the {@link #getSublicenseeCustomData} property. */
    public static final int MAX_SUBLICENSEE_CUSTOM_DATA_LENGTH = 100;

    /** Maximum length of the {@link #getLimitProgram} property. */
    public static final int MAX_LIMIT_PROGRAM_LENGTH = 4000;

    /** Maximum length of an activation code. */
    public static final int MAX_ACTIVATION_CODE_LENGTH = 20;

    /** Values for the {@link #getRelationshipType} field. */
    public static final char RELATIONSHIP_TYPE_CLIENT = ' ';

    /** Values for the {@link #getRelationshipType} field. */
    public static final char RELATIONSHIP_TYPE_INTERBANK = 'B';

    /** Values for the {@link #getRelationshipType} field. */
    public static final char RELATIONSHIP_TYPE_INTERBRANCH = 'H';


    //  Clonable

    /** Returns the clone of this object. */
    public
    Sublicense clone ();


    //  Field getters

    SublicensePK getPK ();

    /**
     * Identifies this sublicense; see SublicensePK for how the key is packed.
     */
    void setPK (SublicensePK val);


    /** Get the time that this license was created. */
    long getCreatedTime ();

    void setCreatedTime (long val);


    /** Get the activation time of this license. */
    long getActivationTime ();

    /**
     * Kept separate from the created time, so a sublicense can exist before it is activated.
     */
    void setActivationTime (long val);


    /** Get the issuer of this sublicense. */
    NodePK getIssuingNode ();

    void setIssuingNode (NodePK val);


    /** Get the sublicensee of this sublicense. */
    NodePK getSublicenseeNode ();

    void setSublicenseeNode (NodePK val);


    /**
     * Get the type of relationship between this sublicense's issuer
     * and sublicensee.
     */
    char getRelationshipType ();

    /**
     * Expected values are the RELATIONSHIP_TYPE_ constants: a space for client, 'B' for interbank,
     * 'H' for interbranch. A client relationship is therefore a blank character, not '\0'.
     */
    void setRelationshipType (char val);


    /** Get the name of the facility granted by this sublicense. */
    String getFacilityName ();

    /**
     * The documented limit is MAX_FACILITY_NAME_LENGTH, which is 20 characters.
     */
    void setFacilityName (String val);


    /** Get the edge of this sublicense. */
    EdgePK getEdge ();

    void setEdge (EdgePK val);


    /** Get <code>true</code> if the edge of this sublicense is suspended. */
    boolean isEdgeSuspended ();

    void setEdgeSuspended (boolean val);


    /** Get <code>true</code> if the edge of this sublicense is closed. */
    boolean isEdgeClosed ();

    void setEdgeClosed (boolean val);


    /** Get <code>true</code> if markup is applied. */
    boolean isMarkupApplied ();

    void setMarkupApplied (boolean val);


    /** Get the host's counterparty with this issuer. */
    CounterpartyPK getHostCounterparty ();

    void setHostCounterparty (CounterpartyPK val);


    /** Get the client's counterparty with this issuer. */
    CounterpartyPK getClientCounterparty ();

    void setClientCounterparty (CounterpartyPK val);


    /** Get the (short) name of the sublicensee. */
    String getSublicenseeShortName ();

    /**
     * The documented limit is MAX_SUBLICENSEE_SHORT_NAME_LENGTH, which is 20 characters.
     */
    void setSublicenseeShortName (String val);


    /** Get the long name of the sublicensee. */
    String getSublicenseeLongName ();

    /**
     * The documented limit is MAX_SUBLICENSEE_LONG_NAME_LENGTH, which is 200 characters.
     */
    void setSublicenseeLongName (String val);


    /** Get the custom data of the sublicensee. */
    String getSublicenseeCustomData ();

    /**
     * The documented limit is MAX_SUBLICENSEE_CUSTOM_DATA_LENGTH, which is 100 characters.
     */
    void setSublicenseeCustomData (String val);


    /** Get the routing group assignments. */
    ImmutableIntList getRoutingGroups ();

    void setRoutingGroups (ImmutableIntList val);


    /** Gets <code>true</code> if the issuer's counterparty is hidden. */
    boolean isIssuerCounterpartyHidden ();

    void setIssuerCounterpartyHidden (boolean val);


    /** Get the text of the limit program configured for this sublicense. */
    String getLimitProgram ();

    /**
     * The documented limit is MAX_LIMIT_PROGRAM_LENGTH, which is 4000 characters.
     */
    void setLimitProgram (String val);


    /** Get the accounts of this sublicense. */
    ImmutableAccountList getAccounts ();

    void setAccounts (ImmutableAccountList val);


    /** Get the set of user authorizations of this sublicense. */
    UserAuthorizationPKSet getUserAuthorizations ();

    void setUserAuthorizations (UserAuthorizationPKSet val);


    /** Get the sublicensee's home currency. */
    Currency getHomeCurrency ();

    void setHomeCurrency (Currency val);


    /** Gets <code>true</code> if this sublicense was terminated by the issuer. */
    boolean isTerminatedByIssuer ();

    /**
     * Termination by the issuer and by the sublicensee are recorded as independent flags, so both
     * can be set at once.
     */
    void setTerminatedByIssuer (boolean val);


    /** Gets <code>true</code> if this sublicense was terminated by the sublicensee. */
    boolean isTerminatedBySublicensee ();

    void setTerminatedBySublicensee (boolean val);


    /** Get the node targeted by activation. */
    NodePK getActivationTargetNode ();

    void setActivationTargetNode (NodePK val);


    /** Get the activation code of this sublicense. */
    String getActivationCode ();

    /**
     * The documented limit is MAX_ACTIVATION_CODE_LENGTH, which is 20 characters.
     */
    void setActivationCode (String val);


    //  Behavioral methods

    /** Returns this sublicense's routing group associated with a given role. */
    int getRoutingGroup (RoutingRole role);

    /**
     * This is the per-role counterpart of getRoutingGroup.
     */
    void setRoutingGroup (RoutingRole role, int group);

    /** Returns a summarized description of this {@link Sublicense}. */
    String getSummary (Node issuer, Node sublicensee);

    /** Returns a formatted description of this {@link Sublicense}. */
    String format (Format formatter, Node issuer, Node sublicensee);
}
