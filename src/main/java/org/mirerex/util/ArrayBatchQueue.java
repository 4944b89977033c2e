/*
 * Keeps a growable ring buffer of elements that producers add one at a time or in batches and
 * consumers remove in batches, with head, tail and the buffer touched only under a ReentrantLock
 * that may be shared with other queues. Each slot has a parallel timestamp, so removing an element
 * adds its waiting time to a running total, and put and take counters are kept beside it. Every
 * size change goes through notifySizeListeners, which in the blocking form signals the queue's own
 * condition so that take and await wake up. Queues built without a condition can only be drained
 * with takeNow. Every instance is registered weakly so the profiler and the MBean can report its
 * statistics.
 */
package org.mirerex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.mirerex.ProcessingContext;
import org.mirerex.impl.FlowMessage;
import org.mirerex.impl.FlowStarter;
import org.mirerex.impl.protocol.ProtocolMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayBatchQueue <E> extends BatchQueue <E> {

    private Class <E> elementClass;
    private ReentrantLock lock;
    private Condition condition;
    /**
     * Ring storage whose length is zero or a power of two, so indexes wrap with a mask of length -
     * 1; head == tail means empty because ensureCapacity grows the array before it could fill
     * completely.
     */
    private volatile E [] elements;
    /**
     * Put time in milliseconds for the slot with the same index in elements; it is replaced
     * together with elements on every growth.
     */
    private long [] times = new long [0];
    /**
     * Shared zero-length result returned by take and takeNow whenever nothing is available, so
     * callers never get null.
     */
    private E [] emptyArray;
    private int head, tail;
    /**
     * Set by wakeup() and cleared by the next take or await, which then returns even if the queue
     * is still empty.
     */
    private boolean wakeup;
    private String name;
    /**
     * Written only under the lock, via notifySizeListeners; volatile so size() and the statistics
     * can read it without locking.
     */
    private volatile int size;
    private volatile SizeListener [] sizeListeners;
    private volatile long totalTakenElements;
    private volatile long totalTakenBatches;
    private volatile long totalPutElements;
    private volatile long totalPutBatches;
    /**
     * Sum over all taken elements of the milliseconds each spent in the queue, added by
     * collectTime.
     */
    private volatile long totalTime;

    /**
     * Registry of live queues for profiling; weak keys let an unused queue be collected, and
     * access is synchronized on the map because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<ArrayBatchQueue, Void> instances = new WeakHashMap<>();

    private static final Logger log = LoggerFactory.getLogger(ArrayBatchQueue.class);    

    public ArrayBatchQueue(Class<E> elementClass) {
        this(elementClass, true);
    }

    /**
     * With blocking, the queue owns a condition and its listener signals it on every size change,
     * so take() and await() can wait; without it only takeNow() is allowed.
     */
    public ArrayBatchQueue(Class<E> elementClass, boolean blocking) {
        ReentrantLock lock = new ReentrantLock();
        if (blocking) {
            init(elementClass, lock, lock.newCondition(), size -> condition.signal());
        } else {
            init(elementClass, lock, null, size -> { });
        }
    }

    /**
     * Uses a caller-supplied lock and listeners and no condition, so the queue can only be drained
     * by takeNow().
     */
    public ArrayBatchQueue(Class<E> elementClass, ReentrantLock lock, SizeListener ... sizeListeners) {
        init(elementClass, lock, null, sizeListeners);
    }

    public ArrayBatchQueue(Class<E> elementClass, MultiQueueWorker multiQueueWorker) {
        init(elementClass, multiQueueWorker.getLock(), null, multiQueueWorker.getSizeListener());
    }

    /**
     * The listener lambda built in the blocking constructor reads the condition field at call
     * time, and that field is set here before any put can invoke it.
     */
    private void init(Class<E> elementClass, ReentrantLock lock, Condition notEmpty, SizeListener ... sizeListeners) {
        this.elementClass = elementClass;
        this.lock = lock;
        this.condition = notEmpty;
        elements = emptyArray = newArray(0);
        this.sizeListeners = sizeListeners;
        synchronized (instances) {
            instances.put(this, null);
        }
    }

    @Nonnull
    public E [] take(int maxElements, Date deadline) throws InterruptedException {
        if (maxElements <= 0) {
            throw new IllegalArgumentException();
        }
        checkAwaitPossible();
        lock.lock();
        try {
            // The loop guards against spurious wakeups and against signals sent for size
            // decreases; awaitUntil returns false once the deadline has passed.
            while (head == tail && !wakeup) {
                if (deadline == null) {
                    condition.await();
                } else if (!condition.awaitUntil(deadline)) {
                    break;
                }
            }
            wakeup = false;
            if (head == tail) {
                return emptyArray;
            }
            // With 10 queued and maxElements 4, four are returned and six stay.
            int count = Math.min(size, maxElements);
            E [] result = newArray(count);
            take0(result, count);
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Nonnull
    public E [] takeNow(int maxElements) {
        if (condition != null) {
            throw new IllegalStateException("Only take() allowed for this queue");
        }
        lock.lock();
        try {
            if (head == tail) {
                return emptyArray;
            }
            int count = Math.min(size, maxElements);
            E [] result = newArray(count);
            take0(result, count);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits without removing anything; returns true when elements are queued and false when woken
     * by wakeup() on an empty queue.
     */
    public boolean await() throws InterruptedException {
        checkAwaitPossible();
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            while (head == tail && !wakeup) {
                condition.await();
            }
            wakeup = false;
            return head != tail;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets one blocked take or await return early; the flag stays set until such a call consumes
     * it, so a wakeup sent before the wait is not lost.
     */
    public void wakeup() {
        lock.lock();
        try {
            wakeup = true;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    private E [] newArray(int count) {
        return (E []) Array.newInstance(elementClass, count);
    }

    public void putNow(E [] elements) {
        putNow(elements, elements.length);
    }    

    /**
     * Appends the first count entries in order, all stamped with the same put time; tracing runs
     * before the lock is taken.
     */
    public void putNow(E [] elements, int count) { 
        if (count == 0) {
            return;
        }
        traceProcessingContexts("PUT", elements, count);
        long now = SystemTime.getMilliseconds();
        lock.lock();
        try {
            // Grows first so the batch cannot wrap onto head; growth may move head to 0 and tail
            // to size.
            ensureCapacity(count);
            // r is how far the batch runs past the array end: with length 8, tail 6 and count 3, r
            // is 1, so two elements go to slots 6 and 7, one to slot 0, and tail becomes 1.
            int r = count - (this.elements.length - tail);
            if (r > 0) {
                int l = count - r;
                System.arraycopy(elements, 0, this.elements, tail, l);
                System.arraycopy(elements, l, this.elements, 0, r);
                Arrays.fill(times, tail, tail + l, now);
                Arrays.fill(times, 0, r, now);
                tail = r;
            } else {
                System.arraycopy(elements, 0, this.elements, tail, count);
                Arrays.fill(times, tail, tail + count, now);
                if (r < 0) {
                    tail += count;
                } else {
                    // r == 0 means the batch ended exactly at the array end, so tail wraps to 0.
                    tail = 0;
                }
            }
            // Size is updated before listeners run and while the lock is still held, which the
            // blocking listener needs in order to call signal.
            notifySizeListeners(count);            
            totalPutElements += count;
            totalPutBatches ++;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void putNow(E element) {
        long now = SystemTime.getMilliseconds();
        lock.lock();
        try {
            // Growth guarantees tail is a free slot, and the mask wraps tail from the last slot to
            // 0.
            ensureCapacity(+ 1);
            elements[tail] = element;
            times[tail] = now;
            tail = (tail + 1) & (elements.length - 1);
            notifySizeListeners(+ 1);
            totalPutElements ++;
            totalPutBatches ++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Nulls every queued slot so the elements can be garbage collected, then resets the ring to
     * empty; listeners see a size decrease, but nothing is counted as taken and no time is
     * collected.
     */
    public void clear() {
        lock.lock();
        try {
            E [] elements = this.elements;
            int count = size;
            int length = elements.length;
            int head = this.head;
            // Same wrap split as take0: the filled range runs from head to the array end and then
            // from 0 to r.
            int r = count - (length - head);
            if (r > 0) {
                Arrays.fill(elements, head, length, null);
                Arrays.fill(elements, 0, r, null);
            } else {
                Arrays.fill(elements, head, head + count, null);
            }
            tail = this.head = 0;
            notifySizeListeners(- count);
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        return size;
    }    

    @Override
    public Class <E> getElementClass() {
        return elementClass;
    }

    private void checkAwaitPossible() {
        if (condition == null) {
            throw new IllegalStateException("Only takeNow() allowed for this queue");
        }
    }       

    /**
     * Caller holds the lock and ensures count <= size; copies count elements from head in order,
     * nulls their slots, adds their waiting times and advances head.
     */
    private void take0(E [] dst, int count) {
        long now = SystemTime.getMilliseconds();
        E [] elements = this.elements;
        int length = elements.length;
        int head = this.head;
        // With length 8, head 6 and count 3, r is 1: slots 6 and 7 then slot 0 are copied, and
        // head becomes 1.
        int r = count - (length - head);
        if (r > 0) {
            int l = count - r;
            System.arraycopy(elements, head, dst, 0, l);
            System.arraycopy(elements, 0, dst, l, r);  
            Arrays.fill(elements, head, length, null);
            Arrays.fill(elements, 0, r, null);
            collectTime(head, length, now);
            collectTime(0, r, now);
            this.head = r;
        } else {
            System.arraycopy(elements, head, dst, 0, count);
            Arrays.fill(elements, head, head + count, null);
            collectTime(head, head + count, now);            
            // The mask wraps head to 0 when the batch ended exactly at the array end.
            this.head = (head + count) & (length - 1);
        }
        notifySizeListeners(- count);
        totalTakenElements += count;
        totalTakenBatches ++;
        traceProcessingContexts("TAKE", dst, count);
    }

    /**
     * Adds now minus the put time of each slot from fromIndex up to toIndex - 1; an element put at
     * 100 and taken at 130 adds 30.
     */
    private void collectTime(int fromIndex, int toIndex, long now) {
        long time = 0;
        for (int i = fromIndex; i < toIndex; i ++) {
            time += now - times [i];
        }
        totalTime += time;
    }

    /**
     * Called only with the lock held; negative deltas report removals.
     */
    private void notifySizeListeners(int delta) {
        size += delta;
        for (SizeListener listener : sizeListeners) {
            listener.onSizeChanged(delta);
        }
    }

    /**
     * Grows when size + newElements would reach capacity, to twice the highest power of two not
     * above the new size, which keeps the length a power of two and leaves a free slot: a new size
     * of 5 gives 8, and 8 gives 16.
     */
    private void ensureCapacity(int newElements) {
        int newSize = size + newElements;
        int capacity = elements.length;
        if (newSize >= capacity) {
            int newCapacity = Integer.highestOneBit(newSize) << 1;
            // highestOneBit(n) << 1 turns negative once the new size reaches 2^30, so larger
            // queues are refused.
            if (newCapacity < 0) {
                throw new IllegalStateException();
            }
            Object [] a = new Object [newCapacity];
            long [] t = new long [newCapacity];
            int head = this.head;
            // Copies the queued range, which may wrap, to the front of the new arrays so head
            // becomes 0 and tail equals size.
            int r = size - (capacity - head);
            if (r > 0) {
                int l = size - r;
                System.arraycopy(elements, head, a, 0, l);
                System.arraycopy(elements, 0, a, l, r);  
                System.arraycopy(times, head, t, 0, l);
                System.arraycopy(times, 0, t, l, r);
            } else {
                System.arraycopy(elements, head, a, 0, size);
                System.arraycopy(times, head, t, 0, size);
            }
            elements = (E []) a;
            times = t;
            this.head = 0;
            tail = size;
        }
    }

    /**
     * Only with trace logging on, logs the processing context of each element that is one or
     * carries one; other elements are skipped.
     */
    private void traceProcessingContexts(String action, E [] elements, int count) {
        if (!log.isTraceEnabled()) {
            return;
        }
        for (int i = 0; i < count; i ++) {
            ProcessingContext context = null;
            if (elements [i] instanceof ProcessingContext) {
                context = (ProcessingContext) elements [i];
            } else if (elements [i] instanceof FlowStarter.Request) {
                context = ((FlowStarter.Request) elements [i]).getContext();
            } else if (elements [i] instanceof FlowMessage) {
                context = ((FlowMessage) elements [i]).getContext();
            } else if (elements [i] instanceof ProtocolMessage) {
                context = ((ProtocolMessage) elements [i]).getContext();
            }
            if (context != null) {
                log.trace("{} {}", action, context);
            }
        }
    }

    @Override
    public String getMBeanObjectName(String name) {
        // Keeps the name, which the profiler uses as this queue's label.
        this.name = name;
        return "org.mirerex:type=BatchQueue,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        // Returns a fresh view whose getters read the live volatile counters without locking.
        return new Statistics();
    }

    private class Statistics implements StatisticsMBean {
        public long getTotalTakenElements() {
            return totalTakenElements;
        }
        public long getTotalTakenBatches() {
            return totalTakenBatches;
        }
        public long getTotalPutElements() {
            return totalPutElements;
        }
        public long getTotalPutBatches() {
            return totalPutBatches;
        }
        public long getTotalTime() {
            return totalTime;
        }
        public int getSize() {
            return size();
        }
    }

    /**
     * The lambdas read v[0] to v[5] as the six metrics in listed order: time, put elements, put
     * batches, taken elements, taken batches and size. Only queues with takes are listed, sorted
     * by descending average time per taken element, and each line shows that average, the size,
     * put totals and average per put batch, take totals and average per take batch, then the name.
     */
    static Profiler.ItemDef getProfilerItemDef() {
        return new Profiler.ItemDef<>(
                q -> q.name,
                ArrayBatchQueue::getInstances,
                (v1, v2) -> Double.compare(div(v2[0], v2[3]), div(v1[0], v1[3])),
                v -> v[3] > 0,
                (v, name) -> String.format("%10.3ft %8dsz %8dpe %8dpb %8.0fpa %8dte %8dtb %8.0fta  %s",
                        div(v[0], v[3]), v[5], v[1], v[2], div(v[1], v[2]), v[3], v[4], div(v[3], v[4]), name),
                        Profiler.MetricDef.rate(q -> q.totalTime),
                        Profiler.MetricDef.rate(q -> q.totalPutElements),                
                        Profiler.MetricDef.rate(q -> q.totalPutBatches),
                        Profiler.MetricDef.rate(q -> q.totalTakenElements),                
                        Profiler.MetricDef.rate(q -> q.totalTakenBatches),
                        Profiler.MetricDef.value(q -> q.size));
    }

    /**
     * Copies the keys under the map's lock so the profiler can iterate without holding it.
     */
    private static Collection<ArrayBatchQueue> getInstances() {
        ArrayList <ArrayBatchQueue> list;
        synchronized (instances) {
            list = new ArrayList<ArrayBatchQueue>(instances.keySet());
        }
        return list;
    }

    /**
     * Returns 0 for a zero divisor so idle queues show 0 rather than NaN or infinity.
     */
    private static double div(long a, long b) {
        return b == 0 ? 0 : ((double) a) / b; 
    }

    public interface StatisticsMBean {
        long getTotalTakenElements();
        long getTotalTakenBatches();
        long getTotalPutElements();
        long getTotalPutBatches();
        long getTotalTime();
        int getSize();
    }

}
