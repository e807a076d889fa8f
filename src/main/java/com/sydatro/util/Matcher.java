package com.sydatro.util;

/**
 * Indicates whether an object belongs to a series of objects.
 */
public interface Matcher {
    /**
     * Returns true if the given object is a member of the series.
     *
     * @param o the object to test
     * @return true if the object matches
     */
    public boolean isMatch(Object o);

    /**
     * Returns the assignable class of the underlying matcher(s).
     */
    public Class getMatchingClass();

    /**
     * Returns true if this matcher's assigned objects are subset of another matcher's.
     */
    public boolean isMatchSubsetOf(Matcher superset);

}
