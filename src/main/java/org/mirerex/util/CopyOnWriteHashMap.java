/*
 * Each write copies the whole map under the object lock and publishes the copy through a volatile
 * field, so readers take no lock and see one complete, unmodifiable snapshot.
 */
package org.mirerex.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lock-free reads of an immutable snapshot, synchronized copy-on-write mutations
 */
public class CopyOnWriteHashMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> map;

    public CopyOnWriteHashMap() {
        map = Collections.emptyMap();
    }

    public CopyOnWriteHashMap(Map<? extends K, ? extends V> m) {
        map = Collections.unmodifiableMap(new HashMap<>(m));
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Iteration runs over the snapshot current at the call and does not see later writes.
        return map.entrySet();
    }

    @Override
    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<>(map);
        V old = copy.put(key, value);
        map = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized V putIfAbsent(K key, V value) {
        V existing = map.get(key);
        // A key mapped to null counts as absent and is overwritten; the nested put takes the same
        // lock again, which Java allows.
        return existing != null ? existing : put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        Map<K, V> copy = new HashMap<>(map);
        V old = copy.remove(key);
        map = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized void clear() {
        map = Collections.emptyMap();
    }
}
