package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 平台替身：应用参数。值取自设置表 bos_appparameter（先本组织，再组织为空的全局设置），
 * 没有设置时取类路径 appparameters/应用.json 里的默认值，并换成默认值的类型。
 */
public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, long orgId, String name) {
        Object def = defaults(appId).get(name);
        // viewType is ignored by this stub; only app, name and org pick the setting.
        for (long org : new long[]{orgId, 0L}) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{
                    new QFilter("app", "=", appId), new QFilter("name", "=", name), new QFilter("org", "=", org)});
            if (row != null) {
                String value = row.getString("value");
                return def instanceof Boolean ? (Object) ("1".equals(value) || Boolean.parseBoolean(value)) : value;
            }
        }
        return def;
    }

    public static Object getAppParameter(AppParam param, String name) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), name);
    }

    private static JSONObject defaults(String appId) {
        JSONObject json = Metadata.resource("appparameters/" + appId + ".json");
        return json == null ? new JSONObject() : json;
    }
}
