/*
 * Tests pushing payable bills into cdm_drafttradebill trade bills through trade operations, and
 * completing those trade bills. setUp saves, audits and draws three bills of 20000, 30000 and
 * 40000. trade passes the trade type as an operation option, and tradeBillOf follows the BOTP link
 * to the single trade bill. completed drives a trade bill through save, submit, audit and
 * drawbillsave. On completion, a refund writes a red cas_paybill that offsets the draft's share of
 * its pay bill, and a split saves a child payable bill; canceldraw undoes either.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/**
 * 应付票据发起交易（下推业务处理单，转换插件 DraftBillToTradeBillConvertPlugin）：手工解付 payoff（PayableBillPayOffValidator）、
 * 免缴/转移 transer（PayableBillTradeValidator）、退回 refund（PayableBillTradeRefundValidator）、拆分 billsplit（PayableBillTradeSplitValidator）。
 */
public class PayableTradeTest {

    @Before
    public void setUp() {
        PayableFixture.reset();
        // Bill types 430 and 432 are the ones the payoff and split trade bills are expected to
        // carry.
        PayableFixture.ok(TestBills.op("save", "bos_billtype", "[{id:430,number:'cdm_tradebill_payoff_BT_S',name:'解付业务处理单'},"
                + "{id:432,number:'cdm_tradebill_billsplit_BT_S',name:'票据拆分业务处理单'}]"));
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5301, "1302290031", "20000", "") + ","
                + PayableFixture.bill(5302, "1302290032", "30000", "") + ","
                + PayableFixture.bill(5303, "1302290033", "40000", "") + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5301L, 5302L, 5303L));
        // Drawing leaves each bill registered, which the trade validators require.
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_payablebill", 5301L, 5302L, 5303L));
    }

    static OperationResult trade(String opKey, String tradeType, Object... ids) {
        OperateOption option = OperateOption.create();
        // The trade type travels as an option variable, so opKey and tradeType may differ, as with
        // transer and endorse.
        option.setVariableValue("tradeType", tradeType);
        return OperationServiceHelper.executeOperate(opKey, "cdm_payablebill", ids, option);
    }

    static List<String> messages(OperationResult result) {
        // Gathers every error and validation message in order, one entry per refused check, so
        // tests can compare whole lists.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    static DynamicObject tradeBillOf(long draftId) {
        // Asserts exactly one downstream trade bill, so it also checks that a draft was pushed
        // only once.
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{draftId}).get("cdm_drafttradebill");
        assertEquals(1, ids.size());
        return BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
    }

    @Test
    public void manualPayoffPushesOnePayoffTradeBill() {
        // Both drafts go into one trade bill: amount 20000 + 30000 = 50000, with entries in the
        // order of the given ids.
        PayableFixture.ok(trade("payoff", "payoff", 5301L, 5302L));
        DynamicObject trade = tradeBillOf(5301L);
        assertEquals("payoff", trade.getString("tradetype"));
        assertEquals(430L, trade.getLong("billtype.id"));
        assertEquals(0, new java.math.BigDecimal("50000").compareTo(trade.getBigDecimal("amount")));
        assertEquals(Arrays.asList(5301L, 5302L), trade.getDynamicObjectCollection("entrys").stream()
                .map(e -> e.getLong("draftbill.id")).collect(Collectors.toList()));
    }

    @Test
    public void transferIsRefusedForLockedUnpaidOrPaidOffDrafts() {
        // The pending payoff on 5301 locks its amount; 5303 is marked payoffed; pay bill 6010, in
        // status C, refers to 5302.
        PayableFixture.ok(trade("payoff", "payoff", 5301L));
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5303,draftbillstatus:'payoffed'}]"));
        PayableFixture.ok(TestBills.op("save", "cas_paybill", "[{id:6010,billno:'FK-6010',billstatus:'C',draftbill:[{fbasedataid:5302}]}]"));
        OperationResult result = trade("transer", "endorse", 5301L, 5302L, 5303L);
        // 5303 fails two checks, already paid off and not registered, so four messages come from
        // three drafts.
        assertEquals(Arrays.asList("票据存在锁定金额，不能进行该业务处理。", "票据存在未付款的付款单，不能进行该业务处理。",
                "已解付的票据不能免缴。", "非已登记状态的票据不能免缴。"), messages(result));
        assertEquals("payoff", tradeBillOf(5301L).getString("tradetype"));
        // Refused drafts get no trade bill, and 5301 keeps only its earlier payoff.
        assertEquals(null, BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{5302L, 5303L}).get("cdm_drafttradebill"));

        // Moving 6010 to status D clears the unpaid pay-bill block, so 5302 can now be
        // transferred.
        PayableFixture.ok(TestBills.op("save", "cas_paybill", "[{id:6010,billstatus:'D'}]"));
        PayableFixture.ok(trade("transer", "endorse", 5302L));
        assertEquals("endorse", tradeBillOf(5302L).getString("tradetype"));
    }

    @Test
    public void refundIsRefusedForALockedDraft() {
        PayableFixture.ok(trade("payoff", "payoff", 5301L));
        assertEquals(Arrays.asList("票据存在锁定金额，不能进行该业务处理。"), messages(trade("refund", "refund", 5301L)));
        PayableFixture.ok(trade("refund", "refund", 5302L));
        assertEquals("refund", tradeBillOf(5302L).getString("tradetype"));
    }

    @Test
    public void onlyOneSplittableUnoccupiedDraftCanBeSplit() {
        // With two drafts selected, the single-draft rule is reported once per draft.
        assertEquals(Arrays.asList("票据拆分只能选择一张票据。", "票据拆分只能选择一张票据。"), messages(trade("billsplit", "billsplit", 5301L, 5303L)));
        // 5303 as saved is not marked splittable.
        assertEquals(Arrays.asList("只有票据状态为已登记、交易状态为交易成功、可拆分、子票据张数大于1且未被占用的票据才能拆分。"),
                messages(trade("billsplit", "billsplit", 5303L)));
        // issplit with a sub-bill quantity above 1 makes 5303 splittable.
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5303,issplit:true,subbillquantity:2}]"));
        PayableFixture.ok(trade("billsplit", "billsplit", 5303L));
        DynamicObject trade = tradeBillOf(5303L);
        assertEquals("billsplit", trade.getString("tradetype"));
        assertEquals(432L, trade.getLong("billtype.id"));
    }

    /** 应付票据下推业务处理单，填表头、提交、审核并确认完成，返回业务处理单 id。 */
    static long completed(String opKey, String tradeType, Long... draftIds) {
        // The cast passes the Long array as the varargs ids instead of as one element.
        PayableFixture.ok(trade(opKey, tradeType, (Object[]) draftIds));
        long id = tradeBillOf(draftIds[0]).getLong("id");
        // The trade bill comes out of the push without billno and bizdate, so they are filled
        // before submit; billno YW-<first draft id> is what the red pay bill later refers to.
        PayableFixture.ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + id + ",billno:'YW-" + draftIds[0] + "',bizdate:'2026-12-10'}]"));
        PayableFixture.ok(TestBills.op("submit", "cdm_drafttradebill", id));
        PayableFixture.ok(TestBills.op("audit", "cdm_drafttradebill", id));
        // drawbillsave is the completion step that triggers the refund and split side effects.
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_drafttradebill", id));
        return id;
    }

    @Test
    public void refundCompletionOffsetsThePaymentBillByTheDraftsShare() {
        PayableFixture.ok(TestBills.op("save", "cas_paybill", "[{id:6001,currency:1,actpayamt:60000,fee:30,localamt:60000,dpamt:60000,dplocalamt:60000,"
                + "entry:[{e_payableamt:45000,e_payablelocamt:45000,e_actamt:45000,e_lockamt:45000},{e_payableamt:15000,e_payablelocamt:15000,e_actamt:15000}],"
                + "draftbill:[{fbasedataid:5303},{fbasedataid:5301}],cas_draftinfo:[{draftbillinfo:5303},{draftbillinfo:5301}]}]"));
        long id = completed("refund", "refund", 5303L);
        // 5303 的四万占付款单六万：比例 0.66666，尾差 -0.4 补到实付
        DynamicObject red = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("cas_paybill", "id",
                new QFilter[]{new QFilter("sourcebillid", "=", id)}).getLong("id"), "cas_paybill");
        assertEquals("cdm_drafttradebill", red.getString("sourcebilltype"));
        assertEquals("YW-5303", red.getString("sourcebillnumber"));
        assertEquals("-40000", plain(red.getBigDecimal("actpayamt")));
        assertEquals("-40000", plain(red.getBigDecimal("unmatchamountpay")));
        // The fee gets no tail adjustment: 30 × 0.66666 = 19.9998.
        assertEquals("-19.9998", plain(red.getBigDecimal("fee")));
        assertEquals("-40000", plain(red.getBigDecimal("dpamt")));
        // Lock amounts go to zero in the red bill, while the unsettled amount equals the offset
        // amount.
        assertEquals(Arrays.asList("-30000 -30000 -30000 0 -30000", "-10000 -10000 -10000 0 -10000"), red.getDynamicObjectCollection("entry").stream()
                .map(e -> Arrays.asList("e_payableamt", "e_payablelocamt", "e_actamt", "e_lockamt", "e_unsettledamt").stream()
                        .map(f -> plain(e.getBigDecimal(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList()));
        // The red bill lists only the refunded draft, not 5301, although 6001 paid both.
        assertEquals(Arrays.asList(5303L), red.getDynamicObjectCollection("draftbill").stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()));
        // The original pay bill's entry for 5303 is flagged as refused.
        assertTrue(BusinessDataServiceHelper.loadSingle(6001L, "cas_paybill").getDynamicObjectCollection("cas_draftinfo").get(0).getBoolean("isrefuse"));
    }

    @Test
    public void refundCompletionOffsetsTheLatestPaymentBillAndCancelWaitsUntilTheRedBillIsDeleted() {
        // 5302 先后由 6003（12 月 1 日建）与 6002（12 月 5 日建）支付；5301 没有付款单
        PayableFixture.ok(TestBills.op("save", "cas_paybill", "[{id:6002,billstatus:'D',createtime:'2026-12-05 10:00:00',currency:1,actpayamt:30000,fee:10,"
                + "entry:[{e_payableamt:30000,e_actamt:30000}],draftbill:[{fbasedataid:5302}],cas_draftinfo:[{draftbillinfo:5302}]},"
                + "{id:6003,createtime:'2026-12-01 09:00:00',currency:1,actpayamt:30000,entry:[{e_payableamt:30000,e_actamt:30000}],"
                + "draftbill:[{fbasedataid:5302}],cas_draftinfo:[{draftbillinfo:5302}]}]"));
        // 5301 has no pay bill, so only 5302's latest pay bill 6002 is offset.
        long id = completed("refund", "refund", 5302L, 5301L);
        DynamicObject red = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("cas_paybill", "id",
                new QFilter[]{new QFilter("sourcebillid", "=", id)}).getLong("id"), "cas_paybill");
        // 5302 is 6002's only draft, so the whole 30000 and fee of 10 are offset.
        assertEquals(Arrays.asList("-30000", "-10", "[5302]"), Arrays.asList(plain(red.getBigDecimal("actpayamt")), plain(red.getBigDecimal("fee")),
                red.getDynamicObjectCollection("draftbill").stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()).toString()));
        assertEquals(Arrays.asList(true, false), Arrays.asList(refused(6002L), refused(6003L)));

        // Cancelling completion is blocked while the red pay bill exists.
        assertEquals(Arrays.asList("存在有效的下游单据，不允许取消完成。"), messages(TestBills.op("canceldraw", "cdm_drafttradebill", id)));
        PayableFixture.ok(TestBills.op("delete", "cas_paybill", red.getPkValue()));
        PayableFixture.ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        // Cancelling after the red bill is deleted clears the refused flag on 6002 again.
        assertEquals(false, refused(6002L));
    }

    static boolean refused(long payBillId) {
        return BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill").getDynamicObjectCollection("cas_draftinfo").get(0).getBoolean("isrefuse");
    }

    @Test
    public void splitCompletionSavesTheSplitPayableAndCancelDeletesIt() {
        // A range of 1 to 4000000 with a quantity of 4000000 is what the child bill should carry
        // over.
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5303,issplit:true,subbillstartflag:1,subbillendflag:4000000,"
                + "subbillquantity:4000000,subbillrange:'1-4000000'}]"));
        long id = completed("billsplit", "billsplit", 5303L);
        // The parent becomes splited, and the child is saved as a registered payable bill linked
        // from the trade bill.
        assertEquals("splited", BusinessDataServiceHelper.loadSingle(5303L, "cdm_payablebill").getString("draftbillstatus"));
        HashSet<Long> childIds = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{id}).get("cdm_payablebill");
        assertEquals(1, childIds.size());
        DynamicObject child = BusinessDataServiceHelper.loadSingle(childIds.iterator().next(), "cdm_payablebill");
        assertEquals(Arrays.asList("5303", "registered", "40000", "1-4000000", "102290000001", "6222009"), Arrays.asList(child.getString("supperbillid"),
                child.getString("draftbillstatus"), plain(child.getBigDecimal("amount")), child.getString("subbillrange"),
                child.getString("receiverbankno"), child.getString("accepteraccount")));

        PayableFixture.ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        // Cancelling the completion deletes the child and puts the parent back to registered.
        assertNull(BusinessDataServiceHelper.loadSingle(child.getPkValue(), "cdm_payablebill"));
        assertEquals("registered", BusinessDataServiceHelper.loadSingle(5303L, "cdm_payablebill").getString("draftbillstatus"));
    }

    static String plain(java.math.BigDecimal amount) {
        // Strips scale so 40000.00 reads "40000"; toPlainString keeps the "4E+4" form that
        // stripTrailingZeros produces out of the result.
        return amount.stripTrailingZeros().toPlainString();
    }
}
