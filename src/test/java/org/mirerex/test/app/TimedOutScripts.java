package org.mirerex.test.app;

import com.ninja_squad.dbsetup.operation.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.test.FlowTests;

// A flow method that fails before the bank is called, so its companion script times out, then the shop's scripts;
// not a test class of its own, FlowTestsFailureTest runs it
@RunWith(FlowTests.class)
@FlowTests.Participant(name = "shop", protocol = ShopProtocol.class)
@FlowTests.Participant(name = "bank", protocol = BankProtocol.class)
@FlowTests.Prefix("scripts.shop")
public class TimedOutScripts {
    public static final Operation DB_OPERATIONS = ShopFlowTest.DB_OPERATIONS;

    @Test
    public void bankNotCalled() {
        // Fails before any bank exchange, so the bank script paired with this method waits until
        // tests.timeout expires.
        throw new IllegalStateException("fails before calling the bank");
    }
}
