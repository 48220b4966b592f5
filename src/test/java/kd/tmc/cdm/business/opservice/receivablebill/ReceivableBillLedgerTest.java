/*
 * Tests receivable drafts (cdm_receivablebill) through save, submit and unaudit. Save fills
 * derived fields (identity code, circulation status, parent amount, cash-receipt link) and rejects
 * sub-bill data that does not fit together. Submit rejects duplicate draft numbers, a missing
 * e-draft account, an amount that differs from the linked receipt, and a receipt that is already
 * linked. Unaudit clears the trade status, but is refused for drafts that are locked, pooled or
 * linked to a receipt. Each test starts from base data, two draft types and receipt 8001, and
 * builds drafts with the E_DRAFT template.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据：保存（子票信息、电票流转状态、关联现金收款单）、提交校验、反审核。 */
public class ReceivableBillLedgerTest {
    /**
     * The template for an e-draft of type 410 with bank account 200. The format fills, in order,
     * the id (reused for the bill number), the draft number and the amount (reused as the
     * available amount), followed by extra fields that must begin with a comma.
     */
    private static final String E_DRAFT = "{id:%d,billno:'YS-%<d',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
            + "draftbillno:'%s',amount:%s,availableamount:%<s,draftbillstatus:'registered',bankaccount:200,"
            + "issuedate:'2026-12-01',draftbillexpiredate:'2027-06-01',acceptdate:'2026-12-01'%s}";

    /**
     * For example, draft(7001, no, "100000", "") gives bill YS-7001 with amount and available
     * amount 100000. The more argument adds or overrides fields, for instance ",bankaccount:null".
     */
    static String draft(long id, String no, String amount, String more) {
        return String.format(E_DRAFT, id, no, amount, more);
    }

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // Type 410 has medium '2' and is the e-draft type used by the template. Type 411 has
        // medium '1' and is used for the paper draft in the save test.
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'},"
                + "{id:411,number:'RAC01P',name:'纸质银行承兑汇票',billmedium:'1',settlementtype:'1'}]");
        // Receipt 8001 is audited with a received amount of 30000. Drafts that name it as source
        // must match that amount.
        TestBills.op("save", "cas_recbill", "[{id:8001,billno:'SK-8001',billstatus:'C',org:100,bizdate:'2026-12-01',actrecamt:30000}]");
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
    }

    @Test
    public void saveFillsCodeAndLinksCashReceipt() {
        // Draft 7002 is split into sub-bills 1 to 5000000 with a quantity of 5000000 for 50000.
        // Draft 7003 is a paper draft sourced from receipt 8001.
        OperationResult result = TestBills.op("save", "cdm_receivablebill", "["
                + draft(7002, "530158100001620261202000000102", "50000",
                ",issplit:true,subbillstartflag:1,subbillendflag:5000000,subbillquantity:5000000,subbillrange:'1-5000000'") + ","
                + "{id:7003,billno:'YS-7003',company:100,currency:1,rptype:'receivebill',draftbilltype:411,draftbillno:'1020005221512345',"
                + "amount:30000,draftbillstatus:'registered',source:'cas',sourcebillid:8001,issuedate:'2026-11-20',"
                + "draftbillexpiredate:'2027-05-20'}]");
        assertTrue(result.getMessage(), result.isSuccess());

        DynamicObject split = load(7002);
        assertEquals("A", split.getString("billstatus"));
        // The identity code joins the draft number, the start flag and the end flag with "-".
        assertEquals("530158100001620261202000000102-1-5000000", split.getString("billidentitycode"));
        assertEquals("TF0301", split.getString("elccirculatestatus"));
        // Save fills the parent amount with the draft's own amount when it is not given.
        assertEquals(0, split.getBigDecimal("supperbillamount").compareTo(split.getBigDecimal("amount")));

        DynamicObject paper = load(7003);
        // The paper draft gets an empty circulation status, while the e-draft above gets one.
        assertEquals("", paper.getString("elccirculatestatus"));
        assertEquals(1, paper.getDynamicObjectCollection("releatedcasbillentrys").size());
        DynamicObject rel = paper.getDynamicObjectCollection("releatedcasbillentrys").get(0);
        assertEquals("SK-8001", rel.getString("rel_billno"));
        // The link row takes the receipt's bill number, and its amount equals the draft amount of
        // 30000.
        assertEquals(0, rel.getBigDecimal("rel_billamount").compareTo(paper.getBigDecimal("amount")));
    }

    @Test
    public void saveRefusesSubBillRangeNotMatchingQuantityAndAmount() {
        // Three faults in one draft: a parent amount of 50 below the amount of 100, a range of 1
        // to 5000 that does not match the quantity of 4000, and a range that does not match the
        // amount.
        OperationResult result = TestBills.op("save", "cdm_receivablebill", "["
                + draft(7002, "530158100001620261202000000102", "100",
                ",issplit:true,supperbillamount:50,subbillstartflag:1,subbillendflag:5000,subbillquantity:4000") + "]");
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("票据包金额不能小于子票包金额。", "子票包区间与对应的子票包数量不匹配，请修改。",
                "子票包区间与子票包金额不匹配，请修改。"), messages(result));
        // Validation failure saves nothing, so the draft cannot be loaded.
        assertEquals(null, load(7002));
    }

    @Test
    public void submitChecksNumberCashAmountAndAccount() {
        // 7001 and 7004 share one draft number. 7005 is an e-draft with no account. 7006's amount
        // of 29000 differs from receipt 8001's 30000.
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7001, "130158100001620261201000000101", "100000", "") + ","
                + draft(7004, "130158100001620261201000000101", "100000", "") + ","
                + draft(7005, "130158100001620261201000000105", "20000", ",bankaccount:null") + ","
                + draft(7006, "130158100001620261201000000106", "29000", ",source:'cas',sourcebillid:8001") + "]");
        OperationResult result = TestBills.op("submit", "cdm_receivablebill", 7001L, 7004L, 7005L, 7006L);
        assertFalse(result.isSuccess());
        List<String> messages = messages(result);
        assertTrue(messages.toString(), messages.contains("票据号码已存在，请修改。"));
        assertTrue(messages.toString(), messages.contains("电子票据的托收账号必填。"));
        assertTrue(messages.toString(), messages.contains("票据金额与收款单实收金额30000不一致。"));
        // Four messages for three distinct checks, so one of them is reported twice.
        assertEquals(4, messages.size());
        // 7001 stays in status A.
        assertEquals("A", load(7001).getString("billstatus"));

        // Giving 7004 its own number removes the duplicate, and both drafts then reach status B.
        TestBills.op("save", "cdm_receivablebill", "[{id:7004,draftbillno:'130158100001620261201000000104'}]");
        assertTrue(TestBills.op("submit", "cdm_receivablebill", 7001L, 7004L).isSuccess());
        assertEquals("B", load(7004).getString("billstatus"));
    }

    /** 已收款的收款单由先保存的票据关联，同一收款单生成的另一张票据提交时拒绝。 */
    @Test
    public void submitRefusesASecondDraftFromTheSameCashReceipt() {
        // Receipt 8003 already has status D. Both drafts link to it, and save accepts both.
        TestBills.op("save", "cas_recbill", "[{id:8003,billno:'SK-8003',billstatus:'D',org:100,bizdate:'2026-12-01',actrecamt:30000}]");
        assertTrue(TestBills.op("save", "cdm_receivablebill", "[" + draft(7008, "130158100001620261201000000108", "30000",
                ",source:'cas',sourcebillid:8003") + "]").isSuccess());
        assertTrue(TestBills.op("save", "cdm_receivablebill", "[" + draft(7009, "130158100001620261201000000109", "30000",
                ",source:'cas',sourcebillid:8003") + "]").isSuccess());
        // 7009 is refused because 7008, saved first, holds the link, and 7008 then submits
        // normally.
        assertEquals(Arrays.asList("收款单已关联其他票据。"), messages(TestBills.op("submit", "cdm_receivablebill", 7009L)));
        OperationResult result = TestBills.op("submit", "cdm_receivablebill", 7008L);
        assertTrue(result.getMessage(), result.isSuccess());
    }

    /** 未填到期日的票据不让同批的其他票据提交失败。 */
    @Test
    public void submitWithoutExpireDateDoesNotAbortTheBatch() {
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7001, "130158100001620261201000000101", "100000", "") + ","
                + draft(7007, "130158100001620261201000000107", "100000", ",draftbillexpiredate:null") + "]");
        OperationResult result = TestBills.op("submit", "cdm_receivablebill", 7001L, 7007L);
        // 7001 must still reach B even though 7007 in the same batch has no expire date. The
        // message list is the failure text for diagnosis.
        assertEquals(messages(result).toString(), "B", load(7001).getString("billstatus"));
    }

    @Test
    public void unauditClearsTradeStatus() {
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7001, "130158100001620261201000000101", "100000",
                ",billstatus:'C',draftbilltranstatus:'success'") + "]");
        OperationResult result = TestBills.op("unaudit", "cdm_receivablebill", 7001L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("A", load(7001).getString("billstatus"));
        // Unaudit moves the draft back to A and clears the successful trade status.
        assertEquals("", load(7001).getString("draftbilltranstatus"));
    }

    @Test
    public void unauditRefusesLockedPooledAndCashLinkedDrafts() {
        TestBills.op("save", "cdm_billpool", "[{id:500,number:'P01',name:'票据池'}]");
        // 7001 will be locked by the transfer below, 7002 sits in pool 500, and 7003 is linked by
        // receipt 8002.
        TestBills.op("save", "cdm_receivablebill", "["
                + draft(7001, "130158100001620261201000000101", "100000",
                        ",billstatus:'C',draftbilltranstatus:'success',istransfer:'1',originalsubbillamount:100000") + ","
                + draft(7002, "130158100001620261201000000102", "100000", ",billstatus:'C',billpool:500") + ","
                + draft(7003, "130158100001620261201000000103", "100000", ",billstatus:'C'") + "]");
        TestBills.op("save", "cas_recbill", "[{id:8002,billno:'SK-8002',billstatus:'C',org:100,draftbill:[{fbasedataid:7003}]}]");
        OperateOption option = OperateOption.create();
        option.setVariableValue("tradeType", "endorse");
        // An endorse transfer of 7001 must succeed; it gives 7001 the locked amount that unaudit
        // then refuses.
        OperationResult pushed = OperationServiceHelper.executeOperate("transer", "cdm_receivablebill", new Object[]{7001L}, option);
        assertTrue(pushed.getMessage(), pushed.isSuccess());
        OperationResult result = TestBills.op("unaudit", "cdm_receivablebill", 7001L, 7002L, 7003L);
        assertFalse(result.isSuccess());
        // One message per draft in the batch order 7001, 7002, 7003. The whole unaudit fails, so
        // 7003 stays audited.
        assertEquals(Arrays.asList("存在锁定金额的票据不允许反审核。", "已入池的票据不允许反审核。", "票据“YS-7003”已被收款单关联，不允许反审核。"),
                messages(result));
        assertEquals("C", load(7003).getString("billstatus"));
    }
}
