/*
 * Reply to the shop's client; ShopProtocol writes text as plain text under status, with the reason
 * phrase OK only for 200.
 */
package org.mirerex.test.app;

import java.io.Serializable;

import org.mirerex.protocol.MessageType;

@MessageType(id = 9002, title = "Order response")
public class OrderResponse implements Serializable {
    public final int status;
    public final String text;

    public OrderResponse(int status, String text) {
        this.status = status;
        this.text = text;
    }
}
