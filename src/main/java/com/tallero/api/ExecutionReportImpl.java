/*
 * Turns a trade-model event into a read-only execution report that carries dates, amounts, rates,
 * order identifiers and the parties involved. The static get method chooses a constructor by event
 * kind: endpoint events and self events are built here, and passthrough events are handed to
 * ExecutionReport2Impl. Each constructor follows the same steps. It fills the identity fields,
 * sets exactly one of the spot, forward or swap flags and the matching dates and rates, converts
 * the amounts with each currency's decimal digits, and then records party roles in an EnumMap.
 * Reports built from deals can carry a callback that acknowledge runs; toString renders the whole
 * report on one line.
 */
package com.tallero.api;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealProperty;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.FIXOrderProperties;
import com.tallero.order.Order;
import com.tallero.security.CreditExtenderPrincipal;
import com.tallero.user.User;
import com.tallero.util.event.AbstractTradeModelEvent;
import com.tallero.util.event.DealEvent;
import com.tallero.util.event.EndpointAQEvent;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.EndpointEvent;
import com.tallero.util.event.PassthroughEvent;
import com.tallero.util.event.SelfEvent;
import com.tallero.util.event.SpotFwdEvent;
import com.tallero.util.event.SwapEvent;
import com.tallero.util.event.TradeModelEvent;
import com.sydatro.util.StringUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Every field is final except the acknowledge callback, which is only assigned in the
 * constructors. After construction, every accessor except getParties and getTimestamp hands back a
 * stored value directly.
 */
class ExecutionReportImpl implements ExecutionReport
{
    private final long              _sequenceNumber;
    private final String            _tradeID;
    /**
     * Transaction time in milliseconds, which is the unit that getTimestamp and toString assume.
     */
    private final long              _timestamp;

    private final String            _symbol;
    /**
     * Each constructor sets exactly one of these three flags to true. Forward means a SpotFwdEvent
     * whose chosen financials have a linked spot price, spot means a SpotFwdEvent without one, and
     * swap means a SwapEvent.
     */
    private final boolean           _spot;
    private final boolean           _forward;
    private final boolean           _swap;
    /**
     * Dates are stored as the toString form of the event's day objects. A date the product does
     * not use is null, such as the forward date for a spot trade or the near and far dates for any
     * non-swap.
     */
    private final String            _tradeDate;
    private final String            _spotDate;
    private final String            _forwardDate;
    private final String            _swapNearDate;
    private final String            _swapFarDate;
    /**
     * The "our" order fields are filled only for endpoint deal events, endpoint AQ events and self
     * events that are DealEvents. The "other" fields are filled only by the self-event
     * constructor, and only for DealEvents; in every other case they are null.
     */
    private final String            _ourOrderID;
    private final String            _ourCustomOrderInfo;
    private final FIXCompatibleProperties
                                    _ourOrderProperties;
    private final String            _otherOrderID;
    private final String            _otherCustomOrderInfo;
    private final FIXCompatibleProperties
                                    _otherOrderProperties;
    private final boolean           _buying;
    /**
     * First view of the amounts. The far amounts are null when the financials carry no far leg.
     */
    private final BigDecimal        _amount;
    private final BigDecimal        _counterAmount;
    private final BigDecimal        _farAmount;
    private final BigDecimal        _farCounterAmount;
    /**
     * Rates for spot and forward trades are scaled to the pip decimals, and swap rates to pip
     * decimals plus two. The spot rate can be null for a swap that has no linked spot price, and
     * the swap rate and forward points are null for spot trades.
     */
    private final BigDecimal        _rate;
    private final BigDecimal        _spotRate;
    private final BigDecimal        _swapRate;
    private final BigDecimal        _forwardPoints;
    private final BigDecimal        _swapNearRate;
    private final BigDecimal        _swapFarRate;

    /**
     * Second view of the financials. The endpoint constructor copies the first view into it, while
     * the self and passthrough constructors fill it from the other side's financials. There is no
     * second field for the swap rate or forward points; their "2" getters return the first values.
     */
    private final BigDecimal        _amount2;
    private final BigDecimal        _counterAmount2;
    private final BigDecimal        _farAmount2;
    private final BigDecimal        _farCounterAmount2;
    private final BigDecimal        _rate2;
    private final BigDecimal        _spotRate2;
    private final BigDecimal        _swapNearRate2;
    private final BigDecimal        _swapFarRate2;

    /**
     * Maps each party role to a firm name, login, key or custom data string. Only roles that have
     * a value are present, and iteration follows the declaration order of FIXPartyRole, which
     * fixes the order toString prints them in.
     */
    private final Map<FIXPartyRole, String>
                                    _parties;

    /**
     * Null when nothing needs acknowledging, in which case acknowledge does nothing.
     */
    private       Runnable          _acknowledgeCallback;

    /**
     * Checks the event's type in order, and the first match decides the result. Any event that
     * matches none of the branches, or an endpoint or passthrough event that carries a reversal
     * event key, yields null, so callers must handle a null report.
     */
    static ExecutionReportImpl get(final TradeModelEvent event)
    {
        if (event instanceof EndpointEvent)
        {
            final EndpointEvent evt = (EndpointEvent) event;

            // Only original endpoint events produce a report here; an event with a reversal key
            // falls through to the null return.
            if (evt.getReversalEventKey() == null)
            {
                return new ExecutionReportImpl(evt, null);
            }
        }
        else if (event instanceof SelfEvent)
        {
            final SelfEvent evt = (SelfEvent) event;
            // The self event counts as reversed unless the second user has price-feed permission.
            // That flag decides which user and which financials become "our" side in the
            // constructor.
            boolean reversal = !evt.getSecondUserValue().getPermissions().isPriceFeed();
            return new ExecutionReportImpl(evt, reversal, null);
        }
        else if (event instanceof PassthroughEvent)
        {
            final PassthroughEvent evt = (PassthroughEvent) event;

            if (evt.getReversalEventKey() == null)
            {
                // Passthrough events get the ExecutionReport2Impl subclass, which toString
                // recognises through the ExecutionReport2 check.
                return new ExecutionReport2Impl(evt);
            }
        }

        // nothing we can use
        return null;
    }

    /**
     * All fields except for the contraPartyTraderID.
     */
    ExecutionReportImpl(final EndpointEvent event, Runnable ackCallback)
    {
        // Builds the report from the perspective of the endpoint's own node. Only one set of
        // financials is used, and the callback parameter may be replaced by a newly created one
        // when the event is an unacknowledged deal.
        _sequenceNumber = event.getSequenceNumber();
        // The trade ID is the decimal string of the root value's primary key getLockOrderMinor
        // value.
        _tradeID = String.valueOf(((AbstractTradeModelEvent) event).getRootValue().getPrimaryKey().getLockOrderMinor());
        _timestamp = event.getTransactionTime();
        _parties = new EnumMap<FIXPartyRole, String>(FIXPartyRole.class);

        // Our firm is the short name of whatever event.get returns for the perspective node.
        _parties.put(FIXPartyRole.EnteringFirm,
                     event.get(event.getPerspectiveNode()).getShortName());

        // The entering trader comes from the event's user when there is one. Otherwise it comes
        // from the order's user on a deal event, using its toString. If neither source exists, the
        // EnteringTrader role is left out of the map.
        final User ourTrader = event.getUserValue();
        if (ourTrader != null)
        {
            _parties.put(FIXPartyRole.EnteringTrader,
                         ourTrader.getLoginName());

            final String customData = ourTrader.getCustomData();
            // Custom data that is empty or null is never put in the map, so a role that is present
            // always has text.
            if (customData!= null &&
                customData.length() != 0)
            {
                _parties.put(FIXPartyRole.EnteringTraderCustomData,
                             customData);
            }
        }
        else if (event instanceof EndpointDealEvent)
        {
            _parties.put(FIXPartyRole.EnteringTrader,
                         ((EndpointDealEvent)event).getOrderValue().getUser().toString());
        }

        // The contra firm is always the direct counterparty. Any different ultimate counterparty
        // is added later as the order origination roles.
        _parties.put(FIXPartyRole.ContraFirm,
                     event.getCounterpartyValue().getShortName());

        final String customData = event.getCounterpartyValue().getCustomData();
        if (customData!= null &&
            customData.length() != 0)
        {
            _parties.put(FIXPartyRole.ContraFirmCustomData,
                         customData);
        }

        final DealFinancials fin = event.getFinancials();
        // The pip decimals set the scale of every rate in this constructor: spot and outright
        // rates use pipDigits, and swap points use pipDigits + 2.
        final int pipDigits = fin.getPipDecimals();
        final int amountDigits;
        final int counterDigits;

        // Any event that is not a SpotFwdEvent is cast to SwapEvent in the else branch, so an
        // endpoint event of any other kind fails with a ClassCastException.
        if (event instanceof SpotFwdEvent)
        {
            final SpotFwdEvent sfe = (SpotFwdEvent) event;
            amountDigits = sfe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = sfe.getCounterCurrency().getNumDecimalDigits();
            // The symbol joins the two currencies' string forms with no separator.
            _symbol = sfe.getAmountCurrency() + "" + sfe.getCounterCurrency();
            _tradeDate = sfe.getTradeDay().toString();
            _spotDate = sfe.getSpotDay().toString();
            _swapNearDate = null;
            _swapFarDate = null;
            _swapNearRate = null;
            _swapFarRate = null;

            _rate = fin.getPrice().bigDecimalValue(pipDigits);

            // A linked spot price is what marks a SpotFwdEvent as a forward rather than a spot
            // trade.
            if (fin.getLinkedSpotPrice() != null)
            {
                _spot = false;
                _forward = true;
                _swap = false;
                _forwardDate = sfe.getValueDay().toString();
                _spotRate = fin.getLinkedSpotPrice().bigDecimalValue(pipDigits);
                // The swap rate is the outright price minus the linked spot, kept to two extra
                // digits. Forward points shift it right by pipDigits. For example, with pipDigits
                // 4, a price of 1.1050 and a spot of 1.1000, the swap rate 0.005000 becomes
                // forward points of 50.00.
                _swapRate = fin.getPrice().subtract(fin.getLinkedSpotPrice()).bigDecimalValue(pipDigits+2);
                _forwardPoints = _swapRate.movePointRight(pipDigits);
            }
            else
            {
                _spot = true;
                _forward = false;
                _swap = false;
                _forwardDate = null;
                // For spot trades the spot rate is the same BigDecimal object as the rate.
                _spotRate = _rate;
                _swapRate = null;
                _forwardPoints = null;
            }
        }
        else
        {
            final SwapEvent swe = (SwapEvent) event;
            amountDigits = swe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = swe.getCounterCurrency().getNumDecimalDigits();
            _symbol = swe.getAmountCurrency() + "" + swe.getCounterCurrency();

            _spot = false;
            _forward = false;
            _swap = true;
            _tradeDate = swe.getTradeDay().toString();
            _spotDate = swe.getSpotDay().toString();
            _forwardDate = null;
            _swapNearDate = swe.getNearValueDay().toString();
            _swapFarDate = swe.getFarValueDay().toString();

            // For swaps the price itself is the swap points, so the rate, swap rate and forward
            // points all come from it. The near and far swap rates are required here: they are
            // read without any null check.
            _rate = fin.getPrice().bigDecimalValue(pipDigits+2);
            _spotRate = fin.getLinkedSpotPrice() == null ? null : fin.getLinkedSpotPrice().bigDecimalValue(pipDigits);
            _swapRate = _rate;
            _forwardPoints = _swapRate.movePointRight(pipDigits);
            _swapNearRate = fin.getNearSwapRate().bigDecimalValue(pipDigits+2);
            _swapFarRate = fin.getFarSwapRate().bigDecimalValue(pipDigits+2);
        }

        // Only one view of the financials exists, so each "2" rate refers to the same object as
        // its first-view rate. This keeps toString from printing any second rate.
        _rate2 = _rate;
        _spotRate2 = _spotRate;
        _swapNearRate2 = _swapNearRate;
        _swapFarRate2 = _swapFarRate;

        // a single view of the financials, so the second set mirrors the first
        _buying = event.isBuying();
        // Amounts use the base currency's decimal digits and counter amounts use the counter
        // currency's, independent of the rate scales.
        _amount = fin.getAmount().bigDecimalValue(amountDigits);
        _amount2 = _amount;
        _counterAmount = fin.getCounterAmount().bigDecimalValue(counterDigits);
        _counterAmount2 = _counterAmount;
        _farAmount = fin.getFarAmount() == null ? null : fin.getFarAmount().bigDecimalValue(amountDigits);
        _farAmount2 = _farAmount;
        _farCounterAmount = fin.getFarCounterAmount() == null ? null : fin.getFarCounterAmount().bigDecimalValue(counterDigits);
        _farCounterAmount2 = _farCounterAmount;


        if (event instanceof EndpointDealEvent)
        {
            final EndpointDealEvent ede = (EndpointDealEvent) event;
            // Deal endpoint events report the order's primary key together with its custom info
            // and FIX properties.
            _ourOrderID = ede.getOrderValue().getPK().toString();
            _ourCustomOrderInfo = ede.getOrderValue().getCustomOrderInfo();
            _ourOrderProperties = FIXOrderProperties.get(ede.getOrderValue());
            // A callback passed in by the caller takes precedence. A new one is created only when
            // none was given and the deal's properties for our side (aggressor or non-aggressor)
            // lack the EXECUTION_REPORT_ACKNOWLEDGED_TIME key. The two boolean arguments are
            // true,false for the aggressor and false,true otherwise.
            if (ackCallback == null)
            {
                if (ede.isAggressor())
                {
                    if (!ede.getDealValue().getAggressorProperties().containsKey(DealProperty.EXECUTION_REPORT_ACKNOWLEDGED_TIME.name()))
                    {
                        ackCallback = new SetAcknowledgedProperty(event.getTradeModel().getSession(), ede.getDeal(), true, false);
                    }
                }
                else
                {
                    if (!ede.getDealValue().getNonAggressorProperties().containsKey(DealProperty.EXECUTION_REPORT_ACKNOWLEDGED_TIME.name()))
                    {
                        ackCallback = new SetAcknowledgedProperty(event.getTradeModel().getSession(), ede.getDeal(), false, true);
                    }
                }
            }
        }
        else if (event instanceof EndpointAQEvent)
        {
            final EndpointAQEvent evt = (EndpointAQEvent) event;

            // For an AQ event, the aggressor side reports its quote request and the other side
            // reports its quote. Each uses its own custom info getter.
            if (evt.isAggressor())
            {
                _ourOrderID = evt.getQuoteRequestValue().getPK().toString();
                _ourCustomOrderInfo = evt.getQuoteRequestValue().getClientQuoteRequestInfo();
            }
            else
            {
                _ourOrderID = evt.getQuoteValue().getPK().toString();
                _ourCustomOrderInfo = evt.getQuoteValue().getCustomQuoterInfo();
            }

            // AQ reports get an empty properties object rather than null, so toString still prints
            // OurOrderProperties for them.
            _ourOrderProperties = new FIXOrderProperties();
        }
        else
        {
            _ourOrderID = null;
            _ourCustomOrderInfo = null;
            _ourOrderProperties = null;
        }

        // An endpoint only sees its own side, so the other order fields are always null here.
        _otherOrderID = null;
        _otherCustomOrderInfo = null;
        _otherOrderProperties = null;

        // credit extension: when the session has a credit extender principal and the ultimate
        // counterparty differs from the direct one, report the order origination firm and trader.

        final ParticipantInfo uci = event.getUltimateCounterpartyInfo();

        // Origination roles are added only when all of these hold: the ultimate counterparty info
        // and its node exist, the session's principals include a credit extender principal, and
        // that node differs from the direct counterparty's node.
        if (uci != null &&
            uci.getNode() != null &&
            CreditExtenderPrincipal.isPresent(event.getTradeModel().getSession().getPrincipals()) &&
            !uci.getNode().equals(event.getCounterpartyValue().getCounterpartyNode()))
        {
            // The origination firm and trader are recorded as the decimal strings of their
            // getLockOrderMinor values, not as names. The trader is added only when a user is
            // known.
            _parties.put(FIXPartyRole.OrderOriginationFirm,
                         String.valueOf(uci.getNode().getLockOrderMinor()));

            if (uci.getUser() != null)
            {
                _parties.put(FIXPartyRole.OrderOriginationTrader,
                             String.valueOf(uci.getUser().getLockOrderMinor()));
            }
        }

        // The stored value may still be null, for example when the deal was already acknowledged
        // or the event is not a deal.
        _acknowledgeCallback = ackCallback;
    }

    /**
     * Builds a report for a trade between two users of the same firm. Both views of the financials
     * are filled, "our" side is taken from the second-named locals, and the "other" side from the
     * first-named locals.
     */
    ExecutionReportImpl(final SelfEvent event, final boolean isReversedEvent, Runnable ackCallback)
    {
        _sequenceNumber = event.getSequenceNumber();
        _tradeID = String.valueOf(((AbstractTradeModelEvent) event).getRootValue().getPrimaryKey().getLockOrderMinor());
        _timestamp = event.getTransactionTime();
        _parties = new EnumMap<FIXPartyRole, String>(FIXPartyRole.class);

        final User firstUser;
        final User secondUser;
        final DealFinancials firstFinancials;
        final DealFinancials secondFinancials;

        // When reversed, the event's second user and financials become our side. Otherwise the
        // event's first user and financials become our side, and the roles swap.
        if (isReversedEvent)
        {
            secondUser = event.getSecondUserValue();
            firstUser = event.getFirstUserValue();
            secondFinancials = event.getSecondFinancials();
            firstFinancials = event.getFirstFinancials();
        }
        else
        {
            secondUser = event.getFirstUserValue();
            firstUser = event.getSecondUserValue();
            secondFinancials = event.getFirstFinancials();
            firstFinancials = event.getSecondFinancials();
        }

        // Each side has its own pip decimals, so the two rate views can differ in scale as well as
        // in value.
        final int secondDigits = secondFinancials.getPipDecimals();
        final int firstDigits = firstFinancials.getPipDecimals();
        final int amountDigits;
        final int counterDigits;

        if (event instanceof SpotFwdEvent)
        {
            final SpotFwdEvent sfe = (SpotFwdEvent) event;
            amountDigits = sfe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = sfe.getCounterCurrency().getNumDecimalDigits();
            _symbol = sfe.getAmountCurrency() + "" + sfe.getCounterCurrency();
            _tradeDate = sfe.getTradeDay().toString();
            _spotDate = sfe.getSpotDay().toString();
            _swapNearDate = null;
            _swapFarDate = null;
            _swapNearRate = null;
            _swapNearRate2 = null;
            _swapFarRate = null;
            _swapFarRate2 = null;

            _rate = secondFinancials.getPrice().bigDecimalValue(secondDigits);
            _rate2 = firstFinancials.getPrice().bigDecimalValue(firstDigits);

            // Only our side's linked spot price decides between forward and spot. In the forward
            // branch the other side's linked spot price is then read without a null check, so both
            // sides must have one or neither.
            if (secondFinancials.getLinkedSpotPrice() != null)
            {
                _spot = false;
                _forward = true;
                _swap = false;
                _forwardDate = sfe.getValueDay().toString();
                _spotRate = secondFinancials.getLinkedSpotPrice().bigDecimalValue(secondDigits);
                _spotRate2 = firstFinancials.getLinkedSpotPrice().bigDecimalValue(firstDigits);
                // Forward points come from our side only, using the same price-minus-spot step as
                // the endpoint constructor.
                _swapRate = secondFinancials.getPrice().subtract(secondFinancials.getLinkedSpotPrice()).bigDecimalValue(secondDigits+2);
                _forwardPoints = _swapRate.movePointRight(secondDigits);
            }
            else
            {
                _spot = true;
                _forward = false;
                _swap = false;
                _forwardDate = null;
                _spotRate = _rate;
                _spotRate2 = _rate2;
                _swapRate = null;
                _forwardPoints = null;
            }
        }

        else
        {
            final SwapEvent swe = (SwapEvent) event;
            amountDigits = swe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = swe.getCounterCurrency().getNumDecimalDigits();
            _symbol = swe.getAmountCurrency() + "" + swe.getCounterCurrency();

            _spot = false;
            _forward = false;
            _swap = true;
            _tradeDate = swe.getTradeDay().toString();
            _spotDate = swe.getSpotDay().toString();
            _forwardDate = null;
            _swapNearDate = swe.getNearValueDay().toString();
            _swapFarDate = swe.getFarValueDay().toString();

            _spotRate = secondFinancials.getLinkedSpotPrice() == null ? null : secondFinancials.getLinkedSpotPrice().bigDecimalValue(secondDigits);
            _spotRate2 = firstFinancials.getLinkedSpotPrice() == null ? null : firstFinancials.getLinkedSpotPrice().bigDecimalValue(firstDigits);
            // The rate and swap rate are converted separately but at the same scale, and the
            // forward points shift the swap rate right by our side's pip decimals.
            _swapRate = secondFinancials.getPrice().bigDecimalValue(secondDigits+2);
            _rate = secondFinancials.getPrice().bigDecimalValue(secondDigits+2);
            _rate2 = firstFinancials.getPrice().bigDecimalValue(firstDigits+2);
            _forwardPoints = _swapRate.movePointRight(secondDigits);
            _swapNearRate = secondFinancials.getNearSwapRate().bigDecimalValue(secondDigits+2);
            _swapNearRate2 = firstFinancials.getNearSwapRate().bigDecimalValue(firstDigits+2);
            _swapFarRate = secondFinancials.getFarSwapRate().bigDecimalValue(secondDigits+2);
            _swapFarRate2 = firstFinancials.getFarSwapRate().bigDecimalValue(firstDigits+2);
        }

        // The report shows buying when the reversed flag matches isPaidVsGiven. Reversed with
        // paid, or not reversed with not paid, gives true; the two mixed cases give false.
        _buying = isReversedEvent == event.isPaidVsGiven();

        // Both views use the same currency digits, since both sides trade the same pair.
        _amount = secondFinancials.getAmount().bigDecimalValue(amountDigits);
        _amount2 = firstFinancials.getAmount().bigDecimalValue(amountDigits);
        _counterAmount = secondFinancials.getCounterAmount().bigDecimalValue(counterDigits);
        _counterAmount2 = firstFinancials.getCounterAmount().bigDecimalValue(counterDigits);
        _farAmount = secondFinancials.getFarAmount() == null ? null : secondFinancials.getFarAmount().bigDecimalValue(amountDigits);
        _farAmount2 = firstFinancials.getFarAmount() == null ? null : firstFinancials.getFarAmount().bigDecimalValue(amountDigits);
        _farCounterAmount = secondFinancials.getFarCounterAmount() == null ? null : secondFinancials.getFarCounterAmount().bigDecimalValue(counterDigits);
        _farCounterAmount2 = firstFinancials.getFarCounterAmount() == null ? null : firstFinancials.getFarCounterAmount().bigDecimalValue(counterDigits);

        if (event instanceof DealEvent)
        {
            final DealEvent de = (DealEvent) event;
            // The order chosen for our side follows the same swap as the users. When reversed, our
            // order is the aggressor order; otherwise it is the non-aggressor order.
            final Order secondOrder = isReversedEvent ? de.getAggressorOrderValue() : de.getNonAggressorOrderValue();
            final Order firstOrder = isReversedEvent ? de.getNonAggressorOrderValue() : de.getAggressorOrderValue();
            _ourOrderID =   secondOrder.getPK().toString();
            _ourCustomOrderInfo = secondOrder.getCustomOrderInfo();
            _ourOrderProperties = FIXOrderProperties.get(secondOrder);
            _otherOrderID = firstOrder.getPK().toString();
            _otherCustomOrderInfo = firstOrder.getCustomOrderInfo();
            _otherOrderProperties = FIXOrderProperties.get(firstOrder);

            // Only the aggressor side's properties are checked for the acknowledged time, and the
            // callback is created with both flags true, covering both sides of the internal deal.
            if (ackCallback == null && !de.getDealValue().getAggressorProperties().containsKey(DealProperty.EXECUTION_REPORT_ACKNOWLEDGED_TIME.name()))
            {
                ackCallback = new SetAcknowledgedProperty(event.getTradeModel().getSession(), de.getDeal(), true, true);
            }
        }
        else
        {
            _ourOrderID = null;
            _ourCustomOrderInfo = null;
            _ourOrderProperties = null;
            _otherOrderID = null;
            _otherCustomOrderInfo = null;
            _otherOrderProperties = null;
        }

        // Both parties belong to the perspective node's firm, so the same short name fills both
        // EnteringFirm and ContraFirm.
        final String otherName = event.get(event.getPerspectiveNode()).getShortName();
        final String secondTraderLogin = secondUser.getLoginName();
        final String firstTraderLogin = firstUser.getLoginName();

        _parties.put(FIXPartyRole.EnteringFirm, otherName);
        // Unlike the endpoint report, this one names the contra trader, using the other user's
        // login.
        _parties.put(FIXPartyRole.EnteringTrader, secondTraderLogin);

        final String secondCustomData = secondUser.getCustomData();
        if (secondCustomData != null && secondCustomData.length() != 0)
        {
            _parties.put(FIXPartyRole.EnteringTraderCustomData, secondCustomData);
        }

        _parties.put(FIXPartyRole.ContraFirm, otherName);
        _parties.put(FIXPartyRole.ContraTrader, firstTraderLogin);

        final String firstCustomData = firstUser.getCustomData();
        if (firstCustomData != null && firstCustomData.length() != 0)
        {
            _parties.put(FIXPartyRole.ContraTraderCustomData, firstCustomData);
        }

        _acknowledgeCallback = ackCallback;
    }

    /**
     * All fields except for the contraPartyTraderID.
     */
    ExecutionReportImpl(final PassthroughEvent event)
    {
        // Builds a report for a trade that passes between two counterparties. There is no entering
        // user, no order IDs and no acknowledge callback.
        _sequenceNumber = event.getSequenceNumber();
        _tradeID = String.valueOf(((AbstractTradeModelEvent) event).getRootValue().getPrimaryKey().getLockOrderMinor());
        _timestamp = event.getTransactionTime();

        // we have to determine which view of this passthrough we want to use, based on the
        // relationship type 'B' of the two counterparties.

        final boolean isReversedEvent =
            (event.getSecondCounterpartyValue().getRelationshipType() != 'B') ||
            (event.getFirstCounterpartyValue().getRelationshipType() == 'B');

        final Counterparty firstCounterparty;
        final Counterparty secondCounterparty;
        final DealFinancials firstFinancials;
        final DealFinancials secondFinancials;
        final ParticipantInfo firstUCP;


        // The ultimate-counterparty info is taken from the same side as firstCounterparty, so the
        // origination check below compares matching data.
        if (isReversedEvent)
        {
            secondCounterparty = event.getSecondCounterpartyValue();
            firstCounterparty = event.getFirstCounterpartyValue();
            secondFinancials = event.getSecondFinancials();
            firstFinancials = event.getFirstFinancials();
            firstUCP = event.getFirstUltimateCounterpartyInfo();
        }
        else
        {
            secondCounterparty = event.getFirstCounterpartyValue();
            firstCounterparty = event.getSecondCounterpartyValue();
            secondFinancials = event.getFirstFinancials();
            firstFinancials = event.getSecondFinancials();
            firstUCP = event.getSecondUltimateCounterpartyInfo();
        }

        // Each side keeps its own pip decimals, just as in the self-event constructor.
        final int firstDigits = firstFinancials.getPipDecimals();
        final int secondDigits = secondFinancials.getPipDecimals();
        final int amountDigits;
        final int counterDigits;

        if (event instanceof SpotFwdEvent)
        {
            final SpotFwdEvent sfe = (SpotFwdEvent) event;
            amountDigits = sfe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = sfe.getCounterCurrency().getNumDecimalDigits();
            _symbol = sfe.getAmountCurrency() + "" + sfe.getCounterCurrency();
            _tradeDate = sfe.getTradeDay().toString();
            _spotDate = sfe.getSpotDay().toString();
            _swapNearDate = null;
            _swapFarDate = null;
            _swapNearRate = null;
            _swapNearRate2 = null;
            _swapFarRate = null;
            _swapFarRate2 = null;

            _rate = secondFinancials.getPrice().bigDecimalValue(secondDigits);
            _rate2 = firstFinancials.getPrice().bigDecimalValue(firstDigits);

            // Forward detection again looks only at our side's linked spot price, and the other
            // side's linked spot price is dereferenced without a check in the forward branch.
            if (secondFinancials.getLinkedSpotPrice() != null)
            {
                _spot = false;
                _forward = true;
                _swap = false;
                _forwardDate = sfe.getValueDay().toString();
                _spotRate = secondFinancials.getLinkedSpotPrice().bigDecimalValue(secondDigits);
                _spotRate2 = firstFinancials.getLinkedSpotPrice().bigDecimalValue(firstDigits);
                _swapRate = secondFinancials.getPrice().subtract(secondFinancials.getLinkedSpotPrice()).bigDecimalValue(secondDigits+2);
                _forwardPoints = _swapRate.movePointRight(secondDigits);
            }
            else
            {
                _spot = true;
                _forward = false;
                _swap = false;
                _forwardDate = null;
                _spotRate = _rate;
                _spotRate2 = _rate2;
                _swapRate = null;
                _forwardPoints = null;
            }
        }
        else
        {
            final SwapEvent swe = (SwapEvent) event;
            amountDigits = swe.getAmountCurrency().getNumDecimalDigits();
            counterDigits = swe.getCounterCurrency().getNumDecimalDigits();
            _symbol = swe.getAmountCurrency() + "" + swe.getCounterCurrency();

            _spot = false;
            _forward = false;
            _swap = true;
            _tradeDate = swe.getTradeDay().toString();
            _spotDate = swe.getSpotDay().toString();
            _forwardDate = null;
            _swapNearDate = swe.getNearValueDay().toString();
            _swapFarDate = swe.getFarValueDay().toString();

            _spotRate = secondFinancials.getLinkedSpotPrice() == null ? null : secondFinancials.getLinkedSpotPrice().bigDecimalValue(secondDigits);
            _spotRate2 = firstFinancials.getLinkedSpotPrice() == null ? null : firstFinancials.getLinkedSpotPrice().bigDecimalValue(firstDigits);
            _swapRate = secondFinancials.getPrice().bigDecimalValue(secondDigits+2);
            _rate = secondFinancials.getPrice().bigDecimalValue(secondDigits+2);
            _rate2 = firstFinancials.getPrice().bigDecimalValue(firstDigits+2);
            _forwardPoints = _swapRate.movePointRight(secondDigits);
            _swapNearRate = secondFinancials.getNearSwapRate().bigDecimalValue(secondDigits+2);
            _swapNearRate2 = firstFinancials.getNearSwapRate().bigDecimalValue(firstDigits+2);
            _swapFarRate = secondFinancials.getFarSwapRate().bigDecimalValue(secondDigits+2);
            _swapFarRate2 = firstFinancials.getFarSwapRate().bigDecimalValue(firstDigits+2);
        }

        // The same truth table as the self-event constructor applies, using this constructor's own
        // reversed flag.
        _buying = isReversedEvent == event.isPaidVsGiven();

        _amount = secondFinancials.getAmount().bigDecimalValue(amountDigits);
        _counterAmount = secondFinancials.getCounterAmount().bigDecimalValue(counterDigits);
        _farAmount = secondFinancials.getFarAmount() == null ? null : secondFinancials.getFarAmount().bigDecimalValue(amountDigits);
        _farCounterAmount = secondFinancials.getFarCounterAmount() == null ? null : secondFinancials.getFarCounterAmount().bigDecimalValue(counterDigits);

        // we also always have two different views of the financial data
        _amount2 = firstFinancials.getAmount().bigDecimalValue(amountDigits);
        _counterAmount2 = firstFinancials.getCounterAmount().bigDecimalValue(counterDigits);
        _farAmount2 = firstFinancials.getFarAmount() == null ? null : firstFinancials.getFarAmount().bigDecimalValue(amountDigits);
        _farCounterAmount2 = firstFinancials.getFarCounterAmount() == null ? null : firstFinancials.getFarCounterAmount().bigDecimalValue(counterDigits);

        _parties = new EnumMap<FIXPartyRole, String>(FIXPartyRole.class);

        // Our firm is the second-chosen counterparty, and its custom data goes under
        // EnteringFirmCustomData, not ContraFirmCustomData.
        _parties.put(FIXPartyRole.EnteringFirm,
                     secondCounterparty.getShortName());

        final String customData = secondCounterparty.getCustomData();
        if (customData!= null && customData.length() != 0)
        {
            _parties.put(FIXPartyRole.EnteringFirmCustomData,
                         customData);
        }

        // there is no entering user or order here

        _parties.put(FIXPartyRole.ContraFirm,
                     firstCounterparty.getShortName());

        final String customData2 = firstCounterparty.getCustomData();
        if (customData2!= null && customData2.length() != 0)
        {
            _parties.put(FIXPartyRole.ContraFirmCustomData,
                         customData2);
        }

        // Unlike the endpoint constructor, no credit extender principal is required here. A
        // differing node is enough to add the origination roles.
        if (firstUCP != null &&
            firstUCP.getNode() != null &&
            !firstUCP.getNode().equals(firstCounterparty.getCounterpartyNode()))
        {
            _parties.put(FIXPartyRole.OrderOriginationFirm,
                         String.valueOf(firstUCP.getNode().getLockOrderMinor()));

            if (firstUCP.getUser() != null)
            {
                _parties.put(FIXPartyRole.OrderOriginationTrader,
                             String.valueOf(firstUCP.getUser().getLockOrderMinor()));
            }
        }

        // A passthrough has no order on either side, so all order fields stay null and toString
        // omits them.
        _ourOrderID = null;
        _ourCustomOrderInfo = null;
        _ourOrderProperties = null;
        _otherOrderID = null;
        _otherCustomOrderInfo = null;
        _otherOrderProperties = null;

        // Without a callback, acknowledge is a no-op for passthrough reports.
        _acknowledgeCallback = null;
    }

    public long getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public Date getTimestamp()
    {
        // A new Date is built on each call from the stored milliseconds, so callers who mutate it
        // cannot change the report.
        return new Date(_timestamp);
    }

    public String getTradeID()
    {
        return _tradeID;
    }

    public String getSymbol()
    {
        return _symbol;
    }

    public boolean isSpot()
    {
        return _spot;
    }

    public boolean isForward()
    {
        return _forward;
    }

    public boolean isSwap()
    {
        return _swap;
    }

    public String getTradeDate()
    {
        return _tradeDate;
    }

    public String getSpotDate()
    {
        return _spotDate;
    }

    public String getForwardDate()
    {
        return _forwardDate;
    }

    public String getSwapNearDate()
    {
        return _swapNearDate;
    }

    public String getSwapFarDate()
    {
        return _swapFarDate;
    }

    public String getCounterPartyID()
    {
        // Counterparty and our-party IDs are read from the parties map, so they match the
        // ContraFirm and EnteringFirm entries each constructor put there.
        return _parties.get(FIXPartyRole.ContraFirm);
    }

    public String getOurPartyID()
    {
        return _parties.get(FIXPartyRole.EnteringFirm);
    }

    public String getOurOrderID()
    {
        return _ourOrderID;
    }

    public String getOurCustomOrderInfo()
    {
        return _ourCustomOrderInfo;
    }

    public FIXCompatibleProperties getOurOrderProperties()
    {
        return _ourOrderProperties;
    }

    public String getOtherOrderID()
    {
        return _otherOrderID;
    }

    public String getOtherCustomOrderInfo()
    {
        return _otherCustomOrderInfo;
    }

    public FIXCompatibleProperties getOtherOrderProperties()
    {
        return _otherOrderProperties;
    }

    public boolean isBuying()
    {
        return _buying;
    }

    public BigDecimal getAmount()
    {
        return _amount;
    }
    public BigDecimal getAmount2()
    {
        return _amount2;
    }


    public BigDecimal getCounterAmount()
    {
        return _counterAmount;
    }
    public BigDecimal getCounterAmount2()
    {
        return _counterAmount2;
    }

    public BigDecimal getFarAmount()
    {
        return _farAmount;
    }
    public BigDecimal getFarAmount2()
    {
        return _farAmount2;
    }


    public BigDecimal getFarCounterAmount()
    {
        return _farCounterAmount;
    }
    public BigDecimal getFarCounterAmount2()
    {
        return _farCounterAmount2;
    }

    public BigDecimal getRate()
    {
        return _rate;
    }
    public BigDecimal getRate2()
    {
        return _rate2;
    }

    public BigDecimal getSpotRate()
    {
        return _spotRate;
    }
    public BigDecimal getSpotRate2()
    {
        return _spotRate2;
    }

    public BigDecimal getSwapRate()
    {
        return _swapRate;
    }
    /**
     * No separate second swap rate is stored, so this returns the first-view value.
     */
    public BigDecimal getSwapRate2()
    {
        return _swapRate;
    }


    public BigDecimal getForwardPoints()
    {
        return _forwardPoints;
    }
    /**
     * This likewise returns the first-view forward points.
     */
    public BigDecimal getForwardPoints2()
    {
        return _forwardPoints;
    }


    public BigDecimal getSwapNearRate()
    {
        return _swapNearRate;
    }
    public BigDecimal getSwapNearRate2()
    {
        return _swapNearRate2;
    }


    public BigDecimal getSwapFarRate()
    {
        return _swapFarRate;
    }
    public BigDecimal getSwapFarRate2()
    {
        return _swapFarRate2;
    }

    public Map<FIXPartyRole, String> getParties()
    {
        // Returns the internal EnumMap itself, not a copy.
        return _parties;
    }

    /**
     * Each call runs the callback again. Nothing here records that it already ran, and it does
     * nothing when no callback was stored.
     */
    public void acknowledge()
    {
        if (_acknowledgeCallback != null)
        {
            _acknowledgeCallback.run();
        }
    }

    @Override
    public String toString()
    {
        // Initial buffer capacity only; the builder grows as needed.
        final StringBuilder result = new StringBuilder(250);

        // Subclass reports that implement ExecutionReport2 get their own label, while the rest of
        // the format is shared.
        if (this instanceof ExecutionReport2)
        {
            result.append("ExecutionReport2{ ");
        }
        else
        {
            result.append("ExecutionReport{ ");
        }

        // The timestamp is written in ISO form with millisecond input and millisecond precision.
        StringUtil.appendISOString(result,
                                   _timestamp,
                                   TimeUnit.MILLISECONDS,
                                   TimeUnit.MILLISECONDS);
        result.append(' ')
              .append(getSymbol()).append(' ')
              .append(isSpot() ? "SPOT " : isForward() ? "FORWARD " : "SWAP ")
              .append(getOurPartyID()).append(' ');

        if (isSwap())
        {
            // A swap prints both directions, in an order that depends on isBuying.
            result.append(isBuying() ? "sold&bought " : "bought&sold ");
        }
        else
        {
            result.append(isBuying() ? "bought " : "sold ");
        }

        result.append(getAmount()).append(" at ");
        result.append(getRate()).append(' ');
        // BigDecimal.equals also compares scale, so 1.0 and 1.00 count as different and both are
        // printed. The second amount is shown only when it differs from the first.
        if (!getAmount().equals(getAmount2()))
        {
            result.append("Amount2=").append(getAmount2()).append(' ');
        }
        // The second rate is called on directly, so it must be non-null. Every constructor sets it
        // from a price.
        if (!getRate2().equals(getRate()))
        {
            result.append("Rate2=").append(getRate2()).append(' ');
        }
        result.append("CounterAmount=").append(getCounterAmount()).append(' ');
        if (!getCounterAmount2().equals(getCounterAmount()))
        {
            result.append("CounterAmount2=").append(getCounterAmount2()).append(' ');
        }
        // Forward points are non-null only for forwards and swaps, so spot reports skip the spot
        // rate, swap rate and forward points block.
        if (getForwardPoints() != null)
        {
            result.append("SpotRate=").append(getSpotRate()).append(' ');
            // spot rates may be null for swaps without a linked spot price
            if (!Objects.equals(getSpotRate2(), getSpotRate()))
            {
                result.append("SpotRate2=").append(getSpotRate2()).append(' ');
            }
            result.append("SwapRate=").append(getSwapRate()).append(' ');
            result.append("ForwardPoints=").append(getForwardPoints()).append(' ');
        }

        // The trade ID and sequence number are always printed, whatever the product.
        result.append("TradeID=").append(getTradeID()).append(' ')
              .append("Seq=").append(getSequenceNumber()).append(' ');

        // Order details appear only when present, so passthrough reports and non-deal events print
        // none.
        if (getOurOrderID() != null)
        {
            result.append("OurOrderID=").append(getOurOrderID()).append(' ');
        }
        if (getOurOrderProperties() != null)
        {
            result.append("OurOrderProperties=").append(getOurOrderProperties()).append(' ');
        }

        if (getOtherOrderID() != null)
        {
            result.append("OtherOrderID=").append(getOtherOrderID()).append(' ');
        }
        if (getOtherOrderProperties() != null)
        {
            result.append("OtherOrderProperties=").append(getOtherOrderProperties()).append(' ');
        }

        // Parties print in FIXPartyRole declaration order, and only roles that were put in the map
        // appear.
        for (final Map.Entry<FIXPartyRole, String> entry : getParties().entrySet())
        {
            result.append(entry.getKey().toString())
                  .append('=')
                  .append(entry.getValue()).append(' ');
        }
        // The closing brace follows the trailing space left by the last field appended.
        result.append('}');
        return result.toString();
    }
}
