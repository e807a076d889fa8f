/*
 * Abstract base for feed APIs that fixes a stream's identity (symbol, stream key and the derived
 * name), gives each instance its own logger, and keeps a property map that subclasses attach to
 * the feed items they build. The map is never mutated in place; each put or remove reassigns the
 * field. Helpers convert caller-supplied BigDecimal lists and date strings into the DecimalValue
 * arrays and Day values that feed items take.
 */
package com.tallero.api;

import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;

abstract class FeedApiImpl implements FeedApi
{
    protected static final LoggingContext FEED_API = LoggingContext.Factory.create("FEED_API");
    /**
     * Read once at class load; a non-numeric property value makes Integer.parseInt throw and fails
     * class initialization.
     */
    protected static final int FEED_UPLOAD_TIMEOUT = Integer.parseInt(System.getProperty("tallero.feed.upload.timeout", "5000"));
    protected static final int HANDSHAKE_UPLOAD_TIMEOUT = Integer.parseInt(System.getProperty("tallero.handshake.upload.timeout", "15000"));
    /**
     * Shared zero-length array that subclasses use for empty tiers instead of allocating one per
     * call.
     */
    protected static final DecimalValue[] EMPTY_DECIMAL_VALUE_ARRAY = new DecimalValue[0];
    
    static
    {
        FEED_API.setLayoutHint(LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE);
    }
    
    protected final LoggingContext log;
    protected final String _name;
    
    protected final String _symbol;
    protected final int _streamKey;
    protected ImmutableHashMap<String,String> _properties = ImmutableHashMap.empty();
    
    FeedApiImpl(String symbol, int streamKey)
    {
        // For example, symbol "EURUSD" and stream key 3 give the name "EURUSD.3"; FeedTable
        // registers APIs under this name and rejects a second API with the same name.
        this._name = symbol + "." + streamKey;
        this._symbol = symbol;
        this._streamKey = streamKey;
        
        // Created after _name is assigned because the logger is tagged with it.
        log = LoggingContext.Factory.create(getClass(), _name);
        log.debugCall("<init>");
    }
    
    @Override
    public String getName()
    {
        return _name;
    }
    
    @Override
    public String getSymbol()
    {
        return _symbol;
    }
    
    @Override
    public int getStreamKey()
    {
        return _streamKey;
    }
    
    @Override
    public void putFeedProperty(String key, String value)
    {
        log.debugCall("putFeedProperty", key, value);
        // A null value removes the key, so callers clear a property by passing null.
        if (value == null)
        {
            _properties = _properties.withRemove(key);
        }
        else
        {
            _properties = _properties.withPut(key, value);
        }
    }
    
    protected DecimalValue[] toDecimalValueArray(List<BigDecimal> bigDecimals)
    {
        // The array has the list's size and is filled in iteration order; an empty list gives a
        // zero-length array, and a null list throws NullPointerException.
        DecimalValue[] result = new DecimalValue[bigDecimals.size()];
        int index = 0;
        for (BigDecimal bigDecimal : bigDecimals)
        {
            result[index++] = new DecimalValue(bigDecimal);
        }
        return result;
    }
    
    protected Day toDay(String dateString)
    {
        // A null date returns null without logging, and a malformed one is logged at info and also
        // returns null, so callers cannot tell the two apart.
        if (dateString != null)
        {
            try
            {
                return Day.parseYMD(dateString, "-/.");
            }
            catch (ParseException e)
            {
                log.info("toDay(" + dateString + "): ignoring malformed date, should be YYYY-MM-DD or YYYYMMDD");
            }
        }
        return null;
    }
}
