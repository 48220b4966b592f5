package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * 资金框架替身：授信额度占用。台账为授信使用单 cfm_credituse（每张占用额度的单据一行，按 sourcetype + sourcebillid 找），
 * 额度取自授信额度 cfm_creditlimit（totalamt 额度，creditratio 占用比例 %，未设为 100）。
 * <ul>
 * <li>autoUseCreditLimit 登记占用（状态 A，尚不生效）；</li>
 * <li>confirmCreditLimit 确认：校验可用额度后生效为预占（B）或占用（C），有上游单据时上游的占用转给本单（上游行释放）；</li>
 * <li>cancelCreditLimit 撤销本单的占用，并恢复转给本单的上游占用；</li>
 * <li>returnCreditLimit / cancelReturnCreditLimit 返还部分或全部业务金额 / 撤销返还；</li>
 * <li>updateCreditLimitUse 按新的业务金额更新占用。</li>
 * </ul>
 * 实占金额 = (业务金额 - 已返还金额) × 占用比例 / 100；可用额度 = 额度 - 该额度下全部生效且未释放的实占金额。
 * 业务上的失败以 CreditLimitInfo（isSuccess=false 与消息）返回，不抛异常。
 */
public class CreditLimitServiceHelper {
    private static final String USE_ENTITY = "cfm_credituse";
    private static final String LIMIT_ENTITY = "cfm_creditlimit";

    /** 已登记，未生效 */
    private static final String STATUS_SAVE = "A";
    /** 预占 */
    private static final String STATUS_PREOCCUPY = "B";
    /** 占用 */
    private static final String STATUS_OCCUPY = "C";

    private static final String PROJECT = "tmc-fbp-common";

    /** 登记一笔授信占用（替换本单原有的占用行），确认后才生效；使用信息不完整或额度不存在时抛出异常。 */
    public static synchronized void autoUseCreditLimit(CreditLimitUseBean bean) {
        if (bean == null || isEmptyId(bean.getCreditLimitId()) || isEmptyId(bean.getPkId()) || isBlank(bean.getEntityName())) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("授信额度使用信息不完整：需要授信额度、单据主键与单据类型。",
                    "CreditLimitServiceHelper_0", PROJECT));
        }
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(bean.getCreditLimitId(), LIMIT_ENTITY);
        if (limit == null) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("授信额度 %s 不存在。",
                    "CreditLimitServiceHelper_1", PROJECT, limitName(bean)));
        }
        BigDecimal bizAmt = nvl(bean.getBizAmt());
        if (bizAmt.signum() < 0) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("占用授信额度的业务金额不能为负数：%s。",
                    "CreditLimitServiceHelper_2", PROJECT, bizAmt.toPlainString()));
        }
        // 同一单据重新登记时替换原有的占用行（转给下游的行除外）
        List<DynamicObject> old = ownRows(bean.getEntityName(), bean.getPkId());
        if (!old.isEmpty()) {
            DeleteServiceHelper.delete(old.get(0).getDataEntityType(), old.stream().map(DynamicObject::getPkValue).toArray());
        }
        BigDecimal ratio = ratioOf(limit);
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE_ENTITY);
        use.set("creditlimit", limit);
        use.set("sourcetype", bean.getEntityName());
        use.set("sourcebillid", bean.getPkId());
        use.set("currency", bean.getCurrencyId());
        use.set("bizamt", bizAmt);
        use.set("creditratio", ratio);
        use.set("realamt", real(bizAmt, ratio));
        use.set("returnamt", BigDecimal.ZERO);
        use.set("usestatus", STATUS_SAVE);
        use.set("isrelease", false);
        boolean hasPre = !isBlank(bean.getSourceType()) && !isEmptyId(bean.getSourceBillId())
                && !(bean.getSourceType().equals(bean.getEntityName()) && bean.getSourceBillId().equals(bean.getPkId()));
        if (hasPre) {
            use.set("prebilltype", bean.getSourceType());
            use.set("prebillid", bean.getSourceBillId());
        }
        use.set("bizdate", bean.getStartDate());
        use.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /**
     * 确认本单登记的占用：校验可用额度后生效（preOccupy 为 true 时为预占，否则为占用）；
     * srcBill 不为空时其生效的占用转给本单（上游行释放，转出的额度计入本单可用）。
     */
    public static synchronized CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy, Date bizDate) {
        if (bill == null) {
            return CreditLimitInfo.fail(ResManager.loadKDString("没有要确认授信占用的单据。", "CreditLimitServiceHelper_3", PROJECT));
        }
        String entityName = entityName(bill);
        long billId = billId(bill);
        List<DynamicObject> rows = ownRows(entityName, billId);
        List<DynamicObject> saved = rows.stream().filter(r -> STATUS_SAVE.equals(r.getString("usestatus"))).collect(Collectors.toList());
        if (saved.isEmpty()) {
            if (rows.stream().anyMatch(CreditLimitServiceHelper::isEffective)) {
                return CreditLimitInfo.ok(ResManager.loadKDString("授信占用已确认。", "CreditLimitServiceHelper_4", PROJECT));
            }
            return CreditLimitInfo.fail(ResManager.loadKDString("单据 %s 没有登记授信额度占用，不能确认。",
                    "CreditLimitServiceHelper_5", PROJECT, billNo(bill)));
        }
        List<DynamicObject> srcRows = new ArrayList<>();
        if (srcBill != null && !sameBill(srcBill, bill)) {
            srcRows = ownRows(entityName(srcBill), billId(srcBill)).stream().filter(CreditLimitServiceHelper::isEffective)
                    .collect(Collectors.toList());
        }
        for (DynamicObject use : saved) {
            DynamicObject limit = use.getDynamicObject("creditlimit");
            if (limit == null || BusinessDataServiceHelper.loadSingle(limit.getPkValue(), LIMIT_ENTITY) == null) {
                return CreditLimitInfo.fail(ResManager.loadKDString("单据 %s 占用的授信额度不存在。", "CreditLimitServiceHelper_6", PROJECT, billNo(bill)));
            }
            long limitId = limit.getLong("id");
            BigDecimal transferIn = BigDecimal.ZERO;
            for (DynamicObject src : srcRows) {
                if (limitIdOf(src) == limitId) {
                    transferIn = transferIn.add(occupied(src));
                }
            }
            BigDecimal available = available(limit).add(transferIn);
            BigDecimal need = occupied(use);
            if (need.compareTo(available) > 0) {
                return CreditLimitInfo.fail(ResManager.loadKDString("授信额度 %1$s 可用额度不足：可用 %2$s，单据 %3$s 需占用 %4$s。",
                        "CreditLimitServiceHelper_7", PROJECT, limit.getString("number"), plain(available), billNo(bill), plain(need)));
            }
        }
        for (DynamicObject use : saved) {
            use.set("usestatus", preOccupy ? STATUS_PREOCCUPY : STATUS_OCCUPY);
            use.set("bizdate", bizDate != null ? bizDate : use.getDate("bizdate"));
            if (!srcRows.isEmpty()) {
                use.set("prebilltype", entityName(srcBill));
                use.set("prebillid", billId(srcBill));
            }
        }
        for (DynamicObject src : srcRows) {
            src.set("isrelease", true);
            src.set("tobilltype", entityName);
            src.set("tobillid", billId);
        }
        List<DynamicObject> changed = new ArrayList<>(saved);
        changed.addAll(srcRows);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return CreditLimitInfo.ok(ResManager.loadKDString("授信占用确认成功。", "CreditLimitServiceHelper_8", PROJECT));
    }

    /**
     * 撤销本单的授信占用（已登记或已生效的都撤销），并恢复转给本单的上游占用（srcBill 只作提示，按转入记录恢复）；
     * 没有占用时也算成功。preOccupy 与确认时一致，占用行按单据找，不区分预占与占用。
     */
    public static synchronized CreditLimitInfo cancelCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy) {
        if (bill == null) {
            return CreditLimitInfo.fail(ResManager.loadKDString("没有要撤销授信占用的单据。", "CreditLimitServiceHelper_9", PROJECT));
        }
        String entityName = entityName(bill);
        long billId = billId(bill);
        List<DynamicObject> rows = ownRows(entityName, billId);
        if (!rows.isEmpty()) {
            DeleteServiceHelper.delete(rows.get(0).getDataEntityType(), rows.stream().map(DynamicObject::getPkValue).toArray());
        }
        // 转给本单的上游占用恢复生效
        List<DynamicObject> transferred = loadUses(new QFilter("tobilltype", "=", entityName).and("tobillid", "=", billId));
        for (DynamicObject src : transferred) {
            src.set("tobilltype", null);
            src.set("tobillid", 0L);
            src.set("isrelease", remaining(src).signum() <= 0);
        }
        if (!transferred.isEmpty()) {
            SaveServiceHelper.save(transferred.toArray(new DynamicObject[0]));
        }
        return CreditLimitInfo.ok(rows.isEmpty()
                ? ResManager.loadKDString("单据 %s 没有授信占用，无需撤销。", "CreditLimitServiceHelper_10", PROJECT, billNo(bill))
                : ResManager.loadKDString("授信占用撤销成功。", "CreditLimitServiceHelper_11", PROJECT));
    }

    /**
     * 返还授信额度：本单（billId）生效的占用按业务金额返还 amount（超过未返还金额时只返还未返还部分）；
     * returnAll 为 true 时返还全部未返还金额。preOccupy、srcBill 不影响返还（按 bill 的实体与 billId 找占用行），returnDate 替身不保存。
     */
    public static synchronized CreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy,
                                                                 BigDecimal amount, long billId, boolean returnAll, Date returnDate) {
        String entityName = entityName(bill != null ? bill : srcBill);
        List<DynamicObject> rows = ownRows(entityName, billId).stream().filter(CreditLimitServiceHelper::isEffective)
                .collect(Collectors.toList());
        if (rows.isEmpty()) {
            return CreditLimitInfo.fail(ResManager.loadKDString("单据 %s 没有生效的授信占用，不能返还额度。",
                    "CreditLimitServiceHelper_12", PROJECT, billNo(bill, billId)));
        }
        BigDecimal left = returnAll ? null : nvl(amount);
        if (left != null && left.signum() < 0) {
            return CreditLimitInfo.fail(ResManager.loadKDString("返还金额不能为负数：%s。", "CreditLimitServiceHelper_13", PROJECT, plain(left)));
        }
        for (DynamicObject use : rows) {
            BigDecimal remaining = remaining(use);
            BigDecimal back = left == null ? remaining : left.min(remaining);
            if (back.signum() <= 0) {
                continue;
            }
            use.set("returnamt", nvl(use.getBigDecimal("returnamt")).add(back));
            use.set("isrelease", remaining(use).signum() <= 0);
            if (left != null) {
                left = left.subtract(back);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return CreditLimitInfo.ok(ResManager.loadKDString("授信额度返还成功。", "CreditLimitServiceHelper_14", PROJECT));
    }

    /** 撤销返还：已返还的业务金额中撤回 amount（超过已返还金额时只撤回已返还部分），撤回部分重新占用，需有可用额度。 */
    public static synchronized CreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy,
                                                                       BigDecimal amount, long billId) {
        String entityName = entityName(bill != null ? bill : srcBill);
        List<DynamicObject> rows = ownRows(entityName, billId).stream()
                .filter(r -> !STATUS_SAVE.equals(r.getString("usestatus")) && nvl(r.getBigDecimal("returnamt")).signum() > 0)
                .collect(Collectors.toList());
        if (rows.isEmpty()) {
            return CreditLimitInfo.fail(ResManager.loadKDString("单据 %s 没有已返还的授信额度，不能撤销返还。",
                    "CreditLimitServiceHelper_15", PROJECT, billNo(bill, billId)));
        }
        BigDecimal left = nvl(amount);
        if (left.signum() < 0) {
            return CreditLimitInfo.fail(ResManager.loadKDString("撤销返还的金额不能为负数：%s。", "CreditLimitServiceHelper_16", PROJECT, plain(left)));
        }
        for (DynamicObject use : rows) {
            BigDecimal returned = nvl(use.getBigDecimal("returnamt"));
            BigDecimal undo = left.min(returned);
            if (undo.signum() <= 0) {
                continue;
            }
            DynamicObject limit = use.getDynamicObject("creditlimit");
            BigDecimal need = real(undo, ratioOf(use));
            BigDecimal available = available(limit);
            if (need.compareTo(available) > 0) {
                return CreditLimitInfo.fail(ResManager.loadKDString("授信额度 %1$s 可用额度不足：可用 %2$s，撤销返还需占用 %3$s。",
                        "CreditLimitServiceHelper_17", PROJECT, limit.getString("number"), plain(available), plain(need)));
            }
            use.set("returnamt", returned.subtract(undo));
            use.set("isrelease", false);
            left = left.subtract(undo);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return CreditLimitInfo.ok(ResManager.loadKDString("撤销返还授信额度成功。", "CreditLimitServiceHelper_18", PROJECT));
    }

    /**
     * 按单据的新业务金额更新其授信占用（不低于已返还金额）；checkAvailable 为 true 时，生效的占用增加须有可用额度，否则抛出异常。
     * 单据没有占用时什么都不做。
     */
    public static synchronized void updateCreditLimitUse(String entityName, long billId, BigDecimal amount, boolean checkAvailable) {
        List<DynamicObject> rows = ownRows(entityName, billId);
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject use = rows.get(0);
        BigDecimal newAmt = nvl(amount).max(nvl(use.getBigDecimal("returnamt")));
        BigDecimal ratio = ratioOf(use);
        BigDecimal before = occupied(use);
        BigDecimal after = real(newAmt.subtract(nvl(use.getBigDecimal("returnamt"))), ratio);
        if (checkAvailable && isEffective(use) && after.compareTo(before) > 0) {
            BigDecimal available = available(use.getDynamicObject("creditlimit"));
            if (after.subtract(before).compareTo(available) > 0) {
                throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("授信额度 %1$s 可用额度不足：可用 %2$s，需增加占用 %3$s。",
                        "CreditLimitServiceHelper_19", PROJECT, use.getDynamicObject("creditlimit").getString("number"),
                        plain(available), plain(after.subtract(before))));
            }
        }
        use.set("bizamt", newAmt);
        use.set("realamt", real(newAmt, ratio));
        use.set("isrelease", nvl(use.getBigDecimal("returnamt")).signum() > 0 && remaining(use).signum() <= 0);
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /** 单据最新的未释放授信使用单（含 creditratio、realamt 等），没有时为 null。 */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        if (isEmptyId(billId) || isBlank(entityName)) {
            return null;
        }
        return ownRows(entityName, billId).stream().filter(r -> !r.getBoolean("isrelease"))
                .max(Comparator.comparing(r -> r.getDate("createtime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    // ---------- 台账读写 ----------

    private static List<DynamicObject> loadUses(QFilter filter) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(USE_ENTITY, "id", new QFilter[]{filter})));
    }

    /** 单据自己的占用行（不含已转给下游的行）。 */
    private static List<DynamicObject> ownRows(String entityName, long billId) {
        return loadUses(new QFilter("sourcetype", "=", entityName).and("sourcebillid", "=", billId)).stream()
                .filter(r -> r.getLong("tobillid") == 0L).collect(Collectors.toList());
    }

    private static boolean isEffective(DynamicObject use) {
        String status = use.getString("usestatus");
        return (STATUS_PREOCCUPY.equals(status) || STATUS_OCCUPY.equals(status)) && use.getLong("tobillid") == 0L;
    }

    /** 额度的可用金额：额度 - 该额度下生效且未释放的实占金额。 */
    private static BigDecimal available(DynamicObject limit) {
        long limitId = limit.getLong("id");
        DynamicObject fresh = BusinessDataServiceHelper.loadSingle(limitId, LIMIT_ENTITY);
        BigDecimal total = fresh == null ? BigDecimal.ZERO : nvl(fresh.getBigDecimal("totalamt"));
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject use : loadUses(new QFilter("creditlimit", "=", limitId))) {
            if (isEffective(use) && !use.getBoolean("isrelease")) {
                used = used.add(occupied(use));
            }
        }
        return total.subtract(used);
    }

    /** 实占金额：(业务金额 - 已返还金额) × 占用比例 / 100。 */
    private static BigDecimal occupied(DynamicObject use) {
        return real(remaining(use), ratioOf(use));
    }

    private static BigDecimal remaining(DynamicObject use) {
        return nvl(use.getBigDecimal("bizamt")).subtract(nvl(use.getBigDecimal("returnamt"))).max(BigDecimal.ZERO);
    }

    private static BigDecimal real(BigDecimal bizAmt, BigDecimal ratio) {
        return nvl(bizAmt).multiply(ratio).divide(Constants.ONE_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal ratioOf(DynamicObject obj) {
        BigDecimal ratio = obj == null ? null : obj.getBigDecimal("creditratio");
        return ratio == null || ratio.signum() <= 0 ? Constants.ONE_HUNDRED : ratio;
    }

    private static long limitIdOf(DynamicObject use) {
        DynamicObject limit = use.getDynamicObject("creditlimit");
        return limit == null ? 0L : limit.getLong("id");
    }

    // ---------- 小工具 ----------

    private static String entityName(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    private static long billId(DynamicObject bill) {
        Object pk = bill.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk));
    }

    private static String billNo(DynamicObject bill) {
        Object no = bill.getDataEntityType().getProperty("billno") != null ? bill.getString("billno") : null;
        return no == null || no.toString().trim().isEmpty() ? String.valueOf(bill.getPkValue()) : no.toString();
    }

    private static String billNo(DynamicObject bill, long billId) {
        return bill != null && billId(bill) == billId ? billNo(bill) : String.valueOf(billId);
    }

    private static String limitName(CreditLimitUseBean bean) {
        return isBlank(bean.getCreditLimitNo()) ? String.valueOf(bean.getCreditLimitId()) : bean.getCreditLimitNo();
    }

    private static String plain(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean sameBill(DynamicObject a, DynamicObject b) {
        return a != null && b != null && Objects.equals(entityName(a), entityName(b)) && billId(a) == billId(b);
    }
}
