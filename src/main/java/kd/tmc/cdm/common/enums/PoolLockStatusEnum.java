/*
 * Pairs each pool lock state with the string code stored in poollockstatus, which getValue returns
 * for comparisons and updates.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池锁定状态（poollockstatus）
 */
public enum PoolLockStatusEnum {
    /** 未锁定 */
    UNLOCK("0"),
    /** 已锁定 */
    LOCK("1");

    private final String value;

    PoolLockStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
