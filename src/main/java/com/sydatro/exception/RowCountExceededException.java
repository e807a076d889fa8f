package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;

/**
 * Service-related exception, thrown when the number of rows in the result set
 * of a query exceeds the max row count.
 */
public class RowCountExceededException
  extends InsufficientPrivilegesException {

    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(RowCountExceededException.class);


    /**
     * Constructor with explicit exception message.
     *
     *@param rowCount  max row count
     */
    public RowCountExceededException(int rowCount) {
        // For example, rowCount 500 gives "query matched more than 500 rows". No cause is
        // recorded.
        super("query matched more than " + rowCount + " rows");
    }
}
