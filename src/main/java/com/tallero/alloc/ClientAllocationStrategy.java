/*
 * Holds a strategy name and an ordered list of distinct template numbers, checked on construction
 * from either a delimited string or explicit values. The with-methods never change the instance:
 * they build a new one from an index array made by IndexingUtil, so the result passes the same
 * name and duplicate checks. Externalization, the packed format and the DOM form all carry the
 * name and then the template array, and only the DOM path goes back through a validating
 * constructor.
 */
package com.tallero.alloc;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.IntArrayPacker;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A number of client allocation templates get aggregated in this record object,
 * in order, under a strategy name.
 */

public class ClientAllocationStrategy implements Immutable, WireCompatible, Externalizable, Packable,
        DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(ClientAllocationStrategy.class);

    String _strategyName;
    /**
     * Template numbers in their given order; order matters to equals and toString, and the
     * constructors reject repeated numbers.
     */
    int[]  _templates;

    public ClientAllocationStrategy() {
    }

    /**
     * Parses the delimited format: the strategy name, followed by the template numbers.
     */
    public ClientAllocationStrategy(String s) {
        if (s == null)
            throw new IllegalArgumentException("String is required");
        // Tokens are the name followed by each template number, with empty tokens skipped, so
        // "Core_1=7=3" gives the name Core_1 and templates 7 and 3.
        StringTokenizer tok = new StringTokenizer(s, "" + DELIM);
        int count = tok.countTokens();
        // At least two tokens means a name plus at least one template.
        if (count < 2)
            throw new IllegalArgumentException("Bad number of elements");
        _strategyName = tok.nextToken();
        checkStrategyName(_strategyName);
        _templates = new int[count - 1];
        HashSet templateHinter = new HashSet();
        for (int i=0; i<_templates.length; i++) {
            // A non-numeric token makes Integer.parseInt throw NumberFormatException, an
            // IllegalArgumentException subclass.
            _templates[i] = Integer.parseInt(tok.nextToken());
            // Autoboxed Integers in the HashSet catch repeats, since add returns false on the
            // second occurrence.
            if (!templateHinter.add(_templates[i]))
                throw new IllegalArgumentException("Template " + _templates[i] + " specified multiple times");
        }
    }

    /**
     * Validates parameters and constructs the strategy.
     */
    public ClientAllocationStrategy(String   strategyName,
                                    int[] templates) {
        if (strategyName == null || templates == null)
            throw new IllegalArgumentException("All arguments are required");
        checkStrategyName(strategyName);
        if (templates.length == 0)
            throw new IllegalArgumentException("At least one template is required");
        HashSet templateHinter = new HashSet();
        for (int i=0; i<templates.length; i++) {
            if (!templateHinter.add(templates[i]))
                throw new IllegalArgumentException("Template " + templates[i] + " specified multiple times");
        }
        _strategyName = strategyName;
        // The caller's array is kept, not copied, so it must not be changed afterwards.
        _templates = templates;
    }

    public String getStrategyName() {
        return _strategyName;
    }

    public int getTemplate(int n) {
        return _templates[n];
    }

    public int getNumberOfTemplates() {
        return _templates.length;
    }

    public ClientAllocationStrategy withAddTemplate(int item) {
        return new ClientAllocationStrategy(_strategyName, IndexingUtil.withNewIndex(_templates, item));
    }
    public ClientAllocationStrategy withMoveTemplate(int srcIndex, int dstIndex) {
        // Moving an item onto itself leaves the order unchanged, so the existing instance is
        // returned instead of a copy.
        if(srcIndex == dstIndex)return this;
        return new ClientAllocationStrategy(_strategyName, IndexingUtil.withMoveIndex(_templates, srcIndex, dstIndex));
    }
    public ClientAllocationStrategy withRemoveTemplate(int index) {
        return new ClientAllocationStrategy(_strategyName, IndexingUtil.withRemoveIndex(_templates, index));
    }

    /**
     * Checks, in order: non-null, nothing that trim would remove at either end, not empty, at most
     * 100 characters, and only ASCII letters, digits, space, hyphen and underscore. Since '=' is
     * excluded, a name never contains DELIM, so toString output splits back correctly. " A" fails
     * the whitespace check, "" the empty check, "a=b" the character check.
     */
    public static void checkStrategyName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Allocation strategy name may not be null");
        }
        if (name.trim().length() != name.length()) {
            throw new IllegalArgumentException("Allocation strategy name cannot have leading or trailing whitespace");
        }
        if (name.trim().length() == 0) {
            throw new IllegalArgumentException("Allocation strategy name cannot be empty");
        }
        int l = name.length();
        if (l > 100) {
            throw new IllegalArgumentException("Allocation strategy name can be at most 100 characters");
        }
        for (int i=0; i<l; i++) {
            char c = name.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != ' ' && c != '-' && c != '_') {
                throw new IllegalArgumentException("Allocation strategy name can contain only letters, digits, spaces, -, or _");
            }
        }
    }

    /**
     * Reads in the order writeExternal writes, with no name or duplicate checks; the two methods
     * must change together.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        _strategyName = (String) IOUtil.readObject(objectInput);
        _templates = (int[]) IOUtil.readObject(objectInput);
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        IOUtil.writeObject(objectOutput, _strategyName);
        IOUtil.writeObject(objectOutput, _templates);
    }

    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource dse) throws
                IOException, ClassNotFoundException {
            return readPackedImpl(dse);
        }

        public void writePacked(PackedDataSink dse, Object o) throws
                IOException {
            writePackedImpl(dse, (ClientAllocationStrategy) o);
        }
    }

    public static final P PACKER = new P();

    private static ClientAllocationStrategy readPackedImpl(PackedDataSource dse) throws IOException {
        // The null flag, then the name, then the templates, matching writePackedImpl; the fields
        // are set directly, skipping checkStrategyName and the duplicate check.
        if (!dse.readBoolean())
            return null;
        ClientAllocationStrategy ob = new ClientAllocationStrategy();
        ob._strategyName = (String) StringPacker.INSTANCE.readPacked(dse);
        ob._templates = (int[]) IntArrayPacker.INSTANCE.readPacked(dse);
        return ob;
    }

    private static void writePackedImpl(PackedDataSink dse, ClientAllocationStrategy ob) throws
            IOException {
        if (ob == null) {
            dse.writeBoolean(false);
            return;
        }
        dse.writeBoolean(true);
        StringPacker.INSTANCE.writePacked(dse, ob._strategyName);
        IntArrayPacker.INSTANCE.writePacked(dse, ob._templates);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ClientAllocationStrategy))
            return false;
        ClientAllocationStrategy ob = (ClientAllocationStrategy) o;
        // Compares names null-safely, then the templates element by element, so their order
        // matters.
        return
                (_strategyName == ob._strategyName || _strategyName != null && _strategyName.equals(ob._strategyName))
                && Arrays.equals(_templates, ob._templates);
    }

    public int hashCode() {
        // Mixes the name, the length and each template number with multiplier 29, consistent with
        // equals.
        int res = _strategyName.hashCode();
        int n = _templates.length;
        res = res*29 + n;
        for (int i=0; i<n; i++)
            res = res*29 + _templates[i];
        return res;
    }

    /** Delimiter for {@link #ClientAllocationStrategy(String)} and {@link #toString()} methods. */
    public static final char DELIM = '=';

    public String toString() {
        // Gives the name, then each template preceded by DELIM, with no trailing delimiter, e.g.
        // "Core_1=7=3", which the string constructor parses back.
        StringBuilder sb = new StringBuilder(_strategyName);
        int n = _templates.length;
        for (int i=0; i<n; i++)
            sb.append(DELIM).append(_templates[i]);
        return sb.toString();
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder encoder, Element elm) {
        // These element names must match the ones decodeFromElement removes.
        elm.appendChild(encoder.encode("strategyName", String.class, _strategyName));
        elm.appendChild(encoder.encode("templates", int[].class, _templates));
    }

    public static ClientAllocationStrategy decodeFromElement(DOMDecoder decoder,
                                                       DOMDecoder.ElementList children) {
        String strategyName = decoder.decodeString(children.remove("strategyName"));
        int[] templates = (int[]) decoder.decode(children.remove("templates"), int[].class);
        // Rebuilds through the validating constructor, so the name and duplicate checks apply to
        // decoded data.
        return new ClientAllocationStrategy(strategyName, templates);
    }
}
