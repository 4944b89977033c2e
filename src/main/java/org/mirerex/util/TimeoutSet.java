/*
 * A set of elements with expiry times, built on TimeoutMap with null values; takeExpired yields
 * just the element, or null when none is due or evictable.
 */
package org.mirerex.util;

import java.util.Date;

public class TimeoutSet<E> {
    private TimeoutMap<E, Void> map = new TimeoutMap<>();

    public void add(E element, long expiresAt) {
        map.put(element, null, expiresAt);
    }

    public void remove(E element) {
        map.remove(element);
    }

    public E takeExpired() {
        Pair<E, Void> pair = map.takeExpired();
        return pair != null ? pair.getLeft() : null;
    }

    public Date getNextTimeout() {
        return map.getNextTimeout();
    }
}
