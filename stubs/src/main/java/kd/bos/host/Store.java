package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/** 平台替身的 ORM：按元数据把实体读写到 H2 表（主表、分录表、子分录表）。 */
public class Store {

    /** 引用对象首次读取时装载其全部属性。 */
    public static void fill(DynamicObject ref) {
        List<Map<String, Object>> rows = Db.query("SELECT * FROM " + ref.getDataEntityType().getTable() + " WHERE "
                + ref.getDataEntityType().getPkColumn() + " = ?", ref.getPkValue());
        if (!rows.isEmpty()) {
            read(ref, rows.get(0));
            ref.getDataEntityState().setFromDatabase(true);
            ref.getDataEntityState().clearChanged();
        }
    }

    public static DynamicObject loadOne(MainEntityType type, Object pk) {
        DynamicObject[] objs = load(type, new Object[]{pk});
        return objs.length == 0 ? null : objs[0];
    }

    /** 按主键装载，不存在的主键略过，顺序同主键。 */
    public static DynamicObject[] load(MainEntityType type, Object[] pks) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            List<Map<String, Object>> rows = pk == null ? new ArrayList<>()
                    : Db.query("SELECT * FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " = ?", toLong(pk));
            if (!rows.isEmpty()) {
                DynamicObject obj = new DynamicObject(type);
                read(obj, rows.get(0));
                obj.getDataEntityState().setFromDatabase(true);
                obj.getDataEntityState().clearChanged();
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static List<Object> ids(MainEntityType type) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Db.query("SELECT " + type.getPkColumn() + " AS fid FROM " + type.getTable() + " ORDER BY fid")) {
            ids.add(row.get("fid"));
        }
        return ids;
    }

    private static long toLong(Object pk) {
        return pk instanceof DynamicObject ? toLong(((DynamicObject) pk).getPkValue()) : new BigDecimal(pk.toString().trim()).longValue();
    }

    private static void read(DynamicObject obj, Map<String, Object> row) {
        DynamicObjectType type = obj.getDataEntityType();
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (!p.isEntry()) {
                obj.set(p.getName(), row.get(p.getAlias().toLowerCase()));
                continue;
            }
            DynamicObjectType item = p.getItemType();
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            rows.clear();
            for (Map<String, Object> r : Db.query("SELECT * FROM " + item.getTable() + " WHERE " + item.getParentColumn()
                    + " = ? ORDER BY fseq", row.get(type.getPkColumn()))) {
                read(rows.addNew(), r);
            }
        }
    }

    /** 保存（新增或更新），新对象先取主键；分录整体重写；声明了创建时间而未填的，如平台取当前时间。 */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj.getDataEntityType().getProperty("createtime") != null && obj.get("createtime") == null) {
                obj.set("createtime", new Date());
            }
            write(obj, null);
            obj.getDataEntityState().setFromDatabase(true);
            obj.getDataEntityState().clearChanged();
        }
        return objs;
    }

    private static void write(DynamicObject obj, Object parentPk) {
        DynamicObjectType type = obj.getDataEntityType();
        if (obj.getLong("id") == 0L) {
            obj.set("id", Db.genLongId());
        }
        if (parentPk == null && obj.getDataEntityState().getFromDatabase() && updateChanged(obj, type)) {
            writeEntries(obj, type);
            return;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentPk != null) {
            cols.add(type.getParentColumn());
            vals.add(parentPk);
        }
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (!p.isEntry()) {
                cols.add(p.getAlias());
                vals.add(dbValue(p, obj.get(p.getName())));
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        Db.update("MERGE INTO " + type.getTable() + " (" + String.join(",", cols) + ") KEY(" + type.getPkColumn()
                + ") VALUES (" + marks + ")", vals.toArray());
        writeEntries(obj, type);
    }

    /**
     * 来自数据库的单据只更新装载后改过的表头列（平台保存时只写改过的属性，别处用 SQL 改过的金额等不被旧值覆盖）；
     * 库中已无此行时返回 false，由调用方整行写入。
     */
    private static boolean updateChanged(DynamicObject obj, DynamicObjectType type) {
        List<String> sets = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (!p.isEntry() && obj.getDataEntityState().getChanged().contains(p.getName())) {
                if ("id".equals(p.getName())) {
                    return false;
                }
                sets.add(p.getAlias() + " = ?");
                vals.add(dbValue(p, obj.get(p.getName())));
            }
        }
        vals.add(obj.getPkValue());
        String where = " WHERE " + type.getPkColumn() + " = ?";
        if (sets.isEmpty()) {
            return !Db.query("SELECT " + type.getPkColumn() + " FROM " + type.getTable() + where, obj.getPkValue()).isEmpty();
        }
        return Db.update("UPDATE " + type.getTable() + " SET " + String.join(",", sets) + where, vals.toArray()) > 0;
    }

    private static void writeEntries(DynamicObject obj, DynamicObjectType type) {
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry()) {
                deleteRows(p.getItemType(), obj.getPkValue());
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", seq++);
                    write(row, obj.getPkValue());
                }
            }
        }
    }

    private static Object dbValue(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "ref":
                return v == null ? 0L : ((DynamicObject) v).getPkValue();
            case "long":
            case "int":
                return v == null ? 0 : v;
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "boolean":
                return v != null && (Boolean) v;
            default:
                return v;
        }
    }

    private static void deleteRows(DynamicObjectType item, Object parentPk) {
        for (DynamicProperty p : item.getPropertyMap().values()) {
            if (p.isEntry()) {
                for (Map<String, Object> r : Db.query("SELECT " + item.getPkColumn() + " AS pk FROM " + item.getTable()
                        + " WHERE " + item.getParentColumn() + " = ?", parentPk)) {
                    deleteRows(p.getItemType(), r.get("pk"));
                }
            }
        }
        Db.update("DELETE FROM " + item.getTable() + " WHERE " + item.getParentColumn() + " = ?", parentPk);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            for (DynamicProperty p : type.getPropertyMap().values()) {
                if (p.isEntry()) {
                    deleteRows(p.getItemType(), toLong(pk));
                }
            }
            Db.update("DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " = ?", toLong(pk));
        }
    }
}
