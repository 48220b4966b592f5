/*
 * Releases draft-amount locks when trade bills created by a rejection (isrejectrefundgen) are
 * processed. For each such bill, handleSupperDraftBill loads its source trade bill and the drafts
 * in its entries. For each draft it checks three things: the draft points back to the source bill
 * through equaltradebillid; its upper draft (supperbillid) is in the source entries; and the
 * source entry's draft log has a child log and SUCCESS status. When all hold, it releases the
 * source bill's lock for that upper draft via getReleaseInfo. Last, it releases the locks held by
 * the rejection-generated bills themselves and fails if any of those releases fails.
 */
package kd.tmc.cdm.business.helper;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *贸融交易清单帮助类
 */
public class TradeBillHelper {
    /**
     * 处理拒收生成的交易清单：解锁来源出账交易清单中对应票据的金额，并解锁拒收生成的交易清单
     * @param dataEntities 交易清单
     */
    public static void handleSupperDraftBill(DynamicObject[] dataEntities) {
        //筛选出拒收后生成的交易清单
        HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities)
                .filter(v -> v.getBoolean("isrejectrefundgen"))
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o,
                        (o1, o2) -> o1, HashMap::new));
        // Nothing is released when no bill in the batch was created by a rejection.
        if(EmptyUtil.isEmpty(refundGenTradeBillMap) || refundGenTradeBillMap.size()==0){
            return;
        }

        // Source bill ids are collected into a set, so a source shared by several generated bills
        // is loaded only once.
        Set<Long> sourceBillIdSet=Arrays.stream(dataEntities).filter(v->v.getBoolean("isrejectrefundgen"))
                .map(x->x.getLong("sourcebillid")).collect(Collectors.toSet());
        DynamicObject[] sourceTradeBills=TmcDataServiceHelper.load(sourceBillIdSet.toArray(),EntityMetadataCache.getDataEntityType(
                "cdm_drafttradebill"));
        // A source id that occurs more than once keeps its first bill.
        HashMap<Long, DynamicObject> sourceTradeBillsMap = Arrays.stream(sourceTradeBills)
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o,
                (o1, o2) -> o1, HashMap::new));
        //遍历拒收后生成的交易清单
        for (Map.Entry<Long, DynamicObject> entry : refundGenTradeBillMap.entrySet()) {
            //当前拒收生成的其中一张交易清单
            DynamicObject refundGenTradeBill=entry.getValue();
            //拒收生成的交易清单的来源出账交易清单id
            Long sourceBillId=refundGenTradeBill.getLong("sourcebillid");
            //拒收生成的交易清单分录
            DynamicObjectCollection entrys=refundGenTradeBill.getDynamicObjectCollection("entrys");
            //拒收生成的当前交易清单分录中的票据id
            Set<Long> draftIdSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // The generated bill's drafts are loaded as cdm_draftbillf7 so that equaltradebillid
            // and supperbillid can be read.
            DynamicObject[] drafts=TmcDataServiceHelper.load(draftIdSet.toArray(),EntityMetadataCache.getDataEntityType(
                    "cdm_draftbillf7"));

            //拒收生成的交易清单  来源出账交易清单
            DynamicObject sourceTradeBill = sourceTradeBillsMap.get(sourceBillId);

            // The bill is skipped when its source id is missing or not positive, or when the
            // source bill could not be loaded. Within a source bill, a draft id repeated across
            // entries makes the toMap below throw IllegalStateException, because it has no merge
            // function.
            if(EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId>0 && EmptyUtil.isNoEmpty(sourceTradeBill)){
                //出账交易清单分录中的票据id
                Set<Long> supperDraftIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                        .map(x -> x.getDynamicObject("draftbill").getLong("id"))
                        .collect(Collectors.toSet());
                //出账交易清单分录中的票据日志id
                Set<Long> supperLogIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                        .map(o -> o.getLong("billlogid"))
                        .collect(Collectors.toSet());
                //出账交易清单分录票据id/票据日志id关系
                Map<Long, Long> draftIdAndBillLogIdMap = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                        .collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"),o -> o.getLong("billlogid")));
                QFilter idQf = new QFilter("id","in",supperLogIdSet);
                // Only logs that already have a child log (newchildlogid other than 0) are loaded;
                // the others count as missing below.
                QFilter newChildLogIdQf = new QFilter("newchildlogid","!=",0);
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
                        "id,bizstatus,draftid,splitedsubbillid,newchildlogid",
                        new QFilter[]{
                                idQf,
                                newChildLogIdQf
                        });

                //已生成子日志的票据日志
                HashMap<Long, DynamicObject> draftLogsMap = Arrays.stream(draftLogArr)
                        .collect(Collectors.toMap(v -> v.getLong("id"), o -> o,
                                (o1, o2) -> o1, HashMap::new));
                for(DynamicObject draft:drafts){
                    //贸融交易清单id
                    Long equalTradeBillId = draft.getLong("equaltradebillid");
                    //上级票据id
                    Long supperBillId = draft.getLong("supperbillid");
                    //上级票据对应的票据日志id
                    Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
                    // The draft is skipped when its upper draft has no log id in the source
                    // entries, or when that log id is not positive.
                    if(!EmptyUtil.isNoEmpty(billLogId) || !(billLogId > 0)){
                        continue;
                    }
                    //票据日志
                    DynamicObject draftLog = draftLogsMap.get(billLogId);
                    //判断票据日志是否存在并且流转成功
                    if(EmptyUtil.isEmpty(draftLog) )
                        continue;

                    // All three checks must hold before the source bill's amount for this upper
                    // draft is released.
                    if(sourceBillId.compareTo(equalTradeBillId)==0 && supperDraftIdSet.contains(supperBillId) &&
                            StringUtils.equals(draftLog.getString("bizstatus"),LogBizStatusEnum.SUCCESS.getValue())){
                        //汇票出账金额的解锁信息
                        List<DraftLockInfo> releaseInfoList=getReleaseInfo(sourceTradeBill,supperBillId);
                        // Each passing draft triggers its own release call, scoped to one upper
                        // draft of the source bill.
                        DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                    }
                }
            }
        }
        // After the source amounts are handled, the generated bills' own locks are released
        // together.
        List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(new ArrayList<>(refundGenTradeBillMap.values()));
        if (EmptyUtil.isNoEmpty(releaseInfoList)) {
            List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
            // A failed release result makes checkHasFail stop the operation.
            LockDraftHelper.checkHasFail(releaseResultList);
        }


    }

    /**
     * Builds one CANCELCOMPLETE release request for the given trade bill, holding a sub-request
     * for each entry whose draft id equals draftBillId. When no entry matches, the request carries
     * an empty sub-list.
     */
    public  static List<DraftLockInfo>  getReleaseInfo(DynamicObject tradeBill,Long draftBillId) {
        String tradeBillType = tradeBill.getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        long tradeBillId = tradeBill.getLong("id");
        String billno = tradeBill.getString("billno");
        draftLockInfo.setSourceBillType(tradeBillType);
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setBizBillNo(billno);
        draftLockInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");


        List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
        // If the same draft appears in several entries, both maps keep the first entry's amount
        // and log id.
        HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
                .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"),
                        (o1, o2) -> o1, HashMap::new));
        HashMap<Long, Long> draftIdLogIdMap = entrys.stream()
                .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
                        o -> o.getLong("billlogid"),
                        (o1, o2) -> o1, HashMap::new));
        List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);

        for (Long lockDraftId : lockDraftIds) {
            // Entries are matched by value with compareTo rather than by Long identity. With entry
            // drafts [7, 8, 7] and draftBillId 7, two sub-requests are created, both using the
            // first entry's billamt and billlogid.
            if(draftBillId.compareTo(lockDraftId)==0){
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                // A missing log id becomes 0 and a missing amount becomes zero, so the sub-request
                // is never given null values.
                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
        }
        draftLockInfo.setLockSubInfoList(releaseSubInfoList);
        releaseInfoList.add(draftLockInfo);
        return releaseInfoList;
    }
}
