/*
 * Copies receivable-ticket rules from cas_recpayrule into new cdm_recbill_noticerule records once
 * processing is done. afterProcess finds source rules with a "ticket" handling entry, loads them
 * in full, and skips any whose number and name already match a target rule that has a
 * "noticeclaim" entry. For the rest it builds a new record with a generated id, copies header
 * fields, rule entries and org entries, and saves it through the "save" operation. Every new entry
 * gets the "noticeclaim" scheme, so a rule saved by an earlier run is found by the existence check
 * and is not copied again. Save failures are only logged and do not stop the loop or reach the
 * caller.
 */
package kd.tmc.cdm.business.opservice.basedata;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.AcceptPromiseTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 应收票据的资金类流水通知规则的数据迁移服务
 *
 */

public class RecBillNoticeRuleMigrationService extends AbstractTmcBizOppService {
 
    private static  Log logger = LogFactory.getLog(RecBillNoticeRuleMigrationService.class);

    /**
     * Left empty: all work happens in afterProcess, after the operation's own processing.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("RecBillNoticeRuleMigrationService start");
        //查询未迁移的资金类流水中需要迁移的数据
        QFilter casRecPayRuleFilter = new QFilter("biztype", "=", "recticket");
        casRecPayRuleFilter.and(new QFilter("entryentity.e_handlescheme", "=", "ticket"));
        //需要迁移的数据
        DynamicObjectCollection casRecPayRuleColl = QueryServiceHelper.query("cas_recpayrule", "id", new QFilter[]{casRecPayRuleFilter});
        logger.info("RecBillNoticeRuleMigrationService casRecPayRuleColl.size = {},casRecBillFilter = {}", casRecPayRuleColl.size(), casRecPayRuleFilter.toString());
        if (casRecPayRuleColl.size() == 0) {
            return;
        }
        // Only ids are queried at first, then the full objects with their entry collections are
        // loaded by those ids.
        Object[] casRecPayRuleIds = casRecPayRuleColl.stream().map(o -> o.getLong("id")).toArray();
        DynamicObject[] casRecPayRuleBills = TmcDataServiceHelper.load(casRecPayRuleIds,EntityMetadataCache.getDataEntityType("cas_recpayrule"));
        for (DynamicObject casRecPayRuleBill : casRecPayRuleBills) {
            //查询是否已经迁移过数据
            QFilter cdmRecPayRuleFilter = new QFilter("number", "=", casRecPayRuleBill.getString("number"));
            cdmRecPayRuleFilter.and(new QFilter("name", "=", casRecPayRuleBill.getString("name")));
            cdmRecPayRuleFilter.and(new QFilter("rule_entity.e_handlescheme", "=", "noticeclaim"));
            boolean isExist = QueryServiceHelper.exists("cdm_recbill_noticerule", new QFilter[]{cdmRecPayRuleFilter});
            if (isExist) {
                logger.info("RecBillNoticeRuleMigrationService isExist = {}", isExist, cdmRecPayRuleFilter.toString());
            } else {
                //生成与cas_recpayrule相同属性的应收票据通知规则数据
                MainEntityType recBillNoticeRuleType = EntityMetadataCache.getDataEntityType("cdm_recbill_noticerule");
                // The primary key is generated from the entity's table alias, so the new object
                // has its id before it is saved.
                long pkId = DB.genLongId(recBillNoticeRuleType.getAlias());
                DynamicObject recBillNoticeRule = new DynamicObject(recBillNoticeRuleType, pkId);
                recBillNoticeRule.set("number", casRecPayRuleBill.getString("number"));
                recBillNoticeRule.set("name", casRecPayRuleBill.getString("name"));
                // The source flag is a boolean, but the target field takes the text "1" or "0".
                recBillNoticeRule.set("enable", casRecPayRuleBill.getBoolean("enable") ? "1" : "0");//应收票据通知规则 启用是复选框控制
                //创建者直接置成当前用户
                recBillNoticeRule.set("creator", RequestContext.get().getCurrUserId());
                //资金类流水处理规则 --》应收票据通知规则
                DynamicObjectCollection ruleEntity = recBillNoticeRule.getDynamicObjectCollection("rule_entity");
                //处理资金流水类
                DynamicObjectCollection entryEntity = casRecPayRuleBill.getDynamicObjectCollection("entryentity");
                logger.info("RecBillNoticeRuleMigrationService entryEntity.size = {}", entryEntity.size());
                if (entryEntity.size() > 0) {
                    // Cleared first so the target holds only the copied rows, one for each source
                    // entry in the same order.
                    ruleEntity.clear();
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject entryEntityInfo = entryEntity.get(i);
                        DynamicObject newEntry = ruleEntity.addNew();
                        // Sequence numbers start at one: the third source entry (i = 2) gets seq
                        // 3.
                        newEntry.set("seq", i + 1);
                        newEntry.set("e_rulesname", entryEntityInfo.getString("e_rulesname"));
                        newEntry.set("e_datafilterdesc", entryEntityInfo.getString("e_datafilterdesc"));
                        newEntry.set("e_datafilter", entryEntityInfo.getString("e_datafilter"));
                        newEntry.set("e_datafilter_TAG", entryEntityInfo.getString("e_datafilter_TAG"));
                        newEntry.set("e_handlescheme", "noticeclaim");
                        DynamicObject receivingType = entryEntityInfo.getDynamicObject("e_receivingtype");
                        // A missing receiving type becomes empty text, while the reference field
                        // takes the null object as is.
                        newEntry.set("e_receivingtypestr", receivingType == null ? "" : receivingType.getString("name"));
                        newEntry.set("e_receivingtype", receivingType);
                        // The display text comes from getType, and the raw type code is copied to
                        // e_payertype beside it.
                        newEntry.set("e_payertypestr", getType(entryEntityInfo.getString("e_payertype")));
                        newEntry.set("e_payertype", entryEntityInfo.getString("e_payertype"));
                        newEntry.set("e_payerbasetype", entryEntityInfo.getString("e_payerbasetype"));
                        DynamicObject payerId = entryEntityInfo.getDynamicObject("e_payerid");
                        //如果基类型是otherbase：自定义类型（存在文本字段）。其他类型是（存在基础资料的字段）
                        if (AcceptPromiseTypeEnum.OTHER.getValue().equals(entryEntityInfo.getString("e_payerbasetype"))) {
                            newEntry.set("e_payer", entryEntityInfo.getString("e_payer"));
                        } else {
                            newEntry.set("e_payer", payerId == null ? "" : payerId.getString("name"));
                        }
                        newEntry.set("e_payerid", entryEntityInfo.getDynamicObject("e_payerid"));
                        DynamicObject fundFlowItem = entryEntityInfo.getDynamicObject("e_fundflowitem");
                        newEntry.set("e_fundflowitemstr", fundFlowItem == null ? "" : fundFlowItem.getString("name"));
                        newEntry.set("e_fundflowitem", fundFlowItem);
                        // The source remark field fills the target's explanation field.
                        newEntry.set("e_explain", entryEntityInfo.getString("e_remark"));
                        newEntry.set("e_notifische", entryEntityInfo.get("e_notifische"));
                        newEntry.set("e_savenotifi", entryEntityInfo.get("e_savenotifi"));
                        newEntry.set("e_savenotifi_TAG", entryEntityInfo.getString("e_savenotifi_TAG"));
                    }
                }
                DynamicObjectCollection cdmOrgEntry = recBillNoticeRule.getDynamicObjectCollection("org_entry");//应收票据通知规则的组织录入
                DynamicObjectCollection casOrgEntry = casRecPayRuleBill.getDynamicObjectCollection("org_entry");
                logger.info("RecBillNoticeRuleMigrationService casOrgEntry.size = {}", casOrgEntry.size());
                if (casOrgEntry.size() > 0) {
                    cdmOrgEntry.clear();
                    for (int i = 0; i < casOrgEntry.size(); i++) {
                        DynamicObject orgEntityInfo = casOrgEntry.get(i);
                        DynamicObject newEntry = cdmOrgEntry.addNew();
                        newEntry.set("seq", i + 1);
                        newEntry.set("u_org", orgEntityInfo.getDynamicObject("u_org"));
                        // Company is overwritten on each org row, so with orgs A then B the rule's
                        // company ends as B.
                        recBillNoticeRule.set("company", orgEntityInfo.getDynamicObject("u_org"));
                    }

                }
                //保存数据
                OperationResult operationResult = TmcOperateServiceHelper.executeOperate("save", "cdm_recbill_noticerule", new DynamicObject[]{recBillNoticeRule}, OperateOption.create());
                // The save result is only logged, with its error messages flattened; nothing here
                // retries or rolls back a failed save.
                logger.info("RecBillNoticeRuleMigrationService operationResult.isSuccess is {},operationResult = {}", operationResult.isSuccess(), decodeMultiErrorMessage(operationResult));

            }
        }
        logger.info("RecBillNoticeRuleMigrationService end");
    }


    /**
     * Joins every error or validation entry as "pk:message;" in order, for example "12:name
     * required;", and returns an empty string when there are none.
     */
    private static String decodeMultiErrorMessage(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        // 解析错误信息
        for (IOperateInfo iOperateInfo : errorInfos) {
            String message = iOperateInfo.getMessage();
            Long pkValue = (Long) iOperateInfo.getPkValue();
            stringBuilder.append(pkValue).append(":");
            stringBuilder.append(message).append(";");
        }
        return stringBuilder.toString();
    }

    /**
     * Maps a payer type code to the display name of the matching AcceptPromiseTypeEnum constant;
     * any unlisted code returns the empty string.
     */
    private Object getType(String type){
        Object res="";
        switch (type) {
            case "bos_org":
                res = AcceptPromiseTypeEnum.BOS_ORG.getName();
                break;
            case "bd_supplier":
                res = AcceptPromiseTypeEnum.BD_SUPPLIER.getName();
                break;
            case "bd_customer":
                res = AcceptPromiseTypeEnum.BD_CUSTOMER.getName();
                break;
            case "bos_user":
                res = AcceptPromiseTypeEnum.BOS_USER.getName();
                break;
            case "other":
                res = AcceptPromiseTypeEnum.OTHER.getName();
                break;
            default:
                break;
        }
        return res;
    }

}
