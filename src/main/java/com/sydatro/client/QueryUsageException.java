package com.sydatro.client;

import com.sydatro.exception.UsageException;
import com.sydatro.util.SerialVersionHelper;

/**
 * Usage error from the query layer. It can carry the data source name and the query in use, and
 * both stay null until set.
 */
public class QueryUsageException extends UsageException
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(QueryUsageException.class);

    public QueryUsageException()
    {
        // The cast selects the String constructor, since a bare null would be ambiguous between
        // the String and Throwable overloads.
        this((String) null);
    }

    public QueryUsageException(String message)
    {
        this(message, null);
    }

    public QueryUsageException(String message, Throwable cause)
    {
        super(message, cause, null, null);
    }

    public QueryUsageException(Throwable cause)
    {
        this(null, cause);
    }

    private String _dataSource;

    private Query _query;

    /**
     * Sets datasource name that was being used when this exception was thrown
     * @param dataSource name of datasource, if it has been defined.
     */
    public void setDataSource(String dataSource)
    {
        _dataSource = dataSource;
    }

    /**
     * Set the <code>Query</code> that was being executed when this exception was thrown
     * @param query The <code>Query</code> that was being executed.
     */
    public void setQuery(Query query)
    {
        _query = query;
    }

    public String getDataSource()
    {
        return _dataSource;
    }

    public Query getQuery()
    {
        return _query;
    }
}
