package com.tallero.hs;

import com.tallero.api.FIXCompatibleProperties;
import com.sydatro.math.DecimalValue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("PackageVisibleField")
public class FIXHandshakeProperties extends FIXCompatibleProperties
{
	// Custom tags:

	/** The Handshake primary key. */
	public static final String	Handshake		= "7901";

	/** Decimal, the forward rate. */
	public static final String	ForwardRate		= "7902";

	/** Decimal, the near leg's rate of a FX Swap. */
	public static final String	SwapNearRate	= "7903";

	/** Decimal, the far leg's rate of a FX Swap. */
	public static final String	SwapFarRate		= "7904";


	// Standard FIX spec tags:

	public static final String	SpotRate = "194";



	//-----------------------------------------------------------------------//

	private static final Pattern DEFAULT_SPLIT_PATTERN = Pattern.compile("[;\u0001]");

	private static final Map<String,String> TAG_NAMES = new HashMap<String,String>();

	private static final Map<String,String> TAGS_BY_NAME = new HashMap<String,String>();

	private static final Map<String,String> TAG_VALUES = new HashMap<String,String>();

	static
	{
		registerTag(Handshake, "Handshake");
		registerTag(ForwardRate, "ForwardRate");
		registerTag(SwapNearRate, "SwapNearRate");
		registerTag(SwapFarRate, "SwapFarRate");
		registerTag(SpotRate, "SpotRate");
	}


	private static void registerTag(final String tag, final String name)
	{
		TAG_NAMES.put(tag, name);
		TAGS_BY_NAME.put(name, tag);
	}


	//-----------------------------------------------------------------------//
	// static constructors...

	public static FIXHandshakeProperties parse(final String str)
	{
		return parse(str, DEFAULT_SPLIT_PATTERN);
	}

	public static FIXHandshakeProperties parse(final String mapstr, final Pattern splitPattern)
	{
		return new FIXHandshakeProperties(mapstr, splitPattern);
	}


	//-----------------------------------------------------------------------//
	// constructors...

	public FIXHandshakeProperties()
	{
		super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, null, null, NO_OP_NORMALIZER);
	}

	private FIXHandshakeProperties(final String mapstr, final Pattern splitPattern)
	{
		super(TAG_NAMES, TAGS_BY_NAME, TAG_VALUES, mapstr, splitPattern, NO_OP_NORMALIZER);
	}

	//-----------------------------------------------------------------------//
	// required by superclass...

	@Override
	protected void check(String tag, String value)
	{
		// no validation of values
	}


	//-----------------------------------------------------------------------//
	// get properties...

	public HandshakePK getHandshake()	{ final String v = get(Handshake);	return null==v ? null : HandshakePK.get(v); }
	public DecimalValue getSpotRate()	{ final String v = get(SpotRate);	return null==v ? null : new DecimalValue(v);								}

	public DecimalValue getForwardRate()	{ final String v = get(ForwardRate);	return null==v ? null : new DecimalValue(v);	}
	public DecimalValue getSwapNearRate()	{ final String v = get(SwapNearRate);	return null==v ? null : new DecimalValue(v);	}
	public DecimalValue getSwapFarRate()	{ final String v = get(SwapFarRate);	return null==v ? null : new DecimalValue(v);	}

}
