package org.mirerex.crypto.pkcs11;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mirerex.crypto.DefaultCryptoProvider;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.proto.CryptoProtocol.EncryptAesBlockRequest;
import org.mirerex.proto.CryptoProtocol.Request;
import org.mirerex.proto.CryptoProtocol.Response;
import org.mirerex.proto.CryptoProtocol.Type;

/**
 * Runs against a SoftHSM2 token (Debian package softhsm2) created in target/, holding {@link #KEY} under alias lmk1.
 */
public class Pkcs11CryptoProviderTest {

    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String CRYPTOKI = "/usr/lib/softhsm/libsofthsm2.so";

    public static final Map<String, String> providerConfig = new HashMap<>();

    @BeforeClass
    public static synchronized void createToken() throws Exception {
        if (!providerConfig.isEmpty()) {
            return;
        }
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "softhsm").toAbsolutePath();
        Files.createDirectory(dir.resolve("tokens"));
        Path conf = dir.resolve("softhsm2.conf");
        Files.write(conf, ("directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
        providerConfig.put("cryptoki", CRYPTOKI);
        providerConfig.put("password", "5678");
        providerConfig.put("alias", "lmk1");
        providerConfig.put("env.SOFTHSM2_CONF", conf.toString());
        providerConfig.put("logDir", dir.toString());

        // SoftHSM moves the new token to a slot id of its own choice
        String out = run(List.of("softhsm2-util", "--init-token", "--free", "--label", "mirerex", "--so-pin", "1234", "--pin", "5678"));
        Matcher matcher = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
        Assert.assertTrue(out, matcher.find());
        providerConfig.put("slot", matcher.group(1));

        // The token library reads SOFTHSM2_CONF from the environment, so the key is stored by a JVM of its own
        run(List.of(java(), "-classpath", System.getProperty("java.class.path"), ImportKey.class.getName(),
                CRYPTOKI, providerConfig.get("slot"), "5678", "lmk1", KEY));
    }

    @After
    public void stopCrypto() throws InterruptedException {
        Crypto.stop();
    }

    @Test
    public void encryptsThroughTokenAsSoftwareProvider() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("lmk", "1");
        config.put("provider.1", DefaultCryptoProvider.class.getName());
        config.put("provider.1.queue", "LMK1");
        config.put("provider.1.key", KEY);
        Crypto.start(config);
        byte[] expected = Crypto.encrypt("{\"card\":\"4111111111111111\"}");
        Crypto.stop();

        config.clear();
        config.put("lmk", "1");
        config.put("provider.1", Pkcs11CryptoProvider.class.getName());
        config.put("provider.1.queue", "LMK1");
        providerConfig.forEach((key, value) -> config.put("provider.1." + key, value));
        Crypto.start(config);
        byte[] encrypted = Crypto.encrypt("{\"card\":\"4111111111111111\"}");

        Assert.assertArrayEquals(expected, encrypted);
        Assert.assertEquals("{\"card\":\"4111111111111111\"}", Crypto.decrypt(encrypted, 1));
        Assert.assertTrue(new File(providerConfig.get("logDir"), "pkcs11-1.log").length() > 0);
    }

    @Test
    public void answersBadRequestWithErrorAndGoesOn() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(java(), "-classpath", System.getProperty("java.class.path"),
                "-Dlogback.configurationFile=logback-pkcs11.xml", Pkcs11Process.class.getName());
        providerConfig.forEach((key, value) -> builder.environment().put(
                key.startsWith("env.") ? key.substring(4) : "PKCS11_" + key.toUpperCase(), value));
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        try {
            byte[] block = new byte[16];
            Request.newBuilder().setRequestId(1).setType(Type.ENCRYPT_AES_BLOCK).build().writeDelimitedTo(process.getOutputStream());
            Request.newBuilder().setRequestId(2).setType(Type.ENCRYPT_AES_BLOCK)
                    .setEncryptAesBlock(EncryptAesBlockRequest.newBuilder().setPlainBlock(ByteString.copyFrom(block)))
                    .build().writeDelimitedTo(process.getOutputStream());
            process.getOutputStream().flush();

            Response bad = Response.parseDelimitedFrom(process.getInputStream());
            Response good = Response.parseDelimitedFrom(process.getInputStream());
            Assert.assertEquals(1, bad.getRequestId());
            Assert.assertTrue(bad.hasError());
            Assert.assertEquals(2, good.getRequestId());
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BaseEncoding.base16().decode(KEY), "AES"));
            Assert.assertArrayEquals(cipher.doFinal(block), good.getEncryptAesBlock().getEncryptedBlock().toByteArray());
            Assert.assertTrue(process.isAlive());
        } finally {
            process.getOutputStream().close();
            Assert.assertEquals(0, process.waitFor());
        }
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static String run(List<String> command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("SOFTHSM2_CONF", providerConfig.get("env.SOFTHSM2_CONF"));
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Assert.assertEquals(out, 0, process.waitFor());
        return out;
    }

    /**
     * Stores an AES key of known value in the token: args library, slot, PIN, alias, hex key
     */
    public static class ImportKey {
        public static void main(String[] args) throws Exception {
            Provider provider = Security.getProvider("SunPKCS11").configure("--name = PKCS11\nlibrary = " + args[0] + "\nslot = " + args[1] + "\n");
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, args[2].toCharArray());
            keyStore.setEntry(args[3], new KeyStore.SecretKeyEntry(new SecretKeySpec(BaseEncoding.base16().decode(args[4]), "AES")), null);
        }
    }
}
