/*
 * Holds one immutable allocation: a counterparty, a checked template name, and two parallel arrays
 * of distinct account IDs with their positive weights. Both public constructors check their input
 * and reject bad data with IllegalArgumentException. The no-argument constructor, the
 * Externalizable reader and the packed reader set the fields directly. The four fields are written
 * in one fixed order by writeExternal, writePackedImpl and encodeToElement, and read back in that
 * order by the matching readers. equals and hashCode cover all four fields, and toString writes
 * the semicolon-separated layout that the String constructor parses.
 */
package com.tallero.alloc;

import com.tallero.ctrpty.CounterpartyPK;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.IntArrayPacker;
import com.sydatro.nio.ObjectArrayPacker;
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
*  A named allocation of orders across accounts for one counterparty, with a
*  weight for each account.
*/
public class ClientAllocationTemplate
  implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
{
  /**
   * Leaves every field null; readPackedImpl and Externalizable deserialization fill the fields in
   * afterwards.
   */
  public ClientAllocationTemplate()
  {
  }
  
  // contents of string format:
  //   counterparty ; name ; [ acct ; weight ]*
  
  public ClientAllocationTemplate( String v )
  {
    if ( v == null ) throw new IllegalArgumentException( "String is required" );
    // StringTokenizer skips empty tokens, so a leading ';' or ";;" adds no element; this lets
    // PackedAllocationData pass its ';'-prefixed entries in unchanged.
    StringTokenizer st = new StringTokenizer( v, ";" );
    int tc = st.countTokens();
    // The count must be even and at least two: two header fields followed by account/weight pairs.
    if ( tc % 2 == 1 || tc <= 0 ) throw new IllegalArgumentException( "Bad number of elements" );
    // Example: "X;tmpl;A1;5;A2;10" has 6 tokens, giving 6/2 - 1 = 2 accounts; with just two tokens
    // the account list has length zero, and this constructor accepts that.
    _accountIDs = new String[ tc/2 - 1 ];  // first 2 fields are not in account list
    _weights = new int[ _accountIDs.length ];
    // The account limit is checked only after the arrays are sized from the token count.
    if ( _accountIDs.length > AllocationTemplate.MAXIMUM_ACCOUNTS ) throw new IllegalArgumentException( "Number of accounts is too large, maximum allowed is " + AllocationTemplate.MAXIMUM_ACCOUNTS );
    _counterparty = CounterpartyPK.get( st.nextToken() );
    _templateName = st.nextToken();
    checkTemplateName( _templateName );
    // Set.add returns false on a repeat, which is how a duplicate account ID is detected.
    HashSet accts = new HashSet();
    for ( int a = 0; a < _accountIDs.length; ++a )
    {
      _accountIDs[ a ] = st.nextToken();
      if ( ! accts.add( _accountIDs[ a ] ) )
        throw new IllegalArgumentException( "Account ID " + _accountIDs[ a ] + " specified multiple times" );
      // Integer.parseInt throws NumberFormatException for a weight that is not a decimal integer.
      _weights[ a ] = Integer.parseInt( st.nextToken() );
      if ( _weights[ a ] <= 0 || _weights[ a ] > AllocationTemplate.MAXIMUM_WEIGHT )
        throw new IllegalArgumentException( "Weights should be between 1 and 100000000" );
    }
  }
  
  public ClientAllocationTemplate( CounterpartyPK cparty, String templateName,
                                   String[] accountIDs, int[] weights )
  {
    if ( cparty == null || templateName == null || 
         accountIDs == null || weights == null ) throw new IllegalArgumentException( "All arguments are required" );
    
    // The name is checked before the arrays, so a bad name is reported first even when the arrays
    // are also bad.
    checkTemplateName( templateName );
    
    if ( accountIDs.length != weights.length ) throw new IllegalArgumentException( "Number of accounts and weights must match" );
    int l = accountIDs.length;
    // Unlike the String form, this constructor rejects an empty account list.
    if ( l == 0 ) throw new IllegalArgumentException( "At least one account is required" );
    if ( l > AllocationTemplate.MAXIMUM_ACCOUNTS ) throw new IllegalArgumentException( "Number of accounts is too large, maximum allowed is " + AllocationTemplate.MAXIMUM_ACCOUNTS );
    
    HashSet accts = new HashSet();
    for ( int a = 0; a < l; ++a )
    {
      if ( ! accts.add( accountIDs[ a ] ) )
        throw new IllegalArgumentException( "Account ID " + accountIDs[ a ] + " specified multiple times in allocation" );
      if ( weights[ a ] <= 0 || weights[ a ] > AllocationTemplate.MAXIMUM_WEIGHT )
        throw new IllegalArgumentException( "Weights should be between 1 and 100000000" );
    }

    _counterparty = cparty;
    _templateName = templateName;
    // The arrays are kept by reference, not copied, so a caller that changes them later also
    // changes this template.
    _accountIDs = accountIDs;
    _weights = weights;
  }
  
  public int getNumberOfAccounts()
  {
    return _accountIDs.length;
  }
  
  public CounterpartyPK getCounterparty()
  {
    return _counterparty;
  }
  
  public String getTemplateName()
  {
    return _templateName;
  }
  
  /**
   * An index outside 0..getNumberOfAccounts()-1 throws ArrayIndexOutOfBoundsException.
   */
  public String getAccountID( int i )
  {
    return _accountIDs[i];
  }
  
  public int getWeight( int i )
  {
    return _weights[i];
  }
  
  /**
   * Package-private; returns the internal array itself, which
   * PackedAllocationData.getAllocationTemplate passes on to AllocationTemplate.
   */
  String[] getAccountIDs()
  {
    return _accountIDs;
  }
  
  int[] getWeights()
  {
    return _weights;
  }
  
  /**
   * Example: "Core A-1" passes; " Core" fails the whitespace check; "Core.A" fails the character
   * check.
   */
  public static void checkTemplateName( String s )
  {
    if ( s == null )
      throw new IllegalArgumentException( "Allocation template name may not be null" );
    if ( s.trim().length() != s.length() )
      throw new IllegalArgumentException( "Allocation template name cannot have " +
        "leading or trailing whitespace" );
    // A non-empty name made only of spaces already fails the trim comparison above, so this check
    // is reached only for "".
    if ( s.trim().length() == 0 )
      throw new IllegalArgumentException( "Allocation template name cannot be empty" );
    
    int l = s.length();
    if ( l > 100 )
      throw new IllegalArgumentException( "Allocation template name can be at most " + 100 + " characters" );
    
    // Each char must be an ASCII letter, a digit, a space, '-' or '_'; accented letters are
    // rejected.
    for ( int x = 0; x < l; ++x )
    {
      char c = s.charAt( x );
      if ( ( c >= 'a' && c <= 'z' ) ||
           ( c >= 'A' && c <= 'Z' ) ||
           ( c >= '0' && c <= '9' ) ||
           c == ' ' || c == '-' || c == '_' )
        continue;
      else
        throw new IllegalArgumentException( "Allocation template name can contain only letters, digits, spaces, -, or _" );
    }
  }

  /// elements ///
  
  private CounterpartyPK _counterparty;  // never null
  private String _templateName;          // never null
  private String[] _accountIDs;          // no nulls or duplicates
  private int[] _weights;                // same length as _accountIDs;
  
  /// Custom serialization ///

  // required for serialization
  private static final long serialVersionUID = SerialVersionHelper.getUID( ClientAllocationTemplate.class );
  
  /**
   * Reads the fields in the order writeExternal writes them, without running the constructor
   * checks.
   */
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    _counterparty = (CounterpartyPK)IOUtil.readObject( in );
    _templateName = (String)IOUtil.readObject( in );
    _accountIDs = (String[])IOUtil.readObject( in );
    _weights = (int[])IOUtil.readObject( in );
  }

  public void writeExternal( ObjectOutput out ) throws IOException
  {
    IOUtil.writeObject( out, _counterparty );
    IOUtil.writeObject( out, _templateName );
    IOUtil.writeObject( out, _accountIDs );
    IOUtil.writeObject( out, _weights );
  }
  
  /// Custom packing
  
  public static final P PACKER = new P();
 
  public Packer getPacker() { return PACKER; }
  
  /**
   * Stateless packer that casts and delegates to the private static read and write helpers, so the
   * wire format lives in one place.
   */
  public static class P extends AbstractPacker
  {
    public Object readPacked( PackedDataSource p )
      throws IOException, ClassNotFoundException
    {
      return readPackedImpl( p );
    }
  
    public void writePacked( PackedDataSink p, Object o )
      throws IOException
    {
      writePackedImpl( p, (ClientAllocationTemplate)o );
    }
  }

  private static ClientAllocationTemplate readPackedImpl( PackedDataSource p )
    throws IOException, ClassNotFoundException
  {
    // A leading false flag stands for a null template, matching writePackedImpl.
    if ( ! p.readBoolean() ) return null;
    ClientAllocationTemplate r = new ClientAllocationTemplate();
    // The fields must be read in the same order writePackedImpl writes them: counterparty, name,
    // account IDs, weights.
    r._counterparty = (CounterpartyPK)CounterpartyPK.PACKER.readPacked( p );
    r._templateName = (String)StringPacker.INSTANCE.readPacked( p );
    r._accountIDs = (String[])ObjectArrayPacker.STRING_ARRAY.readPacked( p );
    r._weights = (int[])IntArrayPacker.INSTANCE.readPacked( p );
    return r;
  }
  
  private static void writePackedImpl( PackedDataSink p, ClientAllocationTemplate v )
    throws IOException
  {
    if ( v == null )
    {
  	  p.writeBoolean( false );
  	  return;
    }
    p.writeBoolean( true );
    CounterpartyPK.PACKER.writePacked( p, v._counterparty );
    StringPacker.INSTANCE.writePacked( p, v._templateName );
    ObjectArrayPacker.STRING_ARRAY.writePacked( p, v._accountIDs );
    IntArrayPacker.INSTANCE.writePacked( p, v._weights );
  }

  public boolean equals( Object o )
  {
    if ( this == o ) return true;
    if ( ! ( o instanceof ClientAllocationTemplate ) ) return false;
    ClientAllocationTemplate that = (ClientAllocationTemplate)o;
    // The arrays are compared element by element, so the same accounts listed in a different order
    // make the templates unequal.
    return _counterparty.equals( that._counterparty ) &&
           _templateName.equals( that._templateName ) &&
           Arrays.equals( _accountIDs, that._accountIDs ) &&
           Arrays.equals( _weights, that._weights );
  }
  
  public int hashCode()
  {
  	// With zero accounts the result is 29*(29*counterpartyHash + nameHash); each account then
  	// multiplies the running value by 29 twice, mixing in its ID hash and then its weight.
  	int r = 29 * _counterparty.hashCode() + _templateName.hashCode();
  	int l = _accountIDs.length;       // same as _weights.length
  	r = 29*r + l;
  	for ( int i = 0; i < l; ++i )
  	  r = 29 * ( 29*r + _accountIDs[ i ].hashCode() ) + _weights[ i ];
  	return r;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    // The counterparty is written as its lock-order-minor value, followed by the name and one
    // ";acct;weight" pair per account.
    buf.append( _counterparty.getLockOrderMinor() ).append( ';' ).append( _templateName );
    int l = _accountIDs.length;
    for ( int i = 0; i < l; ++i )
    {
      buf.append( ';' )
         .append( _accountIDs[ i ] )
         .append( ';' )
         .append( _weights[ i ] );
    }
    return buf.toString();
  }
  
  // dom
  
  public String defaultElementName()
  {
    return null;
  }
  
  public void encodeToElement( DOMEncoder encoder, Element elt )
  {
    // The child names used here are the keys that decodeFromElement removes, so the two methods
    // must change together.
    elt.appendChild( encoder.encode( "counterparty", CounterpartyPK.class, _counterparty ) );
    elt.appendChild( encoder.encode( "templateName", String.class, _templateName ) );
    elt.appendChild( encoder.encode( "accountIDs", String[].class, _accountIDs ) );
    elt.appendChild( encoder.encode( "weights", int[].class, _weights ) );
  }
  
  public static ClientAllocationTemplate decodeFromElement( DOMDecoder d, DOMDecoder.ElementList l )
  {
    CounterpartyPK counterparty = (CounterpartyPK)d.decode( l.remove( "counterparty" ), CounterpartyPK.class );
    String templateName = d.decodeString( l.remove( "templateName" ) );
    String[] accountIDs = (String[])d.decode( l.remove( "accountIDs" ), String[].class );
    int[] weights = (int[])d.decode( l.remove( "weights" ), int[].class );
    // Decoding goes through the checking constructor, so bad XML data ends in
    // IllegalArgumentException instead of an invalid template.
    return new ClientAllocationTemplate( counterparty, templateName, accountIDs, weights );
  }
  
  /**
  *  Separator between the fields of the string form.
  */
  public static final char DELIM = ';';
}
