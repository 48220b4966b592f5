/*
 * Validates a split operation. Exactly one bill may be selected, and it must have no locked
 * amount, be registered, have a successful transaction status, be marked as split with more than
 * one sub-bill, and have no lock source. Lock-source fields are read from a fresh load of
 * cdm_payablebill rather than from the selected fields.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据拆分校验
 */

public class PayableBillTradeSplitValidator extends AbstractTmcBizOppValidator {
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
        int selectedRows = dataEntities.length;
        CdmBizResource cdmBizResource = new CdmBizResource();
        // With more than one row selected, every row gets the one-bill message and no other check
        // runs.
        if (selectedRows > 1) {
            for (int i = 0; i < selectedRows; i++) {
                this.addErrorMessage(dataEntities[i], cdmBizResource.getOnlyOneSelectedBillSplitValidatorMsg());
            }
            return;
        }
        ExtendedDataEntity billDataEntity = dataEntities[0];
        DynamicObject receivableBillDO = billDataEntity.getDataEntity();
        BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
        // A non-zero locked amount adds a message but does not return, so the same bill can also
        // get the split message below.
        if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
            this.addErrorMessage(billDataEntity, cdmBizResource.getLockAmountTradeCheck());
        }
        String draftBillTranStatus = receivableBillDO.getString("draftbilltranstatus");
        String draftBillStatus = receivableBillDO.getString("draftbillstatus");
        Boolean isSplit = receivableBillDO.getBoolean("issplit");
        long subBillQuantity = receivableBillDO.getLong("subbillquantity");
        // The lock-source fields are not in the selector, so this reload by primary key is what
        // supplies them.
        DynamicObject payableBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill", "id,locksourcebilltype,locksourcebillid");
        // Because && binds tighter than ||, the lock source id fails the bill only when it is
        // non-empty and not "0". For example, an empty lock type with id "0" passes that part,
        // while a subbillquantity of 1 fails.
        if (!StringUtils.equals(draftBillStatus, DraftBillStatusEnum.REGISTERED.getValue()) || !StringUtils.equals(draftBillTranStatus, DraftTranStatusEnum.SUCCESS.getValue()) || !isSplit.booleanValue() || subBillQuantity <= 1 || payableBill == null || StringUtils.isNotEmpty(payableBill.getString("locksourcebilltype")) || StringUtils.isNotEmpty(payableBill.getString("locksourcebillid")) && !"0".equals(payableBill.getString("locksourcebillid"))) {
            this.addErrorMessage(billDataEntity, cdmBizResource.getPayableBillTradeSplitValidatorMsg());
        }
    }
}
