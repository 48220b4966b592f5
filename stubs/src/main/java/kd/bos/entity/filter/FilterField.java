package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** 平台替身：可过滤字段（完整字段名与其属性）。 */
public class FilterField {
    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
