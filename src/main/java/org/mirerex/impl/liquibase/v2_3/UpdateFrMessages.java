/*
 * Renumbers message types so that each stored id in fr_message_type matches the id declared on the
 * class named in its row. Most rows take the id from the MessageType annotation. A row whose class
 * name ends in "$Error" takes the id from the Participant annotation of the class named without
 * that suffix. Only ids that differ from the annotated id are mapped. The map then yields the same
 * two-pass update strings as for events: the type rows and their fr_message rows move to the
 * negated new id, then back to the positive one.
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

import org.mirerex.persistence.AbstractCustomSqlChange;
import org.mirerex.protocol.MessageType;
import org.mirerex.protocol.Participant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes message type ids from the @org.mirerex.protocol.MessageType annotation (and from
 * @org.mirerex.protocol.Participant for error messages).
 * Existing message types and their messages get their ids updated, if they differ.
 */
public class UpdateFrMessages extends AbstractCustomSqlChange {

    private Logger log = LoggerFactory.getLogger(UpdateFrMessages.class);

    public UpdateFrMessages() {
        super("org/mirerex/impl/liquibase/changelog.xml::mirerex-init::jane.doe");
    }

    @Override
    protected void generateStatements(Connection connection, List<String> statements) throws SQLException {
        // Key is the stored id and value is the annotated id.
        Map<Integer, Integer> ids = new HashMap<>();
        try (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("select id, class_name from fr_message_type")) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String className = rs.getString("class_name");

                    putIdsForMessage(ids, id, className);
                }

                // Negated ids keep the two passes free of clashes. Example: mapping 7→9 and 9→7
                // first gives -9 and -7, then 9 and 7.
                statements.addAll(ids.entrySet().stream().map(idsEntry ->
                        String.format("update fr_message_type set id = %d where id = %d", -idsEntry.getValue(), idsEntry.getKey())).collect(Collectors.toList()));
                statements.addAll(ids.entrySet().stream().map(idsEntry ->
                        String.format("update fr_message set message_type_id = %d where message_type_id = %d", -idsEntry.getValue(), idsEntry.getKey())).collect(Collectors.toList()));
                statements.addAll(ids.values().stream().map(newId ->
                        String.format("update fr_message_type set id = %d where id = %d", newId, -newId)).collect(Collectors.toList()));
                // Messages follow their type in both passes, so their message_type_id always
                // matches an existing type row.
                statements.addAll(ids.values().stream().map(newId ->
                        String.format("update fr_message set message_type_id = %d where message_type_id = %d", newId, -newId)).collect(Collectors.toList()));
            }
        }
    }

    private void putIdsForMessage(Map<Integer, Integer> ids, int id, String className) {
        try {
            // Example: "a.b.Foo$Error" becomes "a.b.Foo", and its id is read from the Participant
            // annotation on Foo. The regex anchors at the end, so only the trailing "$Error" is
            // removed.
            if (className.endsWith("$Error")) {
                putParticipantNewId(ids, id, className.replaceAll("\\$Error$", ""));
            } else {
                putMessageNewId(ids, id, className);
            }
        } catch (ClassNotFoundException e) {
            // Only the class name is logged, not the exception, and the row keeps its id.
            log.error(String.format("No class for class name %s found", className));
        }
    }

    private void putParticipantNewId(Map<Integer, Integer> ids, int id, String className) throws ClassNotFoundException {
        Participant participant;
        Class<?> clazz = Class.forName(className);
        // Rows whose id already equals the annotated id get no entry, so no update strings are
        // made for them.
        if (clazz != null && (participant = clazz.getAnnotation(Participant.class)) != null && participant.id() != id) {
            ids.put(id, participant.id());
        }
    }

    private void putMessageNewId(Map<Integer, Integer> ids, int id, String className) throws ClassNotFoundException {
        MessageType messageType;
        Class<?> clazz = Class.forName(className);
        if (clazz != null && (messageType = clazz.getAnnotation(MessageType.class)) != null && messageType.id() != id) {
            ids.put(id, messageType.id());
        }
    }
}
