/*
 * Maps each allocation step to the string stored in e_opbilltsteps; an indirect entry moves from
 * the up step to the down step, while a direct entry uses a single step.
 */
package kd.tmc.cdm.business.pool.state;

/**
 * 票据池调度单分录的调度步骤（e_opbilltsteps）
 */
public enum TransferStateEnums {
    /** 间接调度：背书至建池组织（上划） */
    ENDORSEUP_CREATE("endorseup_create"),
    /** 间接调度：建池组织背书至调入组织（下拨） */
    ENDORSEDOWN_CREATE("endorsedown_create"),
    /** 直接调度：背书至调入组织 */
    ENDORSE_CREATE("endorse_create");

    private final String value;

    TransferStateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static TransferStateEnums getByValue(String value) {
        for (TransferStateEnums state : values()) {
            if (state.value.equals(value)) {
                return state;
            }
        }
        return null;
    }
}
