/*
 * An order placed with the shop; ShopProtocol fills orderId and amount from the POST form
 * parameters of the same names, and OrderFlow passes both on to the bank.
 */
package org.mirerex.test.app;

import java.io.Serializable;

import org.mirerex.protocol.MessageType;

@MessageType(id = 9001, title = "Order request")
public class OrderRequest implements Serializable {
    public final String orderId;
    public final String amount;

    public OrderRequest(String orderId, String amount) {
        this.orderId = orderId;
        this.amount = amount;
    }
}
