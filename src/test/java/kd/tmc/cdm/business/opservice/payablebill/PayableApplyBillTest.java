package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 开票申请（cdm_payablebill_ap_manual）：保存与提交的校验、提交预占授信、开票登记接过预占；有下游开票登记时不能反审核。 */
public class PayableApplyBillTest {
    private static final String CREDIT = ",creditlimit:8001,creditlimitorg:300,amounttotal:70000,creditamount:70000";

    @Before
    public void setUp() {
        PayableFixture.reset();
        PayableFixture.ok(TestBills.op("save", "cfm_credittype", "[{id:8101,number:'ZH',name:'综合授信',iscomprehensive:true}]"));
        // The 100000 total drives the over-limit case: once 8301 holds 70000, only 30000 is left,
        // which is less than the 70000 that 8321 asks for.
        PayableFixture.ok(TestBills.op("save", "cfm_creditlimit", "[{id:8001,number:'SX-8001',name:'工行授信',currency:1,totalamt:100000}]"));
    }

    private static DynamicObjectCollection uses() {
        // A null filter returns every usage record, and ordering by id makes index 0 the earliest
        // usage, which the assertions index into.
        return QueryServiceHelper.query("cfm_credituse", "sourcetype,sourcebillid,bizamt,usestatus,isrelease", null, "id");
    }

    private static String apply8301() {
        // Each row carries its own credit amount so that the row credit totals 70000, matching
        // CREDIT; without them the save fails on the credit-sum check.
        return "[" + PayableFixture.apply(8301, CREDIT, PayableFixture.applyRow(8302, "30000", ",entry_amountofcredit:30000"),
                PayableFixture.applyRow(8303, "40000", ",entry_amountofcredit:40000")) + "]";
    }

    @Test
    public void submitPreOccupiesTheCreditLineAndThePayableBillOfARowTakesItOver() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", apply8301()));
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill_ap_manual", 8301L));
        // A successful submit moves the application to status B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(8301L, "cdm_payablebill_ap_manual").getString("billstatus"));
        DynamicObject use = uses().get(0);
        assertEquals("cdm_payablebill_ap_manual", use.getString("sourcetype"));
        assertEquals("B", use.getString("usestatus"));
        // compareTo ignores scale, so a stored 70000.00 still matches 70000.
        assertEquals(0, new BigDecimal("70000").compareTo(use.getBigDecimal("bizamt")));
        // Payable bill 5111 points at row 8302 (30000) and at the same credit line, so its submit
        // must take over that row's pre-occupation.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5111, "1302290011", "30000",
                ",source:'apply',sourcebillid:8302,creditlimit:8001,creditlimitorg:300") + "]"));
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill", 5111L));
        DynamicObjectCollection uses = uses();
        // Two records after the bill's submit: the application's usage is marked released and a
        // new usage in status C belongs to 5111.
        assertEquals(2, uses.size());
        assertTrue(uses.get(0).getBoolean("isrelease"));
        assertEquals(5111L, uses.get(1).getLong("sourcebillid"));
        assertEquals("C", uses.get(1).getString("usestatus"));
    }

    @Test
    public void saveAndSubmitCheckRowsAmountsDatesAndTheCreditLine() {
        // Application 8311 has a header credit of 100 against rows with no row credit, an
        // incomplete first row of 2000000 and a zero second row, so one save collects every
        // failure listed below in a single newline-joined message.
        OperationResult result = TestBills.op("save", "cdm_payablebill_ap_manual", "[" + PayableFixture.apply(8311, ",draftbilltype:411,creditamount:100",
                "{id:8312,drawercompany:100,payeetype:'other',amount:2000000,issuedate:'2026-12-01',draftbillexpiredate:'2028-01-01'}",
                PayableFixture.applyRow(8313, "0", "")) + "]");
        assertFalse(result.isSuccess());
        assertEquals("请按要求填写“承兑人全称”。\n第1行, 出票人账号不能为空。\n第1行, 出票人开户银行不能为空。\n第1行, 收款人全称不能为空。\n"
                + "第1行,收款人账号不能为空。\n第1行, 收款人开户银行不能为空。\n开票申请明细金额超出票据类型的最大金额。\n开票申请明细第2行金额不能为0。\n"
                + "实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。", result.getMessage());
        // 日期只在提交时校验；授信额度 10 万不够两张申请共 14 万
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", apply8301()));
        // The first row of 8321 expires on 2026-11-01, and the submit message reports this expiry
        // as earlier than the issue date, but save accepts it.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", "[" + PayableFixture.apply(8321, CREDIT,
                PayableFixture.applyRow(8322, "30000", ",entry_amountofcredit:30000,draftbillexpiredate:'2026-11-01'"),
                PayableFixture.applyRow(8323, "40000", ",entry_amountofcredit:40000")) + "]"));
        // The date check fires here first, so the credit line is not consulted yet.
        result = TestBills.op("submit", "cdm_payablebill_ap_manual", 8321L);
        assertEquals("开票申请明细分录第1行: 票据到期日不能早于出票日期。", result.getMessage());
        // 8301 takes 70000 of the 100000, leaving 30000.
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill_ap_manual", 8301L));
        // The save carries only entryentity, replacing the rows with ones whose dates pass, so the
        // next submit fails on credit alone.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", "[{id:8321,entryentity:["
                + PayableFixture.applyRow(8322, "30000", ",entry_amountofcredit:30000") + "," + PayableFixture.applyRow(8323, "40000", ",entry_amountofcredit:40000") + "]}]"));
        result = TestBills.op("submit", "cdm_payablebill_ap_manual", 8321L);
        assertEquals("授信额度 SX-8001 可用额度不足：可用 30000.00，单据 SQ-8321 需占用 70000.00。", result.getMessage());
        // A refused submit leaves the bill in status A and adds no usage record; only 8301's usage
        // remains.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(8321L, "cdm_payablebill_ap_manual").getString("billstatus"));
        assertEquals(1, uses().size());
    }

    @Test
    public void unauditIsRefusedWhileAPayableBillOfARowIsNotInvalid() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", apply8301()));
        // The application is audited straight from saved, with no submit and no credit fields on
        // the bill below.
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill_ap_manual", 8301L));
        // Bill 5111 is only saved against row 8303, yet its existence alone blocks unaudit.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5111, "1302290011", "30000",
                ",source:'apply',sourcebillid:8303") + "]"));
        OperationResult result = TestBills.op("unaudit", "cdm_payablebill_ap_manual", 8301L);
        assertEquals("已存在下游开票登记单，不允许反审核。", result.getMessage());
        // Invalidating the downstream bill lifts the block, and unaudit returns the application to
        // status A.
        PayableFixture.ok(TestBills.op("invalid", "cdm_payablebill", 5111L));
        PayableFixture.ok(TestBills.op("unaudit", "cdm_payablebill_ap_manual", 8301L));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(8301L, "cdm_payablebill_ap_manual").getString("billstatus"));
    }

    @Test
    public void saveWithoutADraftTypeAsksForIt() {
        // The header has no draftbilltype, and the message shows that this check alone is
        // reported.
        OperationResult result = TestBills.op("save", "cdm_payablebill_ap_manual", "[{id:8331,billno:'SQ-8331',company:100,currency:1,"
                + "bizdate:'2026-12-01',billingtype:'single',entryentity:[" + PayableFixture.applyRow(8332, "3000", "") + "]}]");
        assertEquals("请按要求填写“票据类型”。", result.getMessage());
    }
}
