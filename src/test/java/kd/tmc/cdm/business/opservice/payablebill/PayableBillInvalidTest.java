/*
 * Tests invalidating payable bills, which moves a bill to status H and undoes the bill's ties to
 * other documents. A bill from a pay bill frees that pay bill, a bill from an ifm transaction
 * drops its link, a bill in use is refused, a promissory note voids its cheque, and a bill from an
 * application frees its application row and moves its deposit back to the application. The load
 * helper reloads each affected record after the operation.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据作废：单据状态 H；被使用的票据不能作废；付款单生成的票据放开付款单；本票作废支票；开票申请生成的票据放开申请行、保证金改挂申请单。 */
public class PayableBillInvalidTest {
    @Before
    public void setUp() {
        PayableFixture.reset();
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void invalidBillOfAPayBillFreesThePayBillAndDropsTheLink() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5102, "1302290002", "50000", ",source:'cas',sourcebillid:6001") + "]"));
        // Pay bill 6001 refers to 5102 in both the draftbill and the cas_draftinfo entries, and
        // invalidating must empty both.
        PayableFixture.ok(TestBills.op("save", "cas_paybill", "[{id:6001,draftbill:[{fbasedataid:5102}],cas_draftinfo:[{draftbillinfo:5102}]}]"));
        PayableFixture.ok(TestBills.op("invalid", "cdm_payablebill", 5102L));
        DynamicObject bill = load(5102L, "cdm_payablebill");
        assertEquals("H", bill.getString("billstatus"));
        assertTrue(bill.getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
        DynamicObject payBill = load(6001L, "cas_paybill");
        // After the invalidation, the freed pay bill is in status C with no draft references.
        assertEquals("C", payBill.getString("billstatus"));
        assertTrue(payBill.getDynamicObjectCollection("draftbill").isEmpty());
        assertTrue(payBill.getDynamicObjectCollection("cas_draftinfo").isEmpty());
    }

    @Test
    public void invalidRefusesADraftInUse() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5101, "1302290001", "100000", "") + "]"));
        PayableFixture.ok(PayableTradeTest.trade("payoff", "payoff", 5101L));
        // A bill used by a payoff trade is refused and stays in status A.
        assertEquals("票据已经被单据使用，不能删除或作废。", TestBills.op("invalid", "cdm_payablebill", 5101L).getMessage());
        assertEquals("A", load(5101L, "cdm_payablebill").getString("billstatus"));
    }

    @Test
    public void invalidPromissoryNoteVoidsItsChequeAndAnAppliedBillFreesItsApplicationRowAndDeposit() {
        // Type 412 is a promissory note with a maximum amount of 1000000.
        PayableFixture.ok(TestBills.op("save", "cdm_billtype", "[{id:412,number:'BP',name:'本票',billmedium:'1',settlementtype:'6',maxamount:1000000}]"));
        PayableFixture.ok(TestBills.op("save", "cdm_cheque_book", "[{id:7001,billno:'BP0001',org:100,accountbank:200,currency:1,billtype:412,chequestatus:'0'}]"));
        // Both rows start out payable, so the assertions can tell which one was freed.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", "[" + PayableFixture.apply(8301, "",
                PayableFixture.applyRow(8302, "3000", ",payable:true"), PayableFixture.applyRow(8303, "4000", ",payable:true")) + "]"));
        // Deposit 8201 hangs on bill 5105 and records application 8301 as its origin.
        PayableFixture.ok(TestBills.op("save", "fbd_suretybill", "[{id:8201,billno:'BZ-8201',entry:[{debttype:'cdm_payablebill',"
                + "debtbillid:5105,debtbillno:'PB-5105',applybillid:8301,applybillno:'SQ-8301'}]}]"));
        // 5104 draws on cheque 7001 through basedraftbillno; 5105 comes from row 8302.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[{id:5104,billno:'PB-5104',company:100,currency:1,rptype:'paybill',"
                + "draftbilltype:412,basedraftbillno:7001,amount:3000,draweraccount:200},"
                + PayableFixture.bill(5105, "1302290005", "3000", ",source:'apply',sourcebillid:8302") + "]"));
        // Saving 5104 already moved the cheque from status 0 to 2.
        assertEquals("2", load(7001L, "cdm_cheque_book").getString("chequestatus"));
        PayableFixture.ok(TestBills.op("invalid", "cdm_payablebill", 5104L, 5105L));
        // Invalidating sets the cheque to status 1.
        assertEquals("1", load(7001L, "cdm_cheque_book").getString("chequestatus"));
        DynamicObject apply = load(8301L, "cdm_payablebill_ap_manual");
        // Only row 8302, the source of 5105, is freed; row 8303 stays payable.
        assertFalse(apply.getDynamicObjectCollection("entryentity").get(0).getBoolean("payable"));
        assertTrue(apply.getDynamicObjectCollection("entryentity").get(1).getBoolean("payable"));
        // The deposit now names application 8301 by id, number and entity type instead of the
        // bill.
        DynamicObject surety = load(8201L, "fbd_suretybill").getDynamicObjectCollection("entry").get(0);
        assertEquals(8301L, surety.getLong("debtbillid"));
        assertEquals("SQ-8301", surety.getString("debtbillno"));
        assertEquals("cdm_payablebill_ap_manual", surety.getString("debttype"));
    }

    @Test
    public void invalidBillOfAnIfmTransactionDropsTheLink() {
        PayableFixture.ok(TestBills.op("save", "ifm_transhandlebill", "[{id:6101,billno:'JY-6101',bizdate:'2026-12-01',amount:50000}]"));
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5102, "1302290002", "50000",
                ",source:'ifm',sourcebillid:6101") + "]"));
        PayableFixture.ok(TestBills.op("invalid", "cdm_payablebill", 5102L));
        // The invalidation leaves the transaction's paystatus at A and removes the bill's link to
        // it.
        assertEquals("A", load(6101L, "ifm_transhandlebill").getString("paystatus"));
        assertTrue(load(5102L, "cdm_payablebill").getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
    }
}
