package kd.bos.entity.filter;

/** 平台替身：一行过滤条件：字段 比较符 值，与前一行以 logic（AND/OR）相连。 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
