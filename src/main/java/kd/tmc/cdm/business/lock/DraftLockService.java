/*
 * Applies draft occupation requests per occupying bill, each inside its own required transaction.
 * lock splits an info's lines by operate type, runs updates before occupation, then applies or
 * releases head locks by draft id and folds every part into one result. transfer re-occupies the
 * drafts for the upstream bill and moves the head lock back to it. In both methods a failed part
 * rolls back that info's transaction but is still merged into the result for its source bill id,
 * and strictMode rethrows exceptions instead of only logging them.
 */
package kd.tmc.cdm.business.lock;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据占用服务：按明细的操作类型分派到 LockDraftHelper 的占用（lockBills）与更新（updateBills），
 * 同一占用方单据的各部分结果合并为一个结果
 */
public class DraftLockService implements IDraftLockService {

    private static final Log logger = LogFactory.getLog(DraftLockService.class);
    /** 占用（明细无操作类型） */
    private static final String OCCUPY = "";

    @Override
    public List<LockResult> lock(List<DraftLockInfo> infos, boolean strictMode) {
        logger.info("DraftLockService lock is start," + JSON.toJSONString(infos));
        // Keyed by source bill id so that several infos for the same bill collapse into one merged
        // result, in first-seen order.
        Map<Long, LockResult> results = new LinkedHashMap<>(8);
        for (DraftLockInfo info : infos) {
            // A separate transaction per info: one bill's failure rolls back only its own changes.
            try (TXHandle tx = TX.required()) {
                try {
                    LockResult result = lock(info, strictMode);
                    // Null means the info had nothing to do and adds no entry.
                    if (result != null) {
                        if (!result.isSuccess()) {
                            // Rolled back yet still merged, so the caller sees the failure.
                            tx.markRollback();
                        }
                        merge(results, info.getSourceBillId(), result);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("DraftLockService lock is error,sourceBillId:" + info.getSourceBillId() + "," + e.getMessage());
                    // In strict mode the exception escapes after the rollback and later infos are
                    // not processed. Otherwise it is only logged, and the info adds nothing to the
                    // results.
                    if (strictMode) {
                        throw e;
                    }
                }
            }
        }
        logger.info("DraftLockService lock is end," + JSON.toJSONString(results.values()));
        return new ArrayList<>(results.values());
    }

    @Override
    public List<LockResult> transfer(List<DraftLockInfo> infos, boolean strictMode) {
        logger.info("DraftLockService transfer is start," + JSON.toJSONString(infos));
        Map<Long, LockResult> results = new LinkedHashMap<>(8);
        for (DraftLockInfo info : infos) {
            // Infos without lines are skipped and produce no result.
            if (EmptyUtil.isEmpty(info.getLockSubInfoList())) {
                continue;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    // 上游单据按成交金额重新占用票据，不沿用业务单的流水
                    List<DraftAmountLockSubInfo> subs = new ArrayList<>(info.getLockSubInfoList().size());
                    List<Long> draftIds = new ArrayList<>(8);
                    for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
                        DraftAmountLockSubInfo copy = new DraftAmountLockSubInfo();
                        copy.setBillId(sub.getBillId());
                        // The log id is reset to 0, and only the bill id, deal amount and trade
                        // fields are copied; any line operate type is dropped.
                        copy.setBillLogId(0L);
                        copy.setDealAmount(sub.getDealAmount());
                        copy.setBillTrade(sub.getBillTrade());
                        copy.setBillTradeStatus(sub.getBillTradeStatus());
                        subs.add(copy);
                        draftIds.add(sub.getBillId());
                    }
                    // No operate type is passed, so the copied lines are handled as occupation.
                    LockResult result = LockDraftHelper.lockBills(copyOf(info, null, subs), strictMode);
                    if (result.isSuccess()) {
                        // 表头锁定方为业务单的票据，锁定方改回上游单据
                        moveHeadLock(draftIds, info.getTargetBillType(), info.getTargetBillId(),
                                info.getSourceBillType(), info.getSourceBillId());
                    } else {
                        tx.markRollback();
                    }
                    merge(results, info.getSourceBillId(), result);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("DraftLockService transfer is error,sourceBillId:" + info.getSourceBillId() + "," + e.getMessage());
                    if (strictMode) {
                        throw e;
                    }
                }
            }
        }
        logger.info("DraftLockService transfer is end," + JSON.toJSONString(results.values()));
        return new ArrayList<>(results.values());
    }

    /**
     * 处理一张占用方单据：明细按操作类型分组（明细未设置时取表头的操作类型），先释放/完成，后占用；
     * 无明细时按票据id锁定或释放表头；无事可做时返回null
     */
    private LockResult lock(DraftLockInfo info, boolean strictMode) {
        // The linked map keeps the order in which operate types first appear.
        Map<String, List<DraftAmountLockSubInfo>> groups = new LinkedHashMap<>(4);
        for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
            // Precedence is the line's own operate type, then the header's, then OCCUPY. Example:
            // a line with no type under a header with type X lands in group X.
            String type = EmptyUtil.isNoEmpty(sub.getOperateType()) ? sub.getOperateType()
                    : (EmptyUtil.isNoEmpty(info.getOperateType()) ? info.getOperateType() : OCCUPY);
            groups.computeIfAbsent(type, k -> new ArrayList<>(8)).add(sub);
        }
        List<LockResult> parts = new ArrayList<>(4);
        for (Map.Entry<String, List<DraftAmountLockSubInfo>> group : groups.entrySet()) {
            // Every non-occupation group goes to updateBills first, so those operations run before
            // new occupations in the same transaction.
            if (!OCCUPY.equals(group.getKey())) {
                parts.add(LockDraftHelper.updateBills(copyOf(info, group.getKey(), group.getValue()), strictMode));
            }
        }
        if (groups.containsKey(OCCUPY)) {
            // Occupation lines are locked in one call, after all updates.
            parts.add(LockDraftHelper.lockBills(copyOf(info, null, groups.get(OCCUPY)), strictMode));
        }
        if (EmptyUtil.isNoEmpty(info.getLockBillIdList())) {
            // 表头锁定：票据须未被锁定或已被本单锁定
            DraftLockInfo head = copyOf(info, info.getOperateType(), new ArrayList<>(0));
            // The head lock target is the source bill itself, and with no lines changeLockInfo
            // works only on the listed draft ids.
            head.setTargetBillId(info.getSourceBillId());
            head.setTargetBillType(info.getSourceBillType());
            head.setLockBillIdList(info.getLockBillIdList());
            LockDraftHelper.changeLockInfo(Collections.singletonList(head));
            // Head locking adds a success part without checking any outcome from changeLockInfo.
            parts.add(successOf(info));
        }
        if (EmptyUtil.isNoEmpty(info.getReleaseBillIdList())) {
            // 表头释放：只释放被本单锁定的票据
            moveHeadLock(info.getReleaseBillIdList(), info.getSourceBillType(), info.getSourceBillId(), null, null);
            // A null target means release, and only drafts whose lock owner is this source bill
            // change.
            parts.add(successOf(info));
        }
        if (parts.isEmpty()) {
            // Null lets callers skip this info entirely.
            return null;
        }
        // Starts as success and stays so unless a part that has a source id failed.
        LockResult result = successOf(info);
        for (LockResult part : parts) {
            // 未找到可处理流水的部分返回空结果，不视为失败
            if (EmptyUtil.isNoEmpty(part.getSourceBillId()) && !part.isSuccess()) {
                result.setSuccess(false);
            }
            // Maps from later parts overwrite earlier entries for the same draft id.
            result.getBillIdLogIdMap().putAll(part.getBillIdLogIdMap());
            result.getBillIdDiffAmountMap().putAll(part.getBillIdDiffAmountMap());
        }
        return result;
    }

    /**
     * 表头锁定方由（fromType, fromId）改为（toType, toId），toType为空时解除锁定
     */
    private void moveHeadLock(List<Long> draftIds, String fromType, Long fromId, String toType, Long toId) {
        // Loaded as cdm_draftbillf7 so the head lock owner fields can be read and set.
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        List<DynamicObject> changed = new ArrayList<>(drafts.length);
        for (DynamicObject draft : drafts) {
            if (Objects.equals(draft.getString("locksourcebilltype"), fromType) && fromId != null
                    && draft.getLong("locksourcebillid") == fromId) {
                // The owner check needs a non-null fromId because the long comparison unboxes it.
                // An empty target means release: isendorsepay false, owner type null and owner id
                // 0. Any other target sets isendorsepay true and writes the new owner.
                boolean release = EmptyUtil.isEmpty(toType);
                draft.set("isendorsepay", !release);
                draft.set("locksourcebilltype", release ? null : toType);
                draft.set("locksourcebillid", release ? 0L : toId);
                changed.add(draft);
            }
        }
        // Saved only when at least one draft changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies header fields only; the lock and release id lists are not copied, so parts built from
     * a copy never repeat head locking.
     */
    private static DraftLockInfo copyOf(DraftLockInfo info, String operateType, List<DraftAmountLockSubInfo> subs) {
        DraftLockInfo copy = new DraftLockInfo();
        copy.setSourceBillId(info.getSourceBillId());
        copy.setSourceBillType(info.getSourceBillType());
        copy.setBizBillNo(info.getBizBillNo());
        copy.setBillTrade(info.getBillTrade());
        copy.setBillTradeStatus(info.getBillTradeStatus());
        copy.setOperateType(operateType);
        copy.setDrawfail(info.isDrawfail());
        copy.setLockSubInfoList(subs);
        return copy;
    }

    /**
     * A success result tied to the source bill, used as the base that parts are merged into.
     */
    private static LockResult successOf(DraftLockInfo info) {
        LockResult result = new LockResult();
        result.setSourceBillId(info.getSourceBillId());
        result.setSuccess(true);
        return result;
    }

    private static void merge(Map<Long, LockResult> results, Long sourceBillId, LockResult part) {
        LockResult exist = results.get(sourceBillId);
        if (exist == null) {
            // The first part for a bill becomes the stored result and is stamped with that bill
            // id.
            part.setSourceBillId(sourceBillId);
            results.put(sourceBillId, part);
            return;
        }
        // An existing success turns false only for a failed part that has a source id. Example: an
        // existing true plus a failed part with source id 100 gives false, while a failed part
        // with an empty source id leaves it true.
        exist.setSuccess(exist.isSuccess() && (part.isSuccess() || EmptyUtil.isEmpty(part.getSourceBillId())));
        exist.getBillIdLogIdMap().putAll(part.getBillIdLogIdMap());
        exist.getBillIdDiffAmountMap().putAll(part.getBillIdDiffAmountMap());
    }
}
