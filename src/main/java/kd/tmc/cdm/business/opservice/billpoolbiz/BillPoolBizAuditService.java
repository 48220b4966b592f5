/*
 * Audits pool business bills that move draft bills into or out of a bill pool. process first turns
 * each bill's entry rows into release requests in getReleaseInfo and sends them to the draft lock
 * service. When auto allocation is on, drafts already listed on the given allocation bill are left
 * out of those requests. The lock results are checked for failures before anything else changes.
 * Then, per bill, process loads the referenced drafts, sets or clears their pool and pool-entry
 * time by business type, marks them unlocked and saves them. For move-out bills,
 * unlockPoolDraftBill then runs the unlock operation on any matching pool drafts that are still
 * locked.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 汇票池业务单审核
 */
public class BillPoolBizAuditService extends AbstractTmcBizOppService {
    /**
     * Fields loaded on each bill before process runs; getReleaseInfo reads the draft reference,
     * log id and amount from the entry rows.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("billpool");
        selector.add("e_draftbill");
        selector.add("draftbilllogid");
        selector.add("e_billamt");
        selector.add("businesstype");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Both operation variables arrive as strings; a missing autoallocation value becomes
        // false, because Boolean.parseBoolean returns false for null.
        String autoAllocationStr = (String) getOperationVariable().get("autoallocation");
        String allocationidStr = (String) getOperationVariable().get("allocationid");
        Map<Long, DynamicObject> draftIdAndEntryMap = new HashMap<>(8);
        // When an allocation bill id is passed, that bill's entry rows are indexed by draft id so
        // getReleaseInfo can tell which drafts it covers; otherwise the map stays empty.
        // Collectors.toMap has no merge function here, so two allocation rows with the same draft
        // throw IllegalStateException.
        if (EmptyUtil.isNoEmpty(allocationidStr)) {
            long allocationid = Long.parseLong(allocationidStr);
            DynamicObject allocBill = BusinessDataServiceHelper.loadSingle(allocationid, "cdm_draftallocation");
            DynamicObjectCollection entryEntity = allocBill.getDynamicObjectCollection("entryentity");
            draftIdAndEntryMap = entryEntity.stream().collect(Collectors.toMap(e -> e.getDynamicObject("e_draftbill").getLong("id"), e -> e));
        }
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        List<DraftLockInfo> releaseInfoList = getReleaseInfo(dynamicObjects, autoAllocation, draftIdAndEntryMap);
        // All release requests for the batch go to the lock service in one call, and the results
        // are checked for failures before any draft bill is modified.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        LockDraftHelper.checkHasFail(lockResultList);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Rows without a draft reference are dropped, so the id array can be shorter than the
            // entry.
            Long[] draftBillIds = entryEntity.stream().filter(row -> Objects.nonNull(row.get("e_draftbill"))).map(row -> (Long) row.getDynamicObject("e_draftbill").getPkValue()).toArray(Long[]::new);
            DynamicObject[] draftBillBaseDataArray = BusinessDataServiceHelper.load(draftBillIds, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            for (DynamicObject draftBillBaseData : draftBillBaseDataArray) {
                // Join bills attach each draft to the bill's pool and stamp the entry time with
                // the current time; every other business type detaches the draft by clearing both
                // fields.
                if (Objects.equals(dynamicObject.get("businesstype"), BizBusinessTypeEnum.JOIN.getValue())) {
                    draftBillBaseData.set("billpool", dynamicObject.getDynamicObject("billpool").getPkValue());
                    draftBillBaseData.set("intopooltime", new Date());
                } else {
                    draftBillBaseData.set("billpool", null);
                    draftBillBaseData.set("intopooltime", null);
                }
                // Whatever the type, the pool lock status is reset to unlocked and the locking org
                // is cleared.
                draftBillBaseData.set("poollockstatus", PoolLockStatusEnum.UNLOCK.getValue());
                draftBillBaseData.set("poollockorg", null);
            }
            // Drafts are saved through the save operation once per trade bill, before that bill's
            // pool-draft unlock runs.
            TmcOperateServiceHelper.execOperate("save", "cdm_draftbillf7", draftBillBaseDataArray, OperateOption.create());
            //如果是移出池操作，同步解锁内池线上池票据。
            unlockPoolDraftBill(dynamicObject, draftBillIds);
        }

    }

    /**
     * 如果是移出池操作，同步解锁内池线上池票据。
     */
    private void unlockPoolDraftBill(DynamicObject dynamicObject, Long[] draftBillIds) {
        // Only move-out bills reach the unlock. The query looks up pool draft records by the same
        // ids as the draft bills and keeps those whose status is locked; for example, ids 1, 2 and
        // 3 with only 2 locked yield just [2]. The operation is skipped when none are locked.
        if (Objects.equals(dynamicObject.get("businesstype"), BizBusinessTypeEnum.OUT.getValue())) {
            DynamicObjectCollection poolDraftBills = QueryServiceHelper.query("cdm_pooldraftbill", "id,poollockstatus", new QFilter[]{new QFilter("id", "in", draftBillIds)});
            Object[] lockPoolDraftBillIds = poolDraftBills.stream().filter(poolDraftBill -> Objects.equals(poolDraftBill.get("poollockstatus"), PoolLockStatusEnum.LOCK.getValue())).map(e -> e.getLong("id")).toArray();
            if (lockPoolDraftBillIds.length > 0) {
                TmcOperateServiceHelper.execOperate("pooldraftunlock", "cdm_pooldraftbill", lockPoolDraftBillIds, OperateOption.create());
            }
        }
    }

    /**
     * Builds one release request per trade bill, holding one sub-entry per draft row, each marked
     * with the complete operation type and the bill's business type. The source entity name is
     * taken from the first element, so the array must not be empty and every bill is treated as
     * that type.
     */
    private List<DraftLockInfo> getReleaseInfo(DynamicObject[] dataEntities, boolean autoAllocation, Map<Long, DynamicObject> draftIdAndEntryMap) {
        String tradeBillType = dataEntities[0].getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        for (DynamicObject tradebill : dataEntities) {
            String businesstype = tradebill.getString("businesstype");
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = tradebill.getLong("id");
            String billno = tradebill.getString("billno");
            draftLockInfo.setBillTrade(businesstype);
            draftLockInfo.setSourceBillType(tradeBillType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setBizBillNo(billno);
            draftLockInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
            DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entryentity");
            // Draft ids keep row order and duplicates, while the two maps below keep only the
            // first row's amount and log id for a repeated draft. A draft on two rows with amounts
            // 100 and 50 therefore yields two sub-entries that both carry 100.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> {
                        return v.getDynamicObject("e_draftbill").getLong("id");
                    },
                    o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> {
                        return v.getDynamicObject("e_draftbill").getLong("id");
                    },
                    o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                // With auto allocation on, drafts found on the allocation bill are left out of the
                // release.
                if (autoAllocation) {
                    DynamicObject allocEntry = draftIdAndEntryMap.get(lockDraftId);
                    if (EmptyUtil.isNoEmpty(allocEntry)) {
                        continue;
                    }
                }
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(businesstype);
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
            // A bill whose drafts were all skipped adds no request, so the returned list can be
            // shorter than the input or empty.
            if (EmptyUtil.isNoEmpty(releaseSubInfoList)) {
                draftLockInfo.setLockSubInfoList(releaseSubInfoList);
                releaseInfoList.add(draftLockInfo);
            }
        }
        return releaseInfoList;
    }
}
