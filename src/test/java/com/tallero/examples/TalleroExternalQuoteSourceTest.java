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

    @Test
    public void relaysTheBookOfItsSymbolAsAQuote() throws Exception {
        String config =
              "<quoteSource class='com.tallero.examples.TalleroExternalQuoteSource'>"
            + " <serverUrl>" + server.getUrl() + "</serverUrl>"
            + " <authentication>trader1/secret1</authentication>"
            + " <symbols>EURUSD</symbols>"
            + "</quoteSource>";
        TalleroExternalQuoteSource source = (TalleroExternalQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(config), LoggingContext.ERROR).getDocumentElement());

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
            ExternalQuoteSource.UnparsedQuote quote = quotes.poll(10, TimeUnit.SECONDS);

            // the sample book of EURUSD: best bid 1.085, best offer 1.0852, display precision 5
            assertEquals("EURUSD 1.08500/1.08520 FXTR",
                         quote.getSymbol() + " " + quote.getBid() + "/" + quote.getAsk() + " " + quote.getContributor());
            assertTrue(source.isFresh());
        }
        finally {
            source.dispose();
        }
    }
}
