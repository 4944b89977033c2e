/*
 * Tests the crypto layer four ways. It starts Crypto from a config map of providers and their
 * queues, and it drives DefaultCryptoProvider directly through a CryptoProvider.Callback backed by
 * two blocking queues. It also races a stop against a start, and it checks the AES key length
 * limit in a child JVM. Crypto keeps its state statically, so stopCrypto runs after every test.
 */
package org.mirerex.impl.crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.InstrumentedRunner;
import org.mirerex.TestCrypto;
import org.mirerex.crypto.CryptoProvider;
import org.mirerex.crypto.DefaultCryptoProvider;
import org.mirerex.crypto.UnlimitedKeyStrengthJurisdictionPolicy;
import org.mirerex.proto.CryptoProtocol.EncryptAesBlockRequest;
import org.mirerex.proto.CryptoProtocol.Request;
import org.mirerex.proto.CryptoProtocol.Response;
import org.mirerex.proto.CryptoProtocol.Type;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

// under the instrumenting loader: the crypto executors map every indexed @Entity, the test entities included
@RunWith(InstrumentedRunner.class)
public class CryptoProviderSupervisorTest {

    @After
    public void stopCrypto() throws InterruptedException {
        // Stopping even after a failed assertion leaves Crypto stopped, so the next test's start
        // does not meet this test's providers.
        Crypto.stop();
    }

    @Test(timeout = 10000)
    public void requestFailsAfterTimeoutWhenProviderDoesNotAnswer() {
        Map<String, String> config = new HashMap<>();
        config.put("lmk", "1");
        // A 500 ms timeout keeps the test short, and provider 1 is a SilentProvider on queue LMK1,
        // so the request is taken but never answered.
        config.put("requestTimeout", "500");
        config.put("provider.1", SilentProvider.class.getName());
        config.put("provider.1.queue", "LMK1");
        Crypto.start(config);

        long start = System.currentTimeMillis();
        EncryptionError error = Assert.assertThrows(EncryptionError.class, () -> Crypto.encrypt("secret"));
        Assert.assertEquals("Crypto request timeout", error.getMessage());
        // An elapsed time of at least the configured 500 ms shows that the error came from the
        // timeout and not from an immediate failure.
        Assert.assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test(timeout = 10000)
    public void defaultProviderAnswersABadBlockWithAnErrorAndTheRestOfItsBatch() throws Exception {
        DefaultCryptoProvider provider = new DefaultCryptoProvider();
        provider.init(Map.of("key", "00112233445566778899AABBCCDDEEFF"), 1);
        BlockingQueue<Request[]> requests = new LinkedBlockingQueue<>();
        BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
        WorkerGroup workerGroup = new WorkerGroup("TestDefaultProvider");
        // takeRequests blocks until the test adds a batch, and putResponses copies only the first
        // count entries because the array may hold more slots than responses.
        provider.start(workerGroup, new CryptoProvider.Callback() {
            @Override
            public Request[] takeRequests() throws InterruptedException {
                return requests.take();
            }

            @Override
            public void putResponses(Response[] array, int count) {
                responses.addAll(Arrays.asList(array).subList(0, count));
            }
        });
        try {
            // The 15-byte block is not one 16-byte AES block, so request 1 fails while request 2
            // of the same batch is still encrypted; its response is read second.
            requests.add(new Request[]{block(1, 15), block(2, 16)});
            Response bad = responses.take();
            Response good = responses.take();
            Assert.assertTrue(bad.getRequestId() == 1 && bad.hasError());
            Assert.assertEquals(16, good.getEncryptAesBlock().getEncryptedBlock().size());
        } finally {
            // Stopping the group in finally ends the provider's workers even when an assertion
            // fails, so no thread stays blocked on the request queue.
            workerGroup.stop();
        }
    }

    // the supervisor starts its providers on its own thread, so a stop may come before or while their groups are created
    @Test(timeout = 60000)
    public void stopRightAfterStartStopsTheProvidersStartedMeanwhile() throws Exception {
        // Each stop runs on a thread other than the one that started Crypto. get with a 10 s bound
        // turns a hanging stop into a failure, and 100 rounds give the race many interleavings.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < 100; i++) {
                TestCrypto.start();
                executor.submit(() -> {
                    Crypto.stop();
                    return null;
                }).get(10, TimeUnit.SECONDS);
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void ensureLiftsALimitedKeyStrengthPolicy() throws Exception {
        // The temporary security file sets crypto.policy=limited. The child JVM loads it through
        // java.security.properties and runs MaxKeyLength on the same classpath, so the policy
        // change stays out of this JVM.
        Path security = Files.createTempFile("limited", ".security");
        Files.writeString(security, "crypto.policy=limited\n");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.properties=" + security,
                "-cp", System.getProperty("java.class.path"), MaxKeyLength.class.getName()).start();
        // Cipher.getMaxAllowedKeyLength returns Integer.MAX_VALUE only when no key length limit
        // applies, so this output shows that ensure() lifted the limited policy.
        Assert.assertEquals(String.valueOf(Integer.MAX_VALUE), new String(process.getInputStream().readAllBytes()));
        Files.delete(security);
    }

    /** Prints the longest AES key allowed after {@link UnlimitedKeyStrengthJurisdictionPolicy#ensure()} */
    public static class MaxKeyLength {
        public static void main(String[] args) throws Exception {
            UnlimitedKeyStrengthJurisdictionPolicy.ensure();
            System.out.print(Cipher.getMaxAllowedKeyLength("AES"));
        }
    }

    /**
     * Builds an ENCRYPT_AES_BLOCK request whose plain block is length zero bytes; the length alone
     * decides whether it is a valid AES block.
     */
    private static Request block(int id, int length) {
        return Request.newBuilder().setRequestId(id).setType(Type.ENCRYPT_AES_BLOCK).setEncryptAesBlock(
                EncryptAesBlockRequest.newBuilder().setPlainBlock(ByteString.copyFrom(new byte[length]))).build();
    }

    /**
     * Takes requests and never answers them, as a hung token would
     */
    public static class SilentProvider implements CryptoProvider {
        @Override
        public void init(Map<String, String> config, int providerIndex) {
        }

        @Override
        public void start(WorkerGroup workerGroup, Callback callback) {
            new Worker(workerGroup) {
                @Override
                protected void run() throws Exception {
                    // Takes a batch and never puts a response, so each request it takes waits for
                    // the requester's timeout.
                    callback.takeRequests();
                }
            }.start();
        }
    }
}
