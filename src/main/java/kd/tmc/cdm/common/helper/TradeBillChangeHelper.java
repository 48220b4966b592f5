/*
 * Holds one rule for electronic draft submission: whether a trade bill row is left out, based on
 * its trade status and change flag.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

/**
 * 业务处理单换票助手
 */
public class TradeBillChangeHelper {

    /**
     * 提交电票时该分录是否不再提交银行：已交易成功的分录，或未换票（changeflag）且电票处理中的分录
     */
    public static boolean notSubmitEleBill(DynamicObject tradeBillEntry) {
        String tranStatus = tradeBillEntry.getString("transtatus");
        if (DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)) {
            return true;
        }
        // A row that is still processing is sent again only when changeflag is set.
        return DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus) && !tradeBillEntry.getBoolean("changeflag");
    }
}
