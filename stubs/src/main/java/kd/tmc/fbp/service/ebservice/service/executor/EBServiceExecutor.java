package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.bank.EBBank;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

/**
 * 资金框架替身：银企请求执行器，把请求交给进程内的小银行 EBBank。按 validate → beforeRequest →
 * getRequestBuilder（每次只取一次）→ 发往 getServiceUrl 驱动业务：请求未被银行受理时 rollback，
 * 银行返回错误或响应处理失败时 handleEBException，否则 handleResultBody 处理应答的 data；最后返回 getEBResult。
 */
public class EBServiceExecutor implements IEBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);
    private static final String PROJECT = "tmc-fbp-common";

    @Override
    public <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        service.beforeRequest();
        String url = service.getServiceUrl();
        String request;
        String reply;
        BankLogInfo log;
        try {
            request = service.getRequestBuilder().buildRequestBody();
            log = service.getBankLogInfo();
            reply = EBBank.handle(url, request);
        } catch (RuntimeException e) {
            logger.error("银企请求未被受理 url = " + url + "：" + e.getMessage(), e);
            service.rollback(String.format(ResManager.loadKDString("银企请求未被银行受理：%s", "EBServiceExecutor_0", PROJECT), e.getMessage()), e);
            return service.getEBResult();
        }
        logger.info("银企请求 url = {}, log = {}, 请求 = {}, 应答 = {}", url, log, request, reply);
        JSONObject json = JSON.parseObject(reply);
        if (!"0000".equals(json.getString("code"))) {
            String msg = String.format(ResManager.loadKDString("银行返回错误 %1$s：%2$s", "EBServiceExecutor_1", PROJECT), json.getString("code"), json.getString("message"));
            service.handleEBException(reply, msg, new KDBizException(msg));
            return service.getEBResult();
        }
        String body = json.getString("data");
        try {
            service.handleResultBody(body);
        } catch (RuntimeException e) {
            logger.error("银企应答处理失败 url = " + url, e);
            service.handleEBException(body, String.format(ResManager.loadKDString("银企应答处理失败：%s", "EBServiceExecutor_2", PROJECT), e.getMessage()), e);
        }
        return service.getEBResult();
    }
}
