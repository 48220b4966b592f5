/*
 * Runs the fail-repay operation on trade bills. A mutex is requested for every bill id under
 * "failRepay", and the operation aborts with the numbers of the bills whose lock was refused. Each
 * bill then runs pushdrafttradebill and, when allowed, drawbillsave; it is marked as repaid, its
 * qualifying entries get entryisrepay, and the drafts of failing entries are set back to success.
 * Exceptions are logged and wrapped in a KDBizException, and the granted mutexes are released in
 * finally.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 失败重付操作
 *
 */
public class TradeBillRePayService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillRePayService.class);
    public static final String ENDORSE = "endorse";
    public static final String DISCOUNT = "discount";
    public static final String COLLECT = "collect";

    @Override
    public List<String> getSelector() {
        // Loads the header and entry fields that the repay steps read or write, including
        // isrejectrefund, rptype and the entry reject-refund and repay flags used to recalculate
        // the repay state.
        List<String> selector = super.getSelector();
        selector.add("tradetype");     // 交易类型
        selector.add("isrepay");       // 是否重付
        selector.add("draftbilltranstatus");  // 票据交易状态
        selector.add("billstatus");       // 单据状态
        selector.add("sourcebillid");     // 源单id
        selector.add("sourcebilltype");   // 源单类型
        selector.add("entrys.draftbill");     // 票据
        selector.add("entrys");
        selector.add("entrys.transtatus");    // 交易状态
        selector.add("draftbilltranstatus");  // 票据交易状态
        selector.add("source");               // 单据来源

        // 重算单据是否失败重付字段
        selector.add("isrejectrefund");
        selector.add("rptype");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Mutex keys are the bill primary keys as strings; requestIds receives the ids whose
        // request was granted, and errors collects the refused ones.
        List<String> idList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_drafttradebill", "failRepay");
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
        // Maps each primary key to its billno for the error message; a duplicate key keeps the
        // first billno.
        Map<Object, String> idAndBillNoMap = Arrays.stream(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, dy ->dy.getString("billno"),(m1, m2) -> m1));
        try {
            // A size mismatch means at least one lock was refused, so no bill is processed. For
            // example, 3 ids with 2 granted report the one refused bill's number, and a pk not
            // found in the map adds an empty string.
            if (idList.size() != requestIds.size()) {
                List<String> errorBillNos = new ArrayList<>(10);
                errors.forEach(error -> {
                    String s = idAndBillNoMap.getOrDefault(Long.parseLong(error.getPkValue().toString()), "");
                    errorBillNos.add(s);
                });
                throw new KDBizException(ResManager.loadKDString("失败重付操作申请锁失败，失败的业务处理单编号：{0}", "TradeBillRePayService_0", "tmc-cdm-business", errorBillNos));
            }
            // Bills are handled one at a time, and a failure on one bill stops the loop, so the
            // bills after it are not processed.
            for (DynamicObject dataEntity : dataEntities) {
                // 执行业务处理单推送操作
                OperationResult result = TmcOperateServiceHelper.execOperate("pushdrafttradebill", "cdm_drafttradebill", new Object[] {dataEntity.getPkValue()}, OperateOption.create());

                // A failed push aborts with its own message, which the catch below wraps into the
                // operation error.
                if (!result.isSuccess()){
                    throw new KDBizException(result.getMessage());
                }

                // 满足条件时执行出票保存操作
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entrys");
                // Draw-bill save runs only when the helper accepts the entries, with variables
                // marking the call as a repay recall; its failure is only logged and does not stop
                // the repay.
                if (TradeBillHelper.canRepayOrRejectRefundCallTradeBillDraw(entries)){
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("COMPLETEFROM_ELEUPDATE", "true");
                    option.setVariableValue("isrepayrecall", "true");
                    OperationResult drawBillSaveResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
                    if (!drawBillSaveResult.isSuccess()){
                        logger.info("TradeBillRePayService afterProcess drawBillSave is error,billNo = {},errorMsg = {}", dataEntity.getString("billno"), drawBillSaveResult.getAllErrorOrValidateInfo());
                    }else {
                        logger.info("TradeBillRePayService afterProcess drawBillSave is success,billNo = {}", dataEntity.getString("billno"));
                    }
                }

                // Sets the repaid mark on the header in memory; it reaches the database with the
                // bill save at the end of the iteration.
                dataEntity.set("isrepay", "1");
                /*
                 * 若失败分录存在失败状态下的实开分录，则需将对应票据状态修改为可用
                 **/
                DynamicObjectCollection dynamicObjectList = dataEntity.getDynamicObjectCollection("entrys");
                // Selects the drafts of entries still in FAILING status; their receivable bills
                // get draftbilltranstatus SUCCESS and electag 0.
                Object[] failedPkValues = dynamicObjectList.stream().filter(o -> DraftTranStatusEnum.FAILING.getValue()
                        .equals(o.getString("transtatus"))).map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
                DynamicObject[] failedReceiveDrafts = TmcDataServiceHelper.load(failedPkValues, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));

                for (DynamicObject failedReceiveDraft : failedReceiveDrafts) {
                    failedReceiveDraft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                    failedReceiveDraft.set("electag", "0");
                }

                // 票据分录上新增是否失败重付
                dynamicObjectList.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                    .filter(TradeBillHelper::canRepayOrRejectRefundDraftEntry)
                    .forEach(e -> e.set("entryisrepay", true));

                // Drafts are saved before the trade bill, so the bill carrying its new isrepay and
                // entryisrepay values is the last write of the iteration.
                TmcDataServiceHelper.save(failedReceiveDrafts);
                TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        }catch (Exception e) {
            logger.error("业务处理单失败重付操作异常。", e);
            // A business exception keeps its message in the wrapped error; any other exception is
            // reported with a generic message, and its detail stays in the log only.
            if (e instanceof KDBizException) {
                throw new KDBizException(ResManager.loadKDString("业务处理单失败重付操作异常，原因：{0}", "TradeBillRePayService_1", "tmc-cdm-business", e.getMessage()));
            } else {
                throw new KDBizException(ResManager.loadKDString("业务处理单失败重付操作异常。", "TradeBillRePayService_2", "tmc-cdm-business"));
            }
        } finally {
            // Releases only the granted ids, and it runs on every path, including the early lock
            // failure.
            MutexServiceHelper.batchRelease(requestIds, "cdm_drafttradebill", "failRepay");
        }
    }

}
