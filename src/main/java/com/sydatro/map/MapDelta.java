/*
 * Records one change to a java.util.Map (a clear, or an add, remove or update of one key) and
 * replays it on a map with apply. getDeltaList and addToDeltaList compare an old map with a new
 * one and build the deltas that turn the old contents into the new. applyDeltaList must replay
 * those deltas in list order. Each delta can also print itself as an XML element through the DOM
 * encoder hooks, and toString uses that form.
 */
package com.sydatro.map;

import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class MapDelta<K,V> implements DOMCustomPrintable
{
  public static final byte NOP = 0;
  public static final byte CLEAR = 1;
  public static final byte ADD = 2;
  public static final byte REMOVE = 3;
  public static final byte UPDATE = 4;

  /**
   * Codes outside the five constants do not fail; for example, 7 yields "UNKNOWN[7]".
   */
  public static String getOpName( byte op )
  {
    switch( op ) {
      case NOP    : return "NOP";
      case CLEAR  : return "CLEAR";
      case ADD    : return "ADD";
      case REMOVE : return "REMOVE";
      case UPDATE : return "UPDATE";
    }

    return "UNKNOWN[" + op + "]";
  }

  /**
   * The op defaults to NOP, so a delta made with the no-arg constructor does nothing when applied.
   */
  private byte _op = NOP;
  private K _key;
  private V _value;

  public MapDelta()
  {
    // empty
  }

  public MapDelta( byte op, K key, V value )
  {
    _op = op;
    _key = key;
    _value = value;
  }

  public byte getOp()
  {
    return _op;
  }
  public K getKey()
  {
    return _key;
  }
  public V getValue()
  {
    return _value;
  }

  public void apply( Map<K,V> map )
  {
    switch( getOp() ) {
      case NOP:
        // nothing to apply
        break;
      case CLEAR:
        map.clear();
        break;
      case ADD:
      // ADD and UPDATE both become put, so replaying an ADD on a map that already holds the key
      // just overwrites the value.
      case UPDATE:
        map.put( getKey(), getValue() );
        break;
      case REMOVE:
        map.remove( getKey() );
        break;
      default:
        throw new UnsupportedOperationException( "Invalid MapDelta op: " + getOp() );
    }
  }

  @Override
  public boolean equals( Object o )
  {
    // A null argument passes the cast and is rejected by the null check below; a non-MapDelta
    // argument makes the cast throw and returns false.
    try {
      @SuppressWarnings("unchecked") // cast
      MapDelta<K,V> delta = (MapDelta<K,V>)o;
      return ((delta != null) && (_op == delta._op) &&
              ((_key == delta._key) || ((_key != null) && _key.equals( delta._key ))) &&
              ((_value == delta._value) || ((_value != null) && _value.equals( delta._value ))));
    }
    catch( ClassCastException ex ) {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    if( _key != null ) {
      // Example: op ADD (2) with a key hash of 10 gives 2 + 256*10 = 2562. The value is left out,
      // so deltas that are equal always share a hash.
      return _op + 256 * _key.hashCode();
    }

    return _op;
  }

  @Override
  public String toString()
  {
    return XMLUtil.toDebugString( this, 2 );
  }

  public String defaultElementName()
  {
    // For example, an UPDATE delta is written as an element named "update".
    return getOpName( getOp() ).toLowerCase();
  }

  public void encodeToElement( DOMEncoder encoder, Element element )
  {
    // The attribute holds the code followed by its name, for example "4 (UPDATE)".
    element.setAttribute( "op", getOp() + " (" + getOpName( getOp() ) + ")");
    element.appendChild( encoder.encode( "key", _key ) );
    element.appendChild( encoder.encode( "value", _value ) );
  }

  /**
   * Returns a list of delta objects required to update the map described by
   * <var>oldMap</var> to reflect the contents described by <var>newMap</var>,
   * or null if no changes will be made.
   *
   * @param oldMap Map describing previous state
   * @param newMap Map describing new state
   * @return A list of delta objects aggregating the changes from <var>oldMap</var> to <var>newMap</var>, or null.
   */
  public static <K,V> List<MapDelta<K,V>> getDeltaList( Map<K,V> oldMap, Map<K,V> newMap )
  {
    List<MapDelta<K,V>> deltaList = new LinkedList<MapDelta<K,V>>();

    addToDeltaList( deltaList, oldMap, newMap );
    // Returns null rather than an empty list when nothing changed, and applyDeltaList accepts that
    // null as "no change".
    return (deltaList.size() == 0) ? null : deltaList;
  }

  public static <K,V> void addToDeltaList( List<MapDelta<K,V>> deltaList, Map<K,V> oldMap, Map<K,V> newMap )
  {
    // A null old map counts as empty, but a CLEAR goes first so that the target is wiped before
    // the ADDs for every new key.
    if( oldMap == null ) {
      oldMap = new HashMap<K,V>();
      deltaList.add( new MapDelta<K,V>( CLEAR, null, null ) );
    }
    // A null new map counts as empty, so every old key gets a REMOVE.
    if( newMap == null ) {
      newMap = new HashMap<K,V>();
    }

    // All REMOVE deltas come before the ADD and UPDATE deltas, each group in the iteration order
    // of its own map.
    for( K key : oldMap.keySet() ) {
      if( !newMap.containsKey( key ) ) {
        deltaList.add( new MapDelta<K,V>( REMOVE, key, null ) );
      }
    }
    for( Map.Entry<K,V> e : newMap.entrySet() ) {
      V oldV = oldMap.get( e.getKey() );

      // containsKey is checked only when the old value is null, so a key mapped to null still
      // counts as present and yields UPDATE, not ADD.
      if( (oldV != null) || oldMap.containsKey( e.getKey() ) ) {
        // Values that are identical or equal produce no delta. For example, old "a" and new "a"
        // are skipped, while old null and new "b" produce an UPDATE.
        if( (oldV != e.getValue()) && ((oldV == null) || !oldV.equals( e.getValue() )) ) {
          deltaList.add( new MapDelta<K,V>( UPDATE, e.getKey(), e.getValue() ) );
        }
      }
      else {
        deltaList.add( new MapDelta<K,V>( ADD, e.getKey(), e.getValue() ) );
      }
    }
  }

  /**
   * Deltas are applied in list order, which keeps a leading CLEAR ahead of the puts that follow
   * it.
   */
  public static <K,V> void applyDeltaList( Map<K,V> map, List<MapDelta<K,V>> deltaList )
  {
    if( deltaList == null ) {
      return;
    }

    for( MapDelta<K,V> delta : deltaList ) {
      delta.apply( map );
    }
  }
}
