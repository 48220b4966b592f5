/*
 * Tests save and delete on cdm_bankdrafts bank draft data. Each test saves the BILL template under
 * an id and an inventory status for its first row, then checks header totals, row values copied
 * from the header, replacement of an older record with the same account and data date, and the
 * refusal to save again or delete once the data has been inventoried.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 银行票据数据：保存与删除。 */
public class BankDraftsSaveServiceTest {
    /**
     * Two placeholders: %d is the bill id and %s the first row's e_inventorystatus; row N1 is
     * unsplit at 100, row N2 is split with sub-range 1-500 at 50.
     */
    private static final String BILL = "[{id:%d,org:'1001',bankaccount:'6222001',billcurrency:'CNY',biztype:'receivebill',"
            + "datadate:'2026-12-01',bankdraftentry:[{e_draftbillno:'N1',e_draftamount:100,e_inventorystatus:'%s'},"
            + "{e_draftbillno:'N2',e_draftamount:50,e_issplit:true,e_subbillstartflag:1,e_subbillendflag:500,e_subbillrange:'1-500'}]}]";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
    }

    @Test
    public void saveFillsTotalsAndRowsFromHeader() {
        OperationResult result = TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5001, "A"));
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "cdm_bankdrafts");
        // 150 is 100 from N1 plus 50 from N2, and count 2 is the number of rows.
        assertEquals(0, new BigDecimal("150").compareTo(bill.getBigDecimal("totalamount")));
        assertEquals(2, bill.getInt("count"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("bankdraftentry");
        for (DynamicObject row : rows) {
            assertEquals(100L, row.getLong("e_org.id"));
            assertEquals(200L, row.getLong("e_bankaccount.id"));
            assertEquals(1L, row.getLong("e_billcurrency.id"));
            assertEquals("receivebill", row.getString("e_biztype"));
        }
        // The unsplit row is expected to get sub-range "0", while the split row keeps its given
        // "1-500".
        assertEquals("0", rows.get(0).getString("e_subbillrange"));
        assertEquals("1-500", rows.get(1).getString("e_subbillrange"));
    }

    @Test
    public void saveReplacesOlderRecordOfSameAccountAndDate() {
        assertTrue(TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5001, "A")).isSuccess());
        // Same account and data date as 5001 but a new id, so this save succeeds and 5001 is
        // expected to be gone.
        assertTrue(TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5002, "A")).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(5001L, "cdm_bankdrafts"));
    }

    @Test
    public void inventoriedDataIsNeitherSavedAgainNorDeleted() {
        // Status B on the first row marks the record as inventoried; a later save for the same
        // account and date must then fail with the message below, and so must deleting 5001.
        assertTrue(TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5001, "B")).isSuccess());
        OperationResult again = TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5002, "A"));
        assertFalse(again.isSuccess());
        assertEquals("数据日期：2026-12-01, 银行账户：工行基本户：不能重复维护已盘点的数据。", again.getMessage());
        OperationResult delete = TestBills.op("delete", "cdm_bankdrafts", 5001L);
        assertFalse(delete.isSuccess());
        assertTrue(delete.getMessage().startsWith("银行账号: 工行基本户 ， 数据日期：2026-12-01，票据盘点结果已包含该数据"));
    }

    @Test
    public void deleteRemovesRecordNotInventoried() {
        assertTrue(TestBills.op("save", "cdm_bankdrafts", String.format(BILL, 5001, "A")).isSuccess());
        assertTrue(TestBills.op("delete", "cdm_bankdrafts", 5001L).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(5001L, "cdm_bankdrafts"));
    }
}
