package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.StandardCompareStrategy;

/**
 * 资金框架替身：匹配引擎。对每条源记录找出按策略匹配的全部目标记录，
 * 有匹配时产出一个结果：源 id 集合为 {源记录的 id}，目标 id 集合为匹配上的目标记录的 id（键 "id"）。
 */
public class CompareEngine {
    private static final String ID = "id";

    private final List<Map<String, Object>> srcDataList;
    private final List<Map<String, Object>> tarDataList;

    public CompareEngine(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        this.srcDataList = srcDataList == null ? Collections.emptyList() : srcDataList;
        this.tarDataList = tarDataList == null ? Collections.emptyList() : tarDataList;
    }

    public List<CompareResult> compare(StandardCompareStrategy strategy) {
        List<CompareResult> results = new ArrayList<>();
        for (Map<String, Object> src : srcDataList) {
            Object srcId = src.get(ID);
            if (srcId == null) {
                continue;
            }
            Set<Object> matched = new LinkedHashSet<>();
            for (Map<String, Object> tgt : tarDataList) {
                Object tgtId = tgt.get(ID);
                if (tgtId != null && strategy.isMatch(src, tgt)) {
                    matched.add(tgtId);
                }
            }
            if (!matched.isEmpty()) {
                results.add(new CompareResult(Collections.singleton(srcId), matched));
            }
        }
        return results;
    }
}
