/*
 * Tests the save operation of payable bills, each test starting from the base data that
 * PayableFixture.reset builds. Several bills go through one save call, so each test checks which
 * ids succeeded and the newline-joined message that lists the refusals. One test checks the fields
 * filled on a good save and the related pay-bill entry for a bill sourced from 'cas'. The others
 * check the duplicate, maximum-amount, bank-data and pay-bill-status refusals, and the rule that
 * split bills on one draft number clash only when their ranges overlap.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应付票据保存：唯一标识、金额、出票人开户行、来源付款单关联；判重、最大金额、付款单状态与子票包校验。 */
public class PayableBillSaveTest {
    @Before
    public void setUp() {
        // Resetting before each test is needed because the duplicate checks look at every saved
        // bill; a bill such as 5101 left by another test would make a later save of number
        // 1302290001 fail.
        PayableFixture.reset();
    }

    private static OperationResult save(String... bills) {
        // Wraps the literals in one array so the whole batch is validated together, giving one
        // result with per-bill success ids and one joined message.
        return TestBills.op("save", "cdm_payablebill", "[" + String.join(",", bills) + "]");
    }

    @Test
    public void saveFillsCodeAmountsAndDrawerBankAndLinksTheSourcePayBill() {
        // 5101 has no source, so its related entries stay empty; 5102 names source 'cas' and pay
        // bill 6001, which reset saved as FK-6001 with actpayamt 50000.
        PayableFixture.ok(save(PayableFixture.bill(5101, "1302290001", "100000", ""),
                PayableFixture.bill(5102, "1302290002", "50000", ",source:'cas',sourcebillid:6001")));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5101L, "cdm_payablebill");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("1302290001", bill.getString("billidentitycode"));
        // compareTo ignores scale, so a stored 100000.00 still matches 100000.
        assertEquals(0, new BigDecimal("100000").compareTo(bill.getBigDecimal("supperbillamount")));
        assertEquals(0, new BigDecimal("100000").compareTo(bill.getBigDecimal("availableamount")));
        // The expected bank name and number are the fixture's finorg 300 name and bebank 321
        // number, reached from the bill's draweraccount 200.
        assertEquals("工商银行上海分行", bill.getString("drawerbankname"));
        assertEquals("102290000001", bill.getString("drawerbankno"));
        assertTrue(bill.getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
        DynamicObjectCollection rel = BusinessDataServiceHelper.loadSingle(5102L, "cdm_payablebill").getDynamicObjectCollection("releatedcasbillentrys");
        assertEquals(1, rel.size());
        assertEquals("cas_paybill", rel.get(0).getString("rel_billtype"));
        assertEquals(6001L, rel.get(0).getLong("rel_billid"));
        assertEquals("FK-6001", rel.get(0).getString("rel_billno"));
        assertEquals(0, new BigDecimal("50000").compareTo(rel.get(0).getBigDecimal("rel_billamount")));
    }

    @Test
    public void saveRefusesRepeatedNumberAmountOverTypeMaximumMissingBankDataAndUnsubmittedPayBill() {
        PayableFixture.ok(save(PayableFixture.bill(5101, "1302290001", "100000", "")));
        // 5103 repeats 5101's number; 5104 has no receiverbankno or accepteraccount and asks for
        // 20000000 against type 410's maximum of 10000000; 5105 links pay bill 6002 in status A;
        // 5108 links 6003 in status D.
        OperationResult result = save(PayableFixture.bill(5103, "1302290001", "80000", ""),
                "{id:5104,company:100,currency:1,rptype:'paybill',draftbilltype:410,draftbillno:'1302290004',amount:20000000,draweraccount:200}",
                PayableFixture.bill(5105, "1302290005", "30000", ",source:'cas',sourcebillid:6002"),
                PayableFixture.bill(5108, "1302290008", "30000", ",source:'cas',sourcebillid:6003"));
        assertFalse(result.isSuccess());
        // Only 5108 passes, so a failed batch still saves its valid bills.
        assertEquals(Arrays.asList(5108L), result.getSuccessPkIds());
        // 5104 alone contributes three lines, in the order bank number, acceptor account, then
        // maximum amount.
        assertEquals("票据号码已存在，请修改。\n收款人开户行行号必填。\n电子票据的承兑人账号必填。\n票据金额超出票据类型的最大金额。\n"
                + "付款单为暂存或已提交状态，不允许保存。", result.getMessage());
        // A refused bill is not persisted at all.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(5103L, "cdm_payablebill"));
    }

    @Test
    public void splitBillsOfOneNumberAreRepeatedOnlyWhenTheirRangesOverlap() {
        // 5201 covers sub-bills 1 to 100 for 1.00.
        PayableFixture.ok(save(split(5201, 1, 100, "1.00")));
        // 5202 (50-150) overlaps 1-100; 5203 (101-200) only adjoins it; 5204 pairs 100 sub-bills
        // with 2.00 where 5201 and 5203 pair 100 with 1.00; 5205 is a whole bill on the same
        // number.
        OperationResult result = save(split(5202, 50, 150, "1.01"), split(5203, 101, 200, "1.00"), split(5204, 201, 300, "2.00"),
                PayableFixture.bill(5205, "1302290200", "5", ""));
        List<Object> saved = result.getSuccessPkIds();
        assertEquals(Arrays.asList(5203L), saved);
        assertEquals("票据号码已存在，请修改。\n子票包区间与子票包金额不匹配，请修改。\n票据号码已存在，请修改。", result.getMessage());
        // A split bill's identity code is the draft number followed by its range, while a whole
        // bill keeps the bare number.
        assertEquals("1302290200-101-200", BusinessDataServiceHelper.loadSingle(5203L, "cdm_payablebill").getString("billidentitycode"));
    }

    /**
     * Builds a split bill on number 1302290200 under a parent amount of 100000; the quantity is
     * end - start + 1, so 50..150 gives 101.
     */
    private static String split(long id, long start, long end, String amount) {
        return PayableFixture.bill(id, "1302290200", amount, String.format(",issplit:true,supperbillamount:100000,subbillstartflag:%d,"
                + "subbillendflag:%d,subbillquantity:%d,subbillrange:'%d-%d'", start, end, end - start + 1, start, end));
    }
}
