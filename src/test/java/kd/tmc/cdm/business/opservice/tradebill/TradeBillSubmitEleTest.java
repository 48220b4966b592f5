/*
 * Tests submitele, which sends an audited trade bill to the bank as an electronic draft operation.
 * setUp pushes an endorse trade bill for draft 7001, saves it with bank account fields and an
 * endorsee, then submits and audits it. bankHoldsTheEDraft adds the bank account number, the
 * bank's electronic draft record and the electronic sign-deal record for the same draft number;
 * without them submission fails with a per-draft message. On success the trade bill, its entry and
 * the draft move to handleing, and the sign-deal record gets a trade type and BANK_PROCESSING. In
 * a batch, bills that fail are reported by draft id while the others still go through.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.messages;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 业务处理单提交电票（submitele：TradeBillSubmitEleService → ElcManagerImpl.draftTradeBillToEleRecBill → 银行）。 */
public class TradeBillSubmitEleTest {
    /**
     * Id of the audited endorse trade bill built in setUp.
     */
    private long tradeBillId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        tradeBillId = push("transer", "endorse", 7001L);
        // bankacct and the endorsee text are the values later expected as the sign-deal record's
        // opponent account and name.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",billno:'YW-1',bizdate:'2026-12-10',bankaccount:200,bankacct:'6222888',bankcode:'102290000009',"
                + "payeetypetext:'other',beendorsortext:'上海丁公司'}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", tradeBillId));
        ok(TestBills.op("audit", "cdm_drafttradebill", tradeBillId));
    }

    /** 银行登记簿中由本单位持有电票 7001。 */
    private static void bankHoldsTheEDraft() {
        // Account 200 gets number 6222001, which matches holderaccno on the bank draft and
        // applicantacctext on the sign-deal record.
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bankaccountnumber:'6222001'}]"));
        // noteno equals the draftbillno the fixture template produces for id 7001.
        ok(TestBills.op("save", "bank_eledraft", "[{id:9201,noteno:'130158100001620261201000007001',isnewecds:'0',drafttype:'AC01',amount:100000,"
                + "issuedate:'2026-12-01',duedate:'2027-06-01',transferflag:'EM00',notestatus:'CS03',cirstatus:'TF0301',holdername:'华东资金中心',"
                + "holderaccno:'6222001',holdercnaps:'102290000001'}]"));
        // sourceid 7001 and sourcenumber YS-7001 tie the sign-deal record to the receivable draft.
        ok(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:9101,billno:'130158100001620261201000007001',company:100,rptype:'receivebill',draftaccount:200,"
                + "applicantacctext:'6222001',datasource:'bank',drafttype:'AC01',currency:1,"
                + "basedraftbillno:'130158100001620261201000007001',amount:100000,sourceid:7001,sourcenumber:'YS-7001'}]"));
    }

    @Test
    public void submitEleSendsTheEndorsementToTheBank() {
        bankHoldsTheEDraft();
        ok(TestBills.op("submitele", "cdm_drafttradebill", tradeBillId));

        DynamicObject tradeBill = load(tradeBillId, "cdm_drafttradebill");
        assertEquals("handleing", tradeBill.getString("draftbilltranstatus"));
        assertTrue(tradeBill.getBoolean("electag"));
        assertEquals("handleing", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        assertEquals("handleing", load(7001L, "cdm_receivablebill").getString("draftbilltranstatus"));
        DynamicObject ele = load(9101L, "cdm_electronic_sign_deal");
        // An endorse trade is sent as noteendorse, while the collection test below expects
        // presentpayment.
        assertEquals("noteendorse", ele.getString("tradetype"));
        assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
        assertEquals("6222888", ele.getString("oppaccno"));
        assertEquals("上海丁公司", ele.getString("oppaccname"));
    }

    /** 提示付款的业务处理单没有收款金融机构（recbody）：照样提交银行。 */
    @Test
    public void submitEleOfACollectionWithoutAReceivingBody() {
        // A separate draft, 7003, is saved so the collect trade does not touch the bill already
        // pushed for 7001.
        ok(TestBills.op("save", "cdm_receivablebill", "[" + TradeBillFixture.draft(7003, 410, "100000") + "]"));
        long collectId = push("collect", "collect", 7003L);
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + collectId + ",billno:'YW-2',bizdate:'2026-12-10',bankaccount:200}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", collectId));
        ok(TestBills.op("audit", "cdm_drafttradebill", collectId));
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bankaccountnumber:'6222001'}]"));
        ok(TestBills.op("save", "bank_eledraft", "[{id:9203,noteno:'130158100001620261201000007003',isnewecds:'0',drafttype:'AC01',amount:100000,"
                + "issuedate:'2026-06-01',duedate:'2026-12-01',transferflag:'EM00',notestatus:'CS03',cirstatus:'TF0301',holdername:'华东资金中心',"
                + "holderaccno:'6222001',holdercnaps:'102290000001'}]"));
        ok(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:9103,billno:'130158100001620261201000007003',company:100,rptype:'receivebill',"
                + "draftaccount:200,applicantacctext:'6222001',datasource:'bank',drafttype:'AC01',currency:1,amount:100000,sourceid:7003,sourcenumber:'YS-7003'}]"));
        // The collect trade bill was saved without recbody, and submission still succeeds.
        ok(TestBills.op("submitele", "cdm_drafttradebill", collectId));
        DynamicObject ele = load(9103L, "cdm_electronic_sign_deal");
        assertEquals("presentpayment", ele.getString("tradetype"));
        assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
    }

    @Test
    public void failedBillsInABatchKeepTheOthersOutcome() {
        bankHoldsTheEDraft();
        // Drafts 7003 and 7004 get no bank records, so only their bills fail in the batch.
        ok(TestBills.op("save", "cdm_receivablebill", "[" + TradeBillFixture.draft(7003, 410, "30000") + "," + TradeBillFixture.draft(7004, 410, "40000") + "]"));
        long[] others = new long[2];
        for (int i = 0; i < 2; i++) {
            others[i] = push("transer", "endorse", 7003L + i);
            ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + others[i] + ",billno:'YW-" + (2 + i) + "',bizdate:'2026-12-10',payeetypetext:'other',beendorsortext:'上海丁公司'}]"));
            ok(TestBills.op("submit", "cdm_drafttradebill", others[i]));
            ok(TestBills.op("audit", "cdm_drafttradebill", others[i]));
        }
        // Three trade bills are submitted in one call: the prepared one for 7001 and the two
        // without bank records.
        OperationResult result = TestBills.op("submitele", "cdm_drafttradebill", tradeBillId, others[0], others[1]);
        assertFalse(result.isSuccess());
        // The overall result is not a success, yet getSuccessPkIds lists the 7001 bill, and each
        // message starts with the id of the failing draft.
        assertEquals(Arrays.asList((Object) tradeBillId), result.getSuccessPkIds());
        assertEquals(Arrays.asList("7003:所选票据[YS-7003]不存在电票，请重新选票", "7004:所选票据[YS-7004]不存在电票，请重新选票"), messages(result));
        // The successful bill keeps its handleing status despite the failures in the same batch.
        assertEquals("handleing", load(tradeBillId, "cdm_drafttradebill").getString("draftbilltranstatus"));
    }

    @Test
    public void submitEleWithoutAnEDraftRollsBack() {
        // With no bank records for 7001, submission yields only the missing electronic draft
        // message.
        assertEquals(Arrays.asList("7001:所选票据[YS-7001]不存在电票，请重新选票"),
                messages(TestBills.op("submitele", "cdm_drafttradebill", tradeBillId)));
        DynamicObject tradeBill = load(tradeBillId, "cdm_drafttradebill");
        // Transaction statuses go back to empty and electag stays false, so nothing from the
        // failed submission remains.
        assertEquals("", tradeBill.getString("draftbilltranstatus"));
        assertFalse(tradeBill.getBoolean("electag"));
        assertEquals("", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
    }
}
