/*
 * Runs the reject-and-refund operation for draft trade bills (cdm_drafttradebill) in two phases.
 * process takes a mutex per bill under the rejectRefund key. For each bill whose entries qualify,
 * it flags electag, saves the bill and runs the nested drawbillsave operation. It rewraps any
 * failure and releases the locks it took in finally. afterProcess then pushes a refund trade bill
 * from each source bill, marks the source and its generated targets, resets the receivable drafts
 * on target entries, and reports every push failure at the end.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单拒收退票操作
 *
 */
public class TradeBillRejectRefundService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillRejectRefundService.class);

    /**
     * Adds the header, entry and draft fields that process and afterProcess read or write to the
     * inherited selector, so they are loaded into the data entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isrejectrefund");
        selector.add("electag");
        selector.add("isrejectrefundgen");
        selector.add("isrepay");
        selector.add("entrys");
        selector.add("entrys.draftbill");
        selector.add("draftbilltranstatus");
        selector.add("transtatus");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        return selector;
    }

    /**
     * 业务处理
     * @param dataEntities 单据数据包
     * @throws KDException KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillRejectRefundService process start.");
        // Primary keys as strings, the form the mutex helper takes.
        List<String> idList = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toList());
        // Requests one lock per bill under the cdm_drafttradebill/rejectRefund pair; the returned
        // map records which ids got one.
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_drafttradebill", "rejectRefund");
        List<OperateErrorInfo> errors = new ArrayList<>();
        // requestIds holds only the ids actually locked, and errors receives an entry for each
        // refused id; only requestIds are released in finally.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
        // Maps each primary key to its bill number for error messages; for duplicate keys the
        // first bill number is kept.
        Map<Object, String> idAndBillNoMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getString("billno"), (m1, m2) -> m1));
        try {
            // A size mismatch means at least one bill could not be locked, so the whole batch is
            // rejected before any bill is changed.
            if (idList.size() != requestIds.size()) {
                List<String> errorBillNos = new ArrayList<>(10);
                errors.forEach(error -> {
                    // The error's key is parsed to Long before lookup, so it matches only when
                    // primary keys are Long values; an unmatched key contributes an empty string.
                    String billNo = idAndBillNoMap.getOrDefault(Long.parseLong(error.getPkValue().toString()), "");
                    errorBillNos.add(billNo);
                });

                // This exception is itself caught below and rethrown with the reason prefix
                // wrapped around its message.
                throw new KDBizException(ResManager.loadKDString("拒收退票操作申请锁失败，失败的业务处理单编号：{0}", "TradeBillRejectRefundService_0", "tmc-cdm-business", new Object[]{errorBillNos}));
            }
            for (final DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entrys");
                // Bills whose entries the helper rejects are skipped without error and reach
                // afterProcess unchanged.
                if (TradeBillHelper.canRepayOrRejectRefundCallTradeBillDraw(entries)) {
                    // electag is set and saved before the nested drawbillsave operation runs for
                    // the same bill.
                    dataEntity.set("electag", true);
                    TmcDataServiceHelper.save(new DynamicObject[] {dataEntity});
                    //执行操作
                    OperateOption option = OperateOption.create();
                    // ishasright and rejectRefund travel as option variables to the nested
                    // operation.
                    option.setVariableValue("ishasright", "true");
                    option.setVariableValue("rejectRefund", "true");
                    OperationResult opResult = OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
                    // A failed nested operation throws, which abandons the remaining bills through
                    // the catch below.
                    if (!opResult.isSuccess()) {
                        throw new KDBizException(opResult.getMessage());
                    }
                }
            }
            logger.info("TradeBillRejectRefundService process end.");
        } catch (Exception e) {
            logger.error("业务处理单拒收退票操作异常。", e);
            // Business exceptions keep their message as the reason; any other exception gets a
            // generic message, and its details appear only in the log.
            if (e instanceof KDBizException) {
                throw new KDBizException(ResManager.loadKDString("业务处理单拒收退票操作异常，原因：{0}", "TradeBillRejectRefundService_1", "tmc-cdm-business", new Object[]{e.getMessage()}));
            }
            throw new KDBizException(ResManager.loadKDString("业务处理单拒收退票操作异常。", "TradeBillRejectRefundService_2", "tmc-cdm-business", new Object[]{}));
        }finally {
            // Runs on success and failure alike and releases only the locks this call obtained.
            MutexServiceHelper.batchRelease(requestIds, "cdm_drafttradebill", "rejectRefund");
        }
    }

    /**
     * 业务后处理
     * @param dataEntities 单据数据包
     * @throws KDException KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillRejectRefundService afterProcess start.");
        // Unlike process, a failed push does not stop the loop; messages are gathered and thrown
        // together after every bill is handled.
        List<String> failMessages = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("rejectRefund", "true");
            // Pushes a refund trade bill from this source bill, with rejectRefund passed as an
            // option variable.
            OperationResult result = TmcOperateServiceHelper.execOperate("pushrefunddrafttradebill", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
            if (result.isSuccess()) {
                dataEntity.set("isrejectrefund", "1");

                // Looks up bills generated from this one through the conversion tracker, keeping
                // only targets of the same entity type.
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{dataEntity.getLong("id")});
                HashSet<Long> pkValues = botpMap.get("cdm_drafttradebill");
                // If no tracked target exists, only the source's isrejectrefund flag is saved.
                if (null != pkValues && pkValues.size() > 0) {
                    Object[] targetBillIds = pkValues.toArray();
                    DynamicObject[] targetBills = TmcDataServiceHelper.load(targetBillIds,
                        EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                    for (DynamicObject targetBill : targetBills) {
                        targetBill.set("isrejectrefundgen", "1");

                        DynamicObjectCollection dynamicObjectCollection = targetBill.getDynamicObjectCollection("entrys");
                        // Each target entry's draft is reloaded as a full cdm_receivablebill, set
                        // to the SUCCESS transfer status with electag cleared, and saved one at a
                        // time.
                        for (DynamicObject failedEntry : dynamicObjectCollection) {
                            DynamicObject failedReceiveDraftF7 = failedEntry.getDynamicObject("draftbill");
                            DynamicObject failedReceiveDraft = TmcDataServiceHelper.loadSingle(failedReceiveDraftF7.getPkValue(),
                                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                            failedReceiveDraft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                            failedReceiveDraft.set("electag", "0");
                            TmcDataServiceHelper.save(new DynamicObject[] {failedReceiveDraft});
                        }
                    }

                    // 待还或待拒收退票状态
                    DynamicObjectCollection sourceBillEntries = dataEntity.getDynamicObjectCollection("entrys");
                    // Marks source entries that have a draft and that the helper accepts; these
                    // flags are stored by the source save after the branch, not with the target
                    // bills.
                    sourceBillEntries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                            .filter(TradeBillHelper::canRepayOrRejectRefundDraftEntry).forEach(e -> e.set("entryisrejectrefund", true));

                    TmcDataServiceHelper.save(targetBills);
                }
            } else {
                logger.error("TradeBillRejectRefundService pushrefunddrafttradebill failed: " + result.getMessage());
                failMessages.add(result.getMessage());
            }
            // The source bill is saved on both branches, so its flags persist even when other
            // bills' pushes fail.
            TmcDataServiceHelper.save(new DynamicObject[] {dataEntity});
        }
        if (!failMessages.isEmpty()) {
            // Joins all push failures, one per line, into a single exception.
            throw new KDBizException(String.join("\n", failMessages));
        }
        logger.info("TradeBillRejectRefundService afterProcess end.");
    }

}
