/*
 * Walks a script definition's message list with one cursor, nextMessageIndex: continueScript
 * queues each outgoing message with its send time until it reaches an incoming one, and
 * assertIncomingMessage checks that message's captured parameters and moves the cursor past it.
 * Captured values build up in parameterValues and feed later outgoing messages, while correlations
 * from sync-client participants queue per participant for their next outgoing message. complete
 * and waitForComplete pass the final result between threads through a lock and condition.
 */
package org.mirerex.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.ConfigurationException;

import org.mirerex.protocol.Correlation;
import org.mirerex.util.SystemTime;

public class TestScript {

    private static final int DELAY_BEFORE_FAIL = 500;
    private TestScriptDef def;
    private Map<String, String> parameterValues = new HashMap<>();

    private int nextMessageIndex;

    private List<Message> pendingOutgoingMessages = new ArrayList<>();
    private List<String> pendingCrons = new ArrayList<>();
    /**
     * First in, first out per participant: incoming messages append correlations and the next
     * outgoing message for that participant takes the oldest.
     */
    private Map<Participant, LinkedList<Correlation>> correlationMap = new HashMap<>();

    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    private boolean completed;
    private boolean error;

    private long startedAt = SystemTime.getMilliseconds();
    private long finishedAt;

    public TestScript(TestScriptDef def) {
        this.def = def;
    }

    public void assertIncomingMessage(Map<String, String> messageParams, Correlation correlation) {
        MessageDef waitingMessageDef = getWaitingIncomingMessageDef();

        // Expects the cursor to be at a message; only sync-client participants with a non-null
        // correlation get an entry.
        if (correlation != null && waitingMessageDef.participant.isSyncClient()) {
            LinkedList<Correlation> correlations = correlationMap.get(waitingMessageDef.participant);
            if (correlations == null) {
                correlations = new LinkedList<>();
                correlationMap.put(waitingMessageDef.participant, correlations);
            }

            correlations.addLast(correlation);
        }

        def.checkAndStoreParams(messageParams, parameterValues);

        nextMessageIndex++;
    }

    public void continueScript() throws ConfigurationException {
        // Send times add up: starting from now T, outgoing delays of 100 and 200 give send times
        // T+100 and T+300.
        long sendAt = System.currentTimeMillis();

        while (nextMessageIndex < def.messages.size()) {
            MessageDef messageDef = def.messages.get(nextMessageIndex);

            // The cron is collected before the incoming check, so the message the loop stops at
            // also adds its cron.
            if (messageDef.cron != null) {
                pendingCrons.add(messageDef.cron);
            }

            if (messageDef.isIncoming()) {
                break;
            }

            sendAt = processOutgoingMessage(messageDef, sendAt);

            nextMessageIndex++;
        }
    }

    public MessageDef getWaitingIncomingMessageDef() {
        return nextMessageIndex < def.messages.size() ? def.messages.get(nextMessageIndex) : null;
    }

    public List<Message> getPendingOutgoingMessages() {
        return pendingOutgoingMessages;
    }

    public List<String> getPendingCrons() {
        return pendingCrons;
    }

    private long processOutgoingMessage(MessageDef<?, ?> messageDef, long prevTs) throws ConfigurationException {
        for (String parameterName : messageDef.getParameterRefs()) {
            ParameterDef parameter = def.parameters.get(parameterName);
            // The result is discarded; each referenced parameter's getValue runs against
            // parameterValues before build reads that map.
            parameter.getValue(parameterValues);
        }

        Correlation correlation = null;
        LinkedList<Correlation> correlations = correlationMap.get(messageDef.participant);
        if (correlations != null && !correlations.isEmpty()) {
            correlation = correlations.pollFirst();
        }

        long sendAt = prevTs + messageDef.delay;
        pendingOutgoingMessages.add(new Message(messageDef.participant, messageDef.build(parameterValues), null, correlation, sendAt));
        return sendAt;
    }

    public Map<String, String> getParameterValues() {
        return parameterValues;
    }

    public void complete(boolean error) {
        finishedAt = SystemTime.getMilliseconds();

        lock.lock();
        try {
            this.error = error;
            completed = true;
            // signal wakes a single waiting thread, the one blocked in waitForComplete.
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    public void waitForComplete() throws Throwable {
        lock.lock();
        try {
            // The timeout comes from the tests.timeout system property in milliseconds, default
            // 120000 ms, which is 120,000,000,000 ns.
            long nanos = TimeUnit.MILLISECONDS.toNanos(Long.getLong("tests.timeout", 2 * 60 * 1000L));

            while (!completed) {
                if (nanos <= 0L) {
                    throw new TestTimedOutException();
                }

                // awaitNanos returns the time left, so a spurious wakeup loops back without moving
                // the deadline; at zero or below the test times out.
                nanos = condition.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }

        if (error) {
            Thread.sleep(DELAY_BEFORE_FAIL);
            throw newAssertionError("Test failed, see log for details");
        }
    }

    public AssertionError newAssertionError(String message) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap lists parameters by name, e.g. {b=2, a=1} gives the line for a
        // before the line for b.
        for (Map.Entry<String, String> entry : new TreeMap<>(parameterValues).entrySet()) {
            sb.append("\n\t").append(entry.getKey()).append(": '").append(entry.getValue()).append("'");
        }
        Integer line = nextMessageIndex < def.messages.size() ? def.messages.get(nextMessageIndex).startLine : null;

        AssertionError testFailedError = new AssertionError(message + "\n"
                + "Test: " + def.getTestName() + (line != null ? ":" + line : "") + "\n"
                + "Parameter values:" + sb + "\n");
        // An empty stack trace keeps the report to the message, test name, script line and
        // parameters.
        testFailedError.setStackTrace(new StackTraceElement[0]);

        return testFailedError;
    }

    public long getTimeSpent() {
        // Counts from construction to complete; before complete runs, finishedAt is 0 and the
        // result is negative.
        return finishedAt - startedAt;
    }
}
