package emds.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most a given number of entries; the oldest entry goes first.
 */
public class FifoCache<K, V> {

    private final Map<K, V> entries;

    public FifoCache(final int size) {
        entries = new LinkedHashMap<K, V>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > size;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
