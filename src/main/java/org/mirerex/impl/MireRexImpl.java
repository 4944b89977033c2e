/*
 * Runs the engine as a process-wide singleton. The constructor builds every component on one
 * worker group, start0 starts them in a fixed order and replays stored state, and stop shuts down
 * protocols, then workers, then the bootstrap. Protocols, resource queues and on-demand workers
 * are kept in copy-on-write maps: readers use the volatile reference without locking, while
 * writers copy, modify and republish it under one shared lock. Flow starts become batch actions
 * that pass through the flow tracker and then onto the flow starter queue. Flow statistics are
 * exposed over JMX through a nested bean.
 */
package org.mirerex.impl;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.Suspension;
import org.mirerex.crypto.UnlimitedKeyStrengthJurisdictionPolicy;
import org.mirerex.impl.crypto.EntityEncryptionExecutor;
import org.mirerex.impl.dispatch.ResourceQueue;
import org.mirerex.impl.persistence.PersistenceExecutors;
import org.mirerex.impl.protocol.ProtocolInstance;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.ResourceUnavailableException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Config;
import org.mirerex.util.CpuWorkerPool;
import org.mirerex.util.MBean;
import org.mirerex.util.ReflectionsHelper;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.mirerex.util.WorkerPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MireRexImpl implements MireRex, MBean {
	private static final Logger log = LoggerFactory.getLogger(MireRexImpl.class);

	/**
	 * Set by start and cleared by stop. While it is non-null, start refuses to create another.
	 */
	private static MireRexImpl instance;

	private WorkerGroup workerGroup = new WorkerGroup(MireRex.class.getSimpleName());
	/**
	 * Child group that owns the workers created lazily by processWithWorker.
	 */
	private WorkerGroup processWithWorkerWorkerGroup = new WorkerGroup(workerGroup, "ProcessWithWorker");

	/**
	 * Serializes writers of the three maps below. Each map is replaced whole, never mutated in
	 * place, so an unlocked reader sees a complete map.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private volatile Map<Class<? extends Protocol>, ProtocolInstance> protocols = new HashMap<>();
	private volatile Map<Resource, ResourceQueue> resourceQueues = new HashMap<>();
	private volatile Map<Class, Worker> workers = new HashMap<>();

	private PersistenceExecutors persistenceExecutors;
	private ConfigLoader configLoader;
	private FlowExecutor flowExecutor;
	private FlowStarter flowStarter;
	private FlowScheduler flowScheduler;
	private FlowTracker flowTracker;
	private Locker locker;

	private WorkerPool snapshotProcessingWorkerPool;

	private volatile boolean active;
	private Bootstrap bootstrap;

	private BatchQueue<ProcessingContextImpl> commitQueue;
	private BatchQueue<ProcessingContext> queryQueue;
	private BatchQueue<ProcessingContext> acquireQueue;
	private BatchQueue<EntityEncryptionExecutor.EntityDecrypt> entityDecryptQueue;
	private BatchQueue<EntityEncryptionExecutor.SearchEncrypt> searchEncryptQueue;
	/**
	 * Shared with every protocol instance; drained by the snapshot processing pool.
	 */
	private BatchQueue<Batcher.Runnable<BatchAction>> snapshotProcessingQueue = new ArrayBatchQueue<>(Batcher.Runnable.getParameterizedClass());
	/**
	 * Written only by setFinalizingActivity; volatile so that other threads polling it see the
	 * change.
	 */
	private volatile boolean finalizingActivity;

	/**
	 * Builds components and wires the persistence queues, but starts no thread; that is left to
	 * start0. The crypto policy check runs before anything else is created.
	 */
	public MireRexImpl(Bootstrap bootstrap) {
		UnlimitedKeyStrengthJurisdictionPolicy.ensure();

		this.bootstrap = bootstrap;
		configLoader = new ConfigLoader(bootstrap, workerGroup);
		flowTracker = new FlowTracker(bootstrap);
		flowExecutor = new FlowExecutor(workerGroup);
		flowStarter = new FlowStarter(workerGroup);
		flowScheduler = new FlowScheduler(workerGroup, bootstrap);
		locker = new Locker(workerGroup, bootstrap);
		persistenceExecutors = new PersistenceExecutors(workerGroup, bootstrap.getDatabase(), bootstrap.getJournalTail());
		commitQueue = persistenceExecutors.getPersistenceExecutor().getContextQueue();
		queryQueue = persistenceExecutors.getQueryExecutor().getRequestQueue();
		acquireQueue = persistenceExecutors.getAcquireExecutor().getRequestQueue();
		entityDecryptQueue = persistenceExecutors.getEntityEncryptionExecutor().getEntityDecryptQueue();
		searchEncryptQueue = persistenceExecutors.getEntityEncryptionExecutor().getSearchEncryptQueue();
		snapshotProcessingWorkerPool = new SnapshotProcessingWorkerPool();
		workerGroup.registerMBean("SnapshotProcessing", snapshotProcessingQueue);
		workerGroup.registerMBean("MireRex", this);
	}

	/**
	 * On failure the bootstrap is stopped and the original exception is rethrown to the caller.
	 */
	public static MireRexImpl start(Bootstrap bootstrap) throws Exception {
		if (instance != null) {
			throw new IllegalStateException("MireRex already running");
		}
		try {
			instance = new MireRexImpl(bootstrap);
			instance.start0();
		}
		catch (Exception e) {
			bootstrap.stop();
			throw e;
		}
		return instance;
	}

	/**
	 * Reports whether an instance exists, not the active flag.
	 */
	public static boolean isActive() {
		return instance != null;
	}

	public static MireRexImpl getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	@Override
	public void stop() {
		try {
			for (ProtocolInstance protocolInstance : protocols.values()) {
				protocolInstance.stopIncoming();
			}
			for (ProtocolInstance protocolInstance : protocols.values()) {
				protocolInstance.requestStop();
			}
			workerGroup.requestStop();
			for (ProtocolInstance protocolInstance : protocols.values()) {
				protocolInstance.join();
			}
			workerGroup.join();
			bootstrap.stop();
			active = false;
			instance = null;
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void startFlow(Class<? extends Flow> flowClass, Object argument) {
		startFlow(new Flow.Id(), flowClass, argument, ProcessingContext.newInstance());
	}

	@Override
	public void startFlow(Flow.Id flowId, Class<? extends Flow> flowClass, Object argument, ProcessingContext context) {
		// Uses its own batcher and processes it right away, so the start request is handed over
		// before this call returns.
		Batcher<BatchAction> batcher = BatchAction.newBatcher();
		batcher.add(startFlowBatchAction(flowId, flowClass, argument, context));
		batcher.process();
	}

	@Override
	public BatchAction startFlowBatchAction(Flow.Id flowId, Class<? extends Flow> flowClass, Object argument, ProcessingContext context) {
		return startFlowBatchAction(flowId, flowClass, argument, context, null);
	}

	@Override
	public BatchAction startFlowBatchAction(Flow.Id flowId, Class<? extends Flow> flowClass, Object argument, 
			ProcessingContext context, Serializable trackingObject) {
		// Pairs one request with startFlows, which the batcher calls once with all requests of the
		// same type.
		return new BatchAction<>(new FlowStarter.Request(
				flowId, flowClass, argument, context, trackingObject), FlowStarter.Request.class,
				this::startFlows);
	}

	@Override
	public void finalizeActivity() {
		log.info("Finalize activity.");
		setFinalizingActivity(true);
	}

	@Override
	public boolean isFinalizingActivity() {
		return finalizingActivity;
	}

	@Override
	public void resumeActivity() {
		log.info("Resume activity.");
		setFinalizingActivity(false);
	}

	@Override
	public int getActivityLevel() {
		// While finalizing, the whole app state is printed on every poll, alongside returning its
		// size.
		if (finalizingActivity) {
			bootstrap.getJournalTail().printAppState();
		}
		return bootstrap.getJournalTail().getAppStateSize();
	}

	@Override
	public <U> U getConfig(Class<U> configClass) {
		return getConfigLoader().getConfig(configClass);
	}

	@Override
	public <T, P extends Worker & Batcher.Processor<T>> BatchAction getProcessWithWorkerAction(Class<P> workerClass, T element, Class<T> elementClass) {
		return new BatchAction<>(new ProcessWithWorkerItem(workerClass, element, elementClass), ProcessWithWorkerItem.class, 
				this::processWithWorker);
	}

	/**
	 * The tracker decides how many of the requests are accepted, and only the first acceptCount
	 * are queued. For example, count 5 with 3 accepted queues requests[0..2] and returns 3.
	 */
	private int startFlows(FlowStarter.Request[] requests, int count) {
		if (!active) {
			throw new IllegalStateException("MireRex is not active");
		}
		int acceptCount = flowTracker.acceptFlows(requests, count);
		flowStarter.getQueue().putNow(requests, acceptCount);
		return acceptCount;
	}

	public void completeFlows(Suspension[] suspensions, int count) {
		flowTracker.completeFlows(suspensions, count);
	}

	public void checkResourceAvailability(Resource<?,?> resource) throws ProtocolException {
		ResourceQueue resourceQueue = getResourceQueue(resource);
		// Rejects a call at once when the resource's queue reports overload.
		if (resourceQueue.isOverloaded()) {
			throw new ResourceUnavailableException();
		}
	}

	public <T extends Serializable> void trackFlows(Class<T> trackingObjectClass, 
			BatchQueue<FlowTrackingEvent<T>> trackingQueue) {
		flowTracker.addSubscriber(trackingObjectClass, trackingQueue);
	}

	public interface StatisticsMBean {
		public int getAliveFlowCount();
		public long getAcceptedFlowCount();
		public long getRejectedFlowCount();
	}

	@Override
	public String getMBeanObjectName(String name) {
		return "org.mirerex:type=MireRex,name="+name;
	}

	@Override
	public Object getMBeanObject() {
		return new Statistics();
	}

	public ConfigLoader getConfigLoader() {
		return configLoader;
	}

	private void setFinalizingActivity(boolean value) {
		finalizingActivity = value;
		// Wakes protocol dispatchers and the scheduler so they observe the new state without
		// waiting for their next event or timeout. Resuming only clears the flag.
		if (finalizingActivity) {
			protocols.values().forEach(ProtocolInstance::wakeupDispatcher);
			flowScheduler.wakeup();
		}
	}

	@Override
	public void configureProtocols(Map<Class<? extends Protocol>, Config> protocolConfigs) throws Exception {
		lock.lock();
		try {
			// Existing instances are reconfigured in place, and new protocol classes get a new
			// instance. Protocols absent from protocolConfigs stay as they were. Readers see
			// either the old or the new map, never a partial one.
			Map<Class<? extends Protocol>, ProtocolInstance> newProtocols = new HashMap<>(protocols);
			for (Map.Entry<Class<? extends Protocol>, Config> entry : protocolConfigs.entrySet()) {
				Class<? extends Protocol> protocolClass = entry.getKey();
				ProtocolInstance protocolInstance = newProtocols.get(protocolClass);
				if (protocolInstance == null) {
					protocolInstance = new ProtocolInstance(protocolClass, workerGroup, 
							bootstrap, snapshotProcessingQueue);
					newProtocols.put(protocolClass, protocolInstance);
				}
				protocolInstance.setConfig(entry.getValue());
			}
			protocols = newProtocols;
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Creates at most one worker per class, lazily, through its constructor taking a WorkerGroup,
	 * with a second lookup under the lock. Reflection failures are wrapped in UnexpectedException.
	 * Each element is then batched with its worker as the processor, and all are flushed together.
	 */
	private void processWithWorker(ProcessWithWorkerItem[] items, int count) {
		Batcher<BatchAction> batcher = BatchAction.newBatcher();
		for (int i = 0; i < count; i++) {
			ProcessWithWorkerItem item = items[i];
			Worker worker = workers.get(item.workerClass);
			if (worker == null) {
				ReentrantLock lock = this.lock;
				lock.lock();
				try {
					worker = workers.get(item.workerClass);
					if (worker == null) {
						worker = (Worker) item.workerClass.getConstructor(WorkerGroup.class).newInstance(processWithWorkerWorkerGroup);
						worker.start();
						HashMap<Class,Worker> newMap = new HashMap<>(workers);
						newMap.put(item.workerClass, worker);
						// The worker is started before the new map is published, so a reader never
						// gets an unstarted worker.
						workers = newMap;
					}
				}
				catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
					throw new UnexpectedException(e);
				}
				finally {
					lock.unlock();
				}
			}
			batcher.add(new BatchAction<>(item.element, item.elementClass, worker, (BatcherEx.Processor) worker));
		}
		batcher.process();
	}

	BatchAction resumeFlowBatchAction(ProcessingContextImpl context) {
		// Resuming a flow means queuing its context for the flow executor.
		return BatchAction.putNow(flowExecutor.getQueue(), context);
	}

	public ResourceQueue getResourceQueue(Resource<?,?> resource) throws ProtocolException {
		ResourceQueue resourceQueue = resourceQueues.get(resource);
		// Same double-checked, copy-on-write pattern as processWithWorker. Each resource gets one
		// queue made by its protocol's instance, and a resource whose protocol was never
		// configured raises ProtocolException.
		if (resourceQueue == null) {
			ReentrantLock lock = this.lock;
			lock.lock();
			try {
				resourceQueue = resourceQueues.get(resource);
				if (resourceQueue == null) {
					Map<Resource,ResourceQueue> newMap = new HashMap<>(resourceQueues);
					Class<? extends Protocol> protocolClass = resource.getProtocolClass();
					ProtocolInstance protocolInstance = protocols.get(protocolClass);
					if (protocolInstance == null) {
						throw new ProtocolException("Protocol not configured: "+protocolClass.getName(), true);
					}
					resourceQueue = protocolInstance.newResourceQueue(resource);
					newMap.put(resource, resourceQueue);
					resourceQueues = newMap;
				}
			}
			finally {
				lock.unlock();
			}
		}
		return resourceQueue;
	}

	public WorkerGroup getWorkerGroup() {
		return workerGroup;
	}

	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	public BatchQueue<ProcessingContextImpl> getCommitQueue() {
		return commitQueue;
	}

	public BatchQueue<ProcessingContext> getQueryQueue() {
		return queryQueue;
	}

	public BatchQueue<ProcessingContext> getAcquireQueue() {
		return acquireQueue;
	}

	public BatchQueue<EntityEncryptionExecutor.EntityDecrypt> getEntityDecryptQueue() {
		return entityDecryptQueue;
	}

	public BatchQueue<EntityEncryptionExecutor.SearchEncrypt> getSearchEncryptQueue() {
		return searchEncryptQueue;
	}

	public BatchQueue<FlowScheduler.Request> getSchedulerQueue() {
		return flowScheduler.getQueue();
	}

	private void start0() throws Exception {
		try {
			log.debug("MireRex starting...");
			// Active is set before anything runs, so flows started during config loading or by
			// AutoRun code are accepted. They wait on queues whose workers start afterwards.
			// Stored state is replayed only once every worker is running. Any failure triggers
			// stop and is rethrown.
			active = true;
			AutokeyImpl.init();
			configLoader.loadAndStart();
			processAutoRun();
			flowExecutor.start();
			flowStarter.start();
			flowScheduler.start();
			locker.start();
			persistenceExecutors.start();
			snapshotProcessingWorkerPool.start();
			applyInitialAppState();
			log.debug("MireRex started.");
		}
		catch (Exception e) {
			stop();
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private void applyInitialAppState() {
		// Only suspensions are claimed here, and each is committed in its own new context in one
		// batch. The second pass claims nothing and logs every item it is still offered.
		Batcher<BatchAction> batcher = BatchAction.newBatcher();
		bootstrap.applyInitialAppState(snapshot -> {
			AppStateItem item = snapshot.getItem();
			if (item instanceof Suspension) {
				batcher.add(new ProcessingContextImpl((Suspension) item).commit());
				return true;				
			}
			else {
				return false;
			}
		});
		batcher.process();
		bootstrap.applyInitialAppState(snapshot -> {
			log.warn("Unused app state: {}", snapshot);
			return false;
		});
	}

	@SuppressWarnings("unchecked")
	private void processAutoRun() throws Exception {
		// Class-level AutoRun entries are started first, and each must be a Worker with a
		// constructor taking a WorkerGroup. The second loop then invokes every named method, which
		// getMethod finds only if it is public, and which must be static and take no arguments. So
		// all AutoRun workers are running before any AutoRun method is called.
		WorkerGroup autoRunWorkerGroup = new WorkerGroup(workerGroup, "AutoRun");
		for (Class<?> autoRunClass: ReflectionsHelper.getTypesAnnotatedWith(AutoRun.class)) {
			if (!autoRunClass.getAnnotation(AutoRun.class).method().isEmpty()) {
				continue;
			}
			if (!Worker.class.isAssignableFrom(autoRunClass)) {
				throw new IllegalArgumentException("Only subclasses of "+Worker.class.getName()+
						" can be annotated with @MireRex.AutoRun");
			}
			log.trace("AutoRun: {}", autoRunClass.getName());
			Constructor<?> constructor = autoRunClass.getConstructor(WorkerGroup.class);
			Worker worker = (Worker) constructor.newInstance(autoRunWorkerGroup);
			worker.start();
		}
		for (Class<?> autoRunClass: ReflectionsHelper.getTypesAnnotatedWith(AutoRun.class)) {
			String methodName = autoRunClass.getAnnotation(AutoRun.class).method();
			if (methodName.isEmpty()) {
				continue;
			}
			Method autoRunMethod = autoRunClass.getMethod(methodName);
			if (!Modifier.isStatic(autoRunMethod.getModifiers())) {
				throw new IllegalArgumentException("Only static methods can be annotated with @MireRex.AutoRun");
			}
			log.trace("AutoRun: {}", autoRunMethod);
			autoRunMethod.invoke(null);
		}
	}

	private class Statistics implements StatisticsMBean {
		@Override
		public int getAliveFlowCount() {
			return flowTracker.getAliveFlowCount();
		}
		@Override
		public long getAcceptedFlowCount() {
			return flowTracker.getAcceptedCount();
		}
		@Override
		public long getRejectedFlowCount() {
			return flowTracker.getRejectedCount();
		}
	}

	private class SnapshotProcessingWorkerPool extends CpuWorkerPool {
		private SnapshotProcessingWorkerPool() {
			super(workerGroup);
		}
		@Override
		protected Worker newWorker() throws Exception {
			// Each pool worker takes a batch of runnables, lets them all add to one batcher, and
			// flushes it once per batch.
			return new Worker() {
				@Override
				protected void run() throws Exception {
					Batcher<BatchAction> batcher = BatchAction.newBatcher();
					for (Batcher.Runnable<BatchAction> runnable : snapshotProcessingQueue.take()) {
						runnable.run(batcher);
					}
					batcher.process();
				}
			};
		}
	}

	/**
	 * Carries one element to be processed by the worker of workerClass, with elementClass as the
	 * batching type.
	 */
	private class ProcessWithWorkerItem {
		private Class<?> workerClass;
		private Object element;
		private Class elementClass;
		ProcessWithWorkerItem(Class workerClass, Object element, Class elementClass) {
			this.workerClass = workerClass;
			this.element = element;
			this.elementClass = elementClass;
		}		
	}
}
