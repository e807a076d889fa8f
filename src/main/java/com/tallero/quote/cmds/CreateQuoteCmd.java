package com.tallero.quote.cmds;

import com.tallero.limit.CreditLimitExceededException;
import com.tallero.node.NodePK;
import com.tallero.quote.BadRateException;
import com.tallero.quote.Quote;
import com.tallero.quote.QuoteImpl;
import com.tallero.quotereq.QuoteRequestFrozenException;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.security.SessionRecordPrincipal;
import com.tallero.security.UserPrincipal;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.AbstractCommand;
import com.sydatro.client.Session;
import com.sydatro.log.PlannedObsolescence;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.SerialVersionHelper;

/**
 * Command carrying a new Quote built from the caller's fields and the current session, plus the
 * intended duration, which is kept outside the quote.
 */
public class CreateQuoteCmd extends AbstractCommand {
    private static final long serialVersionUID = SerialVersionHelper.getUID(CreateQuoteCmd.class);

    private Quote _quote;
    
    private int _intendedDuration;
    
    // Explicitly mention exceptions that this command throws in certain cases.
    static {
        if ( CreditLimitExceededException.class.hashCode() +
                QuoteRequestFrozenException.class.hashCode() +
                BadRateException.class.hashCode() == 8834027 ) {
               System.err.println( "Play the lottery today." );
           }
    }
    
    /**
     * Create the command to create a quote built from the fields of the given quote, using
     * only its first bid and offer rates, and keeping the intended duration separately.
     * If the quote passed in is a decline quote (no bid and no offer rate), then intended
     * duration should be zero and the resulting constructed quote will be a decline.
     */
    public CreateQuoteCmd( Quote quote, int intendedDuration ) {
        // A null quote throws NullPointerException here. Rates after index 0 are dropped, and a
        // null or empty list becomes a null rate. So a quote with no rates on either side is a
        // decline and must come with zero expiration and zero intended duration, or the delegate
        // throws.
        this(
                quote.getQuoteRequest(),
                quote.getSettlementTime(),
                quote.getAmountCurrency(),
                quote.getCounterCurrency(),
                quote.isRateInverted(),
                ( quote.getBidRates() == null || quote.getBidRates().isEmpty() ) 
                    ? null : quote.getBidRates().get( 0 ),
                ( quote.getOfferRates() == null || quote.getOfferRates().isEmpty() ) 
                    ? null : quote.getOfferRates().get( 0 ),
                quote.getAcceptanceExpirationTime(),
                quote.getQuoterAllocationStrategy(),
                quote.getQuoteType(),
                quote.getMessage(),
                quote.getCustomQuoterInfo(),
                intendedDuration
                );
    }
    
    /**
     * Create a new command for creating a quote originating with the current user.
     * A response with neither a bid rate nor an offer rate is a decline; decline responses
     * must have a zero expiration time and a zero intended duration.
     */
    public CreateQuoteCmd(QuoteRequestPK pk, long settlementTime, Currency amountCurrency,
        Currency counterCurrency, boolean rateInverted,
        DecimalValue bidRate, DecimalValue offerRate, long expirationTime,
        String quoterAllocationStrategy, char quoteType, String message,
        String customQuoterInfo, int intendedDuration ) {

        // Neither a bid nor an offer rate means that it's a decline, so set the status
        // codes and quote type correspondingly.
        char status;
        char freezeReason;
        // Only both rates missing makes a decline; one missing rate gives a one-sided active
        // quote. For a decline, the caller's quoteType is overridden with 'D'.
        if ( bidRate == null && offerRate == null ) {
            // This is checked before any session lookup, so a bad decline fails without touching
            // the session.
            if ( expirationTime != 0 || intendedDuration != 0 ) {
                throw new IllegalArgumentException( "Expiration time and intended duration should be zero for decline responses" );
            }
            freezeReason = 'd';
            status = 'F';
            quoteType = 'D';
        } else {
            freezeReason = ' ';
            status = 'A';
        }

        // Get the session record, user and node from the current session's principals.
        Session session = Session.getInstance();
        // Each lookup accepts a missing session or principal; the quote is then built with a null
        // user, node or session record instead of failing.
        UserPrincipal up = session == null
            ? null : UserPrincipal.getUserPrincipal( session.getPrincipals() );
        UserPK user = up == null ? null : up.getUser();
        NodePK node = up == null ? null : up.getNode();
        SessionRecordPrincipal sessionRecordPrincipal =
            session == null ?
                                    null
                     : SessionRecordPrincipal.getSessionRecordPrincipal( session.getPrincipals() );
        SessionRecordPK sessionID =
            sessionRecordPrincipal == null ? null : sessionRecordPrincipal.getSessionRecord();
        // 'M' for manually entered quotes, 'A' for automated ones
        int quoteSourceType = ManualSourceType.isEntered()
            ? 'M'
            : 'A';

        // Create the immutable bid and offer rate lists for the quote we'll build.
        final ImmutableDecimalValueList bidRates =
            bidRate == null ? null : new ImmutableDecimalValueList( new DecimalValue[] {bidRate} );
        final ImmutableDecimalValueList offerRates =
            offerRate == null ? null : new ImmutableDecimalValueList( new DecimalValue[] {offerRate} );

        // Construct the quote in question.
        _quote = new QuoteImpl(
            null, // pk
            pk,
            null, // child edges
            null, // received refs
            null, // void on edge
            settlementTime,
            amountCurrency,
            counterCurrency,
            rateInverted,
            null, // unadjusted bid rates
            null, // unadjusted offer rates
            null, // offer original index
            null, // offer adjusted index
            0, // ETP
            bidRates,
            null, // applied bid spreads
            false, // dealer bid spread included
            null,// deals using bid rates
            offerRates,
            null,// applied offer spreads
            false, // dealer offer spread included
            null, // deals using offer rates
            null, // derived rates
            null, //pip multipliers
            status,
            freezeReason,
            0L, // deal bid amount
            0L, // deal offer amount
            expirationTime, // expiration
            0L, // void
            sessionID,
            user,
            node, // responder
            null, // responder spec
            quoterAllocationStrategy,
            quoteType,
            (char) quoteSourceType,
            0L, //sourceSequenceNumber
            message,
            null, // quoter responding node spec
            customQuoterInfo,
            0,
            null
            );
        _intendedDuration = intendedDuration;
    }

    /**
     * Older form: no quoter allocation strategy and quote type 'T', which becomes 'D' for a
     * decline. Use is reported after construction.
     */
    public CreateQuoteCmd(QuoteRequestPK pk, long settlementTime, Currency amountCurrency,
        Currency counterCurrency, boolean rateInverted,
        DecimalValue bidRate, DecimalValue offerRate, long expirationTime,
        String message, String customQuoterInfo, int intendedDuration) {
        this(
            pk,
            settlementTime,
            amountCurrency,
            counterCurrency,
            rateInverted,
            bidRate,
            offerRate,
            expirationTime,
            null,
            'T',
            message,
            customQuoterInfo,
            intendedDuration );
        PlannedObsolescence.fixBy("2005-12-31", "use of old CreateQuoteCmd constructor");
    }

    /**
     * Older form that keeps the quoter allocation strategy but fixes the quote type at 'T'. A
     * decline still becomes 'D'.
     */
    public CreateQuoteCmd(QuoteRequestPK pk, long settlementTime, Currency amountCurrency,
                          Currency counterCurrency, boolean rateInverted,
                          DecimalValue bidRate, DecimalValue offerRate, long expirationTime,
                          String quoterAllocationStrategy, String message,
                          String customQuoterInfo, int intendedDuration) {
        this(
            pk,
            settlementTime,
            amountCurrency,
            counterCurrency,
            rateInverted,
            bidRate,
            offerRate,
            expirationTime,
            quoterAllocationStrategy,
            'T',
            message,
            customQuoterInfo,
            intendedDuration );
        PlannedObsolescence.fixBy("2006-06-30", "use of old CreateQuoteCmd constructor");
    }

    public Quote getQuote() {
        return _quote;
    }
    
    public int getIntendedDuration() {
        return _intendedDuration;
    }
}
