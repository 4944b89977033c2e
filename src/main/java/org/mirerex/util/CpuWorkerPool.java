/*
 * Adapts a worker pool's active thread count to the CPU time its threads used since the previous
 * adjustment. Each adjustActiveThreadCount call samples summed thread CPU time and wall-clock
 * time, compares usage per active thread with fixed thresholds, and moves the count by one step at
 * most, staying between 1 and twice the processor count.
 */
package org.mirerex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CpuWorkerPool extends WorkerPool {

	private static final Logger log = LoggerFactory.getLogger(CpuWorkerPool.class);

	private long prevTotalCpuTime;
	private long prevMilliseconds = SystemTime.getMilliseconds();

	protected CpuWorkerPool(WorkerGroup workerGroup) {
		super(workerGroup, null);
	}

	protected CpuWorkerPool(WorkerGroup workerGroup, String name) {
		super(workerGroup, name);
	}

	@Override
	protected final void adjustActiveThreadCount() throws Exception {
		long totalCpuTime = getTotalCpuTime();
		long cpuTime = totalCpuTime - prevTotalCpuTime;
		long milliseconds = SystemTime.getMilliseconds();
		long time = milliseconds - prevMilliseconds;
		// Percent of the elapsed interval spent on CPU per active thread; e.g. 300 ms CPU over
		// 1000 ms with 2 threads gives 15, leaving the count unchanged.
		long usage = 100 * cpuTime / time / activeThreadCount;
		int lastActiveThreadCount = activeThreadCount;
		int activeThreadCount;
		if (usage > 25)
			activeThreadCount = Math.min(lastActiveThreadCount + 1, getMaxThreadCount());
		else if (usage < 5)
			activeThreadCount = Math.max(lastActiveThreadCount - 1, 1);
		else
			activeThreadCount = lastActiveThreadCount;
		if (activeThreadCount != lastActiveThreadCount) {
			log.trace("{}: {} (cpu time: {}, pool usage: {}%)", getName(), activeThreadCount, cpuTime, usage);
			setActiveThreadCount(activeThreadCount);
		}
		prevTotalCpuTime = totalCpuTime;
		prevMilliseconds = milliseconds;
	}

	protected long getTotalCpuTime() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		long result = 0;
		for (Thread thread : threads)
			result += threadMXBean.getThreadCpuTime(thread.getId());
		// Converts the bean's nanoseconds to milliseconds so the value matches the wall-clock
		// interval.
		return result / 1000000;
	}

	protected int getMaxThreadCount() {
		return Runtime.getRuntime().availableProcessors() * 2;
	}
}
