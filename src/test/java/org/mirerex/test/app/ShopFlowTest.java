package org.mirerex.test.app;

import static com.ninja_squad.dbsetup.Operations.insertInto;
import static org.junit.Assert.assertEquals;

import com.ninja_squad.dbsetup.operation.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Flow;
import org.mirerex.SuspendExecution;
import org.mirerex.test.FlowTests;

// The scripts under scripts/shop play the shop's client and the bank; the app runs in memory
@RunWith(FlowTests.class)
@FlowTests.Participant(name = "shop", protocol = ShopProtocol.class)
@FlowTests.Participant(name = "bank", protocol = BankProtocol.class)
@FlowTests.Prefix("scripts.shop")
@FlowTests.Filter("Pay.*")
public class ShopFlowTest {
    /**
     * Reused by DeclinedPaymentScripts, TimedOutScripts and ShopApplication; both protocol classes
     * must be listed.
     */
    public static final Operation DB_OPERATIONS = insertInto("FR_PROTOCOL_CONFIG")
            .columns("ID", "PROTOCOL_CLASS")
            .values(1L, ShopProtocol.class.getName())
            .values(2L, BankProtocol.class.getName())
            .build();

    // runs in a flow; the bank's side is ShopFlowTest.bankAuthorizes.test
    @Test
    public void bankAuthorizes() throws Exception, SuspendExecution {
        // A reply other than 200 ends in the ProtocolException thrown by BankProtocol's parser.
        BankResponse response = Flow.sendAndReceive(BankProtocol.class, new BankRequest("00000042", "1.00"));
        assertEquals("APPROVED", response.result);
    }
}
