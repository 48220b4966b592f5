package kd.bos.context;

/** 平台替身：当前请求上下文，取自系统属性 cosmic.tenant/account/user/username/org。 */
public class RequestContext {
    /**
     * One instance is shared by every thread, whereas the platform keeps a separate context per
     * thread.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantId() {
        return System.getProperty("cosmic.tenant", "cosmic");
    }

    public String getAccountId() {
        return System.getProperty("cosmic.account", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("cosmic.user", "1"));
    }

    public String getUserName() {
        return System.getProperty("cosmic.username", "administrator");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("cosmic.org", "100"));
    }
}
