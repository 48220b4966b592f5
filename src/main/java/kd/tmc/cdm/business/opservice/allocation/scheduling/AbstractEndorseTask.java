/*
 * Base for scheduling tasks that create endorsement trade bills: a subclass implements excute
 * against a SchedulingContext and reports through the SchedulingResult it holds. The name is fixed
 * at construction, while context is a protected field left for a subclass to set.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 票据池调度生成背书业务处理单的任务
 */
public abstract class AbstractEndorseTask {

    /** 任务名称（失败时记为失败步骤） */
    private final String name;
    protected SchedulingContext context;
    /**
     * Starts as a fresh result whose success flag stays false until a subclass sets it.
     */
    protected SchedulingResult result = new SchedulingResult();

    public AbstractEndorseTask(String name) {
        this.name = name;
    }

    /**
     * 执行任务
     */
    public abstract SchedulingResult excute(SchedulingContext ctx);

    public String getName() {
        return name;
    }

    public SchedulingContext getContext() {
        return context;
    }

    public SchedulingResult getResult() {
        return result;
    }

    /**
     * 对业务处理单执行操作，失败时返回结果不抛异常
     */
    protected OperationResult saveBill(String opKey, DynamicObject bill) {
        // Runs the operation on the single bill as cdm_drafttradebill with default options; the
        // caller must inspect the returned result for failure.
        return TmcOperateServiceHelper.execOperateWithoutThrow(opKey, "cdm_drafttradebill", new DynamicObject[]{bill}, OperateOption.create());
    }
}
