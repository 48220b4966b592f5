/*
 * Shared setup for the payable-bill tests. reset rebuilds the base data and saves one bank chain
 * ending in account 200 of company 100, two bill types and three pay bills in different statuses.
 * bill, apply and applyRow return the literals that TestBills.op parses, with a trailing string to
 * add or override fields. ok asserts that an operation succeeded and passes its result on.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static org.junit.Assert.assertTrue;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 应付票据测试的基础资料与手工登记的票据。 */
final class PayableFixture {
    private PayableFixture() {
    }

    /** 工行上海分行开户的账户 200，电子银承 410（最大金额一千万），纸质商承 411；付款单 6001 已审核、6002 暂存、6003 已付款。 */
    static void reset() {
        // Must run first; the saves below refer to each other by id: bank category 310, bebank
        // 321, finorg 300, then account 200.
        TestBills.resetWithBaseData();
        ok(TestBills.op("save", "bd_bankcgsetting", "[{id:310,number:'ICBC',name:'工商银行'}]"));
        ok(TestBills.op("save", "bd_bebank", "[{id:321,number:'102290000001',name:'工行上海分行',union_number:'102290000001'}]"));
        ok(TestBills.op("save", "bd_finorginfo", "[{id:300,number:'FI-ICBC',name:'工商银行上海分行',bank_cate:310,bebank:321}]"));
        ok(TestBills.op("save", "bd_accountbanks", "[{id:200,number:'6222001',name:'工行基本户',company:100,bank:300,bankaccountnumber:'6222001'}]"));
        ok(TestBills.op("save", "cdm_billtype", "[{id:410,number:'AC01E',name:'电子银行承兑汇票',billmedium:'2',settlementtype:'1',maxamount:10000000},"
                + "{id:411,number:'AC02P',name:'纸质商业承兑汇票',billmedium:'1',settlementtype:'2',maxamount:1000000}]"));
        // Only 6001 carries a bizdate and an actpayamt of 50000, which the submit amount check
        // compares against.
        ok(TestBills.op("save", "cas_paybill", "[{id:6001,billno:'FK-6001',billstatus:'C',bizdate:'2026-12-01',actpayamt:50000},"
                + "{id:6002,billno:'FK-6002',billstatus:'A'},{id:6003,billno:'FK-6003',billstatus:'D'}]"));
    }

    /** 手工登记的电子银承（账户 200 出票），more 为其余字段。 */
    static String bill(long id, String draftNo, String amount, String more) {
        // billno is PB-<id>, which shows up in messages such as PB-5102. more starts with a comma
        // and closes the field list, so it can add any field.
        return String.format("{id:%d,billno:'PB-%d',company:100,currency:1,rptype:'paybill',draftbillstatus:'registered',"
                + "draftbilltype:410,draftbillno:'%s',amount:%s,draweraccount:200,bizdate:'2026-12-01',issuedate:'2026-12-01',"
                + "draftbillexpiredate:'2027-06-01',receiverbankno:'102290000001',accepterbankno:'102290000001',accepteraccount:'6222009'%s}", id, id, draftNo, amount, more);
    }

    /** 电子银承的开票申请（申请组织 100），rows 为明细行。 */
    static String apply(long id, String more, String... rows) {
        // more is placed before entryentity, and the rows are joined into that entry array.
        return String.format("{id:%d,billno:'SQ-%d',company:100,currency:1,bizdate:'2026-12-01',draftbilltype:410,billingtype:'single'%s,"
                + "entryentity:[%s]}", id, id, more, String.join(",", rows));
    }

    /** 开票申请明细行：账户 200 出票给组织 101。 */
    static String applyRow(long id, String amount, String more) {
        return String.format("{id:%d,drawercompany:100,draweraccount:200,drawerbankname:'工商银行上海分行',payeetype:'bos_org',receiver:101,"
                + "receiveraccount:'6222009',receiverbank:321,amount:%s,issuedate:'2026-12-01',draftbillexpiredate:'2027-06-01'%s}", id, amount, more);
    }

    static OperationResult ok(OperationResult result) {
        // The operation message is the failure text, so a failed setup step reports its own
        // reason.
        assertTrue(result.getMessage(), result.isSuccess());
        return result;
    }
}
