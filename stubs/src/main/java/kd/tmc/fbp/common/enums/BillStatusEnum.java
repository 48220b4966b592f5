package kd.tmc.fbp.common.enums;

/** 资金框架替身：单据状态（billstatus 的取值）。 */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核"),
    PAYED("D", "已付款"),
    DISCARD("H", "已作废");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按取值找状态，没有时为 null。 */
    public static BillStatusEnum getByValue(String value) {
        for (BillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
