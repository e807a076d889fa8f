package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Accepted quote seen from a node that passes it through. The first hop runs from the responder to
 * this node, and the second from this node to the requester.
 */
public interface PassthroughAQEvent extends AcceptedQuoteEvent, PassthroughSpotFwdEvent {


	/**
	 * Gets the financials of the first hop.
	 * {@link #getFirstQuotedRate}
	 */
	public DealFinancials getFirstFinancials();

	/**
	 * Gets the financials of the second hop.
	 * {@link #getSecondQuotedRate}
	 */
	public DealFinancials getSecondFinancials();

	/**
	 * Gets the net financials.
	 */
	public DealFinancials getNetFinancials();

	/**
	 * Gets the quoted rate in the first hop.
	 * {@link #getFirstFinancials}
	 */
	public DecimalValue getFirstQuotedRate();

	/**
	 * Gets the quoted rate in the second hop.
	 * {@link #getSecondFinancials}
	 */
	public DecimalValue getSecondQuotedRate();

	/**
	 * Gets the configured markup applied at the perspective node.
	 */
	public DecimalValue getConfiguredMarkup();

	/**
	 * The markup received at the perspective node, likely different than the configured markup.
	 * 
	 * @return the price of the net financials.
	 */
	public DecimalValue getMarkup();

	/**
	 * The markup received at the perspective node, likely different than the configured markup.
	 * 
	 * @return the counter amount of the net financials.
	 */
	public DecimalValue getMarkupAmount();

	/**
	 * Returns the first counterparty.
	 */
	public Counterparty getFirstCounterpartyValue();

	/**
	 * Returns the second counterparty.
	 */
	public Counterparty getSecondCounterpartyValue();

	/**
	 * Same as the quoter info.
	 */
	public ParticipantInfo getFirstUltimateCounterpartyInfo();

	/**
	 * Same as the requester info.
	 */
	public ParticipantInfo getSecondUltimateCounterpartyInfo();

	/**
	 * Aggregation event key for the first hop's first created flow.
	 */
	public PrimaryKey getFirstHopAggregationEventKey();

	/**
	 * Aggregation event key for the second hop's first created flow, which is the third created
	 * flow.
	 */
	public PrimaryKey getSecondHopAggregationEventKey();

	/**
	 * Returns the allocation event key from the responder to this node,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PrimaryKey getFirstHopAllocationEventKey();

	/**
	 * Returns the allocation event key from this node to the requester,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PrimaryKey getSecondHopAllocationEventKey();

	/**
	 * Returns the allocation instruction from the responder to this node,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PostTradeInstruction getFirstHopAppliedAllocationInstruction();

	/**
	 * Returns the allocation instruction from this node to the requester,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PostTradeInstruction getSecondHopAppliedAllocationInstruction();


	public Quote getQuoteValue();

	public QuoteRequest getQuoteRequestValue();

	public BalanceAdjustment getBalanceAdjustmentValue();


	public String getEncodedRequesterID();

	public ParticipantInfo getRequesterInfo();

	public String getEncodedQuoterID();

	public ParticipantInfo getQuoterInfo();


	public boolean isRequesterBuying();

	/**
	 * Same as isRequesterBuying.
	 */
	public boolean isPaidVsGiven();

	public Currency getAmountCurrency();

	public Currency getCounterCurrency();


	public CurrencyPair getCurrencyPairValue();

	public boolean isCurrencyPairInverted();


	public Day getTradeDay();

	public Day getSpotDay();

	public Day getValueDay();

}
