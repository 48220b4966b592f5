package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

/** 平台替身：元数据服务。 */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
