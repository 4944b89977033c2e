/*
 * Counts HTTP client connector activity and serves it to a management bean. Connection and byte
 * totals are atomic fields. Other metrics pass through addMetric into an aggregate
 * ResourceGroupStatistics and, for any group other than the default, into a per-group instance
 * that is created on first use and registered with the WorkerGroup. The three channel sets are
 * kept by reference, so the Status view reports their sizes at the moment it is queried.
 */
package org.mirerex.protocol.http.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.mirerex.protocol.http.impl.ClientChannelState;
import org.mirerex.util.MBean;
import org.mirerex.util.WorkerGroup;

public class Statistics implements MBean {

    /**
     * Package-private, so classes in this package update them without accessors; Status reads each
     * with get() when it is queried.
     */
    AtomicLong initiatedConnections = new AtomicLong();
    AtomicLong activeConnections = new AtomicLong();
    AtomicLong bytesOut = new AtomicLong();
    AtomicLong bytesIn = new AtomicLong();
    
    /**
     * Aggregate over all groups, the default one included; the message, error, timeout and
     * processing-time getters of Status read only this.
     */
    private ResourceGroupStatistics groupsStatistics = new ResourceGroupStatistics();
    /**
     * Holds entries for non-default groups only, added on first use and never removed by this
     * class.
     */
    private ConcurrentHashMap<String, ResourceGroupStatistics> groupStatisticsMap = new ConcurrentHashMap<>();
    
    /**
     * Stored as given, not copied, so later changes the owner makes to these sets show up in
     * Status.
     */
    private Set<ClientChannelState> connectingChannels;
    private Set<ClientChannelState> writingChannels;
    private Set<ClientChannelState> readingChannels;

    private WorkerGroup workerGroup;

    Statistics(Set<ClientChannelState> connectingChannels,
               Set<ClientChannelState> writingChannels,
               Set<ClientChannelState> readingChannels,
               WorkerGroup workerGroup) {
        this.connectingChannels = connectingChannels;
        this.writingChannels = writingChannels;
        this.readingChannels = readingChannels;
        this.workerGroup = workerGroup;
    }

    void incrementMetric(ResourceGroupStatistics.MetricType metricType, String resourceGroup) {
        addMetric(metricType, 1,  resourceGroup);
    }

    /**
     * The aggregate is always updated, and the per-group counter only when the group is not the
     * default, so default traffic is counted once. A null group is not the default and reaches the
     * map, where ConcurrentHashMap rejects null keys with NullPointerException.
     */
    void addMetric(ResourceGroupStatistics.MetricType metricType, long value, String resourceGroup) {
        groupsStatistics.addMetric(metricType, value);
        if (!HttpClientRequest.DEFAULT_RESOURCE_GROUP.equals(resourceGroup)) {
            ResourceGroupStatistics stat = getResourceGroupStatistics(resourceGroup);
            stat.addMetric(metricType, value);
        }
    }

    /**
     * For name main this yields org.mirerex:type=HttpClientConnector,name=main.
     */
    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=HttpClientConnector,name=" + name;
    }

    /**
     * Returns a new Status on each call; it copies nothing and reads this instance in every
     * getter.
     */
    @Override
    public Object getMBeanObject() {
        return new Status(this);
    }

    /**
     * On a miss several threads may each build a candidate, but putIfAbsent lets only one of them
     * win. Only the winner registers its instance, so each group is registered once. A loser
     * returns the winner's entry instead, so all callers update the same counters.
     */
    private ResourceGroupStatistics getResourceGroupStatistics(String resourceGroup) {
        ResourceGroupStatistics stat = groupStatisticsMap.get(resourceGroup);
        if (stat == null) {
            stat = new ResourceGroupStatistics();

            ResourceGroupStatistics previousStat = groupStatisticsMap.putIfAbsent(resourceGroup, stat);
            if (previousStat == null) {
                workerGroup.registerMBean(resourceGroup, stat);
            } else {
               stat = previousStat;
            }
        }
        return stat;
    }

    /**
     * Follows the standard MBean pattern, with Status implementing StatusMBean, under which each
     * getter maps to a read-only attribute.
     */
    public static interface StatusMBean {
        public long getInitiatedConnections();
        public long getActiveConnections();
        public long getChannelsConnecting();
        public long getChannelsWriting();
        public long getChannelsReading();
        public long getMessagesIn();
        public long getMessagesOut();
        public long getBytesIn();
        public long getBytesOut();
        public long getParsingErrors();
        public long getNetworkErrors();
        public long getConnectTimeouts();
        public long getWriteTimeouts();
        public long getReadTimeouts();
        public long getProcessingTime();
    }

    static class Status implements StatusMBean {

        private Statistics statistics;

        public Status(Statistics statistics) {
            this.statistics = statistics;
        }

        @Override
        public long getInitiatedConnections() {
            return statistics.initiatedConnections.get();
        }

        @Override
        public long getActiveConnections() {
            return statistics.activeConnections.get();
        }

        @Override
        public long getChannelsConnecting() {
            return statistics.connectingChannels.size();
        }

        @Override
        public long getChannelsWriting() {
            return statistics.writingChannels.size();
        }

        @Override
        public long getChannelsReading() {
            return statistics.readingChannels.size();
        }

        @Override
        public long getMessagesIn() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.MESSAGE_IN);
        }

        @Override
        public long getMessagesOut() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.MESSAGE_OUT);
        }

        @Override
        public long getBytesIn() {
            return statistics.bytesIn.get();
        }

        @Override
        public long getBytesOut() {
            return statistics.bytesOut.get();
        }

        @Override
        public long getParsingErrors() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.PARSING_ERROR);
        }

        @Override
        public long getNetworkErrors() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.NETWORK_ERROR);
        }

        @Override
        public long getConnectTimeouts() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.CONNECT_TIMEOUT);
        }

        @Override
        public long getWriteTimeouts() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.WRITE_TIMEOUT);
        }

        @Override
        public long getReadTimeouts() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.READ_TIMEOUT);
        }

        @Override
        public long getProcessingTime() {
            return statistics.groupsStatistics.getMetric(ResourceGroupStatistics.MetricType.PROCESSING_TIME);
        }
    }
    
}
