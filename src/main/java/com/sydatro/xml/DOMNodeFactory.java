/*
 * Creates the element, text, comment and attribute nodes DOMEncoder uses when it has no Document.
 */
package com.sydatro.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public interface DOMNodeFactory {
    Element createElement(String name);
    Text createTextNode(String data);
    Comment createComment(String data);
    Attr createAttribute(String name);
}
