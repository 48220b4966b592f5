package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** 平台替身：操作或校验错误信息。 */
public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
    }
}
