package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

/** 平台替身：基础资料（引用）属性。 */
public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String column, String refEntity) {
        super(name, "ref", column, refEntity, null);
    }

    public DynamicObjectType getComplexType() {
        return Metadata.get(getRefEntity());
    }
}
