/*
 * Runs one protocol's message pipeline on its own worker group. Connector input goes from the
 * receive worker to the parse queue, then through the parse workers into the dispatch worker's
 * incoming queue. Outgoing messages put on the build queue pass through the build workers to the
 * send queue and on to the connector. The receive and send workers share one lock-guarded map of
 * correlations awaiting a reply: sends register entries, and replies or a five-minute expiry
 * remove them and acknowledge the owning resource queue. Workers start in the constructor, but the
 * connector starts only on the first setConfig call.
 */
package org.mirerex.impl.protocol;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.mirerex.Bootstrap;
import org.mirerex.Event;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.dispatch.DispatchWorker;
import org.mirerex.impl.dispatch.ResourceQueue;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.Resource;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.SystemTime;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

public class ProtocolInstance {

    /**
     * Static cache holding one lazily created Protocol object per class, shared by every
     * ProtocolInstance in the JVM.
     */
    private static final Map<Class<? extends Protocol>, Protocol> protocols = new ConcurrentHashMap<>();
    private Protocol<?, ?, ?, ?, ?> protocol;
    private WorkerGroup workerGroup;
    private DispatchWorker dispatchWorker;
    private ConnectorInstance<?, ?> connectorInstance;
    private BatchQueue<ProtocolMessage> buildQueue;

    private Worker receiveWorker;
    private Worker sendWorker;
    private ParseWorkerPool parseWorkerPool;
    private BuildWorkerPool buildWorkerPool;
    /**
     * Iterated in insertion order, so the expiry sweep in ReceiveWorker looks at the
     * oldest-inserted entries first and stops at the first one not yet expired; only touched while
     * holding incompleteSyncOperationsLock.
     */
    private Map<Correlation, SyncOperation> incompleteSyncOperations = new LinkedHashMap<>();
    private ReentrantLock incompleteSyncOperationsLock = new ReentrantLock();
    private BatchQueue<Batcher.Runnable<BatchAction>> snapshotProcessingQueue;
    /**
     * Stays false until setConfig first runs, so the connector is started exactly once even if
     * configuration is applied again.
     */
    private boolean configured;

    /**
     * Creates the three local queues, registers them as MBeans, wires the workers around the
     * shared queues and starts them; the connector instance is created here but is not started
     * until setConfig.
     */
    public ProtocolInstance(Class<? extends Protocol> protocolClass, WorkerGroup parentWorkerGroup, Bootstrap bootstrap, BatchQueue<Batcher.Runnable<BatchAction>> snapshotProcessingQueue) throws Exception {
        protocol = getProtocol(protocolClass);
        this.snapshotProcessingQueue = snapshotProcessingQueue;

        workerGroup = new WorkerGroup(parentWorkerGroup, protocolClass.getName());
        dispatchWorker = new DispatchWorker(this, bootstrap, workerGroup, protocol.getDispatcherSupplier());
        buildQueue = new ArrayBatchQueue<>(ProtocolMessage.class);
        BatchQueue<ProtocolMessage> parseQueue = new ArrayBatchQueue<>(ProtocolMessage.class);
        BatchQueue<ProtocolMessage> sendQueue = new ArrayBatchQueue<>(ProtocolMessage.class);

        workerGroup.registerMBean("PARSE", parseQueue);
        workerGroup.registerMBean("BUILD", buildQueue);
        workerGroup.registerMBean("SEND", sendQueue);

        // Obtained through the global MireRexImpl bootstrap, not the bootstrap argument, which
        // only goes to the dispatch worker.
        connectorInstance = MireRexImpl.getInstance().getBootstrap().newConnectorInstance(protocol);

        receiveWorker = new ReceiveWorker(workerGroup, parseQueue);
        // Both the parse and build pools feed this same dispatcher queue, so parsed incoming
        // messages and built outgoing ones reach one dispatcher.
        BatchQueue<ProtocolMessage> dispatchQueue = dispatchWorker.getIncomingQueue();
        parseWorkerPool = new ParseWorkerPool(workerGroup, protocol, parseQueue, dispatchQueue);
        buildWorkerPool = new BuildWorkerPool(workerGroup, protocol, buildQueue, sendQueue, dispatchQueue);
        sendWorker = new SendWorker(workerGroup, sendQueue);

        receiveWorker.start();
        parseWorkerPool.start();
        buildWorkerPool.start();
        sendWorker.start();
        dispatchWorker.start();
    }

    @Nonnull
    public static <T extends Protocol> T getProtocol(Class<T> protocolClass) {
        // computeIfAbsent on the concurrent map makes concurrent first calls for a class share a
        // single instance; the class needs an accessible no-argument constructor, and reflective
        // failures are rethrown unchecked as UnexpectedException.
        return (T) protocols.computeIfAbsent(protocolClass, clazz -> {
            try {
                return clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new UnexpectedException(e);
            }
        });
    }

    /**
     * asSubclass throws ClassCastException when the named class is not a Protocol, before any
     * instance is created or cached.
     */
    public static Protocol getProtocol(String protocolClass) throws ClassNotFoundException, ClassCastException {
        return getProtocol(Class.forName(protocolClass).asSubclass(Protocol.class));
    }

    public Class<? extends Protocol> getProtocolClass() {
        return protocol.getClass();
    }

    public void setConfig(Config config) {
        // The protocol may return a different Config, and that returned value is what every other
        // component receives.
        config = protocol.setConfig(config);
        parseWorkerPool.setConfig(config);
        buildWorkerPool.setConfig(config);
        connectorInstance.setConfig(config);
        dispatchWorker.setConfig(config);
        if (!configured) {
            connectorInstance.start(workerGroup);
        }
        configured = true;
    }

    public void stopIncoming() throws InterruptedException {
    }

    /**
     * Blocks until the four pipeline workers have finished; the dispatch worker and connector are
     * not stopped by requestStop or join.
     */
    public void stop() throws InterruptedException {
        requestStop();
        join();
    }

    public void requestStop() {
        receiveWorker.requestStop();
        parseWorkerPool.requestStop();
        buildWorkerPool.requestStop();
        sendWorker.requestStop();
    }

    public void join() throws InterruptedException {
        receiveWorker.join();
        parseWorkerPool.join();
        buildWorkerPool.join();
        sendWorker.join();
    }

    /**
     * Wraps the put onto the build queue as a BatchAction, so the caller can include sending in
     * its own batch rather than enqueueing directly.
     */
    public BatchAction sendMessageBatchAction(ProtocolMessage protocolMessage) {
        return BatchAction.putNow(buildQueue, protocolMessage);
    }

    public boolean restrainsOutgoing() {
        return protocol.restrainsOutgoing();
    }

    public void wakeupDispatcher() {
        dispatchWorker.wakeup();
    }

    public ResourceQueue newResourceQueue(Resource<?, ?> resource) {
        return dispatchWorker.newResourceQueue(resource);
    }

    public BatchQueue<Batcher.Runnable<BatchAction>> getSnapshotProcessingQueue() {
        return snapshotProcessingQueue;
    }

    /**
     * Tracks an outgoing correlated message that awaits a reply: which resource queue to
     * acknowledge and the deadline after which the wait is given up.
     */
    private static class SyncOperation {
        /**
         * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
         */
        private static final long TIMEOUT = 5 * 60 * 1000;
        private ResourceQueue resourceQueue;
        private long expiresAt;

        private SyncOperation(ResourceQueue resourceQueue) {
            this.resourceQueue = resourceQueue;
            expiresAt = SystemTime.getMilliseconds() + TIMEOUT;
        }

        private boolean isExpired() {
            // Strict comparison: created at t=1000, expiresAt is 301000, so the operation counts
            // as expired only from t=301001 on.
            return expiresAt < SystemTime.getMilliseconds();
        }
    }

    private class ReceiveWorker extends Worker {
        private BatchQueue<ProtocolMessage> parseQueue;
        private Batcher<BatchAction> batcher = BatchAction.newBatcher();

        private ReceiveWorker(WorkerGroup workerGroup, BatchQueue<ProtocolMessage> parseQueue) {
            super(workerGroup);
            this.parseQueue = parseQueue;
        }

        @Override
        public void run() throws Exception {
            // While the protocol restrains incoming traffic during finalizing activity, nothing is
            // taken from the connector and the worker idles in 100 ms steps.
            if (protocol.restrainsIncoming() && MireRex.getInstance().isFinalizingActivity()) {
                Thread.sleep(100);
                return;
            }
            ConnectorInstance.Incoming[] incomings = connectorInstance.takeIncoming();
            if (incomings.length == 0) {
                return;
            }

            // Same lock as SendWorker, so registering, removing and expiring correlation entries
            // never interleave.
            ReentrantLock lock = incompleteSyncOperationsLock;
            lock.lock();
            try {
                int count = 0;
                // Sized for every incoming item, but only the first count slots are filled,
                // because bare acknowledgements are not forwarded; e.g. three items with one
                // acknowledgement give putNow(buffer, 2).
                ProtocolMessage[] buffer = new ProtocolMessage[incomings.length];
                HashMultiset<ResourceQueue> multiset = HashMultiset.create();
                for (ConnectorInstance.Incoming incoming : incomings) {
                    ProcessingContext context = ProcessingContext.newInstance();
                    ProtocolMessage pm = new ProtocolMessage(ProtocolInstance.this, context, true);
                    pm.setId(incoming.getId());

                    // No message and no error means a bare acknowledgement: it is completed and
                    // its commit queued on the batcher instead of being parsed.
                    if (incoming.getMessage() == null && !incoming.isError()) {
                        batcher.add(pm.complete().commit());
                    } else {
                        pm.setCorrelation(incoming.getCorrelation());
                        pm.setConnectorMessage(incoming.getMessage());
                        pm.setError(incoming.getError(), true);
                        // Connector timestamps later than the local clock are clamped to now; see
                        // adjustTimestamp.
                        pm.setTimestamp(adjustTimestamp(incoming.getTimestamp()));
                        buffer[count++] = pm;
                    }

                    // Every incoming item, acknowledgement or not, releases a pending correlation;
                    // the multiset counts releases per resource queue.
                    SyncOperation syncOperation = incompleteSyncOperations.remove(incoming.getCorrelation());
                    if (syncOperation != null) {
                        multiset.add(syncOperation.resourceQueue);
                    }
                }
                parseQueue.putNow(buffer, count);

                Iterator<SyncOperation> iterator = incompleteSyncOperations.values().iterator();
                SyncOperation syncOperation;
                // Expired waits are acknowledged as well, so a resource queue is not left blocked
                // by a reply that never arrives.
                while (iterator.hasNext() && (syncOperation = iterator.next()).isExpired()) {
                    multiset.add(syncOperation.resourceQueue);
                    iterator.remove();
                }

                // One acknowledge call per queue with the total count, e.g. two replies and one
                // expiry for the same queue give acknowledge(3).
                for (Multiset.Entry<ResourceQueue> entry : multiset.entrySet()) {
                    entry.getElement().acknowledge(entry.getCount());
                }
                // Runs the commit actions queued for bare acknowledgements, still inside the lock.
                batcher.process();
            } finally {
            lock.unlock(); }
        }

        /**
         * Returns the smaller of the given and current time, e.g. now + 500 becomes now, while now
         * - 500 is kept.
         */
        private long adjustTimestamp(long timestamp) {
            long now = System.currentTimeMillis();
            return (timestamp < now) ? timestamp : now;
        }
    }

    /**
     * Handed to the connector with each outgoing message; on completion it logs any event against
     * the message's context and flow, then registers the message's commit handler on its context.
     */
    public class OutgoingCallback implements ConnectorInstance.Outgoing.Callback {
        private final ProtocolMessage pm;

        OutgoingCallback(ProtocolMessage pm) {
            this.pm = pm;
        }

        @Override
        public ProcessingContext complete(Event event) {
            if (event != null) {
                Event.log(event, pm.getContext(), pm.getFlowId());
            }
            return pm.complete();
        }
    }

    private class SendWorker extends Worker {
        private BatchQueue<ProtocolMessage> sendQueue;
        /**
         * Thread-local generator, used to give each outgoing message a fresh id at send time.
         */
        private Flake flake = Flake.newThreadLocalInstance();

        private SendWorker(WorkerGroup workerGroup, BatchQueue<ProtocolMessage> sendQueue) {
            super(workerGroup);
            this.sendQueue = sendQueue;
        }

        @Override
        public void run() throws InterruptedException {
            ProtocolMessage[] pms = sendQueue.take();

            ReentrantLock lock = incompleteSyncOperationsLock;
            lock.lock();
            try {
                ConnectorInstance.Outgoing[] outgoings = new ConnectorInstance.Outgoing[pms.length];
                for (int i = 0; i < pms.length; ++i) {
                    ProtocolMessage pm = pms[i];
                    // Overwrites any earlier id; this id is the one the connector receives in the
                    // Outgoing.
                    pm.setId(flake.nextLong());
                    Correlation correlation = pm.getCorrelation();

                    // Only messages whose correlation maps to a ResourceQueue are registered, and
                    // this happens under the lock before the connector gets them, so even an
                    // immediate reply finds its entry.
                    ResourceQueue resourceQueue = (correlation != null) ? ResourceQueue.get(correlation) : null;
                    if (resourceQueue != null) {
                        incompleteSyncOperations.put(correlation, new SyncOperation(resourceQueue));
                    }

                    outgoings[i] = new ConnectorInstance.Outgoing(pm.getId(), correlation, pm.getConnectorMessage(), new OutgoingCallback(pm));
                }
                connectorInstance.putOutgoingNow(outgoings);
            } finally {
                lock.unlock();
            }
        }
    }

}
