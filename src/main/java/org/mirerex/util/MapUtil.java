/*
 * Get-or-create helpers for maps of collections: each call stores a new empty collection on a
 * key's first use and returns the stored one, so callers add to it in place.
 */
package org.mirerex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtil {
    public static <K, V> List<V> getArrayList(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public static <K, V> Set<V> getHashSet(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>());
    }

    public static <K, K2, V2> Map<K2, V2> getHashMap(Map<K, Map<K2, V2>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashMap<>());
    }
}
