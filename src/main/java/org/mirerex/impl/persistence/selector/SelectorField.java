/*
 * Builds the per-field comparison predicates of a selector, each pairing a query-fragment writer
 * for a CriteriaBuilder with an in-memory test of a field value. Each operator that takes
 * arguments checks them for null first, then hands both lambdas to a SelectorPredicate, which
 * later supplies the field's value by name. Equality also carries an EncryptedValuesSupplier, so
 * encrypted field values can be matched against search keys computed lazily through a suspending
 * call once the entity class has been set.
 */
package org.mirerex.impl.persistence.selector;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.mirerex.Flow;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.crypto.SearchEncryptSuspendHandler;
import org.mirerex.impl.persistence.EntityField;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.persistence.Selector;
import org.mirerex.util.Pair;
import org.mirerex.util.Suspendables;

class SelectorField implements Selector.Field, Instrumented {

	String name;

	SelectorField(final String name) {
		this.name = name;
	}
	
	@Override
	public SelectorPredicate equalTo(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		// One supplier is shared by the criteria writer and the in-memory test, so for an
		// encrypted field the argument's keys are computed once per predicate and reused.
		final EncryptedValuesSupplier encryptedValuesSupplier = new EncryptedValuesSupplier(argument);
		return new SelectorPredicate(
			encryptedValuesSupplier,
			(CriteriaBuilder criteria) -> criteria.appendBinary(this, argument, "=", encryptedValuesSupplier),
			(Suspendables.Function<String, Object> fieldValueFunction) -> {
				final Object fieldValue = fieldValueFunction.apply(name);
				// A plain value is compared with argument.equals, so a null field value yields
				// false.
				if (!(fieldValue instanceof Pair))
					return argument.equals(fieldValue);
				// encrypted field values come as a pair and are matched against the encrypted argument
				final Map<Integer, Long> encryptedValues = encryptedValuesSupplier.get();
				final Pair<Integer, Long> pair = (Pair<Integer, Long>) fieldValue;
				final Integer lmk = pair.getLeft();
				final Long key = pair.getRight();
				// The pair's left part selects which key in the map to compare, e.g. field value
				// (2, 99) matches only if the argument's map holds 2 -> 99; a missing entry gives
				// null and no match.
				return key.equals(encryptedValues.get(lmk));
			}
		);
	}

	/**
	 * Computes and caches the search keys of the argument for an encrypted field; setEntityClass
	 * must be called before get, since get looks the field up in that class.
	 */
	class EncryptedValuesSupplier implements Instrumented {

		private Class entityClass;
		private Object argument;
		private Map<Integer, Long> values;
		
		EncryptedValuesSupplier(final Object argument) {
			this.argument = argument;
		}
		
		public void setEntityClass(final Class entityClass) {
			this.entityClass = entityClass;
		}
		
		Map<Integer, Long> get() throws SuspendExecution {
			if (values != null)
				return values;
			final EntityField ef = EntityMapper.getInstance().getEntityField(entityClass, name);
			// An unencrypted field gives null and nothing is cached, so this lookup repeats on
			// each call.
			if (!ef.isEncrypted())
				return null;
			if (!ef.isEncryptedSearchable())
				throw new IllegalArgumentException("Encrypted field not searchable: " + ef.getName());
			// Comparing against another field is rejected when this field is encrypted.
			if (argument instanceof Selector.Field)
				throw new IllegalArgumentException("Illegal use of encrypted fields");
			final SearchEncryptSuspendHandler suspendHandler = new SearchEncryptSuspendHandler(ef, argument, false);
			// Suspends the current flow so the handler can derive the keys; they are read back
			// from the handler only after it resumes.
			Flow.suspend(suspendHandler);
			values = suspendHandler.getEncryptedValueKeys();
			return values;
		}
	}
	
	@Override
	public SelectorPredicate notEqualTo(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		// A null field value never matches, even though null differs from the argument.
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendBinary(this, argument, "<>"),
			(Object fieldValue) -> fieldValue != null && !argument.equals(fieldValue)
		);
	}
	
	@Override
	public SelectorPredicate greaterThan(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		return new SelectorPredicate(
			this,
			criteria -> criteria.appendBinary(this, argument, ">"),
			fieldValue -> fieldValue != null && compare(fieldValue, argument) > 0
		);
	}
	
	@Override
	public SelectorPredicate greaterThanOrEqualTo(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		return new SelectorPredicate(
			this,
			criteria -> criteria.appendBinary(this, argument, ">="),
			fieldValue -> fieldValue != null && compare(fieldValue, argument) >= 0
		);
	}
	
	@Override
	public SelectorPredicate lessThan(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendBinary(this, argument, "<"),
			(Object fieldValue) -> fieldValue != null && compare(fieldValue, argument) < 0
		);
	}
	
	@Override
	public SelectorPredicate lessThanOrEqualTo(Object argument) {
		SelectorPredicate.checkNotNull(argument);
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendBinary(this, argument, "<="),
			(Object fieldValue) -> fieldValue != null && compare(fieldValue, argument) <= 0
		);
	}
	
	/**
	 * Both bounds are inclusive: with from 1 and to 5, values 1 and 5 match and 6 does not.
	 */
	@Override
	public SelectorPredicate between(Object from, Object to) {
		SelectorPredicate.checkNotNull(from, to);
		return new SelectorPredicate(
			this,
			criteria -> criteria.appendBetween(this, from, to),
			fieldValue -> fieldValue != null && compare(fieldValue, from) >= 0 && compare(fieldValue, to) <= 0
		);
	}
	
	@Override
	public SelectorPredicate in(Object... arguments) {
		// Each argument is checked, so the list holds no null and a null field value never
		// matches.
		SelectorPredicate.checkNotNull(arguments);
		return new SelectorPredicate(
			this,
			criteria -> criteria.appendIn(this, arguments, true),
			fieldValue -> Arrays.asList(arguments).indexOf(fieldValue) != -1
		);
	}
	
	@Override
	public SelectorPredicate notIn(Object... arguments) {
		SelectorPredicate.checkNotNull(arguments);
		// A null field value matches only when no arguments are given: notIn() accepts every
		// value, while notIn("a") rejects both null and "a".
		return new SelectorPredicate(
			this,
			criteria -> criteria.appendIn(this, arguments, false),
			fieldValue -> (fieldValue != null || arguments.length == 0) && Arrays.asList(arguments).indexOf(fieldValue) == -1
		);
	}
	
	@Override
	public SelectorPredicate isNull() {
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendNull(this, "is null"),
			Objects::isNull
		);
	}
	
	@Override
	public SelectorPredicate isNotNull() {
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendNull(this, "is not null"),
			Objects::nonNull
		);
	}
	
	@Override
	public SelectorPredicate like(String argument) {
		SelectorPredicate.checkNotNull(argument);
		// The LIKE pattern is turned into a regex once, here; String.matches then needs the whole
		// value to match, and a non-String value fails the cast.
		final String regex = LikeExp.toRegex(argument);
		return new SelectorPredicate(
			this,
			(CriteriaBuilder criteria) -> criteria.appendBinary(this, argument, "like"),
			(Object fieldValue) -> fieldValue != null && ((String) fieldValue).matches(regex)
		);
	}
	
	@Override
	public String toString() {
		return "field " + name;
	}
	
	/**
	 * The field value must implement Comparable or the cast throws ClassCastException; the
	 * argument goes unchanged to its compareTo.
	 */
	@SuppressWarnings("unchecked")
	private int compare(final Object a, final Object b) {
		return ((Comparable) a).compareTo(b);
	}
}
