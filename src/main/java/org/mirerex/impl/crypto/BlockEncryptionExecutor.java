/*
 * Encrypts single 16-byte AES blocks under a numbered LMK by sending them to a crypto provider,
 * optionally encrypting the first ciphertext a second time. Each run pass drains caller requests
 * and answers from an insertion-ordered cache when it can; otherwise it issues provider requests.
 * It then drains provider responses and matches each to its request through a generated request id
 * kept in a pending map. Provider requests and caller replies are collected in a batcher and
 * flushed together at the end of each pass. The pending map, the cache and the batcher are plain
 * collections used only by run and the private helpers it calls.
 */
package org.mirerex.impl.crypto;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mirerex.proto.CryptoProtocol;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Flake;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.WorkerGroup;

public class BlockEncryptionExecutor extends MultiQueueWorker {

    /**
     * Cache capacity of 1 << 16, that is 65536 entries; sendResponse drops the earliest inserted
     * entries beyond this.
     */
    private static final int CACHE_SIZE_LIMIT = 1 << 16;

    private BatchQueue<BlockEncrypt> requestQueue;
    private BatchQueue<CryptoProtocol.Response> responseQueue;
    /**
     * Requests awaiting a provider answer, keyed by the id sent with them; an entry lives from
     * encryptAesBlock until run removes it on the matching response.
     */
    private Map<Long, BlockEncrypt> map = new HashMap<>();
    private Batcher<BatchAction> batcher = BatchAction.newBatcher();
    private BatchQueue<CryptoProviderSupervisor.CryptoRequest> cryptoRequestQueue;
    private Flake flake = Flake.newThreadLocalInstance();
    /**
     * Insertion order lets sendResponse evict from the front of the iteration, oldest insertion
     * first.
     */
    private Map<CacheKey, CachedValue> cache = new LinkedHashMap<>();

    public BlockEncryptionExecutor(WorkerGroup workerGroup, BatchQueue<CryptoProviderSupervisor.CryptoRequest> cryptoRequestQueue) {
        super(workerGroup);
        this.cryptoRequestQueue = cryptoRequestQueue;
        requestQueue = new ArrayBatchQueue<>(BlockEncrypt.class, this);
        responseQueue = new ArrayBatchQueue<>(CryptoProtocol.Response.class, this);
        registerMBean("requests", requestQueue);
        registerMBean("response", responseQueue);
    }

    public BatchQueue<BlockEncrypt> getRequestQueue() {
        return requestQueue;
    }

    @Override
    public void run() throws Exception {
        // When awaitQueues returns false the pass ends without draining either queue or flushing
        // the batcher.
        if (!awaitQueues()) {
            return;
        }
        BlockEncrypt[] requests = requestQueue.takeNow();
        for (BlockEncrypt blockEncrypt : requests) {
            // A hit copies both stored ciphertexts and replies at once, so even a twice request
            // makes no provider call; a miss starts from the plain block.
            CachedValue cachedValue = cache.get(blockEncrypt.getCacheKey());
            if (cachedValue != null) {
                blockEncrypt.initFromCachedValue(cachedValue);
                sendResponse(blockEncrypt);
            } else {
                encryptAesBlock(blockEncrypt, blockEncrypt.plain);
            }
        }

        CryptoProtocol.Response[] responses = responseQueue.takeNow();
        for (CryptoProtocol.Response response : responses) {
            // Removing by id consumes each pending entry exactly once.
            BlockEncrypt blockEncrypt = map.remove(response.getRequestId());
            if (response.hasError()) {
                blockEncrypt.error = new EncryptionError(response.getError());
                sendResponse(blockEncrypt);
                continue;
            }
            byte[] encryptedBlock = response.getEncryptAesBlock().getEncryptedBlock().toByteArray();
            // A null encryptedOnce marks the first round. For a twice request the first response
            // fills encryptedOnce and is resent as a new block under a fresh id, and the second
            // fills encryptedTwice and replies.
            if (blockEncrypt.encryptedOnce == null) {
                blockEncrypt.encryptedOnce = encryptedBlock;
                if (blockEncrypt.twice) {
                    encryptAesBlock(blockEncrypt, encryptedBlock);
                } else {
                    sendResponse(blockEncrypt);
                }
            } else {
                blockEncrypt.encryptedTwice = encryptedBlock;
                sendResponse(blockEncrypt);
            }
        }

        // Sends every provider request and caller reply queued during this pass.
        batcher.process();
    }

    private void sendResponse(BlockEncrypt blockEncrypt) {
        // Only successful results are cached
        if (blockEncrypt.error == null) {
            cache.put(blockEncrypt.getCacheKey(), new CachedValue(blockEncrypt));
            // The iterator only advances while the size exceeds the limit, so after one put at
            // most the single oldest entry is removed.
            for (Iterator<Map.Entry<CacheKey, CachedValue>> it = cache.entrySet().iterator(); cache.size() > CACHE_SIZE_LIMIT; ) {
                it.next();
                it.remove();
            }
        }
        // The reply is deferred until batcher.process runs at the end of the pass.
        batcher.add(new BatchAction<>(blockEncrypt, blockEncrypt.responseQueue, blockEncrypt.responseQueue::putNow));
    }

    private void encryptAesBlock(BlockEncrypt blockEncrypt, byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new IllegalArgumentException();
        }
        // The fresh id is what links the provider response back to this request through map.
        long requestId = flake.nextLong();
        // The provider is addressed by "LMK" plus the number, so lmk 3 yields "LMK3"; passing this
        // executor's responseQueue routes the answer back into run.
        CryptoProviderSupervisor.CryptoRequest cryptoRequest = new CryptoProviderSupervisor.CryptoRequest(
                "LMK" + blockEncrypt.lmk,
                CryptoProtocol.Request.newBuilder()
                        .setRequestId(requestId)
                        .setType(CryptoProtocol.Type.ENCRYPT_AES_BLOCK)
                        .setEncryptAesBlock(CryptoProtocol.EncryptAesBlockRequest.newBuilder()
                                .setPlainBlock(ByteString.copyFrom(bytes)))
                        .build(),
                responseQueue);
        map.put(requestId, blockEncrypt);
        batcher.add(new BatchAction<>(cryptoRequest, cryptoRequestQueue, cryptoRequestQueue::putNow));
    }

    /**
     * Caller request that also carries its result; run sets encryptedOnce, encryptedTwice or error
     * before putting it on the caller's responseQueue.
     */
    public static class BlockEncrypt {
        Object context;
        byte[] plain;
        boolean twice;
        int lmk;
        byte[] encryptedOnce;
        byte[] encryptedTwice;
        EncryptionError error;

        private BatchQueue<BlockEncrypt> responseQueue;
        private CacheKey cacheKey;
        private CachedValue cachedValue;

        public BlockEncrypt(Object context, byte[] plain, boolean twice, int lmk, BatchQueue<BlockEncrypt> responseQueue) {
            this.context = context;
            if (plain == null || plain.length != 16) {
                throw new IllegalArgumentException();
            }
            this.plain = plain;
            this.twice = twice;
            this.lmk = lmk;
            this.responseQueue = responseQueue;
        }

        /**
         * A stored provider error is thrown here rather than returned.
         */
        public byte[] getEncryptedOnce() {
            if (error != null) {
                throw error;
            }
            return encryptedOnce;
        }

        /**
         * Stays null unless twice was requested or a cached value supplied it.
         */
        public byte[] getEncryptedTwice() {
            if (error != null) {
                throw error;
            }
            return encryptedTwice;
        }

        /**
         * The key holds the same plain array, so plain must not change after construction or later
         * lookups will hash differently.
         */
        private CacheKey getCacheKey() {
            if (cacheKey == null) {
                cacheKey = new CacheKey(plain, twice, lmk);
            }
            return cacheKey;
        }

        private CachedValue getCachedValue() {
            if (cachedValue == null) {
                cachedValue = new CachedValue(this);
            }
            return cachedValue;
        }

        /**
         * The arrays are shared with the cache entry rather than copied.
         */
        private void initFromCachedValue(CachedValue cachedValue) {
            encryptedOnce = cachedValue.encryptedOnce;
            encryptedTwice = cachedValue.encryptedTwice;
            this.cachedValue = cachedValue;
        }
    }

    /**
     * Same block and LMK with a different twice flag produce distinct keys and separate cache
     * entries.
     */
    private static class CacheKey {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return twice == cacheKey.twice &&
                    lmk == cacheKey.lmk &&
                    Arrays.equals(plain, cacheKey.plain);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, with plain hashed by content.
            int result = Arrays.hashCode(plain);
            result = 31 * result + (twice ? 1 : 0);
            result = 31 * result + lmk;
            return result;
        }

        private byte[] plain;
        private boolean twice;
        private int lmk;

        public CacheKey(byte[] plain, boolean twice, int lmk) {
            this.plain = plain;
            this.twice = twice;
            this.lmk = lmk;
        }
    }

    /**
     * Holds the result arrays of a successful request by reference.
     */
    private static class CachedValue {
        byte[] encryptedOnce;
        byte[] encryptedTwice;

        public CachedValue(BlockEncrypt blockEncrypt) {
            this.encryptedOnce = blockEncrypt.encryptedOnce;
            this.encryptedTwice = blockEncrypt.encryptedTwice;
        }
    }
}
