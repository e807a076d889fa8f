/*
 * Primary key for houses, built on a packed int with lock-order major 170. Callers get keys
 * through FACTORY instead of constructors, and deserialization, packed reads and XML decoding all
 * send their values back through that factory.
 */
package com.tallero.house;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class HousePK extends AbstractPrimaryKey {
	private static final long serialVersionUID = SerialVersionHelper.getUID(HousePK.class);
	public static final int LOCK_ORDER_MAJOR = 170;

	public static class Factory extends AbstractPrimaryKey.AbstractFactory {
		protected AbstractPrimaryKey newInstance(int packed) {
			return new HousePK(packed);
		}
	}

	public static final HousePK.Factory FACTORY = new HousePK.Factory();

	public static HousePK get(int minor) {
		// Looks the key up in the factory by minor number, passing no existing instance.
		return (HousePK) FACTORY.get(minor, null);
	}

	public static HousePK get(String str) throws NumberFormatException {
		return (HousePK) FACTORY.get(str);
	}

	HousePK(int packed) {
		super(LOCK_ORDER_MAJOR, packed);
	}

	public HousePK() {
	}

	public int getLockOrderMajor() {
		return LOCK_ORDER_MAJOR;
	}

	public Object readResolve() {
		// Replaces a deserialized key with what the factory gives for its packed value, handing
		// this in as the candidate.
		return FACTORY.get((int) _packed, this);
	}

	public static final HousePK.P PACKER = new HousePK.P();

	public static class P extends AbstractPacker {
		public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
			int keyMinor = in.readInt();
			// -1234 is the marker writePacked uses for a null key. Any other int is a packed value
			// passed to the factory.
			if (keyMinor == -1234)
				return null;
			return HousePK.FACTORY.get(keyMinor, null);
		}

		public void writePacked(PackedDataSink out, Object obj) throws IOException {
			if (obj == null)
				out.writeInt(-1234);
			else
				out.writeInt((int) ((HousePK) obj)._packed);
		}
	}

	public Packer getPacker() {
		return PACKER;
	}

	public String toString() {
		return "House:" + (int) _packed;
	}

	public static Object decodeFromElement(DOMDecoder source, Element el) {
		// Parses the element's child text through get(String), which throws NumberFormatException
		// on text that is not a number.
		return get(source.getChildTextValue(el));
	}

}
