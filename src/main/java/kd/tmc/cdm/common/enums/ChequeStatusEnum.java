/*
 * Cheque status codes in cdm_cheque_book.chequestatus: "1" is void and "2" is filled; blank "0"
 * has no constant here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 支票状态（cdm_cheque_book.chequestatus），0 为空白
 */
public enum ChequeStatusEnum {
    /** 作废 */
    INVALID("1"),
    /** 已填写 */
    FILL("2");

    private final String value;

    ChequeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
