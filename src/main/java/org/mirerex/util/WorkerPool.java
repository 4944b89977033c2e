/*
 * Runs a resizable set of threads, each driving its own Worker in a loop, and sums the workers'
 * timing figures for monitoring. setActiveThreadCount grows the thread array when needed and wakes
 * parked threads. A thread whose index is at or above the active count waits on the shared lock
 * condition, so lowering the count idles surplus threads instead of removing them. requestStop
 * sets the count to -1, which parks every thread and blocks further resizing, then interrupts
 * them. join then waits for the threads and unregisters the MBeans. Subclasses supply the workers
 * through newWorker.
 */
package org.mirerex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import javax.management.ObjectInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WorkerPool extends WorkerGroup.Item {
    private static final Logger log = LoggerFactory.getLogger(WorkerPool.class);

    protected ThreadGroup threadGroup;
    /**
     * Threads with an index below this value run and the rest wait; -1 marks stopping. It is
     * volatile so waitActive can take its fast path without the lock.
     */
    protected volatile int activeThreadCount;

    /**
     * Replaced as a whole, larger array under the lock and never shrunk; volatile so code
     * iterating without the lock sees a complete array.
     */
    protected volatile ThreadImpl[] threads;

    private String name;
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private WorkerGroup workerGroup;
    private Statistics statistics = new Statistics();
    private List<ObjectInstance> mbeanInstances = new CopyOnWriteArrayList<>();

    private AtomicLong cycles = new AtomicLong();

    /**
     * Together with otherTimeBase this accumulates thread-milliseconds across resizes: with 2
     * threads since 1000, growing at 1500 adds 2*500=1000 to the base and moves the start point to
     * 1500.
     */
    private long otherTimeSince;
    private long otherTimeBase;

    public WorkerPool(WorkerGroup workerGroup, String simpleName) {
        this.workerGroup = workerGroup;
        
        // For a group named "g" and a null simpleName in class Fetcher this gives "g.Fetcher".
        name = workerGroup.getName() + "." + (simpleName != null ? simpleName : getClass().getSimpleName());
        threadGroup = new ThreadGroup(workerGroup.getThreadGroup(), name);
        
        threads = new ThreadImpl[0];

        workerGroup.addChild(this);
        
        mbeanInstances.add(MBeanHelper.registerMBean(new Statistics(), "org.mirerex:type=WorkerPool,name=" + name));
    }

    boolean isActive() {
        return activeThreadCount > 0;
    }

    public void start() throws Exception {
        // Enables only the first thread; if the group is already stopping, the pool is stopped at
        // once so that thread exits.
        setActiveThreadCount(1);
        if (workerGroup.isStopRequested()) {
            requestStop();
        }
    }

    public void stop() throws InterruptedException  {
        requestStop();
        join();
    }

    public void requestStop() {
        lock.lock();
        try {
            // With -1, index >= activeThreadCount holds for every thread, so woken threads park
            // again until the interrupt ends them.
            activeThreadCount = -1;
            condition.signalAll();

            // Interrupting breaks condition.await and blocking calls inside worker.run, which the
            // run loop turns into thread exit.
            for (Thread thread : threads) {
                thread.interrupt();
            }
        } finally {
            lock.unlock();
        }
    }

    public void join() throws InterruptedException {
        for (Thread thread : threads) {
            thread.join();
        }
        
        // Unregistered only after every thread has finished.
        mbeanInstances.forEach(MBeanHelper::unregisterMBean);
    }

    public WorkerGroup getWorkerGroup() {
        return workerGroup;
    }

    public void registerMBean(String name, MBean mbean) {
        // With pool name "g.Fetcher" and name "queue" this yields "g.Fetcher.queue".
        String objName = name == null ? this.name : this.name + "." + name;
        mbeanInstances.add(MBeanHelper.registerMBean(mbean.getMBeanObject(), mbean.getMBeanObjectName(objName)));
    }

    protected void adjustActiveThreadCount() throws Exception {
    }

    @Override
    public int getTotalThreadCount() {
        return threads.length;
    }

    @Override
    public int getActiveThreadCount() {
        return activeThreadCount;
    }

    public void setActiveThreadCount(int activeThreadCount) throws Exception {
        lock.lock();
        try {
            if (this.activeThreadCount == -1) {
                return; // Stopping
            }
            
            this.activeThreadCount = activeThreadCount;
            // Wakes parked threads so each rechecks its index against the new count; threads above
            // a lowered count park at their next waitActive.
            condition.signalAll();

            int currentLength = threads.length;
            if (activeThreadCount > currentLength) {
                // Every new worker is created before the array is published, and the array is
                // published before any thread starts, so readers never meet a slot without a
                // worker.
                ThreadImpl[] newThreads = new ThreadImpl[activeThreadCount];
                System.arraycopy(threads, 0, newThreads, 0, currentLength);

                for (int i = currentLength; i < newThreads.length; i ++) {
                    newThreads[i] = new ThreadImpl(i);
                }

                threads = newThreads;
                
                for (int i = currentLength; i < newThreads.length; i ++) {
                    newThreads[i].start();
                }
                
                long now  = SystemTime.getMilliseconds();
                // The old thread count times the elapsed time is banked before the count changes,
                // since getOtherTime multiplies by the current length.
                otherTimeBase += currentLength * (now - otherTimeSince);
                otherTimeSince = now;
            }
        } finally {
            lock.unlock();
        }
    }

    abstract protected Worker newWorker() throws Exception;

    StatisticsMBean getStatistics() {
        return statistics;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    long getCpuTime() {
        return getTotal(Worker::getCpuTime);
    }

    @Override
    long getUserTime() {
        return getTotal(Worker::getUserTime);
    }

    @Override
    long getBlockedTime() {
        return getTotal(Worker::getBlockedTime);
    }

    @Override
    long getWaitedTime() {
        return getTotal(Worker::getWaitedTime);
    }

    @Override
    long getWaitedCount() {
        return getTotal(Worker::getWaitedCount);
    }

    @Override
    long getOtherTime() {
        lock.lock();
        try {
            // Total thread-milliseconds minus the time the workers report as CPU, blocked and
            // waited. With 4 threads, since=1500, now=2000 and base=1000, the total is
            // 4*500+1000=3000 before the subtractions.
            return threads.length * (SystemTime.getMilliseconds() - otherTimeSince) + otherTimeBase - getCpuTime() - getBlockedTime() - getWaitedTime();
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    long getCycles() {
        return cycles.get();
    }

    void checkKillAt() {
        for (ThreadImpl thread : threads) {
            thread.worker.checkKillAt();
        }
    }

    /**
     * Reads the volatile array once and sums the value over every thread's worker.
     */
    private long getTotal(Function<Worker, Long> valueFn) {
        long result = 0;
        for (ThreadImpl thread : threads) {
            result += valueFn.apply(thread.worker);
        }
        return result;
    }

    private class ThreadImpl extends Thread {
        
        private int index;
        private Worker worker;
        
        protected ThreadImpl(int index) throws Exception {
            super(threadGroup, name + " " + Integer.toString(index));
            this.index = index;
            this.worker = newWorker();
            this.worker.init(WorkerPool.this, this);
        }

        @Override
        public void run() {
            try {
                // Any failure other than an interrupt is logged and followed by a one-second
                // pause, so a failing worker does not spin; an interrupt during that sleep also
                // exits.
                while (! isInterrupted()) {
                    try {
                        waitActive();

                        cycles.incrementAndGet();
                        worker.run();
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Throwable e) {
                        log.error("Worker failed", e);
                        sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                log.trace("Worker interrupted", e); // Trace and close
            }
        }
        
        private void waitActive() throws InterruptedException {
            // Fast path: running threads skip the lock on each cycle.
            if (index < activeThreadCount) {
                return;
            }
            
            lock.lock();
            try {
                // Rechecked in a loop because await can wake spuriously or the count can change
                // again before the lock is retaken.
                while (index >= activeThreadCount) {
                    condition.await();
                }
            } finally {
                lock.unlock();
            }
        }
    }
    
    public interface StatisticsMBean extends Worker.StatisticsMBean {
        int getTotalThreadCount();
        int getActiveThreadCount();
        void setActiveThreadCount(int value) throws Exception;
    }
    
    /**
     * Exposes the pool's figures and its thread count control as an MBean by delegating to the
     * enclosing pool.
     */
    private class Statistics implements WorkerPool.StatisticsMBean {

        @Override
        public long getCpuTime() {
            return WorkerPool.this.getCpuTime();
        }

        @Override
        public long getUserTime() {
            return WorkerPool.this.getUserTime();
        }

        @Override
        public long getBlockedTime() {
            return WorkerPool.this.getBlockedTime();
        }

        @Override
        public long getWaitedTime() {
            return WorkerPool.this.getWaitedTime();
        }

        @Override
        public long getCycles() {
            return WorkerPool.this.getCycles();
        }

        @Override
        public int getTotalThreadCount() {
            return WorkerPool.this.getTotalThreadCount();
        }

        @Override
        public int getActiveThreadCount() {
            return WorkerPool.this.getActiveThreadCount();
        }

        @Override
        public void setActiveThreadCount(int value) throws Exception {
            WorkerPool.this.setActiveThreadCount(value);
        }
    }
    
}
