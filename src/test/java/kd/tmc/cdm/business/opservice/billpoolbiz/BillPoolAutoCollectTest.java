/*
 * Tests DraftAutoCollectTask on pool drafts that expire today. Draft 7801 in pool 500 must get an
 * out-of-pool bill that is pushed, submitted and audited, and then be collected. Draft 7802,
 * locked in the pool by org 101, must get no out bill and no collection. Results are checked
 * through the out bill found by sourcebillid and through BOTP link tracking.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.task.DraftAutoCollectTask;

/** 到期自动托收（DraftAutoCollectTask）的池内票据：先下推出池单（pushout）提交、审核出池，再托收；被其他组织锁定的不动。 */
public class BillPoolAutoCollectTest {

    @Test
    public void poolDraftsDueTodayAreMovedOutThenCollected() {
        // The expiry date is today's date, so both drafts are due when the task runs.
        BillPoolFixture.reset(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 7801, 40000, 7802, 10000);
        // Supplies the collection bill type the task needs to create the trade bill.
        TestBills.op("save", "bos_billtype", "[{id:421,number:'cdm_tradebill_collect_BT_S',name:'托收业务处理单'}]");
        TestBills.op("save", "cdm_receivablebill", "[{id:7801,billpool:500},{id:7802,billpool:500,poollockstatus:'1',poollockorg:101}]");

        new DraftAutoCollectTask().execute(RequestContext.get(), new HashMap<>());

        // Finds the out bill through its source draft. Indexing [0] requires that one was created.
        DynamicObject out = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,businesstype,billstatus",
                new QFilter[]{new QFilter("sourcebillid", "=", 7801L)})[0];
        assertEquals("out", out.getString("businesstype"));
        assertEquals("C", out.getString("billstatus"));
        // By the time of collection, auditing the out bill has already cleared the draft's pool.
        assertNull(BusinessDataServiceHelper.loadSingle(7801L, "cdm_receivablebill").getDynamicObject("billpool"));
        // The collection shows up as exactly one cdm_drafttradebill linked from 7801.
        HashSet<Long> collect = BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7801L}).get("cdm_drafttradebill");
        assertEquals(1, collect.size());

        // The locked draft has no out bill, keeps pool 500 and has no link, so the tracker map has
        // no entry for that entity.
        assertEquals(0, BusinessDataServiceHelper.load("cdm_billpoolbiz", "id", new QFilter[]{new QFilter("sourcebillid", "=", 7802L)}).length);
        assertEquals(500L, BusinessDataServiceHelper.loadSingle(7802L, "cdm_receivablebill").getLong("billpool.id"));
        assertNull(BFTrackerServiceHelper.findTargetBills("cdm_receivablebill", new Long[]{7802L}).get("cdm_drafttradebill"));
    }
}
