/*
 * Runs test scripts: each call to run drains due delayed tasks, waits on two batch queues, then
 * routes incoming messages to the scripts waiting for them and advances both newly queued and
 * matched scripts. Matching and script steps run as tasks on the executor, but the routing maps,
 * the delay queue and the statistics are changed only by run's own thread, in prepare, matches,
 * continueTestScript and completeTestScript. Scripts waiting for an unsolicited message are found
 * in awaitMap by participant, message definition and context key. Scripts waiting for a reply to a
 * message they sent are found in syncMap by correlation. In one-by-one mode a direct executor and
 * one-element batches run a single script at a time, and finishing it discards all of its pending
 * routing state.
 */
package org.mirerex.test;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.mirerex.impl.persistence.CronExecutor;
import org.mirerex.protocol.Correlation;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestScriptExecutor extends MultiQueueWorker {
    private static final Logger log = LoggerFactory.getLogger(TestScriptExecutor.class);

    private boolean oneByOneMode;
    private TestScript currentTest;

    private BatchQueue<Message> incomingMessageQueue;
    private BatchQueue<TestScript> testScriptQueue;

    /**
     * Participant, then expected message definition, then context key, to the script waiting for
     * that message; filled by continueTestScript and emptied entry by entry in
     * MessageMatcher.matches.
     */
    private Map<Participant, Map<MessageDef, Map<Object, TestScript>>> awaitMap = new HashMap<>();
    /**
     * Correlation generated for an outgoing message that had none, mapped to the sending script,
     * so the reply is routed back to it in MessageMatcher.prepare.
     */
    private Map<Correlation, TestScript> syncMap = new HashMap<>();
    /**
     * Correlations left over when a script finished in one-by-one mode; the first later message
     * carrying one of them is dropped and its correlation forgotten.
     */
    private Set<Correlation> ignoreSyncSet = new HashSet<>();

    private Correlation.Supplier supplier = new Correlation.Supplier(null);

    private int completeCount;
    private int errorCount;

    private long totalTestTime;
    /**
     * Starts at the extremes so the first completed script sets both bounds; until then the
     * getters return these sentinels.
     */
    private long minTestTime = Long.MAX_VALUE;
    private long maxTestTime = Long.MIN_VALUE;

    /**
     * Sends and completions scheduled for a later time, ordered by their millisecond timestamp.
     */
    private DelayQueue<DelayedRunnable> delayQueue = new DelayQueue<>();

    private ExecutorService executor;
    private int takeMaxElements;

    public TestScriptExecutor(WorkerGroup workerGroup, boolean oneByOneMode) {
        super(workerGroup);

        this.oneByOneMode = oneByOneMode;

        incomingMessageQueue = new ArrayBatchQueue<>(Message.class, this);
        testScriptQueue = new ArrayBatchQueue<>(TestScript.class, this);

        if (oneByOneMode) {
            CronExecutor.enableTestMode();
        }

        // A direct executor runs each task inside submit, so in one-by-one mode every future is
        // already done when run reads it.
        executor = oneByOneMode ? MoreExecutors.newDirectExecutorService() : Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        takeMaxElements = oneByOneMode ? 1 : 1024;
    }

    @Override
    public void run() throws Exception {
        DelayedRunnable runnable;
        // poll returns only entries whose timestamp has passed, so this runs exactly the tasks
        // that are due.
        while ((runnable = delayQueue.poll()) != null) {
            runnable.runnable.run();
        }

        // Blocks no longer than the earliest pending delayed task; a null deadline means the delay
        // queue is empty.
        awaitQueues(getNextTimeout(delayQueue));

        List<Future<MessageMatcher>> matchFutures = new ArrayList<>();
        List<Future<TestScript>> continueFutures = new ArrayList<>();

        for (Message message : incomingMessageQueue.takeNow(takeMaxElements)) {
            // remove returns true only for a correlation that was ignored, so such a message is
            // skipped and the correlation is dropped from the set.
            if (!ignoreSyncSet.remove(message.correlation)) {

                MessageMatcher matcher = new MessageMatcher(message);

                // A message prepare rejects cannot be routed: the owning script, if known, fails
                // and the participant is told about the correlation.
                if (matcher.prepare()) {
                    matchFutures.add(executor.submit(matcher));
                } else {
                    // In one-by-one mode the running script fails even when the message did not
                    // identify it.
                    TestScript testScript = oneByOneMode ? currentTest : matcher.testScript;
                    if (testScript != null) {
                        completeTestScript(testScript, true);
                    }

                    message.participant.fail(message.correlation);
                }
            }
        }

        for (TestScript testScript : testScriptQueue.takeNow(takeMaxElements)) {
            // A second script arriving while one is still running breaks the single-script rule of
            // this mode.
            if (oneByOneMode) {
                if (currentTest != null) {
                    throw new IllegalStateException();
                }
                currentTest = testScript;
            }

            continueFutures.add(executor.submit(() -> {
                testScript.continueScript();
                return testScript;
            }));
        }

        // Results are taken in submission order; matches removes entries from awaitMap, so it has
        // to run here on this thread rather than inside the task.
        for (Future<MessageMatcher> future : matchFutures) {
            MessageMatcher matcher = future.get();
            Message message = matcher.message;
            if (matcher.matches()) {
                TestScript testScript = matcher.testScript;

                try {
                    // If the script rejects the matched message, it is completed as failed and is
                    // not continued.
                    testScript.assertIncomingMessage(matcher.params, matcher.requestCorrelation);

                    continueFutures.add(executor.submit(() -> {
                        testScript.continueScript();
                        return testScript;
                    }));

                } catch (Throwable e) {
                    log.info("Last message: \n{}", message.connectorMessage);
                    log.error("Test failed", e);
                    completeTestScript(testScript, true);
                }
            } else {
                TestScript testScript = oneByOneMode ? currentTest : matcher.testScript;
                if (testScript != null) {
                    completeTestScript(testScript, true);
                }

                message.participant.fail(message.correlation);
            }
        }

        // Continuation runs last so that every wait registered by these scripts is in awaitMap
        // before the next batch of messages is matched.
        for (Future<TestScript> future : continueFutures) {
            continueTestScript(future.get());
        }
    }

    private Date getNextTimeout(DelayQueue<DelayedRunnable> delayQueue) {
        // Peek returns the earliest entry even if it is not due yet, so now plus its remaining
        // delay equals its timestamp; for a head due in 500 ms the deadline is 500 ms from now.
        return delayQueue.isEmpty() ? null : new Date(System.currentTimeMillis() + delayQueue.peek().getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    protected void onStop() {
        executor.shutdown();
    }

    /** Completes a timed-out test script as failed on the executor's thread, and waits for it */
    public void completeTimedOut(TestScript testScript) {
        // Timestamp 0 is already past, so the next run executes this task first; the caller blocks
        // until it has, which means this must not be called from the thread that calls run.
        CountDownLatch completed = new CountDownLatch(1);
        delayQueue.add(new DelayedRunnable(0, () -> {
            completeTestScript(testScript, true);
            completed.countDown();
        }));
        wakeup();
        Uninterruptibles.awaitUninterruptibly(completed);
    }

    private void completeTestScript(TestScript testScript, boolean error) {
        testScript.complete(error);

        if (oneByOneMode) {
            currentTest = null;
            // Replies still owed to the finished script are marked as ignored instead of being
            // reported as unexpected, and every wait is dropped.
            ignoreSyncSet.addAll(syncMap.keySet());
            syncMap.clear();
            awaitMap.clear();
        }

        long timeSpent = testScript.getTimeSpent();
        minTestTime = Math.min(minTestTime, timeSpent);
        maxTestTime = Math.max(maxTestTime, timeSpent);
        totalTestTime += timeSpent;

        completeCount++;
        if (error) {
            errorCount++;
        }
    }

    private void continueTestScript(TestScript testScript) {
        // Registers the script's next expected message, sends or schedules its outgoing messages,
        // fires its crons, and completes it when it expects nothing more.
        MessageDef inMessageDef = testScript.getWaitingIncomingMessageDef();

        if (inMessageDef != null) {
            Map<MessageDef, Map<Object, TestScript>> messageDefMap = awaitMap.computeIfAbsent(inMessageDef.participant, k -> new HashMap<>());
            Map<Object, TestScript> testScriptMap = messageDefMap.computeIfAbsent(inMessageDef, k -> new HashMap<>());

            // With a null context key the script is not registered and no unsolicited message can
            // reach it, although the empty maps above are still created.
            Object contextKey = inMessageDef.getContextKey(testScript.getParameterValues());
            if (contextKey != null) {
                // a test script already waiting under the same context key is replaced
                testScriptMap.put(contextKey, testScript);
            }
        }

        long delayTs = 0;

        List<Message> pendingOutgoingMessages = testScript.getPendingOutgoingMessages();

        for (Message outMessage : pendingOutgoingMessages) {
            // A correlation is generated only when the message has none; recording it in syncMap
            // routes the reply through the sync branch of prepare.
            Runnable send = () -> {
                Correlation correlation = outMessage.correlation;
                if (correlation == null) {
                    correlation = supplier.get();
                    syncMap.put(correlation, testScript);
                }
                outMessage.participant.send(outMessage.connectorMessage, correlation);
            };

            // Once any message has been queued, delayTs is positive and every later message is
            // queued too, each under its own timestamp; delayTs ends as the timestamp of the last
            // message queued.
            if (delayTs > 0 || outMessage.ts > System.currentTimeMillis()) {
                delayTs = outMessage.ts;
                delayQueue.add(new DelayedRunnable(outMessage.ts, send));
            } else {
                send.run();
            }
        }
        pendingOutgoingMessages.clear();

        List<String> pendingCrons = testScript.getPendingCrons();
        // Crons fire synchronously on this thread.
        pendingCrons.forEach(CronExecutor::fireTestCron);
        pendingCrons.clear();

        if (inMessageDef == null) {
            Runnable complete = () -> completeTestScript(testScript, false);
            if (delayTs > 0) {
                // One millisecond after the last queued send, so the delay queue orders the
                // completion after that send.
                delayQueue.add(new DelayedRunnable(delayTs + 1, complete));
            } else {
                complete.run();
            }
        }
    }

    public BatchQueue<Message> getIncomingMessageQueue() {
        return incomingMessageQueue;
    }

    public BatchQueue<TestScript> getTestScriptQueue() {
        return testScriptQueue;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public long getTotalTestTime() {
        return totalTestTime;
    }

    public long getMinTestTime() {
        return minTestTime;
    }

    public long getMaxTestTime() {
        return maxTestTime;
    }

    private static class DelayedRunnable implements Delayed {
        private long ts;
        private Runnable runnable;

        public DelayedRunnable(long ts, Runnable runnable) {
            this.ts = ts;
            this.runnable = runnable;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Negative once the timestamp has passed; a task created with timestamp 0 is always
            // due.
            return unit.convert(ts - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            return Long.compare(ts, ((DelayedRunnable) o).ts);
        }
    }

    /**
     * Routes one incoming message in three steps: prepare and matches read and change the maps on
     * run's thread, while call only tries the candidate definitions and may run on the executor.
     */
    private class MessageMatcher implements Callable<MessageMatcher> {

        private Message message;
        private Map<String, String> params;
        private TestScript testScript;
        private Correlation requestCorrelation;

        private List<MessageDef> messageDefs = new ArrayList<>();
        private MessageDef matchedMessageDef;
        private Map<MessageDef, Throwable> matchErrors = new HashMap<>();

        private boolean syncResponse;

        private MessageMatcher(Message message) {
            this.message = message;
        }

        public boolean prepare() throws ParseException {
            // Removing the entry means a second message with the same correlation goes to the
            // unsolicited branch below.
            testScript = syncMap.remove(message.correlation);

            if (testScript != null) {
                if (message.error != null) {
                    log.error("Request failed: ", message.error);
                    return false;
                }

                MessageDef messageDef = testScript.getWaitingIncomingMessageDef();
                if (messageDef == null) {
                    log.error("Message after end of test:\n" + message.connectorMessage);
                    return false;
                }

                // A reply counts only if it comes from the participant whose message the script is
                // waiting for.
                if (messageDef.participant != message.participant) {
                    log.error("Message order failed:\n" + message.connectorMessage);
                    return false;
                }

                messageDefs.add(messageDef);
                // A reply gets no request correlation; an unsolicited message keeps its own so the
                // script can answer it.
                requestCorrelation = null;
                syncResponse = true;
            } else {
                Participant participant = message.participant;
                Map<MessageDef, Map<Object, TestScript>> messageDefMap = awaitMap.get(participant);

                if (messageDefMap == null || messageDefMap.isEmpty()) {
                    log.error("Unexpected message to " + message.participant.name + ":\n" + message.connectorMessage);
                    return false;
                }

                // Every definition that still has a waiting script for this participant becomes a
                // candidate.
                for (Map.Entry<MessageDef, Map<Object, TestScript>> messageDefEntry : messageDefMap.entrySet()) {
                    MessageDef messageDef = messageDefEntry.getKey();
                    messageDefs.add(messageDef);
                }

                requestCorrelation = message.correlation;

            }

            return true;
        }

        @Override
        public MessageMatcher call() {
            // The first definition whose match does not throw wins; candidates come from a
            // HashMap, so when several would match, which one is tried first is unspecified.
            for (MessageDef messageDef : messageDefs) {
                try {
                    params = messageDef.match(message.connectorMessage);
                    matchedMessageDef = messageDef;
                    return this;
                } catch (Throwable e) {
                    matchErrors.put(messageDef, e);
                }
            }
            return this;
        }

        public boolean matches() throws ParseException {
            if (matchedMessageDef == null) {
                log.error("Unable to match message:\n" + message.connectorMessage);

                for (Map.Entry<MessageDef, Throwable> entry : matchErrors.entrySet()) {
                    log.error("Matching failed", entry.getValue());
                }
                return false;
            }

            // A reply was already tied to its script in prepare, so no context-key lookup is
            // needed.
            if (syncResponse) {
                return true;
            }

            Participant participant = message.participant;
            // Read again because matches calls made earlier in the same run may have removed
            // entries since prepare.
            Map<MessageDef, Map<Object, TestScript>> messageDefMap = awaitMap.get(participant);
            if (messageDefMap == null || messageDefMap.isEmpty()) {
                log.error("Unexpected message to " + message.participant.name + ":\n" + message.connectorMessage);
                return false;
            }

            Object contextKey = matchedMessageDef.getContextKey(params);
            Map<Object, TestScript> testScriptMap = messageDefMap.get(matchedMessageDef);
            // Removing the entry delivers at most one message for each registered wait.
            testScript = testScriptMap == null ? null : testScriptMap.remove(contextKey);
            if (testScript == null) {
                log.error("Unexpected message:\n" + message.connectorMessage);
                return false;
            }

            // Pruning empty definitions lets prepare reject the next message for this participant
            // once nothing is waiting.
            if (testScriptMap.isEmpty()) {
                messageDefMap.remove(matchedMessageDef);
            }

            return true;
        }
    }
}
