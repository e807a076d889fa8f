package com.tallero.limit;

import com.tallero.util.RoomNameUtil;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * An immutable trading limit, made of a type mask, a currency, a value in that currency and an optional set of
 * currencies the limit is restricted to.
 */
public class Limit
    implements Comparable<Limit>, Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Limit.class);

    /**
     * Bit mask value enabling one-sided position limiting.
     */
    public static final int ONE_SIDED_POSITION_LIMIT = 0x01000000;

    /**
     * Bit mask value enabling two-sided position limiting.
     */
    public static final int TWO_SIDED_POSITION_LIMIT = 0x02000000;

    /**
     * Bit mask value enabling instantaneous volume limiting.
     */
    public static final int INSTANTANEOUS_VOLUME_LIMIT = 0x04000000;

    /**
     * Bit mask value enabling paired volume limiting.
     */
    public static final int PAIRED_VOLUME_LIMIT = 0x08000000;

    /**
     * Bit mask value enabling balance limiting.
     */
    public static final int BALANCE_LIMIT = 0x10000000;

    /**
     * Bit mask value enabling lot currency size limiting.
     */
    public static final int LOT_CURRENCY_SIZE_LIMIT = 0x20000000;

    /**
     * Bit mask value for net settlement limiting; only valid on its own.
     */
    public static final int NET_SETTLEMENT_LIMIT = 0x40000000;

    // Flags selecting which traded (T) and settled (S) amounts are added to or subtracted from the limit usage.
    public static final int ADD_FWD_TRADED = 0x100;

    public static final int SUBTRACT_FWD_TRADED = 0x200;

    public static final int ADD_FWD_SETTLED = 0x400;

    public static final int SUBTRACT_FWD_SETTLED = 0x800;

    public static final int ADD_SWAP_NEAR_TRADED = 0x1000;

    public static final int SUBTRACT_SWAP_NEAR_TRADED = 0x2000;

    public static final int ADD_SWAP_NEAR_SETTLED = 0x4000;

    public static final int SUBTRACT_SWAP_NEAR_SETTLED = 0x8000;

    public static final int ADD_SWAP_FAR_TRADED = 0x10000;

    public static final int SUBTRACT_SWAP_FAR_TRADED = 0x20000;

    public static final int ADD_SWAP_FAR_SETTLED = 0x40000;

    public static final int SUBTRACT_SWAP_FAR_SETTLED = 0x80000;

    public static final int ADD_CREDIT_DEBIT_TRADED = 0x100000;

    public static final int SUBTRACT_CREDIT_DEBIT_TRADED = 0x200000;

    public static final int ADD_CREDIT_DEBIT_SETTLED = 0x400000;

    public static final int SUBTRACT_CREDIT_DEBIT_SETTLED = 0x800000;

    /**
     * Items that are allowed to be included in one-sided position limits.
     */
    static final int ALLOWED_ONE_SIDED_POSITION_LIMIT_MASK = 0x01FFFF00;

    /**
     * Items that are allowed to be included in two-sided position limits.
     */
    static final int ALLOWED_TWO_SIDED_POSITION_LIMIT_MASK = 0x02FFFF00;

    /**
     * Items that are allowed to be included in instantaneous volume limits.
     */
    static final int ALLOWED_INSTANTANEOUS_VOLUME_LIMIT_MASK = 0x04FFFF00;

    /**
     * Items that are allowed to be included in paired volume limits.
     */
    static final int ALLOWED_PAIRED_VOLUME_LIMIT_MASK = 0x08FFFF00;

    /**
     * Items that are allowed to be included in balance limits.
     */
    static final int ALLOWED_BALANCE_LIMIT_MASK = 0x10FFFF00;

    /**
     * Items that are allowed to be included in lot currency size limits.
     */
    static final int ALLOWED_LOT_CURRENCY_SIZE_LIMIT_MASK = 0x20FFFF00;

    public static final String NET_SETTLEMENT_LIMIT_STRING = "net-settlement-limit";

    /**
     * Predefined one-sided position limit, displayed as "Open Position (NOP)".
     */
    public static final int CLIENT_LONG_POSITION_LIMIT = ONE_SIDED_POSITION_LIMIT | ADD_FWD_TRADED | SUBTRACT_FWD_SETTLED | ADD_SWAP_NEAR_TRADED | SUBTRACT_SWAP_NEAR_SETTLED | ADD_SWAP_FAR_TRADED | SUBTRACT_SWAP_FAR_SETTLED | ADD_CREDIT_DEBIT_TRADED | SUBTRACT_CREDIT_DEBIT_SETTLED;

    public static final String CLIENT_LONG_POSITION_LIMIT_STRING = "long-position-limit";

    /**
     * Predefined one-sided position limit, displayed as "Short Position".
     */
    public static final int CLIENT_SHORT_POSITION_LIMIT = ONE_SIDED_POSITION_LIMIT | SUBTRACT_FWD_TRADED | ADD_FWD_SETTLED | SUBTRACT_SWAP_NEAR_TRADED | ADD_SWAP_NEAR_SETTLED | SUBTRACT_SWAP_FAR_TRADED | ADD_SWAP_FAR_SETTLED | SUBTRACT_CREDIT_DEBIT_TRADED | ADD_CREDIT_DEBIT_SETTLED;

    public static final String CLIENT_SHORT_POSITION_LIMIT_STRING = "short-position-limit";

    /**
     * Predefined two-sided position limit, displayed as "Two-Sided Position".
     */
    public static final int OPEN_POSITION_NET_LIMIT = TWO_SIDED_POSITION_LIMIT | ADD_FWD_TRADED | SUBTRACT_FWD_SETTLED | ADD_SWAP_NEAR_TRADED | SUBTRACT_SWAP_NEAR_SETTLED | ADD_SWAP_FAR_TRADED | SUBTRACT_SWAP_FAR_SETTLED | ADD_CREDIT_DEBIT_TRADED | SUBTRACT_CREDIT_DEBIT_SETTLED;

    public static final String OPEN_POSITION_NET_LIMIT_STRING = "two-sided-position-limit";

    /**
     * Predefined instantaneous volume limit, displayed as "Value Date Volume".
     */
    public static final int SETTLEMENT_TIME_VOLUME_LIMIT =
        INSTANTANEOUS_VOLUME_LIMIT | ADD_FWD_SETTLED | ADD_SWAP_NEAR_SETTLED | ADD_SWAP_FAR_SETTLED | ADD_CREDIT_DEBIT_SETTLED;

    public static final String SETTLEMENT_TIME_VOLUME_LIMIT_STRING = "value-date-volume-limit";

    /**
     * Predefined paired volume limit, displayed as "Unsettled Volume".
     */
    public static final int OPEN_POSITION_VOLUME_LIMIT = PAIRED_VOLUME_LIMIT | ADD_FWD_TRADED | SUBTRACT_FWD_SETTLED | SUBTRACT_SWAP_NEAR_TRADED | ADD_SWAP_NEAR_SETTLED | ADD_SWAP_FAR_TRADED | SUBTRACT_SWAP_FAR_SETTLED | ADD_CREDIT_DEBIT_TRADED | SUBTRACT_CREDIT_DEBIT_SETTLED;

    public static final String OPEN_POSITION_VOLUME_LIMIT_STRING = "unsettled-volume-limit";

    /**
     * Predefined instantaneous volume limit, displayed as "Trade Date Volume".
     */
    public static final int TRADE_SESSION_VOLUME_LIMIT = INSTANTANEOUS_VOLUME_LIMIT | ADD_FWD_TRADED;

    public static final String TRADE_SESSION_VOLUME_LIMIT_STRING = "trade-date-volume-limit";

    /**
     * Predefined balance limit, displayed as "Minimum Balance".
     */
    public static final int NEGATIVE_SETTLED_BALANCE_LIMIT = BALANCE_LIMIT | SUBTRACT_FWD_SETTLED | SUBTRACT_SWAP_NEAR_SETTLED | SUBTRACT_SWAP_FAR_SETTLED | SUBTRACT_CREDIT_DEBIT_SETTLED;

    public static final String NEGATIVE_SETTLED_BALANCE_LIMIT_STRING = "minimum-balance-check";

    /**
     * Predefined lot currency size limit, displayed as "Trade Size".
     */
    public static final int TRADE_SIZE_LIMIT = LOT_CURRENCY_SIZE_LIMIT | ADD_FWD_TRADED;

    public static final String TRADE_SIZE_LIMIT_STRING = "trade-size-check";

    /**
     * Type mask of a limit that allows all trading.
     */
    public static final int ALLOW_ALL_LIMIT = 0;

    /**
     * Type mask of a limit that allows no trading.
     */
    public static final int ALLOW_NONE_LIMIT = -1;

    public static final String ALLOW_ALL_LIMIT_STRING = "allow-all";

    public static final String ALLOW_NONE_LIMIT_STRING = "allow-none";

    /**
     * A limit which allows all trading.
     */
    public static final Limit ALLOW_ALL = new Limit(ALLOW_ALL_LIMIT, null, null, null);

    /**
     * A limit which allows no trading.
     */
    public static final Limit ALLOW_NONE = new Limit(ALLOW_NONE_LIMIT, null, null, null);

    /**
     * Largest amount a limit value may have.
     */
    public static final DecimalValue MAXIMUM_LIMIT_AMOUNT = new DecimalValue(1000000000000L);

    /**
     * Type mask of this limit.
     */
    private int _typeMask;

    /**
     * Currency in which the value is denominated.
     */
    private Currency _currency;

    /**
     * The limit amount in {@link #_currency}.
     */
    private DecimalValue _value;

    /**
     * Currencies the limit is restricted to, or null for all currencies.
     */
    private Currency[] _limitedCurrencies;

    /**
     * Lazily computed hash value.
     */
    private transient int _hash;

    /**
     * For serialization purposes only.
     */
    public Limit() {
    }

    /**
     * Creates a limit.
     * 
     * @param typeMask bitmask of limit type and applicability characteristics
     * @param currency currency in which value is denominated
     * @param value amount of value defining the limit
     * @param limitedCurrencies list of currencies over which the limit is to be applied
     */
    public Limit(final int typeMask, final Currency currency, final DecimalValue value,
            final Currency[] limitedCurrencies) {
        // Allow-all and allow-none limits carry no currency, value or limited currencies. Every
        // other limit needs a currency and a value.
        if (typeMask == Limit.ALLOW_ALL_LIMIT || typeMask == Limit.ALLOW_NONE_LIMIT) {
            if (currency != null || value != null || limitedCurrencies != null) {
                throw new IllegalArgumentException("Currency, value, and limited currencies should be null for "
                        + "allow all or allow none limit");
            }
        } else {
            if (currency == null || value == null) {
                throw new IllegalArgumentException(
                        "Currency and value must be defined for limits that are not allow all or allow none");
            }
            if (value.signum() < 0) {
                throw new IllegalArgumentException("Limit amount must be nonnegative");
            }
            // The bound is inclusive: exactly 1,000,000,000,000 is accepted, and anything larger
            // is rejected.
            if (value.compareTo(Limit.MAXIMUM_LIMIT_AMOUNT) > 0) {
                throw new IllegalArgumentException(
                        "Limit amount cannot exceed " + Limit.MAXIMUM_LIMIT_AMOUNT.toString(DecimalValueFormat.GROUPED));
            }
            if (limitedCurrencies != null) {
                // An empty array is rejected so that "all currencies" has the single
                // representation null.
                if (limitedCurrencies.length == 0) {
                    throw new IllegalArgumentException(
                            "Limited currency set may not be of zero length; use null to limit all currencies");
                }
                for (Currency limitedCurrency : limitedCurrencies) {
                    if (limitedCurrency == null) {
                        throw new IllegalArgumentException("No individual limited currency may be null");
                    }
                }
            }
            // The mask is validated only after the currency, value and limited currency checks. A
            // limit failing several rules reports the first of these.
            if (!isValidTypeMask(typeMask)) {
                throw new IllegalArgumentException("Limit type mask 0x" + Integer.toHexString(typeMask) + " is invalid");
            }
        }
        _typeMask = typeMask;
        _currency = currency;
        // The null branch is reached only for allow-all and allow-none limits, whose value must be
        // null.
        _value = value == null ? null : value.joinUnits(Units.get(currency));
        // The caller's array is copied, so later changes to it do not alter this limit.
        _limitedCurrencies = limitedCurrencies == null ? null : limitedCurrencies.clone();
    }

    /**
     * Checks that the type mask selects exactly one limit type and only carries flags allowed for it.
     * 
     * @param typeMask value to check
     * @return true if and only if the type mask is valid for use in a limit
     */
    private boolean isValidTypeMask(final int typeMask) {
        boolean retval = true;
        // ALLOW_NONE_LIMIT (-1) has every bit set and would match every type branch, so both
        // special masks skip validation entirely.
        if (typeMask != Limit.ALLOW_ALL_LIMIT && typeMask != Limit.ALLOW_NONE_LIMIT) {
            int limitTypeCount = 0;
            // The net settlement type counts only when it is the entire mask. Because no allowed
            // mask contains 0x40000000, that bit combined with anything else fails validation.
            if (typeMask == NET_SETTLEMENT_LIMIT) {
                ++limitTypeCount;
            }
            if ((typeMask & ONE_SIDED_POSITION_LIMIT) != 0) {
                // Each type branch assigns retval rather than combining with it, so a false result
                // from one branch can be overwritten by a later one. This only matters when
                // several type bits are set, and those masks are rejected anyway by the
                // limitTypeCount == 1 check below.
                retval = (typeMask & ~ALLOWED_ONE_SIDED_POSITION_LIMIT_MASK) == 0 && isBalanced(typeMask);
                ++limitTypeCount;
            }
            if ((typeMask & TWO_SIDED_POSITION_LIMIT) != 0) {
                retval = (typeMask & ~ALLOWED_TWO_SIDED_POSITION_LIMIT_MASK) == 0 && isBalanced(typeMask);
                ++limitTypeCount;
            }
            if ((typeMask & INSTANTANEOUS_VOLUME_LIMIT) != 0) {
                retval = (typeMask & ~ALLOWED_INSTANTANEOUS_VOLUME_LIMIT_MASK) == 0;
                ++limitTypeCount;
            }
            if ((typeMask & PAIRED_VOLUME_LIMIT) != 0) {
                retval = (typeMask & ~ALLOWED_PAIRED_VOLUME_LIMIT_MASK) == 0 && isBalanced(typeMask);
                ++limitTypeCount;
            }
            if ((typeMask & BALANCE_LIMIT) != 0) {
                retval = (typeMask & ~ALLOWED_BALANCE_LIMIT_MASK) == 0;
                ++limitTypeCount;
            }
            if ((typeMask & LOT_CURRENCY_SIZE_LIMIT) != 0) {
                retval = (typeMask & ~ALLOWED_LOT_CURRENCY_SIZE_LIMIT_MASK) == 0;
                ++limitTypeCount;
            }
            retval = retval && limitTypeCount == 1;
        }
        return retval;
    }

    /**
     * Determines whether, for every category of amounts, the type mask sets as many adding flags as subtracting flags.
     * 
     * @param typeMask existing type mask to be checked
     * @return true if and only if every category is balanced
     */
    private boolean isBalanced(final int typeMask) {
        // For each category, the adding flags must equal the subtracting flags in number.
        // CLIENT_LONG_POSITION_LIMIT passes: in the forward category, +T and -S give 1 - 1 = 0. A
        // one-sided mask carrying only ADD_FWD_TRADED fails: 1 - 0 = 1. Setting both +T and -T
        // also nets to zero and passes.
        return balanced(typeMask, ADD_FWD_SETTLED, ADD_FWD_TRADED, SUBTRACT_FWD_SETTLED, SUBTRACT_FWD_TRADED)
                && balanced(typeMask, ADD_SWAP_NEAR_SETTLED, ADD_SWAP_NEAR_TRADED, SUBTRACT_SWAP_NEAR_SETTLED,
                        SUBTRACT_SWAP_NEAR_TRADED)
                && balanced(typeMask, ADD_SWAP_FAR_SETTLED, ADD_SWAP_FAR_TRADED, SUBTRACT_SWAP_FAR_SETTLED,
                        SUBTRACT_SWAP_FAR_TRADED)
                && balanced(typeMask, ADD_CREDIT_DEBIT_SETTLED, ADD_CREDIT_DEBIT_TRADED, SUBTRACT_CREDIT_DEBIT_SETTLED,
                        SUBTRACT_CREDIT_DEBIT_TRADED);
    }

    /**
     * Determines whether as many of the positive flags as of the negative flags are set in the type mask.
     * 
     * @param typeMask type mask to be checked
     * @param posSet1 first positive flag
     * @param posSet2 second positive flag
     * @param negSet1 first negative flag
     * @param negSet2 second negative flag
     * @return true if and only if the set flags have a net count of zero
     */
    private boolean balanced(final int typeMask, final int posSet1, final int posSet2, final int negSet1,
            final int negSet2) {
        // A category with no flags set nets to zero, so it counts as balanced.
        int net = 0;
        if ((typeMask & posSet1) != 0) {
            ++net;
        }
        if ((typeMask & posSet2) != 0) {
            ++net;
        }
        if ((typeMask & negSet1) != 0) {
            --net;
        }
        if ((typeMask & negSet2) != 0) {
            --net;
        }
        return net == 0;
    }

    /**
     * Returns the type mask of this limit.
     * 
     * @return mask of limit properties
     */
    public int getTypeMask() {
        return _typeMask;
    }

    /**
     * Flags and corresponding names, used to describe type masks that match no predefined limit. Entries are listed in
     * display order.
     */
    private static final Object[][] bitNames = new Object[][] {
            {ONE_SIDED_POSITION_LIMIT, "one-sided position limit:"},
            {TWO_SIDED_POSITION_LIMIT, "two-sided position limit:"},
            {BALANCE_LIMIT, "balance limit:"},
            {PAIRED_VOLUME_LIMIT, "paired volume limit:"},
            {INSTANTANEOUS_VOLUME_LIMIT, "instantaneous volume limit:"},
            {LOT_CURRENCY_SIZE_LIMIT, "lot currency size limit:"},
            {ADD_FWD_TRADED, " +T(fwd)"}, {SUBTRACT_FWD_TRADED, " -T(fwd)"}, {ADD_FWD_SETTLED, " +S(fwd)"},
            {SUBTRACT_FWD_SETTLED, " -S(fwd)"}, {ADD_SWAP_NEAR_TRADED, " +T(nearswap)"},
            {SUBTRACT_SWAP_NEAR_TRADED, " -T(nearswap)"}, {ADD_SWAP_NEAR_SETTLED, " +S(nearswap)"},
            {SUBTRACT_SWAP_NEAR_SETTLED, " -S(nearswap)"}, {ADD_SWAP_FAR_TRADED, " +T(farswap)"},
            {SUBTRACT_SWAP_FAR_TRADED, " -T(farswap)"}, {ADD_SWAP_FAR_SETTLED, " +S(farswap)"},
            {SUBTRACT_SWAP_FAR_SETTLED, " -S(farswap)"}, {ADD_CREDIT_DEBIT_TRADED, " +T(creditdebit)"},
            {SUBTRACT_CREDIT_DEBIT_TRADED, " -T(creditdebit)"}, {ADD_CREDIT_DEBIT_SETTLED, " +S(creditdebit)"},
            {SUBTRACT_CREDIT_DEBIT_SETTLED, " -S(creditdebit)"}};

    /**
     * Returns a human-readable name for the type mask. Masks that match no predefined limit are described flag by
     * flag.
     * 
     * @param typeMask value to be identified
     * @return String describing the name of the limit for the specified type mask
     */
    public static String getTypeMaskName(final int typeMask) {
        // Every case label must be a distinct compile-time constant. Defining a new predefined
        // mask equal to an existing one makes this switch fail to compile.
        switch (typeMask) {
            case Limit.ALLOW_ALL_LIMIT:
                return "Allow All";
            case Limit.ALLOW_NONE_LIMIT:
                return "Allow None";
            case Limit.CLIENT_LONG_POSITION_LIMIT:
                return "Open Position (NOP)";
            case Limit.CLIENT_SHORT_POSITION_LIMIT:
                return "Short Position";
            case OPEN_POSITION_NET_LIMIT:
                return "Two-Sided Position";
            case SETTLEMENT_TIME_VOLUME_LIMIT:
                return "Value Date Volume";
            case OPEN_POSITION_VOLUME_LIMIT:
                return "Unsettled Volume";
            case TRADE_SESSION_VOLUME_LIMIT:
                return "Trade Date Volume";
            case NEGATIVE_SETTLED_BALANCE_LIMIT:
                return "Minimum Balance";
            case TRADE_SIZE_LIMIT:
                return "Trade Size";
            case NET_SETTLEMENT_LIMIT:
                return "Settlement (DSL)";
            // Names are appended in bitNames order with no added separators. For example,
            // ONE_SIDED_POSITION_LIMIT | ADD_FWD_TRADED | SUBTRACT_FWD_SETTLED gives "one-sided
            // position limit: +T(fwd) -S(fwd)". A mask whose bits all lie outside bitNames, such
            // as the net settlement bit combined with others, yields an empty string.
            default: {
                final StringBuilder typeBaseName = new StringBuilder();
                for (final Object[] bit : bitNames) {
                    if ((typeMask & ((Integer)bit[0]).intValue()) != 0) {
                        typeBaseName.append(bit[1]);
                    }
                }
                return typeBaseName.toString();
            }
        }
    }

    /**
     * Returns the currency in which the value is denominated.
     * 
     * @return the limit currency
     */
    public Currency getCurrency() {
        return _currency;
    }

    /**
     * Returns the limit amount.
     * 
     * @return the limit amount, in the limit currency
     */
    public DecimalValue getValue() {
        return _value;
    }

    /**
     * Returns the currencies the limit is restricted to.
     * 
     * @return the limited currencies, or null if the limit applies to all currencies
     */
    public Currency[] getLimitedCurrencies() {
        return _limitedCurrencies;
    }

    /**
     * Obtains a duplicate of this limit having a zero instead of the present value for the limit amount.
     * 
     * @return this limit if its value is null or zero, otherwise a copy with a zero value
     */
    public Limit withZeroValue() {
        // Zero passes the constructor's nonnegative check. The copy keeps the units of the current
        // value and all other components unchanged. Allow-all and allow-none limits, whose value
        // is null, return themselves.
        return _value == null || _value.signum() == 0 ? this : new Limit(_typeMask, _currency,
                DecimalValue.ZERO.overrideUnits(_value.getUnits()), _limitedCurrencies);
    }

    /**
     * Checks all components of the limit other than the amount for equality.
     * 
     * @param that limit to be compared
     * @return true if and only if the values of all components of the limit other than the amount match
     */
    public boolean isEqualExceptInValue(final Limit that) {
        if (that == null) {
            return false;
        }
        // Currencies match when both are null or when they are equal. Limited currency arrays
        // match when both are null or when their elements are equal in order, so the same
        // currencies listed in a different order do not match.
        return this.getTypeMask() == that.getTypeMask()
                && ((this.getCurrency() == that.getCurrency()) || (this.getCurrency() != null
                        && that.getCurrency() != null && this.getCurrency().equals(that.getCurrency())))
                        && ((this.getLimitedCurrencies() == that.getLimitedCurrencies()) || (this
                                .getLimitedCurrencies() != null
                                && that.getLimitedCurrencies() != null && Arrays.equals(this
                                .getLimitedCurrencies(), that.getLimitedCurrencies())));
    }

    /**
     * Orders limits by type mask, then limited currencies, then currency, then value; null currencies and values sort
     * last.
     * 
     * @param that the limit to be compared
     * @return a negative value, zero or a positive value as this limit sorts before, with or after the other
     */
    public int compareTo(final Limit that) {
        // The type mask is compared first, so every allow-none limit (-1) sorts before every other
        // mask. Ties then fall through to limited currencies, currency and value in that order.
        int result = this.getTypeMask() - that.getTypeMask();
        if (result == 0) {
            result = ArrayUtil.compare(this.getLimitedCurrencies(), that.getLimitedCurrencies());
        }
        if (result == 0) {
            final Currency thisCurrency;
            final Currency thatCurrency;
            // The first check catches identical references, including both currencies being null.
            // Otherwise a null currency sorts after any non-null one.
            result = (thisCurrency = this.getCurrency()) == (thatCurrency = that.getCurrency()) ? 0
                    : thisCurrency == null ? 1 : thatCurrency == null ? -1 : thisCurrency.compareTo(thatCurrency);
        }
        if (result == 0) {
            final DecimalValue thisValue;
            final DecimalValue thatValue;
            // Values follow the same rule as currencies: identical references tie, and null sorts
            // last.
            result = (thisValue = this.getValue()) == (thatValue = that.getValue()) ? 0
                    : thisValue == null ? 1 : thatValue == null ? -1 : thisValue.compareTo(thatValue);
        }
        return result;
    }

    /**
     * @see Externalizable#readExternal(ObjectInput)
     */
    public void readExternal(final ObjectInput input) throws ClassNotFoundException, IOException {
        // The fields below are overwritten in place, so any hash cached from earlier content is
        // cleared first.
        _hash = 0;
        // Externalized and packed input fill the fields directly without going through the
        // constructor. Values read this way are therefore never checked against the type mask,
        // amount or currency rules.
        _typeMask = IOUtil.readPackedUnsignedInt(input);
        _currency = (Currency)IOUtil.readObject(input);
        _value = (DecimalValue)IOUtil.readObject(input);
        _limitedCurrencies = (Currency[])IOUtil.readObject(input);
    }

    /**
     * @see Externalizable#writeExternal(ObjectOutput)
     */
    public void writeExternal(final ObjectOutput output) throws IOException {
        // Fields are written in the same order readExternal reads them. Changing either method
        // alone breaks the stream format.
        IOUtil.writePackedUnsignedInt(output, _typeMask);
        IOUtil.writeObject(output, _currency);
        IOUtil.writeObject(output, _value);
        IOUtil.writeObject(output, _limitedCurrencies);
    }

    /** Shared packer instance. */
    public static final P PACKER = new P();

    /**
     * @see Packable#getPacker()
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * The packer associated with this type.
     */
    public static class P extends AbstractPacker {
        /**
         * @see Packer#readPacked(PackedDataSource)
         */
        @Override
        public Object readPacked(final PackedDataSource source) throws IOException, ClassNotFoundException {
            return readPackedImpl(source);
        }

        /**
         * @see Packer#writePacked(PackedDataSink, Object)
         */
        @Override
        public void writePacked(final PackedDataSink sink, final Object object) throws IOException {
            writePackedImpl(sink, (Limit)object);
        }
    }

    /**
     * Packer for the array of limited currencies.
     */
    private static final Packer currencyArrayPacker = new ObjectArrayPacker(Currency.class, Currency.PACKER, false);

    /**
     * Reads a packed limit.
     * 
     * @param source stream from which the data will be obtained
     * @return the limit read, or null if a null limit was packed
     * @exception IOException if something wrong happens with the stream
     */
    /*package*/static Limit readPackedImpl(final PackedDataSource source) throws IOException, ClassNotFoundException {
        final Limit object;
        // The packed form starts with a presence flag, so a null limit round-trips as false with
        // no further data.
        if (!source.readBoolean()) {
            object = null;
        } else {
            // The no-argument constructor leaves every field unset, so the reads that follow are
            // the only source of this limit's state.
            object = new Limit();
            object._typeMask = source.readInt();
            object._currency = (Currency)Currency.PACKER.readPacked(source);
            object._value = (DecimalValue)DecimalValue.PACKER.readPacked(source);
            object._limitedCurrencies = (Currency[])currencyArrayPacker.readPacked(source);
        }
        return object;
    }

    /**
     * Writes a limit in packed form.
     * 
     * @param sink stream to write to
     * @param object the limit to write, may be null
     * @exception IOException if something wrong happens with the stream
     */
    /*package*/static void writePackedImpl(final PackedDataSink sink, final Limit object) throws IOException {
        if (object == null) {
            sink.writeBoolean(false);
        } else {
            sink.writeBoolean(true);
            // The type mask is written as a full int, and the field order here must match
            // readPackedImpl exactly.
            sink.writeInt(object._typeMask);
            Currency.PACKER.writePacked(sink, object._currency);
            DecimalValue.PACKER.writePacked(sink, object._value);
            currencyArrayPacker.writePacked(sink, object._limitedCurrencies);
        }
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object that) {
        if (!(that instanceof Limit)) {
            return false;
        }
        final Limit thisInstance = this, thatInstance = (Limit)that;
        // The same comparisons as isEqualExceptInValue are made, with the value added. Null
        // components are equal only to null.
        return thisInstance.getTypeMask() == thatInstance.getTypeMask()
                && ((thisInstance.getCurrency() == thatInstance.getCurrency()) || (thisInstance.getCurrency() != null
                        && thatInstance.getCurrency() != null && thisInstance.getCurrency().equals(thatInstance
                        .getCurrency())))
                                && ((thisInstance.getValue() == thatInstance.getValue()) || (thisInstance.getValue() != null
                                        && thatInstance.getValue() != null && thisInstance.getValue().equals(thatInstance
                                        .getValue()))) && ((thisInstance.getLimitedCurrencies() == thatInstance
                                        .getLimitedCurrencies()) || (thisInstance.getLimitedCurrencies() != null
                                        && thatInstance.getLimitedCurrencies() != null && Arrays.equals(thisInstance
                                        .getLimitedCurrencies(), thatInstance.getLimitedCurrencies())));
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed. A computed result of 0 is stored as 60 so that
        // it is never recomputed. Each step rotates the running value left by 4 bits and XORs in
        // the next field. For example, the start value 60 (0x3C) becomes 0x3C0 before the type
        // mask is XORed in.
        if (_hash == 0) {
            int result = 60;
            result = (result << 4 | result >>> 28) ^ getTypeMask();
            Currency thisCurrency;
            result = (result << 4 | result >>> 28) ^ ((thisCurrency = getCurrency()) == null ? 0 : thisCurrency
                    .hashCode());
            DecimalValue thisValue;
            // The limited currencies are left out of the hash. Limits that differ only there still
            // satisfy equals/hashCode, because equal limits always hash the same, but they
            // collide.
            result = (result << 4 | result >>> 28) ^ ((thisValue = getValue()) == null ? 0 : thisValue.hashCode());
            _hash = result == 0 ? 60 : result;
        }
        return _hash;
    }

    /**
     * Returns a debug description of the object.
     * 
     * @see XMLUtil#toDebugString(Object, int)
     * @return readable String representation generated using XMLUtil
     */
    @Override
    public String toString() {
        return XMLUtil.toDebugString(this, 2);
    }

    /**
     * Obtains a readable name of the limit type described by the type mask.
     * 
     * @return the name of the type mask of this limit
     */
    public java.lang.String getTypeDescriptiveString() {
        return getTypeMaskName(_typeMask);
    }

    /**
     * Obtains a readable description of the limit.
     * 
     * @return a string representation of the limit suitable for display
     */
    public java.lang.String toDescriptiveString() {
        if (_typeMask == ALLOW_ALL_LIMIT) {
            return "Allow all trading";
        }
        if (_typeMask == ALLOW_NONE_LIMIT) {
            return "Allow no trading";
        }
        // Allow-all and allow-none have already returned, so every limit reaching here has a type
        // name from the switch or from the flag list.
        final StringBuffer descriptiveString = new StringBuffer(getTypeDescriptiveString());
        descriptiveString.append(" limited to ");
        // The value is null only for special limits, which have already returned, or for a limit
        // filled by deserialization.
        if (_value == null) {
            descriptiveString.append("[unspecified]");
        } else {
            RoomNameUtil.appendShortLotSize(descriptiveString, _value);
        }
        descriptiveString.append(' ').append(_currency);
        // The zero-length case cannot come from the constructor. It is reachable only through
        // arrays set by deserialization, and it is treated like null.
        if (_limitedCurrencies == null || _limitedCurrencies.length == 0) {
            descriptiveString.append(" over consolidated currency holdings");
        } else if (_limitedCurrencies.length == 1) {
            descriptiveString.append(" over ").append(_limitedCurrencies[0]).append(" holdings only");
        } else {
            descriptiveString.append(" over consolidated ");
            for (int i = 0; i < _limitedCurrencies.length; ++i) {
                if (i > 0) {
                    descriptiveString.append('+');
                }
                descriptiveString.append(_limitedCurrencies[i]);
            }
            descriptiveString.append(" holdings");
        }
        return descriptiveString.toString();
    }

    /**
     * Returns the default element name of a limit.
     * 
     * @return always null
     */
    public String defaultElementName() {
        return null;
    }

    /**
     * Appends the limit's components to an element.
     * 
     * @param encoder encoder to be used to create new elements
     * @param parentElement to hold generated values
     */
    public void encodeToElement(final DOMEncoder encoder, final Element parentElement) {
        parentElement.appendChild(encoder.encodeInt("typeMask", _typeMask));
        // For allow-all and allow-none only the type mask is written, since their other fields are
        // always null when built by the constructor.
        if (_typeMask != ALLOW_ALL_LIMIT && _typeMask != ALLOW_NONE_LIMIT) {
            parentElement.appendChild(encoder.encode("currency", Currency.class, _currency));
            parentElement.appendChild(encoder.encode("value", DecimalValue.class, _value));
            parentElement.appendChild(encoder
                    .encode("limitedCurrencies", Currency[].class, _limitedCurrencies));
        }
    }

    /**
     * Recreates a limit from decoded elements. Allow-all and allow-none type masks return the shared
     * {@link #ALLOW_ALL} and {@link #ALLOW_NONE} instances.
     * 
     * @param decoder to be used to regenerate serialized values
     * @param elementList to be used to scavenge the element's contents
     * @return the decoded limit
     */
    public static Object decodeFromElement(final DOMDecoder decoder, final DOMDecoder.ElementList elementList) {
        final int typeMask = decoder.decodeInt(elementList.remove("typeMask"));
        // These masks resolve to the shared constants rather than new objects. Every other mask
        // goes through the constructor and is therefore validated, unlike the packed and
        // externalized paths.
        if (typeMask == ALLOW_ALL_LIMIT) {
            return ALLOW_ALL;
        }
        if (typeMask == ALLOW_NONE_LIMIT) {
            return ALLOW_NONE;
        }
        return new Limit(typeMask, (Currency)decoder.decode(elementList.remove("currency"), Currency.class),
                (DecimalValue)decoder.decode(elementList.remove("value"), DecimalValue.class),
                (Currency[])decoder.decode(elementList.remove("limitedCurrencies"), Currency[].class));
    }

}
