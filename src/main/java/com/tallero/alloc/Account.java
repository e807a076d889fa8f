package com.tallero.alloc;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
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

/**
 * A single account reference for an allocation template.
 * This consists of an account identifier string and an account description string.
 */
public class Account implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {
    /**
     * The UID comes from the class and is then XORed with two fixed constants. Changing either
     * constant changes the stream version, so data written with the current value can no longer be
     * read.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(Account.class) ^
            0x12c5ada856aea3a9L ^ 0xff91cc5df9365689L;

    /**
     * Delimiter used when parsing this type from a string.
     */
    public static final char DELIM = ':';

    /**
     * Special flag description that indicates the account is not valid.
     */
    public static final String INVALID_ACCOUNT_DESCRIPTION = "[invalid]";

    private String _id;
    private String _description;

    /**
     * Create a new empty instance of this class.
     */
    public Account() {
    }

    /**
     * Create a new instance of this class from a String.
     *
     * @param str colon-delimited account ID and description.
     *            The description is optional, and defaults to the account ID.
     *            Account IDs and descriptions must both not have leading or trailing whitespace, or contain
     *            any DELIM or {@link Allocation#DELIM} characters, or be null, or be empty.
     */
    public Account(String str) {
        // This check must come before split, which would otherwise throw on null with no message.
        if (str == null)
            throw new IllegalArgumentException("String is required");

        // Everything up to the first ':' is the ID. Trailing empty parts are dropped, so "ACC1:"
        // gives a single value, and "" or ":x" give an empty ID that checkID rejects.
        final String[] values = str.split(String.valueOf(DELIM));
        _id = values[0];
        // With no ':' present, the description repeats the ID, so "ACC1" becomes ACC1:ACC1.
        _description = values.length > 1 ? values[1] : _id;

        // Validation runs after assignment. An exception here still means no instance reaches the
        // caller.
        checkID(_id);
        checkDescription(_description);
    }

    /**
     * Create a new instance of this class.
     *
     * @param id          Account identifier.
     * @param description Account description.
     */
    public Account(String id, String description) {
        checkID(id);
        checkDescription(description);

        _id = id;
        _description = description;
    }


    /**
     * Create a new invalid account instance with the given ID.
     */
    public static Account getInvalidAccount(String accountId) {
        // Fields are set directly instead of through the checking constructor, so accountId is
        // stored exactly as passed. The description is the marker that isValid looks for.
        final Account account = new Account();
        account._id = accountId;
        account._description = INVALID_ACCOUNT_DESCRIPTION;
        return account;
    }

    /**
     * Returns true if this is a valid account record, i.e. the description is not the 'invalid' string.
     */
    public boolean isValid() {
        // Only the description decides validity. An account built normally with the description
        // "[invalid]" also reports false, because checkDescription accepts that text.
        return !INVALID_ACCOUNT_DESCRIPTION.equals(getDescription());
    }

    /**
     * Account identifier.
     */
    public String getID() {
        return _id;
    }

    /**
     * Account description which expresses which account is used.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Checks the ID parameter to ensure it is non-null, non-empty, and does not contain any delimiter characters.
     */
    public static void checkID(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Account ID may not be null");
        }

        // This check comes first, so a whitespace-only ID such as "  " fails with the whitespace
        // message. The empty check below therefore only ever sees "".
        if (id.trim().length() != id.length()) {
            throw new IllegalArgumentException("Account ID cannot have leading or trailing whitespace");
        }

        if (id.trim().length() == 0) {
            throw new IllegalArgumentException("Account ID cannot be empty");
        }

        int len = id.length();
        for (int i = 0; i < len; i++) {
            final char c = id.charAt(i);
            // Rejecting both delimiters keeps an ID unambiguous when it is embedded in a ':'
            // account string or a '|' allocation string.
            if (c == DELIM || c == Allocation.DELIM) {
                throw new IllegalArgumentException("Account ID cannot contain '" + DELIM + "' or '" + Allocation.DELIM + "'");
            }
        }
    }

    /**
     * Checks the description parameter to ensure it is non-null, non-empty, and does not contain any delimiter characters.
     */
    public static void checkDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("Account Description may not be null");
        }

        if (description.trim().length() != description.length()) {
            throw new IllegalArgumentException("Account Description cannot have leading or trailing whitespace");
        }

        if (description.trim().length() == 0) {
            throw new IllegalArgumentException("Account Description cannot be empty");
        }

        int len = description.length();
        for (int i = 0; i < len; i++) {
            final char c = description.charAt(i);
            // These are the same delimiter rules as for IDs, for the same reason.
            if (c == DELIM || c == Allocation.DELIM) {
                throw new IllegalArgumentException("Account Description cannot contain '" + DELIM + "' or '" + Allocation.DELIM + "'");
            }
        }
    }

    /**
     * Serialization routine.
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The read order must match writeExternal: ID first, then description.
        _id = (String) IOUtil.readObject(in);
        _description = (String) IOUtil.readObject(in);
    }

    /**
     * Serialization routine.
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        IOUtil.writeObject(out, _id);
        IOUtil.writeObject(out, _description);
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
            writePackedImpl(out, (Account) obj);
        }
    }

    /**
     * Packing routine.
     */
    static Account readPackedImpl(PackedDataSource in)
            throws IOException {
        // The leading flag marks a null record and must mirror writePackedImpl. The field order
        // after it is fixed by the writer.
        if (in.readBoolean()) {
            final Account record = new Account();
            record._id = (String) StringPacker.INSTANCE.readPacked(in);
            record._description = (String) StringPacker.INSTANCE.readPacked(in);
            return record;
        } else {
            return null;
        }
    }

    /**
     * Packing routine.
     */
    static void writePackedImpl(PackedDataSink out, Account record)
            throws IOException {
        if (record == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            StringPacker.INSTANCE.writePacked(out, record._id);
            StringPacker.INSTANCE.writePacked(out, record._description);
        }
    }

    /**
     * Determines whether the given <code>obj</code> is equal to this object.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Account)) {
            return false;
        }

        final Account that = (Account) obj;
        // This comparison is null-tolerant because the no-arg constructor and both read paths can
        // leave the fields null.
        if ((_id != null) ? !_id.equals(that._id) : that._id != null) {
            return false;
        }
        if ((_description != null) ? !_description.equals(that._description) : that._description != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Uses the same two fields as equals, treating null as 0, so equal accounts hash alike.
        return 29 * ((_id != null) ? _id.hashCode() : 0) + ((_description != null) ? _description.hashCode() : 0);
    }

    public String toString() {
        // The output matches the format that Account(String) parses. For example, "ACC1:Main"
        // reads back as an equal account.
        return _id + DELIM + _description;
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
        element.appendChild(encoder.encodeString("ID", _id));
        element.appendChild(encoder.encodeString("description", _description));
    }

    /**
     * Recreate an instance of this type from a DOM element using the supplied decoder.
     */
    public static Account decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList eList) {
        // Decoding goes through the checking constructor, so an element with a bad or missing ID
        // or description throws IllegalArgumentException.
        String id = decoder.decodeString(eList.remove("ID"));
        String description = decoder.decodeString(eList.remove("description"));
        return new Account(id, description);
    }

}
