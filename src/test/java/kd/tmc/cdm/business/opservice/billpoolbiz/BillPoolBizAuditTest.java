/*
 * Tests the pool business bill (cdm_billpoolbiz) through submit and audit. Submit locks each row's
 * draft amount and opens a log in "process" status. Audit of a join bill records the pool and the
 * entry time on the draft, releases the lock and marks the log "success". An out bill pushed from
 * a pooled draft clears both again. Further cases cover a draft whose original sub-bill amount
 * exceeds its amount, and a join row that carries an allocation's log id, whose lock is settled
 * only when autoallocation is not set.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 票据池业务单提交占用票据（BillPoolBizSubmitService），审核（BillPoolBizAuditService）：入池记下票据池，出池（pushout 下推的出池单）清掉；完结占用流水。 */
public class BillPoolBizAuditTest {

    /**
     * Drafts 7501 (50000) and 7503 (20000) are audited with available amounts equal to their
     * amounts.
     */
    @Before
    public void setUp() {
        BillPoolFixture.reset("2027-06-01", 7501, 50000, 7503, 20000);
    }

    /**
     * Reloads on every call, since submit and audit change the draft in storage.
     */
    private static DynamicObject draft(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
    }

    @Test
    public void joinPutsDraftsIntoThePoolAndPushedOutBillTakesThemOut() {
        BillPoolFixture.ok(TestBills.op("save", "cdm_billpoolbiz", "[{id:7701,billno:'RC-7701',businesstype:'join',company:100,"
                + "billpool:500,entryentity:[{e_draftbill:7501,e_billamt:50000},{e_draftbill:7503,e_billamt:20000}]}]"));
        BillPoolFixture.ok(TestBills.op("submit", "cdm_billpoolbiz", 7701L));
        // 提交按明细占用票据，明细记下占用流水
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(7701L, "cdm_billpoolbiz").getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            // Each row locks its full amount, so available becomes zero for both drafts.
            assertEquals(0, draft(row.getLong("e_draftbill.id")).getBigDecimal("lockedamount").compareTo(row.getBigDecimal("e_billamt")));
            assertEquals(0, draft(row.getLong("e_draftbill.id")).getBigDecimal("availableamount").signum());
            assertEquals("process", BusinessDataServiceHelper.loadSingle(row.getLong("draftbilllogid"), "cdm_draftbill_log").getString("bizstatus"));
        }
        // The same rows loaded before audit are reused, because audit is checked through the
        // drafts and logs rather than through the rows.
        BillPoolFixture.ok(TestBills.op("audit", "cdm_billpoolbiz", 7701L));
        for (DynamicObject row : rows) {
            assertEquals(500L, draft(row.getLong("e_draftbill.id")).getLong("billpool.id"));
            assertEquals(0, draft(row.getLong("e_draftbill.id")).getBigDecimal("lockedamount").signum());
            assertEquals("success", BusinessDataServiceHelper.loadSingle(row.getLong("draftbilllogid"), "cdm_draftbill_log").getString("bizstatus"));
        }
        // Only draft 7503's entry time is checked; its clearing is checked after the out bill.
        assertNotNull(draft(7503L).getDate("intopooltime"));

        // pushout creates an out bill with sourcebillid 7503 in the draft's pool 500, left in
        // saved status A, so it must still be submitted and audited.
        BillPoolFixture.ok(TestBills.op("pushout", "cdm_receivablebill", 7503L));
        DynamicObject out = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,businesstype,billpool,billstatus",
                new QFilter[]{new QFilter("sourcebillid", "=", 7503L)})[0];
        assertEquals("out", out.getString("businesstype"));
        assertEquals(500L, out.getLong("billpool.id"));
        assertEquals("A", out.getString("billstatus"));
        BillPoolFixture.ok(TestBills.op("submit", "cdm_billpoolbiz", out.getPkValue()));
        BillPoolFixture.ok(TestBills.op("audit", "cdm_billpoolbiz", out.getPkValue()));

        assertNull(draft(7503L).getDynamicObject("billpool"));
        assertNull(draft(7503L).getDate("intopooltime"));
    }

    @Test
    public void submitRefusesADraftWhoseAmountsDoNotAddUp() {
        // The original sub-bill amount of 25000 now exceeds the amount and available amount of
        // 20000. Submit refuses it with exactly one message, leaving the bill in status A and
        // nothing locked.
        BillPoolFixture.ok(TestBills.op("save", "cdm_receivablebill", "[{id:7503,originalsubbillamount:25000}]"));
        BillPoolFixture.ok(TestBills.op("save", "cdm_billpoolbiz", "[{id:7701,billno:'RC-7701',businesstype:'join',company:100,"
                + "billpool:500,entryentity:[{e_draftbill:7503,e_billamt:20000}]}]"));
        assertEquals(Arrays.asList("票据“NO-7503”转让金额必须小于等于可用金额。"), TestBills.op("submit", "cdm_billpoolbiz", 7701L)
                .getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(7701L, "cdm_billpoolbiz").getString("billstatus"));
        assertEquals(0, draft(7503L).getBigDecimal("lockedamount").signum());
    }

    /** 调度单占用的票据入池：审核完结占用（锁定金额回到可用、流水成功）；自动调度时调度单上的票据不完结。 */
    private long auditJoinOfAllocatedDraft(OperateOption option) {
        // Draft 7501 gets bank account 200 so that the e-draft allocation can be submitted.
        BillPoolFixture.inCompanyDirectAccount(7501);
        BillPoolFixture.ok(TestBills.op("save", "cdm_draftallocation", "[{id:7601,billno:'DB-7601',biztype:'allocate',company:100,"
                + "incompany:101,billpool:500,entryentity:[{e_draftbill:7501,e_subbillamt:50000}]}]"));
        // Allocation submit locks the full 50000 of 7501 and writes the log that is read next.
        BillPoolFixture.ok(TestBills.op("submit", "cdm_draftallocation", 7601L));
        long logId = BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation")
                .getDynamicObjectCollection("entryentity").get(0).getLong("draftbilllogid");
        // The join row carries the allocation's log id, so auditing this join acts on the
        // allocation's lock rather than on a lock of its own. The join bill is audited without
        // being submitted first.
        BillPoolFixture.ok(TestBills.op("save", "cdm_billpoolbiz", "[{id:7702,billno:'RC-7702',businesstype:'join',company:100,"
                + "billpool:500,entryentity:[{e_draftbill:7501,e_billamt:50000,draftbilllogid:" + logId + "}]}]"));
        // The caller's option decides whether the allocation's lock is settled. Both variants must
        // still put the draft into pool 500.
        BillPoolFixture.ok(OperationServiceHelper.executeOperate("audit", "cdm_billpoolbiz", new Object[]{7702L}, option));
        assertEquals(500L, draft(7501L).getLong("billpool.id"));
        return logId;
    }

    @Test
    public void auditCompletesTheLockOfAnAllocatedDraft() {
        // With an empty option, the audit settles the allocation's lock: the log becomes
        // "success", the lock becomes 0, and available returns to 50000.
        long logId = auditJoinOfAllocatedDraft(OperateOption.create());
        assertEquals("success", BusinessDataServiceHelper.loadSingle(logId, "cdm_draftbill_log").getString("bizstatus"));
        assertEquals(0, draft(7501L).getBigDecimal("lockedamount").signum());
        assertEquals(0, draft(7501L).getBigDecimal("availableamount").compareTo(BillPoolFixture.dec("50000")));
    }

    @Test
    public void autoAllocationLeavesTheAllocationsDraftsLocked() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("autoallocation", "true");
        // allocationid names the allocation 7601 whose drafts must stay locked during the audit.
        option.setVariableValue("allocationid", "7601");
        auditJoinOfAllocatedDraft(option);
        // The full 50000 stays locked, so the allocation's own later steps can still settle it.
        assertEquals(0, draft(7501L).getBigDecimal("lockedamount").compareTo(BillPoolFixture.dec("50000")));
    }
}
