package org.mirerex.impl.crypto;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.InstrumentedRunner;
import org.mirerex.crypto.CryptoProvider;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

// under the instrumenting loader: the crypto executors map every indexed @Entity, the test entities included
@RunWith(InstrumentedRunner.class)
public class CryptoProviderSupervisorTest {

    @After
    public void stopCrypto() throws InterruptedException {
        Crypto.stop();
    }

    @Test(timeout = 10000)
    public void requestFailsAfterTimeoutWhenProviderDoesNotAnswer() {
        Map<String, String> config = new HashMap<>();
        config.put("lmk", "1");
        config.put("requestTimeout", "500");
        config.put("provider.1", SilentProvider.class.getName());
        config.put("provider.1.queue", "LMK1");
        Crypto.start(config);

        long start = System.currentTimeMillis();
        EncryptionError error = Assert.assertThrows(EncryptionError.class, () -> Crypto.encrypt("secret"));
        Assert.assertEquals("Crypto request timeout", error.getMessage());
        Assert.assertTrue(System.currentTimeMillis() - start >= 500);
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
                    callback.takeRequests();
                }
            }.start();
        }
    }
}
