/*
 * Accessors an entity exposes for its loaded and fresh flags, primary key and persistence state.
 */
package org.mirerex.impl.persistence;

public interface EntityMixin {

    void $setLoaded(boolean loaded);

    boolean $isLoaded();

    void $setFresh(boolean fresh);

    boolean $isFresh();
    
    void $setPrimaryKey(Object primaryKey);

    Object $getPrimaryKey();
    
    void $setState(EntityState state);

    EntityState $getState();
    
}
