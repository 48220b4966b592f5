/*
 * Tests the noticeclaim operation on cdm_electronic_sign_deal, which creates cas_claimcenterbill
 * records for waiting drafts whose notice rule matches. setUp saves two enabled rules. R1 covers
 * org 100, filters on amount of at least 20000 and notifies user 10001. R2 has no org entry and
 * notifies user 10002. Tests save drafts with ele, run the operation, and read back the claim
 * bills' sourceid through claimed to see which drafts were claimed.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票通知认领：按适用组织（或全部组织）的电票通知规则，条件相符的待签收票据下推认领通知单。 */
public class EleDraftNoticeClaimTest {
    /**
     * The arguments fill id, id, company and amount in that order. The trailing %s has no comma in
     * front of it, so extras must begin with a comma or be empty.
     */
    private static final String ELE = "{id:%d,billno:'E%d',billstatus:'C',company:%d,rptype:'receivebill',drafttype:'AC01',amount:%d,"
            + "currency:1,datasource:'bank',ticketstatus:'recite',querydrafttype:'reply'%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // The filter goes into e_datafilter_TAG as a JSON string. With amount >= 20000, draft 1 at
        // 50000 matches and draft 2 at 8000 does not.
        String filter = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">=\",\"value\":\"20000\"}]}}";
        assertTrue(TestBills.op("save", "cdm_ele_notice_rule", "[{id:61,number:'R1',name:'华东',enable:true,org_entry:[{u_org:100}],"
                + "rule_entity:[{e_rulesname:'大额',e_handlescheme:'noticeclaim',e_notifische:'S01',e_datafilter_TAG:'" + filter + "',"
                + "e_savenotifi_TAG:'{\"userids\":[10001]}'}]}]").isSuccess());
        // R2 has no org_entry rows, and the test treats it as the rule for every org. Draft 3 at
        // org 101 relies on it.
        assertTrue(TestBills.op("save", "cdm_ele_notice_rule", "[{id:62,number:'R2',name:'全部组织',enable:true,rule_entity:[{e_rulesname:'全部',e_handlescheme:'noticeclaim',e_notifische:'S01',"
                + "e_savenotifi_TAG:'{\"userids\":[10002]}'}]}]").isSuccess());
    }

    private static void ele(long id, long org, int amount, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ELE, id, id, org, amount, more) + "]").isSuccess());
    }

    /**
     * Sorting the sourceid strings keeps the assertions independent of query order. Each claim
     * bill's sourceid is the id of the draft it came from.
     */
    private static List<String> claimed() {
        return QueryServiceHelper.query("cas_claimcenterbill", "sourceid", null).stream()
                .map(row -> row.getString("sourceid")).sorted().collect(Collectors.toList());
    }

    @Test
    public void noticeClaimPushesClaimBillsWhereRuleMatches() {
        ele(1, 100, 50000, "");
        ele(2, 100, 8000, "");
        ele(3, 101, 100, "");
        // Draft 4 already has a tradetype, which is why the claim operation refuses it.
        ele(4, 100, 60000, ",tradetype:'notesignin',ebstatus:'BANK_FAIL'");
        OperationResult result = TestBills.op("noticeclaim", "cdm_electronic_sign_deal", 1L, 2L, 3L, 4L);
        assertEquals("只有操作类型为空才能操作通知认领。", result.getMessage());
        // Draft 2 passes validation and counts as a success even though no claim bill is made for
        // it.
        assertEquals("[1, 2, 3]", result.getSuccessPkIds().toString());
        // 2 不符合本组织规则的条件，也不再找全部组织的规则；3 的组织没有规则，用全部组织的规则
        assertEquals("[1, 3]", claimed().toString());
    }

    @Test
    public void noticeClaimRefusesMixedSignOpinions() {
        ele(1, 100, 50000, "");
        ele(2, 100, 50000, ",signopinion:'sign'");
        OperationResult result = TestBills.op("noticeclaim", "cdm_electronic_sign_deal", 1L, 2L);
        assertFalse(result.isSuccess());
        // Draft 1 has no signopinion and draft 2 has 'sign'. The whole batch fails and no claim
        // bill is written.
        assertEquals("不支持多个“签收意见”批量“通知认领”。", result.getMessage());
        assertEquals(0, claimed().size());
    }

    /** 规则有名称但没有通知配置：该票据不通知认领，其余照常。 */
    @Test
    public void noticeClaimSkipsARuleWithoutNotifiedUsers() {
        // Saving id 62 again without e_savenotifi_TAG leaves R2 with no users to notify. Draft 3
        // then goes unclaimed while the operation still reports success.
        assertTrue(TestBills.op("save", "cdm_ele_notice_rule", "[{id:62,number:'R2',name:'全部组织',enable:true,rule_entity:[{e_rulesname:'全部',"
                + "e_handlescheme:'noticeclaim',e_notifische:'S01'}]}]").isSuccess());
        ele(1, 100, 50000, "");
        ele(3, 101, 100, "");
        OperationResult result = TestBills.op("noticeclaim", "cdm_electronic_sign_deal", 1L, 3L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("[1]", claimed().toString());
    }
}
