package kd.bos.ksql.util;

/** 平台替身：字符串工具。 */
public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
