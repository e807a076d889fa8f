package com.tallero.fee;

import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

//=================
public interface Fee extends BusinessObject
//         ---
{

    /**
     * FeeImpl.setFeeName enforces this limit and throws IllegalArgumentException for longer names.
     * The packed and Externalizable readers write the field directly, so those paths do not check
     * it.
     */
    int MAX_FEE_NAME_LENGTH = 40;		// maxFeeNameLength

    /**
     * Fee types are stored as a single char. setType accepts any char, not only these three.
     * FeeImpl.getTypeName prints any other value in hex.
     */
    char TYPE_SPREAD_MARKUP		= 's';
    char TYPE_INTERNAL_MARKUP	= 'i';
    char TYPE_ADDED_FEE			= 'a';
    
    /**
     * Clone
     */
    public Fee clone();


    /**
     * Get PK
     */
    public FeePK getPK();


    /**
     * Set PK
     */
    public void setPK(FeePK pk);


    /**
     * Get StartTime
     */
    public long getStartTime();


    /**
     * Set StartTime
     */
    public void setStartTime(long startTime);
    

    /**
     * Get EndTime
     */
    public long getEndTime();


    /**
     * Set EndTime
     */
    public void setEndTime(long endTime);


    /**
     * Get EligibleForDeletion
     */
    public boolean isEligibleForDeletion();


    /**
     * Set EligibleForDeletion
     */
    public void setEligibleForDeletion(boolean eligibleForDeletion);


    /**
     * Get FeeName
     */
    public String getFeeName();


    /**
     * Set FeeName
     */
    public void setFeeName(String feeName);


    /**
     * Get FeeAmount
     */
    public DecimalValue getFeeAmount();


    /**
     * Set FeeAmount
     */
    public void setFeeAmount(DecimalValue feeAmount);


    /**
     * Get FeeCurrency
     */
    public Currency getFeeCurrency();


    /**
     * Set FeeCurrency
     */
    public void setFeeCurrency(Currency feeCurrency);


    /**
     * Get Type
     */
    public char getType();


    /**
     * Set Type
     */
    public void setType(char type);


    /**
     * Get PayingNode
     */
    public NodePK getPayingNode();


    /**
     * Set PayingNode
     */
    public void setPayingNode(NodePK payingNode);


    /**
     * Get PayingUser
     */
    public UserPK getPayingUser();


    /**
     * Set PayingUser
     */
    public void setPayingUser(UserPK payingUser);


    /**
     * Get CollectingNode
     */
    public NodePK getCollectingNode();


    /**
     * Set CollectingNode
     */
    public void setCollectingNode(NodePK collectingNode);


    /**
     * Get FeeProperties
     */
    public ImmutableProperties getFeeProperties();


    /**
     * Set FeeProperties
     */
    public void setFeeProperties(ImmutableProperties feeProperties);


}
