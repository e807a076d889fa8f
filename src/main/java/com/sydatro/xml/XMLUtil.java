package com.sydatro.xml;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.StringBufferWriter;
import com.sydatro.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility methods for parsing and writing XML documents.
 */
public class XMLUtil
{
  private static final LoggingContext log = LoggingContext.Factory.create(XMLUtil.class);

  /** Singleton class, not to be instantiated. */
  private XMLUtil() {}

  /** Encodes a map of modules into a new DOM document.
   *
   *  @param modules     A mapping of module names (keys) to instances of java classes (values).  The
   *                     module names are written as the "id" attribute of each child element.
   *
   *  @param rootName    The name of the root element in the document.
   *                     The XML output includes the document root for convenience, but does not
   *                     have any other meaning to the XML modules reader.
   */
  public static Document saveModulesToDOM(final Map<String, Object> modules, String rootName)
  {
    final Document dom = newDocument();
    final DOMEncoder dencoder = new DOMEncoder(dom);
    // appendChild returns the node it added, so the cast gives back the new root element.
    final Element root = (Element) dom.appendChild(dencoder.createElement(rootName));
    root.setAttribute("type", "map");

    for (final Map.Entry<String, Object> e : modules.entrySet()) {
	// Each value gets its own child encoder and becomes one child element of the root.
	final Element el = dencoder.newChildEncoder().encode(e.getValue());
	el.setAttribute("id", e.getKey());
	root.appendChild(el);
    }

    return dom;
  }


  /**
   **  Read a DOM Document and return a Map of instances of classes.
   */
  public static Map<String, Object> createModulesFromDOM(final Document dom,
							 final Map<String, Object> modulemap)
  {
      // Class path URLs are listed only when debug logging is on.
      if (log.isDebugEnabled()) {
	  log.debug("createModulesFromDOM: thread=" + Thread.currentThread().getName());
	  if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
	      for (final URL u
		     : ((URLClassLoader)Thread.currentThread().getContextClassLoader()).getURLs())
		  log.debug("createModulesFromDOM: CLASSPATH contains " + u);
	  }
      }
      final DOMDecoder ddecoder = new DOMDecoder();
      for (final Element el : ddecoder.getElementChildren(dom.getDocumentElement())) {
	  String moduleid = el.getAttribute("id");
	  // A missing id attribute reads as an empty string and becomes "unnamed".
	  if (moduleid == null || moduleid.length() == 0)
	      moduleid = "unnamed";

	  // If the modulename already exists, add a count to it to make it unique
	  if (modulemap.containsKey(moduleid)) {
	      // Suffixes count from 2: if "foo" and "foo(2)" are taken, the module is stored as
	      // "foo(3)".
	      int i = 2;
	      String original = moduleid;
	      do
		  moduleid = original+"("+(i++)+")";
	      while (modulemap.containsKey(moduleid));
	  }
	  // A module that fails to decode is logged and left out; the loop goes on with the next
	  // element. Throwable is caught so class-loading errors are handled the same way.
	  try {
	      modulemap.put(moduleid, ddecoder.decode(el));
	  }
	  catch (final Throwable th) {
	      log.error("createModulesFromDOM: unable to load module '" + moduleid + "', continuing", th);
	      log.info ("createModulesFromDOM: running in " + Thread.currentThread());
	      // Linkage errors usually point to class path trouble, so the context class loader's URLs
	      // are logged to help trace them.
	      if (th instanceof LinkageError && Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
		  for (final URL u
			 : ((URLClassLoader)Thread.currentThread().getContextClassLoader()).getURLs())
		      log.info("createModulesFromDOM: CLASSPATH contains " + u);
	      }
	  }
      }
      // Returns the caller's map with the decoded modules added to it.
      return modulemap;
  }


  /** Error handler which logs warnings and error. */
  public static class LoggingErrorHandler implements ErrorHandler {
      private final LoggingContext _log;
      private final String _prefix;
      private final LoggingContext.Severity _fatalErrorSeverity;

      /**
       *  prefix:  Put logs with this prefix to <code>log</code>
       */
      public LoggingErrorHandler(LoggingContext log, String prefix, LoggingContext.Severity fatalErrorSeverity)
      {
	  this._log = log;
	  this._prefix = prefix;
	  this._fatalErrorSeverity = fatalErrorSeverity;
      }

      /**
       *  Return the severity to use for fatalErrors.
       */
      public LoggingContext.Severity getFatalErrorSeverity() {
	  return this._fatalErrorSeverity;
      }


      private LoggingContext.Severity severity(final LoggingContext.Severity sev) {
	  // Clamps a severity so it never ranks above _fatalErrorSeverity: with a cap ordered below
	  // ERROR, both error() and fatalError() log at the cap, while warnings under the cap keep
	  // their own level.
	  return (sev.compareTo(_fatalErrorSeverity) < 0)
	      ?sev : _fatalErrorSeverity;
      }

      public void warning(SAXParseException ex) throws SAXException {
	  LoggingContext.Severity severity = LoggingContext.WARN;
	  if (ex.getMessage().indexOf("UTF-8") > 0 && ex.getMessage().indexOf("UTF8") > 0 &&
	      ex.getMessage().indexOf("might not be an error") > 0) {
	      // Harmless encoding-name warning; log it at debug level only.
	      severity = LoggingContext.DEBUG;
	  }
	  this._log.log(severity(severity),
			this._prefix + ": line " + ex.getLineNumber() +
			"  col " + ex.getColumnNumber(), ex);
      }
      public void error(SAXParseException ex) throws SAXException {
	  this._log.log(severity(LoggingContext.ERROR),
			this._prefix + ": line " + ex.getLineNumber() +
			"  col " + ex.getColumnNumber(), ex);
      }
      public void fatalError(SAXParseException ex) throws SAXException {
	  // XML is unparseable. Throw an exception
	  this._log.log(severity(LoggingContext.ERROR),
			this._prefix + ": line " + ex.getLineNumber() +
			"  col " + ex.getColumnNumber(), ex);
	  // Rethrowing aborts the parse; the caller's finally block still clears this handler from the
	  // builder.
	  throw ex;
      }
  }


    /**
     *  Bring up a new ThreadLocal document builder.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    private static ThreadLocal<DocumentBuilder> documentBuilderHolder =
	new ThreadLocal<DocumentBuilder>() {
	protected DocumentBuilder initialValue() {
	    // Shares the class lock with newTransformer() and newTransformer2(), so the static factory
	    // is created once and builders are made from it one thread at a time; each thread then
	    // keeps its own builder, since a builder is used by one parse at a time.
	    synchronized (XMLUtil.class) {
		if (documentBuilderFactory == null) {
		    try {
			// A factory already chosen through the system property is left alone. Under a security
			// manager the property write may be refused; that is logged and the default factory
			// lookup is used.
			if (System.getProperty("javax.xml.parsers.DocumentBuilderFactory") == null)
			    System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		    }
		    catch (final SecurityException e) {
			XMLUtil.log.info("documentBuilderHolder: " + e);
		    }
		    documentBuilderFactory = DocumentBuilderFactory.newInstance();
		    documentBuilderFactory.setIgnoringElementContentWhitespace(false);
		    documentBuilderFactory.setValidating(false);
		    // Coalescing merges CDATA sections into adjacent text nodes.
		    documentBuilderFactory.setCoalescing(true);
		    // Do not resolve external entities or DTDs
		    for (final String feature : new String[] {
			    "http://xml.org/sax/features/external-general-entities",
			    "http://xml.org/sax/features/external-parameter-entities",
			    "http://apache.org/xml/features/nonvalidating/load-external-dtd" }) {
			try {
			    // A factory that does not know a feature throws; the failure is logged and the
			    // remaining features are still tried.
			    documentBuilderFactory.setFeature(feature, false);
			}
			catch (final ParserConfigurationException e) {
			    XMLUtil.log.info("documentBuilderHolder: " + e);
			}
		    }
		}
		try {
		    return documentBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
		    throw new RuntimeException(e);
		}
	    }
	}
    };

  /**
   *  Return a parser which has the right behavior.
   */
  public static DocumentBuilder getThreadLocalDocumentBuilder() {
      return documentBuilderHolder.get();
  }


  /**
   *  Cache here transformer factory.
   */
  private static TransformerFactory transformerFactory;
  private static TransformerFactory transformerFactory2;
  /**
   *  Create a {@code Transformer} in a synchronized manner.
   *  <b>Note:</b>
   *  Transformers are not thread safe, so each thread gets its own.  Only the creation
   *  of transformers and the cached factories is synchronized.
   */
  static synchronized Transformer newTransformer() {
      // Created lazily under the class lock on first use by any thread.
      if (transformerFactory == null)
	  transformerFactory = TransformerFactory.newInstance();
      try {
	  return transformerFactory.newTransformer();
      } catch (final TransformerConfigurationException e) {
	  throw new RuntimeException(e);
      }
  }

  static synchronized Transformer newTransformer2() {
      if (transformerFactory2 == null) {
	  transformerFactory2 = TransformerFactory.newInstance();
	  // The indent-number attribute applies only to transformers made by this factory, which is
	  // why indented output uses a separate factory and thread-local holder.
	  transformerFactory2.setAttribute("indent-number", "2");
      }
      try {
	  return transformerFactory2.newTransformer();
      } catch (final TransformerConfigurationException e) {
	  throw new RuntimeException(e);
      }
  }


  /**
   *  Thread safe access to creating documents -- their document builders need to be thread local.
   */
  public static Document parseDocument(final InputStream inStream, LoggingContext.Severity fatalErrorSeverity) throws IOException, SAXException
  {
      final DocumentBuilder dbuilder = getThreadLocalDocumentBuilder();
      try {
	  // The handler is installed only when a severity is given, and the finally block resets it so
	  // later parses on this thread's builder do not keep it.
	  if (fatalErrorSeverity != null)
	      dbuilder.setErrorHandler(new LoggingErrorHandler(log, "parseDocument", fatalErrorSeverity));
	  return dbuilder.parse(inStream);
      }
      finally {
	  if (fatalErrorSeverity != null)
	      dbuilder.setErrorHandler(null);
      }
  }



  /**
   *  Thread safe access to creating documents -- their document builders need to be thread local.
   */
  public static Document parseDocument(final Reader in, LoggingContext.Severity fatalErrorSeverity) throws IOException, SAXException
  {
      final DocumentBuilder dbuilder = getThreadLocalDocumentBuilder();
      try {
	  // Same handler rule as the stream version: installed only with a severity, cleared again in
	  // the finally block.
	  if (fatalErrorSeverity != null)
	      dbuilder.setErrorHandler(new LoggingErrorHandler(log, "parseDocument", fatalErrorSeverity));
	  return dbuilder.parse(new InputSource(in));
      }
      finally {
	  if (fatalErrorSeverity != null)
	      dbuilder.setErrorHandler(null);
      }
  }


  public static Document newDocument()
  {
    return getThreadLocalDocumentBuilder().newDocument();
  }




  /**
   * One transformer per thread for each of the two factories; a transformer is not shared across
   * threads.
   */
  private static ThreadLocal<Transformer> transformerHolder = new ThreadLocal<Transformer>() {
      protected Transformer initialValue() { return XMLUtil.newTransformer(); }
  };
  private static ThreadLocal<Transformer> transformerHolder2 = new ThreadLocal<Transformer>() {
      protected Transformer initialValue() { return XMLUtil.newTransformer2(); }
  };



  public static void writeXML(final Writer w, final Node n,
			      final boolean omitDeclaration,
			      final boolean indent, final int indentLeadingSpaces,
			      final String doctypePublic,
			      final String doctypeSystem)
    throws IOException
  {
      // An XML declaration and doctype only make sense for a whole document, so any other node
      // must be written with omitDeclaration set.
      if (!omitDeclaration && !(n instanceof Document))
	  throw new UnsupportedOperationException("Only Document nodes can be printed as complete XML documents");

      if (indentLeadingSpaces == 0) {
	  // Transformers are reused per thread, so the properties of an earlier call (e.g. a doctype)
	  // are cleared first and every output property below is set again on each call.
	  final Transformer transformer = (indent ?transformerHolder2 :transformerHolder).get();
	  transformer.setOutputProperties(null);

	  transformer.setOutputProperty("encoding", "UTF-8");
	  transformer.setOutputProperty("indent", indent ?"yes" :"no");
	  transformer.setOutputProperty("omit-xml-declaration", omitDeclaration ?"yes" : "no");
	  // Indent amount for the Apache/Xalan serializer; "2" matches the indent-number set on the
	  // second factory.
	  transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indent ?"2" :"0");
	  if (!omitDeclaration) {
	      if (doctypePublic != null)
		  transformer.setOutputProperty("doctype-public", doctypePublic);
	      if (doctypeSystem != null)
		  transformer.setOutputProperty("doctype-system", doctypeSystem);
	  }
	  try {
	      transformer.transform(new DOMSource(n), new StreamResult(w));
	  }
	  catch (final TransformerException e) {
	      final IOException ioe = new IOException("XSLT transform failure");
	      ioe.initCause(e);
	      throw ioe;
	  }
      }
      else {
	  //  XSLT transform doesn't allow us to create documents fragments with specified
	  //  indentation, so we render the document to a StringWriter, and then copy it
	  //  from the StringBuffer to the writer, adding the leading spaces after each newline.
	  final StringWriter sw = new StringWriter(5000);
	  // Renders with zero leading spaces into the buffer, which takes the transformer branch, then
	  // copies it out re-indented.
	  writeXML(sw, n, omitDeclaration, indent, 0, doctypePublic, doctypeSystem);
	  final StringBuffer buf = sw.getBuffer();
	  final String leader = StringUtil.padding(indentLeadingSpaces);
	  // The leader goes before the first line and after every newline; for example, 4 spaces and
	  // "<a>\n<b/>" give "    <a>\n    <b/>".
	  w.write(leader);
	  for (int offset = 0, len = buf.length(); offset < len; ++ offset) {
	      final char c = buf.charAt(offset);
	      w.write(c);
	      if (c == '\n' && offset < buf.length())
		  w.write(leader);
	  }
      }
  }



  public static void writeXML(final Writer w, final Node n,
			      final boolean omitDeclaration,
			      final boolean indent, final int indentLeadingSpaces)
    throws IOException
  {
      writeXML(w, n, omitDeclaration, indent, indentLeadingSpaces, null, null);
  }




  public static void writeXML(final OutputStream out, final Node n,
			      final boolean omitDeclaration,
			      final boolean indent,
			      final int indentLeadingSpaces)
    throws IOException
  {
      writeXML(out, n, omitDeclaration, indent, indentLeadingSpaces, null, null);
  }



  public static void writeXML(final OutputStream out, final Node n,
			      final boolean omitDeclaration,
			      final boolean indent, final int indentLeadingSpaces,
			      final String doctypePublic,
			      final String doctypeSystem)
    throws IOException
  {
      // Bytes are written as UTF-8 to match the encoding declared by the transformer. The writer
      // is flushed but not closed, so the caller still owns the stream.
      final Writer w = new OutputStreamWriter(out, "UTF-8");
      writeXML(w, n, omitDeclaration, indent, indentLeadingSpaces, doctypePublic, doctypeSystem);
      w.flush();
  }


  //  Append XML into a stringbuffer
  public static StringBuffer appendXML(final StringBuffer sbuf, final Node n,
				       final boolean omitDeclaration,
				       final boolean indent, final int indentLeadingSpaces)
  {
      try {
	  // Writing into a StringBuffer is not expected to raise IOException, so one is rethrown
	  // unchecked.
	  final Writer w = new StringBufferWriter(sbuf);
	  writeXML(w, n, omitDeclaration, indent, indentLeadingSpaces, null, null);
	  w.flush();
	  return sbuf;
      }
      catch (final IOException ioe) {
	  throw new RuntimeException("unexpected", ioe);
      }
  }



  /**  Return an XML snippet suitable for an XMLRPC request.
   *  obj : extended bean
   *  indentLeadingSpaces - The number of leading spaces of indentation to use.
   *             	         A negative number means no indentation.
   */
  public static String getXMLFragment(final Object obj, final int indentLeadingSpaces) {
    final Document dom = DOMEncoder.encodeToDocument(obj);
    try {
      final StringWriter sw = new StringWriter();
      // A negative indentLeadingSpaces turns indentation off; the declaration is always omitted
      // for a fragment.
      writeXML(sw, dom, true, (indentLeadingSpaces>=0), indentLeadingSpaces);
      return sw.toString();
    }
    catch (final IOException ioe) {
      throw new RuntimeException("unable to render DOM", ioe);
    }
  }


  /**  Return an XML snippet suitable for an XMLRPC request.
   *  obj : extended bean
   */
  public static String getXMLFragment(final Object obj)
  {
      return getXMLFragment(obj, 0);
  }



  /**
   *  Create an XML document with a simple root type.
   *  rootName is the name of the document root.
   *  children is an Object[][3] array.  Each subelement is an array (childName, childClass, childValue).
   */
  public static String getXMLFragment(final String rootName,
				      final Object[][] children)
  {
    final Document dom = newDocument();
    final DOMEncoder dencoder = new DOMEncoder(dom);
    final Element el = dencoder.createElement(rootName);
    dom.appendChild(el);

    for (int ii = 0; ii < children.length; ++ ii) {
      // Each row must be exactly (name, Class, value); a wrong element type fails with
      // ClassCastException.
      if (children[ii].length != 3)
	throw new IllegalArgumentException("children["+ii+"] has wrong length");

      final String childName = (String) children[ii][0];
      final Class childType = (Class) children[ii][1];
      final Object child = children[ii][2];

      el.appendChild(dencoder.encode(childName, childType, child));
    }

    return appendXML(new StringBuffer(), dom, true, true, 0).toString();
  }



  public static String toDebugString(final Object obj, final int depth)
  {
    if (obj == null)
      return "null";
    else {
      try {
	final Document dom = DOMEncoder.encodeToDocument(obj);
	final StringBuilder out = new StringBuilder(200);
	appendDebugString(out, dom.getDocumentElement(), depth);
	return out.toString();
      }
      catch (final RuntimeException e) {
	// Encoding failures give "#error" rather than an exception, so debug output cannot break the
	// caller.
	return "#error";
      }
    }
  }


  public static String toDebugString(final Object obj)
  {
      return toDebugString(obj, 1);
  }


  public static StringBuilder appendDebugString(final StringBuilder sbf,
						final Element el,
						final int depth)
  {
    sbf.append(el.getTagName());
    // An element marked isnull prints as tag{null} with no children.
    if ("true".equals(el.getAttribute("isnull"))) {
      return sbf.append("{null}");
    }
    else {
      // Don't go all the way down if we are dealing with an aggregate. Otherwise, it looks like XML
      //  (not to mention that when the relation is circular, it's infinite)
      if (depth == 0 && DOMDecoder.isParentOfOnlyElements(el)) {
	return sbf.append("{...}");
      }
      boolean firstwrittenchild = true;
      sbf.append('{');
      for (int i = 0; i < el.getChildNodes().getLength(); ++ i) {
	final Node n = el.getChildNodes().item(i);
	final short nodetype = n.getNodeType();

	// A separator goes before every child node after the first, text nodes included.
	if (!firstwrittenchild) {
	    sbf.append(", ");
	}
	else {
	    firstwrittenchild = false;
	}
	switch (nodetype) {
	case Node.TEXT_NODE:
	case Node.CDATA_SECTION_NODE: sbf.append(n.getNodeValue());
	    break;
	case Node.ELEMENT_NODE: appendDebugString(sbf, (Element) n, depth-1);
	    break;
	default:
	    sbf.append("?");
	}
      }
      return sbf.append('}');
    }
  }





}
