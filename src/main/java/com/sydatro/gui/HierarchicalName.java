package com.sydatro.gui;

import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Object to hold names for a hierarchical list of objects, where each entry
 * in the hierarchical list also has some rather short text, a mnemonic character, and
 * a tooltip. <p>
 *
 * The implementation uses the class {@link HierarchicalNameFragment} to collect those separate objects.
 */
public class HierarchicalName
    implements
        Immutable,
        DOMCustomRecreatable {

    /*
     * pattern to parse input of format:
     * "/[NUMBER(,c)]TEXT(|TOOLTIP)"
     * where '/', '|' and '\' characters can be escaped by preceding the character with a
     *     '\' and the mnemonic and the tooltip are optional.
     */
    private static final Pattern FRAGMENT_PATTERN =
        Pattern.compile( "/\\[(\\d+)(,.)?\\](([^\\\\/|]|\\\\.)*)(\\|([^\\\\/]|\\\\.)*|)" ); // groups 1, 2, 3 and 5 are used

    /**
     * Never empty: both constructors reject zero fragments.
     */
    private final HierarchicalNameFragment[] _fragments;

    /**
     * Construct name from full_name text specification, a sequence of fragments of the form
     * <pre>
     * /[sortOrder,mnemonic]text|tooltip
     * </pre>
     * where the mnemonic (with its comma) and the tooltip (with its '|') are optional.
     * A '\' escapes the next character, so that '/', '|' and '\' may appear in the text
     * and the tooltip. Parsing stops at the first fragment that does not match; an error
     * fragment is added in its place.
     *
     * @param full_name specification as described above
     */
    public HierarchicalName( String full_name ) {
        // Example: "/[1,F]File/[2]Open" gives "File" with sort order 1 and mnemonic 'F', then
        // "Open" with order 2 and mnemonic 0. A null full_name throws NullPointerException.
        List<HierarchicalNameFragment> fragments = new ArrayList<HierarchicalNameFragment>();
        int fragment_end = 0;
        int full_name_size = full_name.length();
        while ( fragment_end < full_name_size ) {

            // Matching a substring anchors lookingAt at fragment_end; matcher.end() is relative to
            // that substring, hence the += below.
            Matcher matcher = FRAGMENT_PATTERN.matcher( full_name.substring( fragment_end ) );

            String inside = null;
            String short_description = null;
            String tooltip = null;

            try {
                if ( matcher.lookingAt() ) {
                    inside = matcher.group( 1 );
                    String c = matcher.group( 2 );
                    // Group 2 is the comma plus one character, so index 1 is the mnemonic; 0 when
                    // absent.
                    char mnemonic = c == null ? 0 : c.charAt( 1 );
                    short_description = matcher.group( 3 );
                    // Group 5 matches empty when no '|' follows; that case yields a null tooltip.
                    tooltip = matcher.group( 5 );
                    fragment_end += matcher.end();
                    fragments.add(
                        new HierarchicalNameFragment(
                            HierarchicalName.removeEscapes( short_description ),
                            Integer.parseInt( inside ),
                            mnemonic,
                            tooltip == null || tooltip.length() == 0 ? null : HierarchicalName.removeEscapes( tooltip.substring( 1 ) ) ) );
                } else {
                    throw new IllegalArgumentException( "starting at pos " + fragment_end );
                } // if
            } catch ( RuntimeException e ) {
                System.err.println( "HierarchicalName(\"" + full_name + "\"): " + e );
                fragments.add(
                    new HierarchicalNameFragment(
                    "error: " + full_name, 99, '\0', null ) );
                break;
            } // try
        } // while

        // Reached only for an empty string, since any other input adds at least one fragment.
        if ( fragments.isEmpty() ) {
            throw new IllegalArgumentException( "name requires at least one fragment" );
        } // if
        _fragments = fragments.toArray( new HierarchicalNameFragment[fragments.size()] );
    } // constructor( String )

    /**
     * Drops each backslash and keeps the character after it; a trailing lone backslash is kept.
     * Example: a\/b becomes a/b.
     */
    private static String removeEscapes( final String s ) {
        int escape_index = s.indexOf( '\\' );
        if ( escape_index < 0 ) {
            return s;
        } // if

        final StringBuilder sb = new StringBuilder( s.substring( 0, escape_index ) );
        char c;
        final int length = s.length();
        for ( int i = escape_index; i < length; ++i ) {
            c = s.charAt( i );
            if ( c == '\\' && i + 1 < length ) {
                c = s.charAt( ++i );
            } // if
            sb.append( c );
        } // for
        return sb.toString();
    } // removeEscapes()

    
    /**
     * Constructs name from the given array.
     */
    public HierarchicalName( final HierarchicalNameFragment[] fragments ) {
        if ( fragments.length == 0 ) {
            throw new IllegalArgumentException( "name requires at least one fragment" );
        } // if
        // Copies the array so later changes to the caller's array do not alter this name; the
        // fragment objects themselves are shared.
        _fragments = fragments.clone();
    } // constructor()


    public int getNumFragments() {
        return _fragments.length;
    } // getNumFragments()


    public HierarchicalNameFragment getFragment( final int index ) {
        return _fragments[index];
    } // getFragment()

    public HierarchicalNameFragment getLastFragment() {
        return _fragments[_fragments.length - 1];
    } // getLastFragment()

    public String defaultElementName() {
        return null;
    } // defaultElementName()

    public void encodeToElement(final DOMEncoder encoder, final Element element) {
        element.appendChild( encoder.encode("fragments", HierarchicalNameFragment[].class, _fragments) );
    } // encodeToElement()
    
    public static HierarchicalName decodeFromElement( final DOMDecoder decoder, final DOMDecoder.ElementList children )
    {
        final HierarchicalNameFragment[] fragments = (HierarchicalNameFragment[])decoder.decode( children.remove("fragments"), HierarchicalNameFragment[].class );
        return new HierarchicalName( fragments );
    } // decodeFromElement()

    
    /**
     * Writes the format the string constructor parses. Example: order 2, mnemonic 'F', text
     * "File", no tooltip gives "/[2,F]File".
     */
    public String toString() {
        // create string in FRAGMENT_PATTERN's format
        StringBuilder sb = new StringBuilder();
        for ( final HierarchicalNameFragment hnf : _fragments ) {
            sb.append( "/[" ).append( hnf.getSortOrder() );
            final char mnemonic = hnf.getMnemonic();
            // The mnemonic is written only for printable ASCII other than ']' and '\'; 0 and other
            // values are left out.
            if((mnemonic >= 32) && (mnemonic <= '~') && (mnemonic != ']') && mnemonic != '\\') {
                sb.append( ',').append(mnemonic);
            }
            sb.append( ']' );
            appendEscaped( sb, hnf.getText() );
            if(hnf.getTooltip() != null) {
                sb.append( '|' );
                appendEscaped( sb, hnf.getTooltip() );
            } // if
        } // for
        return sb.toString();
    } // toString()

    private void appendEscaped(final StringBuilder sb, final String s) {
        final int length = s.length();
        char c;
        for(int i=0;i<length; ++i) {
            c = s.charAt(i);
            if(c == '\\' || c == '/' || c == '|') {
                sb.append('\\');
            } // if
            sb.append(c);
        } // for
    } // appendEscaped()


    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj) {
            return true;
        } // if

        // Unequal cached hashes reject early, before the arrays are compared.
        if(obj == null || getClass() != obj.getClass() || hashCode() != obj.hashCode()) {
            return false;
        } // if

        final HierarchicalName that = (HierarchicalName) obj;
        return Arrays.equals( _fragments, that._fragments );
    } // equals()

    private transient int _hash;
    @Override
    public int hashCode()
    {
        if(_hash == 0) {
            // Combines fragment hashes as result*37 + h, wrapping on overflow; hashes 1 then 2
            // give 39.
            int result = 0, i=0;
            while ( i < _fragments.length ) result = result*37 + _fragments[i++].hashCode();
            if(result == 0) {
                // 0 marks the hash as not yet computed
                result = 8293408;
            } // if
            _hash = result;
        } // if
        return _hash;
    } // hashCode()

} // class HierarchicalName
