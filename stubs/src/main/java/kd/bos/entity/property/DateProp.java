package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 平台替身：日期属性。 */
public class DateProp extends DynamicProperty {
    public DateProp(String name, String column) {
        super(name, "date", column, null, null);
    }
}
