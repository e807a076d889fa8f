package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.ctrpty.Counterparty;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePK;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.SingleNodePerspective;
import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.room.Room;
import com.tallero.room.RoomPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.xml.DOMRecreatable;

/**
 * The trade model event interface holds state relevant to a change of trade
 * model state, covering all model change causes (i.e. user-instigated actions
 * such as order adds, updates, matches and executions, as well as system-
 * instigated actions such as order expiries).
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface TradeModelEvent extends Comparable<TradeModelEvent>,
                                         DOMRecreatable,
                                         SingleNodePerspective
{

  TradeModel getTradeModel();

  /**
   * The sequence number, transaction time and perspective node together place an event in the
   * model's history.
   */
  long getSequenceNumber();

  /** @return the transaction time stamp. */
  public long getTransactionTime();

  /** @return the perspective node for this trade model event. */
  NodePK getPerspectiveNode();

  Class getEventType();

  /**
   * Unlike the typed get methods, this takes any key and returns the untyped business object.
   */
  BusinessObject getAssociatedValue(PrimaryKey pk);

  boolean isAssociated(PrimaryKey pk);

  /**
   * The overload is chosen at compile time from the declared key type. A key held only as
   * PrimaryKey needs a cast to reach these methods.
   */
  BalanceAdjustment get(BalanceAdjustmentPK pk);

  CurrencyPair get(CurrencyPairPK pk);

  Deal get(DealPK pk);

  Edge get(EdgePK pk);

  Flow get(FlowPK pk);

  Node get(NodePK pk);

  Order get(OrderPK pk);

  PostTradeInstruction get(PostTradeInstructionPK pk);

  Quote get(QuotePK pk);

  QuoteRequest get(QuoteRequestPK pk);

  Room get(RoomPK pk);

  User get(UserPK pk);

  Counterparty get(CounterpartyPK pk);

  /**
   * Null for reversal, self deal and self swap events, so callers must handle null.
   */
  public PrimaryKey getReversalEventKey();
}
