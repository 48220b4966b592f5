package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** 资金框架替身：资金业务异常，消息为错误码消息按参数格式化。 */
public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
