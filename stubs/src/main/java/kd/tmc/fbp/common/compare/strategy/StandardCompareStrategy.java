package kd.tmc.fbp.common.compare.strategy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金框架替身：标准匹配策略。一条源记录与一条目标记录在全部规则都成立时匹配：
 * EQUALS 值相等（数值按大小比较），STR_MATCH 一方文本包含另一方，DATE_DIFF 两个日期（yyyy-MM-dd）相差天数不超过 extraVal；
 * 双方都为空时看"同时为空"，一方为空时看"为空匹配"。没有规则时不匹配。
 */
public class StandardCompareStrategy {
    private final List<CompareRule> rules;

    public StandardCompareStrategy(List<CompareRule> rules) {
        this.rules = rules == null ? new ArrayList<>() : rules;
    }

    public List<CompareRule> getRules() {
        return rules;
    }

    /** 源记录与目标记录是否匹配。 */
    public boolean isMatch(Map<String, Object> src, Map<String, Object> tgt) {
        if (rules.isEmpty()) {
            return false;
        }
        for (CompareRule rule : rules) {
            if (!isMatch(rule, src.get(rule.getPropNameSrc()), tgt.get(rule.getPropNameTgt()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isMatch(CompareRule rule, Object srcVal, Object tgtVal) {
        boolean srcEmpty = isEmptyValue(srcVal);
        boolean tgtEmpty = isEmptyValue(tgtVal);
        if (srcEmpty && tgtEmpty) {
            return Boolean.TRUE.equals(rule.getAllNullMatch());
        }
        if (srcEmpty || tgtEmpty) {
            return Boolean.TRUE.equals(rule.getNullMatch());
        }
        CompareRule.Symbol symbol = rule.getSymbol() == null ? CompareRule.Symbol.EQUALS : rule.getSymbol();
        switch (symbol) {
            case STR_MATCH:
                String s = text(srcVal);
                String t = text(tgtVal);
                return s.contains(t) || t.contains(s);
            case DATE_DIFF:
                Date d1 = toDate(srcVal);
                Date d2 = toDate(tgtVal);
                if (d1 == null || d2 == null) {
                    return false;
                }
                long days = Math.abs(Math.round((d1.getTime() - d2.getTime()) / (double) TimeUnit.DAYS.toMillis(1)));
                int tolerance = rule.getExtraVal() == null ? 0 : rule.getExtraVal();
                return days <= tolerance;
            default:
                return isEqual(srcVal, tgtVal);
        }
    }

    private static boolean isEmptyValue(Object v) {
        return EmptyUtil.isEmpty(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    private static String text(Object v) {
        Object o = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
        }
        return o == null ? "" : o.toString().trim();
    }

    private static boolean isEqual(Object a, Object b) {
        BigDecimal n1 = toNumber(a);
        BigDecimal n2 = toNumber(b);
        if (n1 != null && n2 != null) {
            return n1.compareTo(n2) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date d1 = toDate(a);
            Date d2 = toDate(b);
            return d1 != null && d2 != null && d1.getTime() == d2.getTime();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        return text(a).equals(text(b));
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    private static BigDecimal toNumber(Object v) {
        Object o = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        return null;
    }

    /** 日期值：Date 原样，文本取前 10 位按 yyyy-MM-dd 解析（解析不了为 null）。 */
    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return truncate((Date) v);
        }
        String s = text(v);
        if (s.length() < 10) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(s.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date truncate(Date d) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(format.format(d));
        } catch (ParseException e) {
            return d;
        }
    }
}
