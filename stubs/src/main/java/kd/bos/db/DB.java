package kd.bos.db;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Db;

/** 平台替身：原生 SQL，与 ORM 同库同表。 */
public class DB {
    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        Db.update(sql, Arrays.stream(params).map(SqlParameter::getValue).toArray());
    }

    /** 查询结果行的键为小写列名。 */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : Db.query(sql)) {
            DynamicObject obj = new DynamicObject();
            row.forEach(obj::set);
            rows.add(obj);
        }
        return new DataSet(rows);
    }

    public static long genLongId(String tableName) {
        return Db.genLongId();
    }

    public static long genGlobalLongId() {
        return Db.genLongId();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return !Db.query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?", tableName.toUpperCase()).isEmpty();
    }
}
