package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/**
 * 平台替身：动态实体。按类型的属性保存值；类型化取值对未设置的值返回默认值（0、false、""、空集合）；
 * 引用属性保存被引用的对象（首次读取时从库中装载），"a.b" 沿引用取值。
 * 没有类型（或查询结果类型）的对象按键原样存取。
 */
public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private boolean lazy;

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry()) {
                values.put(p.getName(), new DynamicObjectCollection(p.getItemType(), this));
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    /** 引用：只带主键，首次读取其他属性时从库中装载。 */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type, pk);
        ref.lazy = true;
        return ref;
    }

    private boolean isPlain() {
        return type == null || type.getPkColumn() == null;
    }

    private void ensureLoaded() {
        if (lazy) {
            lazy = false;
            Store.fill(this);
        }
    }

    public Object get(String key) {
        if (!"id".equals(key)) {
            ensureLoaded();
        }
        if (values.containsKey(key) || isPlain() && !key.contains(".")) {
            return values.get(key);
        }
        if (type != null && type.getProperty(key) != null) {
            // 属性名不区分大小写：按属性自己的名称取值
            return values.get(type.getProperty(key).getName());
        }
        int dot = key.indexOf('.');
        if (dot > 0 && (isPlain() || type.getProperty(key.substring(0, dot)) != null)) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (isPlain()) {
            return null;
        }
        throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + key);
    }

    public void set(String key, Object value) {
        DynamicProperty p = type == null ? null : type.getProperty(key);
        if (p == null) {
            if (!isPlain()) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + key);
            }
            values.put(key, value);
            return;
        }
        if (p.isEntry()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            rows.clear();
            if (value != null) {
                rows.addAll((Collection<DynamicObject>) value);
            }
            return;
        }
        values.put(p.getName(), convert(p, value));
        state.markChanged(p.getName());
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "plain":
                return v;
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0L ? null : reference(Metadata.get(p.getRefEntity()), id);
            case "long":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return v instanceof Date ? new Date(((Date) v).getTime()) : Metadata.parseDate(v.toString());
            default:
                return v instanceof String ? v : String.valueOf(v);
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null && !isPlain() ? Long.valueOf(0L) : pk;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + (lazy ? "{id=" + getPkValue() + "}" : values.toString());
    }
}
