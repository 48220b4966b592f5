/*
 * Rejects, during batch submission to payable-bill registration, each bill whose billstatus is not
 * "C", adding one error for each.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc 批量提交开票登记校验
 */
public class PayableBillBatchPushValidator extends AbstractTmcBizOppValidator{
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("billstatus");
        selectors.add("entryentity");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String status = data.getString("billstatus");
            boolean isSubmit = true;
            // A null status also fails, because "C".equals(null) is false.
            if(!"C".equals(status)) {
                isSubmit = false;
                addMessage(dataEntity, ResManager.loadKDString("只有已审核且未提交开票登记的数据才可操作提交开票登记。", "PayableBillPushValidator_0",
                        "tmc-cdm-business"), ErrorLevel.Error);

            }
        }
    }
}
