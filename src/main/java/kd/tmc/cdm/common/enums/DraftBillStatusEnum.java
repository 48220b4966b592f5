/*
 * Bill status values stored in draftbillstatus, plus a static lookup from a trade type code to the
 * status a bill holds once that trade completes.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据状态（draftbillstatus）
 */
public enum DraftBillStatusEnum {
    /** 已登记 */
    REGISTERED("registered"),
    /** 已背书 */
    ENDORSED("endorsed"),
    /** 已贴现 */
    DISCOUNTED("discounted"),
    /** 已质押 */
    PLEDGED("pledged"),
    /** 已托收 */
    COLLECTED("collected"),
    /** 已解付 */
    PAYOFFED("payoffed"),
    /** 已托管 */
    COLLOCATED("collocated"),
    /** 已拆分 */
    SPLITED("splited");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 交易完成后票据的状态，无对应状态时返回 null
     * @param tradeType 交易类型（DraftTradeTypeEnum）
     */
    public static String getValue(String tradeType) {
        if (tradeType == null) {
            return null;
        }
        // Cases are literal strings equal to DraftTradeTypeEnum values. For example "discount"
        // gives "discounted", while "refund", "rlspledge" and "retrieve" all return the bill to
        // "registered".
        switch (tradeType) {
            case "endorse":
                return ENDORSED.value;
            case "discount":
                return DISCOUNTED.value;
            case "pledge":
                return PLEDGED.value;
            case "collect":
                return COLLECTED.value;
            case "payoff":
                return PAYOFFED.value;
            case "billsplit":
                return SPLITED.value;
            case "trusteeship":
                return COLLOCATED.value;
            case "refund":
            case "rlspledge":
            case "retrieve":
                return REGISTERED.value;
            // Trade types with no case here, such as "payinterest", give null, the same result as
            // a null input.
            default:
                return null;
        }
    }
}
