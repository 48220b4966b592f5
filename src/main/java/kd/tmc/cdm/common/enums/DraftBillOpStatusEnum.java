/*
 * Operation status of an electronic bill in opstatus: "init" when initialized and "sync_success"
 * once synchronization has succeeded.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票操作状态（opstatus）
 */
public enum DraftBillOpStatusEnum {
    /** 初始化 */
    INIT("init"),
    /** 同步成功 */
    SYNC_SUCCESS("sync_success");

    private final String value;

    DraftBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
