package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** 平台替身：直接保存（不走操作）。 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }
}
