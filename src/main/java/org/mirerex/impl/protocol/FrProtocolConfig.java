package org.mirerex.impl.protocol;

import java.io.Serializable;
import java.util.Map;

import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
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
        this.id = Flake.staticNextLong();
        this.protocolClass = protocolClass;
        this.config = config;
    }

    public long getId() {
      EntityState.beforeGetField(this, 0, false);
      return id;
    }

    public String getProtocolClass() {
      EntityState.beforeGetField(this, 1, false);
      return protocolClass;
    }

    public java.util.Map<java.lang.String,java.io.Serializable> getConfig() {
      EntityState.beforeGetField(this, 2, true);
      return config;
    }

    public void setConfig(java.util.Map<java.lang.String,java.io.Serializable> config) {
      EntityState.beforePutField(this, 2, true);
      this.config = config;
    }

    public static java.util.List<FrProtocolConfig> list(org.mirerex.persistence.EntityManager em) throws org.mirerex.SuspendExecution  {
      org.mirerex.impl.continuation.ContinuationStack fiberStack$ip$sc;
      org.mirerex.persistence.Selector fiberStack$lv$sc;
      org.mirerex.persistence.Selector fiberStack$lv$sc1;
      if ((fiberStack$ip$sc = org.mirerex.impl.continuation.ContinuationStack.get()) != null && fiberStack$ip$sc.restore) {
        switch (fiberStack$ip$sc.popInt()) {
          case 0:
            fiberStack$lv$sc = fiberStack$lv$sc1 = (org.mirerex.persistence.Selector)fiberStack$ip$sc.popObject();
            break;
          default:
            fiberStack$lv$sc1 = org.mirerex.persistence.Selector.from(FrProtocolConfig.class);
            fiberStack$lv$sc = fiberStack$lv$sc1;
            break;
        }
      } else {
        fiberStack$lv$sc1 = org.mirerex.persistence.Selector.from(FrProtocolConfig.class);
        fiberStack$lv$sc = fiberStack$lv$sc1;
      }
      java.util.List list;
      list = fiberStack$lv$sc.list();
      if (fiberStack$ip$sc != null && fiberStack$ip$sc.suspend) {
        fiberStack$ip$sc.pushObject(fiberStack$lv$sc1);
        fiberStack$ip$sc.pushInt(0);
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
      this.id = (Long) primaryKey;
    }

    public FrProtocolConfig() {
    }

    //////////////////// EntityMixin ////////////////////

    @Override
    public void $setLoaded(boolean value) {
      $.loaded = value;
      $.fresh = value;
    }

    @Override
    public boolean $isLoaded() {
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
