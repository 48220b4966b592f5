/*
 * Parameters for an electronic bill query. They cover what to query: an account or bill object,
 * status, currency, bill type, date range, account number, query category and interface type. A
 * second group holds paging state for concurrent, page-by-page queries. A third group describes
 * imported bank data and is marked by fromBankImport. Every field is plain mutable state; only
 * pageNum and keepFlag start with non-default values.
 */
package kd.tmc.cdm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电票查询参数
 */
public class EleDraftBillQueryInfo {

    /** 银行账户（bd_accountbanks）或电票 */
    private DynamicObject obj;
    /** 查询状态 */
    private String status;
    /** 币别编码 */
    private String currencyNumber;
    /** 票据类型（AC01 银承、AC02 商承） */
    private String draftType;
    /**
     * Start and end of the query date range; both stay null until set, as they have no default.
     */
    private Date startDate;
    private Date endDate;
    /** 银行账号 */
    private String acct;
    /** 查询类别（EleDraftExistCatEnum） */
    private String bizSubType;
    /** 查询批次号 */
    private String queryBatchSeq;
    /** 接口类型（EleDraftIsNewECDS） */
    private String isNewECDS;
    /** 分页查询：并发数、总页数、当前页、起止页、是否还有数据（0 有） */
    private int concurrent;
    private int totalPage;
    /**
     * Starts at 1, so the first page requested is page 1, not 0.
     */
    private int pageNum = 1;
    private int startPage;
    private int endPage;
    /**
     * Starts as "0", which the field comment defines as more data remaining, so a fresh query
     * counts as having data to fetch.
     */
    private String keepFlag = "0";
    /** 是否来自导入银行数据 */
    private boolean fromBankImport;
    /** 导入银行数据：业务类型、数据日期、组织、账户、币别 */
    private String draftBillType;
    /**
     * Data date of the imported bank data, null until set.
     */
    private Date bizDate;
    /**
     * orgId, accountId and currencyId are primitive longs that default to 0, so an unset id reads
     * as 0 rather than null.
     */
    private long orgId;
    private long accountId;
    private long currencyId;

    /**
     * Returns the object passed to setObj, which per the field comment is either a bank account
     * (bd_accountbanks) or an electronic bill.
     */
    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    /**
     * Defaults to 0, like totalPage, startPage and endPage.
     */
    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getPageNum() {
        return pageNum;
    }

    /**
     * No range check is made, so 0 or a page beyond totalPage is stored as given.
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public boolean getFromBankImport() {
        return fromBankImport;
    }

    public void setFromBankImport(boolean fromBankImport) {
        this.fromBankImport = fromBankImport;
    }

    public String getDraftBillType() {
        return draftBillType;
    }

    public void setDraftBillType(String draftBillType) {
        this.draftBillType = draftBillType;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
}
