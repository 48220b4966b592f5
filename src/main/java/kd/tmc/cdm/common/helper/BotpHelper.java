/*
 * Runs the platform push operation that converts source bills into target bills, and records or
 * reads links in the bill tracker table. Each public push variant only fills an OperateOption
 * (rule id, selected entries or custom variables) and hands it to the private push. That method
 * takes a snapshot of the target ids already linked to the sources, runs the operation, and
 * compares the snapshot afterwards to find the bills this push created. When the tracker shows
 * nothing new, it returns the unsaved targets from the operation result instead.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.constant.BFRow;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 单据转换（BOTP）助手：下推生成目标单、记录与查询单据关联
 * <p>
 * 下推经平台的下推操作（操作 push，参数 targetentity 目标单、ruleid 转换规则、entrykey/entryids 选中的分录行，
 * 其余为转换自定义参数），下推操作保存目标单并记录单据关联；返回本次新生成的目标单。
 * 转换规则不保存目标单时（如调度单每行一张的业务处理单，由调用方选取并保存），返回未保存的目标单。
 */
public class BotpHelper {

    private static final Log logger = LogFactory.getLog(BotpHelper.class);

    private static final String PUSH_OP = "push";

    /**
     * 记录源单到目标单的关联（已存在的关联不重复记录）
     */
    public static void saveRelation(DBRoute route, String srcEntity, Long srcBillId, String tgtEntity, List<Long> tgtBillIds) {
        if (srcBillId == null || tgtBillIds == null) {
            return;
        }
        // Reads this source's existing links once, so target ids already tracked are skipped
        // rather than inserted again.
        Set<Long> exists = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcBillId}).getOrDefault(tgtEntity, new HashSet<>());
        // The TreeSet drops duplicate target ids from the input and inserts them in ascending
        // order.
        for (Long tgtBillId : new TreeSet<>(tgtBillIds)) {
            if (tgtBillId == null || exists.contains(tgtBillId)) {
                continue;
            }
            // Each link row gets a new global id and is written straight to T_BOTP_BillTracker
            // with SQL on the given route.
            DB.update(route, "insert into T_BOTP_BillTracker (FID, FSEntity, FSBillId, FTEntity, FTBillId) values (?, ?, ?, ?, ?)",
                    new Object[]{DB.genGlobalLongId(), srcEntity, srcBillId, tgtEntity, tgtBillId});
        }
    }

    /**
     * 按指定转换规则下推一张单据，返回生成的目标单
     */
    public static DynamicObject[] pushByRule(DynamicObject srcBill, String tgtEntity, String ruleId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ruleid", ruleId);
        return push(new DynamicObject[]{srcBill}, tgtEntity, option);
    }

    /**
     * 按默认转换规则下推一张单据（带转换自定义参数），返回生成并已保存的目标单
     */
    public static DynamicObject[] push(DynamicObject srcBill, String tgtEntity, Map<String, String> customParams) {
        OperateOption option = OperateOption.create();
        if (customParams != null) {
            customParams.forEach(option::setVariableValue);
        }
        return push(new DynamicObject[]{srcBill}, tgtEntity, option);
    }

    /**
     * 只下推源单指定分录行，返回生成的目标单
     */
    public static DynamicObject[] pushBySpecifiedEntry(DynamicObject[] srcBills, String entryKey, Set<Long> entryIds, String tgtEntity) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("entrykey", entryKey);
        // Entry ids are sent as one comma-joined string such as 11,12; a null set becomes an empty
        // string.
        option.setVariableValue("entryids", entryIds == null ? "" : entryIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        return push(srcBills, tgtEntity, option);
    }

    private static DynamicObject[] push(DynamicObject[] srcBills, String tgtEntity, OperateOption option) {
        // All source bills are taken to share the first bill's entity, so srcBills must not be
        // empty.
        String srcEntity = srcBills[0].getDataEntityType().getName();
        Long[] srcIds = Arrays.stream(srcBills).map(b -> b.getLong("id")).toArray(Long[]::new);
        // The snapshot must be taken before the push, so that the later difference isolates the
        // targets this call linked.
        Set<Long> before = targetIds(srcEntity, srcIds, tgtEntity);
        option.setVariableValue("targetentity", tgtEntity);
        OperationResult result = TmcOperateServiceHelper.execOperate(PUSH_OP, srcEntity, srcIds, option);
        if (!result.isSuccess()) {
            // A failed operation becomes a KDBizException carrying the decoded error message.
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        Set<Long> created = targetIds(srcEntity, srcIds, tgtEntity);
        created.removeAll(before);
        // No new tracker links means the rule did not save targets, so the in-memory result
        // targets are returned.
        if (created.isEmpty()) {
            return result.getTargetDataEntities().toArray(new DynamicObject[0]);
        }
        logger.info("push " + srcEntity + Arrays.toString(srcIds) + " to " + tgtEntity + ":" + created);
        // Reloads the created bills by id, so callers get the saved, fully loaded objects.
        return BusinessDataServiceHelper.load(created.toArray(), EntityMetadataCache.getDataEntityType(tgtEntity));
    }

    private static Set<Long> targetIds(String srcEntity, Long[] srcIds, String tgtEntity) {
        // Copies into a new TreeSet, so removeAll on the result never alters the set held in the
        // service's map.
        return new TreeSet<>(BFTrackerServiceHelper.findTargetBills(srcEntity, srcIds).getOrDefault(tgtEntity, new HashSet<>()));
    }

    /**
     * 单据的关联记录：asTarget 为 true 时取以该单为目标单的记录，false 时取以该单为源单的记录
     */
    public static List<BFRow> getLinkedBill(Long billId, boolean asTarget) {
        List<BFRow> rows = new ArrayList<>(4);
        if (billId == null) {
            return rows;
        }
        String column = asTarget ? "FTBillId" : "FSBillId";
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet dataSet = DB.queryDataSet(BotpHelper.class.getName(), DBRoute.basedata,
                "select FID from T_BOTP_BillTracker where " + column + " = " + billId.longValue())) {
            for (Row row : dataSet) {
                if (row.getLong("fid") != null) {
                    rows.add(new BFRow());
                }
            }
        }
        return rows;
    }
}
