/*
 * Tests failrepay and rejectrefund on a trade bill whose electronic submission failed. setUp
 * audits an endorse trade bill for draft 7001, then forces the failure state by saving failing
 * statuses and electag on the trade bill, its entry and the draft. Each operation flags the source
 * bill and its entry, returns the draft's transaction status to success and pushes a new trade
 * bill, which generated finds. A repeat, or a bill confirmed as failed through drawbillsave, is
 * rejected with a message.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.audited;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.draw;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.messages;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;

/**
 * 失败重付（failrepay：TradeBillRePayValidator、TradeBillRePayService，下推 pushdrafttradebill）与
 * 拒收退票（rejectrefund：TradeBillRejectRefundValidator、TradeBillRejectRefundService，下推 pushrefunddrafttradebill），
 * 转换插件 TradeBillRejectRefundConvertPlugin。
 */
public class TradeBillRePayTest {
    /**
     * Id of the failed trade bill built in setUp.
     */
    private long tradeBillId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        tradeBillId = audited("transer", "endorse", 7001L, ",payeetypetext:'other',beendorsortext:'上海丁公司'");
        // 提交电票后银行处理失败：表头与分录交易失败，票据交易状态为失败
        DynamicObject entry = load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0);
        // The entry is resaved with its own id, draft, amount and billlogid, together with the
        // failing transtatus, while the header gets electag and a failing transaction status.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",electag:true,draftbilltranstatus:'failing',entrys:[{id:"
                + entry.getLong("id") + ",draftbill:7001,billamt:100000,billlogid:" + entry.getLong("billlogid") + ",transtatus:'failing'}]}]"));
        // The draft is marked failing and electronic as well, so the operations have a draft state
        // to reset.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,draftbilltranstatus:'failing',electag:true}]"));
    }

    static DynamicObject generated(long sourceId) {
        // The pushed bill is a cdm_drafttradebill tracked as a target of the source; the assertion
        // requires exactly one.
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{sourceId}).get("cdm_drafttradebill");
        assertEquals(1, ids.size());
        return load(ids.iterator().next(), "cdm_drafttradebill");
    }

    @Test
    public void rePayPushesANewTradeBillForTheFailedRows() {
        long logId = load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        ok(TestBills.op("failrepay", "cdm_drafttradebill", tradeBillId));

        DynamicObject source = load(tradeBillId, "cdm_drafttradebill");
        assertTrue(source.getBoolean("isrepay"));
        assertTrue(source.getDynamicObjectCollection("entrys").get(0).getBoolean("entryisrepay"));
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        // Repay returns the draft to transaction status success and clears its electag.
        assertEquals("success", draft.getString("draftbilltranstatus"));
        assertEquals(false, draft.getBoolean("electag"));

        DynamicObject repay = generated(tradeBillId);
        assertTrue(repay.getBoolean("isrepaygen"));
        assertEquals("endorse", repay.getString("tradetype"));
        assertEquals("drafttradebill", repay.getString("source"));
        assertEquals(tradeBillId, repay.getLong("sourcebillid"));
        DynamicObject row = repay.getDynamicObjectCollection("entrys").get(0);
        assertEquals(7001L, row.getLong("draftbill.id"));
        // The new row points at the same draft and reuses the source entry's draft log id, with an
        // empty transtatus.
        assertEquals(logId, row.getLong("billlogid"));
        assertEquals("", row.getString("transtatus"));

        // 已重付的分录不能再重付
        assertEquals(Arrays.asList("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。"),
                messages(TestBills.op("failrepay", "cdm_drafttradebill", tradeBillId)));
    }

    @Test
    public void rejectRefundPushesARefundTradeBill() {
        // rejectrefund flags the source bill and entry and pushes a bill marked isrejectrefundgen
        // for the same draft.
        ok(TestBills.op("rejectrefund", "cdm_drafttradebill", tradeBillId));
        DynamicObject source = load(tradeBillId, "cdm_drafttradebill");
        assertTrue(source.getBoolean("isrejectrefund"));
        assertTrue(source.getDynamicObjectCollection("entrys").get(0).getBoolean("entryisrejectrefund"));
        DynamicObject refund = generated(tradeBillId);
        assertTrue(refund.getBoolean("isrejectrefundgen"));
        assertEquals(7001L, refund.getDynamicObjectCollection("entrys").get(0).getLong("draftbill.id"));
        assertEquals("success", load(7001L, "cdm_receivablebill").getString("draftbilltranstatus"));
    }

    @Test
    public void onlyFailedTradesNotConfirmedAsFailedCanBeRepaidOrRefunded() {
        // A second bill on 7002 is confirmed as failed with draw(..., true); both operations must
        // then reject it, each with its own message.
        long other = audited("transer", "endorse", 7002L, ",payeetypetext:'other',beendorsortext:'上海丁公司'");
        ok(draw(other, true));
        assertEquals(Arrays.asList("已发起过失败重付，无需重复失败重付。"), messages(TestBills.op("failrepay", "cdm_drafttradebill", other)));
        assertEquals(Arrays.asList("确认失败的业务处理单不能操作拒收退票。"), messages(TestBills.op("rejectrefund", "cdm_drafttradebill", other)));
    }
}
