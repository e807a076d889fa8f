/*
 * Declares the contract for a matched deal between an aggressor side and a non-aggressor side, as
 * a business object with a settable primary key. Most members come in getter and setter pairs for
 * stored state: trade and spot days, symbol, encoded swap spec, currency pair and its inversion
 * flag, room, and each side's order, node, encoded ID, allocation instruction and properties. The
 * financials list and the edge, node and flow lists are stored the same way. Members after the
 * derived marker have no setters and are read-only views. getSummary and format take resolved Node
 * objects for both sides rather than keys.
 */
package com.tallero.deal;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.room.RoomPK;
import com.tallero.swap.SwapSpec;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.util.Day;

import java.text.Format;

public interface Deal extends BusinessObject
{
  /**
   * Upper bounds on string lengths, held as constants only; no method declared here checks them,
   * so callers of the setters are left to respect them.
   */
  public final static int MAX_SYMBOL_LENGTH = 20;
  public final static int MAX_SWAP_SPEC_LENGTH = 20;
  public final static int MAX_ENCODED_AGGRESSOR_ID_LENGTH = 50;
  public final static int MAX_ENCODED_NON_AGGRESSOR_ID_LENGTH = 50;
  public final static int MAX_FIX_DATA_LENGTH = 4000;

  /**
   * Codes for getType and setType; setType takes any char, so nothing declared here restricts a
   * deal to these three values.
   */
  public final static char TYPE_MATCHED_EXPLICIT = 'x';
  public final static char TYPE_MATCHED_SYNTH_TAKER = 'y';
  public final static char TYPE_MATCHED_SYNTH_MAKER = 'z';

  /**
   * Narrows the return type to Deal so callers need no cast.
   */
  public abstract Deal clone();

  public abstract DealPK getPK();
  public abstract void setPK(DealPK dealPK);

  public abstract long getTradeTime();
  public abstract void setTradeTime(long time);

  public abstract Day getTradeDay();
  public abstract void setTradeDay(Day day);

  public abstract Day getSpotDay();
  public abstract void setSpotDay(Day day);

  public abstract char getType();
  public abstract void setType(char t);

  public abstract String getSymbol();
  public abstract void setSymbol(String symbol);

  public abstract String getSwapSpec();
  public abstract void setSwapSpec(String swapSpec);

  public abstract CurrencyPairPK getCurrencyPair();
  public abstract void setCurrencyPair(CurrencyPairPK ccyPair);

  public abstract boolean isCurrencyPairInverted();
  public abstract void setCurrencyPairInverted(boolean inverted);

  public abstract RoomPK getRoom();
  public abstract void setRoom(RoomPK v);

  public abstract OrderPK getAggressorOrder();
  public abstract void setAggressorOrder(OrderPK order);

  public abstract NodePK getAggressorNode();
  public abstract void setAggressorNode(NodePK node);

  public abstract String getEncodedAggressorID();
  public abstract void setEncodedAggressorID(String encodedID);

  public abstract PostTradeInstructionPK getAggressorAllocationInstruction();
  public abstract void setAggressorAllocationInstruction(PostTradeInstructionPK encodedID);

  public abstract OrderPK getNonAggressorOrder();
  public abstract void setNonAggressorOrder(OrderPK order);

  public abstract NodePK getNonAggressorNode();
  public abstract void setNonAggressorNode(NodePK node);

  public abstract String getEncodedNonAggressorID();
  public abstract void setEncodedNonAggressorID(String encodedID);

  public abstract PostTradeInstructionPK getNonAggressorAllocationInstruction();
  public abstract void setNonAggressorAllocationInstruction(PostTradeInstructionPK encodedID);

  public abstract boolean isAggressorBuying();
  public abstract void setAggressorBuying(boolean buying);

  /**
   * Holds several financials entries, whereas getMakerFinancials and getTakerFinancials below each
   * return a single DealFinancials.
   */
  public abstract ImmutableDealFinancialsList getFinancials();
  public abstract void setFinancials(ImmutableDealFinancialsList v);

  public abstract String getFixData();
  public abstract void setFixData(String fixData);

  // edges of interest
  public abstract EdgePKList getEdges();
  public abstract void setEdges(EdgePKList v);

  // hosts nodes of interest
  public abstract NodePKList getHostNodes();
  public abstract void setHostNodes(NodePKList v);

  public abstract NodePKList getClientNodes();
  public abstract void setClientNodes(NodePKList v);

  /**
   * Held as a plain int, so it has room for 32 one-bit flags; isClientNearerNonAggressor takes a
   * hop distance rather than the mask itself.
   */
  public abstract int getClientNearerNonAggressorMask();
  public abstract void setClientNearerNonAggressorMask(int p);

  // flow of interest
  public abstract FlowPKList getFlows();
  public abstract void setFlows(FlowPKList v);

  public abstract ImmutableProperties getSuperProperties();
  public abstract void setSuperProperties(ImmutableProperties properties);

  // actual maker properties
  public abstract ImmutableProperties getNonAggressorProperties();
  public abstract void setNonAggressorProperties(ImmutableProperties properties);

  // actual taker properties
  public abstract ImmutableProperties getAggressorProperties();
  public abstract void setAggressorProperties(ImmutableProperties properties);

  // derived
  public abstract boolean isSpot();

  public abstract boolean isForward();

  public abstract boolean isSwap();

  public abstract Day getForwardDay();

  public abstract Day getSwapNearDay();

  public abstract Day getSwapFarDay();

  /**
   * Typed view with no setter; among the members declared here, setSwapSpec with its string is the
   * only way to change swap spec state.
   */
  public abstract SwapSpec getDecodedSwapSpec();

  public abstract ParticipantInfo getAggressorInfo();

  public abstract ParticipantInfo getNonAggressorInfo();

  public abstract DealFinancials getMakerFinancials();

  public abstract DealFinancials getTakerFinancials();

  public abstract boolean isClientNearerNonAggressor( int hopDistance );

  public abstract int getFlowsPerHop();

  /**
   * Both sides are passed as resolved Node objects, since the deal itself stores only NodePK keys
   * for them.
   */
  public abstract String getSummary(Node aggressor, Node nonAggressor);

  /**
   * dateFormat is a java.text.Format supplied by the caller, so the date rendering in the result
   * depends on it; both Node arguments are resolved by the caller as in getSummary.
   */
  public abstract String format(final Format dateFormat,
                                final Node aggressor,
                                final Node nonAggressor);
}
