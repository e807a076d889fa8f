/*
 * Translates an object between class versions by round-tripping it through XML. The DOMEncoder
 * from the object's own class loader encodes it to a Document, translateDocument lets a subclass
 * rewrite that document, and the DOMDecoder from the target loader decodes the result. The helpers
 * support that rewriting: they find elements by tag name, read their text and remove them.
 * Removing an element that has a name attribute gives every element whose ref attribute matches it
 * deep copies of its children. Each stage is logged to standard error when
 * PreviousVersionSupport.logTranslations is set.
 */
package com.sydatro.client.compat;

import com.sydatro.util.ReflectUtil;
import com.sydatro.xml.XMLUtil;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Convenience {@link Translator} base class which handles encoding/decoding.
 */
public class GenericDOMTranslator implements Translator
{
	public final Object translate(Object serialVersionOfCurrent, ClassLoader oldVersionLoader) throws
	Exception
	{
		// A null input returns before any reflection, so no class loader is consulted.
		if (serialVersionOfCurrent == null)
		{
			if (PreviousVersionSupport.logTranslations)
			{
				System.err.println("[translate] translation requested for null, passing through");
			}

			return null;
		}

		ClassLoader currentVersionLoader = serialVersionOfCurrent.getClass().getClassLoader();
		// Encoder and decoder come from different loaders, so the Document is the common form that
		// carries data from one version to the other.
		Class clsDOMEncoder = Class.forName("com.sydatro.xml.DOMEncoder", true, currentVersionLoader);
		Class clsDOMDecoder = Class.forName("com.sydatro.xml.DOMDecoder", true, oldVersionLoader);
		Method mtdEncodeToDocument = clsDOMEncoder.getMethod("encodeToDocument", Object.class);
		Method mtdDecode = clsDOMDecoder.getMethod("decode", Document.class);

		Document doc;
		try
		{
			// Invoked with a null receiver, so encodeToDocument is called as a static method; any
			// failure is rewrapped by ReflectUtil.
			doc = (Document) mtdEncodeToDocument.invoke(null, serialVersionOfCurrent);
		}
		catch (Throwable err)
		{
			throw ReflectUtil.getExceptionAfterInvoke(
			"failed to invoke encodeToDocument()",
			err);
		}

		if (PreviousVersionSupport.logTranslations)
		{
			System.err.println(XMLUtil.appendXML(
			new StringBuffer("[BEFORE translateDocument]\n"),
			doc,
			true,
			true,
			2).toString());
		}

		try
		{
			this.translateDocument(doc);
		}
		catch (Exception err)
		{
			if (PreviousVersionSupport.logTranslations)
			{
				System.err.println("[ERROR during translateDocument]");
				err.printStackTrace();
			}

			// The same exception is rethrown after optional logging.
			throw err;
		}

		if (PreviousVersionSupport.logTranslations)
		{
			System.err.println(XMLUtil.appendXML(
			new StringBuffer("[AFTER translateDocument]\n"),
			doc,
			true,
			true,
			2).toString());
		}

		try
		{
			return mtdDecode.invoke(null, doc);
		}
		catch (Throwable err)
		{
			throw ReflectUtil.getExceptionAfterInvoke("failed to invoke decode()", err);
		}
	}

	/**
	 * Does nothing by default, so the base class only re-encodes the object into the target
	 * loader's classes.
	 */
	protected void translateDocument(Document doc) throws Exception
	{
	}
	
	/**
	 * Strict variant that throws when no element with that tag exists.
	 */
	protected Element removeElementByName(Document doc, String elementName)
	{
		Element toReturn = removeElementByNameIfExists(doc, elementName);
		
		if (toReturn == null)
		{
			throw new RuntimeException("unable to find element named '" + elementName + "'");
		}
		
		return toReturn;
	}

	protected Element removeElementByNameIfExists(Document doc, String elementName)
	{
		Element toReturn = getElementByName(doc, elementName);
		
		if (toReturn != null)
		{
			removeElement(doc, toReturn);
		}
		
		return toReturn;
	}

	protected void removeElement(Document doc, Element element)
	{
		// Detached first; its children stay on the removed element so expandRefs can clone them,
		// and the search from the document root no longer reaches it.
		element.getParentNode().removeChild(element);
		
		Attr nameAttr = element.getAttributeNode("name");
		if (nameAttr != null)
		{
			if (PreviousVersionSupport.logTranslations)
			{
				System.err.println("[translate] expanding references to removed node '" +
				nameAttr.getValue() + "'");
			}
			expandRefs(doc.getDocumentElement(), nameAttr.getValue(), element.getChildNodes());
		}
	}

	protected String getChildTextValue(Element element)
	{
		StringBuilder toReturn = new StringBuilder();
		
		NodeList childNodes = element.getChildNodes();
		// Only the exact value "true" turns on URL decoding, applied to each text chunk on its
		// own.
		boolean urlEncoded = "true".equals(element.getAttribute("urlencoded"));
		
		for (int i = 0, len = childNodes.getLength(); i < len; i++)
		{
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE ||
			    node.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				if (urlEncoded)
				{
					try
					{
						toReturn.append(URLDecoder.decode(node.getNodeValue(), "UTF-8"));
					}
					catch (Exception err)
					{
						throw new RuntimeException(
						"cannot parse urlencoded value from " + element.getTagName(), err);
					}
				}
				else // not urlencoded
				{
					toReturn.append(node.getNodeValue());
				}
			}
			else if (node.getNodeType() == Node.COMMENT_NODE)
			{
				// comments are skipped
			}
			else
			{
				// A child element or any other node type makes the text value unreadable.
				throw new RuntimeException("cannot parse text value from " + element.getTagName());
			}
		}
		
		return toReturn.toString();
	}

	protected Element getElementByName(Document doc, String name)
	{
		Element toReturn = null;

		// Searches the whole document in document order, so with duplicate tags only the first
		// match is used.
		NodeList nl = doc.getElementsByTagName(name);

		if (nl.getLength() != 0 &&
		    nl.item(0) instanceof Element)
		{
			toReturn = (Element) nl.item(0);
		}

		return toReturn;
	}

	private void expandRefs(Element parent, String name, NodeList defn)
	{
		Attr attr = parent.getAttributeNode("ref");
		NodeList children = parent.getChildNodes();

		// A matching element loses its ref attribute and all children, then gets deep copies of
		// the definition; the copies are not searched again.
		if (attr != null &&
		    attr.getValue().equals(name))
		{
			parent.removeAttribute("ref");

			// the child list is live, so always remove the first remaining child
			while (parent.getFirstChild() != null)
			{
				parent.removeChild(parent.getFirstChild());
			}

			for (int i = 0; i < defn.getLength(); i++)
			{
				parent.appendChild(defn.item(i).cloneNode(true));
			}
		}
		else
		{
			// Otherwise the search recurses into child elements only.
			for (int i = 0; i < children.getLength(); i++)
			{
				if (children.item(i) instanceof Element)
				{
					expandRefs((Element) children.item(i), name, defn);
				}
			}
		}
	}
}
