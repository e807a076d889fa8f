/*
 * Writes any object after a one-byte tag that tells the reader how to decode it, and reads by
 * dispatching on that tag. The tag is a GenericBuiltIns slot, or CHAINED_PACKER when the object's
 * own packer is itself written as a shared reference using this same class. When writing, the
 * choice is tried in this order: null, Packable, exact registered class, Serializable,
 * DOMRecreatable, and otherwise NotSerializableException. Reading follows the same order of bytes:
 * tag, then the chained packer if any, then the object body.
 */
package com.sydatro.nio;

import com.sydatro.xml.DOMRecreatable;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;

/**
 * Packs complex objects on the wire, using their Packers.  Each object is
 * preceded by a byte naming the packer used for it.
 * <p>
 * Objects implementing {@link Packable} are written with their own packer.
 * Otherwise, built-in types are written with the packer registered in
 * {@link GenericBuiltIns}; failing that, {@link java.io.Serializable} objects
 * use the {@link SerializablePacker} and {@link DOMRecreatable} objects use the
 * {@link DOMRecreatablePacker}.
 * <p>
 * Built-ins, as registered in GenericBuiltIns:
 * <ul>
 *   <li>Primitive wrappers: the single-value numbers, Character and Boolean</li>
 *   <li>String</li>
 *   <li>TimeZone classes used by Day</li>
 *   <li>BigDecimal and BigInteger</li>
 *   <li>Class</li>
 *   <li>ArrayList, and the empty and singleton lists of Collections</li>
 *   <li>LinkedList</li>
 *   <li>HashMap, and the empty and singleton maps of Collections</li>
 *   <li>TreeMap</li>
 *   <li>HashSet, and the empty and singleton sets of Collections</li>
 *   <li>TreeSet</li>
 *   <li>boolean[], byte[], short[], int[], long[]</li>
 *   <li>Object[] and String[]</li>
 * </ul>
 *
 */
public class GenericPacker extends AbstractPacker {
    public static final GenericPacker INSTANCE = new GenericPacker();
    /**
     * A tag that is checked before any slot lookup, so it is never passed to
     * GenericBuiltIns.getPacker.
     */
    private static final byte CHAINED_PACKER = -33;

    // javadoc is in superclass
    public Object readPacked(PackedDataSource xi) throws IOException, ClassNotFoundException {
        byte slot = xi.readByte();
        Packer packer;
        // Nothing follows a null tag, so no packer is consulted.
        if (slot == GenericBuiltIns.NULL_PACKER_SLOT) {return null;}
        if (slot == CHAINED_PACKER) {
            // The packer was written by writeSharedRef with INSTANCE, so it is read back with
            // INSTANCE to keep both ends in step.
            packer = (Packer)xi.readSharedRef(INSTANCE);
        } else {
            packer = GenericBuiltIns.INSTANCE.getPacker(slot);
        }
        return packer.readPacked(xi);
    }

    /**
     * Unlike the one-argument form, this has no null check; tag 0 reaches the NullPacker in slot
     * 0, which is given maxlen.
     */
    public Object readPacked(PackedDataSource xi, int maxlen) throws IOException, ClassNotFoundException {
        byte slot = xi.readByte();
        Packer packer;
        if (slot == CHAINED_PACKER) {
            packer = (Packer)xi.readSharedRef(INSTANCE);
        } else {
            packer = GenericBuiltIns.INSTANCE.getPacker(slot);
        }
        return packer.readPacked(xi,maxlen);
    }

    public void writePacked(PackedDataSink xo, Object o) throws IOException {
        Packer packer;

        if (o == null) {
            xo.writeByte((byte)GenericBuiltIns.NULL_PACKER_SLOT);
        } else {
            if (o instanceof Packable) {
                packer = ((Packable)o).getPacker();
                // An exact class match: only a packer of exactly TypeOnlyPacker gets the bare tag,
                // and the reader then uses the TypeOnlyPacker in slot 2 rather than the object's
                // own instance; any other packer, subclasses included, goes the chained route.
                if (packer.getClass() == TypeOnlyPacker.class) {
                    // the common case where we can just send a type and be done
                    xo.writeByte((byte)GenericBuiltIns.TYPE_ONLY_PACKER_SLOT);
                } else {
                    xo.writeByte(CHAINED_PACKER);
                    xo.writeSharedRef(INSTANCE,packer);
                }
            } else {
                // it's very important that this bit of logic matches up with
                // GenericBuiltIns
                int slot = GenericBuiltIns.INSTANCE.getSlotForInstance(o);
                // Only exact registered classes have a slot; a HashMap subclass, for example,
                // falls through to the Serializable branch because HashMap is Serializable.
                if (slot >= 0) {
                    xo.writeByte((byte)slot);
                    packer = GenericBuiltIns.INSTANCE.getPacker(slot);
                } else if (o instanceof Serializable) {
                    xo.writeByte((byte)GenericBuiltIns.SERIALIZABLE_PACKER_SLOT);
                    packer = SerializablePacker.INSTANCE;
                } else if (o instanceof DOMRecreatable) {
                    xo.writeByte((byte)GenericBuiltIns.DOM_RECREATABLE_PACKER_SLOT);
                    packer = DOMRecreatablePacker.INSTANCE;
                } else {
                    throw new NotSerializableException(o.getClass() + " does not implement Packable, Serializable, or DOMRecreatable");
                }
            }
            // Runs after the tag and any chained packer have been written, matching the order in
            // which readPacked consumes them.
            packer.writePacked(xo,o);
        }
    }
}
