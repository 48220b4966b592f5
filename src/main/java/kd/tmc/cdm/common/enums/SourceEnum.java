/*
 * Codes recording where a draft or trade bill came from; DraftHelper compares the source field
 * with CAS to tell whether an endorsement trade bill came from a cash bill.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据来源（source）
 */
public enum SourceEnum {
    /** 手工登记 */
    HANDREGISTER("handregister"),
    /** 出纳 */
    CAS("cas"),
    /** 开票申请 */
    APPLY("apply"),
    /** 内部金融 */
    IFM("ifm"),
    /** 业务处理单 */
    CDM_DRAFTTRADEBILL("drafttradebill");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
