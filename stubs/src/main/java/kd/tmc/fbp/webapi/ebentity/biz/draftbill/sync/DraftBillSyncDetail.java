package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

/** 资金框架替身：银企同步回来的一笔电票交易，取值均为字符串；detailSeqID 为交易明细的主键，noteStatus、cirStatus 为交易后的票据状态与流通标识，subRange 为交易的子票区间（起,止）。 */
public class DraftBillSyncDetail {
    // 交易与票据
    private String detailSeqID;
    private String detailBizNo;
    private String billNo;
    private String draftType;
    private String isNewECDS;
    private String noteStatus;
    private String cirStatus;
    private String subRange;
    private String transferFlag;
    private String acceptorBankName;
    private String operationName;
    private String otherInfo;
    private String bankRefKey;
    private String bankRefDate;
    private String oppAmount;
    // 银企与银行的处理状态
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String bankStatus;
    private String bankMsg;
    private String flowSerialNo;
    private String rqstSerialNo;
    private String rspSerialNo;

    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getNoteStatus() { return noteStatus; }
    public void setNoteStatus(String noteStatus) { this.noteStatus = noteStatus; }
    public String getCirStatus() { return cirStatus; }
    public void setCirStatus(String cirStatus) { this.cirStatus = cirStatus; }
    public String getSubRange() { return subRange; }
    public void setSubRange(String subRange) { this.subRange = subRange; }
    public String getTransferFlag() { return transferFlag; }
    public void setTransferFlag(String transferFlag) { this.transferFlag = transferFlag; }
    public String getAcceptorBankName() { return acceptorBankName; }
    public void setAcceptorBankName(String acceptorBankName) { this.acceptorBankName = acceptorBankName; }
    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public String getOtherInfo() { return otherInfo; }
    public void setOtherInfo(String otherInfo) { this.otherInfo = otherInfo; }
    public String getBankRefKey() { return bankRefKey; }
    public void setBankRefKey(String bankRefKey) { this.bankRefKey = bankRefKey; }
    public String getBankRefDate() { return bankRefDate; }
    public void setBankRefDate(String bankRefDate) { this.bankRefDate = bankRefDate; }
    public String getOppAmount() { return oppAmount; }
    public void setOppAmount(String oppAmount) { this.oppAmount = oppAmount; }
    public String getEbSeqID() { return ebSeqID; }
    public void setEbSeqID(String ebSeqID) { this.ebSeqID = ebSeqID; }
    public String getEbStatus() { return ebStatus; }
    public void setEbStatus(String ebStatus) { this.ebStatus = ebStatus; }
    public String getEbStatusMsg() { return ebStatusMsg; }
    public void setEbStatusMsg(String ebStatusMsg) { this.ebStatusMsg = ebStatusMsg; }
    public String getBankStatus() { return bankStatus; }
    public void setBankStatus(String bankStatus) { this.bankStatus = bankStatus; }
    public String getBankMsg() { return bankMsg; }
    public void setBankMsg(String bankMsg) { this.bankMsg = bankMsg; }
    public String getFlowSerialNo() { return flowSerialNo; }
    public void setFlowSerialNo(String flowSerialNo) { this.flowSerialNo = flowSerialNo; }
    public String getRqstSerialNo() { return rqstSerialNo; }
    public void setRqstSerialNo(String rqstSerialNo) { this.rqstSerialNo = rqstSerialNo; }
    public String getRspSerialNo() { return rspSerialNo; }
    public void setRspSerialNo(String rspSerialNo) { this.rspSerialNo = rspSerialNo; }
}
