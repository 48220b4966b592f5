/*
 * Splits an in-hand electronic draft query into page ranges, runs one task per range on a
 * per-tenant thread pool, and blocks on a shared latch until every task has counted down. Each
 * task appends its page results to the caller's list while holding a lock on that list. After all
 * tasks finish, and only for the hold sub-type, two steps run inside one new transaction. First,
 * bills tagged with this query batch are marked as held and the other held bills of the same
 * accounts become history-held. Then the batch's bills are grouped by company and passed to
 * RecEleBillStorageService. If either step fails, the outer transaction is marked for rollback and
 * the error is logged rather than rethrown.
 */
package kd.tmc.cdm.business.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

/**
 * All members are static; the only shared mutable state is the per-tenant pool map.
 */
public class MulThreadQueryHoldHelper {

    private static final Log logger = LogFactory.getLog(MulThreadQueryHoldHelper.class);

    /**
     * 多线程分页获取在手票据，全部线程完成后更新在手票据库存数据并存放到电票
     * @param eleDraftBillQueryInfo 获取电票的入参信息
     * @param executor 获取电票的外调执行器
     * @param service 电票外调的处理定义
     * @param resultList 返回存放的列表
     */
    public static void batchRunQuerySchedule(EleDraftBillQueryInfo eleDraftBillQueryInfo,
                                             IEBServiceExecutor executor,
                                             IEBService<List<NoteResult>> service,
                                             List<NoteResult> resultList) {
        try {
            logger.info("\u5f00\u59cb\u5e76\u53d1\u83b7\u53d6\u5728\u624b\u7968\u636e\uff1a"+ System.currentTimeMillis());
            // A requested concurrency of 0, 1, or more than the processor count falls back to the
            // processor count. For example, on an 8-core host a request of 4 stays 4, while 1 or
            // 16 becomes 8.
            int concurrent = eleDraftBillQueryInfo.getConcurrent();
            int coreTreadCount = Runtime.getRuntime().availableProcessors();
            if (concurrent <= 1 || concurrent > coreTreadCount) {
                concurrent = coreTreadCount;
            }
            //本次执行的总分页
            int totalPage = eleDraftBillQueryInfo.getTotalPage();
            //计算每个线程的任务量，向上取整
            int concurrentPages = (int) Math.ceil((double) totalPage / (double) concurrent);
            //倒计数器，每个线程一个计数
            CountDownLatch latch = new CountDownLatch(concurrent);
            // The latch count equals the number of tasks submitted below, so await returns only
            // after every task has counted down.
            logger.info(Thread.currentThread().getName() + ",concurrent = " + concurrent + "; \u672c\u6b21\u6267\u884c\u7684\u603b\u9875\u6570 \uff1a"+ totalPage);
            // Pools are reused per tenant, so repeated queries from one tenant share the same
            // threads.
            ExecutorService executorService = getExecutorService();
            for (int i = 0; i < concurrent; i++) {
                // Each task gets its own copy of the query info because its loop reads and
                // advances the page cursor on that object, so tasks must not share one instance.
                EleDraftBillQueryInfo mulEleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                mulEleDraftBillQueryInfo.setObj(eleDraftBillQueryInfo.getObj());
                mulEleDraftBillQueryInfo.setStatus(eleDraftBillQueryInfo.getStatus());
                mulEleDraftBillQueryInfo.setCurrencyNumber(eleDraftBillQueryInfo.getCurrencyNumber());
                mulEleDraftBillQueryInfo.setDraftType(eleDraftBillQueryInfo.getDraftType());
                mulEleDraftBillQueryInfo.setStartDate(eleDraftBillQueryInfo.getStartDate());
                mulEleDraftBillQueryInfo.setEndDate(eleDraftBillQueryInfo.getEndDate());
                mulEleDraftBillQueryInfo.setAcct(eleDraftBillQueryInfo.getAcct());
                mulEleDraftBillQueryInfo.setBizSubType(eleDraftBillQueryInfo.getBizSubType());
                mulEleDraftBillQueryInfo.setQueryBatchSeq(eleDraftBillQueryInfo.getQueryBatchSeq());
                mulEleDraftBillQueryInfo.setIsNewECDS(eleDraftBillQueryInfo.getIsNewECDS());
                mulEleDraftBillQueryInfo.setConcurrent(concurrent);
                // Ranges start at page 2 and are concurrentPages long. For example, with totalPage
                // 10 and concurrent 3, concurrentPages is ceil(10/3) = 4. Task 0 gets pages 2..5,
                // task 1 gets 6..9, and task 2 gets 10..min(10, 13) = 10.
                mulEleDraftBillQueryInfo.setPageNum(i * concurrentPages + 2);
                mulEleDraftBillQueryInfo.setStartPage(i * concurrentPages + 2);
                int endPage = (i + 1) * concurrentPages + 1;
                // Only the last range is capped at totalPage. If the ranges before it already
                // reach totalPage, its start ends up past its end and that task makes no call.
                if (i == (concurrent - 1)) {
                    endPage = Math.min(eleDraftBillQueryInfo.getTotalPage(), endPage);
                }
                mulEleDraftBillQueryInfo.setEndPage(endPage);
                // The returned Future is not kept, so results and failures reach this method only
                // through resultList and the latch.
                querySchedule(executorService, mulEleDraftBillQueryInfo, executor, service,  resultList, latch);
            }
            // Each task counts down in its finally block, so this returns even if some tasks
            // threw. The latch also makes their additions to resultList visible to this thread.
            latch.await();
            logger.info("\u5e76\u53d1\u83b7\u53d6\u5728\u624b\u7968\u636e\u5b8c\u6210\uff0c \u5f00\u59cb\u6267\u884c\u66f4\u65b0\u5728\u624b\u7968\u636e\u5e93\u5b58\u6570\u636e \uff1a"+ System.currentTimeMillis());
            //同步阻塞返回之后更新在手票据，和将数据存放到电票中
            //更新在手票据为历史在手之后，存放在手票据的数据
            try (TXHandle tx = TX.requiresNew()) {
                // A failure in either step marks this transaction for rollback and is only logged,
                // so the caller returns normally with whatever resultList holds.
                try {
                    // This call opens its own requiresNew transaction, so its saves are handled
                    // separately from the transaction marked for rollback here.
                    updateRemainDataWhenQueryHold(eleDraftBillQueryInfo);
                    storageQueryHoldBill(eleDraftBillQueryInfo);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("MulThreadQueryHoldHelper update or storage Exception:", e);
                }
            }
            logger.info("\u6267\u884c\u66f4\u65b0\u5728\u624b\u7968\u636e\u5e93\u5b58\u6570\u636e\u7ed3\u675f\uff1a"+ System.currentTimeMillis());
        }  catch (InterruptedException e) {
            // An interrupt while waiting on the latch is the only failure this method passes to
            // its caller. It is wrapped in a KDBizException whose message is the stack trace text.
            logger.info("\u8bf7\u6c42\u7ebf\u7a0b\u6c60\u6267\u884c\u5f02\u5e38\uff1a" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (Exception e) {
            // Any other failure, for example while obtaining the pool or submitting tasks, is
            // logged and swallowed.
            logger.error("MulThreadQueryHoldHelper update or storage Exception:", e);
        }
    }

    /**
     * 提交获取电票的分页任务到线程池
     * @param executorService 线程池
     * @param eleDraftBillQueryInfo 本线程的入参
     * @param executor 获取电票的外调执行器
     * @param service 电票外调的处理定义
     * @param resultList 返回存放的列表
     * @param latch 倒计数器
     * @return Future
     */
    private static Future querySchedule(ExecutorService executorService,
                                        EleDraftBillQueryInfo eleDraftBillQueryInfo,
                                        IEBServiceExecutor executor,
                                        IEBService<List<NoteResult>> service,
                                        List<NoteResult> resultList,
                                        CountDownLatch latch) {
        // The executor and service arguments are not handed on; the task obtains its own from the
        // factories.
        QueryHoldScheduleTask task = new QueryHoldScheduleTask(eleDraftBillQueryInfo, resultList, latch);
        return executorService.submit(task);
    }

    /**
     * Keyed by tenant id and filled lazily. Because it is a plain HashMap, every read and write
     * goes through the synchronized block in getExecutorService.
     */
    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();

    /**
     * 获取当前租户的ExecutorService
     * @return ExecutorService
     */
    private static ExecutorService getExecutorService() {
        synchronized (EXECUTOR_MAP) {
            String tenantId = RequestContext.get().getTenantId();
            ExecutorService executorService = EXECUTOR_MAP.get(tenantId);
            if (executorService == null) {
                // The pool name includes the tenant id. Its core and maximum sizes come from the
                // two methods below, and both currently return 5.
                executorService = ThreadPools.newCachedExecutorService("MulThreadQueryHoldHelper" + tenantId, getCoreThreadSize(), getMaxThreadSize());
                EXECUTOR_MAP.put(tenantId, executorService);
            }
            return executorService;
        }
    }

     /**
     * 获取最大线程数
     * @return Integer
     */
    private static int getMaxThreadSize() {
        int maxThreadCount =5;
        if (maxThreadCount <= 0) {
            maxThreadCount = 8;
        }
        logger.info("\u6700\u5927\u7ebf\u7a0b\u6570\uff1a" + maxThreadCount);
        return maxThreadCount;
    }

    /**
     * 获取核心线程数
     * @return Integer
     */
    private static int getCoreThreadSize() {
        int coreThreadSize = 5;
        logger.info("\u6838\u5fc3\u7ebf\u7a0b\u6570\uff1a" + coreThreadSize);
        return coreThreadSize;
    }

    /**
     * 将本批次查询到的票据置为在手，其余在手票据更新为历史在手
     * @param eleDraftBillQueryInfo 查询电票的实体信息
     */
    private static void updateRemainDataWhenQueryHold(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        // This does nothing unless bizSubType equals the hold value, ignoring case;
        // storageQueryHoldBill uses the same guard.
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            String queryBatchSeq = eleDraftBillQueryInfo.getQueryBatchSeq();
            String draftType = eleDraftBillQueryInfo.getDraftType();
            String isNewECDS = eleDraftBillQueryInfo.getIsNewECDS();
            // A failed save inside this new transaction marks it for rollback and rethrows. The
            // exception then reaches the caller's catch, which marks the outer transaction as
            // well.
            try (TXHandle tx = TX.requiresNew()) {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                queryBatchSeqFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                // Loads the bills written by this query batch for the same interface type. Draft
                // type is not part of this filter, unlike the loads below.
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill" , "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{queryBatchSeqFilter});
                logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold queryBatchSeq = {},batchHoldDraftBills.length = {},isNewECDS = {}", queryBatchSeq, batchHoldDraftBills.length, isNewECDS);
                // If no bill carries this batch sequence, every held bill of the queried account
                // with the same draft type and interface type is demoted to history-held. For
                // example, an account whose query returned nothing ends up with no held bills.
                if (EmptyUtil.isEmpty(batchHoldDraftBills)) {
                    QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
                    noHoldBillFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                    noHoldBillFilter.and(new QFilter("drafttype", "=", draftType));
                    noHoldBillFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                    DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill" , "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{noHoldBillFilter});
                    // Both branches return, so the per-account pass further down runs only when
                    // the batch found bills.
                    if (noHoldBills.length > 0) {
                        for (DynamicObject noHoldBill : noHoldBills) {
                            noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            noHoldBill.set("modifytime", new Date());
                            noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
                            logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold noHoldBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}", queryBatchSeq, noHoldBill.getString("billno"), isNewECDS, draftType);
                        }
                        TmcDataServiceHelper.save(noHoldBills);
                        logger.info("updateRemainDataWhenQueryHold update hold bill to historyhold bill");
                        return;
                    } else {
                        logger.info("updateRemainDataWhenQueryHold has not hold bill");
                        return;
                    }
                }
                // Every batch bill is set to held unconditionally, which restores bills that an
                // earlier run had demoted.
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                    batchHoldDraftBill.set("modifytime", new Date());
                    batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
                }
                try {
                    // Batch bills are saved before any demotion, so a save failure here stops the
                    // method before other bills are touched.
                    TmcDataServiceHelper.save(batchHoldDraftBills);
                } catch (Exception e) {
                    logger.error("update batchHoldDraftBill data has Exception:", e);
                    tx.markRollback();
                    throw e;
                }
                logger.info("is start to update remain data");
                // Batch bill ids are grouped by connect number so that each account needs one load
                // that excludes its own batch ids.
                Map<String, Set<Long>> mapOfData = new HashMap<>();
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    String connectNo = batchHoldDraftBill.getString("conectno");
                    long billId = batchHoldDraftBill.getLong("id");
                    if (mapOfData.containsKey(connectNo)){
                        mapOfData.get(connectNo).add(billId);
                    } else {
                        Set<Long> idSet =  new HashSet<>();
                        idSet.add(billId);
                        mapOfData.put(connectNo, idSet);
                    }
                }
                for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
                    String connectNo = entry.getKey();
                    Set<Long> idSet = entry.getValue();
                    // For example, if account A has batch ids {1, 2} and held bills 1, 2 and 3 of
                    // the same draft type and interface type, only bill 3 is loaded and set to
                    // history-held.
                    QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=",connectNo);
                    holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=",draftType));
                    holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=",EleDraftExistCatEnum.HOLD.getValue()));
                    holdDraftBillUpdateFilter.and(new QFilter("id", "not in",idSet));
                    holdDraftBillUpdateFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                    DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill" , "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{holdDraftBillUpdateFilter});
                    logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},holdDraftBillUpdateBills.length = {},isNewECDS = {},draftType = {}", queryBatchSeq, holdDraftBillUpdateBills.length, isNewECDS, draftType);
                    if(EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)){
                        for (DynamicObject dynamicObject : holdDraftBillUpdateBills) {
                            dynamicObject.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            dynamicObject.set("modifytime", new Date());
                            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                            logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}", queryBatchSeq, dynamicObject.getString("billno"), isNewECDS, draftType);
                        }
                        try {
                            TmcDataServiceHelper.save(holdDraftBillUpdateBills);
                        } catch (Exception e) {
                            logger.error("update remain data has Exception:", e);
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
                logger.info("update remain end");
            }
        }
    }

    /**
     * 存放查询的在手数据到电票
     * @param eleDraftBillQueryInfo 查询的入参实体
     */
    private static void storageQueryHoldBill(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try {
                String queryBatchSeq = eleDraftBillQueryInfo.getQueryBatchSeq();
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                // Selects by batch sequence alone, with no filter on query type or interface type.
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill" , "id,company", new QFilter[]{queryBatchSeqFilter});
                // Collectors.groupingBy throws NullPointerException if any bill's company is null.
                // That exception is caught below, logged and rethrown.
                Map<DynamicObject, List<DynamicObject>> companyGroupMap = Arrays.stream(batchHoldDraftBills).collect(Collectors.groupingBy(o -> o.getDynamicObject("company")));
                for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
                    List<Long> electBillIds =  dynamicObjectListEntry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // This app parameter is read per company id. Only companies where it is true
                    // have their batch bill ids passed to storage; the others are skipped.
                    boolean isStorageRecBill = (boolean) TmcParameterHelper.getAppParameter(appId, dynamicObjectListEntry.getKey().getLong("id"), "storagerecbill");
                    if (isStorageRecBill){
                        RecEleBillStorageService.storage(electBillIds, dynamicObjectListEntry.getKey());
                    }
                }
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:", e);
                // Rethrowing sends the error to batchRunQuerySchedule's inner catch, which marks
                // the transaction for rollback.
                throw e;
            }
        }
    }
}
