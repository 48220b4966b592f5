/*
 * Tells receivable drafts from payable drafts by the rptype code; DraftHelper filters draft
 * queries on these values and picks cdm_payablebill when rptype is paybill.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收付类型（rptype）
 */
public enum ReceivePayTypeEnum {
    /** 应收票据 */
    RECEIVEBILL("receivebill"),
    /** 应付票据 */
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
