/*
 * Reads the cdm application's parameters for a set of organisations. It makes one
 * SystemParamServiceHelper lookup per organisation and key in PARAM_KEYS, all under the fixed org
 * view, and resolves the app id only once. The outer map is keyed by the organisation id as text.
 */
package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 票据（cdm）应用参数助手
 */
public class SystemParameterHelper {

    /** 组织视图 */
    private static final String ORG_VIEW = "08";

    /** 票据应用的参数 */
    private static final List<String> PARAM_KEYS = Arrays.asList("issucwriteback", "ignorejudgere", "isapply", "applybilltype",
            "isreceiveoppnote", "isallowmodifydate", "isneedrecfirst", "iselectronicbill", "checksignnotice", "storagerecbill",
            "noticeclaimallowstatus", "isgeneratecasbill", "isdraft", "ischeck", "ispromissorynote", "isautogenpledge", "ispushpay",
            "changebilltosubmitele");

    /**
     * 各组织的票据应用参数
     *
     * @return 组织id（字符串）→ 参数名 → 值（开关为 Boolean，其余为 String）；每个组织都有
     */
    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> orgIds) {
        // Capacity falls back to 1 for a null set, and a null set yields an empty map rather than
        // an exception.
        Map<String, Map<String, Object>> result = new HashMap<>(orgIds == null ? 1 : orgIds.size());
        if (orgIds == null) {
            return result;
        }
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        for (Long orgId : orgIds) {
            // Null ids are skipped, so the result can hold fewer entries than the input set.
            if (orgId == null) {
                continue;
            }
            Map<String, Object> params = new HashMap<>(PARAM_KEYS.size());
            for (String key : PARAM_KEYS) {
                // Each organisation costs PARAM_KEYS.size() lookups; with the 18 listed keys, 3
                // organisations mean 54 calls.
                params.put(key, SystemParamServiceHelper.getAppParameter(appId, ORG_VIEW, orgId, key));
            }
            // String.valueOf gives the decimal text of the id, e.g. 100 becomes "100", and lookups
            // must use that form.
            result.put(String.valueOf(orgId), params);
        }
        return result;
    }
}
