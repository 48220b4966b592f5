/*
 * Tests that completing a payoff trade bill for payable draft 5201 pushes payment bills, and that
 * cancelling completion undoes that work. setUp seeds the company parameter, the payoff bill type
 * and a 100000 payable draft. payoff() pushes the trade bill from the draft, fills its header,
 * then submits and audits it. Each test calls draw on that bill and inspects the payment bills
 * found by payBills. amounts turns those payment bills into amount strings in a fixed order, so
 * the asserts do not depend on HashSet iteration order.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillTest.draw;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.assertAmount;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 解付业务处理单确认完成时 TradeDrawPayoffService 下推付款单（pushpaybill）与保证金付款单（depositpush）；抵扣保证金时调用保证金单的 suretyrepay。 */
public class TradeDrawPayoffTest {

    @Before
    public void setUp() {
        // The reset must run before any save, so rows left by an earlier test cannot change counts
        // such as the payBills sizes.
        TradeBillFixture.reset();
        // Turns on isdraft, the company parameter that makes completion push cash bills for bank
        // drafts.
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'isdraft',value:'true'}]"));
        // Saved before autoremit runs, so the payoff bill type already exists when the trade bill
        // is created.
        ok(TestBills.op("save", "bos_billtype", "[{id:430,number:'cdm_tradebill_payoff_BT_S',name:'解付业务处理单'}]"));
        // 已出票的应付电子银承 5201（十万）
        ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5201,billno:'PB-5201',billstatus:'C',company:100,currency:1,rptype:'paybill',"
                + "draftbilltype:410,draftbillno:'130229002120261201000005201',amount:100000,availableamount:100000,originalsubbillamount:100000,"
                + "draftbillstatus:'registered',draftbilltranstatus:'success',issuedate:'2026-06-01',draftbillexpiredate:'2026-12-10'}]"));
    }

    /** 应付票据手工解付下推业务处理单，填表头（保存时占用票据）并审核。 */
    static long payoff(String more) {
        OperateOption option = OperateOption.create();
        // The tradeType variable selects the payoff flow of the autoremit operation on draft 5201.
        option.setVariableValue("tradeType", "payoff");
        ok(OperationServiceHelper.executeOperate("autoremit", "cdm_payablebill", new Object[]{5201L}, option));
        // The new trade bill is found through BOTP tracking from the draft, and the first target
        // id is taken.
        long id = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{5201L}).get("cdm_drafttradebill").iterator().next();
        // `more` is spliced into the header JSON, so it must be empty or start with a comma, as in
        // ",deposit:true,depositamount:30000".
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + id + ",billno:'JF-5201',bizdate:'2026-12-10'" + more + "}]"));
        // Submit comes before audit, and draw is only called on the bill after audit has
        // succeeded.
        ok(TestBills.op("submit", "cdm_drafttradebill", id));
        ok(TestBills.op("audit", "cdm_drafttradebill", id));
        return id;
    }

    /** 由业务处理单生成、仍存在的付款单（删除单据时替身不清除 BOTP 关联，按来源单据查）。 */
    static HashSet<Long> payBills(long tradeBillId) {
        // Returns an empty set, not null, when no payment bill names this trade bill as its
        // source.
        return QueryServiceHelper.query("cas_paybill", "id", new QFilter[]{new QFilter("sourcebillid", "=", tradeBillId)}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    public void payoffCompletionPushesAPayment() {
        // An empty `more` keeps the header free of deposit and deduction, so the whole face value
        // is paid.
        long id = payoff("");
        ok(draw(id, false));
        HashSet<Long> ids = payBills(id);
        assertEquals(1, ids.size());
        DynamicObject pay = load(ids.iterator().next(), "cas_paybill");
        assertEquals("A", pay.getString("billstatus"));
        // The single payment bill carries the full 100000 face value of draft 5201.
        assertAmount("100000", pay.getBigDecimal("actpayamt"));
        assertEquals(id, pay.getLong("sourcebillid"));
        assertEquals("success", load(id, "cdm_drafttradebill").getString("draftbilltranstatus"));
    }

    @Test
    public void aDepositIsPaidSeparatelyAndCoveringTheWholeAmountLeavesNoPayment() {
        long part = payoff(",deposit:true,depositamount:30000");
        ok(draw(part, false));
        // A 30000 deposit on the 100000 draft yields two bills: the full 100000 payment and a
        // separate 30000 deposit payment.
        assertEquals(Arrays.asList("100000", "30000"), amounts(payBills(part)));

        // Cancelling completion removes both payment bills before the header is changed.
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", part));
        assertEquals(0, payBills(part).size());
        // A 60000 deposit plus a 40000 deduction adds up to 100000, so the whole amount is covered
        // and no ordinary payment is expected.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + part + ",depositamount:60000,deductamount:40000}]"));
        ok(draw(part, false));
        // Only the 60000 deposit payment remains after the second completion.
        assertEquals(Arrays.asList("60000"), amounts(payBills(part)));
    }

    @Test
    public void depositDeductionRepaysTheDepositBillAndCancelUndoesTheRepayment() {
        // Sets maxamount on bill type 410, the type of draft 5201, before the payoff is run.
        ok(TestBills.op("save", "cdm_billtype", "[{id:410,maxamount:10000000}]"));
        // Marks 30000 of surety money as input on the draft; the test later checks that
        // suretyinput is cleared and then restored.
        ok(TestBills.op("save", "cdm_payablebill", "[{id:5201,receiverbankno:'102290000001',accepteraccount:'6222009',"
                + "suretymoney:30000,suretyinput:true}]"));
        // Surety bill 8301 has exactly 30000 left, the amount deducted below.
        ok(TestBills.op("save", "fbd_suretybill", "[{id:8301,billno:'BZJ-8301',billstatus:'C',surplusamount:30000}]"));
        // The whole 30000 deduction is taken from bill 8301, and dpbillnos_tag names the draft
        // number followed by a semicolon.
        long id = payoff(",depositdeduct:true,deductamount:30000,depositentry:[{dpbillno:8301,dpdeductamount:30000,"
                + "dpbillnos_tag:'130229002120261201000005201;'}]");
        ok(draw(id, false));
        // Completion moves the payable draft to payoffed and clears its suretyinput flag.
        assertEquals("payoffed", load(5201L, "cdm_payablebill").getString("draftbillstatus"));
        assertFalse(load(5201L, "cdm_payablebill").getBoolean("suretyinput"));

        // 保证金模块 suretyrepay 生成的存出单（其他模块的操作在替身中只有类型效果）
        ok(TestBills.op("save", "fbd_suretyreleasebill", "[{id:8311,repaybillid:" + id + ",repaybilltype:'cdm_drafttradebill'}]"));
        // The release bill saved above links back to this trade bill through repaybillid and
        // repaybilltype, so cancelling completion can find it and delete it.
        ok(TestBills.op("canceldraw", "cdm_drafttradebill", id));
        // An empty filter array counts every release bill, so zero means the one just saved has
        // been deleted.
        assertEquals(0, QueryServiceHelper.query("fbd_suretyreleasebill", "id", new QFilter[0]).size());
        assertTrue(load(5201L, "cdm_payablebill").getBoolean("suretyinput"));
    }

    @Test
    public void aPromissoryNoteFromCashManagementIsNotPaidAgainWhenPaymentsArePushed() {
        ok(TestBills.op("save", "cdm_billtype", "[{id:412,number:'BP06',name:'本票',billmedium:'1',settlementtype:'6'}]"));
        // Turns draft 5201 into a type 412 promissory note whose source is cas.
        ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5201,draftbilltype:412,source:'cas'}]"));
        // Both ischeck and ispushpay are on, so the missing payment below cannot come from pushing
        // being switched off.
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'ischeck',value:'true'},"
                + "{app:'cdm',org:'1001',name:'ispushpay',value:'true'}]"));
        long id = payoff("");
        ok(draw(id, false));
        // Even with pushing on, a note that came from cash management gets no payment bill.
        assertEquals(0, payBills(id).size());
    }

    /**
     * Each actpayamt is turned into a plain string with trailing zeros stripped, so 100000.00
     * becomes "100000" and not "1E+5". The strings are sorted as numbers, largest first. Sorting
     * them as text would put "30000" ahead of "100000".
     */
    static List<String> amounts(HashSet<Long> payBillIds) {
        return payBillIds.stream().map(pk -> load(pk, "cas_paybill").getBigDecimal("actpayamt").stripTrailingZeros().toPlainString())
                .sorted(Comparator.comparing(BigDecimal::new, Comparator.reverseOrder())).collect(Collectors.toList());
    }
}
