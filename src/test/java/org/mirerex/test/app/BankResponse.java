/*
 * The bank's authorization reply; Gson sets result and ref from the JSON keys of the same names.
 */
package org.mirerex.test.app;

import java.io.Serializable;

import org.mirerex.protocol.MessageType;

@MessageType(id = 9012, title = "Authorization response")
public class BankResponse implements Serializable {
    public String result;
    public String ref;
}
