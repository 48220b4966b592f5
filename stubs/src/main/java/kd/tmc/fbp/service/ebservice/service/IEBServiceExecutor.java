package kd.tmc.fbp.service.ebservice.service;

/** 资金框架替身：银企请求执行器（按 IEBService 的回调顺序发出请求并返回其结果）。 */
public interface IEBServiceExecutor {

    <T> T execute(IEBService<T> service);
}
