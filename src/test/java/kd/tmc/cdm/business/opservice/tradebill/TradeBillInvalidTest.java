/*
 * Tests that saving a trade bill locks its drafts and that invalid and delete release the lock.
 * setUp pushes one trade bill from both 7001 and 7002 and saves its header. Each test therefore
 * starts with both drafts fully locked, with available 0 and locked equal to the amount, and one
 * draft log per entry. A hand-entered bill for all of 7001 serves as a probe: it is rejected while
 * 7001 is locked and saves once the lock is released.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.TestBills;

/** 业务处理单保存占用票据（TradeBillSaveService），作废与删除释放票据占用（TradeBillInvalidService、TradeBillDelValidator）。 */
public class TradeBillInvalidTest {
    /**
     * Id of the two-entry trade bill built in setUp, shared by every test method.
     */
    private long tradeBillId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        tradeBillId = push("transer", "endorse", 7001L, 7002L);
        // This header save is the step that takes the locks; push alone only creates the bill.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",billno:'YW-1',bizdate:'2026-12-10'}]"));
    }

    /**
     * A manual bill (source 'hand') with fixed id 8801 that asks for the whole 100000 of draft
     * 7001.
     */
    private static final String HAND_BILL = "[{id:8801,billno:'YW-8801',tradetype:'endorse',source:'hand',company:100,currency:1,"
            + "bizdate:'2026-12-10',entrys:[{draftbill:7001,billamt:100000}]}]";

    @Test
    public void saveLocksThePushedDraftsAndDeleteReleasesThem() {
        DynamicObject tradeBill = load(tradeBillId, "cdm_drafttradebill");
        assertEquals("receiablebill", tradeBill.getString("source"));
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = load(entry.getLong("draftbill.id"), "cdm_receivablebill");
            // Each draft is locked in full: availableamount 0 and lockedamount equal to its
            // amount.
            assertAmount("0", draft.getBigDecimal("availableamount"));
            assertAmount(draft.getBigDecimal("amount").toPlainString(), draft.getBigDecimal("lockedamount"));
            DynamicObject log = load(entry.getLong("billlogid"), "cdm_draftbill_log");
            assertEquals(tradeBillId, log.getLong("sourcebillid"));
            // The entry's draft log points back to the trade bill, is in process status and
            // records the entry's billamt as dealamount.
            assertEquals("process", log.getString("bizstatus"));
            assertAmount(entry.getBigDecimal("billamt").toPlainString(), log.getBigDecimal("dealamount"));
        }
        // 同一金额的另一张业务处理单不能保存
        assertEquals(java.util.Arrays.asList("票据“130158100001620261201000007001”转让金额必须小于等于可用金额。"),
                TradeBillFixture.messages(TestBills.op("save", "cdm_drafttradebill", HAND_BILL)));
        // The rejected save persisted nothing under id 8801.
        assertNull(load(8801L, "cdm_drafttradebill"));

        // 重新保存：移除的分录释放占用，改了金额的分录按新的转让金额占用
        long entryId = tradeBill.getDynamicObjectCollection("entrys").get(1).getLong("id");
        // The resave lists only one entry, for 7002 at 30000; 7002 then has 50000 - 30000 = 20000
        // available and 30000 locked, and 7001's lock drops to 0.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",entrys:[{id:" + entryId + ",draftbill:7002,billamt:30000}]}]"));
        assertAmount("20000", load(7002L, "cdm_receivablebill").getBigDecimal("availableamount"));
        assertAmount("30000", load(7002L, "cdm_receivablebill").getBigDecimal("lockedamount"));
        assertAmount("0", load(7001L, "cdm_receivablebill").getBigDecimal("lockedamount"));

        // Delete releases 7002 back to its full 50000 available; with 7001 free as well, HAND_BILL
        // now saves.
        ok(TestBills.op("delete", "cdm_drafttradebill", tradeBillId));
        assertAmount("50000", load(7002L, "cdm_receivablebill").getBigDecimal("availableamount"));
        ok(TestBills.op("save", "cdm_drafttradebill", HAND_BILL));
    }

    @Test
    public void invalidReleasesTheLockedDrafts() {
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertAmount("0", draft.getBigDecimal("availableamount"));
        assertAmount("100000", draft.getBigDecimal("lockedamount"));
        long logId = load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getLong("billlogid");

        // Invalid restores 7001 to 100000 available and 0 locked, and marks the draft log with
        // deleteflag "true".
        ok(TestBills.op("invalid", "cdm_drafttradebill", tradeBillId));
        draft = load(7001L, "cdm_receivablebill");
        assertAmount("100000", draft.getBigDecimal("availableamount"));
        assertAmount("0", draft.getBigDecimal("lockedamount"));
        assertEquals("true", load(logId, "cdm_draftbill_log").getString("deleteflag"));
    }

    @Test
    public void deleteReleasesTheDraftsAndRemovesTheBill() {
        // Delete removes the trade bill itself and returns 7001 to its full available amount.
        ok(TestBills.op("delete", "cdm_drafttradebill", tradeBillId));
        assertNull(load(tradeBillId, "cdm_drafttradebill"));
        assertAmount("100000", load(7001L, "cdm_receivablebill").getBigDecimal("availableamount"));
    }
}
