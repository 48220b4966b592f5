package kd.bos.entity;

import kd.bos.host.Metadata;

/** 平台替身：实体元数据缓存。 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
