/*
 * find tests whole bills, so a filter through an entry passes when any row matches. query binds
 * only the entry paths named in the select list. bindings forms every combination of their rows,
 * and an empty entry adds one null row, so its bill still gives a row. Each filter and column is
 * then evaluated against that combination, and a column takes the first resolved value. Comparison
 * turns numbers into BigDecimal, so 1 and 1.0 are equal. eq treats null and blank strings as equal
 * to each other and to any zero, so eq(null, 0) is true. Nested filters are combined from left to
 * right with no precedence between and and or.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 平台替身的查询：读出实体的全部单据，在 Java 里按过滤条件的点路径求值。
 * 穿过分录的路径在未绑定分录行时取任一行满足；查询结果每个分录行一行，并以该行求值。
 */
public class Query {

    /** 满足条件的完整单据。 */
    public static List<DynamicObject> find(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : Store.load(type, Store.ids(type).toArray())) {
            if (test(obj, filters, Collections.emptyMap())) {
                list.add(obj);
            }
        }
        return list;
    }

    /** 平铺查询：行以选择字符串（或 as 别名）为键，引用字段取其主键。 */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.get(entity);
        List<String[]> cols = new ArrayList<>();
        List<String> entryPaths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("\\s+(?i:as)\\s+");
            cols.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            collectEntries(type, parts[0].trim(), entryPaths);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null, null);
        for (String[] col : cols) {
            rowType.addProperty(new DynamicProperty(col[1], "plain", null, null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : Store.load(type, Store.ids(type).toArray())) {
            for (Map<String, DynamicObject> bound : bindings(obj, entryPaths)) {
                if (test(obj, filters, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] col : cols) {
                        List<Object> vals = resolve(obj, col[0], bound);
                        row.set(col[1], vals.isEmpty() ? null : vals.get(0));
                    }
                    result.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    private static void collectEntries(DynamicObjectType type, String path, List<String> entryPaths) {
        String prefix = "";
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type == null ? null : type.getProperty(seg);
            if (p == null || !p.isEntry()) {
                return;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (!entryPaths.contains(prefix)) {
                entryPaths.add(prefix);
            }
            type = p.getItemType();
        }
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entryPaths) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        list.add(new HashMap<>());
        for (String path : entryPaths) {
            int dot = path.lastIndexOf('.');
            String name = path.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : list) {
                DynamicObject owner = dot < 0 ? obj : b.get(path.substring(path.lastIndexOf('.', dot - 1) + 1, dot));
                List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(name);
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(name, row);
                    next.add(nb);
                }
            }
            list = next;
        }
        return list;
    }

    public static boolean test(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !test(obj, f, bound)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        boolean result = false;
        for (Object v : resolve(obj, f.getProperty(), bound)) {
            result |= match(v, f.getCP(), f.getValue());
        }
        for (Object[] nest : f.getNests()) {
            boolean next = test(obj, (QFilter) nest[1], bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** 点路径的取值：引用取对象（末段取主键），分录取已绑定的行或全部行（无行时为 null）。 */
    static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = Collections.singletonList(obj);
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object c : cur) {
                if (!(c instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) c;
                if (d.getDataEntityType() == null || d.getDataEntityType().getPkColumn() == null) {
                    next.add(d.get(String.join(".", Arrays.copyOfRange(segs, i, segs.length))));
                    i = segs.length;
                    continue;
                }
                DynamicProperty p = d.getDataEntityType().getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("实体 " + d.getDataEntityType().getName() + " 没有属性 " + segs[i] + "（" + path + "）");
                }
                if (p.isEntry()) {
                    List<DynamicObject> rows = bound.containsKey(segs[i]) ? Collections.singletonList(bound.get(segs[i]))
                            : d.getDynamicObjectCollection(segs[i]);
                    for (DynamicObject row : rows) {
                        next.add(last && row != null ? row.getPkValue() : row);
                    }
                    if (rows.isEmpty()) {
                        next.add(null);
                    }
                } else if (p.isRef()) {
                    DynamicObject ref = d.getDynamicObject(segs[i]);
                    next.add(last && ref != null ? ref.getPkValue() : ref);
                } else {
                    next.add(d.get(segs[i]));
                }
            }
            cur = next;
        }
        return cur;
    }

    static boolean match(Object v, String cp, Object x) {
        switch (cp) {
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            case "=":
                return eq(v, x);
            case "!=":
            case "<>":
                return !eq(v, x);
            case "in":
                return in(v, x);
            case "not in":
                return !in(v, x);
            case ">":
                return v != null && compare(v, x) > 0;
            case ">=":
                return v != null && compare(v, x) >= 0;
            case "<":
                return v != null && compare(v, x) < 0;
            case "<=":
                return v != null && compare(v, x) <= 0;
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static boolean in(Object v, Object x) {
        Collection<?> items = x instanceof Collection ? (Collection<?>) x
                : x instanceof Object[] ? Arrays.asList((Object[]) x) : Collections.singletonList(x);
        for (Object item : items) {
            if (eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    private static Object norm(Object o) {
        if (o instanceof DynamicObject) {
            return norm(((DynamicObject) o).getPkValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Character) {
            return o.toString();
        }
        return o;
    }

    static boolean eq(Object v, Object x) {
        Object a = norm(v);
        Object b = norm(x);
        if (isNull(a) || isNull(b)) {
            return isNull(a) && isNull(b) || isZero(a) || isZero(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean isZero(Object o) {
        return o instanceof BigDecimal && ((BigDecimal) o).signum() == 0;
    }

    private static boolean toBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    @SuppressWarnings("unchecked")
    static int compare(Object v, Object x) {
        Object a = norm(v);
        Object b = norm(x);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
                b = new BigDecimal(b.toString().trim());
            } else if (b instanceof BigDecimal && !(a instanceof BigDecimal)) {
                a = new BigDecimal(a.toString().trim());
            }
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
