/*
 * Usage error for a bad rate, thrown as a command usage exception; each constructor passes its
 * message and cause unchanged to the superclass.
 */
package com.tallero.quote;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

public class BadRateException extends CommandUsageException {
    private static final long serialVersionUID = SerialVersionHelper.getUID(BadRateException.class);

    public BadRateException() {
        super();
    }

    public BadRateException(String msg) {
        super(msg);
    }

    public BadRateException(String msg, Throwable e) {
        super(msg, e);
    }

    public BadRateException(Throwable e) {
        super(e);
    }
}
