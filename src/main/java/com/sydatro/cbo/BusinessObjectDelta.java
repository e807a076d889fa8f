/*
 * Declares an immutable, wire-compatible set of differences between business objects, of the kind
 * returned by BusinessObject's deltaTo and deltaFrom. It reports the changed fields as a long
 * mask, and it can be applied, cut to a mask, joined or printed.
 */
package com.sydatro.cbo;

import com.sydatro.util.Immutable;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMRecreatable;

public interface BusinessObjectDelta
    extends WireCompatible, Immutable, DOMRecreatable
{
    public boolean isEmpty();

    public void applyTo(BusinessObject businessObject);

    public long getChanged();

    public BusinessObjectDelta cloneSubset(long mask);

    /**
     * Returns the union of two BusinessObjectDeltas.
     */
    public BusinessObjectDelta join(BusinessObjectDelta right);

    public StringBuilder appendFieldNames(StringBuilder sb, long mask, String separator);

    public StringBuilder appendFieldValues(StringBuilder sb, long mask, String prefix, String separator);
}
