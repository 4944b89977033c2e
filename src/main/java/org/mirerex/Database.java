/*
 * Abstract base for database access. The constructor can check pending Liquibase changesets, and
 * subclasses supply executeWithRetry, which runs a Transactional in one transaction and retries on
 * transient errors. Every execute and query overload funnels into that abstract method, defaulting
 * to a fresh one-permit Semaphore and a no-op beforeRetry listener. Static helpers reach the
 * active instance through the MireRexImpl bootstrap, so a subclass can override how errors are
 * classified. Semaphore is an adjustable limit on concurrent work that can be exposed as an MBean.
 */
package org.mirerex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.LiquibaseUtil;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.persistence.DuplicateKeyError;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.MBean;
import org.mirerex.util.UnexpectedException;

/**
 * Base class for all used RDBMS
 */
public abstract class Database {
	protected DataSource dataSource;

	/**
	 * Liquibase is checked here on a connection that try-with-resources closes. With NONE or a
	 * null data source nothing is checked, and Liquibase, SQL or IO failures become
	 * UnexpectedException, so construction fails.
	 */
	public Database(DataSource dataSource, LiquibaseRunMethod liquibaseRunMethod) {
		this.dataSource = dataSource;
		try {
			if (liquibaseRunMethod != LiquibaseRunMethod.NONE && dataSource != null) {
				try (Connection connection = dataSource.getConnection()) {
					checkLiquibase(liquibaseRunMethod, connection);
				}
			}
		} catch (LiquibaseException | SQLException | IOException e) {
			throw new UnexpectedException(e);
		}
	}

	/**
	 * Throws e back only when isTransientError classifies it as transient; otherwise it returns
	 * normally and the caller handles e.
	 */
	public static void rethrowTransientError(SQLException e) throws SQLException {
		if (isTransientError(e)) {
			throw e;
		}
	}


	protected static boolean isTransientError(SQLException e) {
		// A batch failure carries its cause as the next exception, so that exception is classified
		// instead; if there is none, e becomes null and the result is false.
		if (e instanceof BatchUpdateException) {
			e = e.getNextException();
		}
		return (e instanceof SQLTransientException) || (e instanceof SQLRecoverableException);
	}

	public static boolean isDuplicateKeyError(SQLException e) {
		// Goes through the active instance so that a subclass override of isDuplicateKeyError0
		// applies.
		return getInstance().isDuplicateKeyError0(e);
	}

	public static PersistenceError newPersistenceError(EntityMixin entity, StatementDef st, Collection<Object> params, SQLException e) {
		return getInstance().newPersistenceError0(entity, st, params, e);
	}

	public static Database getInstance() {
		return MireRexImpl.getInstance().getBootstrap().getDatabase();
	}

	public <E extends Throwable> void executeWithRetry(Semaphore semaphore, Transactional<E> transactional) throws E, SQLException, InterruptedException {
		executeWithRetry(semaphore, transactional, () -> {});
	}

	public <E extends Throwable> void executeWithRetry(Transactional<E> transactional) throws E, SQLException, InterruptedException {
		// A new one-permit Semaphore per call limits nothing across calls; pass a shared Semaphore
		// to cap concurrency.
		executeWithRetry(new Semaphore(1), transactional, () -> {});
	}

	public <E extends Throwable> void queryWithRetry(Semaphore semaphore, Transactional<E> transactional) throws E, SQLException, InterruptedException {
		queryWithRetry(semaphore, transactional, () -> {});
	}

	public <E extends Throwable> void queryWithRetry(Transactional<E> transactional) throws E, SQLException, InterruptedException {
		queryWithRetry(new Semaphore(1), transactional, () -> {});
	}

	public <E extends Throwable> void queryWithRetry(Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
		queryWithRetry(new Semaphore(1), transactional, beforeRetry);
	}

	/**
	 * The default implementation just calls executeWithRetry(), but subclasses may do something faster
	 */
	public <E extends Throwable> void queryWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
		executeWithRetry(semaphore, transactional, beforeRetry);
	}

	/**
	 * Executes the <code>transactional</code> in one transaction, retrying it on transient errors.
	 * @param beforeRetry - listener that is fired before a retry
	 */
	public abstract <E extends Throwable> void executeWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException;

	public long getTotalCompleteTime() {
		return 0;
	}

	public long getLongestIncompleteTime() {
		return 0;
	}

	public boolean isDuplicateKeyError0(SQLException e) {
		return e instanceof SQLIntegrityConstraintViolationException;
	}

	private PersistenceError newPersistenceError0(EntityMixin entity, StatementDef st, Collection<Object> params, SQLException e) {
		// Uses the overridable check, so only a recognised duplicate yields DuplicateKeyError
		// carrying the entity; any other error becomes a plain PersistenceError without it.
		if (isDuplicateKeyError0(e)) {
			return new DuplicateKeyError(entity, st, params, e);
		}
		return new PersistenceError(st, params, e);
	}

	public interface Listener<E extends Throwable> {
		void handle() throws E;
	}

	protected static class ListenerFailedException extends Exception {
		public ListenerFailedException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Extends SQLTransientException, so isTransientError counts it as transient and
	 * rethrowTransientError rethrows it.
	 */
	public static class RestartTransactionException extends SQLTransientException {
	}

	/**
	 * A plain SQLException, so it is not classified as transient.
	 */
	public static class MasterLockLostException extends SQLException {
	}

	/**
	 * Counting semaphore whose limit can change at run time; current counts the holders and is
	 * guarded by lock.
	 */
	public static class Semaphore implements MBean, SemaphoreMBean {
		private int limit, current;
		private ReentrantLock lock = new ReentrantLock();
		private Condition condition = lock.newCondition();

		public Semaphore(int limit) {
			this.limit = limit;
		}

		@Override
		public int getLimit() {
			return limit;
		}

		@Override
		public void setLimit(int value) {
			ReentrantLock lock = this.lock;
			lock.lock();
			try {
				limit = value;
				// Wakes every waiter because a raised limit may admit several at once, e.g. going
				// from limit 2 to 4 with two threads blocked. Lowering the limit takes nothing
				// from holders, so current stays above it until enough releases happen.
				condition.signalAll();
			} finally {
				lock.unlock();
			}
		}

		public void acquire() throws InterruptedException {
			ReentrantLock lock = this.lock;
			lock.lock();
			try {
				while (current >= limit) {
					condition.await();
				}
				current++;
			} finally {
				lock.unlock();
			}
		}

		public void release() {
			ReentrantLock lock = this.lock;
			lock.lock();
			try {
				current--;
				// One freed slot can admit at most one waiter, so signal is enough.
				condition.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String getMBeanObjectName(String name) {
			return "org.mirerex:type=DatabaseSemaphore,name=" + name;
		}

		@Override
		public Object getMBeanObject() {
			return this;
		}
	}

	public enum LiquibaseRunMethod {AUTO, MAKE_SQL_FILE, NONE}

	//region Liquibase
	private void checkLiquibase(LiquibaseRunMethod liquibaseRunMethod, Connection connection) throws LiquibaseException, IOException, SQLException {
		liquibase.database.Database database = getLiquibaseDatabase(connection);
		// With no changesets recorded yet, the from-scratch changelog is used; otherwise the
		// incremental one is used.
		DatabaseChangeLog changeLog = database.getRanChangeSetList().isEmpty() ? LiquibaseUtil.getFromScratchChangeLog() : LiquibaseUtil.getIncrementalChangeLog();
		Liquibase liquibase = new Liquibase(changeLog, new ClassLoaderResourceAccessor(), database);
		List<ChangeSet> changeSets = liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression());
		if (!changeSets.isEmpty()) {
			// AUTO applies the pending changesets. MAKE_SQL_FILE writes their SQL to unrun.sql in
			// the working directory and then fails with the list of changesets. NONE never reaches
			// this method.
			if (liquibaseRunMethod == LiquibaseRunMethod.AUTO) {
				liquibase.update(new Contexts());
			} else if (liquibaseRunMethod == LiquibaseRunMethod.MAKE_SQL_FILE) {
				try (Writer writer = new PrintWriter("unrun.sql", "UTF-8")) {
					liquibase.update(new Contexts(), writer);
				}
				throw new IllegalStateException("Unrun liquibase changesets found. Check unrun.sql for details.\n\t" + changeSets.stream().map(cs -> cs.toString()).collect(Collectors.joining("\n\t")) + "\n");
			}
		}
	}

	private liquibase.database.Database getLiquibaseDatabase(Connection connection) throws DatabaseException, SQLException {
		return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
	}
	//endregion

	/**
	 * Work executed within one transaction on the given connection
	 */
	public interface Transactional<E extends Throwable> {
		void doInTransaction(Connection tx) throws SQLException, E;
	}

	public interface SemaphoreMBean {
		int getLimit();

		void setLimit(int value);
	}
}
