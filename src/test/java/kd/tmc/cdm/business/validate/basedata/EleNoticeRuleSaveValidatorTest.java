/*
 * Exercises the save validation of notice rules: each test runs the save operation on
 * cdm_ele_notice_rule with JSON bills and asserts either success or the exact refusal message.
 * setUp resets the data before each test, so saves within one test build on each other but never
 * leak into the next.
 */
package kd.tmc.cdm.business.validate.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.TestBills;

/** 电票通知规则：保存校验。 */
public class EleNoticeRuleSaveValidatorTest {

    @Before
    public void setUp() {
        TestBills.resetWithBaseData();
    }

    private static OperationResult save(String rule) {
        // The operation takes an array of bills, hence the brackets around the single rule.
        return TestBills.op("save", "cdm_ele_notice_rule", "[" + rule + "]");
    }

    private static void assertRefused(String message, OperationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void goodRuleIsSaved() {
        assertTrue(save("{number:'R1',enable:true,rule_entity:[{e_handlescheme:'noticeclaim',e_notifische:'S1'}],"
                + "org_entry:[{u_org:100}]}").isSuccess());
    }

    @Test
    public void rowsNeedRemarkOrScheme() {
        // Both rows fail, and the message lists each error by its row number, joined by newlines.
        assertRefused("第1行，拒收操作要求拒收意见必填\n第2行，通知认领要求通知方案必填",
                save("{number:'R1',enable:true,rule_entity:[{e_handlescheme:'notesigninreject'},{e_handlescheme:'noticeclaim'}]}"));
    }

    @Test
    public void orgsMayNotRepeat() {
        assertRefused("资金组织(华东资金中心)重复", save("{number:'R1',enable:true,org_entry:[{u_org:100},{u_org:100}]}"));
        assertTrue(save("{number:'R1',enable:true,org_entry:[{u_org:100}]}").isSuccess());
        // R1 already holds org 100 as an enabled rule, so R2 is refused; R3, disabled and with org
        // 101, saves.
        assertRefused("华东资金中心已经存在有效的规则，不能重复维护", save("{number:'R2',enable:true,org_entry:[{u_org:100}]}"));
        assertTrue(save("{number:'R3',enable:false,org_entry:[{u_org:101}]}").isSuccess());
    }

    @Test
    public void onlyOneRuleForAllOrgs() {
        assertTrue(save("{number:'R1',enable:true}").isSuccess());
        assertRefused("已经存在全部组织适用的规则，不能重复维护", save("{number:'R2',enable:true}"));
    }
}
