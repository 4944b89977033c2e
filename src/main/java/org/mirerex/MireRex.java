/*
 * Public entry point of the reactor. Static factories pass a Bootstrap to MireRexImpl, and
 * getInstance and isActive also delegate there. The instance methods start flows either directly
 * or as batch actions, control the activity level, and configure protocols.
 */
package org.mirerex;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.atteo.classindex.IndexAnnotated;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.standalone.StandaloneBootstrap;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.BatchAction;
import org.mirerex.util.Batcher;
import org.mirerex.util.Config;
import org.mirerex.util.Worker;

public interface MireRex {

    /**
     * Starts reactor using standalone configuration.
     */
    static MireRex start(Database database) throws Exception {
        // The database-only form wraps the database in a StandaloneBootstrap, so both start
        // methods end in the same MireRexImpl.start call.
        return MireRexImpl.start(new StandaloneBootstrap(database));
    }

    static MireRex start(Bootstrap bootstrap) throws Exception {
        return MireRexImpl.start(bootstrap);
    }

    static MireRex getInstance() {
        return MireRexImpl.getInstance();
    }

    static boolean isActive() {
        return MireRexImpl.isActive();
    }

    void stop();

    void startFlow(Class<? extends Flow> flowClass, Object data);

    void startFlow(Flow.Id flowId, Class<? extends Flow> flowClass, Object data,
                   ProcessingContext processCtx);

    BatchAction startFlowBatchAction(Flow.Id flowId, Class<? extends Flow> flowClass,
                                     Object data, ProcessingContext processCtx);

    BatchAction startFlowBatchAction(Flow.Id flowId, Class<? extends Flow> flowClass,
                                     Object data, ProcessingContext processCtx,
                                     Serializable accumulationKey);

    void finalizeActivity();

    boolean isFinalizingActivity();

    void resumeActivity();

    int getActivityLevel();

    <U> U getConfig(Class<U> configClass);

    <T, P extends Worker & Batcher.Processor<T>> BatchAction getProcessWithWorkerAction(
            Class<P> workerProcessorClass, T message, Class<T> messageClass);

    void configureProtocols(Map<Class<? extends Protocol>, Config> protocolsConfig) throws Exception;

    /**
     * One protocol is configured through the map-based method as a one-entry immutable map;
     * Guava's ImmutableMap.of throws NullPointerException if the class or config is null.
     */
    default void configureProtocol(Class<? extends Protocol> protocolClass, Config config) throws Exception {
        configureProtocols(ImmutableMap.of(protocolClass, config));
    }

    /**
     * Retained at runtime and indexed by ClassIndex, so annotated types can be listed at runtime
     * without scanning the classpath.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @IndexAnnotated
    @interface AutoRun {
        String method() default "";
    }

}
