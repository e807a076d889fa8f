/*
 * Builds a trade-detail table with one row per side of each deal from the events of a TradeModel.
 * update walks the events and finds or inserts a RowData in _data, which is kept sorted by a side
 * key derived from the deal key. It records the endpoint, pb or hub passthrough event on that row,
 * then drops rows that were not refreshed in the pass or lack an endpoint event, and rebuilds
 * per-user and per-node day volumes from the rows kept. getValueAt reads each column from a
 * RowData, which also works out USD conversions and fee totals. Conversion and fee problems go to
 * the model's problem list and the fees tooltip.
 */
package com.tallero.api.reports;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealProperty;
import com.tallero.fee.Fee;
import com.tallero.fee.FeeProperty;
import com.tallero.node.NodePK;
import com.tallero.node.NodeProperty;
import com.tallero.util.BasicValuation;
import com.tallero.util.FedG5Valuation;
import com.tallero.util.TradeModel;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.PassthroughDealEvent;
import com.tallero.util.event.TradeModelEvent;
import com.sydatro.gui.TableCellToolTips;
import com.sydatro.gui.TableColumnAutoSizingPolicy;
import com.sydatro.gui.TableModelEvents;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.MutableLongTreeMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.StepFunction;
import com.sydatro.math.Units;
import com.sydatro.text.FastDateFormat;
import com.sydatro.text.PrimaryKeyFormat;
import com.sydatro.util.AsymmetricComparator;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.StringUtil;

import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.event.TableModelEvent;

/**
 * Swing table model for the report; row values come from RowData objects in _data, and only the
 * FEES_USD column offers tooltips.
 */
public class TR2000Model
        extends AbstractReport<TR2000Columns>
        implements TableColumnAutoSizingPolicy, TableCellToolTips {

    /**
     * Target currency of every USD conversion and fee total here; compared with equals against
     * pair and fee currencies.
     */
    final Currency USD = Currency.get("USD"); //$NON-NLS-1$

    /**
     * Pattern used for TIMESTAMP cells, rendered in UTC; handed out by getCellFormat.
     */
    private final Format FMT_TIMESTAMP =
            FastDateFormat.getInstance("yyyyMMdd-HH:mm:ss", Day.TZ_UTC); //$NON-NLS-1$

    /**
     * Rows sorted ascending by sideKey, so both sides of one deal sit next to each other with the
     * maker side first; search depends on this order, and a list index is a table row index.
     */
    private final LinkedList<RowData> _data = new LinkedList<RowData>();
    /**
     * Day volume step functions keyed by a user PK or a perspective node id, both stored in this
     * one map; rebuilt from scratch at the end of every update.
     */
    @SuppressWarnings("unchecked")
    private final MutableLongTreeMap<StepFunction> _dayVolume = MutableLongTreeMap.newInstance();
    @SuppressWarnings("unchecked")
    private final MutableLongTreeMap<StepFunction> _monthVolume = MutableLongTreeMap.newInstance();
    /**
     * Bumped once per update; each row touched in a pass is stamped with it, and rows whose stamp
     * lags behind are pruned at the end of that same pass.
     */
    private int _updateCount = 0;

    /**
     * Create new model
     */
    public TR2000Model() {
        super(TR2000Columns.class);
    }

    /**
     * Identify the report
     *
     * @return "TR2000"
     */
    @Override
    public String getReportID() {
        return "TR2000"; //$NON-NLS-1$
    }

    /**
     * Identify the report
     *
     * @return "TradeDetail"
     */
    @Override
    public String getReportName() {
        return "TradeDetail"; //$NON-NLS-1$
    }

    /** 
     * Clear all contents from the model.
     *
     */
    public void clear() {
        // Empties rows, both volume maps and the problem list, then tells listeners every row
        // changed.
        _data.clear();
        _dayVolume.clear();
        _monthVolume.clear();
        clearProblems();
        fireTableDataChanged();
    }

    //==================================================================================
    public RowData getRowData(int index) {
        // Rows are in sideKey order, not event order.
        return _data.get(index);
    }

    //----------------------------------------------------------------------------------
    public void update(TradeModel srcModel, FedG5Valuation fedG5) {

        // The new stamp must be set before the loop so rows touched in this pass compare equal to
        // it during pruning.
        _updateCount++;
        clearProblems();

        // te gathers one merged table event for every insert and update in this pass; hint holds
        // the last row index touched so the next search can try it first.
        TableModelEvent te = null;
        int hint = -1;
        for (TradeModelEvent tme : srcModel.getEvents()) {
            // Events that carry a reversal key are skipped, so they neither add nor refresh a row,
            // and a row refreshed only by such events is pruned below.
            if (tme.getReversalEventKey() != null) {
                continue;
            }

            //----------------------------------------------------------------------
            if (tme instanceof EndpointDealEvent) {
                EndpointDealEvent ede = (EndpointDealEvent) tme;
                boolean aggressorSide = ede.isAggressor();
                Long sideKey = sideKey(ede.getDealValue().getPK(), aggressorSide);
                int i = search(sideKey, hint);

                RowData rd;
                // A negative result encodes the insertion point as -(point)-1; for example -3
                // becomes index 2, which keeps _data sorted after the add.
                if (i < 0) {
                    rd = new RowData(sideKey, aggressorSide, ede.getDealValue(), ede.getCurrencyPairValue(), fedG5);
                    i = -i - 1;
                    _data.add(i, rd);
                    // The insert is combined with the pending event te so listeners get one
                    // notification for the whole pass.
                    te = TableModelEvents.mergeInsertEvent(this, i, te);
                } else {
                    rd = _data.get(i);
                    te = TableModelEvents.mergeUpdateEvent(this, i, i, te);
                }

                // Stamping marks the row as still present in the source model.
                rd.updated = _updateCount;
                rd.end = ede;

                hint = i;
            }

            //----------------------------------------------------------------------
            else if (tme instanceof PassthroughDealEvent) {
                PassthroughDealEvent pbe = (PassthroughDealEvent) tme;
                NodePK perspectiveNode = tme.getPerspectiveNode();
                Deal dealValue = pbe.getDealValue();

                // hostNodeCount holds the number of edges of the deal, which decides the branches
                // below.
                int hostNodeCount = dealValue.getEdges().size();
                // When the perspective node is the first host node, the event belongs to the maker
                // side (aggressorSide false) and is stored as pb.
                if (hostNodeCount > 2 && dealValue.getHostNodes().get(0).equals(perspectiveNode)) {
                    boolean aggressorSide = false;
                    Long sideKey = sideKey(dealValue.getPK(), aggressorSide);
                    int i = search(sideKey, hint);

                    RowData rd;
                    if (i < 0) {
                        rd = new RowData(sideKey, aggressorSide, dealValue, pbe.getCurrencyPairValue(), fedG5);
                        i = -i - 1;
                        _data.add(i, rd);
                        te = TableModelEvents.mergeInsertEvent(this, i, te);
                    } else {
                        rd = _data.get(i);
                        te = TableModelEvents.mergeUpdateEvent(this, i, i, te);
                    }

                    rd.updated = _updateCount;
                    rd.pb = pbe;

                    hint = i;
                }

                else if (hostNodeCount > 2 && dealValue.getHostNodes().get(hostNodeCount - 1).equals(perspectiveNode)) {
                    boolean aggressorSide = true;
                    Long sideKey = sideKey(dealValue.getPK(), aggressorSide);
                    int i = search(sideKey, hint);

                    RowData rd;
                    if (i < 0) {
                        rd = new RowData(sideKey, aggressorSide, dealValue, pbe.getCurrencyPairValue(), fedG5);
                        i = -i - 1;
                        _data.add(i, rd);
                        te = TableModelEvents.mergeInsertEvent(this, i, te);
                    } else {
                        rd = _data.get(i);
                        te = TableModelEvents.mergeUpdateEvent(this, i, i, te);
                    }

                    rd.updated = _updateCount;
                    rd.pb = pbe;

                    hint = i;
                }

                else if (hostNodeCount == 2 || (dealValue.getHostNodes().get(0).equals(perspectiveNode)
                        && dealValue.getHostNodes().get(1).equals(perspectiveNode))) {
                    // Side 0 is the maker and side 1 the taker; their keys differ by one, so the
                    // second search usually finds the row at hint + 1.
                    for (int side = 0; side < 2; side++) {
                        boolean aggressorSide = side == 1;
                        Long sideKey = sideKey(dealValue.getPK(), aggressorSide);
                        int i = search(sideKey, hint);

                        RowData rd;
                        if (i < 0) {
                            rd = new RowData(sideKey, aggressorSide, dealValue, pbe.getCurrencyPairValue(), fedG5);
                            i = -i - 1;
                            _data.add(i, rd);
                            te = TableModelEvents.mergeInsertEvent(this, i, te);
                        } else {
                            rd = _data.get(i);
                            te = TableModelEvents.mergeUpdateEvent(this, i, i, te);
                        }

                        rd.updated = _updateCount;
                        rd.hub = pbe;

                        hint = i;
                    }
                }
            }
        }

        // Counted after this pass's inserts, so a smaller count after pruning means rows were
        // removed.
        int prevRowCount = _data.size();
        _dayVolume.clear();
        _monthVolume.clear();

        // When no event touched any row, every row would fail the stamp test anyway, so all are
        // dropped with one delete notice for rows 0 to prevRowCount - 1.
        if (te == null && prevRowCount != 0) {
            _data.clear();
            fireTableRowsDeleted(0, prevRowCount - 1);
        } else {
            Iterator<RowData> it = _data.iterator();
            while (it.hasNext()) {
                RowData rd = it.next();
                // Drops rows with no endpoint event and rows not stamped in this pass; the
                // iterator's remove keeps the walk valid.
                if (rd.end == null || rd.updated < _updateCount) {
                    it.remove();
                } else {
                    // Only rows whose endpoint has a user add volume, and this check also gates
                    // the node total.
                    if (rd.end.getUserValue() != null) {
                        // Whole-unit USD amount; null when the pair cannot be converted, in which
                        // case the row adds nothing.
                        DecimalValue baseDayVolume = rd.getUSDEquivalentAmount();
                        if (baseDayVolume != null) {
                            // Step function seeded at the deal's trade time with the row's USD
                            // amount; lookups later evaluate the summed function at an event's
                            // transaction time.
                            StepFunction dayVolumeFunc = new StepFunction(
                                    rd.dealValue.getTradeTime(), baseDayVolume);
                            long userID = rd.end.getUserValue().getPK().longValue();
                            long nodeID = rd.end.getPerspectiveNode().longValue();
                            // The same function is added under the user key and the node key,
                            // starting from StepFunction.ZERO when a key is new.
                            _dayVolume.put(userID, _dayVolume.get(userID, StepFunction.ZERO).add(dayVolumeFunc));
                            _dayVolume.put(nodeID, _dayVolume.get(nodeID, StepFunction.ZERO).add(dayVolumeFunc));
                        }
                    }
                }
            }

            int currRowCount = _data.size();
            // Any removal shifts row indices, so a full data-changed notice replaces the merged
            // event; otherwise te alone covers this pass's inserts and updates.
            if (currRowCount < prevRowCount) {
                fireTableDataChanged();
            } else if (te != null) {
                fireTableChanged(te);
            }
        }
    }

    //==================================================================================
    DecimalValue nodeDayVolume(EndpointDealEvent ede) {
        // Evaluates the perspective node's summed day volume at the event's transaction time; a
        // null event or a node with no entry gives null.
        StepFunction sf = (ede == null ? null : _dayVolume.get(ede.getPerspectiveNode().longValue()));
        return (sf == null ? null : sf.get(ede.getTransactionTime()));
    }

    //----------------------------------------------------------------------------------
    DecimalValue nodeMonthVolume(EndpointDealEvent ede) {
        // Same lookup as nodeDayVolume but against _monthVolume.
        StepFunction sf = (ede == null ? null : _monthVolume.get(ede.getPerspectiveNode().longValue()));
        return (sf == null ? null : sf.get(ede.getTransactionTime()));
    }

    //----------------------------------------------------------------------------------
    DecimalValue userDayVolume(EndpointDealEvent ede) {
        // No event or no user on the event gives null instead of a lookup.
        if (ede == null || ede.getUserValue() == null) {
            return null;
        }
        StepFunction sf = _dayVolume.get(ede.getUserValue().getPK().longValue());
        return (sf == null ? null : sf.get(ede.getTransactionTime()));
    }

    //----------------------------------------------------------------------------------
    DecimalValue userMonthVolume(EndpointDealEvent ede) {
        if (ede == null || ede.getUserValue() == null) {
            return null;
        }
        StepFunction sf = _monthVolume.get(ede.getUserValue().getPK().longValue());
        return (sf == null ? null : sf.get(ede.getTransactionTime()));
    }

    //----------------------------------------------------------------------------------    
    public class RowData implements Comparable<RowData>, Cloneable {

        /**
         * Deal minor key times two plus one for the taker side; the sole sort and search key.
         */
        public final Long sideKey;
        /**
         * Selects which of each paired property, financials and markup or status key this row
         * reads.
         */
        public final boolean taker; // aggressor
        public final Deal dealValue;
        public final CurrencyPair ccypairValue;
        /**
         * Valuation for the month before the trade day; used only to convert fee currencies to
         * USD.
         */
        public final BasicValuation priorMonthValuation;
        /**
         * Taken from the deal's super properties, falling back to an alternate key name, and null
         * when both are absent.
         */
        public final DecimalValue baseUSDValuation;
        public final DecimalValue counterUSDValuation;
        public final ImmutableProperties dealProperties;
        public final DealFinancials financials;
        /**
         * The endpoint event; every row kept by update has one, so columns read it without a null
         * check where the code assumes it.
         */
        public EndpointDealEvent end;
        public PassthroughDealEvent pb;
        public PassthroughDealEvent hub;
        /**
         * Copy of _updateCount from the last pass that touched this row.
         */
        public int updated;

        //--------------------------------------------------------------------------
        RowData(Long sideKey, boolean taker, Deal dealValue, CurrencyPair ccypairValue, FedG5Valuation fedG5) {
            this.sideKey = sideKey;
            this.taker = taker;
            this.dealValue = dealValue;
            this.ccypairValue = ccypairValue;
            // Looked up once per row from the trade day, so the valuation stays fixed for the
            // row's life.
            this.priorMonthValuation = fedG5.getPriorMonthValuation(dealValue.getTradeDay());
            // The taker row reads aggressor properties and taker financials; the maker row reads
            // the non-aggressor and maker ones.
            this.dealProperties = (taker ? dealValue.getAggressorProperties() : dealValue.getNonAggressorProperties());
            this.financials = (taker ? dealValue.getTakerFinancials() : dealValue.getMakerFinancials());
            ImmutableProperties nodeProps = dealValue.getSuperProperties();
            // The DealProperty key wins; the alternate key is only the default when it is missing.
            this.baseUSDValuation = nodeProps.getDecimalValueProperty(DealProperty.BASE_USD_VALUATION.name(),
                    nodeProps.getDecimalValueProperty("USD_VALUATION_1", null));
            this.counterUSDValuation = nodeProps.getDecimalValueProperty(DealProperty.COUNTER_USD_VALUATION.name(),
                    nodeProps.getDecimalValueProperty("USD_VALUATION_2", null));
        }

        //--------------------------------------------------------------------------
        @Override
        public RowData clone() {
            // Shallow copy via Object.clone; RowData implements Cloneable, so the wrapped
            // exception is not expected, and cached fee collections are shared with the copy.
            try {
                return (RowData) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

        //--------------------------------------------------------------------------
        @Override
        public int compareTo(RowData rd) {
            // Same ordering as _data and the search comparator, by sideKey alone.
            return (sideKey.compareTo(rd.sideKey));
        }

        //--------------------------------------------------------------------------
        public DecimalValue getBaseMarkup() {
            // The taker side reads the _2 markup key and the maker side the _1 key; null when the
            // property is absent.
            return (dealValue.getSuperProperties().getDecimalValueProperty(
                    (taker ? DealProperty.BASE_MARKUP_2 : DealProperty.BASE_MARKUP_1).name(), null));
        }

        //--------------------------------------------------------------------------
        public DecimalValue getCounterMarkup() {
            return (dealValue.getSuperProperties().getDecimalValueProperty(
                    (taker ? DealProperty.COUNTER_MARKUP_2 : DealProperty.COUNTER_MARKUP_1).name(), null));
        }

        //--------------------------------------------------------------------------
        public DecimalValue getUSDEquivalentAmount() {
            // Converts the side's financials, then rounds to zero fraction digits, for example
            // 1080000.4 becomes a whole amount; null passes through.
            DecimalValue dv = usdEquiv(taker ? dealValue.getTakerFinancials() : dealValue.getMakerFinancials());
            if (dv == null) {
                return (null);
            }
            return (dv.roundToFractionDigits(0));
        }

        //--------------------------------------------------------------------------
        public DecimalValue getUSDEquivalentMarkup() {
            // Each markup is converted in its own currency; a failed or missing one is null.
            DecimalValue bm = usdEquiv(getBaseMarkup(), ccypairValue.getBaseCurrency());
            DecimalValue cm = usdEquiv(getCounterMarkup(), ccypairValue.getCounterCurrency());
            // Sums both when present, otherwise keeps whichever one is non-null, and gives null
            // when both are null.
            DecimalValue bps = (bm == null ? cm : (cm == null ? bm : (bm.add(cm))));
            if (bps == null) {
                return (null);
            }
            // Four fraction digits are kept for the combined USD markup.
            return (bps.roundToFractionDigits(4));
        }

        //--------------------------------------------------------------------------
        private Collection<Fee> getApplicableFees(EndpointDealEvent ede,
                                                  Collection<String> problems) {
            // A row with no endpoint event has no fees.
            if (ede == null) {
                return (Collections.emptyList());
            }
            // The fee subscription receives the node and user day and month volumes as of this
            // event; its problems land in the collection passed in.
            Collection<Fee> result = ede.getTradeModel().getFeeSubscription().getApplicableFees(ede,
                    nodeDayVolume(ede), nodeMonthVolume(ede),
                    userDayVolume(ede), userMonthVolume(ede),
                    problems);
            return (result);
        }

        //--------------------------------------------------------------------------
        private Collection<String> _feeDetails;
        private Collection<String> _feeProblems;
        private DecimalValue _feesUSD;

        private void calculateFees() {
            // Fee details keep fee order, while problems go into a TreeSet, which sorts them and
            // drops duplicates.
            if (_feeDetails == null) {
                _feeProblems = new TreeSet<String>();
                _feeDetails = new ArrayList<String>();
                DecimalValue usdEquivTotal = null;

                Collection<Fee> fees = getApplicableFees(end, _feeProblems);
                for (Fee fee : fees) {
                    // The factor defaults to "trade"; any value other than the three mm factors
                    // leaves the converted fee unscaled.
                    String factor = fee.getFeeProperties().get(FeeProperty.FACTOR.name(), "trade"); //$NON-NLS-1$
                    StringBuilder details = new StringBuilder();
                    // Detail line shaped like Fee 'name' (amount currency/factor), then extended
                    // with conversion and result steps.
                    details.append("Fee '").append(fee.getFeeName()).append("' ("); //$NON-NLS-1$//$NON-NLS-2$
                    details.append(fee.getFeeAmount()).append(" ").append(fee.getFeeCurrency());
                    details.append("/").append(factor).append(")"); //$NON-NLS-1$

                    // Only fees of type 'a' are converted and totalled; all other types are
                    // reported as built into price.
                    if (fee.getType() == 'a') {
                        try {
                            DecimalValue usdEquiv = fee.getFeeAmount();
                            // Non-USD fees are multiplied by the prior-month rate from fee
                            // currency to USD and rounded to four digits, and the rate is shown in
                            // the detail.
                            if (!USD.equals(fee.getFeeCurrency())) {
                                DecimalValue valuation =
                                        priorMonthValuation.getRateNonDirectional(fee.getFeeCurrency(), USD);
                                usdEquiv = usdEquiv.multiply(valuation).roundToFractionDigits(4);
                                details.append(" * ").append(valuation)
                                        .append(" = ").append(usdEquiv)
                                        .append(" ").append(USD);
                            }

                            // Scales a per-million fee by the trade's USD equivalent: a 5 USD fee
                            // on a 3000000 USD equivalent gives 5 times 3, so 15.
                            if (factor.equals("mmUSD")) { //$NON-NLS-1$
                                DecimalValue oneMillion = new DecimalValue(1000000L, Units.get(USD));
                                DecimalValue tradeAmt = getUSDEquivalentAmount();
                                usdEquiv = usdEquiv.multiply(tradeAmt.divide(oneMillion, RoundingMode.HALF_UP));
                            } else if (factor.equals("mmBase")) { //$NON-NLS-1$
                                DecimalValue oneMillion = new DecimalValue(1000000L,
                                        Units.get(ccypairValue.getBaseCurrency()));
                                DecimalValue tradeAmt = financials.getAmount();
                                usdEquiv = usdEquiv.multiply(tradeAmt.divide(oneMillion, RoundingMode.HALF_UP));
                            } else if (factor.equals("mmCounter")) { //$NON-NLS-1$
                                DecimalValue oneMillion = new DecimalValue(1000000L,
                                        Units.get(ccypairValue.getCounterCurrency()));
                                DecimalValue tradeAmt = financials.getCounterAmount();
                                usdEquiv = usdEquiv.multiply(tradeAmt.divide(oneMillion, RoundingMode.HALF_UP));
                            }
                            details.append(" => ").append(usdEquiv); //$NON-NLS-1$

                            // The first successful fee starts the total; null means no 'a' fee
                            // succeeded.
                            if (usdEquivTotal == null) {
                                usdEquivTotal = usdEquiv;
                            } else {
                                usdEquivTotal = usdEquivTotal.add(usdEquiv);
                            }
                        } catch (Exception ex) {
                            details.append(" ERROR: ").append(ex.getMessage()); //$NON-NLS-1$
                            addProblem("Error applying Fee '" + fee.getFeeName() + "'"); //$NON-NLS-1$
                        }
                    } else {
                        details.append(" is built into price"); //$NON-NLS-1$
                    }

                    _feeDetails.add(details.toString());
                }

                // Fee subscription problems are copied to the model so they show with other report
                // problems.
                addProblems(_feeProblems);
                // The total is rounded to four digits, or stays null when nothing was totalled.
                _feesUSD = (usdEquivTotal == null ? null : usdEquivTotal.roundToFractionDigits(4));
            }
        }

        //--------------------------------------------------------------------------
        public int getFeesTipType() {
            // Forces the fee cache, so both collections are non-null below.
            calculateFees();
            // 2 = problems, 1 = details only, 0 = nothing to show
            return (!_feeProblems.isEmpty() ? 2
                    : (_feeDetails.isEmpty() ? 0 : 1));
        }

        //--------------------------------------------------------------------------
        public String getFeesToolTip() {
            calculateFees();
            // With problems, details come first, then a rule and the problems on a yellow
            // background, each group joined by <br>.
            if (!_feeProblems.isEmpty()) {
                return ("<html>" //$NON-NLS-1$
                        + StringUtil.join("<br>", _feeDetails) //$NON-NLS-1$
                        + "<br><hr><font bgcolor=\"yellow\">" //$NON-NLS-1$
                        + StringUtil.join("<br>", _feeProblems) //$NON-NLS-1$
                        + "</font></html>"); //$NON-NLS-1$
            } else {
                return ("<html>" //$NON-NLS-1$
                        + StringUtil.join("<br>", _feeDetails) //$NON-NLS-1$
                        + "</html>"); //$NON-NLS-1$
            }
        }

        //--------------------------------------------------------------------------
        public DecimalValue getFeesUSD() {
            calculateFees();
            return (_feesUSD);
        }

        //--------------------------------------------------------------------------
        private DecimalValue usdEquiv(DealFinancials df) {
            // No financials or no pair means no conversion and no problem is raised.
            if (df == null || ccypairValue == null) {
                return (null);
            }
            // USD-based pairs need no rate: the base amount is returned when the base currency is
            // USD, the counter amount when the counter currency is USD.
            if (ccypairValue.getBaseCurrency().equals(USD)) {
                return (df.getAmount());
            }
            if (ccypairValue.getCounterCurrency().equals(USD)) {
                return (df.getCounterAmount());
            }

            // Otherwise the base amount times the base USD valuation is used, then the counter
            // route; for example 1000000 base at 1.08 gives 1080000.0000.
            if (baseUSDValuation != null) {
                return (df.getAmount().multiply(baseUSDValuation).roundToFractionDigits(4));
            }
            if (counterUSDValuation != null) {
                return (df.getCounterAmount().multiply(counterUSDValuation).roundToFractionDigits(4));
            }

            // With no usable rate the failure is reported to the model and null is returned.
            addProblem("Unable to convert " + ccypairValue.getBaseCurrency() //$NON-NLS-1$
                    + "/" + ccypairValue.getCounterCurrency() + " to USD"); //$NON-NLS-1$//$NON-NLS-2$
            return (null);
        }

        //--------------------------------------------------------------------------
        private DecimalValue usdEquiv(DecimalValue amt, Currency ccy) {
            // Converts a single amount in the given currency, which must be one of the pair's
            // currencies to use a valuation.
            if (amt == null || ccy == null) {
                return (null);
            }
            if (ccy.equals(USD)) {
                return (amt);
            }

            // The base or counter valuation applies only when the currency matches that leg and
            // the valuation is present.
            if (ccy.equals(ccypairValue.getBaseCurrency()) && baseUSDValuation != null) {
                return (amt.multiply(baseUSDValuation).roundToFractionDigits(4));
            }
            if (ccy.equals(ccypairValue.getCounterCurrency()) && counterUSDValuation != null) {
                return (amt.multiply(counterUSDValuation).roundToFractionDigits(4));
            }

            // Any other currency, or a matching leg without a valuation, is reported and yields
            // null.
            addProblem("Unable to convert " + ccy + " to USD"); //$NON-NLS-1$
            return (null);
        }
    }

    //==================================================================================
    @Override
    public int getRowCount() {
        // Row count follows _data directly, so update must fire events whenever the list changes.
        return (_data.size());
    }

    //==================================================================================
    @Override
    public Object getValueAt(int row, TR2000Columns column) {
        // Column values are computed on each call; only fees are cached on the row.
        RowData rd = _data.get(row);

        switch (column) {
            case AGGRESSOR:
                return (rd.taker);
            case BASE_AMOUNT:
                return (rd.financials.getAmount());
            case BASE_CURRENCY:
                return (rd.ccypairValue.getBaseCurrency());
            case BASE_MARKUP:
                return (rd.getBaseMarkup());
            case BASE_USD_VALUATION:
                return (rd.baseUSDValuation);
            case COUNTER_AMOUNT:
                return (rd.financials.getCounterAmount());
            case COUNTER_CURRENCY:
                return (rd.ccypairValue.getCounterCurrency());
            case COUNTER_MARKUP:
                return (rd.getCounterMarkup());
            case COUNTER_USD_VALUATION:
                return (rd.counterUSDValuation);
            case DEAL_ID:
                return (rd.dealValue.getPK());
            case END_NODE_ID:
                // The node and user id come from the deal's aggressor or non-aggressor info for
                // the row's side, not from the event.
                return ((rd.taker ? rd.dealValue.getAggressorInfo() : rd.dealValue.getNonAggressorInfo()).getNode());
            case END_NODE_NAME:
                // Uses the endpoint event's lookup of its perspective node, which relies on rd.end
                // being set for every kept row.
                return (rd.end.get(rd.end.getPerspectiveNode()).getShortName());
            case END_USER_ID:
                return ((rd.taker ? rd.dealValue.getAggressorInfo() : rd.dealValue.getNonAggressorInfo()).getUser());
            case END_USER_NAME:
                return (rd.end.getUserValue() == null ? null : rd.end.getUserValue().getLoginName());
            case FAR_BASE_AMOUNT:
                return (rd.financials.getFarAmount());
            case FAR_COUNTER_AMOUNT:
                return (rd.financials.getFarCounterAmount());
            case FAR_SWAP_RATE:
                return (rd.financials.getFarSwapRate());
            case FEES_USD:
                return (rd.getFeesUSD());
            case FORWARD_DATE:
                return (rd.dealValue.getForwardDay());
            case LINKED_SPOT_PRICE:
                return (rd.financials.getLinkedSpotPrice());
            case NEAR_SWAP_RATE:
                return (rd.financials.getNearSwapRate());
            case ORDER_ID:
                return (rd.taker ? rd.dealValue.getAggressorOrder() : rd.dealValue.getNonAggressorOrder());
            case PAID_GIVEN:
                // Paid or Given depends only on the aggressor's direction, so both rows of a deal
                // show the same value.
                return (rd.dealValue.isAggressorBuying() ? "Paid" : "Given"); //$NON-NLS-1$//$NON-NLS-2$
            case PB_ID:
                return (rd.pb != null ? rd.pb.getPerspectiveNode() : null);
            case PB_NAME:
                return (rd.pb != null ? rd.pb.get(rd.pb.getPerspectiveNode()).getShortName() : null);
            case PRICE:
                return (rd.financials.getPrice());
            case PRODUCT:
                // Checked in order spot, forward, swap; a deal that is none of these gives null.
                return (rd.dealValue.isSpot() ? "SPOT" : (rd.dealValue.isForward() ? "FORWARD" //$NON-NLS-1$//$NON-NLS-2$
                        : (rd.dealValue.isSwap() ? "SWAP" : null))); //$NON-NLS-1$
            case SALES_CODE:
                return (rd.dealProperties.get(NodeProperty.SALES_CODE.name()));
            case SIDE:
                // Bought when the row's side matches the aggressor's direction: a buying
                // aggressor's taker row shows Bought and its maker row shows Sold.
                return (rd.taker == rd.dealValue.isAggressorBuying() ? "Bought" : "Sold"); //$NON-NLS-1$//$NON-NLS-2$
            case SPOT_DATE:
                return (rd.dealValue.getSpotDay());
            case STATUS_END:
                // Status columns follow the same _2 for taker and _1 for maker key pattern as the
                // markups.
                return (rd.dealValue.getSuperProperties()
                        .get((rd.taker ? DealProperty.STATUS_END_2 : DealProperty.STATUS_END_1).name()));
            case STATUS_PB:
                return (rd.dealValue.getSuperProperties()
                        .get((rd.taker ? DealProperty.STATUS_PB_2 : DealProperty.STATUS_PB_1).name()));
            case STATUS_PB_VS_HUB:
                return (rd.dealValue.getSuperProperties()
                        .get((rd.taker ? DealProperty.STATUS_PB_VS_HUB_2 : DealProperty.STATUS_PB_VS_HUB_1).name()));
            case STATUS_HUB:
                return (rd.dealValue.getSuperProperties()
                        .get((rd.taker ? DealProperty.STATUS_HUB_2 : DealProperty.STATUS_HUB_1).name()));
            case SWAP_FAR_DATE:
                return (rd.dealValue.getSwapFarDay());
            case SWAP_NEAR_DATE:
                return (rd.dealValue.getSwapNearDay());
            case SYMBOL:
                return (rd.dealValue.getSymbol());
            case TIMESTAMP:
                return (rd.dealValue.getTradeTime());
            case TRADE_DATE:
                return (rd.dealValue.getTradeDay());
            case USD_EQUIVALENT_AMOUNT:
                return (rd.getUSDEquivalentAmount());
            case USD_EQUIVALENT_MARKUP:
                return (rd.getUSDEquivalentMarkup());
            case VOLUME_DAY_NODE:
                // Volume columns read the model's maps through the row's endpoint event, at that
                // event's transaction time.
                return (nodeDayVolume(rd.end));
            case VOLUME_DAY_USER:
                return (userDayVolume(rd.end));
            case VOLUME_MONTH_NODE:
                return (nodeMonthVolume(rd.end));
            case VOLUME_MONTH_USER:
                return (userMonthVolume(rd.end));
            default:
                return (null);
        }
    }

    /**
     * This adds a prototype value to a column that <i>typically</i>
     * needs a wide value but this report's value is unknown or short.
     */
    @Override
    public Object getColumnPrototype(int column) {
        // No column gets a prototype value in this report.
        return null;
    }

    /** See documentation in AbstractReport */
    @Override
    public boolean isColumnSizedByAllCells(int column) {
        // Every cell counts when sizing any column.
        return true;
    }

    @Override
    protected Format getCellFormat(int row, int column) {
        // Id columns show only the minor part of the key and TIMESTAMP uses the UTC pattern; other
        // columns get null, leaving the choice to the caller.
        switch (getTypeOfColumn(column)) {
            case DEAL_ID:
            case END_NODE_ID:
            case END_USER_ID:
            case ORDER_ID:
            case PB_ID:
                return (PrimaryKeyFormat.MINOR_ONLY);
            case TIMESTAMP:
                return (FMT_TIMESTAMP);
            default:
                return (null);
        }
    }

    @Override
    public int getToolTipType(int row, int columnIndex) {
        // Only FEES_USD reports a tooltip type (0, 1 or 2 from the row); all other columns give 0.
        switch (getTypeOfColumn(columnIndex)) {
            case FEES_USD:
                return (_data.get(row).getFeesTipType());
            default:
                return (0);
        }
    }

    @Override
    public String getToolTipAt(int row, int columnIndex) {
        // Only FEES_USD has tooltip text; it forces the row's fee calculation on first hover.
        switch (getTypeOfColumn(columnIndex)) {
            case FEES_USD:
                return (_data.get(row).getFeesToolTip());
            default:
                return (null);
        }
    }

    //==================================================================================
    private Long sideKey(PrimaryKey dealID, boolean aggressorSide) {
        // The cast happens before the shift, so the shift runs in 64 bits; minor 1234 gives 2468
        // for the maker side and 2469 for the taker side.
        return (((long) dealID.getLockOrderMinor() << 1) + (aggressorSide ? 1 : 0));
    }

    /**
     * Returns the row index when found, else -(insertion point)-1, the form update decodes with
     * -i-1.
     */
    private int search(Long sideKey, int hint) {
        // The usual case (other than the initial insert) will be multiple events in
        //   the same deal, so try the obvious hint first.
        int sz = _data.size();
        // The hint path is tried only when the hint is a valid index; otherwise the binary search
        // runs directly.
        if (hint >= 0 && hint < sz) {
            int rc = FIND_SIDE_KEY_IN_ROW_DATA.compare(_data.get(hint), sideKey);
            if (rc == 0) {
                return (hint);
            }
            // A positive result means the key sorts after the hint row; past the last row it must
            // be appended, so -sz-1 encodes insertion at sz.
            if (rc > 0) {
                if (hint + 1 >= sz) {
                    return (-sz - 1);
                }
                rc = FIND_SIDE_KEY_IN_ROW_DATA.compare(_data.get(hint + 1), sideKey);
                if (rc == 0) {
                    return (hint + 1);
                }
                // A key between hint and hint + 1 is inserted at hint + 1: with rows 10, 12, 14,
                // hint 0 and key 11 the result is -2, decoded to index 1.
                if (rc < 0) {
                    return (-hint - 2);
                }
            }
        }

        // Reached when the key sorts before the hint row or beyond hint + 1, or when there is no
        // usable hint.
        return AsymmetricComparator.Util.binarySearch(_data, sideKey, FIND_SIDE_KEY_IN_ROW_DATA);
    }

    //==================================================================================    
    private static AsymmetricComparator<RowData, Long> FIND_SIDE_KEY_IN_ROW_DATA =
            new AsymmetricComparator<RowData, Long>() {
                @Override
                public int compare(RowData rd, Long sideKey) {
                    return (sideKey.compareTo(rd.sideKey));
                }
            };
}
