package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;

/** 平台替身：实体的可过滤字段（单据头与分录字段，分录字段名带分录前缀）。 */
public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        collect(type, "", fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, String prefix, List<FilterField> fields) {
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry()) {
                collect(p.getItemType(), prefix + p.getName() + ".", fields);
            } else {
                fields.add(new FilterField(prefix + p.getName(), p));
            }
        }
    }
}
