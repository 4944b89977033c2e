/*
 * Describes one protocol end to end: the Connector class that carries it and suppliers for its
 * Parser, Builder and Dispatcher. Their generic parameters tie the incoming and outgoing message
 * types to the connector's. Connector message classes are recovered at runtime by resolving the
 * connector class's Connector type arguments. setConfig merges supplied settings over subclass
 * defaults, and the static helpers reach the result through the instance that ProtocolInstance
 * returns for a class.
 */
package org.mirerex.protocol;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import net.jodah.typetools.TypeResolver;

import org.mirerex.impl.protocol.ProtocolInstance;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;

public abstract class Protocol<I, O, CI, CO, RC> {
    /**
     * volatile, so a config stored by setConfig is visible to threads that later read it through
     * getConfig.
     */
    private volatile Config config;

    public abstract
    Class<? extends Connector<CI, CO>> getConnectorClass();

    public Class getConnectorIncomingMessageClass() {
        return TypeResolver.resolveRawArguments(Connector.class, getConnectorClass())[0];
    }

    public Class getConnectorOutgoingMessageClass() {
        return TypeResolver.resolveRawArguments(Connector.class, getConnectorClass())[1];
    }

    public abstract SupplierEx<? extends Parser<CI, I, RC>, ?> getParserSupplier();

    public abstract SupplierEx<? extends Builder<O, CO, RC, ? extends Resource<?, O>>,
        ?> getBuilderSupplier();

    public abstract SupplierEx<? extends Dispatcher<I, O>, ?> getDispatcherSupplier();

    public boolean isForLocalFront() {
        return false;
    }

    public abstract boolean restrainsIncoming();

    public abstract boolean restrainsOutgoing();

    public Config setConfig(Config config) {
        ImmutableMap.Builder<String, Serializable> builder = ImmutableMap.builder();
        Map<String, Serializable> configured = config.getMap();
        builder.putAll(configured);
        // Defaults fill only keys absent from the supplied map, so explicit values win. The check
        // also keeps ImmutableMap.Builder from throwing on a duplicate key at build time.
        getDefaultConfig().getMap().forEach((k, v) -> {
            if (!configured.containsKey(k))
                builder.put(k, v);
        });
        this.config = new Config(builder.build());
        return this.config;
    }

    /**
     * Empty unless a subclass overrides it to supply fallback values.
     */
    protected Config getDefaultConfig() {
        return new Config();
    }

    protected Config getConfig() {
        return config;
    }

    public static Config getDefaultConfig(Class<? extends Protocol> protocolClass) {
        return ProtocolInstance.getProtocol(protocolClass).getDefaultConfig();
    }

    /**
     * Returns null until setConfig has run on that protocol instance.
     */
    public static Config getConfig(Class<? extends Protocol> protocolClass) {
        return ProtocolInstance.getProtocol(protocolClass).getConfig();
    }
}
