/*
 * Wraps TmcOperateServiceHelper.execOperate for calls by primary keys and calls by bill objects,
 * and gives each a fresh OperateOption when the caller passes null.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 单据操作助手：执行实体上的操作，业务失败以结果返回（isSuccess 为 false），不抛异常
 */
public class OperateServiceHelper {

    /**
     * 按主键执行操作
     */
    public static OperationResult execOperate(String opKey, String entity, Object[] pkIds, OperateOption option) {
        // Because a null option becomes OperateOption.create(), callers can skip building one. The
        // result is passed back unchanged.
        return TmcOperateServiceHelper.execOperate(opKey, entity, pkIds, option == null ? OperateOption.create() : option);
    }

    /**
     * 对单据对象执行操作
     */
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate(opKey, entity, bills, option == null ? OperateOption.create() : option);
    }
}
