/*
 * Hooks get the validated rows, except initialize and onReturnOperation.
 */
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;

/** 平台替身：操作引擎调用的操作服务插件契约，各钩子的顺序见 Operations。 */
public interface OpService {
    void initialize(OperateOption option, OperationResult result);

    void beforeProcess(List<ExtendedDataEntity> dataEntities);

    void process(DynamicObject[] dataEntities);

    void beforeCommit(DynamicObject[] dataEntities);

    void afterProcess(DynamicObject[] dataEntities);

    void handlerException(DynamicObject[] dataEntities);

    void onReturnOperation(IOperationResult result);
}
