/*
 * Tests NoteSignInAutoTask, which submits bank sign-in for e-drafts that are from a bank source,
 * audited, still awaiting sign-in and not yet operated on. setUp saves bank-side drafts N1 and N2
 * that are awaiting sign-in. Each test saves sign deals with one field overridden, runs the task,
 * and then reads ebstatus and the bank notestatus.
 */
package kd.tmc.cdm.business.task.elecdraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票定时自动签收：银企来源、已审核、未操作过的待签收电票提交银行签收。 */
public class EleNoteSignInAutoTaskTest {
    /**
     * The template has a comma right before `%s`, so `more` must be a non-empty field such as
     * "remark:''", which also serves as a harmless filler.
     */
    private static final String ELE = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:600,"
            + "currency:1,applicantacctext:'6222001',datasource:'bank',ticketstatus:'recite',querydrafttype:'reply',%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // Both bank drafts are pending with op '10' and prevstatus recitesigned, the status a
        // successful sign-in moves them to.
        String bank = "{id:%d,noteno:'N%d',isnewecds:'1',drafttype:'AC01',amount:600,issuedate:'2026-12-01',duedate:'2027-06-01',notestatus:'recite',"
                + "holdername:'华东资金中心',holderaccno:'6222001',pendingop:'10',pendingfromname:'甲公司',pendingfromacct:'31001',prevstatus:'recitesigned'}";
        assertTrue(TestBills.op("save", "bank_eledraft", "[" + String.format(bank, 71, 1) + "," + String.format(bank, 72, 2) + "]").isSuccess());
    }

    private static void ele(long id, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ELE, id, id, more) + "]").isSuccess());
    }

    private static String ebStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_electronic_sign_deal").getString("ebstatus");
    }

    private static String bankStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bank_eledraft").getString("notestatus");
    }

    @Test
    public void taskSignsInPendingBankDrafts() {
        // Only deal 1 qualifies. Deal 2 is manual, deal 3 is not in status C, deal 4 is already
        // signed, and deal 5 was already operated on and failed.
        ele(1, "remark:''");
        ele(2, "datasource:'manual'");
        ele(3, "billstatus:'A'");
        ele(4, "ticketstatus:'recitesigned',notestatus:''");
        ele(5, "ebstatus:'BANK_FAIL',tradetype:'notesignin'");
        new NoteSignInAutoTask().execute(RequestContext.get(), new HashMap<>());
        // Deal 1 is submitted, so it stays in processing while bank draft 71 moves to
        // recitesigned.
        assertEquals("BANK_PROCESSING", ebStatus(1));
        assertEquals("recitesigned", bankStatus(71));
        // The concatenation is empty only if deals 2, 3 and 4 all have an empty ebstatus.
        assertEquals("", ebStatus(2) + ebStatus(3) + ebStatus(4));
        assertEquals("BANK_FAIL", ebStatus(5));
        // Bank draft 72 is left as it was, because deal 2 was skipped.
        assertEquals("recite", bankStatus(72));
    }

    @Test
    public void taskReportsBankRefusal() {
        // Deal 6 has note number N6, which matches no bank draft.
        ele(6, "remark:''");
        try {
            new NoteSignInAutoTask().execute(RequestContext.get(), new HashMap<>());
            fail();
        } catch (KDBizException e) {
            // The empty sub-bill range leaves two spaces in the message.
            assertEquals("票据N6：本行没有票号为 N6、子票区间为  的电票。", e.getMessage());
        }
        // The deal is still marked BANK_FAIL even though the task threw an exception.
        assertEquals("BANK_FAIL", ebStatus(6));
    }
}
