package kd.bos.exception;

/** 平台替身：业务异常，消息直接给用户看。 */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("BizException", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
