/*
 * Wraps an inner batch queue built by a subclass and caps how many taken elements may stay
 * unacknowledged. Puts go straight to the inner queue; takeNow limits each batch to the room left
 * under incompleteLimit, and acknowledge frees room. The worker's shared lock guards the counters,
 * and listeners receive changes of the ready-to-take size as deltas.
 */
package org.mirerex.util;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

public abstract class RestrainQueue<E> extends BatchQueue<E> {

  private BatchQueue<E> queue;
  private ReentrantLock lock;
  private SizeListener[] sizeListeners;

  private int sizeLimit = 20000;
  private int incompleteLimit = 100000;
  private int incompleteCount;
  private int size;
  private volatile int readyToTakeSize;
  private volatile boolean overloaded;

  public RestrainQueue(MultiQueueWorker multiQueueWorker) {
    this.lock = multiQueueWorker.getLock();
    // The inner queue reports its size changes as deltas; overloaded becomes true once 20000 or
    // more elements are queued.
    this.queue = newInternalQueue(multiQueueWorker.getLock(), delta -> {
      this.size += delta;
      this.overloaded = this.size >= sizeLimit;
      notifySizeListeners();
    });
    this.sizeListeners = new SizeListener[]{multiQueueWorker.getSizeListener()};
  }

  protected abstract BatchQueue<E> newInternalQueue(ReentrantLock lock, SizeListener sizeListener);

  public int getReadyToTakeSize() {
    return readyToTakeSize;
  }

  public boolean isOverloaded() {
    return overloaded;
  }

  @Override
  public void putNow(E element) {
    queue.putNow(element);
  }

  @Override
  public void putNow(E[] elements, int count) {
    queue.putNow(elements, count);
  }

  @Nonnull
  @Override
  public E[] take(int maxElements, Date deadline) throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  @Nonnull
  @Override
  public E[] takeNow(int maxElements) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      // With the limit of 100000 and 99990 incomplete, a request for 50 takes at most 10; at the
      // limit it asks for zero.
      E[] result = queue.takeNow(Math.min(maxElements, this.incompleteLimit - this.incompleteCount));
      this.incompleteCount += result.length;
      notifySizeListeners();
      return result;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean await() throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void wakeup() {
    throw new UnsupportedOperationException();
  }

  /**
   * Lowers incompleteCount by the processed elements, freeing room and possibly raising the
   * ready-to-take size.
   */
  public void acknowledge(int count) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      this.incompleteCount -= count;
      notifySizeListeners();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Class<E> getElementClass() {
    return queue.getElementClass();
  }

  @Override
  public String getMBeanObjectName(String name) {
    return queue.getMBeanObjectName(name);
  }

  @Override
  public Object getMBeanObject() {
    return queue.getMBeanObject();
  }

  private void notifySizeListeners() {
    // For example, size 30 with room 10 gives 10; if the previous value was 25, listeners get -15.
    int newReadyToTakeSize = Math.min(this.size, this.incompleteLimit - this.incompleteCount);
    int delta = newReadyToTakeSize - this.readyToTakeSize;
    this.readyToTakeSize = newReadyToTakeSize;

    for (SizeListener sizeListener : this.sizeListeners) {
      sizeListener.onSizeChanged(delta);
    }
  }
}
