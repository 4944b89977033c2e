/*
 * Checks that the message data repacker merges one day's lz4-compressed message records into a
 * single xz-compressed part. It prepares an in-memory H2 database with three messages, each with
 * its own lz4 record, and two more that share one record already stored as xz. It then runs
 * `MessageDataRepacker.main` against that database. Finally it reads back the part table, the
 * per-message part rows with their offsets, the count of self-referencing messages and the repack
 * log. Each raw record is 11 bytes, for example "text1" plus "body-1", so the offsets asserted at
 * the end step by 11.
 */
package org.mirerex.impl;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;
import org.mirerex.Database;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.util.Compression;
import org.mirerex.util.Flake;

public class MessageDataRepackerTest {

    /**
     * One test covers the whole cycle: seed the rows, run the repacker once, then assert on every
     * table it writes.
     */
    @Test
    public void repacksADayIntoOneXzPart() throws Exception {
        // the database of src/test/resources/ecp.properties, through the Oracle stand-in of stubs/
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:repack;DB_CLOSE_DELAY=-1;MODE=Oracle", "sa", "");
        // Built only for its side effect: the tables that the inserts below need are created
        // through it, and the object is not kept.
        new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
        // Every seeded id is this value plus a small number, so all of them belong to 2020-01-01,
        // the date the repack log reports at the end.
        long day = Flake.minForDate(LocalDate.of(2020, 1, 1));
        try (Connection connection = pool.getConnection()) {
            // Type 7 is the one the message insert below fixes in its SQL.
            connection.createStatement().execute("insert into fr_message_type (id, title) values (7, 'Test')");
            PreparedStatement data = connection.prepareStatement("insert into fr_message_data (id, raw_size, bytes, alg) values (?, ?, ?, ?)");
            // text_offset is always 0 and the text comes first in each raw record, so the body
            // offset equals the text length.
            PreparedStatement message = connection.prepareStatement("insert into fr_message (id, message_type_id, ts, message_data_id, "
                    + "text_offset, text_size, body_offset, body_size, incoming) values (?, 7, ?, ?, 0, ?, ?, ?, true)");
            for (int i = 1; i <= 3; i++) {
                long id = day + i;
                // For i = 1 the text is "text1" (5 bytes) and the raw record is "text1body-1" (11
                // bytes), so the body is 6 bytes.
                byte[] text = ("text" + i).getBytes(StandardCharsets.UTF_8);
                byte[] raw = ("text" + i + "body-" + i).getBytes(StandardCharsets.UTF_8);
                data.setLong(1, id);
                data.setInt(2, raw.length);
                // The record is stored compressed with its raw size beside it, which the repacker
                // needs to unpack it.
                data.setBytes(3, Compression.lzFast().pack(raw));
                data.setByte(4, Compression.Alg.lz4.getCode());
                data.executeUpdate();
                message.setLong(1, id);
                message.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                message.setLong(3, id);
                message.setInt(4, text.length);
                // Parameter 5 is body_offset, set to the text length because the body follows the
                // text in the raw record.
                message.setInt(5, text.length);
                message.setInt(6, raw.length - text.length);
                message.executeUpdate();
            }
            // two messages of one record recompressed before, sorting last: skipped, and the pack is written all the same
            data.setLong(1, day + 100);
            // The JDBC parameters stay bound from the last loop pass, so this row keeps raw_size
            // 11 and only its bytes (a one-byte array) and algorithm change.
            data.setBytes(3, new byte[1]);
            data.setByte(4, Compression.Alg.xz.getCode());
            data.executeUpdate();
            // Messages 4 and 5 keep the timestamp, body offset and body size of message 3 and only
            // get their own id, data id and text size 9.
            for (int i = 4; i <= 5; i++) {
                message.setLong(1, day + i);
                message.setLong(3, day + 100);
                message.setInt(4, 9);
                message.executeUpdate();
            }
        }

        // No arguments are passed: the repacker finds the database from its own configuration.
        MessageDataRepacker.main(new String[0]);

        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            // Exactly one part must exist, and its id is the id of the day's first message, day +
            // 1.
            ResultSet rs = statement.executeQuery("select id, raw_size, bytes, alg from fr_message_data_part");
            assertTrue(rs.next());
            assertEquals(day + 1, rs.getLong(1));
            assertEquals(Compression.Alg.xz.getCode(), rs.getByte(4));
            byte[] packed = rs.getBytes(3);
            // Unpacking with the stored raw size must give the three raw records joined in id
            // order, 3 × 11 = 33 bytes.
            assertEquals("text1body-1text2body-2text3body-3",
                    new String(Compression.forAlg(rs.getByte(4)).unpack(packed, rs.getInt(2)), StandardCharsets.UTF_8));
            assertFalse(rs.next());
            rs = statement.executeQuery("select id, message_data_id, text_offset, body_offset from fr_message_part order by id");
            for (int i = 1; i <= 3; i++) {
                assertTrue(rs.next());
                assertEquals(day + i, rs.getLong(1));
                assertEquals(day + 1, rs.getLong(2));
                // For i = 2 the text offset is 11 and the body offset is 16: each text is 5 bytes
                // inside its 11-byte slot.
                assertEquals(11 * (i - 1), rs.getInt(3));
                assertEquals(11 * (i - 1) + 5, rs.getInt(4));
            }
            // Messages 1 to 3 still carry their own id as message_data_id, while messages 4 and 5
            // point at day + 100, so the count is 3.
            rs = statement.executeQuery("select count(*) from fr_message where message_data_id = id");
            rs.next();
            assertEquals(3, rs.getInt(1));
            rs = statement.executeQuery("select source_date, message_type_id, message_count, finished_at from fr_message_repack_log");
            assertTrue(rs.next());
            assertEquals("2020-01-01", rs.getDate(1).toString());
            assertEquals(7, rs.getInt(2));
            // The count is 3, not 5: the two messages on the xz record are not counted.
            assertEquals(3, rs.getInt(3));
            assertNotNull(rs.getTimestamp(4));
            // With DB_CLOSE_DELAY=-1 the database would otherwise keep these tables and rows for
            // the rest of the JVM.
            statement.execute("DROP ALL OBJECTS");
        } finally {
            // Closes the pool's connections once the checks and the cleanup are done, even if an
            // assertion failed.
            pool.dispose();
        }
    }
}
