package org.mirerex.test.app;

import com.ninja_squad.dbsetup.operation.Operation;

import org.junit.runner.RunWith;
import org.mirerex.test.FlowTests;

// Scripts expected to fail; not a test class of its own, FlowTestsFailureTest runs it
@RunWith(FlowTests.class)
@FlowTests.Participant(name = "shop", protocol = ShopProtocol.class)
@FlowTests.Participant(name = "bank", protocol = BankProtocol.class)
@FlowTests.Prefix("scripts.failing")
public class DeclinedPaymentScripts {
    /**
     * Same FR_PROTOCOL_CONFIG rows as ShopFlowTest, one for each of the two protocols.
     */
    public static final Operation DB_OPERATIONS = ShopFlowTest.DB_OPERATIONS;
}
