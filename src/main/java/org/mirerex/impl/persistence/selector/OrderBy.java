/*
 * Orders entities field by field from a list of field names and directions. The nested comparator
 * looks each name up in the shared EntityMapper, reads both entities' values by reflection, and
 * returns the first nonzero result, so later entries only break ties.
 */
package org.mirerex.impl.persistence.selector;

import java.util.List;

import org.mirerex.impl.persistence.EntityField;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.persistence.Selector;
import org.mirerex.util.UnexpectedException;

class OrderBy {

	String field;
	Selector.OrderDirection direction;
	
	OrderBy(final String field, final Selector.OrderDirection direction) {
		this.field = field;
		this.direction = direction;
	}
	
	static class Comparator implements java.util.Comparator<EntityMixin> {
		private static final EntityMapper mapper = EntityMapper.getInstance();
		private Class entityClass;
		private List<OrderBy> orderByList;
		
		Comparator(final Class entityClass, final List<OrderBy> orderByList) {
			this.entityClass = entityClass;
			this.orderByList = orderByList;
		}
		
		@Override
		public int compare(EntityMixin e1, EntityMixin e2) {
			for (final OrderBy orderBy : orderByList) {
				final EntityField ef = mapper.getEntityField(entityClass, orderBy.field);
				try {
					final Object value1 = ef.getField().get(e1);
					final Object value2 = ef.getField().get(e2);
					int result;
					// Non-null values must be mutually Comparable. A null sorts after any value,
					// so ascending gives null versus 5 a result of 1.
					if (value1 != null && value2 != null)
						result = ((Comparable) value1).compareTo(value2);
					else if (value1 != null) 
						result = -1;
					else if (value2 != null)
						result = 1;
					else
						result = 0;
					// Negating also moves nulls ahead of values in descending order.
					if (orderBy.direction == Selector.OrderDirection.DESC)
						result = -result;
					if (result != 0)
						return result;
				} catch(IllegalAccessException e) {
					throw new UnexpectedException(e);
				}
			}
			// Every listed field was equal, or the list was empty.
			return 0;
		}
	};
}
