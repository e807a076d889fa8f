/*
 * Round-trips a configured ManagedFrame through DOMEncoder, XML text and DOMDecoder, and checks
 * that title, position, bounds, resizability, dispose-on-close, always-on-top and managed state
 * all come back.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Document;

public class ManagedFrameTest {

    @Test
    public void stateSavedToXmlIsRestored() throws Exception {
        Assume.assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
        ManagedFrame frame = new ManagedFrame();
        ManagedFrame restored = null;
        try {
            JPanel content = new JPanel();
            content.add(new JLabel("quotes"));
            frame.setResizable(false);
            frame.setDisposeOnClose(true);
            // Title, content and initial location are set through init before the size is changed.
            frame.init("Quotes", content, new Point(40, 50));
            frame.setSize(320, 240);
            // Runs the always-on-top action once, with no event, to turn the flag on.
            frame.getAlwaysOnTopAction().actionPerformed(null);

            StringWriter xml = new StringWriter();
            XMLUtil.writeXML(xml, DOMEncoder.encodeToDocument(frame), false, true, 0);
            // The document is written out and parsed again, so the test covers the text form and
            // not just the DOM.
            Document doc = XMLUtil.parseDocument(new StringReader(xml.toString()), LoggingContext.ERROR);
            restored = (ManagedFrame) DOMDecoder.decode(doc);

            assertEquals("Quotes", restored.getTitle(false, false));
            assertEquals(frame.getLocation(), restored.getLocation());
            assertEquals(frame.getBounds(), restored.getBounds());
            assertFalse(restored.isResizable());
            assertTrue(restored.isDisposeOnClose());
            assertTrue(restored.getAlwaysOnTopAction().isAlwaysOnTop());
            // A decoded frame must report itself as managed.
            assertTrue(restored.isManaged());
        } finally {
            // Both frames are disposed even if an assert fails, so no window outlives the test.
            frame.dispose();
            if (restored != null) {
                restored.dispose();
            }
        }
    }
}
