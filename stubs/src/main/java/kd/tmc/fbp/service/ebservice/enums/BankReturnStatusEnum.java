package kd.tmc.fbp.service.ebservice.enums;

/** 资金框架替身：银企交易状态（电票 ebstatus 的取值，取值即常量名）。 */
public enum BankReturnStatusEnum {
    EB_PROCESSING("EB_PROCESSING"),
    BANK_PROCESSING("BANK_PROCESSING"),
    BANK_UNKNOWN("BANK_UNKNOWN"),
    BANK_SUCCESS("BANK_SUCCESS");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
