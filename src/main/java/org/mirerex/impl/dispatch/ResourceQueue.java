/*
 * Worker-bound queue of outbound flow messages for one resource, with its limits and locking
 * inherited from RestrainQueue.
 */
package org.mirerex.impl.dispatch;

import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.impl.FlowMessage;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.RestrainQueue;
import org.mirerex.util.SizeListener;

public class ResourceQueue extends RestrainQueue<FlowMessage> {

    ResourceQueue(MultiQueueWorker multiQueueWorker) {
        super(multiQueueWorker);
    }

    public static ResourceQueue get(CorrelationBase correlation) {
        return correlation.getResourceQueue();
    }

    /**
     * The inner array queue shares the lock and size listener that the base class supplies.
     */
    @Override
    protected BatchQueue<FlowMessage> newInternalQueue(ReentrantLock lock, SizeListener sizeListener) {
        return new ArrayBatchQueue<>(FlowMessage.class, lock, sizeListener);
    }
}
