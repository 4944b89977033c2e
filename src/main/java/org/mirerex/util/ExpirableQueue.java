/*
 * Holds elements in order of expiry time, earliest first, and drops any element whose time has
 * passed before each put or take. Only the non-blocking calls work: putNow adds a batch and
 * takeNow removes up to a given number of the soonest-expiring elements, while take, await and
 * wakeup throw. Both calls run under a lock handed in by the caller, prune expired heads, then
 * report the net change in size to every size listener while still holding that lock. Counters of
 * put, taken and discarded elements feed the statistics bean.
 */
package org.mirerex.util;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

public class ExpirableQueue<E extends Expirable> extends BatchQueue<E> {

  private Class<E> elementClass;
  /**
   * Ordered by getExpiresAt, so the head is always the next element to expire and pruning can stop
   * at the first live one.
   */
  private PriorityQueue<Expirable> queue;
  /**
   * Shared zero-length result returned by takeNow whenever the queue is empty after pruning.
   */
  private E[] emptyArray;
  /**
   * Supplied by the caller so other code can share it; put and take touch queue only while it is
   * held.
   */
  private ReentrantLock lock;
  private volatile SizeListener[] sizeListeners;

  // Statistics:
  private volatile long totalTakenElements;
  /**
   * These counters are written only under the lock, but are volatile so the statistics bean can
   * read them without it.
   */
  private volatile long totalTakenBatches;
  private volatile long totalPutElements;
  private volatile long totalPutBatches;
  private volatile long totalDiscardedElements;

  public ExpirableQueue(Class<E> elementClass, ReentrantLock lock, SizeListener... sizeListeners) {
    this.elementClass = elementClass;
    this.lock = lock;
    this.sizeListeners = sizeListeners;
    this.queue = new PriorityQueue<>(Comparator.comparingLong(Expirable::getExpiresAt));
    this.emptyArray = newArray(0);
  }

  @Override
  public void putNow(E element) {
    // Wraps the single element in a one-slot array so it takes the same path as a batch.
    putNow0(new Expirable[] {element}, 1);
  }

  @Override
  public void putNow(E[] elements, int count) {
    putNow0(elements, count);
  }

  private void putNow0(Expirable[] elements, int count) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      int discarded = discardExpired();
      long now = System.currentTimeMillis();
      for (int i = 0; i < count; i++) {
        Expirable element = elements[i];
        // Elements already expired on arrival are never stored but are counted as discarded.
        if (element.getExpiresAt() > now) {
          queue.add(element);
        } else {
          ++discarded;
        }
      }
      // discarded mixes pruned queue entries with rejected new ones, so the delta is elements
      // added minus elements pruned; e.g. a batch of 3 with one expired, after pruning 2 old
      // entries, gives 3 - 3 = 0.
      notifySizeListeners(count - discarded);
      this.totalPutBatches += 1;
      // Counts the whole batch, including elements rejected as already expired.
      this.totalPutElements += count;
      this.totalDiscardedElements += discarded;
    } finally {
      lock.unlock();
    }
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
      int discarded = discardExpired();
      int count = 0;
      E[] result = emptyArray;
      if (!queue.isEmpty()) {
        // Takes no more than requested; a maxElements of 0 yields a fresh array of length 0.
        count = Math.min(queue.size(), maxElements);
        result = newArray(count);
        // poll returns the earliest expiry first, so the result is ordered by expiry time.
        for (int i = 0; i < count; i++) {
          //noinspection unchecked
          result[i] = (E) queue.poll();
        }
      }
      // The negative delta covers both the returned elements and those pruned as expired.
      notifySizeListeners(-(count + discarded));
      this.totalTakenBatches += 1;
      this.totalTakenElements += count;
      this.totalDiscardedElements += discarded;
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

  @Override
  public Class<E> getElementClass() {
    return elementClass;
  }

  private E[] newArray(int count) {
    //noinspection unchecked
    return (E[]) Array.newInstance(elementClass, count);
  }

  /**
   * Removes expired heads in order and returns how many were dropped; a head expiring exactly now
   * counts as expired.
   */
  private int discardExpired() {
    long now = SystemTime.getMilliseconds();
    int count = 0;
    Expirable element;
    while ((element = queue.peek()) != null && element.getExpiresAt() <= now) {
      queue.remove();
      ++count;
    }
    return count;
  }

  /**
   * A zero delta is skipped, so listeners only hear of real changes.
   */
  private void notifySizeListeners(int delta) {
    if (delta != 0) {
      for (SizeListener listener : this.sizeListeners) {
        listener.onSizeChanged(delta);
      }
    }
  }

  public interface StatisticsMBean {
    long getTotalTakenElements();

    long getTotalTakenBatches();

    long getTotalPutElements();

    long getTotalPutBatches();

    long getTotalDiscardedElements();

    int getSize();
  }

  @Override
  public String getMBeanObjectName(String name) {
    return "org.mirerex:type=ExpirableQueue,name=" + name;
  }

  @Override
  public Object getMBeanObject() {
    return new Statistics();
  }

  private class Statistics implements StatisticsMBean {

    @Override
    public long getTotalTakenElements() {
      return ExpirableQueue.this.totalTakenElements;
    }

    @Override
    public long getTotalTakenBatches() {
      return ExpirableQueue.this.totalTakenBatches;
    }

    @Override
    public long getTotalPutElements() {
      return ExpirableQueue.this.totalPutElements;
    }

    @Override
    public long getTotalPutBatches() {
      return ExpirableQueue.this.totalPutBatches;
    }

    @Override
    public long getTotalDiscardedElements() {
      return ExpirableQueue.this.totalDiscardedElements;
    }

    @Override
    public int getSize() {
      // Size at read time; it may include elements that have expired but not yet been pruned.
      return ExpirableQueue.this.queue.size();
    }
  }
}
