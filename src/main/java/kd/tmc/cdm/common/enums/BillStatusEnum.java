/*
 * Document status codes: SAVE is stored as "A" (saved draft) and AUDIT as "C" (audited).
 */
package kd.tmc.cdm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
