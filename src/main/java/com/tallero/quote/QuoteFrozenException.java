/*
 * Usage error for a frozen quote, thrown as a command usage exception; each of its constructors
 * forwards the optional message and cause unchanged to the superclass.
 */
package com.tallero.quote;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

public class QuoteFrozenException extends CommandUsageException {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteFrozenException.class);

    public QuoteFrozenException() {
        super();
    }

    public QuoteFrozenException(String msg) {
        super(msg);
    }

    public QuoteFrozenException(String msg, Throwable e) {
        super(msg, e);
    }

    public QuoteFrozenException(Throwable e) {
        super(e);
    }

}
