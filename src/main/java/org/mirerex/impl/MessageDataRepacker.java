/*
 * Repacks stored message payloads day by day: for each day old enough and each message type, it
 * reads that day's messages in (text_size, id) order and unpacks each text and body from its lz4
 * data record into one shared xz stream. When the raw size passes a threshold or the rows run out,
 * it writes the packed blob as a new data record, repoints the messages' data id and offsets, and
 * records the chunk in fr_message_repack_log, all in one transaction. The newest finished log row
 * is the resume point, giving day, type and last (text_size, id). With inplaceMode false as set
 * here, rows are copied into fr_message_part and fr_message_data_part instead of being changed in
 * place.
 */
package org.mirerex.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.mirerex.util.Compression;
import org.mirerex.util.EncryptedProperties;
import org.mirerex.util.FastByteArrayOutputStream;
import org.mirerex.util.Flake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tukaani.xz.BasicArrayCache;

@SuppressWarnings("CatchMayIgnoreException")
public class MessageDataRepacker {
    static {
        // Runs before the static logger field below is initialised, so Logback picks up this
        // file's own configuration unless one was already given on the command line.
        if (System.getProperty("logback.configurationFile") == null) {
            System.setProperty("logback.configurationFile", "logback-MessageDataRepacker.xml");
        }
    }

    private static final Logger log = LoggerFactory.getLogger(MessageDataRepacker.class);

    /**
     * Property keys are prefixed with the simple class name, e.g. "MessageDataRepacker.sinceDate".
     */
    private static final String PROP_PREFIX = MessageDataRepacker.class.getSimpleName() + ".";
    private static final String PROP_MODE = PROP_PREFIX + "mode";
    private static final String PROP_SINCE = PROP_PREFIX + "sinceDate";
    private static final String PROP_UNTIL = PROP_PREFIX + "untilDate";
    private static final String PROP_PACK_SIZE_THRESHOLD = PROP_PREFIX + "packSizeThreshold";
    private static final String PROP_DONT_TOUCH_RECENT_DAYS = PROP_PREFIX + "dontTouchRecentDays";
    /**
     * Loaded on first use and then kept for the whole run; main runs on a single thread.
     */
    private static Properties properties = null;

    private static Properties getProperties() {
        if (properties == null) {
            try {
                // Read from the classpath resource ecp.properties; any load failure surfaces as an
                // unchecked IllegalStateException, which ends main.
                properties = new EncryptedProperties(MessageDataRepacker.class.getClassLoader(), "ecp.properties");
            } catch (IOException | GeneralSecurityException error) {
                throw new IllegalStateException(error);
            }
        }
        return properties;
    }

    private static String getProp(String name) {
        return getProperties().getProperty(name);
    }

    /**
     * Expects ISO form such as 2020-01-31; a missing key gives null, and a malformed value throws
     * DateTimeParseException.
     */
    private static LocalDate getDateProp(String name) {
        String value = getProp(name);
        return value != null ? LocalDate.parse(value) : null;
    }

    /**
     * The boxed getters return null for a missing key, while the overloads with a default return
     * that default; a non-numeric value throws NumberFormatException in both.
     */
    private static Long getLongProp(String name) {
        String value = getProp(name);
        return value != null ? Long.valueOf(value) : null;
    }

    private static long getLongProp(String name, long def) {
        String value = getProp(name);
        return value != null ? Long.parseLong(value) : def;
    }

    private static Integer getIntProp(String name) {
        String value = getProp(name);
        return value != null ? Integer.valueOf(value) : null;
    }

    private static int getIntProp(String name, int def) {
        String value = getProp(name);
        return value != null ? Integer.parseInt(value) : def;
    }

    /**
     * Builds a fresh pool from the jdbc.url, jdbc.username and jdbc.password properties on every
     * call; main calls it once and holds the one connection for the whole run.
     */
    private static Connection getDbConnection() throws SQLException {
        PoolDataSource dataSource = PoolDataSourceFactory.getPoolDataSource();
        dataSource.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
        dataSource.setURL(getProp("jdbc.url"));
        dataSource.setUser(getProp("jdbc.username"));
        dataSource.setPassword(getProp("jdbc.password"));
        return dataSource.getConnection();
    }

    public static void main(String[] args) throws Exception {
        try (Connection connection = getDbConnection()) {
            // Resume cursor: type 0 starts at the first type, and a text size of -1 with id 0
            // makes the keyset filter below match every row, since text_size > -1 holds for any
            // size of zero or more.
            long messageType = 0;
            int lastTextSize = -1;
            long lastMessageId = 0;

            LocalDate date = null;
            // An explicit sinceDate overrides the log and leaves the cursor at its defaults, so
            // that whole day is redone from its first type.
            LocalDate startDate = getDateProp(PROP_SINCE);
            if (startDate != null) {
                date = startDate;
            } else {
                // Only finished chunks count, so a chunk whose transaction failed leaves no resume
                // point and is redone; setMaxRows(1) keeps just the most recent one.
                try (PreparedStatement statement = connection.prepareStatement(
                        "select source_date, message_type_id, last_text_size, last_message_id from fr_message_repack_log where finished_at is not null order by finished_at desc")) {
                    statement.setFetchSize(1);
                    statement.setMaxRows(1);
                    try (ResultSet rs = statement.executeQuery()) {
                        if (rs.next()) {
                            date = rs.getDate(1).toLocalDate();
                            messageType = rs.getLong(2);
                            lastTextSize = rs.getInt(3);
                            lastMessageId = rs.getLong(4);
                            log.info("Continuing from date {}, type {}, textSize {} and messageId {}", date, messageType,
                                    lastTextSize, lastMessageId);
                        }
                    }
                }
                // With no finished log row either, start at the day of the smallest message id.
                if (date == null) {
                    try (Statement statement = connection.createStatement()) {
                        try (ResultSet rs = statement.executeQuery("select min(id) from fr_message")) {
                            if (rs.next()) {
                                long minId = rs.getLong(1);
                                // min() yields a single NULL row when the table is empty
                                if (rs.wasNull()) {
                                    log.error("FR_MESSAGE is empty!");
                                    return;
                                }
                                date = Flake.dateForId(minId);
                            } else {
                                log.error("FR_MESSAGE is empty!");
                                return;
                            }
                        }
                    }
                }
            }
            // Null on the first pass so the start date computed above is used; after that each
            // pass moves date to the previous day's exclusive end.
            LocalDate until = null;
            LocalDate finishDate = getDateProp(PROP_UNTIL);
            int dontTouchRecentDays = getIntProp(PROP_DONT_TOUCH_RECENT_DAYS, 61);
            while (true) {
                if (until != null) {
                    date = until;
                }
                // The until date is exclusive and matched only by equality; if the start is
                // already past it, the loop runs on until the recent-days guard stops it.
                if (date.equals(finishDate)) {
                    log.info("Stopping at until date {}", finishDate);
                    return;
                }
                // With the default 61, a day 62 days before today is processed (62 - 61 leaves it
                // one day before today), while a day 61 days back is not, so the run stops there.
                if (date.plusDays(dontTouchRecentDays).compareTo(LocalDate.now()) >= 0) {
                    log.info("Stopping at {} to preserve {} recent days", date, dontTouchRecentDays);
                    return;
                }
                // Exclusive upper bound for this day's id range and the date of the next pass.
                until = date.plusDays(1);
                Instant dayStartTs = Instant.now();
                long dailyCount = 0;
                long dailyRawSize = 0;
                long dailyPackedSize = 0;
                boolean inplaceMode = false;
                log.info("Processing messages for whole date {}", date);
                // Types come in ascending id order, so on the resumed day only types below the
                // saved one are skipped; the finally block resets messageType to 0, so on later
                // days no type is skipped.
                for (long msgType : getMessageTypes(connection)) {
                    if (msgType < messageType) continue;
                    messageType = msgType;
                    log.info("Processing messages for date {} of type {}", date, msgType);
                    try (PreparedStatement insertLogStatement = connection.prepareStatement(
                            "insert into fr_message_repack_log(id, source_date, message_type_id, started_at)" +
                                    " values(?, ?, ?, ?)");
                         PreparedStatement updateLogStatement = connection.prepareStatement(
                                 "update fr_message_repack_log set finished_at = ?, message_data_id = ?, raw_size = ?, packed_size = ?, message_count = ?," +
                                         "    last_message_id = ?, last_text_size = ?, last_message_unpack_millis = ? where id = ?");
                         PreparedStatement statement = connection.prepareStatement(
                                 "select id, message_data_id, text_offset, text_size, body_offset, body_size, ts from fr_message" +
                                         " where message_type_id = ? and id >= ? and id < ?" +
                                         "    and (text_size > ? or text_size = ? and id > ?) order by text_size, id",
                                 ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                         PreparedStatement updateMessageInplaceStatement =
                                 connection.prepareStatement(
                                         "update fr_message set message_data_id = ?, text_offset = ?, body_offset = ?" +
                                                 " where id = ?");
                         PreparedStatement addDataInplaceStatement = connection.prepareStatement(
                                 "insert into fr_message_data(id, raw_size, bytes, alg)" +
                                         " values(?, ?, ?, ?)");
                         PreparedStatement insertMessagePartStatement = connection.prepareStatement(
                                 "insert into fr_message_part select * from fr_message where id = ?");
                         PreparedStatement updateMessagePartStatement = connection.prepareStatement(
                                 "update fr_message_part set message_data_id = ?, text_offset = ?, body_offset = ?" +
                                         " where id = ?");
                         PreparedStatement addDataPartStatement = connection.prepareStatement(
                                 "insert into fr_message_data_part(id, raw_size, bytes, alg)" +
                                         " values(?, ?, ?, ?)")) {
                        // Chosen once per type; with inplaceMode false the offsets are written to
                        // the fr_message_part copies.
                        PreparedStatement updateMessageStatement =
                                inplaceMode ? updateMessageInplaceStatement : updateMessagePartStatement;
                        // Ids are bounded by the lowest id of this day and the lowest id of the
                        // next day, so only messages created on this day are read.
                        statement.setFetchSize(1000);
                        statement.setLong(1, messageType);
                        statement.setLong(2, Flake.minForDate(date));
                        statement.setLong(3, Flake.minForDate(until));
                        // Keyset continuation matching the order by: with last size 120 and id
                        // 500, rows with text_size 121 and up qualify, plus size 120 only with id
                        // above 500.
                        statement.setInt(4, lastTextSize);
                        statement.setInt(5, lastTextSize);
                        statement.setLong(6, lastMessageId);

                        // readCount counts rows read since the last flush, skipped ones included,
                        // and drives log-row creation; packCount counts only messages actually
                        // packed into the current chunk.
                        int dailyTypeCount = 0;
                        long dailyTypeRawSize = 0;
                        int packSize = 0;
                        int readCount = 0;
                        int packCount = 0;
                        Integer lastBodySize = null;
                        // Remembers a data record already found to be non-lz4, so following
                        // messages sharing it are skipped without fetching the record again.
                        long reCompressedMessageDataId = 0;
                        // Zero means no chunk is open; otherwise it holds the id for the new data
                        // record, taken from the chunk's first packed message.
                        long newDataId = 0;
                        long logId = 0;

                        // Each chunk gets its own buffer and xz stream; they are replaced after
                        // every flush that has more rows to follow.
                        FastByteArrayOutputStream dataBuffer =
                                new FastByteArrayOutputStream(16384, BasicArrayCache.getInstance());
                        Compression compression = Compression.xzHigh();
                        OutputStream xzStream = compression.newCompressingStream(dataBuffer);
                        try {
                            try (ResultSet rs = statement.executeQuery()) {
                                while (rs.next()) {
                                    // At the start of each chunk a log row is inserted with
                                    // autocommit on, so it is stored even if the chunk's
                                    // transaction later rolls back; autocommit was left off by the
                                    // previous commit, hence the reset.
                                    if (readCount == 0) {
                                        connection.setAutoCommit(true);
                                        logId = Flake.staticNextLong();
                                        insertLogStatement.setLong(1, logId);
                                        insertLogStatement.setDate(2, Date.valueOf(date));
                                        insertLogStatement.setLong(3, messageType);
                                        insertLogStatement.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
                                        insertLogStatement.executeUpdate();
                                    }
                                    int idx = 0;
                                    long messageId = rs.getLong(++idx);
                                    long messageDataId = rs.getLong(++idx);
                                    int textOffset = rs.getInt(++idx);
                                    int textSize = rs.getInt(++idx);
                                    int bodyOffset = rs.getInt(++idx);
                                    int bodySize = rs.getInt(++idx);
                                    Timestamp ts = rs.getTimestamp(++idx);
                                    readCount++;

                                    boolean skip = reCompressedMessageDataId == messageDataId;
                                    // One query per message unless the data id matches the
                                    // remembered recompressed one.
                                    FrMessageData messageData = skip ? null : getMessageData(connection, messageDataId);
                                    if (skip) {
                                        log.trace("Message {} ts {} was already recompressed", messageId, ts);
                                    } else if (messageData == null) {
                                        log.error("Message {} has no data record!", messageId);
                                        skip = true;
                                    } else if (Compression.Alg.forCode(messageData.alg) != Compression.Alg.lz4) {
                                        reCompressedMessageDataId = messageDataId;
                                        log.warn("Message {} ts {} was already recompressed with alg {} in dataId {}",
                                                messageId, ts, messageData.alg, messageDataId);
                                        skip = true;
                                    }

                                    if (!skip) {
                                        // The cursor advances only for packed messages, so the
                                        // saved last message id and text size always point at
                                        // content stored in a new record.
                                        lastMessageId = messageId;
                                        lastTextSize = textSize;
                                        lastBodySize = bodySize;

                                        if (newDataId == 0) {
                                            newDataId = messageId;
                                        }
                                        // The original row is copied to the part table first, so
                                        // the update batch below changes the copy with the new
                                        // offsets.
                                        if (!inplaceMode) {
                                            insertMessagePartStatement.setLong(1, messageId);
                                            insertMessagePartStatement.addBatch();
                                        }
                                        // Offsets are positions in the new uncompressed stream,
                                        // with text then body back to back: with text 100 and body
                                        // 50, text_offset is 0, body_offset 100, and the next
                                        // message starts at 150.
                                        updateMessageStatement.setLong(1, newDataId);
                                        updateMessageStatement.setInt(2, packSize);
                                        packSize += textSize;
                                        updateMessageStatement.setInt(3, packSize);
                                        packSize += bodySize;
                                        updateMessageStatement.setLong(4, messageId);
                                        updateMessageStatement.addBatch();

                                        packCount++;

                                        // Decodes only the text and body ranges of the old record,
                                        // using its stored raw size, and feeds them into the
                                        // chunk's xz stream.
                                        Compression.lzFast().unpackParts(messageData.bytes, messageData.rawSize,
                                                textOffset, textSize, bodyOffset, bodySize, xzStream);
                                    }

                                    // Read again for every row; the default 2^30 - 1 is 1073741823
                                    // bytes of raw data per chunk.
                                    long packSizeThreshold = getLongProp(PROP_PACK_SIZE_THRESHOLD, (1L << 30) - 1);
                                    // packSize is compared as unsigned, so a total that wrapped
                                    // past 2^31 - 1 into a negative int still triggers a flush; a
                                    // chunk with nothing packed is never written.
                                    if ((Integer.toUnsignedLong(packSize) > packSizeThreshold || rs.isLast()) &&
                                            packCount > 0) {
                                        long lastMessageUnpackStarted = System.currentTimeMillis();
                                        // Closing ends the xz stream so the buffer holds complete
                                        // compressed data before its size is taken and it is
                                        // stored.
                                        xzStream.close(); // finish-up compressing
                                        int packedSize = dataBuffer.size();
                                        // Decodes the last message, which lies deepest in the
                                        // stream, from the new blob; the result is not used, the
                                        // time is logged and stored, and a failure here aborts
                                        // before anything is written.
                                        compression.unpackPart(dataBuffer.toByteArray(), packSize,
                                                packSize - lastTextSize - lastBodySize, lastTextSize + lastBodySize);
                                        // A negative packSize means the raw size passed 2^31 - 1;
                                        // setInt below stores that signed value as it is.
                                        if (packSize < 0) {
                                            log.warn("Message id {} of type {} offset exceeds MAXINT: {}", lastMessageId,
                                                    messageType, Integer.toUnsignedString(packSize));
                                        }
                                        long lastMessageUnpackMillis = System.currentTimeMillis() - lastMessageUnpackStarted;
                                        log.info("Last message unpack millis: {}", lastMessageUnpackMillis);

                                        try (InputStream bytes = dataBuffer.getInputStream()) {
                                            {
                                                PreparedStatement addDataStatement =
                                                        inplaceMode ? addDataInplaceStatement : addDataPartStatement;
                                                addDataStatement.setLong(1, newDataId);
                                                addDataStatement.setInt(2, packSize);
                                                addDataStatement.setBlob(3, bytes);
                                                addDataStatement.setByte(4, Compression.Alg.xz.getCode());
                                                log.trace(
                                                        "About to insert into fr_message_data(id, raw_size, length(bytes)) values({}, {}, {})",
                                                        newDataId, Integer.toUnsignedLong(packSize),
                                                        packedSize);

                                                updateLogStatement.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
                                                updateLogStatement.setLong(2, newDataId);
                                                updateLogStatement.setInt(3, packSize);
                                                updateLogStatement.setInt(4, packedSize);
                                                updateLogStatement.setInt(5, packCount);
                                                updateLogStatement.setLong(6, lastMessageId);
                                                updateLogStatement.setInt(7, lastTextSize);
                                                updateLogStatement.setLong(8, lastMessageUnpackMillis);
                                                updateLogStatement.setLong(9, logId);

                                                // The part-row copies, offset updates, new data
                                                // record and log completion commit together; on
                                                // failure they roll back and the exception ends the
                                                // run, leaving the log row unfinished so the next
                                                // run resumes from the previous finished chunk.
                                                connection.setAutoCommit(false);
                                                try {
                                                    if (!inplaceMode) {
                                                        insertMessagePartStatement.executeBatch();
                                                    }
                                                    updateMessageStatement.executeBatch();
                                                    addDataStatement.executeUpdate();
                                                    updateLogStatement.executeUpdate();
                                                    connection.commit();
                                                    log.info(
                                                            "Updated {} messages. Raw data size: {}, packed size: {}, ratio: {}",
                                                            packCount, Integer.toUnsignedLong(packSize), packedSize,
                                                            Integer.toUnsignedLong(packSize) / packedSize);
                                                } catch (Exception error) {
                                                    log.error("Step failed. Last message id: {}", lastMessageId, error);
                                                    try {
                                                        connection.rollback();
                                                    } catch (Exception ignore) {
                                                        error.addSuppressed(ignore);
                                                    }
                                                    throw error;
                                                }
                                            }
                                        }
                                        dailyTypeCount += packCount;
                                        dailyCount += packCount;
                                        dailyTypeRawSize += packSize;
                                        dailyRawSize += packSize;
                                        dailyPackedSize += packedSize;

                                        // Resetting readCount makes the next row open a new log
                                        // row, and a zero newDataId makes the next packed
                                        // message's id name the next record.
                                        packCount = packSize = readCount = 0;
                                        newDataId = 0;

                                        // After the final row no new stream is needed; the finally
                                        // block closes the current one.
                                        if (!rs.isLast()) {
                                            dataBuffer = new FastByteArrayOutputStream(16384, BasicArrayCache.getInstance());
                                            xzStream = compression.newCompressingStream(dataBuffer);
                                        }
                                    }
                                }
                            }
                        } finally {
                            // Also closes the stream when the query or a flush throws.
                            xzStream.close();
                        }
                        if (dailyTypeCount > 0) {
                            log.debug("Processed {} messages of total size {} for type {}", dailyTypeCount,
                                    dailyTypeRawSize, messageType);
                        }
                    } finally {
                        // Runs after every type, even on failure, so the saved resume cursor
                        // applies only to the first type processed on the resumed day.
                        lastTextSize = -1;
                        lastMessageId = messageType = 0;
                    }
                }
                if (dailyCount > 0) {
                    log.info("Daily message count: {}. Raw data size: {}, packed size: {}, ratio: {}", dailyCount,
                            dailyRawSize, dailyPackedSize, dailyRawSize / dailyPackedSize);
                }
                // Duration.toString yields e.g. "PT1M5.2S"; dropping the first two characters logs
                // "1M5.2S".
                log.info("Daily elapsed time: {}", Duration.between(dayStartTs, Instant.now()).toString().substring(2));
            }
        }
    }

    /**
     * Called once per day, so types added during the run are seen from the next day on; ascending
     * order is what the resume skip in main relies on.
     */
    private static List<Long> getMessageTypes(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setFetchSize(1000);
            try (ResultSet rs = statement.executeQuery(
                    "select id from fr_message_type order by id")) {
                List<Long> res = new ArrayList<>(1000);
                while (rs.next()) {
                    res.add(rs.getLong(1));
                }
                log.debug("Loaded {} message types", res.size());
                return res;
            }
        }
    }

    /**
     * One fr_message_data row: rawSize is the uncompressed length passed to the lz4 unpacker, and
     * alg is the algorithm code checked by Compression.Alg.forCode.
     */
    private static class FrMessageData {
        public long id;
        public int rawSize;
        public byte[] bytes;
        public byte alg;

        private FrMessageData(long id, int rawSize, byte[] bytes, byte alg) {
            this.id = id;
            this.rawSize = rawSize;
            this.bytes = bytes;
            this.alg = alg;
        }
    }

    /**
     * Prepares a new statement on each call; returns null when no row exists, and main then logs
     * the message and skips it.
     */
    private static FrMessageData getMessageData(Connection connection, long id) throws SQLException {
        try (PreparedStatement messageDataStatement =
                     connection.prepareStatement("select id, raw_size, bytes, alg from fr_message_data where id = ?")) {
            messageDataStatement.setLong(1, id);
            try (ResultSet rs = messageDataStatement.executeQuery()) {
                if (!rs.next()) {
                    log.error("Message data not found for id {}", id);
                    return null;
                }
                return new FrMessageData(rs.getLong(1), rs.getInt(2), rs.getBytes(3), rs.getByte(4));
            }
        }
    }
}
