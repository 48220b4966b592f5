/*
 * Tests the discount apply bill cdm_discount_apply through its lifecycle. Save locks the listed
 * drafts and writes cdm_draftbill_log rows. Submit pre-occupies credit line SX-9001 as a
 * cfm_credituse row, and unsubmit removes it. Invalid drops chosen entries and recalculates
 * amount, interest and credit; unaudit deletes a pushed trade bill; delete releases the drafts.
 * reset and the static helpers are shared with DiscountApplyPushTest in the same package. Amounts
 * are compared with compareTo, so differences in scale do not fail assertions.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.TestBills;

/** 贴现申请（cdm_discount_apply）：保存锁定票据、提交预占授信、撤销提交、反贴现信息无效、反审核删除下游、删除释放票据。 */
public class DiscountApplyBillTest {
    /** 票据 id 与界面一样超出 int 范围（invalidDraftId 以 JSON 传入） */
    static final long D1 = 3000007401L;
    static final long D2 = 3000007402L;
    static final long D3 = 3000007403L;

    @Before
    public void setUp() {
        // The default credit total of 500000 is well above the 150000 that apply9001 needs.
        reset(500000);
    }

    /** 基础资料、授信额度 SX-9001（totalamt）与三张已审核的应收电票：D1 10 万、D2 5 万、D3 3 万。 */
    static void reset(int creditTotal) {
        TestBills.resetWithBaseData();
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC',name:'工商银行上海分行'}]"));
        ok(TestBills.op("save", "cfm_credittype", "[{id:8101,number:'ZH',name:'综合授信'}]"));
        // totalamt comes from the parameter. The short-credit test passes 100000 so that submit
        // fails.
        ok(TestBills.op("save", "cfm_creditlimit", "[{id:9101,number:'SX-9001',name:'工行贴现授信',currency:1,totalamt:" + creditTotal + "}]"));
        // Draft type 410 is referenced by every draft and by the applies' drafttype.
        ok(TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1',credittype:8101}]"));
        // The push test expects the generated trade bill to carry this bill type, 424.
        ok(TestBills.op("save", "bos_billtype", "[{id:424,number:'cdm_tradebill_discount_BT_S',name:'贴现业务处理单'}]"));
        // The three drafts are saved in one call, each built by draft with its amount and expiry
        // date.
        ok(TestBills.op("save", "cdm_receivablebill", "[" + draft(D1, "100000", "2027-06-01") + "," + draft(D2, "50000", "2027-03-02") + ","
                + draft(D3, "30000", "2027-04-03") + "]"));
    }

    /**
     * %<s reuses the amount, so amount, originalsubbillamount and availableamount start equal. id
     * % 10000 gives billno YS-7401 for D1, and draftbillno ends with the full id, which refusal
     * messages quote.
     */
    private static String draft(long id, String amount, String expire) {
        return String.format("{id:%d,billno:'YS-%d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
                + "draftbillno:'13015810000162026120%d',amount:%s,originalsubbillamount:%<s,availableamount:%<s,draftbillstatus:'registered',"
                + "draftbilltranstatus:'success',istransfer:'1',issuedate:'2026-12-01',draftbillexpiredate:'%s'}", id, id % 10000, id, amount, expire);
    }

    /** 贴现申请 9001：D1 10 万、D2 5 万，年利率 3.6%，授信 SX-9001。 */
    static String apply9001() {
        // amount 150000 is the sum of the two entries. Interest is computed over interestday 360,
        // and bankcharge 20 later becomes the trade bill's poundage. Of the two quote rows only
        // the second is selected, with adjustdays 3.
        return "[{id:9001,billno:'TX-9001',company:100,currency:1,bizdate:'2026-12-10',drafttype:410,recbody:300,creditlimited:9101,"
                + "amount:150000,rate:3.6,interestday:360,bankcharge:20,entrys:[{draftbill:" + D1 + ",billamt:100000},{draftbill:" + D2 + ",billamt:50000}],"
                + "inquiryentrys:[{isselect:false,adjustdays:0},{isselect:true,adjustdays:3}]}]";
    }

    /**
     * Puts the operation message into the failure text and returns the result, so calls can be
     * wrapped inline.
     */
    static OperationResult ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
        return result;
    }

    static DynamicObject draftOf(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
    }

    /** 票据的锁定金额与可用金额 */
    static void assertDraft(long id, String locked, String available) {
        DynamicObject draft = draftOf(id);
        // compareTo == 0 treats 100000 and 100000.00 as equal, unlike equals.
        assertEquals(0, new BigDecimal(locked).compareTo(draft.getBigDecimal("lockedamount")));
        assertEquals(0, new BigDecimal(available).compareTo(draft.getBigDecimal("availableamount")));
    }

    /** 票据未删除的占用流水 */
    static DynamicObjectCollection liveLogs(long draftId) {
        // The '0' char filter on deleteflag keeps only live rows. Ordering by id makes get(0) the
        // earliest log.
        return QueryServiceHelper.query("cdm_draftbill_log", "id,sourcebillid,sourcebilltype,biztype,dealamount",
                new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("deleteflag", "=", '0')}, "id");
    }

    static DynamicObjectCollection uses() {
        // Reads every credit use row without a filter, which works because each test starts from
        // reset.
        return QueryServiceHelper.query("cfm_credituse", "sourcetype,sourcebillid,bizamt,usestatus", null, "id");
    }

    static OperationResult invalid(String entity, long billId, long draftId) {
        OperateOption option = OperateOption.create();
        // Draft ids are passed as a JSON array string in the invalidDraftId variable, so long ids
        // beyond int range keep their value.
        option.setVariableValue("invalidDraftId", "[" + draftId + "]");
        return OperationServiceHelper.executeOperate("invalid", entity, new Object[]{billId}, option);
    }

    @Test
    public void saveLocksTheDraftsAndASecondSaveReleasesRemovedRowsAndKeepsTheOthers() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        assertDraft(D1, "100000", "0");
        assertDraft(D2, "50000", "0");
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply");
        // A saved but unsubmitted apply has status A, and D1 and D2 are fully locked with nothing
        // available.
        assertEquals("A", apply.getString("billstatus"));
        DynamicObject log = liveLogs(D1).get(0);
        // The entry stores billlogid, the id of the log row that records its lock.
        assertEquals(log.getLong("id"), apply.getDynamicObjectCollection("entrys").get(0).getLong("billlogid"));
        assertEquals("cdm_discount_apply", log.getString("sourcebilltype"));
        assertEquals(9001L, log.getLong("sourcebillid"));
        assertEquals("discount", log.getString("biztype"));

        long logD1 = log.getLong("id");
        // The second save keeps D1 with its billlogid, drops D2 and adds D3. The expected result
        // is that D2 is released and its log is no longer live, and D1 still has exactly one live
        // log.
        ok(TestBills.op("save", "cdm_discount_apply", "[{id:9001,amount:130000,entrys:[{draftbill:" + D1 + ",billamt:100000,billlogid:" + logD1
                + "},{draftbill:" + D3 + ",billamt:30000}]}]"));
        assertDraft(D1, "100000", "0");
        assertDraft(D2, "0", "50000");
        assertDraft(D3, "30000", "0");
        assertEquals(1, liveLogs(D1).size());
        assertEquals(0, liveLogs(D2).size());
    }

    @Test
    public void saveIsRefusedWhenADraftHasNotEnoughAvailableAmount() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        // 9002 lists D3 before D2. D2 is fully locked by 9001, so its available amount of 0 is
        // below 50000 and the message names D2's draftbillno.
        OperationResult result = TestBills.op("save", "cdm_discount_apply", "[{id:9002,billno:'TX-9002',company:100,currency:1,"
                + "bizdate:'2026-12-10',amount:80000,entrys:[{draftbill:" + D3 + ",billamt:30000},{draftbill:" + D2 + ",billamt:50000}]}]");
        assertFalse(result.isSuccess());
        assertEquals("票据“13015810000162026120" + D2 + "”转让金额必须小于等于可用金额。", result.getMessage());
        // 整单回滚：D3 未被锁定，申请未保存
        assertDraft(D3, "0", "30000");
        assertEquals(null, BusinessDataServiceHelper.loadSingle(9002L, "cdm_discount_apply"));
    }

    @Test
    public void submitPreOccupiesTheCreditLineAndUnsubmitCancelsIt() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        // Submit moves the apply to B and creates one use row with status B and bizamt equal to
        // the apply amount of 150000.
        ok(TestBills.op("submit", "cdm_discount_apply", 9001L));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply").getString("billstatus"));
        DynamicObject use = uses().get(0);
        assertEquals("cdm_discount_apply", use.getString("sourcetype"));
        assertEquals("B", use.getString("usestatus"));
        assertEquals(0, new BigDecimal("150000").compareTo(use.getBigDecimal("bizamt")));

        ok(TestBills.op("unsubmit", "cdm_discount_apply", 9001L));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply").getString("billstatus"));
        // Unsubmit deletes the use row outright rather than changing its status.
        assertEquals(0, uses().size());
    }

    @Test
    public void submitIsRefusedAndRolledBackWhenTheCreditLineIsShort() {
        reset(100000);
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        OperationResult result = TestBills.op("submit", "cdm_discount_apply", 9001L);
        assertFalse(result.isSuccess());
        // The refusal quotes both figures with two decimals. The apply stays in A and no use row
        // is left.
        assertEquals("授信额度 SX-9001 可用额度不足：可用 100000.00，单据 TX-9001 需占用 150000.00。", result.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply").getString("billstatus"));
        assertEquals(0, uses().size());
    }

    @Test
    public void invalidReleasesTheSelectedRowsAndRecalculatesAmountInterestAndCredit() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        ok(TestBills.op("submit", "cdm_discount_apply", 9001L));
        // D2 is invalidated after submit, while the credit is already occupied.
        ok(invalid("cdm_discount_apply", 9001L, D2));
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply");
        assertTrue(apply.getDynamicObjectCollection("entrys").get(1).getBoolean("isinvalid"));
        assertFalse(apply.getDynamicObjectCollection("entrys").get(0).getBoolean("isinvalid"));
        assertEquals(0, new BigDecimal("100000").compareTo(apply.getBigDecimal("amount")));
        // 10 万 × 3.6% × 173 天（2026-12-10 至 2027-06-01）/ 360
        assertEquals(0, new BigDecimal("1730").compareTo(apply.getBigDecimal("roughlyinterest")));
        // discamt is amount minus interest, 100000 − 1730 = 98270. The bankcharge of 20 is not
        // taken off in this expectation.
        assertEquals(0, new BigDecimal("98270").compareTo(apply.getBigDecimal("discamt")));
        // The credit use shrinks to the new amount of 100000 instead of being cancelled.
        assertEquals(0, new BigDecimal("100000").compareTo(uses().get(0).getBigDecimal("bizamt")));
        assertDraft(D2, "0", "50000");
        assertDraft(D1, "100000", "0");

        // 删除只释放仍有效的分录：D2 不会再被释放一次
        ok(TestBills.op("delete", "cdm_discount_apply", 9001L));
        assertDraft(D1, "0", "100000");
        assertDraft(D2, "0", "50000");
        assertEquals(null, BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply"));
    }

    @Test
    public void unauditDeletesTheSavedTradeBillAndCancelsTheCreditButNotWhenTheTradeBillIsSubmitted() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        ok(TestBills.op("submit", "cdm_discount_apply", 9001L));
        ok(TestBills.op("audit", "cdm_discount_apply", 9001L));
        ok(TestBills.op("push", "cdm_discount_apply", 9001L));
        HashSet<Long> tradeIds = BFTrackerServiceHelper.findTargetBills("cdm_discount_apply", new Long[]{9001L}).get("cdm_drafttradebill");
        DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(tradeIds.iterator().next(), "cdm_drafttradebill");
        // Saving status B directly with SaveServiceHelper bypasses the trade bill's own operations
        // and makes it look submitted.
        tradeBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{tradeBill});
        OperationResult result = TestBills.op("unaudit", "cdm_discount_apply", 9001L);
        assertFalse(result.isSuccess());
        assertEquals("存在不是暂存状态的下游单据，不允许反审核。", result.getMessage());
        // The refused unaudit leaves the credit use in place.
        assertEquals(1, uses().size());

        tradeBill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{tradeBill});
        // Once the trade bill is back in A, unaudit deletes it, clears ispushtradebill and cancels
        // the credit use.
        ok(TestBills.op("unaudit", "cdm_discount_apply", 9001L));
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(9001L, "cdm_discount_apply");
        assertEquals("A", apply.getString("billstatus"));
        assertFalse(apply.getBoolean("ispushtradebill"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(tradeBill.getPkValue(), "cdm_drafttradebill"));
        assertEquals(0, uses().size());
        // 票据仍由申请锁定
        assertDraft(D1, "100000", "0");
    }

    @Test
    public void unauditOfSeveralAppliesChecksEachOne() {
        ok(TestBills.op("save", "cdm_discount_apply", apply9001()));
        ok(TestBills.op("save", "cdm_discount_apply", "[{id:9002,billno:'TX-9002',company:100,currency:1,bizdate:'2026-12-10',drafttype:410,"
                + "recbody:300,creditlimited:9101,amount:30000,entrys:[{draftbill:" + D3 + ",billamt:30000}]}]"));
        // Each apply is submitted, audited and pushed, and then its trade bill is submitted, so
        // both have a downstream bill that is not in A.
        for (long id : new long[]{9001L, 9002L}) {
            ok(TestBills.op("submit", "cdm_discount_apply", id));
            ok(TestBills.op("audit", "cdm_discount_apply", id));
            ok(TestBills.op("push", "cdm_discount_apply", id));
            ok(TestBills.op("submit", "cdm_drafttradebill", BFTrackerServiceHelper.findTargetBills("cdm_discount_apply",
                    new Long[]{id}).get("cdm_drafttradebill").iterator().next()));
        }
        OperationResult result = TestBills.op("unaudit", "cdm_discount_apply", 9001L, 9002L);
        // Both applies are refused: neither id is in the success list, 9002 stays audited and the
        // four use rows remain.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(9002L, "cdm_discount_apply").getString("billstatus"));
        assertEquals(4, uses().size());
    }
}
