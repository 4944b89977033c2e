/*
 * Maps entity classes to relational tables through reflection and builds the SQL and JDBC
 * parameter bindings used to load, insert, update and delete them. A single shared instance scans
 * every class annotated with Entity when it is created. For each one it builds a definition from
 * generated companion classes found by name suffix: $$Metadata lists the properties, $$Persisted
 * holds stored column values and $$Encrypted holds ciphertext. Each definition fixes one field
 * order, with the primary key at index 0 and properties after it. Statement text, parameter
 * binding, result-set reading and the BitSet field masks all depend on that shared order.
 */
package org.mirerex.impl.persistence;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jodah.typetools.TypeResolver;

import org.mirerex.Flow;
import org.mirerex.impl.continuation.bytecode.EntityMetadata;
import org.mirerex.persistence.Cron;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.PersistentEnum;
import org.mirerex.util.CopyOnWriteHashMap;
import org.mirerex.util.CronUtil;
import org.mirerex.util.ReflectionsHelper;
import org.mirerex.util.UnexpectedException;

public class EntityMapper {
    /**
     * Created when the class is initialised, so every entity definition and cron field is
     * registered before any caller can reach the instance.
     */
    private static final EntityMapper instance = new EntityMapper();

    /**
     * Filled only by the constructor and read afterwards; keys are the entity classes found by the
     * annotation scan.
     */
    private Map<Class, EntityDef> entityDefs = new HashMap<>();
    private List<EntityField> cronFields = new ArrayList<>();

    /**
     * Remembers which code type each PersistentEnum resolves to, so the type argument is resolved
     * once per enum class.
     */
    private Map<Class<? extends Enum>, Class<?>> persistentEnumCodeClassCache = new CopyOnWriteHashMap<>();

    private EntityMapper() {
        ReflectionsHelper.getTypesAnnotatedWith(Entity.class).forEach(this::buildEntityDef);
    }

    public static EntityMapper getInstance() {
        return instance;
    }

    /**
     * Walks from the end so that inserting '_' never shifts characters that have not been visited
     * yet. Every character is uppercased, and an underscore goes before each uppercase letter
     * except the first. For example "userName" gives "USER_NAME", and "HTTPCode" gives
     * "H_T_T_P_CODE" because each capital counts as a word start.
     */
    static String camelToUnderscore(String name) {
        StringBuilder sb = new StringBuilder(name);

        for (int i = sb.length() - 1; i >= 0; i--) {
            char ch = sb.charAt(i);
            sb.setCharAt(i, Character.toUpperCase(ch));
            if (Character.isUpperCase(ch) && i != 0) {
                sb.insert(i, '_');
            }
        }

        return sb.toString();
    }

    public List<EntityField> getCronFields() {
        return cronFields;
    }

    /**
     * Looks up a property by its Java field name; "id" is registered too, so the primary key can
     * be found this way.
     */
    public EntityField getEntityField(Class entityClass, String fieldName) {
        EntityDef entityDef = getEntityDef(entityClass);

        EntityField entityField = entityDef.entityFieldMap.get(fieldName);
        if (entityField == null) {
            throw new IllegalArgumentException("Field not found: " + entityClass.getSimpleName() + "." + fieldName);
        }

        return entityField;
    }

    public EntityField[] getEncryptedEntityFields(Class entityClass) {
        EntityDef entityDef = getEntityDef(entityClass);
        return entityDef.encryptedEntityFields;
    }

    /**
     * Keeps the encrypted fields whose entity-field index is set in the mask, in declaration
     * order. The mask uses the same indices as entityFields, not positions in the encrypted array.
     */
    public EntityField[] getEncryptedEntityFields(Class entityClass, BitSet fieldsMask) {
        List<EntityField> result = new ArrayList<>();
        EntityDef entityDef = getEntityDef(entityClass);

        for (EntityField entityField : entityDef.encryptedEntityFields) {
            if (fieldsMask.get(entityField.fieldIndex)) {
                result.add(entityField);
            }
        }

        return result.toArray(new EntityField[result.size()]);
    }

    public BitSet getEncryptedFieldsMask(Class entityClass) {
        return getEntityDef(entityClass).encryptedFieldsMask;
    }

    /**
     * Expects the cursor to be on a row already, with columns in the order getSelectList produces.
     * Column 1 is the key, column i+1 is entityFields[i], and lmk follows when the entity has
     * encrypted fields. Encrypted columns are copied as raw bytes into the encrypted holder and
     * are not decoded. All other columns are converted and stored in the persisted holder.
     */
    public EntitySnapshot getEntitySnapshotFromResultSet(Class entityClass, ResultSet rs)
            throws SQLException, ClassNotFoundException
    {
        EntityDef entityDef = getEntityDef(entityClass);

        // primary key
        EntityField primaryKeyField = getPrimaryKeyField(entityClass);
        Object primaryKey = getColumnValue(primaryKeyField, rs, 1);

        // persisted fields
        Object persisted = entityDef.newPersisted();
        EntityState.Encrypted encrypted = entityDef.newEncrypted();
        EntityField[] entityFields = getEntityFields(entityClass);

        // Starts at 1 because slot 0, the primary key, was read above and is not part of the
        // persisted holder.
        for (int i = 1; i < entityFields.length; i++) {
            EntityField ef = entityFields[i];
            try {
                if (ef.encryptedField != null) {
                    ef.encryptedField.set(encrypted, rs.getBytes(i + 1));
                } else {
                    ef.persistedField.set(persisted, getColumnValue(ef, rs, i + 1));
                }
            } catch (IllegalAccessException e) {
                throw new UnexpectedException(e);
            }
        }

        // The lmk column sits right after the last field column; for an entity with a key and
        // three properties that is column 5.
        Integer lmk = entityDef.encryptedEntityFields.length > 0 ? rs.getInt(entityFields.length + 1) : null;

        return new EntitySnapshot(entityClass, primaryKey, persisted, encrypted, entityDef.encryptedFieldsMask, lmk);
    }

    /**
     * Unlike the snapshot reader, this method advances the cursor itself and returns one element
     * per remaining row.
     */
    public List<Object> getObjectListFromResultSet(
            Class<?> resultClass, ResultSet rs
    ) throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        List<Object> result = new ArrayList<>();
        // Scalar results skip field mapping, and each row's first column becomes one list element.
        if (Number.class.isAssignableFrom(resultClass) || String.class.equals(resultClass)) {
            // Simple DB type, read from the first column
            while (rs.next()) {
                result.add(getColumnValue(resultClass, resultClass, rs, 1));
            }
        } else {
            // Each non-static field is found by its underscored column name, and findColumn throws
            // an SQLException when a result has no such column. Keying by column index makes each
            // row be read in column order.
            SortedMap<Integer, Field> fields = new TreeMap<>();

            for (Field field : resultClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.put(rs.findColumn(camelToUnderscore(field.getName())), field);
                }
            }

            while (rs.next()) {
                // Needs an accessible no-argument constructor on the result class.
                Object obj = resultClass.newInstance();
                for (Map.Entry<Integer, Field> entry : fields.entrySet()) {
                    Field field = entry.getValue();
                    field.set(obj, getColumnValue(field.getType(), field.getGenericType(), rs, entry.getKey()));
                }
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Lists only the base column of each field, key first, so positions line up with
     * getEntitySnapshotFromResultSet. Searchable-key and cron-next columns are never selected.
     */
    public String getSelectList(Class entityClass) {
        StringBuilder sb = new StringBuilder();
        EntityDef entityDef = getEntityDef(entityClass);
        for (EntityField ef : entityDef.entityFields) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(ef.getColumnName());
        }
        if (entityDef.encryptedEntityFields.length > 0) {
            sb.append(", lmk");
        }
        return sb.toString();
    }

    /**
     * Registers one entity. Failures to find a companion class or a declared field are wrapped in
     * UnexpectedException, and rule violations throw PersistenceError, which stops the singleton
     * from being built.
     */
    private void buildEntityDef(Class entityClass) {
        if (!Serializable.class.isAssignableFrom(entityClass)) {
            throw new PersistenceError("Not serializable entity: " + entityClass.getName());
        }

        EntityMetadata entityMetadata = getEntityMetadata(entityClass);
        Map<String, String> propertyFields = entityMetadata.getPropertyFields();
        Map<String, String> encryptedPropertyFields = entityMetadata.getEncryptedPropertyFields();

        EntityDef entityDef = new EntityDef();
        try {
            // The persisted companion is always required; the encrypted companion is loaded only
            // when metadata reports encrypted properties, so encryptedClass stays null otherwise.
            entityDef.persistedClass = Class.forName(entityClass.getName() + "$$Persisted");
            if (!encryptedPropertyFields.isEmpty()) {
                entityDef.encryptedClass = Class.forName(entityClass.getName() + "$$Encrypted");
            }
        } catch (ClassNotFoundException e) {
            throw new UnexpectedException(e);
        }

        try {
            entityDef.entityFields = new EntityField[propertyFields.size() + 1];
            entityDef.entityFieldMap = new HashMap<>(propertyFields.size() + 1);
            entityDef.encryptedEntityFields = new EntityField[encryptedPropertyFields.size()];

            // The primary key always comes from a declared field named "id" and always takes index
            // 0.
            EntityField pkef = new EntityField(entityClass);
            pkef.primaryKey = true;
            pkef.field = entityClass.getDeclaredField("id");
            pkef.field.setAccessible(true);
            entityDef.entityFields[0] = pkef;
            entityDef.entityFieldMap.put(pkef.getName(), pkef);

            int fieldIndex = 1;
            int encryptedFieldIndex = 0;

            // Indices follow the iteration order of the metadata map, and every mask and SQL
            // column list depends on that order.
            for (String fieldName : propertyFields.keySet()) {
                EntityField ef = new EntityField(entityClass);
                ef.field = entityClass.getDeclaredField(fieldName);
                ef.field.setAccessible(true);
                // A field declared as Object has no type-based column mapping, so it is rejected
                // at startup.
                if (ef.field.getType() == Object.class) {
                    throw new PersistenceError("Invalid entity field type: " + entityClass.getSimpleName() + "." + fieldName);
                }
                ef.relation = isRelationField(ef.field);
                ef.persistedField = entityDef.persistedClass.getDeclaredField(fieldName);
                ef.persistedField.setAccessible(true);
                ef.fieldIndex = fieldIndex;

                Encrypted encrypted = ef.field.getAnnotation(Encrypted.class);
                if (encrypted != null) {
                    if (ef.primaryKey) {
                        throw new PersistenceError("Primary key can not be encrypted. Entity: " + entityClass.getSimpleName());
                    }
                    if (ef.relation) {
                        throw new PersistenceError("Relation can not be encrypted. Field: "
                                + entityClass.getSimpleName() + "." + fieldName);
                    }
                    // The encrypted holder has a field of the same name for each encrypted
                    // property; its bit in encryptedFieldsMask uses the entity-field index.
                    ef.encryptedField = entityDef.encryptedClass.getDeclaredField(fieldName);
                    ef.encryptedField.setAccessible(true);
                    ef.encryptedSearchable = encrypted.searchable();
                    entityDef.encryptedEntityFields[encryptedFieldIndex++] = ef;
                    entityDef.encryptedFieldsMask.set(fieldIndex);
                }

                // Cron checks run after the encryption step, so isEncrypted already reflects any
                // @Encrypted annotation on the same field.
                Cron cron = ef.field.getAnnotation(Cron.class);
                if (cron != null) {
                    if (ef.isEncrypted()) {
                        throw new PersistenceError("@Cron field can not be encrypted. Field: "
                                + entityClass.getSimpleName() + "." + fieldName);
                    }
                    if (!ef.field.getType().equals(String.class)) {
                        throw new PersistenceError("@Cron field must be of type String. Field: "
                                + entityClass.getSimpleName() + "." + fieldName);
                    }
                    // The flow class named in @Cron must have the owning entity as its Flow type
                    // argument; a flow typed for another entity fails here.
                    if (!TypeResolver.resolveRawArgument(Flow.class, cron.value()).equals(entityClass)) {
                        throw new PersistenceError(
                                "Invalid flow class in @Cron annotation, expected Class<? extends Flow<" + entityClass.getSimpleName() + ">>." +
                                        " Field: " + entityClass.getSimpleName() + "." + fieldName
                        );
                    }

                    ef.cronFlowClass = cron.value();
                    cronFields.add(ef);
                }

                entityDef.entityFields[fieldIndex++] = ef;
                entityDef.entityFieldMap.put(fieldName, ef);
            }
        } catch (NoSuchFieldException e) {
            throw new UnexpectedException(e);
        }

        entityDefs.put(entityClass, entityDef);
    }

    private EntityMetadata getEntityMetadata(Class entityClass) {
        try {
            return (EntityMetadata)Class.forName(entityClass.getName() + "$$Metadata").newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            throw new UnexpectedException(e);
        }
    }

    public EntityField getPrimaryKeyField(Class entityClass) {
        return entityDefs.get(entityClass).entityFields[0];
    }

    public EntityField[] getEntityFields(Class entityClass) {
        return getEntityDef(entityClass).entityFields;
    }

    private boolean isRelationField(Field field) {
        return EntityMixin.class.isAssignableFrom(field.getType());
    }

    public String getTable(Class entityClass) {
        return '"' + camelToUnderscore(entityClass.getSimpleName()) + '"';
    }

    /**
     * Binds parameters in the column order of getInsertStatement: each base column, then the
     * searchable-key column for searchable encrypted fields, then the cron-next column for cron
     * fields, and lmk last. Cron fields are never encrypted, so the two extra columns never both
     * follow one field.
     */
    public void setAllFieldsToStatement(PreparedStatement ps, EntityMixin entity) throws SQLException {
        EntityDef entityDef = getEntityDef(entity.getClass());

        int index = 0;
        for (EntityField ef : entityDef.entityFields) {
            if (ef.encryptedField == null) {
                Object value = ef.getColumnValue(entity);
                setColumnValue(ef, value, ps, ++index);
                if (ef.isCron()) {
                    // The cron-next column gets the timestamp CronUtil computes from the cron
                    // expression being stored.
                    ps.setTimestamp(++index, CronUtil.getFirstExecution((String)value));
                }
            } else {
                byte[] bytes;
                try {
                    // The encrypted bytes come from the entity's state holder, not from the
                    // entity's field.
                    bytes = (byte[])ef.encryptedField.get(entity.$getState().encrypted);
                    ps.setBytes(++index, bytes);
                    if (ef.isEncryptedSearchable()) {
                        // The searchable key is the first 8 bytes of the ciphertext read as one
                        // big-endian long. ByteBuffer.wrap throws IndexOutOfBoundsException for
                        // arrays shorter than 8 bytes.
                        ps.setLong(++index, ByteBuffer.wrap(bytes, 0, 8).getLong());
                    }
                } catch (IllegalAccessException e) {
                    throw new UnexpectedException(e);
                }
            }
        }

        if (!entityDef.encryptedFieldsMask.isEmpty()) {
            ps.setInt(++index, entity.$getState().lmk);
        }
    }

    /**
     * Mirrors getUpdateStatement: only fields whose bit is set are bound, with the same extra
     * columns as inserts. lmk is bound whenever the entity has encrypted fields, and the primary
     * key is bound last for the where clause.
     */
    public void setModifiedFieldsToStatement(PreparedStatement ps, EntityMixin entity, BitSet modifiedFieldsMask) throws SQLException {
        EntityDef entityDef = getEntityDef(entity.getClass());
        int index = 0;
        EntityField[] entityFields = entityDef.entityFields;
        for (int i = 0; i < entityFields.length; i++) {
            EntityField ef = entityFields[i];
            if (modifiedFieldsMask.get(i)) {
                if (ef.encryptedField == null) {
                    Object value = ef.getColumnValue(entity);
                    setColumnValue(ef, value, ps, ++index);
                    if (ef.isCron()) {
                        ps.setTimestamp(++index, CronUtil.getFirstExecution((String)value));
                    }
                } else {
                    byte[] bytes;
                    try {
                        bytes = (byte[])ef.encryptedField.get(entity.$getState().encrypted);
                        ps.setBytes(++index, bytes);
                        if (ef.isEncryptedSearchable()) {
                            ps.setLong(++index, ByteBuffer.wrap(bytes, 0, 8).getLong());
                        }
                    } catch (IllegalAccessException e) {
                        throw new UnexpectedException(e);
                    }
                }
            }
        }

        if (!entityDef.encryptedFieldsMask.isEmpty()) {
            ps.setInt(++index, entity.$getState().lmk);
        }

        ps.setObject(++index, entity.$getPrimaryKey());
    }

    /**
     * For an entity with a key and a searchable encrypted field "ssn" and nothing else, the result
     * lists id, SSN, the key column named by getEncryptedKeyColumnName, and lmk, with four
     * placeholders.
     */
    public String getInsertStatement(Class entityClass) {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();

        EntityField[] entityFields = getEntityFields(entityClass);
        for (int i = 0; i < entityFields.length; i++) {
            EntityField ef = entityFields[i];
            if (i > 0) {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(ef.getColumnName());
            values.append("?");
            if (ef.isEncryptedSearchable()) {
                columns.append(", ").append(ef.getEncryptedKeyColumnName());
                values.append(", ?");
            }
            if (ef.isCron()) {
                columns.append(", ").append(ef.getCronNextColumnName());
                values.append(", ?");
            }
        }

        if (!getEntityDef(entityClass).encryptedFieldsMask.isEmpty()) {
            columns.append(", lmk");
            values.append(", ?");
        }

        return "insert into " + getTable(entityClass) + '(' + columns + ") values (" + values + ')';
    }

    public String getDeleteStatement(Class entityClass) {
        return String.format("delete from %s where id = ?", getTable(entityClass));
    }

    /**
     * Mask bit i stands for entityFields[i]. The lmk assignment is appended whenever the entity
     * has encrypted fields, whether or not any of them is in the mask.
     */
    public String getUpdateStatement(Class entityClass, BitSet modifiedFieldsMask) {
        StringBuilder sb = new StringBuilder("update ");

        sb.append(getTable(entityClass));
        sb.append(" set ");

        EntityField[] fields = getEntityFields(entityClass);
        int count = 0;

        for (int i = 0; i < fields.length; i++) {
            EntityField ef = fields[i];

            if (modifiedFieldsMask.get(i)) {
                if (++count > 1) {
                    sb.append(", ");
                }
                sb.append(ef.getColumnName()).append(" = ?");
                if (ef.isEncryptedSearchable()) {
                    sb.append(", ").append(ef.getEncryptedKeyColumnName()).append(" = ?");
                }
                if (ef.isCron()) {
                    sb.append(", ").append(ef.getCronNextColumnName()).append(" = ?");
                }
            }
        }

        if (!getEntityDef(entityClass).encryptedFieldsMask.isEmpty()) {
            sb.append(", lmk = ?");
        }

        sb.append(" where id = ?");
        return sb.toString();
    }

    /**
     * Produces one placeholder per batch entry; batchSize 3 gives "where id in (?,?,?)", and any
     * value below 2 gives a single placeholder.
     */
    public String getSelectStatement(Class entityClass, int batchSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getSelectList(entityClass)).append(" from ").append(getTable(entityClass));
        sb.append(" where id in (?");
        for (int i = 1; i < batchSize; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Not for encrypted fields: their columns hold ciphertext that the snapshot reader copies as
     * raw bytes instead.
     */
    public Object getColumnValue(EntityField ef, ResultSet rs, int index) throws SQLException, ClassNotFoundException {
        Preconditions.checkArgument(!ef.isEncrypted());
        Class<?> type = ef.getType();
        if (ef.relation) {
            // A relation column holds the referenced entity's key, so it is read with that
            // entity's key type. wasNull turns SQL NULL into null, because a primitive key reader
            // would return 0.
            Object relationPrimaryKey = getColumnValue(getPrimaryKeyField(type), rs, index);
            return rs.wasNull() ? null : relationPrimaryKey;
        } else if (Enum.class.isAssignableFrom(type)) {
            return getEnum((Class<? extends Enum>)type, rs, index);
        } else {
            return getColumnValue(type, ef.getGenericType(), rs, index);
        }
    }

    @SuppressWarnings("unchecked")
    private Object getColumnValue(Class<?> type, Type genericType, ResultSet rs, int index) throws SQLException, ClassNotFoundException {
        if (type.equals(int.class)) {
            return rs.getInt(index);
        } else if (type.equals(Integer.class)) {
            int result = rs.getInt(index);
            return rs.wasNull() ? null : result;
        } else if (type.equals(long.class)) {
            return rs.getLong(index);
        } else if (type.equals(Long.class)) {
            long result = rs.getLong(index);
            return rs.wasNull() ? null : result;
        } else if (type.equals(boolean.class)) {
            return rs.getBoolean(index);
        } else if (type.equals(Boolean.class)) {
            boolean result = rs.getBoolean(index);
            return rs.wasNull() ? null : result;
        } else if (type.equals(String.class)) {
            return rs.getString(index);
        } else if (type.equals(Date.class)) {
            // Returns a Timestamp, which is a Date subclass, so it can go straight into a Date
            // field.
            return rs.getTimestamp(index);
        } else if (type.equals(byte[].class)) {
            return rs.getBytes(index);
        } else {
            return new GsonFieldWrapper().decode(genericType, rs.getString(index));
        }
    }

    /**
     * A PersistentEnum is matched by a linear scan comparing each constant's code with
     * Objects.equals, and an unknown code throws. Plain enums are stored by name, and Enum.valueOf
     * throws IllegalArgumentException for an unknown name.
     */
    private Object getEnum(Class<? extends Enum> type, ResultSet rs, int index) throws SQLException, ClassNotFoundException {
        if (PersistentEnum.class.isAssignableFrom(type)) {
            Class<?> codeClass = getPersistentEnumCodeClass(type);
            Object code = getColumnValue(codeClass, codeClass, rs, index);
            if (code == null) {
                return null;
            }

            //noinspection unchecked
            for (Object enumConstant : type.getEnumConstants()) {
                //noinspection unchecked
                if (Objects.equals(((PersistentEnum)enumConstant).getCode(), code)) {
                    return enumConstant;
                }
            }

            throw new IllegalArgumentException("Illegal code '" + code + "' for enum " + type.getName());
        } else {
            String code = rs.getString(index);
            return (code != null) ? Enum.valueOf(type, code) : null;
        }
    }

    @SuppressWarnings("unchecked")
    public void setColumnValue(EntityField ef, Object value, PreparedStatement ps, int index) throws SQLException {
        Class type = ef.getType();
        if (ef.relation) {
            Class primaryKeyType = getPrimaryKeyField(type).getType();
            Class foreignKeyType = Primitives.wrap(primaryKeyType);
            Object foreignKey = value instanceof EntityMixin ? ((EntityMixin)value).$getPrimaryKey() : value;
            setColumnValue(foreignKeyType, foreignKey, ps, index);
        } else if (Enum.class.isAssignableFrom(type)) {
            setEnum(type, (Enum)value, ps, index);
        } else {
            setColumnValue(ef.getGenericType(), value, ps, index);
        }
    }

    /**
     * Boxed types go through setObject with an explicit SQL type so that null binds as SQL NULL.
     * Boolean objects are bound as INTEGER, while primitive booleans use setBoolean. Primitive
     * cases unbox the value and throw on null.
     */
    public void setColumnValue(Type type, Object value, PreparedStatement ps, int index) throws SQLException {
        if (type.equals(int.class)) {
            ps.setInt(index, ((Number)value).intValue());
        } else if (type.equals(Integer.class)) {
            ps.setObject(index, value, Types.INTEGER);
        } else if (type.equals(long.class)) {
            ps.setLong(index, ((Number)value).longValue());
        } else if (type.equals(Long.class)) {
            ps.setObject(index, value, Types.BIGINT);
        } else if (type.equals(boolean.class)) {
            ps.setBoolean(index, (Boolean) value);
        } else if (type.equals(Boolean.class)) {
            ps.setObject(index, value, Types.INTEGER);
        } else if (type.equals(String.class)) {
            ps.setString(index, (String)value);
        } else if (type.equals(Date.class)) {
            // Copies the milliseconds into a Timestamp so the JDBC driver keeps the time of day.
            ps.setTimestamp(index, value == null ? null : new Timestamp(((Date)value).getTime()));
        } else if (type.equals(byte[].class)) {
            ps.setBytes(index, (byte[])value);
        } else {
            // The fallback writes Gson JSON text, the format that the matching getColumnValue
            // branch decodes.
            ps.setString(index, new GsonFieldWrapper().encode(type, value));
        }
    }

    @SuppressWarnings("unchecked")
    private void setEnum(Class<? extends Enum> type, Enum value, PreparedStatement ps, int index) throws SQLException {
        if (PersistentEnum.class.isAssignableFrom(type)) {
            Class<?> codeClass = getPersistentEnumCodeClass(type);
            Object code = value != null ? ((PersistentEnum)value).getCode() : null;
            setColumnValue(codeClass, code, ps, index);
        } else {
            String code = value != null ? value.name() : null;
            ps.setString(index, code);
        }
    }

    public void setPrimaryKeyToStatement(PreparedStatement ps, int index, Class entityClass, Object primaryKey) throws SQLException {
        EntityField ef = getPrimaryKeyField(entityClass);
        setColumnValue(ef, primaryKey, ps, index);
    }

    @SuppressWarnings("unchecked")
    public Object getPrimaryKeyFromResultSet(Class entityClass, ResultSet rs) throws SQLException {
        EntityField ef = getPrimaryKeyField(entityClass);
        Class<?> type = ef.getType();
        if (type.equals(int.class)) {
            return rs.getInt(1);
        } else if (type.equals(long.class)) {
            return rs.getLong(1);
        } else {
            throw new IllegalArgumentException("Unsupported primary key type: " + type);
        }
    }

    /**
     * Names follow index order, so a mask with bits 0 and 2 gives "id, " followed by the name of
     * the second property.
     */
    public String getFieldNameListString(Class entityClass, BitSet fieldsMask) {
        StringBuilder sb = new StringBuilder();
        EntityField[] efs = getEntityFields(entityClass);

        int count = 0;
        for (int i = 0; i < efs.length; i++) {
            EntityField ef = efs[i];
            if (fieldsMask.get(i)) {
                if (++count > 1) {
                    sb.append(", ");
                }
                sb.append(ef.getName());
            }
        }

        return sb.toString();
    }

    public List<Object> getColumnValues(Object entity) {
        EntityField[] efs = getEntityFields(entity.getClass());
        List<Object> result = new ArrayList<>(efs.length);
        for (EntityField ef : efs) {
            result.add(ef.getColumnValue(entity));
        }
        return result;
    }

    /**
     * Values appear in ascending index order for set bits only, matching the parameter order of
     * the update methods before the key.
     */
    public List<Object> getColumnValues(Object entity, BitSet modifiedFieldsMask) {
        EntityField[] efs = getEntityFields(entity.getClass());
        List<Object> result = new ArrayList<>(efs.length);
        for (int i = 0; i < efs.length; i++) {
            EntityField ef = efs[i];
            if (modifiedFieldsMask.get(i)) {
                result.add(ef.getColumnValue(entity));
            }
        }
        return result;
    }

    /**
     * Throws NullPointerException on a null key, since the key's class is read first.
     */
    public <T> void checkPrimaryKeyClass(Class<T> entityClass, Object primaryKey) {
        EntityField primaryKeyField = getPrimaryKeyField(entityClass);
        if (!isValidPrimaryKeyClass(primaryKeyField.getType(), primaryKey.getClass())) {
            throw new PersistenceError("Invalid primary key class for entity '%s'. Expected '%s', provided '%s'",
                    entityClass.getSimpleName(), primaryKeyField.getType().getName(), primaryKey.getClass().getName());
        }
    }

    /**
     * A non-primitive key type needs an exact class match, so subclasses are rejected. A primitive
     * int or long key accepts only its wrapper class, and any other primitive throws
     * IllegalStateException.
     */
    private boolean isValidPrimaryKeyClass(Class expectedClass, Class providedClass) {
        if (!expectedClass.isPrimitive()) {
            return expectedClass == providedClass;
        }

        if (expectedClass == long.class) {
            return providedClass == Long.class;
        } else if (expectedClass == int.class) {
            return providedClass == Integer.class;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Copies every property except the key into a new persisted holder. Referenced entities are
     * replaced by their primary keys, so the holder stores only column-level values.
     */
    Object newPersisted(EntityMixin mixin) {
        try {
            EntityDef entityDef = getEntityDef(mixin.getClass());
            Object persisted = entityDef.newPersisted();
            for (int i = 1; i < entityDef.entityFields.length; i++) {
                EntityField ef = entityDef.entityFields[i];
                Object value = ef.field.get(mixin);
                if (value instanceof EntityMixin) {
                    value = ((EntityMixin)value).$getPrimaryKey();
                }
                ef.persistedField.set(persisted, value);
            }

            return persisted;
        } catch (IllegalAccessException e) {
            throw new UnexpectedException(e);
        }
    }

    /**
     * Restores only fields whose modified bit is clear, so changes already made in memory are not
     * overwritten. Non-null relation keys are turned back into entity references through the
     * entity manager.
     */
    void initFromPersisted(EntityMixin mixin, EntityManagerImpl emi) {
        try {
            EntityDef entityDef = getEntityDef(mixin.getClass());
            Object persisted = mixin.$getState().persisted;
            BitSet modifiedFieldsMask = mixin.$getState().modifiedFieldsMask;
            for (int i = 1; i < entityDef.entityFields.length; i++) {
                if (!modifiedFieldsMask.get(i)) {
                    EntityField ef = entityDef.entityFields[i];
                    Object value = ef.persistedField.get(persisted);
                    if (value != null && ef.relation) {
                        value = emi.reference(ef.field.getType(), value);
                    }
                    ef.field.set(mixin, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new UnexpectedException(e);
        }
    }

    /**
     * With copyFrom set, each encrypted field value is copied across by reference, so byte arrays
     * are shared rather than cloned. With copyFrom null the holder keeps its default values, and
     * an entity without encrypted fields gets null.
     */
    public EntityState.Encrypted newEncrypted(Class entityClass, EntityState.Encrypted copyFrom) {
        EntityDef entityDef = getEntityDef(entityClass);
        EntityState.Encrypted encrypted = entityDef.newEncrypted();

        if (copyFrom != null) {
            for (EntityField ef : entityDef.encryptedEntityFields) {
                try {
                    ef.encryptedField.set(encrypted, ef.encryptedField.get(copyFrom));
                } catch (IllegalAccessException e) {
                    throw new UnexpectedException(e);
                }
            }
        }

        return encrypted;
    }

    private static class EntityDef {
        private Class persistedClass;
        private Class encryptedClass;
        private EntityField[] entityFields;
        private Map<String, EntityField> entityFieldMap;
        private EntityField[] encryptedEntityFields;
        /**
         * Bits are entity-field indices, so bit 0, the primary key, is never set because the key
         * cannot be encrypted.
         */
        private BitSet encryptedFieldsMask = new BitSet();

        public Object newPersisted() {
            try {
                return persistedClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new UnexpectedException(e);
            }
        }

        /**
         * Returns null for entities without encrypted properties, because no $$Encrypted companion
         * was loaded for them.
         */
        public EntityState.Encrypted newEncrypted() {
            if (encryptedClass == null) {
                return null;
            }
            try {
                return (EntityState.Encrypted)encryptedClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new UnexpectedException(e);
            }
        }
    }

    /**
     * Turns an unregistered class into an IllegalArgumentException. getPrimaryKeyField reads the
     * map directly and gets a NullPointerException for such a class instead.
     */
    private EntityDef getEntityDef(Class entityClass) {
        EntityDef entityDef = entityDefs.get(entityClass);
        if (entityDef == null) {
            throw new IllegalArgumentException("Not entity class: " + entityClass.getName());
        }
        return entityDef;
    }

    /**
     * Resolves the type argument the enum supplies to PersistentEnum, for example Integer for an
     * enum with integer codes. Two callers may both resolve it, but putIfAbsent keeps the first
     * result and both results are equal.
     */
    private Class<?> getPersistentEnumCodeClass(Class<? extends Enum> type) {
        Class<?> result = persistentEnumCodeClassCache.get(type);
        if (result == null) {
            result = TypeResolver.resolveRawArgument((Type) PersistentEnum.class, type);
            persistentEnumCodeClassCache.putIfAbsent(type, result);
        }
        return result;
    }
}
