/*
 * Updates payable bills (cdm_payablebill) from electronic bill records (cdm_electronicbill).
 * storage loads the electronic bills and drops those that are both destroyed and reversed. Each
 * remaining record is matched to a payable bill through its sourceid. buildPayableBill copies the
 * status, sub-range and identity fields onto the payable bill in memory. The bill is then saved
 * under a per-bill mutex, and when the bank transaction succeeded and the bill reached its
 * finished state, the drawbillsave operation runs on it. Exceptions are logged and rethrown.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 支付电子票据入库服务
 */
public class PayEleBillStorageService {

    private static final Log logger = LogFactory.getLog(PayEleBillStorageService.class);
    /**
     * 锁标识
     */
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * 根据支付电子票据更新对应的应付票据
     * @param payEleBillIdS 电子票据id集
     * @param isInnerBill true-内票，false-外票
     */
    public static List<StorageResult> storage(List<Long> payEleBillIdS, boolean isInnerBill) {

        logger.info("PayEleBillStorageService.storage payEleBillIdS = {}", JSON.toJSONString(payEleBillIdS));

        // 条件校验
        if(payEleBillIdS == null || payEleBillIdS.size() == 0) {
            // Null or empty input returns an immutable empty list rather than a failure result, so
            // callers must not add to it.
            return Collections.emptyList();
        }

        DynamicObject[] finalPayEleBillArr;
        List<StorageResult> storageResults = new ArrayList<>();
        try {
            // 入库处理
            // step1：获取电子票据、源单信息
            DynamicObject[] payEleBillArr = TmcDataServiceHelper.load(payEleBillIdS.toArray(),EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // 作废冲销的数据不需要入库
            finalPayEleBillArr = Arrays.stream(payEleBillArr).filter(o-> !o.getString("ticketstatus").equals("destroy")|| !o.getString("backflag").equals("1")).toArray(DynamicObject[]::new);
            // When every record is filtered out, the caller gets one result with success false and
            // no bill id, code or message.
            if (finalPayEleBillArr.length == 0){
                logger.info("PayEleBillStorageService.storage finalPayEleBillArr = {}",finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(false);
                storageResults.add(sr);
                return storageResults;
            }
            // 获取票据id
            Set<Object> billIds = Stream.of(finalPayEleBillArr).map(o -> o.get("sourceid")).collect(Collectors.toSet());
            QFilter billNoQFilter = new QFilter("id", "in", billIds);
            // Only ids are queried here, to check that the bills exist; the full objects are
            // loaded in step 2.
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[] {billNoQFilter});
            if (payBillColl.size() == 0) {
                logger.info("PayEleBillStorageService storage payBillColl.size = {}",finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(false);
                storageResults.add(sr);
                return storageResults;
            }

            // step2：加载应付票据
            DynamicObject[] payBillArr = TmcDataServiceHelper.load(payBillColl.stream().map(o -> o.getLong("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));

            // On duplicate ids the merge function keeps the first loaded object.
            Map<Object, DynamicObject> payBillMap = Stream.of(payBillArr).collect(Collectors.toMap(o -> o.get("id"), Function.identity(), (k1, k2) -> k1));

            for (DynamicObject eleRecDraftBill : finalPayEleBillArr) {

                // An electronic bill whose sourceid has no payable bill is skipped without adding
                // a result, so the returned list can be shorter than the input.
                DynamicObject payableBill = payBillMap.get(eleRecDraftBill.get("sourceid"));

                if (payableBill != null) {
                    // step3： 应付票据要素赋值
                    buildPayableBill(payableBill, eleRecDraftBill);
                    //step 4 获取锁
                    String billIdStr = payableBill.getPkValue() == null ? "" : payableBill.getPkValue().toString();
                    try {
                        boolean isLock = MutexServiceHelper.request(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                        //step 5 保存应付票据
                        StorageResult sr = new StorageResult();
                        if (isLock) {
                            // The save comes before drawbillsave so the operation works on the
                            // already updated fields.
                            TmcDataServiceHelper.save(new DynamicObject[]{payableBill});
                            sr.setSuccess(true);
                            sr.setBillId(payableBill.getLong("id"));
                            sr.setBillNo(payableBill.getString("billno"));
                            storageResults.add(sr);
                            //入库并开票逻辑处理
                            boolean grdBag = eleRecDraftBill.getBoolean("grdbag");

                            // 电票操作状态——交易成功
                            boolean isTransSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(eleRecDraftBill.getString("ebstatus"));
                            // grdbag, which is also copied to issplit, decides which status counts
                            // as finished: split-package bills need note status CS03 and
                            // circulation status TF0301, others need ticket status INVOICESIGNED.
                            if (grdBag) {
                                // 票据状态和流通状态均已完成
                                boolean isFinishStatus = EleDraftNoteStatusEnum.CS03.getValue().equalsIgnoreCase(eleRecDraftBill.getString("notestatus"))
                                        && EleDraftCirStatusEnum.TF0301.getValue().equalsIgnoreCase(eleRecDraftBill.getString("cirstatus"));

                                if (isTransSuccess && isFinishStatus) {
                                    OperateOption operateOption = OperateOption.create();
                                    // The inner/outer flag reaches the operation as the string
                                    // "true" or "false".
                                    operateOption.setVariableValue("isInnerBill", String.valueOf(isInnerBill));
                                    TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill}, operateOption);
                                }
                            } else {
                                // 判断交易成功并且票据状态已出票签收
                                boolean isFinishStatus = EleDraftBillStatusEnum.INVOICESIGNED.getValue().equalsIgnoreCase(eleRecDraftBill.getString("ticketstatus"));

                                if (isTransSuccess && isFinishStatus) {
                                    OperateOption operateOption = OperateOption.create();
                                    operateOption.setVariableValue("isInnerBill", String.valueOf(isInnerBill));
                                    TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill}, operateOption);
                                }
                            }
                        } else {
                            sr.setSuccess(false);
                            sr.setBillId(ObjectUtils.isEmpty(billIdStr) ? 0L : Long.parseLong(billIdStr));
                            sr.setErrCode("BILL_MUTEX_LOCK");
                            sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0", "tmc-cdm-business"));
                            storageResults.add(sr);
                        }
                    } catch (Exception e) {
                        logger.error(e);
                        // Rethrowing ends the loop: payable bills saved earlier stay saved, and
                        // the results collected so far are not returned.
                        throw e;
                    } finally {
                        // The release runs for every bill that reached the try, including those
                        // whose request returned false.
                        MutexServiceHelper.release(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);

                    }
                }
            }
            return storageResults;
        } catch (Exception e) {
            logger.error(e);
            // Exceptions from the inner block are logged there and again here before they
            // propagate to the caller.
            throw e;
        }

    }

    /**
     * Only sets fields on the in-memory payable bill; persisting them is left to the save in
     * storage. modifytime is set to the current time.
     */
    private static void buildPayableBill(DynamicObject payBill, DynamicObject eleRecDraftBill) {
        payBill.set("modifytime", new Date());
        logger.info("应付票据同步：电票票据状态="+eleRecDraftBill.getString("ticketstatus")+",电票操作状态="+eleRecDraftBill.getString("ebstatus"));
        //票据交易状态
        payBill.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
        logger.info("应付票据同步：票据交易状态更新成功");
        // 是否拆包
        payBill.set("issplit", eleRecDraftBill.get("grdbag"));
        // 子票区间
        String subRange = eleRecDraftBill.getString("subrange");
        payBill.set("subbillrange", subRange);
        // 起始标志
        if(EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
            long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
            long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
            payBill.set("subbillstartflag", subBillStartFlag);
            payBill.set("subbillendflag", subBillEndFlag);
            payBill.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1);// 子票数量
        }
        // 电票状态
        payBill.set("eledraftstatus", eleRecDraftBill.get("ticketstatus"));
        // 电票非保证金状态
        payBill.set("eledraftstatusnew", eleRecDraftBill.get("notestatus"));
        //电票流通状态
        payBill.set("elccirculatestatus", eleRecDraftBill.get("cirstatus"));
        // 票据号码
        payBill.set("draftbillno", eleRecDraftBill.get("billno"));
        // 承兑日期
        payBill.set("acceptdate", eleRecDraftBill.get("promisedate"));

        // The electronic bill's uniquecode becomes the payable bill's identity code.
        payBill.set("billidentitycode",eleRecDraftBill.get("uniquecode"));

    }

    /**
     * Maps the bank status code to the trade status: BANK_SUCCESS gives "success", BANK_FAIL gives
     * "failing", and any other code gives "handleing". A null ebstatus makes the String switch
     * throw NullPointerException.
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        switch (ebstatus) {
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            default:
                return "handleing";
        }
    }

}
