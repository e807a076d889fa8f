/*
 * Records which attributes of a User differ between two versions and keeps only the new values of
 * those attributes, with a long bitmask, _changed, saying which value fields count. A delta is
 * built by comparing two users in the constructor, by copying or narrowing an existing delta
 * (cloneSubset, the withSet methods, join), or by decoding one of three stream forms: Java
 * externalization, the packed form through P, or XML elements. Every one of these paths sets a
 * value field only together with its bit. Every reader (getters, applyTo, equals, hashCode, the
 * encoders) tests the bit before using the field. applyTo finally writes the flagged values back
 * onto a User through its setters.
 */
package com.tallero.user;

import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.sess.SessionRecordPKSet;
import com.tallero.userauth.UserAuthorizationPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableProperties;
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
 * The changed attributes of a changed {@link User}.
 *
 * <p>Clients typically reference the {@link #NO_CHANGE} constant
 * to avoid memory allocations when no change occurred.
 *
 * <p>{@link BusinessObjectDelta}s are immutable and thread-safe.
 */
public class UserDelta
    implements BusinessObjectDelta,
        Externalizable,
        Packable,
        DOMCustomRecreatable {

    /**
     * The UID comes from SerialVersionHelper for this class rather than from a literal, so
     * serialized compatibility follows whatever that helper returns for UserDelta.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(UserDelta.class);

    /** A constant specifying that no changes occured, clients can compare
     * a BusinessObjectDelta to this constant, to find out whether they can
     * optimize their processing.
     */
    public static final UserDelta NO_CHANGE = new UserDelta();

    /**
     * Each flag is a distinct power of two, from 1 up to 131072, one per attribute, so a set of
     * changed attributes is their bitwise OR. Every per-field sequence below follows this same bit
     * order, including the order values are written to and read from the streams. Adding an
     * attribute needs a new bit and a matching step in each of those sequences.
     */
    public static final long PK_CHANGED = 1;
    public static final long LOGIN_NAME_CHANGED = 2;
    public static final long CUSTOM_DATA_CHANGED = 4;
    public static final long USER_AUTHENTICATION_INFO_CHANGED = 8;
    public static final long SUPER_AUTHENTICATION_INFO_CHANGED = 16;
    public static final long USER_AUTHORIZATIONS_CHANGED = 32;
    public static final long ACTIVE_CHANGED = 64;
    public static final long NODE_CHANGED = 128;
    public static final long HOUSE_CHANGED = 256;
    public static final long PERMISSIONS_CHANGED = 512;
    public static final long CONNECTED_SESSION_RECORDS_CHANGED = 1024;
    public static final long LAST_CONNECTED_SESSION_RECORD_CHANGED = 2048;
    public static final long QUOTA_XML_CHANGED = 4096;
    public static final long ALLOWED_VIEWING_NODES_CHANGED = 8192;
    public static final long FIRST_REPORTABLE_DAY_CHANGED = 16384;
    public static final long LAST_REPORTABLE_DAY_CHANGED = 32768;
    public static final long SUPER_PROPERTIES_CHANGED = 65536;
    public static final long BUSINESS_PROPERTIES_CHANGED = 131072;
    /**
     * 387 is 256+128+2+1, that is HOUSE_CHANGED, NODE_CHANGED, LOGIN_NAME_CHANGED and PK_CHANGED
     * together.
     */
    public static final long CONST_PROPERTIES = 387L;
    /**
     * 261119 is ALL_PROPERTIES minus 1024, so it holds every flag except
     * CONNECTED_SESSION_RECORDS_CHANGED.
     */
    public static final long PERSISTENT_PROPERTIES = 261119L;
    /**
     * 262143 is 2^18-1, the OR of all eighteen flags; as a mask it selects every attribute, as -1
     * also does in the two-argument constructor.
     */
    public static final long ALL_PROPERTIES = 262143L;


    // fields should be nonfinal to simplify serialization
    // immutable in encapsulation, so thread safe for read
    private transient int _hash;

    /**
     * Bitmask of the attributes present in this delta. A value field counts only while its bit is
     * set; otherwise it stays at its Java default and is never read. The field is package-private,
     * so code in the same package can read and set it directly.
     */
    long _changed;
    /**
     * The value fields hold new values for flagged attributes only. Null is a legitimate new value
     * here, and "not changed" is told apart from "changed to null" only by the bit in _changed.
     */
    private UserPK _pk;
    private String _loginName;
    private String _customData;
    private String _userAuthenticationInfo;
    private String _superAuthenticationInfo;
    /**
     * Sets like this one are compared with equals in the constructor, so two distinct but equal
     * sets produce no change.
     */
    private UserAuthorizationPKSet _userAuthorizations;
    private boolean _active;
    private NodePK _node;
    private HousePK _house;
    private UserPermissions _permissions;
    private SessionRecordPKSet _connectedSessionRecords;
    private SessionRecordPK _lastConnectedSessionRecord;
    private String _quotaXML;
    /** Which nodes can the user see the positions of? */
    private NodePKSet _allowedViewingNodes;
    /**
     * Both reportable-day bounds are tracked by separate flags, so a delta may carry one bound
     * without the other.
     */
    private Day _firstReportableDay;
    private Day _lastReportableDay;
    /**
     * Both property maps are compared and stored by reference to the ImmutableProperties objects;
     * no copy is taken here.
     */
    private ImmutableProperties _superProperties;
    private ImmutableProperties _businessProperties;


    /** Create an empty user delta (no attributes changed). */
    public UserDelta() {
        // nothing
    }

    /** Create a user delta comparing all attributes for changes. */
    public UserDelta(User oldObj,
            User newObj) {
        // -1 has every bit set in two's complement, so every one of the eighteen attribute checks
        // below runs.
        this(oldObj, newObj, -1);
    }

    /** Create a user delta comparing selected properties.
     *
     * @param changeMask defines which attributes to compare, only attributes
     * that are selected (==1) in the mask and that differ between the objects
     * will be included in the delta.
     */
    public UserDelta(User oldObj,
            User newObj, long changeMask) {

        // The same non-null instance on both sides cannot differ in anything, so the delta is left
        // with _changed 0 and all fields at their defaults.
        if (oldObj==newObj && newObj!=null) {
            // no changes
            return;
        }


        // Each block runs only when its bit is in changeMask. With a null oldObj the attribute is
        // recorded without comparison, which gives a full snapshot of newObj. Otherwise it is
        // recorded when the values differ under a null-aware test: the same reference, or both
        // non-null and equal, counts as unchanged. One null and one non-null counts as a change.
        // Example: mask 66 (LOGIN_NAME_CHANGED|ACTIVE_CHANGED) compares only those two, and if
        // only the login name differs _changed ends as 2.
        if ((changeMask&PK_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getPK()==newObj.getPK())
                            || (oldObj.getPK()!=null && newObj.getPK()!=null
                                     && oldObj.getPK().equals(newObj.getPK())))) {
                // The flag and the value are set in the same statement, so getNewPK afterwards
                // returns newObj's key, which may be null.
                _changed|=PK_CHANGED; _pk = newObj.getPK();
            }
        }

        // Login names are compared with String.equals, so case differences count as changes.
        if ((changeMask&LOGIN_NAME_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getLoginName()==newObj.getLoginName())
                            || (oldObj.getLoginName()!=null && newObj.getLoginName()!=null
                                     && oldObj.getLoginName().equals(newObj.getLoginName())))) {
                _changed|=LOGIN_NAME_CHANGED; _loginName = newObj.getLoginName();
            }
        }

        // Same null-aware comparison, applied to the custom data string.
        if ((changeMask&CUSTOM_DATA_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getCustomData()==newObj.getCustomData())
                            || (oldObj.getCustomData()!=null && newObj.getCustomData()!=null
                                     && oldObj.getCustomData().equals(newObj.getCustomData())))) {
                _changed|=CUSTOM_DATA_CHANGED; _customData = newObj.getCustomData();
            }
        }

        // Both authentication info strings are compared by content; neither is length-checked
        // here, unlike in the withSet methods.
        if ((changeMask&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getUserAuthenticationInfo()==newObj.getUserAuthenticationInfo())
                            || (oldObj.getUserAuthenticationInfo()!=null && newObj.getUserAuthenticationInfo()!=null
                                     && oldObj.getUserAuthenticationInfo().equals(newObj.getUserAuthenticationInfo())))) {
                _changed|=USER_AUTHENTICATION_INFO_CHANGED; _userAuthenticationInfo = newObj.getUserAuthenticationInfo();
            }
        }

        if ((changeMask&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getSuperAuthenticationInfo()==newObj.getSuperAuthenticationInfo())
                            || (oldObj.getSuperAuthenticationInfo()!=null && newObj.getSuperAuthenticationInfo()!=null
                                     && oldObj.getSuperAuthenticationInfo().equals(newObj.getSuperAuthenticationInfo())))) {
                _changed|=SUPER_AUTHENTICATION_INFO_CHANGED; _superAuthenticationInfo = newObj.getSuperAuthenticationInfo();
            }
        }

        // The authorization set is taken by reference from newObj when recorded.
        if ((changeMask&USER_AUTHORIZATIONS_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getUserAuthorizations()==newObj.getUserAuthorizations())
                            || (oldObj.getUserAuthorizations()!=null && newObj.getUserAuthorizations()!=null
                                     && oldObj.getUserAuthorizations().equals(newObj.getUserAuthorizations())))) {
                _changed|=USER_AUTHORIZATIONS_CHANGED; _userAuthorizations = newObj.getUserAuthorizations();
            }
        }

        // A primitive boolean, so plain == is enough and there is no null case. With a null oldObj
        // the current value is recorded even when it is false.
        if ((changeMask&ACTIVE_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.isActive()==newObj.isActive()))) {
                _changed|=ACTIVE_CHANGED; _active = newObj.isActive();
            }
        }

        // Node keys use the same null-aware equality as the other reference-typed attributes.
        if ((changeMask&NODE_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getNode()==newObj.getNode())
                            || (oldObj.getNode()!=null && newObj.getNode()!=null
                                     && oldObj.getNode().equals(newObj.getNode())))) {
                _changed|=NODE_CHANGED; _node = newObj.getNode();
            }
        }

        if ((changeMask&HOUSE_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getHouse()==newObj.getHouse())
                            || (oldObj.getHouse()!=null && newObj.getHouse()!=null
                                     && oldObj.getHouse().equals(newObj.getHouse())))) {
                _changed|=HOUSE_CHANGED; _house = newObj.getHouse();
            }
        }

        // Permissions are recorded by reference, so the delta shares the UserPermissions object
        // held by newObj.
        if ((changeMask&PERMISSIONS_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getPermissions()==newObj.getPermissions())
                            || (oldObj.getPermissions()!=null && newObj.getPermissions()!=null
                                     && oldObj.getPermissions().equals(newObj.getPermissions())))) {
                _changed|=PERMISSIONS_CHANGED; _permissions = newObj.getPermissions();
            }
        }

        // Connected session records are compared like any other attribute here, though
        // PERSISTENT_PROPERTIES leaves this bit out; a caller passing that mask skips this block.
        if ((changeMask&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getConnectedSessionRecords()==newObj.getConnectedSessionRecords())
                            || (oldObj.getConnectedSessionRecords()!=null && newObj.getConnectedSessionRecords()!=null
                                     && oldObj.getConnectedSessionRecords().equals(newObj.getConnectedSessionRecords())))) {
                _changed|=CONNECTED_SESSION_RECORDS_CHANGED; _connectedSessionRecords = newObj.getConnectedSessionRecords();
            }
        }

        if ((changeMask&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getLastConnectedSessionRecord()==newObj.getLastConnectedSessionRecord())
                            || (oldObj.getLastConnectedSessionRecord()!=null && newObj.getLastConnectedSessionRecord()!=null
                                     && oldObj.getLastConnectedSessionRecord().equals(newObj.getLastConnectedSessionRecord())))) {
                _changed|=LAST_CONNECTED_SESSION_RECORD_CHANGED; _lastConnectedSessionRecord = newObj.getLastConnectedSessionRecord();
            }
        }

        // The quota string is compared as text; two XML strings that differ only in formatting
        // count as a change.
        if ((changeMask&QUOTA_XML_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getQuotaXML()==newObj.getQuotaXML())
                            || (oldObj.getQuotaXML()!=null && newObj.getQuotaXML()!=null
                                     && oldObj.getQuotaXML().equals(newObj.getQuotaXML())))) {
                _changed|=QUOTA_XML_CHANGED; _quotaXML = newObj.getQuotaXML();
            }
        }

        if ((changeMask&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getAllowedViewingNodes()==newObj.getAllowedViewingNodes())
                            || (oldObj.getAllowedViewingNodes()!=null && newObj.getAllowedViewingNodes()!=null
                                     && oldObj.getAllowedViewingNodes().equals(newObj.getAllowedViewingNodes())))) {
                _changed|=ALLOWED_VIEWING_NODES_CHANGED; _allowedViewingNodes = newObj.getAllowedViewingNodes();
            }
        }

        // Day values are compared with Day.equals; a change from a day to null, or back, is
        // recorded.
        if ((changeMask&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getFirstReportableDay()==newObj.getFirstReportableDay())
                            || (oldObj.getFirstReportableDay()!=null && newObj.getFirstReportableDay()!=null
                                     && oldObj.getFirstReportableDay().equals(newObj.getFirstReportableDay())))) {
                _changed|=FIRST_REPORTABLE_DAY_CHANGED; _firstReportableDay = newObj.getFirstReportableDay();
            }
        }

        if ((changeMask&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getLastReportableDay()==newObj.getLastReportableDay())
                            || (oldObj.getLastReportableDay()!=null && newObj.getLastReportableDay()!=null
                                     && oldObj.getLastReportableDay().equals(newObj.getLastReportableDay())))) {
                _changed|=LAST_REPORTABLE_DAY_CHANGED; _lastReportableDay = newObj.getLastReportableDay();
            }
        }

        // ImmutableProperties are compared with equals, so equal content in distinct objects
        // produces no change.
        if ((changeMask&SUPER_PROPERTIES_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getSuperProperties()==newObj.getSuperProperties())
                            || (oldObj.getSuperProperties()!=null && newObj.getSuperProperties()!=null
                                     && oldObj.getSuperProperties().equals(newObj.getSuperProperties())))) {
                _changed|=SUPER_PROPERTIES_CHANGED; _superProperties = newObj.getSuperProperties();
            }
        }

        if ((changeMask&BUSINESS_PROPERTIES_CHANGED)!=0) {
            if ((oldObj==null)
                    || !((oldObj.getBusinessProperties()==newObj.getBusinessProperties())
                            || (oldObj.getBusinessProperties()!=null && newObj.getBusinessProperties()!=null
                                     && oldObj.getBusinessProperties().equals(newObj.getBusinessProperties())))) {
                _changed|=BUSINESS_PROPERTIES_CHANGED; _businessProperties = newObj.getBusinessProperties();
            }
        }

    }

    /** Return whether or not this delta is empty, ie. whether or not it
     * represents no changes.
     *
     * <p>Empty deltas should be represented by the {@link #NO_CHANGE}
     * constant.
     */
    public boolean isEmpty() {
        // Tests only the bitmask, so any delta with no flags is empty, even when it is a distinct
        // instance and not NO_CHANGE. A reference comparison with NO_CHANGE recognises only that
        // one shared instance.
        return _changed==0;
    }

    /** Return a long value describing which attributes are changed,
     * see e.g. {@link #PK_CHANGED}.
     */
    public long getChanged() {
        // The raw mask; test it with the flag constants, e.g. (getChanged()&ACTIVE_CHANGED)!=0, or
        // pass it to cloneSubset, appendFieldNames or appendFieldValues.
        return _changed;
    }

    /** Return whether or not PK has been changed.
     *
     * @see #getNewPK
     */
    public boolean isPKChanged() {
        // A bit test only; the new value may still be null when this returns true.
        return (_changed&PK_CHANGED)!=0;
    }

    /** Return the new value of PK if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isPKChanged
     */
    public UserPK getNewPK() {
        // Throwing keeps a caller from reading the default null of an unflagged field as if it
        // were a new null value; check isPKChanged or getChanged first.
        if ((_changed&PK_CHANGED)==0L)
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }

    /** Return a new Delta with the new PK value set, does not
     * alter this object.
     */
    public UserDelta withSetPK(UserPK newPK) {
        // cloneSubset with the complement mask copies every other flagged attribute and drops PK;
        // then the flag and the value are set on the copy. This works whether or not PK was
        // already flagged. Example: on a delta with _changed 66, withSetPK gives a new delta with
        // _changed 67 and leaves this one at 66.
        UserDelta ret = (UserDelta)cloneSubset(~PK_CHANGED);
        ret._changed |= PK_CHANGED;
        ret._pk = newPK;
        return ret;
    }

    /** Return whether or not LOGIN_NAME has been changed.
     *
     * @see #getNewLoginName
     */
    public boolean isLoginNameChanged() {
        return (_changed&LOGIN_NAME_CHANGED)!=0;
    }

    /** Return the new value of LOGIN_NAME if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isLoginNameChanged
     */
    public String getNewLoginName() {
        // Same guard as getNewPK: an unflagged login name throws rather than returning the stored
        // null.
        if ((_changed&LOGIN_NAME_CHANGED)==0L)
            throw new IllegalStateException("no new loginName value available");
        return _loginName;
    }

    /** Return a new Delta with the new LOGIN_NAME value set, does not
     * alter this object.
     *
     * @param newLoginName New String value accepted (max length 20).
     */
    public UserDelta withSetLoginName(String newLoginName) {
        // The length is checked before copying, so an oversize name throws
        // IllegalArgumentException and no delta is created. Null passes. The limit of 20 is
        // enforced only here: values taken from a User in the constructor or read from a stream
        // are not checked.
        if (newLoginName!=null && newLoginName.length()>20)
            throw new IllegalArgumentException("string '"+newLoginName+"' is too long, max allowed length is "+20);
        // Built through cloneSubset, so a previous login name in this delta is replaced on the
        // copy, not merged.
        UserDelta ret = (UserDelta)cloneSubset(~LOGIN_NAME_CHANGED);
        ret._changed |= LOGIN_NAME_CHANGED;
        ret._loginName = newLoginName;
        return ret;
    }

    /** Return whether or not CUSTOM_DATA has been changed.
     *
     * @see #getNewCustomData
     */
    public boolean isCustomDataChanged() {
        return (_changed&CUSTOM_DATA_CHANGED)!=0;
    }

    /** Return the new value of CUSTOM_DATA if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isCustomDataChanged
     */
    public String getNewCustomData() {
        // Returns the stored string as is, which may be null when the change was to null.
        if ((_changed&CUSTOM_DATA_CHANGED)==0L)
            throw new IllegalStateException("no new customData value available");
        return _customData;
    }

    /** Return a new Delta with the new CUSTOM_DATA value set, does not
     * alter this object.
     *
     * @param newCustomData New String value accepted (max length 100).
     */
    public UserDelta withSetCustomData(String newCustomData) {
        // Same check as withSetLoginName with a limit of 100. A string of exactly 100 characters
        // is accepted because the test is strictly greater-than.
        if (newCustomData!=null && newCustomData.length()>100)
            throw new IllegalArgumentException("string '"+newCustomData+"' is too long, max allowed length is "+100);
        UserDelta ret = (UserDelta)cloneSubset(~CUSTOM_DATA_CHANGED);
        ret._changed |= CUSTOM_DATA_CHANGED;
        ret._customData = newCustomData;
        return ret;
    }

    /** Return whether or not USER_AUTHENTICATION_INFO has been changed.
     *
     * @see #getNewUserAuthenticationInfo
     */
    public boolean isUserAuthenticationInfoChanged() {
        return (_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0;
    }

    /** Return the new value of USER_AUTHENTICATION_INFO if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isUserAuthenticationInfoChanged
     */
    public String getNewUserAuthenticationInfo() {
        if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)==0L)
            throw new IllegalStateException("no new userAuthenticationInfo value available");
        return _userAuthenticationInfo;
    }

    /** Return a new Delta with the new USER_AUTHENTICATION_INFO value set, does not
     * alter this object.
     *
     * @param newUserAuthenticationInfo New String value accepted (max length 2000).
     */
    public UserDelta withSetUserAuthenticationInfo(String newUserAuthenticationInfo) {
        // Limit 2000, the same as for the super authentication info. The exception message embeds
        // the rejected string in full.
        if (newUserAuthenticationInfo!=null && newUserAuthenticationInfo.length()>2000)
            throw new IllegalArgumentException("string '"+newUserAuthenticationInfo+"' is too long, max allowed length is "+2000);
        UserDelta ret = (UserDelta)cloneSubset(~USER_AUTHENTICATION_INFO_CHANGED);
        ret._changed |= USER_AUTHENTICATION_INFO_CHANGED;
        ret._userAuthenticationInfo = newUserAuthenticationInfo;
        return ret;
    }

    /** Return whether or not SUPER_AUTHENTICATION_INFO has been changed.
     *
     * @see #getNewSuperAuthenticationInfo
     */
    public boolean isSuperAuthenticationInfoChanged() {
        return (_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0;
    }

    /** Return the new value of SUPER_AUTHENTICATION_INFO if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isSuperAuthenticationInfoChanged
     */
    public String getNewSuperAuthenticationInfo() {
        if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)==0L)
            throw new IllegalStateException("no new superAuthenticationInfo value available");
        return _superAuthenticationInfo;
    }

    /** Return a new Delta with the new SUPER_AUTHENTICATION_INFO value set, does not
     * alter this object.
     *
     * @param newSuperAuthenticationInfo New String value accepted (max length 2000).
     */
    public UserDelta withSetSuperAuthenticationInfo(String newSuperAuthenticationInfo) {
        // The same 2000-character rule as the user authentication info, applied to the super
        // authentication info.
        if (newSuperAuthenticationInfo!=null && newSuperAuthenticationInfo.length()>2000)
            throw new IllegalArgumentException("string '"+newSuperAuthenticationInfo+"' is too long, max allowed length is "+2000);
        UserDelta ret = (UserDelta)cloneSubset(~SUPER_AUTHENTICATION_INFO_CHANGED);
        ret._changed |= SUPER_AUTHENTICATION_INFO_CHANGED;
        ret._superAuthenticationInfo = newSuperAuthenticationInfo;
        return ret;
    }

    /** Return whether or not USER_AUTHORIZATIONS has been changed.
     *
     * @see #getNewUserAuthorizations
     */
    public boolean isUserAuthorizationsChanged() {
        return (_changed&USER_AUTHORIZATIONS_CHANGED)!=0;
    }

    /** Return the new value of USER_AUTHORIZATIONS if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isUserAuthorizationsChanged
     */
    public UserAuthorizationPKSet getNewUserAuthorizations() {
        if ((_changed&USER_AUTHORIZATIONS_CHANGED)==0L)
            throw new IllegalStateException("no new userAuthorizations value available");
        return _userAuthorizations;
    }

    /** Return a new Delta with the new USER_AUTHORIZATIONS value set, does not
     * alter this object.
     */
    public UserDelta withSetUserAuthorizations(UserAuthorizationPKSet newUserAuthorizations) {
        // No length or content check for this type; any set, or null, is stored as given.
        UserDelta ret = (UserDelta)cloneSubset(~USER_AUTHORIZATIONS_CHANGED);
        ret._changed |= USER_AUTHORIZATIONS_CHANGED;
        ret._userAuthorizations = newUserAuthorizations;
        return ret;
    }

    /** Return whether or not ACTIVE has been changed.
     *
     * @see #getNewActive
     */
    public boolean isActiveChanged() {
        return (_changed&ACTIVE_CHANGED)!=0;
    }

    /** Return the new value of ACTIVE if it has been changed,
     * throw IllegalStateException otherwise.
     *
     * @see #isActiveChanged
     */
    public boolean getNewActive() {
        // The primitive false that an unflagged delta holds is never returned; the exception is
        // thrown instead, so a false from here is always a new value of false.
        if ((_changed&ACTIVE_CHANGED)==0L)
            throw new IllegalStateException("no new active value available");
        return _active;
    }

    /** Return a new Delta with the new ACTIVE value set, does not
     * alter this object.
     */
    public UserDelta withSetActive(boolean newActive) {
        // Works for both true and false; the copy is flagged even when the value equals what the
        // user already has.
        UserDelta ret = (UserDelta)cloneSubset(~ACTIVE_CHANGED);
        ret._changed |= ACTIVE_CHANGED;
        ret._active = newActive;
        return ret;
    }

    /** Return whether or not NODE has been changed.
     *
     * @see #getNewNode
     */
    public boolean isNodeChanged() {
        return (_changed&NODE_CHANGED)!=0;
    }

    /** Return the new value of NODE if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isNodeChanged
     */
    public NodePK getNewNode() {
        // Guarded like every other getter, so callers iterating flags may call it only when
        // NODE_CHANGED is set.
        if ((_changed&NODE_CHANGED)==0L)
            throw new IllegalStateException("no new node value available");
        return _node;
    }

    /** Return a new Delta with the new NODE value set, does not
     * alter this object.
     */
    public UserDelta withSetNode(NodePK newNode) {
        // The node key is stored by reference with no validation.
        UserDelta ret = (UserDelta)cloneSubset(~NODE_CHANGED);
        ret._changed |= NODE_CHANGED;
        ret._node = newNode;
        return ret;
    }

    /** Return whether or not HOUSE has been changed.
     *
     * @see #getNewHouse
     */
    public boolean isHouseChanged() {
        return (_changed&HOUSE_CHANGED)!=0;
    }

    /** Return the new value of HOUSE if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isHouseChanged
     */
    public HousePK getNewHouse() {
        if ((_changed&HOUSE_CHANGED)==0L)
            throw new IllegalStateException("no new house value available");
        return _house;
    }

    /** Return a new Delta with the new HOUSE value set, does not
     * alter this object.
     */
    public UserDelta withSetHouse(HousePK newHouse) {
        // Same copy-then-flag pattern as withSetNode, for the house key.
        UserDelta ret = (UserDelta)cloneSubset(~HOUSE_CHANGED);
        ret._changed |= HOUSE_CHANGED;
        ret._house = newHouse;
        return ret;
    }

    /** Return whether or not PERMISSIONS has been changed.
     *
     * @see #getNewPermissions
     */
    public boolean isPermissionsChanged() {
        return (_changed&PERMISSIONS_CHANGED)!=0;
    }

    /** Return the new value of PERMISSIONS if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isPermissionsChanged
     */
    public UserPermissions getNewPermissions() {
        if ((_changed&PERMISSIONS_CHANGED)==0L)
            throw new IllegalStateException("no new permissions value available");
        return _permissions;
    }

    /** Return a new Delta with the new PERMISSIONS value set, does not
     * alter this object.
     */
    public UserDelta withSetPermissions(UserPermissions newPermissions) {
        // The permissions object is shared between this call's argument and the new delta.
        UserDelta ret = (UserDelta)cloneSubset(~PERMISSIONS_CHANGED);
        ret._changed |= PERMISSIONS_CHANGED;
        ret._permissions = newPermissions;
        return ret;
    }

    /** Return whether or not CONNECTED_SESSION_RECORDS has been changed.
     *
     * @see #getNewConnectedSessionRecords
     */
    public boolean isConnectedSessionRecordsChanged() {
        return (_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0;
    }

    /** Return the new value of CONNECTED_SESSION_RECORDS if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isConnectedSessionRecordsChanged
     */
    public SessionRecordPKSet getNewConnectedSessionRecords() {
        if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)==0L)
            throw new IllegalStateException("no new connectedSessionRecords value available");
        return _connectedSessionRecords;
    }

    /** Return a new Delta with the new CONNECTED_SESSION_RECORDS value set, does not
     * alter this object.
     */
    public UserDelta withSetConnectedSessionRecords(SessionRecordPKSet newConnectedSessionRecords) {
        // Sets this flag even though PERSISTENT_PROPERTIES excludes it; masking with
        // PERSISTENT_PROPERTIES later through cloneSubset would drop it again.
        UserDelta ret = (UserDelta)cloneSubset(~CONNECTED_SESSION_RECORDS_CHANGED);
        ret._changed |= CONNECTED_SESSION_RECORDS_CHANGED;
        ret._connectedSessionRecords = newConnectedSessionRecords;
        return ret;
    }

    /** Return whether or not LAST_CONNECTED_SESSION_RECORD has been changed.
     *
     * @see #getNewLastConnectedSessionRecord
     */
    public boolean isLastConnectedSessionRecordChanged() {
        return (_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0;
    }

    /** Return the new value of LAST_CONNECTED_SESSION_RECORD if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isLastConnectedSessionRecordChanged
     */
    public SessionRecordPK getNewLastConnectedSessionRecord() {
        if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)==0L)
            throw new IllegalStateException("no new lastConnectedSessionRecord value available");
        return _lastConnectedSessionRecord;
    }

    /** Return a new Delta with the new LAST_CONNECTED_SESSION_RECORD value set, does not
     * alter this object.
     */
    public UserDelta withSetLastConnectedSessionRecord(SessionRecordPK newLastConnectedSessionRecord) {
        // A single session record key, independent of the connected set above; setting one does
        // not touch the other.
        UserDelta ret = (UserDelta)cloneSubset(~LAST_CONNECTED_SESSION_RECORD_CHANGED);
        ret._changed |= LAST_CONNECTED_SESSION_RECORD_CHANGED;
        ret._lastConnectedSessionRecord = newLastConnectedSessionRecord;
        return ret;
    }

    /** Return whether or not QUOTA_XML has been changed.
     *
     * @see #getNewQuotaXML
     */
    public boolean isQuotaXMLChanged() {
        return (_changed&QUOTA_XML_CHANGED)!=0;
    }

    /** Return the new value of QUOTA_XML if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isQuotaXMLChanged
     */
    public String getNewQuotaXML() {
        if ((_changed&QUOTA_XML_CHANGED)==0L)
            throw new IllegalStateException("no new quotaXML value available");
        return _quotaXML;
    }

    /** Return a new Delta with the new QUOTA_XML value set, does not
     * alter this object.
     */
    public UserDelta withSetQuotaXML(String newQuotaXML) {
        // Unlike the string setters above, the quota XML has no length limit and is neither parsed
        // nor validated here.
        UserDelta ret = (UserDelta)cloneSubset(~QUOTA_XML_CHANGED);
        ret._changed |= QUOTA_XML_CHANGED;
        ret._quotaXML = newQuotaXML;
        return ret;
    }

    /** Return whether or not ALLOWED_VIEWING_NODES has been changed.
     *
     * @see #getNewAllowedViewingNodes
     */
    public boolean isAllowedViewingNodesChanged() {
        return (_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0;
    }

    /** Return the new value of ALLOWED_VIEWING_NODES if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isAllowedViewingNodesChanged
     */
    public NodePKSet getNewAllowedViewingNodes() {
        if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)==0L)
            throw new IllegalStateException("no new allowedViewingNodes value available");
        return _allowedViewingNodes;
    }

    /** Return a new Delta with the new ALLOWED_VIEWING_NODES value set, does not
     * alter this object.
     */
    public UserDelta withSetAllowedViewingNodes(NodePKSet newAllowedViewingNodes) {
        // The node set is stored by reference; no check ties it to the node attribute.
        UserDelta ret = (UserDelta)cloneSubset(~ALLOWED_VIEWING_NODES_CHANGED);
        ret._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        ret._allowedViewingNodes = newAllowedViewingNodes;
        return ret;
    }

    /** Return whether or not FIRST_REPORTABLE_DAY has been changed.
     *
     * @see #getNewFirstReportableDay
     */
    public boolean isFirstReportableDayChanged() {
        return (_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0;
    }

    /** Return the new value of FIRST_REPORTABLE_DAY if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isFirstReportableDayChanged
     */
    public Day getNewFirstReportableDay() {
        if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)==0L)
            throw new IllegalStateException("no new firstReportableDay value available");
        return _firstReportableDay;
    }

    /** Return a new Delta with the new FIRST_REPORTABLE_DAY value set, does not
     * alter this object.
     */
    public UserDelta withSetFirstReportableDay(Day newFirstReportableDay) {
        // No ordering check against the last reportable day: either bound can be set to any Day or
        // null.
        UserDelta ret = (UserDelta)cloneSubset(~FIRST_REPORTABLE_DAY_CHANGED);
        ret._changed |= FIRST_REPORTABLE_DAY_CHANGED;
        ret._firstReportableDay = newFirstReportableDay;
        return ret;
    }

    /** Return whether or not LAST_REPORTABLE_DAY has been changed.
     *
     * @see #getNewLastReportableDay
     */
    public boolean isLastReportableDayChanged() {
        return (_changed&LAST_REPORTABLE_DAY_CHANGED)!=0;
    }

    /** Return the new value of LAST_REPORTABLE_DAY if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isLastReportableDayChanged
     */
    public Day getNewLastReportableDay() {
        if ((_changed&LAST_REPORTABLE_DAY_CHANGED)==0L)
            throw new IllegalStateException("no new lastReportableDay value available");
        return _lastReportableDay;
    }

    /** Return a new Delta with the new LAST_REPORTABLE_DAY value set, does not
     * alter this object.
     */
    public UserDelta withSetLastReportableDay(Day newLastReportableDay) {
        // Same pattern as withSetFirstReportableDay for the upper bound.
        UserDelta ret = (UserDelta)cloneSubset(~LAST_REPORTABLE_DAY_CHANGED);
        ret._changed |= LAST_REPORTABLE_DAY_CHANGED;
        ret._lastReportableDay = newLastReportableDay;
        return ret;
    }

    /** Return whether or not SUPER_PROPERTIES has been changed.
     *
     * @see #getNewSuperProperties
     */
    public boolean isSuperPropertiesChanged() {
        return (_changed&SUPER_PROPERTIES_CHANGED)!=0;
    }

    /** Return the new value of SUPER_PROPERTIES if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isSuperPropertiesChanged
     */
    public ImmutableProperties getNewSuperProperties() {
        if ((_changed&SUPER_PROPERTIES_CHANGED)==0L)
            throw new IllegalStateException("no new superProperties value available");
        return _superProperties;
    }

    /** Return a new Delta with the new SUPER_PROPERTIES value set, does not
     * alter this object.
     */
    public UserDelta withSetSuperProperties(ImmutableProperties newSuperProperties) {
        // The properties object is stored by reference.
        UserDelta ret = (UserDelta)cloneSubset(~SUPER_PROPERTIES_CHANGED);
        ret._changed |= SUPER_PROPERTIES_CHANGED;
        ret._superProperties = newSuperProperties;
        return ret;
    }

    /** Return whether or not BUSINESS_PROPERTIES has been changed.
     *
     * @see #getNewBusinessProperties
     */
    public boolean isBusinessPropertiesChanged() {
        return (_changed&BUSINESS_PROPERTIES_CHANGED)!=0;
    }

    /** Return the new value of BUSINESS_PROPERTIES if it has been changed
     * (new value may be null), throw IllegalStateException otherwise.
     *
     * @see #isBusinessPropertiesChanged
     */
    public ImmutableProperties getNewBusinessProperties() {
        if ((_changed&BUSINESS_PROPERTIES_CHANGED)==0L)
            throw new IllegalStateException("no new businessProperties value available");
        return _businessProperties;
    }

    /** Return a new Delta with the new BUSINESS_PROPERTIES value set, does not
     * alter this object.
     */
    public UserDelta withSetBusinessProperties(ImmutableProperties newBusinessProperties) {
        // Same as withSetSuperProperties, for the business properties flag.
        UserDelta ret = (UserDelta)cloneSubset(~BUSINESS_PROPERTIES_CHANGED);
        ret._changed |= BUSINESS_PROPERTIES_CHANGED;
        ret._businessProperties = newBusinessProperties;
        return ret;
    }


    // Methods required by BusinessObjectDelta

    /** Return a new BusinessObjectDelta that combines this delta with argument delta,
     * where the changed values in the argument delta override any conflicting values in
     * this delta.
     */
    public BusinessObjectDelta join(BusinessObjectDelta other) {
        // The cast means other must be a UserDelta, else ClassCastException. The two-element array
        // goes to the static join, where the later element, other, wins on any attribute both
        // deltas flag; neither input is modified.
        return UserDelta.join(new UserDelta[]
                {this,
                        (UserDelta)other});
    }

    /** Apply the changed values in this delta to the argument {@link User}
     */
    public void applyTo(BusinessObject bo) {
        // An empty delta returns before touching the interceptor, so applying NO_CHANGE causes no
        // before or after callbacks.
        if (_changed==0) {
            return;
        }
        // The cast requires a User; any other BusinessObject throws ClassCastException before
        // anything is changed.
        User obj = (User)bo;

        // The current interceptor is taken off before the setters run, so they execute with none
        // installed. The saved one receives a single before-call here and a single after-call in
        // the finally block, around the whole batch rather than per setter.
        BusinessObject.Interceptor oldInterceptor =
            obj._getInterceptor();
        obj._setInterceptor(null);
        // The context returned by the before-call is kept and passed back unchanged to the
        // after-call.
        Object ctx =
            oldInterceptor==null ? null : oldInterceptor.businessObjectBeforeTransientChange(obj);
        try {
            // Setters run in flag order, from PK to businessProperties, and only for flagged
            // attributes, so unflagged attributes of obj keep their current values.
            if ((_changed&PK_CHANGED)!=0) {
                obj.setPK(_pk);
            }
            if ((_changed&LOGIN_NAME_CHANGED)!=0) {
                obj.setLoginName(_loginName);
            }
            if ((_changed&CUSTOM_DATA_CHANGED)!=0) {
                obj.setCustomData(_customData);
            }
            if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
                obj.setUserAuthenticationInfo(_userAuthenticationInfo);
            }
            if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
                obj.setSuperAuthenticationInfo(_superAuthenticationInfo);
            }
            if ((_changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
                obj.setUserAuthorizations(_userAuthorizations);
            }
            if ((_changed&ACTIVE_CHANGED)!=0) {
                obj.setActive(_active);
            }
            if ((_changed&NODE_CHANGED)!=0) {
                obj.setNode(_node);
            }
            if ((_changed&HOUSE_CHANGED)!=0) {
                obj.setHouse(_house);
            }
            if ((_changed&PERMISSIONS_CHANGED)!=0) {
                obj.setPermissions(_permissions);
            }
            if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
                obj.setConnectedSessionRecords(_connectedSessionRecords);
            }
            if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
                obj.setLastConnectedSessionRecord(_lastConnectedSessionRecord);
            }
            if ((_changed&QUOTA_XML_CHANGED)!=0) {
                obj.setQuotaXML(_quotaXML);
            }
            if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
                obj.setAllowedViewingNodes(_allowedViewingNodes);
            }
            if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
                obj.setFirstReportableDay(_firstReportableDay);
            }
            if ((_changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
                obj.setLastReportableDay(_lastReportableDay);
            }
            if ((_changed&SUPER_PROPERTIES_CHANGED)!=0) {
                obj.setSuperProperties(_superProperties);
            }
            if ((_changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
                obj.setBusinessProperties(_businessProperties);
            }
        } finally {
            // Runs even when a setter throws, so the interceptor is put back and still gets its
            // after-call. If there was no interceptor at the start, obj is left with none.
            if (oldInterceptor!=null) {
                obj._setInterceptor(oldInterceptor);
                oldInterceptor.businessObjectAfterTransientChange(
                        obj, ctx);
            }
        }
    }

    /** Return a new BusinessObjectDelta that includes the changed values in this
     * delta, filtered by a changeMask. See e.g. {@link #PK_CHANGED}.
     */
    public BusinessObjectDelta cloneSubset(long changeMask) {
        // Builds a fresh delta instead of changing this one. Neither this method nor the withSet
        // methods that call it modify the receiver, including NO_CHANGE.
        UserDelta ret = new UserDelta();
        long arg = getChanged();
        // Only attributes both flagged here and selected by changeMask survive. Example: _changed
        // 67 with mask ~PK_CHANGED gives 66. Because arg is a subset of getChanged(), each getter
        // below finds its bit set and never throws.
        arg = arg&changeMask;
        ret._changed = arg;
        if ((arg&PK_CHANGED)!=0) {
            // Values are copied by reference; the new delta shares the same objects as this one.
            ret._pk = getNewPK();
        }
        if ((arg&LOGIN_NAME_CHANGED)!=0) {
            ret._loginName = getNewLoginName();
        }
        if ((arg&CUSTOM_DATA_CHANGED)!=0) {
            ret._customData = getNewCustomData();
        }
        if ((arg&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            ret._userAuthenticationInfo = getNewUserAuthenticationInfo();
        }
        if ((arg&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            ret._superAuthenticationInfo = getNewSuperAuthenticationInfo();
        }
        if ((arg&USER_AUTHORIZATIONS_CHANGED)!=0) {
            ret._userAuthorizations = getNewUserAuthorizations();
        }
        if ((arg&ACTIVE_CHANGED)!=0) {
            ret._active = getNewActive();
        }
        if ((arg&NODE_CHANGED)!=0) {
            ret._node = getNewNode();
        }
        if ((arg&HOUSE_CHANGED)!=0) {
            ret._house = getNewHouse();
        }
        if ((arg&PERMISSIONS_CHANGED)!=0) {
            ret._permissions = getNewPermissions();
        }
        if ((arg&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            ret._connectedSessionRecords = getNewConnectedSessionRecords();
        }
        if ((arg&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            ret._lastConnectedSessionRecord = getNewLastConnectedSessionRecord();
        }
        if ((arg&QUOTA_XML_CHANGED)!=0) {
            ret._quotaXML = getNewQuotaXML();
        }
        if ((arg&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            ret._allowedViewingNodes = getNewAllowedViewingNodes();
        }
        if ((arg&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            ret._firstReportableDay = getNewFirstReportableDay();
        }
        if ((arg&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            ret._lastReportableDay = getNewLastReportableDay();
        }
        if ((arg&SUPER_PROPERTIES_CHANGED)!=0) {
            ret._superProperties = getNewSuperProperties();
        }
        if ((arg&BUSINESS_PROPERTIES_CHANGED)!=0) {
            ret._businessProperties = getNewBusinessProperties();
        }

        // Fields outside arg stay at the defaults of the no-arg constructor.
        return ret;
    }

    /** Append field names for fields that have changed corresponding to the
     * changeMask to a StringBuilder (separated by separator).
     */
    public StringBuilder appendFieldNames(StringBuilder ret, long changeMask, String separator) {
        // first is local, so the separator goes only between names written by this call; text
        // already in ret gets no separator before the first name.
        boolean first = true;

        // Tests changeMask, not _changed: a name is appended for every flag in the mask, whether
        // or not this delta changed that attribute. Example: mask 65 with separator "," appends
        // "PK,active".
        if ((changeMask&PK_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("PK");
        }
        if ((changeMask&LOGIN_NAME_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("loginName");
        }
        if ((changeMask&CUSTOM_DATA_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("customData");
        }
        if ((changeMask&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("userAuthenticationInfo");
        }
        if ((changeMask&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("superAuthenticationInfo");
        }
        if ((changeMask&USER_AUTHORIZATIONS_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("userAuthorizations");
        }
        if ((changeMask&ACTIVE_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("active");
        }
        if ((changeMask&NODE_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("node");
        }
        if ((changeMask&HOUSE_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("house");
        }
        if ((changeMask&PERMISSIONS_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("permissions");
        }
        if ((changeMask&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("connectedSessionRecords");
        }
        if ((changeMask&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("lastConnectedSessionRecord");
        }
        if ((changeMask&QUOTA_XML_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("quotaXML");
        }
        if ((changeMask&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("allowedViewingNodes");
        }
        if ((changeMask&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("firstReportableDay");
        }
        if ((changeMask&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("lastReportableDay");
        }
        if ((changeMask&SUPER_PROPERTIES_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("superProperties");
        }
        if ((changeMask&BUSINESS_PROPERTIES_CHANGED)!=0) {
            if (!first) {ret.append(separator);}
            first = false;
            ret.append("businessProperties");
        }

        // Returns the builder that was passed in, so calls can be chained.
        return ret;
    }

    /** Append field names and values for fields that have changed corresponding
     * to the changeMask to a StringBuilder (separated by fieldValueSeparator and
     * fieldSeparator).
     */
    public StringBuilder appendFieldValues(StringBuilder ret, long changeMask, String fieldSeparator, String fieldValueSeparator) {
        // Same layout as appendFieldNames, but each entry reads its value through the guarded
        // getter. changeMask must therefore be a subset of getChanged(): a bit in the mask that is
        // not set here throws IllegalStateException part way through and leaves ret partly
        // appended.
        boolean first = true;

        if ((changeMask&PK_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            // StringBuilder.append(Object) writes "null" for a null value and the value's toString
            // otherwise.
            ret.append("PK").append(fieldValueSeparator).append(getNewPK());
        }
        if ((changeMask&LOGIN_NAME_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("loginName").append(fieldValueSeparator).append(getNewLoginName());
        }
        if ((changeMask&CUSTOM_DATA_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("customData").append(fieldValueSeparator).append(getNewCustomData());
        }
        if ((changeMask&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("userAuthenticationInfo").append(fieldValueSeparator).append(getNewUserAuthenticationInfo());
        }
        if ((changeMask&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("superAuthenticationInfo").append(fieldValueSeparator).append(getNewSuperAuthenticationInfo());
        }
        if ((changeMask&USER_AUTHORIZATIONS_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("userAuthorizations").append(fieldValueSeparator).append(getNewUserAuthorizations());
        }
        if ((changeMask&ACTIVE_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            // append(boolean) writes true or false.
            ret.append("active").append(fieldValueSeparator).append(getNewActive());
        }
        if ((changeMask&NODE_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("node").append(fieldValueSeparator).append(getNewNode());
        }
        if ((changeMask&HOUSE_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("house").append(fieldValueSeparator).append(getNewHouse());
        }
        if ((changeMask&PERMISSIONS_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("permissions").append(fieldValueSeparator).append(getNewPermissions());
        }
        if ((changeMask&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("connectedSessionRecords").append(fieldValueSeparator).append(getNewConnectedSessionRecords());
        }
        if ((changeMask&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("lastConnectedSessionRecord").append(fieldValueSeparator).append(getNewLastConnectedSessionRecord());
        }
        if ((changeMask&QUOTA_XML_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("quotaXML").append(fieldValueSeparator).append(getNewQuotaXML());
        }
        if ((changeMask&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("allowedViewingNodes").append(fieldValueSeparator).append(getNewAllowedViewingNodes());
        }
        if ((changeMask&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("firstReportableDay").append(fieldValueSeparator).append(getNewFirstReportableDay());
        }
        if ((changeMask&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("lastReportableDay").append(fieldValueSeparator).append(getNewLastReportableDay());
        }
        if ((changeMask&SUPER_PROPERTIES_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("superProperties").append(fieldValueSeparator).append(getNewSuperProperties());
        }
        if ((changeMask&BUSINESS_PROPERTIES_CHANGED)!=0) {
            if (!first) {ret.append(fieldSeparator);}
            first = false;
            ret.append("businessProperties").append(fieldValueSeparator).append(getNewBusinessProperties());
        }

        return ret;
    }



    public static UserDelta join(UserDelta[] deltas) {
        // Joins the whole array. An empty array gives an empty delta, and a null element throws
        // NullPointerException when the loop reaches it.
        return join(deltas, 0, deltas.length);
    }

    /**
     * Joins deltas[start] through deltas[start+len-1]. len 0 gives an empty delta, and a range
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static UserDelta join(UserDelta[] deltas, int start, int len) {

        UserDelta ret = new UserDelta();

        // later deltas take precedence, so walk backwards and only take unset fields
        for (int i = start+len-1; i>=start; --i) {
            UserDelta current = deltas[i];
            // mask keeps this delta's flags that no later delta has already supplied. Example:
            // deltas {A with 3, B with 66}. At B the mask is 66, taking loginName and active. At A
            // the mask is 3 & ~66 = 1, taking only PK. The result has _changed 67, with B's
            // loginName.
            long mask = current.getChanged() & ~ret._changed;

            if ((mask&PK_CHANGED)!=0) {
                ret._pk = current.getNewPK();
            }
            if ((mask&LOGIN_NAME_CHANGED)!=0) {
                ret._loginName = current.getNewLoginName();
            }
            if ((mask&CUSTOM_DATA_CHANGED)!=0) {
                ret._customData = current.getNewCustomData();
            }
            if ((mask&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
                ret._userAuthenticationInfo = current.getNewUserAuthenticationInfo();
            }
            if ((mask&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
                ret._superAuthenticationInfo = current.getNewSuperAuthenticationInfo();
            }
            if ((mask&USER_AUTHORIZATIONS_CHANGED)!=0) {
                ret._userAuthorizations = current.getNewUserAuthorizations();
            }
            if ((mask&ACTIVE_CHANGED)!=0) {
                ret._active = current.getNewActive();
            }
            if ((mask&NODE_CHANGED)!=0) {
                ret._node = current.getNewNode();
            }
            if ((mask&HOUSE_CHANGED)!=0) {
                ret._house = current.getNewHouse();
            }
            if ((mask&PERMISSIONS_CHANGED)!=0) {
                ret._permissions = current.getNewPermissions();
            }
            if ((mask&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
                ret._connectedSessionRecords = current.getNewConnectedSessionRecords();
            }
            if ((mask&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
                ret._lastConnectedSessionRecord = current.getNewLastConnectedSessionRecord();
            }
            if ((mask&QUOTA_XML_CHANGED)!=0) {
                ret._quotaXML = current.getNewQuotaXML();
            }
            if ((mask&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
                ret._allowedViewingNodes = current.getNewAllowedViewingNodes();
            }
            if ((mask&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
                ret._firstReportableDay = current.getNewFirstReportableDay();
            }
            if ((mask&LAST_REPORTABLE_DAY_CHANGED)!=0) {
                ret._lastReportableDay = current.getNewLastReportableDay();
            }
            if ((mask&SUPER_PROPERTIES_CHANGED)!=0) {
                ret._superProperties = current.getNewSuperProperties();
            }
            if ((mask&BUSINESS_PROPERTIES_CHANGED)!=0) {
                ret._businessProperties = current.getNewBusinessProperties();
            }
            // Flags are merged after the values are copied, so the next, earlier delta skips these
            // attributes.
            ret._changed |= mask;
        }
        // Always a fresh delta, never one of the inputs, even when only one delta is joined.
        return ret;
    }

    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // The cached hash is cleared because the fields below are overwritten; hashCode recomputes
        // on its next call.
        _hash=0;
        // The mask comes first so the reader knows which values follow. It uses IOUtil's
        // packed-long encoding, which writeExternal must match.
        _changed = IOUtil.readPackedLong(in);
        // Fields are read in the same flag order writeExternal writes them. Unflagged attributes
        // are absent from the stream and keep their current values. Reordering either method alone
        // would shift every later field.
        if ((_changed&PK_CHANGED)!=0) {
            _pk=(UserPK)IOUtil.readObject(in);
        }
        if ((_changed&LOGIN_NAME_CHANGED)!=0) {
            _loginName=(String)IOUtil.readObject(in);
        }
        if ((_changed&CUSTOM_DATA_CHANGED)!=0) {
            _customData=(String)IOUtil.readObject(in);
        }
        if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            _userAuthenticationInfo=(String)IOUtil.readObject(in);
        }
        if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            _superAuthenticationInfo=(String)IOUtil.readObject(in);
        }
        if ((_changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            _userAuthorizations=(UserAuthorizationPKSet)IOUtil.readObject(in);
        }
        if ((_changed&ACTIVE_CHANGED)!=0) {
            // Read with readBoolean to match the writeBoolean in writeExternal, not through
            // IOUtil.readObject like the other attributes.
            _active=in.readBoolean();
        }
        if ((_changed&NODE_CHANGED)!=0) {
            _node=(NodePK)IOUtil.readObject(in);
        }
        if ((_changed&HOUSE_CHANGED)!=0) {
            _house=(HousePK)IOUtil.readObject(in);
        }
        if ((_changed&PERMISSIONS_CHANGED)!=0) {
            _permissions=(UserPermissions)IOUtil.readObject(in);
        }
        if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            _connectedSessionRecords=(SessionRecordPKSet)IOUtil.readObject(in);
        }
        if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            _lastConnectedSessionRecord=(SessionRecordPK)IOUtil.readObject(in);
        }
        if ((_changed&QUOTA_XML_CHANGED)!=0) {
            _quotaXML=(String)IOUtil.readObject(in);
        }
        if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            _allowedViewingNodes=(NodePKSet)IOUtil.readObject(in);
        }
        if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            _firstReportableDay=(Day)IOUtil.readObject(in);
        }
        if ((_changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            _lastReportableDay=(Day)IOUtil.readObject(in);
        }
        if ((_changed&SUPER_PROPERTIES_CHANGED)!=0) {
            _superProperties=(ImmutableProperties)IOUtil.readObject(in);
        }
        if ((_changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            _businessProperties=(ImmutableProperties)IOUtil.readObject(in);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the mask, then only the flagged values in flag order; an empty delta is just the
        // packed mask.
        IOUtil.writePackedLong(out,_changed);
        if ((_changed&PK_CHANGED)!=0) {
            IOUtil.writeObject(out,_pk);
        }
        if ((_changed&LOGIN_NAME_CHANGED)!=0) {
            IOUtil.writeObject(out,_loginName);
        }
        if ((_changed&CUSTOM_DATA_CHANGED)!=0) {
            IOUtil.writeObject(out,_customData);
        }
        if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            IOUtil.writeObject(out,_userAuthenticationInfo);
        }
        if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            IOUtil.writeObject(out,_superAuthenticationInfo);
        }
        if ((_changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            IOUtil.writeObject(out,_userAuthorizations);
        }
        if ((_changed&ACTIVE_CHANGED)!=0) {
            // The one primitive attribute is written directly, which readExternal mirrors with
            // readBoolean.
            out.writeBoolean(_active);
        }
        if ((_changed&NODE_CHANGED)!=0) {
            IOUtil.writeObject(out,_node);
        }
        if ((_changed&HOUSE_CHANGED)!=0) {
            IOUtil.writeObject(out,_house);
        }
        if ((_changed&PERMISSIONS_CHANGED)!=0) {
            IOUtil.writeObject(out,_permissions);
        }
        if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            IOUtil.writeObject(out,_connectedSessionRecords);
        }
        if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            IOUtil.writeObject(out,_lastConnectedSessionRecord);
        }
        if ((_changed&QUOTA_XML_CHANGED)!=0) {
            IOUtil.writeObject(out,_quotaXML);
        }
        if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            IOUtil.writeObject(out,_allowedViewingNodes);
        }
        if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            IOUtil.writeObject(out,_firstReportableDay);
        }
        if ((_changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            IOUtil.writeObject(out,_lastReportableDay);
        }
        if ((_changed&SUPER_PROPERTIES_CHANGED)!=0) {
            IOUtil.writeObject(out,_superProperties);
        }
        if ((_changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            IOUtil.writeObject(out,_businessProperties);
        }

    }

    /**
     * Written first in every non-null packed record; _readPackedImpl rejects any other leading int
     * except NULL_VALUE.
     */
    static final int PACKED_FORM_VERSION = -1834287529;

    /** Marker written in place of the version for a null delta. */
    private static final int NULL_VALUE         = 1834287528;

    /**
     * One shared packer instance with no fields, returned by getPacker for every delta.
     */
    public static final P PACKER=new P();

    /** {@inheritDoc} */
    @Override
    public Packer getPacker() {
        // Each call returns the same static instance.
        return PACKER;
    }

    /**
     * Adapts the static read and write helpers to the Packer interface and keeps no state of its
     * own.
     */
    public static class P extends AbstractPacker {

        /** Read a packed form of {@link UserDelta} */
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            // May return null when the stream holds the null marker.
            return _readPackedImpl(in);
        }

        /** Write a packed form of {@link UserDelta} */
        public void writePacked(PackedDataSink out,Object ob) throws IOException {
            // The cast means ob must be a UserDelta or null; null is written as the null marker.
            _writePackedImpl(out,(UserDelta)ob);
        }
    }


    /** Read a packed {@link UserDelta}, which may be null. */
    static UserDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        // The first int is the null marker, the expected version, or anything else. Anything else
        // is reported as stream corruption, with both values in the message.
        int version=in.readInt();
        if (version==NULL_VALUE)
            return null;
        if (version!=PACKED_FORM_VERSION)
            throw new StreamCorruptedException("expected version "+PACKED_FORM_VERSION+" got "+version);
        UserDelta ret = new UserDelta();
        // The mask is a plain 8-byte long here, unlike the packed long of writeExternal, so the
        // two stream forms cannot be read with each other's methods.
        long changed=in.readLong();
        ret._changed=changed;

        // Each flagged attribute is read with the packer for its type, in the same order
        // _writePackedImpl writes them. Strings go through StringPacker, and the boolean is a raw
        // readBoolean.
        if ((changed&PK_CHANGED)!=0) {
            ret._pk=(UserPK)UserPK.PACKER.readPacked(in);
        }
        if ((changed&LOGIN_NAME_CHANGED)!=0) {
            ret._loginName=(String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((changed&CUSTOM_DATA_CHANGED)!=0) {
            ret._customData=(String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            ret._userAuthenticationInfo=(String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            ret._superAuthenticationInfo=(String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            ret._userAuthorizations=(UserAuthorizationPKSet)UserAuthorizationPKSet.PACKER.readPacked(in);
        }
        if ((changed&ACTIVE_CHANGED)!=0) {
            ret._active=in.readBoolean();
        }
        if ((changed&NODE_CHANGED)!=0) {
            ret._node=(NodePK)NodePK.PACKER.readPacked(in);
        }
        if ((changed&HOUSE_CHANGED)!=0) {
            ret._house=(HousePK)HousePK.PACKER.readPacked(in);
        }
        if ((changed&PERMISSIONS_CHANGED)!=0) {
            ret._permissions=(UserPermissions)UserPermissions.PACKER.readPacked(in);
        }
        if ((changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            ret._connectedSessionRecords=(SessionRecordPKSet)SessionRecordPKSet.PACKER.readPacked(in);
        }
        if ((changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            ret._lastConnectedSessionRecord=(SessionRecordPK)SessionRecordPK.PACKER.readPacked(in);
        }
        if ((changed&QUOTA_XML_CHANGED)!=0) {
            ret._quotaXML=(String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            ret._allowedViewingNodes=(NodePKSet)NodePKSet.PACKER.readPacked(in);
        }
        if ((changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            ret._firstReportableDay=(Day)Day.PACKER.readPacked(in);
        }
        if ((changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            ret._lastReportableDay=(Day)Day.PACKER.readPacked(in);
        }
        if ((changed&SUPER_PROPERTIES_CHANGED)!=0) {
            ret._superProperties=(ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        }
        if ((changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            ret._businessProperties=(ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        }
        // The new delta's _hash is 0, so its hash is computed on first use.
        return ret;
    }


    /** Write a {@link UserDelta}, which may be null, in packed form. */
    static void _writePackedImpl(PackedDataSink out,UserDelta val) throws IOException {
        // A null delta is written as the marker int alone, with no mask, and _readPackedImpl turns
        // it back into null.
        if (val==null) {
            out.writeInt(NULL_VALUE);
            return;
        }

        out.writeInt(PACKED_FORM_VERSION);
        // _changed is read once into a local, so the mask written and the fields chosen below come
        // from the same value.
        long changed=val._changed;
        out.writeLong(changed);
        // The per-type packers here must stay in step with those in _readPackedImpl; a mismatch in
        // any one breaks every later field.
        if ((changed&PK_CHANGED)!=0) {
            UserPK.PACKER.writePacked(out,val._pk);
        }
        if ((changed&LOGIN_NAME_CHANGED)!=0) {
            StringPacker.INSTANCE.writePacked(out,val._loginName);
        }
        if ((changed&CUSTOM_DATA_CHANGED)!=0) {
            StringPacker.INSTANCE.writePacked(out,val._customData);
        }
        if ((changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            StringPacker.INSTANCE.writePacked(out,val._userAuthenticationInfo);
        }
        if ((changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            StringPacker.INSTANCE.writePacked(out,val._superAuthenticationInfo);
        }
        if ((changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            UserAuthorizationPKSet.PACKER.writePacked(out,val._userAuthorizations);
        }
        if ((changed&ACTIVE_CHANGED)!=0) {
            // Written raw, matching readBoolean on the read side.
            out.writeBoolean(val._active);
        }
        if ((changed&NODE_CHANGED)!=0) {
            NodePK.PACKER.writePacked(out,val._node);
        }
        if ((changed&HOUSE_CHANGED)!=0) {
            HousePK.PACKER.writePacked(out,val._house);
        }
        if ((changed&PERMISSIONS_CHANGED)!=0) {
            UserPermissions.PACKER.writePacked(out,val._permissions);
        }
        if ((changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            SessionRecordPKSet.PACKER.writePacked(out,val._connectedSessionRecords);
        }
        if ((changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            SessionRecordPK.PACKER.writePacked(out,val._lastConnectedSessionRecord);
        }
        if ((changed&QUOTA_XML_CHANGED)!=0) {
            StringPacker.INSTANCE.writePacked(out,val._quotaXML);
        }
        if ((changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            NodePKSet.PACKER.writePacked(out,val._allowedViewingNodes);
        }
        if ((changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            Day.PACKER.writePacked(out,val._firstReportableDay);
        }
        if ((changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            Day.PACKER.writePacked(out,val._lastReportableDay);
        }
        if ((changed&SUPER_PROPERTIES_CHANGED)!=0) {
            ImmutableProperties.PACKER.writePacked(out,val._superProperties);
        }
        if ((changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            ImmutableProperties.PACKER.writePacked(out,val._businessProperties);
        }
    }



    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof UserDelta))
            return false;
        UserDelta val = (UserDelta)o;

        // quick check..
        if (getChanged()!=val.getChanged())
            return false;

        UserDelta a=this;// use shorter names below..
        UserDelta b=val;

        // The masks are known to be equal from the check above, so each line compares an attribute
        // only when it is flagged; unflagged fields are ignored even if their stored values
        // differ. Flagged values match when they are the same reference or both non-null and
        // equal, and the boolean matches by ==. hashCode skips exactly the same fields, which
        // keeps the two consistent.
        boolean eq = true
            && ((_changed&PK_CHANGED)==0 || (a.getNewPK()==b.getNewPK()) || (a.getNewPK()!=null && b.getNewPK()!=null && a.getNewPK().equals(b.getNewPK())))
            && ((_changed&LOGIN_NAME_CHANGED)==0 || (a.getNewLoginName()==b.getNewLoginName()) || (a.getNewLoginName()!=null && b.getNewLoginName()!=null && a.getNewLoginName().equals(b.getNewLoginName())))
            && ((_changed&CUSTOM_DATA_CHANGED)==0 || (a.getNewCustomData()==b.getNewCustomData()) || (a.getNewCustomData()!=null && b.getNewCustomData()!=null && a.getNewCustomData().equals(b.getNewCustomData())))
            && ((_changed&USER_AUTHENTICATION_INFO_CHANGED)==0 || (a.getNewUserAuthenticationInfo()==b.getNewUserAuthenticationInfo()) || (a.getNewUserAuthenticationInfo()!=null && b.getNewUserAuthenticationInfo()!=null && a.getNewUserAuthenticationInfo().equals(b.getNewUserAuthenticationInfo())))
            && ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)==0 || (a.getNewSuperAuthenticationInfo()==b.getNewSuperAuthenticationInfo()) || (a.getNewSuperAuthenticationInfo()!=null && b.getNewSuperAuthenticationInfo()!=null && a.getNewSuperAuthenticationInfo().equals(b.getNewSuperAuthenticationInfo())))
            && ((_changed&USER_AUTHORIZATIONS_CHANGED)==0 || (a.getNewUserAuthorizations()==b.getNewUserAuthorizations()) || (a.getNewUserAuthorizations()!=null && b.getNewUserAuthorizations()!=null && a.getNewUserAuthorizations().equals(b.getNewUserAuthorizations())))
            && ((_changed&ACTIVE_CHANGED)==0 || (a.getNewActive()==b.getNewActive()))
            && ((_changed&NODE_CHANGED)==0 || (a.getNewNode()==b.getNewNode()) || (a.getNewNode()!=null && b.getNewNode()!=null && a.getNewNode().equals(b.getNewNode())))
            && ((_changed&HOUSE_CHANGED)==0 || (a.getNewHouse()==b.getNewHouse()) || (a.getNewHouse()!=null && b.getNewHouse()!=null && a.getNewHouse().equals(b.getNewHouse())))
            && ((_changed&PERMISSIONS_CHANGED)==0 || (a.getNewPermissions()==b.getNewPermissions()) || (a.getNewPermissions()!=null && b.getNewPermissions()!=null && a.getNewPermissions().equals(b.getNewPermissions())))
            && ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)==0 || (a.getNewConnectedSessionRecords()==b.getNewConnectedSessionRecords()) || (a.getNewConnectedSessionRecords()!=null && b.getNewConnectedSessionRecords()!=null && a.getNewConnectedSessionRecords().equals(b.getNewConnectedSessionRecords())))
            && ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)==0 || (a.getNewLastConnectedSessionRecord()==b.getNewLastConnectedSessionRecord()) || (a.getNewLastConnectedSessionRecord()!=null && b.getNewLastConnectedSessionRecord()!=null && a.getNewLastConnectedSessionRecord().equals(b.getNewLastConnectedSessionRecord())))
            && ((_changed&QUOTA_XML_CHANGED)==0 || (a.getNewQuotaXML()==b.getNewQuotaXML()) || (a.getNewQuotaXML()!=null && b.getNewQuotaXML()!=null && a.getNewQuotaXML().equals(b.getNewQuotaXML())))
            && ((_changed&ALLOWED_VIEWING_NODES_CHANGED)==0 || (a.getNewAllowedViewingNodes()==b.getNewAllowedViewingNodes()) || (a.getNewAllowedViewingNodes()!=null && b.getNewAllowedViewingNodes()!=null && a.getNewAllowedViewingNodes().equals(b.getNewAllowedViewingNodes())))
            && ((_changed&FIRST_REPORTABLE_DAY_CHANGED)==0 || (a.getNewFirstReportableDay()==b.getNewFirstReportableDay()) || (a.getNewFirstReportableDay()!=null && b.getNewFirstReportableDay()!=null && a.getNewFirstReportableDay().equals(b.getNewFirstReportableDay())))
            && ((_changed&LAST_REPORTABLE_DAY_CHANGED)==0 || (a.getNewLastReportableDay()==b.getNewLastReportableDay()) || (a.getNewLastReportableDay()!=null && b.getNewLastReportableDay()!=null && a.getNewLastReportableDay().equals(b.getNewLastReportableDay())))
            && ((_changed&SUPER_PROPERTIES_CHANGED)==0 || (a.getNewSuperProperties()==b.getNewSuperProperties()) || (a.getNewSuperProperties()!=null && b.getNewSuperProperties()!=null && a.getNewSuperProperties().equals(b.getNewSuperProperties())))
            && ((_changed&BUSINESS_PROPERTIES_CHANGED)==0 || (a.getNewBusinessProperties()==b.getNewBusinessProperties()) || (a.getNewBusinessProperties()!=null && b.getNewBusinessProperties()!=null && a.getNewBusinessProperties().equals(b.getNewBusinessProperties())));

        return eq;
    }


    @Override
    public int hashCode()
    {
        // A stored 0 means the hash has not been computed yet. The final step below never yields
        // 0, so a computed hash is returned from here on later calls.
        int ret = _hash;
        if (ret!=0)
            return ret;

        // Starts from the mask and folds in its high 32 bits multiplied by 29. Example: _changed 3
        // gives 3 ^ 0 = 3.
        ret = ((int)_changed)
            ^ (((int)(_changed>>> 32))*29) // need to include the high int, can't shift to int since that destroy idea of mixing the ints.
            ;

        // each step multiplies in long arithmetic and folds the high int back in
        long mixed;
        if ((_changed&PK_CHANGED)!=0) {
            // Continuing the example with a null PK: mixed = 3*137 = 411, so ret = 411 ^ 0 ^ 0 =
            // 411. A null loginName then gives mixed = 411*137 = 56307 and ret = 56307. A null
            // value always contributes 0.
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewPK()==null ? 0 : getNewPK().hashCode()));
        }
        if ((_changed&LOGIN_NAME_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewLoginName()==null ? 0 : getNewLoginName().hashCode()));
        }
        if ((_changed&CUSTOM_DATA_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewCustomData()==null ? 0 : getNewCustomData().hashCode()));
        }
        if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewUserAuthenticationInfo()==null ? 0 : getNewUserAuthenticationInfo().hashCode()));
        }
        if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewSuperAuthenticationInfo()==null ? 0 : getNewSuperAuthenticationInfo().hashCode()));
        }
        if ((_changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewUserAuthorizations()==null ? 0 : getNewUserAuthorizations().hashCode()));
        }
        if ((_changed&ACTIVE_CHANGED)!=0) {
            mixed=ret*137L;
            // The boolean contributes 1 for true and 0 for false.
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ((getNewActive()) ? 1 : 0);
        }
        if ((_changed&NODE_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewNode()==null ? 0 : getNewNode().hashCode()));
        }
        if ((_changed&HOUSE_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewHouse()==null ? 0 : getNewHouse().hashCode()));
        }
        if ((_changed&PERMISSIONS_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewPermissions()==null ? 0 : getNewPermissions().hashCode()));
        }
        if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewConnectedSessionRecords()==null ? 0 : getNewConnectedSessionRecords().hashCode()));
        }
        if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewLastConnectedSessionRecord()==null ? 0 : getNewLastConnectedSessionRecord().hashCode()));
        }
        if ((_changed&QUOTA_XML_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewQuotaXML()==null ? 0 : getNewQuotaXML().hashCode()));
        }
        if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewAllowedViewingNodes()==null ? 0 : getNewAllowedViewingNodes().hashCode()));
        }
        if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewFirstReportableDay()==null ? 0 : getNewFirstReportableDay().hashCode()));
        }
        if ((_changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewLastReportableDay()==null ? 0 : getNewLastReportableDay().hashCode()));
        }
        if ((_changed&SUPER_PROPERTIES_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewSuperProperties()==null ? 0 : getNewSuperProperties().hashCode()));
        }
        if ((_changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            mixed=ret*137L;
            ret=(int)mixed ^ (int)(mixed>>>32) ^ ( (getNewBusinessProperties()==null ? 0 : getNewBusinessProperties().hashCode()));
        }

        // Example: an empty delta has ret 0 after the mask step and no flagged fields, so it
        // hashes to 150.
        ret=ret!=0 ? ret : 150; // pick some constant, so transient HASH WILL NOT get a hash value of 0

        _hash = ret;
        return ret;
    }

    @Override
    public String toString() {
        // The text form is the XML fragment XMLUtil produces for this object, so its content
        // follows encodeToElement's child elements.
        return XMLUtil.getXMLFragment(this);
    }

    /**
     * Returns null rather than an element name.
     */
    public String defaultElementName() {return null;}

    public void encodeToElement(DOMEncoder enc, Element e) {
        // Appends one child per flagged attribute, in flag order, named after the User bean
        // property and encoded by the DOMEncoder. Unflagged attributes produce no element, which
        // is how decodeFromElement tells them apart. A flagged null value is still passed to the
        // encoder.
        if ((_changed&PK_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "PK", _pk));
        }
        if ((_changed&LOGIN_NAME_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "loginName", _loginName));
        }
        if ((_changed&CUSTOM_DATA_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "customData", _customData));
        }
        if ((_changed&USER_AUTHENTICATION_INFO_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "userAuthenticationInfo", _userAuthenticationInfo));
        }
        if ((_changed&SUPER_AUTHENTICATION_INFO_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "superAuthenticationInfo", _superAuthenticationInfo));
        }
        if ((_changed&USER_AUTHORIZATIONS_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "userAuthorizations", _userAuthorizations));
        }
        if ((_changed&ACTIVE_CHANGED)!=0) {
            // The primitive is autoboxed to Boolean for encodeBeanProperty.
            e.appendChild(enc.encodeBeanProperty(User.class, "active", _active));
        }
        if ((_changed&NODE_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "node", _node));
        }
        if ((_changed&HOUSE_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "house", _house));
        }
        if ((_changed&PERMISSIONS_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "permissions", _permissions));
        }
        if ((_changed&CONNECTED_SESSION_RECORDS_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "connectedSessionRecords", _connectedSessionRecords));
        }
        if ((_changed&LAST_CONNECTED_SESSION_RECORD_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "lastConnectedSessionRecord", _lastConnectedSessionRecord));
        }
        if ((_changed&QUOTA_XML_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "quotaXML", _quotaXML));
        }
        if ((_changed&ALLOWED_VIEWING_NODES_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "allowedViewingNodes", _allowedViewingNodes));
        }
        if ((_changed&FIRST_REPORTABLE_DAY_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "firstReportableDay", _firstReportableDay));
        }
        if ((_changed&LAST_REPORTABLE_DAY_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "lastReportableDay", _lastReportableDay));
        }
        if ((_changed&SUPER_PROPERTIES_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "superProperties", _superProperties));
        }
        if ((_changed&BUSINESS_PROPERTIES_CHANGED)!=0) {
            e.appendChild(enc.encodeBeanProperty(User.class, "businessProperties", _businessProperties));
        }
    }

    /**
     * Starts from an empty delta and sets a flag for each property element that is present; an
     * absent element leaves its attribute unflagged. The names here must match those written by
     * encodeToElement.
     */
    public static Object decodeFromElement(DOMDecoder dec, DOMDecoder.ElementList elems) {
        UserDelta obj= new UserDelta();
        // peek checks that the element is there, and remove takes it out of elems, so each
        // consumed element is gone from the list after this method returns.
        if (elems.peek("PK")!=null) {
            obj._pk = (UserPK)dec.decode(elems.remove("PK"), UserPK.class);
            obj._changed|=PK_CHANGED;
        }
        if (elems.peek("loginName")!=null) {
            obj._loginName = (String)dec.decode(elems.remove("loginName"), String.class);
            obj._changed|=LOGIN_NAME_CHANGED;
        }
        if (elems.peek("customData")!=null) {
            obj._customData = (String)dec.decode(elems.remove("customData"), String.class);
            obj._changed|=CUSTOM_DATA_CHANGED;
        }
        if (elems.peek("userAuthenticationInfo")!=null) {
            obj._userAuthenticationInfo = (String)dec.decode(elems.remove("userAuthenticationInfo"), String.class);
            obj._changed|=USER_AUTHENTICATION_INFO_CHANGED;
        }
        if (elems.peek("superAuthenticationInfo")!=null) {
            obj._superAuthenticationInfo = (String)dec.decode(elems.remove("superAuthenticationInfo"), String.class);
            obj._changed|=SUPER_AUTHENTICATION_INFO_CHANGED;
        }
        if (elems.peek("userAuthorizations")!=null) {
            obj._userAuthorizations = (UserAuthorizationPKSet)dec.decode(elems.remove("userAuthorizations"), UserAuthorizationPKSet.class);
            obj._changed|=USER_AUTHORIZATIONS_CHANGED;
        }
        if (elems.peek("active")!=null) {
            // Decoded as the primitive boolean type; the returned Boolean is unboxed into _active.
            obj._active = (Boolean)dec.decode(elems.remove("active"), Boolean.TYPE);
            obj._changed|=ACTIVE_CHANGED;
        }
        if (elems.peek("node")!=null) {
            obj._node = (NodePK)dec.decode(elems.remove("node"), NodePK.class);
            obj._changed|=NODE_CHANGED;
        }
        if (elems.peek("house")!=null) {
            obj._house = (HousePK)dec.decode(elems.remove("house"), HousePK.class);
            obj._changed|=HOUSE_CHANGED;
        }
        if (elems.peek("permissions")!=null) {
            obj._permissions = (UserPermissions)dec.decode(elems.remove("permissions"), UserPermissions.class);
            obj._changed|=PERMISSIONS_CHANGED;
        }
        if (elems.peek("connectedSessionRecords")!=null) {
            obj._connectedSessionRecords = (SessionRecordPKSet)dec.decode(elems.remove("connectedSessionRecords"), SessionRecordPKSet.class);
            obj._changed|=CONNECTED_SESSION_RECORDS_CHANGED;
        }
        if (elems.peek("lastConnectedSessionRecord")!=null) {
            obj._lastConnectedSessionRecord = (SessionRecordPK)dec.decode(elems.remove("lastConnectedSessionRecord"), SessionRecordPK.class);
            obj._changed|=LAST_CONNECTED_SESSION_RECORD_CHANGED;
        }
        if (elems.peek("quotaXML")!=null) {
            obj._quotaXML = (String)dec.decode(elems.remove("quotaXML"), String.class);
            obj._changed|=QUOTA_XML_CHANGED;
        }
        if (elems.peek("allowedViewingNodes")!=null) {
            obj._allowedViewingNodes = (NodePKSet)dec.decode(elems.remove("allowedViewingNodes"), NodePKSet.class);
            obj._changed|=ALLOWED_VIEWING_NODES_CHANGED;
        }
        if (elems.peek("firstReportableDay")!=null) {
            obj._firstReportableDay = (Day)dec.decode(elems.remove("firstReportableDay"), Day.class);
            obj._changed|=FIRST_REPORTABLE_DAY_CHANGED;
        }
        if (elems.peek("lastReportableDay")!=null) {
            obj._lastReportableDay = (Day)dec.decode(elems.remove("lastReportableDay"), Day.class);
            obj._changed|=LAST_REPORTABLE_DAY_CHANGED;
        }
        if (elems.peek("superProperties")!=null) {
            obj._superProperties = (ImmutableProperties)dec.decode(elems.remove("superProperties"), ImmutableProperties.class);
            obj._changed|=SUPER_PROPERTIES_CHANGED;
        }
        if (elems.peek("businessProperties")!=null) {
            obj._businessProperties = (ImmutableProperties)dec.decode(elems.remove("businessProperties"), ImmutableProperties.class);
            obj._changed|=BUSINESS_PROPERTIES_CHANGED;
        }

        // Elements with names not handled above are left in elems untouched.
        return obj;
    }

}
