/*
 * Shared setup for the pool and allocation tests: reset wipes the data, loads base data, an
 * e-draft type 410 and pool 500 of org 100, and then saves audited receivable drafts from id and
 * amount pairs. inCompanyDirectAccount adds the bank account and the in-company direct-connect
 * setting that e-draft allocation submit needs. ok turns a failed operation into an assertion
 * failure carrying the operation's message, and dec builds exact decimals for compareTo checks.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 票据池与调度单测试的基础资料和已审核的应收票据（金额即可用金额与原始子票包金额）。 */
public final class BillPoolFixture {
    /**
     * Only static helpers; no instances.
     */
    private BillPoolFixture() {
    }

    /**
     * idAndAmount is read in pairs of draft id and amount. An odd count makes idAndAmount[i + 1]
     * go out of bounds. For example, reset(d, 7501, 50000, 7502, 30000) saves drafts YS-7501 and
     * NO-7501 with amount, available amount and original sub-bill amount all 50000, then the same
     * for 7502 with 30000.
     */
    public static void reset(String expireDate, long... idAndAmount) {
        TestBills.resetWithBaseData();
        // Every draft below references this e-draft type 410.
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'RAC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1'}]");
        TestBills.op("save", "cdm_billpool", "[{id:500,number:'P01',name:'华东票据池',company:100}]");
        StringBuilder drafts = new StringBuilder("[");
        for (int i = 0; i < idAndAmount.length; i += 2) {
            // A comma precedes every object except the first. In the format, %<d repeats the id
            // for the bill number and the draft number, and the amount %d is repeated for the
            // available and original amounts.
            drafts.append(i == 0 ? "" : ",").append(String.format("{id:%d,billno:'YS-%<d',billstatus:'C',company:100,currency:1,"
                    + "rptype:'receivebill',draftbilltype:410,draftbillno:'NO-%<d',amount:%d,availableamount:%<d,"
                    + "originalsubbillamount:%<d,draftbillstatus:'registered',draftbilltranstatus:'success',draftbillexpiredate:'%s'}",
                    idAndAmount[i], idAndAmount[i + 1], expireDate));
        }
        // Only this save is checked with ok; the drafts are saved in audited status C with a
        // successful trade status.
        ok(TestBills.op("save", "cdm_receivablebill", drafts.append("]").toString()));
    }

    /** 应收票据的银行账户（开户行工行上海分行）与调入组织 101 的电票直连设置（默认账户 6222101）：调度电票时提交须有调入组织账户。 */
    public static void inCompanyDirectAccount(long... draftIds) {
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC-SH',name:'工商银行上海分行'}]"));
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bank:300},{id:201,number:'6222101',name:'工行一般户',company:101,bank:300,"
                + "bankaccountnumber:'6222101',acctname:'华南分公司',acctstatus:'normal'}]"));
        // Setting 912 gives in-company 101 default account 201 at the institution 300 saved just
        // above.
        ok(TestBills.op("save", "cdm_electicdirconset", "[{id:912,company:101,defaultaccount:201}]"));
        // With no ids, only the shared bank data and the setting are saved.
        for (long draftId : draftIds) {
            ok(TestBills.op("save", "cdm_receivablebill", "[{id:" + draftId + ",bankaccount:200}]"));
        }
    }

    public static void ok(OperationResult result) {
        // The operation's message becomes the failure text, so a failing setup shows why.
        assertTrue(result.getMessage(), result.isSuccess());
    }

    /**
     * Built from a string to keep exact decimal values. Tests compare with compareTo, so scale
     * differences such as 50000 against 50000.00 do not matter.
     */
    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
