/*
 * Reverses the submission of trade bills by cancelling credit-limit occupation. For each bill
 * whose tradetype is "discount" and that carries a creditlimited object, it calls the credit-limit
 * service. For bizapply-sourced bills it also passes the linked discount apply. The first failed
 * cancellation marks the operation unsuccessful and throws TmcBizException, so later bills are not
 * processed. No fields of the trade bills are changed here.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 反提交处理类
 *
 */
public class TradeBillUnSubmitService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TradeBillUnSubmitService.class);
    //调用授信直连服务结果是否成功
    private boolean isRpcSuccess;

    /**
     * Starts from an empty list rather than the base selector, so only these fields are requested.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("creditlimited");
        sic.add("drafttype");
        sic.add("billstatus");
        sic.add("bizdate");
        sic.add("billno");
        sic.add("tradetype");
        sic.add("entrys");
        sic.add("draftbill");
        sic.add("sourcebillid");
        sic.add("source");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
            for (DynamicObject dataObj : dataEntities) {
                //调用授信取消占用的直连服务
                String tradeTypeStr = dataObj.getString("tradetype");
                // Only discount bills that have a creditlimited value reach the credit service.
                // All others pass through unchanged.
                if(tradeTypeStr.equals("discount") && EmptyUtil.isNoEmpty(dataObj.getDynamicObject("creditlimited"))){
                    logger.info("TradeBillUnSubmitService start cancelCreditLimit");
                    String sourceStr = dataObj.getString("source");
                    DynamicObject sourceDy = null;
                    // The discount apply is looked up only for bizapply sources and only when its
                    // creditlimited is not 0. sourceDy stays null when none matches.
                    if("bizapply".equals(sourceStr)) {
                        long sourceId = dataObj.getLong("sourcebillid");
                        DynamicObject[] applyDyColl = BusinessDataServiceHelper.load("cdm_discount_apply", "id",
                                new QFilter[]{new QFilter("id", "=", sourceId), new QFilter("creditlimited", "!=", 0L)});
                        if (EmptyUtil.isNoEmpty(applyDyColl)) {
                            sourceDy = applyDyColl[0];
                        }
                    }
                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(dataObj, sourceDy, false);
                    isRpcSuccess = creditLimitInfo.isSuccess();
                    logger.info("TradeBillUnSubmitService cancelCreditLimit isRpcSuccess:"+isRpcSuccess);
                    // A failed cancellation marks the operation unsuccessful and throws with the
                    // service's message, ending the loop.
                    if (!isRpcSuccess) {
                        operationResult.setSuccess(false);
                        throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                    }
                }
            }
        }



}
