/*
 * Describes an entity's properties as a map from name to JVM type descriptor, in insertion order:
 * configClass as String and config as Serializable. Config is also reported as the only encrypted
 * property.
 */
package org.mirerex.impl.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mirerex.impl.continuation.bytecode.EntityMetadata;

public class FrConfig$$Metadata implements EntityMetadata {

    public FrConfig$$Metadata() {
    }

    @Override
    public Map getPropertyFields() {
        Map map = new LinkedHashMap();
        map.put("configClass", "Ljava/lang/String;");
        map.put("config", "Ljava/io/Serializable;");
        return map;
    }

    @Override
    public Map getEncryptedPropertyFields() {
        Map map = new LinkedHashMap();
        map.put("config", "Ljava/io/Serializable;");
        return map;
    }
}
