/*
 * A comparable key exposing a lock-order major and minor and a long value, marked wire-compatible
 * and immutable.
 */
package com.sydatro.locks;

import com.sydatro.util.Immutable;
import com.sydatro.util.WireCompatible;

public interface PrimaryKey
        extends WireCompatible, Immutable, Comparable<PrimaryKey>
{
    int getLockOrderMajor();
    int getLockOrderMinor();

    long longValue();

    String toString();
}
