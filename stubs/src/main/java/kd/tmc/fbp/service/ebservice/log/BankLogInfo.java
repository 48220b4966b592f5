package kd.tmc.fbp.service.ebservice.log;

/** 资金框架替身：一次银企请求的日志记录（由 IEBService.getBankLogInfo() 交给执行器；源码中不读写其成员）。 */
public class BankLogInfo {
}
