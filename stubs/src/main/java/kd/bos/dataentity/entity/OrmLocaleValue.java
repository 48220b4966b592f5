package kd.bos.dataentity.entity;

/** 平台替身：多语言文本值；替身只有中文。 */
public class OrmLocaleValue {
    private final String zhCN;

    public OrmLocaleValue(String zhCN) {
        this.zhCN = zhCN;
    }

    public String getLocaleValue_zh_CN() {
        return zhCN;
    }
}
