package com.tallero.util;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.holiday.HolidayTableMgr;
import com.tallero.room.Room;
import com.tallero.room.RoomDelta;
import com.sydatro.gui.HierarchicalName;
import com.sydatro.gui.HierarchicalNameFragment;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableList;
import com.sydatro.math.DecimalValue;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Provides methods for computing names to apply to Rooms.
 * As such it will maintain rules for naming Rooms.
 */
public class RoomNameUtil {

  /**
   * Static helpers only; never instantiated.
   */
  private RoomNameUtil () { }


  private static final LoggingContext log = LoggingContext.Factory.create(RoomNameUtil.class);


  /**
   * Implemented to help with naming spot Rooms.
   */
  public static final String SPOT_TENOR = "SPOT";


  // **********************************************************
  //                       HierachicalName support
  // **********************************************************

  /**
   * Provides the HierarchicalNames to use for a Room in a hierarchical representation.
   */
  public static interface HierarchyHelper {

    /**
     * Must return an empty ImmutableList for a non-{@linkplain Room#isActive active} Room.
     */
    public ImmutableList<HierarchicalName> getNamesForRoom (Room room);


    /**
     * May return a constant HierarchicalNameFragment, which would not necessarily be the
     * last HierarchicalNameFragment in any HierarchicalNames returned by {@link #getNamesForRoom}.
     */
    public HierarchicalNameFragment getLastFragmentForRoom (Room room);

  }


  /**
   * Read and written only under the class lock. The getter fills in a DefaultHierarchyHelper when
   * this is null.
   */
  private static HierarchyHelper hierarchyHelper;


  /**
   * Set the HierchyHelper used by RoomNameUtil.
   */
  public static synchronized void setHierarchyHelper (HierarchyHelper hierarchyHelper) {
    RoomNameUtil.hierarchyHelper = hierarchyHelper;
  }


  /**
   * Returns the HierchyHelper used by RoomNameUtil.
   */
  public static synchronized HierarchyHelper getHierarchyHelper () {
    if (hierarchyHelper == null) {
      hierarchyHelper = new DefaultHierarchyHelper();
    }
    return hierarchyHelper;
  }


  // **********************************************************
  //                       Room Name support
  // **********************************************************


  public static String getShortLotSize (DecimalValue value) {
    return appendShortLotSize(new StringBuffer(),value).toString();
  }


  /**
   * Appends the value in millions ("mm") or thousands ("k") where that is shorter, else in full.
   */
  public static StringBuffer appendShortLotSize (StringBuffer result,DecimalValue value) {
    final String valueString = value.toString();

    try {
      String mm = value.divide(1000000L,RoundingMode.UNNECESSARY).toString();
      String k = value.divide(1000L,RoundingMode.UNNECESSARY).toString();

      // Uses millions only when the value is at least a million, the "mm" form is no more than one
      // character longer than the "k" form, and the result is not longer than the full value. If
      // 1500000 prints as "1500000", mm is "1.5" and k is "1500", giving "1.5mm".
      if (mm.charAt(0) != '0'
          && mm.length() <= k.length() + 1      // Shouldn't make it longer
          && mm.length() + 2 <= valueString.length()) {
        return result.append(mm).append("mm");
      }
    
      // If 500000 prints as "500000", mm is "0.5", so millions are skipped. k is "500", giving
      // "500k".
      if (k.charAt(0) != '0'
          && k.length() + 1 <= valueString.length()) {
        return result.append(k).append("k");
      }

      // Must be a weird size, show it fully.
    } catch (ArithmeticException e) {
      // Cannot be divided exactly, show it fully.
    }

    // Reached when neither short form fits or either division would need rounding.
    return result.append(valueString);
  }


  public static String computeFixedName (Currency lotCurrency,Currency quotedCurrency,DecimalValue lotSize,
                                         long settlementTime) {
    StringBuilder result = new StringBuilder();
    result.append(lotCurrency).append(':').append(quotedCurrency);
    result.append(' ');
    result.append(Day.get(settlementTime).getYMD("-"));
    // A null lot size leaves the size off the name.
    if (lotSize != null) {
      result.append(' ').append(getShortLotSize(lotSize));
    }
    return result.toString();
  }


  public static String computeRelativeName (Currency lotCurrency,Currency quotedCurrency,DecimalValue lotSize,
                                            String tenor) {
    StringBuilder result = new StringBuilder();
    result.append(lotCurrency).append(':').append(quotedCurrency);
    result.append(' ').append(tenor);
    // A null lot size, or one whose longValue is 1 or less, gets the " RFQ" suffix, matching
    // isRFQRoom.
    if (lotSize != null && lotSize.longValue() > 1) {
      result.append(' ').append(getShortLotSize(lotSize));
    } else {
      result.append(" RFQ");
    }
    return result.toString();
  }


  public static boolean isRFQRoom (Room room) {
    return room.getLotSize() == null || room.getLotSize().longValue() <= 1L;
  }


  /**
   * Returns true if the Room is for standard-sized 1000000 transactions.
   */
  public static boolean isStandardSizeRoom (Room room) {
    // Lot size must be non-null here. isRFQRoom, by contrast, treats null as an RFQ Room.
    return room.getLotSize().longValue() == 1000000L;
  }


  /**
   * Determines whether this room is a spot Room based on the number of business days from spot.
   */
  public static boolean isSpotRoom (Room r) {
    return r.getBusinessDaysFromSpot() == 0;
  }


  /**
   * Orders by lot currency, quoted currency, lot size, settlement time, then PK. Lot sizes must be
   * non-null.
   */
  public static class RoomComparator implements Comparator<Room> {
    public int compare (Room r0,Room r1) {
      // First compare by lot currency:
      int cmp = r0.getLotCurrency().compareTo(r1.getLotCurrency());
      if (cmp != 0) {
        return cmp;
      }

      // Then by quoted currency:
      cmp = r0.getQuotedCurrency().compareTo(r1.getQuotedCurrency());
      if (cmp != 0) {
        return cmp;
      }

      // Then by lot size:
      cmp = r0.getLotSize().compareTo(r1.getLotSize());
      if (cmp != 0) {
        return cmp;
      }

      // Then by settlement time:
      cmp = (r0.getSettlementTime() == r1.getSettlementTime()) ? 0
        : (r0.getSettlementTime() < r1.getSettlementTime() ? -1 : 1);
      if (cmp != 0) {
        return cmp;
      }

      // Finally by PK
      return r0.getPK().compareTo(r1.getPK());
    }
  }


  /**
   * Given CurrencyPair info and Room info, fills out time delta fields
   * on a RoomDelta, specifically:
   * <ul>
   * <li>TradingSessionTime</li>
   * <li>Tenor</li>
   * <li>RelativeName</li>
   * <li>BusinessDaysFromNow</li>
   * <li>CalendarDaysFromNow</li>
   * <li>BusinessDaysFromSpot</li>
   * <li>CalendarDaysFromSpot</li>
   * <li>PriceIncrement</li>
   * <li>DisplayPrecision</li>
   * </ul>
   *
   * @see com.tallero.util.TradingSessionUtil#applyForwardDayCount
   * @see com.tallero.util.TradingSessionUtil#getTenor
   */
  public static RoomDelta getRoomTradingSessionDelta (final long now,final CurrencyPair pair,
                                                      Currency lotCurrency,Currency quotedCurrency,long settlementTime,DecimalValue lotSize,
                                                      String tenor,DecimalValue spotPriceIncrement,DecimalValue forwardPriceIncrement,HolidayTableMgr htmgr) {
    // With no pair, spot is assumed to be 2 days out, there is no relative tenor, and relativeName
    // is "".
    final int daysToSpot = pair == null ? 2 : pair.getDaysToSpot(); // Default of 2
    // today depends on the tenor and drives spot and tenor. todayCal is the trade day and drives
    // the "from now" counts and the session time.
    final Day today = TradingSessionUtil.getReferenceDay(tenor,now);
    final Day todayCal = TradingSessionUtil.getTradeDay(now);
    final long tradingSessionTime = todayCal.getTimeNoonUTC();
    final Day spotDay = TradingSessionUtil.applyForwardDayCount(lotCurrency,quotedCurrency,daysToSpot,today,htmgr);
    final Day settlementDay = Day.get(settlementTime);
    final int businessDaysFromSpot = settlementDay.subtractBusinessDays(spotDay);
    final int calendarDaysFromSpot = settlementDay.subtract(spotDay);
    final int businessDaysFromNow = settlementDay.subtractBusinessDays(todayCal);
    final int calendarDaysFromNow = settlementDay.subtract(todayCal);
    final String relativeTenor = pair == null ? null : TradingSessionUtil.getTenor(pair,settlementDay,today,null,htmgr);
    final String relativeName = relativeTenor == null ? "" 
      : RoomNameUtil.computeRelativeName(lotCurrency,quotedCurrency,lotSize,relativeTenor);
    // Without a relative tenor, the settlement day names the tenor
    if (relativeTenor == null) {
      // The tenor argument is overwritten here. Its only effect is on the reference day above.
      tenor = settlementDay.toString();
    } else {
      tenor = relativeTenor;
    }

    // Spot and forwards may be quoted with different price increments.
    DecimalValue priceIncrement = (businessDaysFromSpot == 0)
      ? spotPriceIncrement
      : forwardPriceIncrement;
    // The precision is the negated place of the increment's least significant digit. If that place
    // is -4, as for 0.0001, the precision is 4. The chosen increment must be non-null.
    int displayPrecision = -priceIncrement.getLeastSignificantDigitPlace();

    return RoomDelta.NO_CHANGE
      .withSetTenor(tenor)
      .withSetRelativeName(relativeName)
      .withSetTradingSessionTime(tradingSessionTime)
      .withSetBusinessDaysFromNow(businessDaysFromNow)
      .withSetCalendarDaysFromNow(calendarDaysFromNow)
      .withSetBusinessDaysFromSpot(businessDaysFromSpot)
      .withSetCalendarDaysFromSpot(calendarDaysFromSpot)
      .withSetPriceIncrement(priceIncrement)
      .withSetDisplayPrecision(displayPrecision);
  }


  /**
   * Defers to the HierarchyHelper for {@link Room}s.
   * @see #getHierarchyHelper
   */
  public static ImmutableList<HierarchicalName> getRoomHierarchicalNames (Room room) {
    return getHierarchyHelper().getNamesForRoom(room);
  }


  /**
   * Defers to the HeirarchyHelper for {@link Room}s.
   * @see #getHierarchyHelper
   */
  public static HierarchicalNameFragment getRoomHierarchicalNameLastFragment (Room room) {
    return getHierarchyHelper().getLastFragmentForRoom(room);
  }


  /**
   * Names Rooms by formatting them with a leaf format, placed under each of a set of
   * parent formats (by value date, by currencies, and a top-level entry for spot Rooms by default).
   * Parent formats which produce an empty String are skipped.
   */
  public static class DefaultHierarchyHelper implements HierarchyHelper {
    public DefaultHierarchyHelper () {
      // Argument 19 in choice form: 0 gives " (SPOT)" on the leaf and the third parent "/[93]".
      // Other values give "", and empty parents are skipped, so only such Rooms get that third
      // name.
      this("{1}{19,choice,-1#|0# (SPOT)|1#}",
           new String[] {"/[90]By Value Date/[0]{14,date,yyyy-MM-dd (EEE)}/[0]",
                         "/[91]By Currencies/[0]{5}:{8}/[0]",
                         "{19,choice,-1#|0#/[93]|1#}"});
    }


    public DefaultHierarchyHelper (String hierLeafFormat,String[] hierParentsFormats) {
      // All formats use UTC, so formatted dates do not shift with the local time zone.
      _leafFmt = new FastMessageFormat(hierLeafFormat,
                                       Day.TZ_UTC);
      _formats = new FastMessageFormat[hierParentsFormats.length];
      for (int i=0;i<hierParentsFormats.length;i++) {
        _formats[i] = new FastMessageFormat(hierParentsFormats[i],
                                            Day.TZ_UTC);
      }
    }


    private final FastMessageFormat _leafFmt;
    private final FastMessageFormat[] _formats;


    protected String getLeafName (Room room) {
      try {
        // If formatting fails, the fixed name is used, so a leaf name is always returned.
        return room.format(_leafFmt);
      } catch (RuntimeException e) {
        // Fall back to the fixed name.
        log.warn("DefaultHierarchyHelper.getLeafName: " + e);
        log.debug("DefaultHierarchyHelper.getLeafName",e);
        return room.getFixedName();
      }
    }


    public ImmutableList<HierarchicalName> getNamesForRoom (Room room) {
      // Keeps the HierarchyHelper contract: inactive Rooms get an empty list.
      if (!room.isActive()) {
        return ImmutableList.empty();
      }
      final ArrayList<HierarchicalName> result = new ArrayList<HierarchicalName>(3);
      final String leafName = getLeafName(room);
      // A parent format that throws is logged and skipped; the remaining formats still produce
      // names.
      for (FastMessageFormat fmt : _formats) {
        try {
          final String hierName = room.format(fmt);
          if (hierName.length() != 0) {
            result.add(new HierarchicalName(hierName + leafName));
          }
        } catch (RuntimeException e) {
          log.warn("DefaultHierarchyHelper.getNamesForRoom: " + e);
          log.debug("DefaultHierarchyHelper.getNamesForRoom",e);
        }
      }
      return new ImmutableList<HierarchicalName>(result);
    }


    public HierarchicalNameFragment getLastFragmentForRoom (Room r) {
      return new HierarchicalNameFragment(getLeafName(r),
                                          0,
                                          '\0',
                                          null);
    }

  }


}
