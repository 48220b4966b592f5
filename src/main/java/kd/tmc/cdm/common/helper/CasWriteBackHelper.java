/*
 * Sets the billstatus of one cash pay bill and saves it, taking the id as text. A blank id or "0"
 * is ignored, and an id with no stored bill is only logged.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出纳单据回写助手
 */
public class CasWriteBackHelper {

    private static final Log logger = LogFactory.getLog(CasWriteBackHelper.class);

    /**
     * 回写付款单（cas_paybill）单据状态，如票据草拟中、已审核
     */
    public static void writePayStatus(String casPayBillId, String billStatus) {
        if (EmptyUtil.isEmpty(casPayBillId) || "0".equals(casPayBillId.trim())) {
            return;
        }
        // The id is trimmed before parsing; a non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        DynamicObject payBill = TmcDataServiceHelper.loadSingle(Long.valueOf(casPayBillId.trim()), "cas_paybill");
        if (payBill == null) {
            logger.info("writePayStatus cas_paybill not exists:" + casPayBillId);
            return;
        }
        payBill.set("billstatus", billStatus);
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        logger.info("writePayStatus cas_paybill:" + casPayBillId + ",billstatus:" + billStatus);
    }
}
