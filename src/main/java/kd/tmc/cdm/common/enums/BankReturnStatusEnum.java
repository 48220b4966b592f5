/*
 * Bank-enterprise transaction status stored in ebstatus; only the success value BANK_SUCCESS is
 * defined.
 */
package kd.tmc.cdm.common.enums;

/**
 * 银企交易状态（ebstatus）
 */
public enum BankReturnStatusEnum {
    /** 交易成功 */
    BANK_SUCCESS("BANK_SUCCESS");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
