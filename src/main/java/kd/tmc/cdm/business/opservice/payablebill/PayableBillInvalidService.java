/*
 * Invalidates payable bills after the operation runs and reverses their effect on linked records.
 * For each bill, afterProcess saves status "H", voids the linked cheque for promissory drafts,
 * then branches on the source. A CAS source reverts or cancels its payment bill and strips draft
 * info in a new transaction; an APPLY source clears the manual apply entry's payable flag; an IFM
 * source calls a pay-status update and fails on any error message. When the CAS or APPLY branch
 * fails, restorePayBill undoes the status and cheque changes before rethrowing.
 * updateSuretyInputInfo then repoints guarantee entries from the invalidated bills to their apply
 * bills.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ChequeStatusEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 付款单作废后，回写对应的关联单据
 */
public class PayableBillInvalidService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PayableBillInvalidService.class);

    /**
     * Fields this operation reads from each bill, including the relation entries that
     * updateDratBillCasEntry rewrites; a field left out here is not loaded onto the entities
     * passed to afterProcess.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectorFields = new ArrayList<>();
        selectorFields.add("basedraftbillno");
        selectorFields.add("draftbilltype");
        selectorFields.add("source");
        selectorFields.add("sourcebillid");
        selectorFields.add("billstatus");
        selectorFields.add("isrefund");
        selectorFields.add("releatedcasbillentrys");
        selectorFields.add("draftbillno");
        selectorFields.add("releatedcasbillentrys.rel_billtype");
        selectorFields.add("releatedcasbillentrys.rel_billno");
        selectorFields.add("releatedcasbillentrys.rel_billid");
        selectorFields.add("releatedcasbillentrys.rel_bizdate");
        selectorFields.add("releatedcasbillentrys.rel_billamount");
        selectorFields.add("releatedcasbillentrys.rel_createtime");
        selectorFields.add("releatedcasbillentrys.rel_modifytime");
        selectorFields.add("releatedcasbillentrys.rel_isrefuse");
        return selectorFields;

    }

    /**
     * Left empty; every write-back runs in afterProcess, after the main operation has finished.
     */
    public void process(DynamicObject[] dataEntities) {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("start invalid bill");
        for (DynamicObject data : dataEntities) {
            Object billNo = data.get("basedraftbillno");
            // 1.更新账单的付款单状态
            data.set("billstatus", "H");
            SaveServiceHelper.save(new DynamicObject[]{data});
            // 票据作废,票据状态：已填写改为 作废,作废交易人，作废日期
            // 0.更新支票票据的状态
            if (DraftHelper.isPromissory(data.get("draftbilltype")) && EmptyUtil.isNoEmpty(billNo)) {
                // basedraftbillno holds a reference object; only its primary key is used, to
                // reload the full cheque book record before changing it.
                DynamicObject cheque = (DynamicObject) billNo;
                DynamicObject newCheque = TmcDataServiceHelper.loadSingle(cheque.getPkValue(), "cdm_cheque_book");
                newCheque.set("chequestatus", ChequeStatusEnum.INVALID.getValue());
                newCheque.set("invaliduser", RequestContext.get().getCurrUserId());
                newCheque.set("invaliddate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{newCheque});
            }
            String sourceBillId = data.getString("sourcebillid");
            // Kept as a long because updateDratBillCasEntry takes the source id in that form in
            // both the CAS and IFM branches.
            long sourCasBillId = Long.parseLong(sourceBillId);
            if (SourceEnum.CAS.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {
                // These options travel only with the cancelpay call below, marking it as coming
                // from a draft invalidation and a bill delete.
                OperateOption create = OperateOption.create();
                create.setVariableValue("invalidcdm", "invalidcdm");
                create.setVariableValue("isfrombilldelete", "y");

                // requiresNew opens its own transaction, so the bill status and cheque saves made
                // above are not covered by its rollback.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                    DynamicObject payBill = TmcDataServiceHelper.loadSingle("cas_paybill",
                            "id,billstatus,draftbill,sourcebillid,sourcebilltype,applyorg,entrustorg,draftbillinfo",
                            new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});

                    if (EmptyUtil.isNoEmpty(payBill)) {
                        logger.info("payBill is:" + payBill.getLong("id"));
                        // 委托付款流程
                        DynamicObject srcPaybill = this.querySourceBills(payBill); // 查找资金付款单

                        // 如果业务付款单状态是草拟中，卸票后付款申请单状态变为审批完成
                        if (Objects.equals(PayBillStatusEnum.DRAFTING.getValue(),
                                payBill.getString("billstatus"))) {
                            // 修改付款申请单的状态为审批完成
                            logger.info("writePayStatus  paybill");
                            // A payment bill still being drafted has not been paid, so it is
                            // written back to audit status instead of being cancelled.
                            CasWriteBackHelper.writePayStatus(sourceBillId, PayBillStatusEnum.AUDIT.getValue());
                            //如果委托付款流程，提交客户付款单后，撤回
                            if (null != srcPaybill && PayBillStatusEnum.DRAFTING.getValue().equals(srcPaybill.getString("billstatus"))) {
                                logger.info("writePayStatus  srcPaybill:" + srcPaybill.getLong("id"));
                                CasWriteBackHelper.writePayStatus(srcPaybill.getString("id"), PayBillStatusEnum.AUDIT.getValue());
                            }

                        } else { // 业务付款单为其他状态时，未退款则取消付款
                            // A refunded bill gets no cancelpay, yet its draft info is still
                            // cleared below.
                            if (!data.getBoolean("isrefund")) {
                                logger.info("cancelpay  srcPaybill:" + sourceBillId);
                                TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill",
                                        new Object[]{Long.valueOf(sourceBillId)}, create);
                            }

                        }
                        // 清空付款单的票据信息
                        payBill.set("draftbill", null);
                        // The draft reference and the draft info rows are cleared in the same
                        // save, so the payment bill no longer points at the invalidated draft.
                        payBill.getDynamicObjectCollection("cas_draftinfo").clear();
                        SaveServiceHelper.save(new DynamicObject[]{payBill});
                        CasHelper.removePayApplyCasDraftInfo(data, payBill);
                    }
                    } catch (Exception e) {
                        // Marking rollback makes the handle discard this transaction's writes when
                        // it closes; rethrowing sends the error to the outer catch.
                        tx.markRollback();
                        throw e;
                    }
                }catch (Exception e){
                    logger.error("cas invalid bill has error", e);
                    // 失败回滚
                    this.restorePayBill(data, billNo);
                    throw e;
                }
                // 更新票据往来账关联信息
                String sourceBillType = "cas_paybill";
                Set<DynamicObject> billSet = new HashSet<>(1);
                billSet.add(data);
                // Removes this bill's relation entry for the payment bill id; reached only when
                // the transaction above finished without error.
                SaveServiceHelper.save(DraftHelper.updateDratBillCasEntry(billSet, sourceBillType, "delete", sourCasBillId).toArray(new DynamicObject[0]));
            } else if (SourceEnum.APPLY.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {

                // Finds the manual apply bill that owns the entry whose id equals sourcebillid;
                // only the first bill found is used.
                DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual", "id,entryentity.payable",
                        new QFilter[]{new QFilter("entryentity.id", "=", Long.valueOf(sourceBillId))});
                if (payBills != null && payBills.length > 0) {
                    DynamicObject payBill = payBills[0];
                    try (TXHandle tx = TX.requiresNew()) {
                        DynamicObjectCollection entryentity = payBill.getDynamicObjectCollection("entryentity");
                        for (int i = 0; i < entryentity.size(); i++) {
                            DynamicObject entry = entryentity.get(i);
                            String entryId = entry.getPkValue().toString();
                            // Ids are compared as strings, matching the string form of
                            // sourcebillid, so only the source entry is marked not payable.
                            if (entryId.equals(sourceBillId)) {
                                entry.set("payable", false);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{payBill});
                    }catch (Exception e){
                        logger.error("cdm_payablebill_ap_manual invalid bill has error", e);
                        // 失败回滚
                        this.restorePayBill(data, billNo);
                        throw e;
                    }
                }
            }else if (SourceEnum.IFM.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)){// 更新票据往来帐关联表数据
                // Any non-empty message returned by the call aborts the operation with the bill
                // number and that message.
                String failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data,"A");
                if (EmptyUtil.isNoEmpty(failErrorMsg)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("票据 %1$s 付款交易处理付款失败：%2$s。" , "PayableBillSubmitService_2", "tmc-cdm-business", new Object[0]),
                            data.getString("billno"),failErrorMsg));
                }
                Set<DynamicObject> billSet = new HashSet<>(1);
                billSet.add(data);
                // Same relation cleanup as the CAS branch, keyed by the ifm_transhandlebill type.
                SaveServiceHelper.save(DraftHelper.updateDratBillCasEntry(billSet,"ifm_transhandlebill", "delete", sourCasBillId).toArray(new DynamicObject[0]));
            }
            logger.info("start to update bill draftbillStatus");
            // Called inside the loop, each time with the whole batch, not just the current bill.
            this.updateSuretyInputInfo(dataEntities);
        }
    }

    /**
     * 更新担保单的信息
     */
    private void updateSuretyInputInfo(DynamicObject[] dataEntities) {
        // Guarantee entries are matched first by debt bill id against the ids of the bills being
        // invalidated.
        Set<Long> payableBillIds = Arrays.stream(dataEntities)
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toSet());
        QFilter debtBillIdFilter = new QFilter("entry.debtbillid", "in", payableBillIds);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                new QFilter[]{debtBillIdFilter});
        // Falls back to matching entries whose apply bill id equals a bill's sourcebillid.
        if(EmptyUtil.isEmpty(suretyBills)){
            logger.info("updateSuretyInputInfo,query by sourcebillid");
            Set<Long> sourceBillIds = Arrays.stream(dataEntities)
                    .map(bill -> bill.getLong("sourcebillid"))
                    .collect(Collectors.toSet());
            QFilter filter = new QFilter("entry.applybillid", "in", sourceBillIds);
            suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                    "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                    new QFilter[]{filter});
        }
        // With no guarantee bill found either way, the links are cancelled outright and nothing is
        // repointed.
        if(EmptyUtil.isEmpty(suretyBills)){
            logger.info("cancelSuretiesLink start");
            SuretyHelper.cancelSuretiesLink(dataEntities);
            return;
        }
        logger.info("updateSuretyInputInfo,suretyBills.size:" + suretyBills.length + ",payableBillIds:" + JSON.toJSONString(payableBillIds));
        List<DynamicObject> needUpdateBills = new ArrayList<>(8);
        // Built once for all loaded guarantee bills so each entry's apply number resolves without
        // a further query.
        HashMap<String, DynamicObject> payableApplyBillsMap = getPayableApplyBillMap(suretyBills);
        for(DynamicObject suretyBill:suretyBills){
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry:entrys){
                long applyBillId = entry.getLong("applybillid");
                String applyBillNo = entry.getString("applybillno");
                long debtbillid = entry.getLong("debtbillid");
                // An entry whose apply id or number counts as empty cannot be repointed, so the
                // batch's guarantee links are cancelled instead; this can run once per such entry.
                if(EmptyUtil.isEmpty(applyBillId) || EmptyUtil.isEmpty(applyBillNo)){
                    logger.info("cancelSuretiesLink start");
                    SuretyHelper.cancelSuretiesLink(dataEntities);
                    continue;
                }
                DynamicObject payableApplyBill = payableApplyBillsMap.get(applyBillNo);
                // Skips entries whose apply number has no loaded apply bill, or whose debt bill is
                // not one being invalidated, as can happen after the fallback query.
                if(EmptyUtil.isEmpty(payableApplyBill) || !payableBillIds.contains(debtbillid)){
                    continue;
                }
                //如果分录的债务单据id在当前作废的付款单ids中
                entry.set("debtbillid", payableApplyBill.getLong("id"));
                entry.set("debtbillno", applyBillNo);
                entry.set("bizno", applyBillNo);
                entry.set("debttype", "cdm_payablebill_ap_manual");// 应付申请单
                // A guarantee bill is added once per matching entry, so the list may hold it more
                // than once.
                needUpdateBills.add(suretyBill);
            }
        }
        Set<String> suretyBillNos = needUpdateBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());
        logger.info("needUpdateBills.size:" + needUpdateBills.size() + ",suretyBillNos:" + JSON.toJSONString(suretyBillNos));
        // Only guarantee bills with at least one repointed entry are saved.
        if(!EmptyUtil.isEmpty(needUpdateBills)){
            SaveServiceHelper.save(needUpdateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取付款申请单信息
     */
    private HashMap<String, DynamicObject> getPayableApplyBillMap(DynamicObject[] suretyBills) {
        // Apply numbers from every entry of every guarantee bill are merged, so one query loads
        // all the apply bills needed.
        Set<String> applyBillNoSet = new HashSet<>(8);
        for(DynamicObject suretyBill:suretyBills){
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            Set<String> applyBillNos = entrys.stream().map(entry -> entry.getString("applybillno")).collect(Collectors.toSet());
            applyBillNoSet.addAll(applyBillNos);
        }
        QFilter billNoFilter = new QFilter("billno", "in", applyBillNoSet);
        DynamicObject[] payableApplyBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
                "id,billno",
                new QFilter[]{billNoFilter});
        // Keyed by bill number; when two apply bills share a number, the first one loaded is kept.
        HashMap<String, DynamicObject> payableApplyBillsMap  = Arrays.stream(payableApplyBills).collect(Collectors.toMap(
                bill -> bill.getString("billno"),
                bill -> bill,
                (first, second) -> first,
                HashMap::new
        ));
        return payableApplyBillsMap;
    }


    /**
     * 根据业务编号 查找资金付款单
     */
    private DynamicObject querySourceBills(DynamicObject paybill) {

        // Returns null for a missing payment bill so the caller's null check skips the
        // entrusted-flow write-back.
        if (EmptyUtil.isEmpty(paybill)) {
            return null;
        }

        DynamicObject srcPayBill = null;

        String sourcebilltype = paybill.getString("sourcebilltype");
        DynamicObject applyorg = paybill.getDynamicObject("applyorg");
        long sourcebillid = paybill.getLong("sourcebillid");

        // 关联单据属于资金付款单，且属于委托付款流程
        if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0) {
            // The source payment bill is loaded only if it has an entrusting org set and non-zero,
            // which is what marks the entrusted payment flow.
            QFilter[] qFilters = { new QFilter("id", "=", sourcebillid),
                    new QFilter("entrustorg", "is not null", null),
                    new QFilter("entrustorg", "!=", 0)};
            srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill",
                    "id,billstatus,draftbill", qFilters);
        }

        return srcPayBill;
    }

    /**
     * 回滚作废操作
     */
    private void restorePayBill(DynamicObject data, Object billNo) {
        // Mirrors the invalidation in afterProcess step by step: bill status back to "A", and the
        // cheque back to filled with its invalid user cleared to 0 and its invalid date cleared.
        data.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{data});
        if (DraftHelper.isPromissory(data.get("draftbilltype")) && EmptyUtil.isNoEmpty(billNo)) {
            DynamicObject cheque = (DynamicObject) billNo;
            DynamicObject newCheque = TmcDataServiceHelper.loadSingle(cheque.getPkValue(), "cdm_cheque_book");
            newCheque.set("chequestatus", ChequeStatusEnum.FILL.getValue());
            newCheque.set("invaliduser", 0L);
            newCheque.set("invaliddate", null);
            SaveServiceHelper.save(new DynamicObject[]{newCheque});
        }
    }
}
