/*
 * Persisted form of one dispatch-map entry: a composite key naming the protocol class, dispatcher
 * class, field and user key, plus the value and its absolute expiry. DispatchMapInstance builds it
 * when snapshotting a revision and reads key, value and expiresAt back in putInitialValue; a null
 * value marks the key as removed from application state.
 */
package org.mirerex.impl.dispatch;

import java.io.Serializable;

import org.mirerex.AppStateItem;

public class DispatchMapItem implements AppStateItem {
    private Key key;
    private Object value;
    private long expiresAt;

    DispatchMapItem(DispatchMapInstance map, Object key, Object value, long expiresAt) {
        this.key = new Key(
                map.getProtocolClass(),
                map.getDispatcherClass(),
                map.getField().getDeclaringClass(),
                map.getField().getName(),
                key);
        this.value = value;
        this.expiresAt = expiresAt;
    }

    @Override
    public boolean isApplicationStateItemRemoved() {
        return value == null;
    }

    @Override
    public Serializable getApplicationStateItemKey() {
        return key;
    }

    /**
     * Compares everything but the user key, telling whether this item belongs to the map of a
     * given field on a given dispatcher and protocol.
     */
    public boolean matches(Class protocolClass, Class dispatcherClass, Class fieldDeclaringClass, String fieldName) {
        return key.protocolClass.equals(protocolClass) &&
               key.dispatcherClass.equals(dispatcherClass) &&
               key.fieldDeclaringClass.equals(fieldDeclaringClass) &&
               key.fieldName.equals(fieldName);
    }

    public Object getKey() {
        return key.key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Absolute milliseconds; 0 means no expiry.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        return key.toString();
    }

    /**
     * Identifies an item across all maps: equal user keys in different maps stay distinct because
     * the classes and field name take part in equality.
     */
    private static class Key implements Serializable {
        private final Class protocolClass;
        private final Class dispatcherClass;
        private final Class fieldDeclaringClass;
        private final String fieldName;
        private final Object key;

        public Key(Class protocolClass, Class dispatcherClass, Class fieldDeclaringClass, String fieldName, Object key) {
            this.protocolClass = protocolClass;
            this.dispatcherClass = dispatcherClass;
            this.fieldDeclaringClass = fieldDeclaringClass;
            this.fieldName = fieldName;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            // Every part must be non-null; the user key is, since Entry requires it.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key1 = (Key) o;

            return protocolClass.equals(key1.protocolClass) &&
                    dispatcherClass.equals(key1.dispatcherClass) &&
                    fieldDeclaringClass.equals(key1.fieldDeclaringClass) &&
                    fieldName.equals(key1.fieldName) &&
                    key.equals(key1.key);
        }

        @Override
        public int hashCode() {
            // Combines the same five parts used by equals with the usual 31 multiplier.
            int result = protocolClass.hashCode();
            result = 31 * result + dispatcherClass.hashCode();
            result = 31 * result + fieldDeclaringClass.hashCode();
            result = 31 * result + fieldName.hashCode();
            result = 31 * result + key.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Same format as Entry.toString, e.g. Owner.field[key] or
            // Owner(Outer$Dispatcher).field[key].
            StringBuilder sb = new StringBuilder();
            sb.append(fieldDeclaringClass.getSimpleName());
            if (!dispatcherClass.equals(fieldDeclaringClass)) {
                sb.append("(");
                Class enclosingClass = dispatcherClass.getEnclosingClass();
                if (enclosingClass != null) {
                    sb.append(enclosingClass.getSimpleName()).append("$");
                }
                sb.append(dispatcherClass.getSimpleName()).append(")");
            }
            return sb
                    .append(".").append(fieldName)
                    .append("[").append(key).append("]")
                    .toString();
        }
    }
}
