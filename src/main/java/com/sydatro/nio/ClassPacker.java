/*
 * Packs a Class as its name through StringPacker and resolves names back with
 * ReflectUtil.getClassForName. Each resolved name is cached in a concurrent map shared by everyone
 * using INSTANCE.
 */
package com.sydatro.nio;

import com.sydatro.util.ReflectUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassPacker extends AbstractPacker {

  public static final ClassPacker INSTANCE = new ClassPacker();

  private final Map<String, Class<?>> _classByName = new ConcurrentHashMap<String, Class<?>>();

  @Override
  public Object readPacked(final PackedDataSource source) throws IOException, ClassNotFoundException {
    final String s = (String) StringPacker.INSTANCE.readPacked(source);
    // Returning early keeps null away from the map, which as a ConcurrentHashMap does not accept
    // null keys.
    if (s == null) {
      return null;
    }
    Class<?> c = _classByName.get(s);
    if (c != null) {
      return c;
    }
    // Two readers may both miss and resolve the same name; the later put just replaces the entry.
    c = ReflectUtil.getClassForName(s);
    _classByName.put(s, c);
    return c;
  }

  @Override
  public void writePacked(PackedDataSink sink, Object object) throws IOException {
    final Class<?> c = ((Class<?>) object);
    StringPacker.INSTANCE.writePacked(sink, (c == null) ? null : c.getName()); // Nullable
  }

}
