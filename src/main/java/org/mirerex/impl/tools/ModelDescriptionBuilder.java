/*
 * Builds a description of the data model from Liquibase changelog files and entity classes, then
 * writes it as Markdown, PlantUML and Confluence wiki files under target. The constructor parses
 * each changelog resource listed under "liquibase.model", skipping names that contain FR_ or end
 * in _VIEW.xml. Each table is paired with the @Entity class whose simple name, converted to upper
 * underscore form, equals the table name, and that class's relations, annotation flags and enum
 * values are merged into the table's columns. main then passes the same sorted table set to the
 * three writers in turn. A failure in one changelog or one output file is logged and skipped, so
 * the other outputs are still produced.
 */
package org.mirerex.impl.tools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.mirerex.impl.LiquibaseUtil;
import org.mirerex.persistence.Cron;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.PersistentEnum;
import org.mirerex.util.ReflectionsHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ModelDescriptionBuilder {

    private static final Logger log = LoggerFactory.getLogger(ModelDescriptionBuilder.class);

    private static final String TARGET_MODEL_PUML = "target/model.puml";
    private static final String TARGET_MODEL_MD = "target/model.md";
    private static final String TARGET_MODEL_WIKI = "target/model.wiki";

    /**
     * Replaced in the constructor by a set sorted by table name; the three create methods only
     * stream it.
     */
    private Set<ChangelogFileParser.ModelTable> modelTables = new LinkedHashSet<>();
    private ChangelogFileParser changelogFileParser = new ChangelogFileParser();


    private ModelDescriptionBuilder() {
        // All parsing and merging happens here, so every writer sees the same finished tables.
        modelTables = getModelTables();
    }

    public static void main(String[] args) throws Exception {

        ModelDescriptionBuilder builder = new ModelDescriptionBuilder();
        builder.createMdFile();
        builder.createPUmlFile();
        builder.createConfluenceWikiFile();
    }


    /**
     * A changelog that fails to resolve or parse is logged and left out. Because the TreeSet
     * compares by table name alone, a second table with an existing name is not added and the
     * first one is kept.
     */
    private Set<ChangelogFileParser.ModelTable> getModelTables() {


        final Map<String, ModelEntity> modelEntities = getModelEntities();

        final Set<String> modelFileNames = LiquibaseUtil.getResources("liquibase.model");

        final Set<ChangelogFileParser.ModelTable> result = new TreeSet<>(Comparator.comparing(ChangelogFileParser.ModelTable::getTableName));
        // Table names are taken from the file name between the last slash and ".xml", e.g.
        // "liquibase/model/USER.xml" gives "USER"; setRelation uses them for its fallback.
        final Set<String> tableNames = modelFileNames.stream()
                                                     .filter(s -> !s.contains("FR_") && !s.endsWith("_VIEW.xml"))
                                                     .map(this::getTableName)
                                                     .collect(Collectors.toSet());
        modelFileNames.stream()
                      .filter(s -> (s != null && !s.contains("FR_") && !s.endsWith("_VIEW.xml")))
                      .forEach(modelFileName -> {
                          try {
                              ChangelogFileParser.ModelTable modelTable = changelogFileParser.parseChangelogXmlFile(getModelResourceFileName(modelFileName));
                              // Null when no entity class maps to this table; every column is then
                              // left as the changelog describes it.
                              final ModelEntity modelEntity = modelEntities.get(modelTable.getTableName());
                              result.add(fillModelWithEntityInfo(modelTable, modelEntity, tableNames));
                          } catch (Exception e) {
                              log.error(e.getMessage(), e);
                          }
                      });
        return result;
    }

    /**
     * Entity field names are already in upper underscore form and get "_ID" appended when they
     * reference another entity, so a field "user" of entity type User becomes "USER_ID" and
     * matches that column.
     */
    private ChangelogFileParser.ModelTable fillModelWithEntityInfo(
            ChangelogFileParser.ModelTable modelTable,
            ModelEntity modelEntity,
            Set<String> tableNames) {
        for (Map.Entry<String, ChangelogFileParser.ModelField> modelFieldEntry : modelTable.getFields().entrySet()) {

            final Optional<ModelEntityField> modelEntityField =
                    modelEntity != null ?
                            modelEntity.getFields()
                                       .stream()
                                       .filter(f -> f.getName().equals(modelFieldEntry.getKey()))
                                       .findFirst()
                            : Optional.empty();
            ChangelogFileParser.ModelField modelField = modelFieldEntry.getValue();
            setRelation(modelTable, modelField, modelEntityField.orElse(null), tableNames);
            setAnnotationFlagsToField(modelField, modelEntityField.orElse(null));
        }
        return modelTable;
    }

    private void setRelation(
            ChangelogFileParser.ModelTable modelTable,
            ChangelogFileParser.ModelField modelField,
            ModelEntityField modelEntityField,
            Set<String> tableNames) {
        // A relation already set from the changelog wins; only columns without one, and with a
        // matching entity field, are filled in.
        if (modelField.getRelation() == null && modelEntityField != null) {
            String relation = modelEntityField.getRelation();
            if (relation == null) {
                // fall back to a known table named like the column without its _ID suffix
                String tableName = modelField.getName().replace("_ID", "");
                // E.g. column "PARENT_ID" links to table "PARENT" only if a changelog for PARENT
                // was found.
                if (tableNames.contains(tableName)) {
                    relation = tableName;
                }
            }
            if (relation != null) {
                modelField.setRelation(relation);
                // The referenced table is recorded on the table as well as on the column.
                modelTable.getRelations().add(relation);
            }
        }
    }

    /**
     * Maps upper underscore table name to entity. Classes named Fr… or ending in View are dropped,
     * mirroring the changelog file filter. Sorting before collecting into a LinkedHashMap keeps
     * the order stable. When two classes map to the same name their fields are merged, and a field
     * whose name already exists keeps the first entry, since field equality is by name.
     */
    private LinkedHashMap<String, ModelEntity> getModelEntities() {

        return StreamSupport.stream(ReflectionsHelper.getTypesAnnotatedWith(Entity.class).spliterator(), false)
                .filter(entity -> entity != null && !entity.getSimpleName().matches("^Fr[A-Z].*$") && !entity.getSimpleName()
                                                                                                             .matches("^.*[a-z]View$"))
                .sorted(Comparator.comparing(Class::getSimpleName))
                .collect(Collectors.toMap(
                        entity -> camelToUnderscore(entity.getSimpleName()),
                        this::getModelEntity,
                        (me1, me2) -> {
                            me1.getFields().addAll(me2.getFields());
                            return me1;
                        },
                        LinkedHashMap::new));
    }

    private ModelEntity getModelEntity(Class<?> entity) {

        ModelEntity modelEntity = new ModelEntity(entity.getSimpleName());
        modelEntity.getFields().addAll(getModelEntityFields(entity));

        return modelEntity;
    }

    private String getTableName(String filename) {

        Pattern pattern = Pattern
                .compile(".*/(?<tableName>.*)\\.xml");

        Matcher matcher = pattern.matcher(filename);
        if (matcher.matches()) {
            return matcher.group("tableName");
        }
        return null;
    }

    /**
     * getDeclaredFields covers only fields declared on this class, not inherited ones; each name
     * is converted, e.g. "createdAt" becomes "CREATED_AT".
     */
    private List<ModelEntityField> getModelEntityFields(Class<?> entity) {

        final List<ModelEntityField> fields = new LinkedList<>();
        for (Field field : entity.getDeclaredFields()) {
            ModelEntityField modelEntityField = new ModelEntityField(camelToUnderscore(field.getName()));

            if (field.isAnnotationPresent(Encrypted.class)) {
                modelEntityField.setEncrypted();

                // searchable is read only when the field is encrypted, so a searchable flag is
                // never set on its own.
                if (field.getAnnotation(Encrypted.class).searchable()) {
                    modelEntityField.setSearchable();
                }
            }

            if (field.isAnnotationPresent(Cron.class)) {
                modelEntityField.setCron();
            }

            // Only enums that implement PersistentEnum get a code-to-constant map.
            if (PersistentEnum.class.isAssignableFrom(field.getType()) && field.getType().isEnum()) {
                modelEntityField.setValues(getEnumValues(field));
            }
            // Only the primitive boolean matches, not Boolean; it is listed as 0 and 1.
            if (field.getType().equals(boolean.class)) {
                modelEntityField.setValues(getBooleanEnumValues());
            }

            // setRelation also appends "_ID" to the name, so it must run before the field is added
            // to a set keyed by name.
            if (field.getType().isAnnotationPresent(Entity.class)) {
                modelEntityField.setRelation(camelToUnderscore(field.getType().getSimpleName()));
            }
            fields.add(modelEntityField);
        }
        return fields;
    }

    private Map<String, String> getBooleanEnumValues() {

        Map<String, String> enumValues = new LinkedHashMap<>();
        enumValues.put("0", "FALSE");
        enumValues.put("1", "TRUE");

        return enumValues;
    }

    private Map<String, String> getEnumValues(Field field) {
        Map<String, String> enumValues = new LinkedHashMap<>();

        for (Object enumConstant : field.getType().getEnumConstants()) {
            // Keys are each constant's code as text; if two constants share a code, the later
            // one's name replaces the earlier.
            Object code = PersistentEnum.class.cast(enumConstant).getCode();
            enumValues.put(code.toString(), enumConstant.toString());
        }
        return enumValues;
    }

    private void setAnnotationFlagsToField(
            ChangelogFileParser.ModelField modelField,
            ModelEntityField modelEntityField) {
        if (modelEntityField != null) {
            if (modelEntityField.isEncrypted()) {
                modelField.addFieldAnnotation(ChangelogFileParser.ModelField.FieldAnnotation.ENCRYPTED);
            }
            if (modelEntityField.searchable) {
                modelField.addFieldAnnotation(ChangelogFileParser.ModelField.FieldAnnotation.SEARCHABLE);
            }
            if (modelEntityField.isCron()) {
                modelField.addFieldAnnotation(ChangelogFileParser.ModelField.FieldAnnotation.CRON);
            }
            // values starts empty, so only enum and boolean fields add values here.
            if (!modelEntityField.getValues().isEmpty()) {
                modelField.addEnumValues(modelEntityField.getValues());
            }
        }
    }

    /**
     * Returns a file system path for the parser; a missing resource throws, and getModelTables
     * logs it and skips that table.
     */
    private String getModelResourceFileName(String filename) throws URISyntaxException {
        URL resource = ModelDescriptionBuilder.class.getClassLoader().getResource(filename);
        if (resource == null) {
            throw new IllegalArgumentException("Cannot find resource: " + filename);
        }
        return Paths.get(resource.toURI()).toString();
    }

    private void createMdFile() {
        // Creates or truncates the file; if the target directory does not exist the IOException is
        // logged and no file is written.
        try (final BufferedWriter writer = Files.newBufferedWriter(Paths.get(TARGET_MODEL_MD))) {
            final MarkdownFileModelWriter modelWriter = new MarkdownFileModelWriter();
            modelWriter.write(writer, modelTables.stream().collect(Collectors.toList()));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void createPUmlFile() {
        try (final BufferedWriter writer = Files.newBufferedWriter(Paths.get(TARGET_MODEL_PUML))) {
            PUmlFileModelWriter.write(writer, modelTables.stream().collect(Collectors.toList()));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void createConfluenceWikiFile() {
        try (final BufferedWriter writer = Files.newBufferedWriter(Paths.get(TARGET_MODEL_WIKI))) {
            final ConfluenceWikiFileModelWriter modelWriter = new ConfluenceWikiFileModelWriter();

            modelWriter.write(writer, modelTables.stream().collect(Collectors.toList()));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    // e.g. "createdAt" -> "CREATED_AT"
    private String camelToUnderscore(String name) {
        StringBuilder sb = new StringBuilder(name);

        // Walks from the end so that inserting '_' never shifts characters still to be visited.
        // Every uppercase letter except the first gets an underscore before it, so consecutive
        // capitals are split: "userID" becomes "USER_I_D".
        for (int i = sb.length() - 1; i >= 0; i--) {
            char ch = sb.charAt(i);
            sb.setCharAt(i, Character.toUpperCase(ch));
            if (Character.isUpperCase(ch) && i != 0) {
                sb.insert(i, '_');
            }
        }

        return sb.toString();
    }

    /**
     * Groups the converted fields of one entity class, or of several classes that share a table
     * name.
     */
    static class ModelEntity {
        private String name;

        private Set<ModelEntityField> fields = new LinkedHashSet<>();

        ModelEntity(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        Set<ModelEntityField> getFields() {
            return fields;
        }
    }

    /**
     * Entity-side data for one column. Equality and hash use only name, so name must not change
     * while the object sits in a set.
     */
    static class ModelEntityField {
        private String name;
        private boolean encrypted;
        private boolean searchable;
        private String relation = null;
        private boolean cron;
        private Map<String, String> values = new LinkedHashMap<>();

        ModelEntityField(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        boolean isEncrypted() {
            return encrypted;
        }

        void setEncrypted() {
            this.encrypted = true;
        }

        void setSearchable() {
            this.searchable = true;
        }

        public boolean isSearchable() {
            return searchable;
        }

        public boolean isCron() {
            return cron;
        }

        public void setCron() {this.cron = true;}

        /**
         * Appends "_ID" on every call; a second call would give "X_ID_ID".
         */
        void setRelation(String relation) {
            this.relation = relation;
            name = name + "_ID";
        }

        String getRelation() {
            return relation;
        }

        Map<String, String> getValues() {
            return values;
        }

        void setValues(Map<String, String> values) {
            this.values = values;
        }

        @Override
        @SuppressWarnings({"squid:S3776", "squid:S2583"})
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (Objects.isNull(o) || getClass() != o.getClass()) {
                return false;
            }

            ModelEntityField that = (ModelEntityField) o;

            // Only the name counts, so two fields differing in flags or values are treated as
            // duplicates.
            return name.equals(that.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
