/*
 * Relation kinds for a smart match plan's relation field: "diff" matches by date difference and
 * "like" by fuzzy matching.
 */
package kd.tmc.cdm.common.enums;

/**
 * 匹配方案关系（SmartMatch.relation）
 */
public enum MatchPlanEnum {
    /** 日期差 */
    DIFF("diff"),
    /** 模糊匹配 */
    LIKE("like");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
