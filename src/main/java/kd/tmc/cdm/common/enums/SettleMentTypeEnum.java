/*
 * Gives the settlement type codes of draft types; DraftHelper treats BANK and BUSINESS as
 * commercial drafts for due-date limits and checks PROMISSORY in isPromissory.
 */
package kd.tmc.cdm.common.enums;

/**
 * 结算方式类型（cdm_billtype.settlementtype，同 bd_settlementtype）
 */
public enum SettleMentTypeEnum {
    /** 银行承兑汇票 */
    BANK("1"),
    /** 商业承兑汇票 */
    BUSINESS("2"),
    /** 支票 */
    CHECK("5"),
    /** 本票 */
    PROMISSORY("6");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
