package kd.bos.db;

/** 平台替身：SQL 参数（名称、JDBC 类型、值），按出现顺序绑定。 */
public class SqlParameter {
    private final Object value;

    /**
     * Name and sqlType are dropped here; the platform binds the value with that JDBC type.
     */
    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
