/*
 * Tests NoticeClaimAutoTask, which pushes claim notice bills for e-drafts awaiting sign-in that
 * match an enabled notice rule for their org. The rule uses a data filter of amount >= 20000. Six
 * drafts each break one condition except the first, and the test checks which source ids end up in
 * cas_claimcenterbill.
 */
package kd.tmc.cdm.business.task.elecdraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票自动通知认领：未操作、未通知过的待签收电票，按通知规则下推认领通知单。 */
public class EleNoticeClaimAutoTaskTest {
    /**
     * `%s` comes straight after querydrafttype with no comma, so each extra field must start with
     * a comma or be empty.
     */
    private static final String ELE = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:%d,"
            + "datasource:'bank',ticketstatus:'recite',querydrafttype:'reply'%s}";

    @Test
    public void taskPushesClaimBillsForUnnotifiedDrafts() {
        TestBills.resetWithBaseData();
        // The rule's data filter keeps only drafts with amount >= 20000.
        String filter = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">=\",\"value\":\"20000\"}]}}";
        assertTrue(TestBills.op("save", "cdm_ele_notice_rule", "[{id:61,number:'R1',name:'华东',enable:true,org_entry:[{u_org:100}],"
                + "rule_entity:[{e_rulesname:'大额',e_handlescheme:'noticeclaim',e_notifische:'S01',e_datafilter_TAG:'" + filter + "'}]}]").isSuccess());
        StringBuilder bills = new StringBuilder("[");
        // `more` and `amounts` are parallel, so bill i+1 gets amounts[i] and more[i]. Bill 2's
        // amount of 100 fails the filter.
        String[] more = {"", "", ",signnoticebill:'RN-1'", ",tradetype:'notesignin'", ",ebstatus:'BANK_FAIL'", ",querydrafttype:'hold'"};
        int[] amounts = {50000, 100, 50000, 50000, 50000, 50000};
        for (int i = 0; i < more.length; i++) {
            // A comma goes before every element except the first, which keeps the JSON array
            // valid.
            bills.append(i == 0 ? "" : ",").append(String.format(ELE, i + 1, i + 1, amounts[i], more[i]));
        }
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", bills.append("]").toString()).isSuccess());
        new NoticeClaimAutoTask().execute(RequestContext.get(), new HashMap<>());
        // 1 符合规则；2 不符合条件；3 已通知过；4、5 已操作；6 不是待签收
        assertEquals("[1]", QueryServiceHelper.query("cas_claimcenterbill", "sourceid", null).stream()
                .map(row -> row.getString("sourceid")).collect(Collectors.toList()).toString());
    }
}
