/*
 * Renders parsed tables as a PlantUML object diagram. write wraps the output in start and end
 * markers, emitting every table's object block first and all relation arrows afterwards, so each
 * object is declared before an arrow names it. Each field becomes one member line, prefixed by an
 * icon picked in getIcon.
 */
package org.mirerex.impl.tools;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

class PUmlFileModelWriter {

    /**
     * These are PlantUML built-in icon sprites in the "<&name>" syntax, placed before field names.
     */
    private static final String KEY = "<&key>";
    private static final String LOCK = "<&lock-locked>";
    private static final String EXTERNAL_LINK = "<&external-link>";
    private static final String CLOCK = "<&clock>";
    private static final String MINUS = "<&minus>";


    /**
     * The writer is only written to here, never flushed or closed, so the caller stays responsible
     * for it.
     */
    public static void write(final Writer writer, final List<ChangelogFileParser.ModelTable> result) throws IOException {
        writer.write("@startuml\n");
        writeModelObjects(writer, result);
        writeRelations(writer, result);
        writer.write("\n@enduml\n");
    }

    private static void writeModelObjects(final Writer writer, final List<ChangelogFileParser.ModelTable> result) throws IOException {
        for (ChangelogFileParser.ModelTable modelTable : result) {
            writer.write("object " + modelTable.getTableName() + "\n");
            for (Map.Entry<String, ChangelogFileParser.ModelField> modelFieldEntry : modelTable.getFields().entrySet()) {
                ChangelogFileParser.ModelField modelField = modelFieldEntry.getValue();
                writer.write(getFieldString(modelTable, modelField));
            }
            writer.write("\n");
        }
    }

    private static void writeRelations(final Writer writer, final List<ChangelogFileParser.ModelTable> result) throws IOException {
        for (ChangelogFileParser.ModelTable modelTable : result) {
            if (!modelTable.getRelations().isEmpty()) {
                for (String relation : modelTable.getRelations()) {
                    // The relation string is used verbatim as the arrow target, e.g. table
                    // "orders" with relation "customer" gives "orders *-- customer".
                    writer.write(modelTable.getTableName() + " *-- " + relation + "\n");
                }
            }
        }
    }

    private static String getFieldString(ChangelogFileParser.ModelTable modelTable, ChangelogFileParser.ModelField modelField) {
        // For example, a field "id" of type "bigint" in table "orders" yields "orders : <&key> id
        // bigint".
        return modelTable.getTableName() + " : " + getIcon(modelField) + " " + modelField.getName() + " " + modelField.getType() + "\n";
    }

    private static String getIcon(ChangelogFileParser.ModelField modelField) {
        // Checks run in priority order: a field named "id" in any letter case gets the key icon
        // even if it also has a relation, is encrypted or is a cron field.
        if (modelField.getName().equalsIgnoreCase("id")) {
            return PUmlFileModelWriter.KEY;
        } else if (modelField.getRelation()  != null) {
            return PUmlFileModelWriter.EXTERNAL_LINK;
        } else if (modelField.isEncrypted()) {
            return PUmlFileModelWriter.LOCK;
        } else if (modelField.isCron()) {
            return PUmlFileModelWriter.CLOCK;
        } else {
            return PUmlFileModelWriter.MINUS;
        }
    }

}
