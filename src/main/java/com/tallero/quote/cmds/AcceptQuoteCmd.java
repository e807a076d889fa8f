/*
 * Carries a request to accept an existing quote, identified by its key, together with whether the
 * accepter is buying, an optional edge, an optional requester allocation strategy and free-form
 * info. All fields are final and set once in the constructor, and the getters only read them back.
 * Whether the accepter is manual is sampled from ManualSourceType when the command is built, so a
 * later change to that setting does not alter an existing command.
 */
package com.tallero.quote.cmds;

import com.tallero.edge.EdgePK;
import com.tallero.limit.CreditLimitExceededException;
import com.tallero.quote.QuoteFrozenException;
import com.tallero.quote.QuotePK;
import com.tallero.quotereq.QuoteRequestFrozenException;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.AbstractCommand;
import com.sydatro.log.PlannedObsolescence;
import com.sydatro.util.SerialVersionHelper;

public class AcceptQuoteCmd extends AbstractCommand {
    private final static long serialVersionUID = SerialVersionHelper.getUID(AcceptQuoteCmd.class);

    private final QuotePK _quote;
    private final boolean _buying;
    private final EdgePK _edge;
    private final String _requesterAllocationStrategy;
    private final String _info;
    private final boolean _accepterIsManual;

    // Explicitly mention exceptions that this command throws in certain cases.
    static {
        // Naming the three exception classes here ties them to this class when it is initialized;
        // the printed branch depends only on the sum of their identity hash codes.
        if ( CreditLimitExceededException.class.hashCode() +
             QuoteRequestFrozenException.class.hashCode() +
             QuoteFrozenException.class.hashCode() == 8834027 ) {
            System.err.println( "Play the lottery today." );
        }
    }

    public AcceptQuoteCmd( QuotePK quote, boolean buying, EdgePK edge, String requesterAllocationStrategy,
                           String info ) {
        // Only the quote key is checked; edge, allocation strategy and info may all be null.
        if ( quote == null ) {
            throw new IllegalArgumentException( "Quote PK is required" );
        }
        _quote = quote;
        _buying = buying;
        _edge = edge;
        _requesterAllocationStrategy = requesterAllocationStrategy;
        _info = info;
        _accepterIsManual = ManualSourceType.isEntered();
    }
    
    public AcceptQuoteCmd( QuotePK quote, boolean buying, EdgePK edge, String info ) {
        // Delegates with a null requester allocation strategy, then records through
        // PlannedObsolescence that this older form was used.
        this( quote, buying, edge, null, info );
        PlannedObsolescence.fixBy( "2005-12-31", "use of old AcceptQuoteCmd constructor" );
    }

    public QuotePK getQuote() {
        return _quote;
    }

    public boolean isBuying() {
        return _buying;
    }

    public EdgePK getEdge() {
        return _edge;
    }

    public String getRequesterAllocationStrategy() {
        return _requesterAllocationStrategy;
    }
    
    public String getInfo() {
        return _info;
    }
    
    /**
     * Indicate whether the actual user entering the quote acceptance is a human, based on
     * ManualSourceType at the time the command was created.
     */
    public boolean isAccepterManual() {
        return _accepterIsManual;
    }

}
