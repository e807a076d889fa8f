package com.sydatro.math;

import com.sydatro.util.Immutable;

/**
 * Dimensions are immutable and comparable with any other Dimension, including other
 * implementations.
 */
public interface Dimension extends Comparable<Dimension>, Immutable {

    /**
     * Returns the units format preferred by this dimension.
     *
     * @return the units format preferred by this dimension.
     */
    public int getPreferredUnitsFormat();

    /**
     * Natural ordering for dimensions.
     */
    public int compareTo(Dimension o);
}
