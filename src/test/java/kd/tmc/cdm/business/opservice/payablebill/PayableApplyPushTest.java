/*
 * Tests the push from a billing apply to payable bills. A batch apply (cdm_payablebill_ap_manual)
 * pushes one payable per row, with the row id as its sourcebillid. A single apply
 * (cdm_payablebill_apply) pushes one payable from its header. Both pushes need the apply to be
 * audited and not pushed before. The tests then check that a payable's submit is held to the apply
 * amount, that unaudit is refused while downstream payables exist, and that batch surety release
 * needs an audited surety bill linked to the bill.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 开票申请提交开票登记（批量申请按行、单张申请按表头下推应付票据）与批量收回保证金的校验。 */
public class PayableApplyPushTest {

    @Before
    public void setUp() {
        PayableFixture.reset();
    }

    /**
     * Payables are matched by sourcebillid. Batch rows 8302 and 8303 are the source ids for the
     * batch apply, and the header id 8401 is the source id for the single apply.
     */
    private static DynamicObject[] payableBillsOf(Object... sourceIds) {
        return BusinessDataServiceHelper.load("cdm_payablebill", "id", new QFilter[]{new QFilter("sourcebillid", "in", Arrays.asList(sourceIds))});
    }

    /**
     * Joins every error or validation message with "|", so that expected multi-message text can be
     * compared in one string.
     */
    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    /**
     * Apply 8301 has two rows, 8302 at 30000 and 8303 at 40000. A push before audit is refused
     * with the expected message, and the push after audit must succeed.
     */
    private static void pushApply8301(String billingType) {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_ap_manual", "[" + PayableFixture.apply(8301, ",billingtype:'" + billingType + "',accepteraccount:'6222009',accepterbankno:'102290000001'",
                PayableFixture.applyRow(8302, "30000", ""), PayableFixture.applyRow(8303, "40000", "")) + "]"));
        assertEquals("只有已审核且未提交开票登记的数据才可操作提交开票登记。", TestBills.op("push", "cdm_payablebill_ap_manual", 8301L).getMessage());
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill_ap_manual", 8301L));
        PayableFixture.ok(TestBills.op("push", "cdm_payablebill_ap_manual", 8301L));
    }

    @Test
    public void batchApplyPushMakesAPayableBillPerRowLinkedByTheRow() {
        pushApply8301("single");
        DynamicObject[] bills = payableBillsOf(8302L, 8303L);
        assertEquals(2, bills.length);
        for (DynamicObject bill : bills) {
            assertEquals("apply", bill.getString("source"));
            assertEquals("A", bill.getString("billstatus"));
            // Each bill takes its own row's amount, chosen by its sourcebillid: 8302 gets 30000
            // and 8303 gets 40000.
            assertEquals(bill.getLong("sourcebillid") == 8302L ? 30000 : 40000, bill.getBigDecimal("amount").intValue());
            assertEquals(101L, bill.getLong("receiver.id"));
            // The receiver's bank number is the apply header's accepterbankno.
            assertEquals("102290000001", bill.getString("receiverbankno"));
            assertEquals(200L, bill.getLong("draweraccount.id"));
        }
        // After the push, every row is marked payable, which is what stops the second push below.
        BusinessDataServiceHelper.loadSingle(8301L, "cdm_payablebill_ap_manual").getDynamicObjectCollection("entryentity")
                .forEach(row -> assertTrue(row.getBoolean("payable")));
        assertEquals("没有满足转换规则条件的数据，不能下推。", TestBills.op("push", "cdm_payablebill_ap_manual", 8301L).getMessage());
        // The refused push created nothing, so there are still exactly two bills.
        assertEquals(2, payableBillsOf(8302L, 8303L).length);
        // The refusal message appears twice, once for each pushed payable.
        assertEquals("已存在下游开票登记单，不允许反审核。|已存在下游开票登记单，不允许反审核。",
                messages(TestBills.op("unaudit", "cdm_payablebill_ap_manual", 8301L)));
    }

    /** 已审核的开票申请 8401（银行承兑汇票 50000）下推开票登记 */
    private static void pushAuditedApply8401() {
        // Apply 8401 is a single bank acceptance apply of 50000 for receiver 101, saved and then
        // audited and pushed.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill_apply", "[{id:8401,billno:'SQ-8401',company:100,currency:1,bizdate:'2026-12-01',"
                + "draftbilltype:410,amount:50000,accepteraccount:'6222009',accepterbankno:'102290000001',draweraccount:200,drawerbankname:'工商银行上海分行',payeetype:'bos_org',receiver:101,"
                + "receiveraccount:'6222009',receiverbank:321,issuedate:'2026-12-01',draftbillexpiredate:'2027-06-01'}]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill_apply", 8401L));
        PayableFixture.ok(TestBills.op("push", "cdm_payablebill_apply", 8401L));
    }

    @Test
    public void singleApplyPushMakesOnePayableBillFromItsHeader() {
        pushAuditedApply8401();
        DynamicObject[] bills = payableBillsOf(8401L);
        assertEquals(1, bills.length);
        assertEquals(50000, bills[0].getBigDecimal("amount").intValue());
        assertEquals("apply", bills[0].getString("source"));
        // A second push of the same apply is refused with the same "audited and not yet pushed"
        // message, and no bill is added.
        assertEquals("只有已审核且未提交开票登记的数据才可操作提交开票登记。", TestBills.op("push", "cdm_payablebill_apply", 8401L).getMessage());
        assertEquals(1, payableBillsOf(8401L).length);
    }

    @Test
    public void submitOfAPayableBillFromAnApplyKeepsTheApplyAmount() {
        pushAuditedApply8401();
        long pushed = payableBillsOf(8401L)[0].getLong("id");
        // Changing the pushed amount to 40000 makes submit fail with a message that states the
        // apply amount of 50000. Restoring 50000 lets the submit pass.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[{id:" + pushed + ",amount:40000}]"));
        assertEquals("票据金额与开票申请金额50000不一致。", messages(TestBills.op("submit", "cdm_payablebill", pushed)));
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[{id:" + pushed + ",amount:50000}]"));
        PayableFixture.ok(TestBills.op("submit", "cdm_payablebill", pushed));
    }

    @Test
    public void batchSuretyReleaseNeedsAnAuditedDepositBill() {
        // The guarantee billing type lets the pushed payable take part in surety release.
        pushApply8301("guarantee");
        long pushed = payableBillsOf(8302L)[0].getLong("id");
        // Two further guarantee payables, 5201 and 5202, are made without an apply.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5201, "1302290021", "10000", ",paybilltype:'guarantee'") + ","
                + PayableFixture.bill(5202, "1302290022", "10000", ",paybilltype:'guarantee'") + "]"));
        // Surety bill 9601 is audited (C) and refers to apply 8301. Surety bill 9602 is only saved
        // (A) and refers to payable 5202.
        PayableFixture.ok(TestBills.op("save", "fbd_suretybill", "[{id:9601,billno:'BZJ-9601',billstatus:'C',entry:[{debtbillid:8301}]},"
                + "{id:9602,billno:'BZJ-9602',billstatus:'A',entry:[{debtbillid:5202}]}]"));
        // Release succeeds both from the payable pushed from 8301 and from the apply itself.
        PayableFixture.ok(TestBills.op("batchsuretyrelease", "cdm_payablebill", pushed));
        PayableFixture.ok(TestBills.op("batchsuretyrelease", "cdm_payablebill_ap_manual", 8301L));
        // 5201 has no surety bill, which gives the first message. 5202's surety bill is not
        // audited, which gives the second.
        assertEquals("所选数据无保证金信息，不能操作收回保证金|收回保证金失败，仅支持收回已审核的保证金单据",
                messages(TestBills.op("batchsuretyrelease", "cdm_payablebill", 5201L, 5202L)));
    }
}
