package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/** 平台替身：执行单据操作（按主键装载后交给操作引擎）。 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entityName, Object[] pks, OperateOption option) {
        return Operations.execute(opKey, entityName, Store.load(Metadata.get(entityName), pks), option);
    }

    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entityName, objs, option);
    }
}
