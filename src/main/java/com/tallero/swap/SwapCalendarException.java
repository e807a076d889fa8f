package com.tallero.swap;

/**
 * <p>
 * Thrown when the date reported for a swap does not match the date expected
 * for that symbol and tenor.
 * </p>
 */
public class SwapCalendarException
    extends Exception
{

    private final String _symbol;

    private final String _tenor;

    private final SwapSpec _expectedDate;

    private final SwapSpec _feedDate;

    /**
     * Any argument may be null; the message then shows "null" for it.
     */
    public SwapCalendarException( String aSymbol, String aTenor, SwapSpec expectedDate, SwapSpec feedScheduledDate )
    {
        super();
        _symbol = aSymbol;
        _tenor = aTenor;
        _expectedDate = expectedDate;
        _feedDate = feedScheduledDate;
    }

    public String getSymbol()
    {
        return _symbol;
    }

    public String getTenor()
    {
        return _tenor;
    }

    public SwapSpec getExpectedDate()
    {
        return _expectedDate;
    }

    public SwapSpec getFeedDate()
    {
        return _feedDate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        // The message is built from the fields on every call, since super() gets no message text.
        return _symbol + " " + _tenor + " expected " + _expectedDate + " reported as " + _feedDate;
    }

}
