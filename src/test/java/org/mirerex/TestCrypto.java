package org.mirerex;

import java.util.HashMap;
import java.util.Map;

import org.mirerex.impl.crypto.Crypto;

/**
 * Crypto as the test runner starts it: the software provider under the key that FlowTests encrypts with
 */
public class TestCrypto {
    public static Map<String, String> config() {
        Map<String, String> config = new HashMap<>();
        config.put("lmk", "0");
        config.put("provider.1", "org.mirerex.crypto.DefaultCryptoProvider");
        config.put("provider.1.queue", "LMK0");
        config.put("provider.1.key", "00112233445566778899AABBCCDDEEFF");
        return config;
    }

    public static void start() {
        Crypto.start(config());
    }
}
