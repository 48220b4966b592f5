package kd.tmc.fbp.service.ebservice.request;

/** 资金框架替身：银企请求构造器（由 IEBService.getRequestBuilder() 交给执行器，生成请求报文）。 */
public interface IEBRequestBuilder {

    /** 请求报文（JSON）。 */
    String buildRequestBody();
}
