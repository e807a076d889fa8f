package com.sydatro.util;

import com.sydatro.log.LoggingContext;
import com.sydatro.math.Dimension;
import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Represents ISO 4217 currencies, identified by their 3-letter alphabetic
 * codes.
 * 
 * NOTE: This class includes obsolete currencies as well as active ones.
 * 
 * NOTE ALSO: Codes are looked up through a small trie rather than a Map.
 * All available instances can be reached by slot, from 0 to
 * NUM_CURRENCY_SLOTS - 1.
 */
public class Currency implements Dimension, WireCompatible, Externalizable, Packable, Immutable, DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(Currency.class);

    private static final LoggingContext log = LoggingContext.Factory.create(Currency.class);

    /**
     * This array contains active ISO 4217 currency codes & names. The
     * descriptions are only used in GUIs.
     */
    public static final String[][] ACTIVE_NAMES = {
        {"AED", "UAE Dirham", "United Arab Emirates"},
        {"AFN", "Afrghanistan Afghani", "Afghanistan"},
        {"ALL", "Albanian Lek", "Albania"},
        {"AMD", "Armenia Dram", "Armenia"},
        {"ANG", "Netherlands Antilles Guilder", "Netherlands Antilles"},
        {"AOA", "Angolan Kwanza", "Angola"},
        {"ARS", "Argentina Peso", "Argentina"},
        {"AUD", "Australian Dollar", "Australia"},
        {"AWG", "Aruban Florin", "Aruba"},
        {"AZN", "Azerbaijani Manat", "Azerbaijan"},

        {"BAM", "Bosnian Convertible Mark", "Bosnia"},
        {"BBD", "Barbados Dollar", "Barbados"},
        {"BDT", "Bangladesh Taka", "Bangladesh"},
        {"BGN", "Bulgarian Lev", "Bulgaria"},
        {"BHD", "Bahraini Dinar", "Bahrain"},
        {"BIF", "Burundi Franc", "Burundi"},
        {"BMD", "Bermuda Dollar", "Bermuda"},
        {"BND", "Brunei Dollar", "Brunei"},
        {"BOB", "Bolivian Boliviano", "Bolivia"},
        {"BOV", "Bolivian Mvdol", "Bolivia"},
        {"BRL", "Brazilian Real", "Brazil"},
        {"BSD", "Bahamian Dollar", "Bahama"},
        {"BTN", "Bhutan Ngultrum", "Bhutan"},
        {"BWP", "Botswana Pula", "Botswana"},
        {"BYR", "Belarussian Ruble", "Belarus"},
        {"BZD", "Belize Dollar", "Belize"},

        {"CAD", "Canadian Dollar", "Canada"},
        {"CDF", "Franc Congolais", "Congo"},
        {"CHE", "WIR Euro", "Switzerland"},
        {"CHF", "Swiss Franc", "Switzerland"},
        {"CHW", "WIR Franc", "Switzerland"},
        {"CLF", "Chile Unidades de Formento", "Chile"},
        {"CLP", "Chilean Peso", "Chile"},
        {"CNY", "Chinese Renminbi Yuan", "China"},
        {"COP", "Colombian Peso", "Colombia"},
        {"COU", "Colombia Unidad de Valor Real", "Colombia"},
        {"CRC", "Costa Rican Colón", "Costa Rica"},
        {"CUP", "Cuban Peso", "Cuba"},
        {"CVE", "Cape Verde Escudo Caboverdiano", "Cape Verde"},
        {"CZK", "Czech Koruna", "Czech Republic"},


        {"DJF", "Djibouti Franc", "Djibouti"},
        {"DKK", "Danish Krone", "Denmark"},
        {"DOP", "Dominican Republic Peso", "Dominican Republic"},
        {"DZD", "Algerian Dinar", "Algeria"},

        {"EEK", "Estonia Kroon", "Estonia"},
        {"EGP", "Egytian Pound", "Egypt"},
        {"ERN", "Eritrea Nakfa", "Eritrea"},
        {"ETB", "Ethiopia Birr", "Ethiopia"},
        {"EUR", "Euro", "Euro"},

        {"FJD", "Fiji Dollar", "Fiji"},
        {"FKP", "Falkland Pound", "Falkland Islands"},
        {"FOG", "Forvik Gulde", "Forvik Island"},

        {"GBP", "UK Pound Sterling", "United Kingdom"},
        {"GEL", "Georgia Lari", "Georgia"},
        {"GHS", "Ghana Cedi", "Ghana"},
        {"GIP", "Gibraltar Pound", "Gibraltar"},
        {"GMD", "Gambia Dalasi", "Gambia"},
        {"GNF", "Guinea Franc", "Guinea"},
        {"GTQ", "Guatemala Quetzal", "Guatemala"},
        {"GYD", "Guyana Dollar", "Guyana"},

        {"HKD", "Hong Kong Dollar", "Hong Kong"},
        {"HNL", "Honduras Lempira", "Honduras"},
        {"HRK", "Croatia Kuna", "Croatia"},
        {"HTG", "Haiti Gourde", "Haiti"},
        {"HUF", "Hungary Forint", "Hungary"},

        {"IDR", "Indonesia Rupiah", "Indonesia"},
        {"ILS", "Israeli Shekel", "Israel"},
        {"INR", "Indian Rupee", "India"},
        {"IQD", "Iraqi Dinar", "Iraq"},
        {"IRR", "Iranian Riyal", "Iran"},
        {"ISK", "Icelandic Króna", "Iceland"},

        {"JMD", "Jamaican Dollar", "Jamaica"},
        {"JOD", "Jordanian Dinar", "Jordan"},
        {"JPY", "Japanese Yen", "Japan"},

        {"KES", "Kenyan Shilling", "Kenya"},
        {"KGS", "Kyrgyzstan Som", "Kyrgyzstan"},
        {"KHR", "Cambodia Riel", "Cambodia"},
        {"KMF", "Comorian Franc", "Madagascar"},
        {"KPW", "North Korean Won", "North Korea"},
        {"KRW", "South Korean Won", "South Korea"},
        {"KWD", "Kuwaiti Dinar", "Kuwait"},
        {"KYD", "Cayman Islands Dollar", "Cayman Islands"},
        {"KZT", "Kazakhstan Tenge", "Kazakhstan"},

        {"LAK", "Laos Kip", "Laos"},
        {"LBP", "Lebanese Pound", "Lebanon"},
        {"LKR", "Sri Lankan Rupee", "Sri Lanka"},
        {"LRD", "Liberian Dollar", "Liberia"},
        {"LOD", "Load Test Dollar", "Load Test Land"},
        {"LSL", "Lesotho Maloti", "Lesotho"},
        {"LTL", "Lithuania Litas", "Lithuania"},
        {"LVL", "Latvia Lat", "Latvia"},
        {"LYD", "Libyan Dinar", "Libya"},

        {"MAD", "Moroccan Dirham", "Morocco"},
        {"MDL", "Moldovian Leu", "Moldova"},
        {"MGA", "Malagasy Ariary", "Madagascar"},
        {"MKD", "Macedonian Denar", "Macedonia"},
        {"MMK", "Myanmar Kyat", "Myanmar"},
        {"MNT", "Mongolia Tugrik", "Mongolia"},
        {"MOP", "Macao Pataca", "Macao"},
        {"MRO", "Mauritania Ouguiya", "Mauritania"},
        {"MUR", "Mauritius Rupee", "Mauritius"},
        {"MVR", "Maldives Rufiyaa", "Maldives"},
        {"MWK", "Malawian Kwacha", "Malawi"},
        {"MXN", "Mexican Peso", "Mexico"},
        {"MXV", "Mexican Unidad de Inversion", "Mexcio"},
        {"MYR", "Malaysian Ringgit", "Malaysia"},
        {"MZN", "Mozambique Metical", "Mozambique"},

        {"NAD", "Namibian Dollar", "Namibia"},
        {"NGN", "Nigeria Naira", "Nigeria"},
        {"NIO", "Nicaragua Córdoba", "Nicaragua"},
        {"NOK", "Norwegian Krone", "Norway"},
        {"NPR", "Nepalese Rupee", "Nepal"},
        {"NZD", "New Zealand Dollar", "New Zealand"},

        {"OMR", "Riyal Omani", "Oman"},

        {"PAB", "Panama Balboa", "Panama"},
        {"PEN", "Peru New Sol", "Peru"},
        {"PGK", "Papua New Guinea Kina", "Papua New Guinea"},
        {"PHP", "Philippine Peso", "Philippines"},
        {"PKR", "Pakistani Rupee", "Pakistan"},
        {"PLN", "Poland New Zloty", "Poland"},
        {"PYG", "Paraguay Guarani", "Paraguay"},

        {"QAR", "Qatari Riyal", "Qatar"},

        {"RON", "Romanian New Leu", "Romania"},
        {"RSD", "Serbian Dinar", "Serbia"},
        {"RUB", "Russian Ruble", "Russian Federation"},
        {"RWF", "Rwanda Franc", "Rwanda"},

        {"SAR", "Saudi Riyal", "Saudi Arabia"},
        {"SBD", "Solomon Islands Dollar", "Solomon Islands"},
        {"SCR", "Seychelles Rupee", "Seychelles"},
        {"SDG", "Sudanese Dinar", "Sudan"},
        {"SEK", "Swedish Krona", "Sweden"},
        {"SGD", "Singapore Dollar", "Singapore"},
        {"SHP", "St Helena Pound", "Saint Helena"},
        {"SKK", "Slovak Koruna", "Slovakia"},
        {"SLL", "Sierra Leone Leone", "Sierra Leone"},
        {"SOS", "Somali Shilling", "Somalia"},
        {"SRD", "Suriname Dollar", "Suriname"},
        {"STD", "São Tomé & Príncipe Dobra", "Sao Tome & Principe"},
        {"SYP", "Syrian Pound", "Syria"},
        {"SZL", "Swaziland Lilangeni", "Swaziland"},

        {"THB", "Thailand Baht", "Thailand"},
        {"TJS", "Tajikistan Somoni", "Tajikistan"},
        {"TMM", "Turkmenistan Manat", "Turkmenistan"},
        {"TND", "Tunisian Dinar", "Tunisia"},
        {"TOP", "Tonga Palanga", "Tonga"},
        {"TRY", "Turkish Lira", "Turkey"},
        {"TST", "Testsylvania Trinket", "Testsylvania"},
        {"TTD", "Trinidad & Tobago Dollar", "Trinidad & Tobago"},
        {"TWD", "Taiwanese NT Dollar", "Taiwan"},
        {"TZS", "Tanzanian Shilling", "Tanzania"},

        {"UAH", "Ukraine Hryvna", "Ukraine"},
        {"UGX", "Ugandian Shilling", "Uganda"},
        {"USD", "US Dollar", "United States"},
        {"USN", "US Dollar next day", "United States"},
        {"USS", "US Dollar same day", "United States"},
        {"UYU", "Uruguayan New Peso", "Uruguay"},
        {"UZS", "Uzbekistani Sum", "Uzbekistan"},

        {"VEF", "Venezuela Bolivar Fuerte", "Venezuela"},
        {"VND", "Vietnam Dong", "Vietnam"},
        {"VUV", "Vanuatu Vatu", "Vanuatu"},

        {"WST", "Western Samoa Tala", "Western Samoa"},

        {"XAF", "Central African CFA Franc", "Central African CFA"},
        {"XAG", "Silver ounce", "Precious Metals"}, // 3 decimal places unless
                                                    // java.util.Currency
                                                    // gives a value
        {"XAU", "Gold ounce", "Precious Metals"}, // 3 decimal places likewise
        {"XBA", "European Composite Unit", "Bonds"},
        {"XBB", "European Monetary Unit", "Bonds"},
        {"XBC", "European Unit of Account 9", "Bonds"},
        {"XBD", "European Unit of Account 17", "Bonds"},
        {"XCD", "East Caribbean Dollar", "East Caribbean"},
        {"XDR", "Special Drawing Rights", "International Monetary Fund"},
        {"XFU", "UIC-Franc", "International Union of Railways"},
        {"XOF", "West African CFA Franc", "West African CFA"},
        {"XPD", "Palladium ounce", "Precious Metals"},
        {"XPF", "CFP Franc", "French Polynesia"},
        {"XPT", "Platinum ounce", "Precious Metals"},
        {"XTS", "Test Currency Unit", "Special"},
        {"XXX", "No Known Currency", "Special"},

        {"YER", "Yemen Riyal", "Yemen"},

        {"ZAR", "South African Rand", "South Africa"},
        {"ZMK", "Zambian Kwacha", "Zambia"},
        {"ZWD", "Zimbabwe Dollar", "Zimbabwe"}
    };

    public static final String[][] INACTIVE_NAMES = {
        {"ADD", "Andorran Diner", "Andorra"},
        {"ADP", "Andorran Peseta", "Andorra"},
        {"AFA", "Afghanistan Afghani", "Afghanistan"},
        {"AZM", "Azerbaijani Manat", "Azerbaijan"},
        {"BEF", "Belgian Franc", "Belgium"},
        {"CSD", "Serbian Dinar", "Serbia"},
        {"CUC", "Cuban Convertible Peso", "Cuba"},
        {"CYP", "Cypriot Pound", "Cyprus"},
        {"DEM", "Deutsche Mark", "Germany"},
        {"ECS", "Ecuador Sucre", "Ecuador"},
        {"ECV", "Ecuador Unidad de Valor Constante", "Ecuador"},
        {"ESP", "Spanish Peseta", "Spain"},
        {"FIM", "Finnish Markka", "Finland"},
        {"FRF", "French Franc", "France"},
        {"GHC", "Ghana Cedi", "Ghana"},
        {"GRD", "Greek Drachma", "Greece"},
        {"IEP", "Irish Pound", "Ireland"},
        {"ITL", "Italian Lira", "Italy"},
        {"LUF", "Luxembourg Franc", "Luxembourg"},
        {"MGF", "Malagasy Franc", "Madagascar"},
        {"MTL", "Maltese Lira", "Malta"},
        {"MZM", "Mozambique Metical", "Mozambique"},
        {"NLG", "Dutch Guilder", "Netherlands"},
        {"PTE", "Portuguese Escudo", "Portugal"},
        {"ROL", "Romanian Old Leu", "Romania"},
        {"SDD", "Sudanese Dinar", "Sudan"},
        {"SIT", "Slovenia Tolar", "Slovenia"},
        {"SRG", "Suriname Guilder", "Suriname"},
        {"SVC", "El Salvadorian Colón", "El Salvador"},
        {"TRL", "Turkish Old Lira", "Turkey"},
        {"VEB", "Venezuela Bolivar", "Venezuela"},
        {"XFO", "Gold-Franc", "Bank of International Settlements"},
        {"YUM", "Yugoslavia New Dinar", "Yugoslavia"}

    };
    
    /** All names for the currency arranged by ISO code */
    public static final String[][] NAMES = new String[ACTIVE_NAMES.length + INACTIVE_NAMES.length][ACTIVE_NAMES[0].length];

    static {
        // Copies row references, so NAMES shares its row arrays with ACTIVE_NAMES and
        // INACTIVE_NAMES. The rows allocated by the NAMES initializer are replaced.
        System.arraycopy(ACTIVE_NAMES, 0, NAMES, 0, ACTIVE_NAMES.length);
        System.arraycopy(INACTIVE_NAMES, 0, NAMES, ACTIVE_NAMES.length, INACTIVE_NAMES.length);
        // Sorting by code fixes the slot numbers, so slot order is alphabetical code order, which
        // compareTo relies on. Adding or removing any code renumbers every code after it, and that
        // changes the int written by CurrencyPacker.
        Arrays.sort(NAMES, new Comparator<String[]>()
            {
                @Override
                public int compare(String v1[], String v2[])
                {
                    return v1[0].compareTo(v2[0]);
                }
            });
    }
    
    private static final Set<String> INACTIVE_NAME_SET = new HashSet<>();

    static {
        for (String[] info : INACTIVE_NAMES) {
            INACTIVE_NAME_SET.add(info[0]);
        }
    }

    /** Number of entries on each level of the trie, covering '0'..'Z' */
    private static final int TRIE_WIDTH = 43;

    /**
     * Three-level trie from code to slot. Each level is indexed by the
     * upper-cased character of the code minus '0' (48); the lowest level holds
     * the slot into NAMES, or -1 where no code exists.
     */
    private static final int[][][] SLOT_LOOKUP = new int[TRIE_WIDTH][][];

    static {
        // build the trie from NAMES
        int trieEntry[] = new int[3];
        // Walks NAMES from the last slot down. If a code ever appeared twice, the lower slot would
        // be written last and win.
        for (int i = NAMES.length - 1; i >= 0; i--) {
            String code = NAMES[i][0];
            if (code.length() != 3) {
                throw new RuntimeException("ISO code for slot " + i + " is \"" + code + "\", expected 3 characters");
            }
            for (int j = 0; j < 3; j++) {
                final char c = Character.toUpperCase(code.charAt(j));
                // The range '0' (48) to 'Z' (90) covers 43 values, matching TRIE_WIDTH. Characters
                // between the digits and letters, such as ':' or '@', also pass this check.
                if (c < 48 || c > 90) {
                    throw new RuntimeException("ISO code for slot " + i + " is \"" + code
                            + "\", contains disallowed characters");
                }
                // Example: "USD" gives 85-48=37, 83-48=35 and 68-48=20.
                trieEntry[j] = c - 48;
            }
            // The first two levels exist only for prefixes that occur, so lookups must null-check
            // them.
            if (SLOT_LOOKUP[trieEntry[0]] == null) {
                SLOT_LOOKUP[trieEntry[0]] = new int[TRIE_WIDTH][];
            }
            if (SLOT_LOOKUP[trieEntry[0]][trieEntry[1]] == null) {
                SLOT_LOOKUP[trieEntry[0]][trieEntry[1]] = new int[TRIE_WIDTH];
                // Filled with -1 because the int default of 0 would otherwise read as slot 0 for
                // every absent third character.
                Arrays.fill(SLOT_LOOKUP[trieEntry[0]][trieEntry[1]], -1);
            }
            SLOT_LOOKUP[trieEntry[0]][trieEntry[1]][trieEntry[2]] = i;
        }
    }

    /**
     * Number of currency slots. Index for slot is 0-&lt;this constant (slot
     * may be -1 if it's been set to be in uninitialised state)
     */
    public static final int NUM_CURRENCY_SLOTS = NAMES.length;

    /**
     * Must stay below the trie static block. Above it, SLOT_LOOKUP would still be empty and
     * slotForName would throw during class initialisation.
     */
    private static final int XXX_SLOT = slotForName("XXX");

    /** List of shared instance */
    private static final Currency[] instances = new Currency[NUM_CURRENCY_SLOTS];

    /**
     * Returns the shared Currency instance for a code.
     * 
     * @param code
     *            3-letter currency code
     * @return Currency object
     * @throws IllegalArgumentException
     *             if code is not a known currency code.
     */
    public static Currency get(String code)
    {
        // A null code gives -1 here, so get(null) also ends in IllegalArgumentException.
        int slot = slotForName(code);
        if (slot < 0) {
            throw new IllegalArgumentException("unknown 3-letter currency code '" + code + "'");
        }
        return getForSlot(slot);
    }

    /**
     * Returns the shared Currency instance for a JDK currency.
     * 
     * @param currency
     *            java.util.Currency instance
     * @return Currency object
     * @throws IllegalArgumentException
     *             if currency is not a known currency code.
     */
    public static Currency get(java.util.Currency currency)
    {
        // java.util.Currency.toString returns its ISO code. A null currency throws
        // NullPointerException.
        return get(currency.toString());
    }

    /**
     * Returns the shared Currency instance for the specified currency slot.
     * 
     * @param slot
     *            to return instance for
     * @return Currency constant instance
     */
    public static Currency getForSlot(int slot)
    {
        // Slots outside 0..NUM_CURRENCY_SLOTS-1, including -1, throw
        // ArrayIndexOutOfBoundsException. Instances are created on first request, and the
        // obsolete-code message is logged only at that point.
        Currency instance = instances[slot];
        if (instance == null) {
            instance = new Currency(slot);
            instances[slot] = instance;
            if (INACTIVE_NAME_SET.contains(instance.getName())) {
                log.info("getForSlot: Currency code " + instance.getName() + " is obsolete");
            }
        }
        return instance;
    }

    /**
     * Used when constructing via reflection
     */
    public Currency()
    {
    }

    /** Private constructor */
    private Currency(int slot)
    {
        _slot = slot;
    }

    /**
     * Public constructor. Otherwise users should use ::get
     * 
     * @param code
     *            3-letter currency code
     */
    public Currency(String code)
    {
        // This gives an instance separate from the shared one returned by get. Because equals and
        // hashCode use only the slot, the two still compare equal. A null code leaves the slot at
        // -1.
        _slot = slotForName(code);
        // The set holds codes as written in the table, so a lower-case obsolete code is accepted
        // by slotForName but not logged.
        if (INACTIVE_NAME_SET.contains(code)) {
            log.info("<init>: Currency code " + code + " is obsolete");
        }
    }
    
    /**
     * Determines the slot for constructing or reading from external form
     * 
     * @param code 3-letter currency code
     * @return index into lookup array, or -1 if code is null. Throws if
     *         code.length()!=3 or the code is unknown
     */
    private static int slotForName(String code)
    {
        if (null==code) {
            return -1;
        }
        if (3!=code.length()) {
            throw new IllegalArgumentException("invalid 3-letter currency code \"" + code + "\"");
        }
        // Upper-casing makes the lookup case-insensitive, so "usd" finds the same slot as "USD".
        final int dim1 = Character.toUpperCase(code.charAt(0)) - 48;
        final int dim2 = Character.toUpperCase(code.charAt(1)) - 48;
        final int dim3 = Character.toUpperCase(code.charAt(2)) - 48;
        // A character below '0' gives a negative index, and one above 'Z' after upper-casing gives
        // an index past 42. Both raise ArrayIndexOutOfBoundsException, which ends in the
        // unknown-code exception below.
        try {
            if ((null != SLOT_LOOKUP[dim1]) && (null != SLOT_LOOKUP[dim1][dim2])) {
                final int result = SLOT_LOOKUP[dim1][dim2][dim3];
                // -1 marks a third character with no code under an existing two-character prefix.
                if (result >= 0) {
                    return result;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        throw new IllegalArgumentException("unknown 3-letter currency code \"" + code + "\"");
    }

    /** Default number of decimal digits */
    public static final int DEFAULT_NUM_DECIMAL_DIGITS = 2;

    /** Index into NAMES, or -1 if not initialised */
    private int _slot = -1;

    /** Number of decimal digits to use for presentation */
    private transient int _numDecimalDigits = Integer.MAX_VALUE;

    /**
     * Returns the number of decimal digits to use when displaying currency
     * values.
     * <p>
     * The number of decimal digits comes from the JDK Currency object using
     * the following algorithm:
     * <ul>
     * <li>1. Get the Currency object.</li>
     * <li>2. Get the number of digits from Currency.getDefaultFractionDigits()</li>
     * <li>3. If that fails or the number is negative, default to 2, or to 3
     * for "XAG" and "XAU".</li>
     * </ul>
     * 
     * @return the number of decimal digits.
     */
    public int getNumDecimalDigits()
    {
        // Integer.MAX_VALUE marks "not yet computed". The field is transient, so a deserialized
        // instance recomputes it on its first call.
        if (_numDecimalDigits == Integer.MAX_VALUE) {
            // init once
            final String currencyName = getName();
            int defaultFractionDigits = -1;
            try {
                // getInstance throws for codes the JDK does not know, and for the null name of an
                // uninitialised instance. Both cases fall through to the defaults below.
                final java.util.Currency jdkCurrency = java.util.Currency.getInstance(currencyName);
                defaultFractionDigits = jdkCurrency.getDefaultFractionDigits();
            } catch (Exception ex) {
                // ignore
            }
            // The JDK returns -1 for pseudo-currencies. Examples: "JPY" gives 0 and "USD" gives 2.
            // "XAU" gets -1 from the JDK and becomes 3. A code unknown to the JDK becomes 2.
            if (defaultFractionDigits < 0) {
                if ("XAG".equals(currencyName) || "XAU".equals(currencyName)) {
                    defaultFractionDigits = 3;
                } else {
                    defaultFractionDigits = DEFAULT_NUM_DECIMAL_DIGITS;
                }
            }
            _numDecimalDigits = defaultFractionDigits;
        }
        return _numDecimalDigits;
    }

    /**
     * Returns the slot this represents
     * 
     * @return slot number, index into table defined above or -1 if not
     *         initialised
     */
    public int getSlot()
    {
        return _slot;
    }
    
    /** Short three-letter code used to identify the currency for ISO/most transactions, or null if instance not initialised */
    public String getName()
    {
        // Returns the code as stored in the table, which is upper-case regardless of the case
        // passed to the constructor.
        return (_slot<0) ? null : NAMES[_slot][0];
    }
    
    /** Human readable description of the Currency for GUIs, or null if instance not initialised */
    public String getLongName()
    {
        return (_slot<0) ? null : NAMES[_slot][1];
    }
    
    /** Description of the country of origin for the currency for GUIs, or null if instance not initialised */
    public String getCountryName()
    {
        return (_slot<0) ? null : NAMES[_slot][2];
    }

    /** @return preferred units format for currencies */
    @Override
    public int getPreferredUnitsFormat()
    {
        return 1;
    }

    /**
     * Converts deserialized object into shared object
     */
    public Object readResolve()
    {
        // Swaps a deserialized instance for the shared one of its slot. An uninitialised instance
        // is kept as is, since no shared instance exists for -1.
        return (_slot<0) ? this : getForSlot(_slot);
    }
    
    /**
     * Reads currency by code. An empty code leaves the instance
     * uninitialised.
     * 
     * @param in source data
     * @throws IOException if reading fails
     * @throws ClassNotFoundException declared by Externalizable
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        final String currency = IOUtil.readPackedString(in);
        try {
            // The empty string is what writeExternal writes for an uninitialised instance, so it
            // maps back to -1.
            _slot = (currency.length()==0) ? -1 : slotForName(currency);
        } catch (IllegalArgumentException e){
            // Unknown codes are replaced with a known currency rather than
            // failing the whole read.
            _slot = XXX_SLOT;
            // After this substitution, a round trip can turn an unknown code into "XXX", which
            // then compares equal to a genuine "XXX".
            log.warn("readExternal: substituting \"XXX\" for unknown currency code \"" + currency + "\"");
        }
    }

    /**
     * Writes currency code only, or an empty string if not initialised.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the code rather than the slot, so this form stays readable when the tables gain
        // or lose codes. The packed form from CurrencyPacker does not.
        IOUtil.writePackedString(out, (_slot<0) ? "" : getName());
    }

    public static final CurrencyPacker PACKER = CurrencyPacker.INSTANCE;

    @Override
    public Packer getPacker()
    {
        return PACKER;
    }

    /**
     * Get hashcode.
     * 
     * @return slot
     */
    @Override
    public int hashCode()
    {
        // Returns -1 for every uninitialised instance, consistent with equals treating them as
        // equal.
        return _slot;
    }

    /**
     * Describes as 3-letter code
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Check equality
     * 
     * @param dimension
     *            safely compared with equals
     * @return equality
     */
    @Override
    public boolean equals(Object dimension)
    {
        // Two uninitialised instances are equal because both slots are -1.
        return (dimension==this) || (dimension instanceof Currency && ((Currency) dimension)._slot==_slot);
    }

    /** Orders currencies by slot; other dimensions by class name alphabetically */
    @Override
    public int compareTo(Dimension dimension)
    {
        // Slots are small indices or -1, so the subtraction cannot overflow. Because slots follow
        // the sorted codes, this gives alphabetical order by code, with uninitialised instances
        // first.
        return (dimension instanceof Currency)
            ? (_slot - ((Currency) dimension)._slot)
            : (this.getClass().getName().compareTo(dimension.getClass().getName()));
    }
    
    /**
     * Calls get, which stores into instances and reads the trie, so this field has to stay
     * declared after both are initialised.
     */
    public static final Currency[] COMMON_CURRENCIES = { get("USD"), get("CAD"), get("CHF"), get("EUR"), get("GBP"), get("JPY") };

    @Override
    public String defaultElementName()
    {
        return "ccy";
    }

    @Override
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        element.appendChild(encoder.createTextNode(getName()));
    }

    /**
     * Reads currency from element.
     * 
     * @param decoder decoder used to read the element's text
     * @param element element containing the 3-letter currency code
     * @return the shared Currency instance
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        // Unlike readExternal, an unknown, malformed or null code throws IllegalArgumentException
        // here instead of becoming "XXX".
        return Currency.get(decoder.getChildTextValue(element));
    }
}
