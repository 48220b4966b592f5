/*
 * Releases the draft amount locks held by pledge applications being deleted. For each bill it
 * builds a DraftLockInfo tagged PLEDGE with DELETE type, covering every entry not flagged
 * isinvalid. The whole list then goes to the lock service in one call and the results are checked.
 * The bills themselves are neither changed nor saved here.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class PledgeApplyDeleteService extends AbstractTmcBizOppService{

    private static Log logger = LogFactory.getLog(PledgeApplyDeleteService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("entrys.billamt");
        selector.add("entrys.billlogid");
        selector.add("billno");
        selector.add("isinvalid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //释放汇票额度
        List<DraftLockInfo> releaseInfoList = this.getReleaseInfo(dataEntities);
        // All bills' release requests go in one lock call; checkHasFail then inspects the returned
        // results, and process does nothing else.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        LockDraftHelper.checkHasFail(lockResultList);
    }

    /**
     * dataEntities must be non-empty, since the source bill type comes from the entity name of its
     * first element and is applied to every bill.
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

            DynamicObjectCollection entrysAll = tradebill.getDynamicObjectCollection("entrys");
            //解锁所有未失效的底稿
            List<DynamicObject> entrys=entrysAll.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
            // A bill whose entries are all invalid still gets a DraftLockInfo, with an empty
            // sub-info list.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill")
                    .getLong("id")).collect(Collectors.toList());
            // If one draft sits on two entries, the merge keeps the first entry's amount and log
            // id, while lockDraftIds lists the draft twice, so two identical sub-infos are built.
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill")
                    .getLong("id"), o -> o.getBigDecimal("billamt"),(o1,o2)->o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill")
                    .getLong("id"), o -> o.getLong("billlogid"),
                    (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                // Falls back to log id 0 and a zero amount when a draft has no map value.
                Long draftLogId=draftIdLogIdMap.get(lockDraftId)==null?0:draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount=draftIdDealAmountMap.get(lockDraftId)==null?BigDecimal.ZERO:draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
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
