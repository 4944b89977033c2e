/*
 * Starts an H2Database with liquibase run method AUTO on an empty in-memory H2 database. It then
 * reads back which FR_ tables exist and how the org/mirerex changesets were recorded in
 * databasechangelog. A second H2Database on the same pool with MAKE_SQL_FILE checks that a restart
 * finds nothing left to run.
 */
package org.mirerex.impl.persistence.databases;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;
import org.mirerex.Database;

public class H2DatabaseSchemaTest {

    @Test
    public void freshDatabaseGetsModelAndChangelogIsMarkedRan() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between pooled connections, so the
        // second H2Database sees the schema the first one built.
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:schema;DB_CLOSE_DELAY=-1;MODE=Oracle", "sa", "");
        try {
            Database database = new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
            List<String> tables = new ArrayList<>();
            List<String> changelog = new ArrayList<>();
            database.queryWithRetry(connection -> {
                try (Statement st = connection.createStatement()) {
                    // The backslash escapes the underscore so that it matches a literal
                    // underscore, not any single character. Ordering by name lets the list be
                    // compared as it stands.
                    try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_name like 'FR\\_%' order by 1")) {
                        while (rs.next()) {
                            tables.add(rs.getString(1));
                        }
                    }
                    // Each row becomes file::id::author exectype, in the order the changesets were
                    // executed, and only changelogs under org/mirerex are kept.
                    try (ResultSet rs = st.executeQuery("select filename || '::' || id || '::' || author || ' ' || exectype from databasechangelog"
                            + " where filename like 'org/mirerex/%' order by orderexecuted")) {
                        while (rs.next()) {
                            changelog.add(rs.getString(1));
                        }
                    }
                }
            });
            assertEquals(Arrays.asList("FR_AUTOKEY", "FR_CONFIG", "FR_EVENT", "FR_EVENT_DATA", "FR_EVENT_TYPE", "FR_JOURNAL",
                    "FR_LOCK_MASTER", "FR_LOCK_THREAD", "FR_MESSAGE", "FR_MESSAGE_DATA", "FR_MESSAGE_DATA_PART", "FR_MESSAGE_PART",
                    "FR_MESSAGE_REPACK_LOG", "FR_MESSAGE_TYPE", "FR_PROTOCOL_CONFIG"), tables);
            // On a fresh database both changesets are expected to be recorded as MARK_RAN rather
            // than EXECUTED, even though all the tables exist.
            assertEquals(Arrays.asList(
                    "org/mirerex/impl/liquibase/changelog.xml::mirerex-init::jane.doe MARK_RAN",
                    "org/mirerex/impl/liquibase/changelog.xml::mirerex-rename-protocol-config::dev.author MARK_RAN"), changelog);

            // a restart finds nothing unrun (MAKE_SQL_FILE would throw otherwise)
            new H2Database(pool, Database.LiquibaseRunMethod.MAKE_SQL_FILE);
        } finally {
            // An explicit shutdown closes the in-memory database despite DB_CLOSE_DELAY=-1, so
            // another test using the same name starts empty.
            try (java.sql.Connection connection = pool.getConnection(); Statement st = connection.createStatement()) {
                st.execute("shutdown");
            }
            pool.dispose();
        }
    }
}
