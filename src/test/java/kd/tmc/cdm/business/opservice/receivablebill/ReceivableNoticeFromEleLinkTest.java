/*
 * Tests the notice operation that adds a bill generated from an electronic bill onto the receipt
 * made by a claim bill. setUp is a plain helper taking the claim status, called at the start of
 * each test rather than run by JUnit. It chains three records: bill 7901 with sourcebillid 6211
 * and claim number 'RL-6211', claim bill 8801 with that number and sourceid '6211', and receipt
 * 8901 whose source is claim 8801. One test expects the receipt to be filled in, and the other
 * expects it to stay unchanged while the operation still succeeds.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据通知认领（noticefromele，ReceivableBillNoticeFromEleService）：电票生成的票据补到认领单生成的收款单上；认领单未认领时不动。 */
public class ReceivableNoticeFromEleLinkTest {

    private static void setUp(String claimStatus) {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        // The save is asserted to succeed here because both tests run the operation on 7901 and
        // would give misleading results if the bill were missing.
        assertTrue(TestBills.op("save", "cdm_receivablebill", "[{id:7901,billno:'YS-7901',billstatus:'C',company:100,currency:1,"
                + "rptype:'receivebill',draftbilltype:410,draftbillno:'130158100001620261201000007901',amount:80000,availableamount:80000,"
                + "draftbillstatus:'registered',source:'bei',sourcebilltype:'cdm_electronicbill',sourcebillid:6211,claimnoticebillno:'RL-6211'}]").isSuccess());
        // The claim status is the only input that differs between the two tests.
        TestBills.op("save", "cas_claimcenterbill", "[{id:8801,billno:'RL-6211',claimstatus:'" + claimStatus
                + "',datasource:'elerecticket',sourceid:'6211',sourcetype:'cdm_electronicbill'}]");
        // The receipt starts with the same 80000 as the bill, in state 'A', and with no bill
        // entries.
        TestBills.op("save", "cas_recbill", "[{id:8901,billno:'SK-8901',billstatus:'A',org:100,actrecamt:80000,"
                + "sourcebillid:8801,sourcebilltype:'cas_claimcenterbill'}]");
    }

    @Test
    public void claimedDraftIsAddedToTheClaimsReceipt() {
        setUp("2");
        assertTrue(TestBills.op("noticefromele", "cdm_receivablebill", 7901L).isSuccess());

        DynamicObject receipt = BusinessDataServiceHelper.loadSingle(8901L, "cas_recbill");
        // With status '2', the receipt gets the bill number as its settlement number, one
        // draftbill entry for 7901, and one draft-info row whose transaction amount is the full
        // 80000.
        assertEquals("130158100001620261201000007901", receipt.getString("settletnumber"));
        assertEquals(7901L, receipt.getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid.id"));
        DynamicObject info = receipt.getDynamicObjectCollection("cas_draftinfo").get(0);
        assertEquals(7901L, info.getLong("draftbillinfo.id"));
        assertEquals(0, info.getBigDecimal("transamount").compareTo(new java.math.BigDecimal("80000")));
    }

    @Test
    public void unclaimedNoticeLeavesTheReceiptAlone() {
        setUp("1");
        assertTrue(TestBills.op("noticefromele", "cdm_receivablebill", 7901L).isSuccess());

        DynamicObject receipt = BusinessDataServiceHelper.loadSingle(8901L, "cas_recbill");
        // With status '1', the operation still reports success but writes nothing, so the
        // settlement number stays empty.
        assertEquals("", receipt.getString("settletnumber"));
        assertTrue(receipt.getDynamicObjectCollection("draftbill").isEmpty());
    }
}
