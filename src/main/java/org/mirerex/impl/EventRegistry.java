/*
 * Builds a process-wide registry of event types by scanning for classes annotated with EventType,
 * then writes each type's title and summary into the fr_event_type table as one batched update run
 * through the database's retry helper. init must succeed before getEventType or getEventTypes,
 * which otherwise throw IllegalStateException. Scan problems are always logged but only thrown
 * when strict mode is on, so strict mode must be set before init to affect loading.
 */
package org.mirerex.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mirerex.Database;
import org.mirerex.Event;
import org.mirerex.EventType;
import org.mirerex.MireRex;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.ReflectionsHelper;
import org.mirerex.util.UnexpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MireRex.AutoRun(method = "init")
public class EventRegistry {
    private static final Logger log = LoggerFactory.getLogger(EventRegistry.class);

    private Map<Integer, EventTypeInfo> eventTypesInfo = new HashMap<>();
    private static EventRegistry instance = null;
    private static boolean STRICT_MODE = false;

    private EventRegistry() {
    }

    /**
     * The static instance is assigned only after both the scan and the database update succeed, so
     * a failure leaves it null and a later init call tries again from scratch.
     */
    public static void init() {
        if (instance == null) {
            EventRegistry registry = new EventRegistry();
            try {
                log.trace("Loading...");
                registry.loadEvents();
                registry.updateEvents();
                instance = registry;
                log.debug("Loaded {} event types", instance.eventTypesInfo.size());
            } catch (SQLException | InterruptedException e) {
                throw new UnexpectedException(e);
            }
        }
    }

    public static void enableStrictMode() {
        STRICT_MODE = true;
    }

    public static void disableStrictMode() {
        STRICT_MODE = false;
    }

    public static EventTypeInfo getEventType(int id) {
        checkInstance();
        // computeIfAbsent serves only as a lookup here: its mapping function always throws, so an
        // unknown id raises IllegalArgumentException and nothing is ever inserted into the map.
        return instance.eventTypesInfo.computeIfAbsent(id, k -> {
            throw new IllegalArgumentException(String.format("No event type with id %d found", id));
        });
    }

    public static List<EventTypeInfo> getEventTypes() {
        checkInstance();
        // The order of the list follows the HashMap's iteration order, not ascending id order.
        return instance.eventTypesInfo.values().stream().collect(Collectors.toList());
    }

    public static class EventTypeInfo {
        public final int id;
        public final String title;
        public final String summary;

        EventTypeInfo(int id, String title, String summary) {
            this.id = id;
            this.title = title;
            this.summary = summary;
        }

        @Override
        public int hashCode() {
            // Equality and hashing use only the id, so two infos with id 5 but different titles
            // compare equal.
            return id * 31;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventTypeInfo that = (EventTypeInfo) o;
            return id == that.id;
        }

        @Override
        public String toString() {
            return id + ":" + title;
        }
    }

    private void loadEvents() {
        ReflectionsHelper.getTypesAnnotatedWith(EventType.class).forEach(event -> {
            EventType eventType = event.getAnnotation(EventType.class);

            if (!Event.class.isAssignableFrom(event)) {
                String errorMessage = String.format("Annotated event type %s not derived from Event", event.getName());
                logAndThrowError(errorMessage);
            } else {
                putEventTypeInfo(event, eventType);
            }
        });
    }

    private void putEventTypeInfo(Class<?> event, EventType eventType) {
        // put replaces any earlier entry, so with strict mode off a duplicate id is logged and the
        // class scanned later keeps its title and summary in the map.
        if (eventTypesInfo.put(eventType.id(), new EventTypeInfo(eventType.id(), eventType.title(), eventType.summary())) != null) {
            String errorMessage = String.format("Found duplicate @EventType %s with id %d ", event.getName(), eventType.id());
            logAndThrowError(errorMessage);
        }
    }

    private void logAndThrowError(String errorMessage) {
        log.error(errorMessage);
        // With strict mode off, the caller continues, so an annotated class that does not extend
        // Event is simply skipped.
        if (STRICT_MODE) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private void updateEvents() throws SQLException, InterruptedException {
        Database.getInstance()
                .executeWithRetry(connection -> {
                    // The statement is prepared inside the lambda so that each retry attempt uses
                    // the connection it is given.
                    try (PreparedStatement updateEvent = new UpdateEventTypeStatementDef().prepareStatement(connection)) {
                        for (Map.Entry<Integer, EventTypeInfo> eventTypeEntry : eventTypesInfo.entrySet()) {
                            EventTypeInfo eventType = eventTypeEntry.getValue();
                            int id = eventType.id;

                            // Parameter indexes match the SQL placeholders: title is 1, summary is
                            // 2, id is 3.
                            updateEvent.setString(1, eventType.title);
                            updateEvent.setString(2, eventType.summary);
                            updateEvent.setInt(3, id);
                            updateEvent.addBatch();
                        }
                        // This is an update only, so an id with no existing row in fr_event_type
                        // changes zero rows and no row is inserted for it.
                        updateEvent.executeBatch();
                    }
                });
    }

    private static void checkInstance() {
        if (instance == null)
            throw new IllegalStateException("call EventRegistry.init() first");
    }

    private static class UpdateEventTypeStatementDef extends StatementDef {
        @Override public String buildSql() {
            return "update fr_event_type set title = ?, summary = ? where id = ?";
        }
    }
}
