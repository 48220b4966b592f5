/*
 * Carries one occupying business bill's request against drafts: who occupies (source), who takes
 * over on a lock swap (target), the trade context, and three kinds of draft lists. Per-draft
 * amounts travel in DraftAmountLockSubInfo entries, while the two id lists lock or release whole
 * drafts by id. Every list field starts as an empty ArrayList, and the two list setters swap a
 * null argument for a new empty list. The release list has no setter, so it stays the same object
 * for the life of the instance. The getters hand out the live lists, so callers fill them in
 * place.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 票据占用信息：一张业务单（占用方）对票据的占用、释放、完成等请求
 */
public class DraftLockInfo {
    /** 占用方单据id */
    private Long sourceBillId;
    /** 占用方单据类型 */
    private String sourceBillType;
    /** 新占用方单据id（换锁时） */
    private Long targetBillId;
    /** 新占用方单据类型（换锁时） */
    private String targetBillType;
    /** 业务单据编号 */
    private String bizBillNo;
    /** 业务交易类型 */
    private String billTrade;
    /** 业务状态 */
    private String billTradeStatus;
    /** 操作类型（OperateTypeEnum），为空时为占用 */
    private String operateType;
    /** 是否下票失败 */
    private boolean drawfail;
    /** 票据占用明细 */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
    /** 按票据id锁定（表头锁定） */
    private List<Long> lockBillIdList = new ArrayList<>(8);
    /** 按票据id释放 */
    private List<Long> releaseBillIdList = new ArrayList<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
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

    public boolean isDrawfail() {
        return drawfail;
    }

    public void setDrawfail(boolean drawfail) {
        this.drawfail = drawfail;
    }

    /**
     * Returns the internal list itself, so adding to the result changes this request.
     */
    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        // A null argument becomes a new empty list, so getLockSubInfoList never returns null
        // through this setter; a non-null list is kept by reference, not copied.
        this.lockSubInfoList = lockSubInfoList == null ? new ArrayList<>(8) : lockSubInfoList;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        // Same null rule as the sub-info list: null becomes an empty list and any other list is
        // shared, not copied.
        this.lockBillIdList = lockBillIdList == null ? new ArrayList<>(8) : lockBillIdList;
    }

    /**
     * There is no setter, so callers can only fill this list by adding to the list returned here.
     */
    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }
}
