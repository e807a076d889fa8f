/*
 * Holds a tiered price feed item whose book entries are built up front, either from parallel size
 * and price arrays with shared settings or by unpacking a stream. The packed form is the entry
 * array, the inherited properties map, the feed item number, the value date and the deals no
 * longer in flight. writePackedImpl writes them in that order and the stream constructor reads
 * them back in the same order.
 */
package com.tallero.feed;

import com.tallero.deal.DealPKSet;
import com.tallero.gbook.GlobalBookEntry;
import com.tallero.node.NodePKSet;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.ObjectArrayPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;

public class TieredSpotFeedItemWF4 extends TieredSpotFeedItem
                                {
	private GlobalBookEntry[] _entries;
	private DealPKSet _dealsNoLongerInFlight;

	public TieredSpotFeedItemWF4(
	                     DecimalValue[] sizes,
	                     DecimalValue[] prices,
	                     DecimalValue msi,
	                     DecimalValue mms,
	                     int rgm,
	                     NodePKSet nodeSet,
	                     int flg)
	{
		// The entry count comes from sizes, so prices must have at least as many elements or the
		// loop throws. Every entry shares msi, mms, rgm, nodeSet and flg, and only the price and
		// size vary by tier.
		int n = sizes.length;
		_entries = new GlobalBookEntry[n];
		for (int i=0; i < n; i++)
			_entries[i] =
                    new GlobalBookEntry(
                            0, 0, 0, 0, null, null, null, null,
                            null, null, null, 0,
                            prices[i], sizes[i], null,
                            msi, mms, rgm, nodeSet, 'F', ' ', flg, null, null);			
	}

	public TieredSpotFeedItemWF4(PackedDataSource in) throws IOException, ClassNotFoundException
	{
		super();
		_entries=(GlobalBookEntry[]) ObjectArrayPacker.GENERIC.readPacked(in);
		_properties = (Map) GenericPacker.INSTANCE.readPacked(in);
		_feedItemNum = in.readInt();
		_feedValueDate = (Day)Day.PACKER.readPacked(in);
		_dealsNoLongerInFlight = (DealPKSet) DealPKSet.PACKER.readPacked(in);
	}

		
	protected void writePackedImpl(PackedDataSink out) throws IOException
	{
		// The tag 4 is written first, but the stream constructor starts reading at the entries, so
		// whoever reads the stream must consume the tag before calling that constructor.
		out.writeInt(4);
		ObjectArrayPacker.GENERIC.writePacked(out, _entries);
		GenericPacker.INSTANCE.writePacked(out, _properties);
		out.writeInt(_feedItemNum);
		Day.PACKER.writePacked(out, _feedValueDate);
		DealPKSet.PACKER.writePacked(out, _dealsNoLongerInFlight);
	}

	public int getScope()
	{
		return 2;
	}

	public int getNumPrices()
	{
		return _entries.length;
	}

	public GlobalBookEntry[] getEntries()
	{
		// The internal array itself is returned, so a caller's changes to it are seen by this
		// item.
		return _entries;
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
		for (GlobalBookEntry e:_entries)
			element.appendChild(domEncoder.encodeString("entry", e.toShortString()));
    }
}
