package kd.sdk.tmc.cdm.extpoint.noticeclaim;

import java.util.Map;

/** 平台替身（SDK 扩展点）：通知认领方案的通知对象扩展。 */
public interface INoticeClaimSchemeInterface {
    Map<String, Object> noticeObjectExt(Map<String, Object> data);
}
