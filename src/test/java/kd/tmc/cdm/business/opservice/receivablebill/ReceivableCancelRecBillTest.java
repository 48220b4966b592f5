/*
 * Tests cancelling the receipts generated from receivable bills. setUp stores three audited bills
 * that differ only in rectype, each linked to its own receipt: two receipts in state 'A' and one
 * in state 'C'. A single cancel call over all three is expected to succeed for one bill and report
 * one reason for each of the others, and the test then checks which receipts and rule fields
 * changed.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据：取消生单（删除暂存的收款单，清掉生单方式与规则名）。 */
public class ReceivableCancelRecBillTest {
    /**
     * %d fills the id, %<d reuses it in both billno and draftbillno, and %s sets rectype.
     * String.format(DRAFT, 7202, "1") therefore gives bill 'YS-7202' numbered 'NO-7202' with
     * rectype '1'.
     */
    private static final String DRAFT = "{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,rptype:'receivebill',draftbilltype:410,"
            + "draftbillno:'NO-%<d',amount:40000,draftbillstatus:'registered',rectype:'%s',rulename:'默认规则_票据收款'}";
    /**
     * The arguments are receipt id, receipt status and the receivable bill it references through
     * its draftbill entry.
     */
    private static final String CASH = "{id:%d,billno:'SK-%<d',billstatus:'%s',org:100,actrecamt:40000,draftbill:[{fbasedataid:%d}]}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        // Bills 7201, 7202 and 7203 get rectype '3', '1' and '4'.
        TestBills.op("save", "cdm_receivablebill", "[" + String.format(DRAFT, 7201, "3") + "," + String.format(DRAFT, 7202, "1") + ","
                + String.format(DRAFT, 7203, "4") + "]");
        // Receipt 8201 is in state 'A' and linked to 7201, 8202 is in 'A' and linked to 7202, and
        // 8203 is in 'C' and linked to 7203. Only the 7201 pair passes both checks.
        TestBills.op("save", "cas_recbill", "[" + String.format(CASH, 8201, "A", 7201) + "," + String.format(CASH, 8202, "A", 7202) + ","
                + String.format(CASH, 8203, "C", 7203) + "]");
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void cancelDeletesSavedReceiptAndClearsRule() {
        OperationResult result = TestBills.op("cancelrecbill", "cdm_receivablebill", 7201L, 7202L, 7203L);
        assertFalse(result.isSuccess());
        // The operation fails overall, yet 7201 is still processed, so one bill's refusal does not
        // roll back the others.
        assertEquals(Arrays.asList(7201L), result.getSuccessPkIds());
        // Bill 7202 fails the rectype check. Bill 7203 passes that check but fails on its
        // receipt's state, which shows rectype '4' is accepted while '1' is not.
        assertEquals(Arrays.asList("NO-7202不是规则生单或手工生单，不能取消生单。", "NO-7203收款单非暂存状态，不能取消生单。"),
                ReceivableBillLedgerTest.messages(result));

        // The saved receipt 8201 is deleted, not just unlinked, and both rectype and rulename on
        // 7201 are cleared.
        assertNull(load("cas_recbill", 8201L));
        assertEquals("", load("cdm_receivablebill", 7201L).getString("rectype"));
        assertEquals("", load("cdm_receivablebill", 7201L).getString("rulename"));
        assertEquals("A", load("cas_recbill", 8202L).getString("billstatus"));
        assertEquals("4", load("cdm_receivablebill", 7203L).getString("rectype"));
    }
}
