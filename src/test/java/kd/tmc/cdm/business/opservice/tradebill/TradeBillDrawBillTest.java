/*
 * Tests the drawbillsave operation, which confirms an audited trade bill either as completed or,
 * when the isdrawfail option is set, as failed. Each test rebuilds the fixture data and builds a
 * trade bill with audited, which pushes it from a receivable draft, saves its header, submits it
 * and audits it. The test then runs draw and checks the trade bill, its entry, the source draft
 * and the linked draft log. Completion moves the draft to endorsed, discounted or pledged,
 * depending on the trade type. A confirmed failure leaves the draft registered and blocks a later
 * completion.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.messages;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 业务处理单确认完成 / 确认失败（drawbillsave：TradeBillDrawBillValidator、TradeBillDrawBillService、DraftOperateService）。 */
public class TradeBillDrawBillTest {

    @Before
    public void setUp() {
        // reset rebuilds base data and drafts 7001 and 7002 before every test, so tests that reuse
        // the same draft ids never see each other's locks or statuses.
        TradeBillFixture.reset();
    }

    /** 下推、填表头（保存时占用票据）并审核，返回业务处理单 id。 */
    static long audited(String opKey, String tradeType, long draftId, String more) {
        // push asserts success and returns the trade bill tracked as the draft's target; the save
        // on the next line is the step that occupies the draft.
        long id = push(opKey, tradeType, draftId);
        // `more` is spliced verbatim into the JSON object, so it must start with a comma, for
        // example ",recbody:300"; billno is built from the draft id, so draft 7001 gives YW-7001.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + id + ",billno:'YW-" + draftId + "',bizdate:'2026-12-10'" + more + "}]"));
        // Submit must come before audit, and completion needs the audited status, as
        // completionNeedsAnAuditedBill checks.
        ok(TestBills.op("submit", "cdm_drafttradebill", id));
        ok(TestBills.op("audit", "cdm_drafttradebill", id));
        return id;
    }

    /**
     * Runs drawbillsave on one trade bill and returns the result without asserting, so tests can
     * read validation messages; fail=true sets the isdrawfail variable to "y", which selects
     * failure confirmation instead of completion.
     */
    static OperationResult draw(long id, boolean fail) {
        OperateOption option = OperateOption.create();
        if (fail) {
            option.setVariableValue("isdrawfail", "y");
        }
        return OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill", new Object[]{id}, option);
    }

    @Test
    public void endorseCompletionEndorsesTheDraftAndFinishesItsLog() {
        // An endorsement to an outside party: payeetypetext 'other' with the endorsee given as
        // text, which completion copies into the draft's beendorsor and the endorse entry's
        // opponent name.
        long id = audited("transer", "endorse", 7001L, ",payeetypetext:'other',beendorsortext:'上海丁公司'");
        ok(draw(id, false));

        DynamicObject tradeBill = load(id, "cdm_drafttradebill");
        assertEquals("success", tradeBill.getString("draftbilltranstatus"));
        DynamicObject entry = tradeBill.getDynamicObjectCollection("entrys").get(0);
        assertEquals("success", entry.getString("transtatus"));
        // The entry records the draft's status before completion as oldstatus.
        assertEquals("registered", entry.getString("oldstatus"));
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertEquals("endorsed", draft.getString("draftbillstatus"));
        assertEquals("上海丁公司", draft.getString("beendorsor"));
        // The lock taken when the trade bill was saved is back to zero once completion has
        // endorsed the draft.
        assertAmount("0", draft.getBigDecimal("lockedamount"));
        assertEquals("上海丁公司", draft.getDynamicObjectCollection("endorseentry").get(0).getString("opponentname"));
        // The draft log that save created for this entry ends with bizstatus success.
        assertEquals("success", load(entry.getLong("billlogid"), "cdm_draftbill_log").getString("bizstatus"));
    }

    @Test
    public void discountCompletionDiscountsThePaperDraft() {
        // recbody 300 is the financial institution saved in reset, and its name is the one
        // expected as the discount opponent.
        long id = audited("discount", "discount", 7002L, ",recbody:300");
        ok(draw(id, false));
        DynamicObject draft = load(7002L, "cdm_receivablebill");
        assertEquals("discounted", draft.getString("draftbillstatus"));
        DynamicObject endorse = draft.getDynamicObjectCollection("endorseentry").get(0);
        assertEquals("notediscount", endorse.getString("endorsetype"));
        assertEquals("工商银行上海分行", endorse.getString("opponentname"));
        assertEquals("success", load(id, "cdm_drafttradebill").getString("draftbilltranstatus"));
    }

    @Test
    public void confirmedFailureMarksTheTradeFailingAndBlocksCompletion() {
        long id = audited("transer", "endorse", 7001L, ",payeetypetext:'other',beendorsortext:'上海丁公司'");
        // Confirming failure still succeeds as an operation; its effect shows as failing statuses
        // plus the isdrawfail flag, while the draft stays registered.
        ok(draw(id, true));
        DynamicObject tradeBill = load(id, "cdm_drafttradebill");
        assertEquals("failing", tradeBill.getString("draftbilltranstatus"));
        assertTrue(tradeBill.getBoolean("isdrawfail"));
        assertEquals("failing", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        assertEquals("registered", load(7001L, "cdm_receivablebill").getString("draftbillstatus"));

        // After a confirmed failure, completion yields one message; a second failure yields two,
        // because the transaction status is no longer empty and the failure was already confirmed.
        assertEquals(Arrays.asList("业务处理单已经确认失败，不能确认完成。"), messages(draw(id, false)));
        assertEquals(Arrays.asList("票据交易状态为空才允许确认失败。", "业务处理单已经确认失败，不能重复确认失败。"), messages(draw(id, true)));
    }

    @Test
    public void pledgeCompletionPledgesTheDraftAndPushesAPledgeBillThatCancelDeletes() {
        // Pledge completion needs the pledge bill type, bank 321 and the isautogenpledge parameter
        // for org 1001; with these, completion also pushes a gm_pledgebill.
        ok(TestBills.op("save", "bos_billtype", "[{id:422,number:'cdm_tradebill_pledge_BT_S',name:'质押业务处理单'}]"));
        ok(TestBills.op("save", "bd_bebank", "[{id:321,number:'102290000001',name:'工行上海分行'}]"));
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'isautogenpledge',value:'true'}]"));
        long id = audited("pledge", "pledge", 7002L, ",pledgeenddate:'2027-03-10',pledgeetype:'bd_finorginfo',pledgeebase:300,"
                + "pledgeeaccounttext:'1001290000012345',pledgeeopenbank:321");
        ok(draw(id, false));
        DynamicObject draft = load(7002L, "cdm_receivablebill");
        assertEquals("pledged", draft.getString("draftbillstatus"));
        assertEquals(300L, draft.getLong("pledgeebase"));
        assertEquals(321L, draft.getLong("pledgeeopenbank"));
        assertEquals("工商银行上海分行", draft.getDynamicObjectCollection("endorseentry").get(0).getString("opponentname"));
        QFilter pushed = new QFilter("sourcebillid", "=", id);
        // The pushed pledge bill is located through its sourcebillid, which equals the trade bill
        // id.
        DynamicObject pledge = QueryServiceHelper.queryOne("gm_pledgebill", "pledgename,amount", new QFilter[]{pushed});
        assertEquals(draft.getString("draftbillno"), pledge.getString("pledgename"));
        // The pledge amount is 50000, which is the full amount of draft 7002.
        assertAmount("50000", pledge.getBigDecimal("amount"));

        // canceldraw deletes the pushed pledge bill, returns the draft to registered and clears
        // pledgeebase to 0.
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        assertEquals(0, QueryServiceHelper.query("gm_pledgebill", "id", new QFilter[]{pushed}).size());
        draft = load(7002L, "cdm_receivablebill");
        assertEquals("registered", draft.getString("draftbillstatus"));
        assertEquals(0L, draft.getLong("pledgeebase"));
    }

    @Test
    public void completionNeedsAnAuditedBill() {
        // push alone, with no save, submit or audit, leaves the trade bill unaudited, so the
        // validator rejects completion.
        long id = push("transer", "endorse", 7001L);
        assertEquals(Arrays.asList("单据状态为已审核才可确认完成。"), messages(draw(id, false)));
    }
}
