/*
 * Tests the migration operation on cdm_recbill_noticerule, which turns enabled and disabled
 * recticket funds-flow rules into notice-claim rules exactly once. The fixture holds three rules:
 * GZ-01, an enabled recticket rule with an org payer row and a free-text payer row; GZ-02, a
 * recpay rule; and GZ-03, a disabled recticket rule. It also holds a hand-made notice rule 9201,
 * whose id is passed to the operation.
 */
package kd.tmc.cdm.business.opservice.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.TestBills;

/** 应收票据通知规则迁移（migration，RecBillNoticeRuleMigrationService）：票据类资金流水规则生成通知认领规则，已迁移的不重复生成。 */
public class ReceivableNoticeRuleMigrationTest {

    @Test
    public void ticketRulesBecomeNoticeClaimRulesOnce() {
        TestBills.resetWithBaseData();
        TestBills.op("save", "bd_fundflowitem", "[{id:9001,number:'FF-01',name:'销售回款'}]");
        assertTrue(TestBills.op("save", "cas_recpayrule", "[{id:9101,number:'GZ-01',name:'票据类收款通知',biztype:'recticket',enable:true,"
                + "entryentity:[{e_rulesname:'客户来票',e_handlescheme:'ticket',e_receivingtype:9001,e_payertype:'bos_org',"
                + "e_payerbasetype:'bos_org',e_payerid:101,e_fundflowitem:9001,e_remark:'迁移到票据'},"
                + "{e_rulesname:'其他付款人',e_handlescheme:'ticket',e_payertype:'other',e_payerbasetype:'other',e_payer:'散户甲'}],"
                + "org_entry:[{u_org:100}]},"
                + "{id:9102,number:'GZ-02',name:'现金类收款',biztype:'recpay',entryentity:[{e_handlescheme:'ticket'}]},"
                + "{id:9103,number:'GZ-03',name:'票据已停用',biztype:'recticket',enable:false,entryentity:[{e_handlescheme:'ticket'}]}]").isSuccess());
        assertTrue(TestBills.op("save", "cdm_recbill_noticerule", "[{id:9201,number:'TZ-01',name:'手工规则',enable:'1'}]").isSuccess());

        // The operation runs twice. The second run must still succeed and create nothing, which
        // the count of two below checks.
        assertTrue(TestBills.op("migration", "cdm_recbill_noticerule", 9201L).isSuccess());
        assertTrue(TestBills.op("migration", "cdm_recbill_noticerule", 9201L).isSuccess());

        // Excludes the hand-made rule 9201, so only generated rules are counted.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", "id,number,enable,company,rule_entity,org_entry",
                new QFilter[]{new QFilter("id", "!=", 9201L)});
        // Sorting by number makes the check independent of load order. GZ-02 is absent because its
        // biztype is recpay.
        Arrays.sort(rules, Comparator.comparing(r -> r.getString("number")));
        assertEquals(2, rules.length);
        assertEquals("GZ-01", rules[0].getString("number"));
        // The enable flag becomes a string: GZ-01 true gives "1" and GZ-03 false gives "0". The
        // company comes from the rule's org_entry u_org 100.
        assertEquals("1", rules[0].getString("enable"));
        assertEquals(100L, rules[0].getLong("company.id"));
        DynamicObjectCollection rows = rules[0].getDynamicObjectCollection("rule_entity");
        // The ticket scheme is rewritten to noticeclaim. Payer org 101 becomes its name, the payer
        // type becomes a label, item 9001 becomes its name, and the remark moves to e_explain.
        assertEquals("noticeclaim", rows.get(0).getString("e_handlescheme"));
        assertEquals("华南分公司", rows.get(0).getString("e_payer"));
        assertEquals("组织", rows.get(0).getString("e_payertypestr"));
        assertEquals("销售回款", rows.get(0).getString("e_fundflowitemstr"));
        assertEquals("迁移到票据", rows.get(0).getString("e_explain"));
        // A free-text payer on the second row is carried over as is.
        assertEquals("散户甲", rows.get(1).getString("e_payer"));
        assertEquals("GZ-03", rules[1].getString("number"));
        assertEquals("0", rules[1].getString("enable"));
    }
}
