/*
 * Takes a trade bill created from an allocation entry and finds that entry through sourcebillid
 * and allocbillentryid. After the up step, it moves the entry to the down step with a blank
 * status; otherwise it marks the entry success. The whole allocation bill is then saved.
 */
package kd.tmc.cdm.business.pool.sync;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 业务处理单同步票据池调度单：背书业务处理单确认完成后，回写调度单分录的操作状态并推进调度步骤
 */
public class TradeBillSyncTransBillService {

    private static final Log logger = LogFactory.getLog(TradeBillSyncTransBillService.class);
    /** 调度单分录操作状态：成功、待处理 */
    private static final String OP_SUCCESS = "success";
    /**
     * A blank status lets the scheduling job, which skips only success entries, pick up the down
     * step on its next run.
     */
    private static final String OP_PENDING = "";

    /** 业务处理单（来源为票据池调度单） */
    private final DynamicObject tradeBill;

    public TradeBillSyncTransBillService(DynamicObject tradeBill) {
        this.tradeBill = tradeBill;
    }

    /**
     * 同步调度单，调度单或分录不存在时返回false
     */
    public boolean sync() {
        long allocBillId = tradeBill.getLong("sourcebillid");
        long entryId = tradeBill.getLong("allocbillentryid");
        DynamicObject allocBill = TmcDataServiceHelper.loadSingle(allocBillId, "cdm_draftallocation");
        if (allocBill == null) {
            logger.info("TradeBillSyncTransBillService allocBill is null:" + allocBillId);
            return false;
        }
        DynamicObject entry = allocBill.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> Objects.equals(row.getPkValue(), entryId)).findFirst().orElse(null);
        if (entry == null) {
            logger.info("TradeBillSyncTransBillService entry is null:" + entryId);
            return false;
        }
        String step = entry.getString("e_opbilltsteps");
        // Example: an indirect entry at endorseup_create becomes endorsedown_create and pending,
        // while an entry at endorse_create, endorsedown_create or any other step value becomes
        // success.
        if (TransferStateEnums.ENDORSEUP_CREATE.getValue().equals(step)) {
            // 间接调度：上划到建池组织完成，下一步由建池组织背书给调入组织
            entry.set("e_opbilltsteps", TransferStateEnums.ENDORSEDOWN_CREATE.getValue());
            entry.set("e_transoptionstatus", OP_PENDING);
        } else {
            // 直接调度或下拨完成，本分录调度结束
            entry.set("e_transoptionstatus", OP_SUCCESS);
        }
        TmcDataServiceHelper.save(new DynamicObject[]{allocBill});
        logger.info("TradeBillSyncTransBillService sync is end,allocBillId:" + allocBillId + ",entryId:" + entryId + ",step:" + step);
        return true;
    }
}
