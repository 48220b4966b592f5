/*
 * Checks the round trip between a payable bill drawn to internal organisation 101 and that
 * organisation's receivable. After audit, drawbillsave creates one cdm_receivablebill for 101,
 * found through the BOTP tracker, with the same draft number and rptype receivebill. canceldraw
 * then deletes that receivable.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据出票给内部资金组织（收款方开启“接收对方票据”）：确认出票下推收款方的应收票据，取消出票删掉它。 */
public class PayableInnerReceiverTest {

    @Test
    public void confirmDrawPushesTheReceiversReceivableAndCancelDrawDeletesIt() {
        PayableFixture.reset();
        // fisbankroll marks org 101 as a funds organisation, and the parameter is keyed by its
        // number 1002, not its id.
        PayableFixture.ok(TestBills.op("save", "bos_org", "[{id:101,number:'1002',name:'华南分公司',fisbankroll:true}]"));
        PayableFixture.ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1002',name:'isreceiveoppnote',value:'true'}]"));
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5101, "1302290001", "100000",
                ",payeetype:'bos_org',receiver:101,receivername:'华南分公司'") + "]"));
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", 5101L));
        // drawbillsave is the confirm-draw step and runs only after audit.
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_payablebill", 5101L));
        // Finds the receivable through the upstream-to-downstream link record, not by querying on
        // the draft number.
        HashSet<Long> recIds = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{5101L}).get("cdm_receivablebill");
        assertEquals(1, recIds.size());
        Long recId = recIds.iterator().next();
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(recId, "cdm_receivablebill");
        assertEquals(101L, rec.getDynamicObject("company").getLong("id"));
        assertEquals("1302290001", rec.getString("draftbillno"));
        assertEquals("receivebill", rec.getString("rptype"));
        assertEquals("华东资金中心", rec.getString("delivername"));

        PayableFixture.ok(TestBills.op("canceldraw", "cdm_payablebill", 5101L));
        // Cancelling the draw removes the pushed receivable entirely rather than only unlinking
        // it.
        assertNull(BusinessDataServiceHelper.loadSingle(recId, "cdm_receivablebill"));
    }
}
