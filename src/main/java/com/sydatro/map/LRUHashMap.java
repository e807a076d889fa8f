package com.sydatro.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A variant of the <code>LinkedHashMap</code> that limits the number
 * of entries in the map (least recently accessed entries are removed).
 */
public class LRUHashMap<K, V> extends LinkedHashMap<K, V> {

    private int _maxSize;

    public LRUHashMap(int maxSize) {
        this(maxSize, maxSize);
    }

    public LRUHashMap(int initialCapacity, int maxSize) {
        // Access order is on, so get refreshes recency and the eldest entry is the least recently
        // accessed.
        super(initialCapacity, 0.75f, true);
        _maxSize = maxSize;
    }
    
    protected @Override boolean removeEldestEntry(
            Map.Entry<K, V> eldest) {
        return size() > _maxSize;
    }

    public int getMaxSize() {
        return _maxSize;
    }

    public void setMaxSize(int maxSize) {
        // Evicts from the eldest end before the limit is lowered.
        Iterator itr = entrySet().iterator();
	while (itr.hasNext() && (size() > maxSize)) {
	    itr.next();
	    itr.remove();
	}
	_maxSize = maxSize;
    }   
} // LRUHashMap
