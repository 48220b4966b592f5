package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** 平台替身：转换时源单行的附加条件（过滤表达式与过滤条件）。 */
public class BeforeBuildRowConditionEventArgs {
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterExpression;

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }
}
