/*
 * Works out whether an electronic draft is new-generation, rewrites bank sub-range text as
 * "start-end", splits a graded-bag draft whose signed range is narrower than its original range,
 * and looks up bank name and number records. In splitBill, parseRange reads both ranges and
 * newRemainBill clones each leftover piece. rangeAmount prices a range at 0.01 per sub-bill, and
 * scaleLocAmt prorates the local amount. The leftover pieces and the changed bill are saved
 * together in one save call. The three bank lookups all go through findBeBank, which loads one
 * bd_bebank record matching every filter given.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子票据公共助手：新一代票据判断、子票区间格式、等分化票据包拆分、行名行号查找
 */
public class EleDraftHelper {

    private static final Log logger = LogFactory.getLog(EleDraftHelper.class);

    /** 每张子票金额 */
    private static final BigDecimal SUB_BILL_AMOUNT = new BigDecimal("0.01");

    /**
     * 是否新一代票据：票据状态为 CSxx，或有子票区间（非 "0"）
     *
     * @return EleDraftIsNewECDS 的值
     */
    public static String isNewECDs(String noteStatus, String subRange) {
        // The status counts only when the enum recognizes it; an unknown non-empty status is
        // treated like no status.
        boolean hasNoteStatus = EmptyUtil.isNoEmpty(noteStatus) && EleDraftNoteStatusEnum.getByValue(noteStatus) != null;
        // The text is trimmed first, so " 0 " also means no sub-range.
        boolean hasSubRange = EmptyUtil.isNoEmpty(subRange) && !"0".equals(subRange.trim());
        return hasNoteStatus || hasSubRange ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue();
    }

    /**
     * 银行子票区间 "起,止" 转为系统格式 "起-止"（去掉前导零）
     */
    public static String tranSubRangeStyle(String subRange) {
        if (EmptyUtil.isEmpty(subRange)) {
            return "";
        }
        // Splits on an ASCII comma, a full-width comma or a hyphen. For example, "000001,000100"
        // becomes "1-100".
        String[] parts = subRange.trim().split("[,，-]");
        // Text that does not give exactly two non-empty parts is returned trimmed but otherwise
        // unchanged, e.g. "1-2-3", or "5," which splits to a single part.
        if (parts.length != 2 || EmptyUtil.isEmpty(parts[0]) || EmptyUtil.isEmpty(parts[1])) {
            return subRange.trim();
        }
        try {
            // Long.parseLong drops the leading zeros.
            return Long.parseLong(parts[0].trim()) + "-" + Long.parseLong(parts[1].trim());
        } catch (NumberFormatException e) {
            // Non-numeric parts keep their text, but the separator still becomes "-".
            return parts[0].trim() + "-" + parts[1].trim();
        }
    }

    /**
     * 等分化票据包签收后拆分：当前子票区间小于原始区间（initsubrange）时，本记录只保留当前区间，
     * 原始区间中的其余部分各生成一条在持电票记录；金额按子票张数 × 0.01 重算（本记录的 locamt 为交易金额，不变），本记录与新记录一并保存
     */
    public static void splitBill(DynamicObject electBill) {
        // A null bill or a bill that is not a graded bag is left alone.
        if (electBill == null || !electBill.getBoolean("grdbag")) {
            return;
        }
        long[] range = parseRange(electBill.getString("subrange"));
        long[] initRange = parseRange(electBill.getString("initsubrange"));
        // Nothing changes when either range fails to parse, when the current range is not inside
        // the original, or when the two are equal.
        if (range == null || initRange == null || range[0] < initRange[0] || range[1] > initRange[1]
                || range[0] == initRange[0] && range[1] == initRange[1]) {
            return;
        }
        // The original amount and locamt are read before amount is overwritten, because
        // scaleLocAmt prorates each piece against the original amount.
        BigDecimal amount = electBill.getBigDecimal("amount");
        BigDecimal locAmt = electBill.getBigDecimal("locamt");
        List<DynamicObject> remainBills = new ArrayList<>(2);
        // Example: initsubrange 1-100 and subrange 31-60 give a left piece 1-30 (0.30) and a right
        // piece 61-100 (0.40), and this bill becomes 0.30.
        if (range[0] > initRange[0]) {
            remainBills.add(newRemainBill(electBill, initRange[0], range[0] - 1, amount, locAmt));
        }
        if (range[1] < initRange[1]) {
            remainBills.add(newRemainBill(electBill, range[1] + 1, initRange[1], amount, locAmt));
        }
        BigDecimal signAmount = rangeAmount(range[0], range[1]);
        electBill.set("amount", signAmount);
        electBill.set("initamount", signAmount);
        electBill.set("initsubrange", range[0] + "-" + range[1]);
        // The range suffix keeps each piece's uniquecode distinct from the other pieces of the
        // same billno.
        electBill.set("uniquecode", electBill.getString("billno") + "-" + range[0] + "-" + range[1]);
        // The leftover pieces come first in the array and this bill comes last.
        remainBills.add(electBill);
        SaveServiceHelper.save(remainBills.toArray(new DynamicObject[0]));
        // The remain count subtracts one so that electBill itself is not counted.
        logger.info("splitBill billno:" + electBill.getString("billno") + ",signRange:" + range[0] + "-" + range[1] + ",remain:" + (remainBills.size() - 1));
    }

    /**
     * A deep clone with a fresh global id is saved as a new record. Its used amount is reset, it
     * is marked as held, its trade type is cleared and its create time is now.
     */
    private static DynamicObject newRemainBill(DynamicObject electBill, long start, long end, BigDecimal amount, BigDecimal locAmt) {
        DynamicObject remainBill = (DynamicObject) OrmUtils.clone(electBill, electBill.getDataEntityType(), true, true);
        String subRange = start + "-" + end;
        BigDecimal remainAmount = rangeAmount(start, end);
        remainBill.set("id", DB.genGlobalLongId());
        remainBill.set("subrange", subRange);
        remainBill.set("initsubrange", subRange);
        remainBill.set("amount", remainAmount);
        remainBill.set("initamount", remainAmount);
        // Example: locAmt 7.00, amount 1.00 and a piece of 0.30 give 7.00 × 0.30 / 1.00 = 2.10.
        remainBill.set("locamt", scaleLocAmt(locAmt, amount, remainAmount));
        remainBill.set("usedamount", BigDecimal.ZERO);
        remainBill.set("uniquecode", electBill.getString("billno") + "-" + subRange);
        remainBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
        remainBill.set("tradetype", null);
        remainBill.set("createtime", new Date());
        return remainBill;
    }

    private static BigDecimal rangeAmount(long start, long end) {
        // Both ends are counted, so 31-60 is 30 sub-bills, or 0.30.
        return SUB_BILL_AMOUNT.multiply(BigDecimal.valueOf(end - start + 1));
    }

    /** 本位币金额按票面金额比例折算 */
    private static BigDecimal scaleLocAmt(BigDecimal locAmt, BigDecimal amount, BigDecimal partAmount) {
        // If either amount is empty, the piece's face amount is used as its local amount.
        if (EmptyUtil.isEmpty(locAmt) || EmptyUtil.isEmpty(amount)) {
            return partAmount;
        }
        // Rounded HALF_UP to 2 decimals.
        return locAmt.multiply(partAmount).divide(amount, 2, RoundingMode.HALF_UP);
    }

    private static long[] parseRange(String subRange) {
        // Only the hyphen form is read, which is the form tranSubRangeStyle produces.
        if (EmptyUtil.isEmpty(subRange) || !subRange.contains("-")) {
            return null;
        }
        // Only the first two parts are used, so "1-2-3" reads as 1-2. Input such as "5-" has no
        // second part, and its index error falls into the catch below.
        String[] parts = subRange.split("-");
        try {
            long[] range = {Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())};
            // The start must be positive and the end must be no smaller than the start; otherwise
            // the range is rejected.
            return range[0] > 0 && range[1] >= range[0] ? range : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 按联行号查找行名行号（bd_bebank），没有时为 null
     */
    public static DynamicObject findBeBankByUnionNumber(String cnaps) {
        return EmptyUtil.isEmpty(cnaps) ? null : findBeBank(new QFilter("union_number", "=", cnaps.trim()));
    }

    /**
     * 按行名查找行名行号，没有时为 null
     */
    public static DynamicObject findBeBankByName(String name) {
        return EmptyUtil.isEmpty(name) ? null : findBeBank(new QFilter("name", "=", name.trim()));
    }

    /**
     * 按行名与联行号查找行名行号，没有时为 null
     */
    public static DynamicObject findBeBankByNameAndNo(String name, String cnaps) {
        if (EmptyUtil.isEmpty(name) || EmptyUtil.isEmpty(cnaps)) {
            return null;
        }
        // A record matches only when both the trimmed name and the trimmed union number match.
        return findBeBank(new QFilter("name", "=", name.trim()), new QFilter("union_number", "=", cnaps.trim()));
    }

    private static DynamicObject findBeBank(QFilter... filters) {
        return BusinessDataServiceHelper.loadSingle("bd_bebank", "id,number,name,union_number", filters);
    }
}
