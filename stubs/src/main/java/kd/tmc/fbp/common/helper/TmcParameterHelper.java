package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** 资金框架替身：组织级应用参数（视图 "08" 即组织视图）。 */
public class TmcParameterHelper {
    private static final String ORG_VIEW = "08";

    public static Object getAppParameter(String appId, long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(appId, ORG_VIEW, orgId, key);
    }
}
