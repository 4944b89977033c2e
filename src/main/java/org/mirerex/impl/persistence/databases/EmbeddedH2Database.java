/*
 * Builds an H2 database from a pooled in-memory connection and the AUTO Liquibase run method.
 */
package org.mirerex.impl.persistence.databases;

import org.mirerex.Database;
import org.h2.jdbcx.JdbcConnectionPool;

public class EmbeddedH2Database extends H2Database {

    public EmbeddedH2Database() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory data alive while no connection is open.
        super(JdbcConnectionPool.create("jdbc:h2:mem:mirerex;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE", "test", "test"),
                Database.LiquibaseRunMethod.AUTO);
    }
}
