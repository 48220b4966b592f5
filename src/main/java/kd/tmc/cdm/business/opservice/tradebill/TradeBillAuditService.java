package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 业务处理单审核插件；同包各业务处理单插件以本类为日志类别
 */
public class TradeBillAuditService extends AbstractTmcBizOppService {
}
