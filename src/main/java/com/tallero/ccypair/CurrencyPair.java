/*
 * Declares a currency-pair business object: its key, the two currencies, spot and display
 * settings, valuation and limit figures, a room mapping and two property sets, plus read-only
 * derived values and formatting. CurrencyPairQuery reads objects through this type, casting each
 * matched object to CurrencyPair and calling one getter per accessor slot.
 */
package com.tallero.ccypair;

import com.tallero.room.RoomPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.util.Currency;

import java.text.Format;

public interface CurrencyPair
	extends
		BusinessObject
{
	/** Creates a clone of this CurrencyPair. **/
	CurrencyPair clone();

	public CurrencyPairPK getPK();

	public void setPK(CurrencyPairPK pK);

	Currency getBaseCurrency();
	void setBaseCurrency(Currency baseCurrency);

	Currency getCounterCurrency();
	void setCounterCurrency(Currency counterCurrency);

	int getDaysToSpot();
	void setDaysToSpot(int daysToSpot);

	int getSpotDisplayPrecision();

	void setSpotDisplayPrecision(int spotDisplayPrecision);

	DecimalValue getOnePip();

	void setOnePip(DecimalValue pipValue);

	int getForwardPointScaling();

	void setForwardPointScaling(int forwardPointScaling);

	int getInvertedDisplayPrecision();

	void setInvertedDisplayPrecision(int invertedDisplayPrecision);

	/**
	 * Maps a name string to a RoomPKSet; CurrencyPairQuery exposes it through a plain
	 * FieldConstrainer rather than a comparable one.
	 */
	ImmutableHashMap<String,RoomPKSet> getRoomByName();

	void setRoomByName(ImmutableHashMap<String,RoomPKSet> roomByName);


		DecimalValue getValuationPrice();

	void setValuationPrice(DecimalValue valuationPrice);

	DecimalValue getSoftLimitRatio();

	void setSoftLimitRatio(DecimalValue topOfMarketRatio);

	int getOffMarketWarningPips();

	void setOffMarketWarningPips(int offMarketWarningPips);

	ViewerData getViewerData();

	void setViewerData(ViewerData viewerData);

	ImmutableProperties getSuperProperties();

	void setSuperProperties(ImmutableProperties superProps);

	ImmutableProperties getBusinessProperties();

	void setBusinessProperties(ImmutableProperties businessProps);

	/**
	 * From here down only getters are declared, so these values can't be set on an instance
	 * through this interface.
	 */
	Units getCustomaryRateUnits();

	Units getInvertedRateUnits();

	int getForwardDisplayPrecision();

	int getMinDisplayPrecision(DecimalValue value);

	int getMinDisplayPrecision(DecimalValue value, boolean fullPrecision);

	DecimalValue getPreviousDayValuationRate();

	String getSummary();
	
	public String format(Format fmt);
}
