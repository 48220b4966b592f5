/*
 * Tests the bank-enterprise service facade against an in-process bank whose drafts are stored as
 * bank_eledraft records. Each test saves bank-side drafts or issues a payable draft, then calls a
 * facade query or sync. It then checks what was written back locally: electronic draft records,
 * receivable drafts and payable bills. setUp resets the data and gives account 200 currency 1.
 * assertSuccess expects exactly one result and reports its error message on failure.
 */
package kd.tmc.cdm.business.ebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/** 银企服务门面供其他模块调用的查询与同步：在持与待签收查询、按电票查询、付票电票交易同步，都经进程内的银行回写本地。 */
public class EBServiceFacadeTest {
    /**
     * Computed once when the class loads and used as the issue date. Due dates are set 100 days
     * after the current date, so the drafts are current.
     */
    private static final String TODAY = DateUtils.formatString(new Date(), "yyyy-MM-dd");
    private final IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // Adds currency 1 to account 200 as a multi-valued base-data entry keyed by fbasedataid.
        TestBills.op("save", "bd_accountbanks", "[{id:200,currency:[{fbasedataid:1}]}]");
    }

    /**
     * Finds the id by billno in cdm_electronicbill, then loads that same id as
     * cdm_electronic_sign_deal. This relies on both entities using one id.
     */
    private static DynamicObject ele(String billNo) {
        DynamicObject row = QueryServiceHelper.queryOne("cdm_electronicbill", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        return BusinessDataServiceHelper.loadSingle(row.getLong("id"), "cdm_electronic_sign_deal");
    }

    private static void assertSuccess(List<NoteResult> results) {
        assertEquals(1, results.size());
        assertEquals(results.get(0).getErrMsg(), EBResultStatusCode.SUCCESS, results.get(0).getStatusCode());
    }

    @Test
    public void holdReplyAndByIdQueriesUpdateLocalEDrafts() {
        // 银行：H1 由本单位持有，R1 由上海甲公司背书给本单位待签收
        String draft = "{id:%d,noteno:'%s',amount:%d,issuedate:'" + TODAY + "',duedate:'" + DateUtils.formatString(DateUtils.getNextDay(new Date(), 100), "yyyy-MM-dd")
                + "',draweraccname:'上海乙公司',holdername:'华东资金中心',holderaccno:'6222001'%s}";
        // The template takes id, note number, amount and an optional suffix of extra fields placed
        // inside the braces. holderaccno matches the number of account 200. R1 is pending with
        // CS03/TF0302 and pendingop 10 from another holder, which makes it the draft expected from
        // the reply query.
        assertTrue(TestBills.op("save", "bank_eledraft", "[" + String.format(draft, 71, "H1", 300, "") + "," + String.format(draft, 72, "R1", 200,
                ",notestatus:'CS03',cirstatus:'TF0302',pendingop:'10',pendingfromname:'上海甲公司',pendingfromacct:'31001'") + "]").isSuccess());
        // Turns on storagerecbill for organization 1001; with it on, the held draft is expected to
        // create a receivable draft, which is checked through sourceid below.
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'storagerecbill',value:'true'}]");
        // The hold and reply queries differ only in the map's value list ("100006" against "10")
        // and in the last argument. Each must return one successful result.
        assertSuccess(facade.queryDraftBill(Collections.singletonList("AC01"), Collections.singletonMap("0", Collections.singletonList("100006")),
                Collections.singletonList(200L), null, null, "hold"));
        assertSuccess(facade.queryDraftBill(Collections.singletonList("AC01"), Collections.singletonMap("0", Collections.singletonList("10")),
                Collections.singletonList(200L), null, null, "reply"));
        DynamicObject held = ele("H1");
        assertEquals("hold", held.getString("querydrafttype"));
        // The held draft's sourceid points to a receivable draft that carries its note number.
        assertEquals("H1", BusinessDataServiceHelper.loadSingle(held.getLong("sourceid"), "cdm_receivablebill").getString("draftbillno"));
        DynamicObject reply = ele("R1");
        assertEquals("reply", reply.getString("querydrafttype"));
        assertEquals("上海甲公司", reply.getString("preholdername"));
        // Exactly one receivable draft exists, so the reply draft R1 did not create one.
        assertEquals(1, QueryServiceHelper.query("cdm_receivablebill", "id", null).size());
        // 银行上 H1 被标为不得转让：按电票查询取回
        TestBills.op("save", "bank_eledraft", "[{id:71,transferflag:'EM01'}]");
        // The by-id query must refetch H1 after the bank-side change to EM01 and set istransfer to
        // '0' locally.
        assertSuccess(facade.queryDraftBillByIds(Collections.singletonList(held.getLong("id"))));
        assertEquals("0", ele("H1").getString("istransfer"));
    }

    /** 在持查询多于一页（每页 50 张）时按页并发取回：每张票都有结果。 */
    @Test
    public void holdQueryOverSeveralPagesReturnsEveryDraft() {
        // Builds a JSON array of 60 drafts, more than one page of 50, with ids 101 to 160 and note
        // numbers H001 to H060. The first element opens the bracket and each later one adds a
        // comma.
        StringBuilder drafts = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            drafts.append(i == 1 ? "[" : ",").append(String.format("{id:%d,noteno:'H%03d',amount:100,issuedate:'%s',duedate:'%s',holdername:'华东资金中心',holderaccno:'6222001'}",
                    100 + i, i, TODAY, DateUtils.formatString(DateUtils.getNextDay(new Date(), 100), "yyyy-MM-dd")));
        }
        assertTrue(TestBills.op("save", "bank_eledraft", drafts.append("]").toString()).isSuccess());
        List<NoteResult> results = facade.queryDraftBill(Collections.singletonList("AC01"), Collections.singletonMap("0", Collections.singletonList("100006")),
                Collections.singletonList(200L), null, null, "hold");
        // All 60 results must succeed and 60 electronic draft records must exist, so no page is
        // lost or written twice.
        assertEquals(60, results.stream().filter(r -> r.getStatusCode() == EBResultStatusCode.SUCCESS).count());
        assertEquals(60, QueryServiceHelper.query("cdm_electronicbill", "id", null).size());
    }

    /** 开票登记（more 为其余字段）提交电票并同步，返回付票电票。 */
    private long submitEleAndSync(String more) {
        // Links account 200 to a bank through a bank category, a branch with its union number and
        // a financial institution. Then sets the bill type's maximum amount, the direct-connect
        // setting of company 100 with default account 200, and iselectronicbill. The submission
        // below needs this setup.
        TestBills.op("save", "bd_bankcgsetting", "[{id:310,number:'ICBC',name:'工商银行'}]");
        TestBills.op("save", "bd_bebank", "[{id:321,number:'102290000001',name:'工行上海分行',union_number:'102290000001'}]");
        TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC',name:'工商银行上海分行',bank_cate:310,bebank:321}]");
        TestBills.op("save", "bd_accountbanks", "[{id:200,bank:300,bankaccountnumber:'6222001'}]");
        TestBills.op("save", "cdm_billtype", "[{id:410,number:'AC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1',maxamount:10000000}]");
        TestBills.op("save", "cdm_electicdirconset", "[{id:8401,company:100,defaultaccount:200}]");
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'iselectronicbill',value:'true'}]");
        // 开票登记提交电票：出票给华南分公司（本集团），银行提示收票
        assertTrue(TestBills.op("save", "cdm_payablebill", "[{id:5131,billno:'PB-5131',company:100,currency:1,rptype:'paybill',draftbillstatus:'registered',"
                + "draftbilltype:410,amount:60000,draweraccount:200,bizdate:'" + TODAY + "',issuedate:'" + TODAY + "',draftbillexpiredate:'2027-06-01',"
                + "receiverbankno:'102290000001',accepterbankno:'102290000001',accepteraccount:'6222009',drawercompany:100,drawername:'华东资金中心',"
                + "receivername:'华南分公司',receiveraccount:'6222009',receiverbank:321" + more + "}]").isSuccess());
        // Audit comes before submitele, and the submission is expected to create the pay-deal
        // record that is read next.
        assertTrue(TestBills.op("audit", "cdm_payablebill", 5131L).isSuccess());
        assertTrue(TestBills.op("submitele", "cdm_payablebill", 5131L).isSuccess());
        // There is no filter, so this relies on submitele having created the only pay-deal record
        // since the reset.
        long dealId = QueryServiceHelper.queryOne("cdm_electronic_pay_deal", "id", null).getLong("id");

        // more is appended after receiverbank inside the JSON object, so a non-empty value must
        // start with a comma.
        assertSuccess(facade.draftPayBillSync(Collections.singletonList(dealId)));
        return dealId;
    }

    @Test
    public void payBillSyncAndInternalSignInConfirmTheDraw() {
        long dealId = submitEleAndSync("");
        DynamicObject ele = BusinessDataServiceHelper.loadSingle(dealId, "cdm_electronic_pay_deal");
        // After sync the bank is still processing and the ticket is issued. The payable bill is in
        // progress, and its draft number equals the pay deal's billno.
        assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
        assertEquals("invoice", ele.getString("ticketstatus"));
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(5131L, "cdm_payablebill");
        assertEquals("handleing", payable.getString("draftbilltranstatus"));
        assertEquals(ele.getString("billno"), payable.getString("draftbillno"));
        // 华南分公司线下签收：出票方的付票电票与应付票据随之完成
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:6001,billno:'" + ele.getString("billno") + "',billstatus:'C',company:101,"
                + "rptype:'receivebill',drafttype:'AC01',amount:60000,currency:1,ticketstatus:'invoice',querydrafttype:'reply',datasource:'bank',"
                + "preholdername:'华东资金中心'}]").isSuccess());
        // The receiver's sign deal, which belongs to company 101 and shares billno with the pay
        // deal, is signed in offline. This must complete the drawer side: the pay deal reaches
        // BANK_SUCCESS, the ticket reaches invoicesigned and the payable bill reaches success.
        assertTrue(TestBills.op("offlinesignin", "cdm_electronic_sign_deal", 6001L).isSuccess());
        ele = BusinessDataServiceHelper.loadSingle(dealId, "cdm_electronic_pay_deal");
        assertEquals("BANK_SUCCESS", ele.getString("ebstatus"));
        assertEquals("invoicesigned", ele.getString("ticketstatus"));
        payable = BusinessDataServiceHelper.loadSingle(5131L, "cdm_payablebill");
        assertEquals("success", payable.getString("draftbilltranstatus"));
        assertEquals("invoicesigned", payable.getString("eledraftstatus"));
    }

    /** 新一代票据：付票电票提示收票待签收（CS02、TF0302），华南分公司线下签收后随之完成。 */
    @Test
    public void payBillSyncAndInternalSignInConfirmTheDrawOfNewEcds() {
        // Adds eledraftstatusnew after the other fields, which makes the pay deal follow the
        // new-generation statuses checked below.
        long dealId = submitEleAndSync(",eledraftstatusnew:'CS01'");
        DynamicObject ele = BusinessDataServiceHelper.loadSingle(dealId, "cdm_electronic_pay_deal");
        // Status and circulation status are joined with a space so that one assertion checks both.
        assertEquals("CS02 TF0302", ele.getString("notestatus") + " " + ele.getString("cirstatus"));
        // The sign deal carries the same CS02/TF0302 pair, plus grdbag and equal subrange and
        // initsubrange values.
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[{id:6001,billno:'" + ele.getString("billno") + "',billstatus:'C',company:101,"
                + "rptype:'receivebill',drafttype:'AC01',amount:60000,currency:1,notestatus:'CS02',cirstatus:'TF0302',grdbag:true,subrange:'1-6000000',"
                + "initsubrange:'1-6000000',querydrafttype:'reply',datasource:'bank',preholdername:'华东资金中心'}]").isSuccess());
        assertTrue(TestBills.op("offlinesignin", "cdm_electronic_sign_deal", 6001L).isSuccess());
        ele = BusinessDataServiceHelper.loadSingle(dealId, "cdm_electronic_pay_deal");
        assertEquals("BANK_SUCCESS", ele.getString("ebstatus"));
        // Sign-in moves the pay deal from CS02/TF0302 to CS03/TF0301.
        assertEquals("CS03 TF0301", ele.getString("notestatus") + " " + ele.getString("cirstatus"));
        assertEquals("success", BusinessDataServiceHelper.loadSingle(5131L, "cdm_payablebill").getString("draftbilltranstatus"));
    }
}
