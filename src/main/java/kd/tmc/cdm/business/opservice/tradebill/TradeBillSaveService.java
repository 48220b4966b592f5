/*
 * Splits the saved trade bills into two groups. Bills that LockDraftHelper returns as not-change
 * bills get one lock request each. Each request lists every entry's draft at its billamt, plus
 * releases for drafts removed since the stored version; the returned log ids are written back to
 * the entries. The other bills already in the database get change lock info from the helper and go
 * through transfer first. Both calls use strict mode, and results are checked before any entry is
 * written.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单保存：票据未被来源单据占用的业务单（手工、应收/应付票据、出纳、托收及本票据池间接分票生成的）
 * 按分录转让金额占用票据并回填占用流水，已移除的分录释放占用；其余已保存过的业务单重新保存时换锁
 */
public class TradeBillSaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillSaveService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("billamt");
        selector.add("billlogid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("tradetype");
        selector.add("company");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads the first bill, so the call expects at least one bill.
        logger.info("TradeBillSaveService is start:" + dataEntities[0].getString("billno"));
        List<DynamicObject> notChangeTradeBills = LockDraftHelper.getNotChangeTradeBills(dataEntities);
        // 票据由来源单据占用且已保存过的业务单，重新保存时按变更换锁
        DynamicObject[] savedBills = Arrays.stream(dataEntities).filter(e -> !notChangeTradeBills.contains(e)
                && TmcDataServiceHelper.exists(e.getLong("id"), "cdm_drafttradebill")).toArray(DynamicObject[]::new);
        if (savedBills.length > 0) {
            List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(savedBills);
            if (EmptyUtil.isNoEmpty(changeLockInfoList)) {
                // Strict mode: per the interface an error throws here, before the other group is
                // locked.
                LockDraftHelper.checkHasFail(DraftLockServiceFactory.getService().transfer(changeLockInfoList, true));
            }
        }
        if (EmptyUtil.isEmpty(notChangeTradeBills)) {
            return;
        }
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(getLockAndReleaseInfo(notChangeTradeBills), true);
        LockDraftHelper.checkHasFail(lockResultList);
        // 占用成功的回填流水id
        for (DynamicObject data : notChangeTradeBills) {
            for (DynamicObject entry : data.getDynamicObjectCollection("entrys")) {
                Long billLogId = LockDraftHelper.findBillLogIdFromResult(lockResultList,
                        entry.getDynamicObject("draftbill").getLong("id"), data.getLong("id"));
                // An entry whose draft has no log in the results keeps its existing billlogid.
                if (EmptyUtil.isNoEmpty(billLogId)) {
                    entry.set("billlogid", billLogId);
                }
            }
        }
    }

    /**
     * 分录票据按转让金额占用（已有流水的按金额变更），库中有而分录已移除的票据释放
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(List<DynamicObject> dataEntities) {
        Object[] ids = dataEntities.stream().map(e -> e.getLong("id")).toArray();
        // Stored versions are loaded with the first bill's type; a bill not stored yet has no map
        // entry and so releases nothing.
        Map<Long, DynamicObject> tradeBillDBMap = Arrays.stream(TmcDataServiceHelper.load(ids, dataEntities.get(0).getDynamicObjectType()))
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        for (DynamicObject data : dataEntities) {
            String tradeType = data.getString("tradetype");
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(data.getLong("id"));
            draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(data.getString("billno"));
            // Records the drafts still present so the stored entries can be compared against them.
            Map<Long, DynamicObject> draftIdEntryMap = new HashMap<>(8);
            for (DynamicObject entry : data.getDynamicObjectCollection("entrys")) {
                long draftId = entry.getDynamicObject("draftbill").getLong("id");
                draftIdEntryMap.put(draftId, entry);
                // Null operate type; the entry's billlogid is 0 for a new row and set for a row
                // locked on an earlier save.
                draftLockInfo.getLockSubInfoList().add(subInfo(draftId, entry, tradeType, null));
            }
            DynamicObject tradeBillDB = tradeBillDBMap.get(data.getLong("id"));
            if (tradeBillDB != null) {
                for (DynamicObject entryDB : tradeBillDB.getDynamicObjectCollection("entrys")) {
                    long draftId = entryDB.getDynamicObject("draftbill").getLong("id");
                    // Example: stored entries A and B with current entries B and C give sub infos
                    // for B and C from the current rows, plus a DELETE for A that carries A's
                    // stored log id and amount.
                    if (!draftIdEntryMap.containsKey(draftId)) {
                        draftLockInfo.getLockSubInfoList().add(subInfo(draftId, entryDB, tradeType, OperateTypeEnum.DELETE.getValue()));
                    }
                }
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }

    /**
     * Shared with TradeBillChangeSaveService; every sub info gets the PROCESS status, with amount
     * and log id taken from the given entry.
     */
    static DraftAmountLockSubInfo subInfo(long draftId, DynamicObject entry, String tradeType, String operateType) {
        DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
        subInfo.setBillId(draftId);
        subInfo.setBillLogId(entry.getLong("billlogid"));
        subInfo.setDealAmount(entry.getBigDecimal("billamt"));
        subInfo.setBillTrade(tradeType);
        subInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
        subInfo.setOperateType(operateType);
        return subInfo;
    }
}
