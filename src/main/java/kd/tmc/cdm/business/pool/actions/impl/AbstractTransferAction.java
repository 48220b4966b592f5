/*
 * Template for one step of an allocation entry. execute stores the context, runs validate and,
 * only if that passes, the subclass's doExecute; otherwise it returns false. Helpers let a step
 * check whether the entry's draft is electronic and run bill operations without throwing.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.opservice.allocation.scheduling.SchedulingContext;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 票据池调度单分录的一个调度步骤：先校验，再执行
 */
public abstract class AbstractTransferAction {

    private static final Log logger = LogFactory.getLog(AbstractTransferAction.class);

    protected SchedulingContext context;

    /**
     * 按上下文执行本步骤
     */
    public boolean execute(SchedulingContext context) {
        this.context = context;
        return validate() && doExecute();
    }

    /**
     * 校验：须有调度单、调度分录及分录票据
     */
    public boolean validate() {
        // A missing context, bill or entry is logged; a missing draft on the entry returns false
        // without a log.
        if (context == null || context.getTransferBill() == null || context.getTransferEntry() == null) {
            logger.info("AbstractTransferAction validate: transfer bill or entry is null");
            return false;
        }
        return context.getTransferEntry().getDynamicObject("e_draftbill") != null;
    }

    protected abstract boolean doExecute();

    /**
     * 本步骤是否提交电票：分录票据的票据介质为电票
     */
    protected boolean isSubmitEle() {
        DynamicObject draftBillType = context.getTransferEntry().getDynamicObject("e_draftbill").getDynamicObject("draftbilltype");
        if (draftBillType == null) {
            return false;
        }
        // billmedium is read from a fresh load of the bill type record rather than from the
        // reference held on the draft.
        draftBillType = TmcDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
        // A bill type that cannot be loaded counts as not electronic.
        return draftBillType != null && Objects.equals(draftBillType.getString("billmedium"), BillMediumEnum.ELECTRIC.getValue());
    }

    /**
     * 执行单据操作，失败时返回结果不抛异常
     */
    protected OperationResult doOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        // Failures come back in the OperationResult, so subclasses must check it.
        return TmcOperateServiceHelper.execOperateWithoutThrow(opKey, entity, bills, option);
    }
}
