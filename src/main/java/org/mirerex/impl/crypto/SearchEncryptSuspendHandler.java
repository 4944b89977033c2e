/*
 * Suspension handler for encrypting one plain search value. On suspend it builds a search-encrypt
 * request from the field, the value, the currentLmkOnly flag and the context's resume handle, and
 * returns a batch action that puts the request on the shared search-encrypt queue. Results arrive
 * through addEncryptedValue, keyed by lmk, and are read afterwards through the getters.
 */
package org.mirerex.impl.crypto;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.persistence.EntityField;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;

public class SearchEncryptSuspendHandler implements SuspendHandler {

    private EntityField entityField;
    private Object plainValue;
    private boolean currentLmkOnly;
    /**
     * Maps each lmk to the first eight bytes of its ciphertext read as a long; adding the same lmk
     * again overwrites the earlier entry.
     */
    private Map<Integer, Long> encryptedValueKeys = new HashMap<>();

    public SearchEncryptSuspendHandler(EntityField entityField, Object plainValue, boolean currentLmkOnly) {
        this.entityField = entityField;
        this.plainValue = plainValue;
        this.currentLmkOnly = currentLmkOnly;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
        EntityEncryptionExecutor.SearchEncrypt searchEncrypt = new EntityEncryptionExecutor.SearchEncrypt(
                entityField, plainValue, currentLmkOnly, context.resume());
        BatchQueue<EntityEncryptionExecutor.SearchEncrypt> queue = MireRexImpl.getInstance().getSearchEncryptQueue();
        return new BatchAction<>(searchEncrypt, queue, queue::putNow);
    }

    public Map<Integer, Long> getEncryptedValueKeys() {
        return encryptedValueKeys;
    }

    public long getEncryptedValueKey() {
        // Throws IllegalArgumentException unless currentLmkOnly is set, since only then is a
        // single entry taken to stand for the result; with no entry added yet, next throws
        // NoSuchElementException.
        Preconditions.checkArgument(currentLmkOnly);
        return encryptedValueKeys.values().iterator().next();
    }

    public void addEncryptedValue(int lmk, byte[] encryptedBytes) {
        // ByteBuffer reads big-endian, so bytes 00 00 00 00 00 00 01 00 give 256; an array shorter
        // than eight bytes throws IndexOutOfBoundsException.
        encryptedValueKeys.put(lmk, ByteBuffer.wrap(encryptedBytes, 0, 8).getLong());
    }

}
