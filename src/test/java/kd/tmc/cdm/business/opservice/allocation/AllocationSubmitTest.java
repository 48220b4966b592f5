/*
 * Tests that submitting a draft allocation locks each row's amount on its receivable draft, and
 * that submit writes a draft-bill log per row and stores its id on the row. Every test starts from
 * two audited e-drafts (7501 at 50000, 7502 at 30000) with in-company account setup, saves
 * allocation 7601, and then submits it in a different way. The tests check that the bill status
 * moves to B, that the in-account is filled, that one over-limit row makes the whole submit fail
 * without any lock, and that the autoallocation option skips locking.
 */
package kd.tmc.cdm.business.opservice.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.opservice.billpoolbiz.BillPoolFixture;

/** 票据调度单提交（DraftAllocationSubmitService）：按明细占用票据金额并回写占用流水。 */
public class AllocationSubmitTest {

    /**
     * Both drafts get bank account 200, and in-company 101 gets a direct-connect setting with
     * default account 201, which e-draft submit needs.
     */
    @Before
    public void setUp() {
        BillPoolFixture.reset("2027-06-01", 7501, 50000, 7502, 30000);
        BillPoolFixture.inCompanyDirectAccount(7501, 7502);
    }

    /**
     * The first row always locks 50000. The second amount is varied: "30000" equals 7502's
     * available amount, and "30001" exceeds it by one.
     */
    private static void saveAllocation(String secondAmount) {
        BillPoolFixture.ok(TestBills.op("save", "cdm_draftallocation", "[{id:7601,billno:'DB-7601',biztype:'allocate',company:100,"
                + "incompany:101,billpool:500,entryentity:[{e_draftbill:7501,e_subbillamt:50000},{e_draftbill:7502,e_subbillamt:"
                + secondAmount + "}]}]"));
    }

    /**
     * Reloads the draft so that the lock written by submit is read.
     */
    private static BigDecimal locked(long draftId) {
        return BusinessDataServiceHelper.loadSingle(draftId, "cdm_receivablebill").getBigDecimal("lockedamount");
    }

    @Test
    public void submitLocksEveryRowAndKeepsItsLog() {
        saveAllocation("30000");
        BillPoolFixture.ok(TestBills.op("submit", "cdm_draftallocation", 7601L));

        DynamicObject alloc = BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation");
        assertEquals("B", alloc.getString("billstatus"));
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(7502L, "cdm_receivablebill");
        // Locked equals the row amount, and available drops to zero because the full 30000 was
        // locked.
        assertEquals(0, draft.getBigDecimal("lockedamount").compareTo(BillPoolFixture.dec("30000")));
        assertEquals(0, draft.getBigDecimal("availableamount").signum());
        for (DynamicObject row : alloc.getDynamicObjectCollection("entryentity")) {
            // Each row's log points to its own draft and records the allocation's bill type,
            // business type and the row amount as the deal amount.
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getLong("draftbilllogid"), "cdm_draftbill_log");
            assertEquals(row.getLong("e_draftbill.id"), log.getLong("draftid"));
            assertEquals("cdm_draftallocation", log.getString("sourcebilltype"));
            assertEquals("allocate", log.getString("biztype"));
            assertEquals(0, log.getBigDecimal("dealamount").compareTo(row.getBigDecimal("e_subbillamt")));
        }
    }

    @Test
    public void eDraftSubmitFillsTheInAccountFromTheInCompanysDirectConnectSetting() {
        saveAllocation("30000");
        BillPoolFixture.ok(TestBills.op("submit", "cdm_draftallocation", 7601L));

        // Submit fills the header in-account with 201, the default account of the in-company's
        // direct-connect setting 912.
        assertEquals(201L, BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation").getLong("inaccount.id"));
    }

    @Test
    public void rowAboveAvailableAmountFailsAndLocksNothing() {
        saveAllocation("30001");
        OperationResult result = TestBills.op("submit", "cdm_draftallocation", 7601L);

        assertFalse(result.isSuccess());
        // The message names the failing draft by its number NO-7502, following the fixture's
        // "NO-<id>" pattern.
        assertTrue(result.getMessage(), result.getMessage().contains("NO-7502"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation").getString("billstatus"));
        // Draft 7501's row was valid, yet nothing is locked: a failed submit leaves no partial
        // locks behind.
        assertEquals(0, locked(7501L).signum());
        assertEquals(0, locked(7502L).signum());
    }

    @Test
    public void autoAllocationSubmitsWithoutLocking() {
        saveAllocation("30000");
        OperateOption option = OperateOption.create();
        // With this option, submit must still succeed, but it neither locks nor writes a log; the
        // row's log id stays 0.
        option.setVariableValue("autoallocation", "true");
        BillPoolFixture.ok(OperationServiceHelper.executeOperate("submit", "cdm_draftallocation", new Object[]{7601L}, option));

        assertEquals(0, locked(7501L).signum());
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation")
                .getDynamicObjectCollection("entryentity").get(0).getLong("draftbilllogid"));
    }
}
