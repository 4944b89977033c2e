/*
 * Static facade that forwards each next-value request to AutokeyImpl under a sequence name.
 */
package org.mirerex.util;

import org.mirerex.impl.AutokeyImpl;

public class Autokey {

    public static long getNextValue(String sequenceName) {
        return AutokeyImpl.getNextValue(sequenceName);
    }

    /**
     * Uses the class's fully qualified name as the sequence name.
     */
    public static long getNextValue(Class sequenceClass) {
        return AutokeyImpl.getNextValue(sequenceClass.getName());
    }    

}
