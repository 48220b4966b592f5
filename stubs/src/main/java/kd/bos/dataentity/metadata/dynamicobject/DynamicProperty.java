package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 平台替身：动态属性。kind 为 text/long/int/decimal/date/boolean、ref（引用 refEntity 的基础资料或单据）、
 * entry（分录，itemType 为分录类型）或 plain（查询结果的列）。
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String column;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String column, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return column;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }
}
