/*
 * Tests CriteriaBuilder's SQL generation from Selector predicates. Each test runs with a
 * ProcessingContextImpl planted by reflection in FlowExecutor's thread-local slot, and the context
 * is removed after the test. The first test runs the built list and count criteria through
 * SelectorQuery on an in-memory H2 table. The others inject precomputed search keys into a
 * searchable encrypted field, check the rejection of a non-searchable one, and check LikeExp's
 * regex form of LIKE patterns.
 */
package org.mirerex.impl.persistence.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.impl.SuspensionContext;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.impl.continuation.bytecode.EntityMetadata;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.impl.persistence.SelectorQuery;
import org.mirerex.impl.protocol.FrConfig;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Selector;

// under the instrumenting loader, as EntityMapper maps every indexed @Entity, the test entities included
@RunWith(InstrumentedRunner.class)
public class CriteriaBuilderTest {

    private Flow<Object> flow;

    @Before
    public void enterFlow() throws Exception {
        // a selector takes the entity manager of the current flow
        flow = new Flow<Object>() {
            @Override
            public void process(Object message) {
            }
        };
        // The context gets its suspensionContext set reflectively, with a SuspensionImpl wrapping
        // the flow, and is then stored in the thread local that selectors read.
        ProcessingContextImpl context = new ProcessingContextImpl();
        field(ProcessingContextImpl.class, "suspensionContext").set(context,
                new SuspensionContext(new SuspensionImpl(null, flow, null, null), false));
        threadLocalContext().set(context);
    }

    @After
    public void leaveFlow() throws Exception {
        // Removing the context keeps it from leaking into later tests that run on the same thread.
        threadLocalContext().remove();
    }

    @Test
    public void buildsSqlThatRunsOnH2() throws Throwable {
        SelectorImpl<FrConfig> selector = (SelectorImpl<FrConfig>) Selector.from(FrConfig.class).where(Selector.and(
                Selector.field("configClass").like("a%"),
                Selector.or(Selector.field("id").in(1L, 2L), Selector.field("configClass").isNull()),
                Selector.field("id").between(1L, 3L)))
                .orderBy("configClass", Selector.OrderDirection.DESC).orderBy("id", Selector.OrderDirection.ASC);
        // With the count flag false this builds the list query. The generated SQL appends the lmk
        // column after the mapped columns and carries no clause for the 0 and 10 arguments.
        SelectorQuery.Criteria list = new CriteriaBuilder().build(selector, 0, 10, false);
        assertEquals("select \"ID\", \"CONFIG_CLASS\", \"CONFIG\", lmk from \"FR_CONFIG\" where (\"CONFIG_CLASS\" like ?"
                + " and (\"ID\" in (?, ?) or \"CONFIG_CLASS\" is null) and \"ID\" between ? and ?)"
                + " order by \"CONFIG_CLASS\" desc, \"ID\" asc", sql(list));
        // Parameters follow placeholder order: the like pattern, the two in-list values, then the
        // two between bounds.
        assertEquals(Arrays.asList("a%", 1L, 2L, 1L, 3L), field(SelectorQuery.Criteria.class, "parameters").get(list));
        SelectorQuery.Criteria count = new CriteriaBuilder().build(selector, null, null, true);
        // With the count flag true, the same where clause is kept but the ordering is dropped.
        assertTrue(sql(count).startsWith("select count(*) from \"FR_CONFIG\" where (") && !sql(count).contains("order by"));

        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:selector;MODE=Oracle")) {
            try (Statement st = connection.createStatement()) {
                // The table uses quoted upper-case names so that it matches the identifiers in the
                // generated SQL exactly.
                st.execute("create table \"FR_CONFIG\" (\"ID\" bigint primary key, \"CONFIG_CLASS\" varchar(100), \"CONFIG\" blob, lmk int)");
                // Worked example: ids 1 and 2 pass like 'a%', the in-list and between 1 and 3,
                // while id 3 fails the like. Ordering by CONFIG_CLASS descending gives a.C before
                // a.B, and the count is 2.
                st.execute("insert into \"FR_CONFIG\" values (1, 'a.B', null, 1), (2, 'a.C', null, 1), (3, 'b.D', null, 1)");
            }
            // Both criteria are added to one query and executed together, then their results are
            // fetched separately by criteria.
            SelectorQuery query = new SelectorQuery();
            query.init(connection);
            query.add(list);
            query.add(count);
            query.execute();
            List<FrConfig> found = (List<FrConfig>) query.getResult(list, flow.getEntityManager());
            assertEquals(Arrays.asList("a.C", "a.B"), Arrays.asList(found.get(0).getConfigClass(), found.get(1).getConfigClass()));
            assertEquals(2, query.getResult(count, flow.getEntityManager()));
        }
    }

    @Test
    public void comparesFieldsAndSearchableEncryptedKeys() throws Throwable {
        // Card has no instrumentation, so buildEntityDef is invoked reflectively to register its
        // mapping with EntityMapper.
        Method buildEntityDef = EntityMapper.class.getDeclaredMethod("buildEntityDef", Class.class);
        buildEntityDef.setAccessible(true);
        buildEntityDef.invoke(EntityMapper.getInstance(), Card.class);

        SelectorPredicate panEquals = (SelectorPredicate) Selector.field("pan").equalTo("4111");
        // the keys of the value under each LMK, as the search-encrypt executor supplies them
        Map<Integer, Long> keys = new LinkedHashMap<>();
        keys.put(1, 11L);
        keys.put(2, 22L);
        // Writing the keys straight into the predicate's supplier lets the build run with no
        // search-encrypt executor.
        Object supplier = field(SelectorPredicate.class, "encryptedValuesSupplier").get(panEquals);
        field(SelectorField.EncryptedValuesSupplier.class, "values").set(supplier, keys);

        SelectorImpl<Card> selector = (SelectorImpl<Card>) Selector.from(Card.class)
                .where(Selector.and(panEquals, Selector.field("holder").notEqualTo(Selector.field("id"))));
        SelectorQuery.Criteria criteria = new CriteriaBuilder().build(selector, null, 1, false);
        // Equality on the searchable field becomes one "PAN_KEY = ? and lmk = n" term per LMK,
        // joined by or in map order. A field-to-field comparison yields two column names and no
        // parameter.
        assertEquals("select \"ID\", \"HOLDER\", \"PAN\", lmk from \"CARD\" where (((\"PAN_KEY\" = ? and lmk = 1)"
                + " or (\"PAN_KEY\" = ? and lmk = 2)) and \"HOLDER\" <> \"ID\")", sql(criteria));
        // The parameters are the injected keys in LMK order, 11 for LMK 1 and then 22 for LMK 2.
        assertEquals(Arrays.asList(11L, 22L), field(SelectorQuery.Criteria.class, "parameters").get(criteria));
    }

    @Test
    public void refusesEqualityOnEncryptedFieldThatIsNotSearchable() throws Throwable {
        try {
            // FrConfig's config field is encrypted but not searchable, so the build must throw
            // before any SQL is produced. fail() catches the case where it does not.
            new CriteriaBuilder().build((SelectorImpl<?>) Selector.from(FrConfig.class)
                    .where(Selector.field("config").equalTo("x")), null, null, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Encrypted field not searchable: config", e.getMessage());
        }
    }

    @Test
    public void likePatternMatchesInMemory() {
        // Traced: % spans any run, including newlines, _ takes exactly one character, and the dot
        // stays literal. So "abbc" fails at the second character. "a.c" fails because _ uses up
        // the c and nothing is left to match the literal c.
        String regex = LikeExp.toRegex("a.%_c%");
        assertTrue("a.xbc".matches(regex));
        assertTrue("a.bc\nd".matches(regex));
        assertFalse("abbc".matches(regex));
        assertFalse("a.c".matches(regex));
    }

    private static String sql(SelectorQuery.Criteria criteria) throws Exception {
        return (String) field(SelectorQuery.Criteria.class, "sql").get(criteria);
    }

    private static ThreadLocal<ProcessingContextImpl> threadLocalContext() throws Exception {
        // FlowExecutor is loaded by name and its static thread-local field is read with a null
        // receiver.
        return (ThreadLocal<ProcessingContextImpl>) field(Class.forName("org.mirerex.impl.FlowExecutor"), "threadLocalProcessingContext").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // hand-made entity with a searchable encrypted field, mapped without the entity instrumentation
    public static class Card implements Serializable {
        /**
         * id is not listed in getPropertyFields, yet the built SQL still selects "ID" as the first
         * column.
         */
        private long id;
        private String holder;
        @Encrypted(searchable = true)
        private String pan;

        public static class $Metadata implements EntityMetadata {
            @Override
            public Map<String, String> getPropertyFields() {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("holder", "Ljava/lang/String;");
                map.put("pan", "Ljava/lang/String;");
                return map;
            }

            @Override
            public Map<String, String> getEncryptedPropertyFields() {
                return Map.of("pan", "Ljava/lang/String;");
            }
        }

        public static class $Persisted {
            public String holder;
            public String pan;
        }

        public static class $Encrypted implements Serializable, EntityState.Encrypted {
            public byte[] pan;

            @Override
            public boolean isDecrypted() {
                // It always reports not decrypted, and markDecrypted does nothing.
                return false;
            }

            @Override
            public void markDecrypted() {
            }
        }
    }
}
