/*
 * Shared draft logic for the cdm module. It keeps each draft's list of related cash bills in step
 * with pay, receipt and internal finance bills, finds the drafts or cash bills involved on either
 * side, sets refund flags, and derives split-draft identifiers and sub-bill amounts. It also
 * validates draft dates, works out the latest due dates for commercial drafts, decides whether
 * drafts can still be refunded, and computes discount interest. Methods that change objects return
 * them unsaved for the caller to save; callIfmTransBillPayStatus is the exception and saves. The
 * package-level hasProperty and value let other helpers read fields a form may not define.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据公共助手：票据与现金/内部金融单据的关联分录、票据参数、日期规则、子票信息、退票与贴现利息
 */
public class DraftHelper {

    private static final Log logger = LogFactory.getLog(DraftHelper.class);

    /** 票据上的关联现金单据分录 */
    private static final String REL_ENTRY = "releatedcasbillentrys";

    /** 装载关联现金单据分录所需字段 */
    private static final String REL_FIELDS = "id,rptype," + REL_ENTRY + "," + REL_ENTRY + ".rel_billtype," + REL_ENTRY + ".rel_billno,"
            + REL_ENTRY + ".rel_billid," + REL_ENTRY + ".rel_bizdate," + REL_ENTRY + ".rel_billamount," + REL_ENTRY + ".rel_isrefuse,"
            + REL_ENTRY + ".rel_modifytime," + REL_ENTRY + ".rel_createtime";

    private static final String TRADE_BILL = "cdm_drafttradebill";

    /**
     * 维护票据的关联现金单据分录（releatedcasbillentrys）
     *
     * @param drafts      票据（应收/应付票据，已装载关联分录）
     * @param casBillType 现金/内部金融单据类型：cas_paybill、cas_recbill、ifm_transhandlebill
     * @param action      add 新增或刷新关联行；delete 删除该单据的关联行
     * @param casBillId   现金单据id
     * @return 发生变化的票据，由调用方保存
     */
    public static Set<DynamicObject> updateDratBillCasEntry(Set<DynamicObject> drafts, String casBillType, String action, long casBillId) {
        Set<DynamicObject> changed = new HashSet<>(8);
        // Empty drafts, a blank type or id 0 make the call do nothing and return an empty set.
        if (EmptyUtil.isEmpty(drafts) || EmptyUtil.isEmpty(casBillType) || casBillId == 0L) {
            return changed;
        }
        boolean isAdd = "add".equals(action);
        // Only add needs the cash bill, to copy its number, date and amount; delete works from the
        // type and id alone.
        DynamicObject casBill = isAdd ? BusinessDataServiceHelper.loadSingle(casBillId, casBillType) : null;
        if (isAdd && casBill == null) {
            logger.info("updateDratBillCasEntry cas bill not exists:" + casBillType + "," + casBillId);
            return changed;
        }
        Date now = new Date();
        for (DynamicObject draft : drafts) {
            if (draft == null) {
                continue;
            }
            DynamicObjectCollection rows = draft.getDynamicObjectCollection(REL_ENTRY);
            if (isAdd) {
                // An existing row for the same bill type and id is refreshed rather than
                // duplicated, keeping one row per cash bill; creation fields are set only on a new
                // row.
                DynamicObject row = rows.stream().filter(r -> isSameCasBill(r, casBillType, casBillId)).findFirst().orElse(null);
                if (row == null) {
                    row = rows.addNew();
                    row.set("rel_billtype", casBillType);
                    row.set("rel_billid", casBillId);
                    row.set("rel_createtime", now);
                }
                row.set("rel_billno", casBill.getString("billno"));
                row.set("rel_bizdate", value(casBill, "bizdate"));
                row.set("rel_billamount", casBillAmount(casBill, casBillType));
                // Adding or refreshing a link always clears the refuse flag.
                row.set("rel_isrefuse", false);
                row.set("rel_modifytime", now);
                // On add every non-null draft counts as changed, even if no value differed.
                changed.add(draft);
            } else if ("delete".equals(action) && rows.removeIf(r -> isSameCasBill(r, casBillType, casBillId))) {
                changed.add(draft);
            }
        }
        return changed;
    }

    private static boolean isSameCasBill(DynamicObject row, String casBillType, long casBillId) {
        return casBillType.equals(row.getString("rel_billtype")) && row.getLong("rel_billid") == casBillId;
    }

    /** 现金单据金额：付款单实付金额、收款单实收金额，其他单据取金额 */
    private static BigDecimal casBillAmount(DynamicObject casBill, String casBillType) {
        // cas_paybill reads actpayamt, cas_recbill reads actrecamt, and any other type such as
        // ifm_transhandlebill reads amount; a missing or non-decimal value yields zero.
        String field = "cas_paybill".equals(casBillType) ? "actpayamt" : "cas_recbill".equals(casBillType) ? "actrecamt" : "amount";
        Object amount = value(casBill, field);
        return amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO;
    }

    /**
     * 内部金融交易处理单的付款状态回写：把应付票据来源的交易处理单（sourcebillid）付款状态置为 payStatus
     *
     * @return 成功为空串，失败为错误信息
     */
    public static String callIfmTransBillPayStatus(DynamicObject payableBill, String payStatus) {
        long transBillId = payableBill.getLong("sourcebillid");
        if (transBillId == 0L) {
            return ResManager.loadKDString("票据没有来源内部金融交易处理单。", "DraftHelper_0", "tmc-cdm-common");
        }
        // Failures are returned as text rather than thrown, so callers must check the result; an
        // empty string means the status was saved.
        try {
            DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ifm_transhandlebill");
            if (transBill == null) {
                return ResManager.loadKDString("内部金融交易处理单 %s 不存在。", "DraftHelper_1", "tmc-cdm-common", transBillId);
            }
            transBill.set("paystatus", payStatus);
            SaveServiceHelper.save(new DynamicObject[]{transBill});
            logger.info("callIfmTransBillPayStatus transBillId:" + transBillId + ",payStatus:" + payStatus);
            return "";
        } catch (RuntimeException e) {
            logger.error("callIfmTransBillPayStatus error", e);
            // Falls back to toString when the exception has no message, so a failure never returns
            // an empty string.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * 组织的票据（cdm）应用参数，未设置时为 false
     */
    public static boolean getCdmParameterBoolean(long orgId, String paramKey) {
        // Parameters are read for the cdm app by its id; besides a Boolean, the text values 1 and
        // true (in any case) count as true, and anything else counts as false.
        Object value = TmcParameterHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), orgId, paramKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 票据类型（cdm_billtype 对象或主键）的结算方式是否为本票
     */
    public static boolean isPromissory(Object draftBillType) {
        if (EmptyUtil.isEmpty(draftBillType)) {
            return false;
        }
        String settlementType;
        // Uses settlementtype from the object when its form has that field; otherwise queries
        // cdm_billtype by the object's key or by the raw id passed in.
        if (draftBillType instanceof DynamicObject && hasProperty((DynamicObject) draftBillType, "settlementtype")) {
            settlementType = ((DynamicObject) draftBillType).getString("settlementtype");
        } else {
            Object pk = draftBillType instanceof DynamicObject ? ((DynamicObject) draftBillType).getPkValue() : draftBillType;
            DynamicObject billType = QueryServiceHelper.queryOne("cdm_billtype", "id,settlementtype", new QFilter[]{new QFilter("id", "=", pk)});
            // An unknown bill type gives an empty settlement type, so the result is false.
            settlementType = billType == null ? "" : billType.getString("settlementtype");
        }
        return SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }

    /**
     * 付款单（draftbill 多选票据）上选择的票据，装载关联现金单据分录
     *
     * @param draftIds     业务处理单上的票据id
     * @param casPayBillId 付款单id
     * @param isRec        false 取应付票据（rptype=paybill），true 取应收票据（rptype=receivebill）
     * @param keepGiven    false 排除 draftIds 中的票据（调用方另行处理），true 不排除（整张付款单的票据都处理）
     */
    public static Set<DynamicObject> getPayBillDatas(Set<Long> draftIds, long casPayBillId, boolean isRec, boolean keepGiven) {
        Set<DynamicObject> result = new HashSet<>(8);
        if (casPayBillId == 0L) {
            return result;
        }
        DynamicObjectCollection payRows = QueryServiceHelper.query("cas_paybill", "id,draftbill.fbasedataid",
                new QFilter[]{new QFilter("id", "=", casPayBillId)});
        // The flat query returns one row per draftbill entry; id 0 comes from a pay bill with no
        // drafts and is dropped.
        Set<Long> ids = payRows.stream().map(r -> r.getLong("draftbill.fbasedataid")).filter(id -> id != 0L).collect(Collectors.toSet());
        // With keepGiven false, pay bill drafts {1, 2, 3} and draftIds {2} leave {1, 3}.
        if (!keepGiven && draftIds != null) {
            ids.removeAll(draftIds);
        }
        if (ids.isEmpty()) {
            return result;
        }
        String entity = isRec ? "cdm_receivablebill" : "cdm_payablebill";
        String rpType = isRec ? ReceivePayTypeEnum.RECEIVEBILL.getValue() : ReceivePayTypeEnum.PAYBILL.getValue();
        // The rptype filter keeps a receivable id from being returned as payable, and the other
        // way round.
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, REL_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("rptype", "=", rpType)})));
        return result;
    }

    /**
     * 失败重付/拒收退票时，源业务处理单中交易成功的应收票据（装载关联现金单据分录）
     *
     * @param rejectRefund  拒收退票确认完成（处理本单已成功的分录）
     * @param isRepayRecall 失败重付确认完成（处理本单已成功的分录）
     * @param tradeBill     业务处理单；由重付/拒收退票生成的单据取其源业务处理单
     * @return 没有时为空集合
     */
    public static Set<DynamicObject> getSourceSuccDraftBillWhenRepay(boolean rejectRefund, boolean isRepayRecall, DynamicObject tradeBill) {
        Set<DynamicObject> result = new HashSet<>(8);
        DynamicObject sourceTradeBill = null;
        // A bill confirming a reject-refund or repay uses its own entries; otherwise only bills
        // generated by repay or reject-refund look back to their source, and any other bill yields
        // an empty set.
        if (rejectRefund || isRepayRecall) {
            sourceTradeBill = tradeBill;
        } else if (tradeBill.getBoolean("isrepaygen") || tradeBill.getBoolean("isrejectrefundgen")) {
            sourceTradeBill = getSourceTradeBill(tradeBill);
        }
        if (sourceTradeBill == null) {
            return result;
        }
        // Only entries whose transtatus is success and that have a draft are collected.
        Set<Long> draftIds = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                .filter(e -> DraftTranStatusEnum.SUCCESS.getValue().equals(e.getString("transtatus")) && e.getDynamicObject("draftbill") != null)
                .map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        if (draftIds.isEmpty()) {
            return result;
        }
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load("cdm_receivablebill", REL_FIELDS,
                new QFilter[]{new QFilter("id", "in", draftIds), new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue())})));
        return result;
    }

    /** 生成本单的源业务处理单：先按单据关联，再按来源单据 */
    static DynamicObject getSourceTradeBill(DynamicObject tradeBill) {
        // Tracker links come first; with several source bills the largest id is taken.
        Set<Long> sourceIds = BFTrackerServiceHelper.findSourceBills(TRADE_BILL, new Long[]{tradeBill.getLong("id")}).get(TRADE_BILL);
        long sourceId = EmptyUtil.isNoEmpty(sourceIds) ? Collections.max(sourceIds) : 0L;
        // Falls back to sourcebillid only when sourcebilltype names a trade bill.
        if (sourceId == 0L && TRADE_BILL.equals(tradeBill.getString("sourcebilltype"))) {
            sourceId = tradeBill.getLong("sourcebillid");
        }
        // A bill that points at itself is treated as having no source.
        return sourceId == 0L || sourceId == tradeBill.getLong("id") ? null : TmcDataServiceHelper.loadSingle(sourceId, TRADE_BILL);
    }

    /**
     * 非现金付款单下推的背书业务处理单，查找选择了其票据的付款单（付款单 draftbill 多选票据）
     *
     * @return 付款单id，没有时为空串
     */
    public static String checkReleatedByPayBillSelectEndorseBill(DynamicObject tradeBill) {
        // An endorsement from a cash bill with a source id, or any trade type other than endorse,
        // returns an empty string without a query.
        boolean isFromCas = SourceEnum.CAS.getValue().equals(tradeBill.getString("source")) && tradeBill.getLong("sourcebillid") != 0L;
        if (isFromCas || !DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"))) {
            return "";
        }
        Set<Long> draftIds = tradeBill.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill"))
                .filter(Objects::nonNull).map(d -> d.getLong("id")).collect(Collectors.toSet());
        if (draftIds.isEmpty()) {
            return "";
        }
        // 退票红冲生成的付款单（来源为业务处理单）不是付款的单据
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id", new QFilter[]{
                new QFilter("draftbill.fbasedataid", "in", draftIds), new QFilter("sourcebilltype", "!=", TRADE_BILL)}, "id desc");
        // Results are sorted by id descending, so the pay bill with the largest id is returned
        // when several selected the drafts.
        return payBills.isEmpty() ? "" : payBills.get(0).getString("id");
    }

    /**
     * 使用过该票据的现金单据id（最近的在前）
     *
     * @param fromRelEntry true 先取票据关联现金单据分录中的单据，没有时再按现金单据的 draftbill 查询；false 只按现金单据查询
     *                     （退票红冲生成的单据除外）
     * @param entityNumber 现金单据类型，如 cas_paybill
     */
    public static List<Long> getBillIds(Long draftBillId, boolean fromRelEntry, String entityNumber) {
        List<Long> ids = new ArrayList<>(4);
        if (draftBillId == null || draftBillId == 0L) {
            return ids;
        }
        if (fromRelEntry) {
            // getDraftEntity chooses the payable or receivable form, because the related entry
            // lives on whichever form the draft belongs to.
            DynamicObjectCollection rows = QueryServiceHelper.query(getDraftEntity(draftBillId),
                    REL_ENTRY + ".rel_billid," + REL_ENTRY + ".rel_createtime",
                    new QFilter[]{new QFilter("id", "=", draftBillId), new QFilter(REL_ENTRY + ".rel_billtype", "=", entityNumber)},
                    REL_ENTRY + ".rel_createtime desc");
            // Rows come newest first by creation time; id 0 and repeated ids are skipped.
            rows.stream().map(r -> r.getLong(REL_ENTRY + ".rel_billid")).filter(id -> id != 0L && !ids.contains(id)).forEach(ids::add);
        }
        // The cash bill query runs when fromRelEntry is false or when the related entry had no
        // matching rows.
        if (ids.isEmpty()) {
            QueryServiceHelper.query(entityNumber, "id,createtime", new QFilter[]{new QFilter("draftbill.fbasedataid", "=", draftBillId),
                            new QFilter("sourcebilltype", "!=", TRADE_BILL)}, "createtime desc,id desc")
                    .stream().map(r -> r.getLong("id")).filter(id -> !ids.contains(id)).forEach(ids::add);
        }
        return ids;
    }

    /**
     * 设置付款单票据信息分录（cas_draftinfo）上这些票据的应退标志 isrefuse
     *
     * @param flag "1" 应退，"0" 不应退
     * @return 有变化时返回付款单（由调用方保存），否则 null
     */
    public static DynamicObject updateCasEntryIsRefuse(Set<Long> draftIds, Long casPayBillId, String flag) {
        if (EmptyUtil.isEmpty(draftIds) || casPayBillId == null || casPayBillId == 0L) {
            return null;
        }
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(casPayBillId, "cas_paybill");
        if (payBill == null || !hasProperty(payBill, "cas_draftinfo")) {
            return null;
        }
        // Any flag other than "1" clears isrefuse.
        boolean refuse = "1".equals(flag);
        boolean changed = false;
        for (DynamicObject row : payBill.getDynamicObjectCollection("cas_draftinfo")) {
            DynamicObject draft = row.getDynamicObject("draftbillinfo");
            // Only rows whose flag actually differs count as changes, so a bill with nothing to
            // change returns null and needs no save.
            if (draft != null && draftIds.contains(draft.getLong("id")) && row.getBoolean("isrefuse") != refuse) {
                row.set("isrefuse", refuse);
                changed = true;
            }
        }
        return changed ? payBill : null;
    }

    /**
     * 等额拆分生成的子票据在该交易类型下的票据状态，不适用时为 null
     */
    public static String tradeTypeStatus(String tradeType) {
        if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
            // 拆分出的子票据是新登记的票据
            return DraftBillStatusEnum.REGISTERED.getValue();
        }
        // Trade types other than bill split are mapped through DraftBillStatusEnum.
        return DraftBillStatusEnum.getValue(tradeType);
    }

    /**
     * 票据唯一标识：票据号码，拆分的票据加 "-子票区间"；已存在的票据保留已有标识
     */
    public static void setBillCodeinfo(DynamicObject draft, boolean existsInDb) {
        String draftBillNo = draft.getString("draftbillno");
        // Skips drafts with no number, and stored drafts that already have an identifier, so an
        // existing code is not rewritten.
        if (EmptyUtil.isEmpty(draftBillNo) || existsInDb && EmptyUtil.isNoEmpty(draft.getString("billidentitycode"))) {
            return;
        }
        String subBillRange = draft.getString("subbillrange");
        boolean isSplit = draft.getBoolean("issplit") && EmptyUtil.isNoEmpty(subBillRange) && subBillRange.contains("-");
        // A split draft numbered 1234 with range 1-100 gets 1234-1-100; a draft that is not split,
        // or whose range has no dash, keeps the plain number.
        draft.set("billidentitycode", isSplit ? draftBillNo + "-" + subBillRange : draftBillNo);
    }

    /**
     * 子票据信息：拆分票据按起止标志得出子票区间与张数；未被占用的票据重置原始子票金额与可用金额
     */
    public static void setSubBillInfo(DynamicObject draft) {
        if (draft.getBoolean("issplit")) {
            long start = draft.getLong("subbillstartflag");
            long end = draft.getLong("subbillendflag");
            // Needs a positive start and an end not before it: flags 11 and 20 give range 11-20
            // and quantity 10; otherwise range and quantity are left as they are.
            if (start > 0L && end >= start) {
                String range = start + "-" + end;
                draft.set("subbillrange", range);
                draft.set("subbillquantity", end - start + 1);
                // The original range is written once and kept on later calls.
                if (EmptyUtil.isEmpty(draft.getString("originalsubbillrang"))) {
                    draft.set("originalsubbillrang", range);
                }
            }
        }
        BigDecimal locked = draft.getBigDecimal("lockedamount");
        BigDecimal used = draft.getBigDecimal("usedamount");
        // Amounts are reset only when EmptyUtil reports both locked and used amounts empty;
        // original and available amounts then equal the face amount.
        if (EmptyUtil.isEmpty(locked) && EmptyUtil.isEmpty(used)) {
            BigDecimal amount = draft.getBigDecimal("amount");
            draft.set("originalsubbillamount", amount);
            draft.set("availableamount", amount);
            draft.set("lockedamount", BigDecimal.ZERO);
            draft.set("usedamount", BigDecimal.ZERO);
        }
    }

    /**
     * 票据日期校验：承兑日期须在出票日期与到期日之间
     *
     * @param checkExpire true 时（开票申请明细没有单独的到期日校验）另校验到期日不早于出票日、商业汇票期限不超过一年
     * @return 错误信息，没有时为空列表
     */
    public static List<String> checkDate(Date expireDate, Date issueDate, Date acceptDate, String settlementType, boolean checkExpire) {
        List<String> errors = new ArrayList<>(2);
        // Dates are cut to the day, so time of day does not affect comparisons; a null date skips
        // each check it takes part in.
        Date issue = DateUtils.truncateDate(issueDate);
        Date expire = DateUtils.truncateDate(expireDate);
        Date accept = DateUtils.truncateDate(acceptDate);
        if (accept != null && issue != null && accept.before(issue)) {
            errors.add(ResManager.loadKDString("承兑日期不能早于出票日期。", "DraftHelper_2", "tmc-cdm-common"));
        }
        if (accept != null && expire != null && accept.after(expire)) {
            errors.add(ResManager.loadKDString("承兑日期不能晚于票据到期日。", "DraftHelper_3", "tmc-cdm-common"));
        }
        // The one-year limit is checked only when the due date is not before the issue date, and
        // only for bank and commercial acceptance types.
        if (checkExpire && issue != null && expire != null) {
            if (expire.before(issue)) {
                errors.add(ResManager.loadKDString("票据到期日不能早于出票日期。", "DraftHelper_4", "tmc-cdm-common"));
            } else if (isCommercialDraft(settlementType) && expire.after(addMonths(issue, 12))) {
                errors.add(ResManager.loadKDString("商业汇票的付款期限自出票日起不能超过一年。", "DraftHelper_5", "tmc-cdm-common"));
            }
        }
        return errors;
    }

    /**
     * 各票据类型按出票日期的最迟到期日：电子商业汇票一年，纸质商业汇票六个月（其他票据不限）
     *
     * @param entryKey    出票日期所在分录，null 为单据头
     * @param typeOnEntry 票据类型（draftbilltype）在分录上时为 true
     * @return 票据类型id → (出票日期 → 最迟到期日)
     */
    public static Map<Long, Map<Date, Date>> getDraftBillDefaultExpireDate(ExtendedDataEntity[] entities, String entryKey, boolean typeOnEntry) {
        Map<Long, Map<Date, Date>> result = new HashMap<>(8);
        if (entities == null) {
            return result;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            // With entryKey null the head is treated as the only row, so head and entry layouts
            // share the same loop.
            List<DynamicObject> rows = entryKey == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : rows) {
                DynamicObject billType = (typeOnEntry ? row : bill).getDynamicObject("draftbilltype");
                Date issueDate = row.getDate("issuedate");
                // Rows are skipped unless they have an issue date and a commercial draft type.
                if (billType == null || issueDate == null || !isCommercialDraft(billType.getString("settlementtype"))) {
                    continue;
                }
                // Electric medium allows 12 months and any other medium 6.
                int months = BillMediumEnum.ELECTRIC.getValue().equals(billType.getString("billmedium")) ? 12 : 6;
                // computeIfAbsent keeps the first value for each type and issue date, so repeated
                // rows are not recomputed.
                result.computeIfAbsent(billType.getLong("id"), k -> new HashMap<>(8)).computeIfAbsent(issueDate, d -> addMonths(d, months));
            }
        }
        return result;
    }

    private static boolean isCommercialDraft(String settlementType) {
        return SettleMentTypeEnum.BANK.getValue().equals(settlementType) || SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType);
    }

    private static Date addMonths(Date date, int months) {
        // Calendar.add clamps to the end of a shorter month, so 31 August plus 6 months gives the
        // last day of February.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * 手工登记的票据是否需先完成开票申请：参数控制的结算方式包含该结算方式
     */
    public static boolean isNeedContorlApply(Set<String> controlledSettleTypes, String settlementType) {
        return controlledSettleTypes != null && settlementType != null && controlledSettleTypes.contains(settlementType);
    }

    /**
     * 票据是否允许退票：未退过票，且登记后没有发生过（未删除、未失败的）票据业务
     *
     * @param isPayBill false 为应收票据，true 为应付票据
     */
    public static boolean isRefund(Object[] draftBillIds, boolean isPayBill) {
        if (draftBillIds == null || draftBillIds.length == 0) {
            return false;
        }
        String entity = isPayBill ? "cdm_payablebill" : "cdm_receivablebill";
        DynamicObject[] drafts = BusinessDataServiceHelper.load(entity, "id,isrefund", new QFilter[]{new QFilter("id", "in", draftBillIds)});
        // Fewer loaded drafts than ids means some id does not exist, which also rules out a
        // refund.
        if (drafts.length < draftBillIds.length) {
            return false;
        }
        for (DynamicObject draft : drafts) {
            // One draft already refunded blocks the whole set.
            if (hasProperty(draft, "isrefund") && draft.getBoolean("isrefund")) {
                return false;
            }
        }
        // Any log entry for these drafts that is neither deleted nor failed counts as business
        // after registration and blocks the refund.
        QFilter logFilter = new QFilter("draftid", "in", draftBillIds);
        logFilter.and(new QFilter("deleteflag", "!=", "1"));
        logFilter.and(new QFilter("bizstatus", "!=", LogBizStatusEnum.FAIL.getValue()));
        return !QueryServiceHelper.exists("cdm_draftbill_log", new QFilter[]{logFilter});
    }

    /**
     * 贴现申请单的预计利息：金额 × 年利率% × 贴现天数 ÷ 计息天数；没有贴现天数时按各有效票据的到期日逐张计算
     */
    public static BigDecimal calRoughlyInterest(DynamicObject discountApply) {
        // rate is a percentage, so 3.6 becomes 0.036, kept to 10 decimals.
        BigDecimal rate = discountApply.getBigDecimal("rate").multiply(new BigDecimal("0.01")).setScale(10, RoundingMode.HALF_UP);
        // A missing or non-positive basis defaults to 360 days, and a missing currency defaults to
        // 2 decimal places.
        int interestDay = discountApply.getInt("interestday") <= 0 ? 360 : discountApply.getInt("interestday");
        DynamicObject currency = discountApply.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        int days = discountApply.getInt("discountdays");
        BigDecimal dayAmount = BigDecimal.ZERO;
        // Amount 100000 for 90 days at rate 3.6 on a 360 basis gives 100000 × 90 × 0.036 ÷ 360 =
        // 900.00.
        if (days > 0) {
            dayAmount = discountApply.getBigDecimal("amount").multiply(new BigDecimal(days));
        } else {
            Date bizDate = discountApply.getDate("bizdate");
            for (DynamicObject entry : discountApply.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                // Invalid entries, entries without a draft, and entries missing the business date
                // or the due date add nothing.
                if (entry.getBoolean("isinvalid") || draft == null || bizDate == null || draft.getDate("draftbillexpiredate") == null) {
                    continue;
                }
                // A negative day difference is floored at zero.
                int entryDays = Math.max(DateUtils.getDiffDays(bizDate, draft.getDate("draftbillexpiredate")), 0);
                dayAmount = dayAmount.add(entry.getBigDecimal("billamt").multiply(new BigDecimal(entryDays)));
            }
        }
        // Division happens last and rounds half up to the currency precision, so the intermediate
        // products keep full precision.
        return dayAmount.multiply(rate).divide(new BigDecimal(interestDay), precision, RoundingMode.HALF_UP);
    }

    /**
     * 贴现申请单的贴现净值：申请金额 - 预计利息
     */
    public static BigDecimal calDiscAmt(DynamicObject discountApply) {
        // Reads the stored roughlyinterest rather than recomputing it, so that field must be
        // current; 100000 - 900.00 gives 99100.00.
        return discountApply.getBigDecimal("amount").subtract(discountApply.getBigDecimal("roughlyinterest"));
    }

    /** 票据的实际实体：应付票据为 cdm_payablebill，其余为 cdm_receivablebill */
    static String getDraftEntity(Object draftBillId) {
        // cdm_draftbillf7 covers both kinds of draft; a missing draft or any rptype other than
        // paybill maps to the receivable form.
        DynamicObject draft = QueryServiceHelper.queryOne("cdm_draftbillf7", "id,rptype", new QFilter[]{new QFilter("id", "=", draftBillId)});
        return draft != null && ReceivePayTypeEnum.PAYBILL.getValue().equals(draft.getString("rptype")) ? "cdm_payablebill" : "cdm_receivablebill";
    }

    /** 对象的类型是否有该属性 */
    static boolean hasProperty(DynamicObject obj, String key) {
        // Returns false rather than throwing for a null object or type, so callers can probe
        // optional fields.
        return obj != null && obj.getDataEntityType() != null && obj.getDataEntityType().getProperty(key) != null;
    }

    /** 有该属性时取值，否则为 null */
    static Object value(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.get(key) : null;
    }
}
