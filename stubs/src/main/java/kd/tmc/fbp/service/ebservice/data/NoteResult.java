package kd.tmc.fbp.service.ebservice.data;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

/** 资金框架替身：银企请求中一张票据的结果（单据主键、结果状态、错误码与错误信息）。 */
public class NoteResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long billId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    /** 平台替身的 ErrorCode 不可序列化，序列化时不带它 */
    private transient ErrorCode errCode;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ErrorCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ErrorCode errCode) {
        this.errCode = errCode;
    }

    @Override
    public String toString() {
        return "NoteResult{billId=" + billId + ", statusCode=" + statusCode + ", errMsg=" + errMsg + "}";
    }
}
