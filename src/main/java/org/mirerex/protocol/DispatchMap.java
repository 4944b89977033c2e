/*
 * Typed facade over a DispatchMapInstance that the framework attaches later through bind. Every
 * map operation delegates to that instance and casts the result back to V. The timeout handler and
 * the fire-on-finalizing-activity flag are captured at construction and pushed into the instance
 * at bind time. Calling get, put or remove before binding dereferences the null instance field.
 */
package org.mirerex.protocol;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.mirerex.impl.dispatch.DispatchMapBase;
import org.mirerex.impl.dispatch.DispatchMapInstance;

public final class DispatchMap<K extends Serializable, V extends Serializable> extends DispatchMapBase {
    private DispatchMapInstance instance;
    private TimeoutHandler<K, V> timeoutHandler;
    private boolean fireOnFinalizingActivity;

    /**
     * Without a handler the flag defaults to true, while the one-argument constructor leaves it
     * false.
     */
    public DispatchMap() {
        fireOnFinalizingActivity = true;
    }

    public DispatchMap(TimeoutHandler<K, V> timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    public DispatchMap(TimeoutHandler<K, V> timeoutHandler, boolean fireOnFinalizingActivity) {
        this.timeoutHandler = timeoutHandler;
        this.fireOnFinalizingActivity = fireOnFinalizingActivity;
    }

    public V get(K key) {
        return (V)instance.get(key);
    }

    public V put(K key, V value) {
        return (V)instance.put(key, value);
    }

    public V put(K key, V value, long timeout) {
        // Negative timeouts throw IllegalArgumentException before reaching the instance.
        Preconditions.checkArgument(timeout >= 0);

        return (V)instance.put(key, value, timeout);
    }

    public V putIfAbsent(K key, V value, long timeout) {
        Preconditions.checkArgument(timeout >= 0);

        return (V)instance.putIfAbsent(key, value, timeout);
    }

    public V remove(K key) {
        return (V)instance.remove(key);
    }

    @Override
    protected void bind(DispatchMapInstance instance) {
        this.instance = instance;
        this.instance.setTimeoutHandler(timeoutHandler);
        this.instance.setFireOnFinalizingActivity(fireOnFinalizingActivity);
    }

    public interface TimeoutHandler<K, V> {
        /**
         * Decides the dispatcher action for an entry whose timeout has expired, given its key and
         * stored value.
         */
        Dispatcher.TimeoutAction dispatchTimeout(K key, V mapMessage);
    }
}
