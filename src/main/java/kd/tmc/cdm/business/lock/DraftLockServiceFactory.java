/*
 * Holds one shared DraftLockService instance, and both getters return that same object.
 */
package kd.tmc.cdm.business.lock;

/**
 * 票据占用服务工厂
 */
public class DraftLockServiceFactory {

    private static final IDraftLockService SERVICE = new DraftLockService();

    public static IDraftLockService getService() {
        return SERVICE;
    }

    public static IDraftLockService getServiceImpl() {
        return SERVICE;
    }
}
