/*
 * Covers the engine's start and stop lifecycle on an in-memory H2 pool: restart, journaling of
 * flows, events and autokey sequences, batched flow starts with tracking, typed configuration,
 * auto-run classes and worker dispatch. Flows and workers report through the static results queue,
 * and two volatile flags record that the @MireRex.AutoRun classes ran during start. The named
 * database survives between engines, so what one start writes the next one reads, and stop() drops
 * all objects afterwards. awaitRows polls because the rows may appear only after a flow's result
 * is queued.
 */
package org.mirerex.impl.standalone;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Event;
import org.mirerex.EventType;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.TestCrypto;
import org.mirerex.impl.FlowTrackingEvent;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.EmbeddedH2Database;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.Autokey;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

@RunWith(InstrumentedRunner.class)
public class StandaloneStartTest {
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * volatile because engine threads set these flags and the test thread reads them.
     */
    static volatile boolean autoRunMethodCalled;
    static volatile boolean autoRunWorkerStarted;

    public static class CountingFlow extends Flow<String> {
        @Override
        public void process(String message) {
            Event.log(new CountedEvent());
            // The sequence value is appended to the message: the first flow on a fresh database
            // yields "a1", and after a restart "b2" proves that value 1 was persisted.
            results.add(message + Autokey.getNextValue("test-sequence"));
        }
    }

    public static class SequenceFlow extends Flow<String> {
        @Override
        public void process(String sequence) {
            // Eight of these per name race to create the same new sequence; a failed commit
            // reaches handleException and shows up in results.
            Autokey.getNextValue(sequence);
        }

        @Override
        public void handleException(Throwable throwable) {
            results.add(throwable);
        }
    }

    /**
     * The id matches the fr_event and fr_event_type queries in
     * flowCommitsJournalEventsAndAutokeyAcrossRestart.
     */
    @EventType(id = 1372094171, title = "CountedEvent")
    public static class CountedEvent extends Event {
        public CountedEvent() {
            super(Level.INFO);
        }
    }

    public static class TestConfig {
        /**
         * Holds name "default" and size 1; typedConfigFromDefaultsPropertiesAndTable expects
         * "default" as the name when nothing else sets it.
         */
        public static final TestConfig DEFAULT = new TestConfig("default", 1);
        private String name;
        private Integer size;

        public TestConfig() {
        }

        TestConfig(String name, Integer size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * method names the static method that is expected to run during start, setting
     * autoRunMethodCalled.
     */
    @MireRex.AutoRun(method = "init")
    public static class AutoRunMethod {
        public static void init() {
            autoRunMethodCalled = true;
        }
    }

    @MireRex.AutoRun
    public static class AutoRunWorker extends Worker {
        public AutoRunWorker(WorkerGroup workerGroup) {
            super(workerGroup);
        }

        @Override
        protected void run() throws Exception {
            autoRunWorkerStarted = true;
            // Sleeps after setting the flag so the worker keeps running.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    public static class EchoWorker extends Worker implements Batcher.Processor<String> {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public EchoWorker(WorkerGroup workerGroup) {
            super(workerGroup);
        }

        @Override
        public void process(String[] elements, int count) {
            // Only the first count entries of elements are valid.
            for (int i = 0; i < count; i++) {
                queue.add(elements[i]);
            }
        }

        @Override
        protected void run() throws Exception {
            // Takes a single element, so one processed batch with one element gives exactly one
            // "worker:" result.
            results.add("worker:" + queue.take());
        }
    }

    private JdbcConnectionPool pool;

    @Before
    public void startCrypto() {
        TestCrypto.start();
        results.clear();
        // DB_CLOSE_DELAY=-1 keeps the named database alive between engine restarts within a test.
        pool = JdbcConnectionPool.create("jdbc:h2:mem:standalone;DB_CLOSE_DELAY=-1", "sa", "");
    }

    @After
    public void stop() throws Exception {
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        Crypto.stop();
        query("DROP ALL OBJECTS");
        pool.dispose();
    }

    private MireRex start() throws Exception {
        return MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
    }

    /**
     * Returns the first column of each row, or an empty list for statements without a result set,
     * such as the DROP in stop().
     */
    private List<Object> query(String sql) throws Exception {
        List<Object> rows = new ArrayList<>();
        try (java.sql.Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        rows.add(rs.getObject(1));
                    }
                }
            }
        }
        return rows;
    }

    @Test
    public void embeddedStartStopAndStartAgain() throws Exception {
        MireRex mireRex = MireRex.start(new EmbeddedH2Database());
        assertTrue(MireRex.isActive());
        assertSame(mireRex, MireRex.getInstance());
        mireRex.stop();
        assertFalse(MireRex.isActive());
        // A second start on a new EmbeddedH2Database after stop must succeed.
        MireRex.start(new EmbeddedH2Database()).stop();
    }

    @Test
    public void flowCommitsJournalEventsAndAutokeyAcrossRestart() throws Exception {
        MireRex mireRex = start();
        // Set by AutoRunMethod.init while start ran.
        assertTrue(autoRunMethodCalled);
        mireRex.startFlow(CountingFlow.class, "a");
        assertEquals("a1", results.poll(10, TimeUnit.SECONDS));
        awaitRows("SELECT count(*) FROM fr_event WHERE event_type_id = 1372094171", 1L);
        assertTrue((Long) query("SELECT count(*) FROM fr_journal").get(0) > 0);
        assertEquals("CountedEvent", query("SELECT title FROM fr_event_type WHERE id = 1372094171").get(0));
        // One flow has run, so the sequence stands at 1.
        awaitRows("SELECT value FROM fr_autokey WHERE name = 'test-sequence'", 1L);
        mireRex.stop();

        mireRex = start();
        mireRex.startFlow(CountingFlow.class, "b");
        assertEquals("b2", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void concurrentFirstCommitsOfANewSequence() throws Exception {
        MireRex mireRex = start();
        // Ten fresh sequence names with eight concurrent first increments each; a stored value of
        // 8 means no increment was lost.
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < 8; i++) {
                mireRex.startFlow(SequenceFlow.class, "burst-" + round);
            }
            awaitRows("SELECT value FROM fr_autokey WHERE name = 'burst-" + round + "'", 8L);
        }
        assertNull(results.poll(500, TimeUnit.MILLISECONDS)); // no commit failed
    }

    @Test
    public void batchStartIsTrackedUntilCompletion() throws Exception {
        MireRexImpl mireRex = (MireRexImpl) start();
        BatchQueue<FlowTrackingEvent<String>> tracking = new ArrayBatchQueue<>(FlowTrackingEvent.getParameterizedClass());
        mireRex.trackFlows(String.class, tracking);
        // The flow start is only queued as a batch action; nothing runs until process() below.
        Batcher<BatchAction> batcher = BatchAction.newBatcher();
        // The caller supplies the flow id, and "tracked" is the object reported back in the
        // tracking events.
        batcher.add(mireRex.startFlowBatchAction(new Flow.Id(), CountingFlow.class, "t", ProcessingContext.newInstance(), "tracked"));
        batcher.process();
        // The first event carries the tracking object while the flow is alive; the next marks it
        // no longer alive.
        FlowTrackingEvent<String> alive = tracking.takeOne();
        assertEquals("tracked", alive.getTrackingObject());
        assertTrue(alive.isAlive());
        assertFalse(tracking.takeOne().isAlive());
        assertEquals("t1", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void typedConfigFromDefaultsPropertiesAndTable() throws Exception {
        // A system property keyed "class#field" sets size; its 7 overrides DEFAULT's 1 in both
        // starts, because the stored row below sets only name.
        System.setProperty(TestConfig.class.getName() + "#size", "7");
        try {
            MireRex mireRex = start();
            TestConfig config = mireRex.getConfig(TestConfig.class);
            assertEquals("default", config.name);
            assertEquals(7, (int) config.size);
            mireRex.stop();

            byte[] encrypted = Crypto.encrypt("{\"name\":\"stored\"}");
            try (java.sql.Connection connection = pool.getConnection();
                 java.sql.PreparedStatement ps = connection.prepareStatement("INSERT INTO fr_config (id, config_class, config, lmk) VALUES (1, ?, ?, ?)")) {
                ps.setString(1, TestConfig.class.getName());
                ps.setBytes(2, encrypted);
                ps.setInt(3, Crypto.getCurrentLmk());
                ps.executeUpdate();
            }
            // The second start reads the fr_config row, so name changes to "stored" while size
            // stays 7 from the property.
            config = start().getConfig(TestConfig.class);
            assertEquals("stored", config.name);
            assertEquals(7, (int) config.size);
        } finally {
            System.clearProperty(TestConfig.class.getName() + "#size");
        }
    }

    @Test
    public void autoRunWorkerActivityAndProcessWithWorker() throws Exception {
        MireRex mireRex = start();
        assertTrue(autoRunWorkerStarted);
        // An idle engine reports activity level 0; finalizeActivity and resumeActivity switch the
        // finalizing state on and off.
        assertEquals(0, mireRex.getActivityLevel());
        mireRex.finalizeActivity();
        assertTrue(mireRex.isFinalizingActivity());
        mireRex.resumeActivity();
        assertFalse(mireRex.isFinalizingActivity());

        Batcher<BatchAction> batcher = BatchAction.newBatcher();
        // Only the class is passed, so the engine supplies the worker; "x" reaches it through its
        // Batcher.Processor side.
        batcher.add(mireRex.getProcessWithWorkerAction(EchoWorker.class, "x", String.class));
        batcher.process();
        assertEquals("worker:x", results.poll(10, TimeUnit.SECONDS));
    }

    private void awaitRows(String sql, Object expected) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 s; the final assertEquals then reports the last
        // value if it never matched.
        for (int i = 0; i < 100 && !query(sql).equals(List.of(expected)); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(expected), query(sql));
    }
}
