package kd.bos.entity;

/** 平台替身：应用信息；应用主键即应用编码。 */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
