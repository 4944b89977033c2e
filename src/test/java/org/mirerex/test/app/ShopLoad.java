package org.mirerex.test.app;

import java.util.Map;

import org.mirerex.test.LoadTestRunner;
import org.mirerex.test.Participant;
import org.mirerex.test.Participants;

/**
 * Load test of a running {@link ShopApplication}: plays its clients and the bank on localhost:8090
 */
public class ShopLoad extends LoadTestRunner {

    @Override
    protected void initParticipants(Map<String, Participant> participants) {
        participants.put("shop", Participants.httpClient());
        // Listens on 8090, the port of BankProtocol's default url, so the running shop's bank
        // calls land here.
        participants.put("bank", Participants.httpServer(8090));
    }

    public static void main(String[] args) throws Exception {
        new ShopLoad().run("scripts/shop/PayApproved.test", 500, 100, 100);
    }
}
