/*
 * Holds shared logic for trade bills. It gathers the drafts on their entrys rows and loads them as
 * receivable or payable bills, and it locks them per bill under one namespace. It also offers
 * status tests for repay and reject-refund flows, a total check against a cash pay bill, and the
 * decision and run of pushes to cash bills. Finally it loads surety bills and clears the marks on
 * source bills when generated bills are voided. getDraftIds is the shared path: it walks entrys in
 * order and removes duplicate ids.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单（cdm_drafttradebill）公共助手：取分录票据、确认完成加锁、重付/拒收退票判断、下推现金单据、保证金
 */
public class TradeBillHelper {

    private static final Log logger = LogFactory.getLog(TradeBillHelper.class);

    /**
     * Entity key used here for the queries and operations on the trade bill itself.
     */
    private static final String TRADE_BILL = "cdm_drafttradebill";

    /** 确认完成/提交电票的票据锁命名空间 */
    private static final String LOCK_ENTITY = "tmc-cdm-business";

    /**
     * 业务处理单分录上的票据，按收付类型装载为应收票据（cdm_receivablebill）或应付票据（cdm_payablebill）完整对象
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBills) {
        // Ids are collected first; with none, no query runs and an empty array is returned.
        Set<Long> draftIds = getDraftIds(tradeBills);
        if (draftIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // A light query reads only rptype to split the ids. Pay-type drafts are loaded as payable;
        // every other id, including ids the query does not return, is loaded as receivable.
        Set<Long> payIds = QueryServiceHelper.query("cdm_draftbillf7", "id,rptype", new QFilter[]{new QFilter("id", "in", draftIds)})
                .stream().filter(r -> ReceivePayTypeEnum.PAYBILL.getValue().equals(r.getString("rptype")))
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> drafts = new ArrayList<>(draftIds.size());
        // Order is kept inside each group, but receivable bills come before payable ones in the
        // result, not in entry order.
        Set<Long> recIds = new LinkedHashSet<>(draftIds);
        recIds.removeAll(payIds);
        drafts.addAll(Arrays.asList(load(recIds, "cdm_receivablebill")));
        drafts.addAll(Arrays.asList(load(payIds, "cdm_payablebill")));
        return drafts.toArray(new DynamicObject[0]);
    }

    /**
     * 业务处理单分录上的票据，全部装载为应收票据（提交电票时更新票据交易状态、电票标识）
     */
    public static DynamicObject[] getReceivableArrByTradeBillArr(DynamicObject[] tradeBills) {
        // No rptype split: every draft, pay type included, is loaded through the receivable
        // entity.
        return load(getDraftIds(tradeBills), "cdm_receivablebill");
    }

    private static DynamicObject[] load(Set<Long> ids, String entity) {
        // An empty set returns an empty array without calling the loader.
        return ids.isEmpty() ? new DynamicObject[0] : TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    private static Set<Long> getDraftIds(DynamicObject[] tradeBills) {
        // The set is insertion-ordered, so a draft on two rows or two bills appears once, at its
        // first position. A null array gives an empty set, and rows without a draftbill are
        // skipped.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject tradeBill : tradeBills == null ? new DynamicObject[0] : tradeBills) {
            tradeBill.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill"))
                    .filter(Objects::nonNull).forEach(d -> ids.add(d.getLong("id")));
        }
        return ids;
    }

    /**
     * 票据主键 → 所在业务处理单
     */
    public static Map<Object, DynamicObject> getDraftId2TradeBillMap(DynamicObject[] tradeBills) {
        // Keyed by the draft's primary key, so when one draft sits on several bills the last bill
        // in the array wins. The array is iterated directly and must not be null.
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject tradeBill : tradeBills) {
            tradeBill.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill"))
                    .filter(Objects::nonNull).forEach(d -> map.put(d.getPkValue(), tradeBill));
        }
        return map;
    }

    /**
     * 按业务处理单分录票据id加锁（命名空间 tmc-cdm-business，操作 opKey）；一张单据有票据锁不到时释放本单已加的锁
     *
     * @return succLockSet：加锁成功的票据id；notNeedDealTradeBIllSet：有票据锁不到的业务处理单id
     */
    public static Map<String, Set<String>> lockByBillId(DynamicObject[] tradeBills, String opKey) {
        // Ids already locked by earlier bills in this call; later bills skip them, so a draft
        // shared by two bills is requested once.
        Set<String> succLockSet = new LinkedHashSet<>(16);
        Set<String> notNeedDealSet = new LinkedHashSet<>(8);
        for (DynamicObject tradeBill : tradeBills) {
            // Example: bill A with drafts 1 and 2 locks both, and bill B with drafts 2 and 3 then
            // requests only 3. If 3 fails, only B's own locks are released and B is marked, while
            // 2 stays locked for A.
            List<String> draftIds = getDraftIds(new DynamicObject[]{tradeBill}).stream().map(String::valueOf)
                    .filter(id -> !succLockSet.contains(id)).collect(Collectors.toList());
            Map<String, Boolean> lockResult = MutexServiceHelper.batchRequestWithLostTime(draftIds, LOCK_ENTITY, opKey);
            // Only ids mapped to Boolean.TRUE count as locked; an id missing from the result
            // counts as failed.
            List<String> locked = draftIds.stream().filter(id -> Boolean.TRUE.equals(lockResult.get(id))).collect(Collectors.toList());
            // Each bill locks all or nothing. A bill with no new ids has 0 == 0 and counts as a
            // success.
            if (locked.size() == draftIds.size()) {
                succLockSet.addAll(locked);
            } else {
                // Locks already taken for a failing bill are released so they are not held for a
                // bill that will not be processed.
                MutexServiceHelper.batchRelease(locked, LOCK_ENTITY, opKey);
                notNeedDealSet.add(tradeBill.getString("id"));
                logger.info("lockByBillId fail,tradeBill:" + tradeBill.getString("billno") + ",draftIds:" + draftIds);
            }
        }
        // Result keys are fixed strings; the second key keeps its mixed capitalisation, so lookups
        // must spell it exactly.
        Map<String, Set<String>> result = new HashMap<>(2);
        result.put("succLockSet", succLockSet);
        result.put("notNeedDealTradeBIllSet", notNeedDealSet);
        return result;
    }

    /**
     * 业务处理单等额拆分生成的子票据，键为 业务处理单id_上游票据id
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftIds, Set<Long> tradeBillIds) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        // A null or empty set on either side returns an empty map without a query.
        if (EmptyUtil.isEmpty(draftIds) || EmptyUtil.isEmpty(tradeBillIds)) {
            return map;
        }
        // Loads only sub-bills flagged isfromequalspilt whose parent id and trade bill id are both
        // in the given sets, and only the listed fields.
        DynamicObject[] subBills = TmcDataServiceHelper.load("cdm_receivablebill",
                "id,billno,supperbillid,equaltradebillid,sourcebillid,lockedamount,usedamount,availableamount,amount,subbillstartflag,subbillendflag,subbillrange,draftbillstatus",
                new QFilter[]{new QFilter("supperbillid", "in", draftIds), new QFilter("equaltradebillid", "in", tradeBillIds),
                        new QFilter("isfromequalspilt", "=", Boolean.TRUE)});
        for (DynamicObject subBill : subBills) {
            // Key example: trade bill 10 and parent draft 5 give "10_5". If several sub-bills
            // share a key, the last one loaded wins.
            map.put(subBill.getLong("equaltradebillid") + "_" + subBill.getLong("supperbillid"), subBill);
        }
        return map;
    }

    /**
     * 表头交易状态为“交易失败”或“部分成功”时可拒收退票
     */
    public static boolean canRepayTranStatus(String headTranStatus) {
        // The constant comes first in equals, so a null status returns false.
        return DraftTranStatusEnum.FAILING.getValue().equals(headTranStatus) || DraftTranStatusEnum.PORSUCCESS.getValue().equals(headTranStatus);
    }

    /**
     * 表头交易状态为“交易失败”“电票处理中”或“部分成功”时可失败重付
     */
    public static boolean canRepayOrRejectRefundTranStatus(String headTranStatus) {
        // Accepts every status that canRepayTranStatus accepts, plus the processing status.
        return canRepayTranStatus(headTranStatus) || DraftTranStatusEnum.HANDLEING.getValue().equals(headTranStatus);
    }

    /**
     * 分录交易失败且未发生拒收退票、失败重付
     */
    public static boolean canRepayOrRejectRefundDraftEntry(DynamicObject entry) {
        // Both marks must be false, so a row already refunded or repaid is not offered again.
        return DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))
                && !entry.getBoolean("entryisrejectrefund") && !entry.getBoolean("entryisrepay");
    }

    /**
     * 有交易成功的分录时，需对成功部分确认完成
     */
    public static boolean canRepayOrRejectRefundCallTradeBillDraw(DynamicObjectCollection entries) {
        // Null or empty entries return false.
        return entries != null && entries.stream().anyMatch(e -> DraftTranStatusEnum.SUCCESS.getValue().equals(e.getString("transtatus")));
    }

    /**
     * 付款单所有下游背书业务处理单的成功分录，加上本单成功（拒收退票时还有失败）分录的转让金额，是否等于付款单实付金额
     */
    public static boolean checkCasPayAmountAndDraftAmount(long casPayBillId, boolean isRejectRefund, DynamicObject tradeBill) {
        // A pay bill that is not found gives false rather than an exception.
        DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,actpayamt", new QFilter[]{new QFilter("id", "=", casPayBillId)});
        if (payBill == null) {
            return false;
        }
        long tradeBillId = tradeBill.getLong("id");
        // Selects other endorsement trade bills from the cash source for this pay bill, excluding
        // status H and the current bill, with rows in success status.
        QFilter filter = new QFilter("sourcebillid", "=", casPayBillId);
        filter.and(new QFilter("source", "=", SourceEnum.CAS.getValue()));
        filter.and(new QFilter("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()));
        filter.and(new QFilter("billstatus", "!=", "H"));
        filter.and(new QFilter("id", "!=", tradeBillId));
        filter.and(new QFilter("entrys.transtatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
        // The billamt of each returned row is added to a running total that starts at zero.
        BigDecimal amount = QueryServiceHelper.query(TRADE_BILL, "id,entrys.billamt,entrys.transtatus", new QFilter[]{filter}).stream()
                .map(r -> r.getBigDecimal("entrys.billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The current bill is excluded from the query and added here from memory, so row statuses
        // not yet saved still count.
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            String tranStatus = entry.getString("transtatus");
            // In reject-refund mode failed rows count as well. Example: with 200 already endorsed
            // elsewhere and rows of 100 success and 50 failed, the total is 350 when
            // isRejectRefund is true, else 300.
            if (DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)
                    || isRejectRefund && DraftTranStatusEnum.FAILING.getValue().equals(tranStatus)) {
                amount = amount.add(entry.getBigDecimal("billamt"));
            }
        }
        logger.info("checkCasPayAmountAndDraftAmount casPayBillId:" + casPayBillId + ",draftAmount:" + amount + ",actpayamt:" + payBill.getBigDecimal("actpayamt"));
        // compareTo ignores scale, so 100.00 and 100 are equal here.
        return amount.compareTo(payBill.getBigDecimal("actpayamt")) == 0;
    }

    /**
     * 公司参数允许该结算方式的票据下推现金单据时，把业务处理单加入下推列表
     */
    public static void fillPushData(List<DynamicObject> pushList, DynamicObject tradeBill) {
        DynamicObject company = tradeBill.getDynamicObject("company");
        DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
        // A missing company or draft type adds nothing. The contains check keeps the same bill
        // from entering the list twice.
        if (company == null || draftType == null || pushList.contains(tradeBill)) {
            return;
        }
        long orgId = company.getLong("id");
        String settlementType = draftType.getString("settlementtype");
        boolean isPush;
        // Bank or business settlement reads isdraft, promissory reads ischeck, and check reads
        // ispromissorynote. Any other settlement type never pushes.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType) || SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            isPush = DraftHelper.getCdmParameterBoolean(orgId, "isdraft");
        } else if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType)) {
            isPush = DraftHelper.getCdmParameterBoolean(orgId, "ischeck");
        } else {
            isPush = SettleMentTypeEnum.CHECK.getValue().equals(settlementType) && DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
        }
        if (isPush) {
            pushList.add(tradeBill);
        }
    }

    /**
     * 执行业务处理单的下推操作生成现金单据（收款单/付款单）；失败记录日志，全部失败时回滚本次下推
     */
    public static void pushCasBill(String pushOpKey, Object[] tradeBillIds, OperateOption option, String casEntity) {
        if (tradeBillIds == null || tradeBillIds.length == 0) {
            return;
        }
        // Runs in its own new transaction, so marking rollback undoes only the work done inside
        // this block.
        try (TXHandle tx = TX.requiresNew()) {
            // A null option is replaced by a fresh OperateOption.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(pushOpKey, TRADE_BILL, tradeBillIds,
                    option == null ? OperateOption.create() : option);
            if (result.isSuccess()) {
                logger.info("pushCasBill " + pushOpKey + " to " + casEntity + " success:" + Arrays.toString(tradeBillIds));
                return;
            }
            // On partial success the transaction is kept, so the bills that were pushed stay
            // pushed and only the error is logged.
            if (EmptyUtil.isEmpty(result.getSuccessPkIds())) {
                // 全部失败时回滚本次下推中已生成的单据
                tx.markRollback();
            }
            logger.error("pushCasBill " + pushOpKey + " to " + casEntity + " fail:" + Arrays.toString(tradeBillIds)
                    + ",success:" + result.getSuccessPkIds() + "," + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    /**
     * 应付票据关联的保证金单（fbd_suretybill，债务单据为该票据或其来源开票申请单），只取已审核且有剩余金额的
     *
     * @return 票据id → 保证金单
     */
    public static Map<Long, List<DynamicObject>> loadSurety(DynamicObject[] payableBills) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(8);
        for (DynamicObject payableBill : payableBills == null ? new DynamicObject[0] : payableBills) {
            // Debt ids start with the payable bill's own id.
            List<Long> debtIds = new ArrayList<>(2);
            debtIds.add(payableBill.getLong("id"));
            long sourceBillId = payableBill.getLong("sourcebillid");
            // Only apply-sourced bills with a nonzero sourcebillid look up the apply bill whose
            // entry row has that id, and add its header id.
            if (SourceEnum.APPLY.getValue().equals(payableBill.getString("source")) && sourceBillId != 0L) {
                DynamicObject apply = QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id",
                        new QFilter[]{new QFilter("entryentity.id", "=", sourceBillId)});
                if (apply != null) {
                    debtIds.add(apply.getLong("id"));
                }
            }
            // Issues one query per payable bill, keeping only status C and a surplus above zero.
            DynamicObject[] sureties = TmcDataServiceHelper.load("fbd_suretybill", "id,billno,billstatus,surplusamount,revenueway",
                    new QFilter[]{new QFilter("entry.debtbillid", "in", debtIds), new QFilter("billstatus", "=", "C"),
                            new QFilter("surplusamount", ">", BigDecimal.ZERO)});
            // Bills without qualifying sureties get no key, so a missing key means none; each
            // value is a fresh ArrayList.
            if (sureties.length > 0) {
                result.put(payableBill.getLong("id"), new ArrayList<>(Arrays.asList(sureties)));
            }
        }
        return result;
    }

    /**
     * 作废拒收退票生成的业务处理单：撤销源业务处理单上的拒收退票标识
     */
    public static void processRejectRefundGenBill(DynamicObject[] tradeBills) {
        // Marks are cleared on the source bill, never on the bills passed in.
        undoGenMark(tradeBills, "isrejectrefundgen", "isrejectrefund", "entryisrejectrefund");
    }

    /**
     * 作废失败重付生成的业务处理单：撤销源业务处理单上的失败重付标识
     */
    public static void processFailRepayGenBill(DynamicObject[] tradeBills) {
        undoGenMark(tradeBills, "isrepaygen", "isrepay", "entryisrepay");
    }

    private static void undoGenMark(DynamicObject[] tradeBills, String genField, String headField, String entryField) {
        // Source bills changed so far in this call, keyed by id, so each source is saved once even
        // when several generated bills point to it.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>(8);
        for (DynamicObject tradeBill : tradeBills) {
            // Only bills whose gen flag is set are handled; the others are skipped.
            if (!tradeBill.getBoolean(genField)) {
                continue;
            }
            DynamicObject sourceBill = DraftHelper.getSourceTradeBill(tradeBill);
            if (sourceBill == null) {
                logger.info("undoGenMark source trade bill not found:" + tradeBill.getString("billno"));
                continue;
            }
            // Reuses the copy already changed by an earlier generated bill, so its edits are not
            // overwritten by a fresh load.
            sourceBill = changed.getOrDefault(sourceBill.getLong("id"), sourceBill);
            DynamicObjectCollection genEntries = tradeBill.getDynamicObjectCollection("entrys");
            Set<Long> draftIds = genEntries.stream().map(e -> e.getDynamicObject("draftbill")).filter(Objects::nonNull)
                    .map(d -> d.getLong("id")).collect(Collectors.toSet());
            // A source row matches by draft id or by a nonzero billlogid.
            Set<Long> logIds = genEntries.stream().map(e -> e.getLong("billlogid")).filter(id -> id != 0L).collect(Collectors.toSet());
            DynamicObjectCollection sourceEntries = sourceBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : sourceEntries) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                // The entry flag must be set, and then either the draft id or the log id must
                // match.
                if (entry.getBoolean(entryField) && (draft != null && draftIds.contains(draft.getLong("id")) || logIds.contains(entry.getLong("billlogid")))) {
                    entry.set(entryField, false);
                }
            }
            // The header flag is cleared only once no row keeps the entry flag. For example,
            // voiding one of two refunded rows leaves the header set.
            if (sourceEntries.stream().noneMatch(e -> e.getBoolean(entryField))) {
                sourceBill.set(headField, false);
            }
            changed.put(sourceBill.getLong("id"), sourceBill);
        }
        if (!changed.isEmpty()) {
            // All changed source bills are saved together in one call at the end.
            TmcDataServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }
}
