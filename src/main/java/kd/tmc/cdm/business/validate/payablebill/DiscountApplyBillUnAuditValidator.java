/*
 * Used on unaudit of a discount application bill, and it does more than validate. It looks up
 * downstream cdm_drafttradebill bills through BOTP tracking and rejects the bill if any of them is
 * not in saved status. If all of them are saved, it deletes them, clears ispushtradebill and saves
 * the application bill. Bills with no downstream trade bills get no message and are left
 * unchanged.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @desc: 判断贴现申请单反审核的校验（根据上下游查询贴现业务处理单状态）
 */
public class DiscountApplyBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("ispushtradebill");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The label lets the status loop below skip straight to the next application bill.
        entityLoop:
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject discountApplyBillDO = dataEntity.getDataEntity();
            // A one-element array, because SaveServiceHelper.save takes an array.
            DynamicObject[] dynamicObjects = {discountApplyBillDO};
            long id = discountApplyBillDO.getLong("id");
            // The result maps each downstream form key to the ids of its target bills, so a
            // missing key means there are no bills of that type.
            Map<String, HashSet<Long>> hashSetMap = BFTrackerServiceHelper.findTargetBills("cdm_discount_apply", new Long[]{id});
            HashSet<Long> pkValues = hashSetMap.get("cdm_drafttradebill");
            if (null != pkValues && pkValues.size() > 0) {
                // 下游为票据业务处理单
                DynamicObject[] draftTradeBillS = TmcDataServiceHelper.load("cdm_drafttradebill", "billstatus",
                        new QFilter[]{new QFilter("id", QCP.in, pkValues.toArray())});
                // Every status is checked before anything is deleted. One non-saved trade bill
                // rejects the whole application bill, and none of its trade bills are deleted.
                for (DynamicObject draftTradeBillDO : draftTradeBillS) {
                    if (!BillStatusEnum.SAVE.getValue().equals(draftTradeBillDO.getString("billstatus"))) {
                        addMessage(dataEntity, ResManager.loadKDString("存在不是暂存状态的下游单据，不允许反审核。", "CdmBizResource_137",
                                "tmc-cdm-common"));
                        continue entityLoop;
                    }
                }

                OperateOption operateOption = OperateOption.create();
                // The isFromApply flag is passed to the delete operation so its handlers can tell
                // the call came from this unaudit.
                operateOption.setVariableValue("isFromApply", "Y");
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "cdm_drafttradebill", pkValues.toArray(),
                        operateOption);
                // On failure the flag is not cleared and nothing is saved, so ispushtradebill
                // stays true.
                if (!operationResult.isSuccess()) {
                    addMessage(dataEntity, ResManager.loadKDString("下游业务处理单删除失败，不允许反审核。", "CdmBizResource_138_3", "tmc-cdm-common"));
                    continue;
                }
                // Clearing the flag lets DiscountApplyBillPushValidator accept the bill again
                // later. The bill is saved at once, one bill at a time.
                discountApplyBillDO.set("ispushtradebill", false);
                SaveServiceHelper.save(dynamicObjects);
            }
        }
    }
}
