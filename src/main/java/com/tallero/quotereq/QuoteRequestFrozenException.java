/*
 * Command-usage exception named for a frozen quote request; its four constructors pass message and
 * cause straight to CommandUsageException, and AcceptQuoteCmd and CreateQuoteCmd name it in their
 * static blocks.
 */
package com.tallero.quotereq;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

public class QuoteRequestFrozenException extends CommandUsageException {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestFrozenException.class);

    public QuoteRequestFrozenException() {
        super();
    }

    public QuoteRequestFrozenException(String message) {
        super(message);
    }

    public QuoteRequestFrozenException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuoteRequestFrozenException(Throwable cause) {
        super(cause);
    }
}
