/*
 * Cancels the credit limit usage of bills that reference a credit limit and have at least one
 * entry not flagged invalid. The first unsuccessful cancellation marks the operation failed and
 * throws, leaving later bills unprocessed and nothing saved. When no cancellation fails, every
 * bill in the batch is saved, including the skipped ones.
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

public class DiscountUnCreaditSubmitService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(DiscountApplyBillUnAuditService.class);

    /**
     * Holds the outcome of the latest cancellation call; it is overwritten for each bill that
     * reaches the call.
     */
    private boolean isRpcSuccess;

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList();
        sic.add("creditlimited");
        sic.add("drafttype");//票据类型
        sic.add("billstatus");
        sic.add("bizdate");
        sic.add("billno");
        sic.add("isinvalid");
        sic.add("entrys");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataObj : dataEntities) {
            if (EmptyUtil.isNoEmpty(dataObj.getDynamicObject("creditlimited"))) {
                logger.info("DiscountUnCreaditSubmitService start cancelCreditLimit");
                DynamicObjectCollection entrys = dataObj.getDynamicObjectCollection("entrys");
                List<DynamicObject> availDraftEntry = entrys.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(availDraftEntry)){
                    continue;
                }
                // Bills without valid entries never reach this call, mirroring the submit side,
                // which only uses and confirms credit for bills with at least one valid entry.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(dataObj, null, true);
                this.isRpcSuccess = creditLimitInfo.isSuccess();
                logger.info("DiscountUnCreaditSubmitService cancelCreditLimit isRpcSuccess:" + this.isRpcSuccess);
                if (!this.isRpcSuccess) {
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                }
            }
        }
        // Save runs once after the loop and only when no cancellation failed, because a failure
        // throws before reaching it.
        TmcDataServiceHelper.save(dataEntities);

    }
}
