/*
 * Holds the outcome of storing one electronic bill as a receivable or payable bill: the resulting
 * bill id and number, a success flag, and an error code and message.
 */
package kd.tmc.cdm.business.service.billstorage.bean;

/**
 * 电子票据入库结果：一张电子票据对应的应收/应付票据
 */
public class StorageResult {
    /** 票据id */
    private Long billId = 0L;
    /** 票据编号 */
    private String billNo;
    /** 是否成功 */
    private boolean success;
    /** 错误码 */
    private String errCode;
    /** 错误信息 */
    private String errMsg;

    public Long getBillId() {
        return billId;
    }

    /**
     * Takes a primitive long that is boxed into the Long field, so this setter can't set the id
     * back to null; until it is called the id reads as 0.
     */
    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
