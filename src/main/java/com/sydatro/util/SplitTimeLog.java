/*
 * Records labelled timestamps in fixed-capacity parallel arrays that many threads can append to,
 * then reports times, differences and formatted summaries. Each append claims the next slot by
 * compare-and-set on _nextPos, so concurrent callers get distinct indexes and get -1 once capacity
 * is reached. A null unit means milliseconds, and the units array is created only when another
 * unit is first stored. Accessors convert stored values to the requested unit, and the difference
 * writers feed both toString and the externalized text form. Externalization writes
 * difference-encoded milliseconds, the packer keeps raw values and units, and both add a marker
 * entry on write and on read when room remains.
 */
package com.sydatro.util;

import com.sydatro.internal.Time;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Holds a labelled timestamp for each sub-operation in a multi-threaded block.
 */
public final class SplitTimeLog implements Packable, WireCompatible, Externalizable {

	/**
	 * Count of claimed slots, which is the log's size; it never exceeds the capacity.
	 */
	private final AtomicInteger _nextPos   = new AtomicInteger(0);
	private String[]            _labels    = new String[0];
	private long[]              _times     = new long[0];
	/**
	 * Null means every entry is in milliseconds; a null element means that one entry is.
	 */
	private TimeUnit[]          _units     = null;

	/**
	 * Capacity zero, so every append returns -1.
	 */
	public SplitTimeLog() { }

	public SplitTimeLog(int capacity) {
		_labels = new String[capacity];
		_times  = new long[capacity];
		_units  = null;
	}

	/**
	 * Copies the filled entries of each log in argument order, skipping null logs, then leaves
	 * addlCapacity free slots. Example: logs of size 3 and 2 with addlCapacity 4 give capacity 9
	 * and size 5, and new entries start at index 5.
	 */
	public SplitTimeLog(int addlCapacity, SplitTimeLog... others) {
		int sizes[] = new int[others.length];
		int total = 0;
		for (int index = 0; index < others.length; index++) {
			SplitTimeLog o = others[index];
			int size = (o == null) ? 0 : o.getSize();
			total += size;
			sizes[index] = size;
		}
		total += addlCapacity;
		_labels = new String[total];
		_times  = new long[total];
		_units  = new TimeUnit[total];
		int pos = 0;
		for (int index = 0; index < others.length; index++) {
			int size = sizes[index];
			SplitTimeLog log = others[index];
			for (int ii = 0; ii < size; ii++) {
				_labels[pos] = log._labels[ii];
				_times[pos]  = log._times[ii];
				_units[pos]  = (log._units == null) ? null : log._units[ii];
				pos++;
			}
		}
		_nextPos.set(pos);
	}

	/** Returns the maximum number of time entries in this object. */
	public int getCapacity() { return _times.length; }

	/** Returns the current number of time entries in this object. */
	public int getSize() { return _nextPos.get(); }

	/** Returns the label for the specified index. */
	public String label(int index) {
		// Bounds use capacity, not size, so an unfilled slot gives null here and 0 from the time
		// accessors.
		return (index < 0 || index >= _times.length) ? null : _labels[index];
	}

	/** Returns the time in milliseconds for the specified index. */
	public long time(int index) {
		// Example: an entry stored as 5,250,000 with NANOSECONDS gives 5; a millisecond entry is
		// returned as stored.
		return (index < 0 || index >= _times.length) ? 0 : (_units == null || _units[index] == null
			? _times[index] : _units[index].toMillis(_times[index]));
	}

	/** Returns the time in microseconds for the specified index. */
	public long timeMicros(int index) {
		// A millisecond entry of 7 gives 7000.
		return (index < 0 || index >= _times.length) ? 0 : (_units == null || _units[index] == null
			? TimeUnit.MILLISECONDS.toMicros(_times[index])
			: (_units[index].equals(TimeUnit.MICROSECONDS)
				? _times[index] : _units[index].toMicros(_times[index])));
	}

	/** Returns the time in nanoseconds for the specified index. */
	public long timeNanos(int index) {
		return (index < 0 || index >= _times.length) ? 0 : (_units == null || _units[index] == null
			? TimeUnit.MILLISECONDS.toNanos(_times[index])
			: (_units[index].equals(TimeUnit.NANOSECONDS)
				? _times[index] : _units[index].toNanos(_times[index])));
	}

	/** Returns the time in milliseconds, including digits smaller than a millisecond. */
	public double timeDecimal(int index) {
		// Converts through nanoseconds to keep the fraction, so 5,250,000 ns gives 5.25.
		if (index < 0 || index >= _times.length) return 0;
		else return _units == null || _units[index] == null
			? (double) _times[index]
			: _units[index].toNanos(_times[index]) * 1e-06;
	}

	/** Returns the number of milliseconds between two indexes. */
	public long elapsed(int start, int end) {
		if (start < 0) return 0;
		if (start >= _times.length) return 0;
		if (end < 0) return 0;
		if (end >= _times.length) return 0;
		// Raw subtraction is used only when both entries are milliseconds; otherwise both go
		// through time(). Example: start 1000 ms and end 1,500,000,000 ns give 1500 - 1000 = 500.
		return _units == null || (_units[end] == null && _units[start] == null)
			? _times[end] - _times[start]
			: time(end) - time(start);
	}

	/** Returns the number of microseconds between two indexes. */
	public long elapsedMicros(int start, int end) {
		return timeMicros(end) - timeMicros(start);
	}

	/** Returns the number of milliseconds, including digits smaller than a millisecond. */
	public double elapsedDecimal(int start, int end) {
		return timeDecimal(end) - timeDecimal(start);
	}

	public int indexOf(String label) {
		return indexOf(label, 0);
	}

	/**
	 * Scans only filled entries from start; label must be non-null because it is the receiver of
	 * equals.
	 */
	public int indexOf(String label, int start) {
		int size = getSize();
		for (int index = start; index < size; index++)
			if (label.equals(_labels[index]))
				return index;
		return -1;
	}

	public int lastIndexOf(String label) {
		return lastIndexOf(label, getSize());
	}

	/** Searches backwards from the index just before {@code start}. */
	public int lastIndexOf(String label, int start) {
		// start is exclusive: lastIndexOf(label, 3) checks indexes 2, 1 and 0.
		for (int index = start-1; index >= 0; index--)
			if (label.equals(_labels[index]))
				return index;
		return -1;
	}

	/**
	 * Appends a timestamp for the specified event, in milliseconds.
	 *
	 * @param label Label of the event for which a timestamp was taken.
	 * @param time  Time taken at event, in milliseconds.
	 * @return the index of the new entry, or -1 if the log is full
	 * @see java.lang.System#currentTimeMillis
	 */
	public int append(String label, long time) {
		return append(label, time, (TimeUnit) null);
	}

	/**
	 * Appends a timestamp for the specified event, in milliseconds
	 * plus whole nanoseconds up to the next millisecond boundary.
	 *
	 * @param label Label of the event for which a timestamp was taken.
	 * @param millis Whole milliseconds.
	 * @param fracNanos Fractional nanoseconds since last millisecond boundary;
	 *        negative to store whole milliseconds only.
	 * @return the index of the new entry, or -1 if the log is full
	 */
	public int append(String label, long millis, int fracNanos) {
		int pos;
		do {
			// Retries if another thread claimed pos first; the slot is filled only after the claim
			// succeeds.
			pos = _nextPos.get();
			if (pos >= _times.length)
				return -1;
		} while (! _nextPos.compareAndSet(pos, pos + 1));
		_labels[pos] = label;
		if (fracNanos >= 0) {
			unitsArray()[pos] = TimeUnit.NANOSECONDS;
			// Example: millis 5 and fracNanos 250000 store 5,250,000 nanoseconds.
			_times [pos] = (millis * 1000000L) + fracNanos;
		} else {
			// A negative fracNanos leaves the unit slot null, so the value counts as milliseconds.
			_times[pos] = millis;
		}
		return pos;
	}

	public int appendCurrent(String label, Time time) {
		// Stores whatever value and units the given Time reports.
		return append(label, time.current(), time.getUnits());
	}

	public int append(String label, long time, TimeUnit units) {
		int pos;
		do {
			pos = _nextPos.get();
			if (pos >= _times.length)
				return -1;
		} while (! _nextPos.compareAndSet(pos, pos + 1));
		_labels[pos] = label;
		_times [pos] = time;
		// Milliseconds are not recorded in the units array, so a log holding only millisecond
		// entries never allocates it.
		if (units != null && units != TimeUnit.MILLISECONDS) {
			unitsArray()[pos] = units;
		}
		return pos;
	}

	/**
	 * Synchronized so that racing appenders share one lazily created array instead of each
	 * replacing it.
	 */
	private synchronized TimeUnit[] unitsArray() {
		if (_units == null)
			_units = new TimeUnit[_times.length];
		return _units;
	}

	/**
	 * @param timeOrigin Time in milliseconds from which the first difference is taken
	 * @return sb
	 */
	public StringBuilder appendDifferences(
		StringBuilder sb,         // destination for number formatting
		boolean labelFirst,       // label before value, or value before label
		String  timeSeparator,    // between time values
		String  labelSeparator,   // between time and label
		long    timeOrigin,       // first value is a difference from this origin
		int     first,            // offset of first value to be output
		int     afterLast)        // offset after last value to be output (exclusive)
	{
		long origin = timeOrigin;  // previous value
		for (int ii = first; ii < afterLast; ++ii) {
			long value = time(ii);
			// Each value is printed as its difference from the previous one, and the first from
			// timeOrigin. Example: times 1000, 1040 and 1100 with origin 1000 print 0, 40 and 60.
			long dVal = value - origin;
			origin = value;
			if (ii != first)
				sb.append(timeSeparator);
			if (labelFirst) sb.append(_labels[ii]).append(labelSeparator).append(dVal);
			else            sb.append(dVal).append(labelSeparator).append(_labels[ii]);
		}
		return sb;
	}

	/**
	 * @param timeOrigin Time in milliseconds from which the first difference is taken
	 * @return sb
	 */
	public StringBuilder appendDecimalDifferences(
		StringBuilder sb,         // destination for number formatting
		boolean labelFirst,       // label before value, or value before label
		String  timeSeparator,    // between time values
		String  labelSeparator,   // between time and label
		double  timeOrigin,       // first value is a difference from this origin
		int     first,            // offset of first value to be output
		int     afterLast,        // offset after last value to be output (exclusive)
		int     decDigits)        // digits after decimal point
	{
		double origin = timeOrigin;  // previous value
		// A default DecimalFormat follows the default locale's pattern and symbols; setting both
		// the minimum and maximum fraction digits fixes the digit count.
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(decDigits);
		decimalFormat.setMinimumFractionDigits(decDigits);
		for (int ii = first; ii < afterLast; ++ii) {
			double value = timeDecimal(ii);
			double dVal = value - origin;
			origin = value;
			if (ii != first)
				sb.append(timeSeparator);
			if (labelFirst) {
				sb.append(_labels[ii]).append(labelSeparator);
				sb.append(decimalFormat.format(dVal));
			} else {
				sb.append(decimalFormat.format(dVal));
				sb.append(labelSeparator).append(_labels[ii]);
			}
		}
		return sb;
	}

	/**
	 * @param timeOrigin Time in milliseconds from which the first difference is taken
	 * @return sb
	 */
	public StringBuilder appendWholeSecondDifferences(
		StringBuilder sb,         // destination for number formatting
		boolean labelFirst,       // label before value, or value before label
		String  timeSeparator,    // between time values
		String  labelSeparator,   // between time and label
		long    timeOrigin,       // first value is a difference from this origin
		int     first,            // offset of first value to be output
		int     afterLast)        // offset after last value to be output (exclusive)
	{
		long origin = timeOrigin;  // previous value
		for (int ii = first; ii < afterLast; ++ii) {
			long value = time(ii);
			long dVal = value - origin;
			// Integer division truncates toward zero: 1999 ms gives 1 and -1500 ms gives -1.
			int  seconds = (int)(dVal / 1000L);
			origin = value;
			if (ii != first)
				sb.append(timeSeparator);
			if (labelFirst) sb.append(_labels[ii]).append(labelSeparator).append(seconds);
			else            sb.append(seconds).append(labelSeparator).append(_labels[ii]);
		}
		return sb;
	}

	public StringBuilder appendTo(StringBuilder sb, TimeUnit units, Object empty) {
		final int size = getSize();
		// An empty log prints only the empty argument, such as "<empty>" from toString.
		if (size <= 0)
			return sb.append(empty);
		sb.append(_labels[0]).append("=");
		long time = time(0);
		StringUtil.appendUTCTimeOfDay(sb, time);
		// With no requested unit and a units array present (from a non-millisecond append or from
		// the merging or packed constructors), prints the milliseconds within the second to one
		// decimal. Example: decTime 1234567.5 gives ",567.5", followed by differences such as "
		// +40.0->b".
		if (units == null && _units != null) {
			sb.append(',');
			DecimalFormat df = new DecimalFormat("000.0");
			double decTime = timeDecimal(0);
			sb.append(df.format(decTime % 1000.0));
			if (size > 1) {
				sb.append(" +");
				appendDecimalDifferences(sb, false, " +", "->", decTime, 1, size, 1);
			}
		} else if (units == TimeUnit.MICROSECONDS) {
			double decTime = timeDecimal(0);
			StringUtil.appendCommaMillisDotMicros(sb, timeMicros(0));
			if (size > 1) {
				sb.append(" +");
				appendDecimalDifferences(sb, false, " +", "->", decTime, 1, size, 3);
			}
		} else if (units == TimeUnit.NANOSECONDS) {
			double decTime = timeDecimal(0);
			StringUtil.appendCommaMillisDotNanos(sb, timeNanos(0));
			if (size > 1) {
				sb.append(" +");
				appendDecimalDifferences(sb, false, " +", "->", decTime, 1, size, 6);
			}
		} else {
			// Whole-millisecond differences with the value before the label, for example " +40->b
			// +60->c".
			StringUtil.appendCommaMillis(sb, time);
			if (size > 1) {
				sb.append(" +");
				appendDifferences(sb, false, " +", "->", time, 1, size);
			}
		}
		return sb;
	}

	public String toString() {
		// Null units picks the fractional branch whenever the units array exists; otherwise it
		// prints whole milliseconds.
		return appendTo(new StringBuilder(), null, "<empty>").toString();
	}

	// Serialization
	private static final long serialVersionUID = SerialVersionHelper.getUID(
		SplitTimeLog.class) ^ 0xD008322F8D9F9405L ^ 0xEF10C50FC4FA9687L;
	public static final String READ_EXTERNAL_LABEL  = "readExternal";
	public static final String WRITE_EXTERNAL_LABEL = "writeExternal";

	public static final String READ_PACKED_LABEL    = "readPacked";
	public static final String WRITE_PACKED_LABEL   = "writePacked";

	/*
	 * Uses difference encoding of record data.
	 */
	private static final char OUTER_SEP_CHAR = (char)0x1E;
	private static final char INNER_SEP_CHAR = (char)0x1F;

	/**
	 * Rebuilds absolute times by summing deltas from zero. Example: items (a,100), (b,30) and
	 * (c,45) give times 100, 130 and 175. The split limit caps the pieces at the size that was
	 * read.
	 */
	private void fromPackedForm(int size, String encodedData) {
		int ii = 0;
		long runningTime = 0;
		for (String itemData : OUTER_SPLIT_PATTERN.split(encodedData, size)) {
			String[] parts = INNER_SPLIT_PATTERN.split(itemData, 2);
			_labels[ii] = parts[0];
			// A missing separator or a non-numeric delta throws a RuntimeException, which
			// readExternal catches.
			long deltaTime = Long.parseLong(parts[1]);
			runningTime += deltaTime;
			_times [ii] = runningTime;
			ii++;
		}
	}

	private String toPackedForm(int numEvents,
		String endLabel, long endTime)
	{
		StringBuilder work = new StringBuilder(200);
		// The end marker's time is written as an absolute value here, and the reader's sum from
		// zero turns it back into that same time.
		if (numEvents == 0) {
			// This is just the weird case of marking an empty log.
			work.append(endLabel).append(INNER_SEP_CHAR).append(endTime);
		} else {
			// Diff-times for numEvents items.
			appendDifferences(work, true,
				OUTER_SEP, INNER_SEP, 0, 0, numEvents);
			// The marker is added only when a slot is free, which matches the used + 1 count that
			// writeExternal writes; its delta is taken from the last real entry.
			if (numEvents < _times.length) {
				// Add "end" as final marked.
				work.append(OUTER_SEP_CHAR);
				work.append(endLabel).append(INNER_SEP_CHAR)
					.append(endTime - time(numEvents-1));
			}
		}
		return work.toString();
	}

	private static final String OUTER_SEP = String.valueOf(OUTER_SEP_CHAR);
	private static final String INNER_SEP = String.valueOf(INNER_SEP_CHAR);
	private static final Pattern OUTER_SPLIT_PATTERN = Pattern.compile(OUTER_SEP);
	private static final Pattern INNER_SPLIT_PATTERN = Pattern.compile(INNER_SEP);

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Version 1 carries whole arrays and version 3 the packed text; any other version,
		// including the 0 written for a zero-capacity log, leaves the object unchanged.
		int version = IOUtil.readPackedInt(in);
		if (version == 1) {
			int logSize = IOUtil.readPackedInt(in);
			String[] labels = (String[]) IOUtil.readObject(in);
			long[]   times  = (long[])   IOUtil.readObject(in);
			// These checks keep _nextPos within the arrays before the arrays are installed.
			if (labels == null || times == null || labels.length != times.length
				|| logSize < 0 || logSize > times.length)
				throw new StreamCorruptedException("Invalid SplitTimeLog size: " + logSize);
			_nextPos.set(logSize);
			_labels = labels;
			_times  = times;
			// Marks the read; this returns -1 and adds nothing when the log is already full.
			append(READ_EXTERNAL_LABEL, System.currentTimeMillis());
			return;
		}
		if (version == 3) {
			int size = IOUtil.readPackedInt(in);
			if (size < 0)
				throw new StreamCorruptedException("Invalid SplitTimeLog capacity: " + size);
			_labels = new String[size];
			_times  = new long[size];
			int logSize = IOUtil.readPackedInt(in);
			if (logSize < 0 || logSize > size)
				throw new StreamCorruptedException("Invalid SplitTimeLog size: " + logSize);
			_nextPos.set(logSize);
			if (logSize > 0) {
				// A parse failure is only reported, so entries after it keep null labels and zero
				// times while the size stays logSize.
				try {
					fromPackedForm(logSize, IOUtil.readPackedString(in));
				} catch (RuntimeException re) {
					System.err.println("SplitTimeLog readExternal failed: " + re);
				}
			}
			append(READ_EXTERNAL_LABEL, System.currentTimeMillis());
			return;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		int size = _times.length;
		if (size == 0) {
			IOUtil.writePackedInt(out, 0);
			return;
		}
		int used = getSize();
		// One extra entry is reserved for the writeExternal marker when the log is not full.
		// Example: capacity 10 with 3 used writes 4.
		int numToWrite = (used == size) ? used : used + 1;
		String items;
		IOUtil.writePackedInt(out, 3);
		IOUtil.writePackedInt(out, size);
		IOUtil.writePackedInt(out, numToWrite);
		items = toPackedForm(used, WRITE_EXTERNAL_LABEL, System.currentTimeMillis());
		IOUtil.writePackedString(out, items);
	}

	/* Transient packing.
	 */
	public final   Packer getPacker() { return PACKER; }
	static public final P PACKER = new P();

	static public class P extends AbstractPacker {
		public Object readPacked(PackedDataSource in)
			throws IOException, ClassNotFoundException
		{
			// A leading boolean tells a null log apart from a present one.
			boolean obj = in.readBoolean();
			if (! obj) return null;
			return new SplitTimeLog(in);
		}

		public void writePacked(PackedDataSink out, Object obj) throws IOException {
			if (obj == null)
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				((SplitTimeLog)obj).writePackedImpl(out);
			}
		}
	}

	SplitTimeLog(PackedDataSource in)
		throws IOException, ClassNotFoundException
	{
		// Layout: capacity, entry count, then for each entry a packed label, the raw long and the
		// unit ordinal, with -1 for milliseconds; a capacity of 0 or less leaves empty arrays.
		int size = in.readInt();
		if (size > 0) {
			int first = in.readInt();
			if (first < 0 || first > size)
				throw new StreamCorruptedException("Invalid SplitTimeLog size: " + first);
			_nextPos.set(first);
			_labels = new String[size];
			_times  = new long[size];
			_units  = new TimeUnit[size];
			try {
				for (int ii = 0; ii < first; ++ii) {
					_labels[ii] = (String)StringPacker.INSTANCE.readPacked(in);
					_times [ii] = in.readLong();
					byte ord = in.readByte();
					// Ordinals map back through TimeUnit.values(), so units survive this form,
					// unlike the externalized one.
					_units[ii] = (ord < 0) ? null : TimeUnit.values()[ord];
				}
			} catch (RuntimeException re) {
				System.err.println("SplitTimeLog init failed: " + re);
			}
		}
		// Adds the read marker if a slot remains; with empty arrays this returns -1.
		appendCurrent(READ_PACKED_LABEL, Time.ABSOLUTE);
	}

	void writePackedImpl(PackedDataSink out) throws IOException {
		int size = _times.length;
		out.writeInt(size);
		if (size > 0) {
			int used = getSize();
			int numToWrite = (used == size) ? used : used + 1;
			out.writeInt(numToWrite);
			for (int ii = 0; ii < used; ++ii) {
				StringPacker.INSTANCE.writePacked(out, _labels[ii]);
				out.writeLong(_times [ii]);
				out.writeByte((_units == null || _units[ii] == null) ? -1 : (byte)_units[ii].ordinal());
			}
			// This is the same reserved marker slot as in writeExternal; the marker carries
			// Time.ABSOLUTE's current value and its units.
			if (numToWrite > used) {
				StringPacker.INSTANCE.writePacked(out, WRITE_PACKED_LABEL);
				out.writeLong(Time.ABSOLUTE.current());
				out.writeByte((byte)Time.ABSOLUTE.getUnits().ordinal());
			}
		}
	}

}
