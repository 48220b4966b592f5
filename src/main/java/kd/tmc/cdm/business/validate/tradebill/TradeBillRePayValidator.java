/*
 * Checks trade processing bills before a failed re-pay, adding errors per bill rather than
 * stopping. A bill gets an error if it is already flagged isdrawfail, if
 * TradeBillHelper.canRepayOrRejectRefundTranStatus refuses its header transaction status, or if
 * none of its entries pass TradeBillHelper.canRepayOrRejectRefundDraftEntry. All three checks run
 * for each bill, so one bill can collect up to three messages.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 业务处理单失败重付校验
 *
 */
public class TradeBillRePayValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("tradetype");
		selector.add("isrepay");
		selector.add("draftbilltranstatus");
		selector.add("billstatus");
		selector.add("isdrawfail");
		selector.add("isrejectrefund");
		selector.add("entrys.entryisrejectrefund");
		selector.add("entrys.entryisrepay");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity data : dataEntity) {
			DynamicObject tradeBill = data.getDataEntity();
			// 业务处理单的票据交易状态
			String tranStatus = tradeBill.getString("draftbilltranstatus");
			boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
			if(isdrawfail){
				addErrorMessage(data, ResManager.loadKDString("已发起过失败重付，无需重复失败重付。", "TradeBillRePayValidator_2", "tmc-cdm-business", new Object[0]));
			}
			if (!TradeBillHelper.canRepayOrRejectRefundTranStatus(tranStatus)) {
				String message = ResManager.loadKDString("仅允许操作票据交易状态是“交易失败”、“电票处理中”或“部分成功”的数据。",
						"TradeBillRePayValidator_0", "tmc-cdm-business", new Object[0]);
				addErrorMessage(data, message);
			}
			// 业务处理单的明细票据交易状态
			DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
			// One eligible entry is enough; a bill with no entries gives false and records the
			// error.
			boolean validateEntryTranStatus = entries.stream().anyMatch(TradeBillHelper::canRepayOrRejectRefundDraftEntry);
			if(!validateEntryTranStatus){
				String message = ResManager.loadKDString("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。",
						"TradeBillRePayValidator_1", "tmc-cdm-business", new Object[0]);
				addErrorMessage(data, message);
			}
		}
	}
}
