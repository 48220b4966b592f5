/*
 * Tests the bill-change document, which swaps one draft in a trade bill for another. setUp saves a
 * fourth draft D4, then audits and pushes discount apply 9001 from DiscountApplyBillTest. It finds
 * the resulting cdm_drafttradebill through the link tracker and gives it billno YW-1 so that
 * change documents can name it. change builds change bill 9301, which replaces D2 with D4. The
 * tests save, submit and audit it, then check the trade bill rows, the draft amounts and the live
 * logs. Through submittedToTheBank they also cover the electronic-draft side, with the
 * automatic-change option and without it.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.opservice.payablebill.DiscountApplyBillTest.D1;
import static kd.tmc.cdm.business.opservice.payablebill.DiscountApplyBillTest.D2;
import static kd.tmc.cdm.business.opservice.payablebill.DiscountApplyBillTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/**
 * 换票（cdm_tradebillchange）：保存校验换入换出金额（TradeBillChangeSaveValidator），审核把业务处理单中被换的票据换成换入的票据
 * （TradeBillChangeAuditService）。被换票据的占用由贴现申请保存时的占用服务取得，随下推带到业务处理单。
 */
public class TradeBillChangeTest {
    /**
     * D4 is the incoming draft. Its amount of 60000 exceeds the 50000 it replaces, which is why
     * its row is later flagged as needing a split.
     */
    private static final long D4 = 3000007404L;
    /**
     * Holds the trade bill id found in setUp, since the push, not the test, chooses that id.
     */
    private long tradeId;

    @Before
    public void setUp() {
        DiscountApplyBillTest.reset(500000);
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:" + D4 + ",billno:'YS-7404',billstatus:'C',company:100,currency:1,rptype:'receivebill',"
                + "draftbilltype:410,draftbillno:'130158100001620261203000007404',amount:60000,originalsubbillamount:60000,availableamount:60000,"
                + "draftbillstatus:'registered',draftbilltranstatus:'success',istransfer:'1',issuedate:'2026-12-01',draftbillexpiredate:'2027-03-02'}]"));
        ok(TestBills.op("save", "cdm_discount_apply", DiscountApplyBillTest.apply9001()));
        ok(TestBills.op("audit", "cdm_discount_apply", 9001L));
        ok(TestBills.op("push", "cdm_discount_apply", 9001L));
        tradeId = BFTrackerServiceHelper.findTargetBills("cdm_discount_apply", new Long[]{9001L}).get("cdm_drafttradebill").iterator().next();
        // Giving the trade bill billno YW-1 is what lets change() refer to it by number. An
        // unknown number such as YW-X fails validation with a not-found message.
        ok(TestBills.op("save", "cdm_drafttradebill", "[{id:" + tradeId + ",billno:'YW-1'}]"));
    }

    /**
     * Reloads the trade bill on every call, so each assertion sees the state written by the last
     * operation.
     */
    private DynamicObject trade() {
        return BusinessDataServiceHelper.loadSingle(tradeId, "cdm_drafttradebill");
    }

    /** 换票单 9301：业务处理单 YW-1 中的 D2（5 万）换成 D4，换入金额 haveAmount。 */
    private String change(String haveAmount) {
        // haveAmount feeds both the header havechangeamount and the D4 row amount, while the
        // outgoing side is fixed at 50000. Any value other than 50000 therefore fails the
        // equal-amount check on save.
        return "[{id:9301,billno:'HP-9301',company:100,tradebillno:'YW-1',tradetype:'discount',havechangeamount:" + haveAmount
                + ",bechangeamount:50000,havechange_entry:[{draftbill:" + D4 + ",billamt:" + haveAmount + "}],"
                + "bechange_entry:[{b_draftbill:" + D2 + ",b_billamt:50000}]}]";
    }

    @Test
    public void auditSwapsTheDraftAndReleasesTheOldOne() {
        DiscountApplyBillTest.assertDraft(D2, "50000", "0");
        // 40000 against 50000 fails the amount rule, and pointing at YW-X fails the existence
        // check. Only the third save, with matching amounts and YW-1, succeeds.
        assertEquals("已换票据金额必须与被换票据金额相同。", TestBills.op("save", "cdm_tradebillchange", change("40000")).getMessage());
        assertEquals("交易流水单YW-X不存在。", TestBills.op("save", "cdm_tradebillchange", change("50000").replace("YW-1", "YW-X")).getMessage());
        ok(TestBills.op("save", "cdm_tradebillchange", change("50000")));
        ok(TestBills.op("submit", "cdm_tradebillchange", 9301L));
        ok(TestBills.op("audit", "cdm_tradebillchange", 9301L));

        // After audit the trade bill still has two rows. Row 0 keeps D1 unchanged, and row 1 now
        // holds D4 in place of D2, flagged as changed and as needing a split.
        DynamicObjectCollection rows = trade().getDynamicObjectCollection("entrys");
        assertEquals(2, rows.size());
        assertEquals(D1, rows.get(0).getLong("draftbill.id"));
        assertFalse(rows.get(0).getBoolean("changeflag"));
        assertEquals(D4, rows.get(1).getLong("draftbill.id"));
        assertTrue(rows.get(1).getBoolean("changeflag"));
        assertTrue(rows.get(1).getBoolean("isneedsplit"));
        // D4's 60000 appears as 50000/10000, matching the 50000 it takes over. Row 1's billlogid
        // points at D4's first live log. D2 is back to 0/50000 with no live logs, and D1 keeps its
        // single log.
        DiscountApplyBillTest.assertDraft(D4, "50000", "10000");
        assertEquals(DiscountApplyBillTest.liveLogs(D4).get(0).getLong("id"), rows.get(1).getLong("billlogid"));
        DiscountApplyBillTest.assertDraft(D2, "0", "50000");
        assertEquals(0, DiscountApplyBillTest.liveLogs(D2).size());
        assertEquals(1, DiscountApplyBillTest.liveLogs(D1).size());
        // Without a bank submission the trade bill's electag stays false, unlike in the
        // automatic-change test.
        assertFalse(trade().getBoolean("electag"));
    }

    /** 业务处理单提交电票（银行登记簿与电票为 D1、D2、D4），交易状态为电票处理中；换票后自动提交电票的参数打开。 */
    private void submittedToTheBank() {
        // Saves base data that the records below refer to. Account 200, numbered 6222001, matches
        // draftaccount and holderaccno, and institution 300 carries the union_number used as
        // holdercnaps.
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bankaccountnumber:'6222001'}]"));
        ok(TestBills.op("save", "bd_country", "[{id:1,number:'CN',name:'中国'}]"));
        ok(TestBills.op("save", "bd_admindivision", "[{id:31,number:'31',name:'上海'}]"));
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,union_number:'102290000001',country:1,province:31,city:31}]"));
        StringBuilder bank = new StringBuilder();
        StringBuilder ele = new StringBuilder();
        // Builds one bank register row and one sign-deal row per draft, both with id draftId %
        // 10000. For example, D4 3000007404 gives 7404, the sign-deal id the tests load.
        for (long draftId : new long[]{D1, D2, D4}) {
            // The note number is a fixed prefix followed by the draft id. Both rows for the same
            // draft share it, including basedraftbillno.
            String no = "'13015810000162026120" + draftId + "'";
            bank.append(bank.length() == 0 ? "" : ",").append("{id:").append(draftId % 10000).append(",noteno:").append(no)
                    .append(",isnewecds:'0',drafttype:'AC01',amount:100000,issuedate:'2026-12-01',duedate:'2027-06-01',transferflag:'EM00',")
                    .append("notestatus:'CS03',cirstatus:'TF0301',holdername:'华东资金中心',holderaccno:'6222001',holdercnaps:'102290000001'}");
            ele.append(ele.length() == 0 ? "" : ",").append("{id:").append(draftId % 10000).append(",billno:").append(no)
                    .append(",company:100,rptype:'receivebill',draftaccount:200,applicantacctext:'6222001',datasource:'bank',drafttype:'AC01',currency:1,")
                    .append("basedraftbillno:").append(no).append(",amount:100000,sourceid:").append(draftId).append("}");
        }
        ok(TestBills.op("save", "bank_eledraft", "[" + bank + "]"));
        ok(TestBills.op("save", "cdm_electronic_sign_deal", "[" + ele + "]"));
        ok(TestBills.op("submit", "cdm_drafttradebill", tradeId));
        ok(TestBills.op("audit", "cdm_drafttradebill", tradeId));
        // Audit followed by submitele puts the trade bill into handleing. Only afterwards is
        // changebilltosubmitele switched on and change bill 9301 saved, leaving its audit to the
        // calling test.
        ok(TestBills.op("submitele", "cdm_drafttradebill", tradeId));
        assertEquals("handleing", trade().getString("draftbilltranstatus"));
        ok(TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'changebilltosubmitele',value:'true'}]"));
        ok(TestBills.op("save", "cdm_tradebillchange", change("50000")));
    }

    @Test
    public void auditWithTheParameterOnSubmitsTheNewDraftToTheBank() {
        submittedToTheBank();
        // With the parameter on, auditing the change also submits D4. Row 1 and D4 go to
        // handleing, and D4's sign-deal becomes a notediscount in BANK_PROCESSING. D2 is back to
        // success, and sign-deal 7402 has an empty tradeoppname.
        ok(TestBills.op("audit", "cdm_tradebillchange", 9301L));

        DynamicObject row = trade().getDynamicObjectCollection("entrys").get(1);
        assertEquals(D4, row.getLong("draftbill.id"));
        assertEquals("handleing", row.getString("transtatus"));
        assertEquals("handleing", DiscountApplyBillTest.draftOf(D4).getString("draftbilltranstatus"));
        DynamicObject deal = BusinessDataServiceHelper.loadSingle(7404L, "cdm_electronic_sign_deal");
        assertEquals("notediscount", deal.getString("tradetype"));
        assertEquals("BANK_PROCESSING", deal.getString("ebstatus"));
        assertEquals("success", DiscountApplyBillTest.draftOf(D2).getString("draftbilltranstatus"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(7402L, "cdm_electronic_sign_deal").getString("tradeoppname"));
    }

    @Test
    public void automaticChangeKeepsTheBankStatusAndDoesNotSubmit() {
        submittedToTheBank();
        // Passing changeBillWay 1 as an operate option takes the automatic-change path. The row
        // keeps handleing and electag is set, but D4 stays at success and its sign-deal gets no
        // tradetype, so nothing is submitted.
        OperateOption option = OperateOption.create();
        option.setVariableValue("changeBillWay", "1");
        ok(OperationServiceHelper.executeOperate("audit", "cdm_tradebillchange", new Object[]{9301L}, option));

        DynamicObject row = trade().getDynamicObjectCollection("entrys").get(1);
        assertEquals(D4, row.getLong("draftbill.id"));
        assertEquals("handleing", row.getString("transtatus"));
        assertTrue(trade().getBoolean("electag"));
        assertEquals("success", DiscountApplyBillTest.draftOf(D4).getString("draftbilltranstatus"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(7404L, "cdm_electronic_sign_deal").getString("tradetype"));
    }
}
