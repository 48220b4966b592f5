/*
 * Business type of a bill pool record in cdm_billpoolbiz.businesstype: "join" for putting bills
 * into the pool and "out" for taking them out.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池业务类型（cdm_billpoolbiz.businesstype）
 */
public enum BizBusinessTypeEnum {
    /** 入池 */
    JOIN("join"),
    /** 出池 */
    OUT("out");

    private final String value;

    BizBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
