/*
 * Describes an accepted quote that passed through the perspective node, which sits between the
 * quote's maker and taker. On init and reinit, computeFirstIndices walks the quote path to find
 * where this node's incoming rate and markup sit in the quote's lists, as far as the current
 * session can see them. The first hop reads that rate index and the second hop reads the next one.
 * Both hop financials and the net financials built from them are cached until reinit.
 * Counterparties, aggregation keys and allocation details come from the created flows and the
 * balance adjustment.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.ParticipantInfo;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.quote.Quote;
import com.tallero.security.SecurityUtil;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;

import java.math.RoundingMode;
import java.util.Set;

class PassthroughAQEventImpl extends AbstractAQEvent implements PassthroughAQEvent {

	/**
	 * Position of the first hop's rate in the quote's rate and counter-amount lists; the second
	 * hop uses the next position.
	 */
	private int					_firstRateIndex;
	private int					_firstMarkupIndex;

	private DealFinancials		_firstFinancials;
	private DealFinancials		_secondFinancials;
	private DealFinancials		_netFinancials;


	@Override
	void init(TradeModel model, NodePK nodeKey, short subType, short type,
			BusinessObject[] entities, PrimaryKey[] inLocks) {
		super.init(model, nodeKey, subType, type, entities, inLocks);
		// The indices must be set before any financials or rate accessor runs, because those
		// accessors read them without checking.
		computeFirstIndices();
	}


	@Override
	void reinit(short version, BusinessObject[] entities, PrimaryKey[] inLocks) {
		super.reinit(version, entities, inLocks);
		// Recomputed because the new entities may carry a different quote; the cached financials
		// are cleared so they rebuild from it.
		computeFirstIndices();
		_firstFinancials = null;
		_secondFinancials = null;
		_netFinancials = null;
	}


	// Locates the rate and markup indices of the perspective node along the quote path.
	private void computeFirstIndices() {
		Quote quote = getQuoteValue();
		int len = quote.getEdges().size();
		int rateIndex = 0;
		int markupIndex = 0;
		NodePK perspectiveNode = getPerspectiveNode();
		Set principals = getTradeModel().getSession().getPrincipals();
		// Internal sessions (admin, system, support or MIS) treat every node as visible; other
		// sessions see only the nodes in their full-access set.
		boolean isInternal =
				SecurityUtil.isAdmin(principals) //
						|| SecurityUtil.isSystem(principals) //
						|| SecurityUtil.isSupport(principals) //
						|| SecurityUtil.isMIS(principals);
		NodePKSet fullAccessNodes = SecurityUtil.getFullAccessNodes(principals);
		if (fullAccessNodes == null) fullAccessNodes = NodePKSet.EMPTY;
		// Each step i is one node on the path. A visible node adds one rate and one markup, plus
		// one more rate when the node opposite it is hidden. For an internal session with the
		// perspective node at step 2, two visible steps are passed, so both indices end at 2.
		for (int i = 0; i <= len; ++i) {
			NodePK sideNode = quote.isQuoteFromClient(i)
					? quote.getClientNodes().get(i)
					: quote.getHostNodes().get(i);
			NodePK otherNode = quote.isQuoteFromClient(i)
					? quote.getHostNodes().get(i)
					: quote.getClientNodes().get(i);
			if (sideNode.equals(perspectiveNode)) {
				// Step 0 is the maker, which has no incoming hop, so it is rejected.
				if (i == 0) throw new IllegalArgumentException("Received PassthroughAQEvent for maker node");
				_firstRateIndex = rateIndex;
				_firstMarkupIndex = markupIndex;
				return;
			}
			if (isInternal || fullAccessNodes.contains(sideNode)) {
				rateIndex += 1;
				markupIndex += 1;
				if (!(isInternal || fullAccessNodes.contains(otherNode))) rateIndex += 1;
			}
			// After the last step the opposite node is the taker, which has no outgoing hop, so it
			// is rejected as well.
			if (i == len && otherNode.equals(perspectiveNode)) throw new IllegalArgumentException(
					"Received PassthroughAQEvent for taker node");
		}
		// Reached when no step's side node is the perspective node.
		throw new IllegalArgumentException("Perspective node not found in quote path");
	}

	public DealFinancials getFirstFinancials() {
		if (_firstFinancials == null) {
			Quote quote = getQuoteValue();
			ImmutableDecimalValueList counterAmounts =
					quote.getBidAccepted() != null
							? quote.getBidCounterAmounts() : quote.getOfferCounterAmounts();
			DecimalValue amount = quote.getAmount();
			DecimalValue counterAmount = counterAmounts.get(_firstRateIndex);
			// The price is counter amount over the quote amount: 1,000,000 against 1,350,500 gives
			// 1.3505, rounded half-even.
			_firstFinancials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
					counterAmount.divide(amount, RoundingMode.HALF_EVEN), amount, counterAmount);
		}
		return _firstFinancials;
	}

	public DealFinancials getSecondFinancials() {
		if (_secondFinancials == null) {
			Quote quote = getQuoteValue();
			ImmutableDecimalValueList counterAmounts =
					quote.getBidAccepted() != null
							? quote.getBidCounterAmounts() : quote.getOfferCounterAmounts();
			DecimalValue amount = quote.getAmount();
			DecimalValue counterAmount = counterAmounts.get(_firstRateIndex + 1); // next passthrough
			_secondFinancials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
					counterAmount.divide(amount, RoundingMode.HALF_EVEN), amount, counterAmount);
		}
		return _secondFinancials;
	}

	public DealFinancials getNetFinancials() {
		if (_netFinancials == null) {
			boolean paidVsGiven = isPaidVsGiven();
			// When the requester buys, the first hop is treated as the client side and the second
			// as the provider; otherwise the two roles swap.
			DealFinancials clientFinancials = paidVsGiven ? getFirstFinancials() : getSecondFinancials();
			DealFinancials providerFinancials = paidVsGiven ? getSecondFinancials() : getFirstFinancials();
			// Net price is provider minus client price, net counter amount is provider minus
			// client, and net amount is client minus provider. Provider 1.3505 against client
			// 1.3500 on the same quote amount gives a net price of 0.0005 and a net amount of
			// zero.
			_netFinancials = new DealFinancialsImpl(providerFinancials.getPipDecimals(),
					providerFinancials.getPrice().subtract(clientFinancials.getPrice()),
					clientFinancials.getAmount().subtract(providerFinancials.getAmount()),
					providerFinancials.getCounterAmount().subtract(clientFinancials.getCounterAmount()));
		}
		return _netFinancials;
	}

	public boolean isPaidVsGiven() {
		return isRequesterBuying();
	}

	public DecimalValue getFirstQuotedRate() {
		Quote quote = getQuoteValue();
		ImmutableDecimalValueList rates =
				quote.getOfferAccepted() != null
						? quote.getOfferRates() : quote.getBidRates();
		return rates.get(_firstRateIndex);
	}

	public DecimalValue getSecondQuotedRate() {
		Quote quote = getQuoteValue();
		ImmutableDecimalValueList rates =
				quote.getOfferAccepted() != null
						? quote.getOfferRates() : quote.getBidRates();
		// Uses the rate one step after the first hop's, matching the index used by
		// getSecondFinancials.
		return rates.get(_firstRateIndex + 1);
	}

	public DecimalValue getConfiguredMarkup() {
		return getQuoteValue().getMarkups().get(_firstMarkupIndex);
	}

	public DecimalValue getMarkup() {
		// Read from the net financials, so it reflects the two hop prices rather than
		// getConfiguredMarkup.
		return getNetFinancials().getPrice();
	}

	public DecimalValue getMarkupAmount() {
		return getNetFinancials().getCounterAmount();
	}

	public Counterparty getFirstCounterpartyValue() {
		return getCounterpartyOf(getCreatedFlowValues()[0].getEdge());
	}

	public Counterparty getSecondCounterpartyValue() {
		// Flow 0 starts the first hop and flow 2 starts the second; the same pair of indices
		// selects the aggregation keys below.
		return getCounterpartyOf(getCreatedFlowValues()[2].getEdge());
	}

	public ParticipantInfo getFirstUltimateCounterpartyInfo() {
		return getQuoterInfo();
	}

	public ParticipantInfo getSecondUltimateCounterpartyInfo() {
		return getRequesterInfo();
	}

	public PrimaryKey getFirstHopAggregationEventKey() {
		return getCancelingAdjustmentKey(getCreatedFlows().getPK(0), 'G');
	}

	public PrimaryKey getSecondHopAggregationEventKey() {
		return getCancelingAdjustmentKey(getCreatedFlows().getPK(2), 'G');
	}

	/**
	 * Returns the allocation event key from the responder to this node,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PrimaryKey getFirstHopAllocationEventKey() {
		PostTradeInstruction instruction = get(getBalanceAdjustmentValue().getResponderAllocationInstruction());
		// The target node must equal the perspective node, so an instruction applied at another
		// node also yields null.
		if (instruction != null && instruction.isApplied()
				&& getPerspectiveNode().equals(instruction.getTargetNode()))
			return instruction.getPK();
		else return null;
	}


	/**
	 * Returns the allocation event key from this node to the requester,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PrimaryKey getSecondHopAllocationEventKey() {
		PostTradeInstruction instruction = get(getBalanceAdjustmentValue().getRequesterAllocationInstruction());
		if (instruction != null && instruction.isApplied()
				&& getPerspectiveNode().equals(instruction.getTargetNode()))
			return instruction.getPK();
		else return null;
	}


	/**
	 * Returns the allocation instruction from the responder to this node,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PostTradeInstruction getFirstHopAppliedAllocationInstruction() {
		PostTradeInstruction instruction = get(getBalanceAdjustmentValue().getResponderAllocationInstruction());
		if (instruction != null && instruction.isApplied()
				&& getPerspectiveNode().equals(instruction.getTargetNode()))
			return instruction;
		else return null;
	}


	/**
	 * Returns the allocation instruction from this node to the requester,
	 * or {@code null} if no allocation exists or was applied at this node.
	 */
	public PostTradeInstruction getSecondHopAppliedAllocationInstruction() {
		PostTradeInstruction instruction = get(getBalanceAdjustmentValue().getRequesterAllocationInstruction());
		if (instruction != null && instruction.isApplied()
				&& getPerspectiveNode().equals(instruction.getTargetNode()))
			return instruction;
		else return null;
	}

}
