package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.util.Map;

/**
 * Base class for usage-related exceptions.
 */
public class UsageException
	extends Exception
	implements WireCompatible {

    private static final long serialVersionUID = SerialVersionHelper.getUID(UsageException.class);


    /**
     * Subtype code.
     */
    private final String _subtypeCode;


    /**
     * Map containing optional exception subtype properties.
     */
    private final Map _subtypeProperties;


    /**
     * Constructor with subtype code and properties.  See the specific subclass for a
     * list of properties.
     */
    public UsageException(String msg, Throwable cause, String subtypeCode, Map subtypeProperties) {
    	super(msg, cause);
    	_subtypeCode = subtypeCode;
    	// Both values are stored as given, with no null check and no copy of the map.
    	_subtypeProperties = subtypeProperties;
    }


    /**
     * Accessor.
     */
    public String getSubtypeCode() {
        return _subtypeCode;
    }


    /**
     * Accessor.
     */
    public Map getSubtypeProperties() {
        // This returns the stored map itself. For InvalidKeyException the map is immutable, so
        // mutating it throws.
        return _subtypeProperties;
    }
}
