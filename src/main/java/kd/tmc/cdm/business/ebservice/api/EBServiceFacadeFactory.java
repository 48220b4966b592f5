/*
 * Hands out one shared bank-service facade instance, created when the class loads, to every
 * caller.
 */
package kd.tmc.cdm.business.ebservice.api;

/**
 * 银企电票服务门面工厂
 */
public class EBServiceFacadeFactory {

    /** 门面无状态，共用一个实例 */
    private static final IEBServiceFacade BANK_SERVICE = new EBServiceFacadeImpl();

    public static IEBServiceFacade getBankService() {
        return BANK_SERVICE;
    }
}
