package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 资金框架替身：数据读写（装载、存在判断、保存、克隆），经平台的数据服务完成。 */
public class TmcDataServiceHelper {

    /** 按条件装载完整单据，没有时为空数组。 */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        return objs == null ? new DynamicObject[0] : objs;
    }

    /** 按条件装载并按 orderBy（"字段 [asc|desc], …"）排序。 */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] objs = load(entityName, selectFields, filters);
        Comparator<DynamicObject> order = orderComparator(orderBy);
        if (order != null) {
            Arrays.sort(objs, order);
        }
        return objs;
    }

    /** 按主键装载，不存在的主键略过。 */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        if (pkIds == null || pkIds.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pkIds, type);
    }

    /** 按主键装载一张单据，不存在时为 null。 */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /**
     * This stub ignores selectFields and loads the whole bill, unlike the framework helper, which
     * loads only the named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /** 按条件装载第一张单据，没有时为 null。 */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    /** 保存（新增或更新）。 */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        return SaveServiceHelper.save(objs);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static boolean exists(Object pk, String entityName) {
        return pk != null && QueryServiceHelper.exists(entityName, pk);
    }

    /** 克隆为一张新单据（主键与分录行主键清零，保存时新增）；引用的基础资料沿用原对象。 */
    public static DynamicObject clone(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        copyValues(obj, copy);
        return copy;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (DynamicProperty p : from.getDataEntityType().getPropertyMap().values()) {
            String name = p.getName();
            if (p.isEntry()) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copyValues(row, rows.addNew());
                }
            } else if ("id".equals(name)) {
                to.set(name, 0L);
            } else {
                Object v = from.get(name);
                to.set(name, v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
    }

    private static Comparator<DynamicObject> orderComparator(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }
}
