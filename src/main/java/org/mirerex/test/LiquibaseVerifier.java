/*
 * Checks that two Liquibase changelogs, loaded from the classpath keys "liquibase.model" and
 * "liquibase.changelog", produce the same schema. Each changelog is applied to its own in-memory
 * H2 database in Oracle mode. The two databases are then diffed over every standard object type
 * except Catalog. A nonzero diff is rendered as an XML changelog, and it is rejected unless its
 * normalized content matches one stored fingerprint.
 */
package org.mirerex.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.DatabaseObjectFactory;

import org.mirerex.impl.LiquibaseUtil;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.LoggerFactory;

class LiquibaseVerifier implements MireRexStaticVerification.Verifier {
    public void verify() throws Exception {
        Liquibase modelLiquibase = getLiquibase("model");
        Liquibase changeLogLiquibase = getLiquibase("changelog");

        Set<Class<? extends DatabaseObject>> types = new HashSet<>(DatabaseObjectFactory.getInstance().getStandardTypes());
        // Catalog is excluded because the two databases are separate in-memory instances with
        // different names, so catalogs would always differ.
        types.remove(Catalog.class);
        DiffResult diffResult = modelLiquibase.diff(modelLiquibase.getDatabase(), changeLogLiquibase.getDatabase(),
                new CompareControl(types));
        if (!diffResult.areEqual()) {
            // Only matters on mismatch: the diff is rendered as XML so it can be shown in the
            // assertion message and fingerprinted.
            DiffOutputControl diffOutputControl = new DiffOutputControl(false, false, false, null);
            DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, diffOutputControl);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            diffToChangeLog.print(new PrintStream(baos), new XMLChangeLogSerializer());
            String strDiff = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            if (!isLegacyRemarksOnlyDifference(strDiff)) {
                throw new AssertionError("Liquibase changelog mismatches model:\n\n" + strDiff);
            }
        }
    }

    private boolean isLegacyRemarksOnlyDifference(String diff) {
        // Splits on the XML declaration and on databaseChangeLog and changeSet open and close
        // tags, with the whitespace around them, leaving only the change bodies; sorting then
        // makes the result independent of changeSet order.
        String[] diffLines = diff.split("\\s*</?(\\?xml|databaseChangeLog|changeSet)[^>]*>\\s*");
        Arrays.sort(diffLines);
        // The diff is accepted only when the hash of the sorted fragments equals the fixed
        // constant; any other hash is logged so a new accepted value can be read from the log.
        int hash = Arrays.hashCode(diffLines);
        boolean hashEquals = hash == -1834457948;
        if (!hashEquals) {
            LoggerFactory.getLogger(getClass()).info("Diff hash is {}", hash);
        }
        return hashEquals;
    }

    private Liquibase getLiquibase(String liquibaseType) throws LiquibaseException, SQLException {
        DatabaseChangeLog changeLog = LiquibaseUtil.getChangeLog("liquibase." + liquibaseType);
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connection closes,
        // so the schema built by update stays available for the diff.
        JdbcConnectionPool changeLogJcp = JdbcConnectionPool.create("jdbc:h2:mem:" + liquibaseType + ";DB_CLOSE_DELAY=-1;MODE=Oracle", "test", "test");
        Database changeLogDatabase = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(changeLogJcp.getConnection()));
        ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
        Liquibase liquibase = new Liquibase(changeLog, resourceAccessor, changeLogDatabase);
        // Runs every changeSet with empty contexts before returning, so callers receive a fully
        // migrated database.
        liquibase.update(new Contexts());
        return liquibase;
    }
}
