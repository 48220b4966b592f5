/*
 * Only two receipt types have constants here; getValue returns the stored code used when comparing
 * with or setting rectype.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收票类型（rectype），3、4 为规则生单、手工生单
 */
public enum RecTypeEnum {
    /** 规则匹配 */
    RULE_MATCH("1"),
    /** 规则生单 */
    RULE_GEN("3");

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
