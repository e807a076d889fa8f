/*
 * Holds one user's record as a business object with eighteen properties: a key, login name, text
 * fields, sets of related keys, node and house keys, permissions, session references, quota XML, a
 * reporting day range and two property maps. Each setter runs a const or non-const write check,
 * brackets the change with before/after transient-change events, and turns nulls into defaults for
 * most fields. The same state moves through three forms: Java externalization through the setters,
 * a versioned packed form that assigns fields directly and carries the cached hash, and DOM
 * encoding as a JavaBean. Equality compares cached hashes first and then every property. A parsed
 * quota map and formatted summaries are derived from the stored fields.
 */
package com.tallero.user;

import com.tallero.house.House;
import com.tallero.house.HousePK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.sess.SessionRecordPKSet;
import com.tallero.userauth.UserAuthorizationPKSet;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;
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

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.text.Format;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Const properties (_pk, _loginName, _node, _house) use checkConstPropertyWrite and have getters
 * with no read check. Every other property uses the non-const read and write checks. The inherited
 * _hash caches hashCode, where 0 means not yet computed, and _setLockingLevel is given 3 for new
 * or cloned objects and 1 after deserialization.
 */
public class UserImpl extends AbstractBusinessObject
                      implements User,
                                 Externalizable,
                                 Packable,
                                 DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(UserImpl.class) ^ 0L;

    /**
     * Written as the first int of every packed record; _readPackedImpl rejects any other value
     * except the separate null marker, so changing the packed field layout must go with a new
     * value here.
     */
    static final int PACKED_FORM_VERSION = 1693510351;

    /**
     * Only the canonical constructor, setPK, the package-private constructor and the packed reader
     * assign this; unlike the set-valued fields it may stay null, and format then shows -1 for it.
     */
    private UserPK _pk;
    private String _loginName;
    /**
     * setCustomData, both authentication setters and setQuotaXML store "" for null, so after a
     * setter path these strings are non-null; the package-private constructor and the packed
     * reader store whatever they are given.
     */
    private String _customData;
    private String _userAuthenticationInfo;
    private String _superAuthenticationInfo;
    private UserAuthorizationPKSet _userAuthorizations;
    private boolean _active;
    private NodePK _node;
    private HousePK _house;
    /**
     * Stored as given, null included, with no default in the setter.
     */
    private UserPermissions _permissions;
    private SessionRecordPKSet _connectedSessionRecords;
    private SessionRecordPK _lastConnectedSessionRecord;
    /**
     * Source text for the transient _quotaMap cache, which setQuotaXML clears so the map is parsed
     * again from the new text.
     */
    private String _quotaXML;
    private NodePKSet _allowedViewingNodes;
    /**
     * The setters fill these with Day.MIN_VALUE and Day.MAX_VALUE when given null, so the range
     * has both ends after a setter path.
     */
    private Day _firstReportableDay;
    private Day _lastReportableDay;
    private ImmutableProperties _superProperties;
    private ImmutableProperties _businessProperties;

    /**
     * Serialization constructor.
     */
    public UserImpl()
    {
    }

    /**
     * Canonical constructor.
     */
    public UserImpl(UserPK pk,
                    String loginName,
                    String customData,
                    String userAuthenticationInfo,
                    String superAuthenticationInfo,
                    UserAuthorizationPKSet userAuthorizations,
                    boolean active,
                    NodePK node,
                    HousePK house,
                    UserPermissions permissions,
                    SessionRecordPKSet connectedSessionRecords,
                    SessionRecordPK lastConnectedSessionRecord,
                    String quotaXML,
                    NodePKSet allowedViewingNodes,
                    Day firstReportableDay,
                    Day lastReportableDay,
                    ImmutableProperties superProperties,
                    ImmutableProperties businessProperties)
    {
        // Each setter runs in this order with its write check, null default, length limit and
        // change events, so an over-long login name, custom data or authentication string makes
        // the constructor throw IllegalArgumentException.
        setPK(pk);
        setLoginName(loginName);
        setCustomData(customData);
        setUserAuthenticationInfo(userAuthenticationInfo);
        setSuperAuthenticationInfo(superAuthenticationInfo);
        setUserAuthorizations(userAuthorizations);
        setActive(active);
        setNode(node);
        setHouse(house);
        setPermissions(permissions);
        setConnectedSessionRecords(connectedSessionRecords);
        setLastConnectedSessionRecord(lastConnectedSessionRecord);
        setQuotaXML(quotaXML);
        setAllowedViewingNodes(allowedViewingNodes);
        setFirstReportableDay(firstReportableDay);
        setLastReportableDay(lastReportableDay);
        setSuperProperties(superProperties);
        setBusinessProperties(businessProperties);
        // Runs only after all eighteen setters. clone gives its copy the same level 3, while
        // readExternal and _readPackedImpl use 1.
        _setLockingLevel(3);
    }

    /**
     * Package-private constructor that sets the fields directly, including the cached hash.
     */
    UserImpl(UserPK pk,
             String loginName,
             String customData,
             String userAuthenticationInfo,
             String superAuthenticationInfo,
             UserAuthorizationPKSet userAuthorizations,
             boolean active,
             NodePK node,
             HousePK house,
             UserPermissions permissions,
             SessionRecordPKSet connectedSessionRecords,
             SessionRecordPK lastConnectedSessionRecord,
             String quotaXML,
             NodePKSet allowedViewingNodes,
             Day firstReportableDay,
             Day lastReportableDay,
             ImmutableProperties superProperties,
             ImmutableProperties businessProperties,
             int hash)
    {
        // Assigns fields directly, so none of the setter rules apply: no write checks, no change
        // events, no length limits and no null defaults. Callers must pass values the setters
        // would accept.
        this._pk = pk;
        this._loginName = loginName;
        this._customData = customData;
        this._userAuthenticationInfo = userAuthenticationInfo;
        this._superAuthenticationInfo = superAuthenticationInfo;
        this._userAuthorizations = userAuthorizations;
        this._active = active;
        this._node = node;
        this._house = house;
        this._permissions = permissions;
        this._connectedSessionRecords = connectedSessionRecords;
        this._lastConnectedSessionRecord = lastConnectedSessionRecord;
        this._quotaXML = quotaXML;
        this._allowedViewingNodes = allowedViewingNodes;
        this._firstReportableDay = firstReportableDay;
        this._lastReportableDay = lastReportableDay;
        this._superProperties = superProperties;
        this._businessProperties = businessProperties;
        // A nonzero hash is returned by hashCode unchanged, so it must equal what hashCodeImpl
        // computes for these fields or equals will reject objects that match; passing 0 makes the
        // first hashCode call compute it.
        this._hash = hash;
    }

    /**
     * @see BusinessObject#copyFrom
     */
    public void copyFrom(BusinessObject o_)
    {
        (new UserDelta(this, (User)o_)).applyTo(this);
    }

    /**
     * @see java.lang.Object#clone
     */
    public User clone()
    {
        // Checks read access to non-const properties first, since the copy will expose all of
        // them.
        checkNonConstPropertyRead();
        UserImpl o_ = (UserImpl)super.clone();
        // Gives the copy locking level 3, the same as the canonical constructor, whatever level
        // this object has.
        o_._setLockingLevel(3);
        return o_;
    }

    /**
     * @see AbstractBusinessObject#getPrimaryKey
     */
    public PrimaryKey getPrimaryKey()
    {
        // The user's own UserPK serves as the primary key.
        return getPK();
    }

    /**
     * @see AbstractBusinessObject#deltaTo(BusinessObject)
     */
    public BusinessObjectDelta deltaTo(BusinessObject that)
    {
        // Delta from this object's state to that's state; the argument is cast to User, so any
        // other BusinessObject type throws ClassCastException.
        return new UserDelta(this, (User)that);
    }

    /**
     * @see AbstractBusinessObject#deltaTo(BusinessObject,long)
     */
    public BusinessObjectDelta deltaTo(BusinessObject that,
                                       long exclusions)
    {
        // Like deltaTo(BusinessObject), with the caller's exclusion value passed unchanged to
        // UserDelta.
        return new UserDelta(this, (User)that, exclusions);
    }

    /**
     * @see AbstractBusinessObject#deltaTo(BusinessObject,boolean)
     */
    public BusinessObjectDelta deltaTo(BusinessObject that,
                                       boolean transients)
    {
        // The flag picks one of two fixed exclusion values for UserDelta, -1L when transients is
        // true and -388L otherwise. deltaFrom(BusinessObject,boolean) uses the same pair, so both
        // directions exclude alike.
        return new UserDelta(this, (User)that, transients ? -1L : -388L);
    }

    /**
     * @see AbstractBusinessObject#deltaFrom(BusinessObject)
     */
    public BusinessObjectDelta deltaFrom(BusinessObject that)
    {
        // Argument order is reversed from deltaTo: that is the starting state and this is the
        // target.
        return new UserDelta((User)that, this);
    }

    /**
     * @see AbstractBusinessObject#deltaFrom(BusinessObject,long)
     */
    public BusinessObjectDelta deltaFrom(BusinessObject that,
                                         long exclusions)
    {
        return new UserDelta((User)that, this, exclusions);
    }

    /**
     * @see AbstractBusinessObject#deltaFrom(BusinessObject,boolean)
     */
    public BusinessObjectDelta deltaFrom(BusinessObject that,
                                         boolean transients)
    {
        return new UserDelta((User)that, this, transients ? -1L : -388L);
    }

    /**
     * @see User#getPK
     */
    public UserPK getPK()
    {
        return _pk;
    }

    /**
     * @see User#setPK
     */
    public void setPK(UserPK newPK)
    {
        // The key is a const property, so it goes through the const write check rather than the
        // non-const one.
        checkConstPropertyWrite();
        // The token from the before-event is handed to the after-event in the finally block, so
        // listeners get a closing event even when validation inside the try throws.
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._pk = newPK;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getLoginName
     */
    public String getLoginName()
    {
        return _loginName;
    }

    /**
     * @see User#setLoginName
     */
    public void setLoginName(String newLoginName)
    {
        checkConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is allowed and stored as null. The limit counts chars: a 20-char name is
            // stored, and a 21-char name throws, leaving the old value in place while the
            // after-event still fires.
            if (newLoginName != null && newLoginName.length() > 20)
            {
                throw new IllegalArgumentException("string '"
                                        + newLoginName
                                        + "' is too long"
                                        + ", max allowed length is "
                                        + 20);
            }
            this._loginName = newLoginName;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getCustomData
     */
    public String getCustomData()
    {
        // Reading a non-const property is checked; getters for the const properties skip this.
        checkNonConstPropertyRead();
        return _customData;
    }

    /**
     * @see User#setCustomData
     */
    public void setCustomData(String newCustomData)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes "" before the length check, so the field and equalsImpl see an empty
            // string rather than null.
            if (newCustomData == null)
            {
                newCustomData = "";
            }
            // Limit is 100 chars: 100 is accepted and 101 throws, naming the rejected string in
            // the message.
            if (newCustomData != null && newCustomData.length() > 100)
            {
                throw new IllegalArgumentException("string '"
                                        + newCustomData
                                        + "' is too long"
                                        + ", max allowed length is "
                                        + 100);
            }
            this._customData = newCustomData;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getUserAuthenticationInfo
     */
    public String getUserAuthenticationInfo()
    {
        checkNonConstPropertyRead();
        return _userAuthenticationInfo;
    }

    /**
     * @see User#setUserAuthenticationInfo
     */
    public void setUserAuthenticationInfo(String newUserAuthenticationInfo)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes "", and the 2000-char limit below applies to the result.
            if (newUserAuthenticationInfo == null)
            {
                newUserAuthenticationInfo = "";
            }
            // A 2001-char value throws and the previous value stays stored.
            if (newUserAuthenticationInfo != null && newUserAuthenticationInfo.length() > 2000)
            {
                throw new IllegalArgumentException("string '"
                                        + newUserAuthenticationInfo
                                        + "' is too long"
                                        + ", max allowed length is "
                                        + 2000);
            }
            this._userAuthenticationInfo = newUserAuthenticationInfo;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getSuperAuthenticationInfo
     */
    public String getSuperAuthenticationInfo()
    {
        checkNonConstPropertyRead();
        return _superAuthenticationInfo;
    }

    /**
     * @see User#setSuperAuthenticationInfo
     */
    public void setSuperAuthenticationInfo(String newSuperAuthenticationInfo)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same rules as setUserAuthenticationInfo: null becomes "" and the limit is 2000
            // chars.
            if (newSuperAuthenticationInfo == null)
            {
                newSuperAuthenticationInfo = "";
            }
            if (newSuperAuthenticationInfo != null && newSuperAuthenticationInfo.length() > 2000)
            {
                throw new IllegalArgumentException("string '"
                                        + newSuperAuthenticationInfo
                                        + "' is too long"
                                        + ", max allowed length is "
                                        + 2000);
            }
            this._superAuthenticationInfo = newSuperAuthenticationInfo;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getUserAuthorizations
     */
    public UserAuthorizationPKSet getUserAuthorizations()
    {
        checkNonConstPropertyRead();
        return _userAuthorizations;
    }

    /**
     * @see User#setUserAuthorizations
     */
    public void setUserAuthorizations(UserAuthorizationPKSet newUserAuthorizations)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes the shared EMPTY set, so a getter after this setter returns an empty
            // set rather than null.
            if (newUserAuthorizations == null)
            {
                newUserAuthorizations = UserAuthorizationPKSet.EMPTY;
            }
            this._userAuthorizations = newUserAuthorizations;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#isActive
     */
    public boolean isActive()
    {
        checkNonConstPropertyRead();
        return _active;
    }

    /**
     * @see User#setActive
     */
    public void setActive(boolean newActive)
    {
        // Plain boolean with no default or validation; only the non-const write check and events
        // apply.
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._active = newActive;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getNode
     */
    public NodePK getNode()
    {
        return _node;
    }

    /**
     * @see User#setNode
     */
    public void setNode(NodePK newNode)
    {
        // Node is a const property, checked like the key and login name; null is stored as given.
        checkConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._node = newNode;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getHouse
     */
    public HousePK getHouse()
    {
        return _house;
    }

    /**
     * @see User#setHouse
     */
    public void setHouse(HousePK newHouse)
    {
        // House is a const property too; null is stored without a default.
        checkConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._house = newHouse;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getPermissions
     */
    public UserPermissions getPermissions()
    {
        checkNonConstPropertyRead();
        return _permissions;
    }

    /**
     * @see User#setPermissions
     */
    public void setPermissions(UserPermissions newPermissions)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is accepted here, unlike the set-valued fields, which get EMPTY defaults.
            this._permissions = newPermissions;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getConnectedSessionRecords
     */
    public SessionRecordPKSet getConnectedSessionRecords()
    {
        checkNonConstPropertyRead();
        return _connectedSessionRecords;
    }

    /**
     * @see User#setConnectedSessionRecords
     */
    public void setConnectedSessionRecords(SessionRecordPKSet newConnectedSessionRecords)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes SessionRecordPKSet.EMPTY, matching the other set-valued setters.
            if (newConnectedSessionRecords == null)
            {
                newConnectedSessionRecords = SessionRecordPKSet.EMPTY;
            }
            this._connectedSessionRecords = newConnectedSessionRecords;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getLastConnectedSessionRecord
     */
    public SessionRecordPK getLastConnectedSessionRecord()
    {
        checkNonConstPropertyRead();
        return _lastConnectedSessionRecord;
    }

    /**
     * @see User#setLastConnectedSessionRecord
     */
    public void setLastConnectedSessionRecord(SessionRecordPK newLastConnectedSessionRecord)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is allowed and means no last session; format shows -1 for it.
            this._lastConnectedSessionRecord = newLastConnectedSessionRecord;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getQuotaXML
     */
    public String getQuotaXML()
    {
        checkNonConstPropertyRead();
        return _quotaXML;
    }

    /**
     * @see User#setQuotaXML
     */
    public void setQuotaXML(String newQuotaXML)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Dropping the cached map before storing the new text is required, otherwise
            // getQuotaMap would keep returning the map parsed from the previous XML.
            this._quotaMap = null;
            // Null is stored as "", which parseQuotaXML treats as an empty quota map.
            this._quotaXML = (newQuotaXML == null ? "" : newQuotaXML);
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getAllowedViewingNodes
     */
    public NodePKSet getAllowedViewingNodes()
    {
        checkNonConstPropertyRead();
        return _allowedViewingNodes;
    }

    /**
     * @see User#setAllowedViewingNodes
     */
    public void setAllowedViewingNodes(NodePKSet newAllowedViewingNodes)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes NodePKSet.EMPTY.
            if (newAllowedViewingNodes == null)
            {
                newAllowedViewingNodes = NodePKSet.EMPTY;
            }
            this._allowedViewingNodes = newAllowedViewingNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getFirstReportableDay
     */
    public Day getFirstReportableDay()
    {
        checkNonConstPropertyRead();
        return _firstReportableDay;
    }

    /**
     * @see User#setFirstReportableDay
     */
    public void setFirstReportableDay(Day newFirstReportableDay)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (newFirstReportableDay == null)
            {
                // Null becomes Day.MIN_VALUE, the lower default; the last-day setter uses
                // Day.MAX_VALUE instead.
                newFirstReportableDay = Day.MIN_VALUE;
            }
            this._firstReportableDay = newFirstReportableDay;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getLastReportableDay
     */
    public Day getLastReportableDay()
    {
        checkNonConstPropertyRead();
        return _lastReportableDay;
    }

    /**
     * @see User#setLastReportableDay
     */
    public void setLastReportableDay(Day newLastReportableDay)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (newLastReportableDay == null)
            {
                // Null becomes Day.MAX_VALUE, so an unset range runs from Day.MIN_VALUE to
                // Day.MAX_VALUE.
                newLastReportableDay = Day.MAX_VALUE;
            }
            this._lastReportableDay = newLastReportableDay;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getSuperProperties
     */
    public ImmutableProperties getSuperProperties()
    {
        checkNonConstPropertyRead();
        return _superProperties;
    }

    /**
     * @see User#setSuperProperties
     */
    public void setSuperProperties(ImmutableProperties newSuperProperties)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes ImmutableProperties.EMPTY; setBusinessProperties does the same.
            if (newSuperProperties == null)
            {
                newSuperProperties = ImmutableProperties.EMPTY;
            }
            this._superProperties = newSuperProperties;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see User#getBusinessProperties
     */
    public ImmutableProperties getBusinessProperties()
    {
        checkNonConstPropertyRead();
        return _businessProperties;
    }

    /**
     * @see User#setBusinessProperties
     */
    public void setBusinessProperties(ImmutableProperties newBusinessProperties)
    {
        checkNonConstPropertyWrite();
        Object token_ = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (newBusinessProperties == null)
            {
                newBusinessProperties = ImmutableProperties.EMPTY;
            }
            this._businessProperties = newBusinessProperties;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(token_);
        }
    }

    /**
     * @see Externalizable#readExternal
     */
    public void readExternal(ObjectInput oin)
                      throws ClassNotFoundException, IOException
    {
        // Clears any cached hash so hashCode recomputes it from the fields read below instead of
        // returning a value from earlier state.
        this._hash = 0;
        // Reads go through the setters, so each field gets its write check, change events, null
        // default and length limit; an over-long string in the stream throws
        // IllegalArgumentException. The read order must match writeExternal exactly.
        setPK((UserPK)IOUtil.readObject(oin));
        setLoginName((String)IOUtil.readObject(oin));
        setCustomData((String)IOUtil.readObject(oin));
        setUserAuthenticationInfo((String)IOUtil.readObject(oin));
        setSuperAuthenticationInfo((String)IOUtil.readObject(oin));
        setUserAuthorizations((UserAuthorizationPKSet)IOUtil.readObject(oin));
        // The boolean is a raw primitive written with writeBoolean, not an object through IOUtil,
        // so it must be read the same way at the same position.
        setActive(oin.readBoolean());
        setNode((NodePK)IOUtil.readObject(oin));
        setHouse((HousePK)IOUtil.readObject(oin));
        setPermissions((UserPermissions)IOUtil.readObject(oin));
        setConnectedSessionRecords((SessionRecordPKSet)IOUtil.readObject(oin));
        setLastConnectedSessionRecord((SessionRecordPK)IOUtil.readObject(oin));
        setQuotaXML((String)IOUtil.readObject(oin));
        setAllowedViewingNodes((NodePKSet)IOUtil.readObject(oin));
        setFirstReportableDay((Day)IOUtil.readObject(oin));
        setLastReportableDay((Day)IOUtil.readObject(oin));
        setSuperProperties((ImmutableProperties)IOUtil.readObject(oin));
        setBusinessProperties((ImmutableProperties)IOUtil.readObject(oin));
        // Set after all fields are read, as _readPackedImpl does.
        _setLockingLevel(1);
    }

    /**
     * @see Externalizable#writeExternal
     */
    public void writeExternal(ObjectOutput oout)
                       throws IOException
    {
        // This order defines the externalized layout; a new field must be written and read at the
        // same position in both methods, or every later field is read as the wrong type.
        IOUtil.writeObject(oout, this._pk);
        IOUtil.writeObject(oout, this._loginName);
        IOUtil.writeObject(oout, this._customData);
        IOUtil.writeObject(oout, this._userAuthenticationInfo);
        IOUtil.writeObject(oout, this._superAuthenticationInfo);
        IOUtil.writeObject(oout, this._userAuthorizations);
        // Written as a primitive to pair with readBoolean in readExternal.
        oout.writeBoolean(this._active);
        IOUtil.writeObject(oout, this._node);
        IOUtil.writeObject(oout, this._house);
        IOUtil.writeObject(oout, this._permissions);
        IOUtil.writeObject(oout, this._connectedSessionRecords);
        IOUtil.writeObject(oout, this._lastConnectedSessionRecord);
        IOUtil.writeObject(oout, this._quotaXML);
        IOUtil.writeObject(oout, this._allowedViewingNodes);
        IOUtil.writeObject(oout, this._firstReportableDay);
        IOUtil.writeObject(oout, this._lastReportableDay);
        IOUtil.writeObject(oout, this._superProperties);
        IOUtil.writeObject(oout, this._businessProperties);
    }

    /**
     * @see Packable#getPacker
     */
    public Packer getPacker()
    {
        // One shared static packer serves every instance.
        return PACKER;
    }

    /**
     * The <code>Packer</code> for this class.
     */
    public static final P PACKER;

    static
    {
        // Built in a static initializer, so the packer is in place before any instance asks for
        // it.
        PACKER = new P();
    }

    /**
     * Delegates both directions to the static packing methods of the outer class; writePacked
     * casts its argument, so a non-UserImpl value throws ClassCastException.
     */
    public static class P extends AbstractPacker
    {

        /**
         * @see Packer#readPacked
         */
        public Object readPacked(PackedDataSource pds)
                          throws IOException, ClassNotFoundException
        {
            // Returns null when the stream holds the null marker written for a null object.
            return UserImpl._readPackedImpl(pds);
        }

        /**
         * @see Packer#writePacked
         */
        public void writePacked(PackedDataSink pds, Object v)
                         throws IOException
        {
            UserImpl._writePackedImpl(pds, (UserImpl)v);
        }

    }

    /**
     * Packed data input implementation.
     *
     * @param pds data input stream.
     *
     * @return reconstructed object, or <code>null</code>.
     *
     * @exception IOException on I/O failure.
     * @exception ClassNotFoundException if a class references is not found.
     */
    static UserImpl _readPackedImpl(PackedDataSource pds)
                              throws IOException, ClassNotFoundException
    {
        // The version int comes first and decides whether a record, a null, or an error follows.
        int version_ = pds.readInt();
        // Marker written by _writePackedImpl for a null object; no field data follows it.
        if (version_ == -1693510352)
        {
            return null;
        }
        // Any other value means the stream is not at a record of this layout, and reading stops
        // before field bytes are misread.
        if (version_ != PACKED_FORM_VERSION)
        {
            throw new StreamCorruptedException("expected version "
                                                + PACKED_FORM_VERSION
                                                + " got "
                                                + version_);
        }
        // Fields are assigned directly, so packed data skips the setters: no write checks, no
        // change events, no length limits and no null defaults. Each value is restored exactly as
        // written.
        UserImpl o_ = new UserImpl();
        o_._pk = (UserPK)UserPK.PACKER.readPacked(pds);
        o_._loginName = (String)StringPacker.INSTANCE.readPacked(pds);
        o_._customData = (String)StringPacker.INSTANCE.readPacked(pds);
        o_._userAuthenticationInfo = (String)StringPacker.INSTANCE.readPacked(pds);
        o_._superAuthenticationInfo = (String)StringPacker.INSTANCE.readPacked(pds);
        o_._userAuthorizations = (UserAuthorizationPKSet)UserAuthorizationPKSet.PACKER.readPacked(pds);
        o_._active = pds.readBoolean();
        o_._node = (NodePK)NodePK.PACKER.readPacked(pds);
        o_._house = (HousePK)HousePK.PACKER.readPacked(pds);
        o_._permissions = (UserPermissions)UserPermissions.PACKER.readPacked(pds);
        o_._connectedSessionRecords = (SessionRecordPKSet)SessionRecordPKSet.PACKER.readPacked(pds);
        o_._lastConnectedSessionRecord = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(pds);
        o_._quotaXML = (String)StringPacker.INSTANCE.readPacked(pds);
        o_._allowedViewingNodes = (NodePKSet)NodePKSet.PACKER.readPacked(pds);
        o_._firstReportableDay = (Day)Day.PACKER.readPacked(pds);
        o_._lastReportableDay = (Day)Day.PACKER.readPacked(pds);
        o_._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(pds);
        o_._businessProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(pds);
        // The cached hash is taken from the stream rather than recomputed. If the writer had not
        // computed it yet, 0 arrives and hashCode computes it lazily.
        o_._hash = pds.readInt();
        // Level 1, the same as after readExternal.
        o_._setLockingLevel(1);
        return o_;
    }

    /**
     * Packed data output implementation.
     *
     * @param pds data output stream.
     * @param o_ UserImpl to pack.
     *
     * @exception IOException on I/O failure.
     */
    static void _writePackedImpl(PackedDataSink pds, UserImpl o_)
                          throws IOException
    {
        // A null object is written as the marker int alone, which _readPackedImpl turns back into
        // null.
        if (o_ == null)
        {
            pds.writeInt(-1693510352);
            return;
        }
        else
        {
            pds.writeInt(PACKED_FORM_VERSION);
        }
        // Field order mirrors _readPackedImpl one-to-one, and each field uses its own type's
        // packer; changing one side needs the same change on the other and a new
        // PACKED_FORM_VERSION.
        UserPK.PACKER.writePacked(pds, o_._pk);
        StringPacker.INSTANCE.writePacked(pds, o_._loginName);
        StringPacker.INSTANCE.writePacked(pds, o_._customData);
        StringPacker.INSTANCE.writePacked(pds, o_._userAuthenticationInfo);
        StringPacker.INSTANCE.writePacked(pds, o_._superAuthenticationInfo);
        UserAuthorizationPKSet.PACKER.writePacked(pds, o_._userAuthorizations);
        // Raw boolean, matching readBoolean in the reader.
        pds.writeBoolean(o_._active);
        NodePK.PACKER.writePacked(pds, o_._node);
        HousePK.PACKER.writePacked(pds, o_._house);
        UserPermissions.PACKER.writePacked(pds, o_._permissions);
        SessionRecordPKSet.PACKER.writePacked(pds, o_._connectedSessionRecords);
        SessionRecordPK.PACKER.writePacked(pds, o_._lastConnectedSessionRecord);
        StringPacker.INSTANCE.writePacked(pds, o_._quotaXML);
        NodePKSet.PACKER.writePacked(pds, o_._allowedViewingNodes);
        Day.PACKER.writePacked(pds, o_._firstReportableDay);
        Day.PACKER.writePacked(pds, o_._lastReportableDay);
        ImmutableProperties.PACKER.writePacked(pds, o_._superProperties);
        ImmutableProperties.PACKER.writePacked(pds, o_._businessProperties);
        // Writes the raw _hash, which may be 0 if hashCode has never been called on this object.
        pds.writeInt(o_._hash);
    }

    /**
     * @see Object#equals
     */
    public boolean equals(Object that)
    {
        // Identity shortcut before any hashing or property reads.
        if (that == this)
        {
            return true;
        }
        // Comparing hashes first is cheap once both are cached; objects with different hashes are
        // unequal without reading any property.
        if (that == null || hashCode() != that.hashCode())
        {
            return false;
        }
        else
        {
            return equalsImpl(that);
        }
    }

    private boolean equalsImpl(Object obj_)
    {
        // Accepts any User implementation and reads the other side through its getters, so the
        // other object's read checks run too.
        if (!(obj_ instanceof User))
        {
            return false;
        }
        User o_ = (User)obj_;
        UserPK pk1_ = this.getPK();
        UserPK pk2_ = o_.getPK();
        // Null-safe compare used for every reference field: the same reference, or both null,
        // passes; one null fails; otherwise equals decides.
        if (pk1_ != pk2_ && (pk1_ == null || pk2_ == null || !pk1_.equals(pk2_)))
        {
            return false;
        }
        // Login name is a const property, so this getter does no read check; the other string
        // getters below do.
        String s1_ = this.getLoginName();
        String s2_ = o_.getLoginName();
        if (s1_ != s2_ && (s1_ == null || s2_ == null || !s1_.equals(s2_)))
        {
            return false;
        }
        s1_ = this.getCustomData();
        s2_ = o_.getCustomData();
        if (s1_ != s2_ && (s1_ == null || s2_ == null || !s1_.equals(s2_)))
        {
            return false;
        }
        s1_ = this.getUserAuthenticationInfo();
        s2_ = o_.getUserAuthenticationInfo();
        if (s1_ != s2_ && (s1_ == null || s2_ == null || !s1_.equals(s2_)))
        {
            return false;
        }
        s1_ = this.getSuperAuthenticationInfo();
        s2_ = o_.getSuperAuthenticationInfo();
        if (s1_ != s2_ && (s1_ == null || s2_ == null || !s1_.equals(s2_)))
        {
            return false;
        }
        UserAuthorizationPKSet a1_ = this.getUserAuthorizations();
        UserAuthorizationPKSet a2_ = o_.getUserAuthorizations();
        if (a1_ != a2_ && (a1_ == null || a2_ == null || !a1_.equals(a2_)))
        {
            return false;
        }
        // Primitive booleans are compared with != directly.
        boolean f1_ = this.isActive();
        boolean f2_ = o_.isActive();
        if (f1_ != f2_)
        {
            return false;
        }
        NodePK pk3_ = this.getNode();
        NodePK pk4_ = o_.getNode();
        if (pk3_ != pk4_ && (pk3_ == null || pk4_ == null || !pk3_.equals(pk4_)))
        {
            return false;
        }
        HousePK pk5_ = this.getHouse();
        HousePK pk6_ = o_.getHouse();
        if (pk5_ != pk6_ && (pk5_ == null || pk6_ == null || !pk5_.equals(pk6_)))
        {
            return false;
        }
        UserPermissions o1_ = this.getPermissions();
        UserPermissions o2_ = o_.getPermissions();
        if (o1_ != o2_ && (o1_ == null || o2_ == null || !o1_.equals(o2_)))
        {
            return false;
        }
        SessionRecordPKSet a3_ = this.getConnectedSessionRecords();
        SessionRecordPKSet a4_ = o_.getConnectedSessionRecords();
        if (a3_ != a4_ && (a3_ == null || a4_ == null || !a3_.equals(a4_)))
        {
            return false;
        }
        SessionRecordPK pk7_ = this.getLastConnectedSessionRecord();
        SessionRecordPK pk8_ = o_.getLastConnectedSessionRecord();
        if (pk7_ != pk8_ && (pk7_ == null || pk8_ == null || !pk7_.equals(pk8_)))
        {
            return false;
        }
        s1_ = this.getQuotaXML();
        s2_ = o_.getQuotaXML();
        if (s1_ != s2_ && (s1_ == null || s2_ == null || !s1_.equals(s2_)))
        {
            return false;
        }
        NodePKSet a5_ = this.getAllowedViewingNodes();
        NodePKSet a6_ = o_.getAllowedViewingNodes();
        if (a5_ != a6_ && (a5_ == null || a6_ == null || !a5_.equals(a6_)))
        {
            return false;
        }
        Day o3_ = this.getFirstReportableDay();
        Day o4_ = o_.getFirstReportableDay();
        if (o3_ != o4_ && (o3_ == null || o4_ == null || !o3_.equals(o4_)))
        {
            return false;
        }
        Day o5_ = this.getLastReportableDay();
        Day o6_ = o_.getLastReportableDay();
        if (o5_ != o6_ && (o5_ == null || o6_ == null || !o5_.equals(o6_)))
        {
            return false;
        }
        ImmutableProperties o7_ = this.getSuperProperties();
        ImmutableProperties o8_ = o_.getSuperProperties();
        if (o7_ != o8_ && (o7_ == null || o8_ == null || !o7_.equals(o8_)))
        {
            return false;
        }
        ImmutableProperties o9_ = this.getBusinessProperties();
        ImmutableProperties o10_ = o_.getBusinessProperties();
        if (o9_ != o10_ && (o9_ == null || o10_ == null || !o9_.equals(o10_)))
        {
            return false;
        }
        // Every one of the eighteen properties matched.
        return true;
    }

    /**
     * @see Object#hashCode
     */
    public int hashCode()
    {
        // 0 stands for not yet computed. Because hashCodeImpl never returns 0, a computed value is
        // cached and returned on later calls without recomputing.
        if (this._hash == 0)
        {
            this._hash = hashCodeImpl();
        }
        return this._hash;
    }

    private int hashCodeImpl()
    {
        // Accumulates in a long: each step multiplies by 29 and then XORs the next field's hash,
        // because * binds tighter than ^. Example: with a null key the first step gives 29 * 150 =
        // 4350, XOR 0, which is 4350.
        final int PRIME_ = 29;
        long code_ = 150;
        code_ = PRIME_ * code_ ^ (getPK() == null ? 0 : getPK().hashCode());
        code_ = PRIME_ * code_ ^ (getLoginName() == null ? 0 : getLoginName().hashCode());
        code_ = PRIME_ * code_ ^ (getCustomData() == null ? 0 : getCustomData().hashCode());
        code_ = PRIME_ * code_ ^ (getUserAuthenticationInfo() == null ? 0 : getUserAuthenticationInfo().hashCode());
        code_ = PRIME_ * code_ ^ (getSuperAuthenticationInfo() == null ? 0 : getSuperAuthenticationInfo().hashCode());
        code_ = PRIME_ * code_ ^ (getUserAuthorizations() == null ? 0 : getUserAuthorizations().hashCode());
        // The boolean contributes 1 or 0, since it has no object hash.
        code_ = PRIME_ * code_ ^ (isActive() ? 1 : 0);
        code_ = PRIME_ * code_ ^ (getNode() == null ? 0 : getNode().hashCode());
        code_ = PRIME_ * code_ ^ (getHouse() == null ? 0 : getHouse().hashCode());
        code_ = PRIME_ * code_ ^ (getPermissions() == null ? 0 : getPermissions().hashCode());
        code_ = PRIME_ * code_ ^ (getConnectedSessionRecords() == null ? 0 : getConnectedSessionRecords().hashCode());
        code_ = PRIME_ * code_ ^ (getLastConnectedSessionRecord() == null ? 0 : getLastConnectedSessionRecord().hashCode());
        code_ = PRIME_ * code_ ^ (getQuotaXML() == null ? 0 : getQuotaXML().hashCode());
        code_ = PRIME_ * code_ ^ (getAllowedViewingNodes() == null ? 0 : getAllowedViewingNodes().hashCode());
        code_ = PRIME_ * code_ ^ (getFirstReportableDay() == null ? 0 : getFirstReportableDay().hashCode());
        code_ = PRIME_ * code_ ^ (getLastReportableDay() == null ? 0 : getLastReportableDay().hashCode());
        code_ = PRIME_ * code_ ^ (getSuperProperties() == null ? 0 : getSuperProperties().hashCode());
        code_ = PRIME_ * code_ ^ (getBusinessProperties() == null ? 0 : getBusinessProperties().hashCode());
        // Folds the long to an int by XORing its high and low 32-bit halves; for example,
        // 0x0000000100000002 gives 1 ^ 2 = 3.
        int chc_ = (int)(code_ >>> 32) ^ (int)code_;
        // A result of 0 would collide with the not-computed value in hashCode, so it is replaced
        // by 150.
        if (chc_ == 0)
        {
            chc_ = 150;
        }
        return chc_;
    }

    /**
     * @see Object#toString
     */
    public String toString()
    {
        // The string form is the object's XML fragment as produced by XMLUtil.
        return XMLUtil.getXMLFragment(this);
    }

    /**
     * @see DOMCustomRecreatable#defaultElementName
     */
    public String defaultElementName()
    {
        // Element name used when no other name is given for the encoded user.
        return "User";
    }

    /**
     * @see DOMCustomRecreatable#encodeToElement
     */
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        // Delegates to the encoder's JavaBean encoding of this object; decodeFromElement reverses
        // it.
        encoder.encodeAsJavaBean(element, this);
    }

    /**
     * @see DOMCustomRecreatable#decodeFromElement
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        // Static counterpart of encodeToElement; it rebuilds the object through the decoder's
        // JavaBean decoding into a new UserImpl.
        return decoder.decodeAsJavaBean(element, UserImpl.class);
    }

    /**
     * Derived from _quotaXML; transient and not written by writeExternal or the packer, so it
     * starts null after any deserialization and is rebuilt on first use.
     */
    private transient Map _quotaMap;


    /**
     * Parses lazily and caches the result until setQuotaXML clears it. If parsing throws, the
     * cache stays null and each later call tries again and throws again. The same cached map is
     * returned on every call.
     */
    public Map getQuotaMap()
    {
        if (_quotaMap == null)
        {
            _quotaMap = parseQuotaXML(getQuotaXML());

        }
        return _quotaMap;
    }

    /**
     * One format shared by all instances; format locks it unless it implements Immutable.
     */
    private static final FastMessageFormat summaryFmt;

    static
    {
        FastMessageFormat fmt;
        try
        {
            // The pattern comes from the Res bundle under Res.SUMMARY_FMT.
            fmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT));
        }
        catch (RuntimeException ex_)
        {
            // A missing or invalid resource must not fail class initialization, so the error is
            // printed and a fallback format is used instead.
            ex_.printStackTrace();
            // The fallback has no placeholders, so summaries then read as a fixed message naming
            // the resource key.
            fmt = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
        }
        summaryFmt = fmt;
    }

    /**
     * Formats this user with the summary format.
     */
    public String getSummary(Node node, House house)
    {
        // Goes through format with the shared summary format, so the placeholder layout below
        // applies to it.
        return format(summaryFmt, node, house);
    }

    /**
     * Formats the user using the specified format.
     *
     * @param fmt format to apply.
     *
     * @return formatted user.
     */
    public String format(Format fmt, Node node, House house)
    {
        // Placeholder slots: {0} key minor order or -1, {1} login, {2} custom data, {3} active as
        // 1 or 0, {4} node minor order, {5} and {6} node short and long names (or the node key's
        // string when node is null), {7} to {9} the same for house, {10} permitted names joined by
        // commas, {11} last session minor order or -1.
        Object[] fmtArgs = new Object[] {
           getPK() == null ? new Integer(-1) : new Integer(getPK().getLockOrderMinor()),
           getLoginName(),
           getCustomData(),
           isActive() ? 1 : 0,
           new Integer(getNode().getLockOrderMinor()),
           node == null ? getNode().toString() : node.getShortName(),
           node == null ? getNode().toString() : node.getLongName(),
           new Integer(getHouse().getLockOrderMinor()),
           house == null ? getHouse().toString() : house.getShortName(),
           house == null ? getHouse().toString() : house.getLongName(),
           getPermissions().getPermittedNamesString(","),
           getLastConnectedSessionRecord() == null ? new Integer(-1) : new Integer(getLastConnectedSessionRecord().getLockOrderMinor())
        };
        // Formats that implement Immutable are used without a lock.
        if (fmt instanceof Immutable)
        {
            return fmt.format(fmtArgs);
        }
        // A java.text.Format instance is not synchronized, and summaryFmt is shared across
        // threads, so calls on the same format are serialized by locking it.
        synchronized (fmt)
        {
            return fmt.format(fmtArgs);
        }
    }

    /**
     * Static, so quota XML can be checked or parsed without a user instance.
     */
    public static Map parseQuotaXML(String quotaXML)
    {
        // Null, empty or whitespace-only text gives Collections.EMPTY_MAP, which is immutable:
        // callers that try to change it get UnsupportedOperationException.
        if (quotaXML == null || quotaXML.trim().length() == 0)
        {
            return Collections.EMPTY_MAP;
        }
        try
        {
            // getBytes() encodes with the platform default charset before parsing. The parsed
            // document is decoded with HashMap as the target type.
            Object obj = DOMDecoder.decode(XMLUtil.parseDocument(new ByteArrayInputStream(quotaXML.getBytes()), LoggingContext.INFO), HashMap.class);
            // Any decoded value that is not a Map is rejected here, and the catch below wraps that
            // rejection too.
            if (!(obj instanceof Map))
            {
                throw new IllegalArgumentException("expected a Map");
            }
            return (Map) obj;
        }
        catch(Exception ex_)
        {
            // Every failure, from parsing, decoding or the Map check, becomes a RuntimeException
            // that keeps the original exception as its cause.
            throw new RuntimeException("Quota XML specification is broken.  Contact administrator.", ex_);
        }
    }

}
