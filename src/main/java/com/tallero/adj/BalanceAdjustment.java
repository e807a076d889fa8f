package com.tallero.adj;

import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.util.Day;

import java.text.Format;

/**
 * I am a BusinessObject who tracks adjustments in balances.
 */
public interface BalanceAdjustment extends BusinessObject {
    /**
     * Length limit for the info text; this interface only declares it and does not enforce it.
     */
    int MAX_INFO_LENGTH = 100;

    /**
     * I am the adjustment type posted from an accepted Quote.
     */
    char ADJUSTMENT_TYPE_ACCEPTED_QUOTE     = 'Q';

    /**
     * I am the adjustment type posted from an external transfer of CreditDebit.
     */
    char ADJUSTMENT_TYPE_EXTERNAL_CREDIT_DEBIT = 'C';

    /**
     * I am the adjustment type posted from an external consumption of SpotFwd.
     */
    char ADJUSTMENT_TYPE_EXTERNAL_SPOT_FWD  = 'S';

    /**
     * I am the adjustment type posted from an external consumption of Swap.
     */
    char ADJUSTMENT_TYPE_EXTERNAL_SWAP      = 'P';

    /**
     * I am the adjustment type posted from a direct reset of a balance amount.
     */
    char ADJUSTMENT_TYPE_BALANCE_RESET      = 'B';

    /**
     * I am the adjustment type posted from a reversal of some earlier
     * BalanceAdjustment.
     */
    char ADJUSTMENT_TYPE_REVERSAL           = 'R';

    /**
     * I am the adjustment type posted from an aggregation of other
     * BalanceAdjustments.
     */
    char ADJUSTMENT_TYPE_AGGREGATION        = 'G';

    /**
     * Returns the interface type, so copies need no cast.
     */
    BalanceAdjustment   clone                   ();

    /**
     * Each getter here is read by a numbered accessor in BalanceAdjustmentQuery.ACCESSORS; a new
     * queryable field needs an accessor at the next free slot.
     */
    BalanceAdjustmentPK getPK                   ();

    void                setPK                   (BalanceAdjustmentPK pk);

    /**
     * Edges, host nodes, client nodes and both flow lists are matched by membership through
     * ContainingFieldConstrainer in queries.
     */
    EdgePKList          getEdges                ();

    void                setEdges                (EdgePKList _edges);

    NodePKList          getHostNodes            ();

    void                setHostNodes            (NodePKList hostNodes);

    NodePKList          getClientNodes            ();

    void                setClientNodes            (NodePKList clientNodes);

    /**
     * Holds one of the ADJUSTMENT_TYPE codes; queries compare it as a char through
     * ComparableFieldConstrainer, so the codes must stay distinct.
     */
    char                getAdjustmentType       ();

    void                setAdjustmentType       (char adjustmentType);

    QuotePK             getQuote                ();

    void                setQuote                (QuotePK quote);

    PostTradeInstructionPK getAggregationInstruction    ();

    void                setAggregationInstruction
                                                (PostTradeInstructionPK adj);

    PostTradeInstructionPK getRequesterAllocationInstruction
                                                ();

    void                setRequesterAllocationInstruction
                                                (PostTradeInstructionPK pk);

    PostTradeInstructionPK getResponderAllocationInstruction
                                                ();

    void                setResponderAllocationInstruction
                                                (PostTradeInstructionPK pk);

    NodePK              getEntryNode            ();

    void                setEntryNode            (NodePK entryNode);

    UserPK              getEntryUser            ();

    void                setEntryUser            (UserPK entryUser);

    /**
     * Compared through ComparableFieldConstrainer in queries, as are tradeDay and adjustmentType.
     */
    long                getEntryTime            ();

    void                setEntryTime            (long entryTime);

    Day                 getTradeDay             ();

    void                setTradeDay             (Day tradeDay);

    /**
     * I am a list of Flows booked in this BalanceAdjustment.
     */
    FlowPKList          getCreatedFlows         ();

    void                setCreatedFlows         (FlowPKList createdFlows);

    /**
     * I am a list of Flows canceled by this BalanceAdjustment.
     */
    FlowPKList          getCanceledFlows        ();

    void                setCanceledFlows        (FlowPKList canceledFlows);

    String              getInfo                 ();

    void                setInfo                 (String info);

    /**
     * The three property sets are stored and queried separately; each has its own accessor slot.
     */
    ImmutableProperties getSuperProperties      ();

    void                setSuperProperties      (ImmutableProperties superProperties);

    ImmutableProperties getHostProperties       ();

    void                setHostProperties       (ImmutableProperties hostProperties);

    ImmutableProperties getClientProperties     ();

    void                setClientProperties     (ImmutableProperties clientProperties);

    String              getSummary              (Node selfNode, User selfUser, Quote quote);

    String              format                  (Format propertyFormat, Node selfNode, User selfUser, Quote quote);

}
