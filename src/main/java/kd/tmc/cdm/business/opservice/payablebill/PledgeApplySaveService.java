/*
 * Before a pledge-pool application is saved, builds one lock request per bill and sends the whole
 * batch to the draft lock service, then writes the returned log ids back onto the entries. Each
 * request has lock sub-entries for the drafts on the bill's valid entries and release sub-entries
 * for drafts that were on the stored copy but are no longer on it. process must call
 * getLockAndReleaseInfo first. Results are matched to bills by source bill id, so each bill id in
 * the batch must be unique. Any failed lock aborts the save with a business exception.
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
 * description:质押池申请单-保存插件
 */
public class PledgeApplySaveService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PledgeApplySaveService.class);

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

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DraftLockInfo> lockAndReleaseInfoList = this.getLockAndReleaseInfo(dataEntities);
        // Every bill's lock and release sub-entries go out in one call, so the results come back
        // together for the whole batch.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
        // An empty result list skips both the failure check and the write-back, so the save goes
        // on with entries unchanged.
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            // A single failed result fails the whole batch: the exception is thrown before any
            // entry gets a log id.
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "PledgeApplySaveService_0", "tmc-cdm-business", new Object[0]));
            }
            // 占用更新日志id
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (final DynamicObject data : dataEntities) {
                long payBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    // The result is looked up by the bill's id and the log id by the entry's draft
                    // id, which is how one bill-level result reaches each of its entries.
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // Only a non-empty log id is written, so an entry whose draft is missing
                        // from the returned map keeps its current billlogid.
                        if (EmptyUtil.isNoEmpty(billLogId) && success){
                            entry.set("billlogid",billLogId);
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取占用源单和源单分录，释放源单和源单分录信息，构造lockInfo
     *
     * @param dataEntities 单据动态对象
     * @return 每张单据的占用及释放信息
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {

        //获取前端接口数据：获取占用源单和源单分录，构造lockInfo
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // The first entity's type is used for the whole batch, so the array must not be empty and
        // all bills are taken to be of one type.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        // 源单类型
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Reloads the stored copies of the bills, which hold the entries as they were before this
        // edit. A bill that is not yet in the database has no stored copy, so it gets lock entries
        // only.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            //构造lockInfo,需要确保单据id唯一
            draftLockInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            //1、占用信息，以单据id为维度，即同一张单据上的占用可以合并维度，从前端ui模型中获取动态对象，全给set上去获取即可
            DynamicObjectCollection entrysAll = data.getDynamicObjectCollection("entrys");
            // Entries flagged isinvalid take no part in locking or releasing.
            List<DynamicObject> entrys = entrysAll.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
            // 有效的占用源单分录id集合
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            //有效的占用源单分录
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // A draft with no stored log id is sent with 0.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                //新增日志时，使用默认值“流转中”
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);

            //2、释放信息，多适用于修改场景，如果分录发生变更，如删除、新行变更，这里需要拿到其更新前的值出来，即进行释放
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysFromDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<DynamicObject> entrysDB = entrysFromDB.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
                // 有效的占用源单分录id集合
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                //有效的占用源单分录
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

                // 释放：源单分录id集合取新增的源单分录id集合的差集
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // Release is the difference between the stored drafts and the current ones.
                    // For example, with stored {1,2,3} and current {2,3,4}, draft 1 is released;
                    // drafts 2, 3 and 4 are already in the lock list.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0 : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        // The DELETE operate type is what marks a sub-entry as a release; lock
                        // sub-entries leave the operate type unset.
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Releases are appended to the same list as the locks, so one request per bill
                // carries both.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }

}
