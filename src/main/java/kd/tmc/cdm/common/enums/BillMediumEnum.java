/*
 * Bill medium code stored in cdm_billtype.billmedium; ELECTRIC maps to "2" and is the only
 * constant.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据介质（cdm_billtype.billmedium）
 */
public enum BillMediumEnum {
    /** 电子 */
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
