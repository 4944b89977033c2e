/*
 * Tracks the state of one managed entity: its owning EntityManagerImpl, the loaded and removed
 * flags, which field indexes changed, and the encryption data. Generated entity code calls the
 * static beforeGetField and beforePutField hooks with a field index, where index 0 is the primary
 * key. The first write to a persisted entity registers it as modified with the manager, and a
 * write to an encrypted field queues it for encryption. After deserialization, readObject
 * registers the entity with its manager again and clears the change set.
 */
package org.mirerex.impl.persistence;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.BitSet;

import org.mirerex.persistence.PersistenceError;

public class EntityState implements Serializable {
    public static final EntityMapper mapper = EntityMapper.getInstance();

    public EntityManagerImpl em;
    public EntityMixin entity;
    public boolean loaded;
    public boolean removed;

    /**
     * One bit per field index, set by beforePutField; an empty set means unchanged, which
     * EntitySnapshot checks before refilling.
     */
    public transient BitSet modifiedFieldsMask = new BitSet();
    public transient boolean encryptionPending;
    public transient boolean fresh;
    public transient Object persisted;

    public BitSet encryptedFieldsMask;
    public Encrypted encrypted;
    public boolean decrypted;
    public Integer lmk;

    /**
     * Leaves persisted null, so beforePutField records no changes for such an entity.
     */
    public EntityState(EntityManagerImpl em, EntityMixin entity) {
        this.em = em;
        this.entity = entity;
        encryptedFieldsMask = new BitSet();
    }

    public EntityState(EntityManagerImpl em, EntityMixin entity, Object persisted, Encrypted encrypted, BitSet encryptedFieldsMask, Integer lmk) {
        this.em = em;
        this.entity = entity;
        this.persisted = persisted;
        this.encrypted = encrypted;
        this.encryptedFieldsMask = encryptedFieldsMask;
        this.lmk = lmk;
    }

    public static void beforeGetField(
        EntityMixin mixin,
        int index,
        boolean fieldEncrypted
    ) {
        EntityState state = mixin.$getState();
        // An entity without a state has no checks at all.
        if (state == null) {
            return;
        }
        checkLoadedAndNotRemoved(state, index, true);

        // A field still marked encrypted can be read only after it has been assigned since load.
        if (state.encryptedFieldsMask.get(index) && !state.modifiedFieldsMask.get(index)) {
            throw new PersistenceError("Field encrypted. Use EntityManager.decrypt() to decrypt entity fields");
        }
    }

    public static void beforePutField(EntityMixin mixin, int index, boolean fieldEncrypted) {
        EntityState state = mixin.$getState();
        if (state == null) {
            return;
        }
        checkLoadedAndNotRemoved(state, index, false);

        // Index 0 is the primary key; it is checked after the loaded check, which always lets
        // index 0 through.
        if (index == 0) {
            throw new PersistenceError("Primary key is immutable");
        }

        // Without a persisted object there is nothing to compare with, so no change is recorded.
        if (state.persisted == null) {
            return;
        }
        // The mask is still empty only on the first write, so the manager is told once per round
        // of changes.
        if (state.modifiedFieldsMask.isEmpty()) {
            state.em.addModifiedEntity(mixin);
        }
        if (fieldEncrypted && !state.encryptionPending) {
            state.em.addEntityToEncrypt(mixin);
        }
        state.modifiedFieldsMask.set(index);
    }

    private static void checkLoadedAndNotRemoved(EntityState state, int index, boolean read) {
        // For an unloaded relation, only the primary key (index 0) can be accessed.
        if (!state.loaded && index != 0) {
            throw new PersistenceError("Relation not loaded. Use EntityManager.load() to explicitly load relation");
        }
        // Reads of a removed entity are allowed and writes throw. A null persisted means it was
        // never stored, hence the second message.
        if (state.removed && !read) {
            if (state.persisted != null) {
                throw new PersistenceError("Entity removed");
            } else {
                throw new PersistenceError("Entity removed or EntityManager.persist() was reverted");
            }
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Transient fields come back at their defaults, including persisted as null, so later
        // writes are not tracked.
        em.addManagedEntity(entity);
        modifiedFieldsMask = new BitSet();
    }

    public interface Encrypted {
        boolean isDecrypted();

        void markDecrypted();
    }
}
