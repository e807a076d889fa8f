/*
 * Splits a total amount among a counterparty's accounts in proportion to integer weights, so that
 * the shares add back up to the total. Each share is first cut toward zero to a rounding unit
 * taken from the amount's scale and its currency. The units lost that way are then handed out one
 * each, to the accounts ranked by how much one extra unit lowers their relative error. Instances
 * come from the delimited-string constructor, the array constructor, Java externalization, the
 * packed format or a DOM element, and the last three carry the same three fields in the same
 * order.
 */
package com.tallero.alloc;

import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.utilx.CurrencyUtil;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Rational;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.IntArrayPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Maps a counterparty to a set of accounts with relative weights, which are
 * normalized against the total weight.  Since the normalized amounts may
 * have fractional residuals, allocation is done with rounding control.
 * <p/>
 * For each account, the exact fractional allocation is computed as
 * total * weight[i] / sum_j (weight[j]) and truncated towards zero to the
 * rounding unit.  Any remaining units are then handed out one at a time to
 * the accounts whose relative error improves the most by receiving one
 * extra unit.
 */

public class AllocationTemplate implements Immutable, WireCompatible, Externalizable,
        Packable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AllocationTemplate.class);

    private CounterpartyPK   _counterparty;
    private String[]        _accountIDs;
    /**
     * Parallel to _accountIDs: entry i is the weight of account i, and the constructors make both
     * arrays the same length.
     */
    private int[]           _weights;

    /**
     * Used by readExternal and readPackedImpl, which fill the fields afterwards; until then the
     * getters would fail on null fields.
     */
    public AllocationTemplate() {
    }

    /**
     * Parses the delimited format: the counterparty, followed by pairs of
     * account ID and weight.
     */
    public AllocationTemplate(String s) {
        if (s == null)
            throw new IllegalArgumentException("String is required");
        // StringTokenizer skips empty tokens, so the trailing delimiter written by toString, or
        // doubled delimiters, add no elements; "C|A1|2|A2|3|" gives five tokens, one counterparty
        // and two pairs.
        StringTokenizer tok = new StringTokenizer(s, "" + DELIM);
        int count = tok.countTokens();
        // The count must be odd and at least three: one counterparty token plus one or more
        // account/weight pairs, so count / 2 is the number of pairs.
        if (count % 2 == 0 || count <= 1)
            throw new IllegalArgumentException("Bad number of elements");
        _accountIDs = new String[count / 2];
        _weights = new int[count / 2];
        if (_accountIDs.length > MAXIMUM_ACCOUNTS)
            throw new IllegalArgumentException("Number of accounts is too large, maximum allowed is " +
                    MAXIMUM_ACCOUNTS);
        _counterparty = CounterpartyPK.get(tok.nextToken());
        HashSet accountIDHinter = new HashSet();
        for (int i=0; i<_accountIDs.length; i++) {
            _accountIDs[i] = tok.nextToken();
            if (!accountIDHinter.add(_accountIDs[i]))
                throw new IllegalArgumentException("Account ID " + _accountIDs[i] + " specified multiple times");
            Account.checkID(_accountIDs[i]);
            // A non-numeric weight makes Integer.parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            _weights[i] = Integer.parseInt(tok.nextToken());
            if (_weights[i] <= 0 || _weights[i] > MAXIMUM_WEIGHT)
                throw new IllegalArgumentException("Weights should be between 1 and " + MAXIMUM_WEIGHT);
        }
    }

    /**
     * Validates parameters and constructs the allocation.
     */
    public AllocationTemplate(CounterpartyPK   counterparty,
                              String[]        accountIDs,
                              int[]           weights) {
        if (counterparty == null || accountIDs == null || weights == null)
            throw new IllegalArgumentException("All arguments are required");
        if (accountIDs.length != weights.length)
            throw new IllegalArgumentException("Number of accounts and weights must match");
        int n = accountIDs.length;
        if (n == 0)
            throw new IllegalArgumentException("At least one Account ID is required");
        if (n > MAXIMUM_ACCOUNTS)
            throw new IllegalArgumentException("Number of accounts is too large, maximum allowed is " +
                    MAXIMUM_ACCOUNTS);
        HashSet accountIDHinter = new HashSet();
        for (int i=0; i<n; i++) {
            Account.checkID(accountIDs[i]);
            if (!accountIDHinter.add(accountIDs[i]))
                throw new IllegalArgumentException("Account ID " + accountIDs[i] + " specified multiple times in allocation");
            if (weights[i] <= 0 || weights[i] > MAXIMUM_WEIGHT)
                throw new IllegalArgumentException("Weights should be between 1 and " + MAXIMUM_WEIGHT);
        }
        _counterparty = counterparty;
        // The caller's arrays are kept, not copied, so they must not be changed after
        // construction.
        _accountIDs = accountIDs;
        _weights = weights;
    }

    /** Number of accounts to which allocations are mapped. */
    public int getNumberOfAccounts() {
        return _accountIDs.length;
    }

    /** Identifies the counterparty to whom this applies. */
    public CounterpartyPK getCounterparty() {
        return _counterparty;
    }

    /**
     * Return the ID of the nth allocated account,
     * for n in [0..getNumberOfAccounts()).
     */
    public String getAccountID(int n) {
        return _accountIDs[n];
    }

    /**
     * Return the weight assigned to the nth allocated account,
     * for n in [0..getNumberOfAccounts()).
     */
    public int getWeight(int n) {
        return _weights[n];
    }

    /**
     * Total allocation weights; normalization is done relative
     * to this total.
     */
    public int getTotalWeight() {
        // With the constructor limits of 21 accounts and weights of at most 100,000,000, the sum
        // is at most 2,100,000,000, which still fits in an int.
        int tot = 0;
        for (int i=0; i<_weights.length; i++)
            tot += _weights[i];
        return tot;
    }

    /**
     * Indexed by the number of fraction digits: entry d is one unit in the d-th decimal place, so
     * a rounding precision above nine digits falls outside the table.
     */
    private static final DecimalValue[] ROUND_UNITS = new DecimalValue[] {
        new DecimalValue("1"),
        new DecimalValue("0.1"),
        new DecimalValue("0.01"),
        new DecimalValue("0.001"),
        new DecimalValue("0.0001"),
        new DecimalValue("0.00001"),
        new DecimalValue("0.000001"),
        new DecimalValue("0.0000001"),
        new DecimalValue("0.00000001"),
        new DecimalValue("0.000000001")
    };

    /**
     * A candidate for one extra rounding unit: the account index and how much that account's
     * relative error would fall if it got the unit.
     */
    private class RoundedItem implements Comparable<RoundedItem> {
        int index;
        Rational extraUnitImprovement;

        RoundedItem(int index, Rational extraUnitImprovement) {
            this.index = index;
            this.extraUnitImprovement = extraUnitImprovement;
        }

        public int compareTo(RoundedItem o) {
            // Orders by improvement from largest to smallest, the reverse of Rational order, then
            // by lower index; since indexes are unique no two items compare equal, so the TreeSet
            // keeps every candidate.
            int c = o.extraUnitImprovement.compareTo(extraUnitImprovement);
            if (c != 0)
                return c;
            return this.index - o.index;
        }
    }

    /**
     * Allocates each of the two given amounts among the accounts.
     *
     * @param firstCurrencyGTC First amount to allocate.
     * @param secondCurrencyGTC Second amount to allocate.
     * @return Breakdown between accounts, with the allocated
     * amounts of both given amounts.
     */
    public Allocation getAllocation(DecimalValue firstCurrencyGTC,
                                    DecimalValue secondCurrencyGTC) {
        // Both amounts are split independently with the same weights, so each array sums to its
        // own total.
        return new Allocation(_accountIDs, getAllocatedAmounts(firstCurrencyGTC),
                getAllocatedAmounts(secondCurrencyGTC));
    }

    /**
     * Given totalAmount, return the specific allocation amounts
     * for each account.
     * @param totalAmount The total amount to allocate.
     * @return Breakdown between accounts (with amounts in the
     * same order as {@link #getAccountID}).
     */
    public DecimalValue[] getAllocatedAmounts(DecimalValue totalAmount) {
        DecimalValue[] ret = new DecimalValue[getNumberOfAccounts()];
        int w = getTotalWeight();
        Currency currency = CurrencyUtil.getCurrency(totalAmount);
        // A negative least significant digit place counts as that many fraction digits, and zero
        // or positive as none; a known currency can raise this, e.g. one fraction digit in a
        // two-digit currency gives 2 and a unit of 0.01.
        int roundDigits = Math.abs(Math.min(0, totalAmount.getLeastSignificantDigitPlace()));
        if (currency != null)
            roundDigits = Math.max(roundDigits, currency.getNumDecimalDigits());
        // Giving the unit the total's sign means that for a negative total the extra units also
        // move shares away from zero, matching truncation toward zero; a zero total gives a zero
        // unit.
        DecimalValue roundTo = ROUND_UNITS[roundDigits].multiply(totalAmount.signum());
        Rational rTo2 = Rational.valueOf(roundTo);
        TreeSet<RoundedItem> sortedRemainders = new TreeSet<RoundedItem>();
        DecimalValue fullCoupon = DecimalValue.ZERO;
        for (int i=0; i<ret.length; i++) {
            // The exact share as a Rational, total * weight / sum of weights, before any rounding.
            Rational full = Rational.valueOf(totalAmount).multiply(getWeight(i)).divide(w);
            // Cut toward zero to roundDigits places, keeping the total's units, so ret[i] never
            // exceeds the exact share in magnitude.
            ret[i] = full.decimalValue(RoundingMode.DOWN, totalAmount.getUnits()).
                    truncateToFractionDigits(roundDigits).
                    joinUnits(totalAmount.getUnits());
            fullCoupon = fullCoupon.add(ret[i]);
            Rational rounded = Rational.valueOf(ret[i]);
            // Only shares that lost something to truncation become candidates, and exact shares
            // never get an extra unit; with a zero total every share is exact, so the division by
            // full below never sees zero.
            if (!rounded.equals(full)) {
                // otherwise, fractional piece was already zero
                Rational origEF = rounded.subtract(full).divide(full).abs(); //original error fraction
                Rational roundedUpEF = rounded.add(rTo2).subtract(full).divide(full).abs(); //error fraction after rounding up
                // Drop in relative error from one more unit; it can be negative, as in the example
                // below, and candidates are still ranked by it.
                Rational improvement = origEF.subtract(roundedUpEF);
                sortedRemainders.add(new RoundedItem(i, improvement));
            }
        }
        // If truncation lost nothing overall, the shares already add up and no ranking is needed.
        if (fullCoupon.equals(totalAmount))
            return ret;
        // Each truncation loses less than one unit, so the shortfall in units is below the number
        // of candidates. Example: 10.00 over weights 1,1,1 gives 3.333..., shares of 3.33 and a
        // sum of 9.99, so one unit of 0.01 is missing; all improvements equal -0.001, the tie goes
        // to index 0, giving 3.34, 3.33, 3.33.
        int nItems = totalAmount.subtract(fullCoupon)
                .divide(roundTo, RoundingMode.HALF_EVEN)
                .intValue();
        // The shortfall must be at least one unit and fewer units than there are candidates;
        // anything else raises a RuntimeException.
        if (nItems <= 0 || nItems >= sortedRemainders.size())
            throw new RuntimeException("Logic error, required to allocate " + nItems + " units among " +
                    sortedRemainders.size() + " items");
        Iterator<RoundedItem> itor = sortedRemainders.iterator();
        // Walks the candidates from largest improvement down, adding one unit to each of the first
        // nItems, so no account gets more than one extra unit.
        while (itor.hasNext() && nItems > 0) {
            RoundedItem item = itor.next();
            ret[item.index] = ret[item.index].add(roundTo);
            nItems--;
        }
        return ret;
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads the fields in the order writeExternal writes them, assigning them with no
        // constructor checks; the two methods must change together.
        _counterparty = (CounterpartyPK) IOUtil.readObject(objectInput);
        _accountIDs = (String[]) IOUtil.readObject(objectInput);
        _weights = (int[]) IOUtil.readObject(objectInput);
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        IOUtil.writeObject(objectOutput, _counterparty);
        IOUtil.writeObject(objectOutput, _accountIDs);
        IOUtil.writeObject(objectOutput, _weights);
    }

    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Packer adapter that delegates to the static helpers below; getPacker returns the single
     * shared PACKER instance.
     */
    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource dse) throws
                IOException, ClassNotFoundException {
            return readPackedImpl(dse);
        }

        public void writePacked(PackedDataSink dse, Object o) throws
                IOException {
            writePackedImpl(dse, (AllocationTemplate) o);
        }
    }

    public static final P PACKER = new P();

    private static AllocationTemplate readPackedImpl(PackedDataSource dse) throws
            IOException, ClassNotFoundException {
        // A leading false marks a null reference, as written by writePackedImpl; the field order
        // must match it, and the fields are set directly with no validation.
        if (!dse.readBoolean())
            return null;
        AllocationTemplate ob = new AllocationTemplate();
        ob._counterparty = (CounterpartyPK) CounterpartyPK.PACKER.readPacked(dse);
        ob._accountIDs = (String[]) ObjectArrayPacker.STRING_ARRAY.readPacked(dse);
        ob._weights = (int[]) IntArrayPacker.INSTANCE.readPacked(dse);
        return ob;
    }

    private static void writePackedImpl(PackedDataSink dse, AllocationTemplate ob) throws
            IOException {
        if (ob == null) {
            dse.writeBoolean(false);
            return;
        }
        dse.writeBoolean(true);
        CounterpartyPK.PACKER.writePacked(dse, ob._counterparty);
        ObjectArrayPacker.STRING_ARRAY.writePacked(dse, ob._accountIDs);
        IntArrayPacker.INSTANCE.writePacked(dse, ob._weights);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AllocationTemplate))
            return false;
        AllocationTemplate ob = (AllocationTemplate) o;
        // Compares the arrays element by element, so both account order and weights count;
        // hashCode mixes the same fields to stay consistent with this.
        return
                _counterparty.equals(ob._counterparty) &&
                Arrays.equals(_accountIDs, ob._accountIDs) &&
                Arrays.equals(_weights, ob._weights);
    }

    public int hashCode() {
        int res = _counterparty.hashCode();
        int n = _accountIDs.length;
        res = res*29 + n;
        for (int i=0; i<n; i++)
            res = (res*29 + _accountIDs[i].hashCode())*29 + _weights[i];
        return res;
    }

    /** Delimiter for {@link #AllocationTemplate(String)} and {@link #toString()} methods. */
    public static final char DELIM = '|';

    /** Largest accepted weight. */
    public static final int MAXIMUM_WEIGHT = 100000000;

    /** Largest number of accounts accepted in one allocation. */
    public static final int MAXIMUM_ACCOUNTS = 21;

    /**
     * Returns delimited String, with a trailing delimiter.
     */
    public String toString() {
        // Writes the counterparty's getLockOrderMinor value, then each account ID and weight, each
        // followed by DELIM, e.g. ...|A1|2|A2|3|.
        StringBuilder sb = new StringBuilder(124).append(_counterparty.getLockOrderMinor()).append(DELIM);
        int n = _accountIDs.length;
        for (int i=0; i<n; i++)
            sb.append(_accountIDs[i]).append(DELIM).append(_weights[i]).append(DELIM);
        return sb.toString();
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder encoder, Element elm) {
        // These element names must match the ones decodeFromElement removes.
        elm.appendChild(encoder.encode("counterparty", CounterpartyPK.class, _counterparty));
        elm.appendChild(encoder.encode("accountIDs", String[].class, _accountIDs));
        elm.appendChild(encoder.encode("weights", int[].class, _weights));
    }

    public static AllocationTemplate decodeFromElement(DOMDecoder decoder,
                                                       DOMDecoder.ElementList children) {
        CounterpartyPK counterparty = (CounterpartyPK)
                decoder.decode(children.remove("counterparty"), CounterpartyPK.class);
        String[] accountIDs = (String[]) decoder.decode(children.remove("accountIDs"),
                String[].class);
        int[] weights = (int[]) decoder.decode(children.remove("weights"), int[].class);
        // Rebuilds through the validating array constructor, so a decoded template gets the same
        // checks as a new one, unlike the externalized and packed forms.
        return new AllocationTemplate(counterparty, accountIDs, weights);
    }
}
