/*
 * A principal type told apart from others only by its class, since AbstractPrincipal.equals
 * compares classes.
 */
package com.sydatro.client.security;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMEncoder;

import org.w3c.dom.Element;

public class ChatPrincipal
extends AbstractPrincipal
{
	public ChatPrincipal()
	{
	}

	/**
	 * Writes nothing, so the element carries no name.
	 */
	public void encodeToElement(DOMEncoder encoder, Element element)
	{
	}

	private static final long serialVersionUID = SerialVersionHelper.getUID(ChatPrincipal.class);
}
