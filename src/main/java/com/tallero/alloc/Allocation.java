package com.tallero.alloc;

import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * An allocation to a list of potential accounts, including base and counter amounts for each account.
 */
public class Allocation implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Allocation.class);

    private String[] _accountIDs;
    private DecimalValue[] _baseAmounts;
    private DecimalValue[] _counterAmounts;

    /**
     * Delimiter used to parse this type from a string.
     */
    public static final char DELIM = '|';

    /**
     * Maximum number of accounts allowed for this allocation.
     */
    public static final int MAXIMUM_ACCOUNTS = 21;

    /**
     * Create a new empty instance of this type.
     */
    public Allocation() {
    }

    /**
     * Create a new instance of this type from a String representation.
     *
     * @param str string representation of allocation.
     */
    public Allocation(String str) {
        if (str == null)
            throw new IllegalArgumentException("String is required");

        final StringTokenizer tok = new StringTokenizer(str, String.valueOf(DELIM));
        int ntokens = tok.countTokens();
        // Tokens come in triples of ID, base amount and counter amount. StringTokenizer skips
        // empty tokens, so a trailing or doubled '|' adds nothing. For example,
        // "A|100|50|B|200|100|" gives 6 tokens, which is 2 accounts.
        if (ntokens % 3 != 0 || !(ntokens > 0)) {
            throw new IllegalArgumentException("Bad number of elements");
        }
        _accountIDs = new String[ntokens / 3];
        _baseAmounts = new DecimalValue[ntokens / 3];
        _counterAmounts = new DecimalValue[ntokens / 3];

        // The limit applies to accounts, not tokens, so at most 63 tokens are accepted.
        if (_accountIDs.length > MAXIMUM_ACCOUNTS) {
            throw new IllegalArgumentException("Number of accounts is too large, maximum allowed is " + MAXIMUM_ACCOUNTS);
        }

        final Set existingIDs = new HashSet();
        for (int i = 0; i < _accountIDs.length; i++) {
            final String accountID = tok.nextToken();
            _accountIDs[i] = accountID;
            // A repeated ID is caught before checkID runs and before its amounts are parsed. Each
            // pass consumes exactly three tokens, in order.
            if (existingIDs.add(_accountIDs[i])) {
                Account.checkID(_accountIDs[i]);
                _baseAmounts[i] = new DecimalValue(tok.nextToken());
                _counterAmounts[i] = new DecimalValue(tok.nextToken());
                // Zero is allowed; only negative amounts are rejected.
                if (_baseAmounts[i].signum() < 0 || _counterAmounts[i].signum() < 0) {
                    throw new IllegalArgumentException("Allocation amounts should be non-negative");
                }
            } else {
                throw new IllegalArgumentException("Account ID " + accountID + " specified multiple times");
            }
        }
    }

    /**
     * Create a new instance of this type.
     *
     * @param accountIDs    Account identifiers.
     * @param baseAmounts   amounts in base currency. The values cannot be negative.
     * @param counterAmounts amounts in counter currency. The values cannot be negative.
     */
    public Allocation(String[] accountIDs, DecimalValue[] baseAmounts, DecimalValue[] counterAmounts) {
        if (accountIDs == null || baseAmounts == null || counterAmounts == null) {
            throw new IllegalArgumentException("All arguments are required");
        }

        // The three arrays are parallel: index i in each one describes the same account.
        if (accountIDs.length != baseAmounts.length) {
            throw new IllegalArgumentException("Number of accounts and base amounts must match");
        }

        if (accountIDs.length != counterAmounts.length) {
            throw new IllegalArgumentException("Number of accounts and counter-amounts must match");
        }

        final int size = accountIDs.length;
        // An empty allocation is rejected here, just as the string constructor rejects zero
        // tokens.
        if (size == 0) {
            throw new IllegalArgumentException("At least one account is required");
        }
        if (size > MAXIMUM_ACCOUNTS) {
            throw new IllegalArgumentException("Number of accounts is too large, maximum allowed is " + MAXIMUM_ACCOUNTS);
        }

        final Set existingIDs = new HashSet();
        for (int i = 0; i < size; i++) {
            // Each ID is checked for format, then for duplicates, then its two amounts are
            // checked.
            Account.checkID(accountIDs[i]);
            if (!existingIDs.add(accountIDs[i])) {
                throw new IllegalArgumentException("Account ID " + accountIDs[i] + " specified multiple times in allocation");
            }
            if (baseAmounts[i].signum() < 0 || counterAmounts[i].signum() < 0) {
                throw new IllegalArgumentException("Allocation amounts should be non-negative");
            }
        }

        _accountIDs = accountIDs;
        _baseAmounts = baseAmounts;
        _counterAmounts = counterAmounts;
    }

    /**
     * Returns the number of accounts to which this allocation refers.
     */
    public int getNumberOfAccounts() {
        return _accountIDs.length;
    }

    /**
     * Returns the account ID at the given index.
     *
     * @param i index of account whose ID is to be retrieved.
     */
    public String getAccountID(int i) {
        return _accountIDs[i];
    }

    /**
     * Returns the base amount at the given index.
     *
     * @param i index of base amount which is to be retrieved.
     */
    public DecimalValue getBaseAmount(int i) {
        return _baseAmounts[i];
    }

    /**
     * Returns the counter amount at the given index.
     *
     * @param i index of counter amount which is to be retrieved.
     */
    public DecimalValue getCounterAmount(int i) {
        return _counterAmounts[i];
    }

    /**
     * Total base amount across all accounts.
     */
    public DecimalValue getTotalAmount() {
        // The sum starts from ZERO, so amounts of 100 and 250 give 350.
        DecimalValue total = DecimalValue.ZERO;
        for (DecimalValue a : _baseAmounts) {
            total = total.add(a);
        }
        return total;
    }

    /**
     * Total counter amount across all accounts.
     */
    public DecimalValue getTotalCounterAmount() {
        DecimalValue total = DecimalValue.ZERO;
        for (DecimalValue a : _counterAmounts) {
            total = total.add(a);
        }
        return total;
    }

    /**
     * Returns a new allocation with the same set of accounts, and set different amounts.
     * @param baseAmounts is the new array of base amounts, set for the allocation to be returned.
     * @param counterAmounts is the new array of counter amounts, set for the allocation to be returned.
     */
    public Allocation withSetAmounts(DecimalValue[] baseAmounts, DecimalValue [] counterAmounts){
        // The account IDs are reused, and the new arrays go through the full constructor checks.
        // They must therefore have one non-negative entry per account, or IllegalArgumentException
        // is thrown.
        return new Allocation(_accountIDs, baseAmounts, counterAmounts);
    }

    /**
     * Serialization routine.
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The read order must match writeExternal: IDs, base amounts, counter amounts.
        _accountIDs = (String[]) IOUtil.readObject(in);
        _baseAmounts = (DecimalValue[]) IOUtil.readObject(in);
        _counterAmounts = (DecimalValue[]) IOUtil.readObject(in);
    }

    /**
     * Serialization routine.
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        IOUtil.writeObject(out, _accountIDs);
        IOUtil.writeObject(out, _baseAmounts);
        IOUtil.writeObject(out, _counterAmounts);
    }

    /**
     * Packer.
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Packer.
     */
    public static final P PACKER = new P();

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in)
                throws IOException, ClassNotFoundException {
            return readPackedImpl(in);
        }

        public void writePacked(PackedDataSink out, Object obj)
                throws IOException {
            writePackedImpl(out, (Allocation) obj);
        }
    }

    static private final ObjectArrayPacker DECIMAL_VALUE_ARRAY_PACKER =
            new ObjectArrayPacker(DecimalValue.class, DecimalValue.PACKER, false);

    /**
     * Packing routine.
     */
    static Allocation readPackedImpl(PackedDataSource in)
            throws IOException, ClassNotFoundException {
        // The presence flag comes first, then the three arrays in the same order that
        // writePackedImpl writes them.
        if (in.readBoolean()) {
            final Allocation record = new Allocation();
            record._accountIDs = (String[]) ObjectArrayPacker.STRING_ARRAY.readPacked(in);
            record._baseAmounts = (DecimalValue[]) DECIMAL_VALUE_ARRAY_PACKER.readPacked(in);
            record._counterAmounts = (DecimalValue[]) DECIMAL_VALUE_ARRAY_PACKER.readPacked(in);
            return record;
        } else {
            return null;
        }
    }

    /**
     * Packing routine.
     */
    static void writePackedImpl(PackedDataSink out, Allocation record)
            throws IOException {
        if (record == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            ObjectArrayPacker.STRING_ARRAY.writePacked(out, record._accountIDs);
            DECIMAL_VALUE_ARRAY_PACKER.writePacked(out, record._baseAmounts);
            DECIMAL_VALUE_ARRAY_PACKER.writePacked(out, record._counterAmounts);

        }
    }

    /**
     * Determines whether the given <code>obj</code> is equal to this object.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Allocation)) {
            return false;
        }

        final Allocation that = (Allocation) obj;
        // Equality depends on order. The same accounts and amounts listed in a different order are
        // not equal.
        if (!Arrays.equals(_accountIDs, that._accountIDs)) {
            return false;
        }
        if (!Arrays.equals(_baseAmounts, that._baseAmounts)) {
            return false;
        }
        if (!Arrays.equals(_counterAmounts, that._counterAmounts)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // The hash is seeded with the account count and folds each field in index order,
        // consistent with the order-sensitive equals.
        int result = _accountIDs.length;
        for (int i = 0, n = _accountIDs.length; i < n; i++) {
            result = 29 * result + _accountIDs[i].hashCode();
            result = 29 * result + _baseAmounts[i].hashCode();
            result = 29 * result + _counterAmounts[i].hashCode();
        }
        return result;
    }

    public String toString() {
        // The capacity is only a sizing estimate of about 31 characters per account.
        final StringBuilder sb = new StringBuilder(31 * _accountIDs.length + 1);
        for (int i = 0, n = _accountIDs.length; i < n; i++) {
            // Every triple ends with '|', so one account gives "A|100|50|". The string constructor
            // ignores that trailing delimiter.
            sb.append(_accountIDs[i]).append(DELIM);
            sb.append(_baseAmounts[i]).append(DELIM);
            sb.append(_counterAmounts[i]).append(DELIM);
        }
        return sb.toString();
    }

    // DOM Encodable implementation

    /**
     * Return the element name used when encoding this type.
     */
    public String defaultElementName() {
        return null;
    }

    /**
     * Encode this object to an element with the given DOM encoder.
     */
    public void encodeToElement(DOMEncoder encoder, Element element) {
        element.appendChild(encoder.encode("accountIDs", String[].class, _accountIDs));
        element.appendChild(encoder.encode("baseAmounts", DecimalValue[].class, _baseAmounts));
        element.appendChild(encoder.encode("counterAmounts", DecimalValue[].class, _counterAmounts));
    }

    /**
     * Recreate an instance of this type from a DOM element using the supplied decoder.
     */
    public static Allocation decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList eList) {
        final String[] accountIDs = (String[]) decoder.decode(eList.remove("accountIDs"), String[].class);
        final DecimalValue[] baseAmounts = (DecimalValue[]) decoder.decode(eList.remove("baseAmounts"), DecimalValue[].class);
        final DecimalValue[] counterAmounts = (DecimalValue[]) decoder.decode(eList.remove("counterAmounts"), DecimalValue[].class);
        // Decoded arrays pass through the checking constructor, so mismatched lengths, duplicates
        // or negative amounts throw IllegalArgumentException.
        return new Allocation(accountIDs, baseAmounts, counterAmounts);
    }

}
