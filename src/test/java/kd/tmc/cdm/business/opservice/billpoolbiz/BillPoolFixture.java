/*
 * Shared fixture for pool and allocation tests. reset rebuilds base data, adds bill type 410 and
 * pool 500 of company 100, then saves one receivable bill per id/amount pair. ok turns a failed
 * operation into a failed assertion that carries the operation's message.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 票据池与调度单测试的基础资料和已审核的应收票据（金额即可用金额与原始子票包金额）。 */
public final class BillPoolFixture {
    private BillPoolFixture() {
    }

    /**
     * idAndAmount is read in pairs: (7501, 50000, 7503, 20000) gives two drafts. An odd length
     * throws ArrayIndexOutOfBoundsException on the last pair, and no pairs saves "[]".
     */
    public static void reset(String expireDate, long... idAndAmount) {
        TestBills.resetWithBaseData();
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        TestBills.op("save", "cdm_billpool", "[{id:500,number:'P01',name:'华东票据池',company:100}]");
        StringBuilder drafts = new StringBuilder("[");
        for (int i = 0; i < idAndAmount.length; i += 2) {
            // %<d reuses the previous argument. The id fills billno and draftbillno (7503 becomes
            // YS-7503 and NO-7503), and the amount also fills availableamount and
            // originalsubbillamount.
            drafts.append(i == 0 ? "" : ",").append(String.format("{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,"
                    + "rptype:'receivebill',draftbilltype:410,draftbillno:'NO-%<d',amount:%d,availableamount:%<d,"
                    + "originalsubbillamount:%<d,draftbillstatus:'registered',draftbilltranstatus:'success',draftbillexpiredate:'%s'}",
                    idAndAmount[i], idAndAmount[i + 1], expireDate));
        }
        ok(TestBills.op("save", "cdm_receivablebill", drafts.append("]").toString()));
    }

    public static void ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
