/*
 * Shared fixture for the trade bill tests. reset rebuilds base data and saves draft bill types,
 * trade bill types, a credit limit, a financial institution and two registered receivable drafts.
 * The helpers push a trade bill from drafts, load bills, collect operation messages and assert
 * success or amounts. Tests call reset first and wrap every setup operation in ok, so a failing
 * step stops the test and shows its messages.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 业务处理单测试：基础资料、已审核的应收票据，以及像控制台一样由票据下推的业务处理单。 */
final class TradeBillFixture {
    /**
     * The template reuses arguments positionally: %<d repeats the id in billno, %05d zero-pads the
     * third argument into the end of draftbillno, and %<s copies the amount into availableamount
     * and originalsubbillamount. Id 7001 gives billno YS-7001 and a draft number ending in 07001.
     */
    private static final String DRAFT = "{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:%d,"
            + "draftbillno:'1301581000016202612010000%05d',amount:%s,availableamount:%<s,originalsubbillamount:%<s,draftbillstatus:'registered',draftbilltranstatus:'success',"
            + "istransfer:'1',acceptername:'工商银行上海分行',bankaccount:200,issuedate:'2026-12-01',draftbillexpiredate:'2027-06-01'}";

    private TradeBillFixture() {
    }

    /** 电子银承 410、纸质银承 411，业务处理单单据类型，授信额度 8101（十万），金融机构 300；应收票据 7001（十万，电子）、7002（五万，纸质）。 */
    static void reset() {
        TestBills.resetWithBaseData();
        ok(TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'},"
                + "{id:411,number:'RAC01P',name:'纸质银行承兑汇票',billmedium:'1',settlementtype:'1'}]"));
        ok(TestBills.op("save", "bos_billtype", "[{id:420,number:'cdm_tradebill_endorse_BT_S',name:'背书业务处理单'},"
                + "{id:424,number:'cdm_tradebill_discount_BT_S',name:'贴现业务处理单'}]"));
        ok(TestBills.op("save", "cfm_creditlimit", "[{id:8101,number:'SX-8101',name:'工行贴现授信',currency:1,totalamt:100000}]"));
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC-SH',name:'工商银行上海分行'}]"));
        ok(TestBills.op("save", "cdm_receivablebill", "[" + draft(7001, 410, "100000") + "," + draft(7002, 411, "50000") + "]"));
    }

    static String draft(long id, long billType, String amount) {
        // The id is passed twice because %05d takes a fresh argument after the first %d and its
        // %<d repeat.
        return String.format(DRAFT, id, billType, id, amount);
    }

    /** 票据按交易类型下推业务处理单（op &lt;tradeType&gt; cdm_receivablebill … tradeType=…），保存时占用票据，返回其 id。 */
    static long push(String opKey, String tradeType, Long... draftIds) {
        OperateOption option = OperateOption.create();
        // tradeType travels as an operate variable, while opKey picks the operation, for example
        // transer with endorse or billsplitsub with billsplit.
        option.setVariableValue("tradeType", tradeType);
        ok(OperationServiceHelper.executeOperate(opKey, "cdm_receivablebill", draftIds, option));
        // Only the cdm_drafttradebill targets are read, and the first id in the set is returned,
        // so this relies on the push producing one trade bill even when several drafts are pushed
        // together.
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", draftIds).get("cdm_drafttradebill");
        return ids.iterator().next();
    }

    static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static List<String> messages(OperationResult result) {
        // Gathers every error and validation message in the order getAllErrorOrValidateInfo gives
        // them; tests compare this list to the exact expected messages.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    static OperationResult ok(OperationResult result) {
        // On failure the assertion text is the result message followed by all collected messages.
        assertTrue(result.getMessage() + messages(result), result.isSuccess());
        return result;
    }

    static void assertAmount(String expected, java.math.BigDecimal actual) {
        // compareTo ignores scale, so "0" matches 0.00, which equals would reject.
        assertEquals(expected + " <> " + actual, 0, new java.math.BigDecimal(expected).compareTo(actual));
    }
}
