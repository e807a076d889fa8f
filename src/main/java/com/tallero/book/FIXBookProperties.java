package com.tallero.book;

import com.tallero.api.FIXCompatibleProperties;
import com.tallero.api.FIXMarketDataTags;
import com.tallero.util.TradingSessionUtil;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FIXBookProperties extends FIXCompatibleProperties implements FIXMarketDataTags {
    private static final Map<String, String> TAG_NAMES = new HashMap();
    private static final Map<String, String> TAGS_BY_NAME = new HashMap();
    private static final Map<String, String> TAG_VALUES = new HashMap();
    private static final Map<String, String> SCOPE_ALIASES = new HashMap();
    private static final FIXCompatibleProperties.Normalizer NORMALIZER;
    private static final Pattern DEFAULT_SPLIT_PATTERN;

    private static void registerTag(String tagNumber, String tagName) {
        TAG_NAMES.put(tagNumber, tagName);
        TAGS_BY_NAME.put(tagName, tagNumber);
    }

    public static FIXBookProperties parse(String PNode) {
        return parse(PNode, DEFAULT_SPLIT_PATTERN);
    }

    public static FIXBookProperties parse(String PNode, Pattern PSplitPattern) {
        return new FIXBookProperties(PNode, PSplitPattern);
    }

    public FIXBookProperties() {
        super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, (String)null, (Pattern)null, NORMALIZER);
    }

    private FIXBookProperties(String PNode, Pattern PSplitPattern) {
        super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, PNode, PSplitPattern, NORMALIZER);
    }

    private static String normalize(String PTag, String PValue) {
        if ("15".equals(PTag)) {
            return normalizeAsCurrencyCode(PValue);
        } else if ("546".equals(PTag)) {
            String scopeAlias = SCOPE_ALIASES.get(PValue);
            return scopeAlias != null ? scopeAlias : PValue;
        } else if ("7820".equals(PTag)) {
            if (!PValue.equals("") && !PValue.equals("SP") && !PValue.equals("SPOT")) {
                if (!TradingSessionUtil.TENOR_NAMES.contains(PValue) && PValue.length() == 10) {
                    try {
                        return Day.parseYMD(PValue, "-/.").getYMD((String)null);
                    } catch (Exception e) {
                        return PValue;
                    }
                } else {
                    return PValue;
                }
            } else {
                return "SPOT";
            }
        } else {
            return PValue;
        }
    }

    protected void check(String PTag, String PValue) {
        if ("15".equals(PTag)) {
            try {
                Currency.get(PValue);
            } catch (Exception e) {
                this.addDefiniteProblem(this.tagDesc(PTag) + ": " + e.getMessage());
            }
        } else if ("271".equals(PTag)) {
            this.checkNumeric(PTag, PValue, true);
        } else if ("264".equals(PTag)) {
            try {
                Integer.parseInt(PValue);
            } catch (NumberFormatException e) {
                this.addDefiniteProblem(this.tagDesc(PTag) + " must be a number");
            }
        } else if ("266".equals(PTag)) {
            this.checkYN(PTag, PValue);
        } else if ("546".equals(PTag)) {
            this.checkSingleCharValue(PTag, PValue, "123");
        } else if ("7820".equals(PTag)) {
            if (!"SPOT".equals(PValue) && !TradingSessionUtil.TENOR_NAMES.contains(PValue)) {
                try {
                    Day.parseYMD(PValue, "");
                } catch (Exception e) {
                    this.addPossibleProblem("Unrecognized " + this.tagDesc(PTag) + " value '" + PValue + "', might be okay");
                }
            }
        } else if (!"7821".equals(PTag)) {
            this.addPossibleProblem("Unrecognized tag " + PTag + ", might be okay");
        }

        if (PValue.indexOf(61) >= 0) {
            this.addPossibleProblem(this.tagDesc(PTag) + " value contains an equals sign");
        }

    }

    public boolean isAggregatedBook() {
        return "Y".equals(this.get("266"));
    }

    public int getMarketDepth() throws NumberFormatException {
        String s = this.get("264");
        return s == null ? 0 : Integer.parseInt(s);
    }

    public Currency getCurrency() throws IllegalArgumentException {
        String s = this.get("15");
        return s == null ? null : Currency.get(s);
    }

    public DecimalValue getMDEntrySize() throws NumberFormatException, DecimalValue.PrecisionLostException {
        String s = this.get("271");
        return s == null ? null : new DecimalValue(s);
    }

    public String getOutrightTenor() {
        return this.get("7820");
    }

    public String getSwapTenorList() {
        return this.get("7821");
    }

    static {
        registerTag("264", "MarketDepth");
        registerTag("266", "AggregatedBook");
        registerTag("546", "Scope");
        TAG_VALUES.put("546=1", "LOCAL");
        TAG_VALUES.put("546=2", "NATIONAL");
        TAG_VALUES.put("546=3", "GLOBAL");
        registerTag("7820", "OutrightTenor");
        registerTag("7821", "SwapTenorList");
        SCOPE_ALIASES.put("LOCAL", "1");
        SCOPE_ALIASES.put("NATIONAL", "2");
        SCOPE_ALIASES.put("GLOBAL", "3");
        NORMALIZER = new FIXCompatibleProperties.Normalizer() {
            public String getNormalizedForm(String PTag, String PValue) {
                return FIXBookProperties.normalize(PTag, PValue);
            }
        };
        DEFAULT_SPLIT_PATTERN = Pattern.compile("[;\u0001]");
    }
}
