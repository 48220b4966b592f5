/*
 * Unaudits discount application bills by cancelling the credit usage of each bill that has a
 * credit limit and at least one valid entry, then saves all bills. A failed cancellation marks the
 * operation unsuccessful and throws, which ends the loop before the save, so no bill in the batch
 * is saved.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据贴现申请单反审核服务
 */
public class DiscountApplyBillUnAuditService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(DiscountApplyBillUnAuditService.class);
	//授信注销调用结果
	private boolean isRpcSuccess;

	@Override
	public List<String> getSelector() {
		// Builds a fresh field list rather than extending the base selector.
		List<String> sic = new ArrayList<>();
		sic.add("creditlimited");//授信额度
		sic.add("drafttype");//票据类型
		sic.add("billstatus");//单据状态
		sic.add("bizdate");//业务日期
		sic.add("billno");//单据编号

		sic.add("isinvalid");
		sic.add("entrys");
		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		//注销授信占用
		CreditLimitInfo creditLimitInfo;
		for (DynamicObject dataObj : dataEntities) {
			if(EmptyUtil.isNoEmpty(dataObj.getDynamicObject("creditlimited"))){
				logger.info("DiscountApplyBillUnAuditService start cancelCreditLimit");
				DynamicObjectCollection entrys=dataObj.getDynamicObjectCollection("entrys");
				// Only entries whose isinvalid flag is false count, so a bill whose entries are
				// all invalid skips the cancellation.
				List<DynamicObject> availDraftEntry = entrys.stream().filter(e->!e.getBoolean("isinvalid")).collect(Collectors.toList());
				//有有效的分录
				if (!EmptyUtil.isEmpty(availDraftEntry)) {
					creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(dataObj, null, true);
					isRpcSuccess = creditLimitInfo.isSuccess();
					logger.info("DiscountApplyBillUnAuditService cancelCreditLimit isRpcSuccess:" + isRpcSuccess);
					if (!isRpcSuccess) {
						// Sets the operation result to failure before throwing, with the helper's
						// message as the error text.
						this.operationResult.setSuccess(false);
						throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
					}
				}
				
			}
		}
		TmcDataServiceHelper.save(dataEntities);
	}

}
