/*
 * Origin of an electronic bill record, stored in datasource: "bank" for direct bank connection and
 * "import" for imported data.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票数据来源（datasource）
 */
public enum DataSourceMethodEnum {
    /** 银企直连 */
    BANK("bank"),
    /** 导入 */
    IMPORT("import");

    private final String value;

    DataSourceMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
