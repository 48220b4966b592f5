/*
 * Tests credit-limit use and invoice checks on trade bills. setUp pushes a discount trade bill
 * from 7001 and points it at credit limit 8101 and counterparty 300. creditUses reads the
 * credit-use rows recorded for a trade bill, and each test checks them after submit, unsubmit,
 * audit or unaudit. The last test swaps in a counterparty tied to a bank category record and
 * expects submit to be refused until the invoice has a check number.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.load;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.ok;
import static kd.tmc.cdm.business.opservice.tradebill.TradeBillFixture.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 业务处理单提交占用授信与贴现发票校验、撤销提交与反审核撤销占用（TradeBillSubmitCreaditService、TradeBillDiscountCustomValidator、TradeBillUnSubmitService、TradeBillUnAuditService）。 */
public class TradeBillCreditTest {
    /**
     * Id of the discount trade bill that setUp pushes from bill 7001.
     */
    private long discountId;

    @Before
    public void setUp() {
        TradeBillFixture.reset();
        discountId = push("discount", "discount", 7001L);
        // The save sets credit limit 8101 and counterparty 300 on the pushed trade bill before any
        // test submits it.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + discountId + ",billno:'YW-1',bizdate:'2026-12-10',creditlimited:8101,recbody:300}]"));
    }

    /**
     * Finds the credit-use rows by sourcebillid. An empty result means the use was removed, not
     * just released.
     */
    static DynamicObjectCollection creditUses(long tradeBillId) {
        return QueryServiceHelper.query("cfm_credituse", "creditlimit,usestatus,isrelease,sourcetype",
                new QFilter[]{new QFilter("sourcebillid", "=", tradeBillId)});
    }

    @Test
    public void submitOccupiesTheCreditLimitAndUnsubmitCancelsIt() {
        ok(TestBills.op("submit", "cdm_drafttradebill", discountId));
        DynamicObjectCollection uses = creditUses(discountId);
        assertEquals(1, uses.size());
        assertEquals("cdm_drafttradebill", uses.get(0).getString("sourcetype"));
        assertEquals(8101L, uses.get(0).getLong("creditlimit"));
        // Submit records one use for limit 8101 with status 'C' and moves the trade bill to 'B'.
        // Unsubmit then removes the use and returns the bill to 'A'.
        assertEquals("C", uses.get(0).getString("usestatus"));
        assertEquals("B", load(discountId, "cdm_drafttradebill").getString("billstatus"));

        ok(TestBills.op("unsubmit", "cdm_drafttradebill", discountId));
        assertTrue(creditUses(discountId).isEmpty());
        assertEquals("A", load(discountId, "cdm_drafttradebill").getString("billstatus"));
    }

    @Test
    public void onlyDiscountTradesGiveBackTheCreditOnUnsubmit() {
        // An endorsement trade pushed from 7002 with the same credit fields shows that unsubmit
        // keeps the use when the trade is not a discount.
        long endorseId = push("transer", "endorse", 7002L);
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + endorseId + ",billno:'YW-2',bizdate:'2026-12-10',creditlimited:8101,recbody:300}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", endorseId));
        ok(TestBills.op("unsubmit", "cdm_drafttradebill", endorseId));
        assertEquals("C", creditUses(endorseId).get(0).getString("usestatus"));
    }

    @Test
    public void unauditCancelsTheCreditAndPutsFailedLogsBackInProcess() {
        // 银行处理失败（这里手工给出）：保存时占用票据记下的流水失败，分录交易失败
        DynamicObject entry = load(discountId, "cdm_drafttradebill").getDynamicObjectCollection("entrys").get(0);
        // The log id is read before it is overwritten, so the same log can be checked after
        // unaudit.
        long logId = entry.getLong("billlogid");
        ok(TestBills.op("save", "cdm_draftbill_log", "[{id:" + logId + ",bizstatus:'fail'}]"));
        // Marks the trade bill, its entry and bill 7001 as failing by hand, so unaudit has a
        // failed state to undo.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + discountId + ",draftbilltranstatus:'failing',"
                + "entrys:[{id:" + entry.getLong("id") + ",draftbill:7001,billamt:100000,transtatus:'failing',billlogid:" + logId + "}]}]"));
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7001,draftbilltranstatus:'failing'}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", discountId));
        ok(TestBills.op("audit", "cdm_drafttradebill", discountId));

        ok(TestBills.op("unaudit", "cdm_drafttradebill", discountId));
        DynamicObject tradeBill = load(discountId, "cdm_drafttradebill");
        assertEquals("A", tradeBill.getString("billstatus"));
        assertEquals("", tradeBill.getString("draftbilltranstatus"));
        assertEquals("", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        // Unaudit clears the trade and entry status, sets 7001 back to 'success', returns the
        // failed log to 'process' and removes the credit use.
        assertEquals("success", load(7001L, "cdm_receivablebill").getString("draftbilltranstatus"));
        assertEquals("process", load(logId, "cdm_draftbill_log").getString("bizstatus"));
        assertTrue(creditUses(discountId).isEmpty());
    }

    @Test
    public void icbcEDraftDiscountNeedsTheWholeInvoice() {
        // Bank category 310 with type_code '102' and institution 301 linked to it give the trade
        // bill a counterparty that needs full invoice details.
        ok(TestBills.op("save", "bd_bankcgsetting", "[{id:310,number:'ICBC',name:'工商银行',type_code:'102'}]"));
        ok(TestBills.op("save", "bd_finorginfo", "[{id:301,number:'FI-ICBC',name:'工商银行',bank_cate:310}]"));
        // The invoice has type, number, code, date and amount but no check number, and that gap
        // triggers the refusal.
        String invoice = "invctype:'004',invcno:'00012345',invccode:'3100201130',invcdate:'2026-12-01',invcamt:100000";
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + discountId + ",recbody:301,discountentry:[{" + invoice + "}]}]"));
        assertEquals(java.util.Arrays.asList("电票在受理机构贴现时，要求完整填写发票信息（专票或普票时，校验码必填），请补充贴现明细内的发票信息。"),
                TradeBillFixture.messages(TestBills.op("submit", "cdm_drafttradebill", discountId)));
        // A refused submit leaves no credit use behind.
        assertTrue(creditUses(discountId).isEmpty());

        // Adding invcchkno '123456' to the same invoice is enough for submit to pass.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + discountId + ",discountentry:[{" + invoice + ",invcchkno:'123456'}]}]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", discountId));
    }
}
