package kd.tmc.fbp.common.dao;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRule;

/** 资金框架替身：一次匹配计算的数据（方案分录 id、规则组、源与目标记录）。 */
public class MatchData {
    private Long ruleId;
    private List<List<CompareRule>> rules;
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;
    /** 各规则组是否允许多重匹配 */
    private List<Boolean> multiCompareList;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public List<List<CompareRule>> getRules() {
        return rules;
    }

    public void setRules(List<List<CompareRule>> rules) {
        this.rules = rules;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }

    public List<Boolean> getMultiCompareList() {
        return multiCompareList;
    }

    public void setMultiCompareList(List<Boolean> multiCompareList) {
        this.multiCompareList = multiCompareList;
    }
}
