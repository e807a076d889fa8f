package com.tallero.api.reports;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealPK;
import com.tallero.deal.DealProperty;
import com.tallero.fee.Fee;
import com.tallero.fee.FeeProperty;
import com.tallero.node.NodePK;
import com.tallero.node.NodeProperty;
import com.tallero.util.BasicValuation;
import com.tallero.util.FedG5Valuation;
import com.tallero.util.TradeModel;
import com.tallero.util.event.AbstractTradeModelEvent;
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
 * Rows are kept sorted by deal key, ascending, with at most one row per deal. Rows are dropped by
 * update() unless both ends are known and the row changed in the latest pass.
 */
public class TR1000Model extends AbstractReport<TR1000Columns> implements TableColumnAutoSizingPolicy, TableCellToolTips {
   /** the valuation currency */
   final Currency USD = Currency.get("USD");

// Object data...

   private final Format FMT_TIMESTAMP = FastDateFormat.getInstance("yyyyMMdd-HH:mm:ss", Day.TZ_UTC);

   private final LinkedList<RowData> _data = new LinkedList<RowData>();

   private final MutableLongTreeMap<StepFunction> _dayVolume = MutableLongTreeMap.newInstance();

   private final MutableLongTreeMap<StepFunction> _monthVolume = MutableLongTreeMap.newInstance();

   /** a counter, incremented by <code>update</code> calls, used to identify stale rows */   
   private int _updateCount = 0;


// Public overridables...

   /** Construct a new TR1000Model. */
   public TR1000Model() {
      super(TR1000Columns.class);
   }

   @Override
   public String getReportID() {
      return "TR1000";
   }

   @Override
   public String getReportName() {
      return "DealDetail";
   }

   public void clear() {
      _data.clear();
      _dayVolume.clear();
      _monthVolume.clear();
      clearProblems();
      fireTableDataChanged();
   }

// Public methods...

   /**
    * Gets the RowData for the specified row.
    *
    * @param row         the row number
    */
   public RowData getRowData(int row) {
      return _data.get(row);
   }

   /**
    * Update this model with new data (new and/or changed events as well
    * as new or changed valuation data).
    *
    * @param tm            the trade model to get events from
    * @param valuation     the valuation data to use
    */
   public void update(TradeModel tm, FedG5Valuation valuation) {
      _updateCount ++;
      clearProblems();

      TableModelEvent tme = null; // batched changes
      int row = -1; // the last row changed, used as a search hint
      // Row lookup uses the root event's key, which must order the same way as the deal key held
      // in each row. Otherwise the sorted list and the binary search disagree.
      for (TradeModelEvent tmevent : tm.getEvents()) {
         // find the row to update (if any), keyed by the root event
         int found = search(((AbstractTradeModelEvent) tmevent).getRootValue().getPrimaryKey(), row);
         RowData rowData = found < 0 ? null : _data.get(found);

         if (tmevent instanceof EndpointDealEvent) {
            final EndpointDealEvent dealEvent = (EndpointDealEvent) tmevent;

            // filter out reversed events that are not allocation or aggregation children
            if (dealEvent.getAllocationEventKey() == null &&
                dealEvent.getAggregationEventKey() == null &&
                dealEvent.getReversalEventKey() != null)
            {
               continue;
            }

            if (rowData == null) {
               // new deal!  create a new row
               rowData = new RowData(dealEvent.getDealValue(), dealEvent.getCurrencyPairValue(), valuation);
            }

            // The aggressor end always goes to end2 and the other end to end1. The *_2 columns
            // read taker and aggressor values, and the *_1 columns read maker and non-aggressor
            // values.
            if (dealEvent.isAggressor()) {
               // Events are compared by reference. A row whose event is the same instance is
               // neither marked nor reported in this pass.
               if (rowData.end2 != dealEvent) { // don't bother to set the same value again
                  rowData.end2 = dealEvent;
               }
               else {
                  continue; // no additional changes... don't fire an update event
               }
            }
            else {
               if (rowData.end1 != dealEvent) { // don't bother to set the same value again
                  rowData.end1 = dealEvent;
               }
               else {
                  continue; // no additional changes... don't fire an update event
               }
            }

         }
         else if (tmevent instanceof PassthroughDealEvent) {
            final PassthroughDealEvent pbEvent = (PassthroughDealEvent) tmevent;
            final NodePK persp = tmevent.getPerspectiveNode();
            final Deal deal = pbEvent.getDealValue();
            final int ecount = deal.getEdges().size();
            // This reads host nodes at index 0 and index ecount - 1, so the host list must be at
            // least as long as the edge list. The first host takes pb1 and the last host takes
            // pb2.
            if (ecount > 2 && deal.getHostNodes().get(0).equals(persp)) {
               if (rowData == null) {
                  // new deal!  create a new row
                  rowData = new RowData(pbEvent.getDealValue(), pbEvent.getCurrencyPairValue(), valuation);
               }

               if (rowData.pb1 != pbEvent) { // don't bother to set the same value again
                  rowData.pb1 = pbEvent;
               }
               else {
                  continue; // no additional changes... don't fire an update event
               }
            }
            else if (ecount > 2 && deal.getHostNodes().get(ecount - 1).equals(persp)) {
               if (rowData == null) {
                  // new deal!  create a new row
                  rowData = new RowData(pbEvent.getDealValue(), pbEvent.getCurrencyPairValue(), valuation);
               }

               if (rowData.pb2 != pbEvent) { // don't bother to set the same value again
                  rowData.pb2 = pbEvent;
               }
               else {
                  continue; // no additional changes... don't fire an update event
               }
            }
            else if (ecount == 2 || deal.getHostNodes().get(0).equals(persp) && deal.getHostNodes().get(1).equals(persp)) {
               // this is the hub
               if (rowData == null) {
                  // new deal!  create a new row
                  rowData = new RowData(pbEvent.getDealValue(), pbEvent.getCurrencyPairValue(), valuation);
               }

               if (rowData.hub != pbEvent) { // don't bother to set the same value again
                  rowData.hub = pbEvent;
               }
               else {
                  continue; // no additional changes... don't fire an update event
               }
            }
            else {
               // NO-OP; as this is an uninteresting passthrough broker event
               continue; // don't fire an update event
            }
         }
         else {
            // NO-OP; unknown/uninteresting event!
            continue; // don't fire an update event
         }

         // if I made it this far, then I brought in something new. Mark this row as updated
         rowData.updated = _updateCount;

         // finally, if this is a new row, insert it now. Otherwise, mark the existing row as updated
         if (found < 0) {
            // Decodes the insertion point; for example, -5 becomes index 4. The list stays sorted
            // only if rows are inserted exactly here.
            found = -found - 1;

            _data.add(found, rowData); // must not fail!
            tme = TableModelEvents.mergeInsertEvent(this, found, tme);
         }
         else {
            tme = TableModelEvents.mergeUpdateEvent(this, found, found, tme);
         }
         // Later events use this as the search hint. After an insert it points at the new row, so
         // the indexes that follow stay consistent.
         row = found;
      }

      // This size includes rows inserted in this pass. Comparing it with the size after the sweep
      // is the only test for removed rows.
      final int origSize = _data.size();

      // clear volume data...
      _dayVolume.clear();
      // Volumes are rebuilt from scratch on every update, from the rows that survive the sweep.
      _monthVolume.clear();

      if (tme == null && origSize != 0) {
         // nothing got added and this is NOT the initial update, so delete all
         _data.clear();
         fireTableRowsDeleted(0, origSize - 1);
      }
      else {
         for (Iterator<RowData> r = _data.iterator(); r.hasNext();) {
            final RowData entry = r.next();

            // are we a valid row?  Are all my values set?  If not, remove me...
            if (entry.end1 == null || entry.end2 == null || entry.updated < _updateCount) {
               r.remove();
            }
            else {
               // add to the user and node volumes, if the USD amount is known
               DecimalValue dv;
               // Only ends with a user and a convertible USD amount count toward volume. Each deal
               // adds one step at its trade time.
               if (entry.end1.getUserValue() != null && (dv = entry.getUSDEquivalentAmount1()) != null) {
                  StepFunction sf = new StepFunction(entry.dealValue.getTradeTime(), dv);
                  final long userPK = entry.end1.getUserValue().getPK().longValue();
                  final long nodePK = entry.end1.getPerspectiveNode().longValue();
                  // User totals and node totals share this one map, keyed by the long value of
                  // each key.
                  _dayVolume.put(userPK, _dayVolume.get(userPK, StepFunction.ZERO).add(sf));
                  _dayVolume.put(nodePK, _dayVolume.get(nodePK, StepFunction.ZERO).add(sf));
               }
               if (entry.end2.getUserValue() != null && (dv = entry.getUSDEquivalentAmount2()) != null) {
                  StepFunction sf = new StepFunction(entry.dealValue.getTradeTime(), dv);
                  final long userPK = entry.end2.getUserValue().getPK().longValue();
                  final long nodePK = entry.end2.getPerspectiveNode().longValue();
                  _dayVolume.put(userPK, _dayVolume.get(userPK, StepFunction.ZERO).add(sf));
                  _dayVolume.put(nodePK, _dayVolume.get(nodePK, StepFunction.ZERO).add(sf));
               }
            }
         }

         // If any row was removed, a full data-changed event replaces the batched event, because
         // the batched insert and update indexes no longer line up.
         if (_data.size() < origSize) {
            // rows were removed
            fireTableDataChanged();
         }
         else if (tme != null) {
            fireTableChanged(tme);
         }
         // else it's just what it looks like: nothing changed
      }
   }

   /**
    * Returns the node day volume at the event's transaction time.
    */
   DecimalValue nodeDayVolume(EndpointDealEvent event) {
      // A null event, or a node with no volume recorded, gives null rather than zero.
      final StepFunction sf = event == null ? null : _dayVolume.get(event.getPerspectiveNode().longValue());
      return sf == null ? null : sf.get(event.getTransactionTime());
   }

   /**
    * Returns the node month volume at the event's transaction time.
    */
   DecimalValue nodeMonthVolume(EndpointDealEvent event) {
      final StepFunction sf = event == null ? null : _monthVolume.get(event.getPerspectiveNode().longValue());
      return sf == null ? null : sf.get(event.getTransactionTime());
   }

   /**
    * Returns the user day volume at the event's transaction time.
    */
   DecimalValue userDayVolume(EndpointDealEvent event) {
      // Ends without a user have no user volume, so these return null.
      if (event == null || event.getUserValue() == null) {
         return null;
      }
      final StepFunction sf = _dayVolume.get(event.getUserValue().getPK().longValue());
      return sf == null ? null : sf.get(event.getTransactionTime());
   }

   /**
    * Returns the user month volume at the event's transaction time.
    */
   DecimalValue userMonthVolume(EndpointDealEvent event) {
      if (event == null || event.getUserValue() == null) {
         return null;
      }
      final StepFunction sf = _monthVolume.get(event.getUserValue().getPK().longValue());
      return sf == null ? null : sf.get(event.getTransactionTime());
   }

// TableModel Methods...

   @Override
   public int getRowCount() {
      return _data.size();
   }

   @Override
   public Object getValueAt(final int rowIndex, final TR1000Columns col) {
      // The row index must be within getRowCount(). There is no bounds handling here.
      final RowData rd = _data.get(rowIndex);

      switch (col) {
         case BASE_AMOUNT_1:
            // for maker price, this is the base amount
            return rd.dealValue.getMakerFinancials().getAmount();
         case BASE_AMOUNT_2:
            // for taker price, this is the base amount
            return rd.dealValue.getTakerFinancials().getAmount();
         case BASE_CURRENCY:
            return rd.ccypairValue.getBaseCurrency();
         case BASE_MARKUP_1:
            return rd.getBaseMarkup1();
         case BASE_MARKUP_2:
            return rd.getBaseMarkup2();
         case BASE_USD_VALUATION:
            return rd.baseUSDValuation;
         case COUNTER_AMOUNT_1:
            // for maker price, this is the counter amount
            return rd.dealValue.getMakerFinancials().getCounterAmount();
         case COUNTER_AMOUNT_2:
            // for taker price, this is the counter amount
            return rd.dealValue.getTakerFinancials().getCounterAmount();
         case COUNTER_CURRENCY:
            return rd.ccypairValue.getCounterCurrency();
         case COUNTER_MARKUP_1:
            return rd.getCounterMarkup1();
         case COUNTER_MARKUP_2:
            return rd.getCounterMarkup2();
         case COUNTER_USD_VALUATION:
            return rd.counterUSDValuation;
         case DEAL_ID:
            return rd.dealValue.getPK();
         case END_NODE_ID_1:
            return rd.dealValue.getNonAggressorInfo().getNode();
         case END_NODE_ID_2:
            return rd.dealValue.getAggressorInfo().getNode();
         case END_NODE_NAME_1:
            return rd.end1.get(rd.end1.getPerspectiveNode()).getShortName();
         case END_NODE_NAME_2:
            return rd.end2.get(rd.end2.getPerspectiveNode()).getShortName();
         case END_USER_ID_1:
            return rd.dealValue.getNonAggressorInfo().getUser();
         case END_USER_ID_2:
            return rd.dealValue.getAggressorInfo().getUser();
         case END_USER_NAME_1:
            return rd.end1.getUserValue() != null ? rd.end1.getUserValue().getLoginName() : null;
         case END_USER_NAME_2:
            return rd.end2.getUserValue() != null ? rd.end2.getUserValue().getLoginName() : null;
         case FAR_BASE_AMOUNT_1:
            return rd.dealValue.getMakerFinancials().getFarAmount();
         case FAR_BASE_AMOUNT_2:
            return rd.dealValue.getTakerFinancials().getFarAmount();
         case FAR_COUNTER_AMOUNT_1:
            return rd.dealValue.getMakerFinancials().getFarCounterAmount();
         case FAR_COUNTER_AMOUNT_2:
            return rd.dealValue.getTakerFinancials().getFarCounterAmount();
         case FAR_SWAP_RATE_1:
            return rd.dealValue.getMakerFinancials().getFarSwapRate();
         case FAR_SWAP_RATE_2:
            return rd.dealValue.getTakerFinancials().getFarSwapRate();
         case FEES_USD_1:
            return rd.getFeesUSD1();
         case FEES_USD_2:
            return rd.getFeesUSD2();
         case FORWARD_DATE:
            return rd.dealValue.getForwardDay();
         case LINKED_SPOT_PRICE_1:
            return rd.dealValue.getMakerFinancials().getLinkedSpotPrice();
         case LINKED_SPOT_PRICE_2:
            return rd.dealValue.getTakerFinancials().getLinkedSpotPrice();
         case NEAR_SWAP_RATE_1:
            return rd.dealValue.getMakerFinancials().getNearSwapRate();
         case NEAR_SWAP_RATE_2:
            return rd.dealValue.getTakerFinancials().getNearSwapRate();
         case ORDER_ID_1:
            return rd.dealValue.getNonAggressorOrder();
         case ORDER_ID_2:
            return rd.dealValue.getAggressorOrder();
         case PAID_GIVEN:
            // "Paid" when the aggressor buys, "Given" when the aggressor sells.
            return rd.dealValue.isAggressorBuying() ? "Paid" : "Given";
         case PB_ID_1:
            return rd.pb1 != null ? rd.pb1.getPerspectiveNode() : null;
         case PB_ID_2:
            return rd.pb2 != null ? rd.pb2.getPerspectiveNode() : null;
         case PB_NAME_1:
            return rd.pb1 != null ? rd.pb1.get(rd.pb1.getPerspectiveNode()).getShortName() : null;
         case PB_NAME_2:
            return rd.pb2 != null ? rd.pb2.get(rd.pb2.getPerspectiveNode()).getShortName() : null;
         case PRICE_1:
            return rd.dealValue.getMakerFinancials().getPrice();
         case PRICE_2:
            return rd.dealValue.getTakerFinancials().getPrice();
         case PRODUCT:
            // Returns null when the deal is none of spot, forward or swap.
            return rd.dealValue.isSpot() ? "SPOT" :
                   rd.dealValue.isForward() ? "FORWARD" :
                   rd.dealValue.isSwap() ? "SWAP" : null;
         case SALES_CODE_1:
            return rd.dealValue.getNonAggressorProperties().get(NodeProperty.SALES_CODE.name());
         case SALES_CODE_2:
            return rd.dealValue.getAggressorProperties().get(NodeProperty.SALES_CODE.name());
         case SIDE_1:
            // Sides are reported from each end's own view, so SIDE_1 and SIDE_2 are always
            // opposite.
            return rd.dealValue.isAggressorBuying() ? "Sold" : "Bought";
         case SIDE_2:
            return rd.dealValue.isAggressorBuying() ? "Bought" : "Sold";
         case SPOT_DATE:
            return rd.dealValue.getSpotDay();
         case STATUS_OVERALL:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_OVERALL.name());
         case STATUS_END_1:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_END_1.name());
         case STATUS_END_2:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_END_2.name());
         case STATUS_PB_1:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_PB_1.name());
         case STATUS_PB_2:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_PB_2.name());
         case STATUS_PB_VS_HUB_1:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_PB_VS_HUB_1.name());
         case STATUS_PB_VS_HUB_2:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_PB_VS_HUB_2.name());
         case STATUS_HUB_1:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_HUB_1.name());
         case STATUS_HUB_2:
            return rd.dealValue.getSuperProperties().get(DealProperty.STATUS_HUB_2.name());
         case SWAP_FAR_DATE:
            return rd.dealValue.getSwapFarDay();
         case SWAP_NEAR_DATE:
            return rd.dealValue.getSwapNearDay();
         case SYMBOL:
            return rd.dealValue.getSymbol();
         case TIMESTAMP:
            return rd.dealValue.getTradeTime();
         case TRADE_DATE:
            return rd.dealValue.getTradeDay();
         case USD_EQUIVALENT_AMOUNT_1:
            return rd.getUSDEquivalentAmount1();
         case USD_EQUIVALENT_AMOUNT_2:
            return rd.getUSDEquivalentAmount2();
         case USD_EQUIVALENT_MARKUP_1:
            return rd.getUSDEquivalentMarkup1();
         case USD_EQUIVALENT_MARKUP_2:
            return rd.getUSDEquivalentMarkup2();
         case VOLUME_DAY_NODE_1:
            return nodeDayVolume(rd.end1);
         case VOLUME_DAY_NODE_2:
            return nodeDayVolume(rd.end2);
         case VOLUME_DAY_USER_1:
            return userDayVolume(rd.end1);
         case VOLUME_DAY_USER_2:
            return userDayVolume(rd.end2);
         case VOLUME_MONTH_NODE_1:
            return nodeMonthVolume(rd.end1);
         case VOLUME_MONTH_NODE_2:
            return nodeMonthVolume(rd.end2);
         case VOLUME_MONTH_USER_1:
            return userMonthVolume(rd.end1);
         case VOLUME_MONTH_USER_2:
            return userMonthVolume(rd.end2);
      }
      return null;
   }

   @Override
   public Object getColumnPrototype(final int column) {
      return null;
   }

   @Override
   public boolean isColumnSizedByAllCells(final int column) {
      return true;
   }

   @Override
   protected Format getCellFormat(final int rowIndex, final int columnIndex) {
      // All ID columns share one key format, and the timestamp is always shown in UTC, whatever
      // the local time zone.
      switch (getTypeOfColumn(columnIndex)) {
         case DEAL_ID:
         case END_USER_ID_1:
         case END_USER_ID_2:
         case END_NODE_ID_1:
         case END_NODE_ID_2:
         case PB_ID_1:
         case PB_ID_2:
         case ORDER_ID_1:
         case ORDER_ID_2:
            return PrimaryKeyFormat.MINOR_ONLY;
         case TIMESTAMP:
            return FMT_TIMESTAMP;
      }
      return null;
   }

   @Override
   public int getToolTipType(final int row, final int column) {
      switch (getTypeOfColumn(column)) {
         // Tip types: 2 means there are fee problems, 1 means fee details only, 0 means no fees
         // applied.
         case FEES_USD_1: {
            return _data.get(row).getFees1TipType();
         }
         case FEES_USD_2: {
            return _data.get(row).getFees2TipType();
         }
         default:
            return 0;
      }
   }

   @Override
   public String getToolTipAt(final int row, final int column) {
      switch (getTypeOfColumn(column)) {
         case FEES_USD_1: {
            return _data.get(row).getFees1ToolTip();
         }
         case FEES_USD_2: {
            return _data.get(row).getFees2ToolTip();
         }
         default:
            return null;
      }
   }

/// Object methods...

   private int search(final PrimaryKey pk, int hint) {
      // Updates are expected to arrive mostly in key order, so the hint row and its successor
      // are checked before falling back to a binary search.
      final int size = _data.size();

      // Any negative result encodes the insertion point as -(index) - 1, as in
      // Collections.binarySearch. update() decodes it with -found - 1.
      if (hint < 0 || hint >= size) {
         // invalid hint, fall back to full binary search
         return AsymmetricComparator.Util.binarySearch(_data, pk, FIND_PK_IN_ROW_DATA);
      }

      // check if this row matches...
      final int comp = FIND_PK_IN_ROW_DATA.compare(_data.get(hint), pk);
      if (comp == 0) {
         // this is the correct row
         return hint;
      }
      // A positive result means the key sorts after the hint row, so only the next row needs
      // checking. A negative result falls through to the full search.
      if (comp > 0) {
         // the target row is plausibly just after me...
         if (hint + 1 < size) {
            final int comp2 = FIND_PK_IN_ROW_DATA.compare(_data.get(hint + 1), pk);
            if (comp2 == 0) {
               // target matched my neighbor instead
               return hint + 1;
            }
            // The key lies strictly between hint and hint + 1. For hint 3 this returns -5, which
            // update() decodes to insertion index 4.
            if (comp2 < 0) {
               // ok, the target really IS between me and my neighbor, just return the result
               return -hint - 2; // a NEW item would have been inserted _after_ the hint location
            }
         }
         else {
            // the target is just after me, which is the end of the list!
            return -size - 1; // remember, size is off the end, so size - 1 + 1
         }
      }
      // else, the row lives BEFORE hint, just search.

      return AsymmetricComparator.Util.binarySearch(_data, pk, FIND_PK_IN_ROW_DATA);
   }

   /**
    * Arguments are swapped on purpose: it returns key-versus-row, so a positive result means the
    * key sorts after the row. search() and the binary search both rely on this sign.
    */
   private static AsymmetricComparator<RowData, PrimaryKey> FIND_PK_IN_ROW_DATA = new AsymmetricComparator<RowData, PrimaryKey>() {
   
      @Override
      public int compare(final TR1000Model.RowData o1, final PrimaryKey o2) {
         return o2.compareTo(o1.getPK());
      }

   };


/// Nested Types...

   /**
    * RowData is all the meta-data required to create a row from, including
    * the current storage for all required events.
    */
   private class RowData implements Comparable<RowData>, Cloneable {
      // static properties
      public final Deal dealValue;
      public final CurrencyPair ccypairValue;
      public final BasicValuation priorMonthValuation;

      // USD valuation rates (Base/USD and Counter/USD) from the deal properties
      public final DecimalValue baseUSDValuation;
      public final DecimalValue counterUSDValuation;
   
      // EndpointDealEvents - a row is only kept when both are set
      public EndpointDealEvent end1;
      public EndpointDealEvent end2;
   
      // PassthroughDealEvents only exist for PB deals - may be null instances
      public PassthroughDealEvent pb1;
      public PassthroughDealEvent pb2;
   
      // PassthroughDealEvents only exist for HUB deals - may be null instances
      public PassthroughDealEvent hub;

      // the last update count to affect or mark this row
      public int updated;

      // details about fees for this row (calculated lazily)
      private Collection<String> _feeDetails1;
      private Collection<String> _feeProblems1;
      private DecimalValue _feesUSD1;
      private Collection<String> _feeDetails2;
      private Collection<String> _feeProblems2;
      private DecimalValue _feesUSD2;

      /** Construct a new RowData, with all static properties set. */
      RowData(final Deal d, final CurrencyPair ccy, final FedG5Valuation fedg5) {
         super();

         dealValue = d;
         ccypairValue = ccy;

         // Non-USD fee amounts are converted at the prior-month valuation for the trade day, not
         // at the deal's own USD rates.
         priorMonthValuation = fedg5.getPriorMonthValuation(d.getTradeDay());

         final ImmutableProperties dsp = d.getSuperProperties();
         // If the named property is absent, the generic key is used. If both are absent the rate
         // is null, and conversion then depends on the other side.
         baseUSDValuation = dsp.getDecimalValueProperty(DealProperty.BASE_USD_VALUATION.name(),
                                                        dsp.getDecimalValueProperty("USD_VALUATION_1", null)); // fallback key
         counterUSDValuation = dsp.getDecimalValueProperty(DealProperty.COUNTER_USD_VALUATION.name(),
                                                           dsp.getDecimalValueProperty("USD_VALUATION_2", null)); // fallback key
      }


      /**
       * Gets the primary key of this object. It remains constant through
       * the lifetime of this object.
       */
      public DealPK getPK() {
         return dealValue.getPK();
      }


      // Cloneable methods

      /** implement Cloneable */
      @Override
      public RowData clone() {
         try {
            // This is a shallow copy: the clone shares the events and the cached fee collections.
            return (RowData) super.clone();
         }
         catch (final CloneNotSupportedException shouldNeverHappen) {
            throw new RuntimeException(shouldNeverHappen);
         }
      }


      // Comparable methods

      @Override
      public int compareTo(final TR1000Model.RowData o) {
         return getPK().compareTo(o.getPK());
      }


      // Public methods

      /** Gets the base markup in the strangely generic property key "BASE_MARKUP_1". */
      public DecimalValue getBaseMarkup1() {
         return dealValue.getSuperProperties().getDecimalValueProperty(DealProperty.BASE_MARKUP_1.name(), null);
      }

      /** Gets the base markup in the strangely generic property key "BASE_MARKUP_2". */
      public DecimalValue getBaseMarkup2() {
         return dealValue.getSuperProperties().getDecimalValueProperty(DealProperty.BASE_MARKUP_2.name(), null);
      }

      /** Gets the counter markup in the strangely generic property key "COUNTER_MARKUP_1". */
      public DecimalValue getCounterMarkup1() {
         return dealValue.getSuperProperties().getDecimalValueProperty(DealProperty.COUNTER_MARKUP_1.name(), null);
      }

      /** Gets the counter markup in the strangely generic property key "COUNTER_MARKUP_2". */
      public DecimalValue getCounterMarkup2() {
         return dealValue.getSuperProperties().getDecimalValueProperty(DealProperty.COUNTER_MARKUP_2.name(), null);
      }


      /** Gets the end-1 amount of USD in this deal, based on the instantaneous valuation rules. */
      public DecimalValue getUSDEquivalentAmount1() {
         final DecimalValue dv = usdEquiv(dealValue.getMakerFinancials());
         // Rounded to whole dollars; for example, 1,234,567.5678 becomes 1,234,568 under the
         // rounding DecimalValue applies. Volumes and the mmUSD fee factor use this rounded value.
         return dv == null ? null : dv.roundToFractionDigits(0); // round to dollars!
      }

      /** Gets the end-2 amount of USD in this deal, based on the instantaneous valuation rules. */
      public DecimalValue getUSDEquivalentAmount2() {
         final DecimalValue dv = usdEquiv(dealValue.getTakerFinancials());
         return dv == null ? null : dv.roundToFractionDigits(0); // round to dollars!
      }

      /** Gets the sum of the end-1 markups, in USD, based on the instantaneous valuation rules. */
      public DecimalValue getUSDEquivalentMarkup1() {
         final DecimalValue dv1 = usdEquiv(getBaseMarkup1(), ccypairValue.getBaseCurrency());
         final DecimalValue dv2 = usdEquiv(getCounterMarkup1(), ccypairValue.getCounterCurrency());
         // If only one side converts, that side alone is the total; if neither converts, the
         // result is null. Each failed conversion also records a problem.
         DecimalValue total = dv1 == null ? dv2 : dv2 == null ? dv1 : dv1.add(dv2);
         return total == null ? null : total.roundToFractionDigits(4);
      }

      /** Gets the sum of the end-2 markups, in USD, based on the instantaneous valuation rules. */
      public DecimalValue getUSDEquivalentMarkup2() {
         final DecimalValue dv1 = usdEquiv(getBaseMarkup2(), ccypairValue.getBaseCurrency());
         final DecimalValue dv2 = usdEquiv(getCounterMarkup2(), ccypairValue.getCounterCurrency());
         DecimalValue total = dv1 == null ? dv2 : dv2 == null ? dv1 : dv1.add(dv2);
         return total == null ? null : total.roundToFractionDigits(4);
      }


      /** Gets all the applicable Fees for the specified event. */
      private Collection<Fee> getApplicableFees(final EndpointDealEvent event, Collection<String> problems) {
         // Fee selection depends on the day and month volumes current when this is first called,
         // because the results are cached below.
         return event == null
                ? Collections.<Fee>emptyList()
                : event.getTradeModel().getFeeSubscription().getApplicableFees(event, nodeDayVolume(event), nodeMonthVolume(event), userDayVolume(event), userMonthVolume(event), problems);
      }

      /** Calculates the fees, if not already done. */
      private void calculateFees() {
         // A null details list means end 1 has not been calculated yet. The work is done once per
         // row object and its results are reused after that.
         if (_feeDetails1 == null) {
            // the fee problems collection needs to be a sorted collection
            _feeProblems1 = new TreeSet<String>();
            _feeDetails1 = new ArrayList<String>();

            DecimalValue total = null;
            for (Fee fee : getApplicableFees(end1, _feeProblems1)) {
               // Any factor other than the three "mm" factors leaves the fee as a flat amount per
               // trade.
               final String factor = fee.getFeeProperties().get(FeeProperty.FACTOR.name(), "trade"); // default to just "trade"

               final StringBuilder sb = new StringBuilder();
               sb.append("Fee '").append(fee.getFeeName()).append("' (").append(fee.getFeeAmount()).append(" ").append(fee.getFeeCurrency()).append("/").append(factor).append(")");

               // Only type 'a' fees add to the USD total. Other types appear in the details with
               // no amount.
               if (fee.getType() == 'a') {
                  try {
                     DecimalValue fa = fee.getFeeAmount();
                     if (!USD.equals(fee.getFeeCurrency())) {
                        // convert the fee to USD using the prior-month valuation
                        final DecimalValue rate = priorMonthValuation.getRateNonDirectional(fee.getFeeCurrency(), USD);
                        // The fee is converted to USD first, so every factor below scales a USD
                        // amount.
                        fa = fa.multiply(rate).roundToFractionDigits(4);
                        sb.append(" * ").append(rate).append(" = ").append(fa).append(" ").append(USD);
                     }
                     // The fee is charged per million USD of the end-1 amount; for example, 25 per
                     // million on 3,000,000 USD gives 3 × 25 = 75.
                     if (factor.equals("mmUSD")) {
                        // they want millions...
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(USD));
                        fa = fa.multiply(getUSDEquivalentAmount1().divide(million, RoundingMode.HALF_UP));
                     }
                     else if (factor.equals("mmBase")) {
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(ccypairValue.getBaseCurrency()));
                        // The base and counter factors scale by the maker amounts in their own
                        // currency, not by the USD equivalent.
                        fa = fa.multiply(dealValue.getMakerFinancials().getAmount().divide(million, RoundingMode.HALF_UP));
                     }
                     else if (factor.equals("mmCounter")) {
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(ccypairValue.getCounterCurrency()));
                        fa = fa.multiply(dealValue.getMakerFinancials().getCounterAmount().divide(million, RoundingMode.HALF_UP));
                     }
                     sb.append(" => ").append(fa);

                     total = total == null ? fa : total.add(fa);
                  }
                  catch (Exception e) {
                     // construct a useful Problem...
                     sb.append(" ERROR: ").append(e.getMessage());
                     addProblem("Error applying Fee '" + fee.getFeeName() + "'");
                  }
               }
               else {
                  // this type of Fee is "valuated" by price changes upstream
                  sb.append(" is built into price");
               }

               _feeDetails1.add(sb.toString());
            }

            // Problems from fee selection are also raised on the model; that happens only the
            // first time this row's fees are calculated.
            addProblems(_feeProblems1);

            // store total (rounded to 4 places, or null if empty)
            _feesUSD1 = total == null ? null : total.roundToFractionDigits(4);
         }

         if (_feeDetails2 == null) {
            // the fee problems collection needs to be a sorted collection
            _feeProblems2 = new TreeSet<String>();
            _feeDetails2 = new ArrayList<String>();

            DecimalValue total = null;
            // This mirrors end 1, but uses end2, the taker financials and the end-2 USD amount.
            for (Fee fee : getApplicableFees(end2, _feeProblems2)) {
               final String factor = fee.getFeeProperties().get(FeeProperty.FACTOR.name(), "trade"); // default to just "trade"

               final StringBuilder sb = new StringBuilder();
               sb.append("Fee '").append(fee.getFeeName()).append("' (").append(fee.getFeeAmount()).append(" ").append(fee.getFeeCurrency()).append("/").append(factor).append(")");

               if (fee.getType() == 'a') {
                  try {
                     DecimalValue fa = fee.getFeeAmount();
                     if (!USD.equals(fee.getFeeCurrency())) {
                        // convert the fee to USD using the prior-month valuation
                        final DecimalValue rate = priorMonthValuation.getRateNonDirectional(fee.getFeeCurrency(), USD);
                        fa = fa.multiply(rate).roundToFractionDigits(4);
                        sb.append(" * ").append(rate).append(" = ").append(fa).append(" ").append(USD);
                     }
                     if (factor.equals("mmUSD")) {
                        // they want millions...
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(USD));
                        fa = fa.multiply(getUSDEquivalentAmount2().divide(million, RoundingMode.HALF_UP));
                     }
                     else if (factor.equals("mmBase")) {
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(ccypairValue.getBaseCurrency()));
                        fa = fa.multiply(dealValue.getTakerFinancials().getAmount().divide(million, RoundingMode.HALF_UP));
                     }
                     else if (factor.equals("mmCounter")) {
                        final DecimalValue million = new DecimalValue(1000000L, Units.get(ccypairValue.getCounterCurrency()));
                        fa = fa.multiply(dealValue.getTakerFinancials().getCounterAmount().divide(million, RoundingMode.HALF_UP));
                     }
                     sb.append(" => ").append(fa);

                     total = total == null ? fa : total.add(fa);
                  }
                  catch (Exception e) {
                     // construct a useful Problem...
                     sb.append(" ERROR: ").append(e.getMessage());
                     addProblem("Error applying Fee '" + fee.getFeeName() + "'");
                  }
               }
               else {
                  // this type of Fee is "valuated" by price changes upstream
                  sb.append(" is built into price");
               }

               _feeDetails2.add(sb.toString());
            }

            addProblems(_feeProblems2);

            // store total (rounded to 4 places, or null if empty)
            _feesUSD2 = total == null ? null : total.roundToFractionDigits(4);
         }
      }

      public int getFees1TipType() {
         calculateFees(); // no-op if already calculated
         // Problems take priority over details, so a row with both shows type 2.
         return !_feeProblems1.isEmpty() ? 2 : _feeDetails1.isEmpty() ? 0 : 1;
      }

      public String getFees1ToolTip() {
         calculateFees(); // no-op if already calculated

         if (!_feeProblems1.isEmpty()) {
            // Fee details come first, then a rule, then the sorted problems highlighted in yellow.
            return "<html>" + StringUtil.join("<br>", _feeDetails1) + "<br><hr><font bgcolor=\"yellow\">" + StringUtil.join("<br>", _feeProblems1) + "</font></html>";
         }
         // else no problems
         return "<html>" + StringUtil.join("<br>", _feeDetails1) + "</html>";
      }

      public DecimalValue getFeesUSD1() {
         calculateFees(); // no-op if already calculated
         return _feesUSD1;
      }

      public int getFees2TipType() {
         calculateFees(); // no-op if already calculated
         return !_feeProblems2.isEmpty() ? 2 : _feeDetails2.isEmpty() ? 0 : 1;
      }

      public String getFees2ToolTip() {
         calculateFees(); // no-op if already calculated

         if (!_feeProblems2.isEmpty()) {
            return "<html>" + StringUtil.join("<br>", _feeDetails2) + "<br><hr><font bgcolor=\"yellow\">" + StringUtil.join("<br>", _feeProblems2) + "</font></html>";
         }
         // else no problems
         return "<html>" + StringUtil.join("<br>", _feeDetails2) + "</html>";
      }

      public DecimalValue getFeesUSD2() {
         calculateFees(); // no-op if already calculated
         return _feesUSD2;
      }


      /** Gets the USD equivalent amount for the specified DealFinancials, or null if not convertable. */
      private DecimalValue usdEquiv(final DealFinancials finianicalValue) {
         if (finianicalValue == null || ccypairValue == null) {
            return null;
         }
         // If USD is a leg, that leg's amount is returned as is, with no rate and no rounding.
         // Otherwise the base rate is used first; for example, 1,000,000 base at 1.10 gives
         // 1,100,000.0000.
         if (ccypairValue.getBaseCurrency().equals(USD)) {
            return finianicalValue.getAmount();
         }
         else if (ccypairValue.getCounterCurrency().equals(USD)) {
            return finianicalValue.getCounterAmount();
         }
         else {
            if (baseUSDValuation != null) {
               return finianicalValue.getAmount().multiply(baseUSDValuation).roundToFractionDigits(4);
            }
            else if (counterUSDValuation != null) {
               return finianicalValue.getCounterAmount().multiply(counterUSDValuation).roundToFractionDigits(4);
            }
            else {
               // A pair with no usable rate records a problem every time it is asked for, and
               // returns null.
               addProblem("Unable to convert " + ccypairValue.getBaseCurrency() + "/" + ccypairValue.getCounterCurrency() + " to USD");
               return null; // fail
            }
         }
      }

      /** Gets the USD equivalent amount for the specified DecimalValue, in the specified currency, or null if not convertable. */
      private DecimalValue usdEquiv(final DecimalValue amount, final Currency fromCCY) {
         if (amount == null || fromCCY == null) {
            return null; // can't be converted
         }
         // USD amounts pass through unrounded. Only currencies in the pair can be converted; any
         // other currency records a problem.
         if (fromCCY.equals(USD)) {
            return amount;
         }
         else if (fromCCY.equals(ccypairValue.getBaseCurrency()) && baseUSDValuation != null) {
            return amount.multiply(baseUSDValuation).roundToFractionDigits(4);
         }
         else if (fromCCY.equals(ccypairValue.getCounterCurrency()) && counterUSDValuation != null) {
            return amount.multiply(counterUSDValuation).roundToFractionDigits(4);
         }

         addProblem("Unable to convert " + fromCCY + " to USD");
         return null; // fail
      }
   } // end of nested class RowData

}
