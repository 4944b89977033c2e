/*
 * Keeps per-group HTTP client counters and exposes them as a management bean. Each MetricType maps
 * by ordinal to one AtomicLong: addMetric accumulates into it and getMetric reads it.
 * getMBeanObject wraps the live instance in a Status view whose getters each read one counter.
 */
package org.mirerex.protocol.http.client;

import java.util.concurrent.atomic.AtomicLong;

import org.mirerex.util.MBean;

class ResourceGroupStatistics implements MBean {
    enum MetricType {
        MESSAGE_OUT, MESSAGE_IN, PARSING_ERROR, NETWORK_ERROR, CONNECT_TIMEOUT, WRITE_TIMEOUT, READ_TIMEOUT,
        PROCESSING_TIME
    }

    /**
     * Sized from MetricType.values(), so index ordinal() always exists; a new constant gets a
     * counter automatically but needs its own StatusMBean getter to be visible.
     */
    private AtomicLong[] metrics;

    ResourceGroupStatistics() {
        this.metrics = new AtomicLong[MetricType.values().length];
        for (int i = 0; i < metrics.length; i++) {
            metrics[i] = new AtomicLong();
        }
    }

    /**
     * Atomic add, so concurrent callers lose no updates; a negative value lowers the counter, e.g.
     * adding 5 then -2 reads 3.
     */
    void addMetric(MetricType metricType, long value) {
        metrics[metricType.ordinal()].addAndGet(value);
    }

    long getMetric(MetricType metricType) {
        return metrics[metricType.ordinal()].get();
    }

    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=GroupHttpClientConnector,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        // A fresh view on each call, but it holds this instance, so its getters return current
        // totals rather than a snapshot.
        return new Status(this);
    }

    static class Status implements StatusMBean {
        private ResourceGroupStatistics statistics;

        public Status(ResourceGroupStatistics statistics) {
            this.statistics = statistics;
        }

        @Override
        public long getMessagesIn() {
            return statistics.getMetric(MetricType.MESSAGE_IN);
        }

        @Override
        public long getMessagesOut() {
            return statistics.getMetric(MetricType.MESSAGE_OUT);
        }

        @Override
        public long getParsingErrors() {
            return statistics.getMetric(MetricType.PARSING_ERROR);
        }

        @Override
        public long getNetworkErrors() {
            return statistics.getMetric(MetricType.NETWORK_ERROR);
        }

        @Override
        public long getConnectTimeouts() {
            return statistics.getMetric(MetricType.CONNECT_TIMEOUT);
        }

        @Override
        public long getWriteTimeouts() {
            return statistics.getMetric(MetricType.WRITE_TIMEOUT);
        }

        @Override
        public long getReadTimeouts() {
            return statistics.getMetric(MetricType.READ_TIMEOUT);
        }

        @Override
        public long getProcessingTime() {
            return statistics.getMetric(MetricType.PROCESSING_TIME);
        }
    }

    /**
     * These getters define what the management view shows; Status maps each one to a single
     * MetricType.
     */
    public interface StatusMBean {
        long getMessagesIn();
        long getMessagesOut();
        long getParsingErrors();
        long getNetworkErrors();
        long getConnectTimeouts();
        long getWriteTimeouts();
        long getReadTimeouts();
        long getProcessingTime();
    }
}
