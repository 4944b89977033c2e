package org.mirerex.impl.persistence;

public abstract class EntityMixinImpl implements EntityMixin {

    /** Entity state */
    private EntityState $;

    @Override
    public void $setLoaded(boolean loaded) {
        $.loaded = loaded;
        $.fresh = loaded; // If loaded -> is fresh
    }

    @Override
    public boolean $isLoaded() {
        return $ == null || $.loaded; // If not managed then loaded has no sense
    }

    @Override
    public void $setFresh(boolean fresh) {
        $.fresh = fresh;
    }

    @Override
    public boolean $isFresh() {
        return $ == null || $.fresh; // If not managed then fresh has no sense
    }

    @Override
    public void $setState(EntityState state) {
        this.$ = state;
    }

    @Override
    public EntityState $getState() {
        return this.$;
    }
    
}
