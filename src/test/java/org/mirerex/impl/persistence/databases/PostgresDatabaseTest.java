/*
 * End-to-end tests of MireRex on PostgresDatabase. Each test starts from a dropped and recreated
 * public schema. Flows started by the engine report back through the static results queue, and the
 * test thread reads that queue with a 10 second timeout. Database effects are checked with plain
 * JDBC through count and awaitCount, which poll because the engine writes asynchronously. The last
 * two tests build the schema, seed swapped type ids by hand, then run a liquibase custom change's
 * generated SQL and check the ids end up swapped back.
 */
package org.mirerex.impl.persistence.databases;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Event;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.liquibase.v2_3.UpdateFrEvents;
import org.mirerex.impl.liquibase.v2_3.UpdateFrMessages;
import org.mirerex.impl.persistence.EntityPersistenceTest.TestAccount;
import org.mirerex.impl.persistence.EntityPersistenceTest.TestOwner;
import org.mirerex.impl.protocol.BuildFailedEvent;
import org.mirerex.impl.standalone.StandaloneStartTest;
import org.mirerex.persistence.AbstractCustomSqlChange;
import org.mirerex.persistence.DuplicateKeyError;
import org.mirerex.persistence.Selector;
import org.mirerex.protocol.TimeoutEvent;
import org.mirerex.test.app.OrderRequest;
import org.mirerex.test.app.ShopProtocol;
import org.mirerex.util.Autokey;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs against the PostgreSQL named by the MIREREX_PG_URL environment variable (or the mirerex.pg.url property).
 */
@RunWith(InstrumentedRunner.class)
public class PostgresDatabaseTest {
    /**
     * The queue is static because the engine creates the flow instances, so this is how they hand
     * values to the test thread.
     */
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    public static class AutokeyFlow extends Flow<String> {
        @Override
        public void process(String message) {
            // Each run logs one CountedEvent, and engineRunsFlowsAndKeepsAutokeyAcrossRestart
            // counts these rows after the restart.
            Event.log(new StandaloneStartTest.CountedEvent());
            results.add(message + Autokey.getNextValue("pg-sequence"));
        }
    }

    /**
     * Worked example: accounts 1 to 5 start with balances 10 to 50. Account 2 becomes 45 and
     * account 5 is removed, which leaves 45, 40, 30, 10 in descending order. range(1, 2) then
     * yields account4 and account3.
     */
    public static class EntityFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            em.persist(new TestOwner(1, "ann"));
            for (int i = 1; i <= 5; i++) {
                em.persist(new TestAccount(i, "account" + i, i * 10));
            }
            em.commit();
            em.find(TestAccount.class, 2L).setBalance(45);
            em.remove(em.find(TestAccount.class, 5L));
            em.commit();
            results.add(Selector.from(TestAccount.class).orderBy("balance", Selector.OrderDirection.DESC).range(1, 2).toString());
            // This is the first value taken from "pg-entities", which the test expects to be 1.
            results.add(Autokey.getNextValue("pg-entities"));
        }

        @Override
        public void handleException(Throwable throwable) {
            // Posting the throwable lets next() turn a failed flow into an assertion error instead
            // of a timeout.
            results.add(throwable);
        }
    }

    public static class DuplicateFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            // The second flow reads account 2 back, which shows that the update to 45 was
            // committed by the earlier flow.
            TestAccount account = em.find(TestAccount.class, 2L);
            results.add(account + " " + account.getBalance());
            try {
                // Owner 1 already exists, so this commit is expected to throw DuplicateKeyError,
                // and the flow catches it and reports "duplicate".
                em.persist(new TestOwner(1, "again"));
                em.commit();
            } catch (DuplicateKeyError e) {
                results.add("duplicate");
            }
        }

        @Override
        public void handleException(Throwable throwable) {
            results.add(throwable);
        }
    }

    private PGSimpleDataSource dataSource;

    @Before
    public void setUp() throws Exception {
        dataSource = new PGSimpleDataSource();
        // The system property takes precedence, and the environment variable is used only when the
        // property is unset.
        dataSource.setURL(System.getProperty("mirerex.pg.url", System.getenv("MIREREX_PG_URL")));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Dropping the schema with cascade removes tables and liquibase bookkeeping alike, so
            // every test sees an empty database.
            statement.execute("drop schema public cascade");
            statement.execute("create schema public");
        }
        TestCrypto.start();
        results.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A test may fail before starting the engine, or after it was stopped, so stop() is called
        // only when the engine is active.
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        Crypto.stop();
    }

    @Test
    public void engineRunsFlowsAndKeepsAutokeyAcrossRestart() throws Exception {
        MireRex mireRex = MireRex.start(new PostgresDatabase(dataSource, Database.LiquibaseRunMethod.AUTO));
        mireRex.startFlow(AutokeyFlow.class, "a");
        // The first value of "pg-sequence" is 1, so the flow reports "a1". After the restart the
        // stored value carries the sequence on to 2, which gives "b2".
        assertEquals("a1", results.poll(10, TimeUnit.SECONDS));
        awaitCount("select count(*) from fr_autokey", 1);
        mireRex.stop();

        mireRex = MireRex.start(new PostgresDatabase(dataSource, Database.LiquibaseRunMethod.AUTO));
        mireRex.startFlow(AutokeyFlow.class, "b");
        assertEquals("b2", results.poll(10, TimeUnit.SECONDS));
        // One level-0 event row is expected from each of the two runs.
        awaitCount("select count(*) from fr_event where level = 0", 2);
        assertTrue(count("select count(*) from fr_journal") > 0);
    }

    @Test
    public void entitiesSelectorAutokeyAndDuplicateKey() throws Exception {
        MireRex mireRex = MireRex.start(new PostgresDatabase(dataSource, Database.LiquibaseRunMethod.AUTO));
        mireRex.startFlow(EntityFlow.class, "");
        assertEquals("[account4, account3]", next());
        assertEquals(1L, next());
        // Five accounts were persisted and one was removed, which leaves four rows.
        assertEquals(4, count("select count(*) from test_account"));
        mireRex.startFlow(DuplicateFlow.class, "");
        assertEquals("account2 45", next());
        assertEquals("duplicate", next());
        // The stored value for "pg-entities" is polled until it reaches 1, the value the flow
        // took.
        awaitCount("select value from fr_autokey where name = 'pg-entities'", 1);
    }

    /**
     * Each round starts 8 flows at once, all with the same new message "burst-N". The test then
     * waits for the highest stored autokey value under that name to reach 8.
     */
    @Test
    public void concurrentFirstCommitsOfANewSequence() throws Exception {
        MireRex mireRex = MireRex.start(new PostgresDatabase(dataSource, Database.LiquibaseRunMethod.AUTO));
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < 8; i++) {
                mireRex.startFlow(StandaloneStartTest.SequenceFlow.class, "burst-" + round);
            }
            awaitCount("select coalesce(max(value), 0) from fr_autokey where name = 'burst-" + round + "'", 8);
        }
    }

    @Test
    public void eventTypesTakeAnnotatedIdsThatWereEachOthers() throws Exception {
        // TimeoutEvent's annotated id is 1580375014 and BuildFailedEvent's is 1214653709. Before
        // the change runs, each class is stored under the other's id.
        assertTypeIdsSwapped(UpdateFrEvents::new, "fr_event_type", "fr_event", "event_type_id",
                TimeoutEvent.class.getName(), 1580375014, BuildFailedEvent.class.getName(), 1214653709);
    }

    @Test
    public void messageTypesTakeAnnotatedIdsThatWereEachOthers() throws Exception {
        assertTypeIdsSwapped(UpdateFrMessages::new, "fr_message_type", "fr_message", "message_type_id",
                OrderRequest.class.getName(), 9001, ShopProtocol.class.getName() + "$Error", 9000);
    }

    /** Each of the two types has the other's annotated id, and one row refers to each; the change swaps them back */
    private void assertTypeIdsSwapped(Supplier<AbstractCustomSqlChange> change, String types, String rows, String typeColumn,
                                      String class1, int id1, String class2, int id2) throws Exception {
        // The instance is only built so that AUTO creates the schema; the test then works on it
        // with plain JDBC.
        new PostgresDatabase(dataSource, Database.LiquibaseRunMethod.AUTO);
        List<String> result = new ArrayList<>();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Adding class_name fails if the built schema already has that column, so the test
            // expects it to be absent.
            statement.execute("alter table " + types + " add class_name varchar(255)");
            // Row id2 holds class1 and row id1 holds class2, so each class sits under the other's
            // annotated id.
            statement.execute("insert into " + types + " (id, class_name) values (" + id2 + ", '" + class1 + "'), (" + id1 + ", '" + class2 + "')");
            // Row 1 refers to id2, which is class1, and row 2 refers to id1, which is class2.
            statement.execute("insert into " + rows + " (id, " + typeColumn + ") values (1, " + id2 + "), (2, " + id1 + ")");
            // Liquibase picks the database implementation from the live connection. Every
            // generated statement is cast to RawSqlStatement and executed directly on the same
            // statement object.
            for (SqlStatement sql : change.get().generateStatements(
                    DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)))) {
                statement.execute(((RawSqlStatement) sql).getSql());
            }
            try (ResultSet rs = statement.executeQuery("select r.id || ' ' || t.id || ' ' || t.class_name from " + rows + " r join "
                    + types + " t on t.id = r." + typeColumn + " order by r.id")) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        // After the swap each row still joins its original class, but now through that class's own
        // annotated id. For example, row 1 should give "1 id1 class1".
        assertEquals(List.of("1 " + id1 + " " + class1, "2 " + id2 + " " + class2), result);
    }

    /**
     * On timeout poll returns null, which is passed on and fails the caller's assertEquals.
     */
    private static Object next() throws Exception {
        Object result = results.poll(10, TimeUnit.SECONDS);
        if (result instanceof Throwable) {
            throw new AssertionError("flow failed", (Throwable) result);
        }
        return result;
    }

    private void awaitCount(String sql, long expected) throws Exception {
        // The loop checks up to 100 times at 100 ms intervals, about 10 seconds. The final
        // assertion re-reads the count, so a failure reports the last value seen.
        for (int i = 0; i < 100 && count(sql) != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, count(sql));
    }

    private long count(String sql) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // The query is expected to return at least one row; only the first column of the first
            // row is read.
            rs.next();
            return rs.getLong(1);
        }
    }
}
