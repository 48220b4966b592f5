/*
 * Holds one smart-match rule as a plain bean. The rule names the receivable-bill field to compare
 * with a cash-bill field, the relation and its parameter, and how empty values are handled. Every
 * property is a String with a getter and setter, so a mapper can fill it by property name.
 */
package kd.tmc.cdm.common.model.match;

/**
 * 智能匹配方案条目（匹配方案 JSON 反序列化）
 */
public class SmartMatch {

    /** 应收票据字段 */
    private String recbillfields;
    /** 收款单字段 */
    private String bizfields;
    /** 匹配关系（MatchPlanEnum，其余为相等） */
    private String relation;
    /** 关系参数，如日期差天数 */
    private String num;
    /** 为空匹配 */
    private String isnullmatch;
    /** 同时为空匹配 */
    private String isallnullmatch;

    public String getRecbillfields() {
        return recbillfields;
    }

    public void setRecbillfields(String recbillfields) {
        this.recbillfields = recbillfields;
    }

    public String getBizfields() {
        return bizfields;
    }

    public void setBizfields(String bizfields) {
        this.bizfields = bizfields;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * The parameter is kept as text, so any numeric use must parse it first.
     */
    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    /**
     * Both null-match flags are strings, not booleans, and are read as text.
     */
    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }
}
