package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** 资金框架替身：单据关联（BOTP）查询，读平台的单据关联记录。 */
public class TmcBotpHelper {

    /**
     * 各单据的上游单据：单据 id → (上游实体编码 → 上游单据 id 集合)，内层映射可修改。
     *
     * @param entityName    单据实体编码
     * @param billIds       单据 id
     * @param srcEntities   只要这些上游实体（null 为全部）
     * @param stopEntities  追溯到这些实体即停止，不再往上查（null 为不限）
     * @param allLevels     true 时逐级往上追溯全部上游，false 时只查直接上游
     */
    public static Map<Long, Map<String, Set<Long>>> getSourceBillIdMap(String entityName, List<Long> billIds,
                                                                       Collection<String> srcEntities,
                                                                       Collection<String> stopEntities, boolean allLevels) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        if (billIds == null) {
            return result;
        }
        for (Long billId : billIds) {
            if (billId == null) {
                continue;
            }
            Map<String, Set<Long>> sources = new HashMap<>();
            Set<String> visited = new HashSet<>();
            Deque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[]{entityName, billId});
            visited.add(entityName + "#" + billId);
            while (!queue.isEmpty()) {
                Object[] cur = queue.poll();
                Map<String, HashSet<Long>> parents = BFTrackerServiceHelper.findSourceBills((String) cur[0], new Long[]{(Long) cur[1]});
                for (Map.Entry<String, HashSet<Long>> e : parents.entrySet()) {
                    String srcEntity = e.getKey();
                    for (Long srcId : e.getValue()) {
                        if (!visited.add(srcEntity + "#" + srcId)) {
                            continue;
                        }
                        if (srcEntities == null || srcEntities.contains(srcEntity)) {
                            sources.computeIfAbsent(srcEntity, k -> new HashSet<>()).add(srcId);
                        }
                        if (allLevels && (stopEntities == null || !stopEntities.contains(srcEntity))) {
                            queue.add(new Object[]{srcEntity, srcId});
                        }
                    }
                }
            }
            result.put(billId, sources);
        }
        return result;
    }

    /** 由源单生成的目标单据（有多张时取最早的一张，即主键最小的现存单据），没有时为 null。 */
    public static DynamicObject getTargetBill(String srcEntity, Object srcBillId, String targetEntity) {
        for (Long id : targetIds(srcEntity, srcBillId, targetEntity)) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, targetEntity);
            if (bill != null) {
                return bill;
            }
        }
        return null;
    }

    /** 由源单生成的目标单据 id（升序），没有时为空数组。 */
    public static Long[] getTargetBillIds(String srcEntity, Object srcBillId, String targetEntity) {
        return targetIds(srcEntity, srcBillId, targetEntity).toArray(new Long[0]);
    }

    private static List<Long> targetIds(String srcEntity, Object srcBillId, String targetEntity) {
        Long id = toLong(srcBillId);
        if (id == null || id == 0L) {
            return new ArrayList<>();
        }
        Set<Long> ids = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{id}).get(targetEntity);
        return ids == null ? new ArrayList<>() : new ArrayList<>(new TreeSet<>(ids));
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(v.toString().trim());
    }
}
