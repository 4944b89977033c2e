/*
 * Tracks key-value pairs with absolute expiry times in epoch milliseconds. A Guava
 * LinkedHashMultimap lets one key hold several values in insertion order, while an array min-heap
 * on expiresAt gives the next deadline. Each Entry records its heap slot, so removal by key and
 * value can unlink it from the middle of the heap. Values are matched by reference, so equal but
 * distinct objects under one key stay separate entries.
 */
package org.mirerex.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class TimeoutMultimap<K,V> {
    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    private Multimap<K, Entry> map = LinkedHashMultimap.create();
    private Entry[] heap = (Entry[]) Array.newInstance(Entry.class, DEFAULT_INITIAL_CAPACITY);
    private int heapSize;
    private int heapSizeLimit = 32768;

    public TimeoutMultimap() {
    }

    public void put(K key, V value, long expiresAt) {
        // Putting the same key and value object again drops the old deadline, so one pair never
        // has two heap entries.
        remove(key, value);
        Entry entry = new Entry(key, value, expiresAt);
        map.put(key, entry);
        addToHeap(entry);
    }

    public boolean remove(K key, V value) {
        // get returns a live view, empty for an unknown key, so removeIf deletes from the multimap
        // itself and returns false when nothing matches.
        return map.get(key).removeIf((entry) -> {
            if (entry.value == value) {
                removeFromHeap(entry);
                return true;
            }
            return false;
        });
    }

    public V removeFirst(K key) {
        Iterator<Entry> it = map.get(key).iterator();
        if (!it.hasNext())
            return null;
        Entry entry = it.next();
        it.remove();
        removeFromHeap(entry);
        return entry.value;
    }

    public Pair<K, V> takeExpired() {
        if (heapSize == 0)
            return null;
        Entry entry = heap[0];
        // The root holds the smallest deadline; popping it moves the last entry into slot 0, sinks
        // it, and then clears the taken entry's slot index.
        if (entry.expiresAt <= SystemTime.getMilliseconds()) {
            int s = --heapSize;
            Entry x = heap[s];
            heap[s] = null;
            if (s != 0)
                siftDown(0, x);
            entry.heapIndex = -1;
        }
        else if (heapSize > heapSizeLimit) {
            // evict the oldest inserted entry even though it has not expired yet
            entry = map.entries().iterator().next().getValue();
            removeFromHeap(entry);
        }
        else
            return null;
        // Entry has no equals override, so this removes exactly this entry from the key's values.
        map.remove(entry.key, entry);
        return Pair.wrap(entry.key, entry.value);
    }

    public Date getNextTimeout() {
        return heapSize > 0 ? new Date(heap[0].expiresAt) : null;
    }

    private void removeFromHeap(Entry entry) {
        if (entry.heapIndex == -1)
            return;

        int s = --heapSize;
        Entry x = heap[s];
        heap[s] = null;
        // Repair is skipped when the removed entry sat in the last slot. Otherwise the moved entry
        // sinks if it is larger than a child, or else rises if it is smaller than its new parent;
        // heap[i] == x shows that it did not sink.
        if (s != 0 && entry.heapIndex != s) {
            int i = entry.heapIndex;
            siftDown(i, x);
            if (heap[i] == x)
                siftUp(i, x);
        }
        entry.heapIndex = -1;
    }

    private void addToHeap(Entry entry) {
        int i = heapSize;
        if (i == heap.length)
            heap = Arrays.copyOf(heap, heap.length << 1);
        siftUp(i, entry);
        heapSize = i + 1;
    }

    private void siftUp(int k, Entry x) {
        while (k > 0) {
            int parent = (k - 1) >>> 1;
            Entry e = heap[parent];
            if (x.expiresAt >= e.expiresAt)
                break;
            heap[k] = e;
            e.heapIndex = k;
            k = parent;
        }
        heap[k] = x;
        x.heapIndex = k;
    }

    private void siftDown(int k, Entry x) {
        int half = heapSize >>> 1;
        while (k < half) {
            int child = (k << 1) + 1;
            Entry c = heap[child];
            int right = child + 1;
            if (right < heapSize && heap[right].expiresAt < heap[child].expiresAt)
                c = heap[child = right];
            if (c.expiresAt > x.expiresAt)
                break;
            heap[k] = c;
            c.heapIndex = k;
            k = child;
        }
        heap[k] = x;
        x.heapIndex = k;
    }

    private class Entry {
        private K key;
        private V value;
        private int heapIndex = -1;
        private long expiresAt;

        public Entry(K key, V value, long expiresAt) {
            this.key = key;
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
