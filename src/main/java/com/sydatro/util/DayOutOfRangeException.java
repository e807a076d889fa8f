package com.sydatro.util;

/**
 * This exception is thrown when the Day is present but outside of the officially-supported range, for whatever reason.
 */
public class DayOutOfRangeException extends RuntimeException implements WireCompatible {

    private static final long serialVersionUID = SerialVersionHelper.getUID(DayOutOfRangeException.class);

    public DayOutOfRangeException() {
        super();
    }

    /**
     * Unchecked, so parseYMD lets range failures pass through as-is instead of turning them into
     * ParseException.
     */
    public DayOutOfRangeException(String message) {
        super(message);
    }

    public DayOutOfRangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DayOutOfRangeException(Throwable cause) {
        super(cause);
    }
}
