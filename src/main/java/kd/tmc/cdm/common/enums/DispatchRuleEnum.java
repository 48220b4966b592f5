/*
 * Bill pool dispatch rule stored in dispatchrule, either "direct" or "indirect" dispatching.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池调度规则（dispatchrule）
 */
public enum DispatchRuleEnum {
    /** 直接调度 */
    DIRECT("direct"),
    /** 间接调度 */
    INDIRECT("indirect");

    private final String value;

    DispatchRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
