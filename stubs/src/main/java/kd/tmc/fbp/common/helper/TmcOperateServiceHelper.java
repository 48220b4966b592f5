package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 资金框架替身：执行单据操作（经平台的操作服务：校验器、操作服务、操作类型自身的效果）。
 * 业务失败（校验不通过等）总是以 isSuccess()==false 的结果返回；
 * execOperate 让操作中抛出的异常继续抛出，execOperateWithoutThrow / executeOperate 把异常变成失败的结果。
 */
public class TmcOperateServiceHelper {
    private static final Log LOG = LogFactory.getLog(TmcOperateServiceHelper.class);

    public static OperationResult execOperate(String opKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityName, objs, option);
    }

    public static OperationResult execOperate(String opKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityName, pkIds, option);
    }

    /** withoutThrow 为 true 时不抛异常，异常变成失败的结果。 */
    public static OperationResult execOperate(String opKey, String entityName, Object[] pkIds, OperateOption option,
                                              boolean withoutThrow) {
        return withoutThrow ? execOperateWithoutThrow(opKey, entityName, pkIds, option)
                : execOperate(opKey, entityName, pkIds, option);
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entityName, DynamicObject[] objs,
                                                          OperateOption option) {
        try {
            return execOperate(opKey, entityName, objs, option);
        } catch (RuntimeException e) {
            return failed(opKey, entityName, e);
        }
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entityName, Object[] pkIds,
                                                          OperateOption option) {
        try {
            return execOperate(opKey, entityName, pkIds, option);
        } catch (RuntimeException e) {
            return failed(opKey, entityName, e);
        }
    }

    /** 不抛异常，调用方看 isSuccess()。 */
    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return execOperateWithoutThrow(opKey, entityName, objs, option);
    }

    public static OperationResult executeOperate(String opKey, String entityName, Object[] pkIds, OperateOption option) {
        return execOperateWithoutThrow(opKey, entityName, pkIds, option);
    }

    /** 操作结果的可读消息：结果消息加上每条错误与校验消息（去重，逐行）。 */
    public static String decodeErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        Set<String> lines = new LinkedHashSet<>();
        String message = result.getMessage();
        if (message != null) {
            for (String line : message.split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().trim().isEmpty()) {
                lines.add(info.getMessage().trim());
            }
        }
        return String.join("\n", lines);
    }

    private static OperationResult failed(String opKey, String entityName, RuntimeException e) {
        String msg = e.getMessage() == null ? e.toString() : e.getMessage();
        LOG.error("执行操作 " + opKey + "@" + entityName + " 失败：" + msg, e);
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(msg);
        result.addErrorInfo(new OperateErrorInfo(null, msg, ErrorLevel.Error));
        return result;
    }
}
