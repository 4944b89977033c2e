/*
 * Starts new flows on a pool of workers that all drain one shared batch queue of Request objects,
 * which callers fill through getQueue and which is also registered as the "START" MBean. For each
 * request a worker builds the flow from its class, forks it into the request's ProcessingContext
 * as a SuspensionImpl that carries the flow id, argument and tracking object, and commits that
 * context. The actions returned by each commit are collected and run together once the whole batch
 * has been handled.
 */
package org.mirerex.impl;

import java.io.Serializable;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.CpuWorkerPool;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowStarter extends CpuWorkerPool {
  private static final Logger log = LoggerFactory.getLogger(FlowStarter.class);


  /**
   * Shared by every worker that newWorker creates, so each request is handled by exactly one of
   * them.
   */
  private BatchQueue<Request> queue = new ArrayBatchQueue<>(Request.class);

  protected FlowStarter(WorkerGroup workerGroup) {
    super(workerGroup);
    workerGroup.registerMBean("START", queue);
  }

  public BatchQueue<Request> getQueue() {
    return queue;
  }

  @Override
  protected Worker newWorker() {
    return new WorkerImpl();
  }

  private class WorkerImpl extends Worker {
    private Batcher<BatchAction> batcher = BatchAction.newBatcher();

    @Override
    public void run() throws InterruptedException {
      // Each call handles one batch of requests; a request that fails does not stop the rest of
      // the batch.
      for (Request request : queue.take()) {
        try {
          // newInstance needs an accessible no-argument constructor; if it fails, only this
          // request is logged and dropped and nothing is committed for it.
          Flow flow = request.getFlowClass().newInstance();
          ProcessingContext context = request.getContext();
          context.fork(new SuspensionImpl(
              request.getFlowId(), flow, request.getArgument(), request.getTrackingObject()), true);
          // commit's action is not run here but held, so the whole batch's actions run in one go.
          batcher.add(context.commit());

        } catch (InstantiationException | IllegalAccessException e) {
          log.error("Unable to instantiate flow", e);
        }
      }
      // Runs after the loop, so actions from every request taken in this call run together,
      // including when some requests failed.
      batcher.process();
    }
  }

  /**
   * Holds one start request; with the four-argument constructor the tracking object stays null,
   * and FlowTracker then sends no events for the flow.
   */
  public static class Request {
    private Flow.Id flowId;
    private Class<? extends Flow> flowClass;
    private Object argument;
    private ProcessingContext context;
    private Serializable trackingObject;

    public Request(Flow.Id flowId, Class<? extends Flow> flowClass, Object argument,
                   ProcessingContext context) {
      this.flowId = flowId;
      this.flowClass = flowClass;
      this.argument = argument;
      this.context = context;
    }

    public Request(Flow.Id flowId, Class<? extends Flow> flowClass, Object argument,
                   ProcessingContext context, Serializable trackingObject) {
      this.flowId = flowId;
      this.flowClass = flowClass;
      this.argument = argument;
      this.context = context;
      this.trackingObject = trackingObject;
    }

    public Flow.Id getFlowId() {
      return flowId;
    }

    public Class<? extends Flow> getFlowClass() {
      return flowClass;
    }

    public Object getArgument() {
      return argument;
    }

    public ProcessingContext getContext() {
      return context;
    }

    public Serializable getTrackingObject() {
      return trackingObject;
    }
  }

}
