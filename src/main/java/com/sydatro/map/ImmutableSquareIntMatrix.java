/*
 * Holds an immutable square matrix of ints as a flat row-major array, plus a count of mirrored
 * off-diagonal pairs that differ, which decides symmetry. Instances are built from a size, a 2D
 * array or a compact display string. toString writes that string and loadFromString parses it
 * back, and both Java serialization and the DOM encode/decode go through the same format. The
 * nested packer writes a separate binary form: size, asymmetry count, min, max, values (bit-sliced
 * when small and non-negative) and the cached hash. Min, max and hash are cached lazily in
 * transient fields whose initial values mean "not yet computed".
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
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
import java.io.StreamCorruptedException;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * <p>A square matrix of int values, where the number of rows equals the number
 * of columns.</p>
 */
public class ImmutableSquareIntMatrix implements
    Immutable,
    DOMCustomRecreatable,
    WireCompatible,
    Packable,
    Externalizable
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID( ImmutableSquareIntMatrix.class );
    
    /**
     * Row and column count; when it is 0 every constructor and reader leaves _values null.
     */
    private int _size;
    /**
     * Number of pairs (i, j) with i > j whose two entries differ; zero means symmetric, and equals
     * compares it, so every path that builds an instance must keep it exact.
     */
    private int _asymmetryCount;
    /**
     * Row-major storage: entry (row, col) sits at row * _size + col, so the length is _size *
     * _size.
     */
    private int[] _values;
    /**
     * Integer.MAX_VALUE means the minimum is not computed yet, so a matrix whose real minimum is
     * MAX_VALUE rescans on each call.
     */
    private transient int _minValue = Integer.MAX_VALUE;
    private transient int _maxValue = Integer.MIN_VALUE;
    /**
     * Zero means not computed; hashCode never caches 0 for a non-empty matrix.
     */
    private transient int _hash;

// Constructors


    /**
     * private constructor for instances where data is known to be exactly correct
     */
    private ImmutableSquareIntMatrix( int size, int asymmetryCount, int[] values ) {
        // Takes the array as given without copying, so each caller passes a freshly cloned or
        // freshly read array and must keep the count consistent with it.
        _size = size;
        _asymmetryCount = asymmetryCount;
        _values = values;
    }
    
    /**
     * no-arg constructor for Externalizable
     */
    public ImmutableSquareIntMatrix() {
    }
    
    /**
     * creates an empty matrix of the specified size; all values are implicitly 0
     */
    public ImmutableSquareIntMatrix( int size ) {
        if ( size < 0 ) {
            throw new IllegalArgumentException( "size must be >= 0" );
        }
        // For size 0 the fields stay 0 and null, which is the empty form used everywhere else.
        if ( size > 0 ) {
            _size = size;
            _values = new int[ size * size ];
        }
    }

    /**
     * creates an ImmutableSquareIntMatrix from a square array of numbers
     */
    public ImmutableSquareIntMatrix( int[][] rows ) {
        // Each row must have at least rows.length entries; extra columns are ignored, and a
        // shorter row throws ArrayIndexOutOfBoundsException.
        _size = rows.length;
        if ( _size > 0 ) {
            _values = new int[ _size * _size ];
            for ( int row = 0; row < _size; row++ ) {
                for ( int col = 0; col < _size; col++ ) {
                    int value = rows[ row ][ col ];
                    _values[ row * _size + col ] = value;
                    // Each mirrored pair is counted once, when col < row; for example
                    // {{1,2},{3,4}} gives a count of 1 because (1,0)=3 differs from (0,1)=2.
                    if ( col < row && rows[ col ][ row ] != value ) {
                        _asymmetryCount++;
                    }
                }
            }
        }
    }

    /**
     * creates an ImmutableSquareIntMatrix from the display form of matrix data
     */
    public ImmutableSquareIntMatrix( String display ) {
        loadFromString( display );
    }
    
// Implementation Methods
    
    /**
     * parses the display form produced by toString() into this instance
     */
    private void loadFromString( String display ) {
        // "S" is what toString produces for a size-0 matrix, because an empty matrix counts as
        // symmetric.
        if ( display == null || display.length() == 0 || display.equals( "S" ) ) {
            _size = 0;
            _asymmetryCount = 0;
            _values = null;
            return;
        }
        // A leading 'S' means only the lower triangle, diagonal included, is present, and each
        // value is mirrored while parsing.
        boolean isSymmetric = false;
        int startPos = 0;
        if ( display.charAt( startPos ) == 'S' ) {
            isSymmetric = true;
            startPos++;
        }
        int displayLength = display.length();
        if ( display.charAt( displayLength - 1 ) != ';' ) {
            throw new IllegalArgumentException(
                "ImmutableSquareIntMatrix should end with ';'" );
        }
        // Size is the number of ';' row terminators, with the final one already checked above; for
        // example "1,2;3,4;" gives size 2.
        int size = 1;
        for ( int i = displayLength - 2; i >= startPos; i-- ) {
            if ( display.charAt( i ) == ';' ) {
                size++;
            }
        }
        // The check is done in long arithmetic so that size * size cannot overflow int before the
        // array is allocated.
        if ( (long)size * size > Integer.MAX_VALUE ) {
            throw new IllegalArgumentException(
                "ImmutableSquareIntMatrix size of " + size + " is too large" );
        }
        _size = size;
        _values = new int[ size * size ];
        int col = 0;
        int row = 0;
        int n = 0;
        int posNeg = 0;
        // Digits build up n and '-' sets the sign; a ',' or ';' then stores the pending value. An
        // empty field stores 0 because posNeg is still 0, which is how the zero-skipping output of
        // toString reads back.
        for ( int i = startPos; i < displayLength; i++ ) {
            char ch = display.charAt( i );
            if ( ch == '-' ) {
                // A second '-', or a '-' after digits, is rejected because posNeg is already set.
                if ( posNeg != 0 ) {
                    throw new IllegalArgumentException(
                        "unexpected '-' at pos " + i + ": " + display );
                }
                posNeg = -1;
                continue;
            }
            if ( ch >= '0' && ch <= '9' ) {
                if ( posNeg == 0 ) {
                    posNeg = 1;
                }
                n = 10 * n + ( ch - '0' );
                continue;
            }
            if ( ch != ',' && ch != ';' ) {
                throw new IllegalArgumentException(
                    "invalid character 0x" + Integer.toHexString( ch )
                        + " at pos " + i + ": " + display );
            }
            _values[ row * size + col ] = n * posNeg;
            // Writes the mirror of each lower-triangle entry; diagonal entries are simply written
            // twice.
            if ( isSymmetric ) {
                _values[ col * size + row ] = n * posNeg;
            }
            posNeg = 0;
            n = 0;
            if ( ch == ',' ) {
                col++;
                // A row with more fields than size columns is rejected here.
                if ( col == size ) {
                    throw new IllegalArgumentException( 
                        "too many column values specified at pos " + i + ": " + display );
                }
            }
            else {
                row++;
                // Because size equals the number of ';', row reaches size only at the final
                // character, so reaching it earlier means the count above was wrong.
                if ( row == size ) {
                    if ( i < displayLength - 1 ) {
                        throw new RuntimeException( "logic error" );
                    }
                }
                col = 0;
            }
        }
        
        // Symmetric input was mirrored while parsing, so its count stays 0 and no recount is
        // needed.
        if ( isSymmetric ) {
            return;
        }

        // loadFromString runs only on new instances, whose count starts at 0, so the additions
        // here give the exact count.
        countAsymmetry();
    }

    /**
     * adds the mirrored pairs whose two values differ to the asymmetry count
     */
    private void countAsymmetry() {
        // Compares each strictly lower entry (nonRowIndex, ii) with its mirror (ii, nonRowIndex).
        // It only adds to the count, so callers zero it first.
        for ( int nonRowIndex = 1; nonRowIndex < _size; nonRowIndex++ ) {
            for ( int ii = 0; ii < nonRowIndex; ii++ ) {
                if ( _values[ nonRowIndex * _size + ii ] != _values[ ii * _size + nonRowIndex ] ) {
                    _asymmetryCount++;
                }
            }
        }
    }
    
// Public Methods
    
    /**
     * return the size of the matrix (square)
     */
    public int size() {
        return _size;
    }

    /**
     * return true if the matrix represents a symmetric square 
     * (i.e. if matrix(i,j) == matrix(j,i))
     */
    public boolean isSymmetric() {
        return _asymmetryCount == 0;
    }

    /**
     * return the int value at the specified row and column
     * @throws IllegalArgumentException if row or col is < 0 or >= size()
     */
    public int get( int row, int col ) {
        // An empty matrix has _size 0, so every call on it throws.
        if ( row < 0 || row >= _size || col < 0 || col >= _size ) {
            throw new IllegalArgumentException( "row (" + row
                + ") and col (" + col + ") should be >= 0 and < " + _size );
        }
        return _values[ row * _size + col ];
    }
    
    /**
     * return a new ImmutableSquareIntMatrix instance of the same dimensions
     * as <code>this</code> which is the same as <code>this</code> but has changed
     * the specified value
     */
    public ImmutableSquareIntMatrix withSet( int row, int col, int newValue ) {
        int oldValue = get( row, col );
        // An unchanged value returns this instance, so no array is copied.
        if ( oldValue == newValue ) {
            return this;
        }
        int newAsymmetryCount = _asymmetryCount;
        // Diagonal changes never affect symmetry. Off the diagonal the count is adjusted: with old
        // 3, mirror 3 and new 5 it rises by 1; with old 5, mirror 3 and new 3 it falls by 1.
        if ( col != row ) {
            int symValue = _values[ col * _size + row ];
            newAsymmetryCount += ( oldValue == symValue ? 0 : -1 )
                + ( newValue == symValue ? 0 : 1 );
        }
        int[] newValues = _values.clone();
        newValues[ row * _size + col ] = newValue;
        return new ImmutableSquareIntMatrix( _size, newAsymmetryCount, newValues );
    }

    /**
     * round all elements of this matrix up to the nearest multiple of the
     * specified value
     */
    public ImmutableSquareIntMatrix withRoundUpToMultiple( int multiple ) {
        // The copy is made only when the first element needs rounding, so an already rounded
        // matrix returns this.
        ImmutableSquareIntMatrix m = this;
        if ( _size > 0 ) {
            for ( int i = _values.length - 1; i >= 0; i-- ) {
                // Java's remainder takes the sign of the dividend. 7 with multiple 5 gives r = 2,
                // so 7 + 3 = 10; -7 gives r = -2, so -7 + 2 = -5. A multiple of 0 throws
                // ArithmeticException once any element is visited.
                int r = _values[ i ] % multiple;
                if ( r == 0 ) {
                    continue;
                }
                if ( m == this ) {
                    m = new ImmutableSquareIntMatrix( _size, _asymmetryCount, _values.clone() );
                }
                m._values[ i ] = _values[ i ] + ( r > 0 ? multiple - r : -r );
            }
            // Rounding can make mirrored values equal, so the asymmetry count is recounted.
            if ( m != this ) {
                // countAsymmetry only adds, so the count is cleared first.
                m._asymmetryCount = 0;
                m.countAsymmetry();
            }
        }
        return m;
    }

    /**
     * get the minimum of all values in this matrix; throws an exception
     * if the matrix is empty (size == 0) because the minimim value is
     * undefined in that case
     */
    public int getMinValue() {
        if ( _size == 0 ) {
            throw new IndexOutOfBoundsException( 
                "getMinValue() is undefined if matrix size is 0" );
        }
        // The minimum is computed once and kept; a packed read fills it from the stream instead.
        if ( _minValue == Integer.MAX_VALUE ) {
            int n = Integer.MAX_VALUE;
            for ( int i = _values.length - 1; i >= 0; i-- ) {
                int m = _values[ i ];
                if ( m < n ) {
                    n = m;
                }
            }
            _minValue = n;
        }
        return _minValue;
    }

    /**
     * get the maximum of all values in this matrix; throws an exception
     * if the matrix is empty (size == 0) because the maximum value is
     * undefined in that case
     */
    public int getMaxValue() {
        if ( _size == 0 ) {
            throw new IndexOutOfBoundsException( 
                "getMaxValue() is undefined if matrix size is 0" );
        }
        // Cached the same way as the minimum, with Integer.MIN_VALUE as the not-computed marker.
        if ( _maxValue == Integer.MIN_VALUE ) {
            int n = Integer.MIN_VALUE;
            for ( int i = _values.length - 1; i >= 0; i-- ) {
                int m = _values[ i ];
                if ( m > n ) {
                    n = m;
                }
            }
            _maxValue = n;
        }
        return _maxValue;
    }
    
    /**
     * return this matrix as a square 2D array; 
     * not optimized for retrieving just ranges of data
     */
    public int[][] toArray() {
        // Rows are copied out, so changing the result leaves this matrix unchanged; for size 0 the
        // loop never touches the null array.
        int[][] ret = new int[ _size ][ _size ];
        for ( int i = _size - 1; i >= 0; i-- ) {
            System.arraycopy( _values, i * _size, ret[ i ], 0, _size );
        }
        return ret;
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        // The instance comes from the no-arg constructor, so the count starts at 0 and the caches
        // hold their not-computed markers before parsing.
        loadFromString( (String)IOUtil.readObject( in ) );
    }

    public void writeExternal( ObjectOutput out ) throws IOException {
        IOUtil.writeObject( out, this.toString() );
    }
    
// ImmutableSquareIntMatrix.P
  
    public static final P PACKER = new P();
    
    public Packer getPacker () {
        return( PACKER );
    }
    
    /**
     * Adapts the static packed read and write methods to the Packer interface.
     */
    public static class P 
        extends AbstractPacker 
    {
        public Object readPacked ( PackedDataSource source )
            throws IOException, ClassNotFoundException
        {
            return( ImmutableSquareIntMatrix.readPackedImpl(source) );
        }
        
        public void writePacked ( PackedDataSink sink, Object obj )
            throws IOException
        {
            writePackedImpl( sink, (ImmutableSquareIntMatrix)obj );
        }
    }

    // packed form: size (-1 for null), asymmetry count, min, max,
    // values (bit-sliced when all values are within 0..0xffff), hash
    private static ImmutableSquareIntMatrix readPackedImpl( PackedDataSource source )
        throws IOException
    {
        int size = source.readInt();
        // A size of -1 stands for a null reference.
        if ( size == -1 ) {
            return( null );
        }
        int asymmetryCount = source.readInt();
        // The size is limited to 0..1000 before any array is allocated from it.
        if ( size < 0 || size > 1000 ) {
            throw new StreamCorruptedException(
                "invalid ImmutableSquareIntMatrix size of " + size );
        }
        int minValue = source.readInt();
        int maxValue = source.readInt();
        int[] values;
        // The same test on the same min and max is used by the writer, so reader and writer pick
        // the same value layout.
        if ( minValue >= 0 && maxValue <= 0xffff ) {
            // getBitWidthPower gives p, the log2 of the bits per value; for example max 200 gives
            // 3, so 8 bits and 4 values per int.
            values = readBitSliceValues( source, size * size, getBitWidthPower( maxValue ) );
        }
        else {
            values = new int[ size * size ];
            source.readFully( values );
        }
        ImmutableSquareIntMatrix ret = new ImmutableSquareIntMatrix( 
            size, asymmetryCount, ( size == 0 ? null : values ) );
        ret._minValue = minValue;
        ret._maxValue = maxValue;
        // The hash is taken from the stream; a stored 0 just means hashCode computes it later.
        ret._hash = source.readInt();
        return ret;
    }

    /**
     * Maps a maximum to p with 2^p bits per value: 0..1 gives 0, 2..3 gives 1, 4..15 gives 2,
     * 16..255 gives 3, and up to 0xffff gives 4.
     */
    private static int getBitWidthPower( int max ) {
        if ( max <= 0xff ) {
            if ( max <= 3 ) {
                return ( max <= 1 ? 0 : 1 );
            }
            else {
                return ( max <= 15 ? 2 : 3 );
            }
        }
        else {
            return ( max <= 0xffff ? 4 : 5 );
        }
    }

    private static void writePackedImpl( PackedDataSink sink, ImmutableSquareIntMatrix obj )
        throws IOException
    {
        if ( obj == null ) {
            // Matches the -1 null marker checked by readPackedImpl.
            sink.writeInt( -1 );
            return;
        }
        sink.writeInt( obj._size );
        sink.writeInt( obj._asymmetryCount );
        // An empty matrix has no min or max, so the "not yet computed" markers are written.
        final int minValue = ( obj._size == 0 ? Integer.MAX_VALUE : obj.getMinValue() );
        final int maxValue = ( obj._size == 0 ? Integer.MIN_VALUE : obj.getMaxValue() );
        sink.writeInt( minValue );
        sink.writeInt( maxValue );
        if ( obj._size == 0 ) {
            // No values follow; the reader's bit-slice path reads none for size 0.
        }
        else if ( minValue >= 0 && maxValue <= 0xffff ) {
            writeBitSliceValues( sink, obj._values, getBitWidthPower( maxValue ) );
        }
        else {
            sink.writeFully( obj._values );
        }
        sink.writeInt( obj._hash );
    }

    private static void writeBitSliceValues( PackedDataSink sink, int[] values, int powerOfTwoBits ) 
        throws IOException
    {
        // Allocates ceil(length / (32 >> p)) ints; with p = 3 and 9 values that is (9 + 3) >>> 2 =
        // 3.
        int[] bitSlices = new int[
            ( values.length + ( 31 >> powerOfTwoBits ) ) >>> ( 5 - powerOfTwoBits ) ];
        for ( int i = values.length-1; i >= 0; i-- ) {
            // Value i goes into int i >> (5 - p) at bit offset (i & (31 >> p)) << p; with p = 3, i
            // = 5 lands in int 1 at bit 8. Values are non-negative and at most max, so they never
            // spill into the neighbouring slot.
            bitSlices[ i >> ( 5 - powerOfTwoBits ) ] |= values[ i ] 
                << ( ( i & 31 >> powerOfTwoBits ) << powerOfTwoBits );
        }
        sink.writeFully( bitSlices );
    }
    
    private static int[] readBitSliceValues( PackedDataSource source, int size, int powerOfTwoBits ) 
        throws IOException 
    {
        // Keeps the low 2^p bits, for example 255 for p = 3.
        int mask = ( 1 << ( 1 << powerOfTwoBits ) ) - 1;

        int[] values = new int[ size ];
        // The packed ints are read into the front of the result array itself and then expanded in
        // place.
        source.readFully( values, 0, ( size + ( 31 >> powerOfTwoBits ) ) >>> ( 5 - powerOfTwoBits ) );
        // Going from the top down lets the unpacking happen in place: value i reads int i >> (5 -
        // p), which is at or below i and so not yet overwritten.
        for ( int i = size - 1; i >= 0; i-- ) {
            values[ i ] = values[ i >> ( 5 - powerOfTwoBits ) ] >>>
                ( ( i & 31 >> powerOfTwoBits ) << powerOfTwoBits ) & mask;
        }
        
        return values;
    }

    @Override
    public int hashCode() {
        // Computed lazily. Because 0 marks "not computed", a computed zero is replaced by a fixed
        // nonzero constant; an empty matrix hashes to 0.
        if ( _hash == 0 && _size > 0 ) {
            int hash = _values.length;
            for ( int i = _values.length - 1; i >= 0; i-- ) {
                // The hash starts from the array length and folds in each value as (hash * 139) ^
                // value.
                hash = hash * 139 ^ _values[ i ];
            }
            if ( hash == 0 ) {
                hash = 42923984;
            }
            _hash = hash;
        }
        return _hash;
    }

    @Override
    public boolean equals( Object thatObject ) {
        if ( ! ( thatObject instanceof ImmutableSquareIntMatrix ) ) {
            return false;
        }
        ImmutableSquareIntMatrix that = (ImmutableSquareIntMatrix)thatObject;
        // The cached min, max and hash are left out; two empty matrices compare equal because
        // Arrays.equals treats two nulls as equal.
        return _size == that._size 
            && _asymmetryCount == that._asymmetryCount
            && Arrays.equals( _values, that._values );
    }
    
    /**
     * display the contents of this matrix as a string
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // A symmetric matrix writes only its lower triangle after 'S'; for example {{1,2},{2,0}}
        // becomes "S1;2;", which loadFromString mirrors back.
        boolean isSymmetric = isSymmetric();
        if ( isSymmetric ) {
            ret.append( 'S' );
        }
        for ( int row = 0; row < _size; row++ ) {
            // Trailing zeros in a row are dropped, and other zeros are written as empty fields;
            // [0,3,0] becomes ",3;" and [4,0,3] becomes "4,,3;".
            int zeros = 0;
            int nonEmpty = 0;
            int cols = ( isSymmetric ? row + 1 : _size );
            for ( int col = 0; col < cols; col++ ) {
                int n = get( row, col );
                if ( n == 0 ) {
                    zeros++;
                    continue;
                }
                while ( zeros > 0 ) {
                    zeros--;
                    ret.append( ',' );
                }
                if ( nonEmpty++ != 0 ) {
                    ret.append( ',' );
                }
                ret.append( n );
            }
            ret.append( ';' );
        }
        return ret.toString();
    }

    /**
     * display a multi-line pretty-print version of the matrix contents,
     * intended for programmer use
     */
    public String toPrettyString() {
        if ( _size == 0 ) {
            return "[empty]";
        }
        int maxValue = Integer.MIN_VALUE;
        int minValue = Integer.MAX_VALUE;
        for ( int i = 0; i < _values.length; i++ ) {
            maxValue = Math.max( maxValue, _values[ i ] );
            minValue = Math.min( minValue, _values[ i ] );
        }
        // The width is the wider of min and max plus one separating space; -12 and 7 give 3 + 1 =
        // 4.
        int cols = Math.max( getColsNeeded( minValue ), getColsNeeded( maxValue ) ) + 1;
        int i = 0;
        StringBuilder ret = new StringBuilder();
        for ( int row = 0; row < _size; row++ ) {
            for ( int col = 0; col < _size; col++, i++ ) {
                append( ret, cols, _values[ i ] );
            }
            ret.append( '\n' );
        }
        return ret.toString();
    }
 
    /**
     * append a number with the specified total display cols
     */
    private void append( StringBuilder buffer, int cols, int n ) {
        // Pads on the left, so numbers are right-aligned in their column.
        int spaces = Math.max( 0, cols - getColsNeeded( n ) );
        for ( int i = 0; i < spaces; i++ ) {
            buffer.append( ' ' );
        }
        buffer.append( n );
    }
    
    /**
     * return the number of display columns needed to print out the specified
     * number
     */
    private int getColsNeeded( int n ) {
        if ( n < 0 ) {
            // A negative value needs one extra column for the sign.
            return getColsNeeded( -n ) + 1;
        }
        else {
            // min is a long so that multiplying by 10 cannot overflow for values near
            // Integer.MAX_VALUE, which need 10 columns.
            long min = 10;
            int count = 1;
            while ( n >= min ) {
                count++;
                min *= 10;
            }
            return( count );
        }
    }

// DOMCustomRecreatable

    public String defaultElementName() {
        return null;
    }
    
    /**
     * Uses the same row encoding as toString, but each row becomes its own "row" child element and
     * symmetry is an attribute instead of the 'S' prefix.
     */
    public void encodeToElement( DOMEncoder encoder, Element parentEl ) {
        boolean isSymmetric = isSymmetric();
        if ( isSymmetric ) {
            parentEl.setAttribute( "symmetric", "true" );
        }
        for ( int row = 0; row < _size; row++ ) {
            StringBuilder buf = new StringBuilder();
            int zeros = 0;
            int nonEmpty = 0;
            int cols = ( isSymmetric ? row + 1 : _size );
            for ( int col = 0; col < cols; col++ ) {
                int n = get( row, col );
                if ( n == 0 ) {
                    zeros++;
                    continue;
                }
                while ( zeros > 0 ) {
                    zeros--;
                    buf.append( ',' );
                }
                if ( nonEmpty++ != 0 ) {
                    buf.append( ',' );
                }
                buf.append( n );
            }
            // One row element is added for each matrix row, and an all-zero row gets an empty
            // string.
            parentEl.appendChild( encoder.encodeString( "row", buf.toString() ) );
        }
    }
    
    public static ImmutableSquareIntMatrix decodeFromElement( DOMDecoder decoder,
        Element parentEl, DOMDecoder.ElementList list ) 
    {
        String symmetric = parentEl.getAttribute( "symmetric" );
        // The DOM spec returns an empty string for an absent attribute, which also counts as not
        // symmetric.
        boolean isSymmetric = ( symmetric != null && symmetric.equals( "true" ) );
        StringBuilder buf = new StringBuilder();
        if ( isSymmetric ) {
            buf.append( 'S' );
        }
        // Every remaining entry is taken as a row and given a ';' terminator, so the string
        // constructor parses it with the same checks as the display form.
        while ( ! list.isEmpty() ) {
            buf.append( decoder.decodeString( list.remove( "row" ) ) ).append( ';' );
        }
        return new ImmutableSquareIntMatrix( buf.toString() );
    }
    
}
