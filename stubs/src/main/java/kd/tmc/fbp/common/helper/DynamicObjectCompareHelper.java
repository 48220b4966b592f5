package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 资金框架替身：动态实体与映射的转换。 */
public class DynamicObjectCompareHelper {

    /**
     * 动态实体转为可修改的映射：属性名 → 值；引用取被引用对象的主键，分录取各行的映射列表（便于序列化为 JSON）。
     */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null || obj.getDataEntityType() == null) {
            return map;
        }
        for (DynamicProperty p : obj.getDataEntityType().getPropertyMap().values()) {
            String name = p.getName();
            if (p.isEntry()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(dynamicObj2Map(row));
                }
                map.put(name, rows);
            } else {
                Object v = obj.get(name);
                map.put(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return map;
    }
}
