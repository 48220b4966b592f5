/*
 * New-generation bill status codes in notestatus, where each constant's name is the code itself.
 * getByValue matches a code exactly and returns null for an unlisted code, a differently cased
 * code or null.
 */
package kd.tmc.cdm.common.enums;

/**
 * 新一代票据状态（notestatus / eledraftstatusnew），值即编码
 */
public enum EleDraftNoteStatusEnum {
    /** 已出票 */
    CS01,
    /** 已承兑 */
    CS02,
    /** 已收票 */
    CS03,
    /** 已终止 */
    CS05,
    /** 已结清 */
    CS06;

    public String getValue() {
        return name();
    }

    public static EleDraftNoteStatusEnum getByValue(String value) {
        for (EleDraftNoteStatusEnum status : values()) {
            if (status.name().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
