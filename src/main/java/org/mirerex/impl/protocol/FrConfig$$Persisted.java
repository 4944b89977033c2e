/*
 * Plain holder pairing a config class name with its value.
 */
package org.mirerex.impl.protocol;

import java.io.Serializable;

public class FrConfig$$Persisted {
    public String configClass;
    public Serializable config;
}
