/*
 * Transaction status values shared by the header field draftbilltranstatus and the entry field
 * transtatus: pending, handleing, success, porsuccess and failing.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态（draftbilltranstatus / transtatus）
 */
public enum DraftTranStatusEnum {
    /** 待处理 */
    PENDING("pending"),
    /** 电票处理中 */
    HANDLEING("handleing"),
    /** 交易成功 */
    SUCCESS("success"),
    /** 部分成功 */
    PORSUCCESS("porsuccess"),
    /** 交易失败 */
    FAILING("failing");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
