/*
 * Renders parsed tables as Markdown. It writes one top-level heading, then for each table a
 * second-level heading, its remarks when present, and a pipe table with one row per field listing
 * relation, annotations, enum values and remarks.
 */
package org.mirerex.impl.tools;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

class MarkdownFileModelWriter {

    void write(final Writer writer, final List<ChangelogFileParser.ModelTable> result) throws IOException {
        writer.write("# Data model\n");
        for (ChangelogFileParser.ModelTable modelTable : result) {
            writer.write("\n## " + modelTable.getTableName() + "\n\n");
            if (!modelTable.getRemarks().isEmpty()) {
                writer.write(modelTable.getRemarks() + "\n\n");
            }
            writer.write("| Column | Type | Relation | Annotations | Values | Description |\n");
            // Markdown requires this delimiter row directly under the header for the lines to form
            // a table.
            writer.write("|---|---|---|---|---|---|\n");
            for (ChangelogFileParser.ModelField modelField : modelTable.getFields().values()) {
                writer.write("| " + cell(modelField.getName())
                        + " | " + cell(modelField.getType())
                        + " | " + cell(modelField.getRelation())
                        + " | " + cell(modelField.getFieldAnnotations().stream().map(Enum::name).collect(Collectors.joining(", ")))
                        + " | " + cell(modelField.getEnumValues().entrySet().stream().map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining(", ")))
                        + " | " + cell(modelField.getRemarks()) + " |\n");
            }
        }
    }

    private static String cell(String text) {
        // Null becomes an empty cell. Pipes are escaped, and a line break with its surrounding
        // whitespace becomes one space, e.g. "x\r\n y" gives "x y", because \R matches \r\n as a
        // single break.
        return text == null ? "" : text.replace("|", "\\|").replaceAll("\\s*\\R\\s*", " ");
    }
}
