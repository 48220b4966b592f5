package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

/** 资金框架替身：电子票据的一条背面（背书）记录，取值均为字符串；resv1 为排序序号。 */
public class ReciteInfo {
    private String resv1;
    private String noteNo;
    private String detailSeq;
    private String businessCode;
    private String subType;
    // 发起方与对手方
    private String initiatorORG;
    private String initiatorName;
    private String initiatorBankCnaps;
    private String initiatorAcNo;
    private String opponentORG;
    private String opponentName;
    private String opponentBankCnaps;
    private String opponentCL;
    private String opponentLORG;
    private String opponentDueDate;
    // 交易信息
    private String signDate;
    private String replyCode;
    private String dealNo;
    private String invoiceNo;
    private String contractNo;
    private String paymentOrder;
    private String paymentAccept;
    private String transferFlag;
    private String olclearingFlag;
    private String discountType;
    private String discountRate;
    private String discountAmount;
    private String redemptionSDate;
    private String disRedRate;
    private String disRedAmount;
    private String pre4PayDate;
    private String currency;
    private String amount;
    private String defaultFPCode;
    private String remark;
    private String trackType;
    private String trackDate;
    private String clearDate;
    private String acountBankCnaps;
    private String accountNo;

    public String getResv1() { return resv1; }
    public void setResv1(String resv1) { this.resv1 = resv1; }
    public String getNoteNo() { return noteNo; }
    public void setNoteNo(String noteNo) { this.noteNo = noteNo; }
    public String getDetailSeq() { return detailSeq; }
    public void setDetailSeq(String detailSeq) { this.detailSeq = detailSeq; }
    public String getBusinessCode() { return businessCode; }
    public void setBusinessCode(String businessCode) { this.businessCode = businessCode; }
    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }
    public String getInitiatorORG() { return initiatorORG; }
    public void setInitiatorORG(String initiatorORG) { this.initiatorORG = initiatorORG; }
    public String getInitiatorName() { return initiatorName; }
    public void setInitiatorName(String initiatorName) { this.initiatorName = initiatorName; }
    public String getInitiatorBankCnaps() { return initiatorBankCnaps; }
    public void setInitiatorBankCnaps(String initiatorBankCnaps) { this.initiatorBankCnaps = initiatorBankCnaps; }
    public String getInitiatorAcNo() { return initiatorAcNo; }
    public void setInitiatorAcNo(String initiatorAcNo) { this.initiatorAcNo = initiatorAcNo; }
    public String getOpponentORG() { return opponentORG; }
    public void setOpponentORG(String opponentORG) { this.opponentORG = opponentORG; }
    public String getOpponentName() { return opponentName; }
    public void setOpponentName(String opponentName) { this.opponentName = opponentName; }
    public String getOpponentBankCnaps() { return opponentBankCnaps; }
    public void setOpponentBankCnaps(String opponentBankCnaps) { this.opponentBankCnaps = opponentBankCnaps; }
    public String getOpponentCL() { return opponentCL; }
    public void setOpponentCL(String opponentCL) { this.opponentCL = opponentCL; }
    public String getOpponentLORG() { return opponentLORG; }
    public void setOpponentLORG(String opponentLORG) { this.opponentLORG = opponentLORG; }
    public String getOpponentDueDate() { return opponentDueDate; }
    public void setOpponentDueDate(String opponentDueDate) { this.opponentDueDate = opponentDueDate; }
    public String getSignDate() { return signDate; }
    public void setSignDate(String signDate) { this.signDate = signDate; }
    public String getReplyCode() { return replyCode; }
    public void setReplyCode(String replyCode) { this.replyCode = replyCode; }
    public String getDealNo() { return dealNo; }
    public void setDealNo(String dealNo) { this.dealNo = dealNo; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getPaymentOrder() { return paymentOrder; }
    public void setPaymentOrder(String paymentOrder) { this.paymentOrder = paymentOrder; }
    public String getPaymentAccept() { return paymentAccept; }
    public void setPaymentAccept(String paymentAccept) { this.paymentAccept = paymentAccept; }
    public String getTransferFlag() { return transferFlag; }
    public void setTransferFlag(String transferFlag) { this.transferFlag = transferFlag; }
    public String getOlclearingFlag() { return olclearingFlag; }
    public void setOlclearingFlag(String olclearingFlag) { this.olclearingFlag = olclearingFlag; }
    public String getDiscountType() { return discountType; }
    public void setDiscountType(String discountType) { this.discountType = discountType; }
    public String getDiscountRate() { return discountRate; }
    public void setDiscountRate(String discountRate) { this.discountRate = discountRate; }
    public String getDiscountAmount() { return discountAmount; }
    public void setDiscountAmount(String discountAmount) { this.discountAmount = discountAmount; }
    public String getRedemptionSDate() { return redemptionSDate; }
    public void setRedemptionSDate(String redemptionSDate) { this.redemptionSDate = redemptionSDate; }
    public String getDisRedRate() { return disRedRate; }
    public void setDisRedRate(String disRedRate) { this.disRedRate = disRedRate; }
    public String getDisRedAmount() { return disRedAmount; }
    public void setDisRedAmount(String disRedAmount) { this.disRedAmount = disRedAmount; }
    public String getPre4PayDate() { return pre4PayDate; }
    public void setPre4PayDate(String pre4PayDate) { this.pre4PayDate = pre4PayDate; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getDefaultFPCode() { return defaultFPCode; }
    public void setDefaultFPCode(String defaultFPCode) { this.defaultFPCode = defaultFPCode; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getTrackType() { return trackType; }
    public void setTrackType(String trackType) { this.trackType = trackType; }
    public String getTrackDate() { return trackDate; }
    public void setTrackDate(String trackDate) { this.trackDate = trackDate; }
    public String getClearDate() { return clearDate; }
    public void setClearDate(String clearDate) { this.clearDate = clearDate; }
    public String getAcountBankCnaps() { return acountBankCnaps; }
    public void setAcountBankCnaps(String acountBankCnaps) { this.acountBankCnaps = acountBankCnaps; }
    public String getAccountNo() { return accountNo; }
    public void setAccountNo(String accountNo) { this.accountNo = accountNo; }
}
