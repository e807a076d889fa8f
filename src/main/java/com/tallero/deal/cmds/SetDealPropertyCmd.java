package com.tallero.deal.cmds;

import com.tallero.deal.DealPK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

/**
 * Command holding one property change on a deal; the three flags choose which copies of the deal
 * the change reaches.
 */
public class SetDealPropertyCmd extends AbstractCommand
{
	/**
	 * The serial UID comes from a helper keyed on this class rather than from a literal.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(SetDealPropertyCmd.class);
	
	
	private DealPK _deal;
	private String _key;
	private String _expectedValue;
	private String _newValue;
	
	private boolean _applyToSuperProperties;
	private boolean _applyToAggressorProperties;
	private boolean _applyToNonAggressorProperties;
	
	private String _eventRecordSummary;
	
	
	
	
	/** 
	 * Requires a <i>deal</i> and a property <i>key</i>.
	 * 
	 * @param applyToSuperProperties  whether or not the edges being traded should be updated with their new super-property setting
	 * @param applyToAggressorProperties  whether or not the aggressor's copy of the deal should be updated with the new property (and event)
	 * @param applyToNonAggressorProperties  whether or not the non-aggressor's copy of the deal should be updated with the new property (and event)
	 */
	public SetDealPropertyCmd(DealPK deal, String key, String expectedValue, String newValue,
			boolean applyToSuperProperties, boolean applyToAggressorProperties, boolean applyToNonAggressorProperties,
			String eventRecordSummary)
	{
		// Only the deal and the key are checked here; expectedValue, newValue and
		// eventRecordSummary may be null.
		if (deal==null || key==null) throw new IllegalArgumentException("A DealPK and a property key are required");
		_deal = deal;
		_key = key;
		_expectedValue = expectedValue;
		_newValue = newValue;
		
		_applyToSuperProperties = applyToSuperProperties;
		_applyToAggressorProperties = applyToAggressorProperties;
		_applyToNonAggressorProperties = applyToNonAggressorProperties;
		
		_eventRecordSummary = eventRecordSummary;
	}
	
	
	
	public DealPK getDeal() { return _deal; }
	
	public String getKey() { return _key; }
	
	public String getExpectedValue() { return _expectedValue; }
	
	public String getNewValue() { return _newValue; }
	
	
	public boolean isApplyToSuperProperties() { return _applyToSuperProperties; }
	
	public boolean isApplyToAggressorProperties() { return _applyToAggressorProperties; }
	
	public boolean isApplyToNonAggressorProperties() { return _applyToNonAggressorProperties; }
	
	
	public String getEventRecordSummary() { return _eventRecordSummary; }
	
	
	
	@Override
	public String toString()
	{
		// Shows only the deal, key and new value; the expected value, the three flags and the
		// summary are left out.
		return "SetDealPropertyCmd[deal #"+_deal + " set "+_key+"="+_newValue+"]";
	}
}
