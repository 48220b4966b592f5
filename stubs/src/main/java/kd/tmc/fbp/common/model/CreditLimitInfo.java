package kd.tmc.fbp.common.model;

import java.io.Serializable;

/** 资金框架替身：授信额度操作的结果（是否成功与消息）。 */
public class CreditLimitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;

    public CreditLimitInfo() {
    }

    public CreditLimitInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static CreditLimitInfo ok(String message) {
        return new CreditLimitInfo(true, message);
    }

    public static CreditLimitInfo fail(String message) {
        return new CreditLimitInfo(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CreditLimitInfo{success=" + success + ", message=" + message + "}";
    }
}
