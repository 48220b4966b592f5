package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** 资金框架替身：授信额度使用信息（登记一笔授信占用的请求）。 */
public class CreditLimitUseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 是否预占（申请类单据先预占，下游单据确认时转为占用） */
    private boolean preOccupy;
    /** 授信额度编号 */
    private String creditLimitNo;
    /** 授信额度主键 */
    private Long creditLimitId;
    /** 占用额度的单据主键 */
    private Long pkId;
    /** 占用额度的单据实体编码 */
    private String entityName;
    /** 申请组织 */
    private Long orgId;
    /** 币别 */
    private Long currencyId;
    /** 授信机构（金融机构或组织） */
    private Long finOrgId;
    /** 授信机构类型：bd_finorginfo 或 bos_org */
    private String creditFinType;
    /** 授信品种 */
    private Long creditTypeId;
    /** 授信品种名称 */
    private String creditVariety;
    /** 最高金额 */
    private BigDecimal maxAmt;
    /** 占用开始日期 */
    private Date startDate;
    /** 占用结束日期 */
    private Date endDate;
    /** 业务金额（按此金额占用额度） */
    private BigDecimal bizAmt;
    /** 上游单据主键（其预占额度转给本单） */
    private Long sourceBillId;
    /** 上游单据实体编码 */
    private String sourceType;

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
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

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
