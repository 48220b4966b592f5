package kd.bos.dataentity.entity;

/** 平台替身：数据实体状态（是否来自数据库）。 */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
