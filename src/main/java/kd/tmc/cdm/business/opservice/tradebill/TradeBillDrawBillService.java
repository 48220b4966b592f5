/*
 * Confirms (draws) draft trade bills. Each draft, or the sub-bill split from it, moves to the
 * status its trade type implies, linked cash pay bills are paid or reversed, and follow-up
 * documents are pushed. beforeProcess releases pledged drafts for collect trades. process confirms
 * drafts through IDraftOperateService and fillDraftBillInfo and derives each head's transaction
 * status. afterProcess writes history rows, pushes cash bills and sets finish dates. The fields
 * carry state between these hooks: locked draft ids released in onReturnOperation, payable bills
 * whose credit limit was returned (undone in handlerException), and a draw-fail flag that makes
 * afterProcess skip its work.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.pool.sync.TradeBillSyncTransBillService;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.allocation.AsyncPushPledgeBill;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Its run state lives in the three instance fields below. beforeProcess and process fill them, and
 * the later hooks consume them. Only successLockDraftIdList is emptied afterwards, in
 * onReturnOperation; the credit-limit list and the draw-fail flag keep their values for the life
 * of the instance.
 */
public class TradeBillDrawBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * Trade types whose drafts are receivable bills for the finish-date backfill in
     * fillDraftBillFinshDate. Payoff is handled there separately against payable bills, and every
     * other trade type gets no finish date written.
     */
    private static final List<String> TRADTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue()
    );
    /**
     * Operation keys. The same strings appear as literals in the push methods below, so changing a
     * constant here does not change which operation those calls run.
     */
    public static final String PUSHPAYBILL = "pushpaybill";
    public static final String PUSHRECBILL = "pushrecbill";
    public static final String PUSHANDSAVERECBILL = "pushandsaverecbill";
    public static final String PUSHPLEDGE = "pushpledge";
    public static final String DEPOSITPUSH = "depositpush";
    public static final String PAYINTERESTPUSH = "payinterestpush";
    public static final String SPLITPUSHRECBILL = "splitpushrecbill";
    public static final String SPLITPUSHPAYCBILL = "splitpushpaycbill";
    /**
     * Equal to the lock type "draw" that onReturnOperation passes when it batch-releases the draft
     * mutexes.
     */
    public static final String BILLTYPE = "draw";
    /**
     * Draft ids the caller has locked. The constructor replaces this initial list with the
     * caller's own list object, so the clear() in onReturnOperation also empties the list the
     * caller holds.
     */
    private List<String> successLockDraftIdList = new ArrayList(8);
    /**
     * Payable bills whose credit limit returnCreditLimit has already given back during this run.
     * handlerException walks this list to cancel each of those returns when the operation fails.
     */
    private List<DynamicObject> successReturnCreditLimitMapList = new ArrayList<>();
    /**
     * Set in beforeProcess when the operation variable isdrawfail is "y". afterProcess then only
     * logs, and handlerException skips the credit-limit rollback. The draw-fail path in process
     * marks entries failing without calling fillDraftBillInfo, so no limit was returned that would
     * need undoing.
     */
    private boolean isDrawDail = false;

    /**
     * Extends the base selector with the trade bill head fields and with the sub-fields of entrys,
     * depositentry and discountentry that the hooks in this class read from the data entities
     * handed to them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("bankacct");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("transtatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");
        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("roughly_interest");
        selector.add("collection");
        selector.add("electag");
        selector.add("transtatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("interestday");
        selector.add("discount_days");
        selector.add("rate");
        selector.add("sourcebilltype");
        selector.add("isrepay");
        selector.add("isrejectrefundgen");
        selector.add("poundage");
        selector.add("refunddesc");
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("depositentry");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("billno");
        selector.add("isrejectrefund");
        selector.add("bizdate");
        selector.add("isrepaygen");
        selector.add("billamt");
        selector.add("agreerate");
        selector.add("alldiscountinterest");
        selector.add("owndiscountinterest");
        selector.add("agreepayertype");
        selector.add("payerofinterest");
        selector.add("payerofinterestname");
        selector.add("payinterbankaccount");
        selector.add("payinteropenbank");
        selector.add("payinterestamount");
        selector.add("dis_payinterestamount");
        selector.add("payinteramount_bank");
        selector.add("payerofinteresttype");
        selector.add("dis_owninterest_bank");
        selector.add("dis_payinterest_bank");
        selector.add("dis_subamount");
        selector.add("isgenbysplit");
        selector.add("euqaldifferetype");
        selector.add("isneedsplit");
        selector.add("billoldelestatus");
        selector.add("equalamount");
        selector.add("ispaybyagree");
        selector.add("billlogid");
        selector.add("discountentry.dis_selectbillid");
        selector.add("discountentry.dis_days");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("isequalsplit");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("isnotneedgen");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("isrejectrefundgen");
        selector.add("deducttype");
        selector.add("isdrawfail");
        selector.add("depositentry.dinterestamount");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        selector.add("entrys.draftbillstatus");
        selector.add("entrys.changeflag");
        selector.add("entrys.transtatus");
        return selector;
    }

    /**
     * Keeps the caller's list by reference, without copying it. The ids in it are the mutex locks
     * that onReturnOperation releases under the "draw" lock type.
     */
    public TradeBillDrawBillService(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * Before any draft is confirmed, collect trades whose drafts are still pledged get those
     * pledges released through the autorlspledge operation. The release-pledge trade bills that
     * this produces are then closed by dealPledgedToRegistered. When isdrawfail is "y", none of
     * this runs and only the draw-fail flag is set.
     */
    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // Holds the result of the most recent autorlspledge call and carries over from one trade
        // bill to the next. The catch block uses it to decide whether an error is rethrown or only
        // logged.
        boolean isSuccess = false;
        Map<String, String> variables = this.getOperationVariable();
        String isdrawfail = variables.get("isdrawfail");
        // Only the exact string "y" counts as a draw failure. Any other value, including a missing
        // variable, goes on to the pledge release.
        boolean isDrawFail = "y".equals(isdrawfail);
        if (isDrawFail) {
            isDrawDail = true;
            return;
        }
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject tradeBill = dataEntity.getDataEntity();
                String tradeType = tradeBill.getString("tradetype");
                // Only collect trades are handled here; trade bills of every other type pass
                // through unchanged.
                if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                    DynamicObjectCollection entry = tradeBill.getDynamicObjectCollection("entrys");
                    // Collects the primary keys of entry drafts whose status is "pledged", reading
                    // it from the draftbill reference loaded with the trade bill. An entry with a
                    // null draftbill would throw at this point.
                    Object[] pledgedArray = entry.stream().filter(o -> "pledged".equals(o.getDynamicObject("draftbill").getString("draftbillstatus"))).map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
                    if (pledgedArray.length == 0) {
                        continue;
                    }
                    // These options tell autorlspledge to run as a release-pledge trade for drafts
                    // that are already pledged, and they name the collect trade bill that
                    // triggered it.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("tradeType", DraftTradeTypeEnum.RLSPLEDGE.getValue());
                    option.setVariableValue("isPledged", "true");
                    option.setVariableValue("tradeBillId", tradeBill.getPkValue().toString());
                    OperationResult operationResult = OperationServiceHelper.executeOperate("autorlspledge", "cdm_receivablebill", pledgedArray, option);
                    isSuccess = operationResult.isSuccess();
                    if (!isSuccess) {
                        String errMsg = TmcOperateServiceHelper.decodeErrorMsg(operationResult);
                        // This KDException is caught below. Because isSuccess is false at this
                        // point, it is rethrown wrapped under the beforeProcess--Exception error
                        // code with the same message.
                        throw new KDException(new ErrorCode("autorlspledge--Exception", errMsg), errMsg);
                    }
                    // Finds release-pledge trade bills that contain the successfully released
                    // drafts while those drafts still show pledged status, so that their heads and
                    // entries can be marked successful.
                    QFilter qFilter = new QFilter("entrys.draftbill.id", "in", operationResult.getSuccessPkIds().toArray());
                    qFilter.and(new QFilter("entrys.draftbill.draftbillstatus", "=", "pledged"));
                    qFilter.and(new QFilter("tradetype", "=", DraftTradeTypeEnum.RLSPLEDGE.getValue()));
                    DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{qFilter});
                    if (draftTradeBills.length > 0) {
                        Object[] tradeBillIds = Arrays.stream(draftTradeBills).map(o -> o.getLong("id")).toArray();
                        // dealPledgedToRegistered marks these trade bills successful, saves them
                        // and deletes the pledge documents generated for them.
                        dealPledgedToRegistered(tradeBillIds);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are always logged but are rethrown only while isSuccess is false. An
            // exception raised after a successful autorlspledge in the same pass, for example
            // while loading or closing the release-pledge bills, is swallowed and the draw
            // continues.
            logger.error(e);
            if (!isSuccess) {
                throw new KDException(new ErrorCode("beforeProcess--Exception", e.getMessage()), e.getMessage());
            }
        }
    }

    /**
     * For each trade bill: set each entry's split flag and old status, confirm the drafts (which
     * may create split sub-bills), and update each draft through fillDraftBillInfo. It then
     * updates deposit and electronic deal records, derives the head transaction status, and pays
     * or links the source cash pay bill. All trade bills are saved together once the loop ends.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads the first bill number only for the log, so an empty array fails here before any
        // work is done.
        logger.info("TradeBillDrawBillService is start" + dataEntities[0].getString("billno"));
        Map<String, String> variables = this.getOperationVariable();
        String isdrawfail = variables.get("isdrawfail");
        boolean isDrawFail = "y".equals(isdrawfail);
        // COMPLETEFROM_ELEUPDATE marks a run triggered by an electronic status update. Together
        // with rejectRefund and isrepayrecall, it selects which entries are reprocessed below and
        // how the head status is derived. A missing variable defaults to false.
        boolean formEleUpdate = Boolean.parseBoolean(this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean rejectRefund = Boolean.parseBoolean(this.operationVariable.getOrDefault("rejectRefund", "false"));
        boolean isrepayrecall = Boolean.parseBoolean(this.operationVariable.getOrDefault("isrepayrecall", "false"));
        boolean isRepayOrReJect = rejectRefund || isrepayrecall;
        logger.info("formEleUpdate :" + formEleUpdate + ",rejectRefund ,isrepayrecall " + isrepayrecall + ",isRepayOrReJect " + isRepayOrReJect);
        for (DynamicObject data : dataEntities) {
            // Loads the current state of this trade bill's drafts. The newDraft values below come
            // from this map, not from the draftbill references in the entries. Collectors.toMap
            // throws IllegalStateException if the loaded array holds the same id twice.
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
            Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> {
                return e;
            }));
            // Head-level repay and reject-refund flags. Combined with the operation variables,
            // they decide whether entries that already succeeded are skipped in the second pass.
            boolean headIsRepayOrRejectRefund = data.getBoolean("isrepay") || data.getBoolean("isrejectrefund");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            Set<String> needDealPayOffBillSet = new HashSet(16);
            Set<Long> needDealCollectBillSet = new HashSet(16);
            Iterator entryIterator = entrys.iterator();

            // First pass: decides isneedsplit from the amounts and records in oldstatus each
            // draft's status as it was before the draw.
            while (entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIterator.next();
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");
                BigDecimal billamt = entry.getBigDecimal("billamt");
                boolean isEleDraft = BillMediumEnum.ELECTRIC.getValue().equals(data.getDynamicObject("drafttype").getString("billmedium"));
                boolean isRemainBill;
                if (isEleDraft) {
                    // No split is needed when this entry consumes exactly what is left of the
                    // original sub-bill amount. Original 1000, used 400 and entry 600 give 1000 =
                    // 1000, so isneedsplit is false; an entry of 300 leaves 300 over and sets it
                    // true. compareTo ignores scale, so 1000.00 equals 1000.
                    isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                    if (isRemainBill) {
                        entry.set("isneedsplit", false);
                    } else {
                        entry.set("isneedsplit", true);
                    }
                } else {
                    // Paper drafts are split only by a bill-split trade, using the same amount
                    // test. Every other paper trade leaves isneedsplit false.
                    String tradeType = data.getString("tradetype");
                    if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                        isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                        if (isRemainBill) {
                            entry.set("isneedsplit", false);
                        } else {
                            entry.set("isneedsplit", true);
                        }
                    } else {
                        entry.set("isneedsplit", false);
                    }
                }

                // oldstatus keeps the status read from the entry's draftbill reference before
                // fillDraftBillInfo changes it. The release-pledge path later reads oldstatus from
                // the latest audited pledge trade bill to restore a draft's status.
                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
            }

            // Persists isneedsplit and oldstatus on the trade bill before the confirm step below
            // builds its draft operation info from this trade bill.
            SaveServiceHelper.update(new DynamicObject[]{data});
            Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap(8);
            // Confirms the drafts and returns a map from each original draft id to the split
            // sub-bill that now stands for it; drafts without a split are absent. In repay or
            // reject flows the map is built from the split draft logs instead.
            billLogIdAndSubBillMap = this.getSupperIdAndSubRecDyData(formEleUpdate, isRepayOrReJect || headIsRepayOrRejectRefund, data, isDrawFail);
            Set<DynamicObject> draftBillSet = new HashSet();
            Set<Long> recBillSet = new HashSet(8);
            entryIterator = entrys.iterator();

            // Second pass: chooses which entries to update and applies the draw to each draft or
            // to its sub-bill.
            while (entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIterator.next();
                DynamicObject draft = entry.getDynamicObject("draftbill");
                String tranStatus = entry.getString("transtatus");
                String draftBillStatus = draft.getString("draftbillstatus");
                // Precedence groups this as (neither repay nor reject) OR (entry not successful)
                // OR (draft registered). So in a repay or reject-refund flow, an entry that
                // already succeeded is skipped unless its draft is back in registered status.
                // Outside those flows, every entry is processed.
                if (!isRepayOrReJect && !headIsRepayOrRejectRefund || !StringUtils.equals(tranStatus, DraftTranStatusEnum.SUCCESS.getValue()) || StringUtils.equals(draftBillStatus, DraftBillStatusEnum.REGISTERED.getValue())) {
                    long draftBillId = draft.getLong("id");
                    DynamicObject newDraft = idAndbillMap.get(draftBillId);
                    DynamicObject subBill = billLogIdAndSubBillMap.get(draftBillId);
                    boolean isSplit = false;
                    // When a sub-bill was split off, it replaces the draft as the object that is
                    // updated and saved, and the entry is flagged as split.
                    if (null != subBill) {
                        newDraft = subBill;
                        isSplit = true;
                        entry.set("isneedsplit", true);
                    } else {
                        // Without a sub-bill, isneedsplit is recomputed from the loaded draft and
                        // overrides the first-pass value. Any available amount above zero, such as
                        // 0.01, means part of the draft remains and sets the flag; zero or less
                        // clears it.
                        BigDecimal availableAmount = newDraft.getBigDecimal("availableamount");
                        if (BigDecimal.ZERO.compareTo(availableAmount) < 0) {
                            entry.set("isneedsplit", true);
                        } else {
                            entry.set("isneedsplit", false);
                        }
                    }

                    // On draw failure the entry is only marked failing. No draft is changed,
                    // collected or saved for it.
                    if (isDrawFail) {
                        entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                    } else {
                        String transtatus = entry.getString("transtatus");
                        // fillDraftBillInfo edits newDraft in memory and adds payoff draft numbers
                        // and collect draft ids to the two sets. Whether or not it changes the
                        // draft, the draft is added to draftBillSet and recBillSet on the next
                        // lines.
                        this.fillDraftBillInfo(data, formEleUpdate, rejectRefund, isrepayrecall, newDraft, isSplit, transtatus, needDealPayOffBillSet, needDealCollectBillSet);
                        draftBillSet.add(newDraft);
                        recBillSet.add(newDraft.getLong("id"));
                    }
                }
            }

            // The draw-fail path marks the head failing and sets isdrawfail. The trade bill is
            // still saved at the end of process, but none of the later steps run for it.
            if (isDrawFail) {
                data.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                data.set("isdrawfail", true);
            } else {
                logger.info("draftBillSet size:" + draftBillSet.size());
                boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
                // A payoff with deposit deduction repays the linked surety bills before the drafts
                // are saved. pushGmDepositBill wraps any failure in KDBizException, which aborts
                // the whole process.
                if (isPayOff) {
                    boolean isDeductPosit = data.getBoolean("depositdeduct");
                    if (isDeductPosit) {
                        this.pushGmDepositBill(data);
                    }
                }
                // Saves every draft or sub-bill collected above in one call, including those
                // fillDraftBillInfo left unchanged.
                SaveServiceHelper.update(draftBillSet.toArray(new DynamicObject[0]));
                // Payoff drafts: their electronic pay deal records, matched by draft bill number,
                // get the same note and circulation statuses that fillDraftBillInfo set on the
                // drafts.
                if (EmptyUtil.isNoEmpty(needDealPayOffBillSet)) {
                    DynamicObject[] elePayDealArr = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,notestatus,billno,cirstatus", new QFilter[]{new QFilter("billno", "in", needDealPayOffBillSet)});
                    if (EmptyUtil.isNoEmpty(elePayDealArr)) {
                        logger.info("needDealPayOffBillSet is start");
                        for (DynamicObject elePayDeal : elePayDealArr) {
                            elePayDeal.set("notestatus", EleDraftNoteStatusEnum.CS06.getValue());
                            elePayDeal.set("cirstatus", EleDraftCirStatusEnum.TF0501.getValue());
                        }

                        SaveServiceHelper.save(elePayDealArr);
                    }
                }

                // Collect drafts: their receive-side electronic sign deal records, matched by
                // source draft id, get the same pair of statuses.
                if (EmptyUtil.isNoEmpty(needDealCollectBillSet)) {
                    logger.info("needDealCollectBillSet is start");
                    DynamicObject[] eleRecDealArr = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,notestatus,billno,cirstatus,subrange,rptype", new QFilter[]{new QFilter("sourceid", "in", needDealCollectBillSet), new QFilter("rptype", "=", "receivebill")});
                    if (EmptyUtil.isNoEmpty(eleRecDealArr)) {
                        for (DynamicObject eleRecDeal : eleRecDealArr) {
                            eleRecDeal.set("notestatus", EleDraftNoteStatusEnum.CS06.getValue());
                            eleRecDeal.set("cirstatus", EleDraftCirStatusEnum.TF0501.getValue());
                        }

                        SaveServiceHelper.save(eleRecDealArr);
                    }
                }

                boolean isRepay = data.getBoolean("isrepay");
                // Runs while each entry's transtatus is still as the draw left it, before the
                // branches below may overwrite it with SUCCESS. It may push counterpart receivable
                // bills for endorse or allocation trades.
                this.genOppRecBill(data, isRepayOrReJect);
                boolean isSubmitEle = data.getBoolean("electag");
                boolean isrepaygen = data.getBoolean("isrepaygen");
                boolean isrejectrefund = data.getBoolean("isrejectrefund");
                String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :" + isrejectrefund + ",isrepaygen :" + isrepaygen);
                // A non-electronic draw that is neither an electronic-update run nor a
                // repay-generated bill counts as fully successful. Every entry is forced to
                // SUCCESS, and the head keeps the SUCCESS value set above.
                if (!isSubmitEle && !formEleUpdate && !isrepaygen) {
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    Iterator entryListIterator = entryList.iterator();

                    while (entryListIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryListIterator.next();
                        entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                    }
                } else if (!formEleUpdate && isrepaygen && !rejectRefund) {
                    // A repay-generated bill outside electronic-update and reject-refund runs is
                    // likewise forced fully successful.
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    Iterator entryListIterator = entryList.iterator();

                    while (entryListIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryListIterator.next();
                        entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                    }
                } else {
                    // Otherwise the head status is aggregated from the entries, starting from the
                    // stored head value. Both successful and failed entries give PORSUCCESS; only
                    // failed entries give FAILING and reset electag to "0"; only successful ones
                    // give SUCCESS. If no entry is either, for example all pending or no entries
                    // at all, the stored value is kept.
                    headTransStatus = data.getString("draftbilltranstatus");
                    boolean hasFailedRec = false;
                    boolean hasSuccessRec = false;
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    Iterator entryListIterator = entryList.iterator();

                    while (entryListIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryListIterator.next();
                        String transStatus = entry.getString("transtatus");
                        if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                            hasSuccessRec = true;
                        } else if (DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                            hasFailedRec = true;
                        }
                    }

                    if (hasFailedRec && hasSuccessRec) {
                        headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                    } else if (hasFailedRec) {
                        headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                        data.set("electag", "0");
                    } else if (hasSuccessRec) {
                        headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                    }
                }

                data.set("draftbilltranstatus", headTransStatus);
                // Decides whether the source cash pay bill must be paid now. If not, a pay bill
                // that selected this endorse trade may still be found and used in its place; it is
                // returned as an id string, or empty when there is none.
                boolean isNeedCallPay = this.isNeedCallPay(isrepayrecall, rejectRefund, data);
                String sourcePayBillid = "";
                if (!isNeedCallPay) {
                    sourcePayBillid = DraftHelper.checkReleatedByPayBillSelectEndorseBill(data);
                }

                String tradeType = data.getString("tradetype");
                // Electronic submissions and electronic-update runs of endorse, discount and
                // collect trades get their amounts recalculated before the downstream pushes run.
                boolean needReCalcAmount = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType);
                if ((isSubmitEle || formEleUpdate) && needReCalcAmount) {
                    TradeBillAmountHelper.calcTradeBillAmount(data);
                }

                // dealPushTrade handles the payoff inner-account deduction, the refund reversal of
                // pay bills and the bill-split pushes.
                this.dealPushTrade(data);
                String billno = data.getString("billno");
                logger.info("billno is that:" + billno + ",isRepay is:" + isRepay + ",rejectRefund is:" + rejectRefund + ",isNeedCallPay is:" + isNeedCallPay);
                // Pays the source pay bill, or the one found above, after fixing the finish date
                // it will be stamped with.
                if (isNeedCallPay || EmptyUtil.isNoEmpty(sourcePayBillid)) {
                    Date bizFinishDate = data.getDate("bizdate");
                    boolean isEle = BillMediumEnum.ELECTRIC.getValue().equals(data.getDynamicObject("drafttype").getString("billmedium"));
                    logger.info("isSubmitEle is:" + isSubmitEle + ",isEle:" + isEle);
                    // An electronic submission of an electronic draft finishes now. Otherwise the
                    // finish date is now, except for an endorse trade not sourced from an
                    // allocation in a company where the cdm parameters isallowmodifydate and
                    // issucwriteback are both on. In that case a user-entered bizfinishdate is
                    // kept, or bizdate is used when it is empty.
                    if (isSubmitEle && isEle) {
                        bizFinishDate = new Date();
                        data.set("bizfinishdate", bizFinishDate);
                    } else {
                        boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType);
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, data.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean issucwriteback = (boolean) TmcParameterHelper.getAppParameter(appId, data.getDynamicObject("company").getLong("id"), "issucwriteback");
                        String sourceType = data.getString("sourcebilltype");
                        boolean isNotFromAllocation = !"cdm_draftallocation".equals(sourceType);
                        boolean condition = isEndorse && isAllowmodifydate && issucwriteback && isNotFromAllocation;
                        logger.info("condition is:" + condition);
                        if (!condition) {
                            data.set("bizfinishdate", new Date());
                        } else {
                            Date bizFinishDateNew = data.getDate("bizfinishdate");
                            if (EmptyUtil.isEmpty(bizFinishDateNew)) {
                                data.set("bizfinishdate", data.getDate("bizdate"));
                            }
                        }

                        bizFinishDate = data.getDate("bizfinishdate");
                    }

                    logger.info("bizFinishDate is:" + bizFinishDate);
                    String sourcebillid = data.getString("sourcebillid");
                    // When no direct payment was needed but a selecting pay bill was found, that
                    // pay bill's id replaces the head's sourcebillid.
                    if (!isNeedCallPay && EmptyUtil.isNoEmpty(sourcePayBillid)) {
                        sourcebillid = sourcePayBillid;
                    }

                    logger.info("sourcebillid is:" + sourcebillid + ",sourcePayBillid is:" + sourcePayBillid);
                    // The trade bill's id string is passed as the draftbillno argument, so
                    // genPurPay sets it as the draftbillno, endorse and fromdraw option values of
                    // the pay operation.
                    this.genPurPay(sourcebillid, data.getString("id"), bizFinishDate);
                }

                // Links drafts and pay bills in both directions by adding cas_paybill relation
                // rows for the chosen pay bill. Long.parseLong needs a numeric id string here.
                if (isNeedCallPay || EmptyUtil.isNoEmpty(sourcePayBillid)) {
                    String sourcebillid = data.getString("sourcebillid");
                    if (!isNeedCallPay && EmptyUtil.isNoEmpty(sourcePayBillid)) {
                        sourcebillid = sourcePayBillid;
                    }

                    logger.info("sourcebillid is:" + sourcebillid + ",sourcePayBillid is:" + sourcePayBillid);
                    long sourCasBillId = Long.parseLong(sourcebillid);
                    // Only drafts updated in this run that are receivable (rptype receivebill) are
                    // linked through this query.
                    DynamicObject[] recBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime", new QFilter[]{new QFilter("id", "in", recBillSet), new QFilter("rptype", "=", "receivebill")});
                    Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(recBillSet, sourCasBillId, false, false);
                    // In repay or reject-refund flows, the earlier successful drafts are linked
                    // too. For reject-refund they replace this run's drafts instead of being added
                    // to them. If no receivable draft loaded above, neither set of drafts is
                    // linked, but the pay bills below still are.
                    Set<DynamicObject> sourceRecBillSet = DraftHelper.getSourceSuccDraftBillWhenRepay(rejectRefund, isrepayrecall, data);
                    if (EmptyUtil.isNoEmpty(recBillArr)) {
                        Set<DynamicObject> recBillDatas = Arrays.stream(recBillArr).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(sourceRecBillSet)) {
                            if (!rejectRefund) {
                                recBillDatas.addAll(sourceRecBillSet);
                            } else {
                                recBillDatas = sourceRecBillSet;
                            }
                        }

                        // updateDratBillCasEntry returns only the bills it actually changed, so a
                        // save happens only when a relation row was added.
                        Set<DynamicObject> needUpdateRecDySet = DraftHelper.updateDratBillCasEntry(recBillDatas, "cas_paybill", "add", sourCasBillId);
                        if (EmptyUtil.isNoEmpty(needUpdateRecDySet)) {
                            SaveServiceHelper.save(needUpdateRecDySet.toArray(new DynamicObject[0]));
                        }
                    }

                    Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "add", sourCasBillId);
                    if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                        SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                    }
                }

                // Makes sure every trade bill that did not fail the draw has a finish date, even
                // when no payment path ran.
                Date bizfinishdate = data.getDate("bizfinishdate");
                if (bizfinishdate == null) {
                    data.set("bizfinishdate", new Date());
                }
            }
        }

        // A single save of all trade bills, including draw-fail ones, after every per-bill step.
        // An exception in any earlier step skips this save for all of them.
        TmcDataServiceHelper.save(dataEntities);
        logger.info("TradeBillDrawBillService is end!");
    }

    /**
     * The source pay bill needs paying only for trade bills sourced from "cas" with a source bill
     * id, and only outside repay-recall runs. Plain draws and reject-refund runs always need it.
     * Repay and repay-generated bills need it only when checkCasPayAmountAndDraftAmount says so.
     * Example: source "cas", isrepay false and isrepaygen false give true; isrepayrecall true
     * gives false.
     */
    private boolean isNeedCallPay(boolean isrepayrecall, boolean rejectRefund, DynamicObject data) {
        boolean isNeedCallPay = false;
        long sourceId = data.getLong("sourcebillid");
        String src = data.getString("source");
        boolean isRepay = data.getBoolean("isrepay");
        boolean isrepaygen = data.getBoolean("isrepaygen");
        boolean isFromCas = !EmptyUtil.isEmpty(sourceId) && "cas".equals(src) && !isrepayrecall;
        if (isFromCas) {
            if (!isRepay && !isrepaygen || rejectRefund) {
                isNeedCallPay = true;
            } else {
                isNeedCallPay = TradeBillHelper.checkCasPayAmountAndDraftAmount(sourceId, false, data);
            }
        }

        return isNeedCallPay;
    }

    /**
     * Acts only on trade bills that did not fail, come from a draft allocation and are not repays.
     * It syncs the allocation bill and then puts split drafts into the pool. A failed sync throws
     * and aborts afterProcess before any later step for this or later trade bills.
     */
    private void syncAllocBill(DynamicObject data) {
        String headTransStatus = data.getString("draftbilltranstatus");
        boolean isRepay = data.getBoolean("isrepay");
        String sourceType = data.getString("sourcebilltype");
        logger.info("headTransStatus is:" + headTransStatus + ",sourceType is:" + sourceType + ",isRepay is:" + isRepay);
        if (!DraftTranStatusEnum.FAILING.getValue().equals(headTransStatus) && "cdm_draftallocation".equals(sourceType) && !isRepay) {
            logger.info("sync allocation is start:" + data.getString("billno"));
            boolean isSuccess = (new TradeBillSyncTransBillService(data)).sync();
            if (!isSuccess) {
                throw new KDBizException(ResManager.loadKDString("票据调度单同步失败", "TradeBillDrawBillService_0", "tmc-cdm-business", new Object[0]));
            }

            this.dealIntoPool(data);
        }

        logger.info("sync allocation is end:" + data.getString("billno"));
    }

    /**
     * Sends entry drafts flagged isneedsplit that are not yet in a pool through the intopool
     * operation. Exceptions are logged and swallowed, so a pooling exception does not fail the
     * draw.
     */
    private void dealIntoPool(DynamicObject data) {
        try {
            logger.info("sync allocation is end and start to into pool:" + data.getString("billno"));
            Set<Long> draftBillIdSet = data.getDynamicObjectCollection("entrys").stream().filter((e1) -> {
                return e1.getBoolean("isneedsplit");
            }).map((x) -> {
                return x.getDynamicObject("draftbill").getLong("id");
            }).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
                // A billpool of 0 selects drafts not yet assigned to any pool.
                QFilter poolQFilter = new QFilter("billpool", "=", 0);
                QFilter idQFilter = new QFilter("id", "in", draftBillIdSet);
                DynamicObject[] subBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno,billpool", new QFilter[]{idQFilter, poolQFilter});
                if (EmptyUtil.isNoEmpty(subBillArr)) {
                    logger.info("intopool start needInPoolList");
                    TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", subBillArr, OperateOption.create());
                    logger.info("intopool end,to save bills");
                } else {
                    logger.info("subBillArr is null");
                }
            }
        } catch (Exception e) {
            logger.error("intopool has exception:", e);
        }

    }

    /**
     * For endorse trades, or any trade sourced from draft allocation, pushes counterpart
     * receivable bills for the receiving company. This happens when that company is a bankroll org
     * and isreceiveoppnote, the autoallocation variable or the allocation source allows it. Each
     * entry gets isnotneedgen set, pushrece runs on the saved trade bill, and the flags are then
     * reset to false.
     */
    private void genOppRecBill(DynamicObject data, boolean isRepayOrReJect) {
        String tradeType = data.getString("tradetype");
        long allocbillentryid = data.getLong("allocbillentryid");
        // Company id from PayableBillHelp.getCompanyIdByBeen, later compared with the company of
        // existing bills. An empty value skips the whole method.
        Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
        logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
        String billSourceStr = data.getString("source");
        boolean isFromAoll = false;
        if ("cdm-draftallocate".equals(billSourceStr)) {
            isFromAoll = true;
        }

        logger.info("isFromAoll is that:" + isFromAoll);
        if (EmptyUtil.isNoEmpty(companyId) && (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || isFromAoll)) {
            logger.info("is start oppnote");
            boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long) companyId, "isreceiveoppnote");
            // Non-empty only when that company is an org with fisbankroll "1".
            DynamicObject[] bankrollDy = BusinessDataServiceHelper.load("bos_org", "id,fisbankroll", new QFilter[]{new QFilter("id", "=", companyId), new QFilter("fisbankroll", "=", "1")});
            String autoAllocationStr = this.getOperationVariable().get("autoallocation");
            boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
            logger.info("isRepayOrReJect is:" + isRepayOrReJect + ",autoAllocation is:" + autoAllocation + ",isReceiveOppNote is:" + isReceiveOppNote + "companyId is:" + companyId + "is isbankroll?" + EmptyUtil.isNoEmpty(bankrollDy));
            // Generation needs the bankroll org plus at least one of the company parameter, the
            // autoallocation variable or the allocation source.
            if (EmptyUtil.isNoEmpty(bankrollDy) && (isReceiveOppNote || autoAllocation || isFromAoll)) {
                DynamicObjectCollection selectedReceivableBills = data.getDynamicObjectCollection("entrys");
                String selectFields = "id,subbillrange,billno,company,delivername";
                Iterator selectedIterator = selectedReceivableBills.iterator();

                while (selectedIterator.hasNext()) {
                    DynamicObject selectedReceivableBill = (DynamicObject) selectedIterator.next();
                    boolean isSplit = selectedReceivableBill.getDynamicObject("draftbill").getBoolean("issplit");
                    String draftBillNo = selectedReceivableBill.getDynamicObject("draftbill").getString("draftbillno");
                    String transtatus = selectedReceivableBill.getString("transtatus");
                    boolean isSucc = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                    DynamicObject recBill = TmcDataServiceHelper.loadSingle(selectedReceivableBill.getDynamicObject("draftbill").getPkValue(), "cdm_receivablebill");
                    boolean isNotneedgen = selectedReceivableBill.getBoolean("isnotneedgen");
                    logger.info("draftBillNo is isNotneedgen :" + isNotneedgen);
                    DynamicObject[] recBillColl;
                    // Precedence: (repay or reject context, or entry-level reject or repay flags)
                    // AND entry not successful, OR already flagged isnotneedgen. Such entries are
                    // skipped, so a failed repay entry gets no counterpart bill.
                    if ((isRepayOrReJect || selectedReceivableBill.getBoolean("entryisrejectrefund") || selectedReceivableBill.getBoolean("entryisrepay")) && !isSucc || isNotneedgen) {
                        selectedReceivableBill.set("isnotneedgen", true);
                        logger.info("draftBillNo is rejectRefund but failed:" + draftBillNo);
                    } else {
                        selectedReceivableBill.set("isnotneedgen", false);
                        // Looks for an existing registered, receive-side bill with the same draft
                        // number that is not in status H and is not this draft itself. Bank and
                        // business settlement types are searched as one group; any other type only
                        // matches itself.
                        String settlementType = recBill.getDynamicObject("draftbilltype").getString("settlementtype");
                        QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter noteNoFilter = new QFilter("draftbillno", "=", draftBillNo);
                        QFilter rpTypeFilter = new QFilter("rptype", "=", "receivebill");
                        QFilter billStatusFilter = new QFilter("billstatus", "!=", "H");
                        QFilter idFilter = new QFilter("id", "!=", recBill.getLong("id"));
                        QFilter settlementTypeFilter;
                        if (!settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) && !settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
                        } else {
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                        }

                        recBillColl = TmcDataServiceHelper.load("cdm_receivablebill", selectFields, new QFilter[]{statusFilter, noteNoFilter, settlementTypeFilter, rpTypeFilter, billStatusFilter, idFilter});
                        DynamicObject[] recBillCollnew = TmcDataServiceHelper.load("cdm_receivablebill", selectFields, new QFilter[]{noteNoFilter});
                        // An unsplit draft is skipped when any matching bill already belongs to
                        // the receiving company and names this trade bill's company as deliverer.
                        if (!isSplit && recBillColl.length > 0) {
                            logger.info(" not split recBillColl is that:" + recBillColl.length + ", is that:" + Arrays.stream(recBillColl).map((e) -> {
                                return e.getString("billno");
                            }).collect(Collectors.toSet()));
                            logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" + Arrays.stream(recBillCollnew).map((e) -> {
                                return e.getString("billno");
                            }).collect(Collectors.toSet()));
                            boolean isNotNeedGen = this.isExistBeendorBill(recBillColl, data, (Long) companyId);
                            selectedReceivableBill.set("isnotneedgen", isNotNeedGen);
                        } else if (isSplit && recBillColl.length > 0) {
                            logger.info("recBillColl is that:" + recBillColl.length + ", is that:" + Arrays.stream(recBillColl).map((e) -> {
                                return e.getString("billno");
                            }).collect(Collectors.toSet()));
                            logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" + Arrays.stream(recBillCollnew).map((e) -> {
                                return e.getString("billno");
                            }).collect(Collectors.toSet()));
                            // Split drafts carry a sub-bill range written "start-end", and only
                            // bills whose range overlaps it count. For example, "1-5000" overlaps
                            // "4001-8000". A range without two numeric parts separated by a dash
                            // throws here.
                            String subBillRange = selectedReceivableBill.getDynamicObject("draftbill").getString("subbillrange");
                            Long startFlag = Long.valueOf(subBillRange.split("-", -1)[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-", -1)[1]);

                            for (DynamicObject receivableBill : recBillColl) {
                                String subBillRangeFrombase = receivableBill.getString("subbillrange");
                                // For each overlapping bill, the ownership test runs over all of
                                // recBillColl rather than just the overlapping bill, so the flag
                                // reflects the whole set of matches.
                                if (this.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag)) {
                                    boolean isNotNeedGen = this.isExistBeendorBill(recBillColl, data, (Long) companyId);
                                    logger.info("isNotNeedGen is that:" + isNotNeedGen);
                                    selectedReceivableBill.set("isnotneedgen", isNotNeedGen);
                                }
                            }
                        } else {
                            logger.info("recBillColl is null:");
                        }
                    }
                }

                // Entries that still need generation. An empty list returns early and leaves the
                // isnotneedgen values set above on the trade bill in memory.
                List<String> needGenDraftBillNos = selectedReceivableBills.stream().filter((o) -> {
                    return !o.getBoolean("isnotneedgen");
                }).map((v) -> {
                    return v.getDynamicObject("draftbill").getString("draftbillno");
                }).collect(Collectors.toList());
                logger.info("needGenDraftBillNos size:" + needGenDraftBillNos.size() + ",needGenDraftBillNos:" + SerializationUtils.toJsonString(needGenDraftBillNos));
                if (EmptyUtil.isEmpty(needGenDraftBillNos)) {
                    return;
                }

                // Saves the isnotneedgen flags, so the pushrece operation runs against a stored
                // trade bill that carries them.
                SaveServiceHelper.update(new DynamicObject[]{data});
                OperateOption operateOption = OperateOption.create();
                if (isFromAoll) {
                    operateOption.setVariableValue("autoallocation", "y");
                }

                // pushrece errors are only logged. The draw does not fail when counterpart bills
                // cannot be pushed.
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("pushrece", "cdm_drafttradebill", new DynamicObject[]{data}, operateOption);
                if (EmptyUtil.isNoEmpty(operationResult) && EmptyUtil.isNoEmpty(operationResult.getAllErrorInfo())) {
                    List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                    List<String> errorList = new ArrayList(8);
                    Iterator errorIterator = allErrorInfo.iterator();

                    while (errorIterator.hasNext()) {
                        OperateErrorInfo opinfo = (OperateErrorInfo) errorIterator.next();
                        errorList.add(opinfo.getMessage());
                    }

                    logger.info("pushrece has exception:" + SerializationUtils.toJsonString(errorList));
                }

                // The flags are reset only in memory. process saves the trade bill at its end with
                // them cleared.
                Iterator resetIterator = selectedReceivableBills.iterator();

                while (resetIterator.hasNext()) {
                    DynamicObject selectedReceivableBill = (DynamicObject) resetIterator.next();
                    selectedReceivableBill.set("isnotneedgen", false);
                }
            }
        }

    }

    /**
     * True when some bill belongs to the given company and its delivername equals this trade
     * bill's company name. The first match stops the search, and an empty array gives false.
     */
    private boolean isExistBeendorBill(DynamicObject[] recBillColl, DynamicObject data, long beendorsorCompanyId) {
        boolean isNotNeedGen = false;
        String companyName = data.getDynamicObject("company").getString("name");

        for (DynamicObject receivableBill : recBillColl) {
            long billCompanyId = receivableBill.getDynamicObject("company").getLong("id");
            String deliverName = receivableBill.getString("delivername");
            if (EmptyUtil.equals(deliverName, companyName) && beendorsorCompanyId == billCompanyId) {
                isNotNeedGen = true;
                break;
            }
        }

        return isNotNeedGen;
    }

    /**
     * Returns a map from original draft id to sub-bill. In repay or reject flows, sub-bills come
     * from the split logs (issplit 1) of successful entries, keyed by supperbillid. Otherwise the
     * confirm always runs, and the map holds the sub-bills it returned. Both paths write new log
     * ids onto the entries through fillBillLogId.
     */
    private Map<Long, DynamicObject> getSupperIdAndSubRecDyData(boolean formEleUpdate, boolean isRepayOrReJect, DynamicObject data, boolean isDrawFail) {
        Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap(8);
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        List<DraftOperateResultInfo> draftOperateResultInfoList;
        if (isRepayOrReJect) {
            Set<Long> billLogIdSet = new HashSet();
            Iterator entryIterator = entrys.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIterator.next();
                String transStatus = entry.getString("transtatus");
                if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                    long billlogid = entry.getLong("billlogid");
                    billLogIdSet.add(billlogid);
                }
            }

            if (EmptyUtil.isNoEmpty(billLogIdSet)) {
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,splitedsubbillid,issplit", new QFilter[]{new QFilter("id", "in", billLogIdSet), new QFilter("issplit", "=", "1")});
                if (EmptyUtil.isNoEmpty(draftbillLogs)) {
                    Set<Long> subBillRecIdSet = Arrays.stream(draftbillLogs).map((e) -> {
                        return e.getLong("splitedsubbillid");
                    }).collect(Collectors.toSet());
                    DynamicObject[] subBillArr = BusinessDataServiceHelper.load(subBillRecIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    // Collectors.toMap throws IllegalStateException if two split logs point to
                    // sub-bills of the same parent draft.
                    billLogIdAndSubBillMap = Arrays.stream(subBillArr).collect(Collectors.toMap((e) -> {
                        return e.getLong("supperbillid");
                    }, (e) -> {
                        return e;
                    }));
                }
            }

            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data, 0L, isRepayOrReJect);
            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            draftOperateInfo.setDrawfail(isDrawFail);
            // In repay or reject flows the confirm runs only when fillOperateInfo built at least
            // one draft sub-operation. Otherwise no draft is confirmed here and no log id is
            // filled.
            if (!EmptyUtil.isEmpty(draftOperateInfo.getDraftOperateSubInfoList())) {
                draftOperateResultInfoList = instance.confirm(draftOperateInfo);
                this.fillBillLogId(data, draftOperateResultInfoList);
            }
        } else {
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data, 0L, false);
            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            draftOperateInfo.setDrawfail(isDrawFail);
            // Confirms the draw for every draft of the trade bill. The operation info was built
            // with the repay or reject switch off, matching this branch.
            draftOperateResultInfoList = instance.confirm(draftOperateInfo);
            this.fillBillLogId(data, draftOperateResultInfoList);
            // Results without a sub-bill are dropped. Two sub-bill results for the same draft
            // would make toMap throw.
            billLogIdAndSubBillMap = draftOperateResultInfoList.stream().filter((o) -> {
                return EmptyUtil.isNoEmpty(o.getSubBillDy());
            }).collect(Collectors.toMap((e) -> {
                return e.getDraftId();
            }, (e) -> {
                return e.getSubBillDy();
            }));
        }

        return billLogIdAndSubBillMap;
    }

    /**
     * Copies log ids from the confirm results onto entries that have no billlogid yet, matching
     * them by draft id; existing log ids are never overwritten. toMap throws on a repeated draft
     * id, and also on a null log id, because HashMap.merge rejects null values.
     */
    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap((e) -> {
            return e.getDraftId();
        }, (e) -> {
            return e.getLogid();
        }));
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        Iterator entryIterator = dynamicObjectCollection.iterator();

        while (entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIterator.next();
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            if (EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }

    }

    /**
     * Collects the cas pay bills behind this trade bill, then runs the follow-up pushes by trade
     * type. Payoff drafts with an inner account push an inner deduction. Refunds with pay bills
     * are reversed by redOrderOffset. Non-equal bill splits push the split documents.
     */
    private void dealPushTrade(DynamicObject data) {
        boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(data.getString("tradetype"));
        boolean iSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(data.getString("tradetype"));
        boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
        boolean isequalsplit = data.getBoolean("isequalsplit");
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        Set<Long> paybillIds = new HashSet(8);
        boolean isrejectrefundgen = data.getBoolean("isrejectrefundgen");
        long draftTradeBillId = data.getLong("id");
        // A trade bill generated by reject-refund finds its pay bills as BOTP source bills of
        // itself. Other trade bills look them up per entry draft.
        if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
            Long[] billIds = new Long[]{draftTradeBillId};
            Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", billIds);
            if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                if (EmptyUtil.isNoEmpty(payBillIds)) {
                    paybillIds.addAll(payBillIds);
                }
            }
        } else {
            entrys.stream().map((item) -> {
                return item.getDynamicObject("draftbill").getLong("id");
            }).forEach((draftBillId) -> {
                List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                paybillIds.addAll(tBillIds);
            });
        }

        // A payoff pushes pushifmdeduction once for the whole trade bill when at least one entry
        // draft has an inner account with an id.
        if (isPayOff) {
            Set<Long> draftIdSet = entrys.stream().filter((e) -> {
                return EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount")) && EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount").getLong("id"));
            }).map((item) -> {
                return item.getDynamicObject("draftbill").getLong("id");
            }).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftIdSet)) {
                OperateOption operateOption = OperateOption.create();
                TmcOperateServiceHelper.execOperate("pushifmdeduction", "cdm_drafttradebill", new DynamicObject[]{data}, operateOption);
            }
        }

        logger.info("isReFund,paybillIds.size:" + paybillIds.size());
        // paybillIds only gates the reversal here; redOrderOffset looks the pay bills up again per
        // draft.
        if (isReFund && entrys != null && paybillIds.size() > 0) {
            this.redOrderOffset(data, entrys, isrejectrefundgen);
        }

        if (iSplit && !isequalsplit) {
            // The side of the split is taken from the first entry's draft rptype, and every entry
            // is treated as that side. A trade bill with no entries throws here.
            String rpType = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getString("rptype");
            boolean isRec = rpType.equals("receivebill");
            this.pushSplitBill(data, isRec);
        }

    }

    /**
     * Applies the draw to one draft in memory. It sets the transaction status to SUCCESS, sets the
     * new draft and electronic statuses by trade type, and copies pledge, endorsee, receiver and
     * purpose data from the trade bill. For payoff and collect it also records the draft for the
     * deal-record updates. It returns true and changes nothing when the entry has not succeeded in
     * a repay or reject-refund context.
     */
    private boolean fillDraftBillInfo(DynamicObject tradeBill, boolean formEleUpdate, boolean rejectRefund, boolean isrepayrecall, DynamicObject draft, boolean isSplit, String transStatus, Set<String> needDealPayOffBillSet, Set<Long> needDealCollectBillSet) {
        long billId = draft.getLong("id");
        boolean isSubmitEle = draft.getBoolean("electag");
        boolean isRepay = tradeBill.getBoolean("isrepay");
        Date bizdate = tradeBill.getDate("bizdate");
        // Used only as the credit-limit return date for payoff. A missing bizdate means today.
        if (EmptyUtil.isEmpty(bizdate)) {
            bizdate = new Date();
        }

        boolean isrejectrefund = tradeBill.getBoolean("isrejectrefund");
        boolean isEleBills = BillMediumEnum.ELECTRIC.getValue().equals(tradeBill.getDynamicObject("drafttype").getString("billmedium"));
        logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :" + isrejectrefund + ",rejectRefund :" + rejectRefund + ",isrepayrecall:" + isrepayrecall + ",bizdate:" + bizdate + ",transStatus is:" + transStatus);
        // Any of the four repay or reject flags, together with a non-successful entry, leaves the
        // draft untouched.
        if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus) && (isrepayrecall || rejectRefund || isRepay || isrejectrefund)) {
            logger.info("bill " + billId + "is continue because transStatus is " + transStatus);
            return true;
        } else {
            draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
            String tradeType = tradeBill.getString("tradetype");
            boolean isequalsplit = tradeBill.getBoolean("isequalsplit");
            String draftStatus = "";
            // Release pledge restores the status the draft had before pledging: the oldstatus of
            // its entry in the most recent audited (billstatus C) pledge trade bill. A bill
            // flagged isequalbill that came from an equal split is looked up through its parent
            // draft id.
            if ("rlspledge".equals(tradeType)) {
                boolean isequalbill = draft.getBoolean("isequalbill");
                boolean isfromequalspilt = draft.getBoolean("isfromequalspilt");
                long draftPkId = draft.getLong("id");
                if (isfromequalspilt && isequalbill) {
                    draftPkId = draft.getLong("supperbillid");
                }

                // Sorted by createtime descending, so tradeBills[0] is the latest pledge.
                DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "tradetype,entrys.oldstatus,entrys.draftbill,createtime", new QFilter[]{new QFilter("entrys.draftbill.id", "in", new Object[]{draftPkId}), new QFilter("tradetype", "=", "pledge"), new QFilter("billstatus", "=", "C")}, "createtime desc");
                findEntry:
                {
                    // If the latest pledge trade bill has no entry for this draft, the labelled
                    // break leaves draftStatus as the empty string. With no pledge trade bill at
                    // all, the draft goes back to registered.
                    if (EmptyUtil.isNoEmpty(tradeBills)) {
                        DynamicObjectCollection entrys = tradeBills[0].getDynamicObjectCollection("entrys");
                        Iterator entryIterator = entrys.iterator();

                        DynamicObject entry;
                        do {
                            if (!entryIterator.hasNext()) {
                                break findEntry;
                            }

                            entry = (DynamicObject) entryIterator.next();
                        } while (draftPkId != entry.getDynamicObject("draftbill").getLong("id"));

                        draftStatus = entry.getString("oldstatus");
                    } else {
                        logger.info("tradeBills is null");
                        draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
                    }
                }

                // Release pledge clears every pledgee field that the pledge branch further down
                // fills.
                draft.set("pledgeenddate", null);
                draft.set("pledgeetype", null);
                draft.set("pledgeetext", null);
                draft.set("pledgeetypebase", null);
                draft.set("pledgeebase", null);
                draft.set("pledgeeaccounttext", null);
                draft.set("pledgeeaccount", null);
                draft.set("pledgeeopenbank", null);
                // Electronic drafts without a circulation status get the release-pledge signed
                // electronic status. Drafts that have one get circulation status TF0301 instead.
                if (isEleBills) {
                    String elccirculatestatus = draft.getString("elccirculatestatus");
                    if (EmptyUtil.isEmpty(elccirculatestatus)) {
                        draft.set("eledraftstatus", "releaseofedgsigned");
                    } else {
                        draft.set("elccirculatestatus", "TF0301");
                    }
                }
            } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)) {
                // Retrieve returns the draft to registered.
                draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
            } else {
                // Any other trade type is mapped to a draft status through
                // DraftBillStatusEnum.getValue.
                draftStatus = DraftBillStatusEnum.getValue(tradeType);
            }

            // Pay-interest only flags the draft. Its draft status and electronic status stay as
            // they were.
            if ("payinterest".equals(tradeType)) {
                draft.set("ispayinterest", "1");
            }

            if (!"payinterest".equals(tradeType)) {
                // An equal split keeps the current draft status. A non-equal split, and every
                // other trade type, applies draftStatus.
                boolean isSplitTradeType = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
                if (isSplitTradeType) {
                    if (!isequalsplit) {
                        draft.set("draftbillstatus", draftStatus);
                    }
                } else {
                    draft.set("draftbillstatus", draftStatus);
                }

                logger.info("bill " + billId + " draftbillstatus is that " + draft.getString("draftbillstatus"));
                // setBillEleStatus returns "" for trade types outside its five cases, and an empty
                // result leaves eledraftstatus untouched.
                if (isEleBills) {
                    String elccirculatestatus = draft.getString("elccirculatestatus");
                    if (EmptyUtil.isEmpty(elccirculatestatus)) {
                        String eleStatusStr = this.setBillEleStatus(tradeType);
                        if (EmptyUtil.isNoEmpty(eleStatusStr)) {
                            draft.set("eledraftstatus", eleStatusStr);
                        }
                    }
                }
            }

            // The pledge end date is capped at the draft's expiry date. When the requested end
            // date is after the expiry date, the expiry date is stored; an equal or earlier date
            // is kept. A null pledge end date throws here.
            if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                Date draftbillexpiredate = draft.getDate("draftbillexpiredate");
                Date pledgeDate = tradeBill.getDate("pledgeenddate");
                if (pledgeDate.compareTo(draftbillexpiredate) > 0) {
                    draft.set("pledgeenddate", draftbillexpiredate);
                } else {
                    draft.set("pledgeenddate", pledgeDate);
                }

                draft.set("pledgeetype", tradeBill.getString("pledgeetype"));
                draft.set("pledgeetext", tradeBill.getString("pledgeetext"));
                draft.set("pledgeetypebase", tradeBill.getString("pledgeetypebase"));
                DynamicObject pledgeebase = tradeBill.getDynamicObject("pledgeebase");
                if (EmptyUtil.isNoEmpty(pledgeebase)) {
                    draft.set("pledgeebase", pledgeebase.getPkValue());
                }

                draft.set("pledgeeaccounttext", tradeBill.getString("pledgeeaccounttext"));
                draft.set("pledgeeaccount", tradeBill.get("pledgeeaccount"));
                DynamicObject pledgeeopenbank = tradeBill.getDynamicObject("pledgeeopenbank");
                if (EmptyUtil.isNoEmpty(pledgeeopenbank)) {
                    draft.set("pledgeeopenbank", pledgeeopenbank.getPkValue());
                }
            }

            // Endorsee and receiver names are copied only when the trade bill has them.
            String beendorsor = tradeBill.getString("beendorsortext");
            if (!EmptyUtil.isEmpty(beendorsor)) {
                draft.set("beendorsor", beendorsor);
            }

            String recBodyName = tradeBill.getString("recbodyname");
            if (EmptyUtil.isNotBlank(recBodyName)) {
                draft.set("recbody", recBodyName);
            }

            // The purpose field is always overwritten from the description, even when the
            // description is null.
            draft.set("use", tradeBill.get("description"));
            // Payoff drafts are payable bills. The credit limit is returned (returnCreditLimit
            // throws on failure), and the draft gets the final note and circulation statuses that
            // process also writes to the matching electronic pay deal.
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
                DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
                if (creditLimit != null) {
                    this.returnCreditLimit(payableBill, bizdate);
                }

                draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS06.getValue());
                draft.set("elccirculatestatus", EleDraftCirStatusEnum.TF0501.getValue());
                needDealPayOffBillSet.add(draft.getString("draftbillno"));
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                // A refund marks the draft refunded and copies the refund description; an endorse,
                // on the next branch, resets that mark.
                draft.set("isrefund", "1");
                draft.set("refunddesc", tradeBill.getString("refunddesc"));
            } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                draft.set("isrefund", "0");
            } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                // Collect sets the same pair of statuses and records the draft id for the sign
                // deal update in process.
                draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS06.getValue());
                draft.set("elccirculatestatus", EleDraftCirStatusEnum.TF0501.getValue());
                needDealCollectBillSet.add(draft.getLong("id"));
            }

            return false;
        }
    }

    /**
     * Releases the draft mutexes held in successLockDraftIdList under lock type "draw". A release
     * failure throws KDBizException.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        logger.info("TradeBillDrawBillService onReturnOperation start");
        // An empty list only logs.
        if (CollectionUtils.isEmpty(this.successLockDraftIdList)) {
            logger.info("TradeBillDrawBillService successLockDraftIdList is null");
        } else {
            try {
                logger.info("release lock：" + JSON.toJSONString(this.successLockDraftIdList));
                Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(this.successLockDraftIdList, "tmc-cdm-business", "draw");
                logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
            } catch (Exception e1) {
                logger.error("release eror is:", e1);
                throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
            } finally {
                // Cleared even when the release fails, so the list object shared with the caller
                // ends up empty either way and a second call releases nothing.
                this.successLockDraftIdList.clear();
            }
        }

    }

    /**
     * Closed-interval overlap test between [startFlag, endFlag] and the stored "start-end" range.
     * It is true when either end of ours lies inside theirs, or when ours covers theirs. Example:
     * ours 100-200 against stored 150-300 is true because 200 lies inside; stored 201-300 gives
     * false. A null, empty or dash-less stored range returns false.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag, long endFlag) {
        logger.info("subBillRangeDb is:" + subBillRangeDb + "startFlag:" + startFlag + "endFlag:" + endFlag);
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            boolean isRepeat = startFlag >= startFlagDb && startFlag <= endFlagDb || endFlag >= startFlagDb && endFlag <= endFlagDb || startFlag <= startFlagDb && endFlag >= endFlagDb;
            logger.info("isRepeat is that:" + isRepeat);
            return isRepeat;
        } else {
            return false;
        }
    }

    /**
     * Reverses the latest cas pay bill of each refunded draft. CasHelper.dealReverse builds the
     * reversal, which is cut to the draft's share when the pay bill paid more than the draft
     * amount. It is then saved with BOTP links from the trade bill in a separate transaction, and
     * the drafts' cas relation row is marked refused.
     */
    private void redOrderOffset(DynamicObject data, DynamicObjectCollection entrys, boolean isrejectrefundgen) {
        Long draftTradeBillId = data.getLong("id");
        String billno = data.getString("billno");
        Map<Long, Map<Long, BigDecimal>> paybillIdMap = new HashMap(0);
        Map<Long, BigDecimal> draftBillMap = new HashMap(0);
        Map<Long, String> idAndBillnoMap = new HashMap(0);
        Set<Long> draftIdSet = new HashSet(8);
        Iterator entryIterator = entrys.iterator();

        // For each entry: find the draft's pay bills, keep only the newest, and register it under
        // the draft with a zero placeholder amount that is filled in once a reversal exists.
        while (entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIterator.next();
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            BigDecimal billamt = entry.getBigDecimal("billamt");
            Long draftBillId = draftBill.getLong("id");
            draftIdSet.add(draftBillId);
            List<Long> paybillIds = new ArrayList(8);
            // For reject-refund-generated bills, every entry gets the same pay bills: the BOTP
            // sources of the trade bill itself.
            if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
                Long[] billIds = new Long[]{draftTradeBillId};
                Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", billIds);
                if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                    HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                    if (EmptyUtil.isNoEmpty(payBillIds)) {
                        paybillIds.addAll(payBillIds);
                    }
                }
            } else {
                paybillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
            }

            logger.info("paybillIds:" + SerializationUtils.toJsonString(paybillIds));
            // Drafts without any pay bill are left out of every map and get no reversal.
            if (paybillIds.size() > 0) {
                paybillIds = this.getLatestPayBillId(paybillIds);
                logger.info("getLatestPayBillId,paybillIds:" + SerializationUtils.toJsonString(paybillIds));
                paybillIdMap.put(draftBillId, paybillIds.stream().collect(Collectors.toMap((key) -> {
                    return key;
                }, (value) -> {
                    return BigDecimal.ZERO;
                })));
                draftBillMap.put(draftBillId, billamt);
                idAndBillnoMap.put(draftBillId, draftBill.getString("draftbillno"));
            }
        }

        // All distinct pay bill ids across every draft. There is nothing to reverse when none were
        // found or none of them load.
        Set<Long> paybillIds = paybillIdMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
        if (paybillIds.size() < 1) {
            return;
        }
        DynamicObject[] paybills = BusinessDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        if (paybills.length < 1) {
            return;
        }
        // The id of the first loaded pay bill is used at the end to mark the drafts' cas relation
        // row refused.
        DynamicObject casCorrectDy = paybills[0];
        Long casCorrectId = casCorrectDy.getLong("id");
        Map<Long, DynamicObject> newPayBillMap = new HashMap(0);
        int currPrecision = 0;

        for (DynamicObject oldPayBill : paybills) {
            logger.info("oldPayBill billno is:" + oldPayBill.getString("billno"));
            // The precision of the last processed pay bill's currency is used for all rounding
            // below.
            currPrecision = oldPayBill.getDynamicObject("currency").getInt("amtprecision");
            // A null result means dealReverse built no reversal for that pay bill, and its
            // placeholder amount stays zero.
            DynamicObject newPayBill = CasHelper.dealReverse(oldPayBill, draftIdSet);
            if (newPayBill != null) {
                newPayBill.set("sourcebilltype", "cdm_drafttradebill");
                newPayBill.set("sourcebillid", draftTradeBillId);
                newPayBill.set("sourcebillnumber", billno);
                newPayBillMap.put(oldPayBill.getLong("id"), newPayBill);
                // Records the old bill's actpayamt under every draft that maps to this pay bill,
                // so each draft's sum below is what its pay bills paid.
                paybillIdMap.values().stream().forEach((item) -> {
                    if (item.containsKey(oldPayBill.getLong("id"))) {
                        item.put(oldPayBill.getLong("id"), oldPayBill.getBigDecimal("actpayamt"));
                    }

                });
            }
        }

        // Drafts whose amount covers the pay amount keep the reversal as it was built. Otherwise
        // the reversal's amounts are cut to the draft's share.
        for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
            BigDecimal draftBillAmount = draftBillMap.get(paybillMap.getKey());
            // Each inner map holds at least one id, so the reduce always has a value to return.
            BigDecimal payBillAmount = paybillMap.getValue().values().stream().reduce(BigDecimal::add).get();
            logger.info("draftBillAmount is:" + draftBillAmount + "and payBillAmount is:" + payBillAmount);
            if (draftBillAmount.compareTo(payBillAmount) >= 0) {
                continue;
            }

            // The division scale is the currency precision plus the digit count of the pay
            // amount's integer part, and rounding mode 1 is ROUND_DOWN. Example: pay 3, draft 1
            // and precision 2 give scale 3 and a proportion of 0.333.
            int scaleNum = currPrecision + payBillAmount.toBigInteger().abs().toString().length();
            BigDecimal payBillAmountProportion = draftBillAmount.divide(payBillAmount, scaleNum, 1);
            // For positive amounts the proportion is rounded down, so pay × proportion never
            // exceeds the draft amount and the tail is zero or negative. In the example the tail
            // is -(1 - 0.999) = -0.001. With a reversal actpayamt of -3 the new value is -0.999 -
            // 0.001 = -1.000, exactly minus the draft amount.
            BigDecimal draftBillTail = draftBillAmount.subtract(payBillAmount.multiply(payBillAmountProportion)).negate();
            logger.info("scaleNum is:" + scaleNum + ",currPrecision is:" + currPrecision + ",payBillAmountProportion is:" + payBillAmountProportion.toString() + ",draftBillTail is:" + draftBillTail.toString());
            logger.info("paybillMap is:" + SerializationUtils.toJsonString(paybillMap));
            logger.info("idAndBillnoMap is:" + SerializationUtils.toJsonString(idAndBillnoMap));
            int finalCurrPrecision = currPrecision;
            paybillMap.getValue().keySet().stream().forEach((item) -> {
                // Only pay bills that received a reversal are adjusted; other ids under this draft
                // are passed over.
                DynamicObject newPayBill = newPayBillMap.get(item);
                if (newPayBill != null) {
                    DynamicObjectCollection oldAmountEntry = newPayBill.getDynamicObjectCollection("entry");
                    BigDecimal e_payableamt_all = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt_all = BigDecimal.ZERO;
                    BigDecimal e_unsettledlocalamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt_all = BigDecimal.ZERO;
                    BigDecimal e_actamt_all = BigDecimal.ZERO;
                    BigDecimal e_localamt_all = BigDecimal.ZERO;
                    BigDecimal e_lockamt_all = BigDecimal.ZERO;
                    BigDecimal e_unlockamt_all = BigDecimal.ZERO;

                    for (Iterator iterator = oldAmountEntry.iterator(); iterator.hasNext(); ) {
                        DynamicObject entry1 = (DynamicObject) iterator.next();
                        e_payableamt_all = e_payableamt_all.add(entry1.getBigDecimal("e_payablelocamt"));
                        e_payablelocamt_all = e_payablelocamt_all.add(entry1.getBigDecimal("e_payablelocamt"));
                        e_unsettledlocalamt_all = e_unsettledlocalamt_all.add(entry1.getBigDecimal("e_unsettledlocalamt"));
                        e_discountamt_all = e_discountamt_all.add(entry1.getBigDecimal("e_discountamt"));
                        e_discountlocamt_all = e_discountlocamt_all.add(entry1.getBigDecimal("e_discountlocamt"));
                        e_actamt_all = e_actamt_all.add(entry1.getBigDecimal("e_actamt"));
                        e_localamt_all = e_localamt_all.add(entry1.getBigDecimal("e_localamt"));
                        e_lockamt_all = e_lockamt_all.add(entry1.getBigDecimal("e_lockamt"));
                        e_unlockamt_all = e_unlockamt_all.add(entry1.getBigDecimal("e_unlockamt"));
                    }

                    Set<Long> draftIds = newPayBill.getDynamicObjectCollection("draftbill").stream().map((x) -> {
                        return x.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());
                    logger.info("draftIds is that:" + SerializationUtils.toJsonString(draftIds));
                    logger.info(" paybillMap.getKey() is that:" + paybillMap.getKey());
                    // Rows in the reversal's draftbill basedata that point to other drafts are
                    // removed. When such rows exist, those whose draft number matches this draft's
                    // number are kept. When there are none, the removal finds nothing.
                    List<DynamicObject> collect = newPayBill.getDynamicObjectCollection("draftbill").stream().filter((d) -> {
                        return d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey().longValue();
                    }).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(collect)) {
                        logger.info("collect is null");
                        newPayBill.getDynamicObjectCollection("draftbill").removeIf((d) -> {
                            return d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey().longValue();
                        });
                    } else {
                        logger.info("collect is not null");
                        newPayBill.getDynamicObjectCollection("draftbill").removeIf((d) -> {
                            return d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey().longValue() && !d.getDynamicObject("fbasedataid").getString("draftbillno").equals(idAndBillnoMap.get(paybillMap.getKey()));
                        });
                    }

                    // Header amounts: actpayamt, localamt, dpamt and dplocalamt are scaled and get
                    // the tail added, while fee is only scaled.
                    newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("fee", newPayBill.getBigDecimal("fee").multiply(payBillAmountProportion));
                    newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").multiply(payBillAmountProportion).add(draftBillTail));
                    DynamicObjectCollection newPayBillEntrys = newPayBill.getDynamicObjectCollection("entry");
                    BigDecimal e_payableamt = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt = BigDecimal.ZERO;
                    BigDecimal e_unsettledlocalamt = BigDecimal.ZERO;
                    BigDecimal e_discountamt = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt = BigDecimal.ZERO;
                    BigDecimal e_actamt = BigDecimal.ZERO;
                    BigDecimal e_localamt = BigDecimal.ZERO;
                    BigDecimal e_lockamt = BigDecimal.ZERO;
                    BigDecimal e_unlockamt = BigDecimal.ZERO;
                    BigDecimal actpayamt = newPayBill.getBigDecimal("actpayamt");
                    // The unmatched amount starts equal to the new actpayamt.
                    newPayBill.set("unmatchamountpay", actpayamt);

                    // Every entry except the last is scaled, rounded HALF_UP (mode 4) to the
                    // currency precision, and summed. The last entry takes the remainder so the
                    // entries add up exactly: to actpayamt for e_payableamt and e_actamt, and to
                    // total × proportion for the rest. Example: 100 split 50/50 with proportion
                    // 0.333 gives 16.65, then 33.30 - 16.65 = 16.65.
                    for (int i = 0; i < newPayBillEntrys.size(); ++i) {
                        DynamicObject entry1 = newPayBillEntrys.get(i);
                        if (i == newPayBillEntrys.size() - 1) {
                            entry1.set("e_payableamt", actpayamt.subtract(e_payableamt));
                            entry1.set("e_payablelocamt", e_payablelocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_payablelocamt));
                            entry1.set("e_discountamt", e_discountamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_discountamt));
                            entry1.set("e_discountlocamt", e_discountlocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_discountlocamt));
                            entry1.set("e_unsettledlocalamt", e_unsettledlocalamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_unsettledlocalamt));
                            entry1.set("e_actamt", actpayamt.subtract(e_actamt));
                            entry1.set("e_localamt", e_localamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_localamt));
                            entry1.set("e_lockamt", 0);
                            entry1.set("e_unlockamt", e_unlockamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_unlockamt));
                            entry1.set("e_unsettledamt", entry1.getBigDecimal("e_payableamt"));
                        } else {
                            entry1.set("e_payableamt", entry1.getBigDecimal("e_payableamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_payablelocamt", entry1.getBigDecimal("e_payablelocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_unsettledlocalamt", entry1.getBigDecimal("e_unsettledlocalamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_discountamt", entry1.getBigDecimal("e_discountamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_discountlocamt", entry1.getBigDecimal("e_discountlocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_actamt", entry1.getBigDecimal("e_actamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_localamt", entry1.getBigDecimal("e_localamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_lockamt", 0);
                            entry1.set("e_unlockamt", entry1.getBigDecimal("e_unlockamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_unsettledamt", entry1.getBigDecimal("e_payableamt"));
                            e_payableamt = e_payableamt.add(entry1.getBigDecimal("e_payableamt"));
                            e_payablelocamt = e_payablelocamt.add(entry1.getBigDecimal("e_payablelocamt"));
                            e_unsettledlocalamt = e_unsettledlocalamt.add(entry1.getBigDecimal("e_unsettledlocalamt"));
                            e_discountamt = e_discountamt.add(entry1.getBigDecimal("e_discountamt"));
                            e_discountlocamt = e_discountlocamt.add(entry1.getBigDecimal("e_discountlocamt"));
                            e_actamt = e_actamt.add(entry1.getBigDecimal("e_actamt"));
                            e_localamt = e_localamt.add(entry1.getBigDecimal("e_localamt"));
                            e_lockamt = e_lockamt.add(entry1.getBigDecimal("e_lockamt"));
                            e_unlockamt = e_unlockamt.add(entry1.getBigDecimal("e_unlockamt"));
                        }
                    }

                    Set<Long> draftIdsForSave = newPayBill.getDynamicObjectCollection("draftbill").stream().map((x) -> {
                        return x.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());
                    logger.info("draftIdsForSave is that:" + SerializationUtils.toJsonString(draftIdsForSave));
                }
            });
        }

        if (newPayBillMap.size() > 0) {
            // Reversals and their links are saved in a new transaction. If either step throws, the
            // transaction is marked for rollback and the error is rethrown as KDBizException, so
            // the reversals are not kept without their links.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(newPayBillMap.values().toArray(new DynamicObject[0]));
                    List<Long> newPayBillIds = new ArrayList(0);

                    for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
                        paybillMap.getValue().keySet().stream().filter((item) -> {
                            return newPayBillMap.containsKey(item);
                        }).forEach((item) -> {
                            newPayBillIds.add(newPayBillMap.get(item).getLong("id"));
                        });
                    }

                    if (newPayBillIds.size() > 0) {
                        // Links the trade bill to the new reversal pay bills through the cas
                        // database route.
                        BotpHelper.saveRelation(DBRouteConst.cas, "cdm_drafttradebill", draftTradeBillId, "cas_paybill", newPayBillIds);
                    }
                } catch (Exception e1) {
                    logger.error("Exception:", e1);
                    handle.markRollback();
                    throw new KDBizException(e1.getMessage());
                }
            }

            // Runs only after the reversal transaction block has completed without an exception.
            // It marks the drafts' relation row for the first loaded pay bill as refused.
            DynamicObject needUpdateBill = DraftHelper.updateCasEntryIsRefuse(draftIdSet, casCorrectId, "1");
            if (EmptyUtil.isNoEmpty(needUpdateBill)) {
                SaveServiceHelper.save(new DynamicObject[]{needUpdateBill});
            }
        }
    }

    /**
     * Returns a one-element list holding the id of the pay bill with the newest createtime. If
     * none of the ids loads, get(0) throws, and a null createtime throws inside the comparator.
     */
    private List<Long> getLatestPayBillId(List<Long> paybillIds) {
        List<Long> retPayBillIds = new ArrayList();
        DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
        Collections.sort(paybillList, new Comparator<DynamicObject>() {
            public int compare(DynamicObject bill1, DynamicObject bill2) {
                Date createtime1 = bill1.getDate("createtime");
                Date createtime2 = bill2.getDate("createtime");
                return createtime2.compareTo(createtime1);
            }
        });
        retPayBillIds.add(paybillList.get(0).getLong("id"));
        return retPayBillIds;
    }

    /**
     * For endorse trades sourced from a cas pay bill, drafts of successful entries that are in a
     * pool and were transacted successfully are pushed out of the pool. The out-pool applications
     * still in status A are then submitted, and the submitted ones audited. A failed pushout
     * throws, while submit or audit failures are only logged.
     */
    private void poolOut(DynamicObject data) {
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        // Every filter must hold: the entry succeeded, the draft exists, it has a billpool, and
        // its own transaction status is SUCCESS.
        Object[] draftBillIds = entry.stream().filter((e) -> {
            return DraftTranStatusEnum.SUCCESS.getValue().equals(e.getString("transtatus"));
        }).map((row) -> {
            return row.getDynamicObject("draftbill");
        }).filter(Objects::nonNull).filter((draft) -> {
            return Objects.nonNull(draft.getDynamicObject("billpool"));
        }).filter((draft) -> {
            return DraftTranStatusEnum.SUCCESS.getValue().equals(draft.getString("draftbilltranstatus"));
        }).map(DataEntityBase::getPkValue).toArray();
        if (draftBillIds.length != 0) {
            OperationResult pushResult = OperateServiceHelper.execOperate("pushout", "cdm_receivablebill", draftBillIds, OperateOption.create());
            DynamicObject[] outBills = null;
            if (pushResult.isSuccess()) {
                QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
                QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
                outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus", new QFilter[]{sourceBillFilter, typeFilter});
                if (outBills == null) {
                    throw new KDBizException(ResManager.loadKDString("票据下推的出池申请单为空。", "TradeBillDrawBillService_2", "tmc-cdm-business", new Object[0]));
                }

                OperationResult result = null;

                try {
                    // Only applications still in status A are submitted, so applications that were
                    // already submitted are not submitted again.
                    Object[] outBillIds = Arrays.stream(outBills).filter((e) -> {
                        return "A".equalsIgnoreCase(e.getString("billstatus"));
                    }).map(DataEntityBase::getPkValue).toArray();
                    if (EmptyUtil.isNoEmpty(outBillIds)) {
                        logger.info("is will submit:" + outBillIds.length);
                        OperateOption operateOption = OperateOption.create();
                        result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                        if (result.isSuccess()) {
                            List<Long> needLockDrafts = entry.stream().map((row) -> {
                                return row.getDynamicObject("draftbill");
                            }).filter(Objects::nonNull).map((d) -> {
                                return (Long) d.getPkValue();
                            }).collect(Collectors.toList());
                            Long outBillId = (Long) result.getSuccessPkIds().get(0);
                            logger.info("is will audit");
                            // Audits exactly the applications that the submit reported as
                            // successful.
                            result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                            if (!result.isSuccess()) {
                                logger.info("出池申请保存审核失败。");
                            }
                        } else {
                            logger.info("出池申请保存提交失败。");
                        }
                    } else {
                        logger.info("outBillIds is null");
                    }

                } catch (Exception e) {
                    logger.error("出池申请保存提交审核异常。", e);
                    throw e;
                }
            } else {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
            }
        }
    }

    private void lockDrafts(List<Long> needLockDrafts, Long outBillId) {
        List<DraftLockInfo> lockDraftList = new ArrayList();
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(outBillId);
        draftLockInfo.setSourceBillType("cdm_billpoolbiz");
        draftLockInfo.setLockBillIdList(needLockDrafts);
        lockDraftList.add(draftLockInfo);
        LockDraftHelper.releaseOrLockDrafts(lockDraftList);
    }

    /**
     * Pushes a cas pay bill from the trade bill and a cas receipt from the first entry's
     * receivable draft, using fixed BOTP rule ids. Both are saved in a new transaction only when
     * both pushes produced bills. The draft's cas relation rows then record the first receipt and
     * the first pay bill; other entries are not linked.
     */
    private void generateCasBill(DynamicObject data) {
        DynamicObject[] paymentBills = BotpHelper.pushByRule(data, "cas_paybill", "1292067123941645312");
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        DynamicObject draftBill = entry.get(0).getDynamicObject("draftbill");
        DynamicObject recDraftBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        DynamicObject[] recBills = BotpHelper.pushByRule(recDraftBill, "cas_recbill", "1292117912768779264");
        // When either push returns no bill, nothing is saved or linked.
        if (paymentBills.length > 0 && recBills.length > 0) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    OperateServiceHelper.execOperate("drafttradesave", "cas_paybill", paymentBills, OperateOption.create());
                    OperateServiceHelper.execOperate("save", "cas_recbill", recBills, OperateOption.create());
                } catch (Exception e1) {
                    tx.markRollback();
                    logger.error("下推保存付款单和收款单失败。", e1);
                    throw e1;
                }
            }

            DynamicObject recBill = recBills[0];
            Set<DynamicObject> draftDySet = new HashSet(1);
            draftDySet.add(recDraftBill);
            Set<DynamicObject> needUpdateDySet = new HashSet();
            // Both relation updates work on the same draft object, so a second change builds on
            // the first and a single save covers both.
            Set<DynamicObject> needUpdateDraftDySetByRec = DraftHelper.updateDratBillCasEntry(draftDySet, "cas_recbill", "add", recBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(needUpdateDraftDySetByRec)) {
                needUpdateDySet.addAll(needUpdateDraftDySetByRec);
            }

            DynamicObject paymentBill = paymentBills[0];
            Set<DynamicObject> needUpdateDraftDySetByPay = DraftHelper.updateDratBillCasEntry(draftDySet, "cas_paybill", "add", paymentBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(needUpdateDraftDySetByPay)) {
                needUpdateDySet.addAll(needUpdateDraftDySetByPay);
            }

            if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * On failure, undoes every credit-limit return made during this run. The draw-fail path is
     * excluded because it returns no limits.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        if (!isDrawDail) {
            this.cancelReturnCreditLimit();
        }

    }

    /**
     * Post-draw steps for each trade bill that did not fail: allocation sync, optional cas bill
     * generation, history rows on the drafts, lock-release candidates and pool re-entry for
     * refunds. Then, across all bills: cas pushes, pool-out, the pledge bill push, GM pledge
     * deletion for release pledges and the finish-date backfill, ending with an update of the
     * trade bills.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        if (isDrawDail) {
            logger.info("is from drawFail");
        } else {
            ArrayList<DynamicObject> pushdataEmtities = new ArrayList();
            List<DraftLockInfo> draftLockInfos = new ArrayList();
            // Each flag defaults to false when its operation variable is absent.
            boolean formEleUpdate = Boolean.parseBoolean(this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
            boolean isrepayrecall = Boolean.parseBoolean(this.operationVariable.getOrDefault("isrepayrecall", "false"));
            boolean autoAllocation = Boolean.parseBoolean(this.operationVariable.getOrDefault("autoallocation", "false"));
            boolean rejectRefund = Boolean.parseBoolean(this.operationVariable.getOrDefault("rejectRefund", "false"));
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
            // Drafts that finished successfully and still carry a locksourcebillid are the
            // candidates for the lock-release list built below.
            Set<Long> draftArrSet = Arrays.stream(draftArr).filter((item) -> {
                return DraftTranStatusEnum.SUCCESS.getValue().equals(item.getString("draftbilltranstatus")) && EmptyUtil.isNoEmpty(item.getString("locksourcebillid"));
            }).map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toSet());
            logger.info("isrepayrecall is" + isrepayrecall + ",draftArrSet is:" + SerializationUtils.toJsonString(draftArrSet));
            // Sub-bills keyed "parentDraftId_tradeBillId", shared by the history and finish-date
            // steps.
            Map<String, DynamicObject> subBillIdAndDyMap = this.getSubBIllData(dataEntities);

            for (DynamicObject data : dataEntities) {
                boolean isSubmitEle = data.getBoolean("electag");
                String tradeStatus = data.getString("draftbilltranstatus");
                String draftType = data.getString("tradetype");
                // Precedence: (not an electronic submission and not an electronic-update run) OR
                // (head not FAILING). Only electronic runs whose head ended FAILING are skipped.
                if (!isSubmitEle && !formEleUpdate || !DraftTranStatusEnum.FAILING.getValue().equals(tradeStatus)) {
                    if (!autoAllocation) {
                        // autoallocation runs skip the allocation sync and the pool entry that
                        // follows it.
                        this.syncAllocBill(data);
                    }

                    Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
                    logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
                    String billSourceStr = data.getString("source");
                    boolean isFromAoll = false;
                    if ("cdm-draftallocate".equals(billSourceStr)) {
                        isFromAoll = true;
                    }

                    logger.info("isFromAoll is that:" + isFromAoll);
                    if (EmptyUtil.isNoEmpty(companyId) && (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType) || isFromAoll) && !isSubmitEle && !formEleUpdate) {
                        boolean isGenerateCasBill = DraftHelper.getCdmParameterBoolean((Long) companyId, "isgeneratecasbill");
                        String sourceStr = data.getString("source");
                        // This requires source cdm-draftallocate with a source bill id. Since
                        // generateCasBill also needs the company parameter, it does not run for
                        // endorse trades from any other source.
                        boolean isFromBillSch = !EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cdm-draftallocate".equals(sourceStr);
                        logger.info("isGenerateCasBill" + isGenerateCasBill + "and isFromBillSch :" + isFromBillSch);
                        if (isGenerateCasBill && isFromBillSch) {
                            this.generateCasBill(data);
                        }
                    }

                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                    Iterator entryIterator = entrys.iterator();

                    while (entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryIterator.next();
                        // In repay, reject-refund or electronic runs, only successful entries get
                        // history rows; otherwise every entry does.
                        boolean notNeedGenEndorse = isrepayrecall || rejectRefund || isSubmitEle || formEleUpdate;
                        String transStatus = entry.getString("transtatus");
                        if (!notNeedGenEndorse || DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                            entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
                            if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)) {
                                this.genEndorseInfo(data, entry, subBillIdAndDyMap);
                            } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)) {
                                this.genNoteDiscountInfo(data, entry, subBillIdAndDyMap);
                            } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                                this.genPledgeInfo(data, entry, subBillIdAndDyMap);
                            }
                        }
                    }

                    Long orgId = (Long) data.getDynamicObject("company").getPkValue();
                    String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
                    // Each settlement type is paired with the company parameter named in its
                    // branch. A match queues the trade bill for pushCasBill.
                    if ((StringUtils.equals(SettleMentTypeEnum.BANK.getValue(), settlementtype) || StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(), settlementtype)) && DraftHelper.getCdmParameterBoolean(orgId, "isdraft")) {
                        pushdataEmtities.add(data);
                    } else if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype) && DraftHelper.getCdmParameterBoolean(orgId, "ischeck")) {
                        pushdataEmtities.add(data);
                    } else if (StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(), settlementtype) && DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote")) {
                        pushdataEmtities.add(data);
                    }

                    String tradeType = data.getString("tradetype");
                    // Payoff trades queued for cas pushing are excluded from the lock-release
                    // collection.
                    if (!pushdataEmtities.contains(data) || !tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                        List<Long> newDraftIds = new ArrayList(10);
                        List<Long> draftIds = entrys.stream().filter((o) -> {
                            return !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")) && draftArrSet.contains(o.getDynamicObject("draftbill").getLong("id"));
                        }).map((p) -> {
                            return p.getDynamicObject("draftbill").getLong("id");
                        }).collect(Collectors.toList());
                        Iterator draftIdIterator = draftIds.iterator();

                        while (draftIdIterator.hasNext()) {
                            Long draftId = (Long) draftIdIterator.next();
                            String sourceType = data.getString("sourcebilltype");
                            Boolean isAllocation = EmptyUtil.isNoEmpty(sourceType) && "cdm_draftallocation".equals(sourceType);
                            // Drafts quoted by a receipt, and all drafts of allocation-sourced
                            // trade bills, are left out of the release list.
                            if (!LockDraftHelper.draftIsQuoteRec(draftId) && !isAllocation) {
                                newDraftIds.add(draftId);
                            }
                        }

                        if (newDraftIds.size() > 0) {
                            DraftLockInfo draftLockInfo = new DraftLockInfo();
                            draftLockInfo.getReleaseBillIdList().addAll(newDraftIds);
                            draftLockInfo.setSourceBillId(data.getLong("id"));
                            draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
                            draftLockInfos.add(draftLockInfo);
                        }
                    }

                    // Refunded drafts go back to registered status and into the pool.
                    if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
                        Object[] recBillIds = entrys.stream().map((o) -> {
                            return o.getDynamicObject("draftbill").getPkValue();
                        }).toArray();
                        this.setRecDraftBillStatusIntoPool(data, recBillIds);
                    }
                }
            }

            logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
            logger.info("draftLockInfos is:" + SerializationUtils.toJsonString(draftLockInfos) + ",autoAllocation is:" + autoAllocation);
            if (!CollectionUtils.isEmpty(draftLockInfos) && !autoAllocation) {
                logger.info("TradeBillDrawBillService.afterProcess,releaseOrLockDrafts");
            }

            // Of the queued trade bills, only discount, collect and payoff ones lead to pushes.
            this.pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
            List<Object> pushPledgeList = new ArrayList();

            for (DynamicObject data : dataEntities) {
                String sourceBillType = data.getString("sourcebilltype");
                String tradeType = data.getString("tradetype");
                // Pool-out runs only for endorse trades created from a cas pay bill.
                if (Objects.equals(DraftTradeTypeEnum.ENDORSE.getValue(), tradeType) && Objects.equals(sourceBillType, "cas_paybill")) {
                    this.poolOut(data);
                }

                boolean isRleDge = DraftTradeTypeEnum.PLEDGE.getValue().equals(data.getString("tradetype"));
                DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
                if (isRleDge) {
                    long companyId = data.getDynamicObject("company").getLong("id");
                    // Pledge trades are queued for the pledge bill push when the company's
                    // isautogenpledge parameter is on.
                    boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                    if (isReceiveOppNote) {
                        pushPledgeList.add(data.getPkValue());
                    }
                }
            }

            try {
                if (pushPledgeList.size() > 0) {
                    // The pledge bill push is handed to a thread pool, and an exception while
                    // scheduling it is only logged.
                    ThreadPools.executeOnce("synpushPledge", new AsyncPushPledgeBill(pushPledgeList.toArray(new Object[0])));
                }
            } catch (Exception e) {
                logger.error("pushPledge error:" + e);
            }

            // Runs before the finish dates are written and the trade bills updated.
            // deleteGmPledgeData swallows its own errors.
            this.deleteGmPledgeData(dataEntities);
            this.fillDraftBillFinshDate(dataEntities, subBillIdAndDyMap);
            SaveServiceHelper.update(dataEntities);
            logger.info("end that");
        }
    }

    /**
     * Collects the log ids of all entries, then loads their split logs (issplit 1 with a non-zero
     * sub-bill id) and the sub-bills those logs created. Sub-bills are keyed parentDraftId + "_" +
     * equaltradebillid, for example "1001_2002". Callers build the same key from the draft id and
     * the trade bill id, and toMap throws on a repeated key.
     */
    private Map<String, DynamicObject> getSubBIllData(DynamicObject[] dataArr) {
        Map<String, DynamicObject> subBillIdAndDyMap = new HashMap(8);
        Set<Long> allBillIdSet = new HashSet(8);

        for (DynamicObject data : dataArr) {
            Set<Long> billLogIdSet = data.getDynamicObjectCollection("entrys").stream().map((x) -> {
                return x.getLong("billlogid");
            }).collect(Collectors.toSet());
            allBillIdSet.addAll(billLogIdSet);
        }

        QFilter qFilterBIllLogId = new QFilter("id", "in", allBillIdSet);
        QFilter qFilterSplit = new QFilter("issplit", "=", "1");
        QFilter qFilterSplitBIllId = new QFilter("splitedsubbillid", "!=", 0);
        DynamicObject[] logDyArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,draftid,splitedsubbillid,issplit,deleteflag", new QFilter[]{qFilterBIllLogId, qFilterSplit, qFilterSplitBIllId});
        if (EmptyUtil.isNoEmpty(logDyArr)) {
            Set<Long> subBillIdSet = Arrays.stream(logDyArr).map((e) -> {
                return e.getLong("splitedsubbillid");
            }).collect(Collectors.toSet());
            QFilter qFilterSubBIllLogId = new QFilter("id", "in", subBillIdSet);
            DynamicObject[] subBillArr = TmcDataServiceHelper.load("cdm_receivablebill", "supperbillid,id,bizfinishdate,endorseentry,endorseentry.endorsetype,endorseentry.endorseistransfer,endorseentry.signdate,endorseentry.initiatorname,endorseentry.opponentname,equaltradebillid,endorseentry.pledgereleasedate", new QFilter[]{qFilterSubBIllLogId});
            subBillIdAndDyMap = Arrays.stream(subBillArr).collect(Collectors.toMap((x) -> {
                return x.getLong("supperbillid") + "_" + x.getLong("equaltradebillid");
            }, (x) -> {
                return x;
            }));
        }

        return subBillIdAndDyMap;
    }

    /**
     * Backfills bizfinishdate, taking the trade bill's finish date or its bizdate when that is
     * unset. The date goes to receivable drafts for the TRADTYPES trades and to payable drafts for
     * payoff, while release pledge writes null and so clears the date. Matching sub-bills from the
     * map get the same value.
     */
    private void fillDraftBillFinshDate(DynamicObject[] dataEntities, Map<String, DynamicObject> subBillIdAndDyMap) {
        if (!EmptyUtil.isEmpty(dataEntities)) {
            Map<Long, Date> finishDate = new HashMap();
            Set<Long> payids = new HashSet();
            Set<Long> recids = new HashSet();
            Set<DynamicObject> subRecSet = new HashSet();

            for (DynamicObject drafttradbill : dataEntities) {
                String tradeType = drafttradbill.getString("tradetype");
                Date bizfinishdate = drafttradbill.getDate("bizfinishdate");
                // Falls back to bizdate when process left no finish date.
                if (bizfinishdate == null) {
                    bizfinishdate = drafttradbill.getDate("bizdate");
                }

                // Release pledge clears the finish date on its drafts instead of setting one.
                if (Objects.equals(DraftTradeTypeEnum.RLSPLEDGE.getValue(), tradeType)) {
                    bizfinishdate = null;
                }

                DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
                if (TRADTYPES.contains(tradeType)) {
                    for (DynamicObject entry : entrys) {
                        long recid = entry.getDynamicObject("draftbill").getLong("id");
                        recids.add(recid);
                        // A draft that appears in several trade bills takes the date of the last
                        // one processed.
                        finishDate.put(recid, bizfinishdate);
                        String keyStr = recid + "_" + drafttradbill.getLong("id");
                        DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                        if (EmptyUtil.isNoEmpty(subDraftBill)) {
                            subDraftBill.set("bizfinishdate", bizfinishdate);
                            subRecSet.add(subDraftBill);
                        }
                    }
                } else if (Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType)) {
                    for (DynamicObject entry : entrys) {
                        long payid = entry.getDynamicObject("draftbill").getLong("id");
                        payids.add(payid);
                        finishDate.put(payid, bizfinishdate);
                        String keyStr = payid + "_" + drafttradbill.getLong("id");
                        DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                        if (EmptyUtil.isNoEmpty(subDraftBill)) {
                            subDraftBill.set("bizfinishdate", bizfinishdate);
                            subRecSet.add(subDraftBill);
                        }
                    }
                }
            }

            DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
            DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
            if (recids != null && recids.size() > 0) {
                QFilter recqFilter = new QFilter("id", "in", recids.toArray(new Long[0]));
                recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[]{recqFilter});
            }

            if (payids != null && payids.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", payids.toArray(new Long[0]));
                paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[]{qFilter});
            }

            if (paydynamicObjects != null && paydynamicObjects.length > 0) {
                for (DynamicObject paybill : paydynamicObjects) {
                    Date date = finishDate.get(paybill.getLong("id"));
                    paybill.set("bizfinishdate", date);
                }
            }

            if (recdynamicObjects != null && recdynamicObjects.length > 0) {
                for (DynamicObject recbill : recdynamicObjects) {
                    Date date = finishDate.get(recbill.getLong("id"));
                    recbill.set("bizfinishdate", date);
                }
            }

            if (paydynamicObjects != null && paydynamicObjects.length > 0) {
                SaveServiceHelper.update(paydynamicObjects);
            }

            if (recdynamicObjects != null && recdynamicObjects.length > 0) {
                SaveServiceHelper.update(recdynamicObjects);
            }

            if (EmptyUtil.isNoEmpty(subRecSet)) {
                SaveServiceHelper.update(subRecSet.toArray(new DynamicObject[0]));
            }

            logger.info("确认完成回填票据业务处理完成日期成功!");
        }
    }

    /**
     * For release-pledge trades in companies with isautogenpledge on, deletes the GM pledge bills
     * in status A sourced from cdm_drafttradebill whose pledgename is one of the released draft
     * numbers. The delete runs in its own transaction with the cdm_drafttradebill_ignore option,
     * and any exception is logged without failing the caller.
     */
    private void deleteGmPledgeData(DynamicObject[] dataEntities) {
        try {
            List<String> pledgeList = new ArrayList();

            for (DynamicObject data : dataEntities) {
                boolean isRlspleDge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if (isRlspleDge && isReceiveOppNote) {
                    List<String> draftBillNos = data.getDynamicObjectCollection("entrys").stream().map((row) -> {
                        return row.getDynamicObject("draftbill").getString("draftbillno");
                    }).collect(Collectors.toList());
                    pledgeList.addAll(draftBillNos);
                }
            }

            logger.info("pledgeList size is:" + pledgeList.size());
            if (!CollectionUtils.isEmpty(pledgeList)) {
                try (TXHandle tx = TX.requiresNew()) {
                    QFilter qFilter1 = new QFilter("billsource", "=", "cdm_drafttradebill");
                    QFilter qFilter2 = new QFilter("pledgename", "in", pledgeList);
                    QFilter qFilter3 = new QFilter("billstatus", "=", "A");
                    DynamicObject[] pledgebillArr = BusinessDataServiceHelper.load("gm_pledgebill", "id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                    Set<Object> pledgeIds = Arrays.stream(pledgebillArr).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    // The delete result is only logged, whether it succeeds or fails.
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", pledgeIds.toArray(), option, true);
                    if (operationResult.isSuccess()) {
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    } else {
                        logger.info("delete is error" + operationResult.getSuccessPkIds());
                    }
                }

            }
        } catch (Exception e) {
            logger.info("delete is e" + e);
        }

    }

    /**
     * Pays the given cas pay bill in a new transaction unless it is already PAYED. It passes the
     * draftbillno, endorse and fromdraw variables and the finish date formatted yyyy-MM-dd. Other
     * exceptions, including NumberFormatException for a non-numeric id, are logged and rethrown.
     */
    public void genPurPay(String sourceBillId, String draftbillno, Date bizFinishDate) {
        try {
            try (TXHandle tx = TX.requiresNew()) {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                if (payBills.length > 0) {
                    List<Long> ids = new ArrayList(payBills.length);

                    for (DynamicObject payBill : payBills) {
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(payBill.getLong("id"));
                        }
                    }

                    if (!ids.isEmpty()) {
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("draftbillno", draftbillno);
                        create.setVariableValue("endorse", draftbillno);
                        create.setVariableValue("fromdraw", draftbillno);
                        create.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                        TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                    }
                }
            }
        } catch (KDBizException kdBizException) {
            ErrorCode errorCode = kdBizException.getErrorCode();
            String message = kdBizException.getMessage();
            // The only tolerated failure is the voucher auto-review notice, compared by its
            // localized message; it is logged and the draw continues.
            if (!message.equals(ResManager.loadKDString("未能自动复核凭证，可到凭证查询列表手工复核！", "TradeBillDrawBillValidator_10", "tmc-cdm-business", new Object[0]))) {
                logger.error("确认付款出现非凭证业务异常。", kdBizException);
                throw kdBizException;
            }

            logger.error("确认付款出现凭证业务异常。", kdBizException);
        } catch (Exception e) {
            logger.error("确认付款出现异常。", e);
            throw e;
        }

    }

    private void depositPushPayBill(List<Object> depositPushList) {
        OperateOption operateOption = this.getOperateOption();
        operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));
        this.pushCasBill("depositpush", depositPushList.toArray(), operateOption);
    }

    /**
     * Groups trade bills by type and pushes cash documents: discount to pushrecbill, collect to
     * pushandsaverecbill and payoff to pushpaybill. Payoff bills with a promissory draft from cas
     * in a company with ispushpay on are taken out, and their cas pay bills in status D are booked
     * with manualbook instead. Payoff bills fully covered by deposit plus deduction push nothing.
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        List<String> legalType = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue());
        Map<String, List<DynamicObject>> typeMap = Arrays.stream(dataEntities).filter((o) -> {
            return legalType.contains(o.getString("tradetype"));
        }).collect(Collectors.groupingBy((o) -> {
            return o.getString("tradetype");
        }));
        // Stream.of on a possibly null group, followed by filter(Objects::nonNull), turns a
        // missing trade type into an empty list.
        List<Object> pushRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.DISCOUNT.getValue())).filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<Object> pushCollectRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.COLLECT.getValue())).filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<DynamicObject> pushPayingBillList = typeMap.get(DraftTradeTypeEnum.PAYOFF.getValue());
        List<DynamicObject> PayInerestBillList = typeMap.get(DraftTradeTypeEnum.PAYINTEREST.getValue());
        if (!CollectionUtils.isEmpty(pushRecBillIdList)) {
            this.pushCasBill("pushrecbill", pushRecBillIdList.toArray(), OperateOption.create());
        }

        if (!CollectionUtils.isEmpty(pushCollectRecBillIdList)) {
            this.pushCasBill("pushandsaverecbill", pushCollectRecBillIdList.toArray(), OperateOption.create());
        }

        if (!CollectionUtils.isEmpty(pushPayingBillList)) {
            Iterator<DynamicObject> iterators = pushPayingBillList.iterator();
            List<DynamicObject> pushBanks = new ArrayList<>();
            while (iterators.hasNext()) {
                DynamicObject ite = iterators.next();
                DynamicObject company = ite.getDynamicObject("company");
                // Needs a company, its ispushpay parameter and a single cas-linked draft; only
                // promissory settlement then diverts the bill to booking.
                if (company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay") && this.checkFromCas(ite)) {
                    String settlementtype = ite.getDynamicObject("drafttype").getString("settlementtype");
                    if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)) {
                        pushBanks.add(ite);
                        iterators.remove();
                    }
                }
            }

            if (!CollectionUtils.isEmpty(pushBanks)) {
                Set<Long> payBillSet = new HashSet(16);
                for (DynamicObject bill : pushBanks) {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
                    if (entrys != null && entrys.size() != 0) {
                        for (DynamicObject entry : entrys) {
                            DynamicObject draftBill = entry.getDynamicObject("draftbill");
                            String source = draftBill.getString("source");
                            if ("cas".equalsIgnoreCase(source)) {
                                long sourceBillid = draftBill.getLong("sourcebillid");
                                payBillSet.add(sourceBillid);
                            }
                        }
                    }
                }

                if (EmptyUtil.isNoEmpty(payBillSet)) {
                    try {
                        // manualbook runs in a new transaction, and its failures are logged and
                        // rethrown.
                        try (TXHandle tx = TX.requiresNew()) {
                            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "in", payBillSet), new QFilter("billstatus", "=", "D")});
                            if (payBills.length > 0) {
                                Set<Long> payIdSet = Arrays.stream(payBills).map((e2) -> {
                                    return e2.getLong("id");
                                }).collect(Collectors.toSet());
                                OperateOption create = OperateOption.create();
                                TmcOperateServiceHelper.execOperate("manualbook", "cas_paybill", payIdSet.toArray(new Object[0]), create);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("支票解付登账出现异常。", e);
                        throw e;
                    }
                }
            }

            // Example: amount 1000 with depositamount 600 and deductamount 400 sums to 1000, so
            // the bill is dropped; with a deductamount of 300 it stays and is pushed.
            pushPayingBillList.removeIf((bill1) -> {
                return Objects.equals(bill1.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue()) && bill1.getBigDecimal("depositamount").add(bill1.getBigDecimal("deductamount")).compareTo(bill1.getBigDecimal("amount")) == 0;
            });
            if (!CollectionUtils.isEmpty(pushPayingBillList)) {
                this.pushCasBill("pushpaybill", pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(), this.getOperateOption());
            }
        }
    }

    /**
     * Options carrying tradetype payoff for the pushpaybill call.
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
        return operateOption;
    }

    /**
     * True only for a trade bill with exactly one entry whose draft came from cas or is quoted by
     * a cas bill.
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        if (entrys != null && entrys.size() == 1) {
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null) {
                Long draftId = draftBill.getLong("id");
                if ("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)) {
                    return Boolean.TRUE;
                }
            }
        }

        return Boolean.FALSE;
    }

    private void pushCasBill(String pushOpKey, Object[] pkIds, OperateOption operateOption) {
    }

    /**
     * Returns the payable bill's full amount to its credit limit as of bizdate. Success is
     * remembered for rollback in handlerException; failure throws KDBizException and aborts
     * process.
     */
    private void returnCreditLimit(DynamicObject payableBill, Date bizdate) {
        logger.info("is start returnCreditLimit");
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("amount"), payableBill.getLong("id"), false, bizdate);
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        logger.info("returnCreditLimit isRpcSuccess" + isRpcSuccess);
        if (isRpcSuccess) {
            this.successReturnCreditLimitMapList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    /**
     * Cancels each remembered return using the bill's creditamount. A failed cancel is logged, and
     * the remaining cancels still run.
     */
    private void cancelReturnCreditLimit() {
        Iterator payableBillIterator = this.successReturnCreditLimitMapList.iterator();

        while (payableBillIterator.hasNext()) {
            DynamicObject payableBill = (DynamicObject) payableBillIterator.next();
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("撤销返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }

    }

    /**
     * 质押数据生成
     */
    private void genPledgeInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // A new endorseentry row is added to the freshly loaded draft, but that draft is saved
        // only when no sub-bill exists. With a sub-bill, the pledge row is written on the sub-bill
        // from the map instead, and only the sub-bill is saved.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String tradeType = tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("pledge trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subPledge = subBilllEndorseentrys.addNew();
            this.setPledgeDy(tradeBill, draft, subPledge);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            this.setPledgeDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }

    }

    /**
     * signdate is the trade bill's finish date set in process. The counterparty is the free-text
     * pledgee when pledgeetype is "other", otherwise the pledgee base record's name. The release
     * date is the requested end date from the trade bill, not the expiry-capped value stored on
     * the draft.
     */
    private void setPledgeDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "pledge");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String pledgeetype = tradeBill.getString("pledgeetype");
        if ("other".equals(pledgeetype)) {
            dynamicObject.set("opponentname", tradeBill.getString("pledgeetext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("pledgeebase").getString("name"));
        }

        Date pledgeenddate = tradeBill.getDate("pledgeenddate");
        dynamicObject.set("pledgereleasedate", pledgeenddate);
    }

    /**
     * 背书数据生成
     */
    private void genEndorseInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // Same flow as genPledgeInfo: the endorsement row goes on the sub-bill when one was split
        // off for this trade bill, otherwise on the draft, and only that bill is saved.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String tradeType = tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("endorse trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subEndorese = subBilllEndorseentrys.addNew();
            this.setEndorseDy(tradeBill, draft, subEndorese);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            this.setEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }

    }

    /**
     * The counterparty is the free-text endorsee when payeetypetext is "other", otherwise the
     * endorsee record's name. signdate is the finish date set in process.
     */
    private void setEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "transfer");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String payeeTypeText = tradeBill.getString("payeetypetext");
        if ("other".equals(payeeTypeText)) {
            dynamicObject.set("opponentname", tradeBill.getString("beendorsortext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
        }

    }

    /**
     * 票据贴现数据生成
     */
    private void genNoteDiscountInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // Same flow as genPledgeInfo, writing a note-discount history row on the sub-bill or on
        // the draft.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String tradeType = tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("discount trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject endorseDy = subBilllEndorseentrys.addNew();
            this.setDiscountEndorseDy(tradeBill, draft, endorseDy);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            this.setDiscountEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }

    }

    /**
     * Discount history is dated with bizdate rather than the finish date, and its counterparty is
     * the receiving body.
     */
    private void setDiscountEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "notediscount");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        dynamicObject.set("opponentname", tradeBill.getDynamicObject("recbody").getString("name"));
    }

    /**
     * Sets refunded receivable drafts back to registered, saves them, and then runs intopool on
     * them. The emptiness check is made on the id array.
     */
    private void setRecDraftBillStatusIntoPool(DynamicObject tradeBill, Object[] recBillIds) {
        String draftType = tradeBill.getString("tradetype");
        if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
            DynamicObject[] recBills = TmcDataServiceHelper.load(recBillIds, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            if (recBillIds.length <= 0) {
                return;
            }

            for (DynamicObject recBill : recBills) {
                recBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            }

            SaveServiceHelper.save(recBills);
            TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", recBills, OperateOption.create());
        }

    }

    /**
     * Pushes the split downstream bills on the receivable or payable side.
     */
    private void pushSplitBill(DynamicObject dataEntities, boolean isRec) {
        String opKey = "splitpushrecbill";
        String entityName = "cdm_receivablebill";
        if (!isRec) {
            opKey = "splitpushpaycbill";
            entityName = "cdm_payablebill";
        }

        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill", new DynamicObject[]{dataEntities}, operateOption);
        // If the push reports failure, the bills it did create are deleted with the
        // cdm_drafttradebill_ignore option. Any that could not be deleted are logged, and the push
        // error is then thrown.
        if (!result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("拆分下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }

            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    /**
     * Repays each deposit (surety) entry through suretyrepay on fbd_suretybill. The entry is
     * passed as JSON keyed by surety id, with repaydate set to bizdate and repayamount to
     * dpdeductamount. On success, the payable drafts listed in dpbillnos_tag have suretyinput
     * cleared. Any exception becomes KDBizException.
     */
    private void pushGmDepositBill(DynamicObject data) {
        try {
            DynamicObjectCollection suretyEntries = data.getDynamicObjectCollection("depositentry");
            Map<String, DynamicObject> payableBillMap = this.getDraftBillsMap(data);

            for (DynamicObject suretyEntry : suretyEntries) {
                OperateOption operateOption = OperateOption.create();
                Map<String, Object> returnDataMap = new HashMap(16);
                returnDataMap.put("srcEntity", data.getDataEntityType().getName());
                returnDataMap.put("bizno", data.get("billno"));
                Map<String, Object> suretyEntryMap = DynamicObjectCompareHelper.dynamicObj2Map(suretyEntry);
                Map<String, Map<String, Object>> suretyIdEntryMap = new HashMap(2);
                long suretyId = suretyEntry.getDynamicObject("dpbillno").getLong("id");
                suretyIdEntryMap.put(String.valueOf(suretyId), suretyEntryMap);
                suretyEntryMap.put("repaydate", data.getDate("bizdate"));
                suretyEntryMap.put("repayamount", suretyEntry.getBigDecimal("dpdeductamount"));
                returnDataMap.put("valueMap", suretyIdEntryMap);
                String returnData = SerializationUtils.toJsonString(returnDataMap);
                operateOption.setVariableValue("returnDataMap", returnData);
                operateOption.setVariableValue("debitId", String.valueOf(data.getPkValue()));
                operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                String revenuewayStr = suretyEntry.getDynamicObject("dpbillno").getString("revenueway");
                String deducttype = data.getString("deducttype");
                operateOption.setVariableValue("repayType", deducttype);
                // With deducttype "1", repayType becomes "2" when the surety bill's revenueway is
                // norevenue or no interest amount is given; otherwise repayIntAmt carries
                // dinterestamount.
                if ("1".equalsIgnoreCase(deducttype)) {
                    BigDecimal bigDecimal = suretyEntry.getBigDecimal("dinterestamount");
                    if ("norevenue".equalsIgnoreCase(revenuewayStr) || !EmptyUtil.isNoEmpty(bigDecimal)) {
                        operateOption.setVariableValue("repayType", "2");
                    } else {
                        operateOption.setVariableValue("repayIntAmt", String.valueOf(bigDecimal));
                    }
                }

                Map<String, String> variables = operateOption.getVariables();
                logger.info("param is:" + SerializationUtils.toJsonString(variables));
                // Each surety entry gets its own operation call, so entries repaid before a
                // failure have already been processed when the exception is raised.
                OperationResult result = TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", new Object[]{suretyId}, operateOption);
                if (result.isSuccess()) {
                    this.writeBackSuretyInput(payableBillMap, suretyEntry);
                }
            }

        } catch (Exception e) {
            logger.error("push deposit bill has Exception:", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Payable drafts of the entries, keyed by draft number. On a repeated number, the first loaded
     * bill wins.
     */
    private Map<String, DynamicObject> getDraftBillsMap(DynamicObject data) {
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream().map((row) -> {
            return row.getDynamicObject("draftbill").getLong("id");
        }).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", draftBillIds);
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,suretymoney,suretyinput", new QFilter[]{idFilter});
        HashMap payableBillMap = Arrays.stream(payableBills).collect(Collectors.toMap((v) -> {
            return v.getString("draftbillno");
        }, (o) -> {
            return o;
        }, (o1, o2) -> {
            return o1;
        }, HashMap::new));
        return payableBillMap;
    }

    /**
     * dpbillnos_tag holds draft numbers separated by ";", so "A1;A2" gives two lookups. Numbers
     * that are not among this trade bill's drafts are ignored.
     */
    private void writeBackSuretyInput(Map<String, DynamicObject> payableBillMap, DynamicObject suretyEntry) {
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdatePayableBills = new ArrayList(8);
        Iterator draftBillNoIterator = draftBillNos.iterator();

        while (draftBillNoIterator.hasNext()) {
            String draftBillNo = (String) draftBillNoIterator.next();
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                payableBill.set("suretyinput", false);
                needUpdatePayableBills.add(payableBill);
            }
        }

        if (!EmptyUtil.isEmpty(needUpdatePayableBills)) {
            SaveServiceHelper.save(needUpdatePayableBills.toArray(new DynamicObject[0]));
        }

    }

    private void writeBackSuretyAmount(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        this.writeBackPayableBill(suretyEntry, payableBillMap);
        this.writeBackPayableApplyBill(suretyEntry, payableBillMap);
    }

    private void writeBackPayableBill(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        BigDecimal dpLocalAmt = suretyEntry.getBigDecimal("dpdeductamount");
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdatePayableBills = new ArrayList(8);
        Iterator draftBillNoIterator = draftBillNos.iterator();

        while (draftBillNoIterator.hasNext()) {
            String draftBillNo = (String) draftBillNoIterator.next();
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                payableBill.getBigDecimal("suretymoney");
                needUpdatePayableBills.add(payableBill);
            }
        }

        if (!EmptyUtil.isEmpty(needUpdatePayableBills)) {
            SaveServiceHelper.save(needUpdatePayableBills.toArray(new DynamicObject[0]));
        }

    }

    private void writeBackPayableApplyBill(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        Set<Long> sourceBillIdSet = payableBillMap.values().stream().map((a) -> {
            return a.getLong("sourcebillid");
        }).collect(Collectors.toSet());
        QFilter entryIdsFilter = new QFilter("entryentity.id", "in", sourceBillIdSet);
        DynamicObject[] payableApplyBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual", "id,billno,entryentity,entryentity.id,entryentity.entry_suretyamount", new QFilter[]{entryIdsFilter});
        BigDecimal dpLocalAmt = suretyEntry.getBigDecimal("dpdeductamount");
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdateBills = new ArrayList(8);
        Iterator draftBillNoIterator = draftBillNos.iterator();

        while (draftBillNoIterator.hasNext()) {
            String draftBillNo = (String) draftBillNoIterator.next();
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                long sourceBillId = payableBill.getLong("sourcebillid");

                for (DynamicObject payableApplyBill : payableApplyBills) {
                    DynamicObjectCollection entrys = payableApplyBill.getDynamicObjectCollection("entryentity");
                    Iterator entryIterator = entrys.iterator();

                    while (entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryIterator.next();
                        long entryId = entry.getLong("id");
                        BigDecimal suretyAmount = entry.getBigDecimal("entry_suretyamount");
                        if (entryId == sourceBillId) {
                            needUpdateBills.add(payableApplyBill);
                        }
                    }
                }
            }
        }

        if (!EmptyUtil.isEmpty(needUpdateBills)) {
            SaveServiceHelper.save(needUpdateBills.toArray(new DynamicObject[0]));
        }

    }

    private Map<String, DynamicObject> getPayableBillMap(DynamicObject data) {
        DynamicObjectCollection suretyEntries = data.getDynamicObjectCollection("depositentry");
        Set<String> dpBillNos = suretyEntries.stream().map((a) -> {
            return a.getString("dpbillnos_tag");
        }).collect(Collectors.toSet());
        Set<String> draftBillNoSet = new HashSet(8);
        Iterator dpBillNoIterator = dpBillNos.iterator();

        while (dpBillNoIterator.hasNext()) {
            String draftBillNoStr = (String) dpBillNoIterator.next();
            List<String> draftBillNoList = Arrays.asList(draftBillNoStr.split(";"));
            draftBillNoSet.addAll(draftBillNoList);
        }

        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftBillNoSet);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,sourcebillid,draftbillno,suretymoney", new QFilter[]{draftBillNoFilter, rpTypeFilter, billStatusFilter});
        HashMap payableBillMap = Arrays.stream(payableBills).collect(Collectors.toMap((v) -> {
            return v.getString("draftbillno");
        }, (o) -> {
            return o;
        }, (o1, o2) -> {
            return o1;
        }, HashMap::new));
        return payableBillMap;
    }

    private void pushPayInteresttBill(DynamicObject dataEntities) {
        String opKey = "payinterestpush";
        String entityName = "cas_paybill";
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill", new DynamicObject[]{dataEntities}, operateOption);
        if (!result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("买方付息下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }
        }
    }

    /**
     * Maps a trade type to its signed electronic status. Any other type returns "", which callers
     * treat as no change.
     */
    public String setBillEleStatus(String tradeType) {
        String eleStatus = "";
        switch (tradeType) {
            case "pledge":
                eleStatus = "pledgesigned";
                break;
            case "endorse":
                eleStatus = "recitesigned";
                break;
            case "discount":
                eleStatus = "notediscountsigned";
                break;
            case "collect":
                eleStatus = "paymentsigned";
                break;
            case "rlspledge":
                eleStatus = "releaseofedgsigned";
                break;
            default:
                break;
        }

        return eleStatus;
    }

    /**
     * Marks each given release-pledge trade bill successful. A missing finish date becomes now,
     * then the bills are saved and their generated GM pledge bills deleted.
     */
    private void dealPledgedToRegistered(Object[] tradeBillIds) {
        if (tradeBillIds.length > 0) {
            DynamicObject[] tradeBillArr = TmcDataServiceHelper.load(tradeBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));

            for (DynamicObject data : tradeBillArr) {
                DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
                Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap((e) -> {
                    return e.getLong("id");
                }, (e) -> {
                    return e;
                }));
                DynamicObjectCollection newEntrys = data.getDynamicObjectCollection("entrys");
                boolean hasFailedRec = false;
                boolean hasSuccessRec = false;
                String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                Iterator newEntryIterator = newEntrys.iterator();

                while (newEntryIterator.hasNext()) {
                    DynamicObject newEntry = (DynamicObject) newEntryIterator.next();
                    DynamicObject newDraft = newEntry.getDynamicObject("draftbill");
                    // Every entry is set to SUCCESS before it is checked, so the aggregation below
                    // yields SUCCESS, and a trade bill with no entries keeps the initial SUCCESS.
                    newEntry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                    if (DraftTranStatusEnum.SUCCESS.getValue().equals(newEntry.getString("transtatus"))) {
                        hasSuccessRec = true;
                    } else if (DraftTranStatusEnum.FAILING.getValue().equals(newEntry.getString("transtatus"))) {
                        hasFailedRec = true;
                    }
                }

                if (hasFailedRec && hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                } else if (hasFailedRec) {
                    headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                    data.set("electag", "0");
                } else if (hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                }

                data.set("draftbilltranstatus", headTransStatus);
                Date bizfinishdate = data.getDate("bizfinishdate");
                if (bizfinishdate == null) {
                    data.set("bizfinishdate", new Date());
                }
            }

            TmcDataServiceHelper.save(tradeBillArr);
            this.deleteGmPledgeData(tradeBillArr);
        }

    }
}
