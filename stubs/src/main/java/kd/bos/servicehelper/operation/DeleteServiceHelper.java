package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** 平台替身：直接删除（不走操作）。 */
public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        MainEntityType type = Metadata.get(entityName);
        Store.delete(type, Query.find(type, filters).stream().map(DynamicObject::getPkValue).toArray());
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(Metadata.get(type.getName()), pks);
    }
}
