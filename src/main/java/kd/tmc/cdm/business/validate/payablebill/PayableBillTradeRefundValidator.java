/*
 * Blocks the return operation for every selected bill whose locked amount is not zero, and adds
 * the shared lock-amount message for each such bill.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 票据交易类单据退回校验器
 */

public class PayableBillTradeRefundValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draftbilltranstatus");
        sic.add("draftbillstatus");
        sic.add("issplit");
        sic.add("subbillquantity");
        sic.add("lockedamount");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
            // compareTo treats 0 and 0.00 as equal, so any zero scale passes. An amount of 100.00
            // fails.
            if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                this.addErrorMessage(dataEntity, cdmBizResource.getLockAmountTradeCheck());
            }
        }
    }
}
