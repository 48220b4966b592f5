/*
 * Checks pledge application bills before they are pushed to trade processing. A bill must be
 * audited, must not have been pushed already (the ispushtradebill flag), and must keep at least
 * one entry that is not voided. All three checks run for every bill, and each failure is added as
 * a message at Error level.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 质押业务申请单提交业务处理校验器
 *
 */

public class PledgeApplyBillPushValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("entrys");
        sic.add("isinvalid");
        sic.add("ispushtradebill");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String status = data.getString("billstatus");
            // The primitive result is boxed into a Boolean, so the check below reads it back as a
            // plain true or false.
            Boolean isPushTradeBill = data.getBoolean("ispushtradebill");

            if (!BillStatusEnum.AUDIT.getValue().equals(status)) {
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据才能提交业务处理。", "DiscountApplyBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
            }
            if (isPushTradeBill) {
                this.addMessage(dataEntity, ResManager.loadKDString("不能重复提交业务处理。", "DiscountApplyBillPushValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
            }
            DynamicObjectCollection entrysColl = data.getDynamicObjectCollection("entrys");

            // Keeps only entries not flagged isinvalid. For example, three entries that are all
            // voided leave an empty list and add the error; a bill with no entries at all fails
            // the same way.
            List<DynamicObject> noInvalidEntry = entrysColl.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(noInvalidEntry)) {
                this.addMessage(dataEntity, ResManager.loadKDString("质押业务申请单的票据分录已经全部作废。", "DiscountApplyBillPushValidator_3", "tmc-cdm-business"), ErrorLevel.Error);
            }

        }
    }
}
