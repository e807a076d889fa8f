/*
 * Wraps a display string with up to two sort keys, so it can be sorted by those keys yet shown by
 * its text. Ordering compares the first key, then the second, then the text, with nulls first.
 * Equality uses all three fields, but hashing uses only the first key.
 */
package com.sydatro.util;

import java.util.Comparator;

/**
 * Comparable {@code String} implementation that sorts on a pair of
 * {@code Comparable} field.
 */
public class ComparableStringProxy
        implements Comparable<ComparableStringProxy> {

    private final String _text;
    private final Comparable _sortValue1;
    private final Comparable _sortValue2;

    public ComparableStringProxy(String txt, Comparable sort1) {
        // The second key is null, so in ordering it ties with another null second key and the
        // comparison falls through to the text.
        this(txt, sort1, null);
    }

    public ComparableStringProxy(String txt, Comparable sort1, Comparable sort2) {
        _text = txt;
        _sortValue1 = sort1;
        _sortValue2 = sort2;
    }

    public Comparable getSortValue()    { return _sortValue1; }

    public Comparable getSortValue1()   { return _sortValue1; }

    public Comparable getSortValue2()   { return _sortValue2; }

    @Override
    public int hashCode() {
        // Equal proxies always share an equal first key, so hashing on it alone keeps the
        // equals/hashCode contract.
        return _sortValue1 == null ? 0 : _sortValue1.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof ComparableStringProxy)) { return false; }
        else {
            ComparableStringProxy csp = (ComparableStringProxy) o;
            // The identity test also covers two null fields, which count as equal.
            return  (_text == csp._text || (_text != null && _text.equals(csp._text))) &&
                    (_sortValue1 == csp._sortValue1 || (_sortValue1 != null && _sortValue1.equals(csp._sortValue1))) &&
                    (_sortValue2 == csp._sortValue2 || (_sortValue2 != null && _sortValue2.equals(csp._sortValue2)));
        }
    }

    @Override
    public String toString()    { return _text; }
    
    @Override
    public int compareTo(ComparableStringProxy csp) {
        return compareTo(csp, CMP_NULL_FIRST);
    }

    /**
     * compare with the given comparator
     *
     * @param csp other component
     * @param c comparator
     * @return int value, like all compareTo() and compare() returns
     */
    public int compareTo(ComparableStringProxy csp, Comparator c) {
        int cmp = 0;
        // cmp starts at 0, so the first key is always compared, and each later key is consulted
        // only on a tie.
        if (cmp == 0)   { cmp = c.compare(_sortValue1, csp._sortValue1); }
        if (cmp == 0)   { cmp = c.compare(_sortValue2, csp._sortValue2); }
        if (cmp == 0)   { cmp = c.compare(toString(), csp.toString()); }
        return cmp;
    }

    // comparator that sorts null values first
    private static final Comparator CMP_NULL_FIRST = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1==null || o2==null) {
                // Worked values: null vs "a" gives -1 - 0 = -1, both null give -1 - (-1) = 0, and
                // "a" vs null gives 0 - (-1) = 1.
                return (o1 == null ? -1 : 0) - (o2 == null ? -1 : 0);
            }
            else {
                // Requires both values to be mutually comparable; otherwise the cast or compareTo
                // call throws.
                return ((Comparable)o1).compareTo(o2);
            }
        }
    };

}
