/*
 * Builds a named tree of groups, each with its own ThreadGroup nested in its parent's, holding
 * workers, pools and child groups. Only a root group owns a daemon supervisor thread, which each
 * second walks the whole subtree calling checkKillAt and every tenth second resizes the active
 * worker pools. requestStop marks the group STOPPING and interrupts everything below it; join then
 * waits for workers, pools and child groups in that order, unregisters this group's MBeans and
 * marks it STOPPED. Roots are kept in a static list so the profiler can enumerate every worker and
 * pool in all live trees. Statistics add up the figures of all children, recursively, and are
 * cached for 100 ms.
 */
package org.mirerex.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerGroup {
    public enum Status {
        ACTIVE,
        STOPPING,
        STOPPED
    };

    public interface StatisticsMBean extends Worker.StatisticsMBean {
        int getTotalThreadCount();

        int getActiveThreadCount();
    }

    static {
        // Thread contention monitoring must be on for ThreadInfo blocked and waited times to be
        // measured, which the workers' statistics report.
        ManagementFactory.getThreadMXBean().setThreadContentionMonitoringEnabled(true);
        Profiler.init();
    }

    private class Statistics implements StatisticsMBean {
        private long cpuTime;

        private long userTime;

        private long blockedTime;

        private long waitedTime;

        private long cycles;

        private int totalThreadCount;

        private int activeThreadCount;

        private long ts;

        @Override
        public long getCpuTime() {
            update();
            return cpuTime;
        }

        @Override
        public long getUserTime() {
            update();
            return userTime;
        }

        @Override
        public long getBlockedTime() {
            update();
            return blockedTime;
        }

        @Override
        public long getWaitedTime() {
            update();
            return waitedTime;
        }

        @Override
        public long getCycles() {
            update();
            return cycles;
        }

        @Override
        public int getTotalThreadCount() {
            update();
            return totalThreadCount;
        }

        @Override
        public int getActiveThreadCount() {
            update();
            return activeThreadCount;
        }

        private void update() {
            long now = SystemTime.getMilliseconds();

            // A JMX read of all seven attributes within 100 ms walks the children once; ts starts
            // at 0, so the first call computes.
            if (now - ts < 100) {
                return;
            }

            ts = now;

            long cpuTime = 0;
            long userTime = 0;
            long blockedTime = 0;
            long waitedTime = 0;
            long cycles = 0;
            int totalThreadCount = 0;
            int activeThreadCount = 0;

            // Each worker counts as one thread, both total and active, whatever its state.
            for (Worker worker : workers) {
                Worker.StatisticsMBean statistics = worker.getStatistics();
                cpuTime += statistics.getCpuTime();
                userTime += statistics.getUserTime();
                blockedTime += statistics.getBlockedTime();
                waitedTime += statistics.getWaitedTime();
                cycles += statistics.getCycles();
                totalThreadCount++;
                activeThreadCount++;
            }

            for (WorkerGroup workerGroup : workerGroups) {
                // A child group's getStatistics runs its own update with its own 100 ms cache, so
                // sums can mix fresh and cached values.
                StatisticsMBean statistics = workerGroup.getStatistics();
                cpuTime += statistics.getCpuTime();
                userTime += statistics.getUserTime();
                blockedTime += statistics.getBlockedTime();
                waitedTime += statistics.getWaitedTime();
                cycles += statistics.getCycles();
                totalThreadCount += statistics.getTotalThreadCount();
                activeThreadCount += statistics.getActiveThreadCount();
            }

            for (WorkerPool workerPool : workerPools) {
                WorkerPool.StatisticsMBean statistics = workerPool.getStatistics();
                cpuTime += statistics.getCpuTime();
                userTime += statistics.getUserTime();
                blockedTime += statistics.getBlockedTime();
                waitedTime += statistics.getWaitedTime();
                cycles += statistics.getCycles();
                totalThreadCount += statistics.getTotalThreadCount();
                activeThreadCount += statistics.getActiveThreadCount();
            }

            this.cpuTime = cpuTime;
            this.userTime = userTime;
            this.blockedTime = blockedTime;
            this.waitedTime = waitedTime;
            this.cycles = cycles;
            this.totalThreadCount = totalThreadCount;
            this.activeThreadCount = activeThreadCount;
        }
    }

    private class SupervisorThread extends Thread {
        public SupervisorThread() {
            // Uses the outer group's threadGroup, so the root constructor must set that field
            // before creating this thread.
            super(WorkerGroup.this.threadGroup, "WorkerPools Supervisor");
            // Daemon, so the supervisor alone does not keep the JVM running.
            setDaemon(true);
            // Starts itself from the constructor; creating the object is enough.
            start();
        }

        @Override
        public void run() {
            try {
                long seconds = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    // An interrupt from requestStop ends this sleep with InterruptedException,
                    // which ends the loop.
                    sleep(1000);

                    WorkerGroup.this.checkKillAt();

                    seconds++;
                    // Resizing runs on seconds 10, 20, 30 and so on; a failure is logged and the
                    // loop goes on.
                    if (seconds % 10 == 0) {
                        try {
                            WorkerGroup.this.adjustWorkerPools();
                        }
                        catch (Exception e) {
                            log.error("WorkerPool size adjustment failed", e);
                        }
                    }
                }
            }
            catch (InterruptedException e) {
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(WorkerGroup.class);

    private WorkerGroup parent;

    private String name;

    private List<Worker> workers = new CopyOnWriteArrayList<>();

    private List<WorkerGroup> workerGroups = new CopyOnWriteArrayList<>();

    private List<WorkerPool> workerPools = new CopyOnWriteArrayList<>();

    private SupervisorThread supervisorThread;

    private ThreadGroup threadGroup;

    private Statistics statistics = new Statistics();

    private volatile Status status;

    private List<ObjectInstance> mbeanInstances = new CopyOnWriteArrayList<>();

    /**
     * Only root groups are listed, added on construction and removed by join, and only they are
     * enumerated for the profiler.
     */
    private static final List<WorkerGroup> roots = new CopyOnWriteArrayList<>();

    public WorkerGroup(String name) {
        this(null, name);
    }

    public WorkerGroup(WorkerGroup parent, String simpleName) {
        this.parent = parent;
        // For example parent "app" and simple name "io" give "app.io"; a root uses its simple name
        // as is.
        this.name = parent == null ? simpleName : (parent.getName() + "." + simpleName);

        if (parent != null) {
            this.threadGroup = new ThreadGroup(parent.getThreadGroup(), name);
            parent.addChild(this);
        }
        else {
            this.threadGroup = new ThreadGroup(name);
            // Only roots get a supervisor, which covers the child groups through recursion.
            this.supervisorThread = new SupervisorThread();
            roots.add(this);
        }

        mbeanInstances.add(MBeanHelper.registerMBean(new Statistics(), "org.mirerex:type=WorkerGroup,name=" + name));

        // Set last, so isStopRequested reports true for a group whose construction is still in
        // progress.
        this.status = Status.ACTIVE;
    }

    public String getName() {
        return name;
    }

    void addChild(Worker worker) {
        workers.add(worker);
    }

    void addChild(WorkerGroup workerGroup) {
        workerGroups.add(workerGroup);
    }

    void addChild(WorkerPool workerPool) {
        workerPools.add(workerPool);
    }

    public void stop() throws InterruptedException {
        requestStop();
        join();
    }

    public void requestStop() throws InterruptedException {
        // Set before interrupting children so a child started meanwhile sees isStopRequested and
        // stops itself.
        status = Status.STOPPING;

        workers.forEach(Worker::requestStop);
        workerPools.forEach(WorkerPool::requestStop);
        for (WorkerGroup workerGroup : workerGroups) {
            workerGroup.requestStop();
        }

        if (supervisorThread != null) {
            // Only roots have a supervisor; interrupting it ends its sleep loop.
            supervisorThread.interrupt();
        }
    }

    public void join() throws InterruptedException {
        for (Worker worker : workers) {
            worker.join();
        }
        for (WorkerPool workerPool : workerPools) {
            workerPool.join();
        }
        for (WorkerGroup workerGroup : workerGroups) {
            workerGroup.join();
        }

        // Runs only after every child has finished, so the group's beans stay visible while
        // children stop.
        mbeanInstances.forEach(MBeanHelper::unregisterMBean);
        status = Status.STOPPED;
        // After this the profiler no longer lists this tree; the call has no effect for a child
        // group.
        roots.remove(this);
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public Status getStatus() {
        return status;
    }

    // A child started after a stop was requested here or above, which did not reach it, stops itself
    boolean isStopRequested() {
        return status != Status.ACTIVE || parent != null && parent.isStopRequested();
    }

    StatisticsMBean getStatistics() {
        return statistics;
    }

    WorkerGroup getParent() {
        return parent;
    }

    private void adjustWorkerPools() throws Exception {
        // Depth first, so descendants are resized before this group's own pools.
        for (WorkerGroup workerGroup : workerGroups) {
            workerGroup.adjustWorkerPools();
        }

        for (WorkerPool workerPool : workerPools) {
            // Pools that are not active are skipped.
            if (workerPool.isActive()) {
                workerPool.adjustActiveThreadCount();
            }
        }
    }

    private void checkKillAt() {
        workers.forEach(Worker::checkKillAt);
        workerGroups.forEach(WorkerGroup::checkKillAt);
        workerPools.forEach(WorkerPool::checkKillAt);
    }

    public void registerMBean(String name, MBean mbean) {
        String objName = name == null ? this.name : this.name + "." + name;
        mbeanInstances.add(MBeanHelper.registerMBean(mbean.getMBeanObject(), mbean.getMBeanObjectName(objName)));
    }

    public void registerMBean(Object mbean, String objectName) {
        mbeanInstances.add(MBeanHelper.registerMBean(mbean, objectName));
    }

    static Profiler.ItemDef getProfilerItemDef() {
        // Nine metrics feed values[0] to values[8]: seven rates, then the active and total thread
        // counts. The last column shows one number when they match and "active(total)" otherwise,
        // for example 3 active of 5 gives "3(5)".
        return new Profiler.ItemDef<>(Item::getName, WorkerGroup::enumerateItems, (values, name) ->
            String.format("%8dc %8du %8db %8dw %8dwc %8d? %8dr %8sx  %s",
                values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7] == values[8] ? ("" + values[7]) : (values[7] + "(" + values[8] + ")"), name
            ),
                Profiler.MetricDef.rate(Item::getCpuTime),
                Profiler.MetricDef.rate(Item::getUserTime),
                Profiler.MetricDef.rate(Item::getBlockedTime),
                Profiler.MetricDef.rate(Item::getWaitedTime),
                Profiler.MetricDef.rate(Item::getWaitedCount),
                Profiler.MetricDef.rate(Item::getOtherTime),
                Profiler.MetricDef.rate(Item::getCycles),
                Profiler.MetricDef.value(Item::getActiveThreadCount),
                Profiler.MetricDef.value(Item::getTotalThreadCount));
    }

    private static Collection<Item> enumerateItems() {
        List<Item> result = new ArrayList<>();
        // Walks each root tree; groups themselves are not items, only their pools and workers.
        for (WorkerGroup root : roots) {
            collectItems(root, result);
        }
        return result;
    }

    private static void collectItems(WorkerGroup group, List<Item> result) {
        // Descendants' items come first, then this group's pools, then its workers.
        for (WorkerGroup child : group.workerGroups) {
            collectItems(child, result);
        }
        result.addAll(group.workerPools);
        result.addAll(group.workers);
    }

    /**
     * Common base of Worker and WorkerPool, giving the profiler one set of per-item figures for
     * both kinds.
     */
    static abstract class Item {
        abstract String getName();

        abstract long getCpuTime();

        abstract long getUserTime();

        abstract long getBlockedTime();

        abstract long getWaitedTime();

        abstract long getWaitedCount();

        abstract long getOtherTime();

        abstract long getCycles();

        abstract int getTotalThreadCount();

        abstract int getActiveThreadCount();
    }
}
