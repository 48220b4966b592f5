/*
 * Tests the cash bills pushed when collect, discount and pay-interest trade bills are completed,
 * and what cancelling completion does to them. Each test resets the data and optionally turns on
 * isdraft through pushDrafts. It then builds an audited trade bill with
 * TradeBillDrawBillTest.audited, completes it with draw, and finds the downstream bills through
 * BOTP tracking in targets.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.audited;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.draw;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.messages;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;

/**
 * 确认完成时 TradeDraw* 服务下推现金单据（drawbillsave：托收 pushandsaverecbill、贴现 pushrecbill → cas_recbill，
 * 买方付息 payinterestpush → cas_paybill）；取消完成删除暂存的收款单。
 */
public class TradeDrawPushCasBillTest {

    @Before
    public void setUp() {
        // Resetting leaves isdraft unset, which nothingIsPushedWhenTheCompanyDoesNotPushDrafts
        // relies on.
        TradeBillFixture.reset();
    }

    /** 公司参数：银行、商业承兑汇票下推现金单据。 */
    static void pushDrafts() {
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'isdraft',value:'true'}]"));
    }

    static Map<String, HashSet<Long>> targets(long tradeBillId) {
        // Maps each target entity name to its bill ids. If nothing was pushed to an entity, the
        // key is missing rather than mapped to an empty set.
        return BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{tradeBillId});
    }

    @Test
    public void collectCompletionPushesASavedReceipt() {
        pushDrafts();
        long id = audited("collect", "collect", 7002L, "");
        ok(draw(id, false));
        HashSet<Long> recIds = targets(id).get("cas_recbill");
        assertEquals(1, recIds.size());
        DynamicObject rec = load(recIds.iterator().next(), "cas_recbill");
        // The pushed receipt is expected in status "A", the saved state this test's name refers
        // to.
        assertEquals("A", rec.getString("billstatus"));
        // The receipt's org is company 100, the company used by this fixture.
        assertEquals(100L, rec.getLong("org.id"));
        assertAmount("50000", rec.getBigDecimal("actrecamt"));
        assertEquals(id, rec.getLong("sourcebillid"));
        // The receipt's draft entry points back to the collected draft 7002.
        assertEquals(7002L, rec.getDynamicObjectCollection("cas_draftinfo").get(0).getLong("draftbillinfo.id"));
    }

    @Test
    public void discountAndPayInterestCompletionsPushTheirCashBills() {
        pushDrafts();
        // The receipt below must carry discamt (49000) as its actrecamt.
        long discount = audited("discount", "discount", 7002L, ",recbody:300,discamt:49000");
        ok(draw(discount, false));
        DynamicObject rec = load(targets(discount).get("cas_recbill").iterator().next(), "cas_recbill");
        assertAmount("49000", rec.getBigDecimal("actrecamt"));

        // 买方付息：已背书成功的票据
        ok(TestBills.op("save", "cdm_draftbillf7", "[{id:7001,draftbillstatus:'endorsed'}]"));
        // payinterestamount (1200) becomes the actpayamt of the pushed payment bill.
        long interest = audited("payinterestdeal", "payinterest", 7001L, ",payinterestamount:1200");
        ok(draw(interest, false));
        DynamicObject pay = load(targets(interest).get("cas_paybill").iterator().next(), "cas_paybill");
        assertAmount("1200", pay.getBigDecimal("actpayamt"));
        assertEquals(interest, pay.getLong("sourcebillid"));
    }

    @Test
    public void nothingIsPushedWhenTheCompanyDoesNotPushDrafts() {
        // pushDrafts is not called, so no receipt should be pushed.
        long id = audited("collect", "collect", 7002L, "");
        ok(draw(id, false));
        // assertEquals with null checks that the key is missing, not that an empty set is present.
        assertEquals(null, targets(id).get("cas_recbill"));
    }

    @Test
    public void cancellingCompletionDeletesTheDraftReceiptButNotAnAuditedOne() {
        pushDrafts();
        long id = audited("collect", "collect", 7002L, "");
        ok(draw(id, false));
        long recId = targets(id).get("cas_recbill").iterator().next();
        ok(TestBills.op("audit", "cas_recbill", recId));
        // Once the receipt is audited, cancelling completion is refused with exactly this one
        // message.
        assertEquals(Arrays.asList("存在非暂存的下游收款处理不能取消完成。"), messages(TestBills.op("canceldraw", "cdm_drafttradebill", id)));

        // Setting the receipt back to billstatus 'A' makes it deletable again, so the next
        // canceldraw goes through and deletes it.
        ok(TestBills.op("save", "cas_recbill", "[{id:" + recId + ",billstatus:'A'}]"));
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        assertEquals(false, QueryServiceHelper.exists("cas_recbill", recId));
    }
}
