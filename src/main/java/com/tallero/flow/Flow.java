/*
 * Describes a flow record: keys tying it to an edge, a host node, a client node, a deal and two
 * balance adjustments, plus a one-character type, primary and aggregated flags, three timestamps,
 * a currency and a size. FlowQuery reads these getters through its accessor table, casting each
 * matched object to this type, so a property added here can only be queried once a matching
 * accessor exists there.
 */
package com.tallero.flow;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.quote.Quote;
import com.tallero.room.Room;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

import java.text.Format;

public interface Flow
    extends BusinessObject
{
    /**
     * Values for getType and setType; FlowQuery's type accessor boxes the char, so type
     * constraints in queries compare against these characters.
     */
    public static final char TYPE_FWD = 't';
    public static final char TYPE_SWAP_NEAR = 'n';
    public static final char TYPE_SWAP_FAR = 'f';
    public static final char TYPE_CREDIT_DEBIT = 'c';

    Flow clone();

    FlowPK getPK();

    void setPK(FlowPK pk);

    EdgePK getEdge();

    void setEdge(EdgePK edge);

    NodePK getHostNode();

    void setHostNode(NodePK node);

    NodePK getClientNode();

    void setClientNode(NodePK node);

    char getType();

    void setType(char c);

    DealPK getDeal();

    void setDeal(DealPK deal);

    BalanceAdjustmentPK getBalanceAdjustment();

    void setBalanceAdjustment(BalanceAdjustmentPK balanceAdjustment);

    BalanceAdjustmentPK getCancelingBalanceAdjustment();

    void setCancelingBalanceAdjustment(BalanceAdjustmentPK balanceAdjustment);

    boolean isPrimary();

    void setPrimary(boolean primary);

    boolean isAggregated();

    void setAggregated(boolean aggregated);

    long getCreatedTime();

    void setCreatedTime(long l);

    long getTradingSessionTime();

    void setTradingSessionTime(long l);

    long getSettlementTime();

    void setSettlementTime(long l);

    Currency getCurrency();

    void setCurrency(Currency currency);

    DecimalValue getSize();

    void setSize(DecimalValue v);

    /**
     * The related objects are passed in as arguments alongside the flow's own keys; format takes
     * the same arguments plus a Format and also returns text.
     */
    String getSummary(Edge edge,
                      Counterparty hostCounterparty,
                      Counterparty clientCounterparty,
                      Node hostNode,
                      Node clientNode,
                      Deal deal,
                      CurrencyPair currencyPair,
                      Room room,
                      BalanceAdjustment balanceAdjustment,
                      Quote quote,
                      BalanceAdjustment cancellingBalanceAdjustment);

    String format(Format format,
                  Edge edge,
                  Counterparty hostCounterparty,
                  Counterparty clientCounterparty,
                  Node hostNode,
                  Node clientNode,
                  Deal deal,
                  CurrencyPair currencyPair,
                  Room room,
                  BalanceAdjustment balanceAdjustment,
                  Quote quote,
                  BalanceAdjustment cancellingBalanceAdjustment);

}   // Flow
