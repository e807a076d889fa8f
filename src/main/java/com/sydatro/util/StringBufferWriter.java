/*
 * Adapts a StringBuffer to the Writer interface: every write appends its characters straight to
 * the buffer, so flush and close have nothing to do.
 */
package com.sydatro.util;

import java.io.Writer;

public class StringBufferWriter extends Writer {

	private final StringBuffer _target;

	public StringBufferWriter(StringBuffer target) { _target = target; }

	@Override
	public void write(int c) { _target.append((char)c); }

	@Override
	public void write(char[] str) { _target.append(str); }

	@Override
	public void write(String str) { _target.append(str); }

	@Override
	public void write(String str, int offset, int length) {
		// substring throws if offset or length fall outside str.
		_target.append(str.substring(offset, offset+length));
	}

	@Override
	public void write(char[] str, int offset, int length) {
		_target.append(str, offset, length);
	}

	public void flush() { }
	public void close() { }
}
