package kd.bos.db;

import kd.bos.host.Db;

/** 平台替身：原生 SQL，与 ORM 同库同表。 */
public class DB {
    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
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
