/*
 * Outcome of a lock request for one occupying bill: a success flag plus two per-draft maps keyed
 * by draft id, one giving the occupancy log id and one the deal amount before the change. Both
 * maps start empty and are handed out live for callers to fill.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 票据占用结果：一张占用方单据一个结果
 */
public class LockResult {
    /** 占用方单据id */
    private Long sourceBillId;
    /** 是否成功 */
    private boolean success;
    /** 票据id → 占用流水id */
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);
    /** 票据id → 变更前的成交金额 */
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        // A null argument becomes a new empty map; any other map is kept by reference.
        this.billIdLogIdMap = billIdLogIdMap == null ? new HashMap<>(8) : billIdLogIdMap;
    }

    /**
     * No setter exists, so this map is filled only through the returned live reference.
     */
    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }
}
