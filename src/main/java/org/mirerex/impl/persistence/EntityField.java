/*
 * Describes one persisted entity field for the mapper by holding the reflection fields behind a
 * @Persisted or @Encrypted member and deriving its database column names and column type. A
 * relation field is stored as the referenced entity's primary key, so both its column value and
 * its column type switch to that key. Column names are built on first use and cached.
 */
package org.mirerex.impl.persistence;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.mirerex.Flow;
import org.mirerex.persistence.PersistenceError;

/**
 * Contains the different types of reflection fields used for entity fields @Persisted and @Encrypted
 */
public class EntityField {
    /**
     * Flags and reflection fields are package-private and are filled in after construction, since
     * the constructor records only the owning class.
     */
    Class entityClass;
    boolean primaryKey;
    boolean relation;
    Field field;            // @Persisted Object, @Persisted String or @Persisted Entity field
    Field persistedField;   // @Persisted byte[]
    Field encryptedField;   // @Encrypted byte[]
    boolean encryptedSearchable;
    int fieldIndex;         // Entity field index
    /**
     * A non-null cron flow class marks this as a cron field, which is all isCron checks.
     */
    Class<? extends Flow> cronFlowClass;
    private String columnName;
    private String encryptedKeyColumnName;
    private String cronNextColumnName;

    public EntityField(Class entityClass) {
        this.entityClass = entityClass;
    }

    public Class<?> getType() {
        return field.getType();
    }

    public Type getGenericType() {
        return field.getGenericType();
    }

    public String getName() {
        return field.getName();
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    /**
     * Returns the value to write to the column: a referenced entity is cast to EntityMixin and
     * replaced by its primary key, null stays null, and access failures become PersistenceError.
     */
    public Object getColumnValue(Object entity) {
        try {
            Object value = field.get(entity);
            if (relation && value != null) {
                value = ((EntityMixin)value).$getPrimaryKey();
            }
            return value;
        }
        catch (IllegalAccessException e) {
            throw new PersistenceError(e);
        }
    }

    public Object getFieldValue(Object entity) {
        try {
            return field.get(entity);
        }
        catch (IllegalAccessException e) {
            throw new PersistenceError(e);
        }
    }

    public Field getField() {
        return field;
    }

    public Field getPersistedField() {
        return persistedField;
    }

    public Field getEncryptedField() {
        return encryptedField;
    }

    public boolean isEncrypted() {
        return encryptedField != null;
    }

    public boolean isEncryptedSearchable() {
        return encryptedSearchable;
    }

    /**
     * Builds the quoted, underscored column name once and caches it; relations get an _ID suffix
     * because their column holds the referenced key.
     */
    public String getColumnName() {
        if (columnName == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("\"").append(EntityMapper.camelToUnderscore(field.getName()));
            if (relation) {
                sb.append("_ID");
            }
            sb.append("\"");

            columnName = sb.toString();
        }
        return columnName;
    }

    public String getEncryptedKeyColumnName() {
        if (encryptedKeyColumnName == null) {
            // Only searchable encrypted fields have a key column; otherwise this throws
            // IllegalArgumentException and nothing is cached.
            Preconditions.checkArgument(encryptedSearchable);

            encryptedKeyColumnName = new StringBuilder()
                .append("\"")
                .append(EntityMapper.camelToUnderscore(field.getName()))
                .append("_KEY")
                .append("\"")
                .toString();
        }
        return encryptedKeyColumnName;
    }

    public String getCronNextColumnName() {
        if (cronNextColumnName == null) {
            cronNextColumnName = new StringBuilder()
                .append("\"")
                .append(EntityMapper.camelToUnderscore(field.getName()))
                .append("_NEXT")
                .append("\"")
                .toString();
        }
        return cronNextColumnName;
    }

    public Class getColumnType() {
        if (relation) {
            // Primitives.wrap boxes a primitive key type, so a long key yields Long, while
            // reference types pass through unchanged.
            return Primitives.wrap(EntityMapper.getInstance().getPrimaryKeyField(field.getType()).field.getType());
        }
        else {
            return field.getType();
        }
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public Class<? extends Flow> getCronFlowClass() {
        return cronFlowClass;
    }

    public boolean isCron() {
        return (cronFlowClass != null);
    }

    public boolean isRelation() {
        return relation;
    }
}
