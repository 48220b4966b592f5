/*
 * Scheduled task that finds audited receivable drafts expiring today and hands them to automatic
 * collection. Drafts with no bill pool go straight into the collection set. Pooled drafts are
 * first pushed out of the pool one at a time, and the resulting cdm_billpoolbiz records are
 * submitted and audited. Only drafts that pass every one of those steps join the set. All gathered
 * ids then go through one autocollect operation on cdm_receivablebill, and a failure of that
 * operation is only logged.
 */
package kd.tmc.cdm.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>电票到期自动托收</p>
 */
public class DraftAutoCollectTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DraftAutoCollectTask.class);

    @Override public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("自动票据托收扫描开始...");
        List<QFilter> tQFilterList = new ArrayList<>(0);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        tQFilterList.add(new QFilter("draftbillstatus", "in", Arrays.asList("registered", "pledged")));
        tQFilterList.add(new QFilter("draftbilltranstatus", "=", "success"));
        tQFilterList.add(new QFilter("rptype",  "=", "receivebill"));
        // 仅处理票据到期日为当天的票据
        final Date today = new Date();
        // The upper and lower bounds both come from DateUtils.getDataFormat on the same current
        // date, differing only in the boolean flag.
        tQFilterList.add(new QFilter("draftbillexpiredate", "<=", DateUtils.getDataFormat(today, false)));
        tQFilterList.add(new QFilter("draftbillexpiredate", ">=", DateUtils.getDataFormat(today, true)));

        // The pool and lock fields loaded here decide, per draft, whether a pool outflow must come
        // before collection.
        DynamicObject[] receivablebill = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,billpool,poollockstatus,poollockorg,company",
                tQFilterList.toArray(new QFilter[0]));
        Set<Long> acollectbillIDs = new HashSet<>();
        Set<Long> billId = new HashSet<>();
        if (receivablebill != null && receivablebill.length > 0) {
            for (DynamicObject recbill : receivablebill) {
                DynamicObject billpool = recbill.getDynamicObject("billpool");
                if(EmptyUtil.isNoEmpty(billpool)){
                    // A pool-locked draft goes on only when the locking org is the draft's own
                    // company. Otherwise it is dropped from this run entirely, neither pushed out
                    // nor collected.
                    if(recbill.getBoolean("poollockstatus")){
                        String poollockorgId = recbill.getDynamicObject("poollockorg").getPkValue().toString();
                        String companyId = recbill.getDynamicObject("company").getPkValue().toString();
                        if(poollockorgId.equals(companyId)){
                            billId.add(recbill.getLong("id"));
                        }

                    }else{
                        billId.add(recbill.getLong("id"));
                    }
                }else{
                    acollectbillIDs.add(recbill.getLong("id"));
                }
            }
            if(billId.size()>0){
                // Each draft is pushed out in its own operation with its own id set, so a failure
                // for one draft does not stop the rest.
                for (Long bId : billId){
                    Set<Long> bIllIdSet = new HashSet<>();
                    bIllIdSet.add(bId);
                    OperateOption opt = OperateOption.create();
                    OperationResult opResult = OperationServiceHelper.executeOperate("pushout",
                            "cdm_receivablebill", bIllIdSet.toArray(), opt);
                    DynamicObject[] outbills = null;
                    if (opResult.isSuccess()) {
                        // The generated outflow records are found by their sourcebillid pointing
                        // back at this draft.
                        QFilter qFilter = new QFilter("sourcebillid", "in", bIllIdSet);
                        outbills = BusinessDataServiceHelper.load("cdm_billpoolbiz",
                                "id", qFilter.toArray());
                        if(outbills == null){
                            continue;
                        }
                        OperationResult result = null;
                        Object[] outBillIds = Arrays.stream(outbills).map(DataEntityBase::getPkValue).toArray();
                        OperateOption operateOption = OperateOption.create();
                        // Submit must succeed before audit is tried. The draft is added for
                        // collection only after both succeed; any failure skips it silently.
                        result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                        if (result.isSuccess()) {
                            result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", outBillIds, operateOption);
                            if(result.isSuccess()){
                                acollectbillIDs.add(bId);
                            }
                        }
                    }
                }
            }
            // Pool-free drafts and successfully outflowed pooled drafts are collected together in
            // a single call, with tradeType set to the collect trade type.
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", DraftTradeTypeEnum.COLLECT.getValue());
            OperationResult operationResult = OperationServiceHelper.executeOperate("autocollect", "cdm_receivablebill",
                    acollectbillIDs.toArray(), option);
            if (!operationResult.isSuccess()) {
                logger.info("autocollect error:" + operationResult.getMessage());
            }
        }
        logger.info("自动票据托收处理结束...");
    }
}
