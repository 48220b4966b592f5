/*
 * Tests completion of trade bills that push downstream receivables. Endorsing to an internal fund
 * organization pushes a receivable for that organization. Endorsing part of a split-enabled
 * electronic draft splits off a child draft, and a split trade pushes a child draft. In each case
 * canceldraw deletes what was created and restores the parent. partOfEDraft prepares the parent
 * with a sub-bill range, pushes the trade bill, narrows the entry amount, then submits and audits.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.audited;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.draw;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;

/** 业务处理单确认完成推下游票据：背书给内部资金组织时下推被背书人的应收票据（pushrece），拆分下推子票据（splitpushrecbill）；取消完成时删掉。 */
public class TradeBillInnerEndorseTest {

    @Before
    public void setUp() {
        TradeBillFixture.reset();
    }

    @Test
    public void endorseToAnInternalFundOrgPushesItsReceivableAndCancelDeletesIt() {
        // Org 101 must be a fund organization (fisbankroll true), and its number 1002 carries the
        // isreceiveoppnote parameter; these are the conditions this test sets for the receivable
        // push.
        ok(TestBills.op("save", "bos_org", "[{id:101,number:'1002',name:'华南分公司',fisbankroll:true}]"));
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1002',name:'isreceiveoppnote',value:'true'}]"));
        // payeetypetext 'bos_org' makes beendorsor an organization id rather than free text.
        long id = audited("transer", "endorse", 7001L, ",payeetypetext:'bos_org',beendorsor:101");
        ok(draw(id, false));
        // The pushed receivable is tracked as a target of the trade bill, not of the original
        // draft.
        HashSet<Long> recIds = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{id}).get("cdm_receivablebill");
        assertEquals(1, recIds.size());
        Long recId = recIds.iterator().next();
        DynamicObject rec = load(recId, "cdm_receivablebill");
        assertEquals(101L, rec.getDynamicObject("company").getLong("id"));
        assertEquals("华东资金中心", rec.getString("delivername"));
        // The new receivable keeps draft 7001's number and full amount of 100000 under company
        // 101.
        assertEquals(load(7001L, "cdm_receivablebill").getString("draftbillno"), rec.getString("draftbillno"));
        assertAmount("100000", rec.getBigDecimal("amount"));

        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        // loadSingle returns null here because cancel deleted the pushed receivable.
        assertNull(load(recId, "cdm_receivablebill"));
        assertEquals("registered", load(7001L, "cdm_receivablebill").getString("draftbillstatus"));
    }

    /** 电票 7001（十万）的子票区间 1-10000000，业务处理单只处理其中 amount 元。 */
    private static long partOfEDraft(String opKey, String tradeType, String amount, String more) {
        // With 10000000 sub-bill units over 100000, one unit is 0.01, so a billamt of 30000 covers
        // 3000000 units, which is the range 1-3000000 checked below.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,issplit:true,subbillstartflag:1,subbillendflag:10000000,"
                + "subbillrange:'1-10000000',subbillquantity:10000000}]"));
        long id = TradeBillFixture.push(opKey, tradeType, 7001L);
        // The entry id is reused in the save so that it updates the pushed entry instead of adding
        // a second one.
        Object entryId = load(id, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getPkValue();
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + id + ",billno:'YW-7001',bizdate:'2026-12-10'" + more
                + ",entrys:[{id:" + entryId + ",draftbill:7001,billamt:" + amount + "}]}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", id));
        ok(TestBills.op("audit", "cdm_drafttradebill", id));
        return id;
    }

    @Test
    public void endorsingPartOfAnEDraftSplitsOffTheChildAndCancelRestoresTheParent() {
        long id = partOfEDraft("transer", "endorse", "30000", ",payeetypetext:'other',beendorsortext:'上海丁公司'");
        ok(draw(id, false));
        DynamicObject parent = load(7001L, "cdm_receivablebill");
        // The parent keeps the remaining 100000 - 30000 = 70000 and units 3000001-10000000, and
        // stays registered.
        assertAmount("70000", parent.getBigDecimal("amount"));
        assertEquals("3000001-10000000", parent.getString("subbillrange"));
        assertEquals("registered", parent.getString("draftbillstatus"));
        long logId = load(id, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        // The child draft is reached through the entry's draft log, which records
        // splitedsubbillid.
        long childId = load(logId, "cdm_draftbill_log").getLong("splitedsubbillid");
        DynamicObject child = load(childId, "cdm_receivablebill");
        assertAmount("30000", child.getBigDecimal("amount"));
        assertEquals("1-3000000", child.getString("subbillrange"));
        assertEquals("endorsed", child.getString("draftbillstatus"));
        assertEquals(7001L, child.getLong("supperbillid"));

        // Cancel deletes the child and merges its range back, giving 100000 and 1-10000000 again.
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        assertNull(load(childId, "cdm_receivablebill"));
        parent = load(7001L, "cdm_receivablebill");
        assertAmount("100000", parent.getBigDecimal("amount"));
        assertEquals("1-10000000", parent.getString("subbillrange"));
    }

    @Test
    public void splittingAnEDraftPushesItsChildAndCancelDeletesIt() {
        // A split of the full 100000 with no extra header fields.
        long id = partOfEDraft("billsplitsub", "billsplit", "100000", "");
        ok(draw(id, false));
        // The parent becomes splited, while the pushed child is registered and carries the whole
        // range and amount.
        assertEquals("splited", load(7001L, "cdm_receivablebill").getString("draftbillstatus"));
        HashSet<Long> childIds = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{id}).get("cdm_receivablebill");
        assertEquals(1, childIds.size());
        Long childId = childIds.iterator().next();
        DynamicObject child = load(childId, "cdm_receivablebill");
        assertEquals("registered", child.getString("draftbillstatus"));
        assertEquals("1-10000000", child.getString("subbillrange"));
        assertAmount("100000", child.getBigDecimal("amount"));

        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        assertNull(load(childId, "cdm_receivablebill"));
        assertEquals("registered", load(7001L, "cdm_receivablebill").getString("draftbillstatus"));
    }
}
