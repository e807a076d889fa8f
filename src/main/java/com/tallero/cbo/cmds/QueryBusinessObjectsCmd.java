/*
 * Wraps one Query in a command object whose getQuery reports it, and carries that query across
 * serialization as its single externalized field.
 */
package com.tallero.cbo.cmds;

import com.sydatro.client.AbstractQueryCommand;
import com.sydatro.client.Query;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class QueryBusinessObjectsCmd extends AbstractQueryCommand
	implements Externalizable
{
	private static final long serialVersionUID = SerialVersionHelper
			.getUID(QueryBusinessObjectsCmd.class);
	
	// instance state:
	private Query _query;
	
	public QueryBusinessObjectsCmd(Query query)
	{
		super();
		// Null is refused here so a command built through this constructor never reports a null
		// query.
		if (query == null)
			throw new IllegalArgumentException("Query is required");
		_query = query;
	}
	
	@Override
	public Query getQuery()
	{
		return _query;
	}

	// needed for Externalizable
	public QueryBusinessObjectsCmd()
	{
		super();
	}
	
	// Externalizable support
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		IOUtil.writeObject(out, _query);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		// Must read exactly what writeExternal wrote, in the same order.
		_query = (Query) IOUtil.readObject(in);
	}
}
