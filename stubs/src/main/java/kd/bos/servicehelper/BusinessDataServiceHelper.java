package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** 平台替身：装载完整单据（选择字段只是提示，总是装载全部字段）。 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(Metadata.get(type.getName()), pks);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Query.find(Metadata.get(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadOne(Metadata.get(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadOne(Metadata.get(type.getName()), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Query.find(Metadata.get(entityName), filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /**
     * This stub has no cache, unlike the platform's cached read, so each call queries the store
     * and sees values saved a moment ago.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        MainEntityType type = Metadata.get(entityName);
        return new DynamicObject(type);
    }
}
