package org.mirerex.impl;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.AppStateItem;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Suspendables;

/**
 * Flows that suspend, started through MireRex.startFlow on the standalone start
 */
@RunWith(InstrumentedRunner.class)
public class FlowSuspensionTest {
    /**
     * Static because the framework creates the flows, not the test. Cleared in setUp so results
     * left by an earlier test do not count.
     */
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    public static class DelayFlow extends Flow<Long> {
        @Override
        public void process(Long millis) throws SuspendExecution {
            // Locals of three types are set before the delay and read after it; the test expects
            // "delayedtrue0.5".
            long started = System.currentTimeMillis();
            double half = 0.5;
            String name = "delayed";
            delay(millis);
            results.add(name + (System.currentTimeMillis() - started >= millis) + half);
        }
    }

    public static class CancellableFlow extends Flow<String> {
        @Override
        public void process(String key) throws SuspendExecution {
            try {
                // The key lets CancelFlow reach this delay. 60 s is longer than the test's 10 s
                // poll, so only a cancel produces a result in time.
                delay(60000, key);
                results.add("not canceled");
            } catch (CanceledException e) {
                results.add("canceled " + key);
            }
        }
    }

    public static class CancelFlow extends Flow<String> {
        @Override
        public void process(String key) throws SuspendExecution {
            cancel(key);
            results.add("cancel sent");
        }
    }

    public static class StarterFlow extends Flow<String> {
        @Override
        public void process(String message) {
            results.add(System.currentTimeMillis());
            // The test expects EchoFlow's timestamp to be at least 300 ms after this one.
            start(EchoFlow.class, message, null, 300, "deferred");
        }
    }

    public static class EchoFlow extends Flow<String> {
        @Override
        public void process(String message) {
            results.add(System.currentTimeMillis());
            results.add(message);
        }
    }

    public static class LockFlow extends Flow<String[]> {
        @Override
        public void process(String[] args) throws SuspendExecution {
            try {
                // args are name, lock wait in ms and hold time in ms. Takes whichever of the two
                // locks is free, or throws TimeoutException once the wait is over.
                String id = lockAny(UnlockType.EXPLICIT, Long.parseLong(args[1]), "lock-a", "lock-b");
                results.add(args[0] + " locked " + id);
                delay(Long.parseLong(args[2]));
                unlock(id);
            } catch (TimeoutException e) {
                results.add(args[0] + " timed out");
            }
        }
    }

    public static class UnlockFlow extends Flow<String> {
        @Override
        public void process(String lockId) throws SuspendExecution {
            try {
                // Only the flow holding the lock may release it; any other flow gets
                // IllegalMonitorStateException.
                unlock(lockId);
                results.add("unlocked");
            } catch (IllegalMonitorStateException e) {
                results.add("not owner");
            }
        }
    }

    public static class SuspendFlow extends Flow<Boolean> {
        @Override
        public void process(Boolean fail) throws SuspendExecution {
            int before = 41;
            try {
                // The callback resumes the flow at once. With fail set, the exception put on the
                // context is thrown from suspend and caught below. Otherwise 42 shows the local
                // survived.
                suspend((context, suspension) -> {
                    if (fail) {
                        context.setExceptionOnResume(new IllegalStateException("on resume"));
                    }
                    return context.resume();
                });
                results.add(before + 1);
            } catch (IllegalStateException e) {
                results.add(e.getMessage());
            }
        }
    }

    public static class ForEachFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            StringBuilder sb = new StringBuilder();
            // The body may call delay, so the flow suspends on every part. Parts are handled in
            // order: "a,b,c" gives "ABC".
            Suspendables.forEach(Arrays.asList(message.split(",")), part -> {
                delay(5);
                sb.append(part.toUpperCase());
            });
            results.add(sb.toString());
        }
    }

    /** An app state item that refers to another */
    static class Item implements AppStateItem {
        final String key;
        Item other;

        Item(String key) {
            this.key = key;
        }

        @Override
        public boolean isApplicationStateItemRemoved() {
            return false;
        }

        @Override
        public Serializable getApplicationStateItemKey() {
            return key;
        }
    }

    private JdbcConnectionPool pool;

    @Before
    public void setUp() {
        TestCrypto.start();
        results.clear();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, so MireRex
        // started again in the same test finds its stored flows. tearDown drops all objects, so
        // the next test starts empty.
        pool = JdbcConnectionPool.create("jdbc:h2:mem:suspension;DB_CLOSE_DELAY=-1", "sa", "");
    }

    @After
    public void tearDown() throws Exception {
        // Stopped only when the test left MireRex running.
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        Crypto.stop();
        try (java.sql.Connection connection = pool.getConnection()) {
            connection.createStatement().execute("DROP ALL OBJECTS");
        }
        pool.dispose();
    }

    private MireRex start() throws Exception {
        return MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
    }

    private Object next() throws InterruptedException {
        // Returns null after 10 s, so a missing result fails the assert instead of hanging the
        // test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void delayKeepsLocals() throws Exception {
        start().startFlow(DelayFlow.class, 200L);
        assertEquals("delayedtrue0.5", next());
    }

    @Test
    public void cancelResumesTheDelayedFlowWithCanceledException() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(CancellableFlow.class, "key-1");
        // Gives the cancellable flow time to reach its delay. The two results may come in either
        // order, so they are compared as a set.
        Thread.sleep(300);
        mireRex.startFlow(CancelFlow.class, "key-1");
        assertEquals(new java.util.HashSet<>(Arrays.asList("cancel sent", "canceled key-1")), new java.util.HashSet<>(Arrays.asList(next(), next())));
    }

    @Test
    public void flowStartsAnotherAfterItsDelay() throws Exception {
        start().startFlow(StarterFlow.class, "later");
        long started = (Long) next();
        assertTrue((Long) next() - started >= 300);
        assertEquals("later", next());
    }

    @Test
    public void locksAreExclusiveAndTimeOut() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(LockFlow.class, new String[]{"first", "1000", "500"});
        String first = ((String) next()).replace("first locked ", "");
        mireRex.startFlow(LockFlow.class, new String[]{"second", "5000", "10000"});
        String second = ((String) next()).replace("second locked ", "");
        assertNotEquals(first, second);
        // That lock is held by the second LockFlow, so this flow is not its owner.
        mireRex.startFlow(UnlockFlow.class, second);
        assertEquals("not owner", next());
        // The first flow releases its lock after 500 ms. The third one gets that lock while the
        // second still holds the other.
        mireRex.startFlow(LockFlow.class, new String[]{"third", "5000", "10000"});
        assertEquals("third locked " + first, next());
        // Both locks are now held for 10 s, so a 100 ms wait times out.
        mireRex.startFlow(LockFlow.class, new String[]{"fourth", "100", "0"});
        assertEquals("fourth timed out", next());
    }

    @Test
    public void suspendResumesOrThrowsOnResume() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(SuspendFlow.class, false);
        assertEquals(42, next());
        mireRex.startFlow(SuspendFlow.class, true);
        assertEquals("on resume", next());
    }

    @Test
    public void forEachSuspendsInItsBody() throws Exception {
        start().startFlow(ForEachFlow.class, "a,b,c");
        assertEquals("ABC", next());
    }

    @Test
    public void delayedFlowResumesAfterRestart() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(DelayFlow.class, 1500L);
        // After 500 ms the flow is inside its 1500 ms delay.
        Thread.sleep(500);
        assertEquals(1, mireRex.getActivityLevel());
        mireRex.stop();
        // No result while stopped, even after the delay has run out. The flow resumes only after
        // the restart, and its elapsed time still reaches 1500 ms.
        assertNull(results.poll(1500, TimeUnit.MILLISECONDS));
        start();
        assertEquals("delayedtrue0.5", next());
    }

    @Test
    public void trackingObjectOfADelayedFlowSurvivesRestart() throws Exception {
        Batcher<BatchAction> batcher = BatchAction.newBatcher();
        batcher.add(((MireRexImpl) start()).startFlowBatchAction(new Flow.Id(), DelayFlow.class, 1500L, ProcessingContext.newInstance(), "journey-17"));
        batcher.process();
        Thread.sleep(500);
        MireRex.getInstance().stop();
        BatchQueue<FlowTrackingEvent<String>> tracking = new ArrayBatchQueue<>(FlowTrackingEvent.getParameterizedClass());
        ((MireRexImpl) start()).trackFlows(String.class, tracking);
        // After the restart the tracker reports the delayed flow first alive, then no longer alive
        // once it ends.
        for (boolean alive : new boolean[]{true, false}) {
            FlowTrackingEvent<String>[] events = tracking.take(1, new Date(System.currentTimeMillis() + 10000));
            assertEquals(1, events.length);
            assertEquals("journey-17", events[0].getTrackingObject());
            assertEquals(alive, events[0].isAlive());
        }
        assertEquals("delayedtrue0.5", next());
    }

    @Test
    public void snapshotOfItemsThatReferToEachOther() throws Exception {
        Item a = new Item("a");
        a.other = new Item("b");
        a.other.other = a;
        AppStateItem.Snapshot snapshot = new AppStateItem.Snapshot(a).deserialize();
        snapshot.checkDeserialized();
        Item item = (Item) snapshot.getItem();
        assertEquals("b a", item.other.key + " " + item.other.other.key);
    }
}
