/*
 * Stores a null key under one private sentinel object, so this concurrent map accepts null in get,
 * put, remove and containsKey.
 */
package emds.util.collection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map that also takes the key null.
 */
public class ConcurrentHashMapEmptyKey<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Object's identity equality means no key a caller passes can equal this one and clash with
     * it.
     */
    private static final Object EMPTY = new Object();

    @SuppressWarnings("unchecked")
    private K key(Object key) {
        return key == null ? (K) EMPTY : (K) key;
    }

    @Override
    public V get(Object key) {
        return super.get(key(key));
    }

    @Override
    public V put(K key, V value) {
        return super.put(key(key), value);
    }

    @Override
    public V remove(Object key) {
        return super.remove(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key(key));
    }
}
