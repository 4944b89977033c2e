/*
 * Grants named locks to flows, keyed by the transaction id of the locking flow. Flows call lock or
 * unlock; each suspends the flow with a handler that posts a Request to the static queue. A single
 * worker drains that queue and owns the lock table and the timed wait lists, then resumes flows
 * through its batcher. A ContextHandler attached to each processing context records which locks it
 * took and which it is releasing: on apply, ON_COMMIT locks and pending releases are unlocked, on
 * revert every lock it took is unlocked, and its state is saved as Lock items that the constructor
 * reads back into the table at startup.
 */
package org.mirerex.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendExecution;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.TimeoutMultimap;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Locker extends Worker implements Instrumented {
  private static final Logger log = LoggerFactory.getLogger(Locker.class);

  /**
   * Static so the static lock and unlock paths and the suspend handlers can post to the worker
   * without holding a reference to it.
   */
  private static BatchQueue<Request> queue = new ArrayBatchQueue<>(Request.class);

  /**
   * Lock id to holding transaction id; only the worker thread changes it after startup.
   */
  private Map<String, Long> locks = new HashMap<>();
  /**
   * Contexts waiting for a lock, registered under each lock id they asked for, each with an
   * absolute deadline in milliseconds.
   */
  private TimeoutMultimap<String, ProcessingContext> awaitingContexts = new TimeoutMultimap<>();

  private Batcher<BatchAction> batcher = BatchAction.newBatcher();

  Locker(WorkerGroup workerGroup, Bootstrap bootstrap) {
    super(workerGroup);

    registerMBean("Request", queue);

    bootstrap.applyInitialAppState(snapshot -> {
      AppStateItem item = snapshot.getItem();
      if (item instanceof Lock) {
        Lock lock = (Lock) item;

        // A Lock saved with a null holder marks a release, so replaying the items in order leaves
        // only the locks still held.
        if (lock.isApplicationStateItemRemoved()) {
          locks.remove(lock.id);
        } else {
          locks.put(lock.id, lock.heldByTrxId);
        }

        return true;
      } else {
        return false;
      }
    });
  }

  /**
   * Returns the first lock id from lockIds that it could take. Waiting past timeout milliseconds
   * ends with a TimeoutException when the flow resumes.
   */
  public static String lock(Flow.UnlockType unlockType, long timeout, String... lockIds)
      throws SuspendExecution, TimeoutException {
    ContinuationStack stack;
    LockSuspendHandler suspendHandler;
    ContextHandler contextHandler;
    LockSuspendHandler handler;
    Class exceptionClass;
    // On resume the saved state is popped in the reverse order of the pushes below, and the code
    // jumps straight to the suspend call with handler null.
    restore: {
      // ----------------------------------------------------------------------------------------------------
      if ((stack = ContinuationStack.get()) != null && stack.restore) {
        switch (stack.popInt()) {
          case 0:
            suspendHandler = (LockSuspendHandler) stack.popObject();
            contextHandler = (ContextHandler) stack.popObject();
            unlockType = (Flow.UnlockType) stack.popObject();
            handler = null;
            exceptionClass = null;
            break restore;
          default:
            break;
        }
      }
      // ----------------------------------------------------------------------------------------------------

      contextHandler = ProcessingContext.getCurrent().getPostFlowHandler(ContextHandler.class);
      // If this context has a pending release of one of the requested ids, the release is
      // cancelled and that id is returned at once, so the lock is never handed to anyone else.
      if (contextHandler != null) {
        for (String lockId : lockIds) {
          if (contextHandler.unlocking.remove(lockId)) {
            return lockId;
          }
        }
      }

      // A copy goes into a HashSet, so duplicate ids collapse and the order in which the worker
      // tries them is not the caller's order.
      suspendHandler = new LockSuspendHandler(new HashSet<>(Arrays.asList(lockIds)), timeout);
      handler = suspendHandler;
      exceptionClass = TimeoutException.class;
    }
    // TimeoutException is the checked exception that the worker's setExceptionOnResume may throw
    // here when the flow resumes.
    Flow.suspend(handler, exceptionClass);

    // ----------------------------------------------------------------------------------------------------
    if (stack != null && stack.suspend) {
      // Saves unlockType, contextHandler and suspendHandler, then resume point 0, so the restore
      // block above can rebuild them after resuming.
      stack.pushObject(unlockType);
      stack.pushObject(contextHandler);
      stack.pushObject(suspendHandler);
      stack.pushInt(0);
      return null;
    }
    // ----------------------------------------------------------------------------------------------------

    if (contextHandler == null) {
      // Created lazily on the first lock or release in this context and registered, so apply,
      // revert and state collection see it.
      contextHandler = new ContextHandler(Flow.getTrxId());
      ProcessingContext.getCurrent().addHandler(contextHandler);
    }
    // lockedId was set by the worker before it resumed the flow; the unlock type decides whether
    // commit releases the lock.
    contextHandler.locked.put(suspendHandler.lockedId, unlockType);

    return suspendHandler.lockedId;
  }

  /**
   * Releasing a lock taken in this context hands it back to the worker at once; releasing a lock
   * held from outside this context is only checked now and happens when the context is applied.
   */
  public static void unlock(String lockId) throws SuspendExecution {
    ContinuationStack stack;
    ContextHandler contextHandler;
    CheckSuspendHandler handler;
    // Two resume points: 0 returns right after the immediate release, and 1 continues after the
    // ownership check to record the pending release.
    check: {
      SuspendHandler unlockHandler;
      release: {
        // ----------------------------------------------------------------------------------------------------
        if ((stack = ContinuationStack.get()) != null && stack.restore) {
          switch (stack.popInt()) {
            case 0:
              unlockHandler = null;
              break release;
            case 1:
              contextHandler = (ContextHandler) stack.popObject();
              lockId = (String) stack.popObject();
              handler = null;
              break check;
            default:
              break;
          }
        }
        // ----------------------------------------------------------------------------------------------------

        contextHandler = ProcessingContext.getCurrent().getPostFlowHandler(ContextHandler.class);
        // Releasing an id twice in one context fails here, before anything is posted.
        if (contextHandler != null) {
          if (contextHandler.unlocking.contains(lockId)) {
            throw new IllegalMonitorStateException("Unable to release a lock not held by the caller");
          }
          if (contextHandler.locked.remove(lockId) != null) {
            final String releasedLockId = lockId;
            // Posts an UNLOCK carrying this context's resume action as next, so the flow continues
            // only after the worker has released the lock and handed it to a waiter.
            unlockHandler = (context, suspension) -> BatchAction.putNow(queue,
                new Request(Type.UNLOCK, null, Collections.singleton(releasedLockId), context.resume()));
            break release;
          }
        }

        // The lock was not taken in this context, so the worker must confirm that this transaction
        // holds it; a failed check makes Flow.suspend throw IllegalMonitorStateException.
        handler = new CheckSuspendHandler(lockId);
        break check;
      }
      Flow.suspend(unlockHandler);

      // ----------------------------------------------------------------------------------------------------
      if (stack != null && stack.suspend) {
        // Only the resume point is needed, because this path keeps no state after resuming.
        stack.pushInt(0);
        return;
      }
      // ----------------------------------------------------------------------------------------------------

      return;
    }
    Flow.suspend(handler);

    // ----------------------------------------------------------------------------------------------------
    if (stack != null && stack.suspend) {
      // lockId and contextHandler are pushed before resume point 1, mirroring the pops in restore
      // case 1.
      stack.pushObject(lockId);
      stack.pushObject(contextHandler);
      stack.pushInt(1);
      return;
    }
    // ----------------------------------------------------------------------------------------------------

    if (contextHandler == null) {
      contextHandler = new ContextHandler(Flow.getTrxId());
      ProcessingContext.getCurrent().addHandler(contextHandler);
    }
    // Nothing is released yet; ContextHandler.apply posts the UNLOCK for every id in this set.
    contextHandler.unlocking.add(lockId);
  }

  @Override
  protected void run() throws Exception {
    // Flows whose waits have expired are resumed first, and the next deadline bounds how long
    // queue.take may block.
    Date nextTimeout = processTimeouts();

    batcher.process(); // Flush flows resumed by expired timeouts

    // Requests are handled in the order they were taken; LOCK and CHECK resume through the
    // batcher, and UNLOCK may also hand locks to waiters.
    for (Request request : queue.take(nextTimeout)) {
      switch (request.type) {
        case LOCK: processLock(request.context); break;
        case CHECK: processCheck(request.context); break;
        case UNLOCK: processUnlock(request); break;
        default: throw new IllegalArgumentException(request.type.toString());
      }
    }

    batcher.process();
  }

  /**
   * Each expired wait resumes its flow with a TimeoutException and drops its registrations under
   * the other ids; it returns the earliest remaining deadline.
   */
  private Date processTimeouts() {
    Pair<String, ProcessingContext> expired;
    while ((expired = awaitingContexts.takeExpired()) != null) {
      ProcessingContext context = expired.getRight();
      context.setExceptionOnResume(new TimeoutException());
      continueAwaitingFlow(context, expired.getLeft());
    }

    return awaitingContexts.getNextTimeout();
  }

  /**
   * Takes the first free id in the handler's set and resumes the flow. A lock already held, even
   * by this same transaction, counts as taken, and if none is free the flow waits on every id.
   */
  private void processLock(ProcessingContext context) {
    long trxId = context.getFlowId().getTrxId();
    LockSuspendHandler handler = (LockSuspendHandler) context.getSuspendHandler();

    log.trace("LOCK: {}", handler.lockIds);

    for (String lockId : handler.lockIds) {
      Long heldByTrxId = locks.putIfAbsent(lockId, trxId);
      if (heldByTrxId == null) {
        handler.lockedId = lockId;
        batcher.add(context.resume());
        return;
      }
    }

    for (String lockId : handler.lockIds) {
      // One deadline, computed now, is stored under each id. Example: timeout 5000 at 1000 ms
      // gives 6000 for each entry, and whichever unlock or expiry comes first wins.
      awaitingContexts.put(lockId, context, SystemTime.getMilliseconds() + handler.timeout);
    }
  }

  private void processCheck(ProcessingContext context) {
    // Boxed so that equals can compare with a null holder; an id nobody holds also fails the
    // check.
    Long trxId = context.getFlowId().getTrxId();
    CheckSuspendHandler handler = (CheckSuspendHandler) context.getSuspendHandler();

    log.trace("CHECK: {}", handler.lockId);

    Long heldByTrxId = locks.get(handler.lockId);
    if (!trxId.equals(heldByTrxId)) {
      context.setExceptionOnResume(new IllegalMonitorStateException(
          "Unable to release lock held by another trx. " +
          "Lock: " + handler.lockId + ", held by: " + heldByTrxId + ", caller: " + trxId));
    }

    // The flow is resumed in both cases, either with the exception set or normally.
    batcher.add(context.resume());
  }

  private void processUnlock(Request request) {
    log.trace("UNLOCK: {}", request.lockIds);

    // Each released id goes straight to the first waiter that removeFirst returns, if there is
    // one, and the table records that waiter's transaction as the new holder.
    for (String lockId : request.lockIds) {
      locks.remove(lockId);

      ProcessingContext context = awaitingContexts.removeFirst(lockId);
      if (context != null) {
        long trxId = context.getFlowId().getTrxId();
        locks.put(lockId, trxId);
        LockSuspendHandler handler = (LockSuspendHandler) context.getSuspendHandler();
        handler.lockedId = lockId;
        continueAwaitingFlow(context, lockId);
      }
    }

    // next, either the releasing flow's resume or the action chained by revert, is added only
    // after the waiters, so it runs after the locks have changed hands.
    if (request.next != null) {
      batcher.add(request.next);
    }
  }

  /**
   * Resumes the flow and removes it from the wait lists of its other ids, so a later unlock or
   * expiry of those ids cannot resume it a second time.
   */
  private void continueAwaitingFlow(ProcessingContext context, String lockId) {
    batcher.add(context.resume());

    LockSuspendHandler handler = (LockSuspendHandler) context.getSuspendHandler();
    handler.lockIds.stream()
        .filter(otherLockId -> !Objects.equals(otherLockId, lockId))
        .forEach(otherLockId -> awaitingContexts.remove(otherLockId, context));
  }

  /**
   * Per-context record: locked maps the ids taken in this context to their unlock type, and
   * unlocking holds the ids whose release waits for apply.
   */
  private static class ContextHandler extends ProcessingContext.Handler {
    private long trxId;
    private Map<String, Flow.UnlockType> locked = new HashMap<>();
    private Set<String> unlocking = new HashSet<>();

    private ContextHandler(long trxId) {
      this.trxId = trxId;
    }

    @Override
    public BatchAction apply() {
      // On commit, ON_COMMIT locks join the pending releases; other unlock types stay held beyond
      // the context.
      unlocking.addAll(locked.entrySet().stream()
          .filter(entry -> entry.getValue() == Flow.UnlockType.ON_COMMIT)
          .map(Map.Entry::getKey)
          .collect(Collectors.toList()));

      // Null when there is nothing to release; otherwise a single UNLOCK request covers every id
      // in the set.
      return unlocking.isEmpty() ? null : BatchAction.putNow(queue,
          new Request(Type.UNLOCK, null, unlocking, null));
    }

    @Override
    public BatchAction revert(BatchAction next) {
      // On rollback every lock taken in this context is released, whatever its type, and next runs
      // after the worker has done so.
      return BatchAction.putNow(queue, new Request(Type.UNLOCK, null, locked.keySet(), next));
    }

    @Override
    public void collectAppStateItems(Consumer<AppStateItem.Snapshot> consumer) throws IOException {
      // Saves only the locks that outlive the commit, as held by trxId; ON_COMMIT locks are
      // released by apply and are not saved.
      for (Map.Entry<String, Flow.UnlockType> entry : locked.entrySet()) {
        if (entry.getValue() != Flow.UnlockType.ON_COMMIT) {
          consumer.accept(new AppStateItem.Snapshot(new Lock(entry.getKey(), trxId)));
        }
      }

      for (String lockId : unlocking) {
        // A null holder makes the item read as removed, so at startup the constructor drops these
        // ids from the table.
        consumer.accept(new AppStateItem.Snapshot(new Lock(lockId, null)));
      }
    }
  }

  /**
   * Carries the candidate ids and the relative timeout in milliseconds to the worker; the worker
   * writes lockedId before resuming the flow, and lock() reads it afterwards.
   */
  private static class LockSuspendHandler implements SuspendHandler {
    private Set<String> lockIds;
    public long timeout;
    private String lockedId;

    private LockSuspendHandler(Set<String> lockIds, long timeout) {
      this.lockIds = lockIds;
      this.timeout = timeout;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
      return BatchAction.putNow(queue, new Request(Type.LOCK, context, null, null));
    }
  }

  private static class CheckSuspendHandler implements SuspendHandler {
    private String lockId;

    private CheckSuspendHandler(String lockId) {
      this.lockId = lockId;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
      return BatchAction.putNow(queue, new Request(Type.CHECK, context, null, null));
    }
  }

  private enum Type {
    LOCK, CHECK, UNLOCK
  }

  private static class Request {
    private Type type;
    private ProcessingContext context;
    private Set<String> lockIds;
    private BatchAction next;

    public Request(Type type, ProcessingContext context, Set<String> lockIds, BatchAction next) {
      this.type = type;
      this.context = context;
      this.lockIds = lockIds;
      this.next = next;
    }
  }

  /**
   * Saved form of one table entry; heldByTrxId null means the lock was released.
   */
  private static class Lock implements AppStateItem {
    private String id;
    private Long heldByTrxId;

    private Lock(String id, Long heldByTrxId) {
      this.id = id;
      this.heldByTrxId = heldByTrxId;
    }

    @Override
    public boolean isApplicationStateItemRemoved() {
      return heldByTrxId == null;
    }

    @Override
    public Serializable getApplicationStateItemKey() {
      return new Key(id);
    }

    /**
     * Equality and hash use only the id, so all saved Lock items for one lock id share one
     * app-state key.
     */
    private static class Key implements Serializable {
      private String id;

      public Key(String id) {
        this.id = id;
      }

      @Override
      public boolean equals(Object o) {
        return this == o || !(o == null || getClass() != o.getClass()) && id.equals(((Key) o).id);
      }

      @Override
      public int hashCode() {
        return id.hashCode();
      }
    }

    @Override
    public String toString() {
      return "Lock(id='" + id + "', heldByTrxId=" + heldByTrxId + ')';
    }
  }
}
