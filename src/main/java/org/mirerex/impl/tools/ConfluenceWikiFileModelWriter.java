/*
 * Renders parsed tables as Confluence wiki markup. It writes one level-1 heading, then for each
 * table a level-2 heading, its remarks when present, a header row, and one row per field with
 * relation, annotations, enum values and remarks.
 */
package org.mirerex.impl.tools;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

class ConfluenceWikiFileModelWriter {

    void write(final Writer writer, final List<ChangelogFileParser.ModelTable> result) throws IOException {
        writer.write("h1. Data model\n");
        for (ChangelogFileParser.ModelTable modelTable : result) {
            writer.write("\nh2. " + modelTable.getTableName() + "\n");
            // Remarks must be non-null, which the parser ensures.
            if (!modelTable.getRemarks().isEmpty()) {
                writer.write(modelTable.getRemarks() + "\n");
            }
            writer.write("||Column||Type||Relation||Annotations||Values||Description||\n");
            for (ChangelogFileParser.ModelField modelField : modelTable.getFields().values()) {
                // Annotations are joined in enum order, and enum values as "key = value" pairs
                // separated by ", ".
                writer.write("|" + cell(modelField.getName())
                        + "|" + cell(modelField.getType())
                        + "|" + cell(modelField.getRelation())
                        + "|" + cell(modelField.getFieldAnnotations().stream().map(Enum::name).collect(Collectors.joining(", ")))
                        + "|" + cell(modelField.getEnumValues().entrySet().stream().map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining(", ")))
                        + "|" + cell(modelField.getRemarks()) + "|\n");
            }
        }
    }

    // an empty wiki cell needs a space; a line break or a pipe would split the row
    private static String cell(String text) {
        // For example, "a|b \n c" becomes "a\|b c": each line break and its surrounding whitespace
        // collapse to one space.
        return text == null || text.isEmpty() ? " " : text.replace("|", "\\|").replaceAll("\\s*\\R\\s*", " ");
    }
}
