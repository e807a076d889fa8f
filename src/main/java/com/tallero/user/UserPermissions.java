/*
 * Holds one boolean flag per permission id, and no public method other than deserialization
 * changes an instance after it is built, so withSetPermission hands back a copy instead of editing
 * in place. The flags convert among three forms: a 't'/'f' string (toString and the String
 * constructor, used for XML and for hashing), a boolean array for Java externalization, and a
 * single int bitmask written and read by the nested packer P. Static factories build role defaults
 * from arrays of permission ids. The ids come from a static counter bumped in declaration order,
 * and a static block fills the display-name tables from a resource bundle by index, so ids, name
 * keys and bit positions must stay aligned.
 */
package com.tallero.user;

import com.sydatro.log.PlannedObsolescence;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 *  Permissions which may be granted to a user.
 */
public class UserPermissions
		implements DOMCustomRecreatable, WireCompatible, Externalizable, Packable, Immutable, Cloneable
{
	public UserPermissions()
	{
	}
	
	/**
	 * Sets each listed id to true and leaves the rest false; duplicates are harmless, but ids are
	 * not passed through checkPermission, so an id outside 0..PERMISSION_COUNT-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public UserPermissions( int[] permissionIds )
	{
		for( int id : permissionIds ) 
		{
			_permissions[ id ] = true;
		}
	}
	
	/** Decodes a permission string in which 't' or 'T' at an index grants that permission. */
	public UserPermissions( String permissions )
	{
		// Only the first PERMISSION_COUNT characters are read, and any character other than 't' or
		// 'T' means false; for example "tfT" grants ids 0 and 2 and leaves every higher id false,
		// and a null string throws NullPointerException.
		for( int permission = 0; permission < PERMISSION_COUNT; ++permission )
		{
			if( permission < permissions.length() )
			{
				final char permissionChar = permissions.charAt( permission );
				
				_permissions[ permission ] = ( permissionChar == 't' || permissionChar == 'T' );
			}
			else
			{
				_permissions[ permission ] = false;
			}
		}
	}
	
	/** Returns a set of permissions with all permissions enabled. */
	public static UserPermissions getFullPermissions()
	{
		final UserPermissions permissions = new UserPermissions();
		
		for( int permission = 0; permission < PERMISSION_COUNT; ++permission )
		{
			permissions._permissions[ permission ] = true;
		}
		
		return permissions;
	}
	
	/** Permissions granted by default to a sub-licensee supervisor. */
	public static UserPermissions getDefaultSublicenseeSupervisorPermissions()
	{
		// These role factories differ only in the id list passed to the int[] constructor; each
		// call builds a new instance.
		final int[] permissions =
		{
			HOUSE_SUPERVISOR_PERMISSION,
			NODE_SUPERVISOR_PERMISSION,
			BOOK_VIEWING_PERMISSION,
			PRICE_TAKING_PERMISSION,
			PRICE_MAKING_PERMISSION,
			GLOBAL_CANCEL_PERMISSION
		};
		
		return new UserPermissions( permissions );
	}
	
	/** Permissions granted by default to a sub-licensee trader. */
	public static UserPermissions getDefaultSublicenseeTraderPermissions()
	{
		final int[] permissions =
		{
			BOOK_VIEWING_PERMISSION,
			PRICE_TAKING_PERMISSION,
			PRICE_MAKING_PERMISSION
		};
		
		return new UserPermissions( permissions );
	}
	
	/** Permissions granted by default to a licensee supervisor. */
	public static UserPermissions getDefaultLicenseeSupervisorPermissions()
	{
		final int[] permissions =
		{
			HOUSE_SUPERVISOR_PERMISSION,
			NODE_SUPERVISOR_PERMISSION,
			BOOK_VIEWING_PERMISSION,
			PRICE_TAKING_PERMISSION,
			PRICE_MAKING_PERMISSION,
			AUTOMATED_STP_PERMISSION,
			AUTOMATED_BOOK_VIEWING_PERMISSION,
			AUTOMATED_TRADING_PERMISSION,
			GLOBAL_CANCEL_PERMISSION
		};
		
		return new UserPermissions( permissions );
	}
	
	/** Permissions granted by default to a licensee credit desk. */
	public static UserPermissions getDefaultLicenseeCreditDeskPermissions()
	{
		final int[] permissions =
		{
			HOUSE_SUPERVISOR_PERMISSION,
			NODE_SUPERVISOR_PERMISSION,
			BOOK_VIEWING_PERMISSION,
			AUTOMATED_STP_PERMISSION,
			AUTOMATED_BOOK_VIEWING_PERMISSION,
			AUTOMATED_TRADING_PERMISSION
		};
		
		return new UserPermissions( permissions );
	}
	
	/** Permissions granted by default to a licensee interbank dealer. */
	public static UserPermissions getDefaultLicenseeInterbankDealerPermissions()
	{
		final int[] permissions =
		{
			INTERBANK_DEALER_PERMISSION,
			BOOK_VIEWING_PERMISSION,
			PRICE_TAKING_PERMISSION,
			PRICE_MAKING_PERMISSION,
		};
		
		return new UserPermissions( permissions );
	}
	
	/** Permissions granted by default to a licensee sales trader. */
	public static UserPermissions getDefaultLicenseeSalesTraderPermissions()
	{
		final int[] permissions =
		{
			INTERBANK_DEALER_PERMISSION,
			SALES_TRADER_PERMISSION,
			BOOK_VIEWING_PERMISSION,
			PRICE_TAKING_PERMISSION,
			PRICE_MAKING_PERMISSION,
		};
		
		return new UserPermissions( permissions );
	}
	
	private void checkPermission( int permission )
	{
		// Only getPermission, and so withSetPermission, validates ids this way; the is* accessors
		// index the array directly with the constants.
		if( permission < 0 || permission >= PERMISSION_COUNT )
		{
			throw new IllegalArgumentException( "Permission " + permission + " does not exist" );
		}
	}
	
	public UserPermissions clone()
	{
		try
		{
			UserPermissions result = (UserPermissions)super.clone();
			// The array is copied so the clone can be changed by withSetPermission without
			// altering the shared original.
			result._permissions = _permissions.clone();
			return result;
		}
		catch( CloneNotSupportedException never )
		{
			throw new RuntimeException( "Can't happen", never );
		}
	}
	
	public boolean getPermission( int permission )
	{
		checkPermission( permission );
		
		return _permissions[ permission ];
	}
	
	public static int getPermissionCount()
	{
		return PERMISSION_COUNT;
	}
	
	public UserPermissions withSetPermission( int permission, boolean flag )
	{
		// Goes through getPermission so a bad id throws before any copy is made; an unchanged flag
		// returns this instance itself.
		if( getPermission( permission ) == flag )
		{
			return this;
		}
		else
		{
			final UserPermissions result = this.clone();
			
			result._permissions[ permission ] = flag;
			// The clone copied the cached hash of the source, which no longer matches the changed
			// flags.
			result._hash = 0;
			
			return result;
		}
	}
	
	public boolean isHouseSupervisor()
	{
		return _permissions[ HOUSE_SUPERVISOR_PERMISSION ];
	}
	
	public boolean isNodeSupervisor()
	{
		return _permissions[ NODE_SUPERVISOR_PERMISSION ];
	}
	
	public boolean isPriceTakingPermitted()
	{
		return _permissions[ PRICE_TAKING_PERMISSION ];
	}
	
	public boolean isPriceMakingPermitted()
	{
		return _permissions[ PRICE_MAKING_PERMISSION ];
	}
	
	public boolean isRFQPermitted()
	{
		return _permissions[ RFQ_PERMISSION ];
	}
	
	public boolean isQuotingPermitted()
	{
		return _permissions[ QUOTING_PERMISSION ];
	}
	
	/** Old name for isAutomatedTradingPermitted. */
	public boolean isAPIAccessPermitted()
	{
		PlannedObsolescence.fixBy( "2005-06-30", "Use of UserPermissions.isAPIAccessPermitted" );
		
		return _permissions[ AUTOMATED_TRADING_PERMISSION ];
	}
	
	public boolean isAutomatedTradingPermitted()
	{
		return _permissions[ AUTOMATED_TRADING_PERMISSION ];
	}
	
	public boolean isHolidayUpdatePermitted()
	{
		return _permissions[ HOLIDAY_UPDATE_PERMISSION ];
	}
	
	public boolean isInstrumentUpdatePermitted()
	{
		return _permissions[ INSTRUMENT_UPDATE_PERMISSION ];
	}
	
	public boolean isBookViewingPermitted()
	{
		return _permissions[ BOOK_VIEWING_PERMISSION ];
	}
	
	public boolean isInterbankDealer()
	{
		return _permissions[ INTERBANK_DEALER_PERMISSION ];
	}
	
	public boolean isGlobalCancelPermitted()
	{
		return _permissions[ GLOBAL_CANCEL_PERMISSION ];
	}
	
	/** Is problem reporting permitted? */
	public boolean isProblemReportingPermitted()
	{
		return _permissions[ PROBLEM_REPORTING_PERMISSION ];
	}
	
	public boolean isAutomatedSTPPermitted()
	{
		return _permissions[ AUTOMATED_STP_PERMISSION ];
	}
	
	public boolean isAutomatedBookViewingPermitted()
	{
		return _permissions[ AUTOMATED_BOOK_VIEWING_PERMISSION ];
	}
	
	public boolean isSalesTrader()
	{
		return _permissions[ SALES_TRADER_PERMISSION ];
	}
	
	public boolean isTickerViewingPermitted()
	{
		return _permissions[ TICKER_VIEWING_PERMISSION ];
	}
	
	public boolean isPriceFeed()
	{
		return _permissions[ PRICE_FEED_PERMISSION ];
	}
	
	public boolean equals( Object other )
	{
		if( !( other instanceof UserPermissions ) )
		{
			return false;
		}
		
		final UserPermissions that = (UserPermissions)other;
		
		// Compares flags only; the cached hash is ignored, and since hashCode is derived from the
		// same flags, equal instances hash alike.
		return Arrays.equals( this._permissions, that._permissions );
	}
	
	public int hashCode()
	{
		if( _hash == 0 )
		{
			// Hashing the 't'/'f' string ties the hash to the flags alone.
			_hash = toString().hashCode();
			
			// 0 marks the hash as not yet computed
			if( _hash == 0 )
			{
				// Any fixed non-zero value works here; it keeps a string whose hash is zero from
				// being recomputed on every call.
				_hash = 437824;
			}
		}
		
		return _hash;
	}
	
	/** Returns the permissions as an encoded String. */
	public String toString()
	{
		// One character per id in id order; for the sub-licensee trader defaults (ids 2, 3 and 9)
		// this gives "ffttffffftffffffff", which the String constructor reads back to the same
		// flags.
		final StringBuilder result = new StringBuilder( PERMISSION_COUNT );
		
		for( int permission = 0; permission < PERMISSION_COUNT; ++permission )
		{
			result.append( _permissions[ permission ] ? 't' : 'f' );
		}
		
		return result.toString();
	}
	
	/** Returns the permissions as a human-readable String.  This method should only be used for display purposes.  For
	serialisation, use toString instead. */
	public String getSummaryString()
	{
		final StringBuilder result = new StringBuilder();
		
		for( int permission = 0; permission < PERMISSION_COUNT; ++permission )
		{
			if( permission > 0 ) result.append( ',' );
			// Names come from the resource bundle, giving output such as name=true,name=false with
			// no trailing comma.
			result.append( PERMISSION_NAMES[ permission ] );
			result.append( '=' );
			result.append( _permissions[ permission ] );
		}
		
		return result.toString();
	}
	
	/** Returns a human-readable String of the given permissions only.  This method should only be used for display purposes.  For
	serialisation, use toString instead. */
	public String getSummaryString( int[] permissions )
	{
		final StringBuilder result = new StringBuilder();
		
		// The loop index is a position in the given array, not a permission id; an id outside
		// range throws ArrayIndexOutOfBoundsException rather than the IllegalArgumentException of
		// getPermission.
		for( int permission = 0; permission < permissions.length; ++permission )
		{
			if( permission > 0 ) result.append( ',' );
			result.append( PERMISSION_NAMES[ permissions[ permission ] ] );
			result.append( '=' );
			result.append( _permissions[ permissions[ permission ] ] );
		}
		
		return result.toString();
	}
	
	/** Returns a human-readable String of the names of the permissions that are enabled.  This method should only be used for display 
	purposes.  For serialisation, use toString instead. */
	public String getPermittedNamesString( String separator )
	{
		final StringBuilder result = new StringBuilder();
		
		for( int permission = 0; permission < PERMISSION_COUNT; ++permission )
		{
			if( _permissions[ permission ] )
			{
				if( result.length() != 0 )
				{
					result.append( separator );
				}
				
				result.append( PERMISSION_NAMES[ permission ] );
			}
		}
		
		// The separator goes only between names, and "NONE" stands in when no flag is set.
		return result.length() == 0 ? "NONE" : result.toString();
	}
	
	public String defaultElementName()
	{
		return "userPermissions";
	}
	
	public void encodeToElement( final DOMEncoder encoder, final Element parentElement )
	{
		
		// The element text is the toString form, which decodeFromElement feeds back through the
		// String constructor.
		parentElement.appendChild( encoder.createTextNode( toString() ) );
	}
	
	public static Object decodeFromElement( final DOMDecoder decoder, final Element element )
	{
		// Text that is shorter than PERMISSION_COUNT leaves the missing ids false, and extra
		// characters are ignored.
		return new UserPermissions( decoder.getChildTextValue( element ) );
	}
	
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
        final boolean permissions[] = (boolean[])IOUtil.readObject( in );
        
		// An array of any other length is rejected, so a stream written with a different
		// permission count fails here instead of mis-indexing later.
		if( permissions.length != PERMISSION_COUNT ) throw new StreamCorruptedException( "wrong number of permission bits from stream, got " + permissions.length + ", expected " + PERMISSION_COUNT );
        
        // The array read from the stream becomes this instance's flags directly; the transient
        // hash is still zero from the no-arg constructor.
        _permissions = permissions;
	}
	
	public void writeExternal( ObjectOutput out ) throws IOException
	{
        IOUtil.writeObject( out, _permissions );
	}
	
	public Packer getPacker()
	{
		return PACKER;
	}
	
	/**
	 * Packs the flags into one int with bit i holding id i, and reserves -1 for a null reference.
	 */
	public static class P extends AbstractPacker
	{
		static
		{
			// Keeping the count at 30 or fewer leaves bit 31 clear, so a packed value is never
			// negative and cannot be confused with the -1 null marker; this runs when P is first
			// initialized, at the latest when PACKER is created.
			if( PERMISSION_COUNT >= 31 )
			{
				throw new RuntimeException( "increase bit packed representation size" );
			}
		}
		
		public Object readPacked( PackedDataSource is ) throws IOException, ClassNotFoundException
		{
			final int permissionBits = is.readInt();
			
			if( permissionBits == -1 )
			{
				return null;
			}
			else
			{
				final UserPermissions permissions = new UserPermissions();
				final boolean[] _permissions = permissions._permissions;
				
				for( int bitIndex = 0; bitIndex < PERMISSION_COUNT; ++bitIndex )
				{
					// For example, packed value 5 (binary 101) sets ids 0 and 2, house supervisor
					// and price taking.
					final int bit = ( ( permissionBits >> bitIndex ) & 1 );
					
					_permissions[ bitIndex ] = ( bit != 0 );
				}
				
				return permissions;
			}
		}
		
		public void writePacked( PackedDataSink os, Object packMe ) throws IOException
		{
			if( packMe == null )
			{
				os.writeInt( -1 );
			}
			else
			{
				int permissionBits = 0;
				final boolean[] _permissions = ( (UserPermissions)packMe )._permissions;
				
				for( int permissionIndex = 0; permissionIndex < PERMISSION_COUNT; ++permissionIndex )
				{
					if( _permissions[ permissionIndex ] )
					{
						// For the sub-licensee trader defaults, ids 2, 3 and 9 give 4 + 8 + 512 =
						// 524.
						permissionBits = permissionBits | ( 1 << permissionIndex );
					}
				}
				
				os.writeInt( permissionBits );
			}
		}
	}
	
	/**
	 * Indexed by permission id, always PERMISSION_COUNT long.
	 */
	private boolean[] _permissions = new boolean[ PERMISSION_COUNT ];
	/**
	 * Transient cache for hashCode, where 0 means not yet computed.
	 */
	private transient int _hash = 0;
	
	private static final ResourceBundle res = Res.getBundle();
	/**
	 * Mutable counter that the constants below increment in textual order during class
	 * initialization.
	 */
	private static int PERMISSION_ID = 0;
	
	/**
	 * Ids run from 0 here to 17 for PRICE_FEED_PERMISSION; inserting or reordering a constant
	 * shifts every later id and so changes string positions, packed bits and the name-table
	 * indexes.
	 */
	public static final int HOUSE_SUPERVISOR_PERMISSION = PERMISSION_ID;
	public static final int NODE_SUPERVISOR_PERMISSION = ++PERMISSION_ID;
	public static final int PRICE_TAKING_PERMISSION = ++PERMISSION_ID;
	public static final int PRICE_MAKING_PERMISSION = ++PERMISSION_ID;
	public static final int RFQ_PERMISSION = ++PERMISSION_ID;
	public static final int QUOTING_PERMISSION = ++PERMISSION_ID;
	public static final int AUTOMATED_TRADING_PERMISSION = ++PERMISSION_ID;
	public static final int HOLIDAY_UPDATE_PERMISSION = ++PERMISSION_ID;
	public static final int INSTRUMENT_UPDATE_PERMISSION = ++PERMISSION_ID;
	public static final int BOOK_VIEWING_PERMISSION = ++PERMISSION_ID;
	public static final int INTERBANK_DEALER_PERMISSION = ++PERMISSION_ID;
	public static final int GLOBAL_CANCEL_PERMISSION = ++PERMISSION_ID;
	public static final int PROBLEM_REPORTING_PERMISSION = ++PERMISSION_ID;
	public static final int AUTOMATED_STP_PERMISSION = ++PERMISSION_ID;
	public static final int AUTOMATED_BOOK_VIEWING_PERMISSION = ++PERMISSION_ID;
	public static final int SALES_TRADER_PERMISSION = ++PERMISSION_ID;
	public static final int TICKER_VIEWING_PERMISSION = ++PERMISSION_ID;
	public static final int PRICE_FEED_PERMISSION = ++PERMISSION_ID;
	
	/**
	 * Taken after the last id, giving 18; it must stay after every permission constant.
	 */
	private static final int PERMISSION_COUNT = ++PERMISSION_ID;
	
	/**
	 * Must list one key per id in the same order as the constants, since the static block reads it
	 * by id.
	 */
	private static final String[] PERMISSION_NAME_PROPERTIES =
	{
		Res.HOUSE_SUPERVISOR_PERMISSION_NAME,
		Res.NODE_SUPERVISOR_PERMISSION_NAME,
		Res.PRICE_TAKING_PERMISSION_NAME,
		Res.PRICE_MAKING_PERMISSION_NAME,
		Res.RFQ_PERMISSION_NAME,
		Res.QUOTING_PERMISSION_NAME,
		Res.AUTOMATED_TRADING_PERMISSION_NAME,
		Res.HOLIDAY_UPDATE_PERMISSION_NAME,
		Res.INSTRUMENT_UPDATE_PERMISSION_NAME,
		Res.BOOK_VIEWING_PERMISSION_NAME,
		Res.INTERBANK_DEALER_PERMISSION_NAME,
		Res.GLOBAL_CANCEL_PERMISSION_NAME,
		Res.PROBLEM_REPORTING_PERMISSION_NAME,
		Res.AUTOMATED_STP_PERMISSION_NAME,
		Res.AUTOMATED_BOOK_VIEWING_PERMISSION_NAME,
		Res.SALES_TRADER_PERMISSION_NAME,
		Res.TICKER_VIEWING_PERMISSION_NAME,
		Res.PRICE_FEED_PERMISSION_NAME,
	};
	
	public static final String[] PERMISSION_NAMES = new String[ PERMISSION_COUNT ];
	
	public static final String[] PERMISSION_MNEMONICS = new String[ PERMISSION_COUNT ];
	
	static
	{
		// Anchored to the end so only a trailing ".name" is swapped.
		final Pattern namePattern = Pattern.compile( "[.]name$" );
		
		for( int index = 0; index < PERMISSION_COUNT; ++index )
		{
			PERMISSION_NAMES[ index ] = res.getString( PERMISSION_NAME_PROPERTIES[ index ] );
			
			// Turns a key ending in ".name" into the same key ending in ".mnemonic"; a key without
			// that suffix is used unchanged.
			final String mnemonicName = namePattern.matcher( PERMISSION_NAME_PROPERTIES[ index ] ).replaceAll( ".mnemonic" );
			
			// ResourceBundle.getString throws MissingResourceException for an absent key, which
			// fails class initialization.
			PERMISSION_MNEMONICS[ index ] = res.getString( mnemonicName );
		}
	}
	
	// The serial version depends on the set of permission names, so streams written with a different permission set are rejected
	private static final long serialVersionUID = SerialVersionHelper.getUID( UserPermissions.class ) ^
			Arrays.asList( PERMISSION_NAME_PROPERTIES ).hashCode();
	
	/**
	 * Single shared packer instance returned by getPacker; it is declared after PERMISSION_COUNT
	 * is set, so the check in P sees the final count.
	 */
	public static final P PACKER = new P();
	
}
