/*
 * Migration step that reads every row of fr_protocol_config and encrypts each non-null config. The
 * result is written as hex-coded update statements that fill encrypted_config and set lmk.
 * Statements are only collected here, not executed.
 */
package org.mirerex.impl.liquibase.v2_0;

import com.google.common.base.Splitter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.mirerex.impl.crypto.Crypto;
import org.mirerex.persistence.AbstractCustomSqlChange;

public class EncryptFrProtocolConfig extends AbstractCustomSqlChange {

    public EncryptFrProtocolConfig() {
        super("org/mirerex/impl/liquibase/changelog.xml::mirerex-rename-protocol-config::dev.author");
    }

    @Override
    protected void generateStatements(Connection connection, List<String> statements) throws SQLException {
        try  (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("select * from fr_protocol_config")) {
                while (rs.next()) {
                    String config = rs.getString("config");
                    // Rows with a null config get no statements and keep whatever encrypted_config
                    // and lmk they had.
                    if (config != null) {
                        long id = rs.getLong("id");
                        String encrypted = DatatypeConverter.printHexBinary(Crypto.encrypt(config));
                        // The hex text is cut into pieces of up to 4000 characters: 9000
                        // characters give pieces of 4000, 4000 and 1000. The first update replaces
                        // the column and each later one appends with CONCAT_BLOB, so the
                        // statements must run in order.
                        List<String> parts = Splitter.fixedLength(4000).splitToList(encrypted);
                        statements.add("update fr_protocol_config set encrypted_config = HEXTORAW('" + parts.get(0) +
                                "'), lmk = " + currentLmk() + " where id = " + id);
                        for (int i = 1; i < parts.size(); i++) {
                            statements.add("update fr_protocol_config set encrypted_config = CONCAT_BLOB(encrypted_config, HEXTORAW('" +
                                    parts.get(i) + "'))" +
                                    " where id = " + id);
                        }
                    }
                }
            }
        }
    }
}
