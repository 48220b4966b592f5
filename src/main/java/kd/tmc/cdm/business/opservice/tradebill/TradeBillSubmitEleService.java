/*
 * Marks trade bills and their receivable drafts as being handled for electronic submission, then
 * calls the electronic-bill domain service and rolls statuses back where it fails. process runs
 * first. For each trade bill it flags the receivable drafts, resets the callback flag on their
 * linked cdm_electronic_rec_deal records, flags the header and eligible entries, and decides per
 * entry whether the draft must be split. afterProcess then calls ElcManagerImpl per bill and
 * undoes the header and draft flags on full failure or on an exception. onReturnOperation releases
 * the mutex locks whose ids were handed to the constructor and empties that shared list.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillChangeHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * description: 提交电票处理
 *
 */
public class TradeBillSubmitEleService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TradeBillSubmitEleService.class);
    /**
     * 已加锁的票据id，操作返回时统一释放
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);
    /**
     * Lock type passed to MutexServiceHelper.batchRelease, together with the "tmc-cdm-business"
     * app id, when the locks are released in onReturnOperation.
     */
    public static final String BILLTYPE = "draw";

    /**
     * Extends the base selector with the header, entry and discount-entry fields loaded for this
     * operation.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("transtatus");
        selector.add("bizdate");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("bankacct");
        selector.add("bankcode");
        selector.add("bank");
        selector.add("rate");
        selector.add("discount_days");
        selector.add("interestday");
        selector.add("pledgeetype");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("pledgeenddate");
        selector.add("pledgeetypebase");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("description");
        selector.add("busicontractno");
        selector.add("remarks");
        selector.add("ispaybyagree");
        selector.add("agreerate");
        selector.add("isonlinecalc");
        selector.add("billamt");
        selector.add("currency");
        selector.add("draftbill");
        selector.add("isneedsplit");
        selector.add("isrepaygen");
        selector.add("billlogid");

        selector.add("discountentry");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("recbodyname");
        selector.add("dis_selectbillid");
        selector.add("discountentry.dis_interest");//贴现利息
        selector.add("discountentry.dis_owninterest_bank");//银行内扣利息
        selector.add("discountentry.dis_discamt");//贴现金额
        selector.add("discountentry.invctype");//发票类型
        selector.add("discountentry.invcno");//发票号码
        selector.add("discountentry.invccode");//发票代码
        selector.add("discountentry.invcchkno");//校验码
        selector.add("discountentry.invcamt");//发票金额
        selector.add("discountentry.invcdate");//开票日期
        selector.add("discountentry.dis_roughlyinterest");//预估利息
        selector.add("discount_interest");//贴现利息
        selector.add("owndiscountinterest");//行内利息
        selector.add("entrys.transtatus");//处理状态
        selector.add("settleway");//结算方式
        selector.add("cleartype");//清算方式
        selector.add("discamt");//实收金额
        selector.add("payeetypetext");//收款人类型
        selector.add("oppaccname");
        selector.add("roughly_interest");
        selector.add("e_bankmsg");
        return selector;
    }

    /**
     * Stores the caller's list object itself, so the clear() in onReturnOperation also empties the
     * list the caller holds.
     */
    public TradeBillSubmitEleService(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info(new StringBuilder("TradeBillSubmitEleService.process dataEntities billNos that:").append(Arrays.toString(Arrays.stream(dataEntities).map(o -> o.getString("billno")).toArray())).toString());
        /**
         *提交电票
         */
        for (DynamicObject data : dataEntities) {
            //回调日志
            LockDraftHelper.reCallAddLog(data);
            //补录
            DynamicObject[] receivableBillArr = TradeBillHelper.getReceivableArrByTradeBillArr(new DynamicObject[]{data});
            // Keys entries by their draft's pk so each receivable can find its entry. If two
            // entries name the same draft, the merge function keeps the first one.
            Map<Object, DynamicObject> billIdToBillDyMap = data.getDynamicObjectCollection("entrys").stream().collect(
                    Collectors.toMap(e -> e.getDynamicObject("draftbill").getPkValue(), dy -> dy, (m1, m2) -> m1));
            for (DynamicObject receivableBill : receivableBillArr) {
                DynamicObject entry = billIdToBillDyMap.get(receivableBill.getPkValue());
                // A receivable with no matching entry is not skipped and gets flagged like the
                // rest. Only an entry for which notSubmitEleBill holds keeps its receivable
                // untouched.
                if (EmptyUtil.isNoEmpty(entry)) {
                    if (TradeBillChangeHelper.notSubmitEleBill(entry)) {
                        continue;
                    }
                }
                //更新实体字段
                receivableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
                receivableBill.set("electag", "1");
            }
            logger.info(new StringBuilder("TradeBillSubmitEleService.process receivableBillArr length:").append(receivableBillArr.length).toString());
            // Receivables are saved per trade bill inside the loop, before the header and entries,
            // which are saved once after the loop.
            SaveServiceHelper.save(receivableBillArr);
            //重置电票池中对应电票的回调标识
            Object[] electBillIds = Arrays.stream(receivableBillArr).filter(e -> !ObjectUtils.isEmpty(e.get("sourcebillid")) && e.getLong("sourcebillid") > 0)
                    .map(e -> e.getLong("sourcebillid")).toArray();
            // Only receivables whose sourcebillid is set and greater than 0 contribute ids. With
            // none, the cdm_electronic_rec_deal load and save are skipped entirely.
            if (electBillIds.length > 0) {
                // Loads the linked cdm_electronic_rec_deal records by those ids. Their backflag is
                // set to "0" below and they are saved at once.
                DynamicObject[] electBillArray = TmcDataServiceHelper.load(electBillIds, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                for (DynamicObject dynamicObject : electBillArray) {
                    //如果电票存在修改回调标识为0
                    dynamicObject.set("backflag", "0");
                }
                SaveServiceHelper.save(electBillArray);
                logger.info(new StringBuilder("TradeBillSubmitEleService.process clean empty electBillIds:").append(Arrays.toString(Arrays.stream(electBillArray).map(DataEntityBase::getPkValue).toArray())).toString());
            }
            //修改处理状态
            data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            // Header flags match the values just written to the receivables, so trade bill and
            // drafts show the same handling state.
            data.set("electag", "1");
            //分录修改
            DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                // Entries excluded by notSubmitEleBill keep their current transtatus and
                // isneedsplit.
                if (TradeBillChangeHelper.notSubmitEleBill(entry)) {
                    continue;
                }
                //根据票据当前已用金额计算是否需要拆单
                entry.set("transtatus", DraftTranStatusEnum.HANDLEING.getValue());
                // Reloads the drafts of this trade bill and keys them by id, to read the current
                // usedamount and originalsubbillamount of this entry's draft.
                DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
                Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");
                BigDecimal billamt = entry.getBigDecimal("billamt");
                // No split is needed only when this entry uses exactly what remains on the draft.
                // For example, with original 1000 and used 400, a billamt of 600 gives 1000 and
                // isneedsplit is false. A billamt of 500 gives 900, and isneedsplit is true.
                // compareTo ignores scale, so 1000.00 equals 1000.
                boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                if (isRemainBill) {
                    entry.set("isneedsplit", false);
                } else {
                    entry.set("isneedsplit", true);
                }
            }
        }
        // Persists every trade bill's header and entry changes in one call after all bills are
        // processed.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 提交时需要调用领域接口.处理 电票 相关数据
     * 全部失败时回退单据及票据的处理状态
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("提交电票afterProcess执行。");
        super.afterProcess(dataEntities);
        // Failed results from all bills are gathered here. Their drafts are rolled back after the
        // loop, whether or not the whole bill failed.
        List<NoteResult> rollbackNotes = new ArrayList<>(4);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection dynamicObjects = data.getDynamicObjectCollection("entrys");
            try {
                // A new domain manager is created for each trade bill. It submits the bill, saves
                // the relation and updates electronic-bill status.
                ElcManagerImpl elcManager = new ElcManagerImpl();
                List<NoteResult> noteResults = null;
                //调用电票领域接口，进行实际的业务操作 调用提交电票的方法 保存关系 修改电票状态
                noteResults = elcManager.draftTradeBillToEleRecBill(data);
                //筛选出处理失败的结果
                List<NoteResult> rollbackList = noteResults.stream().filter(o -> !o.getStatusCode().name().equals("SUCCESS"))
                        .collect(Collectors.toList());
                // A result counts as failed when its status code name is anything other than
                // SUCCESS. The bill is rolled back only when failures equal the entry count, for
                // example 3 entries and 3 failures. With partial failure the header keeps its
                // handling state.
                if (dynamicObjects.size() == rollbackList.size()) {
                    //表头状态回退
                    rollbackHead(data);
                    // Copies the success ids, drops this bill's pk and marks the whole operation
                    // unsuccessful, so the bill is not reported as submitted.
                    List<Object> successPkIds = new ArrayList<>(operationResult.getSuccessPkIds());
                    successPkIds.remove(data.getPkValue());
                    operationResult.setSuccessPkIds(successPkIds);
                    operationResult.setSuccess(false);
                    // Keeps the existing errors and appends one error-level entry per failed
                    // result, with the message "billId:errMsg".
                    List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(operationResult.getAllErrorInfo());
                    for (NoteResult noteResult : rollbackList) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                        operateErrorInfoList.add(operateErrorInfo);
                    }
                    operationResult.setAllErrorInfo(operateErrorInfoList);
                }
                // Partial failures are added too, so their individual drafts are reset after the
                // loop.
                rollbackNotes.addAll(rollbackList);
            } catch (Exception e) {
                // On any exception, this bill's header and every entry's draft are rolled back
                // before the KDException is thrown. The throw leaves the method, so later bills
                // and the rollback after the loop do not run.
                rollbackHead(data);
                Object[] pkValues = dynamicObjects.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
                rollbackEntity(pkValues);
                logger.error("TradeBillSubmitEleService.afterProcess exception ", e);
                throw new KDException(e, new ErrorCode("TradeBillSubmitEleServiceException", ResManager.loadKDString("业务处理单【提交电票】时，数据处理异常。", "TradeBillSubmitEleService_2", "tmc-cdm-business", new Object[0])));
            }
        }
        //根据接口回退 电票 ，电票 回退 ,对应的 票据处理状态。
        QFilter qFilter = new QFilter("id", "in", rollbackNotes.stream().map(NoteResult::getBillId).collect(Collectors.toList()));
        // Treats each failed result's billId as a cdm_electronicbill id and reads its sourceid.
        // Non-empty sourceids are then used as the draft ids to roll back.
        DynamicObject[] electBills = TmcDataServiceHelper.load("cdm_electronicbill",
                "id,sourceid", new QFilter[]{qFilter});
        Object[] draftBillIds = Arrays.stream(electBills).filter(o -> !ObjectUtils.isEmpty(o.get("sourceid"))).map(o -> o.get("sourceid")).toArray();
        // Skips the draft rollback when no failed electronic bill has a sourceid.
        if (draftBillIds.length > 0) {
            rollbackEntity(draftBillIds);
        }
        logger.info("提交电票afterProcess执行完成。");
    }

    /**
     * 给票据的处理状态、电票标识字段回退
     */
    private static void rollbackHead(DynamicObject data) {
        // A null or empty trade bill is ignored.
        if (ObjectUtils.isEmpty(data)) {
            return;
        }
        // Uses an empty status and electag "0" as the values meaning "not submitted". The bill is
        // saved immediately, independently of any other save.
        data.set("draftbilltranstatus", "");
        data.set("electag", "0");
        //分录回退
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            entry.set("transtatus", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * 根据接口回退的电票pkid,将对应的草稿电票字段回退.
     */
    private static void rollbackEntity(Object[] recPkValues) {
        // Returns without loading when there is nothing to roll back.
        if (ArrayUtils.isEmpty(recPkValues)) {
            return;
        }
        // Loads the given ids as cdm_draftbillf7 records. It clears their processing status and
        // ebstatus and sets electag back to "0", then saves them in one call.
        DynamicObject[] draftArr = TmcDataServiceHelper.load(recPkValues, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        for (DynamicObject dynamicObject : draftArr) {
            dynamicObject.set("draftbilltranstatus", "");
            dynamicObject.set("ebstatus", "");
            dynamicObject.set("electag", "0");
        }
        SaveServiceHelper.save(draftArr);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // The base handling runs before the locks are released. An empty list returns early
        // without touching the mutex service.
        super.onReturnOperation(e);
        logger.info("TradeBillSubmitEleService onReturnOperation start");
        if (EmptyUtil.isEmpty(successLockDraftIdList)) {
            logger.info("TradeBillSubmitEleService successLockDraftIdList is null");
            return;
        }
        try {
            //释放所有锁
            logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));
            // Releases every recorded lock id in one batch. Any failure is logged and rethrown as
            // a KDBizException.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "tmc-cdm-business", BILLTYPE);
            logger.info("releaseResultMap is:" + SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release lock error is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        } finally {
            // Runs even when the release throws, so the shared list is always emptied and the same
            // ids are not released again.
            successLockDraftIdList.clear();
        }
    }

}
