/*
 * Tests submitele on payable bills. A bill is turned into an online-issued electronic draft only
 * when the cdm parameter iselectronicbill is on, company 100 has a direct-connect setting with
 * default account 200, and the bill is audited, not yet submitted, of an electronic type and
 * issued no earlier than today. The success path leaves the bill in "handleing" with electag set,
 * and writes one cdm_electronic_pay_deal row with type remitregister. The last test holds a mutex
 * on one bill of a batch so that bill cannot be converted, and checks that it is reset while its
 * neighbour still proceeds.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/** 开票登记提交电票（submitele）：生成在线出票的电票并向银行出票登记；参数、直连账户、状态、介质与出票日期的校验。 */
public class PayableBillSubmitEleTest {
    /**
     * Fixed once when the class loads; bills default to this issue date because submitele refuses
     * an issue date earlier than the current date.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void setUp() {
        PayableFixture.reset();
    }

    /**
     * The empty draft number and the receiver fields suit an electronic issue of 60000. more is
     * appended after issuedate, and the 5135 case relies on its later issuedate taking effect.
     */
    private static String ele(long id, String more) {
        return PayableFixture.bill(id, "", "60000", ",drawercompany:100,drawername:'华东资金中心',receivername:'华南分公司',"
                + "receiveraccount:'6222009',receiverbank:321,issuedate:'" + TODAY + "'" + more);
    }

    @Test
    public void submitEleCreatesTheEDraftAndRegistersTheRemitAtTheBank() {
        // The default account 200 is the same account the fixture bills draw on.
        PayableFixture.ok(TestBills.op("save", "cdm_electicdirconset", "[{id:8401,company:100,defaultaccount:200}]"));
        // Saved without ok(), so a failure here would show up only in the later asserts.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'iselectronicbill',value:'true'}]");
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + ele(5131, "") + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5131L));
        // submitele runs only on audited bills; the second test shows an unaudited bill refused.
        PayableFixture.ok(TestBills.op("submitele", "cdm_payablebill", 5131L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5131L, "cdm_payablebill");
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        assertTrue(bill.getBoolean("electag"));
        DynamicObjectCollection deals = QueryServiceHelper.query("cdm_electronic_pay_deal",
                "sourceid,rptype,tradetype,drafttype,amount,ebstatus", null);
        assertEquals(1, deals.size());
        assertEquals(5131L, deals.get(0).getLong("sourceid"));
        assertEquals("paybill", deals.get(0).getString("rptype"));
        assertEquals("remitregister", deals.get(0).getString("tradetype"));
        assertEquals("AC01", deals.get(0).getString("drafttype"));
        assertEquals(0, new BigDecimal("60000").compareTo(deals.get(0).getBigDecimal("amount")));
        assertEquals("BANK_PROCESSING", deals.get(0).getString("ebstatus"));
    }

    @Test
    public void submitEleNeedsTheParameterADirectAccountAnAuditedUnsubmittedEDraftIssuedFromToday() {
        // 5131 is plain; 5132 is already marked electag; 5133 uses paper type 411 (billmedium
        // '1'); 5134 stays unaudited; 5135 is issued on 2026-01-01.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + ele(5131, "") + "," + ele(5132, ",electag:true") + ","
                + ele(5133, ",draftbilltype:411,draftbillno:'2302290033'") + "," + ele(5134, "") + "," + ele(5135, ",issuedate:'2026-01-01'") + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5131L, 5132L, 5133L, 5135L));
        // With neither the parameter nor a direct-connect setting, 5131 gets both messages.
        OperationResult result = TestBills.op("submitele", "cdm_payablebill", 5131L);
        assertEquals("未启用提交电票参数，不能操作。\n提交电票的票据必须在电票直连设置内维护出票人账号。", result.getMessage());
        PayableFixture.ok(TestBills.op("save", "cdm_electicdirconset", "[{id:8401,company:100,defaultaccount:200}]"));
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'iselectronicbill',value:'true'}]");
        // Each of the four bills fails exactly one check, and the messages follow the bill order.
        result = TestBills.op("submitele", "cdm_payablebill", 5132L, 5133L, 5134L, 5135L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(), result.getSuccessPkIds());
        assertEquals("已经提交电票，不允许再次提交。\n提交电票，票据类型的票据介质必须为电票。\n提交电票，单据状态必须为已审核。\n"
                + "电票的出票日期不能早于当前日期。", result.getMessage());
        // Refused bills create no pay-deal rows.
        assertTrue(QueryServiceHelper.query("cdm_electronic_pay_deal", "id", null).isEmpty());
    }

    @Test
    public void submitEleResetsAndReportsABillThatCouldNotBeConverted() {
        PayableFixture.ok(TestBills.op("save", "cdm_electicdirconset", "[{id:8401,company:100,defaultaccount:200}]"));
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'iselectronicbill',value:'true'}]");
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + ele(5131, "") + "," + ele(5132, "") + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5131L, 5132L));
        // Holding this mutex on id 5132 makes that bill's conversion fail inside the batch; the
        // finally block releases it so later tests are not blocked.
        MutexServiceHelper.request("5132", "cdm_receivablebill", "pay-submit");
        try {
            assertFalse(TestBills.op("submitele", "cdm_payablebill", 5131L, 5132L).isSuccess());
        } finally {
            MutexServiceHelper.release("5132", "cdm_receivablebill", "pay-submit");
        }
        // 5131 still moves to "handleing" although the batch as a whole reports failure.
        assertEquals("handleing", BusinessDataServiceHelper.loadSingle(5131L, "cdm_payablebill").getString("draftbilltranstatus"));
        DynamicObject locked = BusinessDataServiceHelper.loadSingle(5132L, "cdm_payablebill");
        // The bill that could not be converted has its transaction status cleared to empty and
        // electag set back to false.
        assertEquals("", locked.getString("draftbilltranstatus"));
        assertFalse(locked.getBoolean("electag"));
    }
}
