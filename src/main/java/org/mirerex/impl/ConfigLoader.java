/*
 * Keeps two maps of configuration objects keyed by class and swaps each by reference, so readers
 * never see a half-built map. The first holds defaults, built lazily per class from its static
 * DEFAULT instance, with any field overridable by a JVM system property. The second is loaded from
 * the fr_config table and replaced wholesale on every load. getConfig reads the loaded map and
 * falls back to the defaults; it throws until loadConfig has run once, which loadAndStart does
 * before starting the worker. Refresh requests go through the current processing context into a
 * queue, and run handles one per call, reloading either the config table or the protocol
 * configurations.
 */
package org.mirerex.impl;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.mirerex.Bootstrap;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.GsonFieldWrapper;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Config;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages MireRex configuration, including default configuration of user config types
 * taken from their static DEFAULT field and system properties, and refresh from database
 * configuration tables.
 */
public class ConfigLoader extends Worker {
    private static final Logger log = LoggerFactory.getLogger(ConfigLoader.class);

    /**
     * Supplies the database that both loadConfig and configureProtocols query.
     */
    private Bootstrap bootstrap;

    /**
     * Maps config field type to a function that converts a string representation
     * of the value to an object used to initialize a new configuration object.
     */
    private static final Map<Class<?>, Function<String, Object>> typeConverters = new LinkedHashMap<Class<?>, Function<String, Object>>() {{
        // Only these seven types can be overridden from a system property; a field of any other
        // type keeps its DEFAULT value. A malformed number makes parseInt or parseLong throw,
        // which fails the whole default config; parseBoolean yields false for anything but "true",
        // ignoring case.
        put(Boolean.class,   Boolean::parseBoolean);
        put(boolean.class,   Boolean::parseBoolean);
        put(Integer.class,   Integer::parseInt);
        put(int.class,       Integer::parseInt);
        put(Long.class,      Long::parseLong);
        put(long.class,      Long::parseLong);
        put(String.class,    String::new);
    }};

    public enum ConfigType {
        PROTOCOL,
        SYSTEM,
    }

    /**
     * Filled by the handlers that refreshConfigs registers and drained by run.
     */
    private BatchQueue<ConfigType> refreshRequests =
            new ArrayBatchQueue<>(ConfigType.class);

    /**
     * Stays null until the first loadConfig completes; getConfig throws while it is null.
     */
    private volatile Map<Class, Object> configMap;
    /**
     * Copy-on-write: read without locking and replaced only under lock with a new map that has one
     * more entry.
     */
    private volatile Map<Class, Object> defaultConfigMap = new HashMap<>();

    /**
     * Serializes building default configs, so two threads missing the same class can't each
     * publish a copy that drops the other's entry.
     */
    private ReentrantLock lock = new ReentrantLock();

    ConfigLoader(Bootstrap bootstrap, WorkerGroup workerGroup) {
        super(workerGroup);
        this.bootstrap = bootstrap;
    }

    /**
     * Initiates loading configuration of the specified type from database
     * and (re)configuring the corresponding components.
     */
    public void refreshConfigs(ConfigType configType) {
        // Nothing is queued here; the registered handler's apply returns an action that puts
        // configType on refreshRequests.
        ProcessingContext.getCurrent().addHandler(
                new ProcessingContext.Handler() {
                    @Override
                    public BatchAction apply() {
                        return BatchAction.putNow(refreshRequests, configType);
                    }
        });
    }

    /**
     * Returns configurable default properties for a configuration type.
     */
    @Nonnull
    public <U> U getDefaultConfig(Class<U> configClass) {
        //noinspection unchecked
        U config = (U)defaultConfigMap.get(configClass);
        // Fast path without locking; the volatile read sees only fully built maps.
        if (config == null) {
            // acquire lock before checking the value again as we use it as a
            // synchronization mechanism
            lock.lock();
            try {
                //noinspection unchecked
                config = (U)defaultConfigMap.get(configClass);
                if (config == null) {
                    // Copies instead of mutating, so the lock-free readers above never touch a
                    // HashMap while it changes; the volatile write below publishes the copy.
                    Map<Class, Object> values = new HashMap<>(defaultConfigMap);
                    // If this throws IllegalStateException, the map is left unchanged and the
                    // finally block releases the lock, so a later call tries again.
                    config = readDefaultConfig(configClass);
                    values.put(configClass, config);
                    defaultConfigMap = values;
                }
            } finally {
                lock.unlock();
            }
        }
        return config;
    }

    /**
     * Returns configuration object of the given type.
     */
    @Nonnull
    public <U> U getConfig(Class<U> configClass) {
        // Guards calls made before loadAndStart has loaded the table.
        if (configMap == null) {
            throw new IllegalStateException("Config map is not initialized.");
        }
        //noinspection unchecked
        U config = (U) configMap.get(configClass);
        // A class with no usable row in fr_config gets its default config, built on first use.
        return config != null ? config : getDefaultConfig(configClass);
    }

    @Override
    protected void run() throws Exception {
        // Each call handles exactly one queued request.
        ConfigType configType = refreshRequests.takeOne();

        switch (configType) {
            case PROTOCOL:
                configureProtocols();
                break;
            case SYSTEM:
                loadConfig();
                break;
            default:
                throw new IllegalArgumentException("Unknown config type " + configType);
        }
    }

    /**
     * Loads synchronously before the worker starts, so configMap is already set when queued
     * refreshes begin to run.
     */
    void loadAndStart() throws Exception {
        loadConfig();
        configureProtocols();
        start();
    }

    @Nonnull
    private <U> U readDefaultConfig(Class<U> configClass) {
        try {
            // Needs an accessible no-argument constructor; any reflection failure below ends in
            // the IllegalStateException thrown by the catch.
            U config = configClass.newInstance();
            // A class without a DEFAULT field fails here with NoSuchFieldException; one whose
            // DEFAULT is not static gets the bare new instance back.
            Field defaultConfigField = configClass.getDeclaredField("DEFAULT");

            if (defaultConfigField != null && Modifier.isStatic(defaultConfigField.getModifiers())) {
                Object defaultConfig = defaultConfigField.get(null);

                for (Field field : configClass.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);

                        // Copies the reference from DEFAULT, so mutable field values are shared
                        // between DEFAULT and the new instance.
                        Object fieldValue = field.get(defaultConfig);
                        Function<String, Object> converter = typeConverters.get(field.getType());

                        // For example, field timeout of class a.b.Cfg reads property
                        // "a.b.Cfg#timeout", so -Da.b.Cfg#timeout=500 sets it to 500 through
                        // Integer::parseInt.
                        String fieldName = String.format("%s#%s",
                                configClass.getName(), field.getName());
                        String systemValue = System.getProperty(fieldName);

                        // A property set for a field with no converter is silently ignored.
                        if (systemValue != null && converter != null) {
                            fieldValue = converter.apply(systemValue);
                        }

                        field.set(config, fieldValue);
                    }
                }
            }
            return config;
        } catch (Exception e) {
            throw new IllegalStateException(
                    String.format("Unable to create default config for class %s", configClass.getName()), e);
        }
    }

    /**
     * Loads configuration items from database and replaces the current config map.
     */
    private void loadConfig() throws SQLException, InterruptedException {
        // Filled by the query and published only after it returns; if the query throws, the
        // previous map stays in place.
        Map<Class, Object> localConfigMap = new HashMap<>();
        GsonFieldWrapper gsonFieldWrapper = new GsonFieldWrapper();
        long start = SystemTime.getMilliseconds();
        bootstrap.getDatabase().queryWithRetry((Connection connection) -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT config_class, config, lmk FROM fr_config");
                 ResultSet rs = ps.executeQuery()) {
                int count = 0;
                while (rs.next()) {
                    // Counts every row read, including rows that fail to load below.
                    count++;
                    String configClassName = rs.getString(1);
                    log.trace("Loading config: {}", configClassName);
                    try {
                        byte[] encrypted = rs.getBytes(2);
                        // The third column is passed to Crypto.decrypt as an int alongside the
                        // bytes; a NULL config column hands null to the decoder.
                        String decrypted = encrypted != null
                                ? Crypto.decrypt(encrypted, rs.getInt(3)) : null;
                        // Any failure in this row (unknown class, decryption, decoding or
                        // defaults) is logged and the row skipped, so that class falls back to its
                        // default config.
                        Class configClass = Class.forName(configClassName);
                        Object config = gsonFieldWrapper.decode(configClass, decrypted);
                        Object defaultConfig = getDefaultConfig(configClass);

                        // fill defaults for missing fields
                        for (Field field : configClass.getDeclaredFields()) {
                            field.setAccessible(true);
                            // Only null fields are filled, so a primitive field missing from the
                            // stored JSON keeps the value the decoder gave it rather than its
                            // default.
                            if (!Modifier.isStatic(field.getModifiers()) && field.get(config) == null) {
                                field.set(config, field.get(defaultConfig));
                            }
                        }

                        localConfigMap.put(configClass, config);
                    } catch (Exception loadException) {
                        log.error("Failed to load config class '{}'", configClassName, loadException);
                    }
                }
                log.info("{} configs loaded in {} ms", count,
                        SystemTime.getMilliseconds() - start);
            }
        });
        // Replaces the whole map, so classes whose rows were removed or failed now resolve to
        // defaults.
        configMap = localConfigMap;
    }

    private void configureProtocols() throws Exception {
        GsonFieldWrapper gsonFieldWrapper = new GsonFieldWrapper();
        // Each protocol's JSON is decoded into a string-keyed map and wrapped in a Config.
        Type configType = new TypeToken<Map<String, Serializable>>(){}.getType();
        // Keeps result-set order when the map is handed to MireRexImpl.
        Map<Class<? extends Protocol>, Config> protocolConfigs = new LinkedHashMap<>();
        long start = SystemTime.getMilliseconds();
        bootstrap.getDatabase().queryWithRetry(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT protocol_class, config, lmk FROM fr_protocol_config");
                 ResultSet rs = ps.executeQuery()) {
                int count = 0;
                while (rs.next()) {
                    count++;
                    String protocolClassName = rs.getString(1);
                    try {
                        Class<? extends Protocol> protocolClass =
                                (Class<? extends Protocol>) Class.forName(protocolClassName);
                        log.trace("Loading protocol config: {}", protocolClass);
                        byte[] encrypted = rs.getBytes(2);
                        String decrypted = encrypted != null
                                ? Crypto.decrypt(encrypted, rs.getInt(3)) : null;
                        Config config = new Config((Map) gsonFieldWrapper.decode(configType, decrypted));
                        protocolConfigs.put(protocolClass, config);
                    } catch (Exception loadException) {
                        log.error("Failed to load protocol class '{}'", protocolClassName, loadException);
                    }
                }
                log.info("{} protocols configured in {} ms", count,
                        SystemTime.getMilliseconds() - start);
            }
        });
        // Runs after every query that completes, passing an empty map if no row loaded.
        MireRexImpl.getInstance().configureProtocols(protocolConfigs);
    }
}
