/*
 * Refreshes the operation results of bank-sourced, audited receivable electronic draft sign
 * records whose bank status is still pending or unclear, as a scheduled task. It loads only the
 * ids of matching cdm_electronic_sign_deal bills. It then runs the querynotereceivable operation
 * on all of them in one batch. A failed batch is logged and rethrown so the scheduler sees the run
 * as failed.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class QueryNoteReceivableAutoTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(QueryNoteReceivableAutoTask.class);
    /**
     * Bank-side statuses that still need polling; records in any other ebstatus are left alone.
     */
    private static final List<String> EB_STATUS = Arrays.asList("BANK_PROCESSING", "EB_PROCESSING", "BANK_EXCEPTION", "BANK_UNKNOWN");

    public QueryNoteReceivableAutoTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票更新操作结果(应收电票)任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("rptype", "=", "receivebill"));
        qFilterList.add(new QFilter("datasource", "=", "bank"));
        qFilterList.add(new QFilter("ebstatus", "in", EB_STATUS));
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Only ids are loaded, because the operation below reloads each bill by primary key.
        DynamicObject[] queryBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id", qFilterList.toArray(new QFilter[0]));
        logger.info("电票更新操作结果(应收电票)执行数据queryBills.length={}", queryBills.length);
        // When no bill matches, no operation runs and no end-of-task line is logged.
        if (queryBills.length > 0) {
            Object[] pkValues = Arrays.stream(queryBills).map(DataEntityBase::getPkValue).toArray();
            logger.info("电票更新操作结果(应收电票)执行数据id={}", Arrays.toString(pkValues));
            OperateOption operateOption = OperateOption.create();
            // Passed to the operation as the ishasright variable, so the batch runs with this flag
            // set for the scheduled context.
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("querynotereceivable", "cdm_electronic_sign_deal", pkValues, operateOption);
            if (!operationResult.isSuccess()) {
                logger.info(String.format("电票更新操作结果(应收电票)任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                // Throwing after logging lets the task framework record this run as failed with
                // the decoded message.
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            } else {
                logger.info("电票更新操作结果(应收电票)任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());
                logger.info("电票更新操作结果(应收电票)执行任务结束");
            }
        }
    }
}
