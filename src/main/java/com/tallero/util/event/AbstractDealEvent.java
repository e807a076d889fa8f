/*
 * Presents a Deal root as a DealEvent seen from one perspective node. init and reinit resolve and
 * hold the deal's room and reset the cached first-rate index; reinit also drops the cached net
 * financials. The currency getters read the room. getFirstIndex walks the deal path to find where
 * the perspective node's pair of financials starts, counting only the rates visible to the
 * session's principals. The first, second and net financials all build on that index. Created
 * flows are filtered for the perspective node and cached, and the first one leads to any reversal
 * adjustment.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.DealPK;
import com.tallero.deal.ParticipantInfo;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.order.Order;
import com.tallero.room.Room;
import com.tallero.security.SecurityUtil;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.util.Set;

/**
 * An AbstractDealEvent includes general implementations of the methods
 * that should be provided for all DealEvents.
 */

abstract class AbstractDealEvent extends AbstractFlowCreationEvent
    implements DealEvent {
    /**
     * Filled lazily by getCreatedFlows; neither init nor reinit in this class clears it.
     */
    private FlowPKList _createdFlows;

    private Room _roomValue;
    /**
     * Holds -1 while uncomputed; getFirstIndex stores its non-negative result here.
     */
    private int _firstRateIndex;
    /**
     * Built lazily by getNetFinancials; reinit nulls it so it is rebuilt from the new dependents.
     */
    private DealFinancials _netFinancials;

    void init(TradeModel model, NodePK perspectiveNode,
              short numBOs, short numDeps,
              BusinessObject[] dependents, PrimaryKey[] dependentKeys) {
        super.init(model, perspectiveNode, numBOs, numDeps,
                   dependents, dependentKeys);
        // The room is resolved eagerly so that the currency getters need no further lookup.
        _roomValue = get(getDealValue().getRoom());
        // Setting -1 forces the next getFirstIndex call to walk the deal path again.
        _firstRateIndex = -1;
    }

    void reinit(short numDeps, BusinessObject[] dependents,
                PrimaryKey[] dependentKeys) {
        super.reinit(numDeps, dependents, dependentKeys);
        _roomValue = get(getDealValue().getRoom());
        _firstRateIndex = -1;
        _netFinancials = null;
    }

    public Deal getDealValue() {
        return (Deal) getRootValue();
    }

    // DealEvent methods
    public DealPK getDeal() {
        return getDealValue().getPK();
    }
    public Room getRoomValue() {
        return _roomValue;
    }

    /** returns the event index of the first confirmation in association
        with this DealEvent *for a trader other than a MIS* so the value of
        firstIndex + 1 is the event index of the second confirmation.
     */
    private int getFirstIndex() {
        // Returns the cached index when it is already known.
        if (_firstRateIndex >= 0) {
            return _firstRateIndex;
        }

        Deal deal = getDealValue();
        // The loop below runs q from 0 through len inclusive, so it reads len + 1 entries from
        // each node list.
        int len = deal.getEdges().size();
        int rateIndex = 0; // Presume this is the first rate
        NodePK clientNode = getPerspectiveNode();

        Set principals
            = getTradeModel().getSession().getPrincipals();
        // Admin, system, support and MIS principals are all treated as seeing every node.
        boolean curIsMIS = SecurityUtil.isAdmin(principals)
            || SecurityUtil.isSystem(principals)
            || SecurityUtil.isSupport(principals)
            || SecurityUtil.isMIS(principals);

        // If current principal is an MIS, they can see everyone
        NodePKSet permitted = SecurityUtil.getFullAccessNodes(principals);
        // A null full-access set becomes empty, so the contains checks below need no null test.
        if (null == permitted) {
            permitted = NodePKSet.EMPTY;
        }

        for (int q = 0; q <= len; q++) {
            // node0 is the near side of hop q: the client when isClientNearerNonAggressor(q)
            // holds, otherwise the host. node1 is the opposite side.
            NodePK node0 = deal.isClientNearerNonAggressor(q)
                ? deal.getClientNodes().get(q)
                : deal.getHostNodes().get(q);
            NodePK node1 = deal.isClientNearerNonAggressor(q)
                ? deal.getHostNodes().get(q)
                : deal.getClientNodes().get(q);
            // Check to see if the near node is the perspective node
            if (node0.equals(clientNode)) {
                // Finding the perspective node as the near node of hop 0 means it is the maker,
                // which is rejected.
                if (q == 0) {
                    throw new IllegalArgumentException
                        ("Received PassthroughDealEvent for maker node");
                }
                // Example for a non-MIS principal: at hop 0, node0 is permitted but node1 is not,
                // giving 2. At hop 1, node0 is not permitted, so it stays 2. At hop 2, node0 is
                // the perspective node, so 2 is cached and returned.
                _firstRateIndex = rateIndex;
                return _firstRateIndex;
            }
            // Check to see if current principal can see this node
            // If they can then increment the rate index
            if (curIsMIS || permitted.contains(node0)) {
                rateIndex++;
                // If it's a passthrough increment again
                if (!curIsMIS && !(permitted.contains(node1))) {
                    // A visible near node whose far node is hidden is a passthrough, so it adds a
                    // second rate.
                    rateIndex++;
                }
            }
            // Last node, need to check if taker node is the perspective node
            if (q == len && node1.equals(clientNode)) {
                throw new IllegalArgumentException
                    ("Received PassthroughDealEvent for taker node");
            }
        }
        // Reached only when no near node on the path matches the perspective node.
        throw new IllegalArgumentException
            ("Perspective node not found in deal path");
    }
    public DealFinancials getFirstFinancials() {
        return getDealValue().getFinancials().get(getFirstIndex());
    }
    public DealFinancials getSecondFinancials() {
        // The second confirmation sits directly after the first in the deal's financials list.
        return getDealValue().getFinancials().get(getFirstIndex() + 1);
    }

    public DealFinancials getNetFinancials() {
        if (_netFinancials == null) {
            // When the aggressor buys, the first financials are the buying leg and the second the
            // selling leg; otherwise the roles swap.
            boolean isPaidVsGiven = isPaidVsGiven();
            DealFinancials buying = isPaidVsGiven ?
                getFirstFinancials() : getSecondFinancials();
            DealFinancials selling = isPaidVsGiven ?
                getSecondFinancials() : getFirstFinancials();

            // The net shape follows the selling leg. A far amount means a swap; a linked spot
            // price alone means an outright with a linked spot; otherwise the result is plain. Pip
            // decimals always come from the selling leg. Prices are selling minus buying, so
            // 1.2510 against 1.2500 nets 0.0010. Amounts are buying minus selling, and counter
            // amounts are selling minus buying.
            if (selling.getFarAmount() != null) {
                // swap
                _netFinancials
                    = new DealFinancialsImpl
                    (selling.getPipDecimals(),
                     selling.getPrice().subtract(buying.getPrice()),
                     selling.getLinkedSpotPrice()
                     .subtract(buying.getLinkedSpotPrice()),
                     buying.getNearSwapRate().subtract
                     (selling.getNearSwapRate()),
                     selling.getFarSwapRate().subtract
                     (buying.getFarSwapRate()),
                     selling.getAmount().subtract(buying.getAmount()),
                     buying.getCounterAmount().subtract
                     (selling.getCounterAmount()),
                     buying.getFarAmount().subtract
                     (selling.getFarAmount()),
                     selling.getFarCounterAmount().subtract
                     (buying.getFarCounterAmount())
                     );
            } else if (selling.getLinkedSpotPrice() != null) {
                // Price and linked spot price are netted as selling minus buying, amount as buying
                // minus selling, and counter amount as selling minus buying.
                _netFinancials
                    = new DealFinancialsImpl
                    (selling.getPipDecimals(),
                     selling.getPrice().subtract(buying.getPrice()),
                     selling.getLinkedSpotPrice()
                     .subtract(buying.getLinkedSpotPrice()),
                     buying.getAmount().subtract(selling.getAmount()),
                     selling.getCounterAmount().subtract
                     (buying.getCounterAmount())
                     );
            } else {
                // Neither a far amount nor a linked spot price is present, so only price, amount
                // and counter amount are netted.
                _netFinancials
                    = new DealFinancialsImpl
                    (selling.getPipDecimals(),
                     selling.getPrice().subtract(buying.getPrice()),
                     buying.getAmount().subtract(selling.getAmount()),
                     selling.getCounterAmount().subtract
                     (buying.getCounterAmount())
                     );
            }
        }

        return _netFinancials;
    }

    public Day getTradeDay() {
        return getDealValue().getTradeDay();
    }
    public Day getSpotDay() {
        return getDealValue().getSpotDay();
    }

    public Day getValueDay() {
        Deal deal = getDealValue();
        // The value day is the spot day for spot deals, the forward day for forwards, and the swap
        // far day for anything else.
        return deal.isSpot()
            ? deal.getSpotDay()
            : (deal.isForward()
               ? deal.getForwardDay() : deal.getSwapFarDay());
    }


    public Currency getAmountCurrency() {
        return _roomValue.getLotCurrency();
    }
    public Currency getCounterCurrency() {
        return _roomValue.getQuotedCurrency();
    }
    public CurrencyPair getCurrencyPairValue() {
        return getTradeModel()
            .getCurrencyPairValue(_roomValue.getCurrencyPair());
    }
    public boolean isCurrencyPairInverted() {
        return _roomValue.isCurrencyPairInverted();
    }

    public int getMinRatePrecision() {
        CurrencyPair ccypair = getCurrencyPairValue();
        // With no currency pair known the precision is 0; otherwise it picks the inverted or the
        // spot display precision, following the room's inversion flag.
        if (ccypair == null) {
            return 0;
        } else {
            return isCurrencyPairInverted()
                ? ccypair.getInvertedDisplayPrecision()
                : ccypair.getSpotDisplayPrecision();
        }
    }

    // implementation of methods from FlowCreationEvent
    public FlowPKList getCreatedFlows() {
        if (_createdFlows == null) {
            Deal deal = getDealValue();
            // Filters the deal's flows by its host and client nodes, using the
            // client-nearer-non-aggressor mask that getFirstIndex also consults per hop.
            _createdFlows
                = (FlowPKList) getRelevantEdgeBasedKeys(deal.getHostNodes(),
                                           deal.getClientNodes(),
                                           deal.getClientNearerNonAggressorMask(),
                                           deal.getFlows());
        }
        return _createdFlows;
    }

    public Order getAggressorOrderValue() {
        return get(getDealValue().getAggressorOrder());
    }
    public Order getNonAggressorOrderValue() {
        return get(getDealValue().getNonAggressorOrder());
    }
    public String getEncodedAggressorID() {
        return getDealValue().getEncodedAggressorID();
    }
    public ParticipantInfo getAggressorInfo() {
        return getDealValue().getAggressorInfo();
    }
    public String getEncodedNonAggressorID() {
        return getDealValue().getEncodedNonAggressorID();
    }
    public ParticipantInfo getNonAggressorInfo() {
        return getDealValue().getNonAggressorInfo();
    }
    public boolean isPaidVsGiven() {
        // Returns the same value as isAggressorBuying; getNetFinancials uses it to decide which
        // leg is buying.
        return getDealValue().isAggressorBuying();
    }
    
    public boolean isAggressorBuying() {
        return getDealValue().isAggressorBuying();
    }

    public PrimaryKey getReversalEventKey() {
        // Looks for a reversal, type 'R', on the first created flow only.
        return getCancelingAdjustmentKey
            (getCreatedFlows().getPK(0), 'R');
    }

    protected BalanceAdjustmentPK getCancelingAdjustmentKey(FlowPK flowpk,
                                                            char type) {
        BalanceAdjustmentPK adjpk = get(flowpk)
            .getCancelingBalanceAdjustment();
        if (adjpk == null) {
            return null;
        }
        // Matching the type keeps adjustments of other types from being reported as this event's
        // reversal; in that case null is returned.
        if (get(adjpk).getAdjustmentType() == type) {
            return adjpk;
        } else {
            return null;
        }
    }

}
