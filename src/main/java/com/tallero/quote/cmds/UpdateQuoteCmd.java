/*
 * Carries a quote key and a QuoteDelta describing the change to apply; both are checked at
 * construction and then only read back through the getters.
 */
package com.tallero.quote.cmds;

import com.tallero.quote.QuoteDelta;
import com.tallero.quote.QuotePK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

public class UpdateQuoteCmd extends AbstractCommand {
    private static final long serialVersionUID = SerialVersionHelper.getUID(UpdateQuoteCmd.class);

    private QuotePK _quote;
    private QuoteDelta _delta;

    /**
     * Make a new command to update a quote.
     */
    public UpdateQuoteCmd(QuotePK pk, QuoteDelta delta) {
        // Rejecting either null here means neither getter can return null.
        if (pk == null || delta == null) {
            throw new IllegalArgumentException("Quote PK and QuoteDelta object are both required");
        }
        _quote = pk;
        _delta = delta;
    }

    public QuotePK getQuote() {
        return _quote;
    }

    public QuoteDelta getDelta() {
        return _delta;
    }

}
