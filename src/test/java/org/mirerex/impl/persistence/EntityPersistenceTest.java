/*
 * Drives entity persistence end to end on an in-memory H2 database. Before each test Crypto starts
 * and a fresh pool is created; start() then launches MireRex on that pool. Each test starts flow
 * classes whose process methods use em and Selector and push their results, or the Throwable from
 * handleException, into the static results queue. The test thread reads that queue in order
 * through next and expect, and it checks stored rows with plain JDBC through update, query and
 * bytes. stop tears everything down in reverse: MireRex, Crypto, then the database and pool.
 */
package org.mirerex.impl.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.io.BaseEncoding;
import com.google.gson.reflect.TypeToken;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.crypto.pkcs11.Pkcs11CryptoProvider;
import org.mirerex.crypto.pkcs11.Pkcs11CryptoProviderTest;
import org.mirerex.impl.crypto.EncryptionError;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.persistence.AbstractCustomSqlChange;
import org.mirerex.persistence.Cron;
import org.mirerex.persistence.DuplicateKeyError;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.NonUniqueResultError;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.PersistentEnum;
import org.mirerex.persistence.Selector;
import org.mirerex.persistence.StatementDef;
import org.mirerex.test.FlowTests;

import static org.mirerex.persistence.Selector.and;
import static org.mirerex.persistence.Selector.field;
import static org.mirerex.persistence.Selector.or;

/**
 * Entities persisted from flows on the standalone start; their tables come from the test liquibase model and changelog.
 */
@RunWith(InstrumentedRunner.class)
public class EntityPersistenceTest {
    /**
     * The only channel from flow threads to the test thread. It holds strings, booleans, counts,
     * lists or entities in the order the flows add them, and it is cleared in startCrypto.
     */
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Replaced for every test; it is static so that flows such as Crud and StaleUpdate can change
     * rows behind the entity manager through update.
     */
    static JdbcConnectionPool pool;
    /**
     * Pre-incremented in startCrypto, so each test gets its own database name, entities1,
     * entities2 and so on. Tables kept alive by DB_CLOSE_DELAY=-1 are therefore never shared.
     */
    private static int databaseCount;

    /**
     * Stored by name: crudFromFlows reads OPEN from the status column, and insertAccounts writes
     * the names directly.
     */
    public enum Status {OPEN, CLOSED}

    /**
     * Stored by code rather than by name: SAVINGS is read back as 7 in crudFromFlows, and
     * insertAccounts writes 9 for the two CURRENT accounts.
     */
    public enum Kind implements PersistentEnum<Integer> {
        SAVINGS(7), CURRENT(9);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        @Override
        public Integer getCode() {
            return code;
        }
    }

    /**
     * The owner relation of TestAccount, stored in test_account as owner_id.
     */
    @Entity
    public static class TestOwner implements Serializable {
        private long id;
        private String name;

        public TestOwner(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * tags is stored as JSON text, ["a","b"] in crudFromFlows, and toString returns the name so
     * that selector results compare as lists of names.
     */
    @Entity
    public static class TestAccount implements Serializable {
        private long id;
        private String name;
        private long balance;
        private Status status;
        private Kind kind;
        private Date opened;
        private byte[] payload;
        private TestOwner owner;
        private List<String> tags;
        private String note;

        public TestAccount(long id, String name, long balance) {
            this.id = id;
            this.name = name;
            this.balance = balance;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public long getBalance() {
            return balance;
        }

        public void setBalance(long balance) {
            this.balance = balance;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public TestOwner getOwner() {
            return owner;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * pan is encrypted without a search key, while cardNumber is also stored with a
     * card_number_key column so that it can be matched in queries. The lmk column records which
     * key index encrypted the row.
     */
    @Entity
    public static class TestCard implements Serializable {
        private long id;
        @Encrypted
        private String pan;
        @Encrypted(searchable = true)
        private String cardNumber;
        private String label;

        public TestCard(long id, String pan, String cardNumber, String label) {
            this.id = id;
            this.pan = pan;
            this.cardNumber = cardNumber;
            this.label = label;
        }

        public String getPan() {
            return pan;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The cron expression in schedule makes the engine keep a schedule_next column for the row and
     * start JobFlow with the entity once that time has passed.
     */
    @Entity
    public static class TestJob implements Serializable {
        private long id;
        @Cron(JobFlow.class)
        private String schedule;
        private int runs;

        public TestJob(long id, String schedule) {
            this.id = id;
            this.schedule = schedule;
        }

        public long getId() {
            return id;
        }

        public int getRuns() {
            return runs;
        }

        public void setRuns(int runs) {
            this.runs = runs;
        }
    }

    public static class JobFlow extends Flow<TestJob> {
        @Override
        public void process(TestJob job) {
            // The incremented runs value is written back to the row, which awaitRows in
            // dueCronEntityStartsItsFlowAndMovesOn waits for.
            job.setRuns(job.getRuns() + 1);
            results.add("cron " + job.getId() + " " + job.getRuns());
        }
    }

    /** A flow that hands its failure to the test */
    public abstract static class TestFlow extends Flow<String> {
        @Override
        public void handleException(Throwable throwable) {
            // next() turns a queued Throwable into an AssertionError, so a failing flow fails the
            // test at once instead of timing out.
            results.add(throwable);
        }
    }

    public static class Insert extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution {
            TestOwner owner = em.persist(new TestOwner(1, "ann"));
            TestAccount account = new TestAccount(10, "first", 100);
            // TestAccount has no setters for these fields; the outer class can reach the private
            // fields of its nested classes.
            account.status = Status.OPEN;
            account.kind = Kind.SAVINGS;
            account.opened = new Date(1_600_000_000_000L);
            account.payload = new byte[]{1, 2, 3};
            account.owner = owner;
            account.tags = new ArrayList<>(Arrays.asList("a", "b"));
            em.persist(account);
            // One commit writes the owner and the account; the account row gets owner_id 1 from
            // the managed owner.
            em.commit();
            results.add("inserted");
        }
    }

    public static class Crud extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            TestAccount account = em.find(TestAccount.class, 10L);
            results.add(account.getName() + " " + account.getBalance() + " " + account.status + " " + account.kind + " "
                    + account.opened.getTime() + " " + Arrays.toString(account.payload) + " " + account.tags + " " + account.getNote());
            // The owner of a found account is an unloaded reference, so reading its name throws
            // PersistenceError until em.load is called.
            try {
                account.getOwner().getName();
                results.add("relation read before load");
            } catch (PersistenceError e) {
                results.add(e.getMessage());
            }
            TestOwner owner = em.reference(TestOwner.class, 1L);
            // reference returns the same instance that the account already holds for owner 1, so
            // the comparison adds true.
            results.add(owner == account.getOwner());
            results.add(em.load(owner).getName());
            account.setBalance(150);
            account.setNote("changed");
            em.commit();
            // Plain JDBC sees 150 changed only because the commit above wrote both changes.
            results.add(query("select balance || ' ' || note from test_account").get(0));
            results.add(em.find(TestAccount.class, 99L) == null);

            // The row is changed outside the entity manager, so only refresh reads bob back into
            // the managed owner.
            update("update test_owner set name = 'bob' where id = 1");
            results.add(em.refresh(owner).getName());
            em.remove(account);
            // Removing and then persisting the same managed entity leaves nothing to write, so the
            // row survives this commit and only the second remove deletes it.
            em.persist(account); // cancel the delete: nothing to write
            em.commit();
            em.remove(account);
            em.commit();
            results.add("removed");
        }
    }

    public static class AfterCrud extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            results.add(em.find(TestAccount.class, 10L) == null);
            try {
                // Owner 1 still exists because Crud removed only the account, so the commit fails
                // with DuplicateKeyError carrying the entity that clashed.
                em.persist(new TestOwner(1, "again"));
                em.commit();
                results.add("duplicate committed");
            } catch (DuplicateKeyError e) {
                results.add("duplicate " + ((TestOwner) e.getEntity()).getId());
            }
        }
    }

    public static class StaleUpdate extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            TestOwner owner = em.find(TestOwner.class, 1L);
            // The row is deleted behind the loaded owner, so the update at commit changes no row;
            // the expected message in crudFromFlows is OptimisticLockException.
            update("delete from test_owner where id = 1");
            owner.setName("stale");
            try {
                em.commit();
                results.add("stale committed");
            } catch (PersistenceError e) {
                results.add(e.getMessage());
            }
        }
    }

    /** A custom change of the user's changelog that runs on H2 */
    public static class OwnerInsertChange extends AbstractCustomSqlChange {
        @Override
        protected boolean skipChange(liquibase.database.Database database) {
            // Returning false makes this change run on H2, unlike SkippedOnH2Change, which keeps
            // the default skip.
            return false;
        }

        @Override
        protected void generateStatements(Connection connection, List<String> statements) {
            statements.add("insert into TEST_OWNER (ID, NAME) values (-1, 'custom')");
        }
    }

    /** A custom change as the library gives it: skipped on H2 */
    public static class SkippedOnH2Change extends AbstractCustomSqlChange {
        @Override
        protected void generateStatements(Connection connection, List<String> statements) {
            statements.add("insert into TEST_OWNER (ID, NAME) values (-2, 'skipped')");
        }
    }

    public static class Select extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            // insertAccounts gives alpha 10, beta 20, gamma 30, delta 40 and epsilon 50. beta and
            // delta are CLOSED, alpha and beta have kind 9 and a null note, and the rest have note
            // x. The counts are therefore 4, 3, 4, 1, 2, 2, 3, 2, 3, 2, 2, 5; for example, the IN
            // list matches alpha and delta only, since omega does not exist.
            Selector.Field balance = field("balance");
            results.add(Selector.from(TestAccount.class).where(field("name").equalTo("beta")).single());
            results.add(Arrays.asList(
                    Selector.from(TestAccount.class).where(field("name").notEqualTo("beta")).count(),
                    Selector.from(TestAccount.class).where(balance.greaterThan(20L)).count(),
                    Selector.from(TestAccount.class).where(balance.greaterThanOrEqualTo(20L)).count(),
                    Selector.from(TestAccount.class).where(balance.lessThan(20L)).count(),
                    Selector.from(TestAccount.class).where(balance.lessThanOrEqualTo(20L)).count(),
                    Selector.from(TestAccount.class).where(field("name").in("alpha", "delta", "omega")).count(),
                    Selector.from(TestAccount.class).where(field("name").notIn("alpha", "delta")).count(),
                    Selector.from(TestAccount.class).where(field("note").isNull()).count(),
                    Selector.from(TestAccount.class).where(field("note").isNotNull()).count(),
                    Selector.from(TestAccount.class).where(field("status").equalTo(Status.CLOSED)).count(),
                    Selector.from(TestAccount.class).where(field("kind").equalTo(Kind.CURRENT)).count(),
                    Selector.from(TestAccount.class).count()));
            // between is inclusive at both ends: 20 to 40 gives beta, gamma and delta.
            results.add(Selector.from(TestAccount.class).where(balance.between(20L, 40L)).orderBy("balance", Selector.OrderDirection.ASC).list());
            results.add(Selector.from(TestAccount.class).where(field("name").like("%ta")).orderBy("name", Selector.OrderDirection.ASC).list());
            results.add(Selector.from(TestAccount.class).where(and(balance.greaterThan(10L), balance.lessThan(50L)))
                    .orderBy("balance", Selector.OrderDirection.DESC).list());
            results.add(Selector.from(TestAccount.class).where(or(field("name").equalTo("alpha"), field("name").equalTo("epsilon")))
                    .orderBy("name", Selector.OrderDirection.DESC).list());
            // Over the balance order alpha, beta, gamma, delta, epsilon, range(1, 2) gives beta
            // and gamma, the rows at indexes 1 and 2.
            results.add(Selector.from(TestAccount.class).orderBy("balance", Selector.OrderDirection.ASC).range(1, 2));
            results.add(Selector.from(TestAccount.class).orderBy("name", Selector.OrderDirection.ASC).first());
            // single returns null when nothing matches, and it throws NonUniqueResultError when
            // more than one row matches.
            results.add(Selector.from(TestAccount.class).where(field("name").equalTo("omega")).single() == null);
            try {
                Selector.from(TestAccount.class).where(balance.greaterThan(10L)).single();
                results.add("single of many");
            } catch (NonUniqueResultError e) {
                results.add("non-unique");
            }

            // changed in this entity manager, not committed: matched in memory and merged
            em.find(TestAccount.class, 3L).setBalance(5);
            // gamma now has 5 in memory and zeta 25 is new. Below 30 this gives gamma, alpha,
            // beta, zeta, range(1, 2) gives alpha and beta, 30 and above gives only delta and
            // epsilon, and the count is 4.
            em.persist(new TestAccount(6, "zeta", 25));
            results.add(Selector.from(TestAccount.class).where(balance.lessThan(30L)).orderBy("balance", Selector.OrderDirection.ASC).list());
            results.add(Selector.from(TestAccount.class).where(balance.lessThan(30L)).orderBy("balance", Selector.OrderDirection.ASC).range(1, 2));
            results.add(Selector.from(TestAccount.class).where(balance.greaterThanOrEqualTo(30L)).orderBy("balance", Selector.OrderDirection.ASC).list());
            results.add(Selector.from(TestAccount.class).where(balance.lessThan(30L)).count());
        }
    }

    /** Holds the query of each key until the test opens its gate: the flow's processing context stays open meanwhile */
    public static class Gate extends AbstractQuery<String, String> {
        /**
         * One latch per key, created by whichever side asks first, the query or the test.
         * computeIfAbsent on a ConcurrentHashMap makes both threads share the same latch.
         */
        static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

        static CountDownLatch of(String key) {
            return gates.computeIfAbsent(key, k -> new CountDownLatch(1));
        }

        @Override
        public void execute() throws SQLException {
            // The keys are the criteria passed to em.query. Each key is announced as gate key
            // before its latch blocks, so the test knows the flow is parked.
            for (String key : map.keySet()) {
                results.add("gate " + key);
                try {
                    of(key).await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports it through SQLException, the only
                    // checked exception that execute declares.
                    Thread.currentThread().interrupt(); // the engine stops
                    throw new SQLException(e);
                }
            }
        }
    }

    public static class Hold extends TestFlow {
        @Override
        public void process(String gate) throws SuspendExecution, Exception {
            // The acquired owner stays held while em.query waits on the gate, so no other flow can
            // acquire it until this flow gets past the gate.
            TestOwner owner = Selector.from(TestOwner.class).where(field("name").equalTo("free")).acquire();
            results.add("hold " + owner.getId());
            em.query(Gate.class, gate);
            results.add("release " + owner.getId());
        }
    }

    public static class AcquireNow extends TestFlow {
        @Override
        public void process(String name) throws SuspendExecution, Exception {
            // Without a timeout, acquire returns null when no row matches (nobody gives none), and
            // it waits when every matching row is held by another flow.
            TestOwner owner = Selector.from(TestOwner.class).where(field("name").equalTo(name)).acquire();
            results.add(owner == null ? "none" : "now " + owner.getId());
        }
    }

    public static class AcquireWaiting extends TestFlow {
        @Override
        public void process(String millis) throws SuspendExecution, Exception {
            try {
                // The wait is bounded by the message in milliseconds, and TimeoutException is
                // thrown when no matching row is released in time.
                TestOwner owner = Selector.from(TestOwner.class).where(field("name").equalTo("free")).acquire(Integer.parseInt(millis));
                results.add("got " + owner.getId());
            } catch (TimeoutException e) {
                results.add("timeout");
            }
        }
    }

    public static class OwnerRow {
        private Long id;
        private String name;

        @Override
        public String toString() {
            // Gives the 1 free, 2 bob format that nativeSelectAndUserQuery compares against.
            return id + " " + name;
        }
    }

    /** A batched user query: the names of owners by id */
    public static class OwnerNames extends AbstractQuery<Long, String> {
        @Override
        public void execute() throws SQLException {
            // One prepared statement is reused for every key. Each entry's value becomes that
            // owner's name, or null when no row has the id.
            try (PreparedStatement ps = prepareStatement(new StatementDef.Simple("Owner names", "select name from test_owner where id = ?"))) {
                for (Map.Entry<Long, String> entry : map.entrySet()) {
                    ps.setLong(1, entry.getKey());
                    try (ResultSet rs = ps.executeQuery()) {
                        entry.setValue(rs.next() ? rs.getString(1) : null);
                    }
                }
            }
        }
    }

    public static class Queries extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            // A native select fills a plain class by column name and a scalar type by its single
            // column: only free matches f%, so the count is [1].
            results.add(em.select(OwnerRow.class, "select id, name from test_owner where id >= ? order by id", 1L).toString());
            results.add(em.select(Long.class, "select count(*) from test_owner where name like ?", "f%"));
            // The key 2L selects bob.
            results.add(em.query(OwnerNames.class, 2L));
            try {
                em.select(String.class, "select nothing from nowhere");
            } catch (PersistenceError e) {
                results.add("native error");
            }
            try {
                // Selecting an entity class through a native query is refused with a
                // PersistenceError.
                em.select(TestOwner.class, "select * from test_owner");
            } catch (PersistenceError e) {
                results.add(e.getMessage());
            }
        }
    }

    public static class InsertJob extends TestFlow {
        @Override
        public void process(String schedule) throws SuspendExecution {
            // The flow message becomes the cron expression of job 1.
            em.persist(new TestJob(1, schedule));
            em.commit();
            results.add("job");
        }
    }

    public static class InsertCard extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution {
            // 5555 goes into the pan without a search key, 4111 into the searchable card number,
            // and the label stays in plain text.
            em.persist(new TestCard(1, "5555", "4111", "visa"));
            em.commit();
            results.add("card");
        }
    }

    public static class ReadCard extends TestFlow {
        @Override
        public void process(String number) throws SuspendExecution, Exception {
            // The searchable field is matched through its search key, so no decryption is needed
            // to find the row or read the plain label.
            TestCard card = Selector.from(TestCard.class).where(field("cardNumber").equalTo(number)).single();
            results.add(card.getLabel());
            try {
                card.getPan();
                results.add("read before decrypt");
            } catch (PersistenceError e) {
                results.add(e.getMessage());
            }
            // After decrypt both fields read back in clear; before it, reading pan throws
            // PersistenceError.
            em.decrypt(card);
            results.add(card.getPan() + " " + card.getCardNumber());
            results.add(Selector.from(TestCard.class).where(field("cardNumber").equalTo("9999")).count());
        }
    }

    public static class DecryptTwice extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            TestCard card = em.find(TestCard.class, 1L);
            // The second decrypt is attempted after the first has failed; the test expects
            // EncryptionError both times, so the failure is not cleared by trying again.
            for (int i = 0; i < 2; i++) {
                try {
                    em.decrypt(card);
                    results.add("pan " + card.getPan());
                } catch (EncryptionError e) {
                    results.add(e.getClass().getSimpleName());
                }
            }
        }
    }

    public static class SearchFails extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            try {
                // Building the search key fails when no provider serves the current LMK. The catch
                // shows that EncryptionError reaches the flow as a PersistenceError.
                Selector.from(TestCard.class).where(field("cardNumber").equalTo("4111")).list();
                results.add("searched");
            } catch (PersistenceError e) {
                results.add(e.getClass().getSimpleName());
            }
        }
    }

    /** A user entity query: the accounts with a balance below the criteria */
    public static class AccountsBelow extends AbstractEntityQuery<Long, TestAccount> {
        @Override
        public void execute() throws SQLException {
            EntityMapper mapper = EntityMapper.getInstance();
            // Each criterion runs its own select with the full TestAccount select list. putResult
            // files every matching row under that criterion, so one criterion can collect several
            // entities.
            for (Long below : getCriteriaIterator()) {
                try (PreparedStatement ps = prepareStatement(new StatementDef.Simple("Accounts below",
                        "select " + mapper.getSelectList(TestAccount.class) + " from test_account where balance < ?"))) {
                    ps.setLong(1, below);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            putResult(below, mapper.getEntitySnapshotFromResultSet(TestAccount.class, rs));
                        }
                    }
                } catch (ClassNotFoundException e) {
                    throw new SQLException(e);
                }
            }
        }
    }

    public static class FailedAndRemovingCommits extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            // delta's note changes from x to changed in memory. The duplicate id 2 then makes the
            // whole commit fail, and the failed commit restores the note to x.
            TestAccount delta = em.find(TestAccount.class, 4L);
            delta.setNote("changed");
            em.persist(new TestAccount(2, "duplicate", 0));
            try {
                em.commit();
            } catch (DuplicateKeyError e) {
                results.add(delta.getNote());
            }
            // The removal of epsilon commits on its own, and find then returns null rather than a
            // stale managed instance.
            em.remove(em.find(TestAccount.class, 5L));
            em.commit();
            results.add(em.find(TestAccount.class, 5L) == null);
        }
    }

    public static class InMemoryMatches extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution, Exception {
            // alpha at 15 and gamma at 5 join beta below 30, so each count is 3. The second count
            // matches the first, so counting leaves the merged state unchanged.
            em.find(TestAccount.class, 1L).setBalance(15); // its note is null
            em.find(TestAccount.class, 3L).setBalance(5); // matched in memory only
            Selector<TestAccount> low = Selector.from(TestAccount.class).where(field("balance").lessThan(30L));
            results.add(low.count() + " " + low.count());
            // Only gamma, delta and epsilon have note x, which is greater than a; alpha's null
            // note does not match.
            results.add(Selector.from(TestAccount.class).where(field("note").greaterThan("a")).count());
            try {
                // Below 35, alpha, beta and gamma match under the single criterion 35L, so a
                // single-valued query throws NonUniqueResultError.
                results.add(em.query(AccountsBelow.class, 35L));
            } catch (NonUniqueResultError e) {
                results.add("non-unique");
            }
        }
    }

    public static class PersistRemovedNew extends TestFlow {
        @Override
        public void process(String message) throws SuspendExecution {
            TestOwner owner = em.persist(new TestOwner(7, "new"));
            em.remove(owner);
            // Persisting a removed new entity makes it managed again, so find returns the same
            // instance.
            em.persist(owner);
            results.add(em.find(TestOwner.class, 7L) == owner);
            try {
                // A second instance with id 7 is refused at persist time, before any commit, with
                // the message Duplicate primary key: TestOwner[7].
                em.persist(new TestOwner(7, "twin"));
                results.add("twin persisted");
            } catch (PersistenceError e) {
                results.add(e.getMessage());
            }
        }
    }

    private static final String[] NAMES = {"alpha", "beta", "gamma", "delta", "epsilon"};

    private static void insertAccounts() throws SQLException {
        for (int i = 0; i < NAMES.length; i++) {
            // Row i+1 gets the name NAMES[i] and balance (i+1)*10. Even i is OPEN and odd i is
            // CLOSED. The first two rows get kind 9 and a null note, and the others get kind 7 and
            // note x.
            update("insert into test_account (id, name, balance, status, kind, note) values (" + (i + 1) + ", '" + NAMES[i] + "', "
                    + (i + 1) * 10 + ", '" + (i % 2 == 0 ? "OPEN" : "CLOSED") + "', " + (i < 2 ? 9 : 7) + ", " + (i < 2 ? "null" : "'x'") + ")");
        }
    }

    @Rule
    public final TestName testName = new TestName();

    @Before
    public void startCrypto() throws Exception {
        Map<String, String> config = TestCrypto.config();
        // Tests whose names start with failedSearchEncryption use LMK 1, which no provider serves
        // here; all others use LMK 0.
        config.put("lmk", testName.getMethodName().startsWith("failedSearchEncryption") ? "1" : "0");
        // Tests ending in ThroughPkcs11Token make Pkcs11CryptoProvider provider 1 and copy its
        // settings under the provider.1. prefix.
        if (testName.getMethodName().endsWith("ThroughPkcs11Token")) {
            // the token holds the same key value under its alias
            Pkcs11CryptoProviderTest.createToken();
            config.put("provider.1", Pkcs11CryptoProvider.class.getName());
            Pkcs11CryptoProviderTest.providerConfig.forEach((key, value) -> config.put("provider.1." + key, value));
        }
        Crypto.start(config);
        // Cleared after Crypto starts, so nothing left by an earlier test is read as a result of
        // this one.
        results.clear();
        pool = JdbcConnectionPool.create("jdbc:h2:mem:entities" + ++databaseCount + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @After
    public void stop() throws Exception {
        // Only when the test started MireRex; liquibaseRunMethodsOnTheUserChangelog never does.
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        Crypto.stop();
        // shutdown closes the in-memory database, which DB_CLOSE_DELAY=-1 would otherwise keep
        // alive after its connections close.
        update("shutdown");
        pool.dispose();
    }

    private MireRex start() throws Exception {
        // AUTO runs the test changelog on the pool first, so the tables exist before any flow
        // starts.
        return MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
    }

    static void update(String sql) throws SQLException {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static List<Object> query(String sql) throws SQLException {
        List<Object> rows = new ArrayList<>();
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getObject(1));
            }
        }
        return rows;
    }

    private static byte[] bytes(String sql) throws SQLException {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getBytes(1);
        }
    }

    private static Object next() throws Exception {
        // Returns null after 10 s without a result, which then fails the comparison in the caller.
        Object result = results.poll(10, TimeUnit.SECONDS);
        if (result instanceof Throwable) {
            throw new AssertionError("flow failed", (Throwable) result);
        }
        return result;
    }

    /**
     * Each expected value must match the next result in order, so one missing result shifts every
     * later comparison.
     */
    private static void expect(Object... expected) throws Exception {
        for (Object e : expected) {
            assertEquals(e, next());
        }
    }

    @Test
    public void crudFromFlows() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(Insert.class, "");
        expect("inserted");
        // Checks the stored forms: the enum name, the enum code, the owner id and the tag list as
        // JSON.
        assertEquals(List.of("OPEN"), query("select status from test_account"));
        assertEquals(List.of(7), query("select kind from test_account"));
        assertEquals(List.of(1L), query("select owner_id from test_account"));
        assertEquals(List.of("[\"a\",\"b\"]"), query("select tags from test_account"));

        mireRex.startFlow(Crud.class, "");
        expect("first 100 OPEN SAVINGS 1600000000000 [1, 2, 3] [a, b] null",
                "Relation not loaded. Use EntityManager.load() to explicitly load relation",
                true, "ann", "150 changed", true, "bob", "removed");
        mireRex.startFlow(AfterCrud.class, "");
        expect(true, "duplicate 1");
        mireRex.startFlow(StaleUpdate.class, "");
        expect("OptimisticLockException");
    }

    @Test
    public void selectorQueriesMergeChangesOfTheEntityManager() throws Exception {
        MireRex mireRex = start();
        insertAccounts();
        mireRex.startFlow(Select.class, "");
        assertEquals("beta", next().toString());
        assertEquals(Arrays.asList(4, 3, 4, 1, 2, 2, 3, 2, 3, 2, 2, 5), next());
        assertEquals("[beta, gamma, delta]", next().toString());
        assertEquals("[beta, delta]", next().toString());
        assertEquals("[delta, gamma, beta]", next().toString());
        assertEquals("[epsilon, alpha]", next().toString());
        assertEquals("[beta, gamma]", next().toString());
        assertEquals("alpha", next().toString());
        expect(true, "non-unique");
        assertEquals("[gamma, alpha, beta, zeta]", next().toString());
        assertEquals("[alpha, beta]", next().toString());
        assertEquals("[delta, epsilon]", next().toString());
        expect(4);
    }

    @Test
    public void acquireGivesEachRowToOneFlowAtATime() throws Exception {
        MireRex mireRex = start();
        // Two owners named free can be held at once, and the taken row never matches the criteria.
        update("insert into test_owner (id, name) values (1, 'free'), (2, 'free'), (3, 'taken')");
        try {
            mireRex.startFlow(Hold.class, "A");
            String first = (String) next();
            expect("gate A");
            mireRex.startFlow(Hold.class, "B");
            String second = (String) next();
            expect("gate B");
            // Which hold flow gets row 1 is not fixed, so the two are compared as a set.
            assertEquals(Set.of("hold 1", "hold 2"), Set.of(first, second));
            mireRex.startFlow(AcquireNow.class, "nobody");
            expect("none");
            // Both free rows are held, so this waits the full 200 ms and times out.
            mireRex.startFlow(AcquireWaiting.class, "200");
            expect("timeout");

            // waiting for the rows held, without a timeout and with one: each gets the row in turn as it is released
            mireRex.startFlow(AcquireNow.class, "free");
            // The sleeps queue AcquireNow before AcquireWaiting. Opening gate A releases A's row
            // to AcquireNow, which releases it as it ends, and AcquireWaiting then gets the same
            // id.
            Thread.sleep(200);
            mireRex.startFlow(AcquireWaiting.class, "5000");
            Thread.sleep(200);
            Gate.of("A").countDown();
            expect(first.replace("hold", "release"), first.replace("hold", "now"), first.replace("hold", "got"));
            Gate.of("B").countDown();
            expect(second.replace("hold", "release"));
        } finally {
            // Opening gate B again in finally keeps a failed test from leaving flow B blocked;
            // counting down a latch already at zero has no effect.
            Gate.of("B").countDown();
        }
    }

    @Test
    public void acquireJoiningAWaitingCriteriaRunsItsQueryAndTimesOut() throws Exception {
        MireRex mireRex = start();
        update("insert into test_owner (id, name) values (1, 'free')");
        try {
            mireRex.startFlow(Hold.class, "J");
            // Row 1 is held behind gate J, so AcquireNow waits on the free criteria.
            expect("hold 1", "gate J");
            mireRex.startFlow(AcquireNow.class, "free");
            Thread.sleep(200);
            mireRex.startFlow(AcquireWaiting.class, "300");
            // A timed acquire that joins the waiting criteria still times out after 300 ms. poll
            // bounds the wait without treating a missing result as a flow failure.
            assertEquals("timeout", results.poll(1500, TimeUnit.MILLISECONDS));
            // The new free row 5 goes first to the waiting AcquireNow, which releases it as it
            // ends, so the second timed acquire gets 5 too.
            update("insert into test_owner (id, name) values (5, 'free')");
            mireRex.startFlow(AcquireWaiting.class, "300");
            expect("now 5", "got 5"); // the first flow releases it as it ends
        } finally {
            Gate.of("J").countDown();
        }
    }

    @Test
    public void failedCommitRestoresValuesAndRemovedEntityIsNotFound() throws Exception {
        MireRex mireRex = start();
        insertAccounts();
        mireRex.startFlow(FailedAndRemovingCommits.class, "");
        expect("x", true);
    }

    @Test
    public void modifiedEntitiesMatchInMemoryAsRowsDo() throws Exception {
        MireRex mireRex = start();
        insertAccounts();
        mireRex.startFlow(InMemoryMatches.class, "");
        expect("3 3", 3, "non-unique");
    }

    @Test
    public void newEntityRemovedAndPersistedAgainIsManaged() throws Exception {
        start().startFlow(PersistRemovedNew.class, "");
        expect(true, "Duplicate primary key: TestOwner[7]");
    }

    @Test
    public void nativeSelectAndUserQuery() throws Exception {
        MireRex mireRex = start();
        update("insert into test_owner (id, name) values (1, 'free'), (2, 'bob')");
        mireRex.startFlow(Queries.class, "");
        expect("[1 free, 2 bob]", List.of(1L), "bob", "native error", "Entity can not be selected using native query");
    }

    @Test
    public void jsonFieldsKeepTheirTypeMarkersWhenEncodedConcurrently() throws Exception {
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> value = new HashMap<>(Map.of("owner", new OwnerRow()));
        // The value's declared type is Object, so the encoding carries the type marker. This
        // single-threaded result is the reference each concurrent encode must reproduce while the
        // other thread encodes OwnerRow 100000 times.
        String expected = new GsonFieldWrapper().encode(type, value);
        assertTrue(expected, expected.contains(GsonFieldWrapper.TYPE_FIELD_NAME));
        Thread other = new Thread(() -> {
            for (int i = 0; i < 100_000; i++) {
                new GsonFieldWrapper().encode(OwnerRow.class, new OwnerRow());
            }
        });
        other.start();
        try {
            for (int i = 0; i < 100_000; i++) {
                assertEquals(expected, new GsonFieldWrapper().encode(type, value));
            }
        } finally {
            other.join();
        }
    }

    @Test
    public void jsonFieldOfARawMapIsEncoded() {
        // A raw Map with no type arguments is encoded as plain JSON.
        assertEquals("{\"a\":1}", new GsonFieldWrapper().encode(Map.class, new HashMap<>(Map.of("a", 1))));
    }

    @Test
    public void dueCronEntityStartsItsFlowAndMovesOn() throws Exception {
        CronExecutor.enableTestMode();
        MireRex mireRex = start();
        mireRex.startFlow(InsertJob.class, "0 0 1 1 ?");
        expect("job");
        // The schedule_next computed at insert lies in the future. Setting it into the past makes
        // the job due when the cron is fired.
        Timestamp first = (Timestamp) query("select schedule_next from test_job").get(0);
        assertTrue(first.after(new Date()));
        update("update test_job set schedule_next = timestamp '2001-01-01 00:00:00'");

        CronExecutor.fireTestCron("0 0 1 1 ?");
        expect("cron 1 1");
        // The flow runs on another thread, so the test polls until the row shows one run and a
        // future schedule_next again. The new time equals the first, since the expression is the
        // same.
        awaitRows("select runs from test_job where schedule_next > current_timestamp", 1);
        assertEquals(first, query("select schedule_next from test_job").get(0));
    }

    @Test
    public void encryptedFieldsAreStoredWithTheLmkAndFoundByTheirSearchKey() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(InsertCard.class, "");
        expect("card");
        // The searchable card number is stored as FlowTests.encrypt gives it, with its search key
        // and LMK index 0 beside it.
        assertArrayEquals(FlowTests.encrypt("4111"), bytes("select card_number from test_card"));
        assertEquals(List.of(FlowTests.searchKey("4111")), query("select card_number_key from test_card"));
        assertEquals(List.of(0), query("select lmk from test_card"));
        // pan must neither show 5555 in its bytes nor equal that same encryption.
        byte[] pan = bytes("select pan from test_card");
        assertFalse(new String(pan, java.nio.charset.StandardCharsets.ISO_8859_1).contains("5555"));
        assertFalse(Arrays.equals(FlowTests.encrypt("5555"), pan)); // not searchable: a random prekey

        mireRex.startFlow(ReadCard.class, "4111");
        expect("visa", "Field encrypted. Use EntityManager.decrypt() to decrypt entity fields", "5555 4111", 0);
    }

    @Test
    public void encryptedFieldsThroughPkcs11Token() throws Exception {
        // startCrypto sees the ThroughPkcs11Token suffix and routes the same checks through the
        // token provider.
        encryptedFieldsAreStoredWithTheLmkAndFoundByTheirSearchKey();
    }

    @Test
    public void fieldThatFailsToDecryptFailsEveryDecryptOfTheEntity() throws Exception {
        MireRex mireRex = start();
        mireRex.startFlow(InsertCard.class, "");
        expect("card");
        byte[] pan = bytes("select pan from test_card");
        // Flipping the last bit of the stored pan makes its decryption fail; the bytes are written
        // back as an H2 hex literal.
        pan[pan.length - 1] ^= 1;
        update("update test_card set pan = X'" + BaseEncoding.base16().encode(pan) + "'");
        mireRex.startFlow(DecryptTwice.class, "");
        expect(EncryptionError.class.getSimpleName(), EncryptionError.class.getSimpleName());
    }

    @Test
    public void failedSearchEncryptionResumesTheFlowWithTheError() throws Exception {
        // the current LMK has no provider queue (see startCrypto): the search key cannot be computed
        start().startFlow(SearchFails.class, "");
        expect(EncryptionError.class.getSimpleName());
    }

    @Test
    public void liquibaseRunMethodsOnTheUserChangelog() throws Exception {
        // Constructing H2Database runs liquibase in the given mode; each mode must return all its
        // pool connections.
        new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
        assertEquals(0, pool.getActiveConnections());
        assertEquals(List.of(), query("select id from test_owner"));
        // as if the custom changes came with a new version of the application
        update("delete from databasechangelog where id = 'test-custom-changes'");

        // NONE leaves the pending changeset unrun.
        new H2Database(pool, Database.LiquibaseRunMethod.NONE);
        assertEquals(List.of(), query("select id from test_owner"));

        File unrun = new File("unrun.sql");
        try {
            // MAKE_SQL_FILE writes the pending SQL to unrun.sql and throws an
            // IllegalStateException that names the changeset. The file holds the custom insert but
            // not the one skipped on H2, and nothing is applied.
            new H2Database(pool, Database.LiquibaseRunMethod.MAKE_SQL_FILE);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("liquibase/changelog/test-0001.xml::test-custom-changes::test"));
            String sql = new String(Files.readAllBytes(unrun.toPath()));
            assertTrue(sql, sql.contains("'custom'") && !sql.contains("'skipped'"));
        } finally {
            unrun.delete();
        }
        assertEquals(0, pool.getActiveConnections());
        assertEquals(List.of(), query("select id from test_owner"));

        // AUTO finally applies the changeset: only -1 appears, since SkippedOnH2Change is skipped.
        new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
        assertEquals(List.of(-1L), query("select id from test_owner"));
        assertEquals(0, pool.getActiveConnections());
    }

    private static void awaitRows(String sql, Object expected) throws Exception {
        // Polls up to 100 times with 100 ms between tries, about 10 s in all, then asserts once
        // more so a timeout reports the last rows.
        for (int i = 0; i < 100 && !query(sql).equals(List.of(expected)); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(expected), query(sql));
    }
}
