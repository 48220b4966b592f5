/*
 * Tests the checks around changing an electronic draft's bank operation status: the modifyebstatus
 * operation on cdm_electronicbill, and saving the cdm_ebstatuschange change bill. Each test starts
 * from reset base data and saves sign-deal records through ele with a shared JSON template. It
 * then runs the operation and compares the returned message text exactly, so any change to
 * validator wording breaks these assertions.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 电票操作状态变更：发起变更（下推变更单）的校验与变更单保存的校验。 */
public class ElcDraftEbStatusChangeTest {
    /**
     * JSON template for one audited receivable sign-deal record. Both %d take the id, so id 1
     * gives billno N1, which the in-progress message quotes. The template ends with a comma before
     * %s, so callers must always pass extra fields.
     */
    private static final String ELE = "{id:%d,billno:'N%d',billstatus:'C',company:100,rptype:'receivebill',drafttype:'AC01',amount:100,"
            + "datasource:'bank',ticketstatus:'recitesigned',%s}";

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
    }

    private static void ele(long id, String more) {
        assertTrue(TestBills.op("save", "cdm_electronic_sign_deal", "[" + String.format(ELE, id, id, more) + "]").isSuccess());
    }

    /**
     * Returns "ok" on success and otherwise the combined operation message, so one string
     * comparison covers both outcomes.
     */
    private static String modify(Object... ids) {
        OperationResult result = TestBills.op("modifyebstatus", "cdm_electronicbill", ids);
        return result.isSuccess() ? "ok" : result.getMessage();
    }

    @Test
    public void changeRequestedOnlyForUnsettledBillsOfOneTradeType() {
        ele(1, "tradetype:'noteendorse',ebstatus:'BANK_UNKNOWN'");
        ele(2, "tradetype:'notediscount',ebstatus:'BANK_FAIL'");
        ele(3, "tradetype:'noteendorse',ebstatus:'BANK_SUCCESS'");
        ele(4, "tradetype:'noteendorse',ebstatus:'BANK_FAIL',backflag:'1'");
        assertEquals("ok", modify(1L));
        // Bill 1 passes alone, but a batch that mixes noteendorse and notediscount is refused as a
        // whole.
        assertEquals("只允许同一操作类型的票据批量修改电票操作状态。", modify(1L, 2L));
        // BANK_SUCCESS is not one of the three states the message allows.
        assertEquals("只能对“交易未确认”、“银企处理中”和“交易失败”的记录变更。", modify(3L));
        // backflag '1' marks bill 4 as sent back, so it is refused even though its BANK_FAIL state
        // would otherwise qualify.
        assertEquals("已打回的票据无法发起电票操作状态变更。", modify(4L));
        // 未审核的变更单在变更该票时不能再发起；变更单审核后可以
        assertTrue(TestBills.op("save", "cdm_ebstatuschange", "[{id:11,company:100,entryentity:[{billsourceid:1,ebstatus:'BANK_UNKNOWN',"
                + "afterebstatus:'BANK_FAIL'}]}]").isSuccess());
        // The unaudited change bill 11 has an entry whose billsourceid is 1, and that entry blocks
        // a new request for that bill.
        assertEquals("N1票据的操作状态正在变更，请完成变更后再操作。", modify(1L));
        // Saving id 11 again with billstatus 'C' audits the change bill, after which the same
        // request passes.
        TestBills.op("save", "cdm_ebstatuschange", "[{id:11,billstatus:'C'}]");
        assertEquals("ok", modify(1L));
    }

    @Test
    public void changeBillNeedsNewStatusAndFinishDate() {
        // Only row 26 is valid. Rows 21 and 23 fill the after fields with the same values as
        // before, and rows 22 and 24 leave them out. Row 25 asks for BANK_SUCCESS without
        // bizfinishdate. Rows 21 and 22 use the old ticketstatus, and 23 and 24 use the newer
        // notestatus and cirstatus.
        String rows = "[{id:21,entryentity:[{ebstatus:'BANK_FAIL',ticketstatus:'recite',afterebstatus:'BANK_FAIL',afterticketstatus:'recite'}]},"
                + "{id:22,entryentity:[{ebstatus:'BANK_FAIL'}]},"
                + "{id:23,entryentity:[{ebstatus:'BANK_FAIL',notestatus:'CS02',cirstatus:'TF0101',afterebstatus:'BANK_FAIL',afternotestatus:'CS02'}]},"
                + "{id:24,entryentity:[{ebstatus:'BANK_FAIL',notestatus:'CS02',cirstatus:'TF0101'}]},"
                + "{id:25,entryentity:[{ebstatus:'BANK_FAIL',afterebstatus:'BANK_SUCCESS'}]},"
                + "{id:26,entryentity:[{ebstatus:'BANK_FAIL',notestatus:'CS02',cirstatus:'TF0101',afterebstatus:'BANK_SUCCESS',bizfinishdate:'2026-12-09'}]}]";
        OperationResult result = TestBills.op("save", "cdm_ebstatuschange", rows);
        assertEquals("“修改后电票操作状态”和“修改后电票状态（旧）”不能同时为空。\n修改后电票操作状态和修改后电票状态(旧)不能同时为空\n"
                + "“修改后电票操作状态”和“修改后电票状态”不能同时为空。\n修改后电票操作状态和修改后电票状态不能同时为空\n"
                + "修改后电票操作状态字段为交易成功时，业务完成日期不能为空。", result.getMessage());
        // The expected message holds two old-status lines and two new-status lines in two
        // wordings, then the finish-date line. Only 26 succeeds, because it pairs BANK_SUCCESS
        // with a bizfinishdate.
        assertEquals("[26]", result.getSuccessPkIds().toString());
        // Rows that fail validation are not written, so 25 cannot be loaded.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(25L, "cdm_ebstatuschange"));
    }
}
