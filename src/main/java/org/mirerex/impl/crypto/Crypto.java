/*
 * Turns strings into self-contained encrypted byte arrays under a numbered LMK, and reverses them,
 * by handing each LMK block operation to a shared BlockEncryptionExecutor and waiting for its
 * reply. One static instance, created by start, holds the worker group, the provider supervisor
 * and the executor. Every public static method except start and stop dereferences that instance,
 * so start must run first. stop shuts the worker group down and clears the instance, so start can
 * run again. encrypt derives a per-value AES key from the value itself, and decrypt rebuilds that
 * key from bytes stored at the front of the output.
 */
package org.mirerex.impl.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.WorkerGroup;

public class Crypto {

    /**
     * Both encrypt and decrypt use this same IV, so the output carries no IV bytes of its own.
     */
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[16]);

    private static Crypto instance;

    private WorkerGroup workerGroup = new WorkerGroup("Crypto");
    private CryptoProviderSupervisor cryptoProviderSupervisor;
    private BlockEncryptionExecutor blockEncryptionExecutor;
    /**
     * Read once from the "lmk" config entry; encrypt always uses it, while decrypt takes the LMK
     * as a parameter, so callers must keep the number each value was encrypted under.
     */
    private int currentLmk;

    private Crypto(Map<String, String> cryptoConfig) {
        cryptoProviderSupervisor = new CryptoProviderSupervisor(workerGroup, cryptoConfig);
        blockEncryptionExecutor = new BlockEncryptionExecutor(workerGroup, cryptoProviderSupervisor.getRequestQueue());
        currentLmk = getCurrentLmk(cryptoConfig);
    }

    /**
     * A second start without stop throws IllegalStateException; if the constructor throws,
     * instance stays null.
     */
    public static void start(Map<String, String> cryptoConfig) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new Crypto(cryptoConfig);
        // The supervisor is started before the executor, which was built around the supervisor's
        // request queue.
        instance.cryptoProviderSupervisor.start();
        instance.blockEncryptionExecutor.start();
    }

    public static void stop() throws InterruptedException {
        if (instance != null) {
            instance.workerGroup.stop();
            instance = null;
        }
    }

    public static BatchQueue<CryptoProviderSupervisor.CryptoRequest> getCryptoRequestQueue() {
        return instance.cryptoProviderSupervisor.getRequestQueue();
    }

    public static BatchQueue<BlockEncryptionExecutor.BlockEncrypt> getBlockEncryptQueue() {
        return instance.blockEncryptionExecutor.getRequestQueue();
    }

    public static int getCurrentLmk() {
        return instance.currentLmk;
    }

    /**
     * Output layout is a 16-byte prekey, then the ciphertext, then a 32-byte HMAC-SHA256 tag; for
     * "abc" (3 bytes, padded to one 16-byte block) that gives 16 + 16 + 32 = 64 bytes.
     */
    public static byte[] encrypt(String plain) {
        try {
            int lmk = instance.currentLmk;
            byte[] value = plain.getBytes(StandardCharsets.UTF_8);
            // Encrypt key with LMK
            byte[] prekey = lmkEncrypt(digest16(value), lmk);
            // Encrypt key again
            byte[] key = lmkEncrypt(prekey, lmk);
            // Encrypt value with key
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ZERO_IV);
            byte[] cipherBytes = cipher.doFinal(value);
            // Append MAC over the ciphertext, checked before decryption
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] macBytes = mac.doFinal(cipherBytes);

            // The prekey is stored rather than the key, because decrypt can turn the prekey into
            // the key with one more LMK pass.
            byte[] result = new byte[prekey.length + cipherBytes.length + macBytes.length];
            System.arraycopy(prekey, 0, result, 0, prekey.length);
            System.arraycopy(cipherBytes, 0, result, prekey.length, cipherBytes.length);
            System.arraycopy(macBytes, 0, result, prekey.length + cipherBytes.length, macBytes.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new UnexpectedException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new UnexpectedException(e);
        }
    }

    /**
     * An array shorter than 48 bytes makes the middle copyOfRange throw IllegalArgumentException,
     * because its end index falls before its start.
     */
    public static String decrypt(byte[] encrypted, int lmk) {
        try {
            byte[] prekey = Arrays.copyOfRange(encrypted, 0, 16);
            byte[] cipherBytes = Arrays.copyOfRange(encrypted, 16, encrypted.length - 32);
            byte[] macBytes = Arrays.copyOfRange(encrypted, encrypted.length - 32, encrypted.length);
            // A single pass is enough here: the stored prekey is already the first-pass result, so
            // encrypting it once more under the same LMK yields the key that encrypt used.
            byte[] key = lmkEncrypt(prekey, lmk);

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] check = mac.doFinal(cipherBytes);
            // The tag is checked before decryption, so a wrong LMK or altered bytes raises
            // EncryptionError instead of decrypting.
            if (!Arrays.equals(check, macBytes)) {
                throw new EncryptionError("Invalid MAC, encrypted value corrupted");
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ZERO_IV);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new UnexpectedException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnexpectedException(e);
        }
    }

    /**
     * Submits one BlockEncrypt with a private response queue, then loops until takeOne returns the
     * answered request, and returns its encrypted-once bytes.
     */
    private static byte[] lmkEncrypt(byte[] plain, int lmk) throws GeneralSecurityException, InterruptedException {
        BatchQueue<BlockEncryptionExecutor.BlockEncrypt> responseQueue = new ArrayBatchQueue<>(BlockEncryptionExecutor.BlockEncrypt.class);
        BlockEncryptionExecutor.BlockEncrypt blockEncrypt = new BlockEncryptionExecutor.BlockEncrypt(null, plain, false, lmk, responseQueue);
        getBlockEncryptQueue().putNow(blockEncrypt);
        while ((blockEncrypt = responseQueue.takeOne()) == null) {
        }
        return blockEncrypt.getEncryptedOnce();
    }

    /**
     * Keeps the first 16 of the 32 SHA-256 bytes, one AES block, as the prekey input.
     */
    private static byte[] digest16(byte[] value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] sha256 = digest.digest(value);
        byte[] prekey = new byte[16];
        System.arraycopy(sha256, 0, prekey, 0, 16);
        return prekey;
    }

    /**
     * Integer.parseInt throws NumberFormatException when the entry is missing (null) or
     * non-numeric; both cases become IllegalArgumentException.
     */
    private int getCurrentLmk(Map<String, String> encryptionConfig) {
        try {
            return Integer.parseInt(encryptionConfig.get("lmk"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException("Current lmk must be specified in encryption config");
        }
    }

}
