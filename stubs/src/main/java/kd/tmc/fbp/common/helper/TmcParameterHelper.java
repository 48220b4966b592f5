package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** 资金框架替身：应用参数（组织级，视图 "08" 即组织视图）；开关参数没有取到值时为 false。 */
public class TmcParameterHelper {
    /** 组织视图类型 */
    private static final String ORG_VIEW = "08";

    /** 文本型参数（其余参数都是开关） */
    private static final Set<String> TEXT_PARAMS = new HashSet<>(Arrays.asList("noticeclaimallowstatus"));

    public static Object getAppParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, ORG_VIEW, orgId, key);
        if (TEXT_PARAMS.contains(key)) {
            return value;
        }
        // 开关参数：调用方按 (boolean) 强转，没有值时为 false
        return value == null ? Boolean.FALSE : value;
    }
}
