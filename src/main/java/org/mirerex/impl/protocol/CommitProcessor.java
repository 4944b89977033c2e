/*
 * Persists a batch of protocol messages to the journal database as one commit step. process
 * records each top-level message id on the journal record and groups messages that have an outer
 * message under that outer message object. For each top-level message that is not an
 * acknowledgement, it batches one fr_message row, plus one row per grouped inner message. The text
 * and body bytes of all these rows go into one shared buffer, and each row stores offsets and
 * sizes into it. The buffer is then LZ4-compressed and written as a single fr_message_data row.
 * Message type ids are checked against a cached set and inserted into fr_message_type when first
 * seen.
 */
package org.mirerex.impl.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.impl.persistence.JournalRecord;
import org.mirerex.persistence.StatementDef;
import org.mirerex.protocol.MessageType;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.mask.MaskedTextBuilder;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Compression;
import org.mirerex.util.Flake;
import org.mirerex.util.MapUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds caches and the current context across calls, so an instance carries state from one batch
 * to the next. process must set context before getMessageTypeId or the type-table helpers run.
 */
class CommitProcessor implements BatcherEx.ProcessorEx<ProtocolMessage, ProcessingContext.CommitContext, SQLException> {

    private static final Logger log = LoggerFactory.getLogger("org.mirerex.Message");
    private static final byte[] EMPTY_BODY = new byte[0];
    private Gson gson = new Gson();
    /**
     * Ids known to exist in fr_message_type. Only loadMessageTypes adds to this set, by reading
     * the table.
     */
    private Set<Integer> messageTypes = new HashSet<>();
    /**
     * Ids this instance inserted during the current process call. The set is cleared at the start
     * of each batch and, while non-empty, is checked in place of reloading the table.
     */
    private Set<Integer> dirtyMessageTypes = new HashSet<>();
    private Flake flake = Flake.newThreadLocalInstance();
    private ProcessingContext.CommitContext context;
    private MaskedTextBuilder textBuilder = new MaskedTextBuilder();

    @Override
    public void process(ProtocolMessage[] messages, int len, ProcessingContext.CommitContext context) throws SQLException {
        // Stored because loadMessageTypes and registerMessageType receive only an id and need this
        // context to reach the connection.
        this.context = context;
        JournalRecord journalRecord = ((ProcessingContextImpl.CommitContext) context).getJournalRecord();
        Connection connection = context.getConnection();
        try (PreparedStatement insertMessage = new InsertMessageStatementDef().prepareStatement(connection)) {

            try (PreparedStatement insertMessageData = new InsertMessageDataStatementDef().prepareStatement(connection)) {
                // One id per batch, shared by every row as message_data_id and used as the key of
                // the single fr_message_data row.
                long messageDataId = flake.nextLong();
                ByteArrayOutputStream messageDataStream = new ByteArrayOutputStream();
                dirtyMessageTypes.clear();
                // Keyed by object identity, so distinct outer messages that compare equal keep
                // separate lists. Example: inner messages A and B both pointing at outer X give
                // inner.get(X) = [A, B].
                Map<Object, List<ProtocolMessage>> inner = new IdentityHashMap<>();
                for (int i = 0; i < len; i++) {
                    ProtocolMessage pm = messages[i];
                    if (pm.getOuterMessage() != null) {
                        MapUtil.getArrayList(inner, pm.getOuterMessage()).add(pm);
                    }
                }
                // Only top-level messages are journaled and written here; inner messages reach the
                // table only through their outer's list. Acknowledgements are journaled but get no
                // row.
                for (int i = 0; i < len; i++) {
                    ProtocolMessage pm = messages[i];
                    if (pm.getOuterMessage() == null) {
                        if (pm.isIncoming()) {
                            journalRecord.addIncomingId(pm.getId());
                        } else {
                            journalRecord.addOutgoingId(pm.getId());
                        }
                        if (!pm.isAcknowledgement()) {
                            addMessage(insertMessage, pm, messageDataId, messageDataStream, inner.get(pm.getMessage()));
                        }
                    }
                }

                // If no rows were added, the buffer stays empty and no fr_message_data row is
                // written.
                insertMessage.executeBatch();
                if (messageDataStream.size() > 0) {
                    insertMessageData.setLong(1, messageDataId);
                    // raw_size keeps the uncompressed length next to the packed bytes, and the alg
                    // column records that lz4 was used.
                    insertMessageData.setInt(2, messageDataStream.size());
                    insertMessageData.setBytes(3, Compression.lzFast().pack(messageDataStream.toByteArray()));
                    insertMessageData.setByte(4, Compression.Alg.lz4.getCode());
                    insertMessageData.executeUpdate();
                }

            }
        }
    }

    private void addMessage(PreparedStatement insertMessage, ProtocolMessage pm, long messageDataId,
                            ByteArrayOutputStream messageDataStream, List<ProtocolMessage> inner) throws SQLException {
        Flow.Id flowId = pm.getFlowId();
        // A message without a flow gets a freshly generated trx id so its row still has one.
        long trxId = flowId != null ? flowId.getTrxId() : flake.nextLong();
        insertMessage.setLong(1, flake.nextLong(trxId));
        insertMessage.setInt(2, getMessageTypeId(pm));
        insertMessage.setTimestamp(3, new Timestamp(pm.getTimestamp()));
        insertMessage.setString(4, pm.getRemoteAddress());
        insertMessage.setLong(5, trxId);
        insertMessage.setLong(6, pm.getId());
        insertMessage.setLong(7, messageDataId);
        try {
            // Offsets are taken from the buffer size just before each write. Example: with 100
            // bytes already buffered, a 20-byte text and a 50-byte body give text_offset 100,
            // text_size 20, body_offset 120, body_size 50.
            byte[] text = getTextBytes(pm);
            insertMessage.setInt(8, messageDataStream.size());
            insertMessage.setInt(9, text.length);
            messageDataStream.write(text);

            byte[] body = pm.getBody();
            // A null body is stored as zero bytes so that the offset and size still describe a
            // valid range.
            if (body == null) {
                body = EMPTY_BODY;
            }
            int bodyOffset = messageDataStream.size(), bodyLength = body.length;
            insertMessage.setInt(10, bodyOffset);
            insertMessage.setInt(11, bodyLength);
            insertMessage.setBoolean(12, pm.isIncoming());
            messageDataStream.write(body);
            insertMessage.addBatch();

            if (log.isTraceEnabled()) {
                String bodyText = "";
                if (pm.getBody() != null) {
                    try {
                        bodyText = new String(pm.getBody(), StandardCharsets.UTF_8);
                    } catch (Exception e) {
                    }
                }
                log.trace("{} {} {}\n{}\n", pm.isIncoming() ? "<<<" : ">>>", pm.getRemoteAddress() != null ? pm.getRemoteAddress() : "",
                        pm.getMessage() != null ? pm.getMessage().getClass().getName() : "", bodyText, pm.getError());
            }

            // Inner messages reuse the outer's bodyOffset and bodyLength, so that body is stored
            // once. Each inner row appends its own text and uses its own trx id, type, id and
            // direction, but takes the outer's timestamp and remote address.
            if (inner != null) {
                for (ProtocolMessage ipm : inner) {
                    long innerTrxId = ipm.getFlowId().getTrxId();
                    insertMessage.setLong(1, flake.nextLong(innerTrxId));
                    insertMessage.setInt(2, getMessageTypeId(ipm));
                    insertMessage.setTimestamp(3, new Timestamp(pm.getTimestamp()));
                    insertMessage.setString(4, pm.getRemoteAddress());
                    insertMessage.setLong(5, innerTrxId);
                    insertMessage.setLong(6, ipm.getId());
                    insertMessage.setLong(7, messageDataId);
                    byte[] innerText = getTextBytes(ipm);
                    insertMessage.setInt(8, messageDataStream.size());
                    insertMessage.setInt(9, innerText.length);
                    messageDataStream.write(innerText);
                    insertMessage.setInt(10, bodyOffset);
                    insertMessage.setInt(11, bodyLength);
                    insertMessage.setBoolean(12, ipm.isIncoming());
                    insertMessage.addBatch();
                }
            }

        } catch (IOException e) {
            log.error("Failed to log message", e);
        }
    }

    /**
     * Non-error messages use their precomputed text, or text built from the message object when
     * none is set. Errors become a JSON object holding the cause's class, message and stack trace
     * plus beforeDataSent. Any Throwable yields an empty array, which is recorded as zero-length
     * text.
     */
    private byte[] getTextBytes(ProtocolMessage pm) {
        try {
            if (!pm.isError()) {
                String text = pm.getText();
                if (text == null) {
                    text = textBuilder.build(pm.getMessage());
                }
                return text.getBytes(StandardCharsets.UTF_8);
            } else {
                Throwable error = pm.getError().getCause();
                JsonObject json = new JsonObject();
                json.addProperty("class", error.getClass().getName());
                json.addProperty("message", error.getMessage());
                json.addProperty("beforeDataSent", pm.getError().wasThrownBeforeDataSent());
                Writer sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                json.addProperty("stacktrace", sw.toString());
                return json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            log.error("Unable to build message text", e);
            return new byte[0];
        }
    }

    private int getMessageTypeId(ProtocolMessage pm) throws SQLException {
        int id;
        Object pmMessage = pm.getMessage();
        if (pm.isError()) {
            Class<? extends Protocol> protocolClass = pm.getProtocolInstance().getProtocolClass();
            Participant participant = protocolClass.getAnnotation(Participant.class);
            if (participant == null) {
                log.warn("@MessageType annotation not found for protocol {}", protocolClass.getName());
                return -1;
            }
            id = participant.id();
        } else {
            Class<?> messageClass = pmMessage.getClass();
            MessageType messageType = messageClass.getAnnotation(MessageType.class);
            if (messageType == null) {
                log.warn("@MessageType annotation not found for class {}", messageClass.getName());
                return -1;
            }
            id = messageType.id();
        }
        // A cache miss reloads the table only if nothing was registered in this batch; otherwise
        // the dirty set is consulted. Ids inserted here are kept out of messageTypes, so the dirty
        // set stops a second insert within the batch. The next batch, starting with an empty dirty
        // set, picks those ids up by reloading.
        boolean messageTypeFound = messageTypes.contains(id);
        if (!messageTypeFound) {
            if (dirtyMessageTypes.isEmpty()) {
                loadMessageTypes();
                messageTypeFound = messageTypes.contains(id);
            } else {
                messageTypeFound = dirtyMessageTypes.contains(id);
            }
            // Repeats registration until the id is confirmed, either by a successful insert or by
            // finding it after a duplicate-key reload.
            while (!messageTypeFound) {
                messageTypeFound = registerMessageType(id);
            }
        }
        return id;
    }

    private void loadMessageTypes() throws SQLException {
        try (PreparedStatement ps = new SelectMessageTypesStatementDef().prepareStatement(context.getConnection())) {
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                messageTypes.add(id);
            }
        }
    }

    private boolean registerMessageType(int id) throws SQLException {
        // Column values come from MessageRegistry's info for this id.
        MessageRegistry.MessageTypeInfo messageTypeInfo = MessageRegistry.getMessageTypeInfo(id);
        try {
            try (PreparedStatement ps = new InsertMessageTypeStatementDef().prepareStatement(context.getConnection())) {
                ps.setInt(1, messageTypeInfo.id);
                ps.setString(2, messageTypeInfo.title);
                ps.setString(3, messageTypeInfo.summary);
                ps.setString(4, messageTypeInfo.type);
                ps.setString(5, gson.toJson(messageTypeInfo.views));
                ps.setString(6, messageTypeInfo.charset);
                // The participant columns are filled only when the info carries a participantId;
                // otherwise columns 7 to 11 are set to SQL NULL.
                if (messageTypeInfo.participantId != null) {
                    ps.setString(7, messageTypeInfo.participantTitle);
                    ps.setString(8, messageTypeInfo.participantColor);
                    ps.setString(9, messageTypeInfo.participantType);
                    ps.setString(10, messageTypeInfo.participantCharset);
                    ps.setString(11, messageTypeInfo.participantErrorMessage);
                } else {
                    for (int i = 7; i <= 11; i++) {
                        ps.setNull(i, Types.VARCHAR);
                    }
                }
                ps.executeUpdate();
                dirtyMessageTypes.add(id);
                return true;
            }
        } catch (SQLException e) {
            // A duplicate key means the row already exists, so the table is reloaded and the
            // result reports whether the id is now known.
            if (Database.isDuplicateKeyError(e)) {
                // if this is not a first message type registration
                loadMessageTypes();
                return messageTypes.contains(id);

            } else {
                throw e;
            }
        }
    }

    private static class InsertMessageStatementDef extends StatementDef {

        @Override
        public String buildSql() {
            // The twelve placeholders match the parameter indexes 1 to 12 that addMessage sets.
            return "insert into fr_message (id, message_type_id, ts, remote_address, trx_id, protocol_message_id, message_data_id, " +
                    "text_offset, text_size, body_offset, body_size, incoming) " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }
    }

    private static class InsertMessageDataStatementDef extends StatementDef {

        @Override
        public String buildSql() {
            return "insert into fr_message_data (id, raw_size, bytes, alg) " +
                    "values (?, ?, ?, ?)";
        }
    }

    private static class InsertMessageTypeStatementDef extends StatementDef {

        @Override
        public String buildSql() {
            return "insert into fr_message_type (id, title, summary, type, views, charset, " +
                    "participant_title, participant_color, participant_type, participant_charset, participant_error_message) " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }
    }

    private static class SelectMessageTypesStatementDef extends StatementDef {

        @Override
        public String buildSql() {
            // Only ids are read, since existence is all getMessageTypeId checks.
            return "select id from fr_message_type";
        }
    }


    /**
     * Matches 13 to 19 digits starting with 4, 5 or 6, with a non-digit required on each side.
     * Because those flanking characters are consumed, a sequence at the very start or end of the
     * input does not match.
     */
    private static final Pattern DIGITS = Pattern.compile("\\D(?<digits>[4-6]\\d{12,18})\\D");

    private void checkForPlainCardNumbers(byte[] bytes) {
        // ISO_8859_1 maps each byte to exactly one char, so match positions equal byte offsets in
        // the input.
        String input = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher matcher = DIGITS.matcher(input);
        int start = 0;
        while (matcher.find(start)) {
            String digits = matcher.group("digits");
            if (verifyLuhn(digits)) {
                log.warn("PAN like digit sequence detected: " + digits + " at " + matcher.start("digits") + "\n" + input);
            }
            // Searching resumes after the trailing non-digit of the previous match.
            start = matcher.end();
        }
    }

    /**
     * Luhn check: from the rightmost digit, every second digit is doubled, and n % 10 + 1 reduces
     * doubled values 10 to 18 to their digit sum. Example: "79927398713" sums to 70, so it returns
     * true. Any non-digit character returns false.
     */
    private static boolean verifyLuhn(String value) {
        int length = value.length();
        int sum = 0;
        boolean alternate = false;
        for (int i = length - 1; i >= 0; i--) {
            int n = Character.digit(value.charAt(i), 10);
            if (n == -1) return false;
            if (alternate) {
                n <<= 1;
                if (n > 9) n = n % 10 + 1;
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }


}
