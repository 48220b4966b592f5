/*
 * Electronic bill business operations, each with the operation code used with the bank-enterprise
 * interface and a localized name. The same code also serves as the sub-business type, and
 * getByValue finds a constant by its exact code.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 电票业务操作（电票 tradetype，银企操作编码）
 */
public enum ElcDraftBillOpEnum {
    REMITREGISTER("remitregister", "出票登记", "ElcDraftBillOpEnum_0"),
    REMITACCEPT("remitaccept", "提示承兑", "ElcDraftBillOpEnum_1"),
    NOTESIGNIN("notesignin", "签收", "ElcDraftBillOpEnum_2"),
    NOTESIGNINREJECT("notesigninreject", "拒签", "ElcDraftBillOpEnum_3"),
    NOTEENDORSE("noteendorse", "背书", "ElcDraftBillOpEnum_4"),
    NOTEDISCOUNT("notediscount", "贴现", "ElcDraftBillOpEnum_5"),
    PLEDGENOTE("pledgenote", "质押", "ElcDraftBillOpEnum_6"),
    REMOVEPLEDGE("removepledge", "质押解除", "ElcDraftBillOpEnum_7"),
    PRESENTPAYMENT("presentpayment", "提示付款", "ElcDraftBillOpEnum_8"),
    GUARANTEE("guarantee", "保证", "ElcDraftBillOpEnum_9"),
    NOTECANCLE("notecancle", "撤销", "ElcDraftBillOpEnum_10"),
    NONNEGOTIABLECANCLE("nonnegotiablecancle", "不得转让撤销", "ElcDraftBillOpEnum_11");

    private final String value;
    private final String name;
    private final String nameKey;

    ElcDraftBillOpEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "tmc-cdm-common");
    }

    /**
     * 银企子业务类型，与操作编码一致
     */
    public String getSubBizType() {
        return value;
    }

    public static ElcDraftBillOpEnum getByValue(String value) {
        // Linear, case-sensitive search over every constant; "NOTESIGNIN" or null finds nothing
        // and returns null.
        for (ElcDraftBillOpEnum op : values()) {
            if (op.value.equals(value)) {
                return op;
            }
        }
        return null;
    }
}
