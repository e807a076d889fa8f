/*
 * Plays the host of a quote source: it builds the source by decoding an XML string, registers a
 * listener that prints each quote and state change, and shows the source's viewer in a Swing
 * frame. Only then does it enable the source, let it run for RUN_TIME, and tear everything down.
 * The listener computes each quote's age by parsing the quote's own timestamp with the same
 * formatter it uses to print the receive time.
 */
package com.tallero.examples;

import com.tallero.plugin.Viewable;
import com.tallero.plugin.Viewer;
import com.tallero.util.ExternalQuoteListener;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.awt.Component;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/******
 * does the host's part for a quote source plug-in: decodes the source from
 * its XML configuration (a DelayedQuoteSource around a FourierQuoteSource),
 * shows its viewer in a frame, enables it and prints the quotes it receives
 * together with their age, which shows the delay.
 ******/

public class QuoteSourceHostExample {

  // the configuration as a host would keep it: quotes of a Fourier series, delayed by 2 seconds
  private static final String CONFIG =
      "<quoteSource class='com.tallero.examples.DelayedQuoteSource'>"
    + "  <delegate class='com.tallero.internal.FourierQuoteSource'>"
    + "    <spec>"
    + "      <symbol>EURUSD</symbol><contrib>FOURIER</contrib>"
    + "      <base>1.10000</base><spread>0.0002</spread><sines>0.0010</sines>"
    + "      <sampleTime>250</sampleTime><cycleTime>2000</cycleTime>"
    + "    </spec>"
    + "  </delegate>"
    + "  <delay>2</delay>"
    + "</quoteSource>";

  // how long the example runs, in milliseconds
  private static final int RUN_TIME = 10000;

  public static void main(String[] args) throws Exception {

    // decode the source from its configuration
    Element config = XMLUtil.parseDocument(new StringReader(CONFIG), LoggingContext.ERROR).getDocumentElement();
    // The cast throws ClassCastException if the configuration's root decodes to anything that is
    // not an ExternalQuoteSource.
    final ExternalQuoteSource source = (ExternalQuoteSource) new DOMDecoder().decode(config);

    // print each quote with the time it was received and its age relative to its own timestamp
    final DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    // Both the parse and the printout use UTC. The computed age is therefore right only when quote
    // timestamps are written in UTC; otherwise it is off by the zone offset.
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The listener is added before setEnabled, so the first quotes are not missed.
    source.addExternalQuoteListener(new ExternalQuoteListener() {
      public void externalQuoteReceived(ExternalQuoteSource s, ExternalQuoteSource.UnparsedQuote quote) {
        long now = System.currentTimeMillis();
        try {
          // With the delay of 2 in CONFIG, ages near 2000 ms are expected.
          long age = now - fmt.parse(quote.getTimeStamp()).getTime();
          System.out.println("received " + fmt.format(new Date(now)) + " (age " + age + " ms): " + quote);
        }
        catch (java.text.ParseException e) {
          // A timestamp that does not match yyyyMMddHHmmssSSS is still printed, just without an
          // age.
          System.out.println("received " + fmt.format(new Date(now)) + ": " + quote);
        }
      }
      // Reports the source's freshness and connection flags as they change.
      public void externalQuoteStateChanged(ExternalQuoteSource s, boolean fresh, boolean disconnected) {
        System.out.println("state: fresh=" + fresh + " disconnected=" + disconnected);
      }
    });

    // show the source's viewer in a frame
    final JFrame frame = new JFrame("Quote source");
    // invokeAndWait builds and shows the frame on the Swing event thread and blocks main until
    // that is done, so the viewer exists before the source is enabled.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // This assumes the decoded source also implements Viewable, and that its viewer is an AWT
        // Component (see the cast below).
        Viewer viewer = ((Viewable) source).createViewableComponent();
        viewer.reinitialize("EURUSD from a Fourier series, delayed by 2 s");
        frame.getContentPane().add((Component) viewer);
        frame.pack();
        frame.setVisible(true);
      }
    });

    source.setEnabled(true);
    // Main only waits here. Quotes are printed from the listener callbacks during this time.
    Thread.sleep(RUN_TIME);

    ((Disposable) source).dispose();
    frame.dispose();
    // System.exit ends the program even if threads started by the source or by Swing are still
    // running.
    System.exit(0);
  }
}
