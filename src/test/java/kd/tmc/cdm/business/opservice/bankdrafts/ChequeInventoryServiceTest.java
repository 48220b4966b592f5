/*
 * Tests the cheque inventory bill cdm_chequeinventory built from cheque-book records saved in
 * setUp. addinventory on cdm_chequeinventory_add fills the not-yet-matched book entries, the
 * actual cheques are saved into the actual entries, autoinventory moves cheques found on both
 * sides into the matched entries, and audit produces a cdm_inventoryresult whose id and number are
 * stored back on the bill. Unaudit and deleting the result both clear that link, and unaudit is
 * refused once the result has been submitted. Blank and filled cheques keep separate entry pairs
 * throughout.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 支票盘点：添加、自动盘点、审核生成盘点结果、反审核、删除盘点结果。 */
public class ChequeInventoryServiceTest {
    /** 票据簿：7001、7002 空白；7003、7004、7009 已填写；7005 作废；7006 晚于数据日期领用；7007 另一组织；7008 另一账户。 */
    private static final String CHEQUES = "[" + cheque(7001, "0", "") + "," + cheque(7002, "0", "") + ","
            + cheque(7003, "2", ",relateamount:300,payamount:300") + "," + cheque(7004, "3", ",relateamount:200,payamount:200") + ","
            + cheque(7005, "1", "") + "," + cheque(7006, "0", ",purchdate:'2026-12-15'") + "," + cheque(7007, "0", ",org:101") + ","
            + cheque(7008, "0", ",accountbank:201") + "," + cheque(7009, "2", ",relateamount:40,payamount:50") + "]";
    /**
     * Dialog row for org 100 and currency 1 with data date 2026-12-01; %d is the bank account id,
     * the two %s are the by-account and include-filled flags.
     */
    private static final String DIALOG = "{org:100,bankaccount:%d,currency:1,datdate:'2026-12-01',inventorydate:'2026-12-02',"
            + "isbybankaccount:%s,isinventoryfilled:%s}";
    /** 已核对过的盘点单：各分录都有行，便于区分结果中的每个合计。 */
    private static final String MATCHED = "[{id:9001,company:100,bankaccount:200,currency:1,bizdate:'2026-12-01',"
            + "inventorydate:'2026-12-02',isinventoryfilled:true,description:'年末盘点',"
            + "blankactual_ncd_entry:[{e_ncd_blankactual:7006}],"
            + "blankcheque_ncd_entry:[{e_ncd_blankcheque:7002},{e_ncd_blankcheque:7008}],"
            + "blankactual_cd_entry:[{e_cd_blankactualdraft:7001}],"
            + "blankcheque_cd_entry:[{e_cd_blankcheque:7001,e_cd_blankcheckstatus:'B'}],"
            + "filledactual_ncd_entry:[{e_ncd_fiillactual:7004}],"
            + "filled_ncdcheque_entry:[{e_ncd_fillcheque:7003}],"
            + "filledactual_cd_entry:[{e_cd_filledactual:7009}],"
            + "filled_cd_chequeentry:[{e_cd_fillcheque:7009,e_cd_fillcheckstatus:'B'}]}]";

    private static String cheque(int id, String status, String more) {
        // Every cheque starts with org 100, account 200, currency 1 and purchase date 2026-11-01;
        // more is appended verbatim after these, and 7006, 7007 and 7008 repeat a key there, with
        // the tests expecting the repeated value to take effect.
        return String.format("{id:%d,billno:'C%d',org:100,accountbank:200,currency:1,purchdate:'2026-11-01',chequestatus:'%s'%s}",
                id, id, status, more);
    }

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "bd_accountbanks", "[{id:201,number:'6222002',name:'工行一般户',company:100}]");
        // Account 201 gives cheque 7008 and the by-account test a second account.
        assertTrue(TestBills.op("save", "cdm_cheque_book", CHEQUES).isSuccess());
    }

    private static long add(boolean byAccount, boolean filled) {
        OperationResult result = TestBills.op("addinventory", "cdm_chequeinventory_add",
                "[" + String.format(DIALOG, 200, byAccount, filled) + "]");
        assertTrue(result.getMessage(), result.isSuccess());
        return Long.parseLong(result.getBillNos().get("inventoryBillId"));
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static Set<Long> refs(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toSet());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void assertAmount(String expected, DynamicObject bill, String field) {
        // Compares with compareTo, so a scale difference such as 540 against 540.00 still passes.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(bill.getBigDecimal(field)));
    }

    @Test
    public void addInventoryTakesBlankAndFilledChequesOfOrgAndCurrencyUpToDataDate() {
        DynamicObject bill = load("cdm_chequeinventory", add(false, true));
        assertEquals("A", bill.getString("billstatus"));
        assertTrue(bill.getString("billno").startsWith("CHEQUEINVENTORY-"));
        assertEquals(100L, bill.getLong("company.id"));
        assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bizdate")));
        assertEquals("2026-12-02", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("inventorydate")));
        // 7008 belongs to account 201 but is included because the inventory is not by account;
        // 7005 (void), 7006 (taken after the data date) and 7007 (org 101) are left out.
        assertEquals(set(7001L, 7002L, 7008L), refs(bill, "blankcheque_ncd_entry", "e_ncd_blankcheque"));
        assertEquals(set(7003L, 7004L, 7009L), refs(bill, "filled_ncdcheque_entry", "e_ncd_fillcheque"));
        assertEquals("A", bill.getDynamicObjectCollection("blankcheque_ncd_entry").get(0).getString("e_ncd_blankcheckstatus"));
        assertEquals("A", bill.getDynamicObjectCollection("filled_ncdcheque_entry").get(0).getString("e_ncd_fillcheckstatus"));
        assertEquals(3, bill.getInt("blankchequecount"));
        // With no actual cheques yet, differences are actual minus book: 0 - 3 = -3 and, below, 0
        // - 540 = -540.
        assertEquals(-3, bill.getInt("blankdifferecount"));
        assertEquals(3, bill.getInt("filledchequecount"));
        // 540 is the relateamount sum 300 + 200 + 40; summing payamount would give 550, since 7009
        // pays 50.
        assertAmount("540", bill, "filledchequeamount");
        assertAmount("-540", bill, "filleddiffamount");
    }

    @Test
    public void addInventoryByAccountMakesOneBlankOnlyInventoryPerDialogRow() {
        OperationResult result = TestBills.op("addinventory", "cdm_chequeinventory_add",
                "[" + String.format(DIALOG, 200, true, false) + "," + String.format(DIALOG, 201, true, false) + "]");
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_chequeinventory", "id,bankaccount", null);
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            DynamicObject bill = load("cdm_chequeinventory", row.getLong("id"));
            assertTrue(bill.getBoolean("isbybankaccount"));
            assertTrue(bill.getDynamicObjectCollection("filled_ncdcheque_entry").isEmpty());
            // Account 200 gets 7001 and 7002 and account 201 only 7008; filled entries stay empty
            // because isinventoryfilled is false.
            assertEquals(row.getLong("bankaccount") == 200L ? set(7001L, 7002L) : set(7008L),
                    refs(bill, "blankcheque_ncd_entry", "e_ncd_blankcheque"));
        }
    }

    @Test
    public void autoInventoryMovesChequesMatchedByNumberAndMarksActualCheques() {
        long id = add(false, true);
        // The actual cheques 7001 and 7003 are saved into the actual entries before matching.
        TestBills.op("save", "cdm_chequeinventory", "[{id:" + id + ",blankactual_ncd_entry:[{e_ncd_blankactual:7001}],"
                + "filledactual_ncd_entry:[{e_ncd_fiillactual:7003}]}]");
        OperationResult result = TestBills.op("autoinventory", "cdm_chequeinventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject bill = load("cdm_chequeinventory", id);
        // A matched cheque leaves both ncd entries and appears in both the actual and the book cd
        // entries, and the book row gets check status B.
        assertTrue(bill.getDynamicObjectCollection("blankactual_ncd_entry").isEmpty());
        assertEquals(set(7002L, 7008L), refs(bill, "blankcheque_ncd_entry", "e_ncd_blankcheque"));
        assertEquals(set(7001L), refs(bill, "blankactual_cd_entry", "e_cd_blankactualdraft"));
        assertEquals(set(7001L), refs(bill, "blankcheque_cd_entry", "e_cd_blankcheque"));
        assertEquals("B", bill.getDynamicObjectCollection("blankcheque_cd_entry").get(0).getString("e_cd_blankcheckstatus"));
        assertTrue(bill.getDynamicObjectCollection("filledactual_ncd_entry").isEmpty());
        assertEquals(set(7004L, 7009L), refs(bill, "filled_ncdcheque_entry", "e_ncd_fillcheque"));
        assertEquals(set(7003L), refs(bill, "filledactual_cd_entry", "e_cd_filledactual"));
        assertEquals(set(7003L), refs(bill, "filled_cd_chequeentry", "e_cd_fillcheque"));
        assertEquals("B", bill.getDynamicObjectCollection("filled_cd_chequeentry").get(0).getString("e_cd_fillcheckstatus"));
        // The matched cheques' checkstatus is B on cdm_actualchequef7, looked up by the same ids
        // as the cheque book; unmatched 7002 stays empty.
        assertEquals("B", load("cdm_actualchequef7", 7001L).getString("checkstatus"));
        assertEquals("B", load("cdm_actualchequef7", 7003L).getString("checkstatus"));
        assertEquals("", load("cdm_actualchequef7", 7002L).getString("checkstatus"));
    }

    /** 实盘分录里未选支票的空行不参与核对，也不妨碍其他行的核对。 */
    @Test
    public void autoInventoryIgnoresRowsWithoutCheque() {
        long id = add(false, true);
        TestBills.op("save", "cdm_chequeinventory", "[{id:" + id + ",blankactual_ncd_entry:[{},{e_ncd_blankactual:7001}],"
                + "filledactual_ncd_entry:[{},{e_ncd_fiillactual:7003}]}]");
        OperationResult result = TestBills.op("autoinventory", "cdm_chequeinventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject bill = load("cdm_chequeinventory", id);
        // Size 1 means the empty row stays in the actual entry while 7001 moves out.
        assertEquals(1, bill.getDynamicObjectCollection("blankactual_ncd_entry").size());
        assertEquals(set(7001L), refs(bill, "blankcheque_cd_entry", "e_cd_blankcheque"));
        assertEquals(1, bill.getDynamicObjectCollection("filledactual_ncd_entry").size());
        assertEquals(set(7003L), refs(bill, "filled_cd_chequeentry", "e_cd_fillcheque"));
    }

    @Test
    public void autoInventoryLeavesUnmatchedChequesAndFilledOnesOfBlankOnlyInventory() {
        // Blank-only inventory on account 200: 7008 belongs to account 201, so it has no book row
        // to match and stays put.
        long id = add(true, false);
        TestBills.op("save", "cdm_chequeinventory", "[{id:" + id + ",blankactual_ncd_entry:[{e_ncd_blankactual:7008}],"
                + "filledactual_ncd_entry:[{e_ncd_fiillactual:7003}],filled_ncdcheque_entry:[{e_ncd_fillcheque:7003}]}]");
        assertTrue(TestBills.op("autoinventory", "cdm_chequeinventory", id).isSuccess());
        DynamicObject bill = load("cdm_chequeinventory", id);
        assertEquals(set(7008L), refs(bill, "blankactual_ncd_entry", "e_ncd_blankactual"));
        assertEquals(set(7001L, 7002L), refs(bill, "blankcheque_ncd_entry", "e_ncd_blankcheque"));
        assertEquals(set(7003L), refs(bill, "filledactual_ncd_entry", "e_ncd_fiillactual"));
        assertTrue(bill.getDynamicObjectCollection("blankcheque_cd_entry").isEmpty());
        assertTrue(bill.getDynamicObjectCollection("filled_cd_chequeentry").isEmpty());
        // Filled cheque 7003 sits on both sides yet is not matched, because this inventory does
        // not include filled cheques.
        assertEquals("", load("cdm_actualchequef7", 7003L).getString("checkstatus"));
    }

    /** 审核：生成暂存的盘点结果，盘点单记下结果单号与 id。 */
    private static DynamicObject audit() {
        // MATCHED is saved directly with rows already in every entry, so audit runs on a known
        // layout without autoinventory.
        assertTrue(TestBills.op("save", "cdm_chequeinventory", MATCHED).isSuccess());
        OperationResult result = TestBills.op("audit", "cdm_chequeinventory", 9001L);
        assertTrue(result.getMessage(), result.isSuccess());
        return load("cdm_chequeinventory", 9001L);
    }

    @Test
    public void auditProducesInventoryResultWithAdjustedTotals() {
        DynamicObject bill = audit();
        assertEquals("C", bill.getString("billstatus"));
        // The bill stores the result's id in draftinventoryreportid and its bill number in
        // draftinventoryreport.
        DynamicObject report = load("cdm_inventoryresult", bill.getLong("draftinventoryreportid"));
        assertNotNull(report);
        assertEquals(report.getString("billno"), bill.getString("draftinventoryreport"));
        assertTrue(report.getString("billno").startsWith("INVENTORYRESULT-"));
        assertEquals("A", report.getString("billstatus"));
        assertEquals(9001L, report.getLong("sourcebillid"));
        assertEquals("blank", report.getString("inventorytype"));
        assertEquals("年末盘点", report.getString("description"));
        assertEquals(200L, report.getLong("bankaccount.id"));
        assertEquals(set(7006L), refs(report, "blankactual_ncd_entry", "e_ncd_blankactual"));
        assertEquals(set(7002L, 7008L), refs(report, "blankcheque_ncd_entry", "e_ncd_blankcheque"));
        assertEquals(set(7004L), refs(report, "filledactual_ncd_entry", "e_ncd_fiillactual"));
        assertEquals(set(7003L), refs(report, "filled_ncdcheque_entry", "e_ncd_fillcheque"));
        assertEquals(1, report.getInt("blankactualcount"));
        assertEquals(2, report.getInt("blankcdchequecount"));
        // Blank counts: the actual side is matched actual 1 plus book-only 2 = 3, the book side is
        // matched book 1 plus actual-only 1 = 2, and the difference is 3 - 2 = 1.
        assertEquals(3, report.getInt("blankactualadjcount"));
        assertEquals(1, report.getInt("blankchequecount"));
        assertEquals(1, report.getInt("ncdblankactualcount"));
        assertEquals(2, report.getInt("blankchequeadjcount"));
        assertEquals(1, report.getInt("blankdiffcount"));
        // Filled amounts follow the same rule: actual 50 + book-only 300 = 350, book 40 +
        // actual-only 200 = 240, difference 110. The 50 and the 40 both come from cheque 7009, so
        // the actual side takes its payamount and the book side its relateamount.
        assertAmount("50", report, "fillactualamount");
        assertAmount("300", report, "fillnchequeamount");
        assertAmount("350", report, "fillactualadjamount");
        assertAmount("40", report, "fillchequeamount");
        assertAmount("200", report, "fillnactualamount");
        assertAmount("240", report, "fillchequeadjamount");
        assertAmount("110", report, "filldiffamount");
    }

    /** 非现金方填充支票行未选支票时，审核照常生成结果，合计只算有支票的行（同现金方）。 */
    @Test
    public void auditSkipsNonCashFilledRowsWithoutCheque() {
        // Appends an empty row to each filled ncd entry of MATCHED; the expected totals stay 300,
        // 200 and 110.
        assertTrue(TestBills.op("save", "cdm_chequeinventory", MATCHED.replace("[{e_ncd_fiillactual:7004}]", "[{e_ncd_fiillactual:7004},{}]")
                .replace("[{e_ncd_fillcheque:7003}]", "[{e_ncd_fillcheque:7003},{}]")).isSuccess());
        OperationResult result = TestBills.op("audit", "cdm_chequeinventory", 9001L);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject report = load("cdm_inventoryresult", load("cdm_chequeinventory", 9001L).getLong("draftinventoryreportid"));
        assertAmount("300", report, "fillnchequeamount");
        assertAmount("200", report, "fillnactualamount");
        assertAmount("110", report, "filldiffamount");
    }

    @Test
    public void unauditDeletesResultAndClearsLink() {
        long reportId = audit().getLong("draftinventoryreportid");
        OperationResult result = TestBills.op("unaudit", "cdm_chequeinventory", 9001L);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject bill = load("cdm_chequeinventory", 9001L);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0L, bill.getLong("draftinventoryreportid"));
        assertEquals("", bill.getString("draftinventoryreport"));
        assertNull(load("cdm_inventoryresult", reportId));
    }

    @Test
    public void unauditRefusedWhileResultIsNoLongerSaved() {
        long reportId = audit().getLong("draftinventoryreportid");
        // Submitting the result moves it out of the state unaudit requires.
        assertTrue(TestBills.op("submit", "cdm_inventoryresult", reportId).isSuccess());
        OperationResult result = TestBills.op("unaudit", "cdm_chequeinventory", 9001L);
        assertFalse(result.isSuccess());
        assertEquals("盘点数据对应的盘点表非暂存状态，不能反审核。", result.getMessage());
        DynamicObject bill = load("cdm_chequeinventory", 9001L);
        assertEquals("C", bill.getString("billstatus"));
        // The refused unaudit must leave the bill status, the link and the result all unchanged.
        assertEquals(reportId, bill.getLong("draftinventoryreportid"));
        assertNotNull(load("cdm_inventoryresult", reportId));
    }

    /** 只删支票盘点（blank）的结果，不涉及商业汇票盘点单 cdm_businessnventory。 */
    @Test
    public void deleteResultClearsLinkOnChequeInventory() {
        long reportId = audit().getLong("draftinventoryreportid");
        OperationResult result = TestBills.op("delete", "cdm_inventoryresult", reportId);
        assertTrue(result.getMessage(), result.isSuccess());
        assertNull(load("cdm_inventoryresult", reportId));
        DynamicObject bill = load("cdm_chequeinventory", 9001L);
        // Deleting the result clears both link fields but leaves the bill at status C, whereas
        // unaudit also returns it to A.
        assertEquals(0L, bill.getLong("draftinventoryreportid"));
        assertEquals("", bill.getString("draftinventoryreport"));
        assertEquals("C", bill.getString("billstatus"));
    }
}
