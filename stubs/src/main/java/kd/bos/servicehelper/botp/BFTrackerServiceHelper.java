package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Db;

/** 平台替身：单据关联（T_BOTP_BillTracker，一行一对源单与目标单）。 */
public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        return find("FTEntity", "FTBillId", "FSEntity", "FSBillId", entityName, billIds);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        return find("FSEntity", "FSBillId", "FTEntity", "FTBillId", entityName, billIds);
    }

    private static Map<String, HashSet<Long>> find(String byEntity, String byId, String entity, String id, String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Long billId : billIds) {
            for (Map<String, Object> row : Db.query("SELECT " + entity + " AS e, " + id + " AS i FROM T_BOTP_BillTracker WHERE "
                    + byEntity + " = ? AND " + byId + " = ?", entityName, billId)) {
                result.computeIfAbsent((String) row.get("e"), k -> new HashSet<>()).add(((Number) row.get("i")).longValue());
            }
        }
        return result;
    }
}
