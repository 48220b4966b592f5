/*
 * Tests the autogenrecbill operation on receivable drafts. Each test resets base data and saves
 * bill type 410. It then sets the allowed-status parameter through allowStatus, saves
 * cdm_recbill_noticerule rules, and saves drafts built from the DRAFT template. It runs the
 * operation on several ids and checks the success ids, the per-draft messages from
 * ReceivableBillLedgerTest.messages, any cas_recbill generated with the draft as sourcebillid, and
 * the rectype and rulename written back on the draft. allowStatus is also used by the match test.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据按规则生单（autogenrecbill）：符合通知规则"生单"分录的票据下推保存收款单，记下生单方式与规则名。 */
public class ReceivableAutoGenRecBillTest {
    /**
     * Format arguments are id, amount, status and extra, and %<d repeats the previous argument.
     * For example, draft(7401, 100000, ...) gives billno YS-7401, draftbillno NO-7401 and
     * availableamount 100000. extra is appended as is, so it must be empty or start with a comma.
     */
    static final String DRAFT = "{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
            + "draftbillno:'NO-%<d',amount:%d,availableamount:%<d,draftbillstatus:'%s',bizdate:'2026-12-01',delivername:'上海甲公司'%s}";
    /**
     * A single rule entry with scheme genrecbill whose filter requires amount >= 50000. Its entry
     * name becomes the tail of the draft's rulename.
     */
    static final String GEN_ROW = "{e_rulesname:'五万以上生单',e_handlescheme:'genrecbill',e_datafilter_TAG:"
            + "'{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">=\",\"value\":\"50000\"}]}}'}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
    }

    /**
     * Writes org 100's noticeclaimallowstatus parameter as a comma-separated status list. With no
     * value saved, no status qualifies, as the second test shows.
     */
    static void allowStatus(String statuses) {
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:100,name:'noticeclaimallowstatus',value:'" + statuses + "'}]");
    }

    static String draft(long id, int amount, String status, String extra) {
        return String.format(DRAFT, id, amount, status, extra);
    }

    /**
     * Selects receipts whose sourcebillid equals the draft id, that is, receipts produced from
     * that draft, with the fields the first test checks.
     */
    private static DynamicObjectCollection receipts(long draftId) {
        return QueryServiceHelper.query("cas_recbill", "id,billstatus,actrecamt,settletnumber,draftbill.fbasedataid",
                new QFilter[]{new QFilter("sourcebillid", "=", draftId)});
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
    }

    @Test
    public void matchingDraftGetsASavedReceipt() {
        allowStatus("registered,pledged");
        TestBills.op("save", "cdm_recbill_noticerule", "[{id:9301,number:'SC-01',name:'票据生单规则',enable:'1',org_entry:[{u_org:100}],"
                + "rule_entity:[" + GEN_ROW + "]}]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7401, 100000, "registered", "") + "," + draft(7402, 20000, "registered", "")
                + "," + draft(7403, 60000, "endorsed", "") + "," + draft(7404, 70000, "registered", ",claimnoticebillno:'RL-7404'") + "]");

        // 7401 (100000) and 7402 (20000) both succeed, though only 7401 passes the 50000 filter.
        // 7403 is refused because endorsed is not in the allowed list, and 7404 because
        // claimnoticebillno is already set.
        OperationResult result = TestBills.op("autogenrecbill", "cdm_receivablebill", 7401L, 7402L, 7403L, 7404L);
        assertEquals(Arrays.asList(7401L, 7402L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("NO-7403票据状态不支持单据转换生单。", "NO-7404已发起过收款认领通知，不能操作单据转换生单。"),
                ReceivableBillLedgerTest.messages(result));

        // The receipt from 7401 is only saved (status A). It takes the draft amount as actrecamt
        // and the draft number as settletnumber, and it links back to the draft. The draft gets
        // rectype 3 and a rulename made of rule name and entry name joined with underscores.
        DynamicObjectCollection receipt = receipts(7401L);
        assertEquals(1, receipt.size());
        assertEquals("A", receipt.get(0).getString("billstatus"));
        assertEquals(0, receipt.get(0).getBigDecimal("actrecamt").compareTo(new BigDecimal("100000")));
        assertEquals("NO-7401", receipt.get(0).getString("settletnumber"));
        assertEquals(7401L, receipt.get(0).getLong("draftbill.fbasedataid"));
        assertEquals("3", load(7401L).getString("rectype"));
        assertTrue(load(7401L).getString("rulename").startsWith("票据生单规则_"));
        assertTrue(load(7401L).getString("rulename").endsWith("_五万以上生单"));
        // 金额不满足规则条件：不生单，生单方式仍为空
        assertTrue(receipts(7402L).isEmpty());
        assertEquals("", load(7402L).getString("rectype"));
    }

    @Test
    public void draftsAlreadyLinkedOrNotAllowedAreRefused() {
        TestBills.op("save", "cdm_recbill_noticerule", "[{id:9301,number:'SC-01',name:'票据生单规则',enable:'1',org_entry:[{u_org:100}],"
                + "rule_entity:[" + GEN_ROW + "]}]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7411, 60000, "registered", "") + "," + draft(7412, 60000, "registered", "")
                + "," + draft(7413, 60000, "registered", ",rectype:'1'") + "]");
        // Receipt 8411 (status A) links 7411, and receipt 8412 (status D) links 7412. 7413 has no
        // receipt but already carries rectype 1.
        TestBills.op("save", "cas_recbill", "[{id:8411,billno:'SK-8411',billstatus:'A',org:100,actrecamt:60000,draftbill:[{fbasedataid:7411}]},"
                + "{id:8412,billno:'SK-8412',billstatus:'D',org:100,actrecamt:60000,draftbill:[{fbasedataid:7412}]}]");

        // 参数"允许认领状态"未设置：任何状态都不能生单
        OperationResult refused = TestBills.op("autogenrecbill", "cdm_receivablebill", 7412L);
        assertEquals(Arrays.asList("NO-7412票据状态不支持单据转换生单。"), ReceivableBillLedgerTest.messages(refused));

        allowStatus("registered");
        // With registered allowed, only 7412 succeeds. 7411 is refused because it is linked to a
        // non-voided receipt, and 7413 because its rectype is set; both get the same
        // already-linked message.
        OperationResult result = TestBills.op("autogenrecbill", "cdm_receivablebill", 7411L, 7412L, 7413L);
        assertEquals(Arrays.asList(7412L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("NO-7411已关联收款，不能操作单据转换生单。", "NO-7413已关联收款，不能操作单据转换生单。"),
                ReceivableBillLedgerTest.messages(result));
        // 只被作废（D）的收款单引用的票据照常生单
        assertEquals(1, receipts(7412L).size());
        assertTrue(receipts(7411L).isEmpty());
    }

    @Test
    public void disabledOrgRuleFallsBackToTheRuleForAllOrgs() {
        allowStatus("registered");
        // Rule 9301 for org 100 is disabled and rule 9302 only notifies, so the generating entry
        // comes from 9303, which has no org_entry. The rulename prefix then shows which rule was
        // used.
        TestBills.op("save", "cdm_recbill_noticerule", "[{id:9301,number:'SC-01',name:'停用的本组织规则',enable:'0',org_entry:[{u_org:100}],"
                + "rule_entity:[" + GEN_ROW + "]},"
                + "{id:9302,number:'SC-02',name:'只通知的本组织规则',enable:'1',org_entry:[{u_org:100}],rule_entity:[{e_rulesname:'通知',e_handlescheme:'noticeclaim'}]},"
                + "{id:9303,number:'SC-03',name:'全部组织规则',enable:'1',rule_entity:[" + GEN_ROW + "]}]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7421, 80000, "registered", "") + "]");

        assertTrue(TestBills.op("autogenrecbill", "cdm_receivablebill", 7421L).isSuccess());
        assertEquals(1, receipts(7421L).size());
        assertTrue(load(7421L).getString("rulename").startsWith("全部组织规则_"));
    }
}
