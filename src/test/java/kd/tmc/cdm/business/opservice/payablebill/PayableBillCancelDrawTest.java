/*
 * Tests the canceldraw operation on payable bills. drawn saves, audits and confirms drawing
 * (drawbillsave) for the given fixtures, so that they reach the drawn state. The first test checks
 * that canceling clears the trade and e-draft status and drops the pay bill link when write-back
 * is on. The second puts one case of refusal on each of several bills and asserts which bill gets
 * through and the full joined message.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据取消出票：清交易状态与电票状态，回写付款单时去掉付款单关联；未出票、电票、锁定、付款单关联与退票中的票据不能取消。 */
public class PayableBillCancelDrawTest {
    @Before
    public void setUp() {
        PayableFixture.reset();
    }

    private static void drawn(String... bills) {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + String.join(",", bills) + "]"));
        // The id is cut from the JSON text between index 4 and the first comma; a fixture string
        // starting with "{id:5101," yields 5101, so each string must begin exactly that way.
        Object[] ids = Arrays.stream(bills).map(b -> Long.valueOf(b.substring(4, b.indexOf(',')))).toArray();
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", ids));
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_payablebill", ids));
    }

    @Test
    public void cancelDrawClearsTheTradeAndEDraftStatusAndUnlinksThePayBillWhenWritingBack() {
        drawn(PayableFixture.bill(5101, "1302290001", "100000", ""),
                PayableFixture.bill(5102, "1302290002", "50000", ",source:'cas',sourcebillid:6001"));
        // This enables write-back for org 1001; the result is not passed to ok, so a failed save
        // would go unnoticed here.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'issucwriteback',value:'true'}]");
        PayableFixture.ok(TestBills.op("canceldraw", "cdm_payablebill", 5101L, 5102L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5101L, "cdm_payablebill");
        // Canceling keeps the bill audited (C) while clearing both statuses, and the new e-draft
        // status falls back to registering.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("", bill.getString("draftbilltranstatus"));
        assertEquals("", bill.getString("eledraftstatus"));
        assertEquals("registering", bill.getString("eledraftstatusnew"));
        assertTrue(BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill").getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
    }

    @Test
    public void cancelDrawRefusesBillsNotDrawnOrInUse() {
        // 5100 is saved but never audited, so it fails the audited-status check.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5100, "1302290000", "100", "") + "]"));
        drawn(PayableFixture.bill(5101, "1302290001", "100", ""), PayableFixture.bill(5102, "1302290002", "100", ""),
                PayableFixture.bill(5103, "1302290003", "100", ""), PayableFixture.bill(5104, "1302290004", "100", ""),
                PayableFixture.bill(5105, "1302290005", "100", ",sourcebillid:6001"), PayableFixture.bill(5106, "1302290006", "100", ""));
        // The bill view marks 5101 as electronic and locks 5103 by a trade bill type.
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5101,electag:true},{id:5103,locksourcebilltype:'cdm_drafttradebill'}]"));
        // A payoff trade uses 5102.
        PayableFixture.ok(PayableTradeTest.trade("payoff", "payoff", 5102L));
        // 5104 gets an unaudited refund trade, which still blocks canceling.
        PayableFixture.ok(TestBills.op("save", "cdm_drafttradebill", "[{id:9101,billno:'YW-9101',billstatus:'A',tradetype:'refund',"
                + "entrys:[{draftbill:5104}]}]"));
        OperationResult result = TestBills.op("canceldraw", "cdm_payablebill", 5100L, 5101L, 5102L, 5103L, 5104L, 5105L, 5106L);
        assertFalse(result.isSuccess());
        // Only 5106, which has no blocking condition, is canceled.
        assertEquals(Arrays.asList(5106L), result.getSuccessPkIds());
        assertEquals("只有单据状态为已审核才可以取消出票\n只有票据交易状态为交易成功且不是提交电票的记录才可以取消出票。\n"
                + "只有票据交易状态为交易成功且不是提交电票的记录才可以取消出票。\n票据锁定金额大于0，不能取消出票。\n"
                + "该票据已被其他单据使用而锁定，不能取消出票\n票据存在非作废状态的票据退票的业务处理单据，不能取消出票\n"
                + "票据 PB-5105 已被出纳付款单关联,不允许取消出票。", result.getMessage());
        // The refused bill 5105 keeps its success trade status.
        assertEquals("success", BusinessDataServiceHelper.loadSingle(5105L, "cdm_payablebill").getString("draftbilltranstatus"));
    }
}
