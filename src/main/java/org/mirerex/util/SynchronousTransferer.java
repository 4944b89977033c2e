/*
 * Hands one element from an offering thread to a thread blocked in take, using a fair lock and one
 * condition. An offer succeeds only while a taker waits and no element is pending, so offers are
 * dropped, not queued.
 */
package org.mirerex.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronousTransferer<E> {

    private ReentrantLock lock = new ReentrantLock(true);
    private Condition condition = lock.newCondition();
    private int awaitingTakers;
    private E offeredElement;

    public boolean offer(E element) {
        lock.lock();
        try {
            if (awaitingTakers <= 0 || offeredElement != null)
                return false;
            offeredElement = element;
            condition.signal();
            return true;
        }
        finally {
            lock.unlock();
        }
    }

    public E take(Runnable readyToTakeAction) throws InterruptedException {
        lock.lock();
        try {
            awaitingTakers++;
            // Runs under the lock after the taker is counted, so an offer it prompts is not
            // rejected.
            readyToTakeAction.run();
            while (offeredElement == null) {
                condition.await();
            }
            E element = offeredElement;
            offeredElement = null;
            return element;
        }
        finally {
            awaitingTakers--;
            lock.unlock();
        }
    }
}
