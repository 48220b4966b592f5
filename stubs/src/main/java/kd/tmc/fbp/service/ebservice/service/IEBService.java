package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/** 资金框架替身：一笔银企业务请求，执行器按 validate → beforeRequest → getRequestBuilder（每次执行只取一次）→ 发往 getServiceUrl → rollback（未送达）/ handleEBException（银行报错）/ handleResultBody → getEBResult 驱动。 */
public interface IEBService<T> {

    /** 业务校验，为 false 时结果里已有错误。 */
    boolean validate();

    void beforeRequest();

    /** 回滚业务数据（请求未被银行受理）。 */
    void rollback(String errMsg, Exception e);

    /** 异常处理（银行返回错误或响应不可用）。 */
    void handleEBException(String resultBody, String errMsg, Exception e);

    /** 处理银企响应的 body。 */
    void handleResultBody(String resultBody);

    IEBRequestBuilder getRequestBuilder();

    BankLogInfo getBankLogInfo();

    T getEBResult();

    String getServiceUrl();
}
