package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 平台替身：单据（主实体）类型；operations 为元数据里的操作定义。 */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, Map<String, Object>> operations;

    public MainEntityType(String name, String table, Map<String, Map<String, Object>> operations) {
        this(name, table, "fid", operations);
    }

    /** pkColumn：主键列，平常为 fid；建在分录表上的资料（如 cdm_bankdraftdatasf7）为 fentryid。 */
    public MainEntityType(String name, String table, String pkColumn, Map<String, Map<String, Object>> operations) {
        super(name, table, pkColumn, null);
        this.operations = operations;
    }

    public String getAlias() {
        return getTable();
    }

    public Map<String, Object> getOperation(String opKey) {
        return operations.get(opKey);
    }
}
