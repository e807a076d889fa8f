/*
 * Maps a first currency, a second currency and a tenor class to a bridging matrix index, where a
 * null field matches anything. matches compares the currencies with equals and classes the tenor
 * only by whether tenor2 is zero. A rule has a text form "ccy1:ccy2:tenor=index", which toString
 * writes, the string constructor parses and the DOM encoding stores as text. Java externalization
 * and the packer each write the four fields in the same fixed order.
 */
package com.tallero.node;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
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

import org.w3c.dom.Element;

public class BridgingRule
    implements Immutable, WireCompatible, Externalizable,
        Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(BridgingRule.class);

    /**
     * Written as "*" in text form for both any currency and any tenor; after parsing, either is
     * stored as null.
     */
    public static final String MATCH_ANY_TENOR = "*";

    public static final String MATCH_SPOT = "SPOT";

    public static final String MATCH_FWD = "FWD";

    public static final String[] TENOR_CHOICES = {
        MATCH_ANY_TENOR, MATCH_SPOT, MATCH_FWD
    };

    private Currency _matchingCurrency1;

    private Currency _matchingCurrency2;

    /**
     * Set through parseTenor by both constructors to null, MATCH_SPOT or MATCH_FWD.
     */
    private String _matchingTenor;

    private int _bridgingMatrixIndex;

    /**
     * Leaves every field null and the index 0. readPackedImpl fills the fields directly.
     */
    public BridgingRule()
    {
    }

    public BridgingRule(String packedRepresentation)
    {
        // pos1 is the first colon, pos2 the second colon and pos3 the last '='. For
        // "EUR:USD:SPOT=3", pos1=3, pos2=7 and pos3=12, giving EUR, USD, SPOT and index 3.
        int pos1 = packedRepresentation.indexOf(':');
        int pos2 = packedRepresentation.indexOf(':', pos1 + 1);
        int pos3 = packedRepresentation.lastIndexOf('=');

        if (pos1 < 0 || pos3 < 0) {
            throw new IllegalArgumentException("invalid bridging rule format");
        }
        if (pos2 < 0) {
            // Without a tenor, as in "EUR:USD=3", pos2 becomes pos3 (7), so currency 2 is "USD"
            // and the tenor falls back to any.
            pos2 = pos3;
        }

        _matchingCurrency1 = parseCurrency(packedRepresentation.substring(0, pos1));
        _matchingCurrency2 = parseCurrency(packedRepresentation.substring(pos1 + 1, pos2));
        _matchingTenor = parseTenor((pos2 >= pos3)
            ? MATCH_ANY_TENOR : packedRepresentation.substring(pos2 + 1, pos3));
        // A non-numeric index makes Integer.parseInt throw NumberFormatException.
        _bridgingMatrixIndex = Integer.parseInt(packedRepresentation.substring(pos3 + 1));
    }

    /**
     * Null, empty or "*" gives null (any tenor). SPOT and FWD are matched ignoring case and
     * returned as the canonical constants, and any other token throws.
     */
    private static String parseTenor(String token)
    {
        if (token == null || "".equals(token) || MATCH_ANY_TENOR.equalsIgnoreCase(token)) {
            return null;
        }
        if (MATCH_SPOT.equalsIgnoreCase(token)) {
            return MATCH_SPOT;
        }
        if (MATCH_FWD.equalsIgnoreCase(token)) {
            return MATCH_FWD;
        }
        throw new IllegalArgumentException("Expected '" + MATCH_SPOT + "', '" + MATCH_FWD + "', or '" + MATCH_ANY_TENOR + "'");
    }

    /**
     * Null, empty or exactly "*" gives null, meaning any currency.
     */
    private static Currency parseCurrency(String token)
    {
        return (token == null || "".equals(token) || MATCH_ANY_TENOR.equals(token))
            ? null : Currency.get(token);
    }

    public BridgingRule(Currency matchingCurrency1, Currency matchingCurrency2,
        String matchingTenor, int bridgingMatrixIndex)
    {
        _matchingCurrency1 = matchingCurrency1;
        _matchingCurrency2 = matchingCurrency2;
        // The tenor is normalised, so "spot" is stored as MATCH_SPOT; the currencies and the index
        // are stored as given.
        _matchingTenor = parseTenor(matchingTenor);
        _bridgingMatrixIndex = bridgingMatrixIndex;
    }

    public boolean matches(Currency currency1, Currency currency2, int tenor1, int tenor2)
    {
        if (_matchingCurrency1 != null && !_matchingCurrency1.equals(currency1)) {
            return false;
        }
        if (_matchingCurrency2 != null && !_matchingCurrency2.equals(currency2)) {
            return false;
        }
        // The tenor class comes from tenor2 alone: a SPOT rule needs tenor2 to be 0, and a FWD
        // rule needs it to be nonzero. A FWD rule with tenor2=0 therefore fails.
        if (MATCH_SPOT.equals(_matchingTenor) && tenor2 != 0) {
            return false;
        }
        if (MATCH_FWD.equals(_matchingTenor) && tenor2 == 0) {
            return false;
        }
        return true;
    }

    public Currency getMatchingCurrency1() { return _matchingCurrency1; }

    public Currency getMatchingCurrency2() { return _matchingCurrency2; }

    public String getMatchingTenor() { return _matchingTenor; }

    public int getBridgingMatrixIndex() { return _bridgingMatrixIndex; }

    //---------------------------------------

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        _matchingCurrency1 = (Currency)IOUtil.readObject(in);
        _matchingCurrency2 = (Currency)IOUtil.readObject(in);
        _matchingTenor = (String)IOUtil.readObject(in);
        // Fields are read in the order writeExternal writes them, and the tenor string is taken as
        // read, without parseTenor.
        _bridgingMatrixIndex = IOUtil.readPackedUnsignedInt(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        IOUtil.writeObject(out, _matchingCurrency1);
        IOUtil.writeObject(out, _matchingCurrency2);
        IOUtil.writeObject(out, _matchingTenor);
        // Written as a packed unsigned int: the special negative indexes take five bytes and read
        // back unchanged.
        IOUtil.writePackedUnsignedInt(out, _bridgingMatrixIndex);
    }

    //----------------------------------------------
    // Packing

    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    public static class P extends AbstractPacker
    {
        public Object readPacked(PackedDataSource pin)
            throws IOException, ClassNotFoundException
        {
            return readPackedImpl(pin);
        }

        public void writePacked(PackedDataSink pout, Object value)
            throws IOException
        {
            writePackedImpl(pout, (BridgingRule)value);
        }
    }

    private static BridgingRule readPackedImpl(PackedDataSource pin)
        throws IOException, ClassNotFoundException
    {
        // A leading false flag stands for a null rule, matching writePackedImpl.
        if (!pin.readBoolean()) {
            return null;
        }
        BridgingRule rc = new BridgingRule();
        rc._matchingCurrency1 = (Currency)Currency.PACKER.readPacked(pin);
        rc._matchingCurrency2 = (Currency)Currency.PACKER.readPacked(pin);
        rc._matchingTenor = (String)pin.readSharedRef(StringPacker.INSTANCE);
        // readInt pairs with writeInt in writePackedImpl, so the index here is a fixed-width int,
        // unlike the packed form used by externalization.
        rc._bridgingMatrixIndex = pin.readInt();
        return rc;
    }

    private static void writePackedImpl(PackedDataSink pout, BridgingRule value)
        throws IOException
    {
        if (value == null) {
            pout.writeBoolean(false);
            return;
        }
        // true marks a present rule before its four fields.
        pout.writeBoolean(true);
        Currency.PACKER.writePacked(pout, value._matchingCurrency1);
        Currency.PACKER.writePacked(pout, value._matchingCurrency2);

        // auto intern this since there will only be a small number of possible values:
        pout.writeSharedRef(StringPacker.INSTANCE, value._matchingTenor);
        pout.writeInt(value._bridgingMatrixIndex);
    }

    //-----------------------------------------------

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BridgingRule)) {
            return false;
        }
        BridgingRule that = (BridgingRule)other;
        
        // All four fields are compared, with nulls equal only to nulls.
        if (this._bridgingMatrixIndex != that._bridgingMatrixIndex) {
            return false;
        }
        if (this._matchingTenor != null ? !this._matchingTenor.equals(that._matchingTenor) : that._matchingTenor != null) {
            return false;
        }
        if (this._matchingCurrency1 != null ? !this._matchingCurrency1.equals(that._matchingCurrency1) : that._matchingCurrency1 != null) {
            return false;
        }
        if (this._matchingCurrency2 != null ? !this._matchingCurrency2.equals(that._matchingCurrency2) : that._matchingCurrency2 != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result;
        // Combines the same four fields as equals with multiplier 29, treating null as 0.
        result = (_matchingCurrency1 != null) ? _matchingCurrency1.hashCode() : 0;
        result = 29 * result + (_matchingCurrency2 != null ? _matchingCurrency2.hashCode() : 0);
        result = 29 * result + (_matchingTenor != null ? _matchingTenor.hashCode() : 0);
        result = 29 * result + _bridgingMatrixIndex;
        return result;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Null fields are written as "*", so toString output parses back to an equal rule. For
        // example, null currencies with FWD and index 2 give "*:*:FWD=2".
        buf.append((_matchingCurrency1 == null) ? MATCH_ANY_TENOR : _matchingCurrency1.toString());
        buf.append(':');
        buf.append((_matchingCurrency2 == null) ? MATCH_ANY_TENOR : _matchingCurrency2.toString());
        buf.append(':');
        buf.append((_matchingTenor == null) ? MATCH_ANY_TENOR : _matchingTenor);
        buf.append('=');
        buf.append(_bridgingMatrixIndex);
        return buf.toString();
    }

    //--------------------------------------

    // DOMCustomRecreatable
    public String defaultElementName() { return null; }

    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        // The rule is stored as a single text node, which decodeFromElement reads back and hands
        // to the string constructor.
        element.appendChild(encoder.createTextNode(toString()));
    }

    public static BridgingRule decodeFromElement(DOMDecoder decoder, Element element)
    {
        return new BridgingRule(decoder.getChildTextValue(element));
    }
}
