/*
 * Holds key-value entries with an absolute expiry in epoch milliseconds, indexed twice: an
 * insertion-ordered map for lookup and oldest-first eviction, and an array min-heap on expiresAt
 * whose root is the next deadline. Each Entry records its heap slot so it can be unlinked from the
 * middle of the heap. Callers poll takeExpired until it returns null and use getNextTimeout to
 * schedule the next poll.
 */
package org.mirerex.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mirerex.MireRex;

public class TimeoutMap<K,V> {
    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    private Map<K, Entry> map = new LinkedHashMap<K, Entry>();
    private Entry[] heap = (Entry[]) Array.newInstance(Entry.class, DEFAULT_INITIAL_CAPACITY);
    private int heapSize;
    /**
     * Above this many heap entries takeExpired evicts the oldest-inserted entry even if it has not
     * expired; with 32769 live entries, one call drops one entry.
     */
    private int heapSizeLimit = 32768;
    private boolean fireOnFinalizingActivity;

    public TimeoutMap() {
        this(false);
    }

    public TimeoutMap(boolean fireOnFinalizingActivity) {
        this.fireOnFinalizingActivity = fireOnFinalizingActivity;
    }

    public V put(K key, V value, long expiresAt) {
        // Removing first sends a re-put key to the end of insertion order and clears its old heap
        // slot, so each key has exactly one entry.
        V prev = remove(key);
        Entry entry = new Entry(key, value, expiresAt);
        map.put(key, entry);
        addToHeap(entry);
        return prev;
    }

    public V remove(K key) {
        Entry entry = map.remove(key);
        if (entry == null)
            return null;
        removeFromHeap(entry);
        return entry.value;
    }

    public Pair<K, V> takeExpired() {
        if (heapSize == 0)
            return null;
        Entry entry = heap[0];
        // The root has the smallest expiresAt; popping it moves the last entry into slot 0 and
        // sifts it down.
        if (entry.expiresAt <= SystemTime.getMilliseconds()) {
            int s = --heapSize;
            Entry x = heap[s];
            heap[s] = null;
            if (s != 0)
                siftDown(0, x);
            entry.heapIndex = -1;
        }
        else if (heapSize > heapSizeLimit || (fireOnFinalizingActivity && MireRex.getInstance().isFinalizingActivity())) {
            // evict the oldest inserted entry even though it has not expired yet
            entry = map.entrySet().iterator().next().getValue();
            removeFromHeap(entry);
        }
        else
            return null;
        map.remove(entry.key);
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
        // When the removed entry sat in the last slot nothing moves. Otherwise the last entry
        // fills the gap and may need to move either way: with heap 1,5,2,6,7,3, removing 6 puts 3
        // in slot 3, where it cannot sink, so it rises past 5, giving 1,3,2,5,7.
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
