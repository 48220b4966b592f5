/*
 * Tests the operation that creates electronic-deal records for bills split into equal parts. setUp
 * stores a source deal 9001, a parent bill 7101 covering flags 1 to 3000000, and three children of
 * 1000000 flags each that differ in isequalbill and the equal-split type. The first test runs the
 * operation over all four bills and checks which bills gain a new deal and with what amounts. The
 * second test holds a mutex on one bill beforehand and expects the whole run to stop without
 * touching the rest.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/** 应收票据：为等分拆出的子票据生成差额电票（equalgenelebills）。 */
public class ReceivableEqualSplitTest {
    /**
     * The arguments are id, extra flags, start flag and end flag. %3$d and %4$d repeat the start
     * and end flags in the range, so 7102 with 1000001 and 2000000 gets subbillrange
     * '1000001-2000000'.
     */
    private static final String SUB = "{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
            + "draftbillno:'530158100001620261203000000201',issplit:true,supperbillid:7101,isfromequalspilt:true,%s,"
            + "subbillstartflag:%d,subbillendflag:%d,subbillrange:'%3$d-%4$d',subbillquantity:1000000,amount:10000,availableamount:10000}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        // Deal 9001 covers the parent's full range for 30000. Its billno 'DP-9001' reappears on
        // the deals created for the children.
        TestBills.op("save", "cdm_electronic_sign_deal", "[{id:9001,billno:'DP-9001',company:100,rptype:'receivebill',amount:30000,"
                + "subrange:'1-3000000',sourceid:7101,sourcenumber:'YS-7101'}]");
        // The parent points to 9001. 7102 is not an equal bill, 7103 is an equal bill of type
        // 'pledge', and 7104 is an equal bill of type 'endorse'.
        TestBills.op("save", "cdm_receivablebill", "[{id:7101,billno:'YS-7101',billstatus:'C',company:100,currency:1,rptype:'receivebill',"
                + "draftbilltype:410,draftbillno:'530158100001620261203000000201',issplit:true,subbillstartflag:1,subbillendflag:3000000,"
                + "subbillquantity:3000000,amount:30000,sourcebillid:9001},"
                + String.format(SUB, 7102, "isequalbill:false", 1000001, 2000000) + ","
                + String.format(SUB, 7103, "isequalbill:true,euqaldifferetype:'pledge'", 2000001, 3000000) + ","
                + String.format(SUB, 7104, "isequalbill:true,euqaldifferetype:'endorse'", 1, 1000000) + "]");
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void subBillsGetTheirOwnEleDraft() {
        OperationResult result = TestBills.op("equalgenelebills", "cdm_receivablebill", 7101L, 7102L, 7103L, 7104L);
        assertTrue(result.getMessage(), result.isSuccess());

        // The new deal is found through 7102's sourcebillid, which the operation rewrote. It
        // carries 7102's own id, code and range, an amount of 10000 and a locked amount of zero.
        DynamicObject diff = load("cdm_electronic_rec_deal", load("cdm_receivablebill", 7102L).getLong("sourcebillid"));
        assertEquals(7102L, diff.getLong("sourceid"));
        assertEquals("YS-7102", diff.getString("sourcenumber"));
        assertEquals("1000001-2000000", diff.getString("subrange"));
        assertEquals(0, diff.getBigDecimal("amount").compareTo(new java.math.BigDecimal("10000")));
        assertEquals(0, diff.getBigDecimal("locamt").signum());
        assertEquals("DP-9001", diff.getString("billno"));
        // 等分质押的子票据：电票金额全部锁定
        DynamicObject pledged = load("cdm_electronic_rec_deal", load("cdm_receivablebill", 7103L).getLong("sourcebillid"));
        // The pledged child's deal has its whole 10000 as the locked amount, where the non-equal
        // child's deal had zero.
        assertEquals(0, pledged.getBigDecimal("locamt").compareTo(new java.math.BigDecimal("10000")));
        // 等分背书的子票据与主票据不生成
        assertEquals(0L, load("cdm_receivablebill", 7104L).getLong("sourcebillid"));
        // The endorse child keeps a sourcebillid of zero, and the parent keeps 9001, so neither
        // gains a new deal.
        assertEquals(9001L, load("cdm_receivablebill", 7101L).getLong("sourcebillid"));
    }

    @Test
    public void lockedSubBillStopsTheWholeRun() {
        // Holds the mutex on 7102 before the run, so the operation finds that bill already locked.
        MutexServiceHelper.batchRequestWithLostTime(Collections.singletonList("7102"), "cdm_receivablebill", "equalgenelebills");
        try {
            OperationResult result = TestBills.op("equalgenelebills", "cdm_receivablebill", 7102L, 7103L);
            assertFalse(result.isSuccess());
            // The lock on one bill fails the whole run, and the message names that bill's code.
            assertEquals("单据 YS-7102 已被锁定，请稍后再试。", result.getMessage());
            assertEquals(0L, load("cdm_receivablebill", 7103L).getLong("sourcebillid"));
            // Getting the lock on 7103 proves the failed run left no lock behind on that bill.
            assertTrue(MutexServiceHelper.request("7103", "cdm_receivablebill", "equalgenelebills"));
        } finally {
            // Releases both ids in finally, including the 7103 lock just taken, so a failed
            // assertion does not leave locks that block later tests.
            MutexServiceHelper.batchRelease(java.util.Arrays.asList("7102", "7103"), "cdm_receivablebill", "equalgenelebills");
        }
    }
}
