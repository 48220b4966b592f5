/*
 * Tests the business draft inventory flow: addinventory on cdm_businessnventory_add builds a
 * cdm_businessnventory bill from the bank rows saved in setUp and from held drafts saved per test,
 * then autoinventory, cancelinventory, gendrafts and delete run against that bill. After automatic
 * matching, matched rows sit in the cd entries and unmatched ones stay in the ncd entries, with
 * separate receiving and paying sets, and the tests follow rows by id through refs. Bank rows
 * carry e_checkstatus and e_inventorystatus, which each operation is expected to set or reset.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.TestBills;

/** 商业汇票盘点：新增、自动盘点、取消盘点、根据盘点生成、删除。 */
public class BusinessInventoryTest {
    /** 收票：NA 不拆分，NB 子票区间 1-5000000，NC 只在银行；付票：NP */
    private static final String BANK_DATA = "[{id:5101,org:'1001',bankaccount:'6222001',billcurrency:'CNY',biztype:'rec',datadate:'2026-12-09',"
            + "bankdraftentry:[{id:5111,e_draftbillno:'NA',e_draftamount:100},"
            + "{id:5112,e_draftbillno:'NB',e_draftamount:50,e_issplit:true,e_subbillstartflag:1,e_subbillendflag:5000,e_subbillrange:'1-5000'},"
            + "{id:5113,e_draftbillno:'NC',e_draftamount:20,e_issplit:true,e_subbillstartflag:1,e_subbillendflag:2000,e_subbillrange:'1-2000',"
            + "e_drafttype:'AC01',e_issuedate:'2026-11-08',e_draftbillexpiredate:'2027-05-08',e_transferflag:'EM00',"
            + "e_drawername:'上海丙公司',e_delivername:'上海丁公司'}]},"
            + "{id:5102,org:'1001',bankaccount:'6222002',billcurrency:'CNY',biztype:'pay',datadate:'2026-12-09',"
            + "bankdraftentry:[{id:5121,e_draftbillno:'NP',e_draftamount:60}]}]";
    /**
     * Placeholders in order: id, company number, rptype, draftbillno, subbillrange, amount,
     * draftbillstatus, bizdate and bizfinishdate; the last is inserted raw, so callers pass "null"
     * or a quoted date. Every draft built from this template is on account 6222001.
     */
    private static final String DRAFT = "{id:%d,billstatus:'C',company:'%s',currency:'CNY',rptype:'%s',draftbillno:'%s',subbillrange:'%s',"
            + "amount:%d,draftbillstatus:'%s',bizdate:'%s',bizfinishdate:%s,bankaccount:'6222001',draweraccount:'6222002'}";
    /**
     * One dialog row; only the bank account number and the two flags vary, and the data date
     * 2026-12-09 equals the bank data's datadate.
     */
    private static final String ADD = "{org:'1001',bankaccount:'%s',currency:'CNY',datdate:'2026-12-09',inventorydate:'2026-12-10',"
            + "isbybankaccount:%s,ischeckpaybill:%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
        // The bank 300, accounts 200 and 201 and bill type 400 saved here are the ids later
        // assertions compare against, such as draftaccount 200 and draftbilltype 400 in
        // genDraftsStoresUnmatchedBankRowsOnce.
        TestBills.op("save", "bd_finorginfo", "[{id:300,number:'102290000001',name:'工商银行上海分行'}]");
        TestBills.op("save", "bd_accountbanks", "[{id:200,bank:300},{id:201,number:'6222002',name:'工行一般户',company:100,bank:300}]");
        TestBills.op("save", "cdm_billtype", "[{id:400,number:'AC01E',billmedium:'2',settlementtype:'1'}]");
        // Both bank records must save, since every test reads rows 5111, 5112, 5113 and 5121.
        assertTrue(TestBills.op("save", "cdm_bankdrafts", BANK_DATA).isSuccess());
    }

    private static void saveDrafts(String... drafts) {
        assertTrue(TestBills.op("save", "cdm_draftbillf7", "[" + String.join(",", drafts) + "]").isSuccess());
    }

    private static String rec(long id, String no, String range, int amount) {
        // A receiving draft of company 1001, registered on 2026-11-02 with no finish date, so it
        // is held at the data date.
        return String.format(DRAFT, id, "1001", "receivebill", no, range, amount, "registered", "2026-11-02", "null");
    }

    /** 标准数据：NA、NB 与银行一致，ND 只在账上；付票 NP 与银行一致 */
    private static void saveStandardDrafts() {
        // Book totals: receiving 100 + 50 + 40 = 190 against a bank total of 170, paying 60
        // against a bank total of 60.
        saveDrafts(rec(6001, "NA", "0", 100), rec(6002, "NB", "1-5000", 50), rec(6003, "ND", "0", 40),
                String.format(DRAFT, 6011, "1001", "paybill", "NP", "0", 60, "registered", "2026-11-10", "null"));
    }

    private static long addInventory(boolean byAccount, boolean checkPaybill) {
        OperationResult result = TestBills.op("addinventory", "cdm_businessnventory_add",
                "[" + String.format(ADD, "6222001", byAccount, checkPaybill) + "]");
        assertTrue(result.getMessage(), result.isSuccess());
        // The new inventory's id comes back as a string in the result's bill numbers under
        // inventoryBillId.
        return Long.parseLong(result.getBillNos().get("inventoryBillId"));
    }

    private static DynamicObject inventory(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_businessnventory");
    }

    /** 分录里引用的单据 id */
    private static Set<Long> refs(DynamicObject inventory, String entry, String field) {
        // Returns a set of ids, so row order and duplicate rows are ignored.
        return inventory.getDynamicObjectCollection(entry).stream().map(e -> e.getDynamicObject(field).getLong("id"))
                .collect(Collectors.toSet());
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static DynamicObject bankRow(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cdm_bankdraftdatasf7");
    }

    /**
     * Each listed bank row is reloaded and both status fields compared, with the row id in the
     * failure message.
     */
    private static void assertBankRow(String checkStatus, String inventoryStatus, long... rowIds) {
        for (long id : rowIds) {
            assertEquals("row " + id, checkStatus, bankRow(id).getString("e_checkstatus"));
            assertEquals("row " + id, inventoryStatus, bankRow(id).getString("e_inventorystatus"));
        }
    }

    @Test
    public void addCollectsBankRowsAndHeldDraftsWithTotals() {
        saveStandardDrafts();
        DynamicObject inv = inventory(addInventory(false, true));
        assertEquals(ids(5111L, 5112L, 5113L), refs(inv, "bank_ncd_entryentity", "e_ncd_bankdraft"));
        assertEquals(ids(6001L, 6002L, 6003L), refs(inv, "rec_ncd_entryentity", "e_ncd_recdraft"));
        assertEquals(ids(5121L), refs(inv, "bank_ncd_payentryentity", "e_ncd_paybankdraft"));
        assertEquals(ids(6011L), refs(inv, "pay_ncd_entryentity", "e_ncd_paydraft"));
        assertEquals(100L, inv.getLong("company.id"));
        assertEquals("A", inv.getString("billstatus"));
        assertEquals(3, inv.getInt("recbankdraftcount"));
        // -20 is the bank total 100 + 50 + 20 = 170 minus the book total 190, so the difference is
        // taken as bank minus book.
        assertEquals(0, new BigDecimal("-20").compareTo(inv.getBigDecimal("recdiffereamount")));
        assertEquals(0, new BigDecimal("60").compareTo(inv.getBigDecimal("paybankdraftamount")));
        // Paying side: bank 60 minus book 60 gives zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(inv.getBigDecimal("paydiffereamount")));
        // Adding leaves e_checkstatus empty and sets e_inventorystatus to B on all four bank rows,
        // paying row 5121 included because ischeckpaybill is true.
        assertBankRow("", "B", 5111, 5112, 5113, 5121);
        // 已盘点的银行数据不能删除
        assertFalse(TestBills.op("delete", "cdm_bankdrafts", 5101L).isSuccess());
    }

    @Test
    public void addTakesOnlyDraftsHeldAtDataDate() {
        saveDrafts(rec(6001, "NA", "0", 100),
                // 数据日期之后背书：当日仍在手
                String.format(DRAFT, 6002, "1001", "receivebill", "NE", "0", 10, "endorsed", "2026-11-02", "'2026-12-10'"),
                // 数据日期当天已背书、数据日期之后登记、质押中、未审核、其他组织
                String.format(DRAFT, 6003, "1001", "receivebill", "NF", "0", 10, "endorsed", "2026-11-02", "'2026-12-09'"),
                String.format(DRAFT, 6004, "1001", "receivebill", "NG", "0", 10, "registered", "2026-12-10", "null"),
                String.format(DRAFT, 6005, "1001", "receivebill", "NH", "0", 10, "pledged", "2026-12-09", "null"),
                "{id:6006,billstatus:'A',company:'1001',currency:'CNY',rptype:'receivebill',draftbillno:'NI',amount:10,"
                        + "draftbillstatus:'registered',bizdate:'2026-11-02'}",
                String.format(DRAFT, 6007, "1002", "receivebill", "NJ", "0", 10, "registered", "2026-11-02", "null"));
        DynamicObject inv = inventory(addInventory(false, false));
        // Against data date 2026-12-09: 6002 finished after it and is kept, 6003 finished on it
        // and is dropped, 6004 registered after it and is dropped, 6005 pledged and registered on
        // it and is kept, while 6006 with billstatus A and 6007 of company 1002 are dropped.
        assertEquals(ids(6001L, 6002L, 6005L), refs(inv, "rec_ncd_entryentity", "e_ncd_recdraft"));
    }

    @Test
    public void addByAccountWithoutPaybillsLeavesOtherRowsAlone() {
        saveStandardDrafts();
        // 6008 is held on account 6222002, not the dialog's 6222001, so a by-account inventory
        // must skip it.
        saveDrafts("{id:6008,billstatus:'C',company:'1001',currency:'CNY',rptype:'receivebill',draftbillno:'NK',amount:10,"
                + "draftbillstatus:'registered',bizdate:'2026-11-02',bankaccount:'6222002'}");
        DynamicObject inv = inventory(addInventory(true, false));
        assertEquals(ids(5111L, 5112L, 5113L), refs(inv, "bank_ncd_entryentity", "e_ncd_bankdraft"));
        assertEquals(ids(6001L, 6002L, 6003L), refs(inv, "rec_ncd_entryentity", "e_ncd_recdraft"));
        assertTrue(inv.getDynamicObjectCollection("bank_ncd_payentryentity").isEmpty());
        assertTrue(inv.getDynamicObjectCollection("pay_ncd_entryentity").isEmpty());
        // With ischeckpaybill false the paying bank row keeps empty statuses, unlike the add test
        // where it got B.
        assertBankRow("", "", 5121);
    }

    @Test
    public void addWithTwoRowsCreatesTwoInventories() {
        OperationResult result = TestBills.op("addinventory", "cdm_businessnventory_add",
                "[" + String.format(ADD, "6222001", true, false) + "," + String.format(ADD, "6222002", true, true) + "]");
        assertTrue(result.isSuccess());
        List<DynamicObject> inventories = Arrays.asList(BusinessDataServiceHelper.load("cdm_businessnventory", "id", null));
        assertEquals(ids(200L, 201L), inventories.stream().map(e -> e.getLong("bankaccount.id")).collect(Collectors.toSet()));
        // Each dialog row gives its own bill, with its own account and bill number.
        assertNotEquals(inventories.get(0).getString("billno"), inventories.get(1).getString("billno"));
    }

    @Test
    public void autoInventoryMatchesByNumberAndSubRange() {
        // NB 账上子票区间与银行不同：不算一致
        saveDrafts(rec(6001, "NA", "0", 100), rec(6002, "NB", "1-2500", 25),
                String.format(DRAFT, 6011, "1001", "paybill", "NP", "0", 60, "registered", "2026-11-10", "null"));
        // Book NB holds 1-2500 while bank NB holds 1-5000, so only NA and NP match: equal numbers
        // with different sub-ranges do not count as a match.
        long id = addInventory(false, true);
        OperationResult result = TestBills.op("autoinventory", "cdm_businessnventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject inv = inventory(id);
        assertEquals(ids(5111L), refs(inv, "bank_cd_entryentity", "e_cd_bankdraft"));
        assertEquals(ids(6001L), refs(inv, "rec_cd_entryentity", "e_cd_recdraft"));
        // Matched book rows get check status B.
        assertEquals("B", inv.getDynamicObjectCollection("rec_cd_entryentity").get(0).getString("e_cd_reccheckstatus"));
        assertEquals(ids(5112L, 5113L), refs(inv, "bank_ncd_entryentity", "e_ncd_bankdraft"));
        assertEquals(ids(6002L), refs(inv, "rec_ncd_entryentity", "e_ncd_recdraft"));
        assertEquals(ids(5121L), refs(inv, "bank_cd_payentryentity", "e_cd_paybankdraft"));
        assertEquals(ids(6011L), refs(inv, "pay_cd_entryentity", "e_cd_paydraft"));
        assertTrue(inv.getDynamicObjectCollection("pay_ncd_entryentity").isEmpty());
        // Matched bank rows get check status B; unmatched 5112 keeps an empty check status but
        // stays inventoried with B.
        assertBankRow("B", "B", 5111, 5121);
        assertBankRow("", "B", 5112);
    }

    @Test
    public void cancelInventoryMovesMatchedRowsBack() {
        saveStandardDrafts();
        long id = addInventory(false, true);
        TestBills.op("autoinventory", "cdm_businessnventory", id);
        // With the standard drafts, NA, NB and NP match under autoinventory; cancelinventory must
        // move all of them back to the ncd entries.
        OperationResult result = TestBills.op("cancelinventory", "cdm_businessnventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject inv = inventory(id);
        assertTrue(inv.getDynamicObjectCollection("bank_cd_entryentity").isEmpty());
        assertTrue(inv.getDynamicObjectCollection("rec_cd_entryentity").isEmpty());
        assertTrue(inv.getDynamicObjectCollection("pay_cd_entryentity").isEmpty());
        assertEquals(ids(5111L, 5112L, 5113L), refs(inv, "bank_ncd_entryentity", "e_ncd_bankdraft"));
        assertEquals(ids(6001L, 6002L, 6003L), refs(inv, "rec_ncd_entryentity", "e_ncd_recdraft"));
        assertEquals(ids(5121L), refs(inv, "bank_ncd_payentryentity", "e_ncd_paybankdraft"));
        assertEquals(ids(6011L), refs(inv, "pay_ncd_entryentity", "e_ncd_paydraft"));
        // Rows that were matched end with check status A, not the empty value they had before
        // matching, while inventory status stays B.
        assertBankRow("A", "B", 5111, 5112, 5121);
    }

    @Test
    public void genDraftsStoresUnmatchedBankRowsOnce() {
        saveStandardDrafts();
        long id = addInventory(false, true);
        // gendrafts runs without autoinventory, yet bank rows whose numbers already have held
        // drafts get nothing generated.
        OperationResult result = TestBills.op("gendrafts", "cdm_businessnventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        // 只有 NC（账上没有）生成电票与应收票据
        assertEquals(0L, bankRow(5111).getLong("gendraftbillid"));
        assertEquals(0L, bankRow(5112).getLong("gendraftbillid"));
        // gendraftbillid links the bank row to the generated cdm_electronic_rec_deal record, whose
        // sourceid in turn points at the new receivable bill.
        long eleId = bankRow(5113).getLong("gendraftbillid");
        DynamicObject ele = BusinessDataServiceHelper.loadSingle(eleId, "cdm_electronic_rec_deal");
        assertEquals("NC", ele.getString("billno"));
        assertEquals("1-2000", ele.getString("subrange"));
        assertEquals("import", ele.getString("datasource"));
        assertEquals("10", ele.getString("trantype"));
        assertEquals(200L, ele.getLong("draftaccount.id"));
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(ele.getLong("sourceid"), "cdm_receivablebill");
        assertEquals("NC", rec.getString("draftbillno"));
        assertEquals("registered", rec.getString("draftbillstatus"));
        assertEquals(400L, rec.getLong("draftbilltype.id"));
        assertEquals(0, new BigDecimal("20").compareTo(rec.getBigDecimal("amount")));
        // Exactly one cdm_electronicbill exists after the first run; the count is checked again
        // after the refused second run to show nothing was added.
        assertEquals(1, QueryServiceHelper.query("cdm_electronicbill", "id", null).size());

        OperationResult again = TestBills.op("gendrafts", "cdm_businessnventory", id);
        assertFalse(again.isSuccess());
        assertEquals("盘点对应的未核对的银行数据已经生成了对应的司库数据，不能重复生成。", again.getMessage());
        assertEquals(1, QueryServiceHelper.query("cdm_electronicbill", "id", null).size());
    }

    @Test
    public void deleteResetsBankRows() {
        saveStandardDrafts();
        long id = addInventory(false, true);
        TestBills.op("autoinventory", "cdm_businessnventory", id);
        OperationResult result = TestBills.op("delete", "cdm_businessnventory", id);
        assertTrue(result.getMessage(), result.isSuccess());
        assertNull(inventory(id));
        // Deleting resets both statuses to A on every bank row, matched or not, and frees bank
        // record 5101 for deletion, which the add test showed is refused while inventoried.
        assertBankRow("A", "A", 5111, 5112, 5113, 5121);
        assertTrue(TestBills.op("delete", "cdm_bankdrafts", 5101L).isSuccess());
    }
}
