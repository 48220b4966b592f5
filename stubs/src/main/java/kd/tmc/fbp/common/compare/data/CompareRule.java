package kd.tmc.fbp.common.compare.data;

/** 资金框架替身：匹配规则（源字段与目标字段按比较符比较，含空值的匹配方式）。 */
public class CompareRule {
    /** 比较符 */
    public enum Symbol {
        /** 相等 */
        EQUALS,
        /** 文本包含（一方包含另一方） */
        STR_MATCH,
        /** 日期相差不超过 extraVal 天 */
        DATE_DIFF
    }

    private Symbol symbol = Symbol.EQUALS;
    /** 附加值：DATE_DIFF 的容差天数 */
    private Integer extraVal;
    private String propNameSrc;
    private String propNameTgt;
    /** 为空匹配：一方为空时算匹配 */
    private Boolean nullMatch = Boolean.FALSE;
    /** 同时为空：双方都为空时算匹配 */
    private Boolean allNullMatch = Boolean.FALSE;

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public Integer getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(Integer extraVal) {
        this.extraVal = extraVal;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    public Boolean getNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(Boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    public Boolean getAllNullMatch() {
        return allNullMatch;
    }

    public void setAllNullMatch(Boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }

    @Override
    public String toString() {
        return propNameSrc + " " + symbol + (extraVal == null ? "" : "(" + extraVal + ")") + " " + propNameTgt
                + " [为空匹配=" + nullMatch + ", 同时为空=" + allNullMatch + "]";
    }
}
