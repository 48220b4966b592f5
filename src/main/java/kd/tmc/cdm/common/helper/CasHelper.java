/*
 * Edits cash bills around drafts: it appends receivable drafts to a receipt's draft info entry,
 * builds a sign-reversed copy of a pay bill for refunded drafts, and removes a voided payable
 * draft from the pay bill's source application. Fields that may not exist on every form are
 * checked with DraftHelper.hasProperty or read with DraftHelper.value before use. Only
 * removePayApplyCasDraftInfo saves; dealReverse returns an unsaved bill, and
 * addCasRecDraftInfoEntry only changes the collection it is given. Small text helpers that
 * tolerate null complete the class.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出纳（cas）单据助手：收款单票据信息、付款单红冲、付款申请票据信息清理、文本工具
 */
public class CasHelper {

    private static final Log logger = LogFactory.getLog(CasHelper.class);

    /** 付款单表头金额 */
    private static final String[] HEAD_AMOUNTS = {"actpayamt", "fee", "localamt", "dpamt", "dplocalamt"};

    /** 付款单明细金额 */
    private static final String[] ENTRY_AMOUNTS = {"e_payableamt", "e_payablelocamt", "e_unsettledlocalamt", "e_discountamt",
            "e_discountlocamt", "e_actamt", "e_localamt", "e_lockamt", "e_unlockamt", "e_unsettledamt"};

    /**
     * 收款单票据信息分录（cas_draftinfo）加入应收票据：交易金额为票据金额，币别为票据币别；已有的票据不重复加入
     */
    public static void addCasRecDraftInfoEntry(DynamicObjectCollection draftInfoRows, DynamicObject[] receivableBills) {
        // Seeds the set with the drafts already on the receipt, so each draft appears only once.
        Set<Object> exists = draftInfoRows.stream().map(r -> r.getDynamicObject("draftbillinfo")).filter(d -> d != null)
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        for (DynamicObject bill : receivableBills) {
            // Null bills are skipped, and exists.add returns false for a draft already present,
            // which skips repeats within receivableBills too.
            if (bill == null || !exists.add(bill.getPkValue())) {
                continue;
            }
            DynamicObject row = draftInfoRows.addNew();
            row.set("draftbillinfo", bill);
            row.set("transamount", bill.getBigDecimal("amount"));
            row.set("recbillcurrency", bill.getDynamicObject("currency"));
        }
    }

    /**
     * 退票红冲：复制付款单生成新的红字付款单（金额取负），只保留退票票据；付款单不含这些票据时返回 null
     *
     * @return 未保存的新付款单
     */
    public static DynamicObject dealReverse(DynamicObject oldPayBill, Set<Long> draftIds) {
        // A draftbill row matches when its base data id is in draftIds; rows with no base data
        // never match.
        Predicate<DynamicObject> isRefundDraft = row -> row.getDynamicObject("fbasedataid") != null
                && draftIds.contains(row.getDynamicObject("fbasedataid").getLong("id"));
        // Returns null when there is no pay bill, no draft ids, or no draftbill row that points at
        // a refunded draft.
        if (oldPayBill == null || EmptyUtil.isEmpty(draftIds) || oldPayBill.getDynamicObjectCollection("draftbill").stream().noneMatch(isRefundDraft)) {
            return null;
        }
        DynamicObject newPayBill = TmcDataServiceHelper.clone(oldPayBill);
        // The copy gets its own number from CodeRuleHelper before its amounts are reversed.
        newPayBill.set("billno", CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, "billno"));
        // Head and entry amounts in HEAD_AMOUNTS and ENTRY_AMOUNTS change sign, for example
        // actpayamt 500.00 becomes -500.00.
        negate(newPayBill, HEAD_AMOUNTS);
        for (DynamicObject entry : newPayBill.getDynamicObjectCollection("entry")) {
            negate(entry, ENTRY_AMOUNTS);
        }
        // Keeps only refunded drafts: with draftIds {7} and rows for drafts 7 and 8, only the row
        // for 7 remains.
        newPayBill.getDynamicObjectCollection("draftbill").removeIf(isRefundDraft.negate());
        if (DraftHelper.hasProperty(newPayBill, "cas_draftinfo")) {
            // Draft info rows with no draft are dropped together with rows for drafts that were
            // not refunded.
            newPayBill.getDynamicObjectCollection("cas_draftinfo").removeIf(row -> row.getDynamicObject("draftbillinfo") == null
                    || !draftIds.contains(row.getDynamicObject("draftbillinfo").getLong("id")));
        }
        if (DraftHelper.hasProperty(newPayBill, "createtime")) {
            newPayBill.set("createtime", new Date());
        }
        logger.info("dealReverse oldPayBill:" + oldPayBill.getString("billno") + ",newPayBill:" + newPayBill.getString("billno"));
        return newPayBill;
    }

    private static void negate(DynamicObject obj, String[] fields) {
        for (String field : fields) {
            Object amount = DraftHelper.value(obj, field);
            // Fields that are absent or not BigDecimal are left as they are.
            if (amount instanceof BigDecimal) {
                obj.set(field, ((BigDecimal) amount).negate());
            }
        }
    }

    /**
     * 应付票据作废后，从付款单的来源单据（付款申请单或委托付款的资金付款单）的票据信息中移除该票据并保存
     */
    public static void removePayApplyCasDraftInfo(DynamicObject payableBill, DynamicObject casPayBill) {
        String sourceType = casPayBill.getString("sourcebilltype");
        long sourceId = casPayBill.getLong("sourcebillid");
        // Nothing is cleaned when the pay bill has no source type, has source id 0, or has a
        // source type that starts with cdm_.
        if (EmptyUtil.isEmpty(sourceType) || sourceId == 0L || sourceType.startsWith("cdm_")) {
            return;
        }
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        if (applyBill == null) {
            return;
        }
        long payableId = payableBill.getLong("id");
        boolean changed = false;
        // Both draft collections are checked because the source form may carry either one; |=
        // keeps changed true once any removal has happened.
        if (DraftHelper.hasProperty(applyBill, "cas_draftinfo")) {
            changed = applyBill.getDynamicObjectCollection("cas_draftinfo").removeIf(row -> row.getDynamicObject("draftbillinfo") != null
                    && row.getDynamicObject("draftbillinfo").getLong("id") == payableId);
        }
        if (DraftHelper.hasProperty(applyBill, "draftbill")) {
            changed |= applyBill.getDynamicObjectCollection("draftbill").removeIf(row -> row.getDynamicObject("fbasedataid") != null
                    && row.getDynamicObject("fbasedataid").getLong("id") == payableId);
        }
        // Saves only when a row was actually removed.
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{applyBill});
            logger.info("removePayApplyCasDraftInfo " + sourceType + ":" + sourceId + ",payableBill:" + payableId);
        }
    }

    /**
     * 文本是否为空（null、空串或全空白）
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty, unlike a plain length check.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 截取不超过 maxLen 个字符，null 原样返回
     */
    public static String subString(String str, int maxLen) {
        // For example subString("abcdef", 4) gives "abcd"; strings within the limit come back
        // unchanged.
        return str == null || str.length() <= maxLen ? str : str.substring(0, maxLen);
    }
}
