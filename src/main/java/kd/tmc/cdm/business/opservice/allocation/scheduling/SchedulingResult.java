/*
 * Mutable outcome of a scheduling task: success is false until set, and the scheduling job reads
 * only isSuccess and getErrorMessage. The failed step and created bill id can only be set here.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

/**
 * 调度任务的执行结果：是否成功（默认失败）、失败的步骤、错误信息、生成的单据id
 */
public class SchedulingResult {
    private boolean success;
    private String failedOp;
    private String errorMessage;
    private Long resultBillId;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFailedOp(String failedOp) {
        this.failedOp = failedOp;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResultBillId(Long resultBillId) {
        this.resultBillId = resultBillId;
    }
}
