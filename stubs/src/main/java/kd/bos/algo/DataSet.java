package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** 平台替身：只读数据集（查询结果的平铺行），可逐行读取、复制后遍历。 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final DynamicObjectCollection rows;
    private int next;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return copy();
    }

    /**
     * Close does nothing here, whereas the platform's DataSet frees its resources on close.
     */
    @Override
    public void close() {
    }
}
