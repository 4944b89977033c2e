/*
 * Persistent entity pairing a protocol class name with an `@Encrypted` map of that protocol's
 * settings, keyed by a long id generated when the entity is built. Each getter and the setter
 * first report a field index to `EntityState`, with a flag that is true only for the encrypted
 * `config` field. `list` fetches all rows through a `Selector` and can suspend and resume through
 * the thread's `ContinuationStack`. The `EntityMixin` methods read and write the attached
 * `EntityState`, and treat a missing state as loaded and fresh.
 */
package org.mirerex.impl.protocol;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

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
public class FrProtocolConfig implements Serializable, EntityMixin, Instrumented {
    private long id;

    /**
     * Protocol instance fully qualified classname.
     */
    private String protocolClass;

    /**
     * Protocol instance configuration.
     */
    @Encrypted
    private Map<String, Serializable> config;


    public FrProtocolConfig(String protocolClass, Map<String, Serializable> config) {
        // The id is fixed here rather than by the persistence layer; `$setPrimaryKey` can still
        // overwrite it.
        this.id = Flake.staticNextLong();
        this.protocolClass = protocolClass;
        this.config = config;
    }

    public long getId() {
      // Field indices given to `EntityState` are 0 for `id`, 1 for `protocolClass` and 2 for
      // `config`, and every accessor of one field must pass the same index.
      EntityState.beforeGetField(this, 0, false);
      return id;
    }

    public String getProtocolClass() {
      EntityState.beforeGetField(this, 1, false);
      return protocolClass;
    }

    public Map<String, Serializable> getConfig() {
      EntityState.beforeGetField(this, 2, true);
      return config;
    }

    public void setConfig(Map<String, Serializable> config) {
      EntityState.beforePutField(this, 2, true);
      this.config = config;
    }

    public static List<FrProtocolConfig> list(EntityManager em) throws SuspendExecution  {
      ContinuationStack stack;
      Selector selector;
      // When resuming, the saved resume point is popped first; point 0 restores the `Selector`
      // saved before suspension, so the same query is re-entered instead of a new one being built.
      if ((stack = ContinuationStack.get()) != null && stack.restore) {
        switch (stack.popInt()) {
          case 0:
            selector = (Selector)stack.popObject();
            break;
          default:
            selector = Selector.from(FrProtocolConfig.class);
            break;
        }
      } else {
        selector = Selector.from(FrProtocolConfig.class);
      }
      List list = selector.list();
      // If `list()` suspended, the selector is pushed before resume point 0 so that point 0 pops
      // first on restore; null is returned until the resumed call yields the real list.
      if (stack != null && stack.suspend) {
        stack.pushObject(selector);
        stack.pushInt(0);
        return null;
      }
                else return list;
    }

    @Override
    public Object $getPrimaryKey() {
      return id;
    }

    @Override
    public void $setPrimaryKey(Object primaryKey) {
      // Unboxes the key, so a non-Long key throws ClassCastException and a null key throws
      // NullPointerException.
      this.id = (Long) primaryKey;
    }

    public FrProtocolConfig() {
    }

    //////////////////// EntityMixin ////////////////////

    @Override
    public void $setLoaded(boolean value) {
      // Setting loaded also sets fresh to the same value; both this and `$setFresh` need a state
      // attached through `$setState`.
      $.loaded = value;
      $.fresh = value;
    }

    @Override
    public boolean $isLoaded() {
      // With no state attached, the entity counts as loaded.
      return ($ == null) || $.loaded;
    }

    @Override
    public void $setFresh(boolean value) {
      $.fresh = value;
    }

    @Override
    public boolean $isFresh() {
      return ($ == null) || $.fresh;
    }

    @Override
    public void $setState(EntityState mixin) {
      this.$ = mixin;
    }

    @Override
    public EntityState $getState() {
      return $;
    }

    private EntityState $;
    }
