/*
 * Carries a tiered price feed item as parallel size and price arrays plus a string property map,
 * and derives book entries from them only when getEntries is first called. The entries are cached
 * but never packed. writePackedImpl writes sizes, prices, properties, item number, value date and
 * the deals no longer in flight, and the stream constructor reads the same fields in the same
 * order, so an item read from a stream rebuilds its entries on demand. The MSI, MMS, RGM and FLG
 * properties give values shared by every entry, and EXP gives a per-tier value.
 */
package com.tallero.feed;

import com.tallero.deal.DealPKSet;
import com.tallero.gbook.GlobalBookEntry;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.HashMapPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class TieredSpotFeedItemWF5 extends TieredSpotFeedItem
{
	private DecimalValue[] _sizes;
	private DecimalValue[] _prices;
	private DealPKSet _dealsNoLongerInFlight;
	private GlobalBookEntry[] _entries;
    private final static Pattern SPLIT_PATTERN = Pattern.compile(",");

	public TieredSpotFeedItemWF5(DecimalValue[] sizes, DecimalValue[] prices, Map properties)
    {
    	_sizes = sizes;
    	_prices = prices;
    	_properties = properties;
    }

	public TieredSpotFeedItemWF5( PackedDataSource in) throws IOException, ClassNotFoundException
	{
		super();
		_sizes=(DecimalValue[]) ObjectArrayPacker.GENERIC.readPacked(in);
		_prices=(DecimalValue[]) ObjectArrayPacker.GENERIC.readPacked(in);
		_properties=(Map) HashMapPacker.GENERIC.readPacked(in);
		_feedItemNum = in.readInt();
		_feedValueDate = (Day)Day.PACKER.readPacked(in);
		_dealsNoLongerInFlight = (DealPKSet) DealPKSet.PACKER.readPacked(in);
	}

		
	protected void writePackedImpl(PackedDataSink out) throws IOException
	{
		// The tag 5 comes before the fields, but the stream constructor starts at the sizes, so
		// the caller must consume the tag before that constructor runs.
		out.writeInt(5);
		ObjectArrayPacker.GENERIC.writePacked(out,_sizes);
		ObjectArrayPacker.GENERIC.writePacked(out,_prices);
		HashMapPacker.GENERIC.writePacked(out,_properties);
		out.writeInt(_feedItemNum);
		Day.PACKER.writePacked(out, _feedValueDate);
		DealPKSet.PACKER.writePacked(out, _dealsNoLongerInFlight);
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
		return 2;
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
                // A missing MSI or MMS leaves null, a missing RGM gives -1 and a missing FLG gives
                // 0. A value that is present but not numeric throws from the parse.
                DecimalValue msi = getDecimalValueProperty("MSI", null);
                DecimalValue mms = getDecimalValueProperty("MMS", null);
                int rgm = getIntProperty("RGM", -1);
                int flg = getIntProperty("FLG", 0);
                String expString = getProperty("EXP", "");
                // EXP is a comma list of per-tier longs, and Pattern.split drops trailing empty
                // strings. So "5,,7" gives ["5","","7"], and four tiers get 5, 0, 7, 0. An absent
                // EXP splits to one empty string, so every tier gets 0.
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
            // The array is built in a local and stored only after every entry is made, so a parse
            // failure leaves the cache null and the next call tries again.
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
    	_dealsNoLongerInFlight = dealsNoLongerInFlight;
    }
    
	public DealPKSet getDealsNoLongerInFlight()
	{
		return _dealsNoLongerInFlight;
	}
	
	public void encodeToElement(DOMEncoder domEncoder, Element element)
	{
		super.encodeToElement(domEncoder,element);
		for (int i=0; i < _sizes.length; i++)
			element.appendChild(domEncoder.encodeString("entry", _sizes[i] + " @ " + _prices[i]));
    }
}
