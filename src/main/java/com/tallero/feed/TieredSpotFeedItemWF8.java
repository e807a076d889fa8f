/*
 * Carries a scope-3 tiered price feed item as fixed size and price arrays plus an immutable
 * string-to-string property map, and builds book entries lazily on the first getEntries call.
 * Packing uses two shared static packers, one for the DecimalValue arrays and one for the map. It
 * writes sizes, prices, properties, item number and value date in the order the stream constructor
 * reads them. The cached entries are not packed and are rebuilt on demand after reading.
 */
package com.tallero.feed;

import com.tallero.gbook.GlobalBookEntry;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValuePacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class TieredSpotFeedItemWF8 extends TieredSpotFeedItem
{
	private final DecimalValue[] _sizes;
	private final DecimalValue[] _prices;
	private GlobalBookEntry[] _entries;
    private final static Pattern SPLIT_PATTERN = Pattern.compile(",");

	public TieredSpotFeedItemWF8(DecimalValue[] sizes, DecimalValue[] prices, ImmutableHashMap<String, String> properties)
    {
    	_sizes = sizes;
    	_prices = prices;
    	_properties = properties;
    }

    /**
     * Shared by every instance. The stream constructor and writePackedImpl use the same packer for
     * each field, so the layout read matches the layout written.
     */
    private static final Packer dvaPacker = new ObjectArrayPacker(DecimalValue.class, DecimalValuePacker.INSTANCE,false);
    
    private static final Packer mapPacker = new ImmutableHashMapPacker(StringPacker.INSTANCE,false,StringPacker.INSTANCE,false);
    
	public TieredSpotFeedItemWF8( PackedDataSource in) throws IOException, ClassNotFoundException
	{
		super();
		_sizes=(DecimalValue[]) dvaPacker.readPacked(in);
		_prices=(DecimalValue[]) dvaPacker.readPacked(in);
		_properties=(Map) mapPacker.readPacked(in);
		_feedItemNum = in.readInt();
		_feedValueDate = (Day)Day.PACKER.readPacked(in);
	}

		
	protected void writePackedImpl(PackedDataSink out) throws IOException
	{
		// The tag 8 precedes the fields, and the stream constructor starts at the sizes, so the
		// caller must read the tag before calling it.
		out.writeInt(8);
		dvaPacker.writePacked(out,_sizes);
		dvaPacker.writePacked(out,_prices);
		mapPacker.writePacked(out,_properties);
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
                // A missing RGM becomes -1 and a missing FLG becomes 0. A missing MSI or MMS stays
                // null, and a non-numeric value throws.
                int rgm = getIntProperty("RGM", -1);
                int flg = getIntProperty("FLG", 0);
                String expString = getProperty("EXP", "");
                // Trailing empty parts are dropped by split, so "3,,8" over four tiers gives exps
                // 3, 0, 8, 0, and an absent EXP gives 0 for every tier.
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
            // Stored only once every entry is built, so a failed parse leaves the cache null and a
            // later call retries.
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
    
	public void encodeToElement(DOMEncoder domEncoder, Element element)
	{
		super.encodeToElement(domEncoder,element);
		for (int i=0; i < _sizes.length; i++)
			element.appendChild(domEncoder.encodeString("entry", _sizes[i] + " @ " + _prices[i]));
    }


}
