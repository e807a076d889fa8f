/*
 * Holds a name with a pair of 12-by-12 integer matrices: a passthrough matrix whose cells must be
 * 0 or 1, and a markup matrix whose cells must not be negative. verify checks both whenever an
 * instance is built from a string, from matrices, from a Java object stream or from the packer.
 * Three shared constants, BLOCK_ALL, ALLOW_ALL_NO_MARKUP and NO_BRIDGING, are recognised by
 * identity. The packer writes each of them as one code byte, and the relative-name methods leave
 * their names unnumbered. The string form written by toString is the one the string constructor
 * parses, and it widens matrices of other sizes to 12 by 12.
 */
package com.tallero.node;

import com.sydatro.map.ImmutableSquareIntMatrix;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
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
import java.io.StreamCorruptedException;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

public class BridgingMatrix
    implements Immutable, WireCompatible, Externalizable,
        Packable, DOMCustomRecreatable
{
    /**
     * The id is derived from the class by SerialVersionHelper and XORed with 0xc, so changing that
     * constant changes the serial id.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(BridgingMatrix.class) ^ 0xcL;

    private static final ResourceBundle res = Res.getBundle();

    /**
     * Shared default matrix. The packer writes null in place of this exact instance and reads null
     * back as it, so identity with ZERO matters.
     */
    public static final ImmutableSquareIntMatrix ZERO = new ImmutableSquareIntMatrix(12);

    /**
     * Both matrices are ZERO, and the packer writes this instance as code byte 1.
     */
    public static final BridgingMatrix BLOCK_ALL = new BridgingMatrix(
        res.getString(Res.BRIDGING_MATRIX_BLOCK_ALL_NAME), ZERO, ZERO);

    public static final BridgingMatrix ALLOW_ALL_NO_MARKUP;
    static {
        int[][] matrix = new int[12][12];

        // Every cell is set to 1, the highest value verify accepts for a passthrough cell.
        for (int i = matrix.length - 1 ; i >= 0 ; i--) {
            for (int j = matrix.length - 1 ; j >= 0 ; j--) {
                matrix[i][j] = 1;
            }
        }
        ImmutableSquareIntMatrix allowAllMatrix = new ImmutableSquareIntMatrix(matrix);

        ALLOW_ALL_NO_MARKUP = new BridgingMatrix(
            res.getString(Res.BRIDGING_MATRIX_ALLOW_ALL_NO_MARKUP_NAME),
            allowAllMatrix,
            ZERO);
    }

    public static final BridgingMatrix NO_BRIDGING;
    static {
        int[][] matrix = new int[12][12];

        for (int i = matrix.length - 1 ; i >= 0 ; i--) {
            for (int j = matrix.length - 1 ; j >= 0 ; j--) {
                // A cell is 1 only when its row or column index is below 2. For example, (0,5) and
                // (7,1) are 1, while (2,2) and (11,11) are 0.
                matrix[i][j] = (i < 2 || j < 2) ? 1 : 0;
            }
        }
        ImmutableSquareIntMatrix allowAllMatrix = new ImmutableSquareIntMatrix(matrix);

        NO_BRIDGING = new BridgingMatrix(
            res.getString(Res.BRIDGING_MATRIX_NO_BRIDGING_NAME),
            allowAllMatrix,
            ZERO);
    }

    public static final DecimalValue MARKUP_CONVERSION_FACTOR = new DecimalValue(100L, Units.IDENTITY);

    /**
     * The reciprocal of the factor, 1/100. RoundingMode.UNNECESSARY asks for an exact quotient,
     * and 0.01 is one.
     */
    public static final DecimalValue MARKUP_CONVERSION_FACTOR_INV = DecimalValue.ONE_IDENTITY_UNITS.divide(MARKUP_CONVERSION_FACTOR, RoundingMode.UNNECESSARY);

    public static final int MARKUP_CONVERSION_INT = MARKUP_CONVERSION_FACTOR.intValue();

    private String _name;

    private ImmutableSquareIntMatrix _passthroughMatrix;

    private ImmutableSquareIntMatrix _markupMatrix;

    /**
     *  Public constructor only for externalization use. */
    public BridgingMatrix() {
        // verify is not called here, and readExternal overwrites all three fields afterwards.
        _name = "";
        _passthroughMatrix = ZERO;
        _markupMatrix = ZERO;
    }

    public BridgingMatrix(String packedRepresentation)
    {
        // Expects exactly three entries in the order toString writes them: name, passthrough
        // matrix, markup matrix.
        ImmutableStringList list = new ImmutableStringList(packedRepresentation);
        if (list.size() != 3) {
            throw new IllegalArgumentException("packed BridgingMatrix representation invalid");
        }
        _name = list.get(0);
        _passthroughMatrix = new ImmutableSquareIntMatrix(list.get(1));
        _markupMatrix = new ImmutableSquareIntMatrix(list.get(2));

        // Auto-migrate from older store formats:
        if (_passthroughMatrix.size() != 12) {
            _passthroughMatrix = autoMigrate(_passthroughMatrix);
        }

        if (_markupMatrix.size() != 12) {
            _markupMatrix = autoMigrate(_markupMatrix);
        }

        verify();
    }

    /**
     * Builds a 12-by-12 matrix in which destination row r reads source row r-1, except row 0,
     * which also reads source row 0; columns map the same way. For an 11-by-11 source, destination
     * cells (0,0), (0,1), (1,0) and (1,1) all take source (0,0), and destination (11,11) takes
     * source (10,10).
     */
    private static ImmutableSquareIntMatrix autoMigrate(ImmutableSquareIntMatrix oldMatrix)
    {
        int[][] extendedMatrix = new int[12][12];
        for (int dstr = extendedMatrix.length - 1 ; dstr >= 0 ; dstr--) {
            int str = (dstr == 0) ? 0 : dstr - 1;
            for (int dstc = extendedMatrix.length - 1 ; dstc >= 0 ; dstc--) {
                int stc = (dstc == 0) ? 0 : dstc - 1;
                extendedMatrix[dstr][dstc] = oldMatrix.get(str, stc);
            }
        }
        return new ImmutableSquareIntMatrix(extendedMatrix);
    }

    public BridgingMatrix(
        String name, ImmutableSquareIntMatrix passthroughMatrix, ImmutableSquareIntMatrix markupMatrix)
    {
        _name = name;
        _passthroughMatrix = passthroughMatrix;
        _markupMatrix = markupMatrix;

        verify();
    }

    /**
     * The markup matrix has no upper bound, unlike the passthrough matrix, which is held to the
     * range 0 to 1.
     */
    private void verify()
    {
        if (_name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        if (_passthroughMatrix.size() != 12 || _passthroughMatrix.getMinValue() < 0 || _passthroughMatrix.getMaxValue() > 1) {
            throw new IllegalArgumentException("invalid passthrough matrix, incorrect size or values out of range");
        }
        if (_markupMatrix.size() != 12 || _markupMatrix.getMinValue() < 0) {
            throw new IllegalArgumentException("invalid markup matrix, incorrect size or values out of range");
        }
    }

    public String getName() { return _name; }

    public ImmutableSquareIntMatrix getPassthroughMatrix() {
        return _passthroughMatrix;
    }

    public ImmutableSquareIntMatrix getMarkupMatrix() {
        return _markupMatrix;
    }

    /**
     * Returns true if any markup value in row index or in column index is positive, so a value at
     * (index,5) or at (5,index) both count. The scan covers positions 0 to 11.
     */
    public boolean isMarkupApplied(int index)
    {
        for (int idx2 = 0 ; idx2 <= 11 ; idx2++) {
            if (_markupMatrix.get(index, idx2) > 0 || _markupMatrix.get(idx2, index) > 0) {
                return true;
            }
        }
        return false;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Fields are read in the order writeExternal writes them, then verify checks them again.
        _name = (String)IOUtil.readObject(in);
        _passthroughMatrix = (ImmutableSquareIntMatrix)IOUtil.readObject(in);
        _markupMatrix = (ImmutableSquareIntMatrix)IOUtil.readObject(in);

        verify();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        IOUtil.writeObject(out, _name);
        IOUtil.writeObject(out, _passthroughMatrix);
        IOUtil.writeObject(out, _markupMatrix);
    }

    //----------------------------------------------
    // Packing

    public Packer getPacker()
    {
        return PACKER;
    }

    public static final P PACKER = new P();

    /**
     * Delegates to readPackedImpl and writePackedImpl, whose code bytes must stay in step.
     */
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
            writePackedImpl(pout, (BridgingMatrix)value);
        }
    }

    private static BridgingMatrix readPackedImpl(PackedDataSource pin)
        throws IOException, ClassNotFoundException
    {
        // Code byte 0 means null, 1 to 3 mean the shared constants and 4 means a full record
        // follows. Writing NO_BRIDGING produces the single byte 3, which reads back as the same
        // instance, so identity checks still hold after a round trip.
        switch (pin.readByte()) {
        case 0:
            return null;
        case 1:
            return BLOCK_ALL;
        case 2:
            return ALLOW_ALL_NO_MARKUP;
        case 3:
            return NO_BRIDGING;
        case 4:
            String name = (String)StringPacker.INSTANCE.readPacked(pin);
            ImmutableSquareIntMatrix passthroughMatrix = (ImmutableSquareIntMatrix)ImmutableSquareIntMatrix.PACKER.readPacked(pin);
            // A null matrix stands for ZERO, mirroring the writer.
            if (passthroughMatrix == null) {
                passthroughMatrix = ZERO;
            }
            ImmutableSquareIntMatrix markupMatrix = (ImmutableSquareIntMatrix)ImmutableSquareIntMatrix.PACKER.readPacked(pin);
            if (markupMatrix == null) {
                markupMatrix = ZERO;
            }

            // The constructor runs verify on the decoded values.
            return new BridgingMatrix(name, passthroughMatrix, markupMatrix);
        default:
            throw new StreamCorruptedException();
        }
    }

    private static void writePackedImpl(PackedDataSink pout, BridgingMatrix value)
        throws IOException
    {
        if (value == null) {
            pout.writeByte((byte)0);
            return;
        }
        final byte code;
        // These are identity checks, so an equal but separate instance gets code 4 and is written
        // in full.
        if (value == BLOCK_ALL) {
            code = (byte)1;
        } else if (value == ALLOW_ALL_NO_MARKUP) {
            code = (byte)2;
        } else if (value == NO_BRIDGING) {
            code = (byte)3;
        } else {
            code = (byte)4;
        }
        pout.writeByte(code);
        if (code == 4) {
            StringPacker.INSTANCE.writePacked(pout, value._name);
            // ZERO is written as null, and the reader maps it back.
            ImmutableSquareIntMatrix.PACKER.writePacked(pout,
                (value._passthroughMatrix == ZERO) ? null : value._passthroughMatrix);
            ImmutableSquareIntMatrix.PACKER.writePacked(pout,
                (value._markupMatrix == ZERO) ? null : value._markupMatrix);
        }
    }

    //-----------------------------------------------

    public int hashCode()
    {
        // Uses the same three fields as equals, so equal instances get equal hashes.
        return _name.hashCode()
            ^ _passthroughMatrix.hashCode()
            ^ _markupMatrix.hashCode();
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BridgingMatrix)) {
            return false;
        }
        BridgingMatrix rhs = (BridgingMatrix)o;
        return _name.equals(rhs._name)
            && _markupMatrix.equals(rhs._markupMatrix)
            && _passthroughMatrix.equals(rhs._passthroughMatrix);
    }

    public String toString()
    {
        // Produces the three-entry list that the string constructor parses back.
        return new ImmutableStringList(new String[] {
            _name, _passthroughMatrix.toString(), _markupMatrix.toString()}).toString();
    }

    public String toPrettyString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Name: ").append(_name).append('\n');
        builder.append("Passthrough matrix:\n").append(_passthroughMatrix.toPrettyString());
        builder.append("Markup matrix:\n").append(_markupMatrix.toPrettyString());
        return builder.toString();
    }

    public String getRelativeMatrixName(int index)
    {
        String name = getName();
        // A null or blank name is shown as "unnamed".
        if (name == null || name.trim().length() == 0) {
            name = "unnamed";
        }
        // The shared constants keep their plain names. Any other matrix is numbered through a
        // pattern from the resource bundle, with index as argument 0 and the name as argument 1.
        if (this == ALLOW_ALL_NO_MARKUP || this == NO_BRIDGING || this == BLOCK_ALL) {
            return name;
        }

        FastMessageFormat fmt = new FastMessageFormat(res.getString(
            Res.BRIDGING_MATRIX_NUMBERED_NAME_FMT));

        return fmt.format(new Object[] { Integer.valueOf(index), name });
    }

    public boolean isRelativeMatrixName(String matrixName)
    {
        String name = getName();
        if (name == null || name.trim().length() == 0) {
            // Reverses the "unnamed" substitution, ignoring case.
            return "unnamed".equalsIgnoreCase(matrixName);
        }
        if (this == ALLOW_ALL_NO_MARKUP || this == NO_BRIDGING || this == BLOCK_ALL) {
            return name.equals(matrixName);
        }

        FastMessageFormat fmt = new FastMessageFormat(res.getString(
            Res.BRIDGING_MATRIX_NUMBERED_NAME_FMT));
        try {
            // Parses with the same pattern getRelativeMatrixName formats with, and compares only
            // argument 1, the name, so any index number matches.
            Object[] values = fmt.parse(matrixName);
            return (values != null && values.length >= 2 && values[1].equals(name));

        } catch (ParseException ex) {
            return false;
        }
    }

    //--------------------------------------

    // DOMCustomRecreatable
    public String defaultElementName() { return null; }

    /**
     * Writes three children named name, passthroughMatrix and markupMatrix, which
     * decodeFromElement removes by the same names.
     */
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        element.appendChild(encoder.encodeString("name", _name));
        element.appendChild(encoder.encode("passthroughMatrix", ImmutableSquareIntMatrix.class, _passthroughMatrix));
        element.appendChild(encoder.encode("markupMatrix", ImmutableSquareIntMatrix.class, _markupMatrix));
    }

    public static BridgingMatrix decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList eList)
    {
        String name = decoder.decodeString(eList.remove("name"));
        ImmutableSquareIntMatrix passthroughMatrix = (ImmutableSquareIntMatrix)decoder.decode(
            eList.remove("passthroughMatrix"), ImmutableSquareIntMatrix.class);
        ImmutableSquareIntMatrix markupMatrix = (ImmutableSquareIntMatrix)decoder.decode(
            eList.remove("markupMatrix"), ImmutableSquareIntMatrix.class);
        // The constructor runs verify on the decoded matrices.
        return new BridgingMatrix(name, passthroughMatrix, markupMatrix);
    }
}
