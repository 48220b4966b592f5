package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

import java.util.ArrayList;
import java.util.List;

/** 资金框架替身：银企返回的一张电子票据（金额、日期、标志均为字符串）。 */
public class DraftBillInfo {
    // 票据标识与状态
    private String noteNo;
    private String noteStatus;
    private String cirStatus;
    private String isNewECDS;
    private String draftType;
    private String currency;
    private String transferFlag;
    private String grdBag;
    private String subRange;
    private String startNo;
    private String endNo;
    private String keepFlag;
    private String autoAccept;
    private String autoReceive;
    private String preTypeFlag;
    private String isNoteSidesError;
    // 金额与日期
    private String amount;
    private String loanAmount;
    private String disCountRate;
    private String issueDate;
    private String dueDate;
    private String applicationDate;
    private String bankRefDate;
    // 出票人、承兑人、收款人、持票人、申请人
    private String drawerAccName;
    private String drawerAccNo;
    private String drawerBankName;
    private String drawerCnapsCode;
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorBankName;
    private String acceptorCnapsCode;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankName;
    private String payeeCnapsCode;
    private String holderAccNo;
    private String holderBankName;
    private String holderCnapsCode;
    private String applicantAcName;
    private String applicantBankName;
    private String applicantBankCnaps;
    private String preHolderName;
    private String indorseName;
    // 业务参考号与说明（拼写照银企接口）
    private String businessCode;
    private String bankRefKey;
    private String coustomerRefKey;
    private String coustomerStutus;
    private String contractNumber;
    private String invoiceNumer;
    private String explain;
    private String remark;
    // 背书信息（背面）
    private List<ReciteInfo> noteSidesInfo = new ArrayList<>();

    public String getNoteNo() { return noteNo; }
    public void setNoteNo(String noteNo) { this.noteNo = noteNo; }
    public String getNoteStatus() { return noteStatus; }
    public void setNoteStatus(String noteStatus) { this.noteStatus = noteStatus; }
    public String getCirStatus() { return cirStatus; }
    public void setCirStatus(String cirStatus) { this.cirStatus = cirStatus; }
    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getTransferFlag() { return transferFlag; }
    public void setTransferFlag(String transferFlag) { this.transferFlag = transferFlag; }
    public String getGrdBag() { return grdBag; }
    public void setGrdBag(String grdBag) { this.grdBag = grdBag; }
    public String getSubRange() { return subRange; }
    public void setSubRange(String subRange) { this.subRange = subRange; }
    public String getStartNo() { return startNo; }
    public void setStartNo(String startNo) { this.startNo = startNo; }
    public String getEndNo() { return endNo; }
    public void setEndNo(String endNo) { this.endNo = endNo; }
    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getAutoAccept() { return autoAccept; }
    public void setAutoAccept(String autoAccept) { this.autoAccept = autoAccept; }
    public String getAutoReceive() { return autoReceive; }
    public void setAutoReceive(String autoReceive) { this.autoReceive = autoReceive; }
    public String getPreTypeFlag() { return preTypeFlag; }
    public void setPreTypeFlag(String preTypeFlag) { this.preTypeFlag = preTypeFlag; }
    public String getIsNoteSidesError() { return isNoteSidesError; }
    public void setIsNoteSidesError(String isNoteSidesError) { this.isNoteSidesError = isNoteSidesError; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getLoanAmount() { return loanAmount; }
    public void setLoanAmount(String loanAmount) { this.loanAmount = loanAmount; }
    public String getDisCountRate() { return disCountRate; }
    public void setDisCountRate(String disCountRate) { this.disCountRate = disCountRate; }
    public String getIssueDate() { return issueDate; }
    public void setIssueDate(String issueDate) { this.issueDate = issueDate; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getApplicationDate() { return applicationDate; }
    public void setApplicationDate(String applicationDate) { this.applicationDate = applicationDate; }
    public String getBankRefDate() { return bankRefDate; }
    public void setBankRefDate(String bankRefDate) { this.bankRefDate = bankRefDate; }
    public String getDrawerAccName() { return drawerAccName; }
    public void setDrawerAccName(String drawerAccName) { this.drawerAccName = drawerAccName; }
    public String getDrawerAccNo() { return drawerAccNo; }
    public void setDrawerAccNo(String drawerAccNo) { this.drawerAccNo = drawerAccNo; }
    public String getDrawerBankName() { return drawerBankName; }
    public void setDrawerBankName(String drawerBankName) { this.drawerBankName = drawerBankName; }
    public String getDrawerCnapsCode() { return drawerCnapsCode; }
    public void setDrawerCnapsCode(String drawerCnapsCode) { this.drawerCnapsCode = drawerCnapsCode; }
    public String getAcceptorAccName() { return acceptorAccName; }
    public void setAcceptorAccName(String acceptorAccName) { this.acceptorAccName = acceptorAccName; }
    public String getAcceptorAccNo() { return acceptorAccNo; }
    public void setAcceptorAccNo(String acceptorAccNo) { this.acceptorAccNo = acceptorAccNo; }
    public String getAcceptorBankName() { return acceptorBankName; }
    public void setAcceptorBankName(String acceptorBankName) { this.acceptorBankName = acceptorBankName; }
    public String getAcceptorCnapsCode() { return acceptorCnapsCode; }
    public void setAcceptorCnapsCode(String acceptorCnapsCode) { this.acceptorCnapsCode = acceptorCnapsCode; }
    public String getPayeeAccName() { return payeeAccName; }
    public void setPayeeAccName(String payeeAccName) { this.payeeAccName = payeeAccName; }
    public String getPayeeAccNo() { return payeeAccNo; }
    public void setPayeeAccNo(String payeeAccNo) { this.payeeAccNo = payeeAccNo; }
    public String getPayeeBankName() { return payeeBankName; }
    public void setPayeeBankName(String payeeBankName) { this.payeeBankName = payeeBankName; }
    public String getPayeeCnapsCode() { return payeeCnapsCode; }
    public void setPayeeCnapsCode(String payeeCnapsCode) { this.payeeCnapsCode = payeeCnapsCode; }
    public String getHolderAccNo() { return holderAccNo; }
    public void setHolderAccNo(String holderAccNo) { this.holderAccNo = holderAccNo; }
    public String getHolderBankName() { return holderBankName; }
    public void setHolderBankName(String holderBankName) { this.holderBankName = holderBankName; }
    public String getHolderCnapsCode() { return holderCnapsCode; }
    public void setHolderCnapsCode(String holderCnapsCode) { this.holderCnapsCode = holderCnapsCode; }
    public String getApplicantAcName() { return applicantAcName; }
    public void setApplicantAcName(String applicantAcName) { this.applicantAcName = applicantAcName; }
    public String getApplicantBankName() { return applicantBankName; }
    public void setApplicantBankName(String applicantBankName) { this.applicantBankName = applicantBankName; }
    public String getApplicantBankCnaps() { return applicantBankCnaps; }
    public void setApplicantBankCnaps(String applicantBankCnaps) { this.applicantBankCnaps = applicantBankCnaps; }
    public String getPreHolderName() { return preHolderName; }
    public void setPreHolderName(String preHolderName) { this.preHolderName = preHolderName; }
    public String getIndorseName() { return indorseName; }
    public void setIndorseName(String indorseName) { this.indorseName = indorseName; }
    public String getBusinessCode() { return businessCode; }
    public void setBusinessCode(String businessCode) { this.businessCode = businessCode; }
    public String getBankRefKey() { return bankRefKey; }
    public void setBankRefKey(String bankRefKey) { this.bankRefKey = bankRefKey; }
    public String getCoustomerRefKey() { return coustomerRefKey; }
    public void setCoustomerRefKey(String coustomerRefKey) { this.coustomerRefKey = coustomerRefKey; }
    public String getCoustomerStutus() { return coustomerStutus; }
    public void setCoustomerStutus(String coustomerStutus) { this.coustomerStutus = coustomerStutus; }
    public String getContractNumber() { return contractNumber; }
    public void setContractNumber(String contractNumber) { this.contractNumber = contractNumber; }
    public String getInvoiceNumer() { return invoiceNumer; }
    public void setInvoiceNumer(String invoiceNumer) { this.invoiceNumer = invoiceNumer; }
    public String getExplain() { return explain; }
    public void setExplain(String explain) { this.explain = explain; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public List<ReciteInfo> getNoteSidesInfo() { return noteSidesInfo; }
    public void setNoteSidesInfo(List<ReciteInfo> noteSidesInfo) { this.noteSidesInfo = noteSidesInfo; }
}
