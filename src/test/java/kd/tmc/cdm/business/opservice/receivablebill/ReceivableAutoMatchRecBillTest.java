/*
 * Tests the automatchrecbill operation, which links receivable drafts to existing cas_recbill
 * receipts, and its use inside autogenrecbill. setUp resets base data, saves bill type 410 and two
 * settlement types, where 31 has settlementtype 1 and 33 does not, and allows status registered
 * for org 100. matchRule saves rule 9401 with the matching plan PLAN, a draft filter on
 * draftbilltype.settlementtype and a receipt filter on billstatus C. Receipts and drafts come from
 * format templates, and linkedDraft reads back which draft a receipt received. Results are judged
 * by that link, the receipt's settletnumber and draft-info row, and the draft's rectype and
 * rulename.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据按规则自动匹配（automatchrecbill）：按匹配规则把票据关联到已有收款单，票据记下生单方式 1 与规则名。 */
public class ReceivableAutoMatchRecBillTest {
    /**
     * Escaped JSON placed inside a double-quoted value in the rule data. It pairs draft amount
     * with receipt actrecamt, delivername with payername under like, and bizdate with bizdate
     * under diff with num 3. In the first test, a draft's delivername contained in a longer payer
     * name still matches.
     */
    private static final String PLAN = "[{\\\"recbillfields\\\":\\\"amount\\\",\\\"bizfields\\\":\\\"actrecamt\\\"},"
            + "{\\\"recbillfields\\\":\\\"delivername\\\",\\\"bizfields\\\":\\\"payername\\\",\\\"relation\\\":\\\"like\\\"},"
            + "{\\\"recbillfields\\\":\\\"bizdate\\\",\\\"bizfields\\\":\\\"bizdate\\\",\\\"relation\\\":\\\"diff\\\",\\\"num\\\":\\\"3\\\"}]";
    /**
     * Arguments are id (repeated into the SK- billno), bizdate, actrecamt, settletype id and payer
     * name. Every receipt has status C, so each one passes the rule's billstatus filter.
     */
    private static final String RECEIPT = "{id:%d,billno:'SK-%<d',billstatus:'C',org:100,currency:1,bizdate:'%s',actrecamt:%d,settletype:%d,payername:'%s'}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        TestBills.op("save", "bd_settlementtype", "[{id:31,number:'JSFS06',name:'银行承兑汇票',settlementtype:'1'},"
                + "{id:33,number:'JSFS04',name:'电汇',settlementtype:'0'}]");
        ReceivableAutoGenRecBillTest.allowStatus("registered");
    }

    /**
     * orgEntry is inserted as is, so it must be empty or end with a comma. An empty value leaves
     * the rule without org_entry, which the last test uses as a rule for every org. The second
     * test saves id 9401 again with multiplematch true.
     */
    static void matchRule(String orgEntry, boolean multipleMatch) {
        TestBills.op("save", "cdm_recbill_matchrule", "[{id:9401,number:'PP-01',name:'收款匹配规则',enable:'1',startdate:'2026-11-01',"
                + "autoreceivingrec:true," + orgEntry + "matchentity:[{e_rulesname:'金额与付款人一致',e_matchrel:'one-one',e_multiplematch:"
                + multipleMatch + ",e_matchplan_real_TAG:\"" + PLAN + "\","
                + "detailcondition_real_TAG:'{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"draftbilltype.settlementtype\",\"compareType\":\"=\",\"value\":\"1\"}]}}',"
                + "bizcondition_real_TAG:'{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}}'}]}]");
    }

    static String receipt(long id, String bizDate, int amount, long settleType, String payer) {
        return String.format(RECEIPT, id, bizDate, amount, settleType, payer);
    }

    /**
     * Unlike the generation test's template, amount and availableamount are separate arguments, so
     * a partly used draft can be built, such as 7512 with 70000 and 30000.
     */
    private static String draft(long id, int amount, int available, String bizDate, String deliver, String extra) {
        return String.format("{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
                + "draftbillno:'NO-%<d',amount:%d,availableamount:%d,draftbillstatus:'registered',bizdate:'%s',delivername:'%s'%s}",
                id, amount, available, bizDate, deliver, extra);
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Returns the first draft id in the receipt's draftbill collection, or 0 when the collection
     * is empty. The 0 is how an unmatched receipt is asserted.
     */
    private static long linkedDraft(long receiptId) {
        DynamicObject receipt = load("cas_recbill", receiptId);
        return receipt.getDynamicObjectCollection("draftbill").isEmpty() ? 0L
                : receipt.getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid.id");
    }

    @Test
    public void matchingReceiptIsLinkedToTheDraft() {
        matchRule("org_entry:[{u_org:100}],", false);
        TestBills.op("save", "cas_recbill", "[" + receipt(8501, "2026-12-02", 90000, 31, "上海丁公司有限公司") + ","
                + receipt(8502, "2026-12-02", 45000, 31, "上海戊公司") + "," + receipt(8503, "2026-12-02", 30000, 33, "上海庚公司") + "]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7501, 90000, 90000, "2026-12-01", "上海丁公司", "") + ","
                + draft(7502, 45000, 45000, "2026-12-01", "上海己公司", "") + "," + draft(7503, 30000, 30000, "2026-12-01", "上海庚公司", "")
                + "," + draft(7504, 30000, 30000, "2026-12-01", "上海庚公司", ",rectype:'3'") + "]");

        // 7501 to 7503 all succeed even though only 7501 gets linked. 7504 is refused because its
        // rectype is already set.
        OperationResult result = TestBills.op("automatchrecbill", "cdm_receivablebill", 7501L, 7502L, 7503L, 7504L);
        assertEquals(Arrays.asList(7501L, 7502L, 7503L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("NO-7504已关联收款，不能操作按规则自动匹配。"), ReceivableBillLedgerTest.messages(result));

        // The matched receipt takes the draft number as settletnumber and gets a cas_draftinfo row
        // for the draft with transamount 90000. The draft gets rectype 1 and a rulename of rule
        // name and entry name joined by an underscore.
        DynamicObject receipt = load("cas_recbill", 8501L);
        assertEquals(7501L, linkedDraft(8501L));
        assertEquals("NO-7501", receipt.getString("settletnumber"));
        DynamicObject info = receipt.getDynamicObjectCollection("cas_draftinfo").get(0);
        assertEquals(7501L, info.getLong("draftbillinfo.id"));
        assertEquals(0, info.getBigDecimal("transamount").compareTo(new BigDecimal("90000")));
        assertEquals("1", load("cdm_receivablebill", 7501L).getString("rectype"));
        assertEquals("收款匹配规则_金额与付款人一致", load("cdm_receivablebill", 7501L).getString("rulename"));
        // 付款人不符；收款单结算方式为电汇（不在票据类结算方式内）：都不匹配
        assertEquals(0L, linkedDraft(8502L));
        assertEquals(0L, linkedDraft(8503L));
        assertEquals("", load("cdm_receivablebill", 7502L).getString("rectype"));
        assertEquals("", load("cdm_receivablebill", 7503L).getString("rectype"));
    }

    @Test
    public void ambiguousPartlyUsedOrEarlyDraftsAreLeftUnlessMultipleMatch() {
        matchRule("org_entry:[{u_org:100}],", false);
        // 8511 and 8512 share the payer and amount of draft 7511. 7512 has only 30000 of 70000
        // available. 7513 and 8514 are dated before the rule's startdate.
        TestBills.op("save", "cas_recbill", "[" + receipt(8511, "2026-12-02", 50000, 31, "上海甲公司") + ","
                + receipt(8512, "2026-12-03", 50000, 31, "上海甲公司") + "," + receipt(8513, "2026-12-02", 70000, 31, "上海乙公司") + ","
                + receipt(8514, "2026-10-21", 80000, 31, "上海丙公司") + "]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7511, 50000, 50000, "2026-12-01", "上海甲公司", "") + ","
                + draft(7512, 70000, 30000, "2026-12-01", "上海乙公司", "") + ","
                + draft(7513, 80000, 80000, "2026-10-20", "上海丙公司", "") + "]");

        // The operation reports success even though nothing gets linked, so these unmatched drafts
        // are not treated as failures.
        assertTrue(TestBills.op("automatchrecbill", "cdm_receivablebill", 7511L, 7512L, 7513L).isSuccess());
        // 同金额的收款单不唯一、票据已部分占用、票据早于规则起始日期：都不匹配
        for (long id : new long[]{8511L, 8512L, 8513L, 8514L}) {
            assertEquals(0L, linkedDraft(id));
        }
        assertEquals("", load("cdm_receivablebill", 7511L).getString("rectype"));

        // 允许多重匹配后，同金额的两张收款单取第一张
        matchRule("org_entry:[{u_org:100}],", true);
        // With multiple match on, the first of the two equal receipts, 8511, is taken and 8512
        // stays unlinked.
        assertTrue(TestBills.op("automatchrecbill", "cdm_receivablebill", 7511L).isSuccess());
        assertEquals(7511L, linkedDraft(8511L));
        assertEquals(0L, linkedDraft(8512L));
        assertEquals("1", load("cdm_receivablebill", 7511L).getString("rectype"));
    }

    /** 没有设置匹配方案的规则分录不参与计算，也不妨碍其他规则的匹配。 */
    @Test
    public void matchEntryWithoutPlanIsSkipped() {
        matchRule("org_entry:[{u_org:100}],", false);
        // Rule 9402 has an entry with neither plan nor conditions. Rule 9401 still links 7541 to
        // 8541, and the operation reports success.
        TestBills.op("save", "cdm_recbill_matchrule", "[{id:9402,number:'PP-02',name:'空方案',enable:'1',startdate:'2026-11-01',"
                + "org_entry:[{u_org:100}],matchentity:[{e_rulesname:'未设方案',e_matchrel:'one-one'}]}]");
        TestBills.op("save", "cas_recbill", "[" + receipt(8541, "2026-12-02", 90000, 31, "上海丁公司") + "]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7541, 90000, 90000, "2026-12-01", "上海丁公司", "") + "]");

        OperationResult result = TestBills.op("automatchrecbill", "cdm_receivablebill", 7541L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(7541L, linkedDraft(8541L));
    }

    @Test
    public void orgWithoutMatchRuleDoesNotDropAnotherOrgsMatches() {
        matchRule("org_entry:[{u_org:100}],", false);
        // Org 101 also allows registered but has no match rule, since 9401 lists only org 100.
        // 7531 is still linked, while 7532 keeps an empty rectype.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:101,name:'noticeclaimallowstatus',value:'registered'}]");
        TestBills.op("save", "cas_recbill", "[" + receipt(8531, "2026-12-02", 90000, 31, "上海丁公司") + "]");
        // 7532 is moved to org 101 by rewriting the company value in the built string.
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7531, 90000, 90000, "2026-12-01", "上海丁公司", "") + ","
                + draft(7532, 33000, 33000, "2026-12-01", "上海丁公司", "").replace("company:100", "company:101") + "]");

        assertTrue(TestBills.op("automatchrecbill", "cdm_receivablebill", 7531L, 7532L).isSuccess());
        assertEquals(7531L, linkedDraft(8531L));
        assertEquals("1", load("cdm_receivablebill", 7531L).getString("rectype"));
        assertEquals("", load("cdm_receivablebill", 7532L).getString("rectype"));
    }

    @Test
    public void genRecBillMatchesExistingReceiptsBeforeGenerating() {
        // 只有适用全部组织的匹配规则；生单规则对所有金额成立
        matchRule("", false);
        // This generation rule has no filter, yet 7521, which has a matching receipt, is linked
        // with rectype 1 and gets no generated receipt. 7522 has no match, so it gets a generated
        // receipt and rectype 3, which shows matching runs before generating.
        TestBills.op("save", "cdm_recbill_noticerule", "[{id:9301,number:'SC-01',name:'票据生单规则',enable:'1',org_entry:[{u_org:100}],"
                + "rule_entity:[{e_rulesname:'全部生单',e_handlescheme:'genrecbill'}]}]");
        TestBills.op("save", "cas_recbill", "[" + receipt(8521, "2026-12-03", 120000, 31, "上海壬公司") + "]");
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7521, 120000, 120000, "2026-12-02", "上海壬公司", "") + ","
                + draft(7522, 66000, 66000, "2026-12-02", "上海癸公司", "") + "]");

        assertTrue(TestBills.op("autogenrecbill", "cdm_receivablebill", 7521L, 7522L).isSuccess());
        assertEquals(7521L, linkedDraft(8521L));
        assertEquals("1", load("cdm_receivablebill", 7521L).getString("rectype"));
        assertTrue(QueryServiceHelper.query("cas_recbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", 7521L)}).isEmpty());
        assertEquals("3", load("cdm_receivablebill", 7522L).getString("rectype"));
        assertEquals(1, QueryServiceHelper.query("cas_recbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", 7522L)}).size());
    }
}
