/*
 * Holds an immutable set of client allocation templates together with the strategies that refer to
 * them by template index. Every checked construction path ends in verify: the String constructor,
 * the list constructor, the packed reader and the DOM decoder. verify rejects null entries,
 * duplicate templates and duplicate strategies, out-of-range indices, and strategies that name one
 * counterparty twice. toString writes each template with a ';' prefix and each strategy with a '='
 * prefix in an ImmutableStringList form, and the String constructor splits entries by that prefix.
 * The model-builder methods turn client templates and strategies into AllocationTemplate and
 * AllocationStrategy objects.
 */
package com.tallero.alloc;

import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.map.ImmutableStringList;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
*  Allocation templates together with the strategies that refer to them.
*/
public class PackedAllocationData
  implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
{
  /**
  *  Zero-arg public constructor required by Externalizable.
  */
  public PackedAllocationData()
  {
    _allocationTemplates = ImmutableList.empty();
    _allocationStrategies = ImmutableList.empty();
  }
  
  /**
  *  Construct from the output of {@link #toString()}.
  */
  public PackedAllocationData( String v )
  {
    if ( v == null ) throw new IllegalArgumentException( "String is required" );
    // Both "" and the one-character marker that toString returns for empty data mean no templates
    // and no strategies.
    if ( v.length() == 0 || v.equals( EMPTY_PERSISTED_STRING ) )
    {
      _allocationTemplates = ImmutableList.empty();
      _allocationStrategies = ImmutableList.empty();
    }
    else
    {
      ImmutableStringList sv = new ImmutableStringList( v );
      ArrayList ptl = new ArrayList();
      ArrayList psl = new ArrayList();
      for ( String s : sv )
      {
        // Template entries carry a ';' prefix from toString, and every other entry is treated as a
        // strategy; templates are collected in the order they appear, which is the index order
        // strategies use.
        if ( s.charAt( 0 ) == ClientAllocationTemplate.DELIM )
          ptl.add( new ClientAllocationTemplate( s ) );
        else
          psl.add( new ClientAllocationStrategy( s ) );
      }
      _allocationTemplates = new ImmutableList( ptl );
      _allocationStrategies = new ImmutableList( psl );
      // verify runs after both lists are built, because strategy indices refer to the template
      // list.
      verify();
    }
  }
  
  public PackedAllocationData( ImmutableList<ClientAllocationTemplate> allocationTemplates,
                               ImmutableList<ClientAllocationStrategy> allocationStrategies )
  {
    _allocationTemplates = allocationTemplates;
    _allocationStrategies = allocationStrategies;
    verify();
  }
  
  private void verify()
  {
    Set dup = new HashSet();
    
    for ( ClientAllocationTemplate pat : _allocationTemplates )
    {
      if ( pat == null ) throw new IllegalArgumentException( "Missing allocation template" );
      // A template is keyed by its counterparty's lock-order-minor value plus its name, so one
      // name may be reused under different counterparties.
      if ( ! dup.add( pat.getCounterparty().getLockOrderMinor() + "," + pat.getTemplateName() ) )
        throw new IllegalArgumentException( "Duplicate allocation template " + pat.getTemplateName() + " seen" );
    }
    
    dup.clear();
    
    for ( ClientAllocationStrategy pas : _allocationStrategies )
    {
      if ( pas == null ) throw new IllegalArgumentException( "Missing allocation strategy" );
      if ( ! dup.add( pas.getStrategyName() ) )
        throw new IllegalArgumentException( "Duplicate allocation strategy " + pas.getStrategyName() + " seen" );
      
      // This set is per strategy, so different strategies may each use the same counterparty once.
      Set cpSet = new HashSet();
      for ( int a = 0; a < pas.getNumberOfTemplates(); ++a )
      {
        int t = pas.getTemplate( a );
        // Example: with 3 templates, only the indices 0, 1 and 2 are accepted.
        if ( t < 0 || t >= _allocationTemplates.size() )
          throw new IllegalArgumentException( "Bad template " + t + " in strategy " + pas.getStrategyName() );
        if ( ! cpSet.add( _allocationTemplates.get( t ).getCounterparty() ) )
          throw new IllegalArgumentException( "Strategy " + pas.getStrategyName() + " contains multiple allocations for the same counterparty" );
      }
    }
  }
  
  public ImmutableList<ClientAllocationTemplate> getAllocationTemplates()   { return _allocationTemplates; }
  public ImmutableList<ClientAllocationStrategy> getAllocationStrategies()  { return _allocationStrategies; }

  /// elements ///
  
  private ImmutableList<ClientAllocationTemplate> _allocationTemplates;  // never null, but size can be zero
  private ImmutableList<ClientAllocationStrategy> _allocationStrategies; // never null, but size can be zero
  
  /// Custom serialization ///
  
  // required for serialization
  private static final long serialVersionUID = SerialVersionHelper.getUID( PackedAllocationData.class );
  
  /**
   * Reads the lists in writeExternal order and assigns them directly, without running verify.
   */
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    _allocationTemplates = (ImmutableList<ClientAllocationTemplate>)IOUtil.readObject( in );
    _allocationStrategies = (ImmutableList<ClientAllocationStrategy>)IOUtil.readObject( in );
  }

  public void writeExternal( ObjectOutput out ) throws IOException
  {
    IOUtil.writeObject( out, _allocationTemplates );
    IOUtil.writeObject( out, _allocationStrategies );
  }
  
  /// Custom packing
  
  public static final P PACKER = new P();
 
  public Packer getPacker() { return PACKER; }

  public static class P extends AbstractPacker
  {
    private static final Packer templatesPacker = new ImmutableListPacker( ClientAllocationTemplate.PACKER, false );
    private static final Packer strategiesPacker = new ImmutableListPacker( ClientAllocationStrategy.PACKER, false );
    
    public Object readPacked( PackedDataSource p )
      throws IOException, ClassNotFoundException
    {
      if ( ! p.readBoolean() ) return null;
      // Rebuilding through the list constructor runs verify on packed input; the template list has
      // to be read before the strategy list.
      return new PackedAllocationData( (ImmutableList)templatesPacker.readPacked( p ),
                                       (ImmutableList)strategiesPacker.readPacked( p ) );
    }
  
    public void writePacked( PackedDataSink p, Object v )
      throws IOException
    {
      if ( v == null )
      {
        p.writeBoolean( false );
        return;
      }
      else
        p.writeBoolean( true );
      PackedAllocationData pad = (PackedAllocationData)v;
      templatesPacker.writePacked( p, pad.getAllocationTemplates() );
      strategiesPacker.writePacked( p, pad.getAllocationStrategies() );
    }
  }
  
  public boolean equals( Object o )
  {
    if ( this == o ) return true;
    if ( ! ( o instanceof PackedAllocationData ) ) return false;
    PackedAllocationData pad = (PackedAllocationData)o;
  	// The null checks let equals work even when a field is null, for example after readExternal
  	// has read a null value.
  	if ( _allocationTemplates != null ? ! _allocationTemplates.equals( pad._allocationTemplates ) : pad._allocationTemplates != null ) return false;
  	if ( _allocationStrategies != null ? ! _allocationStrategies.equals( pad._allocationStrategies ) : pad._allocationStrategies != null ) return false;
    return true;
  }
  
  public int hashCode()
  {
  	return 29 * ( _allocationTemplates != null ? _allocationTemplates.hashCode() : 0 ) +
             ( _allocationStrategies != null ? _allocationStrategies.hashCode() : 0 );
  }
  
  public String toString()
  {
    int ti = 0;
    // The array holds exactly one slot per template and per strategy, and ti fills it with
    // templates first.
    String[] pkdv = new String[   _allocationTemplates.size()
                                + _allocationStrategies.size() ];
    for ( ClientAllocationTemplate pat : _allocationTemplates )
      pkdv[ti++] = ClientAllocationTemplate.DELIM + pat.toString();
    for ( ClientAllocationStrategy pas : _allocationStrategies )
      pkdv[ti++] = '=' + pas.toString();
    String ret = new ImmutableStringList( pkdv ).toString();
    // Output longer than 20000 characters throws IllegalStateException.
    if ( ret.length() > MAX_STRING_REP_LENGTH )
      throw new IllegalStateException( "maximum string representation length exceeded (" + ret.length() + " > " + MAX_STRING_REP_LENGTH + ")" );
    // An empty encoding is replaced by the marker, which the String constructor accepts as empty.
    return ret.length() > 0 ? ret : EMPTY_PERSISTED_STRING;
  }
  
  // dom
  
  public String defaultElementName()
  {
    return null;
  }
  
  public void encodeToElement( DOMEncoder e, Element elt )
  {
    // The element names here must match the keys removed in decodeFromElement.
    elt.appendChild( e.encode( "allocationTemplates", ImmutableList.class, _allocationTemplates ) );
    elt.appendChild( e.encode( "allocationStrategies", ImmutableList.class, _allocationStrategies ) );
  }
  
  public static PackedAllocationData decodeFromElement( DOMDecoder d, DOMDecoder.ElementList l )
  {
    ImmutableList<ClientAllocationTemplate> allocationTemplates =
      (ImmutableList<ClientAllocationTemplate>)d.decode( l.remove( "allocationTemplates" ), ImmutableList.class );
    ImmutableList<ClientAllocationStrategy> allocationStrategies =
      (ImmutableList<ClientAllocationStrategy>)d.decode( l.remove( "allocationStrategies" ), ImmutableList.class );
    // The decoded lists go through the checking constructor, so decoded data is verified too.
    return new PackedAllocationData( allocationTemplates, allocationStrategies );
  }

  private static final int MAX_STRING_REP_LENGTH = 20000;
  
  /**
  *  When empty, toString returns this single-char string instead of "".
  */
  private static final String EMPTY_PERSISTED_STRING = String.valueOf( '|' );

  ////////////////////////
  //// Model Builders ////
  ////////////////////////
  
  /**
  *  Builds an AllocationTemplate from the given client template.
  */
  public AllocationTemplate getAllocationTemplate( ClientAllocationTemplate pat )
  {
    // The account and weight arrays are passed on by reference, not copied, through the
    // package-private getters.
    return new AllocationTemplate( pat.getCounterparty(),
                                   pat.getAccountIDs(),
                                   pat.getWeights() );
  }

  /**
  *  Builds an AllocationStrategy mapping each counterparty to the
  *  AllocationTemplate of the strategy's template for it.
  */
  public AllocationStrategy getAllocationStrategy( ClientAllocationStrategy pas )
  {
    Map m = new HashMap();
    for ( int t = 0, nt = pas.getNumberOfTemplates(); t < nt; ++t )
    {
      // Template indices are looked up in this object's template list, so pas is expected to come
      // from getAllocationStrategies.
      ClientAllocationTemplate cat = getAllocationTemplates().get( pas.getTemplate( t ) );
      // The map is keyed by counterparty; for strategies held here, verify has ensured the
      // counterparties are distinct, so no entry is overwritten.
      m.put( cat.getCounterparty(), getAllocationTemplate( cat ) );
    }
    return new AllocationStrategy( m );
  }
}
