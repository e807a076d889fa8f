package com.tallero.order;

import com.tallero.api.FIXCompatibleProperties;
import com.tallero.api.FIXOrderTags;
import com.tallero.node.NodePKSet;
import com.sydatro.math.DecimalValue;
import com.sydatro.text.FastDateFormat;
import com.sydatro.text.NonReentrantCalendar;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FIXOrderProperties extends FIXCompatibleProperties implements FIXOrderTags {
    private static final Map<String, String> TAG_NAMES = new HashMap<String, String>();
    private static final Map<String, String> TAGS_BY_NAME = new HashMap<String, String>();
    private static final Map<String, String> TAG_VALUES = new HashMap<String, String>();
    private static final Map<String, String> EXEC_INST_PARTS = new HashMap<String, String>();
    private static final Map<String, String> TIME_IN_FORCE_VALUES = new HashMap<String, String>();
    private static final Map<String, String> OFFSET_TYPES = new HashMap<String, String>();
    private static final Map<String, String> PEG_PRICE_TYPES = new HashMap<String, String>();
    private static final Map<String, String> AVG_INST_VALUES = new HashMap<String, String>();
    private static final Set<String> FIRST_CLASS_TAGS;
    private static final Set<String> OCO_REMOVE_TAGS;
    
    private static void registerTag(String tag, String name) {
        TAG_NAMES.put(tag, name);
        TAGS_BY_NAME.put(name, tag);
    }
    
    static {
        registerTag("11", "ClOrdID");
        TAGS_BY_NAME.put("Ticket", "11");
        TAGS_BY_NAME.put("TICKET", "11");
        
        registerTag("15", "Currency");
        
        registerTag("18", "ExecInst");
        TAG_VALUES.put("18=G", "ALL_OR_NONE");
        TAG_VALUES.put("18=Q", "KILLED_ON_DISCONNECT");
        TAG_VALUES.put("18=H", "SURVIVES_AFTER_DISCONNECT");
        TAG_VALUES.put("18=b", "STRICT_LIMIT");
        TAG_VALUES.put("18=g", "EXTERNAL_ROUTING_ALLOWED");
        TAG_VALUES.put("18=h", "EXTERNAL_ROUTING_NOT_ALLOWED");
        TAG_VALUES.put("18=G Q", "ALL_OR_NONE+KILLED_ON_DISCONNECT");
        TAG_VALUES.put("18=G H", "ALL_OR_NONE+SURVIVES_AFTER_DISCONNECT");
        TAG_VALUES.put("18=H b", "SURVIVES_AFTER_DISCONNECT+STRICT_LIMIT");
        TAG_VALUES.put("18=H h", "SURVIVES_AFTER_DISCONNECT+EXTERNAL_ROUTING_NOT_ALLOWED");
        TAG_VALUES.put("18=Q b", "KILLED_ON_DISCONNECT+STRICT_LIMIT");
        TAG_VALUES.put("18=Q h", "KILLED_ON_DISCONNECT+EXTERNAL_ROUTING_NOT_ALLOWED");
        
        registerTag("49", "SenderCompID");
        
        registerTag("50", "SenderSubID");
        
        registerTag("58", "Text");
        
        registerTag("59", "TimeInForce");
        TAG_VALUES.put("59=0", "DAY");
        TAG_VALUES.put("59=1", "GOOD_TILL_CANCEL");
        TAG_VALUES.put("59=3", "IMMEDIATE_OR_CANCEL");
        TAG_VALUES.put("59=4", "FILL_OR_KILL");
        TAG_VALUES.put("59=6", "GOOD_TILL_DATE");
        TAG_VALUES.put("59=9", "GOOD_TILL_ELAPSED");
        
        registerTag("99", "StopPx");
        
        registerTag("110", "MinQty");
        
        registerTag("111", "MaxFloor");
        
        registerTag("126", "ExpireTime");
        
        registerTag("211", "PegOffsetValue");
        
        registerTag("432", "ExpireDate");
        
        registerTag("836", "PegOffsetType");
        TAG_VALUES.put("836=0", "PRICE");
        TAG_VALUES.put("836=1", "PIPS");
        TAG_VALUES.put("836=2", "TICKS");
        TAG_VALUES.put("836=8", "CCY1_PL");
        TAG_VALUES.put("836=9", "CCY2_PL");
        
        registerTag("838", "PegRoundDirection");
        TAG_VALUES.put("838=1", "MORE_AGGRESSIVE");
        TAG_VALUES.put("838=2", "MORE_PASSIVE");
        
        registerTag("840", "PegScope");
        TAG_VALUES.put("840=3", "GLOBAL");
        TAG_VALUES.put("840=4", "EXCLUDE_LOCAL");
        
        registerTag("1028", "ManualOrderIndicator");
        TAG_VALUES.put("1028=Y", "MANUAL");
        TAG_VALUES.put("1028=N", "AUTOMATED");
        
        registerTag("1089", "MatchIncrement");
        
        registerTag("1094", "PegPriceType");
        TAG_VALUES.put("1094=2", "MID_PRICE_PEG");
        TAG_VALUES.put("1094=4", "MARKET_PEG");
        TAG_VALUES.put("1094=5", "PRIMARY_PEG");
        TAG_VALUES.put("1094=7", "VWAP");
        
        registerTag("1107", "TriggerPriceType");
        TAG_VALUES.put("1107=1", "BEST_OFFER");
        TAG_VALUES.put("1107=3", "BEST_BID");
        
        registerTag("1138", "DisplayQty");
        
        registerTag("7727", "AllocationStrategy");
        
        registerTag("7728", "TargetNodes");
        
        registerTag("7729", "RoutingGroupMask");
        TAG_VALUES.put("7729=-1", "ROUTING_UNLIMITED");
        
        registerTag("7730", "AutoTPClOrdID");
        
        registerTag("7731", "AutoTPPrice");
        
        registerTag("7732", "AutoTPOffsetValue");
        
        registerTag("7733", "AutoTPOffsetType");
        TAG_VALUES.put("7733=0", "PRICE");
        TAG_VALUES.put("7733=1", "PIPS");
        TAG_VALUES.put("7733=2", "TICKS");
        TAG_VALUES.put("7733=8", "CCY1_PL");
        TAG_VALUES.put("7733=9", "CCY2_PL");
        
        registerTag("7740", "AutoSLClOrdID");
        
        registerTag("7741", "AutoSLPrice");
        
        registerTag("7742", "AutoSLOffsetValue");
        
        registerTag("7743", "AutoSLOffsetType");
        TAG_VALUES.put("7743=0", "PRICE");
        TAG_VALUES.put("7743=1", "PIPS");
        TAG_VALUES.put("7743=2", "TICKS");
        TAG_VALUES.put("7743=7", "USD_PL");
        TAG_VALUES.put("7743=8", "CCY1_PL");
        TAG_VALUES.put("7743=9", "CCY2_PL");
        
        registerTag("7750", "OcoClOrdID");
        
        registerTag("7751", "OcoStopPx");
        
        registerTag("7752", "OcoStopLimitPx");
        
        registerTag("7753", "OcoStopTriggerPriceType");
        
        registerTag("7761", "PegOffsetNegatedIfSelling");
        
        registerTag("7762", "AvgPxLimit");
        
        registerTag("7763", "AveragingInst");
        TAG_VALUES.put("7763=M", "MANUAL");
        TAG_VALUES.put("7763=A", "AUTO_AGGREGATE");
        TAG_VALUES.put("7763=C", "ONE_BLOCK_PER_CHAIN");
        TAG_VALUES.put("7763=O", "ONE_BLOCK_PER_ORDER");
        TAG_VALUES.put("7763=F", "ON_COMPLETE_FILL_ONLY");
        
        registerTag("7771", "ThrottleSeparation");
        
        registerTag("7772", "ThrottleGroup");
    }
    
    static {
        EXEC_INST_PARTS.put("AON", "G");
        EXEC_INST_PARTS.put("ALL_OR_NONE", "G");
        EXEC_INST_PARTS.put("KILLED_ON_DISCONNECT", "Q");
        EXEC_INST_PARTS.put("SURVIVES_AFTER_DISCONNECT", "H");
        EXEC_INST_PARTS.put("STRICT_LIMIT", "b");
        EXEC_INST_PARTS.put("NO_PRICE_IMPROVEMENT", "b"); // additional alias
        EXEC_INST_PARTS.put("EXTERNAL_ROUTING_ALLOWED", "g");
        EXEC_INST_PARTS.put("EXTERNAL_ROUTING_NOT_ALLOWED", "h");
        TIME_IN_FORCE_VALUES.put("DAY", "0");
        TIME_IN_FORCE_VALUES.put("WTB", "1"); // additional alias for GTC
        TIME_IN_FORCE_VALUES.put("GTC", "1");
        TIME_IN_FORCE_VALUES.put("GOOD_TILL_CANCEL", "1");
        TIME_IN_FORCE_VALUES.put("IOC", "3");
        TIME_IN_FORCE_VALUES.put("IMMEDIATE_OR_CANCEL", "3");
        TIME_IN_FORCE_VALUES.put("FOK", "4");
        TIME_IN_FORCE_VALUES.put("FILL_OR_KILL", "4");
        TIME_IN_FORCE_VALUES.put("GTD", "6");
        TIME_IN_FORCE_VALUES.put("GOOD_TILL_DATE", "6");
        TIME_IN_FORCE_VALUES.put("GTE", "9");
        TIME_IN_FORCE_VALUES.put("GOOD_TILL_ELAPSED", "9");
        OFFSET_TYPES.put("PRICE", "0");
        OFFSET_TYPES.put("PIPS", "1");
        OFFSET_TYPES.put("TICKS", "2");
        OFFSET_TYPES.put("CCY1", "8");
        OFFSET_TYPES.put("CCY1_PL", "8");
        OFFSET_TYPES.put("CCY2", "9");
        OFFSET_TYPES.put("CCY2_PL", "9");
        PEG_PRICE_TYPES.put("MID_PRICE_PEG", "2");
        PEG_PRICE_TYPES.put("MARKET_PEG", "4");
        PEG_PRICE_TYPES.put("PRIMARY_PEG", "5");
        PEG_PRICE_TYPES.put("VWAP", "7");
        AVG_INST_VALUES.put("MANUAL", "M");
        AVG_INST_VALUES.put("AUTO_AGGREGATE", "A");
        AVG_INST_VALUES.put("ONE_BLOCK_PER_CHAIN", "C");
        AVG_INST_VALUES.put("ONE_BLOCK_PER_ORDER", "O");
        AVG_INST_VALUES.put("ON_COMPLETE_FILL_ONLY", "F");
    }
    
    static {
        FIRST_CLASS_TAGS = new HashSet<String>(Arrays.asList(new String[]{"11", "18", "59", "99", "110", "111", "126", "432", "1028", "1089", "1107", "1138", "7762", "7727", "7729", "7728"}));
        OCO_REMOVE_TAGS = new HashSet<String>(Arrays.asList(new String[]{"7751", "7752", "7750", "7753", "211", "836", "1094", "840", "838", "7761", "1107"}));
    }
    
    private static final Normalizer NORMALIZER = new Normalizer() {
        public String getNormalizedForm(String tag, String stringValue) {
            return normalize(tag, stringValue);
        }
    };
    
    public static FIXOrderProperties parse(String fixData) {
        return parse(fixData, DEFAULT_SPLIT_PATTERN);
    }
    
    public static FIXOrderProperties parse(String fixData, Pattern pattern) {
        return new FIXOrderProperties(fixData, pattern);
    }
    
    public static FIXOrderProperties get(Order order) {
        return new FIXOrderProperties(order);
    }
    
    public static final String FIX_DATA_DELIM = ";";
    public static final Pattern FIX_DATA_DELIM_PATTERN = Pattern.compile(FIX_DATA_DELIM);
    private static final Pattern PATTERN_BR1 = Pattern.compile("ifdoneBR1=pt([0-9.]+),stm([0-9.]+)");
    private static final Pattern PATTERN_PARENT = Pattern.compile("parent=([0-9.]+)");
    private static final Pattern PATTERN_CHILD = Pattern.compile("child=([0-9.]+)");
    private static final Pattern DEFAULT_SPLIT_PATTERN = Pattern.compile("[;\u0001]");
    
    public static String formatAsUTCTimestamp(long utcMillis) {
        return FMT_DATETIME_NO_MILLIS.format(utcMillis);
    }
    
    private static final FastDateFormat FMT_TIME_NO_MILLIS = FastDateFormat.getInstance("HH:mm:ss", Day.TZ_UTC);
    private static final FastDateFormat FMT_DATETIME_NO_MILLIS = FastDateFormat.getInstance("yyyyMMdd-HH:mm:ss", Day.TZ_UTC);
    
    public FIXOrderProperties() {
        super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, null, null, NORMALIZER);
    }
    
    private FIXOrderProperties(String fixData, Pattern pattern) {
        super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, fixData, pattern, NORMALIZER);
        getDefiniteProblems(); // fills the problem lists first, so the problem added below is kept
        try {
            getExpirationTime(System.currentTimeMillis());
        } catch (IllegalArgumentException ex) {
            addDefiniteProblem(ex.getMessage());
        }
    }
    
    private FIXOrderProperties(Order order) {
        super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, null, null, NORMALIZER);
        
        if (order.getClientOrderID().length() != 0) {
            super.put("11", order.getClientOrderID());
        }
        
        List<String> parts = new ArrayList<String>();
        if (order.isAllOrNone()) {
            parts.add("G");
        }
        if (order.isKilledOnDisconnect()) {
            parts.add("Q");
        } else {
            parts.add("H");
        }
        if (order.isStrictLimit()) {
            parts.add("b");
        }
        if (order.isExternalRoutingNotAllowed()) {
            parts.add("h");
        }
        super.put("18", StringUtil.join(" ", parts));
        
        if (order.isAveragePriceLimit()) {
            super.put("7762", "Y");
        }
        
        // sets TimeInForce, plus ExpireDate/Time if needed
        char ct = order.getProcessingType();
        long expiration = order.getExpirationTime();
        if (ct == 'I') {
            super.put("59", "3");
        } else if (ct == 'K') {
            super.put("59", "4");
        } else if (expiration == 0L) {
            super.put("59", "1");
        } else {
            Day today = Day.getNewYorkBusinessDay(System.currentTimeMillis());
            Calendar expirationCal = NonReentrantCalendar.getInstanceForLocalUseOnly(Day.TZ_NEWYORK,
                    Locale.US);
            expirationCal.setTimeInMillis(expiration);
            int dow = expirationCal.get(Calendar.DAY_OF_WEEK);
            int hr = expirationCal.get(Calendar.HOUR_OF_DAY);
            int min = expirationCal.get(Calendar.MINUTE);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY && hr == 16 && min == 59) {
                Day expiration2 = Day.getNewYorkBusinessDay(expiration);
                if (expiration2.equals(today)) {
                    super.put("59", "0"); // DAY
                } else {
                    super.put("59", "6"); // GOOD_TILL_DATE
                    super.put("432", expiration2.toString());
                }
            } else {
                if (expiration - order.getCreatedTime() > 600000L) {
                    super.put("59", "6"); // GOOD_TILL_DATE
                    super.put("126", formatAsUTCTimestamp(expiration));
                } else {
                    super.put("59", "9"); // GOOD_TILL_ELAPSED
                    super.put("126", FMT_TIME_NO_MILLIS.format(expiration - order.getCreatedTime()));
                }
            }
        }
        
        if (order.getMinimumMatchSize() != null) {
            super.put("110", order.getMinimumMatchSize().toString());
        }
        if (order.getMatchSizeIncrement() != null) {
            super.put("1089", order.getMatchSizeIncrement().toString());
        }
        
        if (order.getSourceType() != ' ') {
            super.put("1028", "N");
        }
        
        if (order.isWrongSideStop()) {
            super.put("1107", order.getSide() == 0 ? "1" : "3");
        }
        
        if (order.getSize() != null && order.getSize().compareTo(order.getSizeToShow()) != 0) {
            super.put("1138", order.getSizeToShow().abs().toString());
        }
        
        if (order.getAllocationStrategy() != null && order.getAllocationStrategy().length() != 0) {
            super.put("7727", order.getAllocationStrategy());
        }
        
        if (order.getRoutingGroupMask() != -1 &&
                order.getRoutingGroupMask() != -4) {
            super.put("7729", String.valueOf(order.getRoutingGroupMask()));
        }
        
        if (order.getTargetNodes() != null) {
            super.put("7728", order.getTargetNodes().toString('|', false, false));
        }
        
        String customOrderInfo = order.getFixData();
        if (customOrderInfo.length() != 0) {
            putFields(customOrderInfo, FIX_DATA_DELIM_PATTERN);
        } else {
            customOrderInfo = order.getCustomOrderInfo();
            Matcher m = PATTERN_BR1.matcher(customOrderInfo);
            if (m.find()) {
                super.put("7732", m.group(1));
                super.put("7742", m.group(2));
                customOrderInfo = removeMatchedSubstring(customOrderInfo, m, ";,|");
            }
            m = PATTERN_PARENT.matcher(customOrderInfo);
            if (m.find()) {
                customOrderInfo = removeMatchedSubstring(customOrderInfo, m, ";,|");
            }
            m = PATTERN_CHILD.matcher(customOrderInfo);
            if (m.find()) {
                customOrderInfo = removeMatchedSubstring(customOrderInfo, m, ";,|");
            }
            putFields(customOrderInfo, FIX_DATA_DELIM_PATTERN);
        }
        
    }
    
    private static String normalize(String tag, String stringValue) {
        if ("15".equals(tag)) {
            return normalizeAsCurrencyCode(stringValue);
        }
        
        String newNV;
        
        if ("18".equals(tag)) {
            String[] parts = stringValue.split(" ");
            boolean foundAny = false;
            for (int ix = parts.length - 1; ix >= 0; ix--) {
                String tagin = parts[ix];
                newNV = EXEC_INST_PARTS.get(tagin);
                if (newNV != null) {
                    parts[ix] = newNV;
                    foundAny = true;
                }
            }
            if (!foundAny) {
                return stringValue;
            }
            
            return parts.length == 1 ? parts[0] : StringUtil.join(" ", parts);
        }
        
        if ("59".equals(tag)) {
            newNV = TIME_IN_FORCE_VALUES.get(stringValue);
            return newNV != null ? newNV : stringValue;
        }
        
        if ("1028".equals(tag)) {
            return stringValue.equals("MANUAL") ? "Y" : stringValue.equals("AUTOMATED") ? "N" : stringValue;
        }
        
        if ("1107".equals(tag)) {
            return stringValue.equals("BEST_OFFER") ? "1" : stringValue.equals("BEST_BID") ? "3" : stringValue;
        }
        
        if ("7733".equals(tag) || "7743".equals(tag) || "836".equals(tag)) {
            newNV = OFFSET_TYPES.get(stringValue);
            return newNV != null ? newNV : normalizeAsCurrencyCode(stringValue);
        }
        
        if ("838".equals(tag)) {
            return stringValue.equals("MORE_AGGRESSIVE") ? "1" : stringValue.equals("MORE_PASSIVE") ? "2" : stringValue;
        }
        
        if ("840".equals(tag)) {
            return stringValue.equals("GLOBAL") ? "3" : stringValue.equals("EXCLUDE_LOCAL") ? "4" : stringValue;
        }
        
        if ("1094".equals(tag)) {
            newNV = PEG_PRICE_TYPES.get(stringValue);
            return newNV != null ? newNV : stringValue;
        }
        
        if ("7763".equals(tag)) {
            newNV = AVG_INST_VALUES.get(stringValue);
            return newNV != null ? newNV : stringValue;
        }
        
        return stringValue;
    }
    
    @Override
    protected void check(String tag, String stringValue) {
        String[] parts;
        if ("11".equals(tag)) {
            checkLength(tag, stringValue, 30, true);
        } else if ("15".equals(tag)) {
            try {
                Currency.get(stringValue);
            } catch (Exception ex) {
                addDefiniteProblem(tagDesc(tag) + ": " + ex.getMessage());
            }
        } else if ("18".equals(tag)) {
            parts = stringValue.split(" ");
            for (String part : parts) {
                checkSingleCharValue(tag, part, "GQHbgh");
            }
        } else if ("49".equals(tag) || "50".equals(tag) || "7772".equals(tag)) {
            checkLength(tag, stringValue, 20, true);
        } else if ("58".equals(tag)) {
            checkLength(tag, stringValue, 100, false);
        } else if ("59".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "013469");
        } else if ("432".equals(tag)) {
            try {
                Day.get(stringValue);
            } catch (ParseException ex) {
                addDefiniteProblem("Invalid " + tagDesc(tag) + ": " + ex.getMessage());
            }
        } else if ("126".equals(tag)) {
            try {
                StringUtil.parseFIXTime(stringValue);
            } catch (ParseException ex) {
                addDefiniteProblem("Invalid " + tagDesc(tag) + ": " + ex.getMessage());
            }
        } else if ("1028".equals(tag)) {
            checkYN(tag, stringValue);
        } else if ("110".equals(tag) || "1089".equals(tag)) {
            checkNumeric(tag, stringValue, true);
        } else if ("99".equals(tag) || "7751".equals(tag) || "7752".equals(tag)
                || "111".equals(tag) || "1138".equals(tag) || "7731".equals(tag)
                || "7732".equals(tag) || "7741".equals(tag) || "7742".equals(tag)) {
            checkNumeric(tag, stringValue, true);
        } else if ("211".equals(tag)) {
            checkNumeric(tag, stringValue, false);
        } else if ("1107".equals(tag) || "7753".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "13");
        } else if ("7730".equals(tag) || "7740".equals(tag) || "7750".equals(tag)) {
            checkLength(tag, stringValue, 20, true);
        } else if ("7733".equals(tag) || "7743".equals(tag) || "836".equals(tag)) {
            try {
                // accept any ISO currency code if not one of the defined offset types
                Currency.get(stringValue);
            } catch (Exception ex) {
                checkSingleCharValue(tag, stringValue, "01289");
            }
        } else if ("7727".equals(tag)) {
            checkLength(tag, stringValue, 100, false);
        } else if ("7729".equals(tag)) {
            try {
                int mask = stringValue.equals("ROUTING_UNLIMITED") ? -1 : Integer.parseInt(stringValue);
                if ((mask & 0xFFF) == 0) {
                    addDefiniteProblem(tagDesc(tag) + " cannot be zero");
                }
            } catch (NumberFormatException ex) {
                addDefiniteProblem(tagDesc(tag) + " must be a number");
            }
        } else if ("7728".equals(tag)) {
            try {
                new NodePKSet(stringValue);
            } catch (RuntimeException ex) {
                addDefiniteProblem(tagDesc(tag) + " parsing failed");
            }
        } else if ("838".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "12");
        } else if ("840".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "1234");
        } else if ("1094".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "2457");
        } else if ("7761".equals(tag)) {
            checkYN(tag, stringValue);
        } else if ("7762".equals(tag)) {
            checkYN(tag, stringValue);
        } else if ("7763".equals(tag)) {
            checkSingleCharValue(tag, stringValue, "MACOF");
        } else if ("7771".equals(tag)) {
            try {
                Integer.parseInt(stringValue);
            } catch (NumberFormatException ex) {
                addDefiniteProblem(tagDesc(tag) + " must be an integer");
            }
        } else {
            addPossibleProblem("Unrecognized tag " + tag + ", might be okay");
        }
        
        if (stringValue.indexOf('=') >= 0) {
            addPossibleProblem(tagDesc(tag) + " value contains an equals sign");
        }
    }
    
    public final String getClOrdID() {
        return get("11");
    }
    
    public final String getSenderCompID() {
        return get("49");
    }
    
    public final boolean isStop() {
        return get("99") != null;
    }
    
    public final boolean isOco() {
        return get("7751") != null;
    }
    
    public final DecimalValue getStopPrice() {
        String s = get("99");
        return s == null ? null : new DecimalValue(s);
    }
    
    public final DecimalValue getOcoStopPrice() {
        String s = get("7751");
        return s == null ? null : new DecimalValue(s);
    }
    
    public final DecimalValue getOcoStopLimitPrice() {
        String s = get("7752");
        return s == null ? null : new DecimalValue(s);
    }
    
    public final String getOcoClOrdID() {
        String clOrdID = get("11");
        if (clOrdID == null) {
            return null;
        }
        String ocoass = get("7750");
        return (ocoass == null ? "Oco:" : ocoass) + clOrdID;
    }
    
    public final boolean isAllOrNone() {
        String s = get("18");
        return s != null && s.contains("G");
    }
    
    public final boolean isKilledOnDisconnect() {
        String s = get("18");
        return s != null && s.contains("Q");
    }
    
    public final boolean isStrictLimit() {
        String s = get("18");
        return s != null && s.contains("b");
    }
    
    public final boolean isAveragePriceLimit() {
        return "Y".equals(get("7762"));
    }
    
    public final boolean isExternalRoutingNotAllowed() {
        String s = get("18");
        return s != null && s.contains("h");
    }
    
    public final boolean isWrongSideStop(int side) {
        return isWrongSideStop(get("1107"), side);
    }
    
    public final String getOrderFixData() {
        return getCustomOrderInfo();
    }
    
    public final String getCustomOrderInfo() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry e : getFieldMap().entrySet()) {
            String tag = (String) e.getKey();
            if (!FIRST_CLASS_TAGS.contains(tag)) {
                appendField(buf, tag, (String) e.getValue());
            }
        }
        
        if (this.isOco() && get("7750") == null) {
            appendField(buf, "7750", "AutoOCO:");
        }
        
        return buf.toString();
    }
    
    public final String getOcoFixData() {
        return getOcoCustomOrderInfo();
    }
    
    public final String getOcoCustomOrderInfo() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry e : getFieldMap().entrySet()) {
            String tag = (String) e.getKey();
            if (!FIRST_CLASS_TAGS.contains(tag) && !OCO_REMOVE_TAGS.contains(tag)) {
                appendField(buf, tag, (String) e.getValue());
            }
        }
        
        String triggerPriceType = get("7753");
        if (triggerPriceType != null) {
            appendField(buf, "1107", triggerPriceType);
        }
        
        return buf.toString();
    }
    
    private static void appendField(StringBuilder buf, String tag, String v) {
        if (buf.length() > 0) {
            buf.append(FIX_DATA_DELIM);
        }
        buf.append(tag).append('=');
        buf.append(FIX_DATA_DELIM_PATTERN.matcher(v).replaceAll("|"));
    }
    
    public final char getProcessingType() {
        String tinf = get("59");
        if ("3".equals(tinf)) {
            return 'I';
        } else if ("4".equals(tinf)) {
            return 'K';
        } else {
            return ' ';
        }
    }
    
    public final char getTimeInForce() {
        String tinf = get("59");
        if ("0".equals(tinf)) {
            return '0';
        } else if (tinf == null || "1".equals(tinf)) {
            return '1';
        } else if ("3".equals(tinf)) {
            return '3';
        } else if ("4".equals(tinf)) {
            return '4';
        } else if ("6".equals(tinf)) {
            return '6';
        } else if ("9".equals(tinf)) {
            return '9';
        } else {
            return '1';
        }
    }
    
    public final boolean isPastExpireDate(Day today, Day day) {
        String tinf = get("59");
        if ("0".equals(tinf)) {
            return day.compareTo(today) > 0;
        } else if ("6".equals(tinf)) {
            try {
                return day.compareTo(Day.get(get("432"))) > 0;
            } catch (Exception ex) {
                return day.compareTo(today) > 0;
            }
        } else {
            return false;
        }
    }
    
    /**
     * @return Number of ms (from epoch) when this Order will expire, or 0 if no expiration time applies.
     *         For GTE the time is relative to the passed-in time.
     * @throws IllegalArgumentException - if the TimeInForce value is not supported, or the
     *                                    ExpireDate/ExpireTime information is lacking or unparseable.
     */
    public final long getExpirationTime(long now) {
        String tinf = get("59");
        if (tinf == null || tinf.equals("0") || tinf.equals("1") || tinf.equals("3") || tinf.equals("4")) {
            return 0L;
        }
        try {
            if (tinf.equals("6")) { // GTD
                if (get("432") != null) {
                    return 0L;
                }
                String exptime = get("126");
                if (exptime != null) {
                    return StringUtil.parseFIXTime(exptime);
                }
                throw new IllegalArgumentException("TimeInForce=6 (GTD) requires either ExpireDate or ExpireTime");
            }
            if (tinf.equals("9")) { // GTE
                String exptime = get("126");
                if (exptime != null) {
                    return now + StringUtil.parseFIXTime(exptime) % 86400000L;
                }
                throw new IllegalArgumentException("TimeInForce=9 (GTE) requires ExpireTime");
            }
            throw new IllegalArgumentException("TimeInForce value '" + tinf + "' not supported");
        } catch (ParseException ex) {
            throw new IllegalArgumentException("ExpireDate(432) or ExpireTime(126) could not be parsed: "
                    + ex.getMessage());
        }
    }
    
    public final char getSourceType() {
        String mio = get("1028");
        if ("N".equals(mio)) {
            return 'F';
        }
        return ' ';
    }
    
    public final int getFlags(int side) {
        return (isAllOrNone() ? 4 : 0) + (isStrictLimit() ? 2 : 0)
                + (isAveragePriceLimit() ? 128 : 0)
                + (isWrongSideStop(get("1107"), side) ? 1 : 0)
                + (isExternalRoutingNotAllowed() ? 64 : 0);
    }
    
    public final int getOcoFlags(int side) {
        return (isWrongSideStop(get("7753"), side) ? 1 : 0)
                + (isExternalRoutingNotAllowed() ? 64 : 0);
    }
    
    private static boolean isWrongSideStop(String priceType, int side) {
        return priceType == null ? false : side == 0 && priceType.equals("1") || side == 1
                && priceType.equals("3");
    }
    
    public final DecimalValue getMinimumMatchSize() {
        String s = get("110");
        return s == null ? null : new DecimalValue(s);
    }
    
    public final DecimalValue getMatchSizeIncrement() {
        String s = get("1089");
        return s == null ? null : new DecimalValue(s);
    }
    
    public final DecimalValue getSizeToShow(DecimalValue orderSize) {
        String s = get("1138");
        if (s == null) {
            s = get("111");
        }
        if (s == null) {
            return orderSize;
        }
        DecimalValue lim = new DecimalValue(s);
        if (orderSize.signum() > 0) {
            return lim.compareTo(orderSize) < 0 ? lim : orderSize;
        } else {
            lim = lim.negate();
            return lim.compareTo(orderSize) > 0 ? lim : orderSize;
        }
    }
    
    public final String getText() {
        return get("58");
    }
    
    public final String getAveragingInst() {
        return get("7763");
    }
    
    public final String getAllocationStrategy() {
        return get("7727");
    }
    
    public final int getRoutingGroupMask() {
        String r = get("7729");
        return r == null ? -1 : Integer.parseInt(r);
    }
    
    public final NodePKSet getTargetNodes() {
        String t = get("7728");
        return t == null || t.length() == 0 ? null : new NodePKSet(t);
    }
    
    public final boolean isAutoTP() {
        return get("7731") != null || get("7732") != null;
    }
    
    public final boolean isAutoSL() {
        return get("7741") != null || get("7742") != null;
    }
    
}
