/*
 * Counterparty type of a pledgee; only OTHER, stored as "other", is defined.
 */
package kd.tmc.cdm.common.enums;

/**
 * 往来类型（质权人类型）
 */
public enum AsstActTypeEnum {
    /** 其他 */
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
