/*
 * Tests the submit operation of payable bills. Submit moves a bill from status A to B, occupies
 * credit on the named credit limit through a cfm_credituse row, and links its source pay bill or
 * ifm transaction-handle bill. setUp adds to the fixture a comprehensive credit type and limit
 * SX-8001 of 120000, so two bills of 100000 and 50000 cannot both fit. The last test covers the
 * date, pay-bill amount and apply-control refusals.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据提交：占用授信额度、关联来源付款单或内部金融交易处理单；额度不足整单回滚；日期、付款单金额与开票申请控制的校验。 */
public class PayableBillSubmitTest {
    /**
     * Appended to a bill literal so that the bill occupies credit limit 8001 under org 300.
     */
    private static final String CREDIT = ",creditlimit:8001,creditlimitorg:300";

    @Before
    public void setUp() {
        PayableFixture.reset();
        PayableFixture.ok(TestBills.op("save", "cfm_credittype", "[{id:8101,number:'ZH',name:'综合授信',iscomprehensive:true}]"));
        // Currency 1 matches the fixture bills' currency, and the total of 120000 drives the
        // shortage case.
        PayableFixture.ok(TestBills.op("save", "cfm_creditlimit", "[{id:8001,number:'SX-8001',name:'工行授信',currency:1,totalamt:120000}]"));
    }

    private static DynamicObjectCollection uses() {
        // Reads every credit-use row; the tests expect at most one.
        return QueryServiceHelper.query("cfm_credituse", "sourcebillid,bizamt,usestatus", null);
    }

    @Test
    public void submitOccupiesTheCreditLineAndLinksTheSourcePayBill() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5102, "1302290002", "50000",
                CREDIT + ",source:'cas',sourcebillid:6001") + "]"));
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill", 5102L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill");
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("50000").compareTo(bill.getBigDecimal("creditamount")));
        assertEquals(6001L, bill.getDynamicObjectCollection("releatedcasbillentrys").get(0).getLong("rel_billid"));
        DynamicObjectCollection uses = uses();
        assertEquals(1, uses.size());
        assertEquals(5102L, uses.get(0).getLong("sourcebillid"));
        // The occupation is recorded for the full bill amount with usestatus C.
        assertEquals("C", uses.get(0).getString("usestatus"));
        assertEquals(0, new BigDecimal("50000").compareTo(uses.get(0).getBigDecimal("bizamt")));
    }

    @Test
    public void aBillFromAnIfmTransactionSavesAndSubmitsMarkingItsPayStatus() {
        // The transaction-handle bill's amount of 50000 equals the payable bill's amount, and its
        // billno becomes the related entry's number.
        PayableFixture.ok(TestBills.op("save", "ifm_transhandlebill", "[{id:6101,billno:'JY-6101',bizdate:'2026-12-01',amount:50000}]"));
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5102, "1302290002", "50000",
                ",source:'ifm',sourcebillid:6101") + "]"));
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill", 5102L));
        // Submit writes paystatus D back onto the source transaction bill.
        assertEquals("D", BusinessDataServiceHelper.loadSingle(6101L, "ifm_transhandlebill").getString("paystatus"));
        DynamicObject rel = BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill").getDynamicObjectCollection("releatedcasbillentrys").get(0);
        assertEquals("JY-6101", rel.getString("rel_billno"));
    }

    @Test
    public void creditShortageRefusesTheSubmitAndLeavesNoOccupation() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5101, "1302290001", "100000", CREDIT) + ","
                + PayableFixture.bill(5102, "1302290002", "50000", CREDIT) + "]"));
        // 5101 takes 100000 of the 120000, leaving 20000.
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill", 5101L));
        OperationResult result = TestBills.op("submit", "cdm_payablebill", 5102L);
        assertFalse(result.isSuccess());
        // 5102 needs 50000 against 20000 available, and the message prints both with two decimals.
        assertEquals("授信额度 SX-8001 可用额度不足：可用 20000.00，单据 PB-5102 需占用 50000.00。", result.getMessage());
        // The refused bill stays in status A, and only 5101's occupation remains, so the refused
        // submit leaves no partial use.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill").getString("billstatus"));
        assertEquals(1, uses().size());
        assertEquals(5101L, uses().get(0).getLong("sourcebillid"));
    }

    @Test
    public void submitChecksDatesPayBillAmountAndTheApplyControlOfHandRegisteredBills() {
        // Saved without ok(); the apply control it switches on is what refuses the hand-registered
        // bill 5103.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'isapply',value:'true'},"
                + "{app:'cdm',org:'1001',name:'applybilltype',value:'1,2'}]");
        // 5101 is accepted on 2026-11-30, before its 2026-12-01 issue date, and expires
        // 2027-12-02; 5102 asks for 40000 against FK-6001's actpayamt of 50000; 5103 is
        // hand-registered with no apply; 5104 has nothing wrong.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "["
                + PayableFixture.bill(5101, "1302290001", "100000", ",draftbillexpiredate:'2027-12-02',acceptdate:'2026-11-30'") + ","
                + PayableFixture.bill(5102, "1302290002", "40000", ",source:'cas',sourcebillid:6001") + ","
                + PayableFixture.bill(5103, "1302290003", "40000", ",source:'handregister',drawercompany:100") + ","
                + PayableFixture.bill(5104, "1302290004", "40000", "") + "]"));
        OperationResult result = TestBills.op("submit", "cdm_payablebill", 5101L, 5102L, 5103L, 5104L);
        // 5101 produces two of the four lines, the acceptance date and the expiry date.
        assertEquals(Arrays.asList(5104L), result.getSuccessPkIds());
        assertEquals("承兑日期不能早于出票日期。\n票据到期日不能晚于对应票据类型的最大有效期。\n票据金额与付款单实付金额50000不一致。\n"
                + "请先完成开票申请。", result.getMessage());
        // None of these bills names a credit limit, so no credit-use rows exist.
        assertTrue(uses().isEmpty());
    }
}
