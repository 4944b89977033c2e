/*
 * Persistent entity pairing a config class name with a serializable config object whose field is
 * marked @Encrypted. Each getter and setter first calls an EntityState hook with the field's index
 * (id 0, configClass 1, config 2) and a flag that is true only for the encrypted field. list
 * fetches every FrConfig through a Selector and can suspend, saving its selector on the
 * ContinuationStack so that a resumed call continues with the same query. The attached EntityState
 * holds the loaded and fresh flags, and an entity with no state counts as both.
 */
package org.mirerex.impl.protocol;

import java.io.Serializable;
import java.util.List;

import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.Selector;
import org.mirerex.util.Flake;

@Entity
public class FrConfig implements Serializable, EntityMixin, Instrumented {

    private long id;
    private String configClass;
    @Encrypted
    private Serializable config;

    public FrConfig(String configClass, Serializable config) {
        // New entities get their id from Flake at construction; $setPrimaryKey can overwrite it
        // later.
        this.id = Flake.staticNextLong();
        this.configClass = configClass;
        this.config = config;
    }

    public long getId() {
        EntityState.beforeGetField(this, 0, false);
        return this.id;
    }

    public String getConfigClass() {
        EntityState.beforeGetField(this, 1, false);
        return this.configClass;
    }

    public Serializable getConfig() {
        EntityState.beforeGetField(this, 2, true);
        return this.config;
    }

    public void setConfig(Serializable config) {
        EntityState.beforePutField(this, 2, true);
        this.config = config;
    }

    public static List<FrConfig> list(EntityManager em) throws SuspendExecution {
        ContinuationStack _stack;
        Selector<FrConfig> _se;
        // A fresh call builds a new selector; a restoring call pops its resume point, and 0 means
        // the selector saved at suspension is reused.
        if ((_stack = ContinuationStack.get()) == null || !_stack.restore) {
            _se = Selector.from(FrConfig.class);
        } else
            switch (_stack.popInt()) {
                case 0:
                    _se = (Selector<FrConfig>) _stack.popObject();
                    break;
                default:
                    _se = Selector.from(FrConfig.class);
                    break;
            }
        List<FrConfig> configs = _se.list();
        // If list suspended, the selector and resume point 0 are pushed so the restore branch
        // above can pick them up, and null is returned meanwhile.
        if (_stack != null && _stack.suspend) {
            _stack.pushObject(_se);
            _stack.pushInt(0);
            return null;
        }
        return configs;
    }

    public Object $getPrimaryKey() {
        return this.id;
    }

    public void $setPrimaryKey(Object value) {
        // The key must be a Long, or the cast throws ClassCastException.
        this.id = (Long) value;
    }

    public FrConfig() {
    }

    private EntityState $;

    /**
     * Marking loaded also sets fresh to the same value; a state must already be attached.
     */
    public void $setLoaded(boolean loaded) {
        this.$getState().loaded = loaded;
        this.$getState().fresh = loaded;
    }

    public boolean $isLoaded() {
        // With no state attached the entity is treated as loaded, as $isFresh below treats it as
        // fresh.
        return this.$getState() == null || this.$getState().loaded;
    }

    public void $setFresh(boolean fresh) {
        this.$getState().fresh = fresh;
    }

    public boolean $isFresh() {
        return this.$getState() == null || this.$getState().fresh;
    }

    public void $setState(EntityState entityState) {
        this.$ = entityState;
    }

    public EntityState $getState() {
        return $;
    }


}
