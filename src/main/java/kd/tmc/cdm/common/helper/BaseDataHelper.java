/*
 * Looks up base data: a bill type by number, limited to one bill form, and whether a supplier or
 * customer is linked to an internal company. Both read fields through DraftHelper.value, so a
 * property the form lacks yields null instead of an error.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料助手
 */
public class BaseDataHelper {

    /**
     * 单据的单据类型（bos_billtype）：编码为 billTypeNumber 且属于该单据（billformid），没有时为 null
     */
    public static DynamicObject getBillType(String entityNumber, String billTypeNumber) {
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bos_billtype", "id,number,name,billformid",
                new QFilter[]{new QFilter("number", "=", billTypeNumber)});
        for (DynamicObject billType : billTypes) {
            Object form = DraftHelper.value(billType, "billformid");
            Object formId = form instanceof DynamicObject ? ((DynamicObject) form).getPkValue() : form;
            // A bill type with no form set matches any entity; otherwise the first type whose form
            // id equals entityNumber is returned, so the same type number used by two forms
            // resolves to the requested form.
            if (formId == null || "".equals(formId) || entityNumber.equals(String.valueOf(formId))) {
                return billType;
            }
        }
        return null;
    }

    /**
     * 供应商或客户是否关联了内部业务单元（所属内部企业 internal_company）
     */
    public static boolean isExistInternalBusinessUnit(DynamicObject supplierOrCustomer) {
        Object internalCompany = DraftHelper.value(supplierOrCustomer, "internal_company");
        if (internalCompany instanceof DynamicObject) {
            return ((DynamicObject) internalCompany).getLong("id") != 0L;
        }
        // When the field holds a raw id rather than an object, an empty string or 0 counts as not
        // linked.
        return internalCompany != null && !"".equals(internalCompany.toString()) && !"0".equals(internalCompany.toString());
    }
}
