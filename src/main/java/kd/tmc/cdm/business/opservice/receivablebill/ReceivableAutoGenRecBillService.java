/*
 * After a receivable-bill operation, creates receipt bills for the bills that auto-matching could
 * not pair. Bills that the match helper pairs are left out. For each remaining bill, a notice rule
 * of kind "genrecbill" is looked up. When a rule applies, the push-and-save operation runs with
 * that rule's claim values as option variables, and on success the bill's rectype and rulename are
 * set. All the work is in afterProcess, and it ends by saving every bill it was given.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.RecTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * CDM 应收票据 生成回款单服务类
 */
public class ReceivableAutoGenRecBillService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceivableAutoGenRecBillService.class);

    @Override
    public List<String> getSelector() {
        // rectype and rulename are loaded because afterProcess writes them and then saves these
        // same objects.
        List<String> selector = new ArrayList<>(10);
        selector.add("id");
        selector.add("amount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("sourcebillid");
        selector.add("rectype");
        selector.add("rulename");
        selector.add("draftbillno");
        selector.add("billstatus");
        return selector;
    }

    /**
     * Left empty; matching and generation happen in afterProcess.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }


    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("ReceivableAutoGenRecBillService afterProcess start");
//        1. 自动匹配回款单，已匹配上的应收票据不再按规则生成回款单
        List<Long> selectIds = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Only the key set of the returned map is used, as the ids of matched bills.
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        List<Long> successMatchCdmRecBillIds = new ArrayList<>(successCdmRecBillMap.keySet());
        logger.info("ReceivableAutoGenRecBillService afterProcess successMatchCdmRecBillIds = {}", successMatchCdmRecBillIds);
        // Despite its name, this list holds the bills whose ids were not matched; only these go on
        // to rule-based generation.
        List<DynamicObject> matchedCdmRecBills = Arrays.stream(dynamicObjects).filter(o -> !successMatchCdmRecBillIds.contains(o.getLong("id"))).collect(Collectors.toList());
//        2. 按接收规则生成回款单
//        2.1 按规则自动生成回款单
        for (DynamicObject draftRecBill : matchedCdmRecBills) {
            DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(draftRecBill.getLong("id"), "genrecbill");
            // An empty rule result means no rule applies, and the bill is skipped.
            if (!ObjectUtils.isEmpty(ruleResult)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", Boolean.TRUE.toString());
                option.setVariableValue("fromGenRecBill", Boolean.TRUE.toString());
                // Reference fields are passed as primary-key strings, with "0" when the field is
                // absent. The text fields below are passed as "" when empty.
                option.setVariableValue("e_receivingtype", ruleResult.getDynamicObject("e_receivingtype") == null ? "0" : ruleResult.getDynamicObject("e_receivingtype").getPkValue().toString());
                option.setVariableValue("e_payertype", StringUtils.isEmpty(ruleResult.getString("e_payertype")) ? "" : ruleResult.getString("e_payertype"));
                option.setVariableValue("e_payer", StringUtils.isEmpty(ruleResult.getString("e_payer")) ? "" : ruleResult.getString("e_payer"));
                option.setVariableValue("e_payerid", ruleResult.getDynamicObject("e_payerid") == null ? "0" : ruleResult.getDynamicObject("e_payerid").getPkValue().toString());
                option.setVariableValue("e_payerbasetype", StringUtils.isEmpty(ruleResult.getString("e_payerbasetype")) ? "" : ruleResult.getString("e_payerbasetype"));
                option.setVariableValue("e_fundflowitem", ruleResult.getDynamicObject("e_fundflowitem") == null ? "0" : ruleResult.getDynamicObject("e_fundflowitem").getPkValue().toString());
                option.setVariableValue("e_explain", StringUtils.isEmpty(ruleResult.getString("e_explain")) ? "" : ruleResult.getString("e_explain"));
                option.setVariableValue("e_settletype", ruleResult.getDynamicObject("e_settletype") == null ? "0" : ruleResult.getDynamicObject("e_settletype").getPkValue().toString());
                // A failed operation is read from the result here; the loop goes on to the next
                // bill and leaves this one unchanged.
                OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsaverecbill", "cdm_receivablebill", new Object[]{draftRecBill.getPkValue()}, option);
//                操作成功后记录应收票据的生成方式和规则名称
                if (operationResult.isSuccess()) {
                    // Finds the rule header that owns the matched rule entry, to get the rule's
                    // name.
                    QFilter filter = new QFilter("rule_entity.id", "=", ruleResult.getPkValue());
                    DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", "id,name", new QFilter[]{filter});

                    // The rule name gets a trailing "_" here, and another one is added below. For
                    // example, name "R1" with entry name "E" gives "R1__E"; with no rules loaded
                    // it gives "_E".
                    String ruleName = (rules == null ? "" : rules[0].getString("name") + "_");
                    draftRecBill.set("rectype", RecTypeEnum.RULE_GEN.getValue());
                    draftRecBill.set("rulename", ruleName + "_" + ruleResult.getString("e_rulesname"));
                }
            }
        }
//        2.2 更新应收票据
        SaveServiceHelper.save(dynamicObjects);
        logger.info("ReceivableAutoGenRecBillService afterProcess end");
    }
}
