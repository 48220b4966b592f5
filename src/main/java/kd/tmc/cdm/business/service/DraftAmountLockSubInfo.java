/*
 * Holds one draft's part of a lock request: which draft, the occupancy log row, the deal amount,
 * trade context and two flags (regenerate log, change-release). A plain mutable bean whose getters
 * and setters do no checks, so every value is passed through exactly as set. The log id starts at
 * 0 and the deal amount at zero until a setter replaces them.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

/**
 * 票据占用明细：一张票据的占用金额与流水
 */
public class DraftAmountLockSubInfo {
    /** 票据id */
    private Long billId;
    /** 票据占用流水id */
    private Long billLogId = 0L;
    /** 成交（占用）金额 */
    private BigDecimal dealAmount = BigDecimal.ZERO;
    /** 业务交易类型 */
    private String billTrade;
    /** 业务状态 */
    private String billTradeStatus;
    /** 操作类型（OperateTypeEnum），为空时为占用 */
    private String operateType;
    /** 是否重新生成占用流水 */
    private boolean reGenerate;
    /** 是否换票释放 */
    private boolean changeRelease;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        // A null argument replaces the 0L default, so getBillLogId can return null after this
        // call.
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    /**
     * No null guard: passing null overrides the BigDecimal.ZERO default, and callers that add to
     * this amount would then fail.
     */
    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public boolean isReGenerate() {
        return reGenerate;
    }

    public void setReGenerate(boolean reGenerate) {
        this.reGenerate = reGenerate;
    }

    public boolean isChangeRelease() {
        return changeRelease;
    }

    public void setChangeRelease(boolean changeRelease) {
        this.changeRelease = changeRelease;
    }
}
