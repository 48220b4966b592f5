/*
 * Categories of an electronic bill query, stored in querydrafttype and passed as bizSubType in
 * EleDraftBillQueryInfo: held, awaiting reply, historically held, pre-registration, acceptance and
 * bill info.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票查询类别（querydrafttype / bizSubType）
 */
public enum EleDraftExistCatEnum {
    /** 在持 */
    HOLD("hold"),
    /** 待签收 */
    REPLY("reply"),
    /** 历史在持 */
    HISTORYHOLD("historyhold"),
    /** 出票预登记 */
    PREREGISTER("preregister"),
    /** 承兑 */
    ACCEPTNOTE("acceptnote"),
    /** 票据信息 */
    INFO("info");

    private final String value;

    EleDraftExistCatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
