package com.sydatro.math;

public class StringDimension implements Dimension {
    private final String _value;

    /**
     * Constructs an instance of this class to encapsulate the given string
     * value, treated as an opaque identifier by the dimension framework.
     *
     * @param value the value to be encapsulated.
     */
    public StringDimension(String value) {
        _value = value;
    }

    @Override
    public int getPreferredUnitsFormat() {
        return 0;
    }

    @Override
    public boolean equals(Object aThat) {
        // For another StringDimension, toString returns its value.
        return aThat instanceof StringDimension &&
            _value.equals(aThat.toString());
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @Override
    public int compareTo(Dimension aThat) {
        if(aThat instanceof StringDimension) {
            return _value.compareTo(aThat.toString());
        }

        // Different Dimension classes are ordered by class name, so StringDimensions sort
        // together.
        return getClass().getName().compareTo(aThat.getClass().getName());
    }

    @Override
    public String toString() { return _value; }
}
