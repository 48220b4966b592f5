/*
 * Tests how receivable drafts start a trade. setUp saves base data, bill types and six drafts of
 * company 100, in that order; the drafts differ in amount, status, transferability and receive or
 * pay type. Each test runs a trade operation on chosen ids through trade. It then reads every
 * validation message in order through messages, or follows the tracking link from a draft to its
 * pushed trade bill through tradeBillOf.
 */
package kd.tmc.cdm.business.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据发起交易：下推业务处理单（DraftBillToTradeBillConvertPlugin）与交易校验。 */
public class ReceivableTradeTest {
    /**
     * %<d and %<s reuse the previous argument. So billno repeats the id (7005 gives 'YS-7005', the
     * name in the zero-amount message), and availableamount and originalsubbillamount repeat
     * amount. The draft number's %05d is a new placeholder.
     */
    private static final String DRAFT = "{id:%d,billno:'YS-%<d',billstatus:'C',company:%d,currency:1,rptype:'%s',draftbilltype:410,"
            + "draftbillno:'1301581000016202612010000%05d',amount:%s,availableamount:%<s,originalsubbillamount:%<s,draftbillstatus:'%s',draftbilltranstatus:'success',"
            + "istransfer:'%s',acceptername:'工商银行上海分行',bankaccount:200,issuedate:'2026-12-01',draftbillexpiredate:'2027-06-01'}";

    /**
     * Arguments follow the template's placeholder order, so id is passed twice: once for id and
     * billno, again for the zero-padded draft number. transfer true becomes '1' and false becomes
     * '0'.
     */
    static String draft(long id, long company, String rptype, String amount, String status, boolean transfer) {
        return String.format(DRAFT, id, company, rptype, id, amount, status, transfer ? "1" : "0");
    }

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // Bill type 410 is the draft type that every draft in setUp points to through
        // draftbilltype.
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        // Business types for endorse and collect trade bills; the endorse test expects the pushed
        // bill to carry 420.
        TestBills.op("save", "bos_billtype", "[{id:420,number:'cdm_tradebill_endorse_BT_S',name:'背书业务处理单'},"
                + "{id:421,number:'cdm_tradebill_collect_BT_S',name:'托收业务处理单'}]");
        // 7001 and 7002 are the valid pair for endorsing. Each of the others is set up to trip one
        // check: 7003 is pledged, 7004 is not transferable, 7005 has a zero amount and 7006 is a
        // pay-type draft.
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7001, 100, "receivebill", "100000", "registered", true) + ","
                + draft(7002, 100, "receivebill", "50000", "registered", true) + ","
                + draft(7003, 100, "receivebill", "30000", "pledged", true) + ","
                + draft(7004, 100, "receivebill", "20000", "registered", false) + ","
                + draft(7005, 100, "receivebill", "0", "registered", true) + ","
                + draft(7006, 100, "paybill", "10000", "registered", true) + "]");
    }

    /**
     * opKey and tradeType are given separately, for example transer with endorse. The trade type
     * reaches the operation only through the option variable tradeType.
     */
    static OperationResult trade(String opKey, String tradeType, Object... ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("tradeType", tradeType);
        return OperationServiceHelper.executeOperate(opKey, "cdm_receivablebill", ids, option);
    }

    /**
     * Keeps the result's own order, so tests can compare the exact sequence of messages.
     */
    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * get returns null when a draft has no linked trade bill, and ids.size() would then throw.
     * Tests that expect no link therefore check the map directly instead of calling this.
     */
    static DynamicObject tradeBillOf(long draftId) {
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{draftId}).get("cdm_drafttradebill");
        assertEquals(1, ids.size());
        return BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
    }

    @Test
    public void endorsePushesOneTradeBillForTheSelectedDrafts() {
        OperationResult result = trade("transer", "endorse", 7001L, 7002L);
        assertTrue(result.getMessage(), result.isSuccess());

        // Drafts selected together become one trade bill: both drafts link to the same pk, the
        // amount is 100000 + 50000 = 150000, draftcount is 2, and the entries keep the selection
        // order.
        DynamicObject tradeBill = tradeBillOf(7001L);
        assertEquals(tradeBill.getPkValue(), tradeBillOf(7002L).getPkValue());
        assertEquals("endorse", tradeBill.getString("tradetype"));
        assertEquals(420L, tradeBill.getLong("billtype.id"));
        assertEquals(100L, tradeBill.getLong("company.id"));
        assertEquals(1L, tradeBill.getLong("currency.id"));
        assertEquals("bd_supplier", tradeBill.getString("payeetype"));
        // compareTo is used instead of equals so that a scale difference such as 150000.00 against
        // 150000 does not fail the check.
        assertEquals(0, tradeBill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("150000")));
        assertEquals(2, tradeBill.getInt("draftcount"));
        assertEquals(Arrays.asList(7001L, 7002L), tradeBill.getDynamicObjectCollection("entrys").stream()
                .map(r -> r.getLong("draftbill.id")).collect(Collectors.toList()));
    }

    @Test
    public void tradeChecksAmountTransferabilityStatusAndPayableDrafts() {
        // Each of 7004, 7005 and 7006 fails a different check. All three messages are expected in
        // selection order, so one failing draft does not stop the checks on the next.
        OperationResult result = trade("discount", "discount", 7004L, 7005L, 7006L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("票据不可转让。", "票据“YS-7005”可用金额为0，不能进行业务处理。", "只有应收票据才能进行操作。"),
                messages(result));

        // A pledged draft is refused for endorsement but accepted for collection, as the next
        // lines show.
        result = trade("transer", "endorse", 7003L);
        assertEquals(Arrays.asList("票据“YS-7003”已质押，只能进行质押解除或托收。"), messages(result));
        // 质押的票据可以托收；没有生成任何业务处理单的操作不留关联
        assertTrue(trade("collect", "collect", 7003L).isSuccess());
        assertEquals("collect", tradeBillOf(7003L).getString("tradetype"));
        assertEquals(null, BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7004L}).get("cdm_drafttradebill"));
    }

    @Test
    public void tradeRefusesDraftsOfDifferentCompanies() {
        // 7007 belongs to company 101 while 7001 belongs to 100, so only the company message is
        // expected.
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7007, 101, "receivebill", "10000", "registered", true) + "]");
        OperationResult result = trade("transer", "endorse", 7001L, 7007L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("所选票据的公司必须一致。"), messages(result));
    }

    @Test
    public void draftsAfterOneOfAnotherCompanyAreStillChecked() {
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7007, 101, "receivebill", "10000", "registered", true) + "]");
        // The other-company draft sits in the middle. The pledged 7003 after it still gets the
        // status-consistency check, so both messages appear and no trade bill links to 7003.
        OperationResult result = trade("transer", "endorse", 7002L, 7007L, 7003L);
        assertEquals(Arrays.asList("所选票据的公司必须一致。", "所选票据的票据状态必须一致。"), messages(result));
        assertEquals(null, BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7003L}).get("cdm_drafttradebill"));
    }

    @Test
    public void aDraftNotAllowedToBeRefundedDoesNotLetTheNextOnePassUnchecked() {
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7008, 100, "receivebill", "10000", "endorsed", true) + ","
                + draft(7009, 100, "receivebill", "10000", "endorsed", true) + "]");
        // A second save by id sets isrefund on both endorsed drafts.
        TestBills.op("save", "cdm_receivablebill", "[{id:7008,isrefund:true},{id:7009,isrefund:true}]");
        OperationResult result = trade("refund", "refund", 7008L, 7009L);
        // Both drafts must report the refusal: the refusal of 7008 must not let 7009 through, and
        // 7009 gets no trade bill.
        assertEquals(Arrays.asList("票据不满足退票条件，不允许退票。", "票据不满足退票条件，不允许退票。"), messages(result));
        assertEquals(null, BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7009L}).get("cdm_drafttradebill"));
    }
}
