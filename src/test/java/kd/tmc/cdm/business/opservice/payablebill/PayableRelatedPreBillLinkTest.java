/*
 * Tests linking payable bills to pre-issued drafts. Saving a bill that came from an apply with
 * relatedelcbillid set runs the automatic link, and the save still succeeds. The manual
 * relatedprebill operation is checked against audit and link state, acceptor bank, draw status and
 * matching contract numbers. Bills accepted at finorg 301 count as CCB through the bank category
 * that setUp adds, while 300 stays the fixture's ICBC.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 应付票据关联预出票据：开票申请生成且带预出票电票的票据保存时自动关联（autorelatedprebill）；手工关联（relatedprebill）只许已审核、未关联的建行电子银承。 */
public class PayableRelatedPreBillLinkTest {

    @Before
    public void setUp() {
        PayableFixture.reset();
        // type_code 105 on category 311 is what marks finorg 301 as CCB for these checks.
        PayableFixture.ok(TestBills.op("save", "bd_bankcgsetting", "[{id:311,number:'CCB',name:'建设银行',type_code:'105'}]"));
        PayableFixture.ok(TestBills.op("save", "bd_finorginfo", "[{id:301,number:'FI-CCB',name:'建设银行上海分行',bank_cate:311}]"));
    }

    @Test
    public void saveOfAnApplyBillWithAPreIssuedDraftRunsTheAutoLink() {
        // The test checks only that the save succeeds with the automatic link in place, not the
        // linked result.
        OperationResult result = TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5401, "1302290401", "100000",
                ",source:'apply',relatedelcbillid:6111") + "]");
        PayableFixture.ok(result);
        assertEquals(Collections.singletonList(5401L), result.getSuccessPkIds());
    }

    @Test
    public void manualLinkTakesOnlyAuditedUnlinkedCcbBankAcceptances() {
        // 5411 is eligible; 5412 is already linked; 5413 is accepted at ICBC; 5414 has a
        // transaction status of success.
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5411, "1302290411", "100000", ",accepterfinorg:301") + ","
                + PayableFixture.bill(5412, "1302290412", "100000", ",accepterfinorg:301,isrelatedprebill:true") + ","
                + PayableFixture.bill(5413, "1302290413", "100000", ",accepterfinorg:300") + ","
                + PayableFixture.bill(5414, "1302290414", "100000", ",accepterfinorg:301,draftbilltranstatus:'success'") + "]"));
        // Sets status C through a plain save, bypassing audit, and is not checked with ok().
        TestBills.op("save", "cdm_payablebill", "[{id:5411,billstatus:'C'},{id:5412,billstatus:'C'},{id:5413,billstatus:'C'},{id:5414,billstatus:'C'}]");

        OperationResult result = TestBills.op("relatedprebill", "cdm_payablebill", 5411L, 5412L, 5413L, 5414L);
        assertEquals(Collections.singletonList(5411L), result.getSuccessPkIds());
        // The three lines come from 5412, 5413 and 5414 in that order.
        assertEquals("请选择已审核状态且未关联电票的数据。\n只有建行电子银行承兑汇票能关联预出票票据。\n"
                + "已经完成出票的应付票据不能关联预出票票据。", result.getMessage());
    }

    @Test
    public void manualLinkRefusesBillsOfDifferentContracts() {
        PayableFixture.ok(TestBills.op("save", "cdm_payablebill", "[" + PayableFixture.bill(5421, "1302290421", "100000", ",accepterfinorg:301,contractno:'HT-1'") + ","
                + PayableFixture.bill(5422, "1302290422", "100000", ",accepterfinorg:301,contractno:'HT-2'") + "]"));
        TestBills.op("save", "cdm_payablebill", "[{id:5421,billstatus:'C'},{id:5422,billstatus:'C'}]");

        OperationResult result = TestBills.op("relatedprebill", "cdm_payablebill", 5421L, 5422L);
        // Only 5421 is refused when contract numbers differ, so the check keeps 5422 and reports
        // one message.
        assertEquals(Collections.singletonList(5422L), result.getSuccessPkIds());
        assertEquals("所选票据交易合同号不一致，请重新选择。", result.getMessage());
    }
}
