/*
 * Handles an electronic bill collection that came back as failed. It finds the collection trade
 * bills still in progress that contain the receivable bill and marks that bill's entries as
 * failed. It then recalculates each trade bill's header status and saves them all in one call. A
 * query first collects matching ids, which are then loaded as full objects so their entry
 * collections can be edited.
 */
package kd.tmc.cdm.business.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 电票回写汇票理单：电票托收被退回（银行失败）时，处理中的托收业务处理单对应明细置为交易失败
 */
public class ElcDraftBillWriteBackDraftBill {

    private static final Log logger = LogFactory.getLog(ElcDraftBillWriteBackDraftBill.class);

    /**
     * 校验应收票据是否在处理中的托收业务处理单上，是则回写托收失败
     * @param receivableBillId 应收票据id
     */
    public static void validateAndWriteBack(Long receivableBillId) {
        // Selects trade bills of collection type whose header is still handling and whose
        // billstatus is not "H", restricted to those with an entry pointing at this receivable
        // bill.
        QFilter filter = new QFilter("entrys.draftbill.id", "=", receivableBillId);
        filter.and("tradetype", "=", DraftTradeTypeEnum.COLLECT.getValue());
        filter.and("draftbilltranstatus", "=", DraftTranStatusEnum.HANDLEING.getValue());
        filter.and("billstatus", "!=", "H");
        // distinct() drops repeated ids, so a trade bill matched through more than one entry is
        // loaded only once.
        Object[] tradeBillIds = QueryServiceHelper.query("cdm_drafttradebill", "id", filter.toArray()).stream()
                .map(row -> row.get("id")).distinct().toArray();
        DynamicObject[] tradeBills = TmcDataServiceHelper.load(tradeBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // With no matching ids nothing is loaded, so the method logs and returns without saving
        // anything.
        if (tradeBills.length == 0) {
            logger.info("ElcDraftBillWriteBackDraftBill no collect tradebill,receivableBillId:" + receivableBillId);
            return;
        }
        for (DynamicObject tradeBill : tradeBills) {
            boolean hasSuccess = false;
            boolean hasHandling = false;
            // Every entry is scanned, not just the matched one, because the header status depends
            // on all entry statuses after this bill's entries are set to failing.
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                if (draftBill != null && receivableBillId.equals(draftBill.getPkValue())) {
                    entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                }
                String transtatus = entry.getString("transtatus");
                hasSuccess |= DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                hasHandling |= DraftTranStatusEnum.HANDLEING.getValue().equals(transtatus);
            }
            // 明细仍有处理中的保持处理中；否则按是否有成功明细置为部分成功或交易失败
            if (!hasHandling) {
                // Example: entries {this bill → failing, another → success} give porsuccess;
                // {failing, handleing} leave the header handling; {failing} alone gives failing.
                // electag is reset to "0" only when the header leaves handling.
                tradeBill.set("draftbilltranstatus", hasSuccess ? DraftTranStatusEnum.PORSUCCESS.getValue() : DraftTranStatusEnum.FAILING.getValue());
                tradeBill.set("electag", "0");
            }
            logger.info("ElcDraftBillWriteBackDraftBill tradebill:" + tradeBill.getString("billno") + ",status:" + tradeBill.getString("draftbilltranstatus"));
        }
        // Every loaded bill is saved, including those whose header stayed handling, since their
        // entry status was still changed.
        SaveServiceHelper.save(tradeBills);
    }
}
