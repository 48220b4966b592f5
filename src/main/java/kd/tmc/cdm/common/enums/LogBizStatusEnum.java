/*
 * Business status of a bill log entry in cdm_draftbill_log.bizstatus: "process", "success" or
 * "fail".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据日志业务状态（cdm_draftbill_log.bizstatus）
 */
public enum LogBizStatusEnum {
    /** 处理中 */
    PROCESS("process"),
    /** 成功 */
    SUCCESS("success"),
    /** 失败 */
    FAIL("fail");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
