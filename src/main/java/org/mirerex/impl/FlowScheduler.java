/*
 * Holds deferred flows on a worker thread until their timestamp, then runs them. Deferred flows
 * come from the initial app state replayed in the constructor and from requests put on the batch
 * queue. Ones already due run at once, and the rest wait in a timeout map under their key. Each
 * loop first fires expired entries, then waits on the queue no longer than the next timeout, and a
 * cancel request removes an entry and resumes the requester's context. Actions produced along the
 * way are gathered in one batcher and flushed after the timeouts and again after the queued
 * requests.
 */
package org.mirerex.impl;

import java.util.Date;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.TimeoutMap;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

public class FlowScheduler extends Worker {
	private BatchQueue<Request> queue = new ArrayBatchQueue<>(Request.class);
	/**
	 * Maps each deferred flow's key to the flow, with its ts in milliseconds as the deadline, so a
	 * later put under the same key takes the slot of the earlier one.
	 */
	private TimeoutMap<Object, DeferredFlow> map = new TimeoutMap<>(true);
	private Batcher<BatchAction> batcher = BatchAction.newBatcher();

	public FlowScheduler(WorkerGroup workerGroup, Bootstrap bootstrap) {
		super(workerGroup);

		// Replays stored state. A removed marker deletes its key, and any other deferred flow is
		// re-armed at its deadline. Returning true claims the item, and false leaves other items
		// for other consumers.
		bootstrap.applyInitialAppState(snapshot -> {
			AppStateItem item = snapshot.getItem();
			if (item instanceof DeferredFlow) {
				DeferredFlow deferredFlow = (DeferredFlow) item;
				if (deferredFlow.isApplicationStateItemRemoved()) {
					map.remove(deferredFlow.key);
				}
				else {
					map.put(deferredFlow.key, deferredFlow, deferredFlow.ts);
				}
				return true;
			}
			return false;
		});
	}

	public BatchQueue<Request> getQueue() {
		return queue;
	}

	@Override
	protected void run() throws Exception {
		// Timeouts are handled before waiting so that take is bounded by the earliest pending
		// deadline. The first process flushes what the expired flows queued, before the thread may
		// block.
		Date nextTimeout = handleTimeouts();
		batcher.process();
		for (Request request : queue.take(nextTimeout)) {
			DeferredFlow deferredFlow = request.deferredFlow;
			// A request carrying a deferred flow schedules it, and any other request is a cancel.
			if (deferredFlow != null) {
				processDeferredFlowRequest(deferredFlow);
			}
			else {
				processCancelRequest(request);
			}
		}
		batcher.process();
	}

	public void wakeup() {
		queue.wakeup();
	}

	private void processDeferredFlowRequest(DeferredFlow deferredFlow) throws ClassNotFoundException {
		// A deadline equal to or before now runs immediately instead of passing through the map.
		if (deferredFlow.ts <= SystemTime.getMilliseconds()) {
			processDeferredFlow(deferredFlow);
		}
		else {
			map.put(deferredFlow.key, deferredFlow, deferredFlow.ts);
		}
	}

	private void processCancelRequest(Request request) {
		// The requester's context is resumed even when the key is unknown or has already fired, so
		// a cancel always completes.
		DeferredFlow removed = map.remove(request.cancelKey);
		if (removed != null) {
			request.context.addHandler(DeferredFlow.getRemoveHandler(removed.key));
			if (removed.delaySuspension != null) {
				// A delayed suspension that is cancelled is still resumed, but with
				// CanceledException, so the waiting flow sees the cancel.
				removed.delaySuspension.setExceptionOnResume(new Flow.CanceledException());
				request.context.fork(removed.delaySuspension);
			}
		}
		batcher.add(request.context.resume());
	}

	private Date handleTimeouts() throws ClassNotFoundException {
		Pair<Object, DeferredFlow> entry;
		while ((entry = map.takeExpired()) != null) {
			processDeferredFlow(entry.getRight());
		}
		return map.getNextTimeout();
	}

	private void processDeferredFlow(DeferredFlow deferredFlow) throws ClassNotFoundException {
		// Each fired flow gets a fresh context, which holds the remove handler for its key. The
		// commit is queued on the batcher, not run here.
		ProcessingContext context = ProcessingContext.newInstance();
		context.addHandler(DeferredFlow.getRemoveHandler(deferredFlow.key));
		// A delayed suspension is resumed in preference to starting a flow. With neither set, only
		// the remove handler is committed.
		if (deferredFlow.delaySuspension != null) {
			context.fork(deferredFlow.delaySuspension);
		}
		else if (deferredFlow.startClassName != null) {
			Flow.Id flowId = new Flow.Id(deferredFlow.startTrxId);
			context.fork(MireRex.getInstance().startFlowBatchAction(
					flowId,
					deferredFlow.getStartClass(), deferredFlow.startArg, context));
		}
		batcher.add(context.commit());
	}

	/**
	 * A schedule request sets only deferredFlow; a cancel request sets cancelKey and the context
	 * to resume.
	 */
	static class Request {
		private DeferredFlow deferredFlow;
		private Object cancelKey;
		private ProcessingContext context;
		public Request(DeferredFlow deferredFlow) {
			this.deferredFlow = deferredFlow;
		}
		public Request(Object cancelKey, ProcessingContext context) {
			this.cancelKey = cancelKey;
			this.context = context;
		}
	}
}
