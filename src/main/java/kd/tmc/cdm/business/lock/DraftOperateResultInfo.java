/*
 * Plain holder for the outcome of one draft operation: draft id, occupation log id, an optional
 * split-off child draft and a deal amount.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据操作（确认完成、撤销、拆票）的结果：票据id、占用流水id、拆出的子票据、成交金额
 */
public class DraftOperateResultInfo {
    /** 票据id（拆票时为父票据id） */
    private long draftId;
    /** 票据占用流水id */
    private long logid;
    /** 拆票生成的子票据 */
    private DynamicObject subBillDy;
    /** 成交金额 */
    private BigDecimal dealAmount;

    /**
     * Ids are primitive longs, so an unset value reads as 0.
     */
    public long getDraftId() {
        return draftId;
    }

    public void setDraftId(long draftId) {
        this.draftId = draftId;
    }

    public long getLogid() {
        return logid;
    }

    public void setLogid(long logid) {
        this.logid = logid;
    }

    public DynamicObject getSubBillDy() {
        return subBillDy;
    }

    public void setSubBillDy(DynamicObject subBillDy) {
        this.subBillDy = subBillDy;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }
}
