/*
 * Holds one mutable name that serves as the principal's identity: it is the only thing written and
 * read by the Externalizable methods and the only input to equals and hashCode.
 */
package com.sydatro.client.security;

import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.Principal;

/**
 * Base of the principals: a named Principal whose wire form is its name.
 */
public abstract class AbstractPrincipal
implements Principal, Externalizable, WireCompatible, DOMCustomRecreatable
{
	//	——————————————————————————————————————————————————— Public Methods

	public AbstractPrincipal()
	{
	}

	public AbstractPrincipal(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Changing the name changes hashCode, so a principal must not be renamed while it sits in a
	 * hash-based set or map.
	 */
	public void setName(String name)
	{
		_name = name;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		_name = IOUtil.readPackedString(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		IOUtil.writePackedString(out, _name);
	}

	public boolean equals(Object object)
	{
		// Requires the exact same class, so two different subclasses with the same name are never
		// equal; two null names are equal.
		if (object == null || object.getClass() != getClass())
			return false;
		String name = ((AbstractPrincipal)object)._name;
		return _name == null ? name == null : _name.equals(name);
	}

	public int hashCode()
	{
		return _name == null ? 0 : _name.hashCode();
	}

	public String defaultElementName()
	{
		return null;
	}

	//	——————————————————————————————————————————————————— Private Data

	private String _name;

	private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractPrincipal.class);
}
