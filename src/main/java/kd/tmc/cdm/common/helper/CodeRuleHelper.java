/*
 * Builds bill numbers from the upper-cased part of the entity number after its first underscore,
 * today's date and a six-digit counter. The counters live in a static map keyed by prefix, so
 * every caller in the same JVM shares them. The first request for a prefix seeds its counter from
 * the largest number already stored for the entity.
 */
package kd.tmc.cdm.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 编码规则助手：单据编号 = 实体前缀 + 日期 + 流水号（如 RECEIVABLEBILL-20240101-000001），流水号按前缀与日期递增
 */
public class CodeRuleHelper {

    private static final Log logger = LogFactory.getLog(CodeRuleHelper.class);

    /** 前缀与日期 → 已分配的最大流水号 */
    private static final Map<String, Long> SEQUENCES = new HashMap<>(16);

    /**
     * 生成单据编号
     *
     * @param entityNumber 实体编码
     * @param bill         单据（编码规则的取值对象）
     * @param orgId        编码规则适用的组织（本规则不按组织区分）
     * @param numberField  编号字段，为空时为 billno
     */
    public static String generateNumber(String entityNumber, DynamicObject bill, String orgId, String numberField) {
        String field = EmptyUtil.isEmpty(numberField) ? "billno" : numberField;
        // For example cdm_receivablebill becomes RECEIVABLEBILL; a name without an underscore is
        // used whole.
        String entityCode = entityNumber.contains("_") ? entityNumber.substring(entityNumber.indexOf('_') + 1) : entityNumber;
        String prefix = entityCode.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        // Lookup, increment and put run under one lock, so two threads in this JVM never get the
        // same counter value for a prefix.
        synchronized (SEQUENCES) {
            Long seq = SEQUENCES.get(prefix);
            if (seq == null) {
                seq = maxSequence(entityNumber, field, prefix);
            }
            seq++;
            SEQUENCES.put(prefix, seq);
            // %06d pads the counter to six digits, so counter 42 gives a suffix of 000042; counts
            // past 999999 just grow longer.
            String number = prefix + String.format("%06d", seq);
            logger.info("generateNumber " + entityNumber + ",org:" + orgId + ",number:" + number);
            return number;
        }
    }

    /** 库中该前缀已用的最大流水号 */
    private static long maxSequence(String entityNumber, String field, String prefix) {
        long max = 0L;
        // The query has no filter, so every stored number of the entity is scanned once per new
        // prefix.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, field, null)) {
            String number = row.getString(field);
            if (number.startsWith(prefix)) {
                try {
                    // Suffixes that are not numeric are logged and skipped.
                    max = Math.max(max, Long.parseLong(number.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    logger.info("generateNumber skip number:" + number);
                }
            }
        }
        return max;
    }
}
