/*
 * Writes a batch of events to the database in a single pass. Each event becomes one fr_event row.
 * The JSON text and stack trace of every event in the batch are appended to one shared byte
 * buffer, which is packed and stored as a single fr_event_data row. Each fr_event row points into
 * that buffer through the shared data id plus offset and size pairs, measured on the unpacked
 * bytes. Before a row is bound, the event's type id is checked against a cached set loaded from
 * fr_event_type and inserted there if absent. The helpers that reach the database get their
 * connection from the context stored by process, so they rely on process having run first.
 */
package org.mirerex.impl;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import org.mirerex.Database;
import org.mirerex.Event;
import org.mirerex.EventType;
import org.mirerex.ProcessingContext;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Compression;
import org.mirerex.util.Flake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCommitProcessor implements BatcherEx.ProcessorEx<Event, ProcessingContext.CommitContext, SQLException> {
    private static final Logger log = LoggerFactory.getLogger(EventCommitProcessor.class);

    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * Type ids seen in fr_event_type. The set is filled only by loadEventTypes, kept across calls
     * to process, and never shrunk.
     */
    private Set<Integer> eventTypes = new HashSet<>();
    /**
     * Type ids this processor inserted during the current call to process. A non-empty set means
     * the table was already consulted in this batch, so getEventTypeId checks here instead of
     * reloading.
     */
    private Set<Integer> dirtyEventTypes = new HashSet<>();

    private Flake flake = Flake.newThreadLocalInstance();
    private ProcessingContext.CommitContext context;
    private Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategyImpl())
            .create();

    @Override
    public void process(Event[] events, int count, ProcessingContext.CommitContext context) throws SQLException {
        // Kept in a field because loadEventTypes and registerEventType, reached from addEvent,
        // need its connection.
        this.context = context;

        Connection connection = context.getConnection();
        try (PreparedStatement insertEvent = new InsertEventStatementDef().prepareStatement(connection)) {
            try (PreparedStatement insertEventData = new InsertEventDataStatementDef().prepareStatement(connection)) {
                // One data id is shared by every event in the batch, so all fr_event rows written
                // here reference the same fr_event_data row.
                long eventDataId = flake.nextLong();
                ByteArrayOutputStream eventDataStream = new ByteArrayOutputStream();
                dirtyEventTypes.clear();

                for (int i = 0; i < count; i++)
                    addEvent(insertEvent, events[i], eventDataId, eventDataStream);

                insertEvent.executeBatch();

                // With count zero nothing is written to the buffer, so no data row is inserted.
                // raw_size stores the unpacked length, the space that the offsets in fr_event
                // index into.
                if (eventDataStream.size() > 0) {
                    insertEventData.setLong(1, eventDataId);
                    insertEventData.setInt(2, eventDataStream.size());
                    insertEventData.setBytes(3, Compression.lzFast().pack(eventDataStream.toByteArray()));
                    insertEventData.executeUpdate();
                }
            }
        }
    }

    /**
     * The offset of each part is the buffer size just before that part is written. For example,
     * after 100 existing bytes, a 40-byte text gets offset 100 and size 40, and a following
     * 300-byte trace gets offset 140 and size 300.
     */
    private void addEvent(PreparedStatement insertEvent, Event event, long eventDataId,
                          ByteArrayOutputStream eventDataStream) throws SQLException {
        Long trxId;
        long eventId;

        // Events tied to a flow draw their id from the flake using the transaction id. Otherwise a
        // plain id is taken and trx_id is bound as SQL NULL through setObject with the BIGINT
        // type.
        if (event.getFlowId() != null) {
            trxId = event.getFlowId().getTrxId();
            eventId = flake.nextLong(trxId);
        } else {
            trxId = null;
            eventId = flake.nextLong();
        }

        insertEvent.setLong(1, eventId);
        insertEvent.setInt(2, getEventTypeId(event));
        insertEvent.setTimestamp(3, new Timestamp(event.getTimestamp()));
        insertEvent.setObject(4, trxId, Types.BIGINT);
        insertEvent.setInt(5, event.getLevel().getCode());
        insertEvent.setLong(6, eventDataId);

        try {
            byte[] text = getText(event);
            insertEvent.setInt(7, eventDataStream.size());
            insertEvent.setInt(8, text.length);
            eventDataStream.write(text);

            byte[] body = getStackTrace(event);
            insertEvent.setInt(9, eventDataStream.size());
            insertEvent.setInt(10, body.length);
            eventDataStream.write(body);
        } catch (IOException e) {
            log.error("Failed to log event", e);
        }
        insertEvent.addBatch();
    }

    /**
     * Gson serializes the event minus fields declared in Event itself. The exception's class name
     * and message are then added as an exception object, and the JSON is encoded as UTF-8.
     */
    private byte[] getText(Event event) {
        JsonObject result = (JsonObject) gson.toJsonTree(event);

        Throwable exception = event.getException();
        if (exception != null) {
            JsonObject json = new JsonObject();
            json.addProperty("class", exception.getClass().getName());
            json.addProperty("message", exception.getMessage());

            result.add("exception", json);
        }

        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Without an exception, the shared empty array gives a stacktrace size of zero. Otherwise the
     * text is what printStackTrace prints, encoded through a PrintStream with the platform default
     * charset.
     */
    private byte[] getStackTrace(Event event) {
        Throwable exception = event.getException();
        if (exception == null)
            return EMPTY_BODY;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        exception.printStackTrace(new PrintStream(baos));

        return baos.toByteArray();
    }

    /**
     * Unannotated events are logged and stored with type id -1, with no registration. For
     * annotated events the table is reloaded at most once per batch, through the empty dirty set.
     * The loop then keeps calling registerEventType until the id is known to exist.
     */
    private int getEventTypeId(Event event) throws SQLException {
        EventType eventType = event.getClass().getAnnotation(EventType.class);
        if (eventType == null) {
            log.warn("Event not annotated with EventType found: {}", event.getClass().getName());
            return -1;
        }

        int id = eventType.id();

        boolean eventTypeFound = eventTypes.contains(id);
        if (!eventTypeFound) {
            if (dirtyEventTypes.isEmpty()) {
                loadEventTypes();
                eventTypeFound = eventTypes.contains(id);
            } else {
                eventTypeFound = dirtyEventTypes.contains(id);
            }

            while (!eventTypeFound)
                eventTypeFound = registerEventType(id);
        }

        return id;
    }

    /**
     * Adds every id found in fr_event_type to the cache. Rows added by other writers show up here
     * after a reload.
     */
    private void loadEventTypes() throws SQLException {
        try (PreparedStatement ps =
                     new StatementDef.Simple("Select event types", "select id from fr_event_type")
                             .prepareStatement(context.getConnection())) {

            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                eventTypes.add(id);
            }
        }
    }

    /**
     * Inserts the title and summary held by EventRegistry for the id. On a duplicate key, another
     * writer got there first, so the cache is reloaded and the result reports whether the id is
     * now visible; false makes the caller try again. Any other SQL error propagates.
     */
    private boolean registerEventType(int id) throws SQLException {
        EventRegistry.EventTypeInfo eventTypeInfo = EventRegistry.getEventType(id);

        try (PreparedStatement ps =
                     new StatementDef.Simple("Insert event type", "insert into fr_event_type (id, title, summary) values (?, ?, ?)")
                             .prepareStatement(context.getConnection())) {

            ps.setInt(1, eventTypeInfo.id);
            ps.setString(2, eventTypeInfo.title);
            ps.setString(3, eventTypeInfo.summary);
            ps.executeUpdate();
            dirtyEventTypes.add(id);
            return true;
        } catch (SQLException e) {
            if (Database.isDuplicateKeyError(e)) {
                loadEventTypes();
                return eventTypes.contains(id);
            } else {
                throw e;
            }
        }
    }

    /**
     * Fields declared directly in Event are skipped, so the JSON holds only subclass fields.
     * Timestamp, level and exception go to their own columns or to the exception object instead.
     */
    private static class ExclusionStrategyImpl implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass().equals(Event.class);
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    private static class InsertEventStatementDef extends StatementDef.Simple {
        private InsertEventStatementDef() {
            // LEVEL is quoted so it is read as a column name rather than a keyword.
            super("Insert event",
                    "insert into fr_event(id, event_type_id, ts, trx_id, \"LEVEL\", event_data_id, text_offset, text_size, " +
                            "stacktrace_offset, stacktrace_size) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
    }

    private static class InsertEventDataStatementDef extends StatementDef.Simple {
        private InsertEventDataStatementDef() {
            // Bound with the batch's shared data id, the unpacked buffer length, and the buffer
            // packed by Compression.lzFast.
            super("Insert event data", "insert into fr_event_data (id, raw_size, bytes) values (?, ?, ?)");
        }
    }
}
