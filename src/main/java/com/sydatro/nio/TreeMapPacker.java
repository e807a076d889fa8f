/*
 * Packs TreeMaps by adding the map's comparator to the generic map packing, written as a shared
 * reference through a separate comparator packer. writeExtra stores the comparator of the
 * SortedMap being written, and newMutableMap reads it back to build the empty TreeMap, so both
 * sides must use the same comparator packer. The nested TreeMapPackerPacker serializes a
 * TreeMapPacker itself, appending its comparator packer after what MapPackerPacker writes.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TreeMapPacker extends MapPacker
{
	/**
	 * Uses GenericPacker for keys, values and the comparator, with keys and values held as shared
	 * references.
	 */
	public final static TreeMapPacker GENERIC =
	  new TreeMapPacker(GenericPacker.INSTANCE, true, GenericPacker.INSTANCE, true); 
	
	public TreeMapPacker(Packer keyRef, boolean keyRefIsShared,
	                     Packer valueRef, boolean valueRefIsShared,
	                     Packer comparatorRef)
	{
		super(keyRef, keyRefIsShared, valueRef, valueRefIsShared);
		_comparatorPacker = comparatorRef;
	}
	
	public TreeMapPacker(Packer keyRef, boolean keyRefIsShared,
	                     Packer valueRef, boolean valueRefIsShared)
	{
		this(keyRef, keyRefIsShared, valueRef, valueRefIsShared, GenericPacker.INSTANCE);
	}
	
	//	___________________________________________ initial impl of abstract methods

	protected Map newMutableMap(int len, PackedDataSource in) throws IOException, ClassNotFoundException
	{
		Comparator comp = (Comparator)in.readSharedRef(_comparatorPacker);
		// If the comparator read back is null, TreeMap falls back to the natural order of its
		// keys.
		return new TreeMap(comp);
	}
	
	protected void writeExtra(PackedDataSink out, Map mapValue) throws IOException
	{
		// The cast means only SortedMap values can be written through this packer.
		out.writeSharedRef(_comparatorPacker, ((SortedMap)mapValue).comparator());
	}
	
	//	—————————————————————————————————————————————————————— TreeMapPackerPacker
	
	public static class TreeMapPackerPacker extends MapPackerPacker
	{
		protected MapPacker newMapPacker(
			Packer keyRef, boolean keyRefIsShared, Packer valueRef, boolean valueRefIsShared, PackedDataSource in)
			throws IOException, ClassNotFoundException
		{
			Packer comparatorRef = (Packer)in.readSharedRef(GenericPacker.INSTANCE);
			return new TreeMapPacker(keyRef, keyRefIsShared, valueRef, valueRefIsShared, comparatorRef);
		}
		
		public void writePacked(PackedDataSink out, Object valueObject) throws IOException
		{
			// The comparator packer goes after everything MapPackerPacker writes, matching
			// newMapPacker, which reads it once the key and value packers are already in hand.
			super.writePacked(out, valueObject);
			if (valueObject != null)
			{
				TreeMapPacker mapPacker = (TreeMapPacker)valueObject;
				out.writeSharedRef(GenericPacker.INSTANCE, mapPacker._comparatorPacker);
			}
		}
	}
	
	private static final Packer PACKER_PACKER = new TreeMapPackerPacker();
	
	public Packer getPacker()
	{
		return PACKER_PACKER;
	}
	
	//	—————————————————————————————————————————————————————— equals and hashCode
	
	public int hashCode()
	{
		// Multiplication binds tighter than ^, so this is (super.hashCode() * 139) XOR the
		// comparator packer's hash.
		return super.hashCode() * 139 ^ _comparatorPacker.hashCode();
	}
	
	public boolean equals(Object object)
	{
		return
			super.equals(object) &&
			_comparatorPacker.equals(((TreeMapPacker)object)._comparatorPacker);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		// Drops the last character of the superclass text so the comparator packer lands inside
		// it; a base text ending in ')' keeps its closing parenthesis, which is appended again
		// after the comparator packer.
		sb.setLength(sb.length() - 1);
		sb.append(',');
		sb.append(_comparatorPacker);
		sb.append(')');
		return sb.toString();
	}
	
	//	—————————————————————————————————————————————————————— instance data
	
	private final Packer _comparatorPacker;
}
