/*
 * Builds a dispatcher for a worker and wires up its DispatchMap fields. After getting the instance
 * from the supplier, it scans the dispatcher's class and every superclass for fields declared
 * exactly as DispatchMap. For each one it creates a DispatchMapInstance filled from the initial
 * application state and binds it to the field's map object. It then adds the instance to the
 * worker's list and registers it as an MBean.
 */
package org.mirerex.impl.dispatch;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.protocol.DispatchMap;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.SupplierEx;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DispatcherFactory {
    private static final Logger log = LoggerFactory.getLogger(DispatcherFactory.class);

    static Dispatcher newDispatcher(SupplierEx<? extends Dispatcher, ?> supplier, DispatchWorker worker,
                                    Bootstrap bootstrap, List<DispatchMapInstance> dispatchMapInstances) throws Exception {
        // The cast requires every supplied dispatcher to extend DispatcherBase.
        Dispatcher dispatcher = supplier.get();
        ((DispatcherBase) dispatcher).worker = worker;
        // Walking up the superclasses also binds maps declared in inherited classes.
        for (Class c = dispatcher.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Exact type equality, so fields typed as a subclass or wrapper of DispatchMap are
                // skipped.
                if (field.getType().equals(DispatchMap.class)) {
                    if (!Modifier.isFinal(field.getModifiers())) {
                        // A non-final field is still bound; only a warning is logged.
                        log.warn("DispatchMap field must be declared final: {}", field);
                    }
                    field.setAccessible(true);
                    // The field must already hold a DispatchMapBase, because this reads its value
                    // and casts it.
                    DispatchMapBase map = (DispatchMapBase)field.get(dispatcher);
                    DispatchMapInstance instance = newDispatchMapInstance(dispatcher.getClass(), field, worker, bootstrap);
                    map.bind(instance);
                    dispatchMapInstances.add(instance);
                    // The MBean name joins the field name and declaring class, for example
                    // "orders@OrderDispatcher".
                    worker.registerMBean(field.getName() + "@" + field.getDeclaringClass().getSimpleName(), instance);
                }
            }
        }
        return dispatcher;
    }

    /**
     * The map instance takes the snapshot processing queue from the worker's protocol instance.
     * The initial-state callback returns true only for DispatchMapItem snapshots that match this
     * protocol, dispatcher class, declaring class and field name, and those are loaded as initial
     * values.
     */
    private static DispatchMapInstance newDispatchMapInstance(Class<? extends Dispatcher> dispatcherClass, Field field, DispatchWorker worker, Bootstrap bootstrap) {
        Class<? extends Protocol> protocolClass = worker.protocolInstance.getProtocolClass();
        DispatchMapInstance mapInstance = new DispatchMapInstance(worker, protocolClass, dispatcherClass, field, worker.protocolInstance.getSnapshotProcessingQueue());
        bootstrap.applyInitialAppState(
                snapshot -> {
                    AppStateItem item = snapshot.getItem();
                    if (item instanceof DispatchMapItem) {
                        DispatchMapItem dmi = (DispatchMapItem)item;
                        if (dmi.matches(protocolClass, dispatcherClass, field.getDeclaringClass(), field.getName())) {
                            mapInstance.putInitialValue(dmi, snapshot);
                            return true;
                        }
                    }
                    return false;
                }
        );
        // The key set is built only when trace logging is on, and logged only if the map is not
        // empty.
        if (log.isTraceEnabled()) {
            Set<Object> keySet = mapInstance.getKeys();
            if (!keySet.isEmpty()) {
                log.trace("DispatchMap for field {} of {}-{} initialized. Content: {}",
                        field.getName(), dispatcherClass.getSimpleName(), protocolClass.getName(), keySet);
            }
        }
        return mapInstance;
    }
}
