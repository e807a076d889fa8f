/*
 * Carries a scope-3 tiered price feed item as fixed size and price arrays, an immutable string
 * property map and an arbitrary user data object. It builds book entries lazily and gives a
 * logging identity string. The packed layout is sizes, prices, properties, user data, item number
 * and value date. The stream constructor must read them in exactly this order, so adding or moving
 * a field means changing both methods together. Entries are cached on first use and never packed.
 */
package com.tallero.feed;

import com.tallero.gbook.GlobalBookEntry;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValuePacker;
import com.sydatro.nio.GenericPacker;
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

/**
 *
 * F7 with an added user data field
 *
 */
public class TieredSpotFeedItemWF9 extends TieredSpotFeedItem implements LoggingContext.Identity
{
	private final DecimalValue[] _sizes;
	private final DecimalValue[] _prices;
    /*
     * Opaque user data, packed along with the item.
     */
    private final Object _userData;
    
	private GlobalBookEntry[] _entries;
    private final static Pattern SPLIT_PATTERN = Pattern.compile(",");

	public TieredSpotFeedItemWF9(DecimalValue[] sizes, DecimalValue[] prices, ImmutableHashMap<String, String> properties,Object userData)
    {
    	_sizes = sizes;
    	_prices = prices;
    	_properties = properties;
        _userData = userData;
    }
    
    private static final Packer dvaPacker = new ObjectArrayPacker(DecimalValue.class, DecimalValuePacker.INSTANCE,false);
    
    private static final Packer mapPacker = new ImmutableHashMapPacker(StringPacker.INSTANCE,false,StringPacker.INSTANCE,false);

	public TieredSpotFeedItemWF9( PackedDataSource in) throws IOException, ClassNotFoundException
	{
		super();
		_sizes=(DecimalValue[]) dvaPacker.readPacked(in);
		_prices=(DecimalValue[]) dvaPacker.readPacked(in);
		_properties=(Map) mapPacker.readPacked(in);
		// The user data sits between the properties and the item number, matching the position
		// where writePackedImpl writes it.
		_userData=GenericPacker.INSTANCE.readPacked(in);
		_feedItemNum = in.readInt();
		_feedValueDate = (Day)Day.PACKER.readPacked(in);
	}

		
	protected void writePackedImpl(PackedDataSink out) throws IOException
	{
		// The tag 9 is written ahead of the fields, but the stream constructor begins at the
		// sizes, so the caller must consume the tag first.
		out.writeInt(9);
		dvaPacker.writePacked(out,_sizes);
		dvaPacker.writePacked(out,_prices);
		mapPacker.writePacked(out,_properties);
		GenericPacker.INSTANCE.writePacked(out,_userData);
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

	public Object getUserData()
	{
		return _userData;
	}

	public GlobalBookEntry[] getEntries()
	{
        // Entries are built lazily from the sizes, prices and properties.
        if (_entries == null)
        {
                DecimalValue msi = getDecimalValueProperty("MSI", null);
                DecimalValue mms = getDecimalValueProperty("MMS", null);
                // A missing RGM gives -1 and a missing FLG gives 0. A missing MSI or MMS stays
                // null, and a present value that cannot be parsed throws.
                int rgm = getIntProperty("RGM", -1);
                int flg = getIntProperty("FLG", 0);
                String expString = getProperty("EXP", "");
                // EXP holds per-tier longs separated by commas, and split drops trailing empties.
                // With three tiers "2,,6" gives exps 2, 0, 6, while "" gives a single empty part
                // and all zeros.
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
            // Assigned only after every entry is made, so an exception during the loop leaves the
            // cache null for a retry.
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

    public String getLoggingIdentityString()
    {
        // Sizes 5 and 15 at prices 0.9 and 1.1 produce "5 @ 0.9, 15 @ 1.1, vd=" followed by the
        // value date and "]". The user data is not included, and with no tiers the string starts
        // with ", vd=".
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
