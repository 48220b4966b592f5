/*
 * Tests how an internal endorsement is signed for. setUp stores accounts 200 and 202, a bank
 * electronic draft and the endorser's sign deal 9101 for bill 7001, then pushes an endorsement
 * trade bill from 7001. endorseAndSignIn completes that trade bill's submit, audit and electronic
 * submit, stores company 101's sign deal 6001 for the endorsed range, and runs the given sign
 * operations on it. The assertion helpers then check the new bill for company 101, the endorser's
 * trade bill and, for part endorsements, the split of bill 7001.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 内部背书的签收：华东资金中心把电票背书给华南分公司（提交电票、银行待签收），华南分公司线下签收或在银行签收并取回结果后，背书方的业务处理单完成。 */
public class InternalEndorseSignInTest {
    /**
     * One note number is shared by the bank draft, both sign deals and the split parts, and
     * assertDraftSplit queries by it.
     */
    private static final String NOTE = "130158100001620261201000007001";
    /**
     * Set by setUp to the id of the endorsement trade bill pushed from 7001; every helper reads
     * it.
     */
    private long tradeBillId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        // Account 200 carries number 6222001, the endorser's holder account. Account 202, of
        // company 101, is number 6222009, which the trade bill names as the endorsee account.
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bankaccountnumber:'6222001'},{id:202,number:'6222009',name:'工行华南户',company:101}]"));
        ok(TestBills.op("save", "bank_eledraft", "[{id:9201,noteno:'" + NOTE + "',drafttype:'AC01',amount:100000,issuedate:'2026-12-01',"
                + "duedate:'2027-06-01',holdername:'华东资金中心',holderaccno:'6222001'}]"));
        // Sign deal 9101 ties the full range 1-10000000 to bill 7001 through sourceid. Its
        // ebstatus is what assertReceivedAndTradeBillCompleted later expects to be 'BANK_SUCCESS'.
        ok(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:9101,billno:'" + NOTE + "',billstatus:'C',company:100,rptype:'receivebill',draftaccount:200,"
                + "applicantacctext:'6222001',datasource:'bank',drafttype:'AC01',currency:1,amount:100000,grdbag:true,subrange:'1-10000000',"
                + "initsubrange:'1-10000000',notestatus:'CS03',cirstatus:'TF0301',querydrafttype:'hold',sourceid:7001,sourcenumber:'YS-7001'}]"));
        tradeBillId = push("transer", "endorse", 7001L);
    }

    /** 背书 amount 提交银行，华南分公司的待签收电票 6001 签收（signOps：线下签收，或银行签收后取回结果）。 */
    private void endorseAndSignIn(String amount, String subRange, String... signOps) {
        // Reads the pushed trade bill's first entry id so the save below updates that entry's
        // amount.
        long entryId = load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getLong("id");
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeBillId + ",billno:'YW-1',bizdate:'2026-12-10',bankaccount:200,bankacct:'6222009',"
                + "payeetypetext:'other',beendorsortext:'华南分公司',entrys:[{id:" + entryId + ",draftbill:7001,billamt:" + amount + "}]}]"));
        // The steps run in this order: submit, audit, then electronic submit. Each step is wrapped
        // in ok, so a refusal stops the test at the step that failed.
        ok(TestBills.op("submit", "cdm_drafttradebill", tradeBillId));
        ok(TestBills.op("audit", "cdm_drafttradebill", tradeBillId));
        ok(TestBills.op("submitele", "cdm_drafttradebill", tradeBillId));
        // Sign deal 6001 holds company 101's copy of the note, with the endorsed amount and range
        // and the endorser as previous holder.
        ok(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:6001,billno:'" + NOTE + "',billstatus:'C',company:101,rptype:'receivebill',draftaccount:202,applicantacctext:'6222009',"
                + "drafttype:'AC01',currency:1,amount:" + amount + ",grdbag:true,subrange:'" + subRange + "',initsubrange:'" + subRange + "',notestatus:'CS03',"
                + "cirstatus:'TF0302',querydrafttype:'reply',datasource:'bank',preholdername:'华东资金中心'}]"));
        // The operations run in the order given. The bank path needs 'notesignin' before
        // 'querynotereceivable'.
        for (String op : signOps) {
            ok(TestBills.op(op, "cdm_electronic_sign_deal", 6001L));
        }
    }

    /** 华南分公司入库的应收票据（子票区间 subRange），背书方的业务处理单交易成功并已确认完成。 */
    private void assertReceivedAndTradeBillCompleted(String subRange) {
        // The bill received by company 101 is found through deal 6001's sourceid, which signing
        // sets.
        DynamicObject rec = load(load(6001L, "cdm_electronic_sign_deal").getLong("sourceid"), "cdm_receivablebill");
        assertEquals(101L, rec.getLong("company.id"));
        assertEquals(NOTE, rec.getString("draftbillno"));
        assertEquals(subRange, rec.getString("subbillrange"));
        assertEquals("BANK_SUCCESS", load(9101L, "cdm_electronic_sign_deal").getString("ebstatus"));
        DynamicObject tradeBill = load(tradeBillId, "cdm_drafttradebill");
        assertEquals("success", tradeBill.getString("draftbilltranstatus"));
        assertEquals("success", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
    }

    @Test
    public void wholeEndorsementCompletesTheEndorsersTradeBill() {
        endorseAndSignIn("100000", "1-10000000", "offlinesignin");
        assertReceivedAndTradeBillCompleted("1-10000000");
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertEquals("endorsed", draft.getString("draftbillstatus"));
        assertEquals("success", draft.getString("draftbilltranstatus"));
    }

    @Test
    public void partEndorsementCompletesTheEndorsersTradeBill() {
        // Marks 7001 as split over the full range 1-10000000 with 10000000 flags, so a part
        // endorsement can carve out a sub-range.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,issplit:true,subbillrange:'1-10000000',subbillstartflag:1,subbillendflag:10000000,subbillquantity:10000000}]"));
        endorseAndSignIn("40000", "1-4000000", "offlinesignin");
        assertReceivedAndTradeBillCompleted("1-4000000");
        assertDraftSplit("1-4000000", "4000001-10000000");
    }

    /** 华南分公司在银行签收后取回结果（批量同步）：背书方的电票按签收区间拆分，业务处理单仍按交易金额找到并完成。 */
    @Test
    public void partEndorsementSignedAtTheBankCompletesTheEndorsersTradeBillOnTheFetchedResult() {
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,issplit:true,subbillrange:'1-10000000',subbillstartflag:1,subbillendflag:10000000,subbillquantity:10000000}]"));
        // Here the receiver signs at the bank and then fetches the result, instead of signing
        // offline.
        endorseAndSignIn("27000", "1-2700000", "notesignin", "querynotereceivable");
        assertReceivedAndTradeBillCompleted("1-2700000");
        assertDraftSplit("1-2700000", "2700001-10000000");
    }

    /** 带分的交易金额：取回结果后按 locamt 找到业务处理单，分录标为不需再生成收票。 */
    @Test
    public void partEndorsementOfCentsSignedAtTheBankMarksTheTradeEntry() {
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,issplit:true,subbillrange:'1-10000000',subbillstartflag:1,subbillendflag:10000000,subbillquantity:10000000}]"));
        // One flag stands for 0.01, since 100000 maps to 10000000 flags. An amount of 27000.5
        // therefore covers 2700050 flags, giving the range '1-2700050'.
        endorseAndSignIn("27000.5", "1-2700050", "notesignin", "querynotereceivable");
        assertReceivedAndTradeBillCompleted("1-2700050");
        assertTrue(load(tradeBillId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getBoolean("isnotneedgen"));
    }

    /** 背书的子票区间拆出为已背书的票据，其余仍在手。 */
    private static void assertDraftSplit(String endorsed, String rest) {
        // After a part endorsement, bill 7001 keeps only the remaining range and stays
        // 'registered'. A separate row for company 100 with the same number and the endorsed range
        // holds the 'endorsed' status.
        DynamicObject draft = load(7001L, "cdm_receivablebill");
        assertEquals(rest, draft.getString("subbillrange"));
        assertEquals("registered", draft.getString("draftbillstatus"));
        DynamicObject part = QueryServiceHelper.queryOne("cdm_receivablebill", "draftbillstatus", new QFilter[]{new QFilter("company", "=", 100L),
                new QFilter("draftbillno", "=", NOTE), new QFilter("subbillrange", "=", endorsed)});
        assertEquals("endorsed", part.getString("draftbillstatus"));
    }
}
