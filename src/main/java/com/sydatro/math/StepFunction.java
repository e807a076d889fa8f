package com.sydatro.math;

import com.sydatro.map.LongIterator;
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

/**
 * The StepFunction class represents a bounded step function of
 * a discrete independent variable t with a single DecimalValue range.
 * For t with _times[i] <= t < _times[i+1], _values[i] is the applicable value.
 * A step function's times and values arrays are immutable after the instance
 * is constructed.
 *
 * StepFunction calls all timestamps t, and ensures that t is non-negative and
 * that no discontinuity lies at Long.MAX_VALUE.
 */
public class StepFunction implements WireCompatible, Externalizable, Packable, Immutable, DOMCustomRecreatable
{
	private static final long serialVersionUID = SerialVersionHelper.getUID(StepFunction.class);
	
	/**
	 * The singleton step function which is equivalent to f(t)=0.
	 */
	public static final StepFunction ZERO=new StepFunction();

	private static final int MILLIS_PER_DAY=24*60*60*1000;

	/**
	 * Constants used for compression.
	 * The compression scheme stores timestamps using the fewest digits possible.
	 */
	private static final int COMPRESSION_UNDETERMINED=0;
	private static final int COMPRESSION_NONE=1;
	private static final int COMPRESSION_UTC_MIDNIGHT=2;
	private static final int COMPRESSION_UTC_NOON=3;

	private int					_size;    // Can be less than the length of _times and _values.
	private long[]				_times;   // Must be monotonically increasing, _times[0]=0.
	private DecimalValue[]		_values;  // The values of the step function

	private transient int		_compression;
	// _compression codes with the same meanings as above; 0 = undetermined

	/**
	 * A transient value that holds the maximum value of this function.
	 * It's only calculated when needed.
	 */
	private transient DecimalValue	_maxValue;

	/**
	 * A transient value that holds the minimum value of this function.
	 * It's only calculated when needed.
	 */
	private transient DecimalValue	_minValue;

	/**
	 * A transient value that holds the hash value of this function.
	 * It's only calculated when needed.
	 */
	private transient int	_hash;
	
	/**
	 * An array of the ConstantIntervals, which is calculated and cached
	 * the first time the constantIntervalIterator() is used.
	 */
	private transient ConstantInterval[] _constantIntervals;
	
	/**
	 * ConstantInterval objects represent intervals of constant value
	 * of a step function.
	 */
	static class ConstantIntervalImpl implements ConstantInterval
	{
		private final long 				_begin;
		private final long 				_end;
		private final DecimalValue		_value;
		private transient int			_hash;
		
		/**
		 * Constructs a ConstantIntervalImpl with the specified values
		 */
		ConstantIntervalImpl(long begin, long end, DecimalValue value)
		{
			_begin=begin;
			_end=end;
			_value=value;
		}
		
		/**
		 * Returns the begin time of the interval.
		 */
		public long getBegin()
		{
			return _begin;
		}

		/**
		 * Returns the end time of the interval.
		 */
		public long getEnd()
		{
			return _end;
		}
				
		/**
		 * Returns the constant DecimalValue of the function on the interval.
		 */
		public DecimalValue getValue()
		{
			return _value;
		}
		
		/**
		 * Returns true if the other ConstantInterval has
		 * the same begin, end and value.
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof ConstantInterval))
				return false;
			ConstantInterval other=(ConstantInterval)o;
			
	 		return _begin==other.getBegin()
	 				&& _end==other.getEnd()
	 				&& _value.equals(other.getValue());
		}
		
		/**
		 * Returns the hashcode of this object
		 */
		public int hashCode()
		{
			if (_hash==0)
			{
				int hash=(int)_begin^(int)(_begin>>>32);
				hash=(((hash*137)^(hash>>>25)) ^ (int)_end)^(int)(_end>>>32);
				hash=(hash*137)^(hash>>>25) ^ _value.hashCode();
				// As in StepFunction.hashCode(), 0 means not yet computed, so a computed 0 becomes
				// 1.
				_hash=(hash==0) ? 1 : hash;
			}
			return _hash;
		}

		/**
		 * Returns the String representation "[begin..end)=>value"
		 */
		public String toString()
		{
			StringBuilder sb=new StringBuilder();
			sb.append('[').append(_begin).append("..");
			if (_end==Long.MAX_VALUE)
				sb.append("inf)=>");
			else
				sb.append(_end).append(")=>");
			return sb.append(_value).toString();
		}
	}

	/**
	 * Constructs a StepFunction representing a zero-valued step function.
	 * This StepFunction has no units.
	 */
	public StepFunction()
	{
		this(0L,new DecimalValue());
	}

	/**
	 * Constructs a StepFunction representing the given value starting at t=0.
	 */
	public StepFunction(DecimalValue value)
	{
		this(0L,value);
	}

	/**
	 * Constructs a StepFunction representing zero starting at t=0
	 * and then value starting at the given time t.
	 */
	public StepFunction(long t, DecimalValue value)
	{
		if (t < 0)
			throw new IllegalArgumentException("StepFunction only defined for non-negative time, time was "+t);
		if (t == Long.MAX_VALUE)
			throw new IllegalArgumentException("StepFunction cannot have a discontinuity at Long.MAX_VALUE");
		if (t==0)
		{
			_size=1;
			_times=new long[] {0L};
			_values=new DecimalValue[] {value};
		}
		else
		{
			_size=2;
			_times=new long[] {0L, t};
			// The zero before t carries value's units, so both intervals share one Units.
			_values=new DecimalValue[] {new DecimalValue(0L,value.getUnits()),value};
		}
	}

	/**
	 * Constructs a StepFunction from the given arrays of time and DecimalValues.
	 * @param times timestamps
	 * @param values step function values
	 * @exception IllegalArgumentException if times.length != values.length
	 */
	public StepFunction(long[] times, DecimalValue[] values)
	{
		if (times.length != values.length)
			throw new IllegalArgumentException("times and values should have the same length");
		init(times, values, 0, times.length);
	}

	/**
	 * @param times timestamps
	 * @param values step function values
	 * @param pos the starting index
	 * @param count the number of elements
	 * @exception IllegalArgumentException if count < 0
	 */
	public StepFunction(long[] times, DecimalValue[] values, int pos, int count)
	{
		init(times, values, pos, count);
	}

	private void init(long[] times, DecimalValue[] values, int pos, int count)
	{
		if (pos < 0 || count < 0)
			throw new IllegalArgumentException("pos and count must be non-negative");
		if ((pos + count - 1) >= times.length)
			throw new IllegalArgumentException("pos + count - 1 must be < times.length");
		if ((pos + count - 1) >= values.length)
			throw new IllegalArgumentException("pos + count - 1 must be < values.length");

		// An empty range gives the zero function with no units.
		if (count == 0)
		{
			_size=1;
			_times=new long[1];
			_values=new DecimalValue[] {new DecimalValue()};
		}
		else
		{
			//validate times and values
			if (times[pos]<0)
				throw new IllegalArgumentException("times must be >= 0");
			if (times[pos + count - 1]==Long.MAX_VALUE)
				throw new IllegalArgumentException("no discontinuity allowed at Long.MAX_VALUE");

			Units u=null;
			DecimalValue val;
			// Units come from the last value that has any, scanning backwards. Every stored value
			// is then joined to them, so all intervals share one Units.
			for (int i=pos+count-1; u==null && i>=pos; i--)
			{
				val=values[i];
				u=val.getUnits();
			}

			if (times[pos]==0)
			{
				_times=new long[count];
				_values=new DecimalValue[count];
				_values[0]=values[pos].joinUnits(u);
			}
			else
			{
				// Prepend a zero value at t=0.
				_times=new long[count+1];
				_values=new DecimalValue[count+1];
				_values[0]=new DecimalValue(0L,u);
				// Stepping pos back by one lets the loop below, which starts at pos+1, include the
				// original first entry after the prepended zero; _times[0] keeps its default of 0.
				// For example times {5} with values {3} become times {0,5} with values {0,3}.
				pos--;
				count++;
			}

			int wpos=1;
			long prev_time=0;

			for (int i=pos+1; i<pos+count; i++)
			{
				long time=times[i];
				val=values[i].joinUnits(u);  //make sure that units match on first value.

				// prev_time is the last stored time, so each time is compared with the last kept
				// breakpoint.
				if (time<=prev_time)
					throw new IllegalArgumentException(
							"times must be in increasing order ("+
							"<= prev at index "+i+")");

				// A value equal to the previous one is dropped, so _size can end up below the
				// array length. For example times {0,10,20} with values {1,1,2} store times {0,20}
				// and values {1,2}.
				if (!val.equals(_values[wpos-1]))
				{
					prev_time=time;
					_times[wpos]=prev_time;
					_values[wpos]=val;
					wpos++;
				}
			}
			_size=wpos;
		}
	}

	/**
	 * Constructs a StepFunction from a packed format.
	 * 
	 * @param packed String encoding:  |t1=value1|t2=value2|...|tN=valueN|
	 *          optionally prefixed with D or N for compressed times.
     *          tI must be an integer.
	 */
	public StepFunction(String packed)
	{
		if (packed.length()==0)
		{
			init(new long[0],new DecimalValue[0],0,0);
			return;
		}
		int pos=0;
		int parselen=packed.length();
		int compression=COMPRESSION_NONE;
		if (parselen>0)
		{
			if (packed.charAt(pos)=='D')
			{
				compression=COMPRESSION_UTC_MIDNIGHT;
				pos++;
			}
			else if (packed.charAt(pos)=='N')
			{
				compression=COMPRESSION_UTC_NOON;
				pos++;
			}
		}
		// "|0=1|" (5 characters) is the shortest valid form after the optional prefix, and the
		// string must also end with '|'.
		if (parselen<pos+5
				|| packed.charAt(pos)!='|'
				|| packed.charAt(parselen-1)!='|')
		{
			throw new IllegalArgumentException("invalid packed form \""
					+packed+"\"");
		}
		// From here on parselen is the index of the closing '|', and the loop counts entries by
		// the separators before it.
		pos++;
		parselen--;
		int num=1;
		for (int i=pos; (i=packed.indexOf('|',i+1))!=parselen; )
			num++;

		long[] times=new long[num];
		DecimalValue[] values=new DecimalValue[num];

		for (int i=pos, j=0; j<num; j++)
		{
			int k2=packed.indexOf('|',i+1);
			int k=packed.indexOf('=',i+1);
			if (k<0 || k>k2)
				throw new IllegalArgumentException("invalid packed form \""
					+packed+"\"");
			// Times in a D or N string are day counts. For example "D|0=1|2=3|" gives times 0 and
			// 172800000.
			times[j]=uncompress(compression,Long.parseLong(
					packed.substring(i,k)));
			values[j]=new DecimalValue(
					packed.substring(k+1,k2));
			i=k2+1;
		}
		init(times,values,0,num);
	}

	/**
	 * The arrays are taken as given, without copying or checks. Callers must supply times starting
	 * at 0 and strictly increasing, and a size no larger than either array. Arrays are shared
	 * between instances (negate(), add() and joinUnits() pass _times on), so nothing may write to
	 * them afterwards.
	 */
	private StepFunction(int size, long[] times, DecimalValue[] values)
	{
		_size=size;
		_times=times;
		_values=values;
	}

	/**
	 * Returns the sum of this step function and the given step function s.
	 */
	public StepFunction add(StepFunction s)
	{
		// Test for identity function operations.
		if (_size==1 && _values[0].signum()==0 &&
				_values[0].getUnits()==null)
			return s;
		// Only a zero with no units is treated as the identity. A zero that carries units still
		// goes through addProd, so its units are joined into the result.
		if (s._size==1 && s._values[0].signum()==0 &&
				s._values[0].getUnits()==null)
			return this;

		return addProd(this, s, 1);
	}

	private static StepFunction addProd(StepFunction a, StepFunction b, int sign)
	{
		// Both inputs have a breakpoint at 0, so the merged breakpoint list has at most
		// a._size+b._size-1 entries.
		int size=a._size+b._size-1;  // Maximum size
		StepFunction result=new StepFunction(
				0, new long[size], new DecimalValue[size]);

		int ai=0;
		int bi=0;
		int ri=1;

		result._values[0]=(sign==1) ?
				a._values[0].add(b._values[0]) :
				a._values[0].subtract(b._values[0]);

		for (;;)
		{
			// -1 means no breakpoint is left, since valid times are never negative.
			long aNextT=-1;
			long bNextT=-1;
			long nextT=-1;

			if (ai+1<a._size)
			{
				aNextT=a._times[ai+1];
				nextT=aNextT;
			}
			if (bi+1<b._size)
			{
				bNextT=b._times[bi+1];
				if (nextT<0 || nextT>bNextT)
					nextT=bNextT;
			}

			if (nextT<0)
				break;

			// When both inputs break at the same time both indices advance, so that time appears
			// only once.
			if (nextT==aNextT)
				ai++;
			if (nextT==bNextT)
				bi++;

			DecimalValue v=(sign==1) ?
				a._values[ai].add(b._values[bi]) :
				a._values[ai].subtract(b._values[bi]);

			// Only a change of value creates a breakpoint, so the result has no adjacent equal
			// intervals.
			if (!v.equals(result._values[ri-1]))
			{
				result._times[ri]=nextT;
				result._values[ri]=v;
				ri++;
			}
		}

		result._size=ri;
		return result;
	}

	/**
	 * Returns a new step function created by adding this step function and
	 * the given scalar value.
	 */
	public StepFunction add(DecimalValue value)
	{
		// Adding zero with no units, or with the same units, cannot change any value, so this is
		// returned.
		if (value.signum()==0 && (value.getUnits()==null ||
				value.getUnits().equals(getUnits())))
			return this;

		// The result shares _times, since adding a constant leaves every breakpoint where it is.
		StepFunction result=new StepFunction(_size, _times, new DecimalValue[_size]);
		for (int i=_size-1; i>=0; i--)
			result._values[i]=_values[i].add(value);
		return result;
	}

	/**
	 * If this step function already has units, and the given units are
	 * consistent with those units, then this step function is returned
	 * (no conversion of units); otherwise (this step has no units), a
	 * new step function is created by converting all the DecimalValues of
	 * this step function (even those with no units) to the specified units.
	 */
	public StepFunction joinUnits(Units units)
	{
		if (units==null)
			return this;

		Units u=getUnits();

		if (u!=null)
		{
			if (u.equals(units))
				return this;
			throw new Units.UnitsMismatchException("cannot join "+u+" and "+units);
		}

		// This shares _times; only the units of the values change.
		StepFunction result=new StepFunction(_size, _times, new DecimalValue[_size]);
		for (int i=_size-1; i>=0; i--)
			result._values[i]=_values[i].overrideUnits(units);
		return result;
	}

	/**
	 * Returns the difference of this step function and the given step function s.
	 */
	public StepFunction subtract(StepFunction s)
	{
		// Test for identity function operations.
		if (s._size==1 && s._values[0].signum()==0 &&
				s._values[0].getUnits()==null)
			return this;
		// Zero with no units minus s is just -s.
		if (_size==1 && _values[0].signum()==0 &&
				_values[0].getUnits()==null)
			return s.negate();

		return addProd(this, s, -1);
	}

	/**
	 * Returns the difference of this step function and the given scalar DecimalValue.
	 */
	public StepFunction subtract(DecimalValue value)
	{
		return add(value.negate());
	}

	/**
	 * Returns a new step function created by multiplying this StepFunction by the
	 * given DecimalValue.
	 */
	public StepFunction multiply(DecimalValue f)
	{
		// Multiplying by zero makes every interval equal, so a single constant interval is
		// returned, keeping the units of the product.
		if (f.signum()==0)
			return new StepFunction(_values[0].multiply(f));

		StepFunction result=new StepFunction(
				_size, _times, new DecimalValue[_size]);
		for (int i=_size-1; i>=0; i--)
			result._values[i]=_values[i].multiply(f);
		return result;
	}

	/**
	 * Returns a new step function created by multiplying this StepFunction by the
	 * given StepFunction.
	 */
	public StepFunction multiply(StepFunction s)
	{
		return mult(this,s);
	}

	private static StepFunction mult(StepFunction a, StepFunction b)
	{
		int size=a._size+b._size-1;  // Maximum size
		StepFunction result=new StepFunction(
				0, new long[size], new DecimalValue[size]);

		int ai=0;
		int bi=0;
		int ri=1;

		result._values[0]=a._values[0].multiply(b._values[0]);

		for (;;)
		{
			long aNextT=-1;
			long bNextT=-1;
			long nextT=-1;

			if (ai+1<a._size)
			{
				aNextT=a._times[ai+1];
				nextT=aNextT;
			}
			if (bi+1<b._size)
			{
				bNextT=b._times[bi+1];
				if (nextT<0 || nextT>bNextT)
					nextT=bNextT;
			}

			if (nextT<0)
				break;

			if (nextT==aNextT)
				ai++;
			if (nextT==bNextT)
				bi++;

			DecimalValue v=a._values[ai].multiply(b._values[bi]);

			if (!v.equals(result._values[ri-1]))
			{
				result._times[ri]=nextT;
				result._values[ri]=v;
				ri++;
			}
		}

		result._size=ri;
		return result;
	}

	/**
	 * Returns a new StepFunction which is the pointwise maximum of this and the given StepFunction.
	 */
	public StepFunction max(StepFunction f)
	{
		return maxMinProd(this, f, true);
	}

	/**
	 * Returns a new StepFunction which is the pointwise minimum of this and the given StepFunction.
	 */
	public StepFunction min(StepFunction f)
	{
		return maxMinProd(this, f, false);
	}

	private static StepFunction maxMinProd(StepFunction a, StepFunction b, boolean max)
	{
		// Determine the common units... should be the same if neither is null.
		Units abu = a.getUnits();
		Units bbu = b.getUnits();
		if (abu!=null && bbu!=null && !abu.equals(bbu))
			throw new Units.UnitsMismatchException(
					"StepFunction units " + abu + " and " + bbu +
					" are incompatible");
		// bu holds the units of whichever input has them. Joining each result value to bu gives
		// unitless values those units as well.
		Units bu = (bbu == null) ? abu : bbu;

		int size = a._size + b._size - 1;  // Maximum size
		StepFunction result = new StepFunction(0, new long[size], new DecimalValue[size]);

		int ai = 0;
		int bi = 0;
		int ri = 1;



		result._values[0] = max ?
			a._values[0].max(b._values[0]) :
			a._values[0].min(b._values[0]); 
		result._values[0] = result._values[0].joinUnits(bu);

		for (;;)
		{
			long aNextT = -1;
			long bNextT = -1;
			long nextT = -1;

			if (ai+1<a._size)
			{
				aNextT=a._times[ai+1];
				nextT=aNextT;
			}
			if (bi+1<b._size)
			{
				bNextT=b._times[bi+1];
				if (nextT<0 || nextT>bNextT)
					nextT=bNextT;
			}

			if (nextT<0)
				break;

			if (nextT==aNextT)
				ai++;
			if (nextT==bNextT)
				bi++;

			DecimalValue v = max ?
				a._values[ai].max(b._values[bi]) :
				a._values[ai].min(b._values[bi]);
			v = v.joinUnits(bu);


			if (!v.equals(result._values[ri-1]))
			{
				result._times[ri]=nextT;
				result._values[ri]=v;
				ri++;
			}
		}
		result._size=ri;
		return result;
	}

	/**
	 * Returns a new step function created by negating this step function.
	 */
	public StepFunction negate()
	{
		StepFunction result=new StepFunction(
				_size, _times, new DecimalValue[_size]);
		for (int i=_size-1; i>=0; i--)
			result._values[i]=_values[i].negate();
		return result;
	}

	/**
	 * Returns a new step function created by taking abs() of this step function.
	 */
	public StepFunction abs()
	{
		int i;
		for (i=_size-1; i>=0; i--)
			if (_values[i].signum()<0)
				break;

		if (i<0) // no negative values occur in this function
			return this;

		DecimalValue v[]=new DecimalValue[_size];
		for (i=_size-1; i>=0; i--)
			v[i]=_values[i].abs();
		// This goes through the public constructor so that intervals which become equal are
		// merged. For example values -1 then 1 both become 1.
		return new StepFunction(_times, v, 0, _size);
	}

	/**
	 * Returns the Units of this step function.
	 */
	public Units getUnits()
	{
		// init() joins all values to one Units, so the first value's units stand for the whole
		// function.
		return _values[0].getUnits();
	}

	/**
	 * Returns the value of this step function at the given time.
	 * @exception IllegalArgumentException if millis < 0
	 */
	public DecimalValue get(long millis)
	{
		return _values[indexForTime(millis)];
	}

	/**
	 * Returns the index of _times internal array corresponding to time t.
	 * @exception IllegalArgumentException if t < 0
	 */
	private int indexForTime(long t)
	{
		if (t<0)
			throw new IllegalArgumentException(
					"StepFunction only defined for non-negative times, time = "+t);
		if (t==0)
			return 0;
		// No breakpoint can lie at Long.MAX_VALUE, so that time always falls in the last interval.
		if (t==Long.MAX_VALUE)
			return _size-1;

		int i0=0, i1=_size-1;

		while (i0<i1)
		{
			// Rounding up keeps p above i0, so setting i0=p always makes progress. The search
			// finds the last index with _times[p] <= t; for example times {0,10,20} with t=15
			// gives 1.
			int p=(i0+i1+1)/2;
			if (_times[p]<=t)
				i0=p;
			else
				i1=p-1;
		}
		return i0;
	}

	/**
	 * Return the maximum value of this step function.
	 */
	public DecimalValue getMaxValue()
	{
		if (_maxValue==null)
		{
			_maxValue=_values[_size-1];
			for (int i=_size-2; i>=0; i--)
				_maxValue=_maxValue.max(_values[i]);
		}
		return _maxValue;
	}

	/**
	 * Return the maximum value of this step function for times t such that
	 * t >= begin, and t < end.
	 * @exception IllegalArgumentException if begin<0 or end<0
	 * @return null if end <= begin
	 */
	public DecimalValue getMaxValue(long begin, long end)
	{
		if (begin<0 || end<0)
			throw new IllegalArgumentException(
				"StepFunction only defined at nonnegative times");
		
		if (end<=begin)
			return null;
		
		int i0=indexForTime(begin);
		// end is exclusive, so the interval holding end-1 is the last one included. When end is
		// Long.MAX_VALUE, all remaining intervals count.
		int i1=(end==Long.MAX_VALUE) ? _size : indexForTime(end-1)+1;
		DecimalValue result=_values[i0];
		for (int i=i0+1; i<i1; i++)
			result=result.max(_values[i]);
			
		return result;
	}

	/**
	 * Return the minimum value of this step function.
	 */
	public DecimalValue getMinValue()
	{
		if (_minValue==null)
		{
			_minValue=_values[_size-1];
			for (int i=_size-2; i>=0; i--)
				_minValue=_minValue.min(_values[i]);
		}
		return _minValue;
	}

	/**
	 * Return the minimum value of this step function for times t such that
	 * t >= begin, and t < end.
	 * @exception IllegalArgumentException if begin<0 or end<0
	 * @return null if end <= begin
	 */
	public DecimalValue getMinValue(long begin, long end)
	{
		if (begin<0 || end<0)
			throw new IllegalArgumentException(
				"StepFunction only defined at nonnegative times");
		
		if (end<=begin)
			return null;
		
		int i0=indexForTime(begin);
		int i1=(end==Long.MAX_VALUE) ? _size : indexForTime(end-1)+1;
		DecimalValue result=_values[i0];
		for (int i=i0+1; i<i1; i++)
			result=result.min(_values[i]);
			
		return result;
	}

	/**
	 * Returns a step function which equals this step function on the
	 * interval begin <= t < end and is zero (with the units of this
	 * function) everywhere else.
	 * @param begin the start of the unmasked part.
	 * @param end the time at which the masked function returns to zero.  If
	 * end==begin, ZERO is returned.
	 */
	public StepFunction mask(long begin, long end)
	{
		if (end < begin)
			throw new IllegalArgumentException("endTime (" + end +
				") must be >= beginTime (" + begin + ")");
		if (end == begin)
			return ZERO;
		if (begin == 0L && end == Long.MAX_VALUE)  // no mask.
			return this;

		// Despite its name this is zero in this function's units, and it fills the masked-off
		// parts.
		DecimalValue one = DecimalValue.ZERO.joinUnits(getUnits());

		if (_size == 1)
		{
			// If this function starts as zero, return the zero function,
			// since its values everywhere are zero.
			if (_values[0].signum() == 0)
				return ZERO;

			// At this point, begin and end can't be 0 and inf at the same time.
			// If begin == 0 there is no leading zero interval; if
			// end == Long.MAX_VALUE there is no trailing zero interval.
			if (begin == 0L)
				return new StepFunction(2,
					new long[] {0L, end},
					new DecimalValue[] {_values[0], one});
			if (end == Long.MAX_VALUE)
				return new StepFunction(2,
					new long[] {0L, begin},
					new DecimalValue[] {one, _values[0]});
			return new StepFunction(3,
				new long[] {0L, begin, end},
				new DecimalValue[] {one, _values[0], one});
		}

		// Masking is needed only when a nonzero value lies before begin, or at or after end.
		// Otherwise the function is already zero outside [begin, end) and is returned as is.
		if (((begin != 0) &&
			((_values[0].signum() != 0) || (_times[1] < begin))) ||
		    ((end != Long.MAX_VALUE) &&
			((_values[_size-1].signum() != 0) || (_times[_size - 1] > end))))
		{
			// i0 is the interval containing begin and i1 the one containing end-1,
			// each moved inward past a zero-valued interval.
			int i0 = indexForTime(begin);
			if (_values[i0].signum() == 0)
				i0++;
			int i1 = indexForTime(end - 1);
			if (_values[i1].signum() == 0)
				i1--;
			if (i1 < i0)
				return ZERO;
			
			// The arrays have room for the kept intervals plus a leading and a trailing zero, and
			// p below ends as the count actually used. For example times {0,10,20} with values
			// {1,2,3} and mask(5,15) give |0=0|5=1|10=2|15=0|.
			int count = 2 + (i1 - i0 + 1);
			long[] t = new long[count];
			DecimalValue[] v = new DecimalValue[count];
			int p = 0;

			if (i0 > 0 || begin > 0)
				v[p++] = one;

			// The first kept interval starts at begin when begin falls inside it.
			t[p] = Math.max(begin, _times[i0]);
			System.arraycopy(_times, i0 + 1, t, p + 1, count - 3);
			System.arraycopy(_values, i0, v, p, count - 2);
			p += count - 2;
			if (i1 < _size - 1 || end < Long.MAX_VALUE)
			{
				// The trailing zero starts at end, or earlier at the next breakpoint if that comes
				// first.
				t[p] = (i1 == _size - 1) ? end : Math.min(end, _times[i1+1]);
				v[p] = one;
				p++;
			}

			return new StepFunction(p, t, v);
		}
		return this;
	}
	
	/**
	 * Returns an iterator over the times (the discontinuities) of the function.
	 * 
	 * The iterator may be read from, but cannot be written to (remove()
	 * throws UnsupportedOperationException).
	 */
	public LongIterator discontinuityIterator()
	{
		return new LongIterator()
		{
			private int _pos=0;

			/**
			 * Returns true if and only if there are more iterator times.
			 */
			public boolean hasNext()
			{
				// Iteration is bounded by _size, not by the array length.
				return _pos<_size;
			}
			
			/**
			 * Returns the next discontinuity in the iterator
			 * and moves iteration forward.
			 * @exception NoSuchElementException if !hasNext()
			 */
			public long next()
			{
				if (_pos>=_size)
					throw new NoSuchElementException();
				return _times[_pos++];
			}

			/**
			 * Unsupported method
			 */
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Returns an iterator over the times (the discontinuities) of the function.
	 * The discontinuity times are traversed in descending order.
	 * 
	 * The iterator may be read from, but cannot be written to (remove()
	 * throws UnsupportedOperationException).
	 */
	public LongIterator reverseDiscontinuityIterator()
	{
		return new LongIterator()
		{
			private int _pos=_size-1;

			/**
			 * Returns true if and only if there are more iterator times.
			 */
			public boolean hasNext()
			{
				return _pos>=0;
			}
			
			/**
			 * Returns the next discontinuity in the iterator
			 * and moves iteration backward (to earlier discontinuities).
			 * @exception NoSuchElementException if !hasNext()
			 */
			public long next()
			{
				if (_pos<0)
					throw new NoSuchElementException();
				return _times[_pos--];
			}

			/**
			 * Unsupported method
			 */
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
	
	
	/**
	 * Returns the number of ConstantIntervals in this StepFunction.
	 */
	public int getConstantIntervalCount()
	{
		return _size;
	}
	
	/**
	 * Returns an iterator over all of the ConstantIntervals of the function,
	 * in increasing begin times.
	 * 
	 * The iterator itself may be read from, but cannot be written to
	 * (remove() throws UnsupportedOperationException)
	 */
	public Iterator<ConstantInterval> constantIntervalIterator()
	{
		if (_constantIntervals==null)
		{
			_constantIntervals=new ConstantInterval[_size];
			// The last interval is open-ended with end Long.MAX_VALUE, which toString() shows as
			// "inf".
			for (int i=_size-1; i>=0; i--)
				_constantIntervals[i]=new ConstantIntervalImpl(
						_times[i],
						(i==_size-1) ? Long.MAX_VALUE : _times[i+1],
						_values[i]);
		}
		return new Iterator<ConstantInterval>()
		{
			private int _pos=0;
			
			public boolean hasNext()
			{
				return _pos<_size;
			}
			
			public ConstantInterval next()
			{
				if (_pos>=_size)
					throw new NoSuchElementException();
				return _constantIntervals[_pos++];
			}
			
			public void remove()
			{
				throw new UnsupportedOperationException();				
			}
		};
	}
	
	/**
	 * Walks the constant intervals of this function together with those of
	 * f and q (either may be null) and narrows a pair of limits from the
	 * values of f and q divided by the value of this function on each interval.
	 * @param f the first step function, may be null
	 * @param q the second step function, may be null
	 * @return {lower, upper} limits (either may be null if never set),
	 * or null if the limits are inconsistent on some interval.
	 */
	public DecimalValue[] bound(StepFunction f, StepFunction q)
	{
		// Initially no bounds.
		DecimalValue[] result = new DecimalValue[2];
		// Each index points at the next breakpoint of its function, so the current interval is
		// that index minus one.
		int i = 1;
		int fi = 1;
		int qi = 1;
		
		// Apply the first interval of each function.
		if (!narrowLimit(_values[0], f == null ? null : f._values[0],
			q == null ? null : q._values[0], result))
			return null;

		for (;;)
		{
			// Determine nextT, the minimum of all of the next time stamps.
			long t = (i == _size) ? -1 : _times[i];
			long ft = (f == null) ? -1 : (fi == f._size) ? -1 : f._times[fi];
			long qt = (q == null) ? -1 : (qi == q._size) ? -1 : q._times[qi];

			long nextT = t;
			if ((nextT < 0) || ((ft >= 0) && (nextT > ft)))
				nextT = ft;
			if ((nextT < 0) || ((qt >= 0) && (nextT > qt)))
				nextT = qt;
			
			if (nextT < 0)
				break;

			// Now increase the pointers for any of the
			// step functions where the next times are equal.
			if (t == nextT)
				i++;
			if (ft == nextT)
				fi++;
			if (qt == nextT)
				qi++;
			// Using the constant values of this, f and q over the current
			// interval, narrow the limits.
			if (!narrowLimit(_values[i-1], f == null ? null : f._values[fi-1],
				q == null ? null : q._values[qi-1], result))
				return null;
		}
		return result;
	}
	
	/**
	 * Narrows the limits in result using the constant values of this
	 * function, f and q on one interval.
	 * @param nowValue the value of this function on the interval
	 * @param fValue the corresponding value of f, or null
	 * @param qValue the corresponding value of q, or null
	 * @param result the {lower, upper} limits, updated in place
	 * @return false if there is no solution, true otherwise
	 */
	private static boolean narrowLimit(DecimalValue nowValue,
			DecimalValue fValue, DecimalValue qValue, DecimalValue[] result)
	{
		// On each interval the code looks for x with qValue <= x*nowValue <= fValue, and dividing
		// by a negative nowValue flips which limit a bound lands on. result[0] only ever decreases
		// (via min) and result[1] only ever increases (via max).
		if (fValue != null)
		{
			// With nowValue zero, x drops out, so the interval can be satisfied only if fValue >=
			// 0 here and qValue <= 0 below.
			if (nowValue.signum() == 0)
			{
				if (fValue.signum() < 0)
					return false;
			}
			else if (nowValue.signum() > 0)
			{
				// FLOOR here and CEILING for the other limit each round toward the inside of the
				// allowed range.
				DecimalValue val = fValue.divide(nowValue, RoundingMode.FLOOR);
				result[0] = (result[0] == null) ? val :
					result[0].min(val);
			}
			else
			{
				// nowValue < 0
				DecimalValue val = fValue.divide(nowValue, RoundingMode.CEILING);
				result[1] = (result[1] == null) ? val :
					result[1].max(val);
			}
		}

		if (qValue != null)
		{
			if (nowValue.signum()==0)
			{
				if (qValue.signum() > 0)
					return false;
			}
			else if (nowValue.signum() < 0)
			{
				DecimalValue val = qValue.divide(nowValue, RoundingMode.FLOOR);
				result[0] = (result[0] == null) ? val :
					result[0].min(val);
			}
			else
			{
				// nowValue > 0
				DecimalValue val = qValue.divide(nowValue, RoundingMode.CEILING);
				result[1] = (result[1] == null) ? val :
					result[1].max(val);
			}
		}
		
		// Determine whether this would generate a null intersection.
		if ((result[0] != null) && (result[1] != null) &&
			(result[0].compareTo(result[1]) < 0))
			return false;

		return true;
	}

	/**
	 * Returns a step function which, at each discontinuity of this function,
	 * holds the change in value (the value itself at the first non-zero
	 * interval) for one unit of time and is zero otherwise.
	 */
	public StepFunction deltaFunction()
	{
		// A leading zero interval becomes a single zero at t=0 and is skipped by the loop. p0 also
		// trims the array, which otherwise holds two entries per breakpoint.
		int p0 = (_values[0].signum() == 0) ? 1 : 0;
		long[] t = new long[(_size * 2) - p0];
		DecimalValue[] v = new DecimalValue[(_size * 2) - p0];
	
		DecimalValue zero = new DecimalValue(0L, getUnits());
		int wp=0;
		if (p0 > 0)
			v[wp++] = zero;

		for (int i=p0; i<_size; i++)
		{
			t[wp] = _times[i];
			// The first nonzero interval reports its own value, and each later one reports the
			// difference from the previous value.
			v[wp] = (i == p0) ? _values[i] :
				_values[i].subtract(_values[i-1]);
			wp++;
			// The return to zero one unit later is skipped when the next breakpoint is exactly one
			// unit later, or when it would land on Long.MAX_VALUE. For example times {0,10} with
			// values {0,5} give |0=0|10=5|11=0|.
			if (((i == (_size - 1)) || (_times[i] < _times[i+1] - 1)) &&
				(_times[i] + 1 != Long.MAX_VALUE))
			{
				t[wp] = _times[i] + 1;
				v[wp] = zero;
				wp++;
			}
		}
		return new StepFunction(wp, t, v);		
	}
	
	/**
	 * Returns this StepFunction shifted in time by delta, valued at
	 * <p>f'(t) = f(max(0, t + delta))
	 * <p>Portions which would lie outside the range t of [0, Long.MAX_VALUE)
	 * are truncated.
	 * If delta==0, this step function is returned.
	 */
	public StepFunction translateT(long delta)
	{
		if (delta==0)
			return this;
		// Indices of the first and last intervals that remain after the shift.
		int low = (delta > 0) ? indexForTime(delta) : 0;
		// For delta < 0 times move later, and intervals whose start would pass Long.MAX_VALUE - 1
		// are dropped, so the subtraction below cannot overflow. For example times {0,10,20} give
		// {0,5} for delta 15 and {0,15,25} for delta -5.
		int high = (delta < 0) ? indexForTime(Math.max(0, Long.MAX_VALUE - 1 + delta)) :
			(_size - 1);

		int size=high-low + 1;
		long[] t = new long[size];
		DecimalValue[] v;
		for (int i=low + 1; i<=high; i++)
			t[i-low] = _times[i] - delta;
		// When nothing is dropped at the front, the values array is shared rather than copied.
		if (low == 0)
			v = _values;
		else
		{
			v = new DecimalValue[size];
			System.arraycopy(_values, low, v, 0, size);
		}
	
		return new StepFunction(size, t, v);
	}

	/**
	 * Determines (and caches) the time compression used by toString()
	 * and writeExternal().
	 */
	private int getCompression()
	{
		if (_compression==COMPRESSION_UNDETERMINED)
		{
			if (_size > 1)
			{
				boolean all_utc_midnight=true;
				// Index 0 is skipped because _times[0] is always 0, and 0 compresses to 0 in every
				// scheme.
				for (int i=_size-1; i>0; i--)
					if (_times[i]%MILLIS_PER_DAY != 0)
					{
						all_utc_midnight=false;
						break;
					}

				if (all_utc_midnight)
				{
					_compression=COMPRESSION_UTC_MIDNIGHT;
				}
				else
				{
					boolean all_utc_noon=true;
					for (int i=_size-1; i>0; i--)
						if (_times[i]%MILLIS_PER_DAY != MILLIS_PER_DAY/2 ||
								_times[i]==MILLIS_PER_DAY/2)
						{
							all_utc_noon=false;
							break;
						}
					if (all_utc_noon)
						_compression=COMPRESSION_UTC_NOON;
				}
			}
			if (_compression==COMPRESSION_UNDETERMINED)
				_compression=COMPRESSION_NONE;
		}

		return _compression;
	}

	private static long compress(int compression, long value)
	{
		switch (compression)
		{
			case COMPRESSION_NONE:
				return value;
			case COMPRESSION_UTC_MIDNIGHT:
				return value / MILLIS_PER_DAY;
			case COMPRESSION_UTC_NOON:
				// Noon of day 0 would compress to 0, which uncompress() reads back as t=0, so that
				// time must never be written in this form.
				if (value == MILLIS_PER_DAY/2)
					throw new IllegalArgumentException(
							"Noon on first day may not be compressed "+
							"(t=0 would be ambiguous)");

				return value / MILLIS_PER_DAY;
		}

		throw new IllegalStateException();
	}

	private static long uncompress(int compression, long value)
	{
		if (value<0)
			throw new IllegalArgumentException("Time cannot be negative");

		switch (compression)
		{
			case COMPRESSION_NONE:
				return value;
			case COMPRESSION_UTC_MIDNIGHT:
				// The limit is Long.MAX_VALUE / MILLIS_PER_DAY rounded down (about
				// 106751991167.3). It is the largest day count whose product with MILLIS_PER_DAY
				// still fits in a long, so a larger value would wrap to a negative time.
				if (value > 106751991167L)
					throw new IllegalArgumentException(
							"Compressed day value is too large");
				return value * MILLIS_PER_DAY;
			case COMPRESSION_UTC_NOON:
				// This is one day lower than the midnight limit because half a day is added after
				// the multiply. 106751991167 times MILLIS_PER_DAY leaves under 26,000,000 ms of
				// headroom, which is too little for the 43,200,000 ms of noon.
				if (value > 106751991166L)
					throw new IllegalArgumentException(
							"Compressed noon day value is too large");
				// A compressed 0 always means t=0, never noon of the first day. For example
				// "N|0=a|3=b|" gives times 0 and 3*86400000+43200000 = 302400000.
				return value == 0 ? value : value * MILLIS_PER_DAY + (MILLIS_PER_DAY/2);
		}

		throw new IllegalStateException();
	}

	/**
	 * Externalizes this step function
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The compression code must come before the times. getCompression() also fills
		// _compression, which the loop below relies on.
		IOUtil.writePackedUnsignedInt(out, getCompression());
		IOUtil.writePackedUnsignedInt(out, _size);
		if (_size<=0)
			throw new RuntimeException("Invalid step function size detected: "+_size);
		IOUtil.writeObject(out, getUnits());

		for (int i=0; i<_size; i++)
		{
			IOUtil.writePackedLong(out, compress(_compression, _times[i]));
			// Units are written once above, so each value is written without them and readExternal
			// restores them with overrideUnits(u).
			_values[i].overrideUnits(null).writeExternal(out);
		}
	}

	/**
	 * Deserializes and initializes this step function
	 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		_compression = IOUtil.readPackedUnsignedInt(in);
		_size = IOUtil.readPackedUnsignedInt(in);
		if (_size<=0)
			throw new StreamCorruptedException("invalid size <= 0");
		// These units are read once and applied to every value read below.
		Units u=(Units)IOUtil.readObject(in);
		// For large declared sizes the entries are collected in growing lists, so memory is
		// committed only as entries actually arrive and not up front from a size read off the
		// stream.
		if (_size>1000)
		{
			ArrayList<Long> times=new ArrayList<Long>();
			ArrayList<DecimalValue> values=new ArrayList<DecimalValue>();
			for (int i=0; i<_size; i++)
			{
				long t=IOUtil.readPackedLong(in);
				times.add(uncompress(_compression, t));
				DecimalValue v=new DecimalValue();
				v.readExternal(in);
				values.add(v.overrideUnits(u));
			}
			_times=new long[_size];
			for (int i=0; i<_size; i++)
				_times[i]=times.get(i);
			_values=values.toArray(new DecimalValue[0]);
		}
		else
		{
			_times=new long[_size];
			_values=new DecimalValue[_size];

			for (int i=0; i<_size; i++)
			{
				long t=IOUtil.readPackedLong(in);
				_times[i]=uncompress(_compression, t);
				DecimalValue v=new DecimalValue();
				v.readExternal(in);
				_values[i]=v.overrideUnits(u);
			}
		}
	}

	/**
	 * The packer for StepFunction.
	 */
	public static final StepFunction.P PACKER=new StepFunction.P();

	/**
	 * The Packer returned by StepFunction
	 */
	public static class P extends AbstractPacker
	{
		public Object readPacked(PackedDataSource in)
			throws IOException, ClassNotFoundException
		{
			return StepFunction.readPackedImpl(in);
		}

		public void writePacked(PackedDataSink out, Object o)
			throws IOException
		{
			StepFunction.writePackedImpl(out, (StepFunction)o);
		}
	}

	public Packer getPacker()
	{
		return StepFunction.PACKER;
	}

	/**
	 * Writes a StepFunction packed to this PackedDataSink.
	 * Provided for direct calling for those who know the type,
	 * and do not wish to use the generic packing methods.
	 */
	static void writePackedImpl(PackedDataSink out, StepFunction dv)
		throws IOException
	{
		if (dv==null)
		{
			// -1 marks a null function, since real sizes are always at least 1.
			out.writeInt(-1);
			return;
		}

		int size=dv._size;
		out.writeInt(size);

		out.writeFully(dv._times, 0, size);

		DecimalValue[] values=dv._values;
		for (int i=0; i<size; i++)
		{
			DecimalValue.PACKER.writePacked(out, values[i]);
		}

		// The cached fields follow the values. readPackedImpl reads them back in exactly this
		// order, so the two methods must change together.
		out.writeInt(dv._compression);
		DecimalValue.PACKER.writePacked(out, dv._maxValue);
		DecimalValue.PACKER.writePacked(out, dv._minValue);
		out.writeInt(dv._hash);
	}

	/**
	 * Reads a StepFunction un-packed from this PackedDataSource.
	 * Provided for direct calling for those who know the type,
	 * and do not wish to use the generic packing methods.
	 */
	static StepFunction readPackedImpl(PackedDataSource in)
		throws IOException, ClassNotFoundException
	{
		int size=in.readInt();
		if (size==-1)
			return null;
		if (size<=0)
			throw new StreamCorruptedException("invalid size <= 0");
		long times[]=readPackedTimes(in, size);
		// These are the invariants init() enforces: the first time is 0 and times strictly
		// increase. The private constructor used below does no checking of its own.
		if (times[0]!=0)
			throw new StreamCorruptedException("first time must be 0");
		for (int i=1; i<size; i++)
			if (times[i]<=times[i-1])
				throw new StreamCorruptedException(
						"times must be in increasing order");

		ArrayList<DecimalValue> valueList=new ArrayList<DecimalValue>(Math.min(size, 1000));
		for (int i=0; i<size; i++)
		{
			DecimalValue v=(DecimalValue)DecimalValue.PACKER.readPacked(in);
			if (v==null)
				throw new StreamCorruptedException("missing value at index "+i);
			valueList.add(v);
		}
		DecimalValue values[]=valueList.toArray(new DecimalValue[0]);

		StepFunction result=new StepFunction(size, times, values);
		// These cached fields are restored as written, not recomputed. A 0 hash or a null max or
		// min just means not yet computed.
		result._compression = in.readInt();
		result._maxValue=(DecimalValue)DecimalValue.PACKER.readPacked(in);
		result._minValue=(DecimalValue)DecimalValue.PACKER.readPacked(in);
		result._hash=in.readInt();

		return result;
	}

	/**
	 * Reads size packed times, growing the array as the data arrives.
	 */
	private static long[] readPackedTimes(PackedDataSource in, int size)
		throws IOException, ClassNotFoundException
	{
		// Memory grows with the data actually read, in chunks of at most 1000, doubling but never
		// past size. For size 2500 the capacity goes 1000, then 2000, then 2500.
		long[] times=new long[Math.min(size, 1000)];
		int n=0;
		while (n<size)
		{
			long[] chunk=new long[Math.min(size-n, 1000)];
			in.readFully(chunk);
			if (n+chunk.length>times.length)
				times=Arrays.copyOf(times, (int)Math.min((long)size, 2L*times.length));
			System.arraycopy(chunk, 0, times, n, chunk.length);
			n+=chunk.length;
		}
		return times;
	}

	/**
	 * Returns true if and only if object is a StepFunction with the same size,
	 * times and values as this
	 */
	public boolean equals(Object o)
	{
		if (o==this)
			return true;

		if (!(o instanceof StepFunction))
			return false;

		StepFunction f = (StepFunction)o;

		if (_size != f._size)
			return false;
		// Only the first _size entries are compared, since the arrays may be longer.
		for (int i=_size-1; i>=0; i--)
			if (_times[i] != f._times[i] || !_values[i].equals(f._values[i]))
				return false;

		return true;
	}

	/**
	 * Returns the hashCode of the first few elements
	 */
	public int hashCode()
	{
		if (_hash==0)
		{
			int max = (4 < _size) ? 4 : _size;
			int hash=0;
			for (int i=0; i<max; i++)
				hash=(((hash*137) ^ (hash>>>25)) ^ (int)_times[i])
					^ ((int)(_times[i]>>>32) ^ _values[i].hashCode());
			// 0 marks the hash as not yet computed, so a computed 0 is replaced by a fixed nonzero
			// value. Only the first four intervals feed the hash, so equal functions still hash
			// alike.
			_hash=(hash==0) ? 3423 : hash;
		}
			
		return _hash;
	}

	/**
	 * Returns a string of the format |t1=value1|t2=value2|...|
	 * prefixed with D if the times are compressed to days (all midnight)
	 * or with N if they are compressed to days at noon.
	 */
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		switch (getCompression())
		{
		case COMPRESSION_UTC_MIDNIGHT:
			sb.append('D');  // days
			break;
		case COMPRESSION_UTC_NOON:
			sb.append('N');  // days at noon
			break;
		}
		sb.append('|');	

		for (int i=0; i<_size; i++)
		{
			// compress() uses _compression, which getCompression() set just above.
			sb.append(compress(_compression, _times[i])).append('=')
				.append(_values[i]).append('|');
		}

		return sb.toString();
	}

	/* DOMCustomRecreatable implementation */

	public String defaultElementName()
	{
		return null;
	}
	
	public void encodeToElement(DOMEncoder encoder, Element element)
	{
		element.appendChild(encoder.createTextNode(toString()));
		if (getUnits()!=null)
			element.setAttribute("units",getUnits().toString(3));
	}

	public static Object decodeFromElement(DOMDecoder decoder, Element element)
	{
		String s=decoder.getChildTextValue(element).trim();

		StepFunction result=new StepFunction(s);
		String units;
		// Adding a zero that carries units attaches those units, since addition joins units.
		if ((units=element.getAttribute("units"))!=null)
			result=result.add(new DecimalValue(0L,(Units.get(units))));

		return result;
	}

	/**
	 * An interval [begin, end) on which a function has a constant value.
	 */
	public interface ConstantInterval extends Immutable
	{
		long getBegin();

		long getEnd();

		DecimalValue getValue();
	}
}
