package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Query;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 资金框架替身：单据条件公式求值。公式由 BOTP 条件 buildFullFormula 生成，形如
 * {@code amount >= '100' AND (company.number = '1001' OR billstatus <> 'A')}：字段键、单引号文本、数字，
 * 比较符 = != <> > >= < <=，AND/OR 与括号。公式译成过滤条件后对数据行求值，无法求值时返回默认值。
 */
public class FormulaGetHandle<T> {
    private static final Log LOG = LogFactory.getLog(FormulaGetHandle.class);
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|>=|<=|<>|!=|[=<>()]|[\\w.$-]+)");

    private final String formula;
    private final T defaultValue;

    /**
     * The context argument is neither kept nor used in this stub.
     */
    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /** 以一行数据（单据或查询结果行，字段值即 fieldProps 中属性在该行的值）求公式的值。 */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fieldProps, DynamicObject row, Object variables) {
        try {
            String text = formula.trim();
            List<String> tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            while (end < text.length() && m.find(end) && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (end < text.length()) {
                throw new IllegalArgumentException("不认识的内容：" + text.substring(end));
            }
            tokens.add("");
            int[] pos = {0};
            QFilter filter = or(tokens, pos);
            if (!tokens.get(pos[0]).isEmpty()) {
                throw new IllegalArgumentException("公式多余的内容：" + tokens.get(pos[0]));
            }
            // The variables argument is not used in this stub; only the row's field values feed
            // the comparison.
            return (T) Boolean.valueOf(Query.test(row, new QFilter[]{filter}, Collections.emptyMap()));
        } catch (RuntimeException e) {
            LOG.error("公式求值失败：" + formula + "，" + e.getMessage());
            return defaultValue;
        }
    }

    private static QFilter or(List<String> tokens, int[] pos) {
        QFilter filter = and(tokens, pos);
        while ("OR".equalsIgnoreCase(tokens.get(pos[0]))) {
            pos[0]++;
            filter.or(and(tokens, pos));
        }
        return filter;
    }

    private static QFilter and(List<String> tokens, int[] pos) {
        QFilter filter = primary(tokens, pos);
        while ("AND".equalsIgnoreCase(tokens.get(pos[0]))) {
            pos[0]++;
            filter.and(primary(tokens, pos));
        }
        return filter;
    }

    private static QFilter primary(List<String> tokens, int[] pos) {
        if ("(".equals(tokens.get(pos[0]))) {
            pos[0]++;
            QFilter filter = or(tokens, pos);
            if (!")".equals(tokens.get(pos[0]++))) {
                throw new IllegalArgumentException("缺少右括号");
            }
            return filter;
        }
        String field = tokens.get(pos[0]++);
        String op = tokens.get(pos[0]++);
        String value = tokens.get(pos[0]++);
        return new QFilter(field, op, value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'")
                : new BigDecimal(value));
    }
}
