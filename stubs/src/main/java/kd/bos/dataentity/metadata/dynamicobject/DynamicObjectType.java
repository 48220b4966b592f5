package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** 平台替身：动态实体类型（单据、分录或查询结果行），表名与主键列、父键列随类型保存。 */
public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name != null) {
            // 平台的属性名不区分大小写（如查询字段与过滤条件写作 sourceBillId）
            for (Map.Entry<String, DynamicProperty> e : properties.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return property;
    }

    public Map<String, DynamicProperty> getPropertyMap() {
        return properties;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }
}
