/*
 * Tests the pledge apply bill's life cycle against drafts D1 and D2. Each test starts from setUp,
 * which calls DiscountApplyBillTest.reset and then saves apply 9201 with two rows: 100000 on D1
 * and 50000 on D2, for a header total of 150000. The tests drive save, invalid, delete, audit,
 * push and unaudit through TestBills.op. They check the apply, the downstream cdm_drafttradebill
 * found via BFTrackerServiceHelper, and the draft amounts through
 * DiscountApplyBillTest.assertDraft.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.TestBills;

/** 质押申请（cdm_pledge_apply）：保存锁定票据、作废所选票据、删除释放、下推质押业务处理单、反审核删除下游。 */
public class PledgeApplyBillTest {
    /**
     * Reuses the draft ids of DiscountApplyBillTest, so the apply rows point at the same drafts
     * that the helper methods there inspect.
     */
    private static final long D1 = DiscountApplyBillTest.D1;
    private static final long D2 = DiscountApplyBillTest.D2;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from a freshly saved apply 9201. The header
        // amount 150000 equals the sum of the two row amounts.
        DiscountApplyBillTest.reset(500000);
        DiscountApplyBillTest.ok(TestBills.op("save", "cdm_pledge_apply", "[{id:9201,billno:'ZY-9201',company:100,currency:1,"
                + "bizdate:'2026-12-10',drafttype:410,amount:150000,entrys:[{draftbill:" + D1 + ",billamt:100000},{draftbill:" + D2 + ",billamt:50000}]}]"));
    }

    /**
     * Reloads the apply from storage on every call, so assertions see what the preceding operation
     * wrote rather than an earlier loaded object.
     */
    private static DynamicObject apply() {
        return BusinessDataServiceHelper.loadSingle(9201L, "cdm_pledge_apply");
    }

    @Test
    public void saveLocksInvalidReleasesTheSelectedRowsAndDeleteReleasesTheRest() {
        // Saving alone already sets both drafts to these amount pairs. D1's first live log carries
        // biztype pledge.
        DiscountApplyBillTest.assertDraft(D1, "100000", "0");
        DiscountApplyBillTest.assertDraft(D2, "50000", "0");
        assertEquals("pledge", DiscountApplyBillTest.liveLogs(D1).get(0).getString("biztype"));

        // Invalidating only the D2 row flags that row and drops the header amount from 150000 to
        // 100000. It also flips D2's pair from 50000/0 to 0/50000, while D1 keeps its saved pair.
        DiscountApplyBillTest.ok(DiscountApplyBillTest.invalid("cdm_pledge_apply", 9201L, D2));
        assertTrue(apply().getDynamicObjectCollection("entrys").get(1).getBoolean("isinvalid"));
        assertEquals(0, new BigDecimal("100000").compareTo(apply().getBigDecimal("amount")));
        DiscountApplyBillTest.assertDraft(D2, "0", "50000");

        // Deleting the apply brings D1 to the same 0/100000 shape, so both drafts end released.
        DiscountApplyBillTest.ok(TestBills.op("delete", "cdm_pledge_apply", 9201L));
        DiscountApplyBillTest.assertDraft(D1, "0", "100000");
        DiscountApplyBillTest.assertDraft(D2, "0", "50000");
    }

    @Test
    public void pushCreatesAPledgeTradeBillAndUnauditDeletesItOnlyWhileItIsSaved() {
        // Push before audit is rejected with this message, so audit has to come first. D2 is
        // invalidated before audit so that the pushed trade bill holds only D1, which draftcount 1
        // confirms later.
        OperationResult result = TestBills.op("push", "cdm_pledge_apply", 9201L);
        assertEquals("只有已审核的单据才能提交业务处理。", result.getMessage());
        DiscountApplyBillTest.ok(DiscountApplyBillTest.invalid("cdm_pledge_apply", 9201L, D2));
        DiscountApplyBillTest.ok(TestBills.op("audit", "cdm_pledge_apply", 9201L));
        DiscountApplyBillTest.ok(TestBills.op("push", "cdm_pledge_apply", 9201L));
        // A second push on the same apply is refused.
        assertEquals("不能重复提交业务处理。", TestBills.op("push", "cdm_pledge_apply", 9201L).getMessage());

        // The pushed trade bill is found through the link tracker, which also shows that the push
        // recorded the source-to-target link.
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_pledge_apply", new Long[]{9201L}).get("cdm_drafttradebill");
        DynamicObject trade = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
        assertEquals("pledge", trade.getString("tradetype"));
        assertEquals("bizapply", trade.getString("source"));
        assertEquals(9201L, trade.getLong("sourcebillid"));
        assertEquals(1, trade.getInt("draftcount"));
        assertEquals(D1, trade.getDynamicObjectCollection("entrys").get(0).getLong("draftbill.id"));

        // With the trade bill forced to status C, unaudit fails and the apply stays at C. Set back
        // to A, unaudit succeeds, clears ispushtradebill, deletes the trade bill and restores D1
        // to 100000/0.
        trade.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{trade});
        result = TestBills.op("unaudit", "cdm_pledge_apply", 9201L);
        assertEquals("存在不是暂存状态的下游单据，不允许反审核。", result.getMessage());
        assertEquals("C", apply().getString("billstatus"));

        trade.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{trade});
        DiscountApplyBillTest.ok(TestBills.op("unaudit", "cdm_pledge_apply", 9201L));
        assertEquals("A", apply().getString("billstatus"));
        assertFalse(apply().getBoolean("ispushtradebill"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(trade.getPkValue(), "cdm_drafttradebill"));
        DiscountApplyBillTest.assertDraft(D1, "100000", "0");
    }

    @Test
    public void unauditOfSeveralAppliesChecksEachOne() {
        // A second apply, 9202 on D3, lets the loop give each apply its own submitted and audited
        // trade bill, so both applies fail the downstream status check.
        DiscountApplyBillTest.ok(TestBills.op("save", "cdm_pledge_apply", "[{id:9202,billno:'ZY-9202',company:100,currency:1,"
                + "bizdate:'2026-12-10',drafttype:410,amount:30000,entrys:[{draftbill:" + DiscountApplyBillTest.D3 + ",billamt:30000}]}]"));
        for (long id : new long[]{9201L, 9202L}) {
            DiscountApplyBillTest.ok(TestBills.op("audit", "cdm_pledge_apply", id));
            DiscountApplyBillTest.ok(TestBills.op("push", "cdm_pledge_apply", id));
            Long tradeId = BFTrackerServiceHelper.findTargetBills("cdm_pledge_apply", new Long[]{id}).get("cdm_drafttradebill").iterator().next();
            DiscountApplyBillTest.ok(TestBills.op("submit", "cdm_drafttradebill", tradeId));
            DiscountApplyBillTest.ok(TestBills.op("audit", "cdm_drafttradebill", tradeId));
        }
        // Neither id is among the successes, and 9202 keeps status C. This shows the check also
        // ran for the second apply rather than stopping after 9201.
        OperationResult result = TestBills.op("unaudit", "cdm_pledge_apply", 9201L, 9202L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(9202L, "cdm_pledge_apply").getString("billstatus"));
    }
}
