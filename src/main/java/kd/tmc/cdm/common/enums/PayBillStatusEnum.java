/*
 * Maps each pay bill status to the code stored in billstatus; getValue returns that code for
 * filters and writes.
 */
package kd.tmc.cdm.common.enums;

/**
 * 付款单状态（cas_paybill.billstatus）
 */
public enum PayBillStatusEnum {
    /** 已审核 */
    AUDIT("C"),
    /** 票据草拟中 */
    DRAFTING("J");

    private final String value;

    PayBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
