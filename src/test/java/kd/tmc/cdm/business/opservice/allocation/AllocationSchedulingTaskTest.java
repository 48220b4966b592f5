/*
 * Tests that an audited draft allocation bill (cdm_draftallocation) is carried out by
 * DraftAllocationSchedulingTask, which works per entry row and creates endorsement trade bills
 * (cdm_drafttradebill) linked to the row through allocbillentryid. Each test builds its data with
 * BillPoolFixture and TestBills.op, audits an allocation, calls the task one or more times, and
 * reads the row's step (e_opbilltsteps) and result (e_transoptionstatus). A row moves on only when
 * its trade bill is confirmed with drawbillsave and the task runs again, or at once for the direct
 * rule. The tests cover the direct rule, the indirect rule (up to the pool organization, then down
 * to the in-company), a failing row that is retried once its data is completed, and allocations
 * created by the bank facade from a payment.
 */
package kd.tmc.cdm.business.opservice.allocation;

import static kd.tmc.cdm.business.opservice.billpoolbiz.BillPoolFixture.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.opservice.allocation.scheduling.DraftAllocationSchedulingTask;
import kd.tmc.cdm.business.opservice.billpoolbiz.BillPoolFixture;

/** 票据池调度任务（DraftAllocationSchedulingTask）：按调度单分录执行背书步骤。 */
public class AllocationSchedulingTaskTest {

    /**
     * Runs before every test: drafts 7501 (50000) and 7502 (30000) are audited with amounts equal
     * to their available amounts, and both are then re-saved as paper drafts of type 411. Because
     * they are paper drafts, allocation submit succeeds without the in-company account setup that
     * e-drafts need.
     */
    @Before
    public void setUp() {
        BillPoolFixture.reset("2027-06-01", 7501, 50000, 7502, 30000);
        ok(TestBills.op("save", "cdm_billtype", "[{id:411,number:'RAC01P',name:'纸质银行承兑汇票',billmedium:'1',settlementtype:'1'}]"));
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7501,draftbilltype:411},{id:7502,draftbilltype:411}]"));
    }

    /**
     * Saves allocation 7601 with one row per draft at its full amount, from pool organization 100
     * to in-company 101, under the given dispatch rule. It then submits and audits it, and each
     * step must succeed. Submit locks the row amounts and stores a lock log id on each row.
     */
    private static void auditedAllocation(String rule) {
        ok(TestBills.op("save", "cdm_draftallocation", "[{id:7601,billno:'DB-7601',biztype:'allocate',bizdate:'2026-12-10',company:100,"
                + "incompany:101,billpool:500,dispatchrule:'" + rule + "',entryentity:[{e_draftbill:7501,e_subbillamt:50000},"
                + "{e_draftbill:7502,e_subbillamt:30000}]}]"));
        ok(TestBills.op("submit", "cdm_draftallocation", 7601L));
        ok(TestBills.op("audit", "cdm_draftallocation", 7601L));
    }

    /**
     * The task gets a null context and an empty parameter map. A single call advances each row by
     * at most one step, so tests call it repeatedly to walk a row through its steps.
     */
    private static void runTask() {
        new DraftAllocationSchedulingTask().execute(null, new HashMap<>());
    }

    /**
     * Reloads the allocation on every call so that row statuses written by the task or by
     * trade-bill confirmation are seen. The rows keep their save order: 7501 first, then 7502.
     */
    private static List<DynamicObject> rows() {
        return BusinessDataServiceHelper.loadSingle(7601L, "cdm_draftallocation").getDynamicObjectCollection("entryentity");
    }

    /**
     * Finds every trade bill created for one allocation row by matching allocbillentryid to the
     * row's primary key. The selector asks only for id, and fields read later come from the
     * returned objects.
     */
    private static DynamicObject[] tradeBills(Object entryId) {
        return BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("allocbillentryid", "=", entryId)});
    }

    @Test
    public void directAllocationEndorsesEachRowToTheInCompany() {
        auditedAllocation("direct");
        runTask();
        // The second run must not create another trade bill while the first is still unconfirmed;
        // this is checked by the length of 1 below.
        runTask();
        for (DynamicObject row : rows()) {
            assertEquals("endorse_create", row.getString("e_opbilltsteps"));
            // An empty result means the step has been started but its trade bill is not yet
            // confirmed.
            assertEquals("", row.getString("e_transoptionstatus"));
            DynamicObject[] bills = tradeBills(row.getPkValue());
            assertEquals(1, bills.length);
            DynamicObject bill = bills[0];
            assertEquals("C", bill.getString("billstatus"));
            assertEquals(101L, bill.getDynamicObject("beendorsor").getPkValue());
            // The trade bill reuses the lock log written when the allocation was submitted, so
            // confirming it can settle that same lock.
            assertEquals(row.getLong("draftbilllogid"), bill.getDynamicObjectCollection("entrys").get(0).getLong("billlogid"));
        }
        DynamicObject first = tradeBills(rows().get(0).getPkValue())[0];
        // Only row 0's trade bill is confirmed. Its draft becomes endorsed and its row succeeds
        // without another task run, while row 1 stays pending.
        ok(TestBills.op("drawbillsave", "cdm_drafttradebill", first.getPkValue()));
        assertEquals("endorsed", BusinessDataServiceHelper.loadSingle(7501L, "cdm_receivablebill").getString("draftbillstatus"));
        assertEquals("success", rows().get(0).getString("e_transoptionstatus"));
        assertEquals("", rows().get(1).getString("e_transoptionstatus"));
    }

    @Test
    public void indirectAllocationEndorsesUpToThePoolThenDownToTheInCompanyAndEnds() {
        ok(TestBills.op("save", "bos_org", "[{id:102,number:'1003',name:'华北分公司'}]"));
        // The drafts are owned by organization 102, not by the pool organization 100, so the
        // indirect rule has to endorse them up to the pool first.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7501,company:102},{id:7502,company:102}]"));
        auditedAllocation("indirect");
        runTask();
        // 建池组织为资金组织：上划背书完成时下推其应收票据（pushrece）
        ok(TestBills.op("save", "bos_org", "[{id:100,fisbankroll:true}]"));
        for (DynamicObject row : rows()) {
            assertEquals("endorseup_create", row.getString("e_opbilltsteps"));
            DynamicObject up = tradeBills(row.getPkValue())[0];
            assertEquals(100L, up.getDynamicObject("beendorsor").getPkValue());
            // Confirming each up-endorsement lets the next run start the down-endorsement for that
            // row.
            ok(TestBills.op("drawbillsave", "cdm_drafttradebill", up.getPkValue()));
        }
        runTask();
        // The repeated run checks that no duplicate down bill appears: each row must end with
        // exactly two trade bills.
        runTask();
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows().get(i);
            assertEquals("endorsedown_create", row.getString("e_opbilltsteps"));
            DynamicObject[] bills = tradeBills(row.getPkValue());
            assertEquals(2, bills.length);
            // The code expects the up bill first and the down bill second in load order.
            DynamicObject down = bills[1];
            assertEquals("C", down.getString("billstatus"));
            assertEquals(100L, down.getDynamicObject("company").getPkValue());
            assertEquals(101L, down.getDynamicObject("beendorsor").getPkValue());
            // The receivable pushed to the pool organization when the up bill was confirmed is
            // found through the conversion tracker. The down bill must endorse that pushed
            // receivable, not the original draft.
            Long pushed = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{(Long) bills[0].getPkValue()})
                    .get("cdm_receivablebill").iterator().next();
            assertEquals(pushed, down.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getPkValue());
            // 下拨业务处理单确认完成：建池组织的票据背书给调入组织，下一次调度时分录成功；下拨单未完成的分录不变
            ok(TestBills.op("drawbillsave", "cdm_drafttradebill", down.getPkValue()));
            assertEquals("endorsed", BusinessDataServiceHelper.loadSingle(pushed, "cdm_receivablebill").getString("draftbillstatus"));
            // After i = 0 only row 0 succeeds and row 1 stays empty. After i = 1 both rows
            // succeed, so rows change only when their own down bill is confirmed.
            runTask();
            assertEquals("success", rows().get(0).getString("e_transoptionstatus"));
            assertEquals(i == 0 ? "" : "success", rows().get(1).getString("e_transoptionstatus"));
        }
    }

    @Test
    public void failedStepMarksItsRowAndRunsAgainOnceMended() {
        // Draft 7502 becomes an e-draft of type 410 with no bank account, so its step fails while
        // paper draft 7501 proceeds.
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7502,draftbilltype:410}]"));
        // 电票没有银行账户：调度单来自付款单 FK-8801 时，提交不要求电票直连设置内的调入组织账户
        ok(TestBills.op("save", "cas_paybill", "[{id:8801,billno:'FK-8801',org:101}]"));
        // Saved before auditedAllocation because the later save of the same id names only the
        // fields it sets, as the partial saves in these tests show, so sourcebillid is kept.
        ok(TestBills.op("save", "cdm_draftallocation", "[{id:7601,sourcebillid:8801}]"));
        auditedAllocation("direct");
        runTask();
        assertEquals("", rows().get(0).getString("e_transoptionstatus"));
        DynamicObject row = rows().get(1);
        assertEquals("fail", row.getString("e_transoptionstatus"));
        // A failed row creates no trade bill.
        assertEquals(0, tradeBills(row.getPkValue()).length);

        // 补上电票的银行账户（开户行工行上海分行），调入组织有同银行类别的账户
        ok(TestBills.op("save", "bd_bankcgsetting", "[{id:600,number:'ICBC',name:'工商银行'}]"));
        // The finance institution belongs to bank category 600, and in-company 101 gets a normal
        // account 6222101 at that institution.
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC-SH',name:'工商银行上海分行',bank_cate:600,union_number:'102290000011'}]"));
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bank:300},{id:201,number:'6222101',name:'工行一般户',company:101,bank:300,"
                + "bankaccountnumber:'6222101',acctname:'华南分公司',acctstatus:'normal'}]"));
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7502,bankaccount:200}]"));
        // The failed row is retried on the next run. It now has one trade bill that uses the
        // in-company account's number and name. Row 0 still has exactly one bill, so the retry did
        // not repeat completed work.
        runTask();
        row = rows().get(1);
        assertEquals("", row.getString("e_transoptionstatus"));
        DynamicObject[] bills = tradeBills(row.getPkValue());
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        assertEquals("6222101", bills[0].getString("bankacct"));
        assertEquals("华南分公司", bills[0].getString("oppaccname"));
        assertEquals(1, tradeBills(rows().get(0).getPkValue()).length);
    }

    @Test
    public void indirectEleAllocationEndorsesUpToThePoolAccountOfTheDraftsBankCategory() {
        // 建池组织 100 的电票直连设置：建行渠道（默认账户 6227001）在前，工行渠道（默认账户 6222001）在后；票据开户行为工行；
        // 调入组织 101 的电票直连设置为工行渠道（默认账户 6222101）
        ok(TestBills.op("save", "bos_org", "[{id:102,number:'1003',name:'华北分公司'}]"));
        // Two bank categories, 600 and 601, each with one institution: 300 in category 600 and 301
        // in category 601.
        ok(TestBills.op("save", "bd_bankcgsetting", "[{id:600,number:'ICBC',name:'工商银行'},{id:601,number:'CCB',name:'建设银行'}]"));
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC-SH',name:'工商银行上海分行',bank_cate:600},"
                + "{id:301,number:'FI-CCB-SH',name:'建设银行上海分行',bank_cate:601}]"));
        // Pool organization 100 has account 6227001 at institution 301 and account 6222001 at
        // institution 300. The draft's account 200 is at institution 300.
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,bank:300},{id:202,number:'6227001',company:100,bank:301,"
                + "bankaccountnumber:'6227001',acctstatus:'normal'},{id:203,number:'6222001',company:100,bank:300,"
                + "bankaccountnumber:'6222001',acctstatus:'normal'},{id:201,number:'6222101',company:101,bank:300,"
                + "bankaccountnumber:'6222101',acctstatus:'normal'}]"));
        // Setting 910 (channel 601) is listed before setting 911 (channel 600). Expecting 6222001
        // below shows that the account is chosen by the draft's bank category, not by taking the
        // first setting.
        ok(TestBills.op("save", "cdm_electicdirconset", "[{id:910,company:100,defaultaccount:202,directconnchannel:601},"
                + "{id:911,company:100,defaultaccount:203,directconnchannel:600},{id:912,company:101,defaultaccount:201,directconnchannel:600}]"));
        ok(TestBills.op("save", "cdm_receivablebill", "[{id:7501,company:102,draftbilltype:410,bankaccount:200}]"));
        // Only one row, for e-draft 7501 owned by 102, so the indirect rule applies. The
        // allocation is saved in full here rather than through auditedAllocation.
        ok(TestBills.op("save", "cdm_draftallocation", "[{id:7601,billno:'DB-7601',biztype:'allocate',bizdate:'2026-12-10',company:100,"
                + "incompany:101,billpool:500,dispatchrule:'indirect',sourcebillid:8801,entryentity:[{e_draftbill:7501,e_subbillamt:50000}]}]"));
        ok(TestBills.op("submit", "cdm_draftallocation", 7601L));
        ok(TestBills.op("audit", "cdm_draftallocation", 7601L));
        runTask();
        DynamicObject row = rows().get(0);
        assertEquals("endorseup_create", row.getString("e_opbilltsteps"));
        DynamicObject[] bills = tradeBills(row.getPkValue());
        assertEquals(1, bills.length);
        // The trade bill is reloaded in full to read bankacct.
        assertEquals("6222001", BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "cdm_drafttradebill").getString("bankacct"));
    }

    @Test
    public void bankFacadeAllocatesAPaymentsPoolDraftsAndTheTaskSchedulesThem() {
        // Pool 500 uses the direct rule, which the facade-created allocation is expected to take.
        ok(TestBills.op("save", "cdm_billpool", "[{id:500,dispatchrule:'direct'}]"));
        // A join pool bill puts both drafts into pool 500 when it is audited.
        ok(TestBills.op("save", "cdm_billpoolbiz", "[{id:7701,billno:'RC-7701',businesstype:'join',company:100,billpool:500,"
                + "entryentity:[{e_draftbill:7501,e_billamt:50000},{e_draftbill:7502,e_billamt:30000}]}]"));
        ok(TestBills.op("submit", "cdm_billpoolbiz", 7701L));
        ok(TestBills.op("audit", "cdm_billpoolbiz", 7701L));
        // Payment 8801, owned by org 101, lists both pool drafts; its org becomes the allocation's
        // in-company.
        ok(TestBills.op("save", "cas_paybill", "[{id:8801,billno:'FK-8801',org:101,draftbill:[{fbasedataid:7501},{fbasedataid:7502}]}]"));

        // getLeft() is true when the facade has created the allocation. The allocation is then
        // found by its sourcebillid 8801 and is expected to be already audited (C).
        assertTrue(EBServiceFacadeFactory.getBankService().doDraftAllocationService(
                BusinessDataServiceHelper.loadSingle(8801L, "cas_paybill")).getLeft());
        DynamicObject alloc = BusinessDataServiceHelper.loadSingle("cdm_draftallocation", "id,billstatus,incompany,entryentity",
                new QFilter[]{new QFilter("sourcebillid", "=", 8801L)});
        assertEquals("C", alloc.getString("billstatus"));
        assertEquals(101L, alloc.getDynamicObject("incompany").getPkValue());
        // One run is enough to create one direct endorsement trade bill per row to org 101.
        runTask();
        for (DynamicObject row : alloc.getDynamicObjectCollection("entryentity")) {
            DynamicObject[] bills = tradeBills(row.getPkValue());
            assertEquals(1, bills.length);
            assertEquals("C", bills[0].getString("billstatus"));
            assertEquals(101L, bills[0].getDynamicObject("beendorsor").getPkValue());
        }
    }
}
