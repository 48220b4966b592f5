package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 平台替身的数据库：一个 H2 连接（系统属性 cosmic.db.url，默认 jdbc:h2:file:./data/cosmic），
 * 表按元数据建立；事务为同一连接上的嵌套保存点，最外层关闭时提交，事务外的语句立即提交。
 */
public class Db {
    private static Connection conn;
    private static int depth;

    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection(System.getProperty("cosmic.db.url", "jdbc:h2:file:./data/cosmic"), "sa", "");
                conn.setAutoCommit(false);
                createSchema();
                conn.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return conn;
    }

    /** 清空数据库并按元数据重建（测试用）。 */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createSchema();
            conn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createSchema() throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS cosmic_id_seq START WITH 1000000");
            st.execute("CREATE TABLE IF NOT EXISTS T_BOTP_BillTracker (FID BIGINT PRIMARY KEY, FSEntity VARCHAR, FSBillId BIGINT,"
                    + " FTEntity VARCHAR, FTBillId BIGINT)");
            List<String[]> synonyms = new ArrayList<>();
            for (String name : Metadata.allNames()) {
                createTable(st, Metadata.get(name));
                JSONArray syn = Metadata.json(name).getJSONArray("synonyms");
                for (int i = 0; syn != null && i < syn.size(); i++) {
                    synonyms.add(new String[]{syn.getString(i), Metadata.get(name).getTable()});
                }
            }
            for (String[] s : synonyms) {
                st.execute("CREATE SYNONYM IF NOT EXISTS " + s[0] + " FOR " + s[1]);
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + type.getPkColumn() + " BIGINT PRIMARY KEY"
                + (type.getParentColumn() == null ? "" : ", " + type.getParentColumn() + " BIGINT") + ")");
        if (type.getParentColumn() != null) {
            // 分录表可能已由建在其上的资料先建（只有主键列）
            st.execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT");
        }
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry()) {
                createTable(st, p.getItemType());
            } else if (!p.getAlias().equals(type.getPkColumn()) && !p.getAlias().equals(type.getParentColumn())) {
                st.execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "ref":
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            int count = ps.executeUpdate();
            commitOutsideTx();
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** 查询，列名小写。 */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            commitOutsideTx();
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
    }

    private static void commitOutsideTx() throws SQLException {
        if (depth == 0) {
            conn.commit();
        }
    }

    public static long genLongId() {
        return ((Number) query("SELECT NEXT VALUE FOR cosmic_id_seq AS id").get(0).get("id")).longValue();
    }

    /** 开始一层事务：最外层返回 null，内层返回保存点。 */
    public static synchronized Savepoint begin() {
        try {
            conn();
            return depth++ == 0 ? null : conn.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 结束一层事务：rollback 为真时回滚到保存点（最外层时回滚整个事务），否则最外层提交。 */
    public static synchronized void end(Savepoint sp, boolean rollback) {
        try {
            depth--;
            if (sp == null) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
            } else if (rollback) {
                conn.rollback(sp);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
