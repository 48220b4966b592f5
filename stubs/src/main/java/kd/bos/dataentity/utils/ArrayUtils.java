package kd.bos.dataentity.utils;

/** 平台替身：数组工具。 */
public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
