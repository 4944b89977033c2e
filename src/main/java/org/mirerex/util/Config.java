/*
 * Holds settings in an insertion-ordered map and converts values on read, so the same key can be
 * given as a number, a boolean or a string.
 */
package org.mirerex.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a protocol and its parts; values come as numbers, booleans or strings
 */
public class Config implements Serializable {
    private final Map<String, Serializable> map = new LinkedHashMap<>();

    public Config() {
    }

    public Config(Map<String, ? extends Serializable> map) {
        // Null values are dropped here, so the getters treat a null and an absent key alike.
        if (map != null) {
            map.forEach((key, value) -> {
                if (value != null) {
                    this.map.put(key, value);
                }
            });
        }
    }

    public Map<String, Serializable> getMap() {
        return map;
    }

    public Config put(String key, Serializable value) {
        map.put(key, value);
        return this;
    }

    public String getString(String key) {
        Serializable value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public Integer getInteger(String key) {
        Serializable value = map.get(key);
        // Numbers are truncated to int, so 2.9 gives 2; other values are trimmed and parsed, so "
        // 42 " gives 42 and "abc" throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString().trim());
    }

    public int getInteger(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String key) {
        Serializable value = map.get(key);
        // Anything but a Boolean is trimmed and parsed ignoring case: "TRUE" is true, while "yes"
        // or an absent key is false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
