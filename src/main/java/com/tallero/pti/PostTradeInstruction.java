/*
 * Declares the contract for a post trade instruction business object, identified by a
 * PostTradeInstructionPK. It ties together a requesting user and node, a responding user, a target
 * node, a currency pair, session and settlement times, the deals, balance adjustments and flows it
 * covers, and base and counter totals. Its state after processing is held in the applied flag, a
 * freeze reason with its frozen time, and the key of any balance adjustment it created. getSummary
 * and format render it as text from resolved User, Node and BalanceAdjustment objects, because the
 * record holds only their keys. EXPIRATION_INTERVAL works out to 30 * 60 * 1000 = 1,800,000 ms,
 * which is thirty minutes.
 */
package com.tallero.pti;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.deal.DealPKSet;
import com.tallero.flow.FlowPKSet;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.math.DecimalValue;

import java.text.Format;

/**
 * PostTradeInstruction represents an action that is used to
 * update data within the system after trades have taken place.
 */
public interface PostTradeInstruction
    extends BusinessObject
{
    /**
     * Declared with a PostTradeInstruction return type, so callers of clone get this interface
     * back without a cast.
     */
    public PostTradeInstruction clone ();

    public PostTradeInstructionPK getPK ();
    public void setPK (PostTradeInstructionPK pk);

    public UserPK getUser ();
    public void setUser (UserPK user);

    public NodePK getNode ();
    public void setNode (NodePK node);

    public UserPK getRespondingUser ();
    public void setRespondingUser (UserPK user);

    public NodePK getTargetNode ();
    public void setTargetNode (NodePK target);

    /**
     * The type is a single char code, and the INSTRUCTION_TYPE_ constants below are the codes
     * defined here, for example 'G' for aggregation.
     */
    public char getInstructionType ();
    public void setInstructionType (char type);

    public CurrencyPairPK getCurrencyPair ();
    public void setCurrencyPair (CurrencyPairPK ccyPair);

    public long getTradingSessionTime ();
    public void setTradingSessionTime (long t);

    public long getSettlementTime ();
    public void setSettlementTime (long t);

    /**
     * The allocation is held as a whole Allocation object, while every other reference in this
     * record is a primary key or a set of keys.
     */
    public Allocation getAllocation ();
    public void setAllocation (Allocation allocation);

    public DealPKSet getDeals ();
    public void setDeals (DealPKSet deals);

    public BalanceAdjustmentPKSet getBalanceAdjustments ();
    public void setBalanceAdjustments (BalanceAdjustmentPKSet adjustments);

    public FlowPKSet getFlows ();
    public void setFlows (FlowPKSet flows);

    public DecimalValue getTotalBaseAmount ();
    public void setTotalBaseAmount (DecimalValue totalBaseAmount);

    public DecimalValue getTotalCounterAmount ();
    public void setTotalCounterAmount (DecimalValue totalCounterAmount);

    /**
     * Key of the balance adjustment this instruction produced; getSummary and format take the
     * matching resolved BalanceAdjustment as a separate argument.
     */
    public BalanceAdjustmentPK getCreatedAdjustment ();
    public void setCreatedAdjustment (BalanceAdjustmentPK adj);

    public boolean isApplied ();
    public void setApplied (boolean b);

    public char getFreezeReason ();
    public void setFreezeReason (char reason);

    public long getCreatedTime ();
    public void setCreatedTime (long t);

    public long getFrozenTime ();
    public void setFrozenTime (long t);

    /**
     * The user, processing node, target node and created adjustment are passed in already
     * resolved, because the instruction itself stores only their keys.
     */
    public String getSummary (User user, Node processingNode, 
                              Node targetNode,
                              BalanceAdjustment createdAdjustment);


    /**
     * Like getSummary, but the caller supplies the java.text.Format used to render the text.
     */
    public String format (Format fmt, User user, Node processingNode, 
                          Node targetNode,
                          BalanceAdjustment createdAdjustment);

    /**
     * Instruction type codes are upper-case letters, which keeps them distinct from the lower-case
     * freeze reason codes below.
     */
    public final static char INSTRUCTION_TYPE_AGGREGATION = 'G';

    public final static char INSTRUCTION_TYPE_ALLOCATION = 'A';

    public final static char INSTRUCTION_TYPE_CHILD_ALLOCATION = 'C';

    public final static char INSTRUCTION_TYPE_CANCEL = 'X';

    /**
     * The unfrozen state is coded as a space character, not as the zero char, so a freeze reason
     * never compares equal to '\0' here.
     */
    public final static char FREEZE_REASON_NOT_YET_FROZEN = ' ';

    public final static char FREEZE_REASON_ACCEPTED = 'a';

    public final static char FREEZE_REASON_REJECTED = 'r';

    public final static char FREEZE_REASON_INVALIDATED = 'i';

    public final static char FREEZE_REASON_WITHDRAWN = 'w';

    public final static char FREEZE_REASON_EXPIRATION = 'x';

    /**
     * EXPIRATION_INTERVAL specifies the time interval in ms by which
     * unapproved instructions expire.
     */
    public final static long EXPIRATION_INTERVAL = 30 * 60 * 1000;
}
