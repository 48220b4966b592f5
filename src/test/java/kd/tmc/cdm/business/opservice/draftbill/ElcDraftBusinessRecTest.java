/*
 * Tests the receiving-side business operations on electronic drafts against bank_eledraft.
 * Operations go through the bank simulation and write the bank's result back to the electronic
 * row; validations refuse rows before they reach the bank. setUp seeds bank draft 71 (N1, pending
 * sign-in to account 6222001) and 72 (N2, held, range 1-60000). ele saves electronic rows whose
 * billno is N<id>, so row 1 matches N1 and row 3 names N3, which the bank does not have.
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

/** 电票收票业务操作：签收、背书等提交银行，银行受理结果回写电票；提交前的校验。 */
public class ElcDraftBusinessRecTest {
    /**
     * The id fills both id and billno, and the last slot appends per-test fields. Every row is a
     * receivable on account 200 with applicant account 6222001.
     */
    private static final String ELE = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:600,"
            + "currency:1,draftaccount:200,applicantacctext:'6222001',datasource:'bank',%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // 银行：N1 由甲公司背书给本单位待签收；N2 新一代票据由本单位持有
        assertTrue(TestBills.op("save", "bank_eledraft", "[{id:71,noteno:'N1',isnewecds:'1',drafttype:'AC01',amount:600,issuedate:'2026-12-01',"
                + "duedate:'2027-06-01',notestatus:'recite',holdername:'华东资金中心',holderaccno:'6222001',pendingop:'10',pendingfromname:'甲公司',"
                + "pendingfromacct:'31001',prevstatus:'recitesigned'},{id:72,noteno:'N2',isnewecds:'0',grdbag:true,drafttype:'AC01',amount:600,"
                + "issuedate:'2026-12-01',duedate:'2027-06-01',startno:1,endno:60000,notestatus:'CS03',cirstatus:'TF0301',holdername:'华东资金中心',"
                + "holderaccno:'6222001'}]").isSuccess());
    }

    private static void ele(long id, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ELE, id, id, more) + "]").isSuccess());
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void signInAndEndorseGoToBank() {
        ele(1, "ticketstatus:'recite',querydrafttype:'reply'");
        ele(3, "ticketstatus:'recite',querydrafttype:'reply'");
        // Row 3 fails at the bank, so the batch reports failure. Row 1 is still submitted, and the
        // bank's holder account, status and pending operation change for N1.
        OperationResult signIn = TestBills.op("notesignin", "cdm_electronic_sign_deal", 1L, 3L);
        assertFalse(signIn.isSuccess());
        // The double space comes from row 3 having no sub-range.
        assertEquals("票据N3：本行没有票号为 N3、子票区间为  的电票。", signIn.getMessage());
        DynamicObject signed = load("cdm_electronic_sign_deal", 1);
        assertEquals("notesignin", signed.getString("tradetype"));
        assertEquals("BANK_PROCESSING", signed.getString("ebstatus"));
        assertEquals("6222001", load("bank_eledraft", 71).getString("holderaccno"));
        assertEquals("recitesigned", load("bank_eledraft", 71).getString("notestatus"));
        assertEquals("", load("bank_eledraft", 71).getString("pendingop"));
        DynamicObject refused = load("cdm_electronic_sign_deal", 3);
        assertEquals("BANK_FAIL", refused.getString("ebstatus"));
        // The bank's refusal is stored on the row as BANK_FAIL with the bank message. The
        // operation's message prefixes it with the draft number.
        assertEquals("本行没有票号为 N3、子票区间为  的电票。", refused.getString("bankmsg"));

        ele(2, "notestatus:'CS03',cirstatus:'TF0301',subrange:'1-60000',grdbag:true,querydrafttype:'hold',oppaccname:'丙公司',oppaccno:'31003'");
        // Endorsing row 2 moves N2 to the counterparty account 31003 at the bank and records
        // 6222001 as the account it came from.
        OperationResult endorse = TestBills.op("noteendorse", "cdm_electronic_sign_deal", 2L);
        assertTrue(endorse.getMessage(), endorse.isSuccess());
        assertEquals("noteendorse", load("cdm_electronic_sign_deal", 2).getString("tradetype"));
        DynamicObject bank = load("bank_eledraft", 72);
        assertEquals("31003", bank.getString("holderaccno"));
        assertEquals("6222001", bank.getString("pendingfromacct"));
    }

    @Test
    public void businessOpsRefusedBeforeReachingBank() {
        ele(1, "ticketstatus:'recite',ebstatus:'BANK_PROCESSING',tradetype:'notesignin'");
        ele(2, "ticketstatus:'recite',datasource:'manual'");
        ele(3, "ticketstatus:'recite',signnoticebill:'RN-1'");
        ele(4, "ticketstatus:'recitesigned'");
        // Each row trips a different check: 1 still awaits a bank result, 2 is manual data, 3 has
        // a notice bill, and 4 is not pending sign-in. The messages follow id order and none
        // succeeds.
        OperationResult signIn = TestBills.op("notesignin", "cdm_electronic_sign_deal", 1L, 2L, 3L, 4L);
        assertEquals("请先更新操作结果后再进行下次操作\n数据来源为非银企接口的请操作手工签收\n"
                + "未完成通知认领的待签收票据不能操作签收或拒收。\n非待签收电票状态", signIn.getMessage());
        assertEquals(0, signIn.getSuccessPkIds().size());
        // 不得转让撤销：要不可转让且交易成功
        ele(5, "notestatus:'CS03',cirstatus:'TF0301',subrange:'1-60000',ebstatus:'BANK_SUCCESS'");
        // Row 5 has circulation status TF0301, so the non-transferable cancel is refused.
        assertEquals("只能对流通标识为不可转让且交易成功的数据撤销。",
                TestBills.op("nonnegotiablecancle", "cdm_electronic_sign_deal", 5L).getMessage());
        // 撤销：新一代票据流通标识须为已锁定，否则整批不办
        OperationResult cancel = TestBills.op("notecancle", "cdm_electronic_sign_deal", 5L);
        // The refused cancel leaves tradetype empty, showing the row never reached the bank.
        assertEquals("票据流通标识为“已锁定”才可以撤销。", cancel.getMessage());
        assertEquals("", load("cdm_electronic_sign_deal", 5).getString("tradetype"));
    }

    @Test
    public void guaranteeAndNonNegotiableCancelDoneAtBank() {
        // Bank draft 74 (N4) has circulation status TF0303 and transfer flag EM01, which row 4
        // targets for the non-transferable cancel.
        assertTrue(TestBills.op("save", "bank_eledraft", "[{id:74,noteno:'N4',isnewecds:'0',grdbag:true,drafttype:'AC01',amount:600,issuedate:'2026-12-01',"
                + "duedate:'2027-06-01',startno:1,endno:60000,notestatus:'CS03',cirstatus:'TF0303',transferflag:'EM01',holdername:'华东资金中心',"
                + "holderaccno:'6222001'}]").isSuccess());
        ele(2, "notestatus:'CS03',cirstatus:'TF0301',subrange:'1-60000',grdbag:true,querydrafttype:'hold',oppaccname:'丁担保公司',oppaccno:'31005'");
        ele(4, "notestatus:'CS03',cirstatus:'TF0303',subrange:'1-60000',grdbag:true,querydrafttype:'hold',ebstatus:'BANK_SUCCESS',istransfer:'0'");
        // Guarantee on row 2 applies to N2, and the non-transferable cancel on row 4 applies to
        // N4.
        assertTrue(TestBills.op("guarantee", "cdm_electronic_sign_deal", 2L).isSuccess());
        assertTrue(TestBills.op("nonnegotiablecancle", "cdm_electronic_sign_deal", 4L).isSuccess());
        // 银行当场办结：保证人记入背面；去掉不得转让标记
        DynamicObject side = load("bank_eledraft", 72).getDynamicObjectCollection("sides").get(0);
        assertEquals("12", side.getString("businesscode"));
        assertEquals("丁担保公司", side.getString("opponentname"));
        assertEquals("EM00", load("bank_eledraft", 74).getString("transferflag"));
        assertEquals("TF0301", load("bank_eledraft", 74).getString("cirstatus"));
        // 更新操作结果：交易成功，可转让；电票没有关联的应收票据，也不新建
        assertTrue(TestBills.op("querynotereceivable", "cdm_electronic_sign_deal", 2L, 4L).isSuccess());
        assertEquals("BANK_SUCCESS", load("cdm_electronic_sign_deal", 2).getString("ebstatus"));
        DynamicObject cancelled = load("cdm_electronic_sign_deal", 4);
        assertEquals("BANK_SUCCESS", cancelled.getString("ebstatus"));
        assertEquals("TF0301", cancelled.getString("cirstatus"));
        assertEquals("1", cancelled.getString("istransfer"));
        assertEquals(0, BusinessDataServiceHelper.load("cdm_receivablebill", "id", null).length);
    }
}
