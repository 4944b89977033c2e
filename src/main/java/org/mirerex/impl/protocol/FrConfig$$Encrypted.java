/*
 * Stored encrypted form of FrConfig: the config as bytes plus a flag that stays set once
 * markDecrypted has run.
 */
package org.mirerex.impl.protocol;

import java.io.Serializable;

import org.mirerex.impl.persistence.EntityState;

public class FrConfig$$Encrypted implements Serializable, EntityState.Encrypted {
    public byte[] config;
    public boolean $decrypted;

    public FrConfig$$Encrypted() {
    }


    @Override
    public boolean isDecrypted() {
        return this.$decrypted;
    }

    @Override
    public void markDecrypted() {
        this.$decrypted = true;
    }
}
