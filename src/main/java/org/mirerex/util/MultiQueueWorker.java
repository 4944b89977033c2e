/*
 * Lets a worker sleep until any of the queues it reads holds elements, or until it is woken
 * explicitly. Queues are built with this worker's lock and size listener, so every size change
 * updates one running total and signals the condition under the same lock.
 */
package org.mirerex.util;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MultiQueueWorker extends Worker {
  private ReentrantLock lock = new ReentrantLock();
  private Condition condition = lock.newCondition();
  private boolean wakeup;
  /**
   * Sum of all deltas reported by the queues; the listener must run with lock held, since
   * Condition.signal requires it and size is not volatile.
   */
  private int size;
  private SizeListener sizeListener = delta -> {
    this.size += delta;
    if (this.size > 0) {
      condition.signal();
    }
  };

  public MultiQueueWorker(WorkerGroup workerGroup) {
    super(workerGroup);
  }

  public MultiQueueWorker(WorkerGroup workerGroup, String simpleName) {
    super(workerGroup, simpleName);
  }

  public void wakeup() {
    lock.lock();
    try {
      this.wakeup = true;
      condition.signal();
    } finally {
      lock.unlock();
    }
  }

  /*internal*/ ReentrantLock getLock() {
    return lock;
  }

  /*internal*/ SizeListener getSizeListener() {
    return sizeListener;
  }


  protected boolean awaitQueues() throws InterruptedException {
    return awaitQueues(null);
  }

  protected boolean awaitQueues(Date deadline) throws InterruptedException {
    lock.lock();
    try {
      // Loops to absorb spurious wakeups; a passed deadline breaks out even with nothing queued.
      while (size == 0 && !wakeup) {
        if (deadline == null) {
          condition.await();
        } else if (!condition.awaitUntil(deadline)) {
          break;
        }
      }
      // Clears the flag so one wakeup releases one wait; returns false after a bare wakeup or a
      // timeout.
      this.wakeup = false;
      return this.size > 0;
    } finally {
      lock.unlock();
    }
  }
}
