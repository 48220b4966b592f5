package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 平台替身：条件（规则里以 JSON 保存）：{"filterCondition":{"filterRow":[{"fieldName":"amount","compareType":">=",
 * "value":"100","logic":"AND"}]},"expression":"…"}。完整公式为各行"字段 比较符 '值'"以 AND/OR 相连，再与表达式 AND。
 */
public class CRCondition {
    private FilterCondition filterCondition;
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String buildFullFormula(MainEntityType type) {
        StringBuilder formula = new StringBuilder();
        if (filterCondition != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                if (formula.length() > 0) {
                    formula.append(' ').append(row.getLogic() == null ? "AND" : row.getLogic().toUpperCase()).append(' ');
                }
                formula.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(" '")
                        .append(row.getValue() == null ? "" : row.getValue().replace("'", "''")).append('\'');
            }
        }
        if (expression != null && !expression.trim().isEmpty()) {
            formula = formula.length() == 0 ? new StringBuilder(expression.trim())
                    : formula.insert(0, '(').append(") AND (").append(expression.trim()).append(')');
        }
        return formula.toString();
    }
}
