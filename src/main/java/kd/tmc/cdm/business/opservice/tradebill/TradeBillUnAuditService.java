/*
 * Reverses an audit of trade bills. It clears the processing status of each header and entry and
 * collects the entries' draft-log ids. For discount bills that carry a credit limit, it cancels
 * the credit-limit occupation. The bills' drafts are then set back to the success status, and
 * failed, non-split draft logs are moved to process. All of this runs before the drafts and trade
 * bills are saved. A failed credit cancellation for any bill marks the operation unsuccessful and
 * throws before this method saves anything.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 反审核时业务处理接口
 */
public class TradeBillUnAuditService  extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillAuditService.class);

    //调用授信直连服务结果是否成功
    private boolean isRpcSuccess;

    /**
     * Adds the entry fields, including the draft and log ids, and the header fields read by
     * process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("entrys.draftbill");
        selector.add("entrys.billlogid");
        selector.add("creditlimited");
        selector.add("drafttype");
        selector.add("billstatus");
        selector.add("bizdate");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("sourcebillid");
        selector.add("source");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The set collapses log ids shared by several entries into one lookup value.
        Set<Long> draftBillLogSet = new HashSet<Long>(8);
        for (DynamicObject draftTradeBill : dataEntities) {
            //清空处理状态，并收集分录的票据交易日志id
            draftTradeBill.set("draftbilltranstatus", null);
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : dynamicObjects) {
                entry.set("transtatus", null);
                long billlogid = entry.getLong("billlogid");
                draftBillLogSet.add(billlogid);
            }
            //调用授信取消占用的直连服务
            String tradeTypeStr = draftTradeBill.getString("tradetype");
            // Credit cancellation applies only when a creditlimited object is present and
            // tradetype is "discount". Other trade types skip it.
            if (EmptyUtil.isNoEmpty(draftTradeBill.getDynamicObject("creditlimited")) && tradeTypeStr.equals("discount")) {
                logger.info("TradeBillUnSubmitService start cancelCreditLimit");
                String sourceStr = draftTradeBill.getString("source");
                DynamicObject sourceDy = null;
                // Only bizapply-sourced bills look up the discount apply, and only one whose
                // creditlimited is not 0 is passed. Otherwise sourceDy stays null.
                if ("bizapply".equals(sourceStr)) {
                    long sourceId = draftTradeBill.getLong("sourcebillid");
                    DynamicObject[] applyDyColl = BusinessDataServiceHelper.load("cdm_discount_apply", "id",
                            new QFilter[]{new QFilter("id", "=", sourceId), new QFilter("creditlimited", "!=", 0L)});
                    if (EmptyUtil.isNoEmpty(applyDyColl)) {
                        sourceDy = applyDyColl[0];
                    }
                }
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(draftTradeBill, sourceDy, false);
                isRpcSuccess = creditLimitInfo.isSuccess();
                logger.info("TradeBillUnSubmitService cancelCreditLimit isRpcSuccess:" + isRpcSuccess);
                // Stops at the first bill whose cancellation fails and reports the service's
                // message. Because the saves come after the loop, none of this method's changes
                // are saved.
                if (!isRpcSuccess) {
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                }
            }
        }
        /**
         * 当对交易记录进行了反审核，修改相关票据逆操作。
         * 修改票据草稿的处理状态
         * 修改票据交易日志的校验状态
         * 1、修改票据草稿的处理状态.
         */
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        for (DynamicObject draft : draftArr) {
            draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        }

        //2、修改交易日志的草稿为处理失败的修改为处理中.
        if (EmptyUtil.isNoEmpty(draftBillLogSet)) {
            // Only logs among the collected ids that are in the fail state and have issplit '0'
            // are loaded. Those logs are switched back to process.
            DynamicObject[] draftLogArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus",
                    new QFilter[]{new QFilter("id", "in", draftBillLogSet), new QFilter("bizstatus", "=", "fail")
                            , new QFilter("issplit", "=", '0')});
            if (EmptyUtil.isNoEmpty(draftLogArr)) {
                for (DynamicObject draftLog : draftLogArr) {
                    draftLog.set("bizstatus", "process");
                }
                TmcDataServiceHelper.save(draftLogArr);
            }
        }
        // Drafts are saved before the trade bills, whose header and entry statuses were cleared in
        // the loop.
        TmcDataServiceHelper.save(draftArr);
        TmcDataServiceHelper.save(dataEntities);
    }

}
