/*
 * Lets a payable bill be confirmed as drawn only when its bill status is audited and its trade
 * status is empty or failing. Both checks run for every entity, and each failure adds its own
 * error message, so one bill can report both.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 确认出票校验器
 *
 */
public class PayableConfirmDrawValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draftbilltranstatus");//获取交易状态
        sic.add("electag");//获取电子票标识
        sic.add("isendorsepay");
        sic.add("draweraccount");//出票人账号
        sic.add("billstatus");//单据状态
        sic.add("draftbilltype");//票据类型
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才能确认出票。", "PayableConfirmDrawValidator_0", "tmc-cdm-business"));
            }
            //交易状态必须为空或交易失败
            String draftTranStatus = data.getString("draftbilltranstatus");
            // A null or empty status passes, and so does the failing status. Any other value, such
            // as the success status, adds the error.
            if (!EmptyUtil.isEmpty(draftTranStatus) && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败才可以确认出票", "PayableConfirmDrawValidator_1", "tmc-cdm-business"));
            }
        }
    }
}
