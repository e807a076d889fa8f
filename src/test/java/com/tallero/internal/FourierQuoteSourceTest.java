/*
 * Tests FourierQuoteSource, which quotes each configured series from a sampled waveform of cosines
 * around a base price. Each test decodes the source from XML with one series given directly and
 * more in a list, or builds it from a spec. It then enables the source to start its scheduled runs
 * and listens for quotes, for quotes of one contributor, and for the enabled property. It also
 * checks that switching off and on again leaves one scheduled run, and that FourierWaveform reads
 * amplitudes separated by comma and space.
 */
package com.tallero.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallero.util.ExternalQuoteListener;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Executor;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class FourierQuoteSourceTest {

    // one series in the spec form, two in the seriesConfigArray form
    private static final String CONFIG =
          "<quoteSource class='com.tallero.internal.FourierQuoteSource'>"
        + " <spec><symbol>EURUSD</symbol><contrib>F1</contrib><base>1.20000</base><spread>0.0002</spread>"
        + "  <cosines>0.0005</cosines><sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + " <seriesConfigArray>"
        + "  <spec><symbol>USDJPY</symbol><base>150.000</base><tick>0.001</tick><spread>0.020</spread>"
        + "   <sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + "  <spec><symbol>GBPUSD</symbol><base>1.30000</base><cosines>0.0010 0.0005</cosines>"
        + "   <sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + " </seriesConfigArray>"
        + "</quoteSource>";

    /**
     * Held in a field so tearDown can dispose of the source even when an assertion fails partway
     * through.
     */
    private FourierQuoteSource _source;

    @After
    public void tearDown() {
        // A test that fails before building a source leaves this null.
        if (_source != null) {
            _source.dispose();
        }
    }

    @Test
    public void generatesQuotesOfEverySeriesFromSpecAndSeriesConfigArray() throws Exception {
        _source = (FourierQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(CONFIG), LoggingContext.ERROR).getDocumentElement());

        final ConcurrentHashMap<String, ExternalQuoteSource.UnparsedQuote> first =
            new ConcurrentHashMap<String, ExternalQuoteSource.UnparsedQuote>();
        // Counts down once per distinct symbol, three in the config, so the await below returns
        // once every series has quoted.
        final CountDownLatch allSymbols = new CountDownLatch(3);
        _source.addExternalQuoteListener(new ExternalQuoteListener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                // putIfAbsent keeps only the first quote of each symbol and counts down only for
                // that one, so repeated quotes of one symbol cannot release the latch early.
                if (first.putIfAbsent(q.getSymbol(), q) == null) {
                    allSymbols.countDown();
                }
            }
            public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
        });
        final Object[] enabled = new Object[1];
        _source.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Records the last new value of the enabled property, checked once the quotes have
                // arrived.
                enabled[0] = e.getNewValue();
            }
        });

        _source.setEnabled(true);
        assertTrue(allSymbols.await(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, enabled[0]);
        assertTrue(_source.isFresh());

        // the first quote of a cycle is the sample at t=0: base plus every cosine, half the spread
        // (in whole ticks) either side, stamped on the cycle boundary
        assertQuote(first.get("EURUSD"), "1.20040", "1.20060", "F1");
        // USDJPY has no cosines: mid 150.000, with its 0.020 spread split as 0.010 either side,
        // gives 149.990 and 150.010. With no contributor configured it reports "-".
        assertQuote(first.get("USDJPY"), "149.990", "150.010", "-");
        // GBPUSD mid is 1.30000 + 0.0010 + 0.0005 = 1.30150, and with no spread configured the
        // quotes sit 0.00015 either side.
        assertQuote(first.get("GBPUSD"), "1.30135", "1.30165", "-");
        assertTrue(first.get("EURUSD").getTimeStamp().endsWith("00000"));
    }

    @Test
    public void contributorListenerGetsThatContributorsQuotes() throws Exception {
        _source = (FourierQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(CONFIG), LoggingContext.ERROR).getDocumentElement());

        final ExternalQuoteSource.UnparsedQuote[] received = new ExternalQuoteSource.UnparsedQuote[1];
        final CountDownLatch quote = new CountDownLatch(1);
        // Listens only for contributor F1; EURUSD is the only series in the config with that
        // contributor, so the first quote received must be its.
        _source.addExternalQuoteListener(null, "F1", new ExternalQuoteListener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                // Keeps only the first quote; later ones just count down a latch that is already
                // at zero.
                if (received[0] == null) received[0] = q;
                quote.countDown();
            }
            public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
        });

        _source.setEnabled(true);
        assertTrue(quote.await(5, TimeUnit.SECONDS));
        assertEquals("EURUSD", received[0].getSymbol());
        assertEquals("F1", received[0].getContributor());
    }

    @Test
    public void reEnableBeforeTheScheduledRunKeepsOneRunChain() throws Exception {
        // Sample time equals cycle time, so there is one sample per cycle, and after the first
        // quote the next run lies a full minute away, beyond the end of this test.
        FourierSeriesSpec spec = new FourierSeriesSpec();
        spec.setSymbol("EURUSD");
        spec.setBase("1.20000");
        spec.setSampleTime(60000);
        spec.setCycleTime(60000);
        _source = new FourierQuoteSource(Collections.singletonList(spec));
        final CountDownLatch quote = new CountDownLatch(1);
        _source.addExternalQuoteListener(new ExternalQuoteListener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                quote.countDown();
            }
            public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
        });

        // the one quote of the cycle goes out at once, the next run waits for the next cycle
        _source.setEnabled(true);
        assertTrue(quote.await(5, TimeUnit.SECONDS));
        // Disabling and re-enabling while that run is still pending must not leave the old run
        // alongside a new one.
        _source.setEnabled(false);
        _source.setEnabled(true);
        // The pause lets any run that re-enabling schedules get queued before the executor is
        // inspected.
        Thread.sleep(300);

        // The private executor is read by reflection; cancelAll's result has one entry per pending
        // task it cancels, and exactly one is expected.
        Field executor = FourierQuoteSource.class.getDeclaredField("_executor");
        executor.setAccessible(true);
        assertEquals(1, ((Executor) executor.get(_source)).cancelAll().size());
    }

    @Test
    public void waveformTakesAmplitudesSeparatedByCommaAndSpace() {
        FourierSeriesSpec spec = new FourierSeriesSpec();
        spec.setBase("1.30000");
        // Comma plus space must split into the two amplitudes 0.0010 and 0.0005, just as the
        // space-only form in CONFIG does.
        spec.setCosines("0.0010, 0.0005");
        spec.setSampleTime(1000);
        spec.setCycleTime(60000);
        // the sample at t=0 is base plus every cosine
        assertEquals(0, new DecimalValue("1.30150").compareTo(new FourierWaveform(spec).midPrices[0]));
    }

    /**
     * compareTo ignores scale, so 1.2004 equals 1.20040; the quote's own text serves as the
     * failure message.
     */
    private static void assertQuote(ExternalQuoteSource.UnparsedQuote q, String bid, String ask, String contrib) {
        assertEquals(q.toString(), 0, new BigDecimal(bid).compareTo(new BigDecimal(q.getBid())));
        assertEquals(q.toString(), 0, new BigDecimal(ask).compareTo(new BigDecimal(q.getAsk())));
        assertEquals(contrib, q.getContributor());
    }
}
