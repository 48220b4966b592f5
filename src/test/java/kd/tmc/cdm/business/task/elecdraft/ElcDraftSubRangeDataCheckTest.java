/*
 * Tests the data check that compares each receivable draft's sub-bill range with the range on the
 * electronic draft it came from. It writes a failed result to ai_datacheckresult, naming the
 * drafts that differ. The check runs twice: once with no electronic drafts, and once after they
 * are saved.
 */
package kd.tmc.cdm.business.task.elecdraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 数据检查：应收票据与其来源电票的子票区间不一致时登记检查结果。 */
public class ElcDraftSubRangeDataCheckTest {

    @Test
    public void checkReportsDraftsWhoseSubRangeDiffersFromEDraft() {
        TestBills.resetWithBaseData();
        // Drafts RB-1, RB-2 and RB-3 point through sourcebillid to electronic drafts 11, 12 and
        // 13.
        assertTrue(TestBills.op("save", "cdm_draftbillf7", "[{id:1,billno:'RB-1',company:100,rptype:'receivebill',subbillrange:'1-3000',sourcebillid:11},"
                + "{id:2,billno:'RB-2',company:100,rptype:'receivebill',subbillrange:'1-1000',sourcebillid:12},"
                + "{id:3,billno:'RB-3',company:100,rptype:'receivebill',subbillrange:'0',sourcebillid:13}]").isSuccess());
        assertTrue(new ElcDraftSubRangeDataCheck().execute());
        // With no electronic drafts saved yet, the check records no result at all.
        assertEquals(0, results().size());

        // E1 matches RB-1, E2's range differs from RB-2's, and E3 has no range while RB-3's is
        // '0'.
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:11,billno:'E1',company:100,subrange:'1-3000'},"
                + "{id:12,billno:'E2',company:100,subrange:'1-500'},{id:13,billno:'E3',company:100}]").isSuccess());
        assertTrue(new ElcDraftSubRangeDataCheck().execute());
        DynamicObjectCollection results = results();
        // Only RB-2 is reported, so RB-3's '0' against a missing range is not counted as a
        // mismatch.
        assertEquals(1, results.size());
        assertEquals("cdm", results.get(0).getString("appnumber"));
        assertFalse(results.get(0).getBoolean("passed"));
        assertEquals("电票子票区间与应收票据子票区间是否一致数据检查，存在不一致数据【RB-2】，数量为【1】，请检查。", results.get(0).getString("message"));
    }

    private static DynamicObjectCollection results() {
        return QueryServiceHelper.query("ai_datacheckresult", "appnumber,passed,message",
                new QFilter[]{new QFilter("checknumber", "=", "elc_draft_subrange_data_check")});
    }
}
