/*
 * Tests QueryNoteReceivableAutoTask, which syncs bank results for e-drafts still in processing. A
 * successful sign-in becomes a receivable draft, while an endorsement waiting for the other party
 * stays in processing. The test submits sign-in for deal 1 and endorsement for deal 2, runs the
 * task, and checks both deals and the receivable count.
 */
package kd.tmc.cdm.business.task.elecdraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票更新操作结果（应收电票）：处理中的银企电票按批次同步交易结果，签收成功的入库为应收票据。 */
public class EleQueryNoteReceivableAutoTaskTest {

    private static DynamicObject ele(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_electronic_sign_deal");
    }

    @Test
    public void taskSyncsSignInAndLeavesPendingEndorsement() {
        TestBills.resetWithBaseData();
        // Bank draft 71 (N1) is awaiting sign-in, and 72 (N2) is already signed and held by the
        // same account.
        assertTrue(TestBills.op("save", "bank_eledraft", "[{id:71,noteno:'N1',isnewecds:'1',drafttype:'AC01',amount:600,issuedate:'2026-12-01',"
                + "duedate:'2027-06-01',notestatus:'recite',holdername:'华东资金中心',holderaccno:'6222001',pendingop:'10',pendingfromname:'甲公司',"
                + "pendingfromacct:'31001',prevstatus:'recitesigned'},{id:72,noteno:'N2',isnewecds:'1',drafttype:'AC01',amount:300,"
                + "issuedate:'2026-12-01',duedate:'2027-06-01',notestatus:'recitesigned',holdername:'华东资金中心',holderaccno:'6222001'}]").isSuccess());
        String ele = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:%d,currency:1,"
                + "applicantacctext:'6222001',datasource:'bank',%s}";
        // Deal 2 carries the counterparty name and account that the endorsement needs.
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ele, 1, 1, 600, "ticketstatus:'recite'") + ","
                + String.format(ele, 2, 2, 300, "notestatus:'CS03',cirstatus:'TF0301',oppaccname:'丙公司',oppaccno:'31003'") + "]").isSuccess());
        // Both operations must succeed first, so that both deals are in processing when the task
        // runs.
        assertTrue(TestBills.op("notesignin", "cdm_electronic_sign_deal", 1L).isSuccess());
        assertTrue(TestBills.op("noteendorse", "cdm_electronic_sign_deal", 2L).isSuccess());

        new QueryNoteReceivableAutoTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject signed = ele(1);
        assertEquals("BANK_SUCCESS", signed.getString("ebstatus"));
        assertEquals("recitesigned", signed.getString("ticketstatus"));
        // The new receivable is found through the deal's sourceid, and it points back with
        // sourcebillid 1.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(signed.getLong("sourceid"), "cdm_receivablebill");
        assertEquals("N1", rec.getString("draftbillno"));
        assertEquals(1L, rec.getLong("sourcebillid"));
        // 背书待对方签收：仍在银行处理中，不入库为新的应收票据
        assertEquals("BANK_PROCESSING", ele(2).getString("ebstatus"));
        // With a null filter every receivable is loaded, so exactly one means deal 2 created none.
        assertEquals(1, BusinessDataServiceHelper.load("cdm_receivablebill", "id", null).length);
    }
}
