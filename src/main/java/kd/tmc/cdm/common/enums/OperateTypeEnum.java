/*
 * Operation types carried in DraftLockInfo.operateType for bill locking: finish, cancel, delete,
 * confirm complete and cancel completion, each stored as a lowercase code.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据锁定操作类型（DraftLockInfo.operateType）
 */
public enum OperateTypeEnum {
    /** 完成 */
    FINISH("finish"),
    /** 取消 */
    CANCEL("cancel"),
    /** 删除 */
    DELETE("delete"),
    /** 确认完成 */
    COMPLETE("complete"),
    /** 取消完成 */
    CANCELCOMPLETE("cancelcomplete");

    private final String value;

    OperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
