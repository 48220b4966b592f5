/*
 * Checks whether a receivable draft may have its generated receipt cancelled: its rectype must be
 * "3" or "4", and a cas_recbill with billstatus "A" must reference the draft. Both checks run on
 * every bill, so one bill can get two errors.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class ReceivableCancelRecBillValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(6);
        selector.add("rectype");
        selector.add("rulename");
        selector.add("company");
        selector.add("draftbillstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 应收票据
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String recType = receivableBillDO.getString("rectype");
            String draftBillNo = receivableBillDO.getString("draftbillno");
            // Every other rectype fails, null included, since equals is called on the constants.
            if(!"3".equals(recType)&&!"4".equals(recType)){
                addErrorMessage(dataEntity,
                        String.format( ResManager.loadKDString("%s不是规则生单或手工生单，不能取消生单。", "ReceivableCancelRecBillValidator_0", "tmc-cdm-business", new Object[0]),draftBillNo));
            }
            long id = receivableBillDO.getLong("id");
            // One exists query per bill: it matches the draft id in the receipt's draftbill
            // multi-value field, so a bill with no receipt, or with receipts only in other
            // statuses, fails.
            QFilter[] filter = new QFilter[]{new QFilter("draftbill.fbasedataid.id", "in",id),new QFilter("billstatus","=","A")};
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);
            if(!isExist){
                addErrorMessage(dataEntity,
                        String.format( ResManager.loadKDString("%s收款单非暂存状态，不能取消生单。", "ReceivableCancelRecBillValidator_1", "tmc-cdm-business", new Object[0]),draftBillNo));
            }
        }

    }
}
