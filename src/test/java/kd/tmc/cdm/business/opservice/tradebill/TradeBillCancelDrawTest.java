/*
 * Tests cancelling the completion or the failure of an endorsement trade bill. setUp reuses
 * TradeBillDrawBillTest's audited helper to build an audited endorsement of bill 7001. Each test
 * then marks the trade done with draw, cancels it, and checks the trade bill, the bill's amounts
 * and the bill log. The last test covers the two states in which cancelling is refused.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.audited;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.draw;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.messages;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.TestBills;

/** 业务处理单取消完成 / 取消失败（canceldraw：TrdBillCancelDrawValidator、TradeBillCancelDrawService、DraftOperateService.cancel）。 */
public class TradeBillCancelDrawTest {
    /**
     * Id of the audited endorsement trade bill that setUp creates fresh for each test.
     */
    private long endorseId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        endorseId = audited("transer", "endorse", 7001L, ",payeetypetext:'other',beendorsortext:'上海丁公司'");
    }

    @Test
    public void cancelCompletionPutsTheDraftBackUnderTheTradeLock() {
        ok(draw(endorseId, false));
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", endorseId));

        DynamicObject tradeBill = load(endorseId, "cdm_drafttradebill");
        // The cancel clears the trade status, returns the bill to 'registered', keeps the full
        // 100000 locked with none available, and removes its endorsement entries.
        assertEquals("", tradeBill.getString("draftbilltranstatus"));
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertEquals("registered", draft.getString("draftbillstatus"));
        assertAmount("100000", draft.getBigDecimal("lockedamount"));
        assertAmount("0", draft.getBigDecimal("availableamount"));
        assertTrue(draft.getDynamicObjectCollection("endorseentry").isEmpty());
        long logId = tradeBill.getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        // The log entry linked from the trade entry goes back to 'process', so the trade can be
        // completed again.
        assertEquals("process", load(logId, "cdm_draftbill_log").getString("bizstatus"));
        // 取消后可以再次确认完成
        ok(draw(endorseId, false));
        // A second completion after the cancel succeeds and endorses the bill again.
        assertEquals("endorsed", load(7001L, "cdm_receivablebill").getString("draftbillstatus"));
    }

    @Test
    public void cancelFailureClearsTheFailedMark() {
        // draw with true is the path whose isdrawfail flag the cancel must clear.
        ok(draw(endorseId, true));
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", endorseId));
        DynamicObject tradeBill = load(endorseId, "cdm_drafttradebill");
        assertFalse(tradeBill.getBoolean("isdrawfail"));
        assertEquals("", tradeBill.getString("draftbilltranstatus"));
    }

    @Test
    public void cancelNeedsACompletedTradeWhoseDraftIsStillEndorsed() {
        // Before any draw, the trade is not successful, so the first message is the trade-status
        // refusal.
        assertEquals("票据交易状态为交易成功才允许取消完成", messages(TestBills.op("canceldraw", "cdm_drafttradebill", endorseId)).get(0));

        ok(draw(endorseId, false));
        // After completion, setting the bill to 'pledged' trips the bill-status check, and that
        // message is the only one reported.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,draftbillstatus:'pledged'}]"));
        assertEquals(Arrays.asList("票据状态不正确，不能取消完成"),
                messages(TestBills.op("canceldraw", "cdm_drafttradebill", endorseId)));
    }
}
