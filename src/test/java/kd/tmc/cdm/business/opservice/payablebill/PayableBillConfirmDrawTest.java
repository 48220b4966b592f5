/*
 * Tests confirming that payable bills were drawn. drawbillsave does the confirmation, and the
 * confirmdraw button runs the pre-checks. saveAndAudit brings fixtures to the audited state, and
 * the tests then read back trade status, e-draft status and the pay bill link. The ischekrepeat
 * option turns on the duplicate draft number check, which also compares overlapping sub-ranges.
 * Refused bills keep their trade status, and only the listed survivors succeed.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据确认出票（drawbillsave；按钮的检查 confirmdraw）：交易成功、电票已出票签收、关联来源付款单；未审核、已交易、缺票号与重复票号（ischekrepeat）不能确认。 */
public class PayableBillConfirmDrawTest {
    @Before
    public void setUp() {
        PayableFixture.reset();
    }

    /**
     * The id is parsed as in the cancel-draw test: text from index 4 up to the first comma, so
     * each fixture string must start with "{id:".
     */
    private static void saveAndAudit(String... bills) {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + String.join(",", bills) + "]"));
        Object[] ids = Arrays.stream(bills).map(b -> Long.valueOf(b.substring(4, b.indexOf(',')))).toArray();
        PayableFixture.ok(TestBills.op("audit", "cdm_payablebill", ids));
    }

    @Test
    public void confirmDrawMarksTheTradeSucceededAndTheEDraftSignedAndLinksTheSourcePayBill() {
        // 5102 uses draft type 411 and comes from pay bill 6001; 5101 keeps the fixture's default
        // type.
        saveAndAudit(PayableFixture.bill(5101, "1302290001", "100000", ""),
                PayableFixture.bill(5102, "2302290002", "50000", ",draftbilltype:411,source:'cas',sourcebillid:6001"));
        PayableFixture.ok(TestBills.op("drawbillsave", "cdm_payablebill", 5101L, 5102L));
        // An e-draft is marked success, invoicesigned, CS03 and registered.
        DynamicObject ele = BusinessDataServiceHelper.loadSingle(5101L, "cdm_payablebill");
        assertEquals("success", ele.getString("draftbilltranstatus"));
        assertEquals("invoicesigned", ele.getString("eledraftstatus"));
        assertEquals("CS03", ele.getString("eledraftstatusnew"));
        assertEquals("registered", ele.getString("draftbillstatus"));
        // A paper bill gets no e-draft status, but it does gain a link to its source pay bill
        // 6001.
        DynamicObject paper = BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill");
        assertEquals("success", paper.getString("draftbilltranstatus"));
        assertEquals("", paper.getString("eledraftstatus"));
        assertEquals(6001L, paper.getDynamicObjectCollection("releatedcasbillentrys").get(0).getLong("rel_billid"));
    }

    @Test
    public void confirmDrawRefusesUnauditedTradedOrUnnumberedBillsAndRepeatedNumbersWhenAskedToCheck() {
        // 5101 and 5106 stay unaudited; 5101 serves only as the holder of the number that 5103
        // will duplicate.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5101, "1302290001", "100000", "") + ","
                + PayableFixture.bill(5106, "1302290006", "100000", "") + "]"));
        // 5102 is already traded (success), while 5105 has a failed trade, which may be confirmed
        // again.
        saveAndAudit(PayableFixture.bill(5102, "1302290002", "100000", ",draftbilltranstatus:'success'"),
                PayableFixture.bill(5103, "1302290003", "100000", ""),
                PayableFixture.bill(5104, "1302290004", "100000", ""),
                PayableFixture.bill(5105, "1302290005", "100000", ",draftbilltranstatus:'failing'"));
        // 5101 不在本次确认之列；票号在登记后改成与 5101 相同、或清空（经不校验的票据视图）
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5103,draftbillno:'1302290001'},{id:5104,draftbillno:''}]"));
        // 确认出票按钮（confirmdraw）的检查：未审核、已交易的不能确认
        OperationResult checked = TestBills.op("confirmdraw", "cdm_payablebill", 5106L, 5102L, 5105L);
        // 5106 is unaudited and 5102 is already traded, so only 5105 passes the button checks.
        assertEquals(Arrays.asList(5105L), checked.getSuccessPkIds());
        assertEquals("单据状态为已审核才能确认出票。\n只有票据交易状态为空或交易失败才可以确认出票", checked.getMessage());
        OperateOption option = OperateOption.create();
        // Without this option, the duplicate and missing number checks are not requested.
        option.setVariableValue("ischekrepeat", "true");
        OperationResult result = OperationServiceHelper.executeOperate("drawbillsave", "cdm_payablebill",
                new Object[]{5103L, 5104L, 5105L}, option);
        assertFalse(result.isSuccess());
        // 5103 repeats the number of 5101 even though 5101 is unaudited and outside this batch,
        // and 5104 has no number, so only 5105 is confirmed.
        assertEquals(Arrays.asList(5105L), result.getSuccessPkIds());
        assertEquals("票据号码已存在，请修改。\n请填写票据号码!", result.getMessage());
        // The refused 5103 keeps its empty trade status.
        assertEquals("", BusinessDataServiceHelper.loadSingle(5103L, "cdm_payablebill").getString("draftbilltranstatus"));
    }

    @Test
    public void confirmDrawRefusesAnOverlappingSubRangeOfTheSameBankWhenTheAccountHasNoBankCategory() {
        // Institution 301 belongs to bank 321; account 201, held there, is the drawer account
        // whose bank has no bank category.
        PayableFixture.ok(TestBills.op("save", "bd_finorginfo", "[{id:301,number:'FI-ICBC2',name:'工商银行上海二支行',bebank:321}]"));
        PayableFixture.ok(TestBills.op("save", "bd_accountbanks", "[{id:201,number:'6222002',name:'工行一般户',company:100,bank:301,bankaccountnumber:'6222002'}]"));
        // The sub-ranges 1 to 10000000 and 5000001 to 15000000 share 5000001 to 10000000.
        saveAndAudit(PayableFixture.bill(5101, "1302290001", "100000", ",issplit:true,subbillstartflag:1,subbillendflag:10000000,subbillquantity:10000000,subbillrange:'1-10000000'"),
                PayableFixture.bill(5103, "1302290003", "100000", ",issplit:true,subbillstartflag:5000001,subbillendflag:15000000,subbillquantity:10000000,subbillrange:'5000001-15000000'"));
        // 5103 takes 5101's number and moves to account 201, so only the overlapping range can
        // tell the two apart.
        PayableFixture.ok(TestBills.op("save", "cdm_draftbillf7", "[{id:5103,draftbillno:'1302290001',draweraccount:201}]"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ischekrepeat", "true");
        OperationResult result = OperationServiceHelper.executeOperate("drawbillsave", "cdm_payablebill", new Object[]{5103L}, option);
        // The overlap counts as a duplicate number.
        assertEquals("票据号码已存在，请修改。", result.getMessage());
    }
}
