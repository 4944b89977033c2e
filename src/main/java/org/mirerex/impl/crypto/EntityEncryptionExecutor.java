/*
 * Encrypts entity fields and search values, and decrypts stored fields, using keys derived by a
 * block encryption executor. Requests arrive on three queues. Each field or search value becomes a
 * BlockEncrypt request that is batched to that executor, and its reply comes back on
 * blockEncryptResponseQueue, where the context it carries matches it to its request. Stored bytes
 * are a 16-byte prefix, then AES-CBC ciphertext, then an HMAC-SHA256 tag, all keyed by the
 * executor's reply. Each request counts the replies it is still waiting for, and its callback is
 * batched when that count is met.
 */
package org.mirerex.impl.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mirerex.ProcessingContext;
import org.mirerex.Suspension;
import org.mirerex.impl.persistence.EntityField;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.impl.persistence.EntityState.Encrypted;
import org.mirerex.impl.persistence.GsonFieldWrapper;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityEncryptionExecutor extends MultiQueueWorker {

    private static final Logger log = LoggerFactory.getLogger(EntityEncryptionExecutor.class);

    /**
     * All-zero IV, so under a given key the same plaintext always gives the same ciphertext;
     * searchable values depend on this so that encrypted search terms equal the stored bytes.
     */
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[16]);

    private static final EntityMapper mapper = EntityMapper.getInstance();

    private GsonFieldWrapper gsonFieldWrapper = new GsonFieldWrapper();

    private BatchQueue<EntitiesEncrypt> entitiesEncryptQueue;

    private BatchQueue<EntityDecrypt> entityDecryptQueue;

    private BatchQueue<SearchEncrypt> searchEncryptQueue;

    /**
     * Passed in every BlockEncrypt as the reply target, so the block executor's answers are
     * handled by this same worker.
     */
    private BatchQueue<BlockEncryptionExecutor.BlockEncrypt> blockEncryptResponseQueue;

    /**
     * Decrypts in flight, keyed by identity of the Encrypted holder, so a second request for the
     * same holder waits on the first instead of issuing its own block requests.
     */
    private Map<Encrypted, EntityDecrypt> processingEntityDecrypts = new IdentityHashMap<>();

    /**
     * Gathers outgoing block requests across one run; they are handed to the block executor's
     * queue through putNow when processed.
     */
    private Batcher<BlockEncryptionExecutor.BlockEncrypt> blockEncryptBatcher;

    /**
     * Gathers completion callbacks so they are fired together at the end of run.
     */
    private Batcher<BatchAction> batcher = BatchAction.newBatcher();

    /**
     * Stateful crypto objects reused for every value; each use re-initialises them with that
     * value's key, so two calls must not use them at once.
     */
    private Cipher cipher;
    private Mac mac;
    private MessageDigest digest;
    private SecureRandom random;

    /**
     * activeLmks starts with just currentLmk, so as constructed an all-keys search issues the same
     * single block request as a current-only one.
     */
    private int currentLmk;
    private int[] activeLmks;

    public EntityEncryptionExecutor(WorkerGroup workerGroup, BatchQueue<BlockEncryptionExecutor.BlockEncrypt> blockEncryptQueue,
            int currentLmk) {
        super(workerGroup);
        this.currentLmk = currentLmk;
        activeLmks =  new int[] { currentLmk };

        try {
            // Algorithms are fixed; a missing provider is treated as unexpected and aborts
            // construction.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mac = Mac.getInstance("HmacSHA256");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new UnexpectedException(e);
        }

        random = new SecureRandom();

        entitiesEncryptQueue = new ArrayBatchQueue<>(EntitiesEncrypt.class, this);
        entityDecryptQueue = new ArrayBatchQueue<>(EntityDecrypt.class, this);
        searchEncryptQueue = new ArrayBatchQueue<>(SearchEncrypt.class, this);
        blockEncryptResponseQueue = new ArrayBatchQueue<>(BlockEncryptionExecutor.BlockEncrypt.class, this);

        registerMBean("entitiesEncrypt", entitiesEncryptQueue);
        registerMBean("entityDecrypt", entityDecryptQueue);
        registerMBean("searchEncrypt", searchEncryptQueue);
        registerMBean("blockEncryptResponses", blockEncryptResponseQueue);

        blockEncryptBatcher = new Batcher<>(blockEncryptQueue::putNow, BlockEncryptionExecutor.BlockEncrypt.class);
    }

    public BatchQueue<EntitiesEncrypt> getEntitiesEncryptQueue() {
        return entitiesEncryptQueue;
    }

    public BatchQueue<EntityDecrypt> getEntityDecryptQueue() {
        return entityDecryptQueue;
    }

    public BatchQueue<SearchEncrypt> getSearchEncryptQueue() {
        return searchEncryptQueue;
    }

    @Override
    public void run() throws InterruptedException {
        // When awaitQueues returns false, nothing is drained this round.
        if (!awaitQueues()) {
            return;
        }

        // New requests are handled before replies. Block requests created here are only sent by
        // blockEncryptBatcher.process below, so their replies are seen in a later run.
        for (EntitiesEncrypt entitiesEncrypt : entitiesEncryptQueue.takeNow()) {
            processEntitiesEncrypt(entitiesEncrypt);
        }
        for (EntityDecrypt entityDecrypt : entityDecryptQueue.takeNow()) {
            processEntityDecrypt(entityDecrypt);
        }
        for (SearchEncrypt searchEncrypt : searchEncryptQueue.takeNow()) {
            processSearchEncrypt(searchEncrypt);
        }
        for (BlockEncryptionExecutor.BlockEncrypt blockEncrypt : blockEncryptResponseQueue.takeNow()) {
            processBlockEncryptResponse(blockEncrypt);
        }

        // Callbacks released by any of the loops above go out first, then the accumulated block
        // requests are flushed.
        batcher.process();
        blockEncryptBatcher.process();
    }

    /**
     * Each entity gets a new Encrypted holder built by the mapper from its class and previous
     * holder, then one block request per field.
     */
    private void processEntitiesEncrypt(EntitiesEncrypt entitiesEncrypt) {
        for (EntityEncrypt entityEncrypt : entitiesEncrypt.entityEncrypts) {
            int lmk = entityEncrypt.entityState.lmk;
            entityEncrypt.entityState.encrypted = mapper.newEncrypted(entityEncrypt.entityState.entity.getClass(),
                    entityEncrypt.entityState.encrypted);

            for (EntityField entityField : entityEncrypt.entityFields) {
                processFieldEncrypt(entitiesEncrypt, entityEncrypt, entityField, lmk);
            }
        }

        // Equal here only if the batch has no fields (0 == 0) or every field failed synchronously;
        // otherwise the last block reply fires the callback.
        if (entitiesEncrypt.fieldsEncrypted == entitiesEncrypt.totalFields) {
            batcher.add(entitiesEncrypt.callback);
        }
    }

    /**
     * Searchable fields use the first 16 bytes of the plaintext's SHA-256 as block input, so equal
     * values give equal keys and equal stored bytes; other fields use 16 random bytes, so each
     * write differs.
     */
    private void processFieldEncrypt(EntitiesEncrypt entitiesEncrypt, EntityEncrypt entityEncrypt, EntityField entityField, int lmk) {
        try {
            FieldEncrypt fieldEncrypt = new FieldEncrypt();
            fieldEncrypt.entityField = entityField;
            fieldEncrypt.entityEncrypt = entityEncrypt;
            fieldEncrypt.plainBytes = encode(entityField, entityField.getFieldValue(entityEncrypt.entityState.entity));

            BlockEncryptionExecutor.BlockEncrypt blockEncrypt;
            if (entityField.isEncryptedSearchable()) {
                blockEncrypt = new BlockEncryptionExecutor.BlockEncrypt(fieldEncrypt,
                        digest16(fieldEncrypt.plainBytes), true, lmk, blockEncryptResponseQueue);
            } else {
                blockEncrypt = new BlockEncryptionExecutor.BlockEncrypt(fieldEncrypt,
                        random16(), false, lmk, blockEncryptResponseQueue);
            }

            blockEncryptBatcher.add(blockEncrypt);

        } catch (Throwable e) {
            log.error("Error while encrypt field", e);
            entityEncrypt.suspension.setExceptionOnResume(new EncryptionError(e));
            entitiesEncrypt.fieldsEncrypted += 1;
        }
    }

    /**
     * Already decrypted holders complete at once. Otherwise the first request for a holder queues
     * one block request per non-null field and stays registered until its replies bring
     * fieldsToDecrypt to zero; later requests for the same holder are attached to it. If no field
     * holds bytes, the callback fires immediately.
     */
    private void processEntityDecrypt(EntityDecrypt entityDecrypt) {
        try {
            Encrypted encrypted = entityDecrypt.entityState.encrypted;
            if (encrypted.isDecrypted()) {
                batcher.add(entityDecrypt.callback);
                return;
            }

            EntityDecrypt processingEntityDecrypt = processingEntityDecrypts.get(encrypted);
            if (processingEntityDecrypt == null) {
                for (EntityField entityField : entityDecrypt.entityFields) {
                    processFieldDecrypt(entityDecrypt, entityField, encrypted);
                }

                if (entityDecrypt.fieldsToDecrypt != 0) {
                    processingEntityDecrypts.put(encrypted, entityDecrypt);
                } else {
                    batcher.add(entityDecrypt.callback);
                }
            } else {
                processingEntityDecrypt.addSameEntityDecrypt(entityDecrypt);
            }
        } catch (Throwable e) {
            // Any exception completes the request with an EncryptionError on its processing
            // context.
            entityDecrypt.callback.getElement().setExceptionOnResume(new EncryptionError(e));
            batcher.add(entityDecrypt.callback);
        }
    }

    /**
     * Sends the stored 16-byte prefix to the block executor unflagged; decryptField uses the
     * encryptedOnce reply as the AES and HMAC key. Null fields are skipped and not counted.
     */
    private void processFieldDecrypt(EntityDecrypt entityDecrypt, EntityField entityField, Encrypted encrypted)
            throws IllegalAccessException {

        byte[] encryptedBytes = (byte[]) entityField.getEncryptedField().get(entityDecrypt.entityState.encrypted);
        if (encryptedBytes != null) {
            entityDecrypt.fieldsToDecrypt += 1;
            FieldDecrypt fieldDecrypt = new FieldDecrypt(entityDecrypt, entityField, encrypted, encryptedBytes);

            BlockEncryptionExecutor.BlockEncrypt blockEncrypt = new BlockEncryptionExecutor.BlockEncrypt(fieldDecrypt,
                    Arrays.copyOfRange(encryptedBytes, 0, 16), false, entityDecrypt.entityState.lmk,
                    blockEncryptResponseQueue);

            blockEncryptBatcher.add(blockEncrypt);
        }
    }

    private void processSearchEncrypt(SearchEncrypt searchEncrypt) {
        EntityField entityField = searchEncrypt.entityField;
        // Encoded exactly as stored fields are, so the bytes match a stored value of the same
        // field.
        searchEncrypt.plainBytes = encode(entityField, searchEncrypt.value);

        // lmkCount ends up as the number of block replies to wait for, one per key identifier
        // used.
        if (searchEncrypt.currentLmkOnly) {
            processSearchEncryptForLmk(searchEncrypt, currentLmk);
        } else {
            for (int lmk : activeLmks) {
                processSearchEncryptForLmk(searchEncrypt, lmk);
            }
        }
    }

    /**
     * Uses the same digest-derived input and flag as a searchable field, so the bytes built from
     * the reply can be compared with stored values under this lmk.
     */
    private void processSearchEncryptForLmk(SearchEncrypt searchEncrypt, int lmk) {
        searchEncrypt.lmkCount += 1;
        BlockEncryptionExecutor.BlockEncrypt blockEncrypt = new BlockEncryptionExecutor.BlockEncrypt(searchEncrypt,
                digest16(searchEncrypt.plainBytes), true, lmk, blockEncryptResponseQueue);
        blockEncryptBatcher.add(blockEncrypt);
    }

    private void processBlockEncryptResponse(BlockEncryptionExecutor.BlockEncrypt blockEncrypt) {
        // Dispatches on the type of the context object the reply carries; any other type is
        // ignored.
        Object action = blockEncrypt.context;

        if (action instanceof FieldEncrypt) {
            FieldEncrypt fieldEncrypt = (FieldEncrypt) action;
            processBlockEncryptResponse(blockEncrypt, fieldEncrypt);
        } else if (action instanceof FieldDecrypt) {
            FieldDecrypt fieldDecrypt = (FieldDecrypt) action;
            processBlockEncryptResponse(blockEncrypt, fieldDecrypt);
        } else if (action instanceof SearchEncrypt) {
            SearchEncrypt searchEncrypt = (SearchEncrypt) action;
            processBlockEncryptResponse(blockEncrypt, searchEncrypt);
        }
    }

    /**
     * Searchable fields store encryptedOnce as the prefix and seal with encryptedTwice; other
     * fields store the random input itself and seal with encryptedOnce. Either way the field
     * counts toward fieldsEncrypted, even on error.
     */
    private void processBlockEncryptResponse(BlockEncryptionExecutor.BlockEncrypt blockEncrypt, FieldEncrypt fieldEncrypt) {
        EntitiesEncrypt entitiesEncrypt = fieldEncrypt.entityEncrypt.entitiesEncrypt;

        if (blockEncrypt.error != null) {
            fieldEncrypt.entityEncrypt.suspension.setExceptionOnResume(blockEncrypt.error);
        } else {
            try {
                if (fieldEncrypt.entityField.isEncryptedSearchable()) {
                    encryptField(fieldEncrypt, blockEncrypt.encryptedOnce, blockEncrypt.encryptedTwice);
                } else {
                    encryptField(fieldEncrypt, blockEncrypt.plain, blockEncrypt.encryptedOnce);
                }
            } catch (Throwable e) {
                fieldEncrypt.entityEncrypt.suspension.setExceptionOnResume(new EncryptionError(e));
            }
        }

        entitiesEncrypt.fieldsEncrypted += 1;
        if (entitiesEncrypt.fieldsEncrypted == entitiesEncrypt.totalFields) {
            batcher.add(entitiesEncrypt.callback);
        }
    }

    /**
     * Writes the decrypted value into the persisted copy when there is one, otherwise into the
     * entity. An error is kept on entityDecrypt so that waiting duplicates receive it too.
     */
    private void processBlockEncryptResponse(BlockEncryptionExecutor.BlockEncrypt blockEncrypt, FieldDecrypt fieldDecrypt) {
        EntityDecrypt entityDecrypt = fieldDecrypt.entityDecrypt;

        if (blockEncrypt.error != null) {
            entityDecrypt.error = blockEncrypt.error;
            entityDecrypt.callback.getElement().setExceptionOnResume(entityDecrypt.error);
        } else {
            try {
                Object value = decryptField(fieldDecrypt, blockEncrypt.encryptedOnce);
                if (entityDecrypt.entityState.persisted != null) {
                    fieldDecrypt.entityField.getPersistedField().set(entityDecrypt.entityState.persisted, value);
                } else {
                    fieldDecrypt.entityField.getField().set(entityDecrypt.entityState.entity, value);
                }
            } catch (Throwable e) {
                entityDecrypt.error = new EncryptionError(e);
                entityDecrypt.callback.getElement().setExceptionOnResume(entityDecrypt.error);
            }
        }

        entityDecrypt.fieldsToDecrypt -= 1;
        if (entityDecrypt.fieldsToDecrypt == 0) {
            // Only a persisted copy decrypted without error is marked, so a later request for this
            // holder completes at once; direct entity writes leave the holder unmarked.
            if (entityDecrypt.entityState.persisted != null && entityDecrypt.error == null) {
                entityDecrypt.entityState.encrypted.markDecrypted();
            }
            // Removed before the waiting duplicates are released; they take this request's outcome
            // and error rather than decrypting again.
            processingEntityDecrypts.remove(fieldDecrypt.encrypted);
            batcher.add(entityDecrypt.callback);

            if (entityDecrypt.sameEntityDecrypts != null) {
                for (EntityDecrypt sameEntityDecrypt : entityDecrypt.sameEntityDecrypts) {
                    if (entityDecrypt.error != null) {
                        sameEntityDecrypt.callback.getElement().setExceptionOnResume(entityDecrypt.error);
                    }
                    batcher.add(sameEntityDecrypt.callback);
                }
            }
        }
    }

    /**
     * Each key identifier's reply adds one encrypted form to the suspend handler. The callback
     * fires after the last reply, including replies that carried errors.
     */
    private void processBlockEncryptResponse(BlockEncryptionExecutor.BlockEncrypt blockEncrypt, SearchEncrypt searchEncrypt) {
        ProcessingContext processingContext = searchEncrypt.callback.getElement();
        if (blockEncrypt.error != null) {
            processingContext.setExceptionOnResume(blockEncrypt.error);
        } else {
            SearchEncryptSuspendHandler handler = (SearchEncryptSuspendHandler) processingContext.getSuspendHandler();

            try {
                byte[] encryptedBytes = encryptBytes(blockEncrypt.encryptedOnce, blockEncrypt.encryptedTwice, searchEncrypt.plainBytes);
                handler.addEncryptedValue(blockEncrypt.lmk, encryptedBytes);
            } catch (Throwable e) {
                processingContext.setExceptionOnResume(new EncryptionError(e));
            }
        }

        searchEncrypt.lmkCount -= 1;
        if (searchEncrypt.lmkCount == 0) {
            batcher.add(searchEncrypt.callback);
        }
    }

    private void encryptField(FieldEncrypt fieldEncrypt, byte[] prekey, byte[] key)
            throws GeneralSecurityException, IllegalAccessException {
        byte[] result = encryptBytes(prekey, key, fieldEncrypt.plainBytes);
        fieldEncrypt.entityField.getEncryptedField().set(fieldEncrypt.entityEncrypt.entityState.encrypted, result);
    }

    /**
     * Output is prefix, then ciphertext, then a 32-byte HMAC-SHA256 over the ciphertext, with one
     * key for both. With a 16-byte prefix, a 5-byte plaintext pads to 16 cipher bytes for 16+16+32
     * = 64 bytes; a 16-byte plaintext gains a full padding block for 16+32+32 = 80.
     */
    private byte[] encryptBytes(byte[] prekey, byte[] key, byte[] plainBytes) throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ZERO_IV);
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] macBytes = mac.doFinal(cipherBytes);

        byte[] result = new byte[prekey.length + cipherBytes.length + macBytes.length];
        System.arraycopy(prekey, 0, result, 0, prekey.length);
        System.arraycopy(cipherBytes, 0, result, prekey.length, cipherBytes.length);
        System.arraycopy(macBytes, 0, result, prekey.length + cipherBytes.length, macBytes.length);
        return result;
    }

    /**
     * Splits the stored bytes into a 16-byte prefix, the ciphertext, and the final 32-byte tag,
     * and checks the tag before decrypting, so corrupted data fails with EncryptionError instead
     * of being decoded. For 64 stored bytes, the ciphertext is bytes 16 to 31.
     */
    private Object decryptField(FieldDecrypt fieldDecrypt, byte[] key)
            throws GeneralSecurityException, ClassNotFoundException {
        byte[] encryptedBytes = fieldDecrypt.encryptedBytes;

        byte[] cipherBytes = Arrays.copyOfRange(encryptedBytes, 16, encryptedBytes.length - 32);
        byte[] macBytes = Arrays.copyOfRange(encryptedBytes, encryptedBytes.length - 32, encryptedBytes.length);

        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        if (!Arrays.equals(mac.doFinal(cipherBytes), macBytes)) {
            throw new EncryptionError("Invalid MAC, encrypted value corrupted");
        }

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ZERO_IV);
        byte[] plainBytes = cipher.doFinal(cipherBytes);

        return decode(fieldDecrypt.entityField, plainBytes);
    }

    /**
     * The wrapper's text for the field's generic type, as UTF-8; decode reverses it using the same
     * type.
     */
    private byte[] encode(EntityField entityField, Object value) {
        return gsonFieldWrapper.encode(entityField.getGenericType(), value, true).getBytes(StandardCharsets.UTF_8);
    }

    private Object decode(EntityField entityField, byte[] bytes) throws ClassNotFoundException {
        return gsonFieldWrapper.decode(entityField.getGenericType(), new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Keeps the first 16 of the 32 SHA-256 bytes, which is one AES block.
     */
    private byte[] digest16(byte[] data) {
        byte[] sha256 = digest.digest(data);
        byte[] result = new byte[16];
        System.arraycopy(sha256, 0, result, 0, 16);
        return result;
    }

    private byte[] random16() {
        byte[] result = new byte[16];
        random.nextBytes(result);
        return result;
    }

    /**
     * One encrypt batch over several entities. totalFields grows as entities are added, and
     * fieldsEncrypted counts finished fields whether they failed or not, so every entity must be
     * added before the batch is queued.
     */
    public static class EntitiesEncrypt {

        private List<EntityEncrypt> entityEncrypts = new ArrayList<>();

        private int totalFields;

        private int fieldsEncrypted;

        private BatchAction callback;

        public EntitiesEncrypt(BatchAction callback) {
            this.callback = callback;
        }

        public void addEntity(EntityState entityState, EntityField[] entityFields, Suspension suspension) {
            entityEncrypts.add(new EntityEncrypt(this, entityState, entityFields, suspension));
            totalFields += entityFields.length;
        }

    }

    /**
     * fieldsToDecrypt counts outstanding block replies. sameEntityDecrypts, created on first use,
     * holds requests for the same holder waiting on this one, and error is shared with them.
     */
    public static class EntityDecrypt {

        private EntityState entityState;

        private EntityField[] entityFields;

        private BatchAction<ProcessingContext> callback;

        private int fieldsToDecrypt;

        private List<EntityDecrypt> sameEntityDecrypts;

        private Throwable error;

        public EntityDecrypt(EntityState entityState, EntityField[] entityFields, BatchAction<ProcessingContext> callback) {
            this.entityState = entityState;
            this.entityFields = entityFields;
            this.callback = callback;
        }

        public void addSameEntityDecrypt(EntityDecrypt sameEntityDecrypt) {
            if (sameEntityDecrypts == null) {
                sameEntityDecrypts = new ArrayList<>();
            }
            sameEntityDecrypts.add(sameEntityDecrypt);
        }
    }

    /**
     * plainBytes and lmkCount are filled in by the worker. The callback's processing context must
     * carry a SearchEncryptSuspendHandler, which receives one encrypted form per key identifier.
     */
    public static class SearchEncrypt {

        public byte[] plainBytes;
        private EntityField entityField;
        private Object value;
        private boolean currentLmkOnly;
        private BatchAction<ProcessingContext> callback;
        public int lmkCount;

        public SearchEncrypt(EntityField entityField, Object value, boolean currentLmkOnly,
                BatchAction<ProcessingContext> callback) {
            this.entityField = entityField;
            this.value = value;
            this.currentLmkOnly = currentLmkOnly;
            this.callback = callback;
        }

    }

    /**
     * Per-entity part of an EntitiesEncrypt; errors for its fields are set on its own suspension,
     * not on the batch.
     */
    private static class EntityEncrypt {

        private EntitiesEncrypt entitiesEncrypt;

        private EntityState entityState;

        private EntityField[] entityFields;

        private Suspension suspension;

        public EntityEncrypt(EntitiesEncrypt entitiesEncrypt, EntityState entityState, EntityField[] entityFields,
                Suspension suspension) {
            this.entitiesEncrypt = entitiesEncrypt;
            this.entityState = entityState;
            this.entityFields = entityFields;
            this.suspension = suspension;
        }
    }

    /**
     * Context carried through a block request for one field being encrypted, holding its encoded
     * plaintext until the key arrives.
     */
    private static class FieldEncrypt {

        private EntityField entityField;

        private EntityEncrypt entityEncrypt;

        private byte[] plainBytes;

    }

    /**
     * Context for one field decrypt. encrypted is the holder whose entry is removed from the
     * in-flight map when the last field finishes.
     */
    private static class FieldDecrypt {

        private EntityDecrypt entityDecrypt;

        private EntityField entityField;

        private Encrypted encrypted;

        private byte[] encryptedBytes;

        public FieldDecrypt(EntityDecrypt entityDecrypt, EntityField entityField, Encrypted encrypted,
                byte[] encryptedBytes) {

            this.entityDecrypt = entityDecrypt;
            this.entityField = entityField;
            this.encrypted = encrypted;
            this.encryptedBytes = encryptedBytes;
        }

    }

}
