/*
 * Tests offline sign-in and offline reject on cdm_electronic_sign_deal. Each test resets base
 * data, saves manual sign-deal drafts from a shared template, runs offlinesignin or offlinereject,
 * and reloads records to check fields. A successful sign-in is expected to update the sign-deal
 * record and produce a cdm_receivablebill reached through the record's sourceid. The allocation
 * tests also set up an internal endorsement and check that signing the receiving side completes
 * it.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票线下签收与线下拒收。 */
public class EleDraftOfflineSignInTest {
    /**
     * The first two %d both take the id, so id 11 gives billno N11. The template ends with a comma
     * before %s, so extra fields are required.
     */
    private static final String SIGN = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:500,"
            + "currency:1,draftaccount:200,datasource:'manual',querydrafttype:'reply',%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
    }

    private static void sign(long id, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(SIGN, id, id, more) + "]").isSuccess());
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_electronic_sign_deal");
    }

    @Test
    public void offlineSignInSignsAndStoresReceivable() {
        sign(1, "ticketstatus:'recite'");
        // Draft 2 has no ticketstatus and uses the newer notestatus and cirstatus pair instead.
        // subrange and grdbag are given only for this form.
        sign(2, "notestatus:'CS02',cirstatus:'TF0101',subrange:'1-50000',grdbag:true");
        OperationResult result = TestBills.op("offlinesignin", "cdm_electronic_sign_deal", 1L, 2L);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject old = load(1);
        assertEquals("recitesigned", old.getString("ticketstatus"));
        assertEquals("notesignin", old.getString("tradetype"));
        assertEquals("BANK_SUCCESS", old.getString("ebstatus"));
        assertEquals("hold", old.getString("querydrafttype"));
        // bankmsg joins the operator name, administrator here, with fixed text.
        assertEquals("administrator 离线签收", old.getString("bankmsg"));
        // The record's sourceid points at the receivable created by the sign-in. That receivable
        // takes draftbillno from the sign-deal's billno and its own billno from the record's
        // sourcenumber.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(old.getLong("sourceid"), "cdm_receivablebill");
        assertEquals("N1", rec.getString("draftbillno"));
        assertEquals(old.getString("sourcenumber"), rec.getString("billno"));
        assertEquals("recitesigned", rec.getString("eledraftstatus"));
        // 新一代票据：票据状态与流通标识改为已签收、可流通
        DynamicObject ecds = load(2);
        assertEquals("CS03", ecds.getString("notestatus"));
        assertEquals("TF0301", ecds.getString("cirstatus"));
        // The sub-range of the newer-form draft is copied into the receivable's subbillrange.
        assertEquals("1-50000", BusinessDataServiceHelper.loadSingle(ecds.getLong("sourceid"), "cdm_receivablebill").getString("subbillrange"));
    }

    @Test
    public void offlineSignInAndRejectRefuseBillsNotWaiting() {
        // Each draft trips one refusal. Draft 1 is already signed, 2 is destroyed, 3 is sent back,
        // 4 already has a trade type, 5 has a sign notice bill but no finished claim, and 6 is a
        // newer-form draft.
        sign(1, "ticketstatus:'recitesigned'");
        sign(2, "ticketstatus:'destroy'");
        sign(3, "ticketstatus:'recite',backflag:'1'");
        sign(4, "ticketstatus:'recite',tradetype:'notesignin',ebstatus:'BANK_FAIL'");
        sign(5, "ticketstatus:'recite',signnoticebill:'RN-1'");
        sign(6, "notestatus:'CS05',cirstatus:'TF0501',subrange:'1-50000'");
        // Both operations are expected to give the same messages in id order. The sixth line
        // repeats the destroyed message for draft 6.
        for (String op : new String[]{"offlinesignin", "offlinereject"}) {
            OperationResult result = TestBills.op(op, "cdm_electronic_sign_deal", 1L, 2L, 3L, 4L, 5L, 6L);
            assertFalse(result.isSuccess());
            assertEquals("非待签收电票状态\n票据已作废不能进行业务操作\n已打回的票据不能进行业务操作\n该票据不能操作签收或拒收\n"
                    + "未完成通知认领的待签收票据不能操作签收或拒收。\n票据已作废不能进行业务操作", result.getMessage());
        }
        // The failed batch changes nothing: draft 1 keeps its status and draft 3's tradetype stays
        // empty.
        assertEquals("recitesigned", load(1).getString("ticketstatus"));
        assertEquals("", load(3).getString("tradetype"));
    }

    @Test
    public void signNoticeParameterNeedsMatchingOpinion() {
        // Turns on the cdm parameter checksignnotice for org 1001. After that, sign-in needs
        // signopinion 'sign', so draft 1 (reject) is refused and draft 2 passes.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'checksignnotice',value:'true'}]");
        sign(1, "ticketstatus:'recite',signopinion:'reject'");
        sign(2, "ticketstatus:'recite',signopinion:'sign'");
        OperationResult signIn = TestBills.op("offlinesignin", "cdm_electronic_sign_deal", 1L, 2L);
        assertEquals("系统参数控制签收通知单同意签收时才能签收票据", signIn.getMessage());
        assertEquals("[2]", signIn.getSuccessPkIds().toString());
        // Draft 1's opinion is 'reject', so the parameter does not block offline reject.
        OperationResult reject = TestBills.op("offlinereject", "cdm_electronic_sign_deal", 1L);
        assertTrue(reject.getMessage(), reject.isSuccess());
    }

    /** 华南分公司把持有的 N11 按 amount 背书给华东资金中心（内部调票），业务处理单来自调票；华东资金中心线下签收。 */
    private OperationResult signInAllocationEndorsement(String amount) {
        // Company 101's holding of N11. The tests later load id 31 as cdm_receivablebill to check
        // its status.
        TestBills.op("save", "cdm_draftbillf7", "[{id:31,billno:'RB-31',billstatus:'C',company:101,rptype:'receivebill',draftbillno:'N11',amount:" + amount + "}]");
        // Trade bill 41 comes from cdm-draftallocate and has one entry for draft 31 at the same
        // amount. After sign-in its entry is expected to have isnotneedgen set.
        TestBills.op("save", "cdm_drafttradebill", "[{id:41,billno:'TB-41',billstatus:'C',isrepay:'0',electag:true,source:'cdm-draftallocate',"
                + "entrys:[{draftbill:31,billamt:" + amount + "}]}]");
        // The endorsing side is record 12, a noteendorse in BANK_PROCESSING. It shares billno N11
        // with the receiving record 11 and points at receivable 31 through sourceid.
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:12,billno:'N11',billstatus:'C',company:101,rptype:'receivebill',"
                + "amount:" + amount + ",locamt:" + amount + ",querydrafttype:'hold',tradetype:'noteendorse',ticketstatus:'recite',ebstatus:'BANK_PROCESSING',sourceid:31}]").isSuccess());
        // preholdername names the endorsing company on the receiving record.
        sign(11, "ticketstatus:'recite',preholdername:'华南分公司'");
        return TestBills.op("offlinesignin", "cdm_electronic_sign_deal", 11L);
    }

    @Test
    public void offlineSignInCompletesInternalAllocationEndorsement() {
        OperationResult result = signInAllocationEndorsement("500");
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject endorsed = load(12);
        assertEquals("recitesigned", endorsed.getString("ticketstatus"));
        assertEquals("BANK_SUCCESS", endorsed.getString("ebstatus"));
        assertEquals("recitesigned", BusinessDataServiceHelper.loadSingle(31L, "cdm_receivablebill").getString("eledraftstatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(41L, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getBoolean("isnotneedgen"));
        // 收到的票据标为调票来的
        assertTrue(BusinessDataServiceHelper.loadSingle(load(11).getLong("sourceid"), "cdm_receivablebill").getBoolean("isfromalloc"));
    }

    @Test
    public void offlineSignInCompletesInternalAllocationEndorsementOfCents() {
        // A fractional amount checks that the endorsement still matches when amounts carry cents.
        OperationResult result = signInAllocationEndorsement("500.5");
        assertTrue(result.getMessage(), result.isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(41L, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0).getBoolean("isnotneedgen"));
        assertTrue(BusinessDataServiceHelper.loadSingle(load(11).getLong("sourceid"), "cdm_receivablebill").getBoolean("isfromalloc"));
    }
}
