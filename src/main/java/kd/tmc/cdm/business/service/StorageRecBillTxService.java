/*
 * Eventual-consistency step that writes a draft trade bill's in-memory electronic transfer status
 * to its table row. If the row was updated, or the bill is a repay whose status is the success
 * value, it compares success and non-repaid entry counts. When they match, it reruns the draw bill
 * save operation on the bill with an option marking the call as coming from this update.
 */
package kd.tmc.cdm.business.service;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 更新票据交易单的电票状态，明细全部成功时重新执行收票保存
 */
public class StorageRecBillTxService extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(StorageRecBillTxService.class);
    /**
     * The last condition limits the write to rows still in the handling status. An update count of
     * 0 means the row already had another status or did not exist.
     */
    private static final String UPDATE_DRAFT_TRADEBILL_SQL = "update t_cdm_drafttradebill set fdraftbilltranstatus = ? where fid = ? and fdraftbilltranstatus = ?";

    @Override
    public DtxResponse execute(Object o, Object o1) throws Exception {
        logger.info("StorageRecBillTxService.execute do");
        // The first argument must be a TxServiceParam whose params hold the draft id first and the
        // trade bill DynamicObject second. The second argument of execute is not read.
        TxServiceParam param = (TxServiceParam)o;
        Object[] params = param.getParams();
        logger.info("StorageRecBillTxService.execute params = {}", Arrays.toString(params));
        // The draft id is used only in log lines. A null value becomes 0, and non-numeric text
        // throws NumberFormatException.
        Long draftId = params[0] == null ? 0L : Long.parseLong(params[0].toString());
        DynamicObject draftTradeBill = (DynamicObject)params[1];
        //写回处理中单据的电票状态
        String draftbillTranstatus = draftTradeBill.getString("draftbilltranstatus");
        int upCount = DB.update(DBRouteConst.TMC, UPDATE_DRAFT_TRADEBILL_SQL, new Object[]{draftbillTranstatus, draftTradeBill.getLong("id"), DraftTranStatusEnum.HANDLEING.getValue()});
        logger.info("StorageRecBillTxService operate draftId = {},draftTradeBillNo = {},upCount = {},draftbillTranstatus = {}", draftId, draftTradeBill.getString("billno"), upCount, draftbillTranstatus);
        // && binds tighter than ||, so this reads as upCount > 0 || (upCount == 0 && status is the
        // success value && isrepay).
        if (upCount > 0 || upCount == 0 && DraftTranStatusEnum.PORSUCCESS.getValue().equals(draftbillTranstatus) && draftTradeBill.getBoolean("isrepay")){
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            // Only the counts are compared, not which entries they are. With 3 entries, one of
            // them repaid, countNotRepay is 2. The save runs only if exactly 2 entries, repaid or
            // not, have transtatus "success".
            long countNotRepay = dynamicObjects.stream().filter(e -> !e.getBoolean("entryisrepay")).count();
            long successCount = dynamicObjects.stream().filter(e -> "success".equals(e.getString("transtatus"))).count();
            logger.info("StorageRecBillTxService.execute successCount:" + successCount + ",countNotRepay:" + countNotRepay);
            if (successCount == countNotRepay ){
                logger.info("StorageRecBillTxService drawbillsave operate draftId = {},draftTradeBillNo = {}", draftId, draftTradeBill.getString("billno"));
                OperateOption option = OperateOption.create();
                // This variable goes into the option passed to the save, so the save operation can
                // tell the call came from this status update.
                option.setVariableValue("COMPLETEFROM_ELEUPDATE", "true");
                //调用收票保存操作重新提交
                TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_drafttradebill", new Object[]{draftTradeBill.getPkValue()}, option);
            }
        }
        logger.info("StorageRecBillTxService.execute done");
        return null;
    }

}
