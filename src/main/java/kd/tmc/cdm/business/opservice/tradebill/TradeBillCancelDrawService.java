/*
 * Reverses a completed draft trade bill: it asks the draft operation service to cancel the
 * recorded operation, puts the drafts back in their pre-trade state, and removes or rolls back the
 * documents the trade produced. Those documents are cash receipt and payment bills, split and
 * downstream draft bills, surety releases, pledge bills and internal account deductions. process
 * handles one trade bill at a time, then saves the trade bills, then clears completion dates on
 * the drafts. Three pieces of state are shared. drawFailBillIdSet is filled in process and read by
 * fillDraftBillFinshDate and afterProcess. The credit-limit list is filled by
 * cancelReturnCreditLimit and replayed by handlerException. The lock list comes in through the
 * constructor and is released in onReturnOperation.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Operation service for cancelling a draw-type trade bill; the framework calls getSelector,
 * process, afterProcess and onReturnOperation, and calls handlerException when the operation
 * fails.
 */
public class TradeBillCancelDrawService extends AbstractTmcBizOppService{
    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);

    /**
     * Trade types whose drafts are receivable bills; fillDraftBillFinshDate clears bizfinishdate
     * on those drafts, while payoff drafts are handled as payable bills.
     */
    private static final List<String> TRADTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue());

    /**
     * Same literal as the mutex group released in onReturnOperation.
     */
    public static final String BILLTYPE = "draw";

    public static final String LOGOPTYPE = OperateTypeEnum.CANCEL.getValue();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("tradetype");
        selector.add("oldstatus");
        selector.add("electag");
        selector.add("sourcebillid");
        selector.add("pledgeenddate");
        selector.add("company");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("drafttype");//票据种类
        selector.add("isrepay");
        selector.add("bizfinishdate");
        selector.add("billlogid");
        selector.add("isneedsplit");
        selector.add("billamt");
        selector.add("isequalsplit");
        selector.add("transtatus");
        selector.add("isrejectrefundgen");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("source");
        selector.add("entryisrepay");
        selector.add("entryisrejectrefund");
        selector.add("billlogid");
        selector.add("isdrawfail");
        return selector;
    }

    /**
     * Lock keys taken before this operation runs; onReturnOperation releases them and then empties
     * the list.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    /**
     * Ids of trade bills that arrived flagged isdrawfail; process only resets their status fields,
     * and fillDraftBillFinshDate and afterProcess skip them.
     */
    private Set<Long> drawFailBillIdSet = new HashSet<>(8);
    /**仅用于兜底事务回滚时处理**/
    private List<DynamicObject> successCancelReturnCreditLimitMapList = new ArrayList<>();

    /**
     * Keeps the caller's list object itself, so the clear in onReturnOperation also empties the
     * list the caller holds.
     */
    public TradeBillCancelDrawService(List<String> lockDraftIdList) {
        successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads dataEntities[0], so the array must hold at least one trade bill.
        logger.info("TradeBillDrawBillService is start dataEntities:" + dataEntities[0].getString("billno"));
        // The operation variable arrives as a string; if it is missing it counts as false. When it
        // is true, entries marked reject-refund or repay are left alone, and the transaction
        // status fields are left to the reject-refund flow.
        boolean isFromRejectRefundGenDelete = Boolean.parseBoolean((String) operationVariable.getOrDefault("rejectRefundGenDelete", "false"));
        // setDraftBillInfo uses this map to find the trade bill that owns a given draft.
        Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // Covers the drafts of all trade bills in the batch; Collectors.toMap throws if two of
        // them share an id.
        Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // Declared outside the loop, so these lists keep the release-pledge drafts of every trade
        // bill handled so far in the batch.
        List<String> rlspledgeBillIds = new ArrayList<>();
        List<Long> rlspledgeEntryIds = new ArrayList<>();
        // Receivable bills created downstream by trades other than bill splits; they are removed
        // with the plain delete operation after the loop.
        HashSet<Long> ids = new HashSet<>(10);
        // Receivable and payable bills created by a bill split; they are removed with the
        // deletesplitbill operation after the loop.
        HashSet<Long> recBIllSet = new HashSet<>(10);
        HashSet<Long> payBIllSet = new HashSet<>(10);
        // Downstream gm_pledgebill ids from pledge trades; they are deleted only when the company
        // parameter isautogenpledge is on.
        HashSet<Long> botpGmPledgeMap = new HashSet<>();
        // Receivable drafts whose last endorsement row was removed; they are saved together once
        // the loop ends.
        List<DynamicObject> needUpdateDyns = new ArrayList<>(8);
        for(DynamicObject data: dataEntities) {

            // Runs before the draw-fail check, so the draft operation cancel service is called,
            // and empty billlogid values are filled, for every trade bill in the batch.
            updateBillEqualInfo(data);
            boolean isDrawFail = data.getBoolean("isdrawfail");
            // A draw-fail trade bill only gets its flag, transaction status, finish date and entry
            // statuses cleared. Its drafts and downstream bills are left as they are. It is still
            // saved with the others further down.
            if(isDrawFail) {
                data.set("isdrawfail",false);
                data.set("draftbilltranstatus",null);
                data.set("bizfinishdate",null);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for(DynamicObject entry : entrys) {
                    entry.set("transtatus",null);
                }
                drawFailBillIdSet.add(data.getLong("id"));
                continue;
            }
            // Outside the reject-refund flow, the trade bill's transaction status is cleared and
            // electag is reset to "0".
            if(!isFromRejectRefundGenDelete) {

                data.set("draftbilltranstatus",null);
                data.set("electag","0");
            }
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // Drafts of this trade bill alone. rlsPledgeFillDate writes to these, while
            // setDraftBillInfo changes the objects held in idAndbillMap.
            DynamicObject[] draftsArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
            // Filled by setDraftBillInfo: draft numbers of payoff drafts, and ids of collect
            // drafts, whose electronic deal records must be reset.
            Set<String> needDealPayOffBillSet = new HashSet<>(16);
            Set<Long> needDealCollectBillSet = new HashSet<>(16);

            for(DynamicObject entry: entrys) {
                //如果是拒收生成退款票业务处理单 则校验当前分录 是否购于当前生成退款票 是否为重放的拒收退款票
                if(isFromRejectRefundGenDelete && (entry.getBoolean("entryisrejectrefund") || entry.getBoolean("entryisrepay"))) {
                    continue;
                }
                DynamicObject draft = entry.getDynamicObject("draftbill");
                // Looks the draft up in the batch-wide map, so the changes land on the objects in
                // draftArr.
                DynamicObject newDraft = idAndbillMap.get(draft.getLong("id"));
                setDraftBillInfo(draftId2TradeBillMap, rlspledgeBillIds, rlspledgeEntryIds, newDraft,needDealPayOffBillSet,needDealCollectBillSet);
            }
            // Runs after the entry loop, so the release-pledge ids collected in that loop are
            // present.
            rlsPledgeFillDate(draftsArr, rlspledgeBillIds, rlspledgeEntryIds);
            // When any release-pledge draft has been collected so far, the drafts of this bill are
            // saved; otherwise the whole batch array is saved.
            if(EmptyUtil.isNoEmpty(rlspledgeEntryIds)){
                TmcDataServiceHelper.save(draftsArr);
            }else {
                TmcDataServiceHelper.save(draftArr);
            }
            if(EmptyUtil.isNoEmpty(needDealPayOffBillSet)) {
                // Payment deal records are matched by bill number against the payoff draft
                // numbers, and get the same CS03 note status that setDraftBillInfo wrote on the
                // draft.
                DynamicObject[] elePayDealArr = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,notestatus,billno,cirstatus", new QFilter[]{new QFilter("billno", QCP.in, needDealPayOffBillSet)});
                if(EmptyUtil.isNoEmpty(elePayDealArr)) {
                    logger.info("needDealPayOffBillSet is start");
                    for(DynamicObject elePayDeal : elePayDealArr) {
                        elePayDeal.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                    }
                    SaveServiceHelper.save(elePayDealArr);
                }
            }
            if(EmptyUtil.isNoEmpty(needDealCollectBillSet)) {
                logger.info("needDealCollectBillSet is start");
                // Sign deal records are matched on sourceid against the collect draft ids, and are
                // limited to rptype receivebill.
                DynamicObject[] eleRecDealArr = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,notestatus,billno,cirstatus,subrange,rptype", new QFilter[]{new QFilter("sourceid", QCP.in, needDealCollectBillSet),new QFilter("rptype",QCP.equals,"receivebill")});
                if (EmptyUtil.isNoEmpty(eleRecDealArr)) {
                    for(DynamicObject eleRecDeal : eleRecDealArr) {
                        eleRecDeal.set("notestatus",EleDraftNoteStatusEnum.CS03.getValue());
                    }
                    SaveServiceHelper.save(eleRecDealArr);
                }
            }
            // Called with one trade bill at a time, so the cash bills generated by that bill are
            // removed before its BOTP targets are read below.
            deleteCasBill(new DynamicObject[]{data});

            // Downstream ids by target entity name; the lookups below may return null and are
            // checked before use.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{data.getLong("id")});
            HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
            HashSet<Long> payBillValues = botpMap.get("cdm_payablebill");
            String tradeType = data.getString("tradetype");
            long companyId = data.getDynamicObject("company").getLong("id");
            boolean isReceiveOppNote= DraftHelper.getCdmParameterBoolean(companyId,"isautogenpledge");
            // For a payoff with deposit deduction, the linked surety release bills are cancelled
            // through cancelsuretyrepay. On success the payable drafts get suretyinput set back to
            // true. A failure is only logged and processing continues.
            if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                boolean isDeductPosit = data.getBoolean("depositdeduct");
                if (isDeductPosit) {
                    // Surety releases are matched on both repaybillid (this trade bill) and
                    // repaybilltype (this entity's name).
                    QFilter qFilter = new QFilter("repaybillid", QCP.equals, data.getPkValue()).and("repaybilltype", QCP.equals, data.getDataEntityType().getName());
                    DynamicObjectCollection suretyReleases = QueryServiceHelper.query("fbd_suretyreleasebill", "id", new QFilter[]{qFilter});
                    logger.info("反审核，删除下游保证金存出单：suretyReleases:" + suretyReleases.size()+","+data.getLong("id"));

                    if (!EmptyUtil.isEmpty(suretyReleases)) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                        List<Long> suretyIds = suretyReleases.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                        OperationResult deleteResult = TmcOperateServiceHelper.execOperate("cancelsuretyrepay", "fbd_suretyreleasebill", suretyIds.toArray(), operateOption);
                        if (deleteResult.isSuccess()) {
                            writeBackSuretyInput(data);
                        } else {
                            logger.error(String.format("下游保证金存出单据删除失败: [%s], ", data.getLong("id")));
                        }
                    }
                }

                // 票据存在内部账户时，调用内部账户扣款冲回服务
                Set<Long> draftIdSet = entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount"))
                                && EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount").getLong("id")))
                        .map(item -> item.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                // draftIdSet only decides whether to continue. Deduction records are found by
                // sourcebillid equal to the trade bill id, and all of them go to reserveDeduction
                // in one call, each carrying just its id.
                if (EmptyUtil.isNoEmpty(draftIdSet)) {
                    DynamicObjectCollection ifmDeductionColl = QueryServiceHelper.query("ifm_deduction", "id", new QFilter[]{new QFilter("sourcebillid", QCP.equals, data.getLong("id"))});
                    if(EmptyUtil.isNoEmpty(ifmDeductionColl)) {
                        List<TransBillUpdatePaidInfo> infos = new ArrayList<>(8);
                        for(DynamicObject ifmDeduction : ifmDeductionColl) {
                            TransBillUpdatePaidInfo info = new TransBillUpdatePaidInfo();
                            info.setTransBillId(ifmDeduction.getLong("id"));
                            infos.add(info);
                        }
                        DispatchServiceHelper.invokeBizService("tmc", "ifm", "deductionReserveService", "reserveDeduction",new Object[]{infos});
                    }
                }
            }
            if(DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                // Pledge bills are only collected here; they are deleted after the trade bills are
                // saved.
                if (null != botpMap.get("gm_pledgebill") && isReceiveOppNote) {
                    botpGmPledgeMap.addAll(botpMap.get("gm_pledgebill"));
                }
            }

            // Example: a split trade with downstream receivables {11, 12} adds them to recBIllSet,
            // while a discount trade with {11} adds 11 to ids.
            if(null != pkValues && pkValues.size()>0) {
                if(DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    recBIllSet.addAll(pkValues);
                }else {
                    ids.addAll(pkValues);
                }
            }
            // Payable bills generated downstream are collected only for bill splits; no other
            // trade type deletes them here.
            if(null != payBillValues && payBillValues.size()>0) {
                if(DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    payBIllSet.addAll(payBillValues);
                }
            }
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            //是否代付成功，方可回填状态
            boolean isSucWriteBack = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", data.getLong("company.id"), "issucwriteback");
            writePayStatus(data, idAndbillMap, isSucWriteBack);
            String draftType = data.getString("tradetype");
            // Clears the trade bill's own completion date; the drafts' dates are cleared later in
            // fillDraftBillFinshDate.
            data.set("bizfinishdate",null);
            for(DynamicObject entry: entrys) {
                //背书转让、贴现、质押反审核时，删除票据最后一条背书分录
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)
                        || DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)
                        || DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                    // Each draft is loaded fresh as a receivable bill, so the removal below works
                    // on a different object from the one saved with draftArr.
                    DynamicObject draft = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("draftbill").getLong("id"), "cdm_receivablebill");
                    DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
                    if(dynamicObjectCollection.size() > 0){
                        // Removes the row with the highest index; for example, with three
                        // endorsement rows, index 2 is dropped. A draft with no rows is neither
                        // changed nor saved.
                        dynamicObjectCollection.remove(dynamicObjectCollection.size()-1);
                        needUpdateDyns.add(draft);
                    }
                }
                //如果是拒收生成。则 业务状态 由生成拒收退款票逻辑服务处理
                if(!isFromRejectRefundGenDelete) {
                    entry.set("transtatus",null);
                }
            }

            //退票反审核时，回退付款单的应退标志
            if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
                Long draftTradeBillId = data.getLong("id");
                List<Long> paybillIds = new ArrayList<>(8);
                boolean isrejectrefundgen = data.getBoolean("isrejectrefundgen");
                // A refund created by the reject-refund flow finds its payment bill through BOTP
                // source tracking. Other refunds ask DraftHelper, using the draft of the first
                // entry.
                if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
                    Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
                    if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                        HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                        if (EmptyUtil.isNoEmpty(payBillIds)) {
                            paybillIds.addAll(payBillIds);
                        }
                    }
                }else {
                    // Reads entry 0, so a refund trade bill here must have at least one entry.
                    Long draftBillId = entrys.get(0).getDynamicObject("draftbill").getLong("id");
                    paybillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                }
                if (EmptyUtil.isNoEmpty(paybillIds)) {
                    // Only the first payment bill found is updated.
                    Long casPayBillId = paybillIds.get(0);
                    // 回退付款单关联票据的应退标志 isrefuse Y->N
                    Set<Long> draftIdSet = data.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    // Passes "0" for every draft on the trade bill; the helper returns the payment
                    // bill to save, or an empty value when nothing changed.
                    DynamicObject needUpdateBill = DraftHelper.updateCasEntryIsRefuse(draftIdSet,casPayBillId,"0");
                    if (EmptyUtil.isNoEmpty(needUpdateBill)) {
                        SaveServiceHelper.save(new DynamicObject[]{needUpdateBill});
                    }
                }
            }
        }
        // One save covers every endorsement-row removal in the batch.
        if(EmptyUtil.isNoEmpty(needUpdateDyns)) {
            TmcDataServiceHelper.save(needUpdateDyns.toArray(new DynamicObject[0]));
        }
        if(null != ids && ids.size()>0) {
            // Deletes the non-split downstream receivable bills through the delete operation; the
            // result is not inspected.
            TmcOperateServiceHelper.execOperate("delete", "cdm_receivablebill", ids.toArray(), OperateOption.create());
        }
        //票据拆分反审核，删除拆分生成的票据
        if(recBIllSet.size()>0) {
            QFilter qFilterId = new QFilter("id",QCP.in,recBIllSet);
            QFilter qFilterIsFrom = new QFilter("isfromequalspilt",QCP.equals,'1');
            // A split bill is kept in the query when isequalbill is '0', or when it is an equal
            // bill of differing type pledge.
            QFilter qFilterEqualType = new QFilter("euqaldifferetype",QCP.equals,"pledge").and(new QFilter("isequalbill",QCP.equals,'1'));
            // Combined with the two filters above: id in recBIllSet, isfromequalspilt '1', and
            // this either/or condition.
            QFilter qFilterEqualbill = new QFilter("isequalbill",QCP.equals,'0').or(qFilterEqualType);
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,isequalbill,sourcebillid,amount", new QFilter[]{qFilterId, qFilterIsFrom, qFilterEqualbill});
            if(EmptyUtil.isNoEmpty(recBills)) {
                // sourcebillid on a split receivable points at an electronic receive deal record,
                // so these ids are looked up as deal ids.
                Set<Long> differeBills = Arrays.stream(recBills).map(x->x.getLong("sourcebillid")).collect(Collectors.toSet());
                Set<Long> recBillIds = Arrays.stream(recBills).map(x->x.getLong("id")).collect(Collectors.toSet());
                QFilter qFilterEleBillId = new QFilter("id", QCP.in,differeBills);
                QFilter qFilterSourceId = new QFilter("sourceid", QCP.in,recBillIds);
                // A deal record is loaded only when its id is some bill's sourcebillid and its
                // sourceid is some bill's id.
                DynamicObject[] eleBills = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid", new QFilter[]{qFilterEleBillId,qFilterSourceId});
                logger.info("eleBills is null:"+EmptyUtil.isNoEmpty(eleBills));
                if(EmptyUtil.isNoEmpty(eleBills)) {
                    //删除电子单对应的接收方签发单
                    Map<Long, Long> eleIdAndBillIdMap = Arrays.stream(eleBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourceid")));
                    Set<Long> needDeleteEleBillSet = new HashSet<>();
                    for(DynamicObject recBill :recBills) {
                        long eleBillId = recBill.getLong("sourcebillid");
                        long billId = recBill.getLong("id");
                        Long billIdInMap = eleIdAndBillIdMap.get(eleBillId);
                        if(EmptyUtil.isNoEmpty(billIdInMap)) {
                            // The Long is unboxed, so values are compared. Example: bill 10 with
                            // sourcebillid 500 deletes deal 500 when that deal's sourceid is 10,
                            // and keeps it when the sourceid is 11.
                            if(billIdInMap == billId) {
                                needDeleteEleBillSet.add(eleBillId);
                            }
                        }
                    }
                    if(EmptyUtil.isNoEmpty(needDeleteEleBillSet)) {
                        logger.info("needDeleteEleBillSet is:" + SerializationUtils.toJsonString(needDeleteEleBillSet));
                        // Deletes the matched deal records directly by entity type, without
                        // running an operation.
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"), needDeleteEleBillSet.toArray());
                    }
                }
            }
            // Runs for the whole recBIllSet, including bills that the filtered query above did not
            // return.
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_receivablebill", recBIllSet.toArray(), OperateOption.create());
        }
        if(payBIllSet.size()>0) {
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_payablebill", payBIllSet.toArray(), OperateOption.create());
        }
        // Saves all trade bills, draw-fail ones included, after the downstream bills were deleted.
        TmcDataServiceHelper.save(dataEntities);
        try{
            if(!CollectionUtils.isEmpty(botpGmPledgeMap)) {
                // Opens a new transaction, so the pledge bill deletion commits or fails apart from
                // the surrounding operation. The outer catch logs any exception without rethrowing
                // it, so the cancel still completes.
                try (TXHandle tx = TX.requiresNew()) {

                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    //删除下游生成的质押单
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", botpGmPledgeMap.toArray(), option, true);
                    if (operationResult.isSuccess()) {
                        // Both branches log the success ids; a failed deletion leaves the pledge
                        // bills in place.
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    } else {
                        logger.info("is error" + operationResult.getSuccessPkIds());

                    }
                }
            }
        }catch (Exception e) {
            logger.info("delete e is:" + e);
        }

        // Runs after the save; it skips the ids in drawFailBillIdSet filled during the loop.
        fillDraftBillFinshDate(dataEntities);
    }

    /**
     * <p>回写应付票据的保证金存入标识</p>
     **/
    private void writeBackSuretyInput(DynamicObject data) {

        // Ids come from the entries' draftbill, so the drafts of a payoff trade are loaded as
        // payable bills.
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream().map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", QCP.in, draftBillIds);

        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,suretymoney,suretyinput", new QFilter[]{idFilter});

        // Setting the flag on an empty array does nothing, and the empty check then skips the
        // save.
        Arrays.stream(payableBills).forEach(v -> v.set("suretyinput", true));
        if(!EmptyUtil.isEmpty(payableBills)) {
            SaveServiceHelper.save(payableBills);
        }
    }

    /**
     * 调用票据操作取消服务，并回填业务处理单id
     * @param newDataEntitie
     */
    private void updateBillEqualInfo(DynamicObject newDataEntitie) {
        // Both branches build the operation info from the trade bill, call the cancel service and
        // copy the returned log ids back onto the entries. The reject-refund branch calls cancel
        // only when at least one sub-operation was built, while the normal branch calls it every
        // time.
        IDraftOperateService instance = IDraftOperateService.getInstance();
        // Forwarded to the LockDraftHelper builders; like the flag below, it is read as a string
        // and counts as false when missing.
        boolean formEleUpdate = Boolean.parseBoolean((String)operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean isFromRejectRefundGenDelete = Boolean.parseBoolean((String) operationVariable.getOrDefault("rejectRefundGenDelete", "false"));
        if(isFromRejectRefundGenDelete) {
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfoForRejectRefund(formEleUpdate, newDataEntitie);
            if(draftOperateInfo.getDraftOperateSubInfoList().size()>0) {
                draftOperateInfo.setDrawfail(newDataEntitie.getBoolean("isdrawfail"));//是否下票失败
                logger.info("删除拒收退票生成的业务处理单取消完成，需要调用取消完成接口的数量：{}", draftOperateInfo.getDraftOperateSubInfoList().size());
                List<DraftOperateResultInfo> cancelResult = instance.cancel(draftOperateInfo);
                fillBillLogId(newDataEntitie, cancelResult);
            }
        }else {
            // Passes a draft id of 0 and false, and the next line again sets the electronic draft
            // id to 0, so the cancel is driven by the trade bill id set below.
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, newDataEntitie, 0L, false);
            draftOperateInfo.setDraftBillIdFromEle(0L);
            draftOperateInfo.setTradeBillId(newDataEntitie.getLong("id"));
            draftOperateInfo.setDrawfail(newDataEntitie.getBoolean("isdrawfail"));
            List<DraftOperateResultInfo> cancelResult = instance.cancel(draftOperateInfo);
            fillBillLogId(newDataEntitie, cancelResult);
        }
    }

    /**
     * 返回业务处理单id 到本地业务交易单
     * @param data
     * @param draftOperateResultInfoList
     */
    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        // Collectors.toMap throws on two results for the same draft id, and on a null log id.
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : dynamicObjectCollection) {
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            // Only entries with no log id yet are filled; an existing value is kept. Example: an
            // entry for draft 7 with billlogid 0 and results {7→99} gets 99.
            if (EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
    }

    /**
     * 根据票据的对应的交易单信息回填票据
     * @param draftId2TradeBillMap
     * @param rlspledgeBillIds
     * @param rlspledgeEntryIds
     * @param draft
     */
    private void setDraftBillInfo(Map<Object, DynamicObject> draftId2TradeBillMap,
                                  List<String> rlspledgeBillIds,
                                  List<Long> rlspledgeEntryIds,
                                  DynamicObject draft,
                                  Set<String> needDealPayOffBillSet,
                                  Set<Long> needDealCollectBillSet) {
        // The draft must belong to a trade bill in the map; the trade type and the medium of its
        // draft type decide which reset branch runs.
        DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
        String tradeType = tradeBill.getString("tradetype");
        String billmediumStr = tradeBill.getDynamicObject("drafttype").getString("billmedium");
        // Trades other than interest payment clear the pledge end date; interest payment resets
        // ispayinterest to "0" and keeps the date.
        if(!"payinterest".equals(tradeType)){
            draft.set("pledgeenddate", null);
        }else {
            draft.set("ispayinterest", "0");
        }
        //按交易单分录回填票据的交易前状态，托收时交易前已质押的回填为已登记
        tradeBill.getDynamicObjectCollection("entrys")
                .stream().filter(o -> o.getDynamicObject("draftbill")
                        .getPkValue().equals(draft.getPkValue())).findFirst().ifPresent(o -> {
                    // Example: a collect entry whose oldstatus is pledged gets registered back;
                    // any other case gets oldstatus as stored.
                    if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && DraftBillStatusEnum.PLEDGED.getValue().equals(o.getString("oldstatus"))) {
                        draft.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
                    }else {
                        draft.set("draftbillstatus", o.getString("oldstatus"));
                    }
            draft.set("beendorsor", null);
            draft.set("recbody", null);
            draft.set("use", null);
            //撤回必须更新电子票据业务状态
            if(BillMediumEnum.ELECTRIC.getValue().equals(billmediumStr) && TRADELIST.contains(tradeType)) {
                draft.set("eledraftstatus", null);
            }

        });
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            // A payoff draft with a credit limit cancels the earlier credit return.
            // cancelReturnCreditLimit throws on failure, which stops the whole process call.
            if (creditLimit != null) {
                //回退已使用额度
                cancelReturnCreditLimit(payableBill);
            }
            draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS03.getValue());
            needDealPayOffBillSet.add(draft.getString("draftbillno"));
        } else if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            draft.set("isrefund", "0");
            draft.set("refunddesc", "");
        }else if(DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && EmptyUtil.isNotBlank(draft.getString("refunddesc"))) {
            // 背书反审核时，存在退票说明的票据恢复为退票
            draft.set("isrefund","1");
        }else if(DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)) {
            // The draft number list only serves as a non-empty guard in rlsPledgeFillDate; the
            // query there uses the id list.
            rlspledgeBillIds.add(draft.getString("draftbillno"));
            rlspledgeEntryIds.add(draft.getLong("id"));
            if(BillMediumEnum.ELECTRIC.getValue().equals(draft.getDynamicObject("draftbilltype").getString("billmedium"))) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                //电票流转状态不为空时，重置为 TF0304
                if (EmptyUtil.isNoEmpty(elccirculatestatus)) {
                    // The reset applies only when the status already holds a value; an empty
                    // status stays empty.
                    draft.set("elccirculatestatus", "TF0304");
                }
            }
        }else if(DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            // Clears every pledgee field that the pledge trade had written onto the draft.
            draft.set("pledgeetype", null);
            draft.set("pledgeetext", null);
            draft.set("pledgeetypebase", null);
            draft.set("pledgeebase", null);
            draft.set("pledgeeaccounttext", null);
            draft.set("pledgeeaccount", null);
            draft.set("pledgeeopenbank", null);
        }else if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
            draft.set("eledraftstatusnew",EleDraftNoteStatusEnum.CS03.getValue());
            // The id is used in process to find the sign deal records to reset.
            needDealCollectBillSet.add(draft.getLong("id"));
        }
    }

    /**
     *
     * <p>清空票据的业务处理完成日期</p>
     */
    private void fillDraftBillFinshDate(DynamicObject[] dataEntities) {
        // Null or empty input returns before anything is loaded or saved.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> payids=new HashSet<>();
        Set<Long> recids=new HashSet<>();
        for (DynamicObject drafttradbill : dataEntities) {
            if (drawFailBillIdSet.contains(drafttradbill.getLong("id"))) {//剔除下票失败的交易单
                continue;
            }
            String tradeType = drafttradbill.getString("tradetype");
            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            // Trade types outside TRADTYPES and payoff, such as refund or bill split, leave draft
            // completion dates untouched.
            if (TRADTYPES.contains(tradeType)){
                for (DynamicObject entry : entrys) {
                    long recid = entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                }
            }
            else if (Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType)){
                for (DynamicObject entry : entrys) {
                    long payid = entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                }
            }
        }
        // With no ids, these stay zero-length arrays, so the clear and save steps below are
        // skipped for that side.
        DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
        if (recids != null && recids.size()>0){
            QFilter recqFilter = new QFilter("id", QCP.in, recids.toArray(new Long[0]));
            recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill","id,bizfinishdate", new QFilter[]{recqFilter});
        }
        if (payids != null && payids.size()>0){
            QFilter qFilter = new QFilter("id", QCP.in, payids.toArray(new Long[0]));
            paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill","id,bizfinishdate", new QFilter[]{qFilter});
        }
        if (paydynamicObjects != null && paydynamicObjects.length>0){
            for (DynamicObject paybill :paydynamicObjects){
                paybill.set("bizfinishdate",null);
            }
        }
        if (recdynamicObjects != null && recdynamicObjects.length>0){
            for (DynamicObject recbill :recdynamicObjects){
                recbill.set("bizfinishdate",null);
            }
        }

        if (paydynamicObjects != null && paydynamicObjects.length >0){
            TmcDataServiceHelper.save(paydynamicObjects);
        }
        if (recdynamicObjects != null && recdynamicObjects.length >0){
            TmcDataServiceHelper.save(recdynamicObjects);
        }

        logger.info("确认完成回填票据业务处理完成日期成功!");
    }

    /**
     * Electronic drafts traded under these types get eledraftstatus cleared in setDraftBillInfo.
     * This is an instance field, so it is set during construction, before any method runs.
     */
    private final List<String> TRADELIST = Arrays.asList(DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue());

    /**
     * 解质押反审核时，按原质押单信息回填票据
     * @param draftArr
     * @param rlspledgeBillIds
     * @param rlspledgeEntryIds
     */
    private void rlsPledgeFillDate(DynamicObject[] draftArr,List<String> rlspledgeBillIds,List<Long> rlspledgeEntryIds){
        // Restores the drafts to pledged, using the pledge trade bill that covers them. Any
        // exception is logged and not rethrown, so the drafts are saved as setDraftBillInfo left
        // them.
        logger.info("rlsPledgeFillDate is start");
        if (!EmptyUtil.isEmpty(rlspledgeBillIds)) {
            try {
                // Pledge trade bills are matched by draft id through their entries, using every
                // release-pledge id collected so far in the batch.
                QFilter qFilter1 = new QFilter("entrys.draftbill", QCP.in, rlspledgeEntryIds);
                QFilter qFilter2 = new QFilter("tradetype", QCP.equals, "pledge");
                String selectFields = "pledgeenddate,pledgeetype,pledgeetext,pledgeetypebase," +
                        "pledgeebase,pledgeeaccounttext,pledgeeaccount,pledgeeopenbank,entrys.draftbill";
                DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill",selectFields, new QFilter[]{qFilter1,qFilter2});
                Map<String,DynamicObject> pledgeMap = new HashMap<>();
                for (DynamicObject pledge : pledgebillArr) {
                    // When several pledge trade bills cover the same draft, the row read last
                    // replaces the earlier ones in the map.
                    pledgeMap.put(pledge.getString("entrys.draftbill"),pledge);
                }
                for (DynamicObject draft : draftArr) {
                    // Drafts in draftArr with no matching pledge trade bill are left unchanged.
                    if(null != pledgeMap.get(draft.getPkValue().toString())) {
                        draft.set("draftbillstatus", DraftBillStatusEnum.PLEDGED.getValue());
                        //质押到期日
                        DynamicObject pledge = pledgeMap.get(draft.getPkValue().toString());
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        Date pledgeEndDate = pledge.getDate("pledgeenddate");
                        // The pledge end date is capped at the draft's expiry date. When the
                        // pledge ends after expiry, expiry is used; when either date is empty, the
                        // pledge end date is copied as is.
                        if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(pledgeEndDate)
                                && pledgeEndDate.compareTo(expireDate)>0) {
                            draft.set("pledgeenddate", expireDate);
                        }else {
                            draft.set("pledgeenddate", pledgeEndDate);
                        }
                        draft.set("pledgeetype", pledge.getString("pledgeetype"));
                        draft.set("pledgeetext", pledge.getString("pledgeetext"));
                        draft.set("pledgeetypebase", pledge.getString("pledgeetypebase"));
                        draft.set("pledgeebase", pledge.get("pledgeebase"));
                        draft.set("pledgeeaccounttext", pledge.getString("pledgeeaccounttext"));
                        draft.set("pledgeeaccount", pledge.get("pledgeeaccount"));
                        draft.set("pledgeeopenbank", pledge.get("pledgeeopenbank"));
                    }
                }
                logger.info("fill Date end");
            } catch (Exception e) {
                logger.error("rlsPledgeFillDate error is:" + e);
            }
        }
    }

    /**
     * 撤销关联付款单的代付，并删除票据上与该付款单的关联分录
     * @param data
     * @param idAndbillMap
     *
     */
    private void writePayStatus(DynamicObject data, Map<Long, DynamicObject> idAndbillMap, boolean isSucWriteBack) {
        // The payment bill id comes from sourcebillid, or from the DraftHelper lookup when that
        // returns a value. Nothing happens when the id is empty or "0", and the string must parse
        // as a long.
        String sourceBillId = data.getString("sourcebillid");
        String sourcePayBillId = DraftHelper.checkReleatedByPayBillSelectEndorseBill(data);
        if (EmptyUtil.isNoEmpty(sourcePayBillId)) {
            sourceBillId = sourcePayBillId;
        }
        if (EmptyUtil.isNoEmpty(sourceBillId) && !"0".equals(sourceBillId)) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus,draftbill", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(sourceBillId))});
            long id = Long.parseLong(sourceBillId);
            if(payBills.length > 0){
                //付款单上选择的票据rptype不一致时，同样撤销代付
                boolean isFixSelectDrafts = payBills[0].getDynamicObjectCollection("draftbill").stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getString("rptype")).distinct().count() > 1 ? true : false;
                if(isSucWriteBack || isFixSelectDrafts){
                    // cancelpay runs in a new transaction with the isfrombill and fromdraw
                    // variables, so it commits on its own; its result is not inspected.
                    try (TXHandle tx = TX.requiresNew()) {
                        List<Long> idList = new ArrayList<>();
                        idList.add(id);
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("isfrombill", "y");
                        create.setVariableValue("fromdraw", "y");
                        TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill", idList.toArray(), create);
                    }
                }
            }
            // These are the draft ids of the whole batch, not just of this trade bill; only drafts
            // with rptype receivebill are loaded.
            Set<Long> recBillSet = idAndbillMap.keySet();
            DynamicObject[] recBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id," +
                    "releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid," +
                    "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime," +
                    "releatedcasbillentrys.rel_createtime", new QFilter[]{new QFilter("id", QCP.in, recBillSet), new QFilter("rptype", QCP.equals, "receivebill")});
            //处理付款单与票据关联信息
            Set<DynamicObject> payBillSet = new HashSet<>();

            DynamicObjectCollection casPayDatas = QueryServiceHelper.query("cas_paybill", "id,billstatus,billno,bizdate,draftbill.fbasedataid",
                    new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(id))});
            if (EmptyUtil.isNoEmpty(casPayDatas)) {
                // Drafts selected on the payment bill, minus the batch drafts already handled as
                // receivables, are loaded as payable bills with rptype paybill.
                Set<Long> payBillIdSet = casPayDatas.stream().map(e -> e.getLong("draftbill.fbasedataid")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(payBillIdSet)) {
                    payBillIdSet.removeAll(recBillSet);
                    DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cdm_payablebill", "id," +
                            "releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid," +
                            "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime," +
                            "releatedcasbillentrys.rel_createtime", new QFilter[]{new QFilter("id", QCP.in, payBillIdSet), new QFilter("rptype", QCP.equals, "paybill")});
                    if (EmptyUtil.isNoEmpty(payBillArr)) {
                        payBillSet.addAll(Arrays.stream(payBillArr).collect(Collectors.toSet()));
                    }
                }
            }
            // Extra source drafts are merged only when the receivable query found something;
            // otherwise they are not unlinked here.
            Set<DynamicObject> sourceRecBillSet = DraftHelper.getSourceSuccDraftBillWhenRepay(false, false, data);
            if (EmptyUtil.isNoEmpty(recBillArr)) {
                Set<DynamicObject> recBillDySet = Arrays.stream(recBillArr).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(sourceRecBillSet)) {
                    recBillDySet.addAll(sourceRecBillSet);
                }
                // Removes the related-bill rows that point at this payment bill id, and saves only
                // the drafts the helper returns as changed.
                Set<DynamicObject> neddUpdateRecBills = DraftHelper.updateDratBillCasEntry(recBillDySet, "cas_paybill", "delete", id);
                if (EmptyUtil.isNoEmpty(neddUpdateRecBills)) {
                    SaveServiceHelper.save(neddUpdateRecBills.toArray(new DynamicObject[0]));
                }
            }
            if (EmptyUtil.isNoEmpty(payBillSet)) {
                Set<DynamicObject> neddUpdatePayBills = DraftHelper.updateDratBillCasEntry(payBillSet, "cas_paybill", "delete", id);
                if (EmptyUtil.isNoEmpty(neddUpdatePayBills)) {
                    SaveServiceHelper.save(neddUpdatePayBills.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        returnCreditLimit();
    }

    /**
     * Uses the issue date, or the current time when none is set. A failed return is logged and the
     * loop moves on to the next bill.
     */
    private void returnCreditLimit() {
        for (DynamicObject payableBill : successCancelReturnCreditLimitMapList) {
            Date date = payableBill.getDate("issuedate");
            if (EmptyUtil.isEmpty(date)) {
                date = new Date();
            }
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"), false, date);
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }
    }

    /**
     * 撤回已返还的授信额度
     * @param payableBill
     */
    private void cancelReturnCreditLimit(DynamicObject payableBill) {
        // On success the bill is recorded for handlerException. On failure a KDBizException aborts
        // process, and handlerException then returns the credit for the bills recorded before.
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        if (isRpcSuccess) {
            successCancelReturnCreditLimitMapList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    private void deleteCasBill(DynamicObject[] dataEntities){
        List<Long> waitDelRecBillTradeIdList = new ArrayList<>();
        List<Long> waitDelPayBillTradeIdList = new ArrayList<>();
        for(DynamicObject data: dataEntities) {
            String tradeType = data.getString("tradetype");
            // Discount and collect trades generate receipt bills; payoff, refund and interest
            // payment trades generate payment bills and bank journal entries.
            if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)||DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                waitDelRecBillTradeIdList.add((Long)data.getPkValue());
            }else if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                waitDelPayBillTradeIdList.add((Long)data.getPkValue());
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                waitDelPayBillTradeIdList.add((Long) data.getPkValue());
            }else if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
                waitDelPayBillTradeIdList.add((Long)data.getPkValue());
            }
        }
        if(!CollectionUtils.isEmpty(waitDelRecBillTradeIdList)) {
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelRecBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> recBillIdList = tgtBillMap.get("cas_recbill");
            if (!CollectionUtils.isEmpty(recBillIdList)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                // The cdm_drafttradebill_ignore variable is passed along to the delete operation
                // on the receipt bills.
                TmcOperateServiceHelper.execOperate("delete", "cas_recbill", recBillIdList.toArray(),option, true);
            }
        }

        // Only the key's presence counts, so any value, even "false", marks the cancel as started
        // from the cash side.
        boolean isCancelbyCas = operationVariable.containsKey("cancelbycas");
        logger.info("cancelbycas is:" + isCancelbyCas);
        if(!CollectionUtils.isEmpty(waitDelPayBillTradeIdList)) {
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelPayBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> payBillIdList = tgtBillMap.get("cas_paybill");
            // When the cancel started from the cash side, the payment bills are left in place; the
            // bank journal entries below are deleted either way.
            if(!CollectionUtils.isEmpty(payBillIdList) && !isCancelbyCas) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                option.setVariableValue("isdelbydraft","1");
                TmcOperateServiceHelper.execOperate("delete", "cas_paybill", payBillIdList.toArray(),option, true);
            }
            HashSet<Long> bankBillIdList = tgtBillMap.get("cas_bankjournal");
            if(!CollectionUtils.isEmpty(bankBillIdList)) {
                OperateOption create = OperateOption.create();
                create.setVariableValue("delByOp","op");
                TmcOperateServiceHelper.execOperate("delete", "cas_bankjournal", bankBillIdList.toArray(),create, true);
            }
        }

        if(!isCancelbyCas) {
            logger.info("is will to do lock deal");
        }

    }

    public void updateDraftLockInfo(List<DynamicObject> waitLockDraftList) {

    }

    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        super.onReturnOperation(operationResult);
        logger.info("TradeBillCancelDrawService onReturnOperation start");
        if (CollectionUtils.isEmpty(successLockDraftIdList)) {
            logger.info("release TradeBillCancelDrawService succLockSet is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "tmc-cdm-business", "draw");
            logger.info("releaseResultMap is:" + SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e) {
            logger.error("release eror is:", e);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败","ReceivErrorCode_31","tmc-cdm-business"));
        } finally {
            successLockDraftIdList.clear();
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity: dataEntities) {
            if (drawFailBillIdSet.contains(dataEntity.getLong("id"))) {//剔除下票失败的交易单
                continue;
            }
            String source = dataEntity.getString("source");
            String tradeType = dataEntity.getString("tradetype");
            if("fromcollect".equals(source) || "collect".equals(tradeType)) {
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
                // These log ids were filled by fillBillLogId during process; duplicate ids fold
                // into one.
                Set<Long> billLogIds = entrys.stream().map(o->o.getLong("billlogid")).collect(Collectors.toSet());
                QFilter idQf = new QFilter("id", QCP.in, billLogIds);
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid,deleteflag", new QFilter[]{idQf});
                Set<DynamicObject> needupdateLogDySet = new HashSet<>();
                for(DynamicObject draftLog : draftLogArr) {
                    //更新交易日志删除状态，记录状态。
                    if(draftLog.getBoolean("deleteflag") || !"process".equals(draftLog.getString("bizstatus"))) {
                        draftLog.set("deleteflag", false);
                        draftLog.set("bizstatus", "process");
                        needupdateLogDySet.add(draftLog);
                    }
                }
                if(EmptyUtil.isNoEmpty(needupdateLogDySet)) {
                    SaveServiceHelper.save(needupdateLogDySet.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
