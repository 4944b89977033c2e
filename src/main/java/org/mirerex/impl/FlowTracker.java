/*
 * Keeps the set of alive flows, keyed by flow id, together with each flow's optional tracking
 * object, and caps how many may be alive at once. acceptFlows admits new flows up to the cap,
 * completeFlows removes finished ones, and both post alive or ended events to the subscriber
 * queues registered for the tracking object's exact class. One ReentrantLock guards the map and
 * the subscribers, and events are posted while it is held, so a new subscriber's replay of alive
 * flows cannot interleave with later events. At startup the map is refilled from the persisted
 * suspensions in the initial app state.
 */
package org.mirerex.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Flow;
import org.mirerex.Suspension;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;

class FlowTracker {
  /**
   * Upper bound on aliveTrackingObjects.size(); acceptFlows admits only as many requests as fit
   * under it.
   */
  private static final int MAX_ALIVE_FLOWS = 256000;

  /**
   * Flows with no tracking object are stored with a null value, so size() counts every accepted
   * alive flow.
   */
  private Map<Flow.Id, Serializable> aliveTrackingObjects = new HashMap<>();

  /**
   * Keyed by the exact tracking-object class: lookups use getClass(), so a subclass instance does
   * not reach subscribers of its superclass.
   */
  private Multimap<Class, BatchQueue<FlowTrackingEvent>> subscribers = HashMultimap.create();

  private ReentrantLock lock = new ReentrantLock();

  /**
   * Written only while the lock is held; the getters read them without it, which volatile allows.
   */
  private volatile long acceptedCount;
  private volatile long rejectedCount;


  FlowTracker(Bootstrap bootstrap) {
    bootstrap.applyInitialAppState(this::checkForTrackingObject);
  }

  <T extends Serializable> void addSubscriber(Class<T> trackingObjectClass,
                                              BatchQueue<FlowTrackingEvent<T>> queue) {
    // Registration and replay both happen under the lock, so the subscriber gets every alive flow
    // once and then later events in order, with no gap and no duplicates.
    lock.lock();
    try {
      // Raw cast so the typed queue fits the multimap's value type.
      subscribers.put(trackingObjectClass, (BatchQueue) queue);

      // Replays currently alive flows whose tracking object is exactly of this class as alive=true
      // events, so the subscriber also learns of flows that started before it subscribed.
      Batcher<FlowTrackingEvent> batcher = new Batcher<>(queue::putNow, FlowTrackingEvent.class);
      for (Map.Entry<Flow.Id, Serializable> entry : aliveTrackingObjects.entrySet()) {
        Serializable trackingObject = entry.getValue();
        if (trackingObject != null && trackingObject.getClass().equals(trackingObjectClass)) {
          batcher.add(new FlowTrackingEvent<>(entry.getKey(), trackingObject, true));
        }
      }
      batcher.process();
    } finally {
      lock.unlock();
    }
  }

  int acceptFlows(FlowStarter.Request[] requests, int count) {
    lock.lock();
    try {
      // Accepts a prefix of the array. Example: count 10 with 255995 alive gives min(10, 5) = 5,
      // so requests[0..4] are tracked and 5 are counted as rejected; the caller must treat entries
      // from the returned index onward as not started.
      int acceptCount = Math.min(count, MAX_ALIVE_FLOWS - aliveTrackingObjects.size());
      acceptedCount += acceptCount;
      rejectedCount += (count - acceptCount);

      Batcher<BatchAction> batcher = BatchAction.newBatcher();
      for (int i = 0; i < acceptCount; i++) {
        FlowStarter.Request request = requests[i];
        Flow.Id flowId = request.getFlowId();
        Serializable trackingObject = request.getTrackingObject();

        if (trackingObject != null) {
          FlowTrackingEvent event = new FlowTrackingEvent<>(flowId, trackingObject, true);
          // Events are queued in the batcher and posted together after the loop, still under the
          // lock.
          subscribers.get(trackingObject.getClass())
              .forEach(queue -> batcher.add(BatchAction.putNow(queue, event)));
        }

        aliveTrackingObjects.put(flowId, trackingObject);
      }
      batcher.process();

      return acceptCount;
    } finally {
      lock.unlock();
    }
  }

  void completeFlows(Suspension[] suspensions, int count) {
    lock.lock();
    try {
      Batcher<BatchAction> batcher = BatchAction.newBatcher();
      for (int i = 0; i < count; i++) {
        // Assumes every suspension passed in is a SuspensionImpl.
        SuspensionImpl suspensionImpl = (SuspensionImpl) suspensions[i];
        Flow.Id flowId = suspensionImpl.getFlowId();
        Serializable trackingObject = suspensionImpl.getTrackingObject();

        if (trackingObject != null) {
          FlowTrackingEvent event = new FlowTrackingEvent<>(flowId, trackingObject, false);
          subscribers.get(trackingObject.getClass())
              .forEach(queue -> batcher.add(BatchAction.putNow(queue, event)));
        }

        // Two-argument remove deletes the entry only if it still maps to this same (equal)
        // tracking object; a null object matches an entry stored with null.
        aliveTrackingObjects.remove(flowId, trackingObject);
      }
      batcher.process();
    } finally {
      lock.unlock();
    }
  }

  int getAliveFlowCount() {
    lock.lock();
    try {
      return aliveTrackingObjects.size();
    } finally {
      lock.unlock();
    }
  }

  long getAcceptedCount() {
    return acceptedCount;
  }

  long getRejectedCount() {
    return rejectedCount;
  }

  /**
   * Walks the snapshot tree: a SuspensionImpl with a tracking object is recorded as alive, while
   * other items are searched through their nested snapshots. It always returns false.
   */
  private boolean checkForTrackingObject(AppStateItem.Snapshot snapshot) {
    AppStateItem item = snapshot.getItem();
    if (item instanceof SuspensionImpl) {
      SuspensionImpl suspension = (SuspensionImpl) item;
      if (suspension.getTrackingObject() != null) {
        aliveTrackingObjects.put(suspension.getFlowId(), suspension.getTrackingObject());
      }
    } else {
      for (AppStateItem.Snapshot nested : snapshot.getNestedItems()) {
        checkForTrackingObject(nested);
      }
    }

    return false;
  }
}
