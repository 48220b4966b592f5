/*
 * Chooses which electronic bill service executor callers get: a mock executor when the current
 * request runs in one of a fixed set of test environments, otherwise the standard executor. The
 * test check needs both the mock table in the TMC database route and a tenant id and account id
 * pair from the request context that matches one listed pair. Each call builds a new executor
 * instance.
 */
package kd.tmc.cdm.business.ebservice;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.mock.EBServiceMockExecutor;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

public class EBServiceExecutorFactory {

    private static Log logger = LogFactory.getLog(EBServiceExecutorFactory.class);

    /**
     * 获取电子票据执行器：测试环境返回模拟执行器，否则返回正式执行器
     * @return IEBServiceExecutor
     */
    public static IEBServiceExecutor getEBServiceExecutor() {
        // 如果是测试环境
        if (isTestEvn()) {
            // The mock is returned only when isTestEvn is true; any other tenant, or a missing
            // mock table, falls through to the standard executor.
            return new EBServiceMockExecutor();
        }
        // 如果是线上环境
        return new EBServiceExecutor();
    }

    /**
     * 是否为测试环境还是生产环境
     * true-测试环境
     */
    private static boolean isTestEvn() {
        // Table existence is required: without t_cdm_bank_mock the method returns false even for a
        // listed tenant and account.
        boolean existInterfaceInfo = DB.exitsTable(DBRouteConst.TMC, "t_cdm_bank_mock");
        // 本地、sit、补丁平台、基线、研发
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // Each flag needs an exact match of both ids; a listed tenant with another account id, or
        // the reverse, does not count.
        boolean isLocalEvn = "tenant_devfi_dev".equals(tenantId) && "1150100171577623552".equals(accountId);
        boolean isSitEvn = "tenant_feature_sit_fi_test".equals(tenantId) && "1362153893307351040".equals(accountId);
        boolean isPatchEvn = "patchfi".equals(tenantId) && "1001444809426077696".equals(accountId);
        // B平台
        boolean isBaseLineEvn = "baseline_a".equals(tenantId) && "1173910536060928000".equals(accountId);
        // O平台 O研发
        boolean isDevEvn = "tenant_devfi_test".equals(tenantId) && "1163775238144526336".equals(accountId);
        // O平台 补丁自动化
        boolean isPatchMysqlSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "201912162149311205".equals(accountId);
        // O平台 补丁自动化
        boolean isPatchPGSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "1480562499366423552".equals(accountId);
        // 银企联客户测试环境（无票据组件）
        boolean isGuoMaoEvn = "pri-pkg-tenant-a".equals(tenantId) && "1523889991590084608".equals(accountId);
        boolean isGuoMaoEvn2 = "cosmic-tenant-a".equals(tenantId) && "679008189806542848".equals(accountId);
        // eme 灰度测试
        boolean isEmeEvn = "eme_grayscole".equals(tenantId) && "1125344893896491008".equals(accountId);
        // eme 产品
        boolean isEmeProductEvn = "eme_product".equals(tenantId) && "1125348138022862848".equals(accountId);

        // V6-EME-V6.0.1测试环境
        boolean isPatchV6_0_1TestEvn = "tenant_patch_v6_0_1_test".equals(tenantId) && "1808117006654767104".equals(accountId);
        // v6 eme baseline
        boolean isBaseLineV6EmeEvn = "tenant_baseline_v6_eme".equals(tenantId) && "1804558840478302208".equals(accountId);
        // v7 eme baseline
        boolean isBaseLineV7EmeEvn = "tenant_baseline_v7_eme".equals(tenantId) && "2048697960153219072".equals(accountId);
        // True only if the table exists and at least one pair matched; a new test environment
        // needs its own flag added to this OR chain.
        return existInterfaceInfo && (isLocalEvn
                || isSitEvn
                || isPatchEvn
                || isBaseLineEvn
                || isDevEvn
                || isGuoMaoEvn
                || isGuoMaoEvn2
                || isPatchMysqlSmokeEvn
                || isPatchPGSmokeEvn
                || isEmeEvn
                || isEmeProductEvn
                || isPatchV6_0_1TestEvn
                || isBaseLineV6EmeEvn
                || isBaseLineV7EmeEvn);
    }
}
