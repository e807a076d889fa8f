package com.sydatro.exception;

import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.SerialVersionHelper;

import java.util.Collections;

/**
 * Usage exception thrown when trying to map a reference to a non-existent object.
 * <p>
 * The following exception subtype properties are defined:
 * <ul>
 *   <li>
 *     <code>MISSING_KEY_PROPERTY</code>:
 *       <p>
 *       The {@link com.sydatro.locks.PrimaryKey} used to try to look up a
 *       non-existent object.
 *       <p>
 *       Type: {@link com.sydatro.locks.PrimaryKey}
 *   </li>
 * </ul>
 */
public class InvalidKeyException
	extends UsageException {

    private static final long serialVersionUID = SerialVersionHelper.getUID(InvalidKeyException.class);

    /**
     * Programmatic ID for this exception subtype.
     */
    public static final String SUBTYPE = "com.sydatro.exception.InvalidKeyException.1";


    /**
     * Name of missing key exception property.
     */
    public static final String MISSING_KEY_PROPERTY = "key";


    /**
     * Constructor.
     */
    public InvalidKeyException(PrimaryKey key) {
        // The key appears twice: once as text in the message and once as the value in an immutable
        // single-entry map under MISSING_KEY_PROPERTY. A null key gives "Invalid reference to
        // null" and a null map value.
        super(
            "Invalid reference to " + key,
            null,
            SUBTYPE,
            Collections.singletonMap(MISSING_KEY_PROPERTY, key));
    }
}
