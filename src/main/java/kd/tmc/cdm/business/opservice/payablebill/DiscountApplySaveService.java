/*
 * Turns each bill into a draft lock request and applies it. getLockAndReleaseInfo compares the
 * bill's valid entries with those of its stored copy. It builds lock sub-entries for the current
 * drafts and release sub-entries for drafts no longer present. process sends all requests to the
 * draft lock service in one call. If any lock fails, the operation throws; otherwise each entry's
 * billlogid is filled from the log id the service returned for its draft.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 商票贴现 保存后
 */
public class DiscountApplySaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(DiscountApplySaveService.class);


    /**
     * Extends the parent's field list with the entry fields read below (draft, amount, log id,
     * invalid flag) and the bill number, so they are loaded before process runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("isinvalid");
        selector.add("entrys.billamt");
        selector.add("entrys.billlogid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 占用、释放信息
        List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(dataEntities);
        // The lock call gets one request per bill, mixing new occupations and releases. Any result
        // marked unsuccessful aborts the whole operation with an exception, so no log ids are
        // written back for any bill.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList,true);
        if (EmptyUtil.isNoEmpty(lockResultList)){
            // 锁定失败处理
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)){
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。","DiscountApplySaveService_0","tmc-cdm-business",new Object[0]));
            }
            // 锁定成功的数据回填日志id
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (DynamicObject data : dataEntities) {
                long paybillid = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                // Every entry, including invalid ones, is looked up. An entry only gets a log id
                // when the result's map holds one for its draft, so an entry whose draft has no
                // log id keeps its current value.
                for (DynamicObject entry : entrys){
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    LockResult lockResult = tradeIdAndDyMap.get(paybillid);
                    if (EmptyUtil.isNoEmpty(lockResult)){
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && success){
                            entry.set("billlogid",billLogId);
                        }
                    }
                }
            }

        }

    }

    /**
     * 业务数据结构转换成通用结构
     * @param dataEntities 当前业务单据数据
     * @return 通用服务结构数据
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        // Builds one DraftLockInfo per bill: lock sub-entries for the current valid entries,
        // followed by release sub-entries for drafts the stored copy has but the current bill no
        // longer has.
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // The entity type and its name are taken from the first bill and applied to every bill, so
        // the batch is expected to share one type and to be non-empty.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Reloads the stored copies of the same bills by id; a bill with no stored copy gets no
        // release sub-entries.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)){
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"),e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            DynamicObjectCollection entrysColl = data.getDynamicObjectCollection("entrys");
            // Only entries not flagged invalid are locked; the same filter is applied to the
            // stored entries further down.
            List<DynamicObject> entrys = entrysColl.stream().filter(e -> !e.getBoolean("isinvalid"))
                    .collect(Collectors.toList());
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            // If one draft appears on two valid entries, the merge keeps the first entry's amount
            // and log id, e.g. amounts 100 and 200 for one draft give 100. lockDraftIds still
            // lists that draft twice, so two sub-entries are built.
            HashMap<Long,BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // A missing log id becomes 0 and a missing amount becomes zero, so each sub-entry
                // is fully populated. Lock sub-entries carry the in-process status and the
                // discount trade type.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO: draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);

            // 释放占用逻辑
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)){
                DynamicObjectCollection entrysFromDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<DynamicObject> entrysDB = entrysFromDB.stream().filter(e -> !e.getBoolean("isinvalid"))
                        .collect(Collectors.toList());
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                HashMap<Long,BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // Release is the stored set minus the current set: current drafts A and B with
                    // stored drafts A and C release only C. The release uses C's stored amount and
                    // log id and the delete operate type.
                    if (!lockDraftIds.contains(lockDraftIdDB)){
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0 : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO: draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Release sub-entries are appended to the same list, so a single lock call both
                // occupies and frees drafts for the bill.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }


            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }


}
