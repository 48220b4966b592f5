package kd.tmc.fbp.service.ebservice.data;

/** 资金框架替身：银企请求中每张票据的处理结果（成功、失败、未送达银行而回滚）。 */
public enum EBResultStatusCode {
    SUCCESS,
    ERROR,
    ROLLBACK
}
