/*
 * Blocks unaudit of payable application bills when any of their entry rows is already the source
 * of a payable bill whose status is not H. Entry ids from every bill in the batch are collected
 * first, so one query covers the whole batch. Each bill's rows are then matched against the
 * returned sourceBillId set.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 开票申请单反审核校验
 **/
public class PayableApplyBillBatchUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("billstatus");
        selectors.add("entryentity");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The ids of all entry rows from all bills are merged into one set to feed the single
        // query below.
        Set<Long> entryIdSet = Arrays.stream(dataEntities)
                .map(e -> e.getDataEntity().getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(x -> x.getLong("id"))
                .collect(Collectors.toSet());
        // This set stays empty when the batch has no entry rows or no payable bill matches, and
        // then no bill gets a message.
        Set<Long> exsitPaySourceBillIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(entryIdSet)) {
            // 判断如果申请单在下游的开票登记单中存在则不允许反审核
            DynamicObjectCollection targetPayBillColl = QueryServiceHelper.query("cdm_payablebill",
                    "id,sourceBillId", new QFilter[]{new QFilter("sourceBillId", QCP.in, entryIdSet).and("billstatus", "<>", "H")});
            if (EmptyUtil.isNoEmpty(targetPayBillColl)) {
                exsitPaySourceBillIdSet = targetPayBillColl.stream().map(e -> e.getLong("sourceBillId")).collect(Collectors.toSet());
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
            DynamicObjectCollection payablebillApplys = payableApplyBillDO.getDynamicObjectCollection("entryentity");

            for (DynamicObject payablebillApply : payablebillApplys) {
                // One message is added per linked row, so a bill with two linked rows gets the
                // error twice.
                if (exsitPaySourceBillIdSet.contains(payablebillApply.getLong("id"))) {
                    String message = String.format(ResManager.loadKDString("已存在下游开票登记单，不允许反审核。",
                            "PayableApplyBillBatchUnAuditValidator_1", "tmc-cdm-business"), payableApplyBillDO.getString("billno"));
                    addErrorMessage(dataEntity, message);
                }
            }
        }

    }
}
