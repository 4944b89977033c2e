/*
 * Sets the JDK's crypto.policy security property to unlimited, unless it already holds that value.
 */
package org.mirerex.crypto;

import java.security.Security;

public class UnlimitedKeyStrengthJurisdictionPolicy {
    public static void ensure() {
        if (!"unlimited".equals(Security.getProperty("crypto.policy"))) {
            Security.setProperty("crypto.policy", "unlimited");
        }
    }
}
