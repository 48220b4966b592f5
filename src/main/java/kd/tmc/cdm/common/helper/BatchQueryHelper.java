/*
 * Splits a long id list into chunks of BATCH_SIZE and runs one flat query per chunk, each with an
 * in filter on idField plus the optional extra filter, then joins all rows into one list.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分批查询助手：主键较多时按批查询再合并
 */
public class BatchQueryHelper {

    /** 每批主键数 */
    private static final int BATCH_SIZE = 1000;

    /**
     * 按 idField in 每批主键（加 extraFilter）查询平铺数据并合并
     *
     * @return 查询结果行（以选择字段为键），没有时为空列表
     */
    public static List<DynamicObject> batchQuery(List<Object> ids, String entity, String idField, String selectFields, QFilter extraFilter) {
        List<DynamicObject> result = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // With 2500 ids the loop queries the slices 0–999, 1000–1999 and 2000–2499.
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Object> batch = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
            // The slice is copied because subList is only a view of ids.
            QFilter idFilter = new QFilter(idField, "in", new ArrayList<>(batch));
            result.addAll(QueryServiceHelper.query(entity, selectFields, extraFilter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, extraFilter}));
        }
        return result;
    }
}
