package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 资金框架替身：保证金（fbd_suretybill）与债务单据的关联。 */
public class SuretyHelper {
    private static final String SURETY_ENTITY = "fbd_suretybill";

    /** 解除保证金单与这些单据的关联：删去保证金单分录里债务单据为这些单据的行。 */
    public static void cancelSuretiesLink(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            if (bill != null && bill.getLong("id") != 0L) {
                billIds.add(bill.getLong("id"));
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load(SURETY_ENTITY, "id,entry.debtbillid",
                new QFilter[]{new QFilter("entry.debtbillid", "in", billIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection entries = suretyBill.getDynamicObjectCollection("entry");
            if (entries.removeIf(e -> billIds.contains(e.getLong("debtbillid")))) {
                changed.add(suretyBill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
