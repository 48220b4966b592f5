/*
 * Connects electronic draft bill records to the bank-facing EB services. Each public method locks
 * the records it touches through MutexServiceHelper, builds services through EBServiceFactory,
 * runs them on an executor from EBServiceExecutorFactory and gathers every NoteResult into one
 * returned list. Bill-level calls share one lock scope on cdm_electronicbill, so a sync and an
 * operation on the same bill exclude each other. Account-wide queries lock bd_accountbanks records
 * instead, and the allocation flow locks cdm_draftbillf7 records. Records that cannot be locked
 * are skipped and reported as ERROR results carrying their number, and every lock that is taken is
 * released in a finally block.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.business.service.MulThreadQueryHoldHelper;
import kd.tmc.cdm.business.service.allocation.EBDraftAllocarionService;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EBServiceFacadeImpl implements IEBServiceFacade {

    /**
     * Operation keys passed to MutexServiceHelper; a lock is scoped by entity name plus this key,
     * so two calls conflict only when both match.
     */
    private static final String OP_DODRAFTALLOCATIONSERVICE = "doDraftAllocationService";
    /**
     * Shared by every bill-level method through batchLockRequest, which makes syncs and operations
     * on the same electronic bill mutually exclusive.
     */
    private static final String ELE_DRAFT_BILL_OP_SYNC = "eleDraftBillOpSync";
    /**
     * Lock key used for bank account records during both account-wide draft queries, so those two
     * methods block each other on the same account.
     */
    private static final String QUERY_ELE_DRAFT_BILL = "queryEleDraftBill";

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * Syncs bills by whole batch rather than by the ids given. Each group's batch is re-queried
     * from the database so that bills sharing the batch sequence are included even if they were
     * not passed in. A batch is sent only when every bill in it is locked; otherwise it is
     * skipped, and only the lock-failure errors from batchLockRequest report it.
     */
    @Override
    public List<NoteResult> draftBillSync(List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>(8);
        try {

            Map<Object, List<DynamicObject>> groupMap = syncGroupingByFields(draftIdList);
            logger.info("EBServiceFacadeImpl.draftBillSync groupMap size = {}", groupMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : groupMap.entrySet()) {
                // groupingBy never produces an empty list, so the first bill of a group is always
                // present, and its four fields are exactly the ones that make up the group key.
                String batchSeqId = groupDynamicObject.getValue().get(0).getString("batchseqid");
                String tradeType = groupDynamicObject.getValue().get(0).getString("tradetype");
                String applicantAccText = groupDynamicObject.getValue().get(0).getString("applicantacctext");
                String draftType = groupDynamicObject.getValue().get(0).getString("drafttype");
                //相同批序号的单据
                QFilter eleRecFilter = new QFilter("batchseqid", QCP.equals, batchSeqId)
                        .and(new QFilter("tradetype", QCP.equals, tradeType))
                        .and(new QFilter("applicantacctext", QCP.equals, applicantAccText))
                        .and(new QFilter("drafttype", QCP.equals, draftType));
                // The result can contain more ids than the group itself. For example, if the input
                // holds one bill of a three-bill batch, all three ids are locked and synced.
                DynamicObjectCollection sameBatchSeqIdEleBills = QueryServiceHelper.query("cdm_electronicbill", "id", new QFilter[]{eleRecFilter});
                List<Long> sameBatchSeqIds = sameBatchSeqIdEleBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                logger.info("EBServiceFacadeImpl.draftBillSync batchSeqId = {},sameBatchSeqIds = {},sameBatchSeqIdEleBills.size = {}",
                        batchSeqId, sameBatchSeqIds.toString(), sameBatchSeqIdEleBills.size());
                //检测锁加锁
                List<Long> lockSuccessIds = batchLockRequest(sameBatchSeqIds, resultList);
                try {
                    // All-or-nothing check: if even one bill of the batch is held elsewhere, the
                    // whole batch is skipped, so a batch is never partly synced.
                    if (sameBatchSeqIds.size() == lockSuccessIds.size()) {
                        DynamicObject[] successLockEleBills = BusinessDataServiceHelper.load(sameBatchSeqIds.toArray(),
                                EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                        IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                        IEBService<List<NoteResult>> service = EBServiceFactory.getQueryEleService(Arrays.asList(successLockEleBills));
                        List<NoteResult> res = executor.execute(service);
                        resultList.addAll(res);
                    } else {
                        logger.info("EBServiceFacadeImpl.draftBillSync batchLockRequest fail batchSeqId = {},lockSuccessIds.size = {},lockSuccessIds = {}",
                                batchSeqId, lockSuccessIds.size(), lockSuccessIds.toString());
                    }
                } catch (Exception e) {
                    logger.error("EBServiceFacadeImpl.draftBillSync executor.execute exception：", e);
                    // The rethrown exception reaches the outer catch as well, so it is logged
                    // twice before it leaves the method.
                    throw e;
                } finally {
                    //释放锁
                    batchReleaseRequest(lockSuccessIds);
                }

            }

            logger.info("EBServiceFacadeImpl.draftBillSync executor.execute done");
            return resultList;
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillSync exception：", ex);
            throw ex;
        }
    }

    /**
     * Unlike draftBillSync, this locks the given ids up front and then groups only the locked
     * ones. It does not widen the set to whole batches, and it syncs whatever part of a group it
     * could lock.
     */
    @Override
    public List<NoteResult> draftPayBillSync(List<Long> draftIdList) {
        logger.info("draftPayBillSync ====  startTime : {}", System.currentTimeMillis());
        List<NoteResult> resultList = new ArrayList<>();
        //检测锁加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                // Returning here still runs the finally block, which releases an empty list and so
                // does nothing.
                return resultList;
            }
            Map<Object, List<DynamicObject>> objMap = syncGroupingByFields(lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftPayBillSync objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                // One pay-side query service per group built by syncGroupingByFields, meaning per
                // batch, account, trade type and draft type.
                IEBService<List<NoteResult>> service = EBServiceFactory.getPayQueryEleService(groupDynamicObject.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchReleaseRequest(lockSuccessIds);
        }
        // The end time is logged only on the normal path. The early return and the exception path
        // skip it.
        logger.info("draftPayBillSync ====  endTime : {}", System.currentTimeMillis());
        return resultList;
    }

    /**
     * Queries bank-held drafts for each locked account. It runs one query chain per combination of
     * interface type, status, account, currency and draft type. For example, one interface entry
     * with 2 statuses, 3 accounts of one currency each and 2 draft types gives 2×3×1×2 = 12
     * chains. Accounts that cannot be locked get ERROR results instead.
     */
    @Override
    public List<NoteResult> queryDraftBill(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList, Date startDate, Date endDate, String querySignal) {
        logger.info("EBServiceFacadeImpl.queryDraftBill param = {}", draftTypeList.toString() + "_" + interfaceTypeMap.toString()
                + "_" + accountIdList.toString());
        List<NoteResult> resultList = new LinkedList<>();
        //加锁
        List<String> requestIds = new LinkedList<>();
        //加锁失败的数据
        List<Long> requestFailIds = new LinkedList<>();
        // The map keys are account ids as strings. Locked keys go to requestIds for release, and
        // failed keys are parsed back to Long for the error lookup.
        Map<String, Boolean> request = batchBankAccountLock(accountIdList);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }

            logger.info("EBServiceFacadeImpl.queryDraftBill batchBankAccountLock requestIds size = {}", requestIds.size());

            //组装加锁失败的信息
            if (!requestFailIds.isEmpty()) {
                // Failed accounts are looked up only to get their number, which the mutex error
                // message shows. Each failed account yields one ERROR result keyed by the account
                // id.
                QFilter failIdQF = new QFilter("id", QCP.in, requestFailIds);
                DynamicObjectCollection failDatas = QueryServiceHelper.query(
                        "bd_accountbanks",
                        "id, number",
                        failIdQF.toArray());
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDatas) {
                    NoteResult result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                    result.setBillId(data.getLong("id"));
                    resultList.add(result);

                }
            }

            //遍历接口查询数据
            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            // With nothing locked, only the lock-failure errors are returned. The finally block
            // still releases the empty requestIds list.
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }

            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountbanks"));

            // Declared outside the loops, so after each chain res holds the result of that chain's
            // last executed call. deleteWrongEleDraftCaseQueryHoldError inspects that value.
            IEBService<List<NoteResult>> service = null;
            List<NoteResult> res = new ArrayList<>();
            // The map key is passed on as the isNewECDS flag, and its value lists the statuses to
            // query under that interface.
            for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
                String isNewECDS = interfaceType.getKey();
                List<String> statusList = interfaceType.getValue();
                for (String status : statusList) {
                    for (DynamicObject accountBank : objs) {
                        // A set, so an account listing the same currency twice is queried only
                        // once per status and draft type. Entries without base data are ignored.
                        Set<String> currencies = new HashSet<>(2);
                        for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                            DynamicObject curr = currency.getDynamicObject("fbasedataid");
                            if (curr != null) {
                                currencies.add(curr.getString("number"));
                            }
                        }
                        logger.info("EBServiceFacadeImpl.queryDraftBill currencies{}", currencies.toString());
                        for (String currencyNumber : currencies) {
                            for (String draftType : draftTypeList) {
                                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                                eleDraftBillQueryInfo.setObj(accountBank);
                                eleDraftBillQueryInfo.setStatus(status);
                                eleDraftBillQueryInfo.setCurrencyNumber(currencyNumber);
                                eleDraftBillQueryInfo.setDraftType(draftType);
                                eleDraftBillQueryInfo.setStartDate(startDate);
                                eleDraftBillQueryInfo.setEndDate(endDate);
                                eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                                eleDraftBillQueryInfo.setBizSubType(querySignal);
                                // Only hold queries get a batch sequence of account id, underscore
                                // and current millis. For account 12345 it starts with "12345_".
                                // deleteWrongEleDraftCaseQueryHoldError later uses it to find the
                                // drafts this chain created.
                                if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
                                    eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + System.currentTimeMillis());
                                }
                                //是否新接口
                                eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);

                                if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
                                    service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                    // The first page is fetched before paging is chosen, because
                                    // the total page count and the allowed concurrency are read
                                    // from eleDraftBillQueryInfo only after this call has filled
                                    // them.
                                    res = executor.execute(service);
                                    resultList.addAll(res);

                                    int totalPage = eleDraftBillQueryInfo.getTotalPage();
                                    int concurrent = eleDraftBillQueryInfo.getConcurrent();
                                    // Parallel paging is used only when there is more than one
                                    // page and concurrency above one is allowed. Otherwise the
                                    // remaining pages are fetched one by one.
                                    if (totalPage > 1 && concurrent > 1 ){
                                        //多线程方式
                                        MulThreadQueryHoldHelper.batchRunQuerySchedule(eleDraftBillQueryInfo, executor, service, resultList);
                                    }else {
                                        //循环下一页
                                        int pageSize = getConfigPageSize();
                                        // Nothing in the loop body changes the info object
                                        // directly, so the loop ends only when a service call
                                        // changes its keep flag from "0" or moves the page number
                                        // past the configured maximum. With the default of 200, at
                                        // most pages up to 200 are requested.
                                        while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                            service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                            res = executor.execute(service);
                                            resultList.addAll(res);
                                        }
                                    }

                                } else {
                                    //循环下一页
                                    int pageSize = getConfigPageSize();
                                    // For non-hold queries, no page is fetched beforehand, so the
                                    // first page is also requested inside this loop, under the
                                    // same keep-flag and page-limit rules.
                                    while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                        service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                        res = executor.execute(service);
                                        resultList.addAll(res);
                                    }
                                }

                                logger.info("EBServiceFacadeImpl.queryDraftBill loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",
                                        eleDraftBillQueryInfo.getKeepFlag(), eleDraftBillQueryInfo.getAcct());

                                // Called for every chain. It acts only for hold queries, using
                                // this chain's batch sequence and its last res.
                                deleteWrongEleDraftCaseQueryHoldError(querySignal, res, accountBank, eleDraftBillQueryInfo);

                            }
                        }
                    }


                }
            }

        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBill exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchBankAccountRelease(requestIds);
        }

        return resultList;
    }

    /**
     * Cleans up after a failed hold query. If the chain's last call returned exactly one result
     * and that result is an ERROR, it deletes the receivable drafts tagged with this chain's batch
     * sequence for this account that have sourceid 0 and no query draft type. Any other signal, an
     * empty or multi-result res, or a non-error status leaves the data untouched.
     */
    public void deleteWrongEleDraftCaseQueryHoldError(String querySignal, List<NoteResult> res, DynamicObject accountBank, EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        //如果是持票查询，不为空只有一条
        if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
            if (EmptyUtil.isNoEmpty(res) && res.size() == 1) {
                NoteResult noteResult = res.get(0);
                EBResultStatusCode statusCode = noteResult.getStatusCode();
                String errMsg = noteResult.getErrMsg();
                logger.info("EBServiceFacadeImpl.queryDraftBill loop end：statusCode {},errMsg = {}", statusCode, errMsg);
                //查询返回错误时，删除本批次查询产生的电票
                if (EBResultStatusCode.ERROR.equals(statusCode)) {
                    //可以通过sourceid 为0 和 querybatchseq 来删除的地方
                    DynamicObjectCollection eleDraftColl = QueryServiceHelper.query("cdm_electronicbill", "id,querydrafttype",
                            new QFilter[]{new QFilter("sourceid", QCP.equals, 0L),
                                    new QFilter("querybatchseq", QCP.equals, eleDraftBillQueryInfo.getQueryBatchSeq()),
                                    new QFilter("rptype", QCP.equals, "receivebill"),
                                    new QFilter("conectno", QCP.equals, accountBank.getString("number"))});

                    //删除不符合 情况的票据 //查询类型为空
                    Set<Long> needDeleteEleDraftSet = eleDraftColl.stream().filter(e -> EmptyUtil.isEmpty(e.getString("querydrafttype")))
                            .map(e -> e.getLong("id")).collect(Collectors.toSet());
                    // Deletion runs only when something matched, so no delete call is made with an
                    // empty id set.
                    if (EmptyUtil.isNoEmpty(needDeleteEleDraftSet)) {
                        logger.info("EBServiceFacadeImpl.queryDraftBill loop error end：delete size {}", needDeleteEleDraftSet.size());
                        DeleteServiceHelper.delete("cdm_electronicbill", new QFilter[]{
                                new QFilter("id", QCP.in, needDeleteEleDraftSet)});
                    }
                }
            }
        }
    }

    /**
     * Sends a receivable-side operation to the bank for the locked bills. The bills are grouped so
     * that each service call covers bills of one account and draft type. For sign-in and sign-in
     * reject, the grouping also splits by transaction type.
     */
    @Override
    public List<NoteResult> draftBillOp(String op, List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        //检测锁加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {

            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }

            Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op, lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                // The operation's sub-business type is looked up again for every group. The op
                // string must match an ElcDraftBillOpEnum value for getByValue to yield a usable
                // entry.
                IEBService<List<NoteResult>> service = EBServiceFactory.getNoteReceOpServie(ElcDraftBillOpEnum.getByValue(op).getSubBizType(), groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }


        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillOp exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchReleaseRequest(lockSuccessIds);
        }


        return resultList;
    }

    /**
     * Refreshes each locked bill on its own: one info-by-note-number query per bill, with the
     * bill's own conectno as the account.
     */
    @Override
    public List<NoteResult> queryDraftBillByIds(List<Long> ids) {
        List<NoteResult> resultList = new ArrayList<>();
        //检测锁加锁
        List<Long> lockSuccessIds = batchLockRequest(ids, resultList);
        try {

            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }

            DynamicObject[] electDraftBills = BusinessDataServiceHelper.load(lockSuccessIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            for (DynamicObject electDraftBill : electDraftBills) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                String accountBank = electDraftBill.getString("conectno");
                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                eleDraftBillQueryInfo.setObj(electDraftBill);
                eleDraftBillQueryInfo.setAcct(accountBank);
                // Fixed sub-type "info", unlike queryDraftBill, which passes the caller's query
                // signal.
                eleDraftBillQueryInfo.setBizSubType("info");
                IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoByNoteNo(eleDraftBillQueryInfo);
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }

        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }

    /**
     * Same lock, group and execute flow as draftBillOp, but it builds pay-side services. Here the
     * sub-business type is resolved once before the loop and shared by all groups.
     */
    @Override
    public List<NoteResult> draftPayBillOp(String op, List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        //检测锁加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            // Resolved inside the try block, so if this lookup fails, the finally block still
            // releases the locks taken above.
            String subBizType = ElcDraftBillOpEnum.getByValue(op).getSubBizType();
            Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op, lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftPayBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                IEBService<List<NoteResult>> service = EBServiceFactory.getPayNoteRecOpService(subBizType, groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillOp exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }

    /**
     * Runs one discount-calculation service over the whole list in a single call, without taking
     * any locks. The executor's result is returned as is.
     */
    @Override
    public List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
        List<EleBillDiscountCalDetail> result;
        try {
            IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
            IEBService<List<EleBillDiscountCalDetail>> service = EBServiceFactory.getDraftBillDiscountCalResult(eleBills);
            result = executor.execute(service);
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.getDraftBillDiscountCalResult exception：", ex);
            throw ex;
        }
        return result;
    }

    /**
     * 电子票据分摊业务
     *
     * @param paybill 付款单
     * @return 是否成功及各票据的处理结果
     */
    @Override
    public Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject paybill) {
        // Sized zero because this list usually holds only lock-failure errors. It is also the
        // right side of the default FALSE result returned when nothing could be locked.
        List<NoteResult> resultList = new ArrayList<>(0);
        Pair<Boolean, List<NoteResult>> result = Pair.of(Boolean.FALSE, resultList);
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // Only draft entries that have base data and whose receive/pay type is receivable take
        // part. Their ids are collected as strings for the mutex call.
        List<String> idLists = paybill.getDynamicObjectCollection("draftbill").stream()
                .filter(f -> f.getDynamicObject("fbasedataid") != null)
                .filter(f -> StringUtils.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue(), f.getDynamicObject("fbasedataid").getString("rptype")))
                .map(map -> map.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        //对所有参与 的票据加锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idLists, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                if (entry.getValue()) {
                    requestIds.add(entry.getKey());
                } else {
                    requestFailIds.add(entry.getKey());
                }
            }

            if (requestFailIds.size() > 0) {
                // Failed drafts are loaded in full so that the error message can show each one's
                // bill number.
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                // With no locked drafts, this returns FALSE together with any lock-failure errors,
                // and the service is never called.
                return result;
            }

            Pair<Boolean, List<NoteResult>> serviceResult = EBDraftAllocarionService.getInstance().autoService(paybill, requestDatas);
            // The lock-failure errors are appended to the service's own result list, so the caller
            // sees both in one list. This requires the list returned by autoService to accept
            // additions.
            serviceResult.getRight().addAll(resultList);
            result = serviceResult;
        } finally {
            //释放锁
            MutexServiceHelper.batchRelease(requestIds, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        }
        return result;
    }

    /**
     * Hold query for statement import. It uses the same account locking and error reporting as
     * queryDraftBill, but it queries only CNY currencies, sends no date range, and tags each query
     * with the import's business date, organisation, account and currency id. Afterwards it never
     * deletes drafts.
     */
    @Override
    public List<NoteResult> queryDraftBillByImportBankData(List<String> draftTypeList, Map<String,
            List<String>> interfaceTypeMap, List<Long> accountIdList, boolean isFromImportBankData,
                                                           Date dataDate, String bizTypeStr, long orgId) {
        logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData param = {}", draftTypeList.toString() + "_" + interfaceTypeMap.toString()
                + "_" + accountIdList.toString());
        List<NoteResult> resultList = new LinkedList<>();
        // Captured once, so every query for the same account in this call shares one batch
        // sequence, no matter which status or draft type it covers.
        long queryTime = System.currentTimeMillis();
        //加锁
        List<String> requestIds = new LinkedList<>();
        //加锁失败的数据
        List<Long> requestFailIds = new LinkedList<>();
        Map<String, Boolean> request = batchBankAccountLock(accountIdList);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }

            logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData batchBankAccountLock requestIds size = {}", requestIds.size());

            //组装加锁失败的信息
            if (!requestFailIds.isEmpty()) {
                QFilter failIdQF = new QFilter("id", QCP.in, requestFailIds);
                DynamicObjectCollection failDatas = QueryServiceHelper.query(
                        "bd_accountbanks",
                        "id, number",
                        failIdQF.toArray());
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDatas) {
                    NoteResult result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                    result.setBillId(data.getLong("id"));
                    resultList.add(result);

                }
            }

            //遍历接口查询数据
            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }

            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountbanks"));

            IEBService<List<NoteResult>> service = null;
            for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
                String isNewECDS = interfaceType.getKey();
                List<String> statusList = interfaceType.getValue();
                for (String status : statusList) {
                    for (DynamicObject accountBank : objs) {
                        Set<String> currencies = new HashSet<>(2);
                        Set<Long> currenyIdSet = new HashSet<>(2);
                        for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                            DynamicObject curr = currency.getDynamicObject("fbasedataid");
                            // Currency numbers are matched against CNY ignoring case. An account
                            // without CNY yields an empty set and is skipped.
                            if (curr != null && "CNY".equalsIgnoreCase(curr.getString("number"))) {
                                currencies.add(curr.getString("number"));
                                currenyIdSet.add(curr.getLong("id"));
                            }
                        }
                        logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData currencies{}", currencies.toString());
                        // The loop runs over currency ids, so two CNY entries with different ids
                        // would produce two query chains. The currency number is fixed to "CNY"
                        // either way.
                        for (Long currencyId : currenyIdSet) {
                            for (String draftType : draftTypeList) {
                                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                                eleDraftBillQueryInfo.setObj(accountBank);
                                eleDraftBillQueryInfo.setStatus(status);
                                eleDraftBillQueryInfo.setCurrencyNumber("CNY");
                                eleDraftBillQueryInfo.setDraftType(draftType);
                                eleDraftBillQueryInfo.setStartDate(null);
                                eleDraftBillQueryInfo.setEndDate(null);
                                //来源导入银行流水
                                eleDraftBillQueryInfo.setFromBankImport(isFromImportBankData);
                                eleDraftBillQueryInfo.setDraftBillType(bizTypeStr);
                                eleDraftBillQueryInfo.setBizDate(dataDate);
                                eleDraftBillQueryInfo.setOrgId(orgId);
                                eleDraftBillQueryInfo.setAccountId(accountBank.getLong("id"));
                                eleDraftBillQueryInfo.setCurrencyId(currencyId);
                                eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                                // Always a hold query, whatever bizTypeStr is. bizTypeStr goes
                                // into the draft bill type instead.
                                eleDraftBillQueryInfo.setBizSubType(EleDraftExistCatEnum.HOLD.getValue());
                                eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + queryTime);
                                //是否新接口
                                eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);
                                service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                List<NoteResult> res = executor.execute(service);
                                resultList.addAll(res);
                                // Both values are read after the first call has filled them, as in
                                // queryDraftBill. They decide between parallel and sequential
                                // paging.
                                int totalPage = eleDraftBillQueryInfo.getTotalPage();
                                int concurrent = eleDraftBillQueryInfo.getConcurrent();
                                if (totalPage > 1 && concurrent > 1){
                                    //多线程方式
                                    MulThreadQueryHoldHelper.batchRunQuerySchedule(eleDraftBillQueryInfo, executor, service, resultList);
                                }else {
                                    //循环下一页
                                    int pageSize = getConfigPageSize();
                                    // This loop ends only when a service call clears the keep flag
                                    // or moves the page number past the configured maximum.
                                    while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                        service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                        res = executor.execute(service);
                                        resultList.addAll(res);
                                    }
                                }

                                logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",
                                        eleDraftBillQueryInfo.getKeepFlag(), eleDraftBillQueryInfo.getAcct());
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBillByImportBankData exception：", ex);
            throw ex;
        } finally {
            //释放锁
            batchBankAccountRelease(requestIds);
        }
        return resultList;
    }

    /**
     * Locks the given bill ids under the shared bill-level key. For each id that fails, it appends
     * an ERROR result with that bill's number to the caller's resultList. It returns the locked
     * ids in input order. For example, input [3, 1, 2] with locks granted on 1 and 3 returns [3,
     * 1].
     */
    private List<Long> batchLockRequest(List<Long> draftIdList, List<NoteResult> resultList) {
        List<Long> requestFailIds = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue()) {
                requestIds.add(key);
            } else {
                requestFailIds.add(Long.valueOf(key));
            }
        }

        //加锁失败组装错误
        if (requestFailIds.size() > 0) {
            // Failed bills are loaded only to read each one's bill number for the message.
            DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            TmcErrorCode tmcErrorCode  =  new TmcErrorCode();
            for (DynamicObject data : failDataArr) {
                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.ERROR);
                String billno = data.getString("billno");
                result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(billno).getMessage());
                result.setBillId(data.getLong("id"));
                resultList.add(result);
            }
        }

        // Filtering draftIdList instead of returning requestIds keeps the caller's Long ids and
        // their order. Because contains scans requestIds, the cost grows with the product of the
        // two list sizes.
        return draftIdList.stream().filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
    }

    /**
     * Releases only the given ids under the same entity and key used by batchLockRequest. Callers
     * pass only what they actually locked.
     */
    private void batchReleaseRequest(List<Long> requestIds) {
        List<String> idLists = requestIds.stream().map(String::valueOf).collect(Collectors.toList());
        MutexServiceHelper.batchRelease(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
    }

    /**
     * The ids passed here are bank account ids, not draft ids. The returned map shows per account
     * id string whether its lock was granted.
     */
    private Map<String, Boolean> batchBankAccountLock(List<Long> draftIdList) {
        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        return MutexServiceHelper.batchRequestWithLostTime(idLists, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }

    /**
     * Takes the string keys exactly as the lock map returned them, so they match what was locked.
     */
    private void batchBankAccountRelease(List<String> requestIds) {
        MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }

    /**
     * Loads the bills and groups them by a string key. For example, account "A1" with draft type
     * "T" gives "A1_T", or "A1_T_X" for sign-in operations whose transaction type is "X". Each map
     * entry becomes one service call.
     */
    private Map<Object, List<DynamicObject>> opGroupingByFields(String op, List<Long> requestDatas) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op)) {
            return Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")
                    + "_" + o.getString("drafttype") + "_" + o.getString("trantype")));
        } else {
            return Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")
                    + "_" + o.getString("drafttype")));
        }

    }

    /**
     * Groups by batch sequence, account, trade type and draft type, joined with underscores. Bills
     * differing in any of these fields go to separate service calls.
     */
    private Map<Object, List<DynamicObject>> syncGroupingByFields(List<Long> requestDatas) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        return Arrays.stream(objs).collect(Collectors.groupingBy(o -> {
            return o.getString("batchseqid") + "_" + o.getString("applicantacctext") + "_" +
                    o.getString("tradetype") + "_" + o.getString("drafttype");

        }));
    }

    /**
     * Reads the maximum page number for sequential paging from the enabled config record. It
     * defaults to 200 when no enabled record exists or its value is empty. A value that is not an
     * integer makes Integer.parseInt throw NumberFormatException.
     */
    private int getConfigPageSize() {
        QFilter payWriteNumber = new QFilter("number", QCP.equals, "tmc.cdm.elecbill.pagesize");
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config",
                "configvalue",
                new QFilter[]{payWriteNumber, enable});
        if (conFig == null || "".equals(conFig.getString("configvalue")))
            return 200;
        return Integer.parseInt(conFig.getString("configvalue"));
    }

}
