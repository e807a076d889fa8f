/*
 * Checks that DOMDecoder.main reads an XML file and prints it encoded again, and that encoding and
 * decoding the sample data gives stable text. It also checks that repeated strings come back as
 * the same instances and that XMLUtil.writeXML's doctype applies to one call only.
 */
package com.sydatro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sydatro.log.LoggingContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class DOMDecoderTest {

    /** Decoding its read-only property logs a notice. */
    public static class ReadOnlyBean implements DOMPrintable {
        public String getName() {
            return "EUR";
        }
    }

    @Test
    public void decodesFileAndPrintsItEncodedAgain() throws Exception {
        // The text covers a named HashMap and a ref back to it, a Point given as text, an indexed
        // String array, a null item and a read-only bean, and main must reprint it byte for byte.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<arrayList class=\"java.util.ArrayList\" size=\"6\">\n"
                + "  <item class=\"java.util.HashMap\" name=\"hashMap\" size=\"1\">\n"
                + "    <integer class=\"java.lang.Integer\" key=\"qty\">5</integer>\n"
                + "  </item>\n"
                + "  <item ref=\"hashMap\"/>\n"
                + "  <item class=\"java.awt.Point\">3,4</item>\n"
                + "  <item class=\"java.lang.String[]\" length=\"1\">\n"
                + "    <string index=\"0\">EUR</string>\n"
                + "  </item>\n"
                + "  <item isnull=\"true\"/>\n"
                + "  <item class=\"com.sydatro.xml.DOMDecoderTest$ReadOnlyBean\">\n"
                + "    <name>EUR</name>\n"
                + "  </item>\n"
                + "</arrayList>\n";
        // The temp file is removed when the JVM exits and is written as UTF-8, matching the XML
        // declaration.
        File file = File.createTempFile("DOMDecoderTest", ".xml");
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(xml.getBytes("UTF-8"));
        fos.close();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // main prints to System.out, so a byte array stands in for it; finally restores the old
        // stream even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            DOMDecoder.main(new String[] { file.getPath() });
        } finally {
            System.setOut(old);
        }
        // The captured bytes are decoded as UTF-8, the same encoding the file was written in.
        assertEquals(xml, bytes.toString("UTF-8"));
    }

    @Test
    public void sampleBusinessObjectsEncodeToTextThatDecodesAndEncodesTheSame() throws Exception {
        // The sample path is relative to the working directory; the text is encoded, decoded and
        // encoded again, and the two encodings must match.
        Object objects = DOMDecoder.decode(XMLUtil.parseDocument(
                new FileInputStream("stubs/data/sample.xml"), LoggingContext.INFO));
        String xml = XMLUtil.getXMLFragment(objects);
        Object again = DOMDecoder.decode(
                XMLUtil.parseDocument(new StringReader(xml), LoggingContext.INFO));
        assertEquals(xml, XMLUtil.getXMLFragment(again));
    }

    @Test
    public void repeatedStringWhoseTextNameEqualsACounterNameGetsAnotherName() throws Exception {
        // The second repeated string is named "string_2"; "2" would lend the third that name too.
        String a = "a b", b = "c d", c = "2";
        // Each string appears twice, and "2" is a text that could collide with a generated name.
        List<String> list = new ArrayList<String>(Arrays.asList(a, a, b, b, c, c));
        String xml = XMLUtil.getXMLFragment(list);
        List<?> again = (List<?>) DOMDecoder.decode(
                XMLUtil.parseDocument(new StringReader(xml), LoggingContext.INFO));
        assertEquals(list, again);
        // Same instances show that the second copy of each repeated string was written as a
        // reference and resolved back to its first object.
        assertSame(again.get(2), again.get(3));
        assertSame(again.get(4), again.get(5));
    }

    @Test
    public void doctypeOfOneDocumentIsNotWrittenIntoTheNext() throws Exception {
        Document doc = XMLUtil.newDocument();
        // The document needs a root element before it can be written.
        doc.appendChild(doc.createElement("root"));
        StringWriter first = new StringWriter();
        XMLUtil.writeXML(first, doc, false, false, 0, null, "root.dtd");
        // The last argument names the DTD, so the first text must mention root.dtd.
        assertTrue(first.toString(), first.toString().contains("root.dtd"));
        StringWriter second = new StringWriter();
        XMLUtil.writeXML(second, doc, false, false, 0, null, null);
        // Writing the same document again with null must produce no DOCTYPE, so the earlier
        // setting does not carry over.
        assertFalse(second.toString(), second.toString().contains("DOCTYPE"));
    }
}
