/*
 * Builds a quote source from an XML configuration, opens its viewer on the Swing event thread,
 * enables the source and waits until both configured series have delivered a quote. It then
 * inspects the viewer's components on the event thread: title label, text list, spot and forward
 * tables, and stippling. Disabling the source must turn the stippling on. The source is held in a
 * field so that tearDown disposes it whatever the outcome.
 */
package com.tallero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallero.plugin.Viewable;
import com.tallero.plugin.Viewer;
import com.sydatro.client.SwingThreadModel;
import com.sydatro.gui.Disposable;
import com.sydatro.gui.StipplerPane;
import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ExternalQuoteSourceViewTest {

    static {
        // Set in the static initializer, so it takes effect when the class is initialized, before
        // any test builds a Swing component without a display.
        System.setProperty("java.awt.headless", "true");
    }

    // two constant series, a spot and its one-month forward: one quote each when enabled
    private static final String CONFIG =
          "<quoteSource class='com.tallero.internal.FourierQuoteSource'>"
        + " <spec><symbol>EURUSD</symbol><base>1.20000</base><spread>0.0002</spread>"
        + "  <sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + " <spec><symbol>EURUSD-1M</symbol><base>1.21000</base><spread>0.0002</spread>"
        + "  <sampleTime>1000</sampleTime><cycleTime>60000</cycleTime></spec>"
        + "</quoteSource>";

    private ExternalQuoteSource _source;

    @After
    public void tearDown() {
        // Null when the test failed before decoding finished, so there is nothing to dispose.
        if (_source != null) {
            ((Disposable) _source).dispose();
        }
    }

    @Test
    public void viewerShowsTheSourceAndItsQuotes() throws Exception {
        // The single decoded object is cast to ExternalQuoteSource here, to Viewable below and to
        // Disposable in tearDown, so it must implement all three.
        _source = (ExternalQuoteSource) new DOMDecoder().decode(
            XMLUtil.parseDocument(new StringReader(CONFIG), LoggingContext.ERROR).getDocumentElement());
        final Viewer viewer = ((Viewable) _source).createViewableComponent();
        // invokeAndWait blocks until reinitialize has finished on the event thread, so the viewer
        // is set up before the test's own listener is added.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.reinitialize("Fourier quotes");
            }
        });
        // registered after the viewer on the same key and thread model, so it runs after the viewer
        final CountDownLatch quotes = new CountDownLatch(2);
        _source.addExternalQuoteListener(null, null, SwingThreadModel.getInstance(), new ExternalQuoteListener() {
            public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote q) {
                quotes.countDown();
            }
            public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {}
        });

        _source.setEnabled(true);
        // Fails the test after five seconds instead of hanging if the quotes never arrive.
        assertTrue(quotes.await(5, TimeUnit.SECONDS));

        // An assertion error thrown inside run reaches the test thread, because invokeAndWait
        // rethrows it wrapped in an InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.refresh();
                Container view = (Container) viewer;
                assertEquals("Fourier quotes", find(view, JLabel.class).get(0).getText());
                String list = find(view, JTextArea.class).get(0).getText();
                // The constant base of 1.20000 with a 0.0002 spread shows as 1.1999/1.2001, that
                // is 0.0001 on each side; the forward's base of 1.21000 gives 1.2099/1.2101.
                assertTrue(list, list.contains(" EURUSD 1.1999/1.2001 -\n"));
                assertTrue(list, list.contains(" EURUSD-1M 1.2099/1.2101 -\n"));

                // find returns components in tree order, so the first table is taken as the spot
                // table and the second as the forwards table.
                List<JTable> tables = find(view, JTable.class);
                JTable spot = tables.get(0);
                assertEquals(1, spot.getRowCount());
                assertEquals("EURUSD", spot.getValueAt(0, 0));
                assertEquals("1.1999", spot.getValueAt(0, 1));
                JTable fwds = tables.get(1);
                assertEquals("EURUSD", fwds.getColumnName(1));
                // In the forwards table, row 5 shows the 1M tenor with the forward series' quote,
                // and row 0 shows the spot quote.
                assertEquals("1M", fwds.getValueAt(5, 0));
                assertEquals("1.2099/1.2101", fwds.getValueAt(5, 1));
                assertEquals("1.1999/1.2001", fwds.getValueAt(0, 1));

                assertFalse(find(view, StipplerPane.class).get(0).isStippled());
            }
        });

        // a source gone stale is shown stippled
        _source.setEnabled(false);
        // This check runs on the event thread after every event already queued there.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                assertTrue(find((Container) viewer, StipplerPane.class).get(0).isStippled());
            }
        });
    }

    /**
     * Searches depth first in component order and collects matches at every depth. A matching
     * Container is both added and searched, so nested matches also appear, after their parent.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
