package kd.bos.entity;

/** 平台替身：应用元数据缓存。 */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
