/*
 * Extends the library's immutable list for Account elements, adding a pipe-delimited string form,
 * lookup by account ID, a packer and DOM encoding. The String constructor fills the superclass
 * storage fields itself: a single element goes in _singletonData, any other count goes in the
 * _data array. newInstance and emptyInstance return this subclass type and the shared EMPTY
 * instance.
 */
package com.tallero.alloc;

import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class ImmutableAccountList
  extends ImmutableList<Account>
{
  public ImmutableAccountList()
  {
    super();
  }
  
  /**
  *  @param v a previous call to {@link #toString()} for ImmutableAccountList,
  *    or "" for an empty account list.
  */
  public ImmutableAccountList( String v )
  {
    int l = v.length();
    if ( l == 0 ) return;  // empty list
    // A non-empty form must open with '|'; each account is then followed by its own '|'.
    if ( v.charAt( 0 ) != ELEMENT_DELIM ) throw new IllegalArgumentException( "expected packed array form" );
    int cnt = 0;
    // The first pass counts the closing delimiters, which equals the number of accounts.
    for ( int i = 1; i < l; ++i )
    {
      if ( v.charAt( i ) == ELEMENT_DELIM ) ++cnt;
    }
    Account[] data = new Account[ cnt ];
    int curp = 0;
    int p = 1;
    // Example: "|A|B|" has length 5, so cnt is 2, data[0] is substring(1,2) "A" and data[1] is
    // substring(3,4) "B"; any text after the last '|' is ignored.
    for ( int i = 1; i < l; ++i )
    {
      if ( v.charAt( i ) != ELEMENT_DELIM ) continue;
      data[ curp++ ] = new Account( v.substring( p, i ) );
      p = i+1;
    }
    _size = cnt;
    // The lone form "|" gives cnt 0, so _data becomes an empty array.
    if ( cnt == 1 )
      _singletonData = data[0];
    else
      _data = data;
  }
  
  public ImmutableAccountList( Account[] v )
  {
    super( v );
  }
  
  public ImmutableAccountList( Account[] v, int start, int len )
  {
    super( v, start, len );
  }
  
  public ImmutableAccountList( Collection<Account> v )
  {
    super( v );
  }
  
  public ImmutableAccountList( List<Account> v, int start, int end )
  {
    super( v, start, end );
  }
  
  protected ImmutableList<Account> newInstance()
  {
    return new ImmutableAccountList();
  }
  
  protected ImmutableList<Account> emptyInstance()
  {
    return EMPTY;
  }
  
  /**
   * Linear scan that returns the first account whose ID equals id, or null when none does.
   */
  public Account getAccount( String id )
  {
    for ( int i = 0; i < _size; ++i )
    {
      Account acct = get( i );
      if ( acct.getID().equals( id ) ) return acct;
    }
    return null;
  }
  
  ///////////////////////
  /// STATIC INSTANCE ///
  ///////////////////////
  
  public static final ImmutableAccountList EMPTY = new ImmutableAccountList();
  
  /// custom packing ///

  public static final ImmutableListPacker PACKER =
    new ImmutableListPacker( Account.PACKER, false, new ConstantPacker( ImmutableAccountList.class ) );

  public Packer getPacker()
  {
    return PACKER;
  }
  
  /// dom ///
  
  public void encodeToElement( DOMEncoder encoder, Element elt )
  {
    // The size attribute is written, but decodeFromElement ignores it and counts the child
    // elements instead.
    elt.setAttribute( "size", String.valueOf( size() ) );
    for ( int i = 0; i < _size; ++i )
      elt.appendChild( encoder.encode( "item", Account.class, get( i ) ) );
  }
  
  public static ImmutableAccountList decodeFromElement( DOMDecoder e, Element elt )
  {
    ArrayList elems = e.getElementChildren( elt );
    Account[] data = new Account[ elems.size() ];
    int l = elems.size();
    for ( int i = 0; i < l; ++i )
    {
      data[i] = (Account)e.decode( (Element)elems.get( i ), Account.class );
    }
    return new ImmutableAccountList( data );
  }
  
  /**
  *  Reverse of the String constructor.
  */
  public String toString()
  {
    // An empty list becomes "", which the String constructor reads back as empty.
    if ( isEmpty() ) return "";
    StringBuilder buf = new StringBuilder();
    buf.append( ELEMENT_DELIM );
    for ( int i = 0; i < _size; ++i )
    {
      buf.append( get( i ) );
      buf.append( ELEMENT_DELIM );
    }
    return buf.toString();
  }
  
  public static final char ELEMENT_DELIM = '|';
  
  private static final long serialVersionUID = SerialVersionHelper.getUID( ImmutableAccountList.class );
}
