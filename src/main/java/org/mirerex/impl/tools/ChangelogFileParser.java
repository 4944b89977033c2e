/*
 * Parses a Liquibase changelog XML file into a ModelTable for the first createTable element found,
 * with one ModelField per column in document order. A column's referenced table comes from its
 * constraints element. addForeignKeyConstraint elements anywhere in the document whose base table
 * is this table add further relations. Each relation is set on its field and also collected in the
 * table's set. The parser leaves field annotations and enum values empty.
 */
package org.mirerex.impl.tools;

import java.io.File;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the table described by one liquibase model file (one createTable).
 */
class ChangelogFileParser {

    ModelTable parseChangelogXmlFile(String filePath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the "*" namespace wildcard in getElementsByTagNameNS
        // to match elements by local name.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new File(filePath));

        // item(0) returns null when there is no createTable, which raises the exception below. Any
        // later createTable is ignored.
        Element createTable = (Element) document.getElementsByTagNameNS("*", "createTable").item(0);
        if (createTable == null) {
            throw new IllegalArgumentException("No createTable in " + filePath);
        }
        // DOM getAttribute returns "" for a missing attribute, so remarks are never null; both
        // writers call isEmpty on them.
        ModelTable table = new ModelTable(createTable.getAttribute("tableName"), createTable.getAttribute("remarks"));

        // Matches column elements at any depth below createTable.
        NodeList columns = createTable.getElementsByTagNameNS("*", "column");
        for (int i = 0; i < columns.getLength(); i++) {
            Element column = (Element) columns.item(i);
            ModelField field = new ModelField(column.getAttribute("name"), column.getAttribute("type"), column.getAttribute("remarks"));
            // A repeated column name replaces the earlier field but keeps the earlier position in
            // the LinkedHashMap.
            table.getFields().put(field.getName(), field);

            // Only the first constraints element of a column is read.
            Element constraints = (Element) column.getElementsByTagNameNS("*", "constraints").item(0);
            if (constraints != null) {
                // referencedTableName wins over references. The regex strips the column part of
                // references, e.g. "ORDERS (ID)" becomes "ORDERS".
                if (constraints.hasAttribute("referencedTableName")) {
                    table.addRelation(field, constraints.getAttribute("referencedTableName"));
                } else if (constraints.hasAttribute("references")) {
                    // references="TABLE(COLUMN)"
                    table.addRelation(field, constraints.getAttribute("references").replaceAll("\\s*\\(.*$", ""));
                }
            }
        }

        NodeList foreignKeys = document.getElementsByTagNameNS("*", "addForeignKeyConstraint");
        for (int i = 0; i < foreignKeys.getLength(); i++) {
            Element foreignKey = (Element) foreignKeys.item(i);
            if (foreignKey.getAttribute("baseTableName").equals(table.getTableName())) {
                // Names are comma-separated and trimmed, e.g. "a, b" gives a and b. Names not
                // among the parsed columns are ignored. A relation found here overwrites the
                // field's earlier one, though both stay in the table's set.
                for (String columnName : foreignKey.getAttribute("baseColumnNames").split(",")) {
                    ModelField field = table.getFields().get(columnName.trim());
                    if (field != null) {
                        table.addRelation(field, foreignKey.getAttribute("referencedTableName"));
                    }
                }
            }
        }
        return table;
    }

    static class ModelTable {
        private final String tableName;
        private final String remarks;
        private final Map<String, ModelField> fields = new LinkedHashMap<>();
        /**
         * Distinct referenced table names, in the order first seen.
         */
        private final Set<String> relations = new LinkedHashSet<>();

        ModelTable(String tableName, String remarks) {
            this.tableName = tableName;
            this.remarks = remarks;
        }

        String getTableName() {
            return tableName;
        }

        String getRemarks() {
            return remarks;
        }

        /**
         * Returns the live map; the parser fills it through this getter.
         */
        Map<String, ModelField> getFields() {
            return fields;
        }

        Set<String> getRelations() {
            return relations;
        }

        /**
         * The field keeps only its last relation, while the table's set accumulates every one.
         */
        private void addRelation(ModelField field, String relation) {
            field.setRelation(relation);
            relations.add(relation);
        }
    }

    static class ModelField {
        private final String name;
        private final String type;
        private final String remarks;
        private String relation;
        /**
         * EnumSet iterates in declaration order (ENCRYPTED, SEARCHABLE, CRON), which fixes the
         * order the writers print annotations in.
         */
        private final Set<FieldAnnotation> fieldAnnotations = EnumSet.noneOf(FieldAnnotation.class);
        /**
         * Insertion-ordered; putAll overwrites a duplicate key in place.
         */
        private final Map<String, String> enumValues = new LinkedHashMap<>();

        ModelField(String name, String type, String remarks) {
            this.name = name;
            this.type = type;
            this.remarks = remarks;
        }

        String getName() {
            return name;
        }

        String getType() {
            return type;
        }

        String getRemarks() {
            return remarks;
        }

        String getRelation() {
            return relation;
        }

        void setRelation(String relation) {
            this.relation = relation;
        }

        Set<FieldAnnotation> getFieldAnnotations() {
            return fieldAnnotations;
        }

        boolean isEncrypted() {
            return fieldAnnotations.contains(FieldAnnotation.ENCRYPTED);
        }

        boolean isCron() {
            return fieldAnnotations.contains(FieldAnnotation.CRON);
        }

        void addFieldAnnotation(FieldAnnotation fieldAnnotation) {
            fieldAnnotations.add(fieldAnnotation);
        }

        Map<String, String> getEnumValues() {
            return enumValues;
        }

        void addEnumValues(Map<String, String> values) {
            enumValues.putAll(values);
        }

        enum FieldAnnotation {ENCRYPTED, SEARCHABLE, CRON}
    }
}
