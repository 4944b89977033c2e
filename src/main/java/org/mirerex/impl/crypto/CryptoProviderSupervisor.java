/*
 * Routes crypto requests from one shared queue to per-name queue processors, each backed by one or
 * more CryptoProvider instances loaded from config, and routes provider responses back to each
 * request's own response queue. run executes on the supervisor thread. It drains processor
 * responses, expires old requests, processes the batcher of pending deliveries, waits on its
 * queues, then dispatches newly arrived requests. Providers pull work on their own threads through
 * CallbackImpl.takeRequests. Each processor's lock guards the processingRequests map shared by
 * those threads and the supervisor. A request claimed by a provider but not answered within
 * PROCESSING_TIMEOUT is handed to the next taker, and one older than requestTimeout is answered
 * with an error.
 */
package org.mirerex.impl.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.crypto.CryptoProvider;
import org.mirerex.proto.CryptoProtocol;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.DateUtil;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.SystemTime;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoProviderSupervisor extends MultiQueueWorker {

    // Requests not answered within this time are responded with an error message
    private static final long REQUEST_TIMEOUT = 30000;
    // Requests not answered by a provider within this time are handed out again
    private static final long PROCESSING_TIMEOUT = 5000;

    private static final Logger log = LoggerFactory.getLogger(CryptoProviderSupervisor.class);

    private BatchQueue<CryptoRequest> requestQueue;
    private Map<String, QueueProcessor> queueProcessors = new HashMap<>();
    private Batcher<BatchAction> batcher = BatchAction.newBatcher();
    /**
     * Milliseconds, from the "requestTimeout" entry or 30000 by default; used both for request
     * expiry and as the longest wait in run.
     */
    private long requestTimeout;

    public CryptoProviderSupervisor(WorkerGroup workerGroup, Map<String, String> config) {
        super(workerGroup);
        requestQueue = new ArrayBatchQueue<>(CryptoRequest.class, this);
        registerMBean("requests", requestQueue);
        requestTimeout = Long.parseLong(config.getOrDefault("requestTimeout", String.valueOf(REQUEST_TIMEOUT)));
        String providerClassName;
        // Indices start at 1 and the loop stops at the first missing one, so with provider.1 and
        // provider.3 but no provider.2, only provider.1 is loaded.
        for (int n = 0; (providerClassName = config.get("provider." + (++n))) != null; ) {
            String prefix = "provider." + n + ".";
            String queue = getProperty(config, prefix + "queue");
            // Providers naming the same queue share one QueueProcessor and so pull from one
            // request queue.
            QueueProcessor queueProcessor = queueProcessors.computeIfAbsent(queue, q -> new QueueProcessor(q));
            Map<String, String> providerConfig = new HashMap<>();
            for (Map.Entry<String, String> entry : config.entrySet()) {
                String key = entry.getKey();
                // Strips the prefix, so "provider.2.host" becomes "host"; the trailing dot keeps
                // provider.1 from picking up provider.10 keys.
                if (key.startsWith(prefix) && !key.equals(prefix + "queue")) {
                    providerConfig.put(key.substring(prefix.length()), entry.getValue());
                }
            }
            queueProcessor.addProvider(n, providerClassName, providerConfig);
        }
    }

    public BatchQueue<CryptoRequest> getRequestQueue() {
        return requestQueue;
    }

    @Override
    protected void onStart() {
        for (QueueProcessor queueProcessor : queueProcessors.values()) {
            // Each processor starts its providers under the supervisor's worker group.
            queueProcessor.start(getWorkerGroup());
        }
    }

    private String getProperty(Map<String, String> config, String propertyName) {
        String result = config.get(propertyName);
        if (result == null) {
            throw new IllegalArgumentException("Mandatory property not specified: " + propertyName);
        }
        return result;
    }

    @Override
    public void run() throws Exception {
        Date nextTimeout = null;
        for (QueueProcessor processor : queueProcessors.values()) {
            processor.processResponseQueue();
            // Earliest pending expiry across all processors, or null when none has processing
            // requests.
            nextTimeout = DateUtil.min(nextTimeout, processor.processTimeouts());
        }
        // Responses and timeout errors queued above through batcher.add are handled here, before
        // the thread waits.
        batcher.process();

        // Wake up at least once per request timeout: requests handed out since nextTimeout was computed expire too
        awaitQueues(DateUtil.min(nextTimeout, DateUtil.delay(requestTimeout)));

        CryptoRequest[] requests = requestQueue.takeNow();
        for (CryptoRequest request : requests) {
            // Expiry counts from dispatch, not creation: a request taken at t=1000 expires after
            // t=31000 with the default timeout.
            request.expiresAt = SystemTime.getMilliseconds() + requestTimeout;
            QueueProcessor queueProcessor = queueProcessors.get(request.queue);
            // A request naming an unconfigured queue is answered at once with an error and never
            // reaches a provider.
            if (queueProcessor == null) {
                CryptoProtocol.Response response = CryptoProtocol.Response.newBuilder()
                        .setRequestId(request.request.getRequestId())
                        .setError("Queue not configured: " + request.queue)
                        .build();
                batcher.add(new BatchAction<>(response, request.responseQueue, request.responseQueue::putNow));
            } else {
                batcher.add(new BatchAction<>(request, queueProcessor.processorRequestQueue, queueProcessor.processorRequestQueue::putNow));
            }
        }
    }

    public static class CryptoRequest {
        private String queue;
        private CryptoProtocol.Request request;
        private BatchQueue<CryptoProtocol.Response> responseQueue;
        private long expiresAt;

        public CryptoRequest(String queue, CryptoProtocol.Request request, BatchQueue<CryptoProtocol.Response> responseQueue) {
            this.queue = queue;
            this.request = request;
            this.responseQueue = responseQueue;
        }
    }

    /**
     * timeoutAt is when a provider's claim on the request lapses and takeRequests may hand it out
     * again.
     */
    private static class ProcessingRequest {
        private CryptoRequest request;
        private long timeoutAt;

        public ProcessingRequest(CryptoRequest request, long timeoutAt) {
            this.request = request;
            this.timeoutAt = timeoutAt;
        }
    }

    private class QueueProcessor {

        private BatchQueue<CryptoRequest> processorRequestQueue;
        private BatchQueue<CryptoProtocol.Response> processorResponseQueue;
        /**
         * Keyed by request id; takeRequests scans from the first entry and stops at the first
         * claim that has not lapsed, so insertion order decides which requests are resent.
         */
        private LinkedHashMap<Object, ProcessingRequest> processingRequests = new LinkedHashMap<>();
        private ReentrantLock lock = new ReentrantLock();
        private Map<Integer, CryptoProvider> providers = new HashMap<>();
        /**
         * Written by provider threads in takeRequests and read by the supervisor thread in
         * processTimeouts.
         */
        private volatile long lastTakeTs;

        public QueueProcessor(String name) {
            processorRequestQueue = new ArrayBatchQueue<>(CryptoRequest.class);
            processorResponseQueue = new ArrayBatchQueue<>(CryptoProtocol.Response.class, CryptoProviderSupervisor.this);
            registerMBean(name + ".IN", processorRequestQueue);
            registerMBean(name + ".OUT", processorResponseQueue);
        }

        public void addProvider(int index, String clazz, Map<String, String> providerConfig) {
            try {
                // Each provider is created by reflection with a no-argument constructor and gets
                // its own stripped config and its index; reflection failures become
                // EncryptionError.
                CryptoProvider provider = (CryptoProvider) Class.forName(clazz).newInstance();
                provider.init(providerConfig, index);
                providers.put(index, provider);
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new EncryptionError(e);
            }
        }

        /**
         * Each provider runs in its own child worker group named after its index, with its own
         * callback. lastTakeTs is set here so the starvation check in processTimeouts counts from
         * start.
         */
        public void start(WorkerGroup parentWorkerGroup) {
            for (Map.Entry<Integer, CryptoProvider> entry : providers.entrySet()) {
                WorkerGroup workerGroup = new WorkerGroup(parentWorkerGroup, "CryptoProvider" + entry.getKey());
                entry.getValue().start(workerGroup, new CallbackImpl());
            }
            lastTakeTs = SystemTime.getMilliseconds();
        }

        public void processResponseQueue() {
            ReentrantLock lock = this.lock;
            lock.lock();
            try {
                CryptoProtocol.Response[] responses = processorResponseQueue.takeNow();
                for (CryptoProtocol.Response response : responses) {
                    // A response whose id is no longer present, because it timed out or was
                    // already answered after a resend, is dropped.
                    ProcessingRequest processingRequest = processingRequests.remove(response.getRequestId());
                    if (processingRequest != null) {
                        BatchQueue<CryptoProtocol.Response> queue = processingRequest.request.responseQueue;
                        batcher.add(new BatchAction<>(response, queue, queue::putNow));
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Answers expired claimed requests with errors and returns the earliest remaining expiry,
         * or null if there is none.
         */
        public Date processTimeouts() throws InterruptedException {
            ReentrantLock lock = this.lock;
            lock.lock();
            try {
                long now = SystemTime.getMilliseconds();
                long nextTimeout = Long.MAX_VALUE;
                for (Iterator<ProcessingRequest> it = processingRequests.values().iterator(); it.hasNext(); ) {
                    CryptoRequest request = it.next().request;
                    if (request.expiresAt < now) {
                        it.remove();
                        sendTimeoutResponse(request);
                    } else {
                        nextTimeout = Math.min(nextTimeout, request.expiresAt);
                    }
                }
                // If no provider has taken work for longer than requestTimeout, the queue is
                // drained here. For example, with the last take at 1000 and now 32000, 31000 >
                // 30000 triggers the drain. Expired requests get errors, and the rest are stored
                // with timeoutAt set to now, so the next takeRequests hands them out at once.
                if (now - lastTakeTs > requestTimeout) {
                    CryptoRequest[] requests = processorRequestQueue.take(new Date());
                    for (CryptoRequest request : requests) {
                        if (request.expiresAt < now) {
                            sendTimeoutResponse(request);
                        } else {
                            processingRequests.put(request.request.getRequestId(), new ProcessingRequest(request, now));
                            nextTimeout = Math.min(nextTimeout, request.expiresAt);
                        }
                    }
                }
                return nextTimeout < Long.MAX_VALUE ? new Date(nextTimeout) : null;
            } finally {
                lock.unlock();
            }
        }

        private void sendTimeoutResponse(CryptoRequest request) {
            CryptoProtocol.Response response = CryptoProtocol.Response.newBuilder()
                    .setRequestId(request.request.getRequestId())
                    .setError("Crypto request timeout")
                    .build();
            BatchQueue<CryptoProtocol.Response> queue = request.responseQueue;
            batcher.add(new BatchAction<>(response, queue, queue::putNow));
        }

        private class CallbackImpl implements CryptoProvider.Callback {

            @Override
            public CryptoProtocol.Request[] takeRequests() throws InterruptedException {
                List<CryptoRequest> requests = new ArrayList<>();

                ReentrantLock lock = QueueProcessor.this.lock;
                long timeoutAt;
                lock.lock();
                try {
                    long now = SystemTime.getMilliseconds();
                    for (Iterator<ProcessingRequest> it = processingRequests.values().iterator(); it.hasNext(); ) {
                        ProcessingRequest processingRequest = it.next();
                        if (processingRequest.timeoutAt < now) {
                            requests.add(processingRequest.request);
                            it.remove();
                        } else {
                            break;
                        }
                    }

                    Iterator<ProcessingRequest> it = processingRequests.values().iterator();
                    // The wait ends when the first remaining claim lapses, so a stalled claim is
                    // picked up without waiting for new requests.
                    timeoutAt = it.hasNext() ? it.next().timeoutAt : System.currentTimeMillis() + PROCESSING_TIMEOUT;
                } finally {
                    lock.unlock();
                }

                if (requests.isEmpty()) {
                    requests.addAll(Arrays.asList(processorRequestQueue.take(new Date(timeoutAt))));
                } else {
                    log.warn("Resend timed out requests: {}", requests.size());
                }

                lock.lock();
                try {
                    CryptoProtocol.Request[] result = new CryptoProtocol.Request[requests.size()];
                    int i = 0;
                    long now = SystemTime.getMilliseconds();
                    // Updated even when nothing was taken, since calling in here shows the
                    // provider is still pulling.
                    lastTakeTs = now;
                    for (CryptoRequest request : requests) {
                        result[i++] = request.request;
                        processingRequests.put(request.request.getRequestId(), new ProcessingRequest(request, now + PROCESSING_TIMEOUT));
                    }
                    return result;
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void putResponses(CryptoProtocol.Response[] responses, int count) {
                processorResponseQueue.putNow(responses, count);
            }
        }
    }
}
