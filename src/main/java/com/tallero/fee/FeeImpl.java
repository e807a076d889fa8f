/*
 * Holds one fee record as a mutable business object whose setters wrap each write in before/after
 * change notifications and in read/write checks inherited from AbstractBusinessObject. The same
 * twelve fields travel three ways. Java Externalizable streams (readExternal/writeExternal) go
 * through the setters. A versioned packed binary form (P, delegating to
 * _readPackedImpl/_writePackedImpl) assigns fields directly and also carries the cached hash. XML
 * goes through the DOM encoder. Equality and hashing cover all twelve fields, with the hash cached
 * in _hash, where 0 means not yet computed. Deltas and copyFrom are built on FeeDelta comparing
 * two Fee views.
 */
package com.tallero.fee;

import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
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

//=====================
public class FeeImpl 
//           -------
    extends AbstractBusinessObject
    implements Fee, Externalizable, Packable, DOMCustomRecreatable
{
    /**
     * Derived from the class by SerialVersionHelper; the XOR with 0L leaves that value unchanged.
     */
    private static final long serialVersionUID=SerialVersionHelper.getUID(FeeImpl.class)^0L;


    //
    // CONSTRUCTION
    //

    static final int PACKED_FORM_VERSION = -1015099765;

    /**
     * Leaves every field at its Java default; readExternal fills the fields in on an instance made
     * this way, and _readPackedImpl starts from one too.
     */
    public FeeImpl()
//  ===============
    {
    }


    /**
     * Builds a fee through the public setters, so a null name becomes empty, a name over
     * MAX_FEE_NAME_LENGTH throws IllegalArgumentException, and each assignment fires its change
     * notifications.
     */
    public FeeImpl(FeePK pk, long startTime, long endTime, boolean eligibleForDeletion, String feeName, DecimalValue feeAmount, Currency feeCurrency, char type, NodePK payingNode, UserPK payingUser, NodePK collectingNode, ImmutableProperties feeProperties)
//  ======================================================================================================================================================================================================================================================================
    {
        setPK(pk);
        setStartTime(startTime);
        setEndTime(endTime);
        setEligibleForDeletion(eligibleForDeletion);
        setFeeName(feeName);
        setFeeAmount(feeAmount);
        setFeeCurrency(feeCurrency);
        setType(type);
        setPayingNode(payingNode);
        setPayingUser(payingUser);
        setCollectingNode(collectingNode);
        setFeeProperties(feeProperties);

        // Set only after all fields are filled, so the setters above run before the locking level
        // becomes 3; clone gives its copy the same level.
        _setLockingLevel(3);
    } 


    /**
     * Construction from raw field values and a precomputed hash,
     * bypassing the setters.
     */
    FeeImpl(FeePK  pk, long  startTime, long  endTime, boolean  eligibleForDeletion, String  feeName, DecimalValue  feeAmount, Currency  feeCurrency, char  type, NodePK  payingNode, UserPK  payingUser, NodePK  collectingNode, ImmutableProperties  feeProperties, int hash)
//  ==========================================================================================================================================================================================================================================================================
    {
        // Assigns the fields raw, so no name normalisation, length check or notification happens,
        // and unlike the public constructor no locking level is set.
        _pk = pk;
        _startTime = startTime;
        _endTime = endTime;
        _eligibleForDeletion = eligibleForDeletion;
        _feeName = feeName;
        _feeAmount = feeAmount;
        _feeCurrency = feeCurrency;
        _type = type;
        _payingNode = payingNode;
        _payingUser = payingUser;
        _collectingNode = collectingNode;
        _feeProperties = feeProperties;

        // The caller's hash is cached as is; passing 0 makes hashCode compute it on first use,
        // while any other value is returned by hashCode without being checked against the fields.
        _hash = hash;
    }


    /**
     * Copy construction
     */
	 @Override
    public void copyFrom(BusinessObject other)
//  ==============
    {
		 // Builds the delta from this object's state to other's and applies it back onto this; a
		 // non-Fee argument fails the cast with ClassCastException.
		 new FeeDelta(this, (Fee)other).applyTo(this);
	 }

	 
    /**
     * Clone implementation.
     */
	 @Override
    public Fee clone()
//             =====
    {
        // Runs the same read check as the getters before anything is copied.
        checkNonConstPropertyRead();

        FeeImpl c = (FeeImpl)super.clone();
        
        // The copy is given locking level 3, the level the public constructor ends with, whatever
        // the source object's level was.
        c._setLockingLevel(3);

        return c;
    }

	 
    /**
     * Get locking object.
     */
	 @Override
    public PrimaryKey getPrimaryKey()
//  =================
    {
        // The fee's own FeePK serves as the locking key, so this returns null until a PK has been
        // set.
        return getPK();
    }


    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaTo(BusinessObject other)
//  ========
    {
		 // Delta runs from this version to other; the deltaFrom overloads build the same kind of
		 // delta with the two arguments swapped.
		 return new FeeDelta(this, (Fee)other);
	 }

	 
    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaTo(BusinessObject other, long flags)
//  ========
    {
		 // The flags reach FeeDelta unchanged.
		 return new FeeDelta(this, (Fee)other, flags);
	 }

	 
    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaTo(BusinessObject other, boolean diffEveryProperty)
//  ========
    {
		 // The boolean maps to flag values: true gives -1L and false gives -2L; deltaFrom uses the
		 // same mapping.
		 return new FeeDelta(this, (Fee)other, (diffEveryProperty ? -1L : -2L));
	 }

	 
    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaFrom(BusinessObject other)
//  ==========
    {
		return new FeeDelta((Fee)other, this);
	 }

	 
    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaFrom(BusinessObject other, long flags)
//  ==========
    {
		return new FeeDelta((Fee)other, this, flags);
	 }

	 
    /**
     * Calculate delta between two versions of the object.
     */
	 @Override
    public BusinessObjectDelta deltaFrom(BusinessObject other, boolean diffEveryProperty)
//  ==========
    {
		return new FeeDelta((Fee)other, this, (diffEveryProperty ? -1L : -2L));
	 }

	 
    //
    // ACCESSORS
    //

    private FeePK _pk; 							// pk


    /**
     * Get PK
     */
    public FeePK getPK()
//  =============
    {
        // Unlike the other getters, no read check runs before the key is returned.
        return _pk;
    }


    /**
     * Set PK
     */
    public void setPK(FeePK pk)
//  =============
    {
        // The key uses the const-property write check, while every other setter uses
        // checkNonConstPropertyWrite.
        checkConstPropertyWrite();

        // The token from the before-change notification must be handed back to the after-change
        // call; the finally block does so even if the assignment throws, so the two notifications
        // always pair up.
        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _pk = pk;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    /**
     * Stored and compared as a raw long; no setter checks it against _endTime.
     */
    private long _startTime; 							// startTime


    /**
     * Get StartTime
     */
    public long getStartTime()
//  ==============
    {
        // Every non-key getter runs this read check first, including the calls made from
        // equalsImpl and hashCodeImpl.
        checkNonConstPropertyRead();

        return _startTime;
    }


    /**
     * Set StartTime
     */
    public void setStartTime(long startTime)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _startTime = startTime;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private long _endTime; 							// endTime


    /**
     * Get EndTime
     */
    public long getEndTime()
//  ==============
    {
        checkNonConstPropertyRead();

        return _endTime;
    }


    /**
     * Set EndTime
     */
    public void setEndTime(long endTime)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _endTime = endTime;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private boolean _eligibleForDeletion; 							// eligibleForDeletion


    /**
     * Get EligibleForDeletion
     */
    public boolean isEligibleForDeletion()
//  ==============
    {
        checkNonConstPropertyRead();

        return _eligibleForDeletion;
    }


    /**
     * Set EligibleForDeletion
     */
    public void setEligibleForDeletion(boolean eligibleForDeletion)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _eligibleForDeletion = eligibleForDeletion;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    /**
     * setFeeName never stores null or an over-long string, but the raw constructor and
     * _readPackedImpl store whatever value they are given.
     */
    private String _feeName; 							// feeName


    /**
     * Get FeeName
     */
    public String getFeeName()
//  ===============
    {
        checkNonConstPropertyRead();

        return _feeName;
    }


    /**
     * Set FeeName
     */
    public void setFeeName(String feeName)
//  ===============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

			// Null is turned into the empty string before the length check, so a null argument
			// always passes it.
			if ( feeName==null )
				feeName="";

			// A name longer than 40 characters, e.g. one of 41, throws. The field keeps its
			// previous value, and the finally block still fires the after-change notification.
			if ( feeName!=null && feeName.length()>MAX_FEE_NAME_LENGTH )
				throw new IllegalArgumentException("string '"+feeName+"' is too long, max allowed length is "+MAX_FEE_NAME_LENGTH);

			_feeName = feeName;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private DecimalValue _feeAmount; 							// feeAmount


    /**
     * Get FeeAmount
     */
    public DecimalValue getFeeAmount()
//  ==============
    {
        checkNonConstPropertyRead();

        return _feeAmount;
    }


    /**
     * Set FeeAmount
     */
    public void setFeeAmount(DecimalValue feeAmount)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _feeAmount = feeAmount;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private Currency _feeCurrency; 							// feeCurrency


    /**
     * Get FeeCurrency
     */
    public Currency getFeeCurrency()
//  ==============
    {
        checkNonConstPropertyRead();

        return _feeCurrency;
    }


    /**
     * Set FeeCurrency
     */
    public void setFeeCurrency(Currency feeCurrency)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _feeCurrency = feeCurrency;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    /**
     * setType accepts any char, not only the TYPE_ constants declared in Fee; getTypeName shows
     * other values in hex.
     */
    private char _type; 							// type


    /**
     * Get Type
     */
    public char getType()
//  =========
    {
        checkNonConstPropertyRead();

        return _type;
    }


    /**
     * Set Type
     */
    public void setType(char type)
//  =========
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _type = type;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private NodePK _payingNode; 							// payingNode


    /**
     * Get PayingNode
     */
    public NodePK getPayingNode()
//  ==============
    {
        checkNonConstPropertyRead();

        return _payingNode;
    }


    /**
     * Set PayingNode
     */
    public void setPayingNode(NodePK payingNode)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _payingNode = payingNode;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private UserPK _payingUser; 							// payingUser


    /**
     * Get PayingUser
     */
    public UserPK getPayingUser()
//  ==============
    {
        checkNonConstPropertyRead();

        return _payingUser;
    }


    /**
     * Set PayingUser
     */
    public void setPayingUser(UserPK payingUser)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _payingUser = payingUser;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    private NodePK _collectingNode; 							// collectingNode


    /**
     * Get CollectingNode
     */
    public NodePK getCollectingNode()
//  ==============
    {
        checkNonConstPropertyRead();

        return _collectingNode;
    }


    /**
     * Set CollectingNode
     */
    public void setCollectingNode(NodePK collectingNode)
//  ==============
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _collectingNode = collectingNode;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    /**
     * Compared and hashed through its own equals and hashCode; the setter stores the reference it
     * is given.
     */
    private ImmutableProperties _feeProperties; 							// feeProperties


    /**
     * Get FeeProperties
     */
    public ImmutableProperties getFeeProperties()
//  ==================
    {
        checkNonConstPropertyRead();

        return _feeProperties;
    }


    /**
     * Set FeeProperties
     */
    public void setFeeProperties(ImmutableProperties feeProperties)
//  ==================
    {
        checkNonConstPropertyWrite();

        Object writeToken = fireBusinessObjectBeforeTransientChange();

        try {

            _feeProperties = feeProperties;

        } finally {
            fireBusinessObjectAfterTransientChange(writeToken);

        }
    }

	 
    //
    // EXTERNALIZABLE
    //

    public void readExternal(ObjectInput in)
//  ============
        throws ClassNotFoundException, IOException
    {
        // Cleared first so a hash cached from earlier state is dropped and recomputed on the next
        // hashCode call, since this stream carries no hash.
        _hash = 0;

        // Fields are read in exactly the order writeExternal writes them, and through the setters,
        // so each read fires notifications and the name passes its null and length rules.
        setPK( (FeePK) IOUtil.readObject(in) );
        setStartTime( IOUtil.readPackedLong(in) );
        setEndTime( IOUtil.readPackedLong(in) );
        setEligibleForDeletion( in.readBoolean() );		// Java friendly
        setFeeName( (String) IOUtil.readObject(in) );
        setFeeAmount( (DecimalValue) IOUtil.readObject(in) );
        setFeeCurrency( (Currency) IOUtil.readObject(in) );
        // The char was written as a packed unsigned int, so this cast restores its 16-bit value,
        // e.g. 's' round-trips as 115.
        setType( (char) IOUtil.readPackedUnsignedInt(in) );
        setPayingNode( (NodePK) IOUtil.readObject(in) );
        setPayingUser( (UserPK) IOUtil.readObject(in) );
        setCollectingNode( (NodePK) IOUtil.readObject(in) );
        setFeeProperties( (ImmutableProperties) IOUtil.readObject(in) );

        // Deserialized objects end at locking level 1, unlike the level 3 set by the public
        // constructor and clone; _readPackedImpl uses level 1 as well.
        _setLockingLevel(1);
    }

	 
    /**
     * Writes the fields directly, without the read checks the getters make; any change to this
     * order must be mirrored in readExternal.
     */
    public void writeExternal(ObjectOutput out)
//  =========
        throws IOException
    {
        IOUtil.writeObject(out, _pk);    
        IOUtil.writePackedLong(out, _startTime);    
        IOUtil.writePackedLong(out, _endTime);    
        out.writeBoolean(_eligibleForDeletion);    // Java friendly
        IOUtil.writeObject(out, _feeName);    
        IOUtil.writeObject(out, _feeAmount);    
        IOUtil.writeObject(out, _feeCurrency);    
        IOUtil.writePackedUnsignedInt(out, _type);    
        IOUtil.writeObject(out, _payingNode);    
        IOUtil.writeObject(out, _payingUser);    
        IOUtil.writeObject(out, _collectingNode);    
        IOUtil.writeObject(out, _feeProperties);    
    }

	 
    /**
     * Stateless adapter that hands packed reads and writes to the static helpers below; the write
     * casts to FeeImpl, so passing any other Fee implementation throws ClassCastException.
     */
    public static class P extends AbstractPacker
    //          =     ======
    {
        @Override
        public Object readPacked(PackedDataSource sds)
        //     ===========
            throws IOException, ClassNotFoundException
        {
            return _readPackedImpl(sds);
        }

			 
        @Override
        public void writePacked(PackedDataSink sds, Object o)
        //     ============
            throws IOException
        {
            _writePackedImpl(sds, (FeeImpl)o);
        }

			 
    }

	 
    /**
     * One shared instance, also returned by getPacker.
     */
    public static final P PACKER = new P();


    public Packer getPacker()
    //     ==========
    {
        return PACKER;
    }


    /**
     * Reads the layout _writePackedImpl produces: a version int, the twelve fields in fixed order
     * using each type's packer, then the cached hash.
     */
    static FeeImpl _readPackedImpl(PackedDataSource sds)
        throws IOException, ClassNotFoundException
    {
        FeeImpl v;
        
        int version = sds.readInt();

        // 1015099764 marks a packed null
        switch (version) {
            // The null marker yields null, and any version other than PACKED_FORM_VERSION throws
            // StreamCorruptedException naming both numbers. Only the exact version builds an
            // object. The default label sits before the matching case, but a switch selects by
            // value, not by position.
            case 1015099764:
                return null;
            default:
                throw new StreamCorruptedException(
                    "expected version " + (PACKED_FORM_VERSION) + " got " +
                    (version));
            case PACKED_FORM_VERSION:
                v = new FeeImpl();
				 break;
        }

        // Fields are assigned directly, bypassing the setters, so no notifications fire and the
        // name is neither normalised nor length-checked.
        v._pk = (FeePK) FeePK.PACKER.readPacked(sds);
        v._startTime = sds.readLong();    
        v._endTime = sds.readLong();    
        v._eligibleForDeletion = sds.readBoolean();
        v._feeName = (String) StringPacker.INSTANCE.readPacked(sds);
        v._feeAmount = (DecimalValue) DecimalValue.PACKER.readPacked(sds);
        v._feeCurrency = (Currency) Currency.PACKER.readPacked(sds);
        v._type = sds.readChar();    
        v._payingNode = (NodePK) NodePK.PACKER.readPacked(sds);
        v._payingUser = (UserPK) UserPK.PACKER.readPacked(sds);
        v._collectingNode = (NodePK) NodePK.PACKER.readPacked(sds);
        v._feeProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(sds);

        // The hash is restored from the stream rather than recomputed, so hashCode returns the
        // writer's cached value; a 0 here leads to recomputation on first use.
        v._hash = sds.readInt();	 

        v._setLockingLevel(1);

        return v;
    }

	 
    static void _writePackedImpl(PackedDataSink sds, FeeImpl o)
        throws IOException
    {
        // A null fee is written as the null marker alone, with no fields and no hash, and
        // _readPackedImpl turns that back into null.
        if ( o==null ) {
            sds.writeInt(1015099764);

            return;
        }

        // The version goes first so a reader can reject a different layout before touching any
        // field.
        sds.writeInt(PACKED_FORM_VERSION);

        FeePK.PACKER.writePacked(sds, o._pk);
        sds.writeLong(o._startTime);
        sds.writeLong(o._endTime);
        sds.writeBoolean(o._eligibleForDeletion);
        StringPacker.INSTANCE.writePacked(sds, o._feeName);
        DecimalValue.PACKER.writePacked(sds, o._feeAmount);
        Currency.PACKER.writePacked(sds, o._feeCurrency);
        sds.writeChar(o._type);
        NodePK.PACKER.writePacked(sds, o._payingNode);
        UserPK.PACKER.writePacked(sds, o._payingUser);
        NodePK.PACKER.writePacked(sds, o._collectingNode);
        ImmutableProperties.PACKER.writePacked(sds, o._feeProperties);

        // Writes _hash as cached; if hashCode was never called on this object it is 0, and the
        // reader will then compute the hash on demand.
        sds.writeInt(o._hash);
    }

	 
    //
    // OBJECT
    //

    public boolean equals(Object object)
//  ======
    {
        // Cheap checks run first: identity, null, then differing hash codes, which rule out
        // equality before the field-by-field compare. A Fee of another class counts as equal only
        // if its hashCode also matches this one.
        if ( this==object )
            return true;

        if ( object==null )
            return false;

        if ( hashCode()!=object.hashCode() )
            return false;

        return equalsImpl(object);
    }

	 
    private boolean equalsImpl(Object object)
    {
        // Any Fee implementation can match, since the comparison goes through the interface
        // getters rather than through fields.
        if ( !(object instanceof Fee) )
            return false;

        final FeeImpl _this = this;
        final Fee that = (Fee)object;

        // Reference fields match when both are null, or when both are non-null and equals holds,
        // e.g. two null payingUser values match; primitive fields and type compare with ==.
        return	(_this.getPK()==(that.getPK()) || (_this.getPK()!=null && that.getPK()!=null && (_this.getPK().equals(that.getPK())))) && 		// pk
                    (_this.getStartTime()==(that.getStartTime())) && 		// startTime
                    (_this.getEndTime()==(that.getEndTime())) && 		// endTime
                    (_this.isEligibleForDeletion()==(that.isEligibleForDeletion())) && 		// eligibleForDeletion
                    (_this.getFeeName()==(that.getFeeName()) || (_this.getFeeName()!=null && that.getFeeName()!=null && (_this.getFeeName().equals(that.getFeeName())))) && 		// feeName
                    (_this.getFeeAmount()==(that.getFeeAmount()) || (_this.getFeeAmount()!=null && that.getFeeAmount()!=null && (_this.getFeeAmount().equals(that.getFeeAmount())))) && 		// feeAmount
                    (_this.getFeeCurrency()==(that.getFeeCurrency()) || (_this.getFeeCurrency()!=null && that.getFeeCurrency()!=null && (_this.getFeeCurrency().equals(that.getFeeCurrency())))) && 		// feeCurrency
                    (_this.getType()==(that.getType())) && 		// type
                    (_this.getPayingNode()==(that.getPayingNode()) || (_this.getPayingNode()!=null && that.getPayingNode()!=null && (_this.getPayingNode().equals(that.getPayingNode())))) && 		// payingNode
                    (_this.getPayingUser()==(that.getPayingUser()) || (_this.getPayingUser()!=null && that.getPayingUser()!=null && (_this.getPayingUser().equals(that.getPayingUser())))) && 		// payingUser
                    (_this.getCollectingNode()==(that.getCollectingNode()) || (_this.getCollectingNode()!=null && that.getCollectingNode()!=null && (_this.getCollectingNode().equals(that.getCollectingNode())))) && 		// collectingNode
                    (_this.getFeeProperties()==(that.getFeeProperties()) || (_this.getFeeProperties()!=null && that.getFeeProperties()!=null && (_this.getFeeProperties().equals(that.getFeeProperties()))));		// feeProperties
    }


    public int hashCode()
//  ========
    {
        // 0 is the not-computed sentinel, which is why hashCodeImpl never returns 0.
        if ( _hash==0 )
            _hash = hashCodeImpl();

        return _hash;
    }

	 
    private int hashCodeImpl()
    {
        // Seeds with 226, then for each field multiplies the running long by 29 and XORs in the
        // field's hash (multiplication binds before ^); nulls add 0. Long fields use the
        // Long.hashCode fold: for 0x0000000100000002, value ^ (value >>> 32) is
        // 0x0000000100000003, which the int cast cuts to 3.
        long code = 226;
		// pk
		code = 29*code ^ ((this.getPK() == null) ? 0 : this.getPK().hashCode());

		// startTime
		/*
		 * NOTE: uses Long.hashcode() implementation;
		 */
		code = 29*code ^ ((int)(this.getStartTime() ^ (this.getStartTime() >>> 32)));

		// endTime
		/*
		 * NOTE: uses Long.hashcode() implementation;
		 */
		code = 29*code ^ ((int)(this.getEndTime() ^ (this.getEndTime() >>> 32)));

		// eligibleForDeletion
		code = 29*code ^ (this.isEligibleForDeletion() ? 0x01 : 0);

		// feeName
		code = 29*code ^ ((this.getFeeName() == null) ? 0 : this.getFeeName().hashCode());

		// feeAmount
		code = 29*code ^ ((this.getFeeAmount() == null) ? 0 : this.getFeeAmount().hashCode());

		// feeCurrency
		code = 29*code ^ ((this.getFeeCurrency() == null) ? 0 : this.getFeeCurrency().hashCode());

		// type
		code = 29*code ^ this.getType();

		// payingNode
		code = 29*code ^ ((this.getPayingNode() == null) ? 0 : this.getPayingNode().hashCode());

		// payingUser
		code = 29*code ^ ((this.getPayingUser() == null) ? 0 : this.getPayingUser().hashCode());

		// collectingNode
		code = 29*code ^ ((this.getCollectingNode() == null) ? 0 : this.getCollectingNode().hashCode());

		// feeProperties
		code = 29*code ^ ((this.getFeeProperties() == null) ? 0 : this.getFeeProperties().hashCode());

        // Folds the 64-bit accumulator into an int by XORing its high and low halves, e.g.
        // 0x0000000500000007 gives 5 ^ 7 = 2.
        int value = (int) (code >>> 32) ^ (int) code;

        // As a result, fields that fold to 0 hash the same as fields that fold to 226.
        if ( value==0 )
            value = 226;				// 0 means "not computed yet" in the cached hash

        return value;
    }

	 
    public String toString()
//  ========
    {
        // The text form is the XML fragment built by XMLUtil, not a hand-built list of fields.
        return XMLUtil.getXMLFragment(this);
    }

	 
    //
    // DOMCustomRecreatable
    //

    public String defaultElementName()
//  =================
    {
        return "Fee";
    }

	 
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        // Encodes the object as a Java bean; decodeFromElement reverses this with FeeImpl.class as
        // the target type.
        encoder.encodeAsJavaBean(element, this);
    }


    public static Object decodeFromElement(DOMDecoder  decoder,
                                           Element     element)
    {
        return decoder.decodeAsJavaBean(element, FeeImpl.class);
    }


    // Debugging utility
    public static String getTypeName(char value)
    //     =============
    {
        // Maps the three TYPE_ constants to labels; any other char falls to default and is shown
        // in hex, e.g. 'x' gives TYPE_UNKNOWN[0x78].
        switch (value) {
        case TYPE_SPREAD_MARKUP:
            return "SPREAD_MARKUP";
        case TYPE_INTERNAL_MARKUP:
            return "INTERNAL_MARKUO";
        case TYPE_ADDED_FEE:
            return "ADDED_FEE";
        default:
            return "TYPE_UNKNOWN[0x" + Integer.toHexString(value) + "]";
        }
    }
	 
	 
}
