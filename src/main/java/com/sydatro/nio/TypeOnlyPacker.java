/*
 * Packs an object as nothing but its class name and reads it back as an instance made with that
 * class's no-argument constructor. Decoded instances are cached per class name, so every read of a
 * given name returns the same object. None of the written object's field state is carried.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class TypeOnlyPacker implements Packer
{
	//	one shared instance per decoded class name

	private static final ConcurrentHashMap<String,Object> decodedInstanceCache = new ConcurrentHashMap<String,Object>();
	
	public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException
	{
		String cname = (String)StringPacker.INSTANCE.readPacked(in);
		if (cname == null)
			return null;
		
		Object inst = decodedInstanceCache.get(cname);
		if (inst != null)
			return inst;
		
		Class cls = Class.forName(cname);
		try {
			inst = cls.newInstance();
		}
		catch (Exception e) { throw new RuntimeException("unable to create instance of class " + cname, e); }
		
		// If two threads create an instance for the same name at once, putIfAbsent keeps whichever
		// was stored first and the other caller returns that one, discarding its own.
		Object defaultInst = decodedInstanceCache.putIfAbsent(cname, inst);
		return defaultInst != null ? defaultInst : inst;
	}
	
	public Object readPacked(PackedDataSource in, int index)
		throws IOException, ClassNotFoundException
	{
		Object instance = readPacked(in);
		// Registers the instance under the given shared-reference index in the source, so later
		// references to that index resolve to it.
		in.install(index, instance);
		return instance;
	}

	public void writePacked(PackedDataSink out, Object valueObject) throws IOException
	{
		StringPacker.INSTANCE.writePacked(out, valueObject == null ? null : valueObject.getClass().getName());
	}
	
	public Packer getPacker()
	{
		return this;
	}
	
	public boolean mergesSharedRefs()
	{
		return false;
	}
	
	public String toString()
	{
		return "TypeOnlyPacker";
	}
	
	public final static TypeOnlyPacker INSTANCE = new TypeOnlyPacker();

	public int hashCode()
	{
		// arbitrary constant
		return 0x32c8d69f;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// The class is final, so any two TypeOnlyPackers are equal, which fits the constant
		// hashCode.
		return obj.getClass() == getClass();
	}
}
