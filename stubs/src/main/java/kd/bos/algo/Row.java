package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** 平台替身：数据集的一行（键不分大小写）。 */
public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String key) {
        Object v = values.get(key.toLowerCase());
        return v == null ? null : v.toString();
    }

    public Long getLong(String key) {
        Object v = values.get(key.toLowerCase());
        return v == null ? null : values.getLong(key.toLowerCase());
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = values.get(key.toLowerCase());
        return v == null ? null : values.getBigDecimal(key.toLowerCase());
    }
}
