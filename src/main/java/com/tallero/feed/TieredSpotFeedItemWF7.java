/*
 * Carries a scope-3 tiered price feed item as fixed size and price arrays plus a property map,
 * builds its book entries lazily from them, and gives a one-line identity string for logging. The
 * packed form holds sizes, prices, properties, item number and value date, in the order the stream
 * constructor reads them. There is no deals-in-flight set, and an attempt to set one is rejected.
 * Entries are cached after the first getEntries call and are not packed, so an item read from a
 * stream rebuilds them on demand.
 */
package com.tallero.feed;

import com.tallero.deal.DealPKSet;
import com.tallero.gbook.GlobalBookEntry;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class TieredSpotFeedItemWF7 extends TieredSpotFeedItem implements LoggingContext.Identity
{
	private final DecimalValue[] _sizes;
	private final DecimalValue[] _prices;
	private GlobalBookEntry[] _entries;
    private final static Pattern SPLIT_PATTERN = Pattern.compile(",");

	public TieredSpotFeedItemWF7(DecimalValue[] sizes, DecimalValue[] prices, Map properties)
    {
    	_sizes = sizes;
    	_prices = prices;
    	_properties = properties;
    }

	public TieredSpotFeedItemWF7( PackedDataSource in) throws IOException, ClassNotFoundException
	{
		super();
		_sizes=(DecimalValue[]) ObjectArrayPacker.GENERIC.readPacked(in);
		_prices=(DecimalValue[]) ObjectArrayPacker.GENERIC.readPacked(in);
		_properties=(Map) GenericPacker.INSTANCE.readPacked(in);
		_feedItemNum = in.readInt();
		_feedValueDate = (Day)Day.PACKER.readPacked(in);
	}

		
	protected void writePackedImpl(PackedDataSink out) throws IOException
	{
		// The tag 7 is written first, but the stream constructor begins at the sizes, so the
		// caller must consume the tag before invoking it.
		out.writeInt(7);
		ObjectArrayPacker.GENERIC.writePacked(out,_sizes);
		ObjectArrayPacker.GENERIC.writePacked(out,_prices);
		GenericPacker.INSTANCE.writePacked(out,_properties);
		out.writeInt(_feedItemNum);
		Day.PACKER.writePacked(out, _feedValueDate);
	}

    DecimalValue[] getSizes()
    {
        return _sizes;
    }

    DecimalValue[] getPrices()
    {
        return _prices;
    }
    
	public int getScope()
	{
		return 3;
	}

	public int getNumPrices()
	{
		return _prices.length;
	}

	public GlobalBookEntry[] getEntries()
	{
        // Entries are built lazily from the sizes, prices and properties.
        if (_entries == null)
        {
                DecimalValue msi = getDecimalValueProperty("MSI", null);
                DecimalValue mms = getDecimalValueProperty("MMS", null);
                // A missing RGM gives -1 and a missing FLG gives 0. A missing MSI or MMS stays
                // null, and a present but non-numeric value throws.
                int rgm = getIntProperty("RGM", -1);
                int flg = getIntProperty("FLG", 0);
                String expString = getProperty("EXP", "");
                // Pattern.split drops trailing empty strings, so with three tiers "4,,9," yields
                // ["4","","9"] and exps 4, 0, 9. An absent EXP yields one empty string and all
                // zeros.
                String[] expParts = SPLIT_PATTERN.split(expString);
                
    		int n = _sizes.length;
    		GlobalBookEntry[] entries = new GlobalBookEntry[n];
            
            for (int i=0; i < n; i++)
            {
                long exp = i < expParts.length && expParts[i].length() != 0 ? Long.parseLong(expParts[i]) : 0L;
    			entries[i] =
                        new GlobalBookEntry(
                                0, 0, 0, exp, null, null, null, null,
                                null, null, null, 0,
                                _prices[i], _sizes[i], null,
                                msi, mms, rgm, null, 'F', ' ', flg, null, null);
            }			
            // The cache is assigned only after the loop finishes, so an exception while building
            // leaves it null for a later retry.
            _entries = entries;
        }
		return _entries;
	}
    
    private int getIntProperty(String key, int defaultValue)
    {
		String value = getProperty(key);
		return value == null ? defaultValue : Integer.valueOf(value).intValue();
    }
    
    private DecimalValue getDecimalValueProperty(String key, DecimalValue defaultValue)
    {
		String value = getProperty(key);
		return value == null ? defaultValue : new DecimalValue(value);
    }
    
	public void setDealsNoLongerInFlight(DealPKSet dealsNoLongerInFlight)
    {
    	throw new UnsupportedOperationException();
    }
    
	public void encodeToElement(DOMEncoder domEncoder, Element element)
	{
		super.encodeToElement(domEncoder,element);
		for (int i=0; i < _sizes.length; i++)
			element.appendChild(domEncoder.encodeString("entry", _sizes[i] + " @ " + _prices[i]));
    }

    public String getLoggingIdentityString()
    {
        // For sizes 10 and 20 at prices 1.2 and 1.3 this yields "10 @ 1.2, 20 @ 1.3, vd=" followed
        // by the value date and "]". With no tiers the result starts with ", vd=".
        StringBuilder b = new StringBuilder(200);
		for (int i=0; i < _sizes.length; i++)
		{
            if (b.length() != 0)
                b.append(", ");
            b.append(_sizes[i]).append(" @ ").append(_prices[i]);
        }
        b.append(", vd=").append(_feedValueDate).append("]");
        return b.toString();
	}
}
