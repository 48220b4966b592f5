/*
 * Runs DraftAutoRemitTask once over five payable bills. It checks that the bills which are due
 * today, audited, drawn and not endorse-paid are gathered into a single payoff trade bill
 * (cdm_drafttradebill), with one row per bill and a tracker link from source to target.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.task.DraftAutoRemitTask;

/** 电票到期自动解付：今天到期、已审核已出票、非背书支付的应付票据下推一张解付业务处理单。 */
public class PayableAutoRemitTaskTest {
    @Test
    public void dueDrawnBillsArePushedIntoOnePayoffTradeBill() {
        PayableFixture.reset();
        // The test later asserts that the trade bill carries bill type 430, so this record must
        // exist before the task runs.
        PayableFixture.ok(TestBills.op("save", "bos_billtype", "[{id:430,number:'cdm_tradebill_payoff_BT_S',name:'解付业务处理单'}]"));
        // The expiry date is set to the test machine's current date, so the bill counts as due
        // only if the task evaluates the same day.
        String today = ",issuedate:'2026-06-01',draftbillexpiredate:'" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "'";
        // 5121 and 5122 qualify; 5123 expires in 2099; 5124 is endorse-paid; 5125 is due but is
        // never audited or drawn below.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5121, "1302290021", "20000", today) + ","
                + PayableFixture.bill(5122, "1302290022", "30000", today) + ","
                + PayableFixture.bill(5123, "1302290023", "40000", ",issuedate:'2026-06-01',draftbillexpiredate:'2099-06-01'") + ","
                + PayableFixture.bill(5124, "1302290024", "50000", today + ",isendorsepay:true") + ","
                + PayableFixture.bill(5125, "1302290025", "60000", today) + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5121L, 5122L, 5123L, 5124L));
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_payablebill", 5121L, 5122L, 5123L, 5124L));
        // The task runs with an empty parameter map.
        new DraftAutoRemitTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObjectCollection trades = QueryServiceHelper.query("cdm_drafttradebill", "id", null);
        assertEquals(1, trades.size());
        DynamicObject trade = BusinessDataServiceHelper.loadSingle(trades.get(0).getLong("id"), "cdm_drafttradebill");
        assertEquals("payoff", trade.getString("tradetype"));
        assertEquals(430L, trade.getLong("billtype.id"));
        // 50000 is the sum of the two qualifying bills: 20000 + 30000.
        assertEquals(0, new BigDecimal("50000").compareTo(trade.getBigDecimal("amount")));
        DynamicObjectCollection rows = trade.getDynamicObjectCollection("entrys");
        // There is one row per qualifying bill, in ascending bill id order.
        assertEquals(2, rows.size());
        assertEquals(5121L, rows.get(0).getLong("draftbill.id"));
        assertEquals(5122L, rows.get(1).getLong("draftbill.id"));
        // The BOTP tracker must link source bill 5122 to exactly this trade bill.
        assertEquals(Collections.singleton(trade.getLong("id")),
                BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{5122L}).get("cdm_drafttradebill"));
    }
}
