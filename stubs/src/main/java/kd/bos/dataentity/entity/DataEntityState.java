package kd.bos.dataentity.entity;

/** 平台替身：数据实体状态（是否来自数据库，装载后改过哪些属性）。 */
public class DataEntityState {
    private boolean fromDatabase;
    /** 装载或保存之后改过的属性：保存来自数据库的对象时只写这些列，别处（如 SQL）改过的列不被旧值覆盖 */
    private final java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    public void markChanged(String property) {
        changed.add(property);
    }

    public java.util.Set<String> getChanged() {
        return changed;
    }

    public void clearChanged() {
        changed.clear();
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
