package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

/** 资金框架替身：一笔电票操作（签收、背书等）的银企处理结果，取值均为字符串。 */
public class DraftRecBillNoteDetail {
    private String operationCode;
    private String detailSeqID;
    private String detailBizNo;
    private String addDate;
    // 银企与银行的处理状态
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String bankStatus;
    private String bankMsg;
    private String flowSerialNo;
    private String rqstSerialNo;
    private String rspSerialNo;

    public String getOperationCode() { return operationCode; }
    public void setOperationCode(String operationCode) { this.operationCode = operationCode; }
    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getAddDate() { return addDate; }
    public void setAddDate(String addDate) { this.addDate = addDate; }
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
