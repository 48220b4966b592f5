/*
 * Tests the push operation that turns an audited discount apply into a cdm_drafttradebill, reusing
 * DiscountApplyBillTest's reset, sample apply 9001 and helpers. The trade bill is found through
 * BFTrackerServiceHelper's source-to-target links rather than by a known id. The tests check which
 * draft entries carry over and the interest recomputed from the selected quote's adjust days. They
 * also check the refusals for a repeated push, an unaudited apply and an apply with every entry
 * invalidated.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;

/** 贴现申请提交业务处理：下推贴现业务处理单（DiscountApplyBill2TradeBillConvertPlugin）与下推校验。 */
public class DiscountApplyPushTest {

    @Before
    public void setUp() {
        DiscountApplyBillTest.reset(500000);
    }

    private static DynamicObject tradeBillOf(long applyId) {
        // Exactly one target trade bill must exist. The assertion fails if push produced none or
        // more than one.
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_discount_apply", new Long[]{applyId}).get("cdm_drafttradebill");
        assertEquals(1, ids.size());
        return BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
    }

    /**
     * Saves and then audits without a submit step, and always audits id 9001 whatever the JSON
     * holds.
     */
    private static void audited(String bills) {
        DiscountApplyBillTest.ok(TestBills.op("save", "cdm_discount_apply", bills));
        DiscountApplyBillTest.ok(TestBills.op("audit", "cdm_discount_apply", 9001L));
    }

    @Test
    public void pushCreatesADiscountTradeBillWithoutInvalidRowsAndWithTheSelectedQuoteDays() {
        audited(DiscountApplyBillTest.apply9001());
        // Invalidating D2 before the push leaves D1 as the only draft carried over, so draftcount
        // is 1.
        DiscountApplyBillTest.ok(DiscountApplyBillTest.invalid("cdm_discount_apply", 9001L, DiscountApplyBillTest.D2));
        DiscountApplyBillTest.ok(TestBills.op("push", "cdm_discount_apply", 9001L));

        DynamicObject trade = tradeBillOf(9001L);
        assertEquals("discount", trade.getString("tradetype"));
        assertEquals("bizapply", trade.getString("source"));
        assertEquals(9001L, trade.getLong("sourcebillid"));
        assertEquals(424L, trade.getLong("billtype.id"));
        // poundage comes from the apply's bankcharge of 20.
        assertEquals(0, new BigDecimal("20").compareTo(trade.getBigDecimal("poundage")));
        assertEquals(1, trade.getInt("draftcount"));
        DynamicObject row = trade.getDynamicObjectCollection("entrys").get(0);
        assertEquals(DiscountApplyBillTest.D1, row.getLong("draftbill.id"));
        // The trade bill entry keeps the apply entry's billlogid, so it refers to the same lock
        // log row.
        assertEquals(BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply").getDynamicObjectCollection("entrys").get(0)
                .getLong("billlogid"), row.getLong("billlogid"));
        // 选中报价调整 3 天：10 万 × 3.6% × (173 - 1 + 3) / 360
        DynamicObject dis = trade.getDynamicObjectCollection("discountentry").get(0);
        // discountentry holds one row per carried draft, so invalidating D2 leaves one row.
        // dis_days is the selected quote's adjustdays of 3.
        assertEquals(1, trade.getDynamicObjectCollection("discountentry").size());
        assertEquals(3, dis.getInt("dis_days"));
        assertEquals(0, new BigDecimal("1750").compareTo(dis.getBigDecimal("dis_roughlyinterest")));
        // discamt is 100000 − 1750 = 98250.
        assertEquals(0, new BigDecimal("98250").compareTo(trade.getBigDecimal("discamt")));
        assertEquals(0, trade.getInt("discount_days"));
        assertTrue(BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply").getBoolean("ispushtradebill"));

        // ispushtradebill is now set, so a second push is refused.
        OperationResult again = TestBills.op("push", "cdm_discount_apply", 9001L);
        assertEquals("不能重复提交业务处理。", again.getMessage());
    }

    @Test
    public void pushNeedsAnAuditedApplyWithAValidRow() {
        DiscountApplyBillTest.ok(TestBills.op("save", "cdm_discount_apply", DiscountApplyBillTest.apply9001()));
        // Both entries are invalidated on an apply that was only saved, so push reports two errors
        // in this order.
        DiscountApplyBillTest.ok(DiscountApplyBillTest.invalid("cdm_discount_apply", 9001L, DiscountApplyBillTest.D1));
        DiscountApplyBillTest.ok(DiscountApplyBillTest.invalid("cdm_discount_apply", 9001L, DiscountApplyBillTest.D2));
        OperationResult result = TestBills.op("push", "cdm_discount_apply", 9001L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("只有已审核的单据才能提交业务处理。", "贴现业务申请单的票据分录已经全部作废。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // No trade bill was created, so the tracker map has no cdm_drafttradebill key and get
        // returns null.
        assertEquals(null, BFTrackerServiceHelper.findTargetBills("cdm_discount_apply", new Long[]{9001L}).get("cdm_drafttradebill"));
    }

    @Test
    public void pushWithQuotesNoneSelectedKeepsTheDiscountDays() {
        // Clearing the only selected quote leaves none selected, so no adjust days are added.
        audited(DiscountApplyBillTest.apply9001().replace("isselect:true", "isselect:false"));
        DiscountApplyBillTest.ok(TestBills.op("push", "cdm_discount_apply", 9001L));
        // Index 1 is D2's row, whose 50000 amount gives the interest below.
        DynamicObject dis = tradeBillOf(9001L).getDynamicObjectCollection("discountentry").get(1);
        assertEquals(0, dis.getInt("dis_days"));
        // 5 万 × 3.6% × (82 - 1) / 360（2026-12-10 至 2027-03-02）
        assertEquals(0, new BigDecimal("405").compareTo(dis.getBigDecimal("dis_roughlyinterest")));
    }
}
