package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.lockDrafts;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.TestBills;

/** 业务处理单作废与删除：释放票据占用（TradeBillInvalidService、TradeBillDelValidator）。 */
public class TradeBillInvalidTest {
    private long tradeBillId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        tradeBillId = push("transer", "endorse", 7001L);
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",billno:'YW-1',bizdate:'2026-12-10'}]"));
        lockDrafts(tradeBillId, "receiablebill");
    }

    @Test
    public void invalidReleasesTheLockedDrafts() {
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertAmount("0", draft.getBigDecimal("availableamount"));
        assertAmount("100000", draft.getBigDecimal("lockedamount"));
        long logId = load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getLong("billlogid");

        ok(TestBills.op("invalid", "cdm_drafttradebill", tradeBillId));
        draft = load(7001L, "cdm_receivablebill");
        assertAmount("100000", draft.getBigDecimal("availableamount"));
        assertAmount("0", draft.getBigDecimal("lockedamount"));
        assertEquals("true", load(logId, "cdm_draftbill_log").getString("deleteflag"));
    }

    @Test
    public void deleteReleasesTheDraftsAndRemovesTheBill() {
        ok(TestBills.op("delete", "cdm_drafttradebill", tradeBillId));
        assertNull(load(tradeBillId, "cdm_drafttradebill"));
        assertAmount("100000", load(7001L, "cdm_receivablebill").getBigDecimal("availableamount"));
    }
}
