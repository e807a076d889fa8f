package com.tallero.fee;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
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
 * A change record representing changes to a {@link  Fee Fee}.
 */
public  class FeeDelta 
  implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {

	  private static final long serialVersionUID
	    = SerialVersionHelper.getUID( FeeDelta.class );
	  /**
	   * Written as the leading int of every non-null packed form and checked on read.
	   */
	  static final int PACKED_FORM_VERSION = -266467557;

  	/**
	 * An empty change for this object type.
	 */
	public static final FeeDelta NO_CHANGE = new FeeDelta();

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long PK_CHANGED = 1L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long START_TIME_CHANGED = 2L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long END_TIME_CHANGED = 4L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long ELIGIBLE_FOR_DELETION_CHANGED = 8L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long FEE_NAME_CHANGED = 16L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long FEE_AMOUNT_CHANGED = 32L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long FEE_CURRENCY_CHANGED = 64L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long TYPE_CHANGED = 128L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long PAYING_NODE_CHANGED = 256L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long PAYING_USER_CHANGED = 512L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long COLLECTING_NODE_CHANGED = 1024L;

  	/**
	 * Bitmask change indicator.
	 *
	 * @see  #FeeDelta(Fee, Fee, long)
	 */
	public static final long FEE_PROPERTIES_CHANGED = 2048L;

  	/**
	 * Bitmask indicating all constant properties of this object.
	 */
	public static final long CONST_PROPERTIES = 1L;

  	/**
	 * Bitmask indicating all persistent properties of this object.
	 */
	public static final long PERSISTENT_PROPERTIES = 4095L;

  	/**
	 * Bitmask indicating all properties of this object.
	 */
	public static final long ALL_PROPERTIES = 4095L;

  	private transient int _hash;


    /**
     * Bitmask indicating which of the following fields contain values.
     */
    long  _changed;

    /**
     * New value for property: {@link  Fee#getPK() PK}.
     */
    private  com.tallero.fee.FeePK  _pk;
    /**
     * New value for property: {@link  Fee#getStartTime() startTime}.
     */
    private  long  _startTime;
    /**
     * New value for property: {@link  Fee#getEndTime() endTime}.
     */
    private  long  _endTime;
    /**
     * New value for property: {@link  Fee#isEligibleForDeletion()
     * eligibleForDeletion}.
     */
    private  boolean  _eligibleForDeletion;
    /**
     * New value for property: {@link  Fee#getFeeName() feeName}.
     */
    private  String  _feeName;
    /**
     * New value for property: {@link  Fee#getFeeAmount() feeAmount}.
     */
    private  com.sydatro.math.DecimalValue  _feeAmount;
    /**
     * New value for property: {@link  Fee#getFeeCurrency() feeCurrency}.
     */
    private  com.sydatro.util.Currency  _feeCurrency;
    /**
     * New value for property: {@link  Fee#getType() type}.
     */
    private  char  _type;
    /**
     * New value for property: {@link  Fee#getPayingNode() payingNode}.
     */
    private  com.tallero.node.NodePK  _payingNode;
    /**
     * New value for property: {@link  Fee#getPayingUser() payingUser}.
     */
    private  com.tallero.user.UserPK  _payingUser;
    /**
     * New value for property: {@link  Fee#getCollectingNode()
     * collectingNode}.
     */
    private  com.tallero.node.NodePK  _collectingNode;
    /**
     * New value for property: {@link  Fee#getFeeProperties() feeProperties}.
     */
    private  com.sydatro.map.ImmutableProperties  _feeProperties;


    /**
     * Creates a change which represents no difference.
     */
    public  FeeDelta()
   {
      super();
   }

    /**
     * Creates a change which represents difference between old, new state.
     */
    public  FeeDelta(
      com.tallero.fee.Fee  oldFee,
      com.tallero.fee.Fee  newFee)
   {
      // -1L sets every bit, so all twelve properties are compared.
      this(
         oldFee,
         newFee,
         -1L);
   }

    /**
     * Creates a change which represents exactly the difference between old,
     * new state restricted to the specified mask.
     */
    public  FeeDelta(
      com.tallero.fee.Fee  oldFee,
      com.tallero.fee.Fee  newFee,
      long  propertyMask)
   {
      super();
      // The same non-null instance on both sides means no change, so the delta stays empty. When
      // oldFee is null, every property selected by the mask is recorded from newFee, so newFee
      // must then be non-null. Two nulls get past this check and throw NullPointerException at the
      // first selected getter.
      if( oldFee == newFee
      && newFee != null ) {
         return;
      }
      // new/old PK; may be null
      // note that the primary key or some part of it is mutable in this object
      com.tallero.fee.FeePK  oldPK;
      com.tallero.fee.FeePK  newPK;
      // Reference equality is tried first, which covers both the same instance and two nulls. Only
      // after that are nulls checked and equals called, so a null on exactly one side counts as a
      // change. The old/new locals are assigned inside the condition and are read only when
      // oldFee is non-null.
      if( (propertyMask & PK_CHANGED) != 0
      && ( oldFee == null
      || (oldPK = oldFee.getPK()) != (newPK = newFee.getPK())
        && (  oldPK == null
         || newPK == null
         || !oldPK.equals( newPK ))) ) {
        _changed |= PK_CHANGED;
         _pk = newFee.getPK();
      }
      // new/old startTime; may be 0
      if( (propertyMask & START_TIME_CHANGED) != 0
      && ( oldFee == null
         || oldFee.getStartTime() != newFee.getStartTime() ) ) {
        _changed |= START_TIME_CHANGED;
         _startTime = newFee.getStartTime();
      }
      // new/old endTime; may be 0
      if( (propertyMask & END_TIME_CHANGED) != 0
      && ( oldFee == null
         || oldFee.getEndTime() != newFee.getEndTime() ) ) {
        _changed |= END_TIME_CHANGED;
         _endTime = newFee.getEndTime();
      }
      // new/old eligibleForDeletion; may be false
      if( (propertyMask & ELIGIBLE_FOR_DELETION_CHANGED) != 0
      && ( oldFee == null
         || oldFee.isEligibleForDeletion() != newFee.isEligibleForDeletion() ) ) {
        _changed |= ELIGIBLE_FOR_DELETION_CHANGED;
         _eligibleForDeletion = newFee.isEligibleForDeletion();
      }
      // new/old feeName; may be null
      String  oldFeeName;
      String  newFeeName;
      if( (propertyMask & FEE_NAME_CHANGED) != 0
      && ( oldFee == null
      || (oldFeeName = oldFee.getFeeName()) != (newFeeName = newFee.getFeeName())
        && (  oldFeeName == null
         || newFeeName == null
         || !oldFeeName.equals( newFeeName ))) ) {
        _changed |= FEE_NAME_CHANGED;
         _feeName = newFee.getFeeName();
      }
      // new/old feeAmount; may be null
      com.sydatro.math.DecimalValue  oldFeeAmount;
      com.sydatro.math.DecimalValue  newFeeAmount;
      if( (propertyMask & FEE_AMOUNT_CHANGED) != 0
      && ( oldFee == null
      || (oldFeeAmount = oldFee.getFeeAmount()) != (newFeeAmount = newFee.getFeeAmount())
        && (  oldFeeAmount == null
         || newFeeAmount == null
         || !oldFeeAmount.equals( newFeeAmount ))) ) {
        _changed |= FEE_AMOUNT_CHANGED;
         _feeAmount = newFee.getFeeAmount();
      }
      // new/old feeCurrency; may be null
      com.sydatro.util.Currency  oldFeeCurrency;
      com.sydatro.util.Currency  newFeeCurrency;
      if( (propertyMask & FEE_CURRENCY_CHANGED) != 0
      && ( oldFee == null
      || (oldFeeCurrency = oldFee.getFeeCurrency()) != (newFeeCurrency = newFee.getFeeCurrency())
        && (  oldFeeCurrency == null
         || newFeeCurrency == null
         || !oldFeeCurrency.equals( newFeeCurrency ))) ) {
        _changed |= FEE_CURRENCY_CHANGED;
         _feeCurrency = newFee.getFeeCurrency();
      }
      // new/old type; may be 0
      if( (propertyMask & TYPE_CHANGED) != 0
      && ( oldFee == null
         || oldFee.getType() != newFee.getType() ) ) {
        _changed |= TYPE_CHANGED;
         _type = newFee.getType();
      }
      // new/old payingNode; may be null
      com.tallero.node.NodePK  oldPayingNode;
      com.tallero.node.NodePK  newPayingNode;
      if( (propertyMask & PAYING_NODE_CHANGED) != 0
      && ( oldFee == null
      || (oldPayingNode = oldFee.getPayingNode()) != (newPayingNode = newFee.getPayingNode())
        && (  oldPayingNode == null
         || newPayingNode == null
         || !oldPayingNode.equals( newPayingNode ))) ) {
        _changed |= PAYING_NODE_CHANGED;
         _payingNode = newFee.getPayingNode();
      }
      // new/old payingUser; may be null
      com.tallero.user.UserPK  oldPayingUser;
      com.tallero.user.UserPK  newPayingUser;
      if( (propertyMask & PAYING_USER_CHANGED) != 0
      && ( oldFee == null
      || (oldPayingUser = oldFee.getPayingUser()) != (newPayingUser = newFee.getPayingUser())
        && (  oldPayingUser == null
         || newPayingUser == null
         || !oldPayingUser.equals( newPayingUser ))) ) {
        _changed |= PAYING_USER_CHANGED;
         _payingUser = newFee.getPayingUser();
      }
      // new/old collectingNode; may be null
      com.tallero.node.NodePK  oldCollectingNode;
      com.tallero.node.NodePK  newCollectingNode;
      if( (propertyMask & COLLECTING_NODE_CHANGED) != 0
      && ( oldFee == null
      || (oldCollectingNode = oldFee.getCollectingNode()) != (newCollectingNode = newFee.getCollectingNode())
        && (  oldCollectingNode == null
         || newCollectingNode == null
         || !oldCollectingNode.equals( newCollectingNode ))) ) {
        _changed |= COLLECTING_NODE_CHANGED;
         _collectingNode = newFee.getCollectingNode();
      }
      // new/old feeProperties; may be null
      com.sydatro.map.ImmutableProperties  oldFeeProperties;
      com.sydatro.map.ImmutableProperties  newFeeProperties;
      if( (propertyMask & FEE_PROPERTIES_CHANGED) != 0
      && ( oldFee == null
      || (oldFeeProperties = oldFee.getFeeProperties()) != (newFeeProperties = newFee.getFeeProperties())
        && (  oldFeeProperties == null
         || newFeeProperties == null
         || !oldFeeProperties.equals( newFeeProperties ))) ) {
        _changed |= FEE_PROPERTIES_CHANGED;
         _feeProperties = newFee.getFeeProperties();
      }
   }

    /**
     * Returns true if no properties were changed.
     */
    public boolean isEmpty()
   {
      return _changed == 0L;
   }

    /**
     * Returns a bitmask of changed properties.
     */
    public long getChanged()
   {
      return _changed;
   }


    /**
     * Returns true if the {@link  Fee#getPK() PK}
     * property was changed.
     */
    public boolean isPKChanged() 
   {
      return (_changed & PK_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getPK() PK} value
     * if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.tallero.fee.FeePK getNewPK() 
   {
      if( (_changed & PK_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new PK value available" );
      }
      return _pk;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getPK() PK}
     * property set to the given value.
     */
    public
    FeeDelta withSetPK(com.tallero.fee.FeePK value)
   {
      // -2L is ~PK_CHANGED. Every other recorded change is copied, the PK slot is dropped, and it
      // is then set to the given value. Each with* method follows this pattern with the complement
      // of its own bit; for example, -17L is ~16L for feeName. This delta itself is never altered,
      // and the copy refers to the same value objects.
      FeeDelta  change = (FeeDelta)cloneSubset( -2L );
     change._changed |= PK_CHANGED;
     change._pk = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getStartTime() startTime}
     * property was changed.
     */
    public boolean isStartTimeChanged() 
   {
      return (_changed & START_TIME_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getStartTime() startTime} value
     * if it was changed, else throws.
     *
     * @return  the value, may be 0
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public long getNewStartTime() 
   {
      if( (_changed & START_TIME_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new startTime value available" );
      }
      return _startTime;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getStartTime()
     * startTime} property set to the given value.
     */
    public
    FeeDelta withSetStartTime(long value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -3L );
     change._changed |= START_TIME_CHANGED;
     change._startTime = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getEndTime() endTime}
     * property was changed.
     */
    public boolean isEndTimeChanged() 
   {
      return (_changed & END_TIME_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getEndTime() endTime} value
     * if it was changed, else throws.
     *
     * @return  the value, may be 0
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public long getNewEndTime() 
   {
      if( (_changed & END_TIME_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new endTime value available" );
      }
      return _endTime;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getEndTime()
     * endTime} property set to the given value.
     */
    public
    FeeDelta withSetEndTime(long value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -5L );
     change._changed |= END_TIME_CHANGED;
     change._endTime = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#isEligibleForDeletion()
     * eligibleForDeletion} property was changed.
     */
    public boolean isEligibleForDeletionChanged() 
   {
      return (_changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#isEligibleForDeletion()
     * eligibleForDeletion} value if it was changed,
     * else throws.
     *
     * @return  the value, may be false
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public boolean getNewEligibleForDeletion() 
   {
      if( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new eligibleForDeletion value available" );
      }
      return _eligibleForDeletion;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#isEligibleForDeletion()
     * eligibleForDeletion} property set to the given value.
     */
    public
    FeeDelta withSetEligibleForDeletion(boolean value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -9L );
     change._changed |= ELIGIBLE_FOR_DELETION_CHANGED;
     change._eligibleForDeletion = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getFeeName() feeName}
     * property was changed.
     */
    public boolean isFeeNameChanged() 
   {
      return (_changed & FEE_NAME_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getFeeName() feeName} value
     * if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public String getNewFeeName() 
   {
      if( (_changed & FEE_NAME_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new feeName value available" );
      }
      return _feeName;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getFeeName()
     * feeName} property set to the given value.
     *
     * @throws IllegalArgumentException  if the value is longer than 40 characters
     */
    public
    FeeDelta withSetFeeName(String value)
   {
      // Null passes this check. A non-null name longer than 40 characters is rejected before any
      // copy is made. The constructor, join, cloneSubset and the three readers store names without
      // this check.
      if( value != null && value.length() > 40 ) {
         throw new IllegalArgumentException( "string '" + value + "" +
         "' is too long, max allowed length is " + 40 );
      }
      FeeDelta  change = (FeeDelta)cloneSubset( -17L );
     change._changed |= FEE_NAME_CHANGED;
     change._feeName = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getFeeAmount() feeAmount}
     * property was changed.
     */
    public boolean isFeeAmountChanged() 
   {
      return (_changed & FEE_AMOUNT_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getFeeAmount() feeAmount} value
     * if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.sydatro.math.DecimalValue getNewFeeAmount() 
   {
      if( (_changed & FEE_AMOUNT_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new feeAmount value available" );
      }
      return _feeAmount;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getFeeAmount()
     * feeAmount} property set to the given value.
     */
    public
    FeeDelta withSetFeeAmount(com.sydatro.math.DecimalValue value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -33L );
     change._changed |= FEE_AMOUNT_CHANGED;
     change._feeAmount = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getFeeCurrency() feeCurrency}
     * property was changed.
     */
    public boolean isFeeCurrencyChanged() 
   {
      return (_changed & FEE_CURRENCY_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getFeeCurrency() feeCurrency}
     * value if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.sydatro.util.Currency getNewFeeCurrency() 
   {
      if( (_changed & FEE_CURRENCY_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new feeCurrency value available" );
      }
      return _feeCurrency;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getFeeCurrency()
     * feeCurrency} property set to the given value.
     */
    public
    FeeDelta withSetFeeCurrency(com.sydatro.util.Currency value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -65L );
     change._changed |= FEE_CURRENCY_CHANGED;
     change._feeCurrency = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getType() type} property
     * was changed.
     */
    public boolean isTypeChanged() 
   {
      return (_changed & TYPE_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getType() type} value
     * if it was changed, else throws.
     *
     * @return  the value, may be 0
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public char getNewType() 
   {
      if( (_changed & TYPE_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new type value available" );
      }
      return _type;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getType() type}
     * property set to the given value.
     */
    public
    FeeDelta withSetType(char value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -129L );
     change._changed |= TYPE_CHANGED;
     change._type = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getPayingNode() payingNode}
     * property was changed.
     */
    public boolean isPayingNodeChanged() 
   {
      return (_changed & PAYING_NODE_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getPayingNode() payingNode}
     * value if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.tallero.node.NodePK getNewPayingNode() 
   {
      if( (_changed & PAYING_NODE_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new payingNode value available" );
      }
      return _payingNode;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getPayingNode()
     * payingNode} property set to the given value.
     */
    public
    FeeDelta withSetPayingNode(com.tallero.node.NodePK value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -257L );
     change._changed |= PAYING_NODE_CHANGED;
     change._payingNode = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getPayingUser() payingUser}
     * property was changed.
     */
    public boolean isPayingUserChanged() 
   {
      return (_changed & PAYING_USER_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getPayingUser() payingUser}
     * value if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.tallero.user.UserPK getNewPayingUser() 
   {
      if( (_changed & PAYING_USER_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new payingUser value available" );
      }
      return _payingUser;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getPayingUser()
     * payingUser} property set to the given value.
     */
    public
    FeeDelta withSetPayingUser(com.tallero.user.UserPK value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -513L );
     change._changed |= PAYING_USER_CHANGED;
     change._payingUser = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getCollectingNode()
     * collectingNode} property was changed.
     */
    public boolean isCollectingNodeChanged() 
   {
      return (_changed & COLLECTING_NODE_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getCollectingNode() collectingNode}
     * value if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.tallero.node.NodePK getNewCollectingNode() 
   {
      if( (_changed & COLLECTING_NODE_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new collectingNode value available" );
      }
      return _collectingNode;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getCollectingNode()
     * collectingNode} property set to the given value.
     */
    public
    FeeDelta withSetCollectingNode(com.tallero.node.NodePK value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -1025L );
     change._changed |= COLLECTING_NODE_CHANGED;
     change._collectingNode = value;
      return change;
   }


    /**
     * Returns true if the {@link  Fee#getFeeProperties() feeProperties}
     * property was changed.
     */
    public boolean isFeePropertiesChanged() 
   {
      return (_changed & FEE_PROPERTIES_CHANGED) != 0;
   }


    /**
     * Returns the new {@link  Fee#getFeeProperties() feeProperties}
     * value if it was changed, else throws.
     *
     * @return  the value, may be null
     *
     * @throws IllegalStateException  if value was not changed 
     */
    public com.sydatro.map.ImmutableProperties getNewFeeProperties()
      
   {
      if( (_changed & FEE_PROPERTIES_CHANGED) == 0 ) {
         throw new IllegalStateException(
         "no new feeProperties value available" );
      }
      return _feeProperties;
   }


    /**
     * Returns a copy of this change with the {@link  Fee#getFeeProperties()
     * feeProperties} property set to the given value.
     */
    public
    FeeDelta withSetFeeProperties(com.sydatro.map.ImmutableProperties value)
   {
      FeeDelta  change = (FeeDelta)cloneSubset( -2049L );
     change._changed |= FEE_PROPERTIES_CHANGED;
     change._feeProperties = value;
      return change;
   }


    /**
     * Joins this change record with another and returns a new change record
     * with union of all changes, with values of parameter change winning in
     * case any property was changed in both change records.
     */
    public BusinessObjectDelta join(
      BusinessObjectDelta  anotherChange)
   {
      // The argument must be a FeeDelta, else ClassCastException is thrown. It is placed last in
      // the array so its values win over this delta's wherever both recorded a property.
      FeeDelta  another = (FeeDelta)anotherChange;
      return join( new FeeDelta[] {this, another} );
   }


    /**
     * Applies this change to the specified business object.
     */
    public void applyTo(BusinessObject businessObject)
   {
      // An empty delta returns before the interceptor is touched, so no before/after callbacks
      // fire for it.
      if( _changed == 0 ) {
         return;
      }
     // businessObject must be a Fee, else ClassCastException is thrown; this is checked only when
     // the delta is not empty.
     Fee  obj =
     (Fee)businessObject;
     // The interceptor is detached while the setters run, so they run with no interceptor set on
     // the object. The whole update is instead bracketed by a single before/after transient-change
     // pair. The token returned by the before call is handed to the after call.
     com.sydatro.cbo.BusinessObject.Interceptor  ohi = obj._getInterceptor();
     obj._setInterceptor( null );
     Object ohs = ohi == null ? null : ohi.businessObjectBeforeTransientChange( obj );
      try {
          // Setters run in ascending bit order, PK first. Only properties whose bit is set are
          // written, so all other properties of obj keep their values.
          if( ( _changed & PK_CHANGED ) != 0 ) {
            obj.setPK( _pk );
          }if( ( _changed & START_TIME_CHANGED ) != 0 ) {
            obj.setStartTime( _startTime );
          }if( ( _changed & END_TIME_CHANGED ) != 0 ) {
            obj.setEndTime( _endTime );
          }if( ( _changed & ELIGIBLE_FOR_DELETION_CHANGED ) != 0 ) {
            obj.setEligibleForDeletion( _eligibleForDeletion );
          }if( ( _changed & FEE_NAME_CHANGED ) != 0 ) {
            obj.setFeeName( _feeName );
          }if( ( _changed & FEE_AMOUNT_CHANGED ) != 0 ) {
            obj.setFeeAmount( _feeAmount );
          }if( ( _changed & FEE_CURRENCY_CHANGED ) != 0 ) {
            obj.setFeeCurrency( _feeCurrency );
          }if( ( _changed & TYPE_CHANGED ) != 0 ) {
            obj.setType( _type );
          }if( ( _changed & PAYING_NODE_CHANGED ) != 0 ) {
            obj.setPayingNode( _payingNode );
          }if( ( _changed & PAYING_USER_CHANGED ) != 0 ) {
            obj.setPayingUser( _payingUser );
          }if( ( _changed & COLLECTING_NODE_CHANGED ) != 0 ) {
            obj.setCollectingNode( _collectingNode );
          }if( ( _changed & FEE_PROPERTIES_CHANGED ) != 0 ) {
            obj.setFeeProperties( _feeProperties );
          }
       } finally {
         // This runs from the finally block, so the interceptor is reattached and the after
         // callback is sent even when a setter throws. When there was no interceptor, the object
         // is simply left with none.
         if( ohi != null ) {
            obj._setInterceptor( ohi );
            ohi.businessObjectAfterTransientChange( obj, ohs );
         }
      }
   }


    /**
     * Returns a copy of this change object, which contains the specified
     * properties of the original object only.
     */
    public BusinessObjectDelta cloneSubset(long subsetMask)
   {
      FeeDelta  change = new FeeDelta();
      // Bits outside subsetMask are dropped together with their values. The getters below cannot
      // throw, because each one is reached only after its bit was checked. Value references are
      // shared with this delta.
      long changed = getChanged() & subsetMask;
      change._changed = changed;
      if( ( changed & PK_CHANGED ) != 0 ) {
         change._pk = getNewPK();
      }
      if( ( changed & START_TIME_CHANGED ) != 0 ) {
         change._startTime = getNewStartTime();
      }
      if( ( changed & END_TIME_CHANGED ) != 0 ) {
         change._endTime = getNewEndTime();
      }
      if( ( changed & ELIGIBLE_FOR_DELETION_CHANGED ) != 0 ) {
         change._eligibleForDeletion = getNewEligibleForDeletion();
      }
      if( ( changed & FEE_NAME_CHANGED ) != 0 ) {
         change._feeName = getNewFeeName();
      }
      if( ( changed & FEE_AMOUNT_CHANGED ) != 0 ) {
         change._feeAmount = getNewFeeAmount();
      }
      if( ( changed & FEE_CURRENCY_CHANGED ) != 0 ) {
         change._feeCurrency = getNewFeeCurrency();
      }
      if( ( changed & TYPE_CHANGED ) != 0 ) {
         change._type = getNewType();
      }
      if( ( changed & PAYING_NODE_CHANGED ) != 0 ) {
         change._payingNode = getNewPayingNode();
      }
      if( ( changed & PAYING_USER_CHANGED ) != 0 ) {
         change._payingUser = getNewPayingUser();
      }
      if( ( changed & COLLECTING_NODE_CHANGED ) != 0 ) {
         change._collectingNode = getNewCollectingNode();
      }
      if( ( changed & FEE_PROPERTIES_CHANGED ) != 0 ) {
         change._feeProperties = getNewFeeProperties();
      }
      return change;
   }


    /**
     * Appends to the specified string buffer the field names corresponding
     * to the specified bit mask; separates
     * consecutive field names by the given separator.
     */
    public StringBuilder appendFieldNames(
      StringBuilder sb,
      long fieldIndicatorMask,
      String separator)
   {
      // Names come from the mask alone, not from _changed, in ascending bit order. The first name
      // gets no separator, even when sb already holds text.
      boolean first = true;
      if( (fieldIndicatorMask & PK_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "PK" );
      }
      if( (fieldIndicatorMask & START_TIME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "startTime" );
      }
      if( (fieldIndicatorMask & END_TIME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "endTime" );
      }
      if( (fieldIndicatorMask & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "eligibleForDeletion" );
      }
      if( (fieldIndicatorMask & FEE_NAME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeName" );
      }
      if( (fieldIndicatorMask & FEE_AMOUNT_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeAmount" );
      }
      if( (fieldIndicatorMask & FEE_CURRENCY_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeCurrency" );
      }
      if( (fieldIndicatorMask & TYPE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "type" );
      }
      if( (fieldIndicatorMask & PAYING_NODE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "payingNode" );
      }
      if( (fieldIndicatorMask & PAYING_USER_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "payingUser" );
      }
      if( (fieldIndicatorMask & COLLECTING_NODE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "collectingNode" );
      }
      if( (fieldIndicatorMask & FEE_PROPERTIES_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeProperties" );
      }
      return sb;
   }


    /**
     * Appends to the specified string buffer the field names and values
     * corresponding to the specified bit mask; separates
     * consecutive field values by the given separator, and each field name
     * from its value by the given name/value separator.
     */
    public StringBuilder appendFieldValues(
      StringBuilder sb,
      long fieldIndicatorMask,
      String separator,
      String nameValueSeparator)
   {
      // The mask must be a subset of getChanged(). A bit that was not recorded makes its getter
      // throw IllegalStateException partway through, leaving sb partly written.
      boolean first = true;
      if( (fieldIndicatorMask & PK_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "PK" ).append
         ( nameValueSeparator ).append
         ( getNewPK() );
      }
      if( (fieldIndicatorMask & START_TIME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "startTime" ).append
         ( nameValueSeparator ).append
         ( getNewStartTime() );
      }
      if( (fieldIndicatorMask & END_TIME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "endTime" ).append
         ( nameValueSeparator ).append
         ( getNewEndTime() );
      }
      if( (fieldIndicatorMask & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "eligibleForDeletion" ).append
         ( nameValueSeparator ).append
         ( getNewEligibleForDeletion() );
      }
      if( (fieldIndicatorMask & FEE_NAME_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeName" ).append
         ( nameValueSeparator ).append
         ( getNewFeeName() );
      }
      if( (fieldIndicatorMask & FEE_AMOUNT_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeAmount" ).append
         ( nameValueSeparator ).append
         ( getNewFeeAmount() );
      }
      if( (fieldIndicatorMask & FEE_CURRENCY_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeCurrency" ).append
         ( nameValueSeparator ).append
         ( getNewFeeCurrency() );
      }
      if( (fieldIndicatorMask & TYPE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "type" ).append
         ( nameValueSeparator ).append
         ( getNewType() );
      }
      if( (fieldIndicatorMask & PAYING_NODE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "payingNode" ).append
         ( nameValueSeparator ).append
         ( getNewPayingNode() );
      }
      if( (fieldIndicatorMask & PAYING_USER_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "payingUser" ).append
         ( nameValueSeparator ).append
         ( getNewPayingUser() );
      }
      if( (fieldIndicatorMask & COLLECTING_NODE_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "collectingNode" ).append
         ( nameValueSeparator ).append
         ( getNewCollectingNode() );
      }
      if( (fieldIndicatorMask & FEE_PROPERTIES_CHANGED) != 0 ) {
         if( !first ) {
           sb.append( separator );
         }
         first = false;
         sb.append( "feeProperties" ).append
         ( nameValueSeparator ).append
         ( getNewFeeProperties() );
      }
      return sb;
   }


    /**
     * Joins the specified set of change records, in the specified order of
     * that collection, and returns a joined change object. The change objects
     * should follow the semantics of {@link  #join(BusinessObjectDelta)} for
     * each set of 2.
     *
     * @param deltas
     *    array of change records being join()ed
     */
    public static FeeDelta join(FeeDelta[] deltas)
   {
      return join( deltas, 0, deltas.length );
   }


    /**
     * Joins the specified subset of change records, in the specified order,
     * and returns a joined change object. The change objects should follow
     * the semantics of {@link  #join(BusinessObjectDelta)} for each set of 2.
     *
     * @param deltas
     *    array which contains the change records being join()ed
     * @param offset
     *    offset of the first element of deltas array to be
     *    used in the join()
     * @param length
     *    number of elements of deltas array to be used in
     *    the join()
     */
    public static FeeDelta join(
      FeeDelta[]  deltas,
      int  offset,
      int  length)
   {
      FeeDelta  joinedChange = new FeeDelta();
      // Walks from the last delta back to the first, so later deltas win. Each property is taken
      // from the newest delta that recorded it, and older values for it are skipped. A length of
      // zero returns an empty delta. A null element throws NullPointerException, and offset +
      // length past the array end throws ArrayIndexOutOfBoundsException.
      for( int i = offset + length - 1; i >= offset; i-- ) {
         FeeDelta  change = deltas[i];
         // Bits already claimed by a later delta are masked out here. Take deltas [A: feeName x,
         // type a] and [B: feeName y]. B is read first and claims bit 16. A then contributes only
         // bit 128. The result holds feeName y and type a.
         long changed = (change.getChanged() & ~ joinedChange._changed );
         if( (changed & PK_CHANGED) != 0 ) {
            joinedChange._pk = change.getNewPK();
         }
         if( (changed & START_TIME_CHANGED) != 0 ) {
            joinedChange._startTime = change.getNewStartTime();
         }
         if( (changed & END_TIME_CHANGED) != 0 ) {
            joinedChange._endTime = change.getNewEndTime();
         }
         if( (changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
            joinedChange._eligibleForDeletion = change.getNewEligibleForDeletion();
         }
         if( (changed & FEE_NAME_CHANGED) != 0 ) {
            joinedChange._feeName = change.getNewFeeName();
         }
         if( (changed & FEE_AMOUNT_CHANGED) != 0 ) {
            joinedChange._feeAmount = change.getNewFeeAmount();
         }
         if( (changed & FEE_CURRENCY_CHANGED) != 0 ) {
            joinedChange._feeCurrency = change.getNewFeeCurrency();
         }
         if( (changed & TYPE_CHANGED) != 0 ) {
            joinedChange._type = change.getNewType();
         }
         if( (changed & PAYING_NODE_CHANGED) != 0 ) {
            joinedChange._payingNode = change.getNewPayingNode();
         }
         if( (changed & PAYING_USER_CHANGED) != 0 ) {
            joinedChange._payingUser = change.getNewPayingUser();
         }
         if( (changed & COLLECTING_NODE_CHANGED) != 0 ) {
            joinedChange._collectingNode = change.getNewCollectingNode();
         }
         if( (changed & FEE_PROPERTIES_CHANGED) != 0 ) {
            joinedChange._feeProperties = change.getNewFeeProperties();
         }
         // The bits are merged after each delta, so every earlier delta read next sees these
         // properties as already taken.
         joinedChange._changed |= changed;
      }
      return joinedChange;
   }


    /**
     * Reads exactly what writeExternal writes: the mask, then one value per set bit in ascending
     * bit order. Reordering either method, or adding a bit to only one of them, breaks every
     * stream. Slots whose bit is clear are left as they were.
     */
    public void readExternal(ObjectInput in)
      throws ClassNotFoundException
      , IOException
   {
     // The cached hash is cleared because the fields are about to be replaced.
     _hash = 0;
      _changed = IOUtil.readPackedLong( in );
      if( (_changed & PK_CHANGED) != 0 ) {
         _pk = (com.tallero.fee.FeePK)
         IOUtil.readObject( in );
      }
      if( (_changed & START_TIME_CHANGED) != 0 ) {
         _startTime = IOUtil.readPackedLong( in );
      }
      if( (_changed & END_TIME_CHANGED) != 0 ) {
         _endTime = IOUtil.readPackedLong( in );
      }
      if( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         _eligibleForDeletion = in.readBoolean();
      }
      if( (_changed & FEE_NAME_CHANGED) != 0 ) {
         _feeName = (String)
         IOUtil.readObject( in );
      }
      if( (_changed & FEE_AMOUNT_CHANGED) != 0 ) {
         _feeAmount = (com.sydatro.math.DecimalValue)
         IOUtil.readObject( in );
      }
      if( (_changed & FEE_CURRENCY_CHANGED) != 0 ) {
         _feeCurrency = (com.sydatro.util.Currency)
         IOUtil.readObject( in );
      }
      if( (_changed & TYPE_CHANGED) != 0 ) {
         // Mirrors the write of type as an unsigned int; the cast back to char keeps its 16-bit
         // code.
         _type = (char)
         IOUtil.readPackedUnsignedInt( in );
      }
      if( (_changed & PAYING_NODE_CHANGED) != 0 ) {
         _payingNode = (com.tallero.node.NodePK)
         IOUtil.readObject( in );
      }
      if( (_changed & PAYING_USER_CHANGED) != 0 ) {
         _payingUser = (com.tallero.user.UserPK)
         IOUtil.readObject( in );
      }
      if( (_changed & COLLECTING_NODE_CHANGED) != 0 ) {
         _collectingNode = (com.tallero.node.NodePK)
         IOUtil.readObject( in );
      }
      if( (_changed & FEE_PROPERTIES_CHANGED) != 0 ) {
         _feeProperties = (com.sydatro.map.ImmutableProperties)
         IOUtil.readObject( in );
      }
   }


    public void writeExternal(ObjectOutput out)
      throws IOException
   {
      // The mask goes first, because the reader needs it to know which values follow.
      IOUtil.writePackedLong( out, _changed );
      if( (_changed & PK_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _pk );
      }
      if( (_changed & START_TIME_CHANGED) != 0 ) {
         IOUtil.writePackedLong( out, _startTime );
      }
      if( (_changed & END_TIME_CHANGED) != 0 ) {
         IOUtil.writePackedLong( out, _endTime );
      }
      if( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         out.writeBoolean( _eligibleForDeletion );
      }
      if( (_changed & FEE_NAME_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _feeName );
      }
      if( (_changed & FEE_AMOUNT_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _feeAmount );
      }
      if( (_changed & FEE_CURRENCY_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _feeCurrency );
      }
      if( (_changed & TYPE_CHANGED) != 0 ) {
         // A char is written as the unsigned int of its 16-bit code; 'A' travels as 65.
         IOUtil.writePackedUnsignedInt( out, _type & 0xffff );
      }
      if( (_changed & PAYING_NODE_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _payingNode );
      }
      if( (_changed & PAYING_USER_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _payingUser );
      }
      if( (_changed & COLLECTING_NODE_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _collectingNode );
      }
      if( (_changed & FEE_PROPERTIES_CHANGED) != 0 ) {
         IOUtil.writeObject( out, _feeProperties );
      }
   }


    public Packer getPacker()
   {
      return PACKER;
   }


    /**
     * One shared packer, returned by getPacker; P holds no state.
     */
    public static final P  PACKER = new P();

    public static class P
      extends AbstractPacker
   {
        @Override
        public Object readPacked(PackedDataSource source)
          throws IOException
          , ClassNotFoundException
         {
            return _readPackedImpl( source );
         }
        @Override
        public void writePacked(PackedDataSink dest,Object obj)
          throws IOException
         {
            // The cast admits null, which _writePackedImpl writes as the null marker. Any other
            // type throws ClassCastException.
            _writePackedImpl( dest, (FeeDelta) obj );
         }
   }

    static FeeDelta _readPackedImpl(PackedDataSource source)
      throws IOException
      , ClassNotFoundException
   {
      int version = source.readInt();
      // This leading int marks a null delta written by _writePackedImpl; nothing follows it.
      if( version == 266467556 ) {  // null object
         return null;
      }
      // Any other leading int is rejected with StreamCorruptedException before the mask is read.
      if( version != PACKED_FORM_VERSION ) {
         throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version );
      }
      FeeDelta  change = new FeeDelta();
      // The packed form stores the mask and both times with readLong/writeLong, and type as a
      // char. The Externalizable form uses IOUtil's packed readers and writers instead, so the two
      // formats cannot be mixed.
      long changed = source.readLong();
      change._changed = changed;
      if( (changed & PK_CHANGED) != 0 ) {
         change._pk = (com.tallero.fee.FeePK)
         com.tallero.fee.FeePK.PACKER.readPacked( source );
      }
      if( (changed & START_TIME_CHANGED) != 0 ) {
         change._startTime = source.readLong();
      }
      if( (changed & END_TIME_CHANGED) != 0 ) {
         change._endTime = source.readLong();
      }
      if( (changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         change._eligibleForDeletion = source.readBoolean();
      }
      if( (changed & FEE_NAME_CHANGED) != 0 ) {
         change._feeName = (String)
         StringPacker.INSTANCE.readPacked( source );
      }
      if( (changed & FEE_AMOUNT_CHANGED) != 0 ) {
         change._feeAmount = (com.sydatro.math.DecimalValue)
         com.sydatro.math.DecimalValue.PACKER.readPacked( source );
      }
      if( (changed & FEE_CURRENCY_CHANGED) != 0 ) {
         change._feeCurrency = (com.sydatro.util.Currency)
         com.sydatro.util.Currency.PACKER.readPacked( source );
      }
      if( (changed & TYPE_CHANGED) != 0 ) {
         change._type = source.readChar();
      }
      if( (changed & PAYING_NODE_CHANGED) != 0 ) {
         change._payingNode = (com.tallero.node.NodePK)
         com.tallero.node.NodePK.PACKER.readPacked( source );
      }
      if( (changed & PAYING_USER_CHANGED) != 0 ) {
         change._payingUser = (com.tallero.user.UserPK)
         com.tallero.user.UserPK.PACKER.readPacked( source );
      }
      if( (changed & COLLECTING_NODE_CHANGED) != 0 ) {
         change._collectingNode = (com.tallero.node.NodePK)
         com.tallero.node.NodePK.PACKER.readPacked( source );
      }
      if( (changed & FEE_PROPERTIES_CHANGED) != 0 ) {
         change._feeProperties = (com.sydatro.map.ImmutableProperties)
         com.sydatro.map.ImmutableProperties.PACKER.readPacked( source );
      }
      return change;
   }


   static void _writePackedImpl(PackedDataSink dest, FeeDelta  change )
      throws IOException
   {
      // A null delta is written as the marker alone, which _readPackedImpl turns back into null.
      if( change == null ) {
         dest.writeInt( 266467556 );
         return;
      }
      // After the header, the field order must match _readPackedImpl exactly: ascending bit order,
      // one value per set bit.
      dest.writeInt( PACKED_FORM_VERSION );
      long changed = change.getChanged();
      dest.writeLong( changed );
      if( (changed & PK_CHANGED) != 0 ) {
         com.tallero.fee.FeePK.PACKER.writePacked( dest, change.getNewPK() );
      }
      if( (changed & START_TIME_CHANGED) != 0 ) {
         dest.writeLong( change.getNewStartTime() );
      }
      if( (changed & END_TIME_CHANGED) != 0 ) {
         dest.writeLong( change.getNewEndTime() );
      }
      if( (changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         dest.writeBoolean( change.getNewEligibleForDeletion() );
      }
      if( (changed & FEE_NAME_CHANGED) != 0 ) {
         StringPacker.INSTANCE.writePacked( dest, change.getNewFeeName() );
      }
      if( (changed & FEE_AMOUNT_CHANGED) != 0 ) {
         com.sydatro.math.DecimalValue.PACKER.writePacked( dest, change.getNewFeeAmount() );
      }
      if( (changed & FEE_CURRENCY_CHANGED) != 0 ) {
         com.sydatro.util.Currency.PACKER.writePacked( dest, change.getNewFeeCurrency() );
      }
      if( (changed & TYPE_CHANGED) != 0 ) {
         dest.writeChar( change.getNewType() );
      }
      if( (changed & PAYING_NODE_CHANGED) != 0 ) {
         com.tallero.node.NodePK.PACKER.writePacked( dest, change.getNewPayingNode() );
      }
      if( (changed & PAYING_USER_CHANGED) != 0 ) {
         com.tallero.user.UserPK.PACKER.writePacked( dest, change.getNewPayingUser() );
      }
      if( (changed & COLLECTING_NODE_CHANGED) != 0 ) {
         com.tallero.node.NodePK.PACKER.writePacked( dest, change.getNewCollectingNode() );
      }
      if( (changed & FEE_PROPERTIES_CHANGED) != 0 ) {
         com.sydatro.map.ImmutableProperties.PACKER.writePacked( dest, change.getNewFeeProperties() );
      }
   }



  @Override
  public boolean equals(Object o)
   {
      // instanceof also rejects null.
      if( ! ( o instanceof FeeDelta ) ) {
         return false;
      }
      final FeeDelta  change =
      (FeeDelta)o;
      // The masks must match first. After that, only slots whose bit is set are compared, so
      // leftover values in unset slots never affect equality. hashCode reads the same slots, which
      // keeps the two methods consistent.
      if( getChanged() != change.getChanged() ) {
         return false;
      }
      final FeeDelta  self = this;
      // Nullable values count as equal when both are null or equals holds. The getters cannot
      // throw here, because each is guarded by its bit and both masks are already known to be
      // equal.
      return
       ( (_changed & PK_CHANGED) == 0
         || self.getNewPK() == change.getNewPK()
         || self.getNewPK() != null
            && change.getNewPK() != null
            && self.getNewPK().equals( change.getNewPK() ) )
      && ( (_changed & START_TIME_CHANGED) == 0
         || self.getNewStartTime() == change.getNewStartTime() )
      && ( (_changed & END_TIME_CHANGED) == 0
         || self.getNewEndTime() == change.getNewEndTime() )
      && ( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) == 0
         || self.getNewEligibleForDeletion() == change.getNewEligibleForDeletion() )
      && ( (_changed & FEE_NAME_CHANGED) == 0
         || self.getNewFeeName() == change.getNewFeeName()
         || self.getNewFeeName() != null
            && change.getNewFeeName() != null
            && self.getNewFeeName().equals( change.getNewFeeName() ) )
      && ( (_changed & FEE_AMOUNT_CHANGED) == 0
         || self.getNewFeeAmount() == change.getNewFeeAmount()
         || self.getNewFeeAmount() != null
            && change.getNewFeeAmount() != null
            && self.getNewFeeAmount().equals( change.getNewFeeAmount() ) )
      && ( (_changed & FEE_CURRENCY_CHANGED) == 0
         || self.getNewFeeCurrency() == change.getNewFeeCurrency()
         || self.getNewFeeCurrency() != null
            && change.getNewFeeCurrency() != null
            && self.getNewFeeCurrency().equals( change.getNewFeeCurrency() ) )
      && ( (_changed & TYPE_CHANGED) == 0
         || self.getNewType() == change.getNewType() )
      && ( (_changed & PAYING_NODE_CHANGED) == 0
         || self.getNewPayingNode() == change.getNewPayingNode()
         || self.getNewPayingNode() != null
            && change.getNewPayingNode() != null
            && self.getNewPayingNode().equals( change.getNewPayingNode() ) )
      && ( (_changed & PAYING_USER_CHANGED) == 0
         || self.getNewPayingUser() == change.getNewPayingUser()
         || self.getNewPayingUser() != null
            && change.getNewPayingUser() != null
            && self.getNewPayingUser().equals( change.getNewPayingUser() ) )
      && ( (_changed & COLLECTING_NODE_CHANGED) == 0
         || self.getNewCollectingNode() == change.getNewCollectingNode()
         || self.getNewCollectingNode() != null
            && change.getNewCollectingNode() != null
            && self.getNewCollectingNode().equals( change.getNewCollectingNode() ) )
      && ( (_changed & FEE_PROPERTIES_CHANGED) == 0
         || self.getNewFeeProperties() == change.getNewFeeProperties()
         || self.getNewFeeProperties() != null
            && change.getNewFeeProperties() != null
            && self.getNewFeeProperties().equals( change.getNewFeeProperties() ) )
      ;
   }


    @Override
    public int hashCode()
   {
      // The cached value stays valid only while the fields do not change. The with* methods,
      // cloneSubset and join all build new objects rather than altering this one. readExternal
      // clears the cache before refilling the fields.
      if( _hash == 0 ) {
         // The seed folds both halves of the mask. Since * binds tighter than ^, only the high
         // half is scaled by 29. For a mask of 128 (TYPE_CHANGED alone) the seed is 128.
         int hash =
      (int)_changed ^ (int)( _changed >>> 32 ) * 29
      ;
         if( (_changed & PK_CHANGED) != 0 ) {
            // For each recorded property, the running hash is multiplied by 137 in long arithmetic
            // and the high 32 bits are folded back in before the value is mixed. This keeps the
            // carry out of the int range from being lost. With only TYPE_CHANGED and type 'A': 128
            // * 137 = 17536, the high half is 0, and 17536 ^ 65 = 17601.
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewPK() == null ? 0 : getNewPK().hashCode());
         }
         if( (_changed & START_TIME_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (int)(getNewStartTime() ^ getNewStartTime() >>> 32 );
         }
         if( (_changed & END_TIME_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (int)(getNewEndTime() ^ getNewEndTime() >>> 32 );
         }
         if( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewEligibleForDeletion() ? 1 : 0);
         }
         if( (_changed & FEE_NAME_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewFeeName() == null ? 0 : getNewFeeName().hashCode());
         }
         if( (_changed & FEE_AMOUNT_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewFeeAmount() == null ? 0 : getNewFeeAmount().hashCode());
         }
         if( (_changed & FEE_CURRENCY_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewFeeCurrency() == null ? 0 : getNewFeeCurrency().hashCode());
         }
         if( (_changed & TYPE_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewType() );
         }
         if( (_changed & PAYING_NODE_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewPayingNode() == null ? 0 : getNewPayingNode().hashCode());
         }
         if( (_changed & PAYING_USER_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewPayingUser() == null ? 0 : getNewPayingUser().hashCode());
         }
         if( (_changed & COLLECTING_NODE_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewCollectingNode() == null ? 0 : getNewCollectingNode().hashCode());
         }
         if( (_changed & FEE_PROPERTIES_CHANGED) != 0 ) {
            long l = hash * 137L;
            hash = (int) l ^ (int)( l >>> 32 ) ^ (getNewFeeProperties() == null ? 0 : getNewFeeProperties().hashCode());
         }
         // A computed hash of zero is stored as 226, because zero in _hash means "not computed
         // yet". Without the swap, a delta that hashes to zero would be recomputed on every call.
         // NO_CHANGE, whose mask is 0, hashes to 0 and so ends up with 226.
         _hash = hash == 0 ? 226 : hash;
      }
      return _hash;
   }


  @Override
  public String toString()
   {
      // The text form is XML built from this object, so its content follows encodeToElement's
      // choice of recorded properties.
      return XMLUtil.getXMLFragment( this );
   }


    public String defaultElementName()
   {
      return null;
   }


    public void encodeToElement(
      DOMEncoder encoder,
      Element dest)
   {
      // The element names written here must match the keys read by decodeFromElement. Only
      // recorded properties are written, so the set of elements itself carries the mask.
      if( (_changed & PK_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "PK", _pk ) );
      }
      if( (_changed & START_TIME_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "startTime", _startTime ) );
      }
      if( (_changed & END_TIME_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "endTime", _endTime ) );
      }
      if( (_changed & ELIGIBLE_FOR_DELETION_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "eligibleForDeletion", _eligibleForDeletion ) );
      }
      if( (_changed & FEE_NAME_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "feeName", _feeName ) );
      }
      if( (_changed & FEE_AMOUNT_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "feeAmount", _feeAmount ) );
      }
      if( (_changed & FEE_CURRENCY_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "feeCurrency", _feeCurrency ) );
      }
      if( (_changed & TYPE_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "type", _type ) );
      }
      if( (_changed & PAYING_NODE_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "payingNode", _payingNode ) );
      }
      if( (_changed & PAYING_USER_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "payingUser", _payingUser ) );
      }
      if( (_changed & COLLECTING_NODE_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "collectingNode", _collectingNode ) );
      }
      if( (_changed & FEE_PROPERTIES_CHANGED) != 0 ) {
         dest.appendChild( encoder.encodeBeanProperty(
         Fee.class, "feeProperties", _feeProperties ) );
      }
   }


    public static Object decodeFromElement(
     
      DOMDecoder  decoder,
      DOMDecoder.ElementList elements)
   {
      FeeDelta  change = new FeeDelta();
      // The presence of an element is what sets its bit; each element read is taken out of the
      // list with remove.
      if( elements.peek( "PK" ) != null ) {
         change._pk =
         (com.tallero.fee.FeePK)
         decoder.decode( elements.remove( "PK" ), com.tallero.fee.FeePK.class );
         change._changed |= PK_CHANGED;
      }
      if( elements.peek( "startTime" ) != null ) {
         // The decoded value is unboxed into a primitive field. A null decode result for
         // startTime, endTime, eligibleForDeletion or type therefore throws NullPointerException.
         change._startTime =
         (Long)
         decoder.decode( elements.remove( "startTime" ), long.class );
         change._changed |= START_TIME_CHANGED;
      }
      if( elements.peek( "endTime" ) != null ) {
         change._endTime =
         (Long)
         decoder.decode( elements.remove( "endTime" ), long.class );
         change._changed |= END_TIME_CHANGED;
      }
      if( elements.peek( "eligibleForDeletion" ) != null ) {
         change._eligibleForDeletion =
         (Boolean)
         decoder.decode( elements.remove( "eligibleForDeletion" ), boolean.class );
         change._changed |= ELIGIBLE_FOR_DELETION_CHANGED;
      }
      if( elements.peek( "feeName" ) != null ) {
         change._feeName =
         (String)
         decoder.decode( elements.remove( "feeName" ), String.class );
         change._changed |= FEE_NAME_CHANGED;
      }
      if( elements.peek( "feeAmount" ) != null ) {
         change._feeAmount =
         (com.sydatro.math.DecimalValue)
         decoder.decode( elements.remove( "feeAmount" ), com.sydatro.math.DecimalValue.class );
         change._changed |= FEE_AMOUNT_CHANGED;
      }
      if( elements.peek( "feeCurrency" ) != null ) {
         change._feeCurrency =
         (com.sydatro.util.Currency)
         decoder.decode( elements.remove( "feeCurrency" ), com.sydatro.util.Currency.class );
         change._changed |= FEE_CURRENCY_CHANGED;
      }
      if( elements.peek( "type" ) != null ) {
         change._type =
         (Character)
         decoder.decode( elements.remove( "type" ), char.class );
         change._changed |= TYPE_CHANGED;
      }
      if( elements.peek( "payingNode" ) != null ) {
         change._payingNode =
         (com.tallero.node.NodePK)
         decoder.decode( elements.remove( "payingNode" ), com.tallero.node.NodePK.class );
         change._changed |= PAYING_NODE_CHANGED;
      }
      if( elements.peek( "payingUser" ) != null ) {
         change._payingUser =
         (com.tallero.user.UserPK)
         decoder.decode( elements.remove( "payingUser" ), com.tallero.user.UserPK.class );
         change._changed |= PAYING_USER_CHANGED;
      }
      if( elements.peek( "collectingNode" ) != null ) {
         change._collectingNode =
         (com.tallero.node.NodePK)
         decoder.decode( elements.remove( "collectingNode" ), com.tallero.node.NodePK.class );
         change._changed |= COLLECTING_NODE_CHANGED;
      }
      if( elements.peek( "feeProperties" ) != null ) {
         change._feeProperties =
         (com.sydatro.map.ImmutableProperties)
         decoder.decode( elements.remove( "feeProperties" ), com.sydatro.map.ImmutableProperties.class );
         change._changed |= FEE_PROPERTIES_CHANGED;
      }
   return change;
   }
}
