/*
 * Authorization request from OrderFlow to the bank; BankProtocol sends orderId as the form
 * parameter order and amount as amount, both as strings.
 */
package org.mirerex.test.app;

import java.io.Serializable;

import org.mirerex.protocol.MessageType;

@MessageType(id = 9011, title = "Authorization request")
public class BankRequest implements Serializable {
    public final String orderId;
    public final String amount;

    public BankRequest(String orderId, String amount) {
        this.orderId = orderId;
        this.amount = amount;
    }
}
