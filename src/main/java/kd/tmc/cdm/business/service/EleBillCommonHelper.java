/*
 * Static checks used around electronic-draft operations: a per-organization time window,
 * continuity of an endorsement chain, and whether a previous holder counts as an internal unit.
 * The time check reads two app parameters for the "cdm" app and the given company. When the
 * current time falls outside the window, it marks every supplied NoteResult as an error with the
 * same message and returns false. The chain check compares neighbouring rows of an ordered entry
 * collection. The internal-unit check asks the org, supplier and customer tables by trimmed name.
 */
package kd.tmc.cdm.business.service;

import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电子票据公共方法：电票操作时间、背书连续性、内部单位
 */
public class EleBillCommonHelper {

    private static final Log logger = LogFactory.getLog(EleBillCommonHelper.class);
    /** 电票业务操作开始、结束时间（应用参数，HH:mm），未设置时不限制 */
    private static final String EB_START_TIME = "ebstarttime";
    private static final String EB_END_TIME = "ebendtime";

    /**
     * 当前是否在组织的电票业务操作时间内；不在时将结果全部置为失败并写入提示
     * @param results 本次操作的结果
     * @param companyId 组织id
     */
    public static boolean isCorrectTimeToEB(List<NoteResult> results, long companyId) {
        // The parameters are stored per app, so the app id of "cdm" is looked up first and then
        // used with the company to read both bounds.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        String start = toStr(TmcParameterHelper.getAppParameter(appId, companyId, EB_START_TIME));
        String end = toStr(TmcParameterHelper.getAppParameter(appId, companyId, EB_END_TIME));
        LocalTime now = LocalTime.now();
        // An empty start means no lower bound. Otherwise LocalTime.parse needs an ISO time such as
        // "09:00" and throws on any other text. Both bounds are inclusive: with 09:00-17:00, 17:00
        // exactly passes, because !isAfter is true.
        boolean afterStart = EmptyUtil.isEmpty(start) || !now.isBefore(LocalTime.parse(start));
        boolean beforeEnd = EmptyUtil.isEmpty(end) || !now.isAfter(LocalTime.parse(end));
        if (afterStart && beforeEnd) {
            return true;
        }
        logger.info("isCorrectTimeToEB is false,companyId:" + companyId + ",start:" + start + ",end:" + end);
        // Unset bounds are shown as 00:00 and 24:00 so the message always names a full range.
        String msg = ResManager.loadKDString("当前时间不在电票业务操作时间（%1$s-%2$s）内，请在该时间段内操作。", "EleBillCommonHelper_0",
                "tmc-cdm-business", EmptyUtil.isEmpty(start) ? "00:00" : start, EmptyUtil.isEmpty(end) ? "24:00" : end);
        // Every result in the batch is failed with one message; the caller's list is changed in
        // place.
        for (NoteResult result : results) {
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(msg);
        }
        return false;
    }

    /**
     * 背书信息是否连续：按顺序每一行的被背书人（接收方）是下一行的背书人（发起方）
     * @param entries 电票背书信息分录（已按序号排列）
     */
    public static boolean isBackInfoSeries(DynamicObjectCollection entries) {
        // Starts at the second row and compares each row with the one before, so an empty or
        // single-row collection is continuous. Example: row 0 endorsee "A", row 1 endorser "A"
        // passes; row 1 endorser "B" returns false.
        for (int i = 1; i < entries.size(); i++) {
            String prevReceiver = nameOf(entries.get(i - 1), "endorsee", "opponentname");
            String currSender = nameOf(entries.get(i), "endorser", "initiatorname");
            // An empty receiver on the earlier row breaks the chain. Names match only after
            // trimming both sides, and case must match.
            if (EmptyUtil.isEmpty(prevReceiver) || !Objects.equals(prevReceiver.trim(), currSender.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 前手是否内部单位：前手名称是本集团组织，或是已关联内部业务单元的供应商、客户
     * @param preHolderName 前手名称
     * @param company 持票组织
     */
    public static boolean isInternalUnit(String preHolderName, DynamicObject company) {
        if (EmptyUtil.isEmpty(preHolderName)) {
            return false;
        }
        // Exact match on the trimmed name, reused for all three lookups below.
        QFilter nameFilter = new QFilter("name", "=", preHolderName.trim());
        // A name equal to any organization name is internal at once, without loading partners.
        if (QueryServiceHelper.exists("bos_org", new QFilter[]{nameFilter})) {
            return true;
        }
        for (String entity : new String[]{"bd_supplier", "bd_customer"}) {
            // Only ids are queried first; the matching suppliers or customers are then fully
            // loaded so each can be passed to BaseDataHelper.isExistInternalBusinessUnit.
            // Suppliers are checked before customers, and the first partner that has an internal
            // unit returns true.
            Object[] ids = QueryServiceHelper.query(entity, "id", new QFilter[]{nameFilter}).stream().map(row -> row.get("id")).toArray();
            for (DynamicObject partner : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity))) {
                if (BaseDataHelper.isExistInternalBusinessUnit(partner)) {
                    return true;
                }
            }
        }
        // The company argument is only used in this log line and does not affect the result.
        logger.info("isInternalUnit is false,preHolderName:" + preHolderName + ",company:" + (company == null ? "" : company.getPkValue()));
        return false;
    }

    /**
     * Falls back to the second field when the first is empty. The result can still be null if both
     * are empty.
     */
    private static String nameOf(DynamicObject row, String field, String backupField) {
        String name = row.getString(field);
        return EmptyUtil.isEmpty(name) ? row.getString(backupField) : name;
    }

    /**
     * Trims parameter values so surrounding blanks do not break LocalTime.parse; null stays null,
     * which the caller treats as no bound.
     */
    private static String toStr(Object value) {
        return value == null ? null : value.toString().trim();
    }
}
