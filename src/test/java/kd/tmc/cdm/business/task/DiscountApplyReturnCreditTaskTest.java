/*
 * Tests that DiscountBillReturnCreditTask releases the credit used by discount trade bills whose
 * drafts expire on the date given in the task parameters. setUp builds credit limit 9101 and three
 * discount trade bills: 9301 for whole draft 7406, 9302 for original draft 7407, and 9303 for
 * whole draft 7409. Each trade bill has a draft log row and a credit use row. The task is run for
 * one expiry date, and each credit use is checked for returnamt and isrelease.
 */
package kd.tmc.cdm.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 已贴现票据到期释放授信（DiscountBillReturnCreditTask）：整票按流水未拆分的业务处理单金额返还，拆分子票按原票的业务处理单返还。 */
public class DiscountApplyReturnCreditTaskTest {
    /**
     * Placeholders are id, the billno suffix, id, amount, status, expiry date and extra fields.
     * `%<s` repeats the amount for originalsubbillamount, and the draft number ends with the full
     * id.
     */
    private static final String DRAFT = "{id:%d,billno:'YS-%d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
            + "draftbillno:'1301581000016202611%d',amount:%s,originalsubbillamount:%<s,draftbillstatus:'%s',draftbilltranstatus:'success',"
            + "issuedate:'2026-06-10',draftbillexpiredate:'%s'%s}";

    private static String draft(long id, String amount, String status, String expire, String more) {
        // id % 10000 keeps the last four digits, so 3000007406 gives billno YS-7406.
        return String.format(DRAFT, id, id % 10000, id, amount, status, expire, more);
    }

    private static String trade(long id, long draftId, String amount, long logId) {
        // `%<d` repeats the trade id in the billno, for example YW-9301, and `%<s` repeats the
        // amount as billamt. billlogid ties the entry to its draft log row.
        return String.format("{id:%d,billno:'YW-%<d',billstatus:'C',tradetype:'discount',draftbilltranstatus:'success',company:100,currency:1,"
                + "bizdate:'2026-11-20',creditlimited:9101,amount:%s,entrys:[{draftbill:%d,billamt:%<s,billlogid:%d}]}", id, amount, draftId, logId);
    }

    private static String use(long id, long tradeId, String amount) {
        // Each credit use draws on limit 9101 for its trade bill, with bizamt and realamt equal to
        // the amount and isrelease false at the start.
        return String.format("{id:%d,creditlimit:9101,sourcetype:'cdm_drafttradebill',sourcebillid:%d,currency:1,bizamt:%s,realamt:%<s,"
                + "usestatus:'C',isrelease:false}", id, tradeId, amount);
    }

    private static void ok(OperationResult result) {
        // The operation message becomes the failure text, so a failed save shows why it failed.
        assertTrue(result.getMessage(), result.isSuccess());
    }

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // The total of 500000 is larger than the 90000 used by the three trade bills together.
        ok(TestBills.op("save", "cfm_creditlimit", "[{id:9101,number:'SX-9001',name:'工行贴现授信',currency:1,totalamt:500000}]"));
        ok(TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]"));
        // 整票贴现 7406（今天到期）与 7409（明天到期）；原票 7407 拆出 7408 贴现（交易单 9302 上是原票）
        ok(TestBills.op("save", "cdm_receivablebill", "[" + draft(3000007406L, "60000", "discounted", "2026-12-10", "") + ","
                + draft(3000007409L, "10000", "discounted", "2026-12-11", "") + ","
                + draft(3000007407L, "20000", "registered", "2026-12-10", ",issplit:true,subbillstartflag:2000001,subbillendflag:4000000,"
                + "subbillquantity:2000000,subbillrange:'2000001-4000000'") + ","
                + draft(3000007408L, "20000", "discounted", "2026-12-10", ",issplit:true,subbillstartflag:1,subbillendflag:2000000,"
                + "subbillquantity:2000000,subbillrange:'1-2000000',supperbillid:3000007407,equaltradebillid:9302,equaltradebilltype:'discount'") + "]"));
        // Trade bill 9302 lists original draft 7407, not split draft 7408. The task has to follow
        // 7408's supperbillid and equaltradebillid to reach it.
        ok(TestBills.op("save", "cdm_drafttradebill", "[" + trade(9301, 3000007406L, "60000", 9401) + "," + trade(9302, 3000007407L, "20000", 9402)
                + "," + trade(9303, 3000007409L, "10000", 9403) + "]"));
        // Only log 9402 is marked issplit, matching the original draft that was split.
        ok(TestBills.op("save", "cdm_draftbill_log", "[{id:9401,draftid:3000007406,sourcebillid:9301,deleteflag:false,issplit:false},"
                + "{id:9402,draftid:3000007407,sourcebillid:9302,deleteflag:false,issplit:true},"
                + "{id:9403,draftid:3000007409,sourcebillid:9303,deleteflag:false,issplit:false}]"));
        ok(TestBills.op("save", "cfm_credituse", "[" + use(9501, 9301, "60000") + "," + use(9502, 9302, "20000") + "," + use(9503, 9303, "10000") + "]"));
    }

    private static DynamicObject credit(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cfm_credituse");
    }

    @Test
    public void draftsDueOnTheDayReturnTheCreditOfTheirDiscountTradeBills() {
        Map<String, Object> params = new HashMap<>();
        // Only drafts expiring on this date are due: 7406 and split draft 7408. 7409 expires the
        // next day.
        params.put("draftexpiredate", "2026-12-10");
        new DiscountBillReturnCreditTask().execute(RequestContext.get(), params);
        // The whole draft 7406 returns its full 60000 through trade bill 9301.
        assertEquals(0, new BigDecimal("60000").compareTo(credit(9501).getBigDecimal("returnamt")));
        assertTrue(credit(9501).getBoolean("isrelease"));
        // Split draft 7408 returns 20000 through trade bill 9302, which lists its original draft
        // 7407.
        assertEquals(0, new BigDecimal("20000").compareTo(credit(9502).getBigDecimal("returnamt")));
        assertTrue(credit(9502).getBoolean("isrelease"));
        // Trade bill 9303's draft is not yet due, so returnamt stays zero and isrelease stays
        // false.
        assertEquals(0, credit(9503).getBigDecimal("returnamt").signum());
        assertFalse(credit(9503).getBoolean("isrelease"));
    }
}
