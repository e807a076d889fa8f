/*
 * Checks DelayedQuoteSource, decoded from XML that wraps a FourierQuoteSource delegate with a
 * delay of 0.5, against the quotes that delegate produces. setUp listens on the delegate directly,
 * keeping its first quote and releasing a latch. A test can then compare what the delayed source
 * forwards with what was sent, and when it was sent. One test times the first forwarded quote
 * against the half-second delay. The other disables the source just after the delegate's first
 * quote and expects nothing to be forwarded.
 */
package com.tallero.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallero.util.ExternalQuoteListener;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.io.StringReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DelayedQuoteSourceTest {

    // a constant series sends one quote at once when enabled and the next only a minute later
    private static final String CONFIG =
          "<quoteSource class='com.tallero.examples.DelayedQuoteSource'>"
        + " <delegate class='com.tallero.internal.FourierQuoteSource'>"
        + "  <spec><symbol>EURUSD</symbol><sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + " </delegate>"
        + " <delay>0.5</delay>"
        + "</quoteSource>";

    private DelayedQuoteSource _source;
    /**
     * One-slot arrays let the anonymous listeners store results that the test thread reads after
     * awaiting a latch, which makes those writes visible to it.
     */
    private final ExternalQuoteSource.UnparsedQuote[] _sent = new ExternalQuoteSource.UnparsedQuote[1];
    private final CountDownLatch _sentLatch = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        _source = (DelayedQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(CONFIG), LoggingContext.ERROR).getDocumentElement());
        _source.getDelegate().addExternalQuoteListener(new Listener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                if (_sent[0] == null) _sent[0] = q; // the first; the next can follow at a minute's turn
                _sentLatch.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        _source.dispose();
    }

    @Test
    public void forwardsEachQuoteAfterItsDelay() throws Exception {
        final ExternalQuoteSource.UnparsedQuote[] received = new ExternalQuoteSource.UnparsedQuote[1];
        final CountDownLatch receivedLatch = new CountDownLatch(1);
        _source.addExternalQuoteListener(new Listener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                if (received[0] == null) received[0] = q;
                receivedLatch.countDown();
            }
        });

        // Timing starts before setEnabled, so the measured time covers the delegate's first sample
        // plus the delay and must reach at least 500 ms.
        long start = System.nanoTime();
        _source.setEnabled(true);
        assertTrue(receivedLatch.await(5, TimeUnit.SECONDS));
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        // assertSame requires the forwarded quote to be the very object the delegate sent.
        assertSame(_sent[0], received[0]);
        assertTrue("forwarded after " + elapsedMillis + " ms", elapsedMillis >= 500);
    }

    @Test
    public void dropsPendingQuotesWhenDisabled() throws Exception {
        final AtomicInteger received = new AtomicInteger();
        _source.addExternalQuoteListener(new Listener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                received.incrementAndGet();
            }
        });

        _source.setEnabled(true);
        // Disabling only once the delegate has sent leaves that quote pending in the delay. The
        // one-second sleep outlasts the 0.5 delay, so a quote that was still forwarded would have
        // been counted.
        assertTrue(_sentLatch.await(5, TimeUnit.SECONDS));
        _source.setEnabled(false);
        Thread.sleep(1000);

        assertFalse(_source.isEnabled());
        assertEquals(0, received.get());
    }

    /**
     * Supplies an empty state-change callback, so each test's anonymous listener implements only
     * externalQuoteReceived.
     */
    private abstract static class Listener implements ExternalQuoteListener {
        public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
    }
}
