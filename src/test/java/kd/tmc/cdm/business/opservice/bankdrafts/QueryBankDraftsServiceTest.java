/*
 * Tests the bank-draft query operation on cdm_bankdrafts and the scheduled
 * QueryBankDraftForInventoryAutoTask against drafts seeded in bank_eledraft. setUp rebuilds base
 * data, adds drawer bank 320 and accounts 200 and 202, and saves two AC02 drafts: Q1 of 300 paid
 * to account 6222001 and Q2 of 200 paid to 6222003. Their dates are computed from today. Each test
 * either runs the operation with QUERY or the task through runTask. It then reads what was stored
 * through records, which selects by bank account id.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;
import kd.tmc.cdm.business.task.elecdraft.QueryBankDraftForInventoryAutoTask;
import kd.tmc.fbp.common.util.DateUtils;

/** 银行票据数据：从银行查询（导入汇票查询）与自动获取在手票据任务。 */
public class QueryBankDraftsServiceTest {
    /**
     * One-row payload for querybankdrafts with a fixed data date of 2026-12-09. The tests expect
     * account number 6222001 to resolve to account id 200 and org number 1001 to org id 100.
     */
    private static final String QUERY = "[{org:'1001',bankaccount:'6222001',billcurrency:'CNY',biztype:'rec',datadate:'2026-12-09',"
            + "importway:'bank',isonlynewdraft:true}]";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // The union number equals the drawercnaps of both seeded drafts. The first test expects
        // imported rows to point at this bank through e_drawerbank id 320.
        TestBills.op("save", "bd_bebank", "[{id:320,number:'105290000001',name:'建设银行上海分行',union_number:'105290000001'}]");
        // Account 200 gets only a currency here, while 202 is given number 6222003 and company
        // 101. That link is what lets Q2 land under account 202 and org 101 in the task tests.
        TestBills.op("save", "bd_accountbanks", "[{id:200,currency:[{fbasedataid:1}]},"
                + "{id:202,number:'6222003',name:'工行华南户',company:101,currency:[{fbasedataid:1}]}]");
        // 银行里新一代商票：查询窗口按今天算出票日与到期日
        String issue = DateUtils.formatString(DateUtils.getLastDay(new Date(), 10), "yyyy-MM-dd");
        // Issue date is ten days back and due date is 100 days ahead, so the drafts stay current
        // on whatever day the tests run.
        String due = DateUtils.formatString(DateUtils.getNextDay(new Date(), 100), "yyyy-MM-dd");
        // Template slots are filled in order: note number (%s), amount (%d), payee account (%s).
        String draft = "{noteno:'%s',drafttype:'AC02',amount:%d,issuedate:'" + issue + "',duedate:'" + due + "',"
                + "draweraccname:'上海乙公司',drawercnaps:'105290000001',payeeaccname:'华东资金中心',payeeaccno:'%s'}";
        // Each account gets exactly one AC02 draft, so a query or task run for one account must
        // not pick up the other account's draft.
        assertTrue(TestBills.op("save", "bank_eledraft", "[" + String.format(draft, "Q1", 300, "6222001") + ","
                + String.format(draft, "Q2", 200, "6222003") + "]").isSuccess());
    }

    /**
     * Returns every cdm_bankdrafts record whose bankaccount equals accountId. An empty array is
     * how the tests assert that nothing was stored.
     */
    private static DynamicObject[] records(long accountId) {
        return BusinessDataServiceHelper.load("cdm_bankdrafts", "id", new QFilter[]{new QFilter("bankaccount", "=", accountId)});
    }

    /**
     * Each argument is split at its first '=': "company=1002" becomes key company with the string
     * value "1002". An argument without '=' makes substring throw StringIndexOutOfBoundsException.
     */
    private static void runTask(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (String p : params) {
            map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        // Runs the task synchronously in the current request context, so its results can be
        // checked right after this call returns.
        new QueryBankDraftForInventoryAutoTask().execute(RequestContext.get(), map);
    }

    @Test
    public void queryStoresHeldDraftsReplacingOlderRecord() {
        // 该账户还持有一张新一代银票（AC01）：两次查询（AC01、AC02）的票据都在该日期的记录上
        assertTrue(TestBills.op("save", "bank_eledraft", "[{noteno:'Q3',drafttype:'AC01',amount:150,payeeaccno:'6222001',issuedate:'"
                + DateUtils.formatString(new Date(), "yyyy-MM-dd") + "',duedate:'" + DateUtils.formatString(DateUtils.getNextDay(new Date(), 100), "yyyy-MM-dd") + "'}]").isSuccess());
        // Record 5101 has the same org, account, currency, type and date as QUERY. The query is
        // expected to delete it and write a fresh record instead of merging into it.
        TestBills.op("save", "cdm_bankdrafts", "[{id:5101,org:'1001',bankaccount:'6222001',billcurrency:'CNY',biztype:'rec',"
                + "datadate:'2026-12-09',bankdraftentry:[{e_draftbillno:'OLD',e_draftamount:1}]}]");
        // Q2 is left out because its payee account is 6222003. Only Q1 (AC02) and Q3 (AC01) belong
        // to 6222001.
        OperationResult result = TestBills.op("querybankdrafts", "cdm_bankdrafts", QUERY);
        assertTrue(result.getMessage(), result.isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(5101L, "cdm_bankdrafts"));
        DynamicObject[] records = records(200L);
        // Both draft types end up on one record for the date, not one record per type.
        assertEquals(1, records.length);
        DynamicObject record = records[0];
        assertEquals(100L, record.getLong("org.id"));
        assertEquals("rec", record.getString("biztype"));
        assertEquals("2026-12-09", DateUtils.formatString(record.getDate("datadate"), "yyyy-MM-dd"));
        // Count is 2 and the total is 300 + 150 = 450. Amounts are compared with compareTo, so a
        // stored scale such as 450.00 still matches.
        assertEquals(2, record.getInt("count"));
        assertEquals(0, new BigDecimal("450").compareTo(record.getBigDecimal("totalamount")));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("bankdraftentry");
        assertEquals(2, rows.size());
        // Q3 comes first and Q1 second, so the test depends on this entry order.
        assertEquals("Q3", rows.get(0).getString("e_draftbillno"));
        assertEquals("AC01", rows.get(0).getString("e_drafttype"));
        DynamicObject row = rows.get(1);
        assertEquals("Q1", row.getString("e_draftbillno"));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("e_draftamount")));
        // No sub-range was seeded. The expected 1-30000 equals the amount 300 multiplied by 100.
        assertEquals("1-30000", row.getString("e_subbillrange"));
        assertEquals("AC02", row.getString("e_drafttype"));
        assertEquals(320L, row.getLong("e_drawerbank.id"));
        // A freshly imported row starts with inventory and check status both 'A'.
        assertEquals("A", row.getString("e_inventorystatus"));
        assertEquals("A", row.getString("e_checkstatus"));
    }

    @Test
    public void queryRefusedWhereDataInventoried() {
        // The old entry carries e_inventorystatus 'B'. That is what makes the query refuse to
        // overwrite the record.
        TestBills.op("save", "cdm_bankdrafts", "[{id:5101,org:'1001',bankaccount:'6222001',billcurrency:'CNY',biztype:'rec',"
                + "datadate:'2026-12-09',bankdraftentry:[{e_draftbillno:'OLD',e_draftamount:1,e_inventorystatus:'B'}]}]");
        OperationResult result = TestBills.op("querybankdrafts", "cdm_bankdrafts", QUERY);
        assertFalse(result.isSuccess());
        // The message names the account by its base-data name, not its number. Record 5101 must
        // survive the refusal.
        assertEquals("数据日期：2026-12-09, 银行账户：工行基本户：不能重复维护已盘点的数据。", result.getMessage());
        assertNotNull(BusinessDataServiceHelper.loadSingle(5101L, "cdm_bankdrafts"));
    }

    @Test
    public void queryReportsBankErrors() {
        // 电票业务时间 23:59 至 00:00：任何时刻都不在其内
        TestBills.op("save", "bos_appparameter", "[{app:'cdm',org:'1001',name:'ebstarttime',value:'23:59'},"
                + "{app:'cdm',org:'1001',name:'ebendtime',value:'00:00'}]");
        OperationResult result = TestBills.op("querybankdrafts", "cdm_bankdrafts", QUERY);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().startsWith("当前时间不在电票业务操作时间（23:59-00:00）内"));
        assertEquals(0, records(200L).length);
    }

    @Test
    public void taskStoresTodaysDraftsOfOrgAccounts() {
        // Company 1001 maps to default account 200 and company 1002 to account 202. The task reads
        // accounts from these rows.
        TestBills.op("save", "cdm_electicdirconset", "[{company:'1001',defaultaccount:200},{company:'1002',defaultaccount:202}]");
        // With company=1002 only account 202 is queried, so account 200 stays empty.
        runTask("company=1002", "interfacetype=0", "drafttype=AC02");
        assertEquals(0, records(200L).length);
        DynamicObject[] records = records(202L);
        assertEquals(1, records.length);
        assertEquals(101L, records[0].getLong("org.id"));
        // The task stores today's date as the data date, unlike the fixed date in QUERY.
        assertEquals(DateUtils.getCurrentDate(), records[0].getDate("datadate"));
        assertEquals("Q2", records[0].getDynamicObjectCollection("bankdraftentry").get(0).getString("e_draftbillno"));
    }

    @Test
    public void taskWithoutCompanyStoresEachAccountUnderItsOrg() {
        TestBills.op("save", "cdm_electicdirconset", "[{company:'1001',defaultaccount:200},{company:'1002',defaultaccount:202}]");
        // Company 9999 has no configuration row, so the run stores nothing for either account.
        runTask("company=9999", "interfacetype=0", "drafttype=AC02");
        assertEquals(0, records(200L).length + records(202L).length);
        // Without a company parameter, every configured account is queried. Each record is filed
        // under its own org: 100 for account 200 and 101 for account 202.
        runTask("interfacetype=0", "drafttype=AC02");
        assertEquals(100L, records(200L)[0].getLong("org.id"));
        assertEquals(101L, records(202L)[0].getLong("org.id"));
    }
}
