/*
 * Renumbers event types so that each stored id matches the id declared by the EventType annotation
 * on the class named in its row. generateStatements first reads every fr_event_type row and fills
 * a map from stored id to annotated id. It then turns that map into SQL update strings appended to
 * the caller's list, without running them. First each type row and the fr_event rows that point at
 * it move to the negated new id, then both tables move from the negated id to the positive one, so
 * the statements must run in the order listed.
 */
package org.mirerex.impl.liquibase.v2_3;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mirerex.EventType;
import org.mirerex.persistence.AbstractCustomSqlChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes event type ids from the @org.mirerex.EventType annotation.
 * Existing event types and their events get their ids updated.
 */
public class UpdateFrEvents extends AbstractCustomSqlChange {

    private static final Logger log = LoggerFactory.getLogger(UpdateFrEvents.class);

    public UpdateFrEvents() {
        super("org/mirerex/impl/liquibase/changelog.xml::mirerex-init::jane.doe");
    }

    @Override
    protected void generateStatements(Connection connection, List<String> statements) throws SQLException {
        // ids: key = old id, value = new id
        Map<Integer, Integer> ids = new HashMap<>();
        // Both the statement and the result set stay open only while the rows are read and the
        // update strings are built.
        try (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("select id, class_name from fr_event_type")) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String className = rs.getString("class_name");

                    // A row whose class cannot be loaded, or has no EventType annotation, gets no
                    // map entry, so its id and its events are left as they are.
                    putIdsForEvent(ids, id, className);
                }

                // Through negated new ids, as a new id may be the old id of another event type
                statements.addAll(ids.entrySet().stream().map(idsEntry ->
                        String.format("update fr_event_type set id = %d where id = %d", -idsEntry.getValue(), idsEntry.getKey())).collect(Collectors.toList()));
                // Events are moved with the same negated ids as their types, so each event still
                // points at its type after the first pass. Example: types 3→5 and 5→3 become -5
                // and -3 first, so no two rows share an id at any step.
                statements.addAll(ids.entrySet().stream().map(idsEntry ->
                        String.format("update fr_event set event_type_id = %d where event_type_id = %d", -idsEntry.getValue(), idsEntry.getKey())).collect(Collectors.toList()));
                // Second pass: each negated id is turned back into the positive annotated id, e.g.
                // -5 becomes 5, in both tables.
                statements.addAll(ids.values().stream().map(newId ->
                        String.format("update fr_event_type set id = %d where id = %d", newId, -newId)).collect(Collectors.toList()));
                statements.addAll(ids.values().stream().map(newId ->
                        String.format("update fr_event set event_type_id = %d where event_type_id = %d", newId, -newId)).collect(Collectors.toList()));
            }
        }
    }

    private void putIdsForEvent(Map<Integer, Integer> ids, int id, String className) {
        try {
            // For an unknown name, Class.forName throws ClassNotFoundException instead of
            // returning null, and getAnnotation returns null when the annotation is absent.
            Class<?> clazz = Class.forName(className);
            EventType eventType;
            if (clazz != null && (eventType = clazz.getAnnotation(EventType.class)) != null) {
                ids.put(id, eventType.id());
            }
        } catch (ClassNotFoundException e) {
            // The failure is logged with its exception and only this row is skipped, so the other
            // rows are still renumbered.
            log.error(String.format("No class for class name %s found", className), e);
        }
    }
}
