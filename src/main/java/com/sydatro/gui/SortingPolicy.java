package com.sydatro.gui;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.ComparableStringProxy;

import java.util.Comparator;

/**
 * Decides per column whether sorting is allowed and which comparator to use.
 */
public interface SortingPolicy
{
  /**
   * Returns a Comparator that makes NULL less-than all non-NULL values.  
   */
  public static final Comparator NULL_LESS_THAN_CMP = new DefaultComparator(true);
  /**
   * Returns a Comparator that makes NULL greater-than all non-NULL values. 
   */
  public static final Comparator NULL_GREATER_THAN_CMP = new DefaultComparator(false); 
  /**
   * Marker Comparator that keeps nulls at the top of the table regardless of whether
   * this is an ascending or descending sort.  Only meaningful inside a SortingTableModel;
   * calling compare directly throws.
   */
  public static final Comparator NULL_AT_TOP_CMP = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      throw new UnsupportedOperationException("NULL_AT_TOP_CMP should only be used in a SortingTableModel"); //$NON-NLS-1$
    }
  };
  /**
   * Marker Comparator that keeps nulls at the bottom of the table regardless of whether
   * this is an ascending or descending sort.  Only meaningful inside a SortingTableModel;
   * calling compare directly throws.
   */
  public static final Comparator NULL_AT_BOTTOM_CMP = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      throw new UnsupportedOperationException("NULL_AT_BOTTOM_CMP should only be used in a SortingTableModel"); //$NON-NLS-1$
    }
  };

  public static class DefaultComparator implements Comparator
  {
    private final int _nullWeight;

    public DefaultComparator(boolean nullLessThan)
    {
      // Example: with nullLessThan the weight is -1, so (null, x) gives -1-0 = -1, (x, null) gives
      // 0-(-1) = 1, and (null, null) gives 0.
      _nullWeight = (nullLessThan ? -1 : 1);
    }

    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2)
    {
      if (o1 != null && o2 != null)
      {
        if (o1 instanceof DecimalValue && o2 instanceof DecimalValue)
        {
          // Compare by value first; the secondary sort by units only occurs
          // if the two values are equal.
          int cmp = ((DecimalValue)o1).compareTo(o2);
          if (cmp != 0)
            return cmp;
          // Recursing through this comparator applies the same null weight to the units.
          return compare(((DecimalValue)o1).getUnits(), ((DecimalValue)o2).getUnits());
        }
        
        if (o1 instanceof String && o2 instanceof String)
        {
          // Compare any two strings case-insensitively
          return ((String)o1).compareToIgnoreCase((String)o2);
        }
        
        // Passes this so nested values follow the same rules.
        if (o1 instanceof ComparableStringProxy && o2 instanceof ComparableStringProxy)
          return ((ComparableStringProxy)o1).compareTo((ComparableStringProxy)o2, this);
        
        if (o1 instanceof Comparable)
        {
          try
          {
            // If the objects are mutually comparable, use normal comparison...
            return ((Comparable)o1).compareTo(o2);
          }
          catch (ClassCastException e)
          {
            // If they're not mutually comparable, fall through to duck-typed comparison via string.
          }
        }
        
        // If the objects are not Comparable or not mutually Comparable, compare
        // elements as if they were strings...
        return o1.toString().compareToIgnoreCase(o2.toString());
      }

      return (o1 == null ? _nullWeight : 0) - (o2 == null ? _nullWeight : 0);
    }
  }
  
  public boolean isColumnSortable(int column);
  public Comparator getColumnComparator(int column);
}
