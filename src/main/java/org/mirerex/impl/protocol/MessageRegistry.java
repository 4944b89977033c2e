/*
 * Builds a process-wide registry of message type descriptions, once per process. Its sources are
 * classes annotated with `MessageType` and `Participant` and the rows of the `fr_message_type`
 * table. The combined descriptions are then written back to that table. `init` runs four steps in
 * fixed order. `loadMessages` collects metadata and classes by id, and `loadMessageProtocolMap`
 * maps each message class to a Protocol class that accepts it. `loadMessagesInfo` needs both maps
 * to build `MessageTypeInfo` entries, and `updateMessagePart` batches one update per entry.
 * Configuration problems are logged, and they are thrown only if strict mode was enabled before
 * `init`.
 */
package org.mirerex.impl.protocol;

import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jodah.typetools.TypeResolver;

import org.mirerex.Database;
import org.mirerex.MireRex;
import org.mirerex.persistence.StatementDef;
import org.mirerex.protocol.MessageView;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.ReflectionsHelper;
import org.mirerex.util.UnexpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see org.mirerex.protocol.MessageType
 */
@MireRex.AutoRun(method = "init")
public class MessageRegistry {
    /**
     * Serializes each entry's view set to JSON for the `views` column.
     */
    private Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(MessageRegistry.class);
    /**
     * Single id space shared by message types, participants and database rows. A participant entry
     * replaces a message entry with the same id, and database rows fill only ids not yet present.
     */
    private Map<Integer, MessageTypeInfo> messageTypesInfo = new HashMap<>();
    /**
     * Message class to the protocol class that accepts it, filled by `loadMessageProtocolMap`.
     */
    private Map<Class<?>, Class<?>> messageProtocols = new HashMap<>();
    private Map<Integer, MessageMeta> messageMetas = new HashMap<>();
    /**
     * Message id to its annotated class; when ids repeat, the class seen last wins.
     */
    private Map<Integer, Class<?>> messageTypes = new HashMap<>();
    /**
     * Set only after every loading step succeeds, so a failed `init` leaves it null and a later
     * `init` call rebuilds from scratch.
     */
    private static MessageRegistry instance = null;
    /**
     * Read by `logAndThrowError` during loading, so it only affects an `init` run after it is
     * enabled.
     */
    private static boolean STRICT_MODE = false;

    private MessageRegistry() {
    }

    /**
     * Synchronized so concurrent first calls build the registry once; once `instance` is set,
     * later calls do nothing.
     */
    public synchronized static void init() {
        if (instance == null) {
            try {
                log.trace("Loading...");
                MessageRegistry registry = new MessageRegistry();
                registry.loadMessages();
                registry.loadMessageProtocolMap();
                registry.loadMessagesInfo();
                registry.updateMessagePart();
                instance = registry;
                log.debug("Loaded. MessageTypes: {}, MessageTypeInfos: {}", instance.messageTypes.size(), instance.messageTypesInfo.size());
            } catch (SQLException | InterruptedException e) {
                // Checked database errors become unchecked; an `IllegalArgumentException` from
                // strict mode propagates unwrapped.
                throw new UnexpectedException(e);
            }
        }
    }

    /**
     * In strict mode throws exception if configuration is not correct.
     */
    public static void enableStrictMode() {
        STRICT_MODE = true;
    }

    /**
     * Throws an exception if there's no requested message.
     *
     * @param id message id requested
     * @return MessageTypeInfo instance
     */
    public static MessageTypeInfo getMessageTypeInfo(int id) {
        checkInstance();
        // A present id returns its entry; for an absent id the mapping function throws, so nothing
        // is stored. For example, asking for id 5 when it was not loaded fails with "No message
        // class for id 5 found".
        return instance.messageTypesInfo.computeIfAbsent(id, k -> {
            throw new IllegalArgumentException(String.format("No message class for id %d found", id));
        });
    }

    private static void checkInstance() {
        if (instance == null) {
            throw new IllegalStateException("call MessageRegistry.init() first");
        }
    }

    /**
     * Loads annotated message classes and collects Map[MessageClassAnnotation, messageClass]
     */
    private void loadMessages() {
        ReflectionsHelper.getTypesAnnotatedWith(org.mirerex.protocol.MessageType.class).forEach(messageClass -> {
            org.mirerex.protocol.MessageType messageType = messageClass.getAnnotation(org.mirerex.protocol.MessageType.class);
            // Classes for which `getAnnotation` yields null are skipped.
            if (messageType == null) {
                return;
            }
            MessageView[] messageViews = messageClass.getAnnotationsByType(MessageView.class);
            if (messageMetas.put(messageType.id(), new MessageMeta(messageType, messageViews)) != null) {
                logAndThrowError(String.format("Found duplicate @%s %s with id %d ", org.mirerex.protocol.MessageType.class.getSimpleName(), messageClass.getName(), messageType.id()));
            }
            messageTypes.put(messageType.id(), messageClass);
        });
    }

    /**
     * Fill messageTypeInfos from MessageType and Participant annotation classes
     * and add to it info from db.
     */
    private void loadMessagesInfo() throws SQLException, InterruptedException {
        // Add message annotations
        messageMetas.values().forEach(messageMeta -> {
            org.mirerex.protocol.MessageType messageType = messageMeta.messageType;
            MessageView[] messageViews = messageMeta.messageViews;
            Class<?> messageClass = messageTypes.get(messageType.id());
            // In lenient mode a message with no matching protocol gets a null participant, so all
            // participant fields of its entry are null.
            Participant participant = getParticipant(messageClass);
            String messageTypeGroup = getMessageTypeGroup(messageClass);
            MessageTypeInfo messageTypeInfo = new MessageTypeInfo(messageType, messageClass.getName(), messageViews, participant, messageTypeGroup);
            messageTypesInfo.put(messageType.id(), messageTypeInfo);
        });

        // Add participant annotations and find participants ids duplication
        Map<Integer, String> participants = new HashMap<>();
        ReflectionsHelper.getTypesAnnotatedWith(Participant.class).forEach(protocolClass -> {
            Participant participant = protocolClass.getAnnotation(Participant.class);
            // `put` returns the title previously stored under the same id, which is how duplicates
            // are detected; the later participant still replaces the earlier one.
            String duplicateParticipantTitle = participants.put(participant.id(), participant.title());
            if (duplicateParticipantTitle != null) {
                logAndThrowError(String.format("Same participant id found with titles: %s and %s. %s",
                        duplicateParticipantTitle, participant.title(), protocolClass.getName()));
            }
            // Participant entries are described by the participant annotation itself, with type
            // "error" and no summary.
            MessageTypeInfo messageTypeInfo = new MessageTypeInfo(participant, protocolClass.getName(), null);
            messageTypesInfo.put(participant.id(), messageTypeInfo);
        });

        Database.getInstance().executeWithRetry(connection -> {
            try (PreparedStatement ps = new StatementDef.Simple("Select message types",
                    "select id, title, summary, type, charset, PARTICIPANT_TITLE, PARTICIPANT_COLOR, PARTICIPANT_TYPE, PARTICIPANT_CHARSET, PARTICIPANT_ERROR_MESSAGE from fr_message_type")
                    .prepareStatement(connection)) {
                ResultSet resultSet = ps.executeQuery();
                while (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    // Annotation-derived entries take precedence: database rows only add ids that
                    // no annotated class or participant defined.
                    if (!messageTypesInfo.containsKey(id)) {
                        String title = resultSet.getString(2);
                        String summary = resultSet.getString(3);
                        String type = resultSet.getString(4);
                        String charset = resultSet.getString(5);
                        String participantTitle = resultSet.getString(6);
                        String participantColor = resultSet.getString(7);
                        String participantType = resultSet.getString(8);
                        String participantCharset = resultSet.getString(9);
                        String participantErrorMessage = resultSet.getString(10);
                        // Entries built from rows have null `participantId` and `messageClass`,
                        // and an empty view set.
                        MessageTypeInfo messageTypeInfo = new MessageTypeInfo(id, title, summary, type, charset,
                                participantTitle, participantColor, participantType, participantCharset, participantErrorMessage);
                        messageTypesInfo.putIfAbsent(id, messageTypeInfo);
                    }
                }
            }
        });
    }

    private String getMessageTypeGroup(Class<?> messageClass) {
        // A null result makes `MessageTypeInfo` keep the plain participant title.
        return ReflectionsHelper.getPackageAnnotationValue(messageClass, MessageTypeGroup.class);
    }

    /**
     * Writes every entry back, including those read from the table, in one batch.
     */
    private void updateMessagePart() throws SQLException, InterruptedException {
        Database.getInstance().executeWithRetry(connection -> {
            try (PreparedStatement updateMessage = new UpdateMessagePartStatementDef().prepareStatement(connection)) {
                for (Map.Entry<Integer, MessageTypeInfo> messageTypeEntry : messageTypesInfo.entrySet()) {
                    MessageTypeInfo messageTypeInfo = messageTypeEntry.getValue();
                    // Taken from the entry rather than the map key; both are the same id, because
                    // each `put` is keyed by the entry's own id.
                    int id = messageTypeInfo.id;
                    updateMessage.setString(1, messageTypeInfo.title);
                    updateMessage.setString(2, messageTypeInfo.summary);
                    updateMessage.setString(3, messageTypeInfo.type);
                    // An entry without views is stored as the JSON text "[]".
                    updateMessage.setString(4, gson.toJson(messageTypeInfo.views));
                    updateMessage.setString(5, messageTypeInfo.charset);
                    updateMessage.setString(6, messageTypeInfo.participantTitle);
                    updateMessage.setString(7, messageTypeInfo.participantColor);
                    updateMessage.setString(8, messageTypeInfo.participantType);
                    updateMessage.setString(9, messageTypeInfo.participantCharset);
                    updateMessage.setString(10, messageTypeInfo.participantErrorMessage);
                    updateMessage.setInt(11, id);
                    updateMessage.addBatch();
                }
                // Only updates rows: an id with no row in `fr_message_type` matches nothing and is
                // not inserted.
                updateMessage.executeBatch();
            }
        });
    }

    private static class MessageMeta {
        org.mirerex.protocol.MessageType messageType;
        MessageView[] messageViews;

        MessageMeta(org.mirerex.protocol.MessageType messageType, MessageView[] messageViews) {
            this.messageType = messageType;
            this.messageViews = messageViews;
        }
    }

    /**
     * Returns null when no protocol accepts the class and strict mode is off.
     */
    private Participant getParticipant(Class<?> messageClass) {
        Class<?> protocolClass = messageProtocols.get(messageClass);
        if (protocolClass == null) {
            logAndThrowError(String.format("No protocol for message found %s", messageClass.getName()));
            return null;
        }
        return protocolClass.getAnnotation(Participant.class);
    }

    /**
     * Invokes findAndFillMessagesForProtocol for each annotated protocol
     */
    private void loadMessageProtocolMap() {
        // Must run after `loadMessages`, because it matches protocols against the classes
        // collected there.
        ReflectionsHelper.getTypesAnnotatedWith(Participant.class).forEach(this::findAndFillMessagesForProtocol);
    }

    /**
     * Fills messageProtocols for protocolClass like map[messageType, otherProtocol]
     *
     * @param protocolClass protocol class that must be initialized
     */
    private void findAndFillMessagesForProtocol(Class<?> protocolClass) {
        // In lenient mode a participant class that is not a `Protocol` is skipped and maps no
        // messages.
        if (!Protocol.class.isAssignableFrom(protocolClass)) {
            logAndThrowError(String.format("Annotated message class %s not derived from Protocol", protocolClass.getName()));
            return;
        }
        messageTypes.values().stream()
                .filter(messageType -> isFitForProtocol(protocolClass, messageType))
                .forEach(messageType -> {
                    // A message fitting several protocols keeps the last one
                    messageProtocols.put(messageType, protocolClass);
                });

    }

    private void logAndThrowError(String errorMessage) {
        log.error(errorMessage);
        if (STRICT_MODE) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * A message fits if it is a subtype of the protocol class itself, or of any type argument the
     * protocol class supplies to `Protocol`. For example, if P is a `Protocol` parameterized with
     * A, any subclass of A fits P.
     */
    private boolean isFitForProtocol(Class<?> protocolClass, Class<?> messageClass) {
        if (protocolClass.isAssignableFrom(messageClass)) {
            return true;
        }
        Class<?>[] inputOutputMessageClasses = TypeResolver.resolveRawArguments(Protocol.class, protocolClass);
        for (Class<?> dispatcherMessageClass : inputOutputMessageClasses) {
            if (dispatcherMessageClass.isAssignableFrom(messageClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Placeholders 1 to 10 are the column values and placeholder 11 is the id, matching the order
     * of the setters in `updateMessagePart`.
     */
    private static class UpdateMessagePartStatementDef extends StatementDef {
        @Override
        public String buildSql() {
            return "update fr_message_type set title = ?, summary = ?, type = ?, views = ?, charset = ?, participant_title = ?, participant_color = ?, participant_type = ?, participant_charset = ?, participant_error_message = ? where id = ?";
        }
    }

    /**
     * Equality and hash code depend on `id` only; annotation views are copied into plain `View`
     * objects so Gson can serialize them.
     */
    private static class MessageType {
        public final int id;
        public final String title;
        public final String summary;
        public final String type;
        public final String charset;
        public final String messageClass;
        public final Set<View> views;

        MessageType(org.mirerex.protocol.MessageType messageType, String messageClass, MessageView[] views) {
            this.id = messageType.id();
            this.title = messageType.title();
            this.summary = messageType.summary();
            this.type = messageType.type();
            this.charset = messageType.charset();
            this.messageClass = messageClass;
            this.views = Arrays.stream(views).map(view -> new View(view.title(), view.type(), view.content())).collect(Collectors.toSet());
        }

        MessageType(int id, String title, String summary, String type, String charset, String messageClass, MessageView[] views) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.type = type;
            this.charset = charset;
            this.messageClass = messageClass;
            // Null views become an empty set, which is what database-sourced entries get.
            this.views = views != null ? Arrays.stream(views).map(view -> new View(view.title(), view.type(), view.content())).collect(Collectors.toSet()) : Collections.emptySet();
        }

        MessageType(Participant participant, String messageClass, MessageView[] views) {
            this(participant.id(), participant.title(), null, "error", participant.charset(), messageClass, views);
        }

        class View {
            String title;
            String type;
            String content;

            View(String title, String type, String content) {
                this.title = title;
                this.type = type;
                this.content = content;
            }
        }

        @Override
        public int hashCode() {
            // Consistent with `equals`, which compares `id` alone.
            return id * 31;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Exact class comparison, so a `MessageType` and a `MessageTypeInfo` with the same id
            // are not equal.
            if (o == null || getClass() != o.getClass()) return false;

            MessageType that = (MessageType) o;

            return id == that.id;
        }

        @Override
        public String toString() {
            // For example, id 7, title "Pay" and class a.B give "7:Pay:a.B".
            return id + ":" + title + ":" + messageClass;
        }
    }

    public static class MessageTypeInfo extends MessageType {
        /**
         * Null for entries read from the database and for messages without a matching protocol.
         */
        public final Integer participantId;
        public final String participantTitle;
        public final String participantColor;
        public final String participantType;
        final String participantCharset;
        final String participantErrorMessage;

        MessageTypeInfo(org.mirerex.protocol.MessageType messageType, String messageClass, MessageView[] views, Participant participant, String messageTypeGroup) {
            super(messageType, messageClass, views);
            if (participant != null) {
                this.participantId = participant.id();
                // The group is appended after a space; for example, title "Bank" with group "Card"
                // becomes "Bank Card".
                this.participantTitle = messageTypeGroup == null ? participant.title() : participant.title() + ' ' + messageTypeGroup;
                this.participantColor = participant.color();
                this.participantType = participant.type();
                this.participantCharset = participant.charset();
                this.participantErrorMessage = participant.errorMessage();
            } else {
                this.participantId = null;
                this.participantTitle = null;
                this.participantColor = null;
                this.participantType = null;
                this.participantCharset = null;
                this.participantErrorMessage = null;
            }
        }

        MessageTypeInfo(int id, String title, String summary, String type, String charset, String participantTitle, String participantColor, String participantType, String participantCharset, String participantErrorMessage) {
            // Passes null for class and views, so the entry has no message class and an empty view
            // set.
            super(id, title, summary, type, charset, null, null);
            this.participantId = null;
            this.participantTitle = participantTitle;
            this.participantColor = participantColor;
            this.participantType = participantType;
            this.participantCharset = participantCharset;
            this.participantErrorMessage = participantErrorMessage;
        }

        MessageTypeInfo(Participant participant, String messageClass, MessageView[] views) {
            super(participant, messageClass, views);
            this.participantId = participant.id();
            this.participantTitle = participant.title();
            this.participantColor = participant.color();
            this.participantType = participant.type();
            this.participantCharset = participant.charset();
            this.participantErrorMessage = participant.errorMessage();
        }

        @Override
        public String toString() {
            // Appends participant type and title; for a database row with no participant data this
            // prints "null:null".
            return super.toString() + ", " + participantType + ":" + participantTitle;
        }

    }
}
