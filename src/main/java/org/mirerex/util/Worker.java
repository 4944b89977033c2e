/*
 * Runs one thread that calls the abstract run() in a loop until the thread is interrupted, passing
 * each uncaught throwable to handleException, which by default logs it, sleeps a second and keeps
 * looping. A worker is either attached to a WorkerGroup by the two-argument constructor, which
 * creates its thread in the group's ThreadGroup and adds it as a child, or gets a pool and a ready
 * thread through init. The thread registers a statistics MBean when it starts and unregisters
 * every collected MBean when it ends. callWithTimeout sets a deadline that checkKillAt, called
 * from outside, enforces by stopping the thread. Statistics are read per thread from the platform
 * ThreadMXBean.
 */
package org.mirerex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.management.ObjectInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Worker extends WorkerGroup.Item {
    private static final Logger log = LoggerFactory.getLogger(Worker.class);

    public static class TimedOutError extends Error {
    }

    public interface StatisticsMBean {
        long getCpuTime();

        long getUserTime();

        long getBlockedTime();

        long getWaitedTime();

        long getCycles();
    }

    private class Statistics implements StatisticsMBean {
        @Override
        public long getCpuTime() {
            return Worker.this.getCpuTime();
        }

        @Override
        public long getUserTime() {
            return Worker.this.getUserTime();
        }

        @Override
        public long getBlockedTime() {
            return Worker.this.getBlockedTime();
        }

        @Override
        public long getWaitedTime() {
            return Worker.this.getWaitedTime();
        }

        @Override
        public long getCycles() {
            return Worker.this.getCycles();
        }
    }

    private class ThreadImpl extends Thread {
        private ThreadImpl(ThreadGroup group, String name) {
            super(group, name);
        }

        @Override
        public void run() {
            // Registered on the worker thread itself, so the bean exists only while the loop can
            // run; the finally below removes it even if onStart throws.
            mbeanInstances.add(MBeanHelper.registerMBean(statistics, "org.mirerex:type=Worker,name=" + name));

            try {
                onStart();
                try {
                    while (!Thread.interrupted()) {
                        try {
                            // Counted before each call, so a run() that throws still counts as a
                            // cycle.
                            cycles++;
                            Worker.this.run();
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Throwable e) {
                            if (!handleException(e)) {
                                // This is Thread.interrupt on the worker thread, so the while test
                                // sees the flag and the loop ends; onStop still runs.
                                interrupt();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Reached both from run() and from handleException, whose sleep can throw
                    // InterruptedException out of the catch block.
                    log.trace("Worker interrupted", e);
                }
                onStop();
            }
            finally {
                mbeanInstances.forEach(MBeanHelper::unregisterMBean);
                mbeanInstances.clear();
            }
        }
    }

    private WorkerGroup workerGroup;

    private WorkerPool workerPool;

    private String name;

    private Thread thread;

    private Statistics statistics = new Statistics();

    private List<ObjectInstance> mbeanInstances = new CopyOnWriteArrayList<>();

    /**
     * Tick time in ms after which checkKillAt stops the thread; null when no callWithTimeout is in
     * progress.
     */
    private volatile Long killAt;

    /**
     * Stack captured just before the stop, so the TimedOutError points at where the call was
     * stuck.
     */
    private volatile StackTraceElement[] killedOn;

    /**
     * Set once at construction; getOtherTime measures elapsed wall time from here.
     */
    private long otherTimeSince = SystemTime.getMilliseconds();

    /**
     * Written only by the worker thread and read without synchronization by the statistics beans.
     */
    private long cycles;

    public Worker(WorkerGroup workerGroup) {
        this(workerGroup, null);
    }

    public Worker(WorkerGroup workerGroup, String simpleName) {
        this.workerGroup = workerGroup;
        // For example a group "app" and no simple name on class Fetcher gives "app.Fetcher".
        this.name = workerGroup.getName() + "." + (simpleName != null ? simpleName : this.getClass().getSimpleName());
        this.thread = new ThreadImpl(workerGroup.getThreadGroup(), name);
        workerGroup.addChild(this);
    }

    public Worker() {
    }

    public final void start() {
        // Only the no-argument constructor leaves both null; such a worker can start only after
        // init.
        if (workerGroup == null && workerPool == null) {
            throw new IllegalStateException();
        }
        thread.start();
        // The group may have been stopped before this worker started, in which case the earlier
        // interrupt never reached this thread.
        if (workerGroup != null && workerGroup.isStopRequested()) {
            requestStop();
        }
    }

    public final void stop() throws InterruptedException {
        requestStop();
        // A worker stopping itself must not join its own thread, which would wait forever.
        if (thread != Thread.currentThread()) {
            join();
        }
    }

    public final void requestStop() {
        this.thread.interrupt();
    }

    public final void join() throws InterruptedException {
        thread.join();

        mbeanInstances.forEach(MBeanHelper::unregisterMBean);
        mbeanInstances.clear();
    }

    public void registerMBean(String name, MBean mbean) {
        String objName = name == null ? this.name : this.name + "." + name;
        mbeanInstances.add(MBeanHelper.registerMBean(mbean.getMBeanObject(), mbean.getMBeanObjectName(objName)));
    }

    protected abstract void run() throws Exception;

    protected boolean handleException(Throwable e) throws InterruptedException {
        log.error("Unhandled exception in worker", e);
        Thread.sleep(1000);
        return true;
    }

    protected <T> T callWithTimeout(Callable<T> callable, long timeout) throws Exception {
        // For example a tick of 1000 and a timeout of 5000 give a deadline of 6000; the thread is
        // stopped on the first check that sees a tick above 6000.
        setKillAt(SystemTime.getTickedMilliseconds() + timeout);

        try {
            return callable.call();
        }
        catch (ThreadDeath e) {
            throw translateThreadDeath(e);
        }
        finally {
            clearKillAt();
        }
    }

    private void setKillAt(long killAt) {
        this.killAt = killAt;
        this.killedOn = null;
    }

    private void clearKillAt() {
        this.killAt = null;
        this.killedOn = null;
    }

    private Error translateThreadDeath(ThreadDeath e) {
        if (killedOn != null) {
            Error result = new TimedOutError();
            result.setStackTrace(killedOn);
            // Clears any pending interrupt status of the current thread before the error is
            // thrown.
            Thread.interrupted();
            return result;
        }
        // No stack was captured, so the ThreadDeath did not come from checkKillAt and is rethrown
        // unchanged.
        return e;
    }

    void init(WorkerPool workerPool, Thread thread) {
        this.workerPool = workerPool;
        this.thread = thread;
        this.name = thread.getName();
    }

    // Stops the thread once the callWithTimeout deadline has passed, keeping the stack it was stopped on
    void checkKillAt() {
        // Read once into a local so the null test and the comparison see the same value of the
        // volatile field.
        Long killAt = this.killAt;
        if (killAt != null && killAt < SystemTime.getTickedMilliseconds()) {
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            ThreadInfo ti = threadMXBean.getThreadInfo(thread.getId(), 256);
            if (ti != null) {
                // Set before stop() so translateThreadDeath on the stopped thread finds it and
                // turns ThreadDeath into TimedOutError.
                this.killedOn = ti.getStackTrace();
            }
            thread.stop();
            // Cleared so later checks do not stop the thread again for the same deadline.
            this.killAt = null;
        }
    }

    StatisticsMBean getStatistics() {
        return statistics;
    }

    protected WorkerGroup getWorkerGroup() {
        return workerGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    long getCpuTime() {
        // Thread CPU time is in nanoseconds; dividing by 1000000 gives milliseconds like the other
        // figures.
        return getThreadMXValue((mx, ti) -> mx.getThreadCpuTime(ti.getThreadId()) / 1000000L);
    }

    long getUserTime() {
        return getThreadMXValue((mx, ti) -> mx.getThreadUserTime(ti.getThreadId()) / 1000000L);
    }

    long getBlockedTime() {
        return getThreadMXValue((mx, ti) -> ti.getBlockedTime());
    }

    long getWaitedTime() {
        return getThreadMXValue((mx, ti) -> ti.getWaitedTime());
    }

    long getWaitedCount() {
        return getThreadMXValue((mx, ti) -> ti.getWaitedCount());
    }

    long getOtherTime() {
        return getThreadMXValue((mx, ti) -> {
            // Wall time since construction minus CPU, blocked and waited time; for example 10000
            // elapsed, 4000 CPU, 1000 blocked and 3000 waited leave 2000.
            return System.currentTimeMillis() - otherTimeSince - mx.getThreadCpuTime(ti.getThreadId()) / 1000000L - ti.getBlockedTime() - ti.getWaitedTime();
        });
    }

    long getCycles() {
        return cycles;
    }

    int getTotalThreadCount() {
        // One worker is one thread, so total and active counts are both 1.
        return 1;
    }

    int getActiveThreadCount() {
        return 1;
    }

    private long getThreadMXValue(BiFunction<ThreadMXBean, ThreadInfo, Long> valueFn) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Depth 0 asks for no stack frames; a null result means the thread is not alive, and every
        // figure is then 0.
        ThreadInfo ti = threadMXBean.getThreadInfo(thread.getId(), 0);
        if (ti != null) {
            return valueFn.apply(threadMXBean, ti);
        }
        return 0;
    }
}
