package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** 平台替身：过滤条件（若干行）。 */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
