/*
 * Codes for the sign or reject opinion stored in signopinion, returned by getValue for comparisons
 * and writes.
 */
package kd.tmc.cdm.common.enums;

/**
 * 签收意见（signopinion）
 */
public enum SignOpinionEnum {
    /** 签收 */
    SIGN("sign"),
    /** 拒签 */
    REJECT("reject");

    private final String value;

    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
