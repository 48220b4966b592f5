/*
 * Carries the filter values for a draft query: receive/pay type, organisation, currency, an end
 * date and an optional bank account.
 */
package kd.tmc.cdm.common.property;

import java.util.Date;

/**
 * 票据动态查询参数（JSON 传给 QueryDraftBillIdsService.queryDraftBillIds）
 */
public class DraftDynamicQueryParam {

    /** 收付类型（ReceivePayTypeEnum） */
    private String rpType;
    /**
     * Primitive ids are 0 when never set, while bankAccountId stays null.
     */
    private long orgId;
    private long currencyId;
    /** 查询截止日期 */
    private Date queryEndDate;
    /** 银行账户，按账户盘点时才有值 */
    private Long bankAccountId;

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(Date queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    /**
     * Boxed Long: unboxing it into a long without a null check throws NullPointerException.
     */
    public Long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }
}
