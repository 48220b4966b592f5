/*
 * Bill statuses of the old ECDS interface. Each awaiting-signature constant links to the status it
 * takes once signed, while signed and final statuses link to nothing. Lookups turn a bank status
 * code into a constant, flag awaiting states as "wait", and advance an awaiting code to its signed
 * code.
 */
package kd.tmc.cdm.common.enums;

/**
 * 旧版ECDS电票票据状态（ticketstatus / eledraftstatus），银企返回的票据状态编码与状态值一致
 */
public enum EleDraftBillStatusEnum {
    /** 出票已登记 */
    REGISTED("registed", null),
    /** 提示承兑已签收 */
    ACCEPTANCESIGNED("acceptancesigned", null),
    /** 提示承兑待签收 */
    ACCEPTANCE("acceptance", ACCEPTANCESIGNED),
    /** 提示收票已签收 */
    INVOICESIGNED("invoicesigned", null),
    /** 提示收票待签收 */
    INVOICE("invoice", INVOICESIGNED),
    /** 背书已签收 */
    RECITESIGNED("recitesigned", null),
    /** 背书待签收 */
    RECITE("recite", RECITESIGNED),
    /** 质押已签收 */
    PLEDGESIGNED("pledgesigned", null),
    /** 质押待签收 */
    PLEDGE("pledge", PLEDGESIGNED),
    /** 质押解除已签收 */
    RELEASEOFPLEDGESIGNED("releaseofedgsigned", null),
    /** 质押解除待签收 */
    RELEASEPLEDGE("releasepledge", RELEASEOFPLEDGESIGNED),
    /** 买断式贴现已签收 */
    NOTEDISCOUNTSIGNED("notediscountsigned", null),
    /** 买断式贴现待签收 */
    NOTEDISCOUNT("notediscount", NOTEDISCOUNTSIGNED),
    /** 提示付款已签收 */
    PAYMENTSIGNED("paymentsigned", null),
    /** 提示付款待签收 */
    PAYMENT("payment", PAYMENTSIGNED),
    /** 保证已签收 */
    ENSURESIGNED("ensuresigned", null),
    /** 保证待签收 */
    ENSURE("ensure", ENSURESIGNED),
    /** 已作废 */
    DESTROY("destroy", null);

    private final String value;
    /** 待签收状态签收后的状态，非待签收状态为空 */
    private final EleDraftBillStatusEnum signed;

    /**
     * Each signed constant is declared above the awaiting constant that refers to it, since enum
     * constants are initialized in declaration order.
     */
    EleDraftBillStatusEnum(String value, EleDraftBillStatusEnum signed) {
        this.value = value;
        this.signed = signed;
    }

    public String getValue() {
        return value;
    }

    /**
     * The bank value is the same string as the status value, so getEbValueState and getByEbValue
     * behave exactly like getValue and getByValue.
     */
    public String getEbValueState() {
        return value;
    }

    public static EleDraftBillStatusEnum getByValue(String value) {
        for (EleDraftBillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    public static EleDraftBillStatusEnum getByEbValue(String ebValue) {
        return getByValue(ebValue);
    }

    /**
     * 待签收状态返回 wait，其余返回 null
     */
    public static String getFlag(String ticketStatus) {
        EleDraftBillStatusEnum status = getByValue(ticketStatus);
        // Example: "recite" links to RECITESIGNED and gives "wait"; "recitesigned", "destroy" or
        // an unknown code gives null.
        return status != null && status.signed != null ? "wait" : null;
    }

    /**
     * 待签收状态签收后的状态值，非待签收状态原样返回
     */
    public static String getNextDraftBillStatus(String ticketStatus) {
        EleDraftBillStatusEnum status = getByValue(ticketStatus);
        // Example: "payment" becomes "paymentsigned"; a signed status, an unknown code or null
        // comes back unchanged.
        return status != null && status.signed != null ? status.signed.value : ticketStatus;
    }
}
