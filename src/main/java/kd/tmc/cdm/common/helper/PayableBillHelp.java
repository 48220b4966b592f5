/*
 * Finds the company id behind a payee from the bill's payee type and payee object. Both public
 * methods read these two fields from their bill and hand them to getCompanyId.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款方所在企业助手：收款方为组织时取该组织；为供应商、客户时取其所属内部企业（internal_company）
 */
public class PayableBillHelp {

    /**
     * 业务处理单被背书人（beendorsor，类型 payeetypetext）所在的企业id，没有时为 null
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        // The trade bill itself must not be null, because its fields are read directly.
        return getCompanyId(tradeBill.getString("payeetypetext"), tradeBill.getDynamicObject("beendorsor"));
    }

    /**
     * 应付票据收款方（receiver，类型 payeetype）所在的企业id，没有时为 null
     */
    public static Object getCompanyIdByRec(DynamicObject payableBill) {
        return getCompanyId(payableBill.getString("payeetype"), payableBill.getDynamicObject("receiver"));
    }

    private static Long getCompanyId(String payeeType, DynamicObject payee) {
        // A missing payee, or one whose id is 0, gives null.
        if (payee == null || payee.getLong("id") == 0L) {
            return null;
        }
        long payeeId = payee.getLong("id");
        // When the payee is an organization, its own id is the company id.
        if ("bos_org".equals(payeeType)) {
            return payeeId;
        }
        if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
            // For a supplier or customer, one query reads its internal_company. A missing partner
            // or a company id of 0 gives null.
            DynamicObject partner = QueryServiceHelper.queryOne(payeeType, "id,internal_company", new QFilter[]{new QFilter("id", "=", payeeId)});
            long companyId = partner == null ? 0L : partner.getLong("internal_company");
            return companyId == 0L ? null : companyId;
        }
        // Any other payee type gives null.
        return null;
    }
}
