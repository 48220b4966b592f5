/*
 * Rejects unaudit of a margin deposit apply bill while any of its downstream draft trade bills is
 * past the saved state. Otherwise it deletes those trade bills and clears the apply bill's push
 * flag as a side effect of validation. For each entity, the BOTP tracker supplies the downstream
 * trade bill ids, their statuses are loaded and checked, and then a delete operation runs. Only
 * when the delete succeeds is the flag reset and the apply bill saved. Entities with no tracked
 * trade bills pass untouched.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * <p>
 * 缴存保证金-反审核校验器
 * </p>
 */
public class PledgeApplyBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads ispushtradebill so the field is on the entity when validate later sets it to false and
     * saves it.
     */
    @Override
    public List<String> getSelector() {

        List<String> selector = new ArrayList<>();
        selector.add("ispushtradebill");
        return selector;
    }

    /**
     * <p>
     * 缴存保证金，反审核校验
     * </p>
     * 1.校验是否存在不是暂存状态的下游单据，如果存在，不允许反审核；
     * 2.后台删除下游业务处理单，如果删除不成功，不允许反审核。
     * @param extendedDataEntities 保证金申请单数据行
     * @throws KDBizException
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // The label lets a non-saved trade bill skip straight to the next apply bill from inside
        // the inner status loop. A plain continue there would only move to the next trade bill and
        // then fall through to the delete.
        outer:
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject pledgeApplyBillDO = dataEntity.getDataEntity();
            DynamicObject[] dynamicObjects = {pledgeApplyBillDO};
            long id = pledgeApplyBillDO.getLong("id");
            // Looks up bills pushed from this cdm_pledge_apply id. The map is keyed by target
            // entity name, and only the cdm_drafttradebill entry is used.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_pledge_apply", new Long[]{id});
            HashSet<Long> pkValues = botpMap.get("cdm_drafttradebill");
            if (null != pkValues && pkValues.size() > 0) {
                DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billstatus", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                for (DynamicObject tradeBill : tradeBills) {
                    String billStatus = tradeBill.getString("billstatus");
                    // One trade bill that is not in SAVE status rejects the whole entity, so no
                    // deletion is attempted for it.
                    if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                        this.addMessage(dataEntity, ResManager.loadKDString("存在不是暂存状态的下游单据，不允许反审核。", "CdmBizResource_137", "tmc-cdm-common"));
                        continue outer;
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // Passes isFromApply=Y as an option variable that the trade bill delete operation
                // can read.
                operateOption.setVariableValue("isFromApply", "Y");
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "cdm_drafttradebill", pkValues.toArray(), operateOption);
                if (!operationResult.isSuccess()) {
                    this.addMessage(dataEntity, ResManager.loadKDString("下游业务处理单删除失败，不允许反审核。", "CdmBizResource_138_3", "tmc-cdm-common"));
                    continue;
                }

                // Reached only when every trade bill was in SAVE status and the delete succeeded.
                // The change is persisted because dynamicObjects wraps this same object.
                pledgeApplyBillDO.set("ispushtradebill", false);
                SaveServiceHelper.save(dynamicObjects);
            }
        }
    }

}
