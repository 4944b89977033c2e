/*
 * Drives a load test. A subclass supplies named participants, the named script is parsed against
 * them, and copies of it are fed to an executor at a capped rate while progress prints about once
 * a second. Participants start on the shared worker group, feeding the executor's incoming queue,
 * before the executor starts; shutdown runs in reverse order.
 */
package org.mirerex.test;

import java.util.HashMap;
import java.util.Map;

import org.mirerex.util.BatchQueue;
import org.mirerex.util.WorkerGroup;

public abstract class LoadTestRunner {
    /**
     * Subclasses fill the empty map by name; the reader resolves script references against it, so
     * it must be filled before reading.
     */
    protected abstract void initParticipants(Map<String, Participant> participants);


    public void run(String testScriptName, int total, int aliveLimit, int startPerSecond) throws Exception {
        WorkerGroup workerGroup = new WorkerGroup("LoadTest");
        TestScriptExecutor executor = new TestScriptExecutor(workerGroup, false);
        BatchQueue<Message> incomingMessageQueue = executor.getIncomingMessageQueue();

        Map<String, Participant> participants = new HashMap<>();
        initParticipants(participants);
        TestScriptReader reader = new TestScriptReader(participants);
        TestScriptDef testScriptDef = reader.readTestScriptDef(testScriptName);

        participants.values().forEach(p -> p.start(workerGroup, incomingMessageQueue));
        executor.start();
        int batchPerSecond = 100;
        int started = 0;
        int completed = 0;
        long startTime = System.currentTimeMillis();
        long time = startTime;
        while (completed < total) {
            long prevTime = time;
            int prevCompleted = completed;
            // Starts this round are capped by tests remaining, free slots under aliveLimit, and
            // the rate; e.g. total 1000, aliveLimit 50, 40 running, rate 100 gives 10.
            int testsToStart = Math.min(total - started, Math.min(aliveLimit - (started - completed), startPerSecond));
            for (int t = 0; t < batchPerSecond; t++) {
                // Rounds up so the rate fits into the 100 ten-millisecond slices; startPerSecond
                // 250 gives 3 per slice, all queued by about slice 84.
                int testsPerBatch = (startPerSecond + batchPerSecond - 1) / batchPerSecond;
                for (int i = testsPerBatch; testsToStart > 0 && i > 0; i--, testsToStart--, started++) {
                    executor.getTestScriptQueue().putNow(new TestScript(testScriptDef));
                }
                Thread.sleep(1000 / batchPerSecond);
            }
            time = System.currentTimeMillis();
            completed = executor.getCompleteCount();
            System.out.printf("tests %d/%d(%d),\ttps %d/%d", started, completed, executor.getErrorCount(),
                    (completed - prevCompleted) * 1000 / (time - prevTime), completed * 1000 / (time - startTime));
            if (completed > 0) {
                System.out.printf(",\ttime %d (%d-%d)", executor.getTotalTestTime() / completed, executor.getMinTestTime(), executor.getMaxTestTime());
            }
            System.out.println();
        }
        time = System.currentTimeMillis();
        completed = executor.getCompleteCount();
        System.out.printf("%d(%d), %d%n", completed, executor.getErrorCount(), completed * 1000 / (time - startTime));
        executor.stop();
        participants.values().forEach(Participant::stop);
        workerGroup.stop();
    }
}
