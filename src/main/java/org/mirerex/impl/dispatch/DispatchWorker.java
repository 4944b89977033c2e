/*
 * Runs one dispatch worker's loop for a protocol instance, draining inbound protocol messages and
 * outbound resource-queue messages into a local command queue and executing each command against
 * the dispatcher. Commands are initialised, executed and committed into a shared batcher; on
 * failure they are reverted first. Map timeouts are fired on every pass, and the earliest next
 * timeout becomes the next wait deadline. The batcher is flushed before resource queues are
 * acknowledged. A command that hits a concurrently dirty map entry is reverted, and the entries
 * its pending commands wait on are searched for a cycle, which is only logged.
 */
package org.mirerex.impl.dispatch;

import com.google.common.collect.Iterables;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mirerex.Bootstrap;
import org.mirerex.Event;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.FlowMessage;
import org.mirerex.impl.protocol.ProtocolInstance;
import org.mirerex.impl.protocol.ProtocolMessage;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Resource;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Config;
import org.mirerex.util.DateUtil;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.SupplierEx;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchWorker extends MultiQueueWorker {
    private static final Logger log = LoggerFactory.getLogger(DispatchWorker.class);

    /**
     * Runnables handed in through this queue run on the worker thread against the same batcher as
     * the commands.
     */
    BatchQueue<Batcher.Runnable<BatchAction>> runnableQueue;
    Queue<DispatchCommand> commandQueue = new ArrayDeque<>();
    /**
     * Non-null only while executeCommand runs a command, so DispatcherBase.logInnerMessage can
     * attach handlers to that command.
     */
    DispatchCommand currentCommand;
    ProtocolInstance protocolInstance;
    private Dispatcher dispatcher;
    /**
     * Written by setConfig from any thread; activeConfig holds the one last passed to the
     * dispatcher, and run compares them by reference.
     */
    private volatile Config config;
    private Config activeConfig;
    private BatchQueue<ProtocolMessage> incomingQueue;
    private List<ResourceQueueHolder> resourceQueues = new CopyOnWriteArrayList<>();
    private List<DispatchMapInstance> dispatchMapInstances = new ArrayList<>();
    private Batcher<BatchAction> batcher = BatchAction.newBatcher();
    /**
     * Starts at epoch zero, so the first wait already has a past deadline; afterwards it holds
     * whatever handleTimeouts returned, which may be null.
     */
    private Date nextTimeout = new Date(0);

    public DispatchWorker(ProtocolInstance protocolInstance, Bootstrap bootstrap, WorkerGroup workerGroup,
                          SupplierEx<? extends Dispatcher, ?> dispatcherSupplier) throws Exception {
        super(workerGroup, "DISPATCHER");
        this.protocolInstance = protocolInstance;
        // The factory fills dispatchMapInstances while creating the dispatcher, so the list is
        // complete before the first run.
        this.dispatcher = DispatcherFactory.newDispatcher(dispatcherSupplier, this, bootstrap, dispatchMapInstances);
        incomingQueue = new ArrayBatchQueue<>(ProtocolMessage.class, this);
        runnableQueue = new ArrayBatchQueue<>(Batcher.Runnable.getParameterizedClass(), this);
        registerMBean("IN", incomingQueue);
        registerMBean("RUNNABLE", runnableQueue);
    }

    public BatchQueue<ProtocolMessage> getIncomingQueue() {
        return incomingQueue;
    }

    public ResourceQueue newResourceQueue(Resource resource) {
        ResourceQueue resourceQueue = new ResourceQueue(this);
        registerMBean("OUT_" + resource, resourceQueue);
        resourceQueues.add(new ResourceQueueHolder(resourceQueue));
        return resourceQueue;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void run() throws InterruptedException {
        boolean notEmpty = awaitQueues(nextTimeout);

        // Pushing a new config here, before any command executes, means the dispatcher switches
        // config only between passes on the worker thread.
        if (config != activeConfig) {
            activeConfig = config;
            dispatcher.setConfig(activeConfig);
        }

        // Both message kinds are only queued as commands here; runnables run before the queued
        // commands execute.
        if (notEmpty) {
            dispatchInMessages();
            dispatchOutMessages();
            executeRunnables();
            executeCommands();
        }

        // Runs even when no queue had work, because the wake-up may have come from the timeout
        // deadline.
        nextTimeout = handleTimeouts();

        batcher.process();

        // Runs after batcher.process, so acknowledgement counts raised by outbound commands during
        // this pass are reported only once their batched actions are processed.
        resourceQueues.forEach(ResourceQueueHolder::acknowledge);
    }

    private void executeCommands() {
        DispatchCommand command;
        while ((command = commandQueue.poll()) != null) {
            executeCommand(command);
        }
    }

    /**
     * A dirty-entry conflict reverts the command and returns without committing it; any other
     * failure reverts, logs a DispatchFailureEvent for the command's flow, and then commits so
     * that event is still recorded. Either way currentCommand is cleared in finally.
     */
    private void executeCommand(DispatchCommand command) {
        command.init(protocolInstance, dispatcher);
        currentCommand = command;
        try {
            command.execute();
            command.commit(batcher);
        } catch (DirtyMapItemException e) {
            log.trace("Concurrent DispatchMap item access " + e.getEntry(), e);
            revertCommand(command);
            checkForDeadlock(e.getEntry());
            return;
        } catch (Throwable e) {
            log.error("DispatchCommand failed", e);
            revertCommand(command);
            ProcessingContext context = command.getContext();
            Event.log(new DispatchFailureEvent(e), context, context.getFlowId());
            command.commit(batcher);
            return;
        } finally {
            currentCommand = null;
        }
    }

    private void dispatchInMessages() {
        for (ProtocolMessage pm : incomingQueue.takeNow()) {
            commandQueue.add(new DispatchInCommand(pm));
        }
    }

    private void dispatchOutMessages() throws InterruptedException {
        for (ResourceQueueHolder rqh : resourceQueues) {
            for (FlowMessage fm : rqh.resourceQueue.takeNow()) {
                // The callback bumps this holder's counter; the total is passed to the queue in
                // one acknowledge call at the end of run.
                commandQueue.add(new DispatchOutCommand(fm, rqh.resourceQueue, () -> rqh.pendingAcknowledgementCount++));
            }
        }
    }

    /**
     * Fires every due timeout command of each map instance, then folds the instances' next
     * timeouts with DateUtil.min starting from null; for instances due at 10:00 and 09:30 the
     * result is 09:30.
     */
    private Date handleTimeouts() throws InterruptedException {
        Date nextTimeout = null;
        for (DispatchMapInstance dispatchMapInstance : dispatchMapInstances) {
            DispatchTimeoutCommand command;
            while ((command = dispatchMapInstance.handleNextTimeout()) != null) {
                executeCommand(command);
            }
            nextTimeout = DateUtil.min(nextTimeout, dispatchMapInstance.getNextTimeout());
        }
        return nextTimeout;
    }

    private void executeRunnables() {
        for (Batcher.Runnable<BatchAction> runnable : runnableQueue.takeNow()) {
            runnable.run(batcher);
        }
    }
    
    /**
     * Processes the revert immediately, together with any queued runnables, instead of waiting for
     * the end-of-pass batch.
     */
    private void revertCommand(DispatchCommand command) {
        command.revert(batcher, BatchAction.nop());
        batcher.process();
        executeRunnables();
    }

    private void checkForDeadlock(DispatchMapInstance.Entry entry) {
        try {
            checkForDeadlock(entry, new Stack<>());
        } catch (DeadlockException e) {
            log.error("Deadlock detected", e);
        }
    }

    /**
     * Depth-first walk from an entry to its pending commands and on to the entries those commands
     * hold dirty. If A's pending command holds B dirty and B's holds A, the path becomes [A, B]
     * and meeting A again throws with that path.
     */
    private void checkForDeadlock(DispatchMapInstance.Entry entry, Stack<DispatchMapInstance.Entry> path)
            throws DeadlockException {
        if (path.contains(entry)) {
            throw new DeadlockException(path);
        }
        path.push(entry);
        for (DispatchCommand command : entry.getPendingCommands()) {
            for (DispatchMapInstance.Entry dirtyEntry : command.getDirtyEntries()) {
                checkForDeadlock(dirtyEntry, path);
            }
        }
        path.pop();
    }

    /**
     * Thrown only to unwind the recursive search while carrying the cycle's path as its message.
     */
    private class DeadlockException extends Throwable {
        private DeadlockException(Stack<DispatchMapInstance.Entry> path) {
            super(Iterables.toString(path));
        }
    }

    /**
     * Pairs a resource queue with the number of its messages awaiting acknowledgement; the count
     * is touched only from the worker loop.
     */
    private static class ResourceQueueHolder {
        private ResourceQueue resourceQueue;
        private int pendingAcknowledgementCount;

        private ResourceQueueHolder(ResourceQueue resourceQueue) {
            this.resourceQueue = resourceQueue;
        }

        /**
         * Skips the call when nothing is pending and resets the count after reporting it.
         */
        public void acknowledge() {
            if (pendingAcknowledgementCount > 0) {
                resourceQueue.acknowledge(pendingAcknowledgementCount);
                pendingAcknowledgementCount = 0;
            }
        }
    }
}
