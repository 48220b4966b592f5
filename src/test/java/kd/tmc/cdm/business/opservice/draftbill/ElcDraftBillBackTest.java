/*
 * Tests handleback on electronic draft deal bills and its write-back to linked bills. setUp saves
 * payable bill 11 linked to electronic bill 21, receivable bills 12 and 13, and collection bill
 * 31. Bill 31 has entries for 12 (in progress) and 13 (already success). ele saves one electronic
 * row from the ELE template. The two tests cover a mixed batch that succeeds and a batch where
 * each row is checked against a separate refusal rule.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票打回：电票置为交易失败并打回，回写应付票据、应收票据与托收业务处理单。 */
public class ElcDraftBillBackTest {
    /**
     * The id fills both id and billno (E<id>), and the last slot appends the test-specific fields.
     */
    private static final String ELE = "{id:%d,billno:'E%d',billstatus:'C',company:100,drafttype:'AC01',amount:100,currency:1,datasource:'bank',%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:400,number:'AC01E',billmedium:'2',settlementtype:'1',maxamount:1000000}]");
        assertTrue(TestBills.op("save", "cdm_payablebill", "[{id:11,billno:'PB-11',company:100,currency:1,rptype:'paybill',draftbilltype:400,"
                + "draftbillstatus:'registered',draftbillno:'E21',draftbilltranstatus:'handleing',amount:100,draweraccount:200,bizdate:'2026-12-05',"
                + "issuedate:'2026-12-05',draftbillexpiredate:'2027-06-05',receivername:'甲',receiverbankno:'105',accepteraccount:'62',"
                + "electag:true,isrelatedprebill:true,relatedelcbillid:21}]").isSuccess());
        TestBills.op("save", "cdm_draftbillf7", "[{id:12,billno:'RB-12',billstatus:'C',company:100,rptype:'receivebill',draftbillno:'E22',"
                + "draftbilltranstatus:'handleing',amount:100,electag:true},{id:13,billno:'RB-13',billstatus:'C',company:100,rptype:'receivebill',amount:50}]");
        TestBills.op("save", "cdm_drafttradebill", "[{id:31,billno:'TB-31',billstatus:'C',tradetype:'collect',draftbilltranstatus:'handleing',electag:true,"
                + "entrys:[{draftbill:12,transtatus:'handleing'},{draftbill:13,transtatus:'success'}]}]");
    }

    private static void ele(long id, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ELE, id, id, more) + "]").isSuccess());
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void handBackMixedBatchWritesBackEachSide() {
        // 21 is a payable row that failed at the bank and comes from payable bill 11.
        ele(21, "rptype:'paybill',tradetype:'remitregister',ticketstatus:'registed',ebstatus:'BANK_FAIL',sourceid:11,tradeoppname:'甲',traderemarks:'r'");
        // 22 is a receivable cancellation that succeeded at the bank and comes from receivable
        // bill 12.
        ele(22, "rptype:'receivebill',interfacetype:'0',tradetype:'notecancle',notestatus:'CS03',cirstatus:'TF0302',subrange:'1-10000',"
                + "ebstatus:'BANK_SUCCESS',sourceid:12");
        OperationResult result = TestBills.op("handleback", "cdm_electronic_sign_deal", 21L, 22L);
        assertTrue(result.getMessage(), result.isSuccess());
        // Row 21 is read back through the pay-deal entity. It is flagged as handed back, stays
        // BANK_FAIL, and has its counterparty name cleared.
        DynamicObject payEle = load("cdm_electronic_pay_deal", 21);
        assertEquals("1", payEle.getString("backflag"));
        assertEquals("BANK_FAIL", payEle.getString("ebstatus"));
        assertEquals("", payEle.getString("tradeoppname"));
        // The cancellation row that had succeeded is turned to BANK_FAIL.
        assertEquals("BANK_FAIL", load("cdm_electronic_sign_deal", 22).getString("ebstatus"));
        DynamicObject payBill = load("cdm_payablebill", 11);
        // The payable bill fails and loses its electronic link fields, so relatedelcbillid reads
        // 0.
        assertEquals("failing", payBill.getString("draftbilltranstatus"));
        assertFalse(payBill.getBoolean("electag"));
        assertFalse(payBill.getBoolean("isrelatedprebill"));
        assertEquals(0L, payBill.getLong("relatedelcbillid"));
        DynamicObject recBill = load("cdm_receivablebill", 12);
        // Undoing the cancellation returns receivable 12 to success with circulation status
        // TF0301.
        assertEquals("success", recBill.getString("draftbilltranstatus"));
        assertEquals("TF0301", recBill.getString("elccirculatestatus"));
        assertFalse(recBill.getBoolean("electag"));
        // 托收明细失败、另一明细已成功：业务处理单部分成功
        DynamicObject trade = load("cdm_drafttradebill", 31);
        assertEquals("failing", trade.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        // Entry 12 fails while entry 13 had already succeeded, so the header status becomes
        // porsuccess.
        assertEquals("porsuccess", trade.getString("draftbilltranstatus"));
        assertFalse(trade.getBoolean("electag"));
    }

    @Test
    public void handBackRefusedOutsideFailedOrCancelled() {
        // Rows 21 to 25 each break one rule, and only 26 passes. 21 is already handed back, 22 is
        // an acceptance, 23 to 25 fail the cancel/success versus other/fail condition, and 26 is a
        // destroyed draft.
        ele(21, "rptype:'paybill',ticketstatus:'registed',ebstatus:'BANK_FAIL',backflag:'1'");
        ele(22, "rptype:'paybill',tradetype:'remitaccept',ticketstatus:'acceptance',ebstatus:'BANK_FAIL'");
        ele(23, "rptype:'receivebill',tradetype:'noteendorse',ticketstatus:'recite',ebstatus:'BANK_PROCESSING'");
        ele(24, "rptype:'receivebill',tradetype:'notecancle',ticketstatus:'recite',ebstatus:'BANK_PROCESSING'");
        ele(25, "rptype:'receivebill',tradetype:'noteendorse',notestatus:'CS03',cirstatus:'TF0302',ebstatus:'BANK_SUCCESS'");
        ele(26, "rptype:'receivebill',tradetype:'noteendorse',ticketstatus:'destroy',ebstatus:'BANK_SUCCESS',sourceid:13");
        OperationResult result = TestBills.op("handleback", "cdm_electronic_pay_deal", 21L, 22L, 23L, 24L, 25L, 26L);
        String onlyIf = "仅允许打回如下条件的票据：1、操作类型为“撤销”且操作状态为“交易成功”的票据；2、操作类型不为“撤销”且操作状态为“交易失败”的票据。";
        // Messages come in id order. The condition message appears three times, once each for 23,
        // 24 and 25.
        assertEquals("不允许重复打回\n提示承兑的票据不允许打回。\n" + onlyIf + "\n" + onlyIf + "\n" + onlyIf, result.getMessage());
        // 作废的票据可以打回
        assertEquals("[26]", result.getSuccessPkIds().toString());
        // A refused row is left unchanged, with an empty backflag.
        assertEquals("", load("cdm_electronic_sign_deal", 23).getString("backflag"));
    }
}
