/*
 * Scheduled task that signs electronic drafts that are waiting for signature in one batch. It
 * queries audited, bank-sourced cdm_electronic_sign_deal records that are in a waiting ticket
 * status or the TF0101 circulation status and have a null or blank ebstatus. It then runs the
 * notesignin operation on all their ids with ishasright set to "true". A failed operation is
 * logged and rethrown as a KDBizException, so the scheduled run fails.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 电票定时自动签收任务
 */
public class NoteSignInAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignInAutoTask.class);

    /**
     * Six ticket statuses are treated as waiting for signature: acceptance, invoice, recite,
     * pledge, release pledge and payment.
     */
    private static final List<String> WAIT_SING = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getValue(), EleDraftBillStatusEnum.INVOICE.getValue(),
            EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
            EleDraftBillStatusEnum.PAYMENT.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动签收任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        // A record qualifies through either its ticket status or its TF0101 circulation status.
        qFilterList.add(new QFilter("ticketstatus", "in", WAIT_SING).or(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0101.getValue())));
        qFilterList.add(new QFilter("datasource", "=", "bank"));
        // ebstatus may be stored as NULL or as a single space, so both count as empty.
        qFilterList.add(new QFilter("ebstatus", "is null", null).or(new QFilter("ebstatus", "=", " ")));
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        DynamicObjectCollection signBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id,company,signopinion", qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动签收任务执行数据signBills.length={}", signBills.size());
        // With no matching records, nothing runs and the end message is not logged.
        if (signBills.size() > 0) {
            Object[] pkValues = signBills.stream().map(e->e.getLong("id")).toArray();
            logger.info("电票自动签收任务执行数据id={}", Arrays.toString(pkValues));
            // 构建操作参数
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("notesignin", "cdm_electronic_sign_deal", pkValues, operateOption);
            if (!operationResult.isSuccess()) {
                logger.info(String.format("电票自动签收任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                // The whole batch shares one operation result, so any failure aborts the task
                // after logging.
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            }
            logger.info("电票自动签收任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());
            logger.info("电票自动签收任务结束");
        }
    }
}
