package kd.bos.orm.query;

/** 平台替身：过滤比较符。 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
