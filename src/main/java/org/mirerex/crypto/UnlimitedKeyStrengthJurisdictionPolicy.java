package org.mirerex.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;

public class UnlimitedKeyStrengthJurisdictionPolicy {
    public static void ensure() {
        try {
            if (Cipher.getMaxAllowedKeyLength("AES") < 256) {
                Security.setProperty("crypto.policy", "unlimited");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
