package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** 资金框架替身：资金云错误码。 */
public class TmcErrorCode {
    /** 通用错误：消息即参数本身 */
    public static final ErrorCode COMMON = new ErrorCode("TMC_COMMON", "%s");

    /** 单据（编号 billNo）已被其他操作锁定（互斥锁申请失败）。 */
    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String billNo) {
        return new ErrorCode("BILL_MUTEX_LOCK", ResManager.loadKDString("单据 %s 正被其他操作锁定，请稍后再试。",
                "TmcErrorCode_0", "tmc-fbp-common", billNo));
    }
}
