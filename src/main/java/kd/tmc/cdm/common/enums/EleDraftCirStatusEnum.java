package kd.tmc.cdm.common.enums;

/**
 * 新一代票据流通标识（cirstatus / elccirculatestatus），值即编码
 */
public enum EleDraftCirStatusEnum {
    /** 待收票 */
    TF0101,
    /** 可流通 */
    TF0301,
    /** 已锁定 */
    TF0302,
    /** 不可转让 */
    TF0303,
    /** 已质押 */
    TF0304,
    /** 已结束 */
    TF0501;

    /**
     * The value is the constant's name, so renaming a constant changes the stored code.
     */
    public String getValue() {
        return name();
    }
}
