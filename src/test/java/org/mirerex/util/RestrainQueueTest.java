/*
 * Puts one element more than it takes and checks that the last element is held back, not offered
 * as ready. The worker's run is empty because the worker only owns the queue here. The queue is
 * backed by an ArrayBatchQueue.
 */
package org.mirerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class RestrainQueueTest {

    @Test
    public void nothingIsReadyWhenTheIncompleteLimitIsReached() throws Exception {
        WorkerGroup group = new WorkerGroup("RestrainQueueTest");
        MultiQueueWorker worker = new MultiQueueWorker(group) {
            @Override
            protected void run() {
            }
        };
        RestrainQueue<Integer> queue = new RestrainQueue<Integer>(worker) {
            @Override
            protected BatchQueue<Integer> newInternalQueue(ReentrantLock lock, SizeListener sizeListener) {
                return new ArrayBatchQueue<>(Integer.class, lock, sizeListener);
            }
        };
        Integer[] elements = new Integer[100_001];
        Arrays.fill(elements, 1);
        // 100,001 elements are put in, so one is left over after 100,000 are taken.
        queue.putNow(elements, elements.length);
        assertEquals(100_000, queue.takeNow(100_000).length);
        // The 100,000 taken elements are still incomplete, which reaches the limit, so the
        // leftover element counts as not ready.
        assertEquals(0, queue.getReadyToTakeSize());
        // The deadline is now, and no queue has anything ready, so the wait returns false.
        assertFalse(worker.awaitQueues(new Date()));
        // Stopping the group ends the threads it started.
        group.stop();
    }
}
