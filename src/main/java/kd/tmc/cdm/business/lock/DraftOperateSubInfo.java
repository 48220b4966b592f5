/*
 * Plain mutable holder for one line of a processing bill's draft operation, filled and read only
 * through its getters and setters. It has no logic or checks, so every field keeps whatever value
 * the caller sets.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

/**
 * 业务处理单的一行票据操作信息（票据id、占用流水id、成交金额、交易状态、是否拆票、回单id、子票结束号）
 */
public class DraftOperateSubInfo {
    /** 票据id */
    private long draftbillId;
    /** 票据占用流水id */
    private long billlog;
    /** 成交金额 */
    private BigDecimal billamt;
    /** 票据交易状态 */
    private String draftbilltranstatus;
    /** 分录交易状态 */
    private String transtatus;
    /** 是否需要拆票 */
    private boolean isneedsplit;
    /** 来源回单（电子票据）id */
    private long sourcebillid;
    /** 子票区间结束号 */
    private long subbillendflag;

    /**
     * Primitive long fields read 0 until set, so 0 cannot be told apart from an id that was never
     * given.
     */
    public long getDraftbillId() {
        return draftbillId;
    }

    public void setDraftbillId(long draftbillId) {
        this.draftbillId = draftbillId;
    }

    public long getBilllog() {
        return billlog;
    }

    public void setBilllog(long billlog) {
        this.billlog = billlog;
    }

    /**
     * The amount stays null until it is set.
     */
    public BigDecimal getBillamt() {
        return billamt;
    }

    public void setBillamt(BigDecimal billamt) {
        this.billamt = billamt;
    }

    public String getDraftbilltranstatus() {
        return draftbilltranstatus;
    }

    public void setDraftbilltranstatus(String draftbilltranstatus) {
        this.draftbilltranstatus = draftbilltranstatus;
    }

    public String getTranstatus() {
        return transtatus;
    }

    public void setTranstatus(String transtatus) {
        this.transtatus = transtatus;
    }

    /**
     * The getter for the isneedsplit field carries an extra Is prefix; the value defaults to
     * false.
     */
    public boolean isIsneedsplit() {
        return isneedsplit;
    }

    public void setIsneedsplit(boolean isneedsplit) {
        this.isneedsplit = isneedsplit;
    }

    public long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    /**
     * subbillendflag likewise reads 0 when unset.
     */
    public long getSubbillendflag() {
        return subbillendflag;
    }

    public void setSubbillendflag(long subbillendflag) {
        this.subbillendflag = subbillendflag;
    }
}
