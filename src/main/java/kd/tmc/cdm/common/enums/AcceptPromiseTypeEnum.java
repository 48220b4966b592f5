/*
 * Payer types for notification claim rules. Each pairs a stored value, the entity number for
 * organization, supplier, customer or user, or "other", with a localized display name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款人类型（通知认领规则 e_payertype）
 */
public enum AcceptPromiseTypeEnum {
    BOS_ORG("bos_org", "组织", "AcceptPromiseTypeEnum_0"),
    BD_SUPPLIER("bd_supplier", "供应商", "AcceptPromiseTypeEnum_1"),
    BD_CUSTOMER("bd_customer", "客户", "AcceptPromiseTypeEnum_2"),
    BOS_USER("bos_user", "人员", "AcceptPromiseTypeEnum_3"),
    OTHER("other", "其他", "AcceptPromiseTypeEnum_4");

    private final String value;
    private final String name;
    private final String nameKey;

    AcceptPromiseTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Resolves the display name on each call through ResManager, using nameKey in the
        // tmc-cdm-common project, so it follows the current language.
        return ResManager.loadKDString(name, nameKey, "tmc-cdm-common");
    }
}
