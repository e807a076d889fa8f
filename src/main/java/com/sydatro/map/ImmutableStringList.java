package com.sydatro.map;

import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <p>A specialization of ImmutableList containing String objects.
 * ImmutableStringList provides packing/unpacking and xml decoding
 * hooks for Strings.</p>
 */
public class ImmutableStringList
    extends ImmutableList<String>
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID( ImmutableStringList.class );
    

// Constructors

    /**
     * empty instance
     */
    public ImmutableStringList() {
    }

    /**
     * Creates an ImmutableStringList instance by parsing the display string of a
     * different ImmutableStringList instance
     */
    public ImmutableStringList( String display ) { 
        // Display form: each element is preceded by '|' and the list ends with '|'. '|' and '+'
        // inside an element are escaped with a leading '+'. For example, ["a|b", "c"] gives
        // "|a+|b|c|".
        int length = display.length();
        if ( length == 0 ) {
            return;
        }
        // a non-empty display form must start with the element delimiter
        if ( display.charAt( 0 ) != ELEMENT_DELIM ) {
            throw new IllegalArgumentException(
                "expected packed array form" );
        }
        // Counts unescaped delimiters after the first one, giving one element per delimiter. "|"
        // alone gives an empty list.
        int n = 0;
        for ( int i = 1; i < length; i++ ) {
            char ch = display.charAt( i );
            if ( ch == ESCAPE_CHAR ) {
                // Skips the escaped character so an escaped '|' is not counted.
                i++;
            }
            else if ( ch == ELEMENT_DELIM ) {
                n++;
            }
        }
        if ( n == 0 ) {
            return;
        }
        String[] data = new String[ n ];
        n = 0;
        StringBuilder element = new StringBuilder();
        for ( int i = 1; i < length; i++ ) {
            char ch = display.charAt( i );
            if ( ch == ESCAPE_CHAR ) {
                i++;
                // Only this second pass rejects a trailing lone '+'.
                if ( i == length ) {
                    throw new IllegalArgumentException(
                        "illegal escape at end of packed array form" );
                }
                element.append( display.charAt( i ) );
            }
            else if ( ch == ELEMENT_DELIM ) {
                // An element becomes complete only at a delimiter.
                data[ n++ ] = element.toString();
                element.setLength( 0 );
            }
            else {
                element.append( ch );
            }
        }
        // a single element is kept in _singletonData, more than one in _data
        _size = data.length;
        if ( data.length == 1 ) {
            _singletonData = data[ 0 ];
        }
        else {
            _data = data;
        }
    }

    /**
     * Creates an ImmutableStringList from an array of String objects;
     * creates a new array to store the data in ImmutableList format
     */
    public ImmutableStringList( String[] objects ) {
        super( objects );
    }

    /**
     * Creates an ImmutableStringList from a subrange of an array of String objects;
     * creates a new array to store the data in ImmutableStringList format
     */
    public ImmutableStringList( String[] objects, int firstKey, int lastKey ) {
        super( objects, firstKey, lastKey );
    }

    /**
     * Creates an ImmutableStringList from a collection of String objects;
     * calls toArray() to get a new array in which the data will be stored in
     * ImmutableList format
     */
    public ImmutableStringList( Collection<String> objects ) {
        super( objects );
    }

    /**
     * Creates an ImmutableStringList from a subrange of a List of String objects;
     * calls toArray() to get a new array in which the data will be stored in
     * ImmutableList format
     */
    public ImmutableStringList( List<String> objects, int firstKey, int lastKey ) {
        super( objects, firstKey, lastKey );
    }

    protected ImmutableList<String> newInstance() {
        return new ImmutableStringList();
    }
    
    protected ImmutableList<String> emptyInstance() {
        return EMPTY;
    }

    /**
     * An empty ImmutableStringList instance.
     */
    public static final ImmutableStringList EMPTY =
        new ImmutableStringList();

// Class-wide final fields

    public static final ImmutableListPacker PACKER =
        new ImmutableListPacker(
            StringPacker.INSTANCE,
            false,
            new ConstantPacker( ImmutableStringList.class ) );

    public static final char ELEMENT_DELIM = '|';
    public static final char ESCAPE_CHAR = '+';

// Methods

    public Packer getPacker() {
        return PACKER;
    }

    public static ImmutableStringList decodeFromElement(
        DOMDecoder decoder, Element el )
    {
        ImmutableList immutableList = ImmutableList.decodeFromElement( decoder, el );
        return new ImmutableStringList( immutableList );
    }

    @Override
    public String toString() {
        if ( isEmpty() ) {
            // An empty list is "", which the String constructor turns back into an empty list.
            return "";
        }
        StringBuilder ret = new StringBuilder();
        ret.append( ELEMENT_DELIM );
        for ( int i = 0; i < _size; i++ ) {
            int len = ret.length();
            ret.append( get( i ) );
            // Scans backward so that each inserted '+' does not shift characters not yet checked;
            // len marks where this element began.
            for ( int ii = ret.length() - 1; ii >= len; ii-- ) {
                char ch = ret.charAt( ii );
                if ( ch == ELEMENT_DELIM || ch == ESCAPE_CHAR ) {
                    ret.insert( ii, ESCAPE_CHAR );
                }
            }
            ret.append( ELEMENT_DELIM );
        }
        return ret.toString();
    }
    
}
