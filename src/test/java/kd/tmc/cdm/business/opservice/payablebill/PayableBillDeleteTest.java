/*
 * Checks in one batch that delete removes only unused payable bills, and that the result lists the
 * survivors and one message per refused bill.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据删除：未被使用的票据删除；被处理中的业务处理单占用、已付款付款单生成且已退票的票据不能删除。 */
public class PayableBillDeleteTest {
    @Test
    public void deleteRemovesOnlyBillsNotInUse() {
        PayableFixture.reset();
        // 5103 comes from pay bill 6003 and is already refunded; 5104 comes from pay bill 6001;
        // 5105 is free.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5101, "1302290001", "100000", "") + ","
                + PayableFixture.bill(5103, "1302290003", "100000", ",source:'cas',sourcebillid:6003,isrefund:true") + ","
                + PayableFixture.bill(5104, "1302290004", "100000", ",source:'cas',sourcebillid:6001") + ","
                + PayableFixture.bill(5105, "1302290005", "100000", "") + "]"));
        // A payoff trade uses 5101, which blocks its deletion.
        PayableFixture.ok(PayableTradeTest.trade("payoff", "payoff", 5101L));
        OperationResult result = TestBills.op("delete", "cdm_payablebill", 5101L, 5103L, 5104L, 5105L);
        assertFalse(result.isSuccess());
        // 5101 is refused as in use and 5103 as refunded after payment, so only 5104 and 5105 are
        // deleted.
        assertEquals(Arrays.asList(5104L, 5105L), result.getSuccessPkIds());
        assertEquals("票据已经被单据使用，不能删除或作废。\n对应的付款单已付款，且票据已经发生退票的票据，不能删除或作废。", result.getMessage());
        assertNotNull(BusinessDataServiceHelper.loadSingle(5101L, "cdm_payablebill"));
        assertNull(BusinessDataServiceHelper.loadSingle(5105L, "cdm_payablebill"));
    }
}
