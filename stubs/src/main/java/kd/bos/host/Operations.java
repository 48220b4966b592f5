/*
 * execute assigns new ids to rows whose id is 0, but only for save operations. It then runs each
 * validator in order, and any row with an Error-level message is dropped. An exception from a
 * validator goes to fail without creating any service. Services are built with the list that the
 * validators share. If no row passes, services get only initialize and onReturnOperation, and only
 * when that list is not empty. Otherwise every service runs its stages inside one transaction, and
 * an exception there marks it for rollback before fail calls handlerException. Success ids are
 * recorded only after commit. onReturnOperation runs in finally on every path once rows pass.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 平台替身的操作引擎（用户点按钮时平台做的事）：从实体元数据读出操作的类型、校验器与服务，
 * 运行校验器并剔除有错误的单据，然后在一个事务里 beforeProcess → process → 操作类型自身的效果
 * （新单暂存状态 A、提交 B、审核 C 与保存、删除、下推）→ beforeCommit；提交后 afterProcess；失败时 handlerException；最后总是 onReturnOperation。
 */
public class Operations {
    private static final Log LOG = LogFactory.getLog(Operations.class);

    @SuppressWarnings("unchecked")
    public static OperationResult execute(String opKey, String entityName, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = Metadata.get(entityName);
        Map<String, Object> op = type.getOperation(opKey);
        if (op == null) {
            throw new KDBizException("实体 " + entityName + " 没有操作 " + opKey);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        String opType = (String) op.get("type");
        if ("save".equals(opType)) {
            for (DynamicObject obj : objs) {
                if (obj.getLong("id") == 0L) {
                    obj.set("id", Db.genLongId());
                }
            }
        }
        ExtendedDataEntity[] rows = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            rows[i] = new ExtendedDataEntity(objs[i]);
        }
        Set<ExtendedDataEntity> failed = new HashSet<>();
        // 操作插件交给校验器与服务的同一个列表（校验器记下加上的互斥锁，服务在 onReturnOperation 中释放）
        List<String> shared = new ArrayList<>();
        try {
            for (String name : (List<String>) op.getOrDefault("validators", new ArrayList<String>())) {
                AbstractValidator validator = (AbstractValidator) newInstance(name, shared);
                validator.initialize(opKey, opt, rows);
                validator.validate();
                for (Object[] msg : validator.getMessages()) {
                    OperateErrorInfo info = (OperateErrorInfo) msg[1];
                    result.getValidateInfo().add(info);
                    if (info.getLevel() == ErrorLevel.Error) {
                        failed.add((ExtendedDataEntity) msg[0]);
                    }
                }
            }
        } catch (RuntimeException e) {
            return fail(result, e, null, null);
        }
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            if (!failed.contains(row)) {
                passed.add(row);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        // 服务插件：一个类名或类名列表，各阶段依次调用
        Object names = op.get("service");
        List<OpService> services = new ArrayList<>();
        for (Object name : names == null ? new ArrayList<>() : names instanceof List ? (List<Object>) names : Collections.singletonList(names)) {
            services.add((OpService) newInstance((String) name, shared));
        }
        DynamicObject[] data = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (data.length == 0) {
            if (!shared.isEmpty()) {
                // 全部被校验拦下时，服务仍在返回前释放校验器加上的锁
                for (OpService service : services) {
                    service.initialize(opt, result);
                    service.onReturnOperation(result);
                }
            }
            return result;
        }
        services.forEach(service -> service.initialize(opt, result));
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    services.forEach(service -> service.beforeProcess(passed));
                    services.forEach(service -> service.process(data));
                    effect(opType, op, type, data, opt, result);
                    services.forEach(service -> service.beforeCommit(data));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            services.forEach(service -> service.afterProcess(data));
        } catch (RuntimeException e) {
            return fail(result, e, services, data);
        } finally {
            services.forEach(service -> service.onReturnOperation(result));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e, List<OpService> services, DynamicObject[] data) {
        LOG.error("操作失败：" + e.getMessage(), e);
        result.setSuccess(false);
        result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error));
        if (services != null) {
            services.forEach(service -> service.handlerException(data));
        }
        return result;
    }

    /** 操作类型自身的效果。 */
    private static void effect(String opType, Map<String, Object> op, MainEntityType type, DynamicObject[] data, OperateOption opt,
                               OperationResult result) {
        String status;
        switch (opType) {
            case "push":
                result.getTargetDataEntities().addAll(Convert.push(op, type, data, opt));
                return;
            case "save":
                for (DynamicObject obj : data) {
                    if (type.getProperty("billstatus") != null && obj.getString("billstatus").trim().isEmpty()) {
                        obj.set("billstatus", "A");
                    }
                }
                Store.save(data);
                return;
            case "delete":
                Store.delete(type, java.util.Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
                return;
            case "donothing":
                if (!op.containsKey("status")) {
                    return;
                }
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                throw new KDBizException("不支持的操作类型：" + opType);
        }
        status = (String) op.getOrDefault("status", status);
        for (DynamicObject obj : data) {
            obj.set("billstatus", status);
        }
        Store.save(data);
    }

    static Object newInstance(String className) {
        return newInstance(className, null);
    }

    static Object newInstance(String className, List<String> shared) {
        try {
            // "类名(参数)"：操作插件以一个字符串参数构造的校验器或服务，如 new XxxValidator("notesignin")
            int paren = className.indexOf('(');
            if (paren > 0 && className.endsWith(")")) {
                return Class.forName(className.substring(0, paren)).getDeclaredConstructor(String.class)
                        .newInstance(className.substring(paren + 1, className.length() - 1));
            }
            Class<?> cls = Class.forName(className);
            if (shared != null) {
                // 以列表构造的校验器或服务（如 new TradeBillDrawBillValidator(lockDraftIdList)）拿到本次操作共用的列表
                for (java.lang.reflect.Constructor<?> c : cls.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == List.class) {
                        return c.newInstance(shared);
                    }
                }
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("不能创建插件 " + className, e);
        }
    }
}
