package org.mirerex.test.app;

import org.mirerex.Flow;
import org.mirerex.SuspendExecution;

/**
 * Pays an order: asks the bank to authorize the amount and tells the shop's client the outcome
 */
public class OrderFlow extends Flow<OrderRequest> {
    @Override
    public void process(OrderRequest order) throws SuspendExecution, Exception {
        BankResponse bank = Flow.sendAndReceive(BankProtocol.class, new BankRequest(order.orderId, order.amount));
        // Anything but APPROVED, a null result included, is reported as DECLINED.
        String status = "APPROVED".equals(bank.result) ? "PAID" : "DECLINED";
        // Example text: "PAID 00000042 R1"; a null ref is printed as "null".
        Flow.send(ShopProtocol.class, new OrderResponse(200, status + " " + order.orderId + " " + bank.ref));
    }
}
