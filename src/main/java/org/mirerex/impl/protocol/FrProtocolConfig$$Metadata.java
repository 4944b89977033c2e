/*
 * Describes the stored entity's properties as insertion-ordered maps from property name to JVM
 * type descriptor, built fresh on each call; config appears in both maps, so it is the only
 * property marked as encrypted.
 */
package org.mirerex.impl.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mirerex.impl.continuation.bytecode.EntityMetadata;

public class FrProtocolConfig$$Metadata implements EntityMetadata {
  
  @Override 
  public Map getPropertyFields() {
    Map map = new LinkedHashMap();
    map.put("protocolClass", "Ljava/lang/String;");
    map.put("config", "Ljava/util/Map;");
    return map;
  }
  
  @Override 
  public Map getEncryptedPropertyFields() {
    Map map = new LinkedHashMap();
    map.put("config", "Ljava/util/Map;");
    return map;
  }
}
