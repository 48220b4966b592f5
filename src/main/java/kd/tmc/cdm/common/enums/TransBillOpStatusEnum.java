/*
 * Holds the single operation status code, fail, for transfer bill entries, which getValue returns.
 */
package kd.tmc.cdm.common.enums;

/**
 * 调度单分录操作状态（e_transoptionstatus）
 */
public enum TransBillOpStatusEnum {
    /** 失败 */
    FAIL("fail");

    private final String value;

    TransBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
