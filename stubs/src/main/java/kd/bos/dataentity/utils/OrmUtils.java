package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 平台替身：实体复制（分录行一并复制，引用共用被引用对象）。 */
public class OrmUtils {
    /**
     * onlyDbProperty is ignored, so properties that are not stored are copied too; in the
     * platform, true copies only stored ones.
     */
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row, p.getItemType(), onlyDbProperty, clearPrimaryKey));
                }
            } else if (!(clearPrimaryKey && "id".equals(p.getName()))) {
                copy.set(p.getName(), obj.get(p.getName()));
            }
        }
        return copy;
    }
}
