/*
 * For each change bill, finds the trade bill by tradebillno and copies its lock log and entry id
 * onto every outgoing draft row. It then locks the incoming drafts that have no log yet under the
 * trade bill's id and writes the new log ids back. Trade bills are loaded in one query for all
 * change bills. Locking runs once per change bill in strict mode, which per the lock interface
 * throws on error.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 交易流水换票保存：被换票据带出业务处理单分录上的占用流水，换入票据以业务处理单的名义按换入金额占用并回填流水，
 * 审核时换入票据的流水随分录换到业务处理单上
 */
public class TradeBillChangeSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradebillno");
        selector.add("tradetype");
        selector.add("havechange_entry");
        selector.add("draftbill");
        selector.add("billamt");
        selector.add("billlogid");
        selector.add("bechange_entry");
        selector.add("b_draftbill");
        selector.add("b_billlogid");
        selector.add("b_tradeentryid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Object[] tradeNos = Arrays.stream(dataEntities).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        // Only id, bill number and each entry's draft and log id are loaded; duplicate bill
        // numbers would make toMap throw IllegalStateException.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(TmcDataServiceHelper.load("cdm_drafttradebill",
                "id,billno,entrys.draftbill,entrys.billlogid", new QFilter[]{new QFilter("billno", "in", tradeNos)}))
                .collect(Collectors.toMap(tradeBill -> tradeBill.getString("billno"), Function.identity()));
        for (DynamicObject changeBill : dataEntities) {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));
            if (tradeBill == null) {
                // 换入票据以业务处理单的名义占用，找不到业务处理单不能保存
                throw new KDBizException(String.format(ResManager.loadKDString("交易流水单%s不存在。", "TradeBillChangeSaveService_0",
                        "tmc-cdm-business"), changeBill.getString("tradebillno")));
            }
            // 被换票据：业务处理单分录上的占用流水
            for (DynamicObject beChangeEntry : changeBill.getDynamicObjectCollection("bechange_entry")) {
                for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                    // Matched by draft id; if several trade entries hold the same draft, the last
                    // one's log and entry id are kept.
                    if (entry.getDynamicObject("draftbill").getLong("id") == beChangeEntry.getDynamicObject("b_draftbill").getLong("id")) {
                        beChangeEntry.set("b_billlogid", entry.getLong("billlogid"));
                        beChangeEntry.set("b_tradeentryid", entry.getPkValue());
                    }
                }
            }
            // 换入票据：尚未占用的按换入金额占用
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(changeBill.getString("tradetype"));
            // The lock is taken in the trade bill's name, so the new log ids are later looked up
            // by the trade bill id, not the change bill id.
            draftLockInfo.setSourceBillId(tradeBill.getLong("id"));
            draftLockInfo.setSourceBillType("cdm_drafttradebill");
            draftLockInfo.setBizBillNo(tradeBill.getString("billno"));
            for (DynamicObject haveChangeEntry : changeBill.getDynamicObjectCollection("havechange_entry")) {
                // A zero log id means the row was never locked; rows that already hold a log are
                // skipped, so saving again does not lock them twice.
                if (haveChangeEntry.getLong("billlogid") == 0L) {
                    // Uses the incoming row's billamt as the lock amount, with a null operate
                    // type.
                    draftLockInfo.getLockSubInfoList().add(TradeBillSaveService.subInfo(haveChangeEntry.getDynamicObject("draftbill").getLong("id"),
                            haveChangeEntry, changeBill.getString("tradetype"), null));
                }
            }
            // Nothing new to lock, so no lock call is made for this change bill.
            if (draftLockInfo.getLockSubInfoList().isEmpty()) {
                continue;
            }
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(Arrays.asList(draftLockInfo), true);
            LockDraftHelper.checkHasFail(lockResultList);
            for (DynamicObject haveChangeEntry : changeBill.getDynamicObjectCollection("havechange_entry")) {
                Long billLogId = LockDraftHelper.findBillLogIdFromResult(lockResultList,
                        haveChangeEntry.getDynamicObject("draftbill").getLong("id"), tradeBill.getLong("id"));
                // Only rows still without a log get one, so an existing log is never replaced.
                if (billLogId != null && haveChangeEntry.getLong("billlogid") == 0L) {
                    haveChangeEntry.set("billlogid", billLogId);
                }
            }
        }
    }
}
