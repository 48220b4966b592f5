/*
 * Tests the check that refuses to cancel a cheque inventory unless it has checked rows. cancel
 * saves each inventory JSON, gives them ids from 9001 up in order, and runs cancelinventory on all
 * of them at once. The result's success ids and message show which inventories were refused.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 支票盘点：取消盘点前须有已核对的数据。 */
public class QuecheCancelInventoryValidatorTest {
    /**
     * Cheque 7001 appears in both the blank actual entry and the blank cheque entry, with check
     * status 'B'.
     */
    private static final String BLANK_CHECKED = "blankactual_cd_entry:[{e_cd_blankactualdraft:7001}],"
            + "blankcheque_cd_entry:[{e_cd_blankcheque:7001,e_cd_blankcheckstatus:'B'}]";
    /**
     * The same pairing as above, but for filled cheque 7003 in the filled entries.
     */
    private static final String FILLED_CHECKED = "filledactual_cd_entry:[{e_cd_filledactual:7003}],"
            + "filled_cd_chequeentry:[{e_cd_fillcheque:7003,e_cd_fillcheckstatus:'B'}]";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
    }

    private static OperationResult cancel(String... bills) {
        assertTrue(TestBills.op("save", "cdm_chequeinventory", Arrays.toString(bills)).isSuccess());
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // Ids are assumed from each bill's position, so the JSON passed in must use ids 9001,
            // 9002 and so on in the same order.
            ids[i] = 9001L + i;
        }
        return TestBills.op("cancelinventory", "cdm_chequeinventory", ids);
    }

    @Test
    public void cancelInventoryPassesWithCheckedRows() {
        OperationResult result = cancel("{id:9001,company:100," + BLANK_CHECKED + "}");
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(Arrays.asList(9001L), result.getSuccessPkIds());
    }

    @Test
    public void cancelInventoryRefusedWithoutCheckedRows() {
        // Neither inventory has entries; the second one also has the filled flag set.
        OperationResult result = cancel("{id:9001,company:100}", "{id:9002,company:100,isinventoryfilled:true}");
        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        // Each refused inventory adds the same message, and the messages are joined with a
        // newline.
        assertEquals("没有已核对的数据。\n没有已核对的数据。", result.getMessage());
    }

    /** 盘点填充支票时，只核对了空白支票或只核对了填充支票都算有已核对的数据。 */
    @Test
    public void filledInventoryPassesWithCheckedRowsOfEitherKind() {
        // The first inventory has only blank checked rows and the second only filled ones, and
        // both must pass.
        OperationResult result = cancel("{id:9001,company:100,isinventoryfilled:true," + BLANK_CHECKED + "}",
                "{id:9002,company:100,isinventoryfilled:true," + FILLED_CHECKED + "}");
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(Arrays.asList(9001L, 9002L), result.getSuccessPkIds());
    }
}
