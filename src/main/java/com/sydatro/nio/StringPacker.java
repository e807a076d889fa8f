/*
 * Writes strings to a packed byte stream and reads them back. Each string starts with a length
 * header. Short strings then use one byte per char, switching to two-byte chars at the first char
 * of 255 or above. Longer strings use two-byte chars throughout. writePacked and readPacked must
 * agree on the header values (-1 null, 0 empty, 127 followed by an int for lengths of 127 or more)
 * and on the 100-char cutoff for the byte-packed form. Long strings are written straight from the
 * String's internal char array when reflection can reach it, otherwise char by char.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class StringPacker extends AbstractPacker
{
	//	————————————————————————————————————————————————————————————————— Private constants
	
	//	there are lots of 8-bit-only Latin-1 strings, so optimize for those
	private static final int MAX_BYTE_PACKING_LEN = 100;
	
	//	lookup value field via reflection
	private static final Field valueField;
	/**
	 * Both fields are assigned together in the static block below; if either lookup fails both
	 * stay null, and writePacked then uses writeWithLoop instead of writeViaDirectAccess.
	 */
	private static final Field offsetField;
	static {
	  Field value, offset;
	  try {
	    value  = String.class.getDeclaredField("value");
	    value.setAccessible(true);
	    offset  = String.class.getDeclaredField("offset");
	    offset.setAccessible(true);
	  }
	  catch (Exception e) { 
	    System.err.println("direct access to String.value failed: " + e); 
	    value = null;offset = null; 
	  }
	  valueField = value;
	  offsetField = offset;
	}
	//	________________________________________________________________ reading


	public Object readPacked(PackedDataSource in) throws IOException
	{
		// A header byte of 0 to 126 is the length itself, 127 means the real length follows as an
		// int, and -1 means null; a 200-char string, for example, arrives as 127 and then 200.
		int len = in.readByte();

		if (len == 127)
		//	long string
			len = in.readInt();

		if (len == -1)
		//	null string
			return null;

		if (len == 0)
		//	empty string
			return "";

		//	otherwise we must have a string with finite length
		
		if (len <= MAX_BYTE_PACKING_LEN)
		{
			//	short strings are written with one byte per char where possible
			return readCompressed(len, in);
		}

		// Lengths from 101 to 99999 are plain two-byte chars; anything larger is treated as
		// suspect and read without allocating the whole array first.
		if (len < 100000)
			return readUncompressed(len, in);

		return readProbableCorruption(len, in);
	}

	/**
	 * Example: "aβc" arrives as 'a', a -1 byte, then β and c as two-byte chars; the first loop
	 * stores 'a' and breaks with idx 1, and the second loop reads the remaining two chars.
	 */
	private static Object readCompressed(int len, PackedDataSource in) throws IOException
	{
		//	each char below 255 is packed as a single byte; a -1 byte marks the point
		//	from which the remaining chars are stored as full chars.
		int clen = len;

		char[] chars = new char[clen];
		
		ByteBuffer bbuf = null;
		
		int blen = 0;

		int idx;
		for (idx = 0; idx < clen; idx++)
		{
			// blen counts the bytes known to remain in bbuf, so ensure is called only when that
			// count runs out.
			if (blen == 0)
			{
				bbuf = in.ensure(1);
				blen = bbuf.remaining();
			}
			byte b = bbuf.get();			
			blen--;
			
			// A stored 0xFF byte reads as -1 here, which is why the writer never packs char 255 as
			// a single byte.
			if (b == -1)
			//	recovery option, we now know that index idx is char that need full treatment
				break;

			char ch = (char)(b & 0xFF);
			chars[idx] = ch;
		}

		//	and if necessary clean up (into) the uncompressed area
		while (idx < clen)
		{
			if (blen < 2)
			{
				bbuf = in.ensure(2);
				blen = bbuf.remaining();
			}
			char ch = in.readChar();
			chars[idx++] = ch;
			blen -= 2;
		}
		
		return new String(chars);
	}
	
	private static Object readUncompressed(int len, PackedDataSource in) throws IOException
	{
		char[] chars = new char[len];
		in.readFully(chars);

		return new String(chars);
	}

	private static Object readProbableCorruption(int len, PackedDataSource in) throws IOException
	{
		//	lengths this large most likely come from corrupted data,
		//	so read char by char instead of allocating the whole array up front
		
		StringBuilder corrupt = new StringBuilder();
		for (int idx = 0; idx < len; idx++)
			corrupt.append(in.readChar());
		return corrupt.toString();
	}

	//	________________________________________________________________ writing

	public void writePacked(PackedDataSink out, Object valueObject) throws IOException
	{
		if (valueObject == null)
		{
			out.writeByte((byte)-1);
			return;
		}

		String value = (String)valueObject;

		int len = value.length();

		// Mirrors the header readPacked expects: a length of 300, for example, is written as the
		// byte 127 followed by the int 300.
		if (len >= 127)
		{
			out.writeByte((byte)127);
			out.writeInt(len);
		}
		else
		{
			out.writeByte((byte)len);
		}
		

		// An empty string is fully described by its zero header, so nothing follows it.
		if (len == 0)
			return;
		
		if (len <= MAX_BYTE_PACKING_LEN)
			writeCompressed(value, len, out);
		else if (valueField == null)
			writeWithLoop(value, 0, len, out);
		else
			writeViaDirectAccess(value, len, out);
	}

	//	________________________________________________________________ encoding static methods
	
	private static void writeCompressed(String value, int len, PackedDataSink out) throws IOException
	{
		//	each char below 255 is packed as a single byte; the first larger char is
		//	marked with a -1 byte and it and all following chars are written in full.
		ByteBuffer bbuf = null;
		int blen = 0;

		int idx;
		for (idx = 0; idx < len; idx++)
		{
			if (blen == 0)
			{
				bbuf = out.ensure(1);
				blen = bbuf.remaining();
			}
			
			char ch = value.charAt(idx);			

			// 255 is excluded because (byte)255 is -1, the marker the reader stops at, so a char
			// of 255 also forces the switch to full chars.
			if ((ch & 0xFFFF) >= 255)
			{
			//	recovery option, we now know that index idx is char that need full treatment
				bbuf.put((byte)-1);
				// The marker takes the place of the char at idx; writeWithLoop then writes that
				// char in full along with every char after it.
				break;						//	to cleanup loop
			}
			
			bbuf.put((byte)ch);
			blen--;
		}

		//	and if necessary write remaining (uncompressed) chars
		if (idx < len)
			writeWithLoop(value, idx, len, out);
	}
	
	/**
	 * Writes chars from startIdx up to len as two bytes each, calling ensure only when fewer than
	 * two bytes are known to remain in bbuf.
	 */
	private static void writeWithLoop(String value, int startIdx, int len, PackedDataSink out) throws IOException
	{
		ByteBuffer bbuf = null;
		int blen = 0;
		for (int idx = startIdx; idx < len; idx++)
		{
			if (blen < 2)
			{
				bbuf = out.ensure(2);
				blen = bbuf.remaining();
			}
			char ch = value.charAt(idx);
			bbuf.putChar(ch);
			blen -= 2;
		}
	}
	
	/**
	 * Hands the String's internal char array, from its internal offset, to writeFully in one call
	 * instead of a charAt loop; the fields were made accessible in the static block, so an access
	 * failure here is unexpected and becomes a RuntimeException.
	 */
	private static void writeViaDirectAccess(String value, int len, PackedDataSink out) throws IOException
	{
		char[] data;
		int startIdx;
		try {
			data = (char[])valueField.get(value);
			startIdx = offsetField.getInt(value);
		}
		catch (IllegalAccessException e) { throw new RuntimeException("unexpected late access failure", e); }

		out.writeFully(data, startIdx, len);
	}
	
	
	/**
	 * A shared instance; TypeOnlyPacker, for one, writes and reads class names through it.
	 */
	public final static StringPacker INSTANCE = new StringPacker();
}
