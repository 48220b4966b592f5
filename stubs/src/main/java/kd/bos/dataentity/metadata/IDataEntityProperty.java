package kd.bos.dataentity.metadata;

/** 平台替身：实体属性（名称与数据库列名）。 */
public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
