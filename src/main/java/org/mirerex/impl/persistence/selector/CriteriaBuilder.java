/*
 * Accumulates an SQL select statement and its positional parameters while predicates call back
 * into it. build writes the select list, or count(*), and the table, then hands itself to the
 * where predicate's consumer, which emits the where clause through the append methods. After that
 * build adds the order by. Each '?' appended is paired by position with a value in parameters and
 * a field name in parameterFields; build resolves those names to EntityField objects for the
 * returned Criteria. Nothing is reset after build, so an instance serves one build call.
 */
package org.mirerex.impl.persistence.selector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.persistence.EntityField;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.SelectorQuery;
import org.mirerex.persistence.Selector;

/**
 * Builds the SQL of a selector query from its predicates and order; the limiting clause is added by the statement
 */
class CriteriaBuilder implements Serializable, Instrumented {

    /**
     * Supplies the select list, table name and per-field column names for an entity class.
     */
    private static final EntityMapper mapper = EntityMapper.getInstance();

    /**
     * Set at the start of build. Every column lookup in the append methods depends on it, so those
     * methods work only during build.
     */
    private Class entityClass;
    private StringBuilder sql = new StringBuilder();
    private ArrayList<Object> parameters = new ArrayList<>();
    // names of the entity fields the parameters are bound to, EntityField itself is not serializable
    private ArrayList<String> parameterFields = new ArrayList<>();

    CriteriaBuilder() {
    }

    SelectorQuery.Criteria build(SelectorImpl<?> query, Integer offset, Integer limit, boolean countOnly) throws SuspendExecution {
        entityClass = query.entityClass;
        sql.append("select ").append(countOnly ? "count(*)" : mapper.getSelectList(entityClass))
                .append(" from ").append(mapper.getTable(entityClass));
        // A selector without a where predicate reads every row of the table.
        if (query.where != null) {
            // The predicate gets the entity class before its consumer emits SQL through this
            // builder.
            query.where.setEntityClass(query.entityClass);
            sql.append(" where ");
            query.where.consumer.accept(this);
        }
        // A count skips the order by, since ordering cannot change it.
        if (!countOnly && query.orderByList != null) {
            // With two entries, for example a DESC then b ASC, this produces " order by <column a>
            // desc, <column b> asc".
            String separator = " order by ";
            for (OrderBy orderBy : query.orderByList) {
                sql.append(separator).append(column(orderBy.field))
                        .append(orderBy.direction == Selector.OrderDirection.DESC ? " desc" : " asc");
                separator = ", ";
            }
        }
        // Built in the same order as parameters, so index i of both lists describes the same '?'.
        List<EntityField> entityFields = new ArrayList<>(parameterFields.size());
        for (String name : parameterFields) {
            entityFields.add(mapper.getEntityField(entityClass, name));
        }
        return new SelectorQuery.Criteria(entityClass, sql.toString(), parameters, entityFields, offset, limit, countOnly);
    }

    /**
     * An arg that is itself a field compares column to column and binds nothing. Otherwise the
     * value is bound, e.g. op ">" with 5 gives "<column> > ?" with parameter 5.
     */
    void appendBinary(SelectorField f, Object arg, String op) {
        sql.append(column(f.name)).append(' ').append(op).append(' ');
        if (arg instanceof SelectorField) {
            sql.append(column(((SelectorField) arg).name));
        } else {
            appendParameter(f, arg);
        }
    }

    /**
     * A null key map falls back to the plain comparison. Otherwise each entry adds one disjunct on
     * the field's encrypted key column, binding the Long value; arg itself is not bound on this
     * path. For example, {1=100, 2=200} with "=" gives "((<key column> = ? and lmk = 1) or (<key
     * column> = ? and lmk = 2))" binding 100 and 200.
     */
    void appendBinary(SelectorField f, Object arg, String op, SelectorField.EncryptedValuesSupplier enc) throws SuspendExecution {
        Map<Integer, Long> keys = enc.get();
        if (keys == null) {
            appendBinary(f, arg, op);
            return;
        }
        // a searchable encrypted value is matched by its key under each LMK the rows may be encrypted with
        String keyColumn = mapper.getEntityField(entityClass, f.name).getEncryptedKeyColumnName();
        sql.append('(');
        String separator = "";
        for (Map.Entry<Integer, Long> key : keys.entrySet()) {
            sql.append(separator).append('(').append(keyColumn).append(' ').append(op).append(" ? and lmk = ")
                    .append(key.getKey()).append(')');
            parameters.add(key.getValue());
            parameterFields.add(f.name);
            separator = " or ";
        }
        // An empty key map yields "(1 = 0)", so the predicate matches no row.
        sql.append(keys.isEmpty() ? "1 = 0)" : ")");
    }

    /**
     * Binds two parameters, both recorded against field f.
     */
    void appendBetween(SelectorField f, Object from, Object to) {
        sql.append(column(f.name)).append(" between ");
        appendParameter(f, from);
        sql.append(" and ");
        appendParameter(f, to);
    }

    /**
     * SQL does not accept an empty "in ()". An empty list therefore becomes a constant: in over
     * nothing is false (1 = 0), and not in over nothing is true (1 = 1).
     */
    void appendIn(SelectorField f, Object[] args, boolean in) {
        if (args.length == 0) {
            sql.append(in ? "1 = 0" : "1 = 1");
            return;
        }
        sql.append(column(f.name)).append(in ? " in (" : " not in (");
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sql.append(", ");
            appendParameter(f, args[i]);
        }
        sql.append(')');
    }

    /**
     * op is appended verbatim after the column, for example "is null", and binds no parameter.
     */
    void appendNull(SelectorField f, String op) {
        sql.append(column(f.name)).append(' ').append(op);
    }

    /**
     * With no operands, only the exact op "and" gives 1 = 1; any other op gives 1 = 0. The
     * parentheses keep a nested group's precedence. Every element must be a SelectorPredicate, or
     * the cast fails.
     */
    void appendCompositePredicate(Selector.Predicate[] ps, String op) throws SuspendExecution {
        if (ps.length == 0) {
            sql.append("and".equals(op) ? "1 = 1" : "1 = 0");
            return;
        }
        sql.append('(');
        for (int i = 0; i < ps.length; i++) {
            if (i > 0)
                sql.append(' ').append(op).append(' ');
            ((SelectorPredicate) ps[i]).consumer.accept(this);
        }
        sql.append(')');
    }

    private String column(String fieldName) {
        return mapper.getEntityField(entityClass, fieldName).getColumnName();
    }

    /**
     * Appends to all three of sql, parameters and parameterFields together, which keeps them
     * aligned.
     */
    private void appendParameter(SelectorField f, Object value) {
        sql.append('?');
        parameters.add(value);
        parameterFields.add(f.name);
    }
}
