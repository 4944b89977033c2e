/*
 * Checks that a changelog XML file parsed by ChangelogFileParser, plus annotations and enum values
 * added by hand, renders to the expected Markdown and wiki tables. The test writes a temporary
 * changelog and parses it into one ModelTable. It then decorates two fields and passes the same
 * one-element list to both writers, so the two expected strings describe the same content in two
 * syntaxes.
 */
package org.mirerex.impl.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelFileWritersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsedModelFileIsWrittenAsMarkdownAndWiki() throws Exception {
        File file = folder.newFile("PAYMENT_ORDER.xml");
        // The table gets one relation from a column-level references constraint and one from a
        // separate addForeignKeyConstraint. The pipe in the PAN remark exercises cell escaping.
        Files.write(file.toPath(), ("<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\">\n"
                + "  <changeSet id=\"PAYMENT_ORDER\" author=\"a\">\n"
                + "    <createTable tableName=\"PAYMENT_ORDER\">\n"
                + "      <column name=\"ID\" type=\"NUMBER(19)\"><constraints primaryKey=\"true\"/></column>\n"
                + "      <column name=\"CUSTOMER_ID\" type=\"NUMBER(19)\"><constraints references=\"CUSTOMER(ID)\"/></column>\n"
                + "      <column name=\"PAN\" type=\"VARCHAR2(100)\" remarks=\"card | number\"/>\n"
                + "      <column name=\"ACCOUNT_ID\" type=\"NUMBER(19)\"/>\n"
                + "    </createTable>\n"
                + "    <addForeignKeyConstraint baseTableName=\"PAYMENT_ORDER\" baseColumnNames=\"ACCOUNT_ID\""
                + " constraintName=\"FK_A\" referencedTableName=\"ACCOUNT\" referencedColumnNames=\"ID\"/>\n"
                + "  </changeSet>\n"
                + "</databaseChangeLog>\n").getBytes(StandardCharsets.UTF_8));

        ChangelogFileParser.ModelTable table = new ChangelogFileParser().parseChangelogXmlFile(file.getPath());
        // Relations keep file order: the inline CUSTOMER reference comes before the ACCOUNT
        // foreign key.
        assertEquals(Arrays.asList("CUSTOMER", "ACCOUNT"), new ArrayList<>(table.getRelations()));
        // Both annotations end up in one cell as "ENCRYPTED, SEARCHABLE".
        table.getFields().get("PAN").addFieldAnnotation(ChangelogFileParser.ModelField.FieldAnnotation.ENCRYPTED);
        table.getFields().get("PAN").addFieldAnnotation(ChangelogFileParser.ModelField.FieldAnnotation.SEARCHABLE);
        // The single map entry 0 to NONE renders as "0 = NONE" in the Values column.
        table.getFields().get("ID").addEnumValues(Collections.singletonMap("0", "NONE"));
        List<ChangelogFileParser.ModelTable> tables = Collections.singletonList(table);

        StringWriter md = new StringWriter();
        new MarkdownFileModelWriter().write(md, tables);
        // Empty Markdown cells hold two spaces between the bars, and the remark's pipe is escaped
        // with a backslash so it does not split the cell.
        assertEquals("# Data model\n\n## PAYMENT_ORDER\n\n"
                + "| Column | Type | Relation | Annotations | Values | Description |\n"
                + "|---|---|---|---|---|---|\n"
                + "| ID | NUMBER(19) |  |  | 0 = NONE |  |\n"
                + "| CUSTOMER_ID | NUMBER(19) | CUSTOMER |  |  |  |\n"
                + "| PAN | VARCHAR2(100) |  | ENCRYPTED, SEARCHABLE |  | card \\| number |\n"
                + "| ACCOUNT_ID | NUMBER(19) | ACCOUNT |  |  |  |\n", md.toString());

        StringWriter wiki = new StringWriter();
        new ConfluenceWikiFileModelWriter().write(wiki, tables);
        // Wiki header cells use double bars and no blank line separates heading and table. Empty
        // cells hold one space, and the pipe is escaped the same way.
        assertEquals("h1. Data model\n\nh2. PAYMENT_ORDER\n"
                + "||Column||Type||Relation||Annotations||Values||Description||\n"
                + "|ID|NUMBER(19)| | |0 = NONE| |\n"
                + "|CUSTOMER_ID|NUMBER(19)|CUSTOMER| | | |\n"
                + "|PAN|VARCHAR2(100)| |ENCRYPTED, SEARCHABLE| |card \\| number|\n"
                + "|ACCOUNT_ID|NUMBER(19)|ACCOUNT| | | |\n", wiki.toString());
    }
}
