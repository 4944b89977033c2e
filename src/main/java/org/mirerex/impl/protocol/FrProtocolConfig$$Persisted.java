/*
 * Plain holder for the stored protocol class name and config map.
 */
package org.mirerex.impl.protocol;

import java.util.Map;

public class FrProtocolConfig$$Persisted {

  public String protocolClass;
  
  public Map config;
  
}
