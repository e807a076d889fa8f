/*
 * Represents one house record with seven properties: a primary key, short and long names, two
 * node-key sets and two property maps. Each setter checks write access and wraps the assignment in
 * before/after change events, and each getter except the key's checks read access. Three ways of
 * copying state exist, and each must keep the same field order: Java externalization, the packed
 * binary form, and the DOM/XML bean form. Change detection goes through HouseDelta in both
 * directions. Equality and hashing compare all seven values, with the hash cached in the inherited
 * _hash field.
 */
package com.tallero.house;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.text.Format;

import org.w3c.dom.Element;

public class HouseImpl extends AbstractBusinessObject implements House, Externalizable, Packable, DOMCustomRecreatable {
	private static final long serialVersionUID = SerialVersionHelper.getUID(HouseImpl.class) ^ 0;

	/**
	 * First int of the packed form. The reader accepts only this value or a separate null
	 * sentinel, so changing the field layout needs a new value here.
	 */
	static final int PACKED_FORM_VERSION = -1324938228;

	private HousePK _pk;
	private String _shortName;
	private String _longName;
	private NodePKSet _nodes;
	private NodePKSet _allowedViewingNodes;
	private ImmutableProperties _superProperties;
	private ImmutableProperties _businessProperties;

	public HouseImpl() {
	}

	/**
	 * Goes through the setters, so length limits and null-to-empty defaults apply and change
	 * events fire. It then sets locking level 3, the same level clone gives its copy.
	 */
	public HouseImpl(HousePK pK, String shortName, String longName, NodePKSet nodes, NodePKSet allowedViewingNodes,
			ImmutableProperties superProperties, ImmutableProperties businessProperties) {
		setPK(pK);
		setShortName(shortName);
		setLongName(longName);
		setNodes(nodes);
		setAllowedViewingNodes(allowedViewingNodes);
		setSuperProperties(superProperties);
		setBusinessProperties(businessProperties);
		_setLockingLevel(3);
	}

	/**
	 * Assigns the fields directly, skipping checks, defaults and events. The caller supplies the
	 * hash, which must match hashCodeImpl's result for these values, or 0 so it is computed
	 * lazily.
	 */
	HouseImpl(HousePK pK, String shortName, String longName, NodePKSet nodes, NodePKSet allowedViewingNodes,
			ImmutableProperties superProperties, ImmutableProperties businessProperties, int hash) {
		_pk = pK;
		_shortName = shortName;
		_longName = longName;
		_nodes = nodes;
		_allowedViewingNodes = allowedViewingNodes;
		_superProperties = superProperties;
		_businessProperties = businessProperties;
		_hash = hash;
	}

	public void copyFrom(BusinessObject that) {
		// Builds the delta that turns this object into that one and applies it to this, so the
		// copy goes through the same path as any other delta.
		new HouseDelta(this, (House) that).applyTo(this);
	}

	public House clone() {
		checkNonConstPropertyRead();
		// Read access is checked before the copy is made. The copy's locking level is then reset
		// to 3, whatever level the source had.
		HouseImpl r = (HouseImpl) super.clone();
		r._setLockingLevel(3);
		return r;
	}

	public PrimaryKey getPrimaryKey() {
		return getPK();
	}

	public BusinessObjectDelta deltaTo(BusinessObject that) {
		return new HouseDelta(this, (House) that);
	}

	public BusinessObjectDelta deltaTo(BusinessObject that, long flags) {
		return new HouseDelta(this, (House) that, flags);
	}

	public BusinessObjectDelta deltaTo(BusinessObject that, boolean arePrimaryKeysChanged) {
		// true maps to flags -1L and false to -2L. The deltaFrom overload below uses the same
		// mapping.
		return new HouseDelta(this, (House) that, arePrimaryKeysChanged ? -1L : -2L);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject that) {
		return new HouseDelta((House) that, this);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject that, long flags) {
		return new HouseDelta((House) that, this, flags);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject that, boolean arePrimaryKeysChanged) {
		return new HouseDelta((House) that, this, arePrimaryKeysChanged ? -1L : -2L);
	}

	public HousePK getPK() {
		return _pk;
	}

	public void setPK(HousePK value) {
		// The key is checked as a constant property, unlike every other setter, which checks a
		// non-constant write.
		checkConstPropertyWrite();
		// The token from the before-event is handed to the after-event in finally, so listeners
		// see a matched pair even when the setter throws.
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			_pk = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public String getShortName() {
		checkNonConstPropertyRead();
		return _shortName;
	}

	public void setShortName(String value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			// Null is kept as null. A non-null value longer than the limit throws, leaving the old
			// value in place, but the after-change event still fires.
			if (value != null) {
				int maxLength = MAX_SHORT_NAME_LENGTH;
				if (value.length() > maxLength)
					throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is "
							+ maxLength);
			}
			_shortName = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public String getLongName() {
		checkNonConstPropertyRead();
		return _longName;
	}

	public void setLongName(String value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes "", so this setter never stores a null long name.
			if (value == null)
				value = "";
			if (value != null) {
				int maxLength = MAX_LONG_NAME_LENGTH;
				if (value.length() > maxLength)
					throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is "
							+ maxLength);
			}
			_longName = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public NodePKSet getNodes() {
		checkNonConstPropertyRead();
		return _nodes;
	}

	public void setNodes(NodePKSet value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes the shared empty set. The same rule holds for allowedViewingNodes, and
			// for both property maps with ImmutableProperties.EMPTY.
			if (value == null)
				value = NodePKSet.EMPTY;
			_nodes = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public NodePKSet getAllowedViewingNodes() {
		checkNonConstPropertyRead();
		return _allowedViewingNodes;
	}

	public void setAllowedViewingNodes(NodePKSet value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			if (value == null)
				value = NodePKSet.EMPTY;
			_allowedViewingNodes = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public ImmutableProperties getSuperProperties() {
		checkNonConstPropertyRead();
		return _superProperties;
	}

	public void setSuperProperties(ImmutableProperties value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			if (value == null)
				value = ImmutableProperties.EMPTY;
			_superProperties = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public ImmutableProperties getBusinessProperties() {
		checkNonConstPropertyRead();
		return _businessProperties;
	}

	public void setBusinessProperties(ImmutableProperties value) {
		checkNonConstPropertyWrite();
		Object eventObject = fireBusinessObjectBeforeTransientChange();
		try {
			if (value == null)
				value = ImmutableProperties.EMPTY;
			_businessProperties = value;
		} finally {
			fireBusinessObjectAfterTransientChange(eventObject);
		}
	}

	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		// Clears any cached hash before the fields change, so hashCode recomputes it from the
		// values read.
		_hash = 0;
		// Each value goes through its setter, so length checks and null defaults apply to incoming
		// data. The read order must match writeExternal.
		setPK((HousePK) IOUtil.readObject(in));
		setShortName((String) IOUtil.readObject(in));
		setLongName((String) IOUtil.readObject(in));
		setNodes((NodePKSet) IOUtil.readObject(in));
		setAllowedViewingNodes((NodePKSet) IOUtil.readObject(in));
		setSuperProperties((ImmutableProperties) IOUtil.readObject(in));
		setBusinessProperties((ImmutableProperties) IOUtil.readObject(in));
		// Deserialized objects get locking level 1, the same level as those read from the packed
		// form.
		_setLockingLevel(1);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes the raw fields, not the getters, so no access checks run. The order is the one
		// readExternal expects.
		IOUtil.writeObject(out, _pk);
		IOUtil.writeObject(out, _shortName);
		IOUtil.writeObject(out, _longName);
		IOUtil.writeObject(out, _nodes);
		IOUtil.writeObject(out, _allowedViewingNodes);
		IOUtil.writeObject(out, _superProperties);
		IOUtil.writeObject(out, _businessProperties);
	}

	public static final HouseImpl.P PACKER = new HouseImpl.P();

	public Packer getPacker() {
		return PACKER;
	}

	public static class P extends AbstractPacker {
		public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
			return _readPackedImpl(in);
		}

		public void writePacked(PackedDataSink out, Object obj) throws IOException {
			_writePackedImpl(out, (HouseImpl) obj);
		}
	}

	static HouseImpl _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();
		// The null sentinel returns null before any fields are read. Any unknown value means a
		// different layout or a misaligned stream.
		switch (ver) {
		case 1324938227:
			return null;
		case -1324938228:
			break;
		default:
			throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + ver);
		}
		HouseImpl r = new HouseImpl();
		// Fields are set directly, without setters or events, so values pass through as they were
		// written, nulls included.
		r._pk = (HousePK) HousePK.PACKER.readPacked(in);
		r._shortName = (String) StringPacker.INSTANCE.readPacked(in);
		r._longName = (String) StringPacker.INSTANCE.readPacked(in);
		r._nodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
		r._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
		r._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);
		r._businessProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);
		// The cached hash is restored from the stream instead of being recomputed; it is written
		// last by _writePackedImpl.
		r._hash = in.readInt();
		r._setLockingLevel(1);
		return r;
	}

	static void _writePackedImpl(PackedDataSink out, HouseImpl obj) throws IOException {
		// Null writes only the sentinel int, which _readPackedImpl turns back into null.
		if (obj == null) {
			out.writeInt(1324938227);
			return;
		}
		out.writeInt(PACKED_FORM_VERSION);
		HousePK.PACKER.writePacked(out, obj._pk);
		StringPacker.INSTANCE.writePacked(out, obj._shortName);
		StringPacker.INSTANCE.writePacked(out, obj._longName);
		NodePKSet.PACKER.writePacked(out, obj._nodes);
		NodePKSet.PACKER.writePacked(out, obj._allowedViewingNodes);
		ImmutableProperties.PACKER.writePacked(out, obj._superProperties);
		ImmutableProperties.PACKER.writePacked(out, obj._businessProperties);
		// Writes the cached hash as stored. If hashCode was never called this is 0, and the reader
		// then recomputes it on demand.
		out.writeInt(obj._hash);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Unequal hash codes reject quickly. Because of this, any other House implementation
		// compares equal only if its hashCode gives the same value.
		if (obj == null || this.hashCode() != obj.hashCode())
			return false;
		return equalsImpl(obj);
	}

	private boolean equalsImpl(Object obj) {
		// Accepts any House, not only HouseImpl. It compares through the getters, so read checks
		// run on both objects.
		if (!(obj instanceof House))
			return false;
		House that = (House) obj;
		Object lhs1;
		Object rhs1;
		// Each pair is equal if both are the same reference (both null included) or both are
		// non-null and equals() holds. All seven properties must match.
		return (((lhs1 = this.getPK()) == (rhs1 = that.getPK())) || (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getShortName()) == (rhs1 = that.getShortName()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getLongName()) == (rhs1 = that.getLongName()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getNodes()) == (rhs1 = that.getNodes()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getAllowedViewingNodes()) == (rhs1 = that.getAllowedViewingNodes()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getSuperProperties()) == (rhs1 = that.getSuperProperties()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)))
				&& (((lhs1 = this.getBusinessProperties()) == (rhs1 = that.getBusinessProperties()))
						|| (lhs1 != null && rhs1 != null && lhs1.equals(rhs1)));
	}

	public int hashCode() {
		// 0 means "not computed yet". hashCodeImpl never returns 0, so once computed the value is
		// never recomputed.
		if (_hash == 0)
			_hash = hashCodeImpl();
		return _hash;
	}

	private int hashCodeImpl() {
		// Starts from 170 and, for each property in declaration order, multiplies by 29 and then
		// XORs in the value's hash, with 0 for null. With every property null the long is
		// 170·29^7.
		long hash = 170;
		hash *= 29;
		hash ^= getPK() == null ? 0 : getPK().hashCode();
		hash *= 29;
		hash ^= getShortName() == null ? 0 : getShortName().hashCode();
		hash *= 29;
		hash ^= getLongName() == null ? 0 : getLongName().hashCode();
		hash *= 29;
		hash ^= getNodes() == null ? 0 : getNodes().hashCode();
		hash *= 29;
		hash ^= getAllowedViewingNodes() == null ? 0 : getAllowedViewingNodes().hashCode();
		hash *= 29;
		hash ^= getSuperProperties() == null ? 0 : getSuperProperties().hashCode();
		hash *= 29;
		hash ^= getBusinessProperties() == null ? 0 : getBusinessProperties().hashCode();
		// Folds the 64-bit value into an int by XORing its high and low halves. A result of 0 is
		// replaced with 170 so it cannot collide with the not-computed marker.
		int rHash = (int) (hash >>> 32) ^ (int) hash;
		if (rHash == 0)
			rHash = 170;
		return rHash;
	}

	public String toString() {
		// Renders the object as an XML fragment through the same bean encoding that
		// encodeToElement uses.
		return XMLUtil.getXMLFragment(this);
	}

	public String defaultElementName() {
		return "House";
	}

	public void encodeToElement(DOMEncoder sink, Element el) {
		sink.encodeAsJavaBean(el, this);
	}

	public static Object decodeFromElement(DOMDecoder source, Element el) {
		return source.decodeAsJavaBean(el, HouseImpl.class);
	}

	private static final FastMessageFormat summaryFmt;

	static {
		FastMessageFormat f;
		try {
			// The pattern comes from the Res bundle under the summary key. A missing resource or a
			// bad pattern throws a RuntimeException and is caught below.
			String pattern = Res.getBundle().getString(Res.SUMMARY_FMT);
			f = new FastMessageFormat(pattern);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Falls back to a pattern that only names the failing key, so the class still loads
			// and getSummary still returns text.
			f = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
		}
		summaryFmt = f;
	}

	public String getSummary() {
		return format(summaryFmt);
	}

	public String format(Format fmt) {
		// Fills four slots: {0} is the key's minor number, or -1 without a key; {1} is the short
		// name; {2} is the long name; {3} is the node count.
		Object[] args = new Object[4];
		int i = 0;
		args[i++] = getPK() == null ? -1 : getPK().getLockOrderMinor();
		args[i++] = getShortName();
		args[i++] = getLongName();
		// Relies on the nodes set being non-null, which the setter ensures by substituting the
		// empty set.
		args[i++] = getNodes().size();
		// java.text.Format instances are not thread-safe, so any format not marked Immutable is
		// locked while it formats.
		if (fmt instanceof Immutable)
			return fmt.format(args);
		else
			synchronized (fmt) {
				return fmt.format(args);
			}
	}
}
