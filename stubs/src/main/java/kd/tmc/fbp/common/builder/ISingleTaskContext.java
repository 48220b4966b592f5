package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/** 资金框架替身：单据公式求值的上下文（携带源单实体类型）。 */
public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
