/*
 * Checks trade processing bills before reject-refund, adding errors per bill without stopping. A
 * bill fails when TradeBillHelper.canRepayTranStatus refuses its header transaction status, when
 * it carries the failure flag, when no entry passes
 * TradeBillHelper.canRepayOrRejectRefundDraftEntry, or when its source is draft allocation.
 * Re-paid or re-pay-generated bills sourced from cas with a source id must also pass
 * TradeBillHelper.checkCasPayAmountAndDraftAmount, or they get an error.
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
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务处理单拒收退票校验
 *
 */
public class TradeBillRejectRefundValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("draftbilltranstatus");
		selector.add("isrepay");
		selector.add("isrepaygen");
		selector.add("source");
		selector.add("isrejectrefund");
		selector.add("sourcebillid");
		selector.add("entrys");
		selector.add("transtatus");
		selector.add("isdrawfail");
		selector.add("entrys.transtatus");
		selector.add("entrys.billamt");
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
			// The header status goes through canRepayTranStatus, a different helper from the one
			// the re-pay check uses.
			if (!TradeBillHelper.canRepayTranStatus(tranStatus)) {
				String message = ResManager.loadKDString("仅允许操作票据交易状态是“交易失败”或“部分成功”的数据。",
						"TradeBillRejectRefundValidator_0", "tmc-cdm-business", new Object[0]);
				addErrorMessage(data, message);
			}

			boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
			if(isdrawfail){
				addErrorMessage(data, ResManager.loadKDString("确认失败的业务处理单不能操作拒收退票。", "TradeBillRejectRefundValidator_6", "tmc-cdm-business", new Object[0]));
			}
			// 业务处理单的明细票据交易状态
			DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
			// As in re-pay, a single eligible entry suffices, and an empty entry collection
			// records the error.
			boolean validateEntryTranStatus = entries.stream().anyMatch(TradeBillHelper::canRepayOrRejectRefundDraftEntry);
			if(!validateEntryTranStatus){
				String message = ResManager.loadKDString("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。",
						"TradeBillRejectRefundValidator_1", "tmc-cdm-business", new Object[0]);
				addErrorMessage(data, message);
			}

			String source = tradeBill.getString("source");
			// StringUtils.equals is null-safe and case-sensitive, so a missing source does not
			// trigger this error.
			if(StringUtils.equals(source, "cdm-draftallocate")){
				addErrorMessage(data, ResManager.loadKDString("业务处理单来源是票据调度，不能操作拒收退票", "TradeBillRejectRefundValidator_4", "tmc-cdm-business", new Object[0]));
			}

			boolean isRepay = tradeBill.getBoolean("isrepay");
			boolean isRepayGen = tradeBill.getBoolean("isrepaygen");
			long sourceId = tradeBill.getLong("sourcebillid");
			// The amount check applies only when a re-pay flag is set, a source bill id is present
			// and the source is exactly cas; the helper is called with true and the bill itself,
			// and a false result records the error.
			if((isRepay || isRepayGen ) && EmptyUtil.isNoEmpty(sourceId) && StringUtils.equals(source, "cas")){
				boolean isNeedCallRefund = TradeBillHelper.checkCasPayAmountAndDraftAmount(sourceId, true, tradeBill);
				if(!isNeedCallRefund){
					addErrorMessage(data, ResManager.loadKDString("对应的付款单所关联的所有下游背书业务处理单中，成功的分录以及本业务处理单中成功和失败状态的票据分录的转让金额合计与付款单的付款金额不一致，不能操作拒收退票。", "TradeBillRejectRefundValidator_7", "tmc-cdm-business", new Object[0]));
				}
			}
		}
	}
}
