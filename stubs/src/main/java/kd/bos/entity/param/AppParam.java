package kd.bos.entity.param;

/** 平台替身：应用参数的定位（应用、视图类型、组织）。 */
public class AppParam {
    private final String appId;
    private final String viewType;
    private final long orgId;

    /**
     * Only appId, viewType and orgId are kept. The id, actBookId and accountBookId arguments are
     * dropped in this stub, so two parameters that differ only in those values cannot be told
     * apart here.
     */
    public AppParam(Object id, String appId, String viewType, long orgId, long actBookId, long accountBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public long getOrgId() {
        return orgId;
    }
}
