/*
 * Packs an arbitrary object as XML, starting with a boolean presence flag. The object is encoded
 * by DOMEncoder.encodeToDocument with the name "t" and declared type Object, then written through
 * an OutputStream wrapped around a LayeredDataSink over the sink. Reading wraps the source the
 * same way, parses the document, and turns it back into an object with DOMDecoder.
 */
package com.sydatro.nio;

import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMRecreatablePacker extends AbstractPacker {

  public static final DOMRecreatablePacker INSTANCE = new DOMRecreatablePacker();

  @Override
  public Object readPacked(PackedDataSource buf) throws IOException, ClassNotFoundException {
    if (!buf.readBoolean()) {
      return null;
    }
    InputStream is = new DataSourceWrappingInputStream(new LayeredDataSource(buf));
    Document doc;
    try {
      doc = XMLUtil.parseDocument(is, LoggingContext.DEBUG);
    } catch (SAXException e) {
      // Parse errors become StreamCorruptedException with the SAXException kept as the cause, so
      // callers only see IOException types.
      throw (StreamCorruptedException) new StreamCorruptedException("unable to load XML fragment from stream").initCause(e);
    }
    // The stream is closed after parsing, mirroring writePacked, which closes its stream after
    // writing the XML.
    is.close();
    return DOMDecoder.decode(doc);
  }

  @Override
  public void writePacked(PackedDataSink buf, Object value) throws IOException {
    if (value == null) {
      buf.writeBoolean(false);
    } else {
      buf.writeBoolean(true);
      Document doc = DOMEncoder.encodeToDocument("t", Object.class, value);
      OutputStream os = new DataSinkWrappingOutputStream(new LayeredDataSink(buf));
      XMLUtil.writeXML(os, doc, true, false, 0);
      os.close();
    }
  }

}
