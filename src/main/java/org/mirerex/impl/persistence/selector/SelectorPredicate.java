/*
 * Holds a selector condition in two forms: a consumer that writes it into a CriteriaBuilder and a
 * predicate that tests a row given a lookup from field name to value. Field operators and the
 * and/or combinators build these objects, and combinations nest them into a tree. setEntityClass
 * walks that tree so that every encrypted equality learns its entity class before the predicate is
 * tested.
 */
package org.mirerex.impl.persistence.selector;

import java.util.function.Predicate;

import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.persistence.Selector;
import org.mirerex.util.Suspendables;

class SelectorPredicate implements Selector.Predicate, Instrumented {
	Suspendables.Consumer<CriteriaBuilder> consumer;
	Suspendables.Predicate<Suspendables.Function<String, Object>> predicate;
	private Selector.Predicate[] nested;
	private SelectorField.EncryptedValuesSupplier encryptedValuesSupplier;
	
	/**
	 * Adapts a test on one value into a test on the whole lookup by fetching the value under the
	 * field's name first.
	 */
	SelectorPredicate(final SelectorField field, final Suspendables.Consumer<CriteriaBuilder> consumer, final Predicate<Object> predicate) {
		this.consumer = consumer;
		this.predicate = (Suspendables.Function<String, Object> fieldValueFunction) -> {
			final Object fieldValue = fieldValueFunction.apply(field.name);
			return predicate.test(fieldValue);
		};
	}
	
	SelectorPredicate(final SelectorField.EncryptedValuesSupplier encryptedValuesSupplier, final Suspendables.Consumer<CriteriaBuilder> consumer, final Suspendables.Predicate<Suspendables.Function<String, Object>> predicate) {
		this.consumer = consumer;
		this.predicate = predicate;
		this.encryptedValuesSupplier = encryptedValuesSupplier;
	}
	
	/**
	 * Used only by and/or; keeping the children lets setEntityClass recurse into them.
	 */
	private SelectorPredicate(final Selector.Predicate[] nested, final Suspendables.Consumer<CriteriaBuilder> consumer, final Suspendables.Predicate<Suspendables.Function<String, Object>> predicate) {
		this.consumer = consumer;
		this.predicate = predicate;
		this.nested = nested;
	}
	
	void setEntityClass(final Class entityClass) {
		// Children are cast to SelectorPredicate, so every nested predicate must be one.
		if (nested != null) {
			for (final Selector.Predicate predicate : nested) {
				((SelectorPredicate) predicate).setEntityClass(entityClass);
			} 
		}
		if (encryptedValuesSupplier != null)
			encryptedValuesSupplier.setEntityClass(entityClass);
	}

	static SelectorPredicate and(final Selector.Predicate... predicates) {
		checkNotNull((Object[]) predicates);
		return new SelectorPredicate(
			predicates,
			(CriteriaBuilder criteria) -> criteria.appendCompositePredicate(predicates, "and"),
			(Suspendables.Function<String, Object> s) ->
				{
					// Stops at the first false child; with no children the result is true.
					for (final Selector.Predicate p : predicates) {
						final Suspendables.Predicate predicate = ((SelectorPredicate) p).predicate;
						if (!predicate.test(s))
							return false;
					}
					return true;
				}
		);
	}

	static SelectorPredicate or(final Selector.Predicate... predicates) {
		checkNotNull((Object[]) predicates);
		return new SelectorPredicate(
			predicates,
			(CriteriaBuilder criteria) -> criteria.appendCompositePredicate(predicates, "or"),
			(Suspendables.Function<String, Object> s) ->
				{
				// Stops at the first true child; with no children the result is false.
				for (final Selector.Predicate p : predicates) {
					final Suspendables.Predicate predicate = ((SelectorPredicate) p).predicate;
					if (predicate.test(s))
						return true;
				}
				return false;
			}
		);
	}
	
	/**
	 * Throws NullPointerException on the first null element; a null array itself also throws when
	 * the loop starts.
	 */
	static void checkNotNull(final Object... arguments) {
		for (Object argument : arguments) {
			if (argument == null)
				throw new NullPointerException();
		}
	}
}
