/*
 * Scheduled task that picks audited payable drafts expiring today and sends them to automatic
 * payment release in one batch. The drafts must be registered, have a successful transaction
 * status, and not be endorse-paid. Their ids are queried from cdm_payablebill and passed together
 * to the autoremit operation, which gets the payoff trade type and an isfromauto flag. A failed
 * operation is logged only, so the task itself still ends normally.
 */
package kd.tmc.cdm.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>电票到期自动解付
 */
public class DraftAutoRemitTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DraftAutoRemitTask.class);

    @Override public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("自动票据解付扫描开始...");
        List<QFilter> tQFilterList = new ArrayList<>(0);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        tQFilterList.add(new QFilter("draftbillstatus", "=", "registered"));
        tQFilterList.add(new QFilter("draftbilltranstatus", "=", "success"));
        tQFilterList.add(new QFilter("rptype",  "=", "paybill"));
        // Only drafts whose isendorsepay value is "0" are released here.
        tQFilterList.add(new QFilter("isendorsepay",  "=", "0"));
        final Date today = new Date();
        // The expiry window is bounded above and below by the two values DateUtils.getDataFormat
        // derives from the same current date.
        tQFilterList.add(new QFilter("draftbillexpiredate", "<=", DateUtils.getDataFormat(today, false)));
        tQFilterList.add(new QFilter("draftbillexpiredate", ">=", DateUtils.getDataFormat(today, true)));
        DynamicObjectCollection payablebill = QueryServiceHelper.query("cdm_payablebill", "id",
                tQFilterList.toArray(new QFilter[0]));
        if (payablebill != null && payablebill.size() > 0) {
            logger.info("payablebill is :" + payablebill.size());
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", DraftTradeTypeEnum.PAYOFF.getValue());
            // "y" marks the call as coming from this scheduled task rather than from a user.
            option.setVariableValue("isfromauto", "y");
            OperationResult operationResult = OperationServiceHelper.executeOperate("autoremit", "cdm_payablebill",
                    payablebill.stream().map(v -> v.getLong("id")).toArray(), option);
            // All ids share one operation, so the logged message covers the whole batch.
            if (!operationResult.isSuccess()) {
                logger.info(operationResult.getMessage());
            }
        } else {
            logger.info("payablebill is null:");
        }
        logger.info("自动票据解付处理结束...");
    }
}
