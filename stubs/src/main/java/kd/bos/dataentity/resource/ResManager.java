package kd.bos.dataentity.resource;

/** 平台替身：多语言资源，返回中文原文；有参数时按参数格式化。 */
public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
