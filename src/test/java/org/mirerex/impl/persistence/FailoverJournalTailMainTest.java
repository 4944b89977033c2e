/*
 * Tests how FailoverJournalTail rebuilds and reports application state. One test loads a journal
 * table in H2 while the tail already holds a snapshot that cannot be deserialized. Another reads
 * state while a record is still being applied. A third fills the journal through a running MireRex
 * and then calls the tail's static main. Flows report to the test thread through the static `done`
 * queue. SlowKey signals through the one-shot `applying` latch that the apply worker has entered a
 * record. The `record` helper builds the journal records the tests feed in.
 */
package org.mirerex.impl.persistence;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.management.ObjectName;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.AppStateItem;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.util.Pair;
import org.mirerex.util.WorkerGroup;

@RunWith(InstrumentedRunner.class)
public class FailoverJournalTailMainTest {
    /**
     * Flows add their message here, and the test polls with a timeout to know that a flow has run.
     */
    static final BlockingQueue<String> done = new LinkedBlockingQueue<>();

    public static class DoneFlow extends Flow<String> {
        @Override
        public void process(String message) {
            done.add(message);
        }
    }

    public static class WaitingFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            done.add(message);
            // Keeps this flow suspended for a minute, so it is still unfinished when the journal
            // is read after MireRex stops.
            delay(60000);
        }
    }

    /**
     * The count is one, so only the first SlowKey.hashCode call in the JVM parks; every later call
     * returns at once.
     */
    static final CountDownLatch applying = new CountDownLatch(1);

    /**
     * An item that never reports removal, keyed by whatever serializable key it is given.
     */
    public static class Item implements AppStateItem {
        private final Serializable key;

        Item(Serializable key) {
            this.key = key;
        }

        public boolean isApplicationStateItemRemoved() {
            return false;
        }

        public Serializable getApplicationStateItemKey() {
            return key;
        }
    }

    // a class changed since its item was journalled
    public static class ChangedKey implements Serializable {
        /**
         * Throws on every read, so deserializing anything that contains a ChangedKey fails with
         * InvalidClassException.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            throw new InvalidClassException("changed");
        }
    }

    // holds the apply worker in the middle of a record
    public static class SlowKey implements Serializable {
        @Override
        public int hashCode() {
            // The first call releases the test's await and then parks this thread for about 500
            // ms. This holds the apply worker part way through a record while the test asks for
            // state.
            if (applying.getCount() > 0) {
                applying.countDown();
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500));
            }
            // A constant hash is enough, since each test uses at most one SlowKey.
            return 0;
        }
    }

    /**
     * Writes the objects in order into one stream. Closing the stream before taking the bytes
     * flushes its buffer, so the array holds every object.
     */
    private static byte[] serialize(Object... objects) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            for (Object object : objects) {
                oos.writeObject(object);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Encodes snapshots of the items into a record, then returns a new record built only from the
     * index and the encoded data.
     */
    private static JournalRecord record(long index, AppStateItem... items) throws IOException {
        JournalRecord record = new JournalRecord();
        record.setIndex(index);
        AppStateItem.Snapshot[] snapshots = new AppStateItem.Snapshot[items.length];
        for (int i = 0; i < items.length; i++) {
            snapshots[i] = new AppStateItem.Snapshot(items[i]);
        }
        // The cast passes the array as the varargs array itself, so each snapshot is written as
        // its own object.
        record.setSerializedItems(serialize((Object[]) snapshots));
        return new JournalRecord(index, record.getData());
    }

    @Test
    public void stateOfThePreviousTailThatFailsToDeserializeIsRebuiltFromTheJournal() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, which is
        // why the finally block drops every object.
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:ftail-reload;DB_CLOSE_DELAY=-1", "sa", "");
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            // Both rows get start_index 1, so the journal runs from 1 to 2.
            statement.execute("create table fr_journal (record_index bigint primary key, start_index bigint, bytes blob)");
            try (PreparedStatement ps = connection.prepareStatement("insert into fr_journal values (?, 1, ?)")) {
                for (long index = 1; index <= 2; index++) {
                    ps.setLong(1, index);
                    ps.setBytes(2, record(index, new Item("item" + index)).getData());
                    ps.executeUpdate();
                }
            }
            // Round-trips the snapshot through a stream, so the state holds a deserialized
            // snapshot whose item key is a ChangedKey.
            AppStateItem.Snapshot changed = (AppStateItem.Snapshot) new ObjectInputStream(new ByteArrayInputStream(
                    serialize(new AppStateItem.Snapshot(new Item(new ChangedKey()))))).readObject();
            LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> state = new LinkedHashMap<>();
            // The state entry is tagged with index 2, matching the last record index of 2 given to
            // the JournalTail.
            state.put("changed", Pair.wrap(2L, changed));

            FailoverJournalTail tail = new FailoverJournalTail(new WorkerGroup("ftail-reload"),
                    new JournalTail(record -> {}, null, state, 2, false));
            try {
                tail.loadFromDatabase(new H2Database(pool, Database.LiquibaseRunMethod.NONE), () -> {});
                // Two items mean item1 and item2 come from records 1 and 2 in place of the single
                // unreadable entry.
                assertEquals(2, tail.getAppState().size());
                assertEquals(2, tail.getLastRecordIndex());
            } finally {
                tail.shutdown();
                statement.execute("DROP ALL OBJECTS");
            }
        } finally {
            pool.dispose();
        }
    }

    @Test
    public void stateIsTakenBetweenAppliedRecords() throws Exception {
        // Starts the tail with no previous JournalTail.
        FailoverJournalTail tail = new FailoverJournalTail(new WorkerGroup("ftail-apply"), null);
        try {
            tail.put(record(1, new Item("first"), new Item(new SlowKey())));
            // After the latch opens, the worker has put the first item and is parked inside the
            // second. A size of 2 rather than 1 shows that getAppState returns only between
            // records.
            assertTrue(applying.await(10, TimeUnit.SECONDS));
            assertEquals(2, tail.getAppState().size());
        } finally {
            tail.shutdown();
        }
    }

    private static long count(JdbcConnectionPool pool) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select count(*) from fr_journal")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void mainPrintsTheJournalRangeAndRebuildsTheState() throws Exception {
        String url = "jdbc:h2:mem:ftail;DB_CLOSE_DELAY=-1;MODE=Oracle";
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        TestCrypto.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            MireRex mireRex = MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
            mireRex.startFlow(DoneFlow.class, "x");
            assertEquals("x", done.poll(10, TimeUnit.SECONDS));
            mireRex.startFlow(WaitingFlow.class, "waiting");
            assertEquals("waiting", done.poll(10, TimeUnit.SECONDS));
            Thread.sleep(500);
            // Polls for up to 100 × 100 ms, about 10 s, until the journal table has at least one
            // row.
            for (int i = 0; i < 100 && count(pool) == 0; i++) {
                Thread.sleep(100);
            }
            mireRex.stop();
            long start;
            long last;
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select start_index, record_index from fr_journal order by record_index desc")) {
                assertTrue(rs.next());
                start = rs.getLong(1);
                last = rs.getLong(2);
            }

            System.setProperty("jdbc.url", url);
            System.setProperty("jdbc.username", "sa");
            System.setProperty("jdbc.password", "");
            System.setOut(new PrintStream(printed, true));
            // as the tool is started: in the application class loader, where the entities are not instrumented
            Method main = Class.forName(FailoverJournalTail.class.getName(), true, Instrumenter.class.getClassLoader())
                    .getMethod("main", String[].class);
            // The cast to Object makes the empty array the single String[] argument, not the
            // varargs list.
            main.invoke(null, (Object) new String[0]);
            System.setOut(out);

            String[] lines = printed.toString().split("\n");
            // The first line has the form start-last(difference), so a start of 1 and a last index
            // of 5 print "1-5(4)". The last two lines are the final record's range and the item
            // count.
            assertEquals(start + "-" + last + "(" + (last - start) + ")", lines[0]);
            assertEquals(last + "-" + last + "(0)", lines[lines.length - 2]);
            assertEquals("1 app state items", lines[lines.length - 1]);

            // wrong credentials: the tail's workers stop all the same
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("org.mirerex:type=WorkerGroup,name=Main"));
            System.setProperty("jdbc.username", "nobody");
            try {
                main.invoke(null, (Object) new String[0]);
                fail();
            } catch (InvocationTargetException e) {
                // No thread whose name contains FailoverJournalTail may remain after the failed
                // start.
                assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("FailoverJournalTail")));
            }
        } finally {
            // Restores standard output and clears the JDBC properties so later tests see neither.
            // Crypto.stop pairs with TestCrypto.start.
            System.setOut(out);
            System.clearProperty("jdbc.url");
            System.clearProperty("jdbc.username");
            System.clearProperty("jdbc.password");
            Crypto.stop();
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
            pool.dispose();
        }
    }
}
