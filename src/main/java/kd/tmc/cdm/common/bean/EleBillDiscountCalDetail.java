/*
 * Per-bill result of an electronic bill discount trial calculation: face amount, annual rate,
 * interest days, interest and the net amount paid, or an error message when the bank can't
 * calculate. Plain mutable bean whose toString prints every field.
 */
package kd.tmc.cdm.common.bean;

import java.math.BigDecimal;

/**
 * 电票贴现试算明细：电票、票号、金额、年利率（%）、计息天数、贴现利息、实付金额，银行不能试算时为错误信息
 */
public class EleBillDiscountCalDetail {
    private Long billId;
    private String billNo;
    private BigDecimal amount;
    /**
     * Annual rate expressed in percent per the class comment, so 2.5 means 2.5 percent, not 0.025.
     */
    private BigDecimal rate;
    /**
     * Primitive int, so a detail whose days were never set reports 0 while the BigDecimal fields
     * stay null.
     */
    private int days;
    private BigDecimal interest;
    private BigDecimal discountAmount;
    private String errMsg;

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getRate() { return rate; }
    public void setRate(BigDecimal rate) { this.rate = rate; }
    public int getDays() { return days; }
    public void setDays(int days) { this.days = days; }
    public BigDecimal getInterest() { return interest; }
    public void setInterest(BigDecimal interest) { this.interest = interest; }
    public BigDecimal getDiscountAmount() { return discountAmount; }
    public void setDiscountAmount(BigDecimal discountAmount) { this.discountAmount = discountAmount; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }

    @Override
    public String toString() {
        // Fields are concatenated directly, so unset values print as "null" rather than failing.
        return "EleBillDiscountCalDetail{billId=" + billId + ", billNo=" + billNo + ", amount=" + amount + ", rate=" + rate + ", days=" + days
                + ", interest=" + interest + ", discountAmount=" + discountAmount + ", errMsg=" + errMsg + "}";
    }
}
