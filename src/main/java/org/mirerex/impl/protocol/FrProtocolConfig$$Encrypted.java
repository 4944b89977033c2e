/*
 * Holds the config as raw bytes alongside a flag reporting whether decryption has happened.
 */
package org.mirerex.impl.protocol;

import java.io.Serializable;

import org.mirerex.impl.persistence.EntityState;

public class FrProtocolConfig$$Encrypted implements Serializable, EntityState.Encrypted {

  public boolean $decrypted;
  
  public byte[] config;
  
  @Override
  public boolean isDecrypted() {
    return $decrypted;
  }
  
  @Override
  public void markDecrypted() {
    // The flag is one-way: nothing here clears it again.
    $decrypted = true;
  }
}
