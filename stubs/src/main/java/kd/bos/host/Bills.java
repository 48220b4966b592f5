package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 平台替身：单据与 JSON 互转（控制台用）。引用字段可写主键、被引用资料的编码或 {"id":…}；
 * 分录写成行数组；带已存在主键的单据在库中单据上覆盖所给字段（分录整体替换）。
 */
public class Bills {

    public static DynamicObject[] fromJson(String entityName, JSONArray bills) {
        MainEntityType type = Metadata.get(entityName);
        DynamicObject[] objs = new DynamicObject[bills.size()];
        for (int i = 0; i < bills.size(); i++) {
            JSONObject json = bills.getJSONObject(i);
            DynamicObject stored = json.containsKey("id") ? Store.loadOne(type, json.get("id")) : null;
            objs[i] = fill(stored != null ? stored : new DynamicObject(type), json);
        }
        return objs;
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDataEntityType();
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + key);
            }
            Object v = json.get(key);
            if (p.isEntry()) {
                List<DynamicObject> rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.size(); i++) {
                    fill(obj.getDynamicObjectCollection(key).addNew(), arr.getJSONObject(i));
                }
            } else if (p.isRef() && v instanceof JSONObject) {
                obj.set(key, ((JSONObject) v).get("id"));
            } else if (p.isRef() && v instanceof String) {
                List<DynamicObject> found = Query.find(Metadata.get(p.getRefEntity()), new QFilter[]{new QFilter("number", "=", v)});
                if (found.isEmpty() && !((String) v).matches("\\d+")) {
                    throw new IllegalArgumentException(p.getRefEntity() + " 没有编码为 " + v + " 的资料");
                }
                obj.set(key, found.isEmpty() ? v : found.get(0));
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : obj.getDataEntityType().getPropertyMap().values()) {
            Object v = obj.get(p.getName());
            if (p.isEntry()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.getDataEntityType().getProperty("number") == null ? ref.getPkValue() : ref.getPkValue() + " " + ref.getString("number");
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v).replace(" 00:00:00", "");
            }
            json.put(p.getName(), v);
        }
        return json;
    }
}
