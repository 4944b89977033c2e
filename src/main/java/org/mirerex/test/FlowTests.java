/*
 * Runs flow tests under JUnit by loading the real runner class through the instrumenter's class
 * loader and passing description and run calls on to it. It also provides deterministic encryption
 * helpers: a value is serialised to JSON, a key is derived from that JSON's own hash, and the
 * output packs the derived pre-key, the AES ciphertext and an HMAC. The nested annotations carry
 * per-test-class settings that are kept at runtime so they can be read reflectively.
 */
package org.mirerex.test;

import com.google.gson.Gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.UnexpectedException;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTests extends Runner {
   private static final Logger log = LoggerFactory.getLogger(FlowTests.class);
   /**
    * Runner instance created inside the instrumenting class loader; every Runner call is forwarded
    * to it.
    */
   private Runner target;

   public FlowTests(Class<?> testClass) throws InitializationError {
      log.debug("FlowTests({})", testClass);
      try {
         // The context class loader is set before loading so that code the target loads by context
         // lookup also goes through the instrumenting loader.
         ClassLoader classLoader = Instrumenter.getClassLoader();
         Thread.currentThread().setContextClassLoader(classLoader);
         // The test class is passed by name, not as a Class object, so the target can resolve it
         // through its own loader; any reflection or constructor failure is wrapped as an
         // InitializationError.
         target = (Runner) classLoader.loadClass(FlowTestsRunner.class.getName())
               .getDeclaredConstructor(String.class).newInstance(testClass.getName());
      } catch (Throwable e) {
         throw new InitializationError(e);
      }
   }

   @Override
   public Description getDescription() {
      return target.getDescription();
   }

   @Override
   public void run(RunNotifier notifier) {
      target.run(notifier);
   }

   public static byte[] encrypt(Object value) {
      return encryptJson(new Gson().toJson(value));
   }

   public static long searchKey(Object value) {
      // Reads the first 8 bytes of the encrypted form as a big-endian long, and these bytes are
      // the pre-key. The search key therefore depends only on the hash of the JSON, and equal
      // values give equal keys.
      return ByteBuffer.wrap(encrypt(value), 0, 8).getLong();
   }

   /**
    * Output is fully deterministic, because the key comes from the content and the IV is all
    * zeros. For "{}" (2 bytes), padding gives 16 bytes of ciphertext, so the result is 16 + 16 +
    * 32 = 64 bytes.
    */
   public static byte[] encryptJson(String json) {
      try {
         byte[] value = json.getBytes(StandardCharsets.UTF_8);
         // The pre-key is the master-key encryption of the first 16 hash bytes, and the working
         // key is that pre-key encrypted once more, so a holder of the master key can recover the
         // working key from the stored pre-key.
         byte[] prekey = lmkEncrypt(digest16(value));
         byte[] key = lmkEncrypt(prekey);
         Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
         aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
         byte[] encrypted = aes.doFinal(value);
         Mac mac = Mac.getInstance("HmacSHA256");
         mac.init(new SecretKeySpec(key, "HmacSHA256"));
         // The HMAC covers only the ciphertext, using the same key as the cipher.
         byte[] macBytes = mac.doFinal(encrypted);
         // Layout: prekey | ciphertext | HMAC of ciphertext
         byte[] result = new byte[prekey.length + encrypted.length + macBytes.length];
         System.arraycopy(prekey, 0, result, 0, prekey.length);
         System.arraycopy(encrypted, 0, result, prekey.length, encrypted.length);
         System.arraycopy(macBytes, 0, result, prekey.length + encrypted.length, macBytes.length);
         return result;
      } catch (GeneralSecurityException e) {
         throw new UnexpectedException(e);
      }
   }

   // Encrypts a single 16-byte block under the fixed test master key
   private static byte[] lmkEncrypt(byte[] plain) throws GeneralSecurityException {
      // NoPadding requires the input to be a multiple of 16 bytes; callers here always pass
      // exactly 16, so one block comes back.
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      byte[] lmk = DatatypeConverter.parseHexBinary("00112233445566778899AABBCCDDEEFF");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(lmk, "AES"));
      return cipher.doFinal(plain);
   }

   // First 16 bytes of the SHA-256 hash
   private static byte[] digest16(byte[] data) throws NoSuchAlgorithmException {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
      // Truncating to 16 bytes gives exactly one AES block for the master-key encryption.
      byte[] result = new byte[16];
      System.arraycopy(hash, 0, result, 0, 16);
      return result;
   }

   public class BlackBox extends Runner {

      @Override
      public Description getDescription() {
         return null;
      }

      @Override
      public void run(RunNotifier notifier) {

      }
   }

   public static class Integration extends Runner {
      private Runner target;

      /**
       * Uses the same loading and delegation as the outer runner, but targets the integration
       * runner class.
       */
      public Integration(Class<?> testClass) throws InitializationError {
         try {
            ClassLoader classLoader = Instrumenter.getClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            target = (Runner) classLoader.loadClass(FlowTestsIntegrationRunner.class.getName())
                  .getDeclaredConstructor(String.class).newInstance(testClass.getName());
         } catch (Throwable e) {
            throw new InitializationError(e);
         }
      }

      @Override
      public Description getDescription() {
         return target.getDescription();
      }

      @Override
      public void run(RunNotifier notifier) {
         target.run(notifier);
      }

   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   @Repeatable(Filters.class)
   public @interface Filter {
      String value();
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   public @interface Filters {
      Filter[] value();
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   public @interface Prefix {
      String value() default "";
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   @Repeatable(Participants.class)
   public @interface Participant {
      String name();

      Class<? extends Protocol> protocol() default Protocol.class;

      /**
       * Fully qualified because the nested Participant annotation hides the top-level Participant
       * class of the same name.
       */
      Class<? extends org.mirerex.test.Participant> clazz() default org.mirerex.test.Participant.class;
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   public @interface Participants {
      Participant[] value();
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   @Repeatable(IgnoreAppStates.class)
   public @interface IgnoreAppState {
      String value() default "";
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   public @interface IgnoreAppStates {
      IgnoreAppState[] value();
   }
}
