/*
 * Tests DraftAutoCollectTask, which creates collect trade bills for receivable drafts due today,
 * and the autorlspledge operation that creates a pledge-release bill from a collect bill. setUp
 * seeds six drafts, each with one condition changed. tradeBillOf finds the trade bill a draft
 * pushed through BOTP tracking, or returns null when there is none.
 */
package kd.tmc.cdm.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 到期自动托收（DraftAutoCollectTask）与托收完成时的自动质押解除（autorlspledge）。 */
public class ReceivableAutoCollectTest {
    /**
     * Placeholders are id, bill status, rptype, amount, draft status and expiry date. `%<d` and
     * `%1$d` repeat the id, and `%<s` repeats the amount for availableamount and
     * originalsubbillamount.
     */
    private static final String DRAFT = "{id:%d,billno:'YS-%<d',billstatus:'%s',company:100,currency:1,rptype:'%s',draftbilltype:410,"
            + "draftbillno:'NO-%1$d',amount:%s,availableamount:%<s,originalsubbillamount:%<s,draftbillstatus:'%s',draftbilltranstatus:'success',draftbillexpiredate:'%s'}";

    private static String draft(long id, String billStatus, String rptype, String amount, String status, String expire) {
        return String.format(DRAFT, id, billStatus, rptype, amount, status, expire);
    }

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // These saves are not asserted, so a failed save only shows up in the later asserts.
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        TestBills.op("save", "bos_billtype", "[{id:421,number:'cdm_tradebill_collect_BT_S',name:'托收业务处理单'},"
                + "{id:423,number:'cdm_tradebill_rlspledge_BT_S',name:'质押解除业务处理单'}]");
        // The due dates come from the system clock, so "today" always matches the day the task
        // runs. Tomorrow is 86400000 ms (24 hours) later.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        // 7301 is registered and 7302 pledged, both due today. 7303 is due tomorrow, 7304 is
        // endorsed, 7305 has billstatus 'A', and 7306 is a paybill. Only the first two are
        // expected to be collected.
        TestBills.op("save", "cdm_receivablebill", "[" + draft(7301, "C", "receivebill", "60000", "registered", today) + ","
                + draft(7302, "C", "receivebill", "25000", "pledged", today) + ","
                + draft(7303, "C", "receivebill", "15000", "registered", tomorrow) + ","
                + draft(7304, "C", "receivebill", "15000", "endorsed", today) + ","
                + draft(7305, "A", "receivebill", "15000", "registered", today) + ","
                + draft(7306, "C", "paybill", "15000", "registered", today) + "]");
    }

    private static DynamicObject tradeBillOf(long draftId) {
        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{draftId}).get("cdm_drafttradebill");
        // A missing BOTP key means the draft pushed nothing.
        if (ids == null) {
            return null;
        }
        // Each collected draft must have exactly one trade bill.
        assertEquals(1, ids.size());
        return BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
    }

    @Test
    public void collectsAuditedDraftsDueTodayOneTradeBillEach() {
        new DraftAutoCollectTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject registered = tradeBillOf(7301L);
        DynamicObject pledged = tradeBillOf(7302L);
        assertEquals("collect", registered.getString("tradetype"));
        // The collect bill uses bill type 421, the collect type saved in setUp.
        assertEquals(421L, registered.getLong("billtype.id"));
        assertEquals(0, registered.getBigDecimal("amount").compareTo(new java.math.BigDecimal("60000")));
        // The pledged draft's bill has one entry, so drafts are not merged into a shared trade
        // bill.
        assertEquals(1, pledged.getDynamicObjectCollection("entrys").size());
        assertTrue(registered.getPkValue() != pledged.getPkValue());
        // Drafts due tomorrow, endorsed, not in status C or payable all get no trade bill.
        for (long notDue : new long[]{7303L, 7304L, 7305L, 7306L}) {
            assertNull(String.valueOf(notDue), tradeBillOf(notDue));
        }
    }

    @Test
    public void releasePledgeCarriesTheCollectTradeBill() {
        new DraftAutoCollectTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject collect = tradeBillOf(7302L);

        OperateOption option = OperateOption.create();
        // The release runs as rlspledge for a pledged draft, with tradeBillId naming the collect
        // bill it comes from.
        option.setVariableValue("tradeType", "rlspledge");
        option.setVariableValue("isPledged", "true");
        option.setVariableValue("tradeBillId", collect.getPkValue().toString());
        OperationResult result = OperationServiceHelper.executeOperate("autorlspledge", "cdm_receivablebill", new Object[]{7302L}, option);
        assertTrue(result.getMessage(), result.isSuccess());

        HashSet<Long> ids = BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7302L}).get("cdm_drafttradebill");
        // Removing the collect bill's id leaves only the pledge-release bill among the draft's
        // targets.
        ids.remove((Long) collect.getPkValue());
        DynamicObject release = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "cdm_drafttradebill");
        assertEquals("rlspledge", release.getString("tradetype"));
        // The release bill records fromcollect as its source and the collect bill as its source
        // bill.
        assertEquals("fromcollect", release.getString("source"));
        assertEquals(collect.getLong("id"), release.getLong("sourcebillid"));
        // The release amount is the pledged draft's full 25000.
        assertEquals(0, release.getBigDecimal("amount").compareTo(new java.math.BigDecimal("25000")));
    }
}
