/*
 * Stops an operation on any selected bill that is registered as a payable type. It collects the
 * selected ids, runs one query for those ids filtered by the payable receive/pay type, and flags
 * each selected bill that comes back.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 只允许应收票据执行操作的校验器
 */
public class ReceiveBillRpTypeValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        Set<Long> draftIdSet = Arrays.stream(dataEntitys)
                .map(e -> e.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        // The database filter keeps only payable-type rows, so every id returned marks a bill that
        // must be rejected.
        DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_draftbillf7",
                "id", new QFilter[]{new QFilter("id", "in", draftIdSet), new QFilter("rptype",
                "=", ReceivePayTypeEnum.PAYBILL.getValue())});
        // An empty result means no selected bill is payable and no message is added.
        if(EmptyUtil.isNoEmpty(draftColl)){
            Set<Long> payDraftIdSet = draftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject data = dataEntity.getDataEntity();
                long draftId = data.getLong("id");
                // Membership in the returned id set decides the message; bills not returned pass
                // silently.
                if (payDraftIdSet.contains(draftId)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("只有应收票据才能进行操作。", "ReceiveBillRpTypeValidator_1", "tmc-cdm-business"));
                }
            }
        }
    }
}
