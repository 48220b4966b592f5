/*
 * Business type recorded in cdm_draftbill_log.biztype; only discount and pledge have constants
 * here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据日志业务类型（cdm_draftbill_log.biztype）
 */
public enum LogBizTypeEnum {
    /** 贴现 */
    DISCOUNT("discount"),
    /** 质押 */
    PLEDGE("pledge");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
