package kd.bos.entity.operate;

/** 平台替身：操作结果接口。 */
public interface IOperationResult {
    boolean isSuccess();
}
