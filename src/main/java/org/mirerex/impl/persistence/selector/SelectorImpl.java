/*
 * Runs selection queries for one entity class and merges rows read through the entity manager with
 * entities that were modified in memory but not yet persisted. Every query path ends in
 * executeQuery. It first sorts the manager's modified entities by testing the where predicate
 * against their persisted and current field values. It then queries persisted rows with those
 * entities' keys excluded, and either adds the in-memory matches to the count or merges, sorts and
 * slices them into the result list. Each method that may suspend pushes its live locals and a
 * resume point onto the thread's ContinuationStack when stack.suspend is set after a call, and
 * pops them back in reverse order when stack.restore is set on re-entry.
 */
package org.mirerex.impl.persistence.selector;

import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.mirerex.Flow;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.persistence.AcquireSuspendHandler;
import org.mirerex.impl.persistence.EntityField;
import org.mirerex.impl.persistence.EntityManagerImpl;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.impl.persistence.SelectorQuery;
import org.mirerex.persistence.NonUniqueResultError;
import org.mirerex.persistence.Selector;
import org.mirerex.util.Pair;
import org.mirerex.util.Suspendables;
import org.mirerex.util.UnexpectedException;

/**
 * Selector whose where and orderBy calls set state that count, list, range, single, first and
 * acquire then read; builder calls mutate and return this same instance.
 */
@SuppressWarnings("fallthrough")
public class SelectorImpl<T> implements Selector<T>, Instrumented {

    /**
     * Shared mapper used to look up primary-key and entity-field metadata by entity class and
     * field name.
     */
    private static final EntityMapper mapper = EntityMapper.getInstance();

    /**
     * Class being selected; modified entities must have exactly this runtime class to be tested in
     * memory.
     */
    Class<T> entityClass;
    /**
     * Predicate set by where; when null, every modified entity matches in memory.
     */
    SelectorPredicate where;
    /**
     * Sort keys in the order orderBy was called; null until the first call, and then the merged
     * result is not sorted in memory.
     */
    List<OrderBy> orderByList;
    /**
     * Manager taken from EntityManagerImpl.getCurrent() at construction; it supplies modified
     * entities, runs the queries and resolves relation references, so the selector stays bound to
     * it.
     */
    private EntityManagerImpl em;

    public SelectorImpl(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.em = EntityManagerImpl.getCurrent();
    }

    /**
     * Builds a field reference for predicates, as executeQuery does with the id field for
     * exclusion.
     */
    public static SelectorField field(String name) {
        return new SelectorField(name);
    }

    public static SelectorPredicate and(Predicate... predicates) {
        return SelectorPredicate.and(predicates);
    }

    public static SelectorPredicate or(Predicate... predicates) {
        return SelectorPredicate.or(predicates);
    }

    @Override
    public SelectorImpl<T> orderBy(String field, OrderDirection direction) {
        // The list is created lazily; each call appends a sort key after the earlier ones.
        if (orderByList == null)
            orderByList = new ArrayList<>();
        orderByList.add(new OrderBy(field, direction));
        return this;
    }

    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public int count() throws SuspendExecution {
        // Counts matches by running executeQuery in count-only mode with no offset or limit.
        ContinuationStack stack = ContinuationStack.get();
        SelectorImpl query = this;
        Integer offset = null, limit = null;
        boolean countOnly = true;
        int _pc = 0; // program counter
        Object result;
        // Resume point 0 is the only one and restores the saved query instance; countOnly is
        // irrelevant then because executeQuery pops its own saved count flag, offset and limit.
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    query = (SelectorImpl) stack.popObject();
                    countOnly = false;
                    break;
                default:
                    break;
            }
        }
        result = query.executeQuery(offset, limit, countOnly);
        // Callees push their frame before returning, so this frame lands above theirs and its pc
        // is popped first on restore; the 0 returned here is not a count.
        if (stack != null && stack.suspend) {
            stack.pushObject(query);
            stack.pushInt(_pc);
            return 0;
        }
        return (Integer) result;
    }

    /**
     * Lists every match, in memory and persisted, with no offset or limit; the cast relies on
     * executeQuery returning a List when countOnly is false.
     */
    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public List<T> list() throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        SelectorImpl query = this;
        Integer offset = null, limit = null;
        boolean countOnly = false;
        int _pc = 0; // program counter
        Object result;
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    query = (SelectorImpl) stack.popObject();
                    break;
                default:
                    break;
            }
        }
        result = query.executeQuery(offset, limit, countOnly);
        if (stack != null && stack.suspend) {
            stack.pushObject(query);
            stack.pushInt(_pc);
            return null;
        }
        return (List<T>) result;
    }

    /**
     * Offset and limit are boxed so executeQuery can tell a range from list, where both are null.
     */
    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public List<T> range(int offset, int limit) throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        SelectorImpl query = this;
        Integer _offset = offset, _limit = limit;
        boolean countOnly = false;
        int _pc = 0; // program counter
        Object result;
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    query = (SelectorImpl) stack.popObject();
                    // Cleared on resume because executeQuery restores its own saved offset and
                    // limit before using them.
                    _offset = null;
                    _limit = null;
                    break;
                default:
                    break;
            }
        }
        result = query.executeQuery(_offset, _limit, countOnly);
        if (stack != null && stack.suspend) {
            stack.pushObject(query);
            stack.pushInt(_pc);
            return null;
        }
        return (List<T>) result;
    }

    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public T single() throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        SelectorImpl query = this;
        // Two rows are enough to detect a non-unique result without loading every match: one row
        // is returned, two throw NonUniqueResultError.
        int _offset = 0, _limit = 2;
        int _pc = 0; // program counter
        List<T> result;
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    query = (SelectorImpl) stack.popObject();
                    // The limit is unused on resume, since range and executeQuery pop their own
                    // saved state.
                    _limit = 0;
                    break;
                default:
                    break;
            }
        }
        result = query.range(_offset, _limit);
        if (stack != null && stack.suspend) {
            stack.pushObject(query);
            stack.pushInt(_pc);
            return null;
        }
        if (result.isEmpty())
            return null;
        if (result.size() > 1)
            throw new NonUniqueResultError();
        return result.get(0);
    }

    /**
     * Returns the first match in the configured order, or null when none matches, by asking for
     * one row from offset 0.
     */
    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public T first() throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        SelectorImpl query = this;
        int _offset = 0, _limit = 1;
        int _pc = 0; // program counter
        List<T> result;
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    query = (SelectorImpl) stack.popObject();
                    _limit = 0;
                    break;
                default:
                    break;
            }
        }
        result = query.range(_offset, _limit);
        if (stack != null && stack.suspend) {
            stack.pushObject(query);
            stack.pushInt(_pc);
            return null;
        }
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Builds criteria and suspends the flow with an AcquireSuspendHandler, whose getResult
     * supplies the entity. Resume point -1 is a fresh call, 0 means the criteria build suspended,
     * and 1 means the flow suspension itself was interrupted.
     */
    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public T acquire() throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        AcquireSuspendHandler<T> handler;
        AcquireSuspendHandler<T> suspendHandler;
        int _pc = stack != null && stack.restore ? stack.popInt() : -1; // resume point
        // At point 1 the handler already holds the criteria, so only it is restored and null is
        // passed to Flow.suspend.
        if (_pc == 1) {
            handler = (AcquireSuspendHandler<T>) stack.popObject();
            suspendHandler = null;
        } else {
            CriteriaBuilder builder;
            SelectorImpl query;
            Integer offset = null, limit = null;
            boolean countOnly = false;
            // At point 0 the saved builder finishes its own interrupted build, so query is null; a
            // fresh call starts a new builder on this selector with no offset, no limit and full
            // rows.
            if (_pc == 0) {
                builder = (CriteriaBuilder) stack.popObject();
                query = null;
            } else {
                builder = new CriteriaBuilder();
                query = this;
            }
            SelectorQuery.Criteria criteria = builder.build(query, offset, limit, countOnly);
            if (stack != null && stack.suspend) {
                stack.pushObject(builder);
                stack.pushInt(0);
                return null;
            }
            // The untimed variant passes timeout 0 to the handler.
            handler = new AcquireSuspendHandler<>(criteria, 0);
            suspendHandler = handler;
        }
        Flow.suspend(suspendHandler);
        if (stack != null && stack.suspend) {
            stack.pushObject(handler);
            stack.pushInt(1);
            return null;
        }
        // The result is read through the manager captured at construction.
        return handler.getResult(em);
    }

    /**
     * Same state machine as acquire(), but the timeout is part of the saved frame, and
     * Flow.suspend gets TimeoutException.class on the first suspension and null on resume.
     */
    @Override
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    public T acquire(int timeout) throws SuspendExecution, TimeoutException {
        ContinuationStack stack = ContinuationStack.get();
        AcquireSuspendHandler<T> handler;
        AcquireSuspendHandler<T> suspendHandler;
        Class<TimeoutException> timeoutClass;
        int _pc = stack != null && stack.restore ? stack.popInt() : -1; // resume point
        if (_pc == 1) {
            handler = (AcquireSuspendHandler<T>) stack.popObject();
            suspendHandler = null;
            timeoutClass = null;
        } else {
            CriteriaBuilder builder;
            SelectorImpl query;
            Integer offset = null, limit = null;
            boolean countOnly = false;
            if (_pc == 0) {
                // The timeout was pushed after the builder, so it is popped before it.
                timeout = stack.popInt();
                builder = (CriteriaBuilder) stack.popObject();
                query = null;
            } else {
                builder = new CriteriaBuilder();
                query = this;
            }
            SelectorQuery.Criteria criteria = builder.build(query, offset, limit, countOnly);
            if (stack != null && stack.suspend) {
                stack.pushObject(builder);
                stack.pushInt(timeout);
                stack.pushInt(0);
                return null;
            }
            handler = new AcquireSuspendHandler<>(criteria, timeout);
            suspendHandler = handler;
            timeoutClass = TimeoutException.class;
        }
        Flow.suspend(suspendHandler, timeoutClass);
        if (stack != null && stack.suspend) {
            stack.pushObject(handler);
            stack.pushInt(1);
            return null;
        }
        return handler.getResult(em);
    }

    /**
     * Replaces any earlier predicate instead of combining with it; any Predicate that is not a
     * SelectorPredicate fails the cast with ClassCastException.
     */
    @Override
    public SelectorImpl<T> where(Predicate predicate) {
        where = (SelectorPredicate) predicate;
        return this;
    }

    /**
     * Resumable state machine with five resume points: 0 after testing modified entities, 1 after
     * building count criteria, 2 after the count query, 3 after building list criteria and 4 after
     * the list query. Returns an Integer total when countOnly is set, otherwise a List of
     * entities.
     */
    @SuppressWarnings({"FallThrough", "AssignmentToMethodParameter"})
    protected Object executeQuery(Integer offset, Integer limit, boolean countOnly) throws SuspendExecution {
        int countFlag = countOnly ? 1 : 0;
        ContinuationStack stack;
        int skipped;
        List<EntityMixin> positive;
        EntityManagerImpl listEm;
        Class listQueryClass;
        SelectorQuery.Criteria listCriteria;
        // Each labelled block ends just before a suspending call, so breaking out of a label after
        // a restore jumps straight to the interrupted call. The count path sits inside the list
        // block so it can return before any list work.
        runListQuery: {
            CriteriaBuilder listBuilder;
            SelectorImpl listTarget;
            Integer listOffset;
            Integer listLimit;
            buildListCriteria: {
                int positiveCount;
                EntityManagerImpl countEm;
                Class countQueryClass;
                SelectorQuery.Criteria countCriteria;
                runCountQuery: {
                    CriteriaBuilder countBuilder;
                    SelectorImpl countTarget;
                    boolean countBuildFlag;
                    buildCountCriteria: {
                        SelectorImpl testTarget;
                        Class<?> testClass;
                        Suspendables.Predicate<Suspendables.Function<String, Object>> filter;
                        testEntities: {
                            // Each case pops values in the reverse of the order its frame is
                            // pushed below; points 3 and 4 also restore offset, limit, positive
                            // and skipped, which the final merge and slice need.
                            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                                switch (stack.popInt()) {
                                    case 0:
                                        countFlag = stack.popInt();
                                        limit = (Integer) stack.popObject();
                                        offset = (Integer) stack.popObject();
                                        testTarget = (SelectorImpl) stack.popObject();
                                        testClass = null;
                                        filter = null;
                                        break testEntities;
                                    case 1:
                                        positiveCount = stack.popInt();
                                        countEm = (EntityManagerImpl) stack.popObject();
                                        countQueryClass = SelectorQuery.class;
                                        countBuilder = (CriteriaBuilder) stack.popObject();
                                        countTarget = null;
                                        countBuildFlag = false;
                                        break buildCountCriteria;
                                    case 2:
                                        positiveCount = stack.popInt();
                                        countEm = (EntityManagerImpl) stack.popObject();
                                        countQueryClass = null;
                                        countCriteria = null;
                                        break runCountQuery;
                                    case 3:
                                        skipped = stack.popInt();
                                        positive = (List<EntityMixin>) stack.popObject();
                                        limit = (Integer) stack.popObject();
                                        offset = (Integer) stack.popObject();
                                        listEm = (EntityManagerImpl) stack.popObject();
                                        listQueryClass = SelectorQuery.class;
                                        listBuilder = (CriteriaBuilder) stack.popObject();
                                        listTarget = null;
                                        listOffset = null;
                                        listLimit = null;
                                        break buildListCriteria;
                                    case 4:
                                        skipped = stack.popInt();
                                        positive = (List<EntityMixin>) stack.popObject();
                                        limit = (Integer) stack.popObject();
                                        offset = (Integer) stack.popObject();
                                        listEm = (EntityManagerImpl) stack.popObject();
                                        listQueryClass = null;
                                        listCriteria = null;
                                        break runListQuery;
                                    default:
                                        break;
                                }
                            }
                            // Runs before where.predicate is read below and before where is
                            // combined into the exclusion query.
                            if (where != null)
                                where.setEntityClass(entityClass);
                            testTarget = this;
                            testClass = entityClass;
                            // With no predicate, a modified entity lands in positive only when it
                            // has no persisted snapshot and is not removed, and in negative only
                            // when it has a snapshot but is removed.
                            filter = where == null ? t -> true : where.predicate;
                        }
                        Pair<List<EntityMixin>, List<EntityMixin>> modifiedEntities = testTarget.testModifiedEntities(testClass, filter);
                        // Pushed in the reverse of the order resume case 0 pops them.
                        if (stack != null && stack.suspend) {
                            stack.pushObject(testTarget);
                            stack.pushObject(offset);
                            stack.pushObject(limit);
                            stack.pushInt(countFlag);
                            stack.pushInt(0);
                            return null;
                        }
                        positive = modifiedEntities.getLeft();
                        List<EntityMixin> negative = modifiedEntities.getRight();
                        SelectorImpl<T> query = this;
                        if (!positive.isEmpty() || !negative.isEmpty()) {
                            // Modified entities are matched in memory, so keep them out of the persisted query
                            List<Object> exclude = new ArrayList<>();
                            Iterables.concat(positive, negative).forEach(e -> exclude.add(e.$getPrimaryKey()));
                            // The keys of every positive and negative entity form one notIn
                            // clause; for example, modified rows with keys 4 and 9 add id notIn
                            // (4, 9), joined to the existing predicate with and.
                            SelectorPredicate notIn = field("id").notIn(exclude.toArray());
                            query = new SelectorImpl<>(entityClass).where(where == null ?
                                    notIn : and(where, notIn));
                            // The replacement selector reuses this selector's sort-key list
                            // itself, not a copy.
                            query.orderByList = orderByList;
                        }
                        // List mode: compute the persisted window, then jump to building the list
                        // criteria.
                        if (countFlag == 0) {
                            Integer queryOffset = offset;
                            Integer queryLimit = limit;
                            skipped = 0;
                            // With offset 10, limit 5 and 3 positive entities, skipped is 3 and
                            // the persisted query reads offset 7, limit 8; the merge then slices
                            // from 3 to at most 8. A non-null offset needs a non-null limit here,
                            // as range always supplies.
                            if (offset != null && !positive.isEmpty()) {
                                // Widen the persisted query so positive entities sorting before the offset are accounted for
                                skipped = Math.min(offset, positive.size());
                                queryOffset = queryOffset - skipped;
                                queryLimit = queryLimit + skipped;
                            }
                            listEm = em;
                            listQueryClass = SelectorQuery.class;
                            listBuilder = new CriteriaBuilder();
                            listTarget = query;
                            listOffset = queryOffset;
                            listLimit = queryLimit;
                            break buildListCriteria;
                        }
                        // Count mode: the total is the in-memory matches plus the persisted count
                        // with every modified entity excluded, so 2 positive entities and a
                        // persisted count of 7 give 9; negative entities count in neither part.
                        positiveCount = positive.size();
                        countEm = em;
                        countQueryClass = SelectorQuery.class;
                        countBuilder = new CriteriaBuilder();
                        countTarget = query;
                        countBuildFlag = true;
                    }
                    // Count criteria have no offset or limit; at resume point 1 countTarget is
                    // null because the saved builder completes its own interrupted build.
                    SelectorQuery.Criteria countBuilt = countBuilder.build(countTarget, null, null, countBuildFlag);
                    if (stack != null && stack.suspend) {
                        stack.pushObject(countBuilder);
                        stack.pushObject(countEm);
                        stack.pushInt(positiveCount);
                        stack.pushInt(1);
                        return null;
                    }
                    countCriteria = countBuilt;
                }
                // At resume point 2 the class and criteria are null, and only countEm and
                // positiveCount were saved, since nothing else is used once the query returns.
                Object persistedFoundCount = countEm.query(countQueryClass, countCriteria);
                if (stack != null && stack.suspend) {
                    stack.pushObject(countEm);
                    stack.pushInt(positiveCount);
                    stack.pushInt(2);
                    return null;
                }
                return positiveCount + (Integer) persistedFoundCount;
            }
            // Positive and skipped are saved with this frame because the merge after the list
            // query still needs them.
            SelectorQuery.Criteria listBuilt = listBuilder.build(listTarget, listOffset, listLimit, false);
            if (stack != null && stack.suspend) {
                stack.pushObject(listBuilder);
                stack.pushObject(listEm);
                stack.pushObject(offset);
                stack.pushObject(limit);
                stack.pushObject(positive);
                stack.pushInt(skipped);
                stack.pushInt(3);
                return null;
            }
            listCriteria = listBuilt;
        }
        Object result = listEm.query(listQueryClass, listCriteria);
        if (stack != null && stack.suspend) {
            stack.pushObject(listEm);
            stack.pushObject(offset);
            stack.pushObject(limit);
            stack.pushObject(positive);
            stack.pushInt(skipped);
            stack.pushInt(4);
            return null;
        }
        // A new ArrayList is needed so the positive entities can be appended and the list sorted
        // in place.
        List<EntityMixin> allFound = new ArrayList<>((List) result);
        allFound.addAll(positive);
        // Sorting the merged list places in-memory matches among persisted rows by the same keys;
        // without orderBy, positive entities just follow the persisted rows.
        if (orderByList != null)
            allFound.sort(new OrderBy.Comparator(entityClass, orderByList));
        // With no positive entities the persisted query already applied the caller's offset and
        // limit, so no slice is taken; otherwise the result is a subList view of the merged list.
        if (offset != null && !positive.isEmpty()) {
            // Drop the rows before the requested offset: the widened query read exactly `skipped` rows too many
            int start = skipped;
            allFound = allFound.subList(start, Math.min(start + limit, allFound.size()));
        }
        return allFound;
    }

    /**
     * Tests the predicate against the entity's persisted snapshot. On resume point 0 the restored
     * retriever lambda and predicate stand in for the arguments, since the lambda captured the
     * entity and class.
     */
    private boolean testPersisted(Class<?> entityClass, Suspendables.Predicate<Suspendables.Function<String, Object>> predicate, EntityMixin e) throws SuspendExecution {
        ContinuationStack stack;
        Suspendables.Predicate<Suspendables.Function<String, Object>> filter;
        Suspendables.Function<String, Object> fieldRetriever;
        prepare: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        filter = (Suspendables.Predicate<Suspendables.Function<String, Object>>) stack.popObject();
                        fieldRetriever = (Suspendables.Function<String, Object>) stack.popObject();
                        break prepare;
                    default:
                        break;
                }
            }
            final EntityState state = e.$getState();
            final Object persisted = state.persisted;
            // An entity with no persisted snapshot never matches in its persisted state.
            if (persisted == null)
                return false;
            // Primary keys come from the entity, encrypted fields as their key pair, and other
            // values from the snapshot by reflection; access failures are rethrown unchecked.
            fieldRetriever = fieldName -> {
                if (fieldName.equals(mapper.getPrimaryKeyField(entityClass).getName()))
                    return e.$getPrimaryKey();
                try {
                    final EntityField ef = mapper.getEntityField(entityClass, fieldName);
                    if (ef.isEncrypted())
                        return getEncryptedFieldPair(state, ef);
                    Object persistedValue = ef.getPersistedField().get(persisted);
                    // Stored relation values are turned into references through the manager so the
                    // predicate compares like with like.
                    if (ef.isRelation() && persistedValue != null)
                        persistedValue = em.reference(ef.getType(), persistedValue);
                    return persistedValue;
                } catch (IllegalAccessException ex) {
                    throw new UnexpectedException(ex);
                }
            };
            filter = predicate;
        }
        // The predicate may suspend while reading fields; the retriever is pushed before the
        // filter, so the filter is popped first on resume.
        boolean matches = filter.test(fieldRetriever);
        if (stack != null && stack.suspend) {
            stack.pushObject(fieldRetriever);
            stack.pushObject(filter);
            stack.pushInt(0);
            return false;
        }
        if (matches)
            return true;
        return false;
    }

    /**
     * Tests the predicate against the entity's current in-memory values, and suspends and resumes
     * exactly like testPersisted.
     */
    private boolean testModified(Class<?> entityClass, Suspendables.Predicate<Suspendables.Function<String, Object>> predicate, EntityMixin e) throws SuspendExecution {
        ContinuationStack stack;
        Suspendables.Predicate<Suspendables.Function<String, Object>> filter;
        Suspendables.Function<String, Object> fieldRetriever;
        prepare: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        filter = (Suspendables.Predicate<Suspendables.Function<String, Object>>) stack.popObject();
                        fieldRetriever = (Suspendables.Function<String, Object>) stack.popObject();
                        break prepare;
                    default:
                        break;
                }
            }
            final EntityState state = e.$getState();
            // Removed entities never match in their modified state.
            if (state.removed)
                return false;
            fieldRetriever = fieldName -> {
                if (fieldName.equals(mapper.getPrimaryKeyField(entityClass).getName()))
                    return e.$getPrimaryKey();
                try {
                    final EntityField ef = mapper.getEntityField(entityClass, fieldName);
                    int index = ef.getFieldIndex();
                    // Encrypted fields that were not changed are compared by their encrypted form
                    if (state.encryptedFieldsMask.get(index) && !state.modifiedFieldsMask.get(index))
                        return getEncryptedFieldPair(state, ef);
                    // Any other field, including a changed encrypted one, is read from the live
                    // entity by reflection.
                    return ef.getField().get(e);
                } catch (IllegalAccessException ex) {
                    throw new UnexpectedException(ex);
                }
            };
            filter = predicate;
        }
        boolean matches = filter.test(fieldRetriever);
        if (stack != null && stack.suspend) {
            stack.pushObject(fieldRetriever);
            stack.pushObject(filter);
            stack.pushInt(0);
            return false;
        }
        if (matches)
            return true;
        return false;
    }

    /**
     * Splits the modified entities of the given class into those matching only in their modified
     * state (left) and those matching only in their persisted state (right).
     */
    @SuppressWarnings("FallThrough")
    private Pair<List<EntityMixin>, List<EntityMixin>> testModifiedEntities(Class<?> entityClass, Suspendables.Predicate<Suspendables.Function<String, Object>> predicate) throws SuspendExecution {
        ContinuationStack stack;
        List<EntityMixin> positive;
        List<EntityMixin> negative;
        Iterator<EntityMixin> iterator;
        EntityMixin entity = null;
        SelectorImpl target = null;
        Class<?> testClass = null;
        Suspendables.Predicate testPredicate = null;
        EntityMixin testEntity = null;
        int persisted = 0;
        int step; // 0: next entity, 1: test persisted state, 2: test modified state
        restore: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                // Case 0 resumes at step 1 and case 1 at step 2 with the saved persisted result.
                // Test arguments stay null because the resumed callee restores its own predicate
                // and retriever, and the saved iterator continues from the same entity.
                switch (stack.popInt()) {
                    case 0:
                        entity = (EntityMixin) stack.popObject();
                        iterator = (Iterator<EntityMixin>) stack.popObject();
                        negative = (ArrayList<EntityMixin>) stack.popObject();
                        positive = (ArrayList<EntityMixin>) stack.popObject();
                        predicate = (Suspendables.Predicate<Suspendables.Function<String, Object>>) stack.popObject();
                        entityClass = (Class<?>) stack.popObject();
                        target = (SelectorImpl) stack.popObject();
                        step = 1;
                        break restore;
                    case 1:
                        persisted = stack.popInt();
                        entity = (EntityMixin) stack.popObject();
                        iterator = (Iterator<EntityMixin>) stack.popObject();
                        negative = (ArrayList<EntityMixin>) stack.popObject();
                        positive = (ArrayList<EntityMixin>) stack.popObject();
                        predicate = (Suspendables.Predicate<Suspendables.Function<String, Object>>) stack.popObject();
                        entityClass = (Class<?>) stack.popObject();
                        target = (SelectorImpl) stack.popObject();
                        step = 2;
                        break restore;
                    default:
                        break;
                }
            }
            // A null list from the manager yields two empty lists rather than null.
            List<EntityMixin> modifiedEntities = em.getModifiedEntities();
            if (modifiedEntities == null)
                return Pair.wrap(Collections.emptyList(), Collections.emptyList());
            positive = new ArrayList<>();
            negative = new ArrayList<>();
            iterator = modifiedEntities.iterator();
            step = 0;
        }
        while (true) {
            switch (step) {
                case 0:
                    if (!iterator.hasNext())
                        return Pair.wrap(positive, negative);
                    entity = iterator.next();
                    // The exact runtime class must match, so subclass instances and other classes
                    // are skipped untested.
                    if (entityClass.equals(entity.getClass())) {
                        target = this;
                        testClass = entityClass;
                        testPredicate = predicate;
                        testEntity = entity;
                        step = 1;
                    }
                    continue;
                case 1: {
                    boolean persistedMatches = target.testPersisted(testClass, testPredicate, testEntity);
                    if (stack != null && stack.suspend) {
                        stack.pushObject(target);
                        stack.pushObject(entityClass);
                        stack.pushObject(predicate);
                        stack.pushObject(positive);
                        stack.pushObject(negative);
                        stack.pushObject(iterator);
                        stack.pushObject(entity);
                        stack.pushInt(0);
                        return null;
                    }
                    // Kept as an int so it can be pushed with pushInt if the second test suspends.
                    persisted = persistedMatches ? 1 : 0;
                    target = this;
                    testClass = entityClass;
                    testPredicate = predicate;
                    testEntity = entity;
                    step = 2;
                    continue;
                }
                default: {
                    boolean modified = target.testModified(testClass, testPredicate, testEntity);
                    if (stack != null && stack.suspend) {
                        stack.pushObject(target);
                        stack.pushObject(entityClass);
                        stack.pushObject(predicate);
                        stack.pushObject(positive);
                        stack.pushObject(negative);
                        stack.pushObject(iterator);
                        stack.pushObject(entity);
                        stack.pushInt(persisted);
                        stack.pushInt(1);
                        return null;
                    }
                    // An entity matching in both states, or in neither, joins no list and is left
                    // to the persisted query.
                    if (persisted == 0 && modified)
                        positive.add(entity);
                    if (persisted != 0 && !modified)
                        negative.add(entity);
                    step = 0;
                    continue;
                }
            }
        }
    }

    /**
     * Represents an encrypted field as the state's lmk paired with the first 8 bytes of its stored
     * encrypted value read as a big-endian long; an array shorter than 8 bytes makes wrap throw
     * IndexOutOfBoundsException.
     */
    private Pair<Integer, Long> getEncryptedFieldPair(EntityState state, EntityField ef) throws IllegalAccessException {
        ByteBuffer key = ByteBuffer.wrap((byte[]) ef.getEncryptedField().get(state.encrypted), 0, 8);
        return Pair.wrap(state.lmk, key.getLong());
    }
}
