package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/** 资金框架替身：单据公式求值的上下文实现。 */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
