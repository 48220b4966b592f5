/*
 * Registers received electronic drafts as receivable drafts, one StorageResult per loaded
 * electronic bill, in load order. Each bill must be a receive draft that is not destroyed or
 * returned, and must win a per-bill mutex. Its work then runs inside a transaction: find an
 * existing receivable (linked id, source id, or same number and sub-range), or build a new one
 * only for drafts held after sign-in. Next it copies the status fields, saves, and links the
 * electronic bill back to the receivable. Finally, when the electronic trade has a bank result,
 * handOnTradeBill updates the waiting trade bill. An exception rolls back the current bill's
 * transaction and is rethrown, which ends the loop for the remaining bills.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.StorageRecBillTxService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 收票登记入库服务：按收到的电子票据生成或更新应收票据（真实库存关系、电子票据库存）
 */
public class RecEleBillStorageService {

    private static final Log logger = LogFactory.getLog(RecEleBillStorageService.class);
    /**
     * 锁标识
     */
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * 电子票据入库为应收票据，每张电子票据返回一个结果
     * @param eleBillIds 电子票据id集
     * @param company 持票组织
     */
    public static List<StorageResult> storage(List<Long> eleBillIds, DynamicObject company) {
        // The ids are logged before validation, so a null or empty call is also recorded.
        logger.info("RecEleBillStorageService.storage eleBillIds = {}", JSON.toJSONString(eleBillIds));
        if (eleBillIds == null || eleBillIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Sized to the input, but results follow the loaded bills; ids that load nothing get no
        // result.
        List<StorageResult> storageResults = new ArrayList<>(eleBillIds.size());
        DynamicObject[] eleBills = TmcDataServiceHelper.load(eleBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        for (DynamicObject eleBill : eleBills) {
            StorageResult sr = new StorageResult();
            // The result is added before any check, so every skip path below still leaves its
            // error result in the list.
            storageResults.add(sr);
            // 付票、作废、退回的电票不入库
            if (!ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(eleBill.getString("rptype"))
                    || EleDraftBillStatusEnum.DESTROY.getValue().equals(eleBill.getString("ticketstatus"))
                    || "1".equals(eleBill.getString("backflag"))) {
                // The check above rejects payable drafts, destroyed tickets and returned bills
                // (backflag "1"), skipping them with a message naming the bill number.
                sr.setErrMsg(String.format(ResManager.loadKDString("电子票据“%s”不是可入库的收票。", "RecEleBillStorageService_1", "tmc-cdm-business"),
                        eleBill.getString("billno")));
                continue;
            }
            // The mutex key is the electronic bill id. A failed request skips only this bill, with
            // error code BILL_MUTEX_LOCK, and never reaches the finally that releases it.
            String eleBillIdStr = String.valueOf(eleBill.getLong("id"));
            if (!MutexServiceHelper.request(eleBillIdStr, "cdm_electronicbill", STORAGE_OP_KEY)) {
                sr.setErrCode("BILL_MUTEX_LOCK");
                sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0", "tmc-cdm-business"));
                continue;
            }
            // Each bill runs in its own TX.required scope, closed by try-with-resources. The outer
            // finally releases the mutex on every path: success, skip or exception.
            try (TXHandle tx = TX.required()) {
                try {
                    // An explicit company overrides the holding company recorded on the electronic
                    // bill.
                    DynamicObject holder = company == null ? eleBill.getDynamicObject("company") : company;
                    DynamicObject recBill = findRecBill(eleBill, holder);
                    boolean isNew = recBill == null;
                    // 只有签收后本组织持有的票据新建应收票据；其他结果（背书中、贴现、保证等）只更新电票关联的票据
                    if (isNew && !isHeldAfterSignIn(eleBill)) {
                        sr.setErrMsg(String.format(ResManager.loadKDString("电子票据“%s”没有关联的应收票据，且不是签收后持有的票据，不入库。",
                                "RecEleBillStorageService_2", "tmc-cdm-business"), eleBill.getString("billno")));
                        continue;
                    }
                    if (isNew) {
                        recBill = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
                        buildNewRecBill(recBill, eleBill, holder);
                        // The number is generated after the bill is filled, so the code rule
                        // receives a populated object.
                        recBill.set("billno", CodeRuleHelper.generateNumber("cdm_receivablebill", recBill, null, null));
                    }
                    // 电票状态
                    recBill.set("eledraftstatus", eleBill.getString("ticketstatus"));
                    recBill.set("eledraftstatusnew", eleBill.getString("notestatus"));
                    recBill.set("elccirculatestatus", eleBill.getString("cirstatus"));
                    recBill.set("sourcebillid", eleBill.getLong("id"));
                    // 电票交易有了结果：票据不再处于电票处理中
                    String tranStatus = tranStatusOf(eleBill);
                    // Without a bank result the existing transaction status is left as it is; a
                    // new bill keeps the SUCCESS set while it was built.
                    if (tranStatus != null) {
                        recBill.set("draftbilltranstatus", tranStatus);
                    }
                    // The receivable is saved first so its id and number exist for the back-link
                    // written onto the electronic bill below.
                    TmcDataServiceHelper.save(new DynamicObject[]{recBill});
                    // 电票关联应收票据
                    eleBill.set("sourceid", recBill.getLong("id"));
                    eleBill.set("sourcenumber", recBill.getString("billno"));
                    TmcDataServiceHelper.save(new DynamicObject[]{eleBill});
                    sr.setSuccess(true);
                    sr.setBillId(recBill.getLong("id"));
                    sr.setBillNo(recBill.getString("billno"));
                    // Runs inside the same transaction, so an exception here also rolls back both
                    // saves above.
                    handOnTradeBill(eleBill, recBill.getLong("id"), tranStatus);
                    logger.info("RecEleBillStorageService.storage eleBillId = {},recBillId = {},isNew = {}", eleBillIdStr, recBill.getLong("id"), isNew);
                } catch (Exception e) {
                    // The rollback covers only this bill's scope. Rethrowing stops the loop, so
                    // later bills are not processed and no result list is returned.
                    tx.markRollback();
                    logger.error("RecEleBillStorageService.storage eleBillId = " + eleBillIdStr + " error:", e);
                    throw e;
                }
            } finally {
                MutexServiceHelper.release(eleBillIdStr, "cdm_electronicbill", STORAGE_OP_KEY);
            }
        }
        return storageResults;
    }

    /**
     * 签收后本组织持有的电票：在持（线下签收、签收成功、在持查询、盘点生成），且没有签收以外的交易
     */
    private static boolean isHeldAfterSignIn(DynamicObject eleBill) {
        // An empty trade type or a sign-in counts; any other trade, such as an endorsement, does
        // not qualify even when the bill is in the held category.
        String tradeType = eleBill.getString("tradetype");
        return EleDraftExistCatEnum.HOLD.getValue().equals(eleBill.getString("querydrafttype"))
                && (EmptyUtil.isEmpty(tradeType) || ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType));
    }

    /**
     * 电票交易结果对应的票据交易状态：交易成功、交易失败；没有结果时为 null
     */
    private static String tranStatusOf(DynamicObject eleBill) {
        // Maps bank success to SUCCESS and bank failure to FAILING. Any other ebstatus, including
        // null, gives null, which means no result yet.
        String ebStatus = eleBill.getString("ebstatus");
        return EbStatus.BANK_SUCCESS.getName().equals(ebStatus) ? DraftTranStatusEnum.SUCCESS.getValue()
                : EbStatus.BANK_FAIL.getName().equals(ebStatus) ? DraftTranStatusEnum.FAILING.getValue() : null;
    }

    /**
     * 等待该票据交易结果的电票业务处理单：写回分录的交易状态，交给最终一致性服务更新单据的电票状态，明细全部成功时完成
     */
    private static void handOnTradeBill(DynamicObject eleBill, long recBillId, String tranStatus) {
        // A bill with no bank result cannot finish any trade, so no lookup is made.
        if (tranStatus == null) {
            return;
        }
        // The filter looks for a trade bill that has an entry for this receivable with an amount
        // equal to the electronic bill's locamt, is not a repayment, is not in status "S", is
        // electronic, and is still handling. queryOne takes a single match.
        QFilter qFilter = new QFilter("entrys.draftbill.id", "=", recBillId);
        qFilter.and(new QFilter("entrys.billamt", "=", eleBill.getBigDecimal("locamt")));
        qFilter.and(new QFilter("isrepay", "=", "0"));
        qFilter.and(new QFilter("billstatus", "!=", "S"));
        qFilter.and(new QFilter("electag", "=", Boolean.TRUE));
        qFilter.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.HANDLEING.getValue()));
        DynamicObject tradeRow = QueryServiceHelper.queryOne("cdm_drafttradebill", "id", new QFilter[]{qFilter});
        if (tradeRow == null) {
            return;
        }
        // Reloaded as a full object because the entries must be edited and saved.
        DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(tradeRow.getLong("id"), "cdm_drafttradebill");
        int success = 0;
        int handling = 0;
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entrys) {
            // Only the entry for this receivable gets the new status; the counts below include
            // every entry, the updated one too.
            if (recBillId == entry.getDynamicObject("draftbill").getLong("id")) {
                entry.set("transtatus", tranStatus);
            }
            success += DraftTranStatusEnum.SUCCESS.getValue().equals(entry.getString("transtatus")) ? 1 : 0;
            handling += DraftTranStatusEnum.HANDLEING.getValue().equals(entry.getString("transtatus")) ? 1 : 0;
        }
        SaveServiceHelper.save(new DynamicObject[]{tradeBill});
        // 单据的电票状态由最终一致性服务按处理中更新（明细仍有处理中的保持处理中）
        String headStatus = handling > 0 ? DraftTranStatusEnum.HANDLEING.getValue() : success == entrys.size() ? DraftTranStatusEnum.SUCCESS.getValue()
                : success > 0 ? DraftTranStatusEnum.PORSUCCESS.getValue() : DraftTranStatusEnum.FAILING.getValue();
        // Set after the entry save above, so that save does not write it; the value travels to the
        // tx service inside the TxServiceParam.
        tradeBill.set("draftbilltranstatus", headStatus);
        logger.info("RecEleBillStorageService.handOnTradeBill eleBillId = {},tradeBillNo = {},status = {}", eleBill.getLong("id"), tradeBill.getString("billno"), headStatus);
        try {
            new StorageRecBillTxService().execute(new TxServiceParam(recBillId, tradeBill), null);
        } catch (Exception e) {
            // The checked exception is wrapped so it can leave this method and reach storage's
            // catch, which rolls back and rethrows.
            throw new RuntimeException(e);
        }
    }

    /**
     * 已入库的应收票据：电票关联的票据、来源为该电票的票据，或本组织同票号同子票区间的登记状态票据
     */
    private static DynamicObject findRecBill(DynamicObject eleBill, DynamicObject company) {
        // Lookup order: the linked id, then a receivable whose source is this electronic bill,
        // then, only when a company is known, a registered receivable of that company with the
        // same draft number.
        long recBillId = eleBill.getLong("sourceid");
        // The existence check ignores a stale link whose receivable is gone and falls through to
        // the other lookups.
        if (EmptyUtil.isNoEmpty(recBillId) && TmcDataServiceHelper.exists(recBillId, "cdm_receivablebill")) {
            return TmcDataServiceHelper.loadSingle(recBillId, "cdm_receivablebill");
        }
        QFilter eleFilter = new QFilter("sourcebillid", "=", eleBill.getLong("id"));
        eleFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        DynamicObject rec = QueryServiceHelper.queryOne("cdm_receivablebill", "id", new QFilter[]{eleFilter});
        if (rec == null && company != null) {
            String subRange = eleBill.getString("subrange");
            QFilter noFilter = new QFilter("draftbillno", "=", eleBill.getString("billno"));
            noFilter.and("company", "=", company.getPkValue());
            noFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            noFilter.and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
            // Receivables in bill status "H" are excluded from the number match.
            noFilter.and("billstatus", "!=", "H");
            // The sub-range is only required when the electronic bill has a range with "-";
            // otherwise any sub-range of that number can match.
            if (isSubRange(subRange)) {
                noFilter.and("subbillrange", "=", subRange);
            }
            rec = QueryServiceHelper.queryOne("cdm_receivablebill", "id", new QFilter[]{noFilter});
        }
        // The query returns only the id, so the full bill is loaded for editing.
        return rec == null ? null : TmcDataServiceHelper.loadSingle(rec.getLong("id"), "cdm_receivablebill");
    }

    /**
     * 按电票要素填写新的应收票据：票面信息、子票区间、金额和状态
     */
    private static void buildNewRecBill(DynamicObject recBill, DynamicObject eleBill, DynamicObject company) {
        // Fills a new receivable as already audited, registered and successfully transacted, with
        // locked and used amounts zero and available equal to face.
        recBill.set("company", company);
        recBill.set("currency", eleBill.getDynamicObject("currency"));
        recBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        recBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
        recBill.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        recBill.set("draftbillno", eleBill.getString("billno"));
        // 票据类型：电子银承（AC01）或电子商承（AC02）
        String settlementType = "AC02".equals(eleBill.getString("drafttype")) ? SettleMentTypeEnum.BUSINESS.getValue() : SettleMentTypeEnum.BANK.getValue();
        DynamicObject billType = QueryServiceHelper.queryOne("cdm_billtype", "id", new QFilter[]{
                new QFilter("billmedium", "=", BillMediumEnum.ELECTRIC.getValue()), new QFilter("settlementtype", "=", settlementType)});
        // When no electronic bill type matches, the draft type is left unset instead of failing.
        if (billType != null) {
            recBill.set("draftbilltype", billType.getLong("id"));
        }
        recBill.set("issuedate", eleBill.getDate("issueticketdate"));
        recBill.set("draftbillexpiredate", eleBill.getDate("exchangebillexpiredate"));
        recBill.set("acceptdate", eleBill.getDate("promisedate"));
        recBill.set("drawername", eleBill.getString("issueticketertext"));
        recBill.set("acceptername", eleBill.getString("promisertext"));
        recBill.set("receivername", eleBill.getString("collectionertext"));
        recBill.set("receiveraccount", eleBill.getString("collectionacctext"));
        recBill.set("delivername", eleBill.getString("preholdername"));
        recBill.set("istransfer", eleBill.getString("istransfer"));
        recBill.set("bankaccount", eleBill.getDynamicObject("draftaccount"));
        // 子票区间与金额
        BigDecimal amount = eleBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : eleBill.getBigDecimal("amount");
        String subRange = eleBill.getString("subrange");
        boolean isSplit = isSubRange(subRange);
        // Marked split only when there is a sub-range and grdbag is true; a range alone still
        // fills the start, end and quantity fields.
        recBill.set("issplit", isSplit && eleBill.getBoolean("grdbag"));
        if (isSplit) {
            // Example: "1-500" gives start 1, end 500 and quantity 500. A part that is not a
            // number throws, which rolls back this bill in storage.
            long startFlag = Long.parseLong(subRange.split("-")[0].trim());
            long endFlag = Long.parseLong(subRange.split("-")[1].trim());
            recBill.set("subbillstartflag", startFlag);
            recBill.set("subbillendflag", endFlag);
            recBill.set("subbillquantity", endFlag - startFlag + 1);
        } else {
            // A bill without a range is stored with sub-range "0".
            subRange = "0";
        }
        recBill.set("subbillrange", subRange);
        recBill.set("originalsubbillrang", subRange);
        String uniqueCode = eleBill.getString("uniquecode");
        // Identity code order: the electronic bill's unique code, else draft number plus "-" and
        // range for split bills, else the draft number alone.
        recBill.set("billidentitycode", EmptyUtil.isNoEmpty(uniqueCode) ? uniqueCode
                : (isSplit ? eleBill.getString("billno") + "-" + subRange : eleBill.getString("billno")));
        recBill.set("amount", amount);
        recBill.set("originalsubbillamount", amount);
        recBill.set("availableamount", amount);
        recBill.set("lockedamount", BigDecimal.ZERO);
        recBill.set("usedamount", BigDecimal.ZERO);
        recBill.set("createtime", new Date());
    }

    /**
     * Any non-empty text containing "-" counts as a range; the parts are only checked when parsed.
     */
    private static boolean isSubRange(String subRange) {
        return EmptyUtil.isNoEmpty(subRange) && subRange.contains("-");
    }
}
