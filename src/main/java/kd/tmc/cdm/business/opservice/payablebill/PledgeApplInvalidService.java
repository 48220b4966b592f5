/*
 * Invalidates selected pledge application entries and releases their draft amounts. process reads
 * a JSON set of draft ids from the operation variable "invalidDraftId" into a shared field.
 * getReleaseInfo reads that field to build one release request per bill and hands them to the
 * draft lock service in one batch. Only after that call and its failure check does process flag
 * the matching entries, recompute each bill's amount and save, so the field must be loaded before
 * getReleaseInfo runs.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PledgeApplInvalidService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PledgeApplInvalidService.class);
    /**
     * Replaced on every process call; getReleaseInfo filters entries against it, so it must be
     * assigned first.
     */
    private Set<Long> invalidDraftIdSet = new HashSet<>(16);
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("isinvalid");
        selector.add("amount");
        selector.add("entrys.billamt");
        selector.add("entrys.billlogid");

        selector.add("entrys");
        selector.add("draftbill");
        selector.add("billstatus");
        selector.add("creditlimited");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        invalidDraftIdSet = SerializationUtils.fromJsonString((String) this.getOperationVariable().get("invalidDraftId"), Set.class);
        //释放汇票额度
        List<DraftLockInfo> releaseInfoList = this.getReleaseInfo(dataEntities);
        // Release requests go out before any entry is changed, so the loop and save below run only
        // when the check on the results returns.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        LockDraftHelper.checkHasFail(lockResultList);
        for(DynamicObject data : dataEntities){
            DynamicObjectCollection entrysColl = data.getDynamicObjectCollection("entrys");
            // The amount is rebuilt from scratch. Entries whose draft is in the set are flagged
            // and left out, and entries flagged earlier are also skipped. For billamt 100, 200 and
            // 300, with the 200 draft in the set and the 300 entry already invalid, amount becomes
            // 100.
            BigDecimal newCrediAmount=BigDecimal.ZERO;
            for(DynamicObject entry : entrysColl){
                long draftId=entry.getDynamicObject("draftbill").getLong("id");
                if (invalidDraftIdSet.contains(draftId)){
                    entry.set("isinvalid",true);
                }else {
                    if(!entry.getBoolean("isinvalid")){
                        newCrediAmount=newCrediAmount.add(entry.getBigDecimal("billamt"));
                    }
                }
            }
            data.set("amount", newCrediAmount);
        }
        // One save stores both the entry flags and the new amounts.
        SaveServiceHelper.save(dataEntities);
        logger.info("afterProcess is end");
    }

    /**
     * Expects a non-empty array of one entity type, because the type name comes from the first
     * element and is used for every request.
     */
    private List<DraftLockInfo> getReleaseInfo(DynamicObject[] dataEntities) {
        String tradeBillType = dataEntities[0].getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        for (DynamicObject tradebill : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = tradebill.getLong("id");
            String billno = tradebill.getString("billno");
            draftLockInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
            draftLockInfo.setSourceBillType(tradeBillType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setBizBillNo(billno);
            draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
            // Only entries whose draft id is in the shared set are released; the others keep their
            // lock.
            DynamicObjectCollection entrysColl = tradebill.getDynamicObjectCollection("entrys");
            //失效的底稿
            List<DynamicObject> entrys= entrysColl.stream()
                    .filter(e -> invalidDraftIdSet.contains(e.getDynamicObject("draftbill").getLong("id")))
                    .collect(Collectors.toList());
            // A bill with no matching entries gets no request at all rather than an empty one.
            if (EmptyUtil.isEmpty(entrys))
                continue;
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill")
                    .getLong("id")).collect(Collectors.toList());
            // If two entries share a draft id, the first entry's amount and log id win, yet
            // lockDraftIds keeps both ids. For example, amounts 50 and 70 on one draft give two
            // sub-requests of 50 each.
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill")
                    .getLong("id"), o -> o.getBigDecimal("billamt"),(o1,o2)->o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill")
                            .getLong("id"), o -> o.getLong("billlogid"),
                    (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                // Every id in lockDraftIds is a key in both maps, so the fallbacks of 0 and zero
                // do not apply here.
                Long draftLogId=draftIdLogIdMap.get(lockDraftId)==null?0:draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount=draftIdDealAmountMap.get(lockDraftId)==null?BigDecimal.ZERO:draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                // Each sub-request repeats the parent's delete operation and pledge trade type.
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
            draftLockInfo.setLockSubInfoList(releaseSubInfoList);
            releaseInfoList.add(draftLockInfo);
        }
        return releaseInfoList;
    }
}
