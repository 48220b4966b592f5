/*
 * Decides whether a draft is electronic by finding a bill type and checking its medium, and
 * reloads the type when the loaded object has no medium field.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 应收电票助手
 */
public class RecEleDraftHelper {

    /**
     * 调度单中的票据是否为电票：票据的票据类型（没有时取调度单的票据类型）介质为电子
     */
    public static boolean judgeOfEleOrPaperBill(DynamicObject allocationBill, DynamicObject draftBill) {
        DynamicObject draftBillType = draftBill == null ? null : draftBill.getDynamicObject("draftbilltype");
        // The allocation bill's type is used only when the draft has none and the allocation
        // entity has that property.
        if (draftBillType == null && DraftHelper.hasProperty(allocationBill, "draftbilltype")) {
            draftBillType = allocationBill.getDynamicObject("draftbilltype");
        }
        if (draftBillType == null) {
            return false;
        }
        if (!DraftHelper.hasProperty(draftBillType, "billmedium")) {
            // A type reference without billmedium is reloaded in full from cdm_billtype by its
            // primary key.
            draftBillType = TmcDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
        }
        // If the reload finds no type, the draft is not treated as electronic.
        return draftBillType != null && BillMediumEnum.ELECTRIC.getValue().equals(draftBillType.getString("billmedium"));
    }
}
