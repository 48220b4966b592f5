package kd.bos.dataentity.entity;

/** 平台替身：数据实体基类。 */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
