/*
 * Base for Liquibase custom changes that produce raw SQL through a JDBC connection.
 * generateStatements(Database) first lets skipChange opt out, then checks that an optional
 * prerequisite change set has already run. It then passes the unwrapped connection to the
 * subclass, which appends SQL strings to a list, and each string becomes a RawSqlStatement.
 * Helpers encrypt values into HEXTORAW literals, decrypt stored bytes, round-trip JSON through
 * Gson, and look up databasechangelog rows by id.
 */
package org.mirerex.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import liquibase.change.custom.CustomSqlChange;
import liquibase.changelog.RanChangeSet;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.mirerex.impl.crypto.Crypto;
import org.mirerex.util.UnexpectedException;

public abstract class AbstractCustomSqlChange implements CustomSqlChange {

    /**
     * Change set that must have run before this one, matched against RanChangeSet.toString(); null
     * disables the check.
     */
    private String appliedChangeSet;
    /**
     * Creation time of this object, used to tell a change set that ran earlier from one recorded
     * after this object was built.
     */
    private Date initAt = new Date();
    private Gson gson = new GsonBuilder().create();

    public AbstractCustomSqlChange() {
    }

    public AbstractCustomSqlChange(String appliedChangeSet) {
        this.appliedChangeSet = appliedChangeSet;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
        if (skipChange(database)) {
            // Returns null rather than an empty array when skipped, and the subclass generator is
            // never called.
            return null;
        }
        checkRequiredChangeSet(database);
        try {
            // Assumes a JdbcConnection; any other connection type fails here with
            // ClassCastException.
            Connection jdbcConnection = ((JdbcConnection)database.getConnection())
                .getUnderlyingConnection();
            List<String> statements = new ArrayList<>();
            // The subclass appends one SQL string per statement, in execution order; an empty list
            // gives an empty array.
            generateStatements(jdbcConnection, statements);
            SqlStatement[] result = new SqlStatement[statements.size()];
            for (int i = 0; i < statements.size(); i++) {
                result[i] = new RawSqlStatement(statements.get(i));
            }
            return result;
        }
        catch (SQLException e) {
            throw new CustomChangeException(e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }

    protected boolean skipChange(final Database database) {
        // Skips on H2 by default; subclasses override this to choose which databases run the
        // change.
        return "H2".equals(database.getDatabaseProductName());
    }

    protected abstract void generateStatements(Connection connection, List<String> statements) throws SQLException;

    protected String encrypt(String plain) {
        // Returns an SQL fragment, not bytes: the ciphertext as uppercase hex inside
        // HEXTORAW('...'), ready to splice into generated SQL.
        return "HEXTORAW('" + DatatypeConverter.printHexBinary(Crypto.encrypt(plain)) + "')";
    }

    protected String decrypt(byte[] encrypted, int lmk) {
        return Crypto.decrypt(encrypted, lmk);
    }

    protected String encryptJson(JsonElement json) {
        return encrypt(gson.toJson(json));
    }

    protected JsonElement decryptJson(byte[] encrypted, int lmk) {
        // Decrypts with the given lmk and parses the resulting text as a JSON tree.
        return gson.fromJson(decrypt(encrypted, lmk), JsonElement.class);
    }

    protected int currentLmk() {
        return Crypto.getCurrentLmk();
    }

    protected boolean isChangeSetExecuted(String id, Connection connection) throws SQLException {
        String query = "select id from databasechangelog where id = ?";
        try(PreparedStatement st = connection.prepareStatement(query)) {
            st.setString(1, id);
            try(ResultSet rs = st.executeQuery()) {
                // True when at least one databasechangelog row has this id; author and file
                // columns are not compared.
                return rs.next();
            }
        }
    }

    private void checkRequiredChangeSet(Database database) throws CustomChangeException {
        if (appliedChangeSet == null) {
            return;
        }
        try {
            List<RanChangeSet> ranChangeSetList = database.getRanChangeSetList();
            for (RanChangeSet rcs : ranChangeSetList) {
                // Matching uses the RanChangeSet string form, so appliedChangeSet must be written
                // in that same format.
                if (rcs.toString().equals(appliedChangeSet)) {
                    // A match executed after this object was created did not run before it, so
                    // this change refuses to proceed.
                    if (rcs.getDateExecuted().after(initAt)) {
                        throw new IllegalStateException(
                            "\nRequires '" + appliedChangeSet + "' to be applied to database first." +
                                "\nExecute script 'unrun.sql' on database and start application again.");
                    }
                    // Required changeset already applied to database
                    return;
                }
            }
            // Reached only when no ran change set matches appliedChangeSet.
            throw new IllegalStateException("Requires '" + appliedChangeSet + "' to be defined in change log");
        }
        catch (DatabaseException e) {
            throw new UnexpectedException(e);
        }
    }
}
