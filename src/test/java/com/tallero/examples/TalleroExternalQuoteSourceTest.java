/*
 * Checks TalleroExternalQuoteSource end to end against the server rule. firstQuote builds the
 * source's XML with the rule's URL, trader1's login and the symbol EURUSD, decodes it, enables it,
 * and returns the first relayed quote as one string of symbol, bid/ask and contributor. The source
 * is disposed in finally, so that happens even when an assertion fails. The two tests show that
 * the whole book and a book limited to the node holding both best prices give the same quote.
 */
package com.tallero.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallero.api.StubServerRule;
import com.tallero.util.ExternalQuoteListener;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.io.StringReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class TalleroExternalQuoteSourceTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Decodes a source of EURUSD with the extra elements, enables it and returns its first quote. */
    private String firstQuote(String extraElements) throws Exception {
        // extraElements is spliced in raw just before the closing tag, so it must be well-formed
        // child elements of the source.
        String config =
              "<quoteSource class='com.tallero.examples.TalleroExternalQuoteSource'>"
            + " <serverUrl>" + server.getUrl() + "</serverUrl>"
            + " <authentication>trader1/secret1</authentication>"
            + " <symbols>EURUSD</symbols>"
            + extraElements
            + "</quoteSource>";
        TalleroExternalQuoteSource source = (TalleroExternalQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(config), LoggingContext.ERROR).getDocumentElement());

        // Quotes may arrive on another thread; the blocking queue hands them over to the test
        // thread.
        final BlockingQueue<ExternalQuoteSource.UnparsedQuote> quotes =
            new ArrayBlockingQueue<ExternalQuoteSource.UnparsedQuote>(10);
        source.addExternalQuoteListener(new ExternalQuoteListener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                quotes.add(q);
            }
            public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
        });
        try {
            source.setEnabled(true);
            // If no quote arrives within ten seconds, poll returns null and the string built below
            // ends the test with a NullPointerException.
            ExternalQuoteSource.UnparsedQuote quote = quotes.poll(10, TimeUnit.SECONDS);
            assertTrue(source.isFresh());
            return quote.getSymbol() + " " + quote.getBid() + "/" + quote.getAsk() + " " + quote.getContributor();
        }
        finally {
            source.dispose();
        }
    }

    @Test
    public void relaysTheBookOfItsSymbolAsAQuote() throws Exception {
        // the sample book of EURUSD: best bid 1.085, best offer 1.0852, display precision 5
        assertEquals("EURUSD 1.08500/1.08520 FXTR", firstQuote(""));
    }

    @Test
    public void relaysTheBestPricesOfAnEligibleNode() throws Exception {
        // BANKB1 (Node:12) holds the sample EURUSD book's best bid 1.085 and best offer 1.0852
        assertEquals("EURUSD 1.08500/1.08520 FXTR",
                     firstQuote(" <eligibleInputNodeNames>BANKB1</eligibleInputNodeNames>"));
    }
}
