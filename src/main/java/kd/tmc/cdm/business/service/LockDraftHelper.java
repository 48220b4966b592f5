/*
 * Reserves ("locks") part of a draft bill's amount for business documents and later moves that
 * amount between available, locked and used as the documents are finished, cancelled, deleted,
 * completed or rolled back. The public entry points take a per-draft mutex under the key
 * "cdm_draftbillf7" and load the drafts into an id map. They then check the amount invariants and,
 * inside a transaction, run guarded SQL updates on t_cdm_draftbill and write or update rows of the
 * cdm_draftbill_log ledger. The returned LockResult maps each draft id to its ledger row id;
 * updateBills picks a handler from the operate type, and finish may re-lock drafts flagged for
 * regeneration. The remaining static methods build DraftLockInfo request lists from trade,
 * allocation and pool bills, transfer whole-draft locks between bills, and report which payment or
 * receipt documents reference a draft.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateSubInfo;
import kd.tmc.cdm.business.lock.IDraftLockService;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 锁定明细工具类
 */
public class LockDraftHelper {

    private static Log logger = LogFactory.getLog(LockDraftHelper.class);
    /**
     * Moves an amount from available to locked. The row is changed only if its available and
     * locked values still equal the ones read earlier and available covers the amount. Parameters
     * are amount, amount, draft id, expected available, expected locked, amount. Example: with
     * available 100, locked 0 and amount 30, the row ends with available 70 and locked 30. A
     * negative amount gives back lock, and the check available >= amount then always holds. A row
     * count of 0 means the draft changed since it was read.
     */
    private static final String SQL_UPDATE_AMOUNT ="update t_cdm_draftbill set flockedamount = flockedamount + ? "
            + ", favailableamount = favailableamount - ? where fid = ? "
            + "and favailableamount >= 0 and favailableamount = ? and flockedamount = ? and favailableamount >= ?";
    /**
     * Finish update: takes away from locked, adds to available, adds to used, takes away from
     * amount, and writes the new sub-bill range, quantity and start flag. The guard needs used and
     * amount to equal the values read and locked to cover the decrement. Parameter order is
     * locked, available, used and amount deltas, range, quantity, start flag, id, expected used,
     * expected amount, locked decrement.
     */
    private static final String SQL_FINISH_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? "
            + ", favailableamount = favailableamount + ? , fusedamount = fusedamount + ? , famount = famount - ? , fsubbillrange = ? , fsubbillquantity = ? , "
            + "fsubbillstartflag = ? where fid = ? "
            + "and fusedamount = ? and famount >= 0 and famount = ? and flockedamount >= ?";
    /**
     * Reverse of the finish update: adds to locked, takes away from available and used, adds back
     * to amount and rewrites the range fields. The guard needs used and amount to equal the values
     * read and available to cover the amount taken from it, so a concurrent change gives 0 rows.
     */
    private static final String SQL_CANCEL_UPDATE_AMOUNT = "update t_cdm_draftbill set "
            + " flockedamount = flockedamount + ? "
            + ", favailableamount = favailableamount - ? "
            + ", fusedamount = fusedamount - ? "
            + ", famount = famount + ? "
            + ", fsubbillrange = ? "
            + ", fsubbillquantity = ? "
            + ", fsubbillstartflag = ? "
            + "where fid = ? "
            + "and fusedamount = ? "
            + "and fusedamount >= 0 "
            + "and famount = ? "
            + "and favailableamount >= ?";
    /**
     * Gives a locked amount back to available. The guard needs locked and available to equal the
     * values read and locked to be at least the amount. Parameters are amount, amount, id,
     * expected locked, expected available, amount.
     */
    private static final String SQL_DELETE_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? "
            + ", favailableamount = favailableamount + ? "
            + "where fid = ? "
            + "and flockedamount = ?"
            + " and favailableamount = ?"
            + " and flockedamount >= ? ";
    /**
     * On finish, these trade types hand the locked amount back to available instead of consuming
     * it, leaving used amount and the sub-bill range untouched.
     */
    private static final List<String> specialTradeType = Arrays.asList(DraftTradeTypeEnum.REFUND.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue(),DraftTradeTypeEnum.PAYINTEREST.getValue(),DraftTradeTypeEnum.RETRIEVE.getValue());
    /**
     * Trade types for which an entry's isneedsplit flag is passed on as a split request when
     * operation info is built.
     */
    private static final List<String> splitTradeType = Arrays.asList(DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(),DraftTradeTypeEnum.DISCOUNT.getValue(),DraftTradeTypeEnum.BILLSPLIT.getValue());
    /**
     * Trade types that checkDealAmount refuses to transfer partly once the draft already carries a
     * nonzero locked amount.
     */
    private static final List<String> noSupportPartTransferTradeType = Arrays.asList(DraftTradeTypeEnum.TRUSTEESHIP.getValue(),
            DraftTradeTypeEnum.RETRIEVE.getValue(),DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue());
    /**
     * Operate-type values that updateBills matches to pick a handler; any other value leaves the
     * result empty.
     */
    private static final String FINISH = "finish";
    private static final String CANCEL = "cancel";
    private static final String DELETE = "delete";
    private static final String COMPLETE = "complete";
    private static final String CANCELCOMPLETE = "cancelcomplete";
    private static final String ROLLBACKDELETE = "rollbackdelete";

    /**
     * Gathers the lock and release id lists from every request and takes one mutex over both. When
     * there are lock ids it calls the lock service with the whole request list. Per-id maps keep
     * the last request seen for an id when ids repeat.
     */
    public static void releaseOrLockDrafts(List<DraftLockInfo> draftLockInfos) {
        logger.info("releaseOrLockDrafts is start" + JSON.toJSONString(draftLockInfos));
        List<Long> lockDraftIds = new ArrayList<>(10);
        List<Long> releaseDraftIds = new ArrayList<>(10);
        Map<Long, DraftLockInfo> lockInfoMap = new HashMap<>(16);
        Map<Long, DraftLockInfo> releaseInfoMap = new HashMap<>(16);
        IDraftLockService service = DraftLockServiceFactory.getService();
        for (DraftLockInfo draftLockInfo : draftLockInfos) {
            List<Long> lockBillIdList = draftLockInfo.getLockBillIdList();
            if (!CollectionUtils.isEmpty(lockBillIdList)) {
                lockDraftIds.addAll(lockBillIdList);
                lockBillIdList.stream().forEach(v -> {
                    DraftLockInfo info = lockInfoMap.put(v, draftLockInfo);
                });
            }
            List<Long> releaseBillIdList = draftLockInfo.getReleaseBillIdList();
            if (!CollectionUtils.isEmpty(releaseBillIdList)) {
                releaseDraftIds.addAll(releaseBillIdList);
                releaseBillIdList.stream().forEach(v -> {
                    DraftLockInfo info = releaseInfoMap.put(v, draftLockInfo);
                });
            }
        }

        logger.info("releaseOrLockDrafts lockDraftIds size is:" + lockDraftIds.size() + ",releaseDraftIds size is:" + releaseDraftIds.size());
        List<Long> sumDraftIds = new ArrayList<>(10);
        sumDraftIds.addAll(lockDraftIds);
        sumDraftIds.addAll(releaseDraftIds);
        // If no request carries any id, no mutex is taken and nothing is locked.
        if (!CollectionUtils.isEmpty(sumDraftIds)) {
            List<String> idList = sumDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            // The mutex call returns one granted flag per id. A single refusal aborts the whole
            // batch, so either all drafts are processed or none are.
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
            try {
                if (request.containsValue(Boolean.FALSE)) {
                    throw new KDBizException(ResManager.loadKDString("票据已被其他操作锁定", "releaseOrLockDrafts_0", "tmc-cdm-business", new Object[0]));
                }
                if (EmptyUtil.isNoEmpty(lockDraftIds)) {
                    service.lock(draftLockInfos, true);
                }
                if (EmptyUtil.isNoEmpty(releaseDraftIds)) {
                }
            } finally {
                // The finally block releases every requested id, granted or not, even when the
                // lock service throws.
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
            }
        }
    }
    
    /**
     * Moves whole-draft locks from the request's source bill to its target bill. A draft qualifies
     * when it is already held by that source bill (type and id equal) or is completely free.
     * Qualifying drafts get the target bill written as their lock holder in memory. Drafts held by
     * another bill are collected, and if any exist nothing is saved and one combined message is
     * thrown.
     */
    public static void changeLockInfo(List<DraftLockInfo> draftLockInfos) {
    	logger.info("changeLockInfo is start" + JSON.toJSONString(draftLockInfos));
    	// 获取锁定集合
    	List<Long> draftIds = new ArrayList<Long>(10);
    	draftLockInfos.stream().forEach(p -> draftIds.addAll(p.getLockBillIdList()));
    	// An empty lock list is rejected before any mutex is requested.
    	if (CollectionUtils.isEmpty(draftIds))
    		throw new KDBizException(ResManager.loadKDString("没有需要锁定的票据。", "LockDraftHelper_0", "tmc-cdm-business", new Object[0]));
    	// 加互斥锁
        List<String> idList = draftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "changeLockInfo");
        try {
            // Any refused id aborts the transfer; the finally block still releases all requested
            // ids.
            if (request.containsValue(Boolean.FALSE)) {
                throw new KDBizException(ResManager.loadKDString("票据已被其他操作锁定", "releaseOrLockDrafts_0", "tmc-cdm-business", new Object[0]));
            }
            // 获取锁定更新的票据
            DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), 
            		EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            // Each requested id is looked up here, so every id must match a loaded draft for the
            // loop below to read its lock fields.
            Map<Long, DynamicObject> draftMap = Stream.of(drafts).collect(Collectors.toMap(p -> p.getLong("id"), o -> o));
            List<DynamicObject> failOpDrafts = new ArrayList<>(10);
            // 更新锁定信息
            for (DraftLockInfo draftLockInfo : draftLockInfos) {
            	List<Long> lockBillIdList = draftLockInfo.getLockBillIdList();
            	for (Long lockBillId : lockBillIdList) {
            		DynamicObject draft = draftMap.get(lockBillId);
            		String sourceBillType = draft.getString("locksourcebilltype");
            		long sourceBillId = draft.getLong("locksourcebillid");
            		boolean isLock = draft.getBoolean("isendorsepay");
            		// Held by the current request only when both the lock holder type and the
            		// holder id match the request's source bill.
            		boolean isLockByCurrObj = sourceBillType.equals(draftLockInfo.getSourceBillType()) 
            				&& sourceBillId== draftLockInfo.getSourceBillId();
            		// Free only when the isendorsepay flag is off and both the holder id and
            		// holder type are empty.
            		boolean isNotLock = !isLock && EmptyUtil.isEmpty(sourceBillId) && EmptyUtil.isEmpty(sourceBillType);
            		logger.info("isLockByCurrObj :"+isLockByCurrObj+",isNotLock:"+isNotLock);
            		// 获取被锁定失败的信息
            		if (!(isLockByCurrObj || isNotLock)) {
            			logger.info(String.format("获取锁定票据失败信息,HEAD_LOCKSOURCEBILLTYPE:%s",draft.getString("locksourcebilltype")));
            			// The loop keeps going after a conflict so that every conflicting draft
            			// appears in the one error message.
            			failOpDrafts.add(draft);
            			continue;
            		}
            		// Marks the draft locked and records the target bill as the new holder;
            		// nothing reaches the database until the save below.
            		draft.set("isendorsepay", "1");
            		draft.set("locksourcebilltype", draftLockInfo.getTargetBillType());
            		draft.set("locksourcebillid", draftLockInfo.getTargetBillId());
            	}
            }
            logger.info("changeLockInfo is start");

            // This check runs before the save, so one conflict leaves all drafts in the batch
            // unchanged.
            if(!CollectionUtils.isEmpty(failOpDrafts)) {
                throw new KDBizException(getErrorMsg(failOpDrafts));
            }
            logger.info("changeLockInfo is end");
            SaveServiceHelper.save(drafts); 
        } finally {
            MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "changeLockInfo");
        }
    }

    /**
     * @param draftAmountLockInfos 票据占用信息集合DraftAmountLockInfo
     * @param strictMode 严格模式，true时出错抛出异常；false时忽略出错的单据
     * @return
     */
    public static List<LockResult> lockBills(List<DraftLockInfo> draftAmountLockInfos,boolean strictMode) {
        // Handles each request on its own. In strict mode the first exception is rethrown and
        // stops the loop. In non-strict mode a request that throws is left out, so the returned
        // list can be shorter than the input. A request refused by the mutex does not throw; it
        // gives a failed result that is kept in the list.
        logger.info("lockBills is start,"+ JSON.toJSONString(draftAmountLockInfos));
        List<LockResult> lockResults = new ArrayList<LockResult>(10);
        for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {
            try {
                LockResult lockResult = lockBills(draftAmountLockNewInfo, strictMode);
                lockResults.add(lockResult);
            }catch (Exception ex){
                if(strictMode){
                    logger.error("lockBills is error,strictMode is true," + ex.getMessage());
                    throw  ex;
                }
            }
        }
        logger.info("lockBills is end,lockResults,"+ JSON.toJSONString(lockResults));
        return lockResults;
    }

    /**
     * @param draftAmountLockNewInfo 占用信息DraftAmountLockInfo
     * @param strictMode 严格模式
     * @return
     */
    public static LockResult lockBills(DraftLockInfo draftAmountLockNewInfo, boolean strictMode) {
        // Locks the drafts of one request under the mutex operation "lockBills". If any draft is
        // refused, the granted ones are released and a failed result is returned. Otherwise the
        // drafts are loaded and the map-based lockBills runs in non-update mode, where a failed
        // amount update throws. An empty sub-info list returns a fresh LockResult without touching
        // the database.
        LockResult lockResult = new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        logger.info("lockBills lockDraftIds size is:" +lockDraftIds.size());
        if (!CollectionUtils.isEmpty(lockDraftIds)) {
            List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "lockBills");
            try{
                // Partial grants are released at once so that other callers are not blocked; the
                // finally block then releases the full id list as well.
                if (request.containsValue(Boolean.FALSE)) {
                    List<String> lockSuccessIdList = getLockSuccessBillId(request);
                    MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "lockBills");
                    return getFailResult(draftAmountLockNewInfo);
                }
                DynamicObject[] drafts = TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                // When an id appears twice, the first loaded object is kept, so all sub-infos for
                // one draft share one in-memory copy and its amounts stay consistent across
                // updates.
                HashMap<Long,DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
                // false marks this as a fresh lock, so checkDealAmount and the SQL steps throw on
                // failure instead of only logging.
                lockResult = lockBills(draftBillMap, draftAmountLockNewInfo,false);
            }finally {
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "lockBills");
            }
        }
        logger.info("lockBills is end," + JSON.toJSONString(lockResult));
        return lockResult;
    }

    /**
     * Collects the ids whose mutex request was granted, so that only those are released before
     * giving up.
     */
    private static List<String> getLockSuccessBillId(Map<String, Boolean> request) {
        List<String> lockSuccessIdList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
            if(entry.getValue()){
                lockSuccessIdList.add(entry.getKey());
            }
        }
        return lockSuccessIdList;
    }

    /**
     * A failed result carries the source bill id, success false and an empty draft-to-log map;
     * checkHasFail treats exactly this shape as a failure.
     */
    private static LockResult getFailResult(DraftLockInfo draftAmountLockNewInfo) {
        LockResult failLockResult = new LockResult();
        failLockResult.setSourceBillId(draftAmountLockNewInfo.getSourceBillId());
        failLockResult.setSuccess(false);
        failLockResult.setBillIdLogIdMap(new HashMap<>());
        return failLockResult;
    }

    /**
     *
     * @param draftBillMap   票据查询更新对象
     * @param draftAmountLockNewInfo 占用集合信息
     * @param isFromUpdateFlag 标签，是否从更新接口过来的
     * @return
     */
    public static LockResult lockBills(HashMap<Long,DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
        // Order matters. checkBillLogIds first fills in the source bill from existing ledger rows,
        // because the later steps find ledger rows by source bill id. Validation runs before the
        // transaction. Then the draft amounts are updated, the ledger rows are written, and drafts
        // flagged for regeneration are re-locked with a new ledger row. Any exception inside marks
        // the transaction for rollback and is rethrown. The result returned is the one from
        // saveDraftBillLog.
        LockResult lockResult = new LockResult();

        checkBillLogIds(draftAmountLockNewInfo);

        // This may clear the regenerate flag of a sub-info on the update path, which changes what
        // the two regenerate steps below do.
        checkDealAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);

        try (TXHandle tx = TX.required()) {
            try{
                updateDraftBillAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
                // This runs after the amount update so that new ledger rows record the amounts
                // after locking.
                lockResult = saveDraftBillLog(draftBillMap, draftAmountLockNewInfo);
                // 票据重新占用
                reGenerateLog(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
            }catch (Exception e){
                tx.markRollback();
                logger.error("lockBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return lockResult;
    }

    /**
     * For sub-infos flagged for regeneration, locks their amount again and then writes a
     * replacement ledger row linked to the previous one.
     */
    private static LockResult reGenerateLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
        reUpdateDraftBillAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
        return reSaveDraftBillLog(draftBillMap, draftAmountLockNewInfo);
    }

    /**
     * Locks the full deal amount once more for each regenerate sub-info. The expected values come
     * from the in-memory draft, which updateDraftBillAmount has already brought in line with the
     * database in this transaction; if it had not, the guard would find no row. Example: available
     * 100, locked 0, deal 40 gives 60 and 40, written back to the draft on success.
     */
    private static void reUpdateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            if (isReGenerate) {
                Long billId = draftAmountLockSubInfo.getBillId();
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal lockedAmountDB = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                BigDecimal availableAmountDB = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
                BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);

                int result = DB.update(DBRouteConst.TMC,SQL_UPDATE_AMOUNT, new Object[]{dealAmount, dealAmount, billId, availableAmountDB,lockedAmountDB, dealAmount});
                if (result > 0) {
                    draftBill.set("lockedamount", updateLockedAmount);
                    draftBill.set("availableamount", udpateAvailableAmount);
                } else {
                    // On the update path a failed update is only logged and the draft stays as it
                    // was; otherwise the exception rolls back the whole lock.
                    if(isFromUpdateFlag){
                        logger.error("isFromUpdateFlag is true,reUpdateDraftBillAmount update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                    }else{
                        logger.error("isFromUpdateFlag is false,reUpdateDraftBillAmount update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }
    }

    /**
     * Writes a new ledger row for each regenerate sub-info, taken from the draft's current
     * amounts, and links it to the previous row through oldlogid. The result maps each such draft
     * to its new row. New rows are inserted and changed old rows are updated in two batches at the
     * end.
     */
    private static LockResult reSaveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> saveDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DynamicObject> updateOldDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            if(isReGenerate){
                Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
                Long billId = draftAmountLockSubInfo.getBillId();
                DynamicObject draftBill = draftBillMap.get(billId);
                DynamicObject saveDraftBillLog = generateDraftBillLog(draftBill, draftAmountLockSubInfo,draftAmountLockNewInfo);
                // The previous row id comes from the request, which checkBillLogIds has also used
                // to fill in the source bill.
                saveDraftBillLog.set("oldlogid",oldBillLogId);
                saveDraftBillLog.set("bizstatus",LogBizStatusEnum.FAIL.getValue());
                // The existence check comes first so that an unknown or zero id is never loaded.
                boolean isExists = TmcDataServiceHelper.exists(oldBillLogId, "cdm_draftbill_log");
                if(isExists){
                    DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
                    if(EmptyUtil.isNoEmpty(oldDraftBillLog)){
                        // The split state moves from the old row to the new one, and the old row
                        // is reset to unsplit and in-process and points to its successor through
                        // newchildlogid.
                        saveDraftBillLog.set("issplit", oldDraftBillLog.getBoolean("issplit"));
                        saveDraftBillLog.set("splitedsubbillid",oldDraftBillLog.getString("splitedsubbillid"));

                        oldDraftBillLog.set("splitedsubbillid","0");
                        oldDraftBillLog.set("issplit",false);
                        oldDraftBillLog.set("bizstatus",LogBizStatusEnum.PROCESS.getValue());
                        oldDraftBillLog.set("newchildlogid",saveDraftBillLog.getLong("id"));
                        updateOldDraftBillLogList.add(oldDraftBillLog);
                    }
                }
                saveDraftBillLogList.add(saveDraftBillLog);
                getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
            }
        }
        // 记录占用日志
        if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
            // The new rows are inserted before the old rows are updated, and both happen inside
            // the caller's transaction.
            TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[0]));
        }
        if (!EmptyUtil.isEmpty(updateOldDraftBillLogList)) {
            SaveServiceHelper.update(updateOldDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }

    /**
     * 票据原始子票据金额=锁定金额+可用金额
     * @param draftBillMap
     * @param draftAmountLockNewInfo
     */
    private static void checkDealAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {

        logger.info("checkDealAmount start,isFromUpdateFlag:"+isFromUpdateFlag);

        // Validates each sub-info against the draft's amounts. Three checks are made: the deal
        // amount must not exceed available, originalsubbillamount must equal locked plus
        // available, and locked must not be below used. Missing amounts count as zero. Failures
        // throw on a fresh lock. On the update path a failing regenerate item is demoted to a
        // plain item instead, and a failing plain item passes without a message. The
        // no-partial-transfer rule is checked last.
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            String billTrade = draftAmountLockSubInfo.getBillTrade();

            BigDecimal originalSubbillAmount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
            BigDecimal usedAmount =  draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal availableAmount =  draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");

            // Example: available 70 and deal 80 set this flag; it may be cleared below if an
            // earlier lock by the same source bill already holds part of the amount.
            boolean dealAmountFlag = dealAmount.compareTo(availableAmount) > 0;
            boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
            boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;
            // When the same source bill locked this draft before, its earlier deal amount is still
            // locked. The limit then becomes that earlier deal plus the available amount recorded
            // on its ledger row. Example: draft 100, first lock 30 recorded available 70;
            // re-saving with 80 gives 80 <= 30 + 70, which passes.
            if(dealAmountFlag && !isReGenerate){
                logger.info("dealAmountFlag:"+dealAmountFlag+",isReGenerate:"+isReGenerate);
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                        "id,dealamount,availableamount", qFilter.toArray());
                if (!EmptyUtil.isEmpty(draftBillLogs)) {
                    BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
                    BigDecimal availableAmountDB = draftBillLogs[0].getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("availableamount");
                    dealAmountFlag = dealAmount.compareTo(dealAmountDB.add(availableAmountDB)) > 0;
                }
            }

            // A regenerate item that fails on the update path is turned into a plain item. The
            // link from its old ledger row to a successor is cleared, so the row no longer points
            // at a replacement that will not be written.
            if(isFromUpdateFlag && isReGenerate && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)){
                draftAmountLockSubInfo.setReGenerate(false);
                // 如果操作票据中有多张票据存在部分发生失效，部分成功，还需要把对应流水中的下一条清掉
                clearOldLogNewChildLogid(draftAmountLockSubInfo);
                logger.info("isFromUpdateFlag、isReGenerate is true,dealAmountFlag:"+dealAmountFlag+",originalSubbillAmountFlag:"+originalSubbillAmountFlag+",lockedAmountFlag:"+lockedAmountFlag+",draftbillno:"+draftBill.getString("draftbillno"));
            }else if(!isFromUpdateFlag && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)){
                // The message key takes the draft number as its argument.
                logger.error("dealAmountFlag:"+dealAmountFlag+",originalSubbillAmountFlag:"+originalSubbillAmountFlag+",lockedAmountFlag:"+lockedAmountFlag+",draftbillno:"+draftBill.getString("draftbillno"));
                logger.error("lockedAmount:"+lockedAmount+",usedAmount:"+usedAmount+",dealAmount:"+dealAmount+",originalSubbillAmount:"+originalSubbillAmount);
                throw new KDBizException(ResManager.loadKDString("票据“%s”转让金额必须小于等于可用金额。", "LockDraftHelper_5", "tmc-cdm-business", new Object[]{draftBill.getString("draftbillno")}));
            }

            // 不支持部分转让的业务类型
            boolean isLockAmountNotZero = false;
            boolean isNotEqualFlag =false;
            // Applies only to trade types that cannot be transferred partly. It throws when the
            // draft already has locked amount and used plus deal does not reach
            // originalsubbillamount. Example: original 100, used 0, locked 40, deal 40 fails
            // because 40 is not 100; a deal of 100 passes, and so does any deal while locked is 0.
            if(noSupportPartTransferTradeType.contains(billTrade)){
                isLockAmountNotZero = lockedAmount.compareTo(BigDecimal.ZERO) != 0;
                isNotEqualFlag =originalSubbillAmount.compareTo(usedAmount.add(dealAmount)) != 0;
            }
            if(isLockAmountNotZero && isNotEqualFlag){
                logger.error("billTrade:"+billTrade+",不支持部分转让的业务类型，锁定金额必须为0，或转让金额=原始子票据金额-已用金额,draftbillno:"+draftBill.getString("draftbillno"));
                logger.error("lockedAmount:"+lockedAmount+",usedAmount:"+usedAmount+",dealAmount:"+dealAmount+",originalSubbillAmount:"+originalSubbillAmount);
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”不支持部分转让，请确保票据全部金额转让。", "LockDraftHelper_8", "tmc-cdm-business", new Object[0]),DraftTradeTypeEnum.getName(billTrade)));

            }
        }

        logger.info("checkDealAmount end");
    }

    /**
     *  如果操作票据中有多张票据存在部分发生失效，部分成功，还需要把对应流水中的下一条清掉
     * @param draftAmountLockSubInfo
     */
    private static void clearOldLogNewChildLogid(DraftAmountLockSubInfo draftAmountLockSubInfo) {
        Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
        // Only positive ids are looked up. The cleared link is saved at once instead of being
        // batched with the other ledger writes.
        if(EmptyUtil.isNoEmpty(oldBillLogId) && oldBillLogId>0){
            DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
            if(EmptyUtil.isNoEmpty(oldDraftBillLog)) {
                oldDraftBillLog.set("newchildlogid", 0L);
                SaveServiceHelper.update(oldDraftBillLog);
            }
        }
    }

    /**
     * 根据已有流水回填来源单据信息
     * @param draftAmountLockNewInfo
     */
    private static void checkBillLogIds(DraftLockInfo draftAmountLockNewInfo) {

        // Fills in the request's source bill id, type and business number from the active ledger
        // rows named by the sub-infos, so that later steps find the existing rows for the right
        // source bill. Sub-infos without a positive log id are ignored.
        DynamicObject[] draftBillLogs = null;
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Set<Long> billLogIdSet = lockSubInfoList.stream().filter(e -> !EmptyUtil.isEmpty(e.getBillLogId()) && e.getBillLogId() >0)
                .map(o->o.getBillLogId()).collect(Collectors.toSet());
        if (!EmptyUtil.isEmpty(billLogIdSet) ) {
            QFilter qFilter = new QFilter("id", "in", billLogIdSet);
            qFilter.and("deleteflag", "=", '0');
            draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                    "id,sourcebilltype,bizbillno,sourcebillid", qFilter.toArray());
        }
        // If several rows match, each match overwrites the fields, so the last id in the set's
        // iteration order wins.
        if(!EmptyUtil.isEmpty(draftBillLogs)){
            for (Long billLogId : billLogIdSet) {
                List<DynamicObject> draftBillLogList = Arrays.stream(draftBillLogs).collect(Collectors.toList());
                for (DynamicObject draftBillLog : draftBillLogList) {
                    if(draftBillLog.getLong("id") == billLogId){
                        // Overwrites whatever the caller supplied, so existing ledger rows take
                        // precedence over the request's own source bill.
                        draftAmountLockNewInfo.setSourceBillId(draftBillLog.getLong("sourcebillid"));
                        draftAmountLockNewInfo.setSourceBillType(draftBillLog.getString("sourcebilltype"));
                        draftAmountLockNewInfo.setBizBillNo(draftBillLog.getString("bizbillno"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Changes locked and available for each sub-info according to the active ledger row for the
     * same source bill and draft. With no row the whole deal amount is locked. With a row whose
     * deal amount differs, only the difference is locked or given back. An unchanged amount does
     * nothing. The in-memory draft is updated only after a successful guarded update, so later
     * steps see the database values.
     */
    private static void updateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal lockedAmountDB = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
            BigDecimal availableAmountDB = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
            // The same ledger query is made in saveDraftBillLog; it still sees the old deal amount
            // there because this method does not write ledger rows.
            QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
            qFilter.and("draftid", "=", billId);
            qFilter.and("deleteflag", "=", '0');
            DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                    "id,dealamount", qFilter.toArray());

            // 流水空 新增锁定
            if (EmptyUtil.isEmpty(draftBillLogs)) {
                // Example: locked 0, available 100, deal 30 gives locked 30 and available 70.
                BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
                BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);
                int result = DB.update(DBRouteConst.TMC,SQL_UPDATE_AMOUNT, new Object[]{dealAmount, dealAmount, billId, availableAmountDB, lockedAmountDB,dealAmount});
                if (result > 0) {
                    draftBill.set("lockedamount", updateLockedAmount);
                    draftBill.set("availableamount", udpateAvailableAmount);
                } else {
                    // On the update path a failure is only logged and the draft keeps its old
                    // amounts; on a fresh lock it throws and the transaction rolls back.
                    if(isFromUpdateFlag){
                        logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                    }else{
                        logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
                continue;
            }

            // 流水不空 判断转让金额是否修改
            BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
            // Only the first active row is compared when more than one matches.
            boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
            if (isChangedFlag) {
                // Example: the previous deal was 30 and the draft has locked 30, available 70. A
                // new deal of 50 locks 20 more, giving 50 and 50. A new deal of 10 gives a
                // difference of -20, which returns 20 to available.
                BigDecimal diffDealAmount = dealAmount.subtract(dealAmountDB);
                BigDecimal updateDiffLockedAmount = lockedAmountDB.add(diffDealAmount);
                BigDecimal udpateDiffAvailableAmount = availableAmountDB.subtract(diffDealAmount);
                int result = DB.update(DBRouteConst.TMC,SQL_UPDATE_AMOUNT, new Object[]{diffDealAmount, diffDealAmount, billId, availableAmountDB, lockedAmountDB, diffDealAmount});
                if (result > 0) {
                    draftBill.set("lockedamount", updateDiffLockedAmount);
                    draftBill.set("availableamount", udpateDiffAvailableAmount);
                } else {
                    if(isFromUpdateFlag){
                        logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                    }else{
                        logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:"+billId+",diffDealAmount:"+diffDealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }

    }

    /**
     * Writes the ledger after the amounts have changed. A draft without an active row gets a new
     * row, created from the draft's updated amounts, and an entry of 0 in the diff map. A draft
     * whose deal amount changed has its row updated with the new amounts, and the previous deal
     * amount is put in the diff map. An unchanged draft just points to its existing row. Inserts
     * and updates are batched at the end.
     */
    private static LockResult saveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> saveDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
            qFilter.and("draftid", "=", billId);
            qFilter.and("deleteflag", "=", '0');
            DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                    "id,dealamount,lockedamount,availableamount,", qFilter.toArray());

            // 流水为空，新增流水
            if (EmptyUtil.isEmpty(draftBillLogs)) {
                // The new row's id is known before saving because generateDraftBillLog assigns it,
                // so the result can refer to it straight away.
                DynamicObject saveDraftBillLog = generateDraftBillLog(draftBill, draftAmountLockSubInfo,draftAmountLockNewInfo);
                saveDraftBillLogList.add(saveDraftBillLog);
                getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
                lockResult.getBillIdDiffAmountMap().put(billId,BigDecimal.ZERO);
                continue;
            }

            // 流水不为空，转让金额修改时更新流水并记录之前的金额
            BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
            boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
            if (isChangedFlag) {
                draftBillLogs[0].set("lockedamount",draftBill.getBigDecimal("lockedamount"));
                draftBillLogs[0].set("availableamount", draftBill.getBigDecimal("availableamount"));
                draftBillLogs[0].set("dealamount",draftAmountLockSubInfo.getDealAmount());
                updateDraftBillLogList.add(draftBillLogs[0]);

                // The diff map holds the previous deal amount so that the caller can see what was
                // replaced.
                lockResult.getBillIdDiffAmountMap().put(billId,dealAmountDB);
            }
            getSuccessResult(lockResult, sourceBillId, billId, draftBillLogs[0].getLong("id"));
        }

        //记录占用日志
        if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
            // New rows are inserted and changed rows updated as two separate batches.
            TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[0]));
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }

    /**
     * Adds one draft-to-log entry to a result. The first call, when the result has no positive
     * source id yet, sets the source id, marks success and starts a new map. Later calls only add
     * to that map, so one result gathers all drafts of a request.
     */
    private static void getSuccessResult(LockResult lockResult, Long sourceBillId, Long billId, Long logId) {
        Long existSourceBillId = lockResult.getSourceBillId();
        if(EmptyUtil.isNoEmpty(existSourceBillId) && existSourceBillId> 0){
            Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
            billIdLogIdMap.put(billId,logId);
        }else{
            lockResult.setSourceBillId(sourceBillId);
            lockResult.setSuccess(true);
            Map<Long, Long> billIdLogIdMap = new HashMap<>();
            billIdLogIdMap.put(billId,logId);
            lockResult.setBillIdLogIdMap(billIdLogIdMap);
        }
    }

    /**
     * 生成票据占用流水
     *
     * @param draftBill
     * @param draftAmountLockSubInfo
     * @return
     */
    private static DynamicObject generateDraftBillLog(DynamicObject draftBill, DraftAmountLockSubInfo draftAmountLockSubInfo,DraftLockInfo draftAmountLockNewInfo) {

        MainEntityType draftBillLogType = EntityMetadataCache.getDataEntityType("cdm_draftbill_log");
        // The primary key is taken from the entity's table alias before saving, which lets callers
        // link rows (for example through newchildlogid) before anything is written.
        long pkId = DB.genLongId(draftBillLogType.getAlias());
        DynamicObject draftBillLog = new DynamicObject(draftBillLogType, pkId);
        draftBillLog.set("sourcebilltype",draftAmountLockNewInfo.getSourceBillType());
        draftBillLog.set("bizbillno",draftAmountLockNewInfo.getBizBillNo());

        // The draft's company must be set, because its id is read here.
        draftBillLog.set("org", draftBill.getDynamicObject("company").getLong("id"));
        draftBillLog.set("draftbillnumber", draftBill.getString("billno"));
        draftBillLog.set("draftbillno", draftBill.getString("draftbillno"));
        draftBillLog.set("billidentitycode", draftBill.getString("billidentitycode"));
        draftBillLog.set("originalsubbillrang", draftBill.getString("originalsubbillrang"));
        draftBillLog.set("originalsubbillamount", draftBill.getBigDecimal("originalsubbillamount"));
        draftBillLog.set("subbillrange", draftBill.getString("subbillrange"));
        draftBillLog.set("amount", draftBill.getBigDecimal("amount"));
        draftBillLog.set("lockedamount", draftBill.getBigDecimal("lockedamount"));
        draftBillLog.set("availableamount", draftBill.getBigDecimal("availableamount"));
        draftBillLog.set("usedamount", draftBill.getBigDecimal("usedamount"));
        draftBillLog.set("dealamount", draftAmountLockSubInfo.getDealAmount());
        draftBillLog.set("currency", draftBill.getDynamicObject("currency"));
        draftBillLog.set("biztype", draftAmountLockSubInfo.getBillTrade());
        // New rows start in process, not deleted and in saved bill status; the finish, complete
        // and delete handlers later change these fields.
        draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
        draftBillLog.set("deleteflag", false);
        draftBillLog.set("sourcebillid", draftAmountLockNewInfo.getSourceBillId());
        draftBillLog.set("draftid", draftBill.getLong("id"));
        draftBillLog.set("rptype", draftBill.getString("rptype"));
        draftBillLog.set("billstatus", BillStatusEnum.SAVE.getValue());

        return draftBillLog;
    }



    /**
     * Runs each update request in turn. Unlike lockBills, every exception is rethrown whatever
     * strictMode says, so one failure stops the remaining requests.
     */
    public static List<LockResult> updateBills(List<DraftLockInfo> draftAmountLockInfos,boolean strictMode) {
        logger.info("updateBills is start,"+ JSON.toJSONString(draftAmountLockInfos));
        List<LockResult> lockResults = new ArrayList<LockResult>(10);
        for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {
            try {
                LockResult lockResult = updateBills(draftAmountLockNewInfo, strictMode);
                lockResults.add(lockResult);
            }catch (Exception ex){
                logger.error("updateBills is error,strictMode is true," + ex.getMessage());
                throw  ex;
            }
        }
        logger.info("updateBills is end,lockResults,"+ JSON.toJSONString(lockResults));
        return lockResults;
    }

    /**
     * Applies a follow-up operation to one request's locks under the mutex operation
     * "updateBills". The steps are: refuse and release on any denied id, load the drafts, check
     * the amount invariants, then pick a handler by operate type. The handler's result is
     * returned. An unknown type leaves the result empty, and a null type throws at the switch.
     */
    public static LockResult updateBills(DraftLockInfo draftAmountLockNewInfo,boolean strictMode) {

        LockResult lockResult = new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        logger.info("updateBills lockDraftIds size is:" +lockDraftIds.size());
        if (!CollectionUtils.isEmpty(lockDraftIds)) {
            List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "updateBills");
            try{
                // Partial grants are released before returning the failed result; the finally
                // block also releases all requested ids.
                if (request.containsValue(Boolean.FALSE)) {
                    List<String> lockSuccessIdList = getLockSuccessBillId(request);
                    MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "updateBills");
                    return getFailResult(draftAmountLockNewInfo);
                }
                DynamicObject[] drafts = TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                HashMap<Long,DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));

                // Runs before any handler, so a draft whose amounts are already inconsistent is
                // refused before anything is written, unless it is flagged for regeneration.
                checkAmount(draftBillMap, draftAmountLockNewInfo);

                String operateType = draftAmountLockNewInfo.getOperateType();
                logger.info("operateType == "+operateType);
                switch (operateType) {
                    case FINISH:
                        lockResult = handleFinishBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    case CANCEL:
                        lockResult = handleCancelBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    case DELETE:
                        lockResult = handleDeleteBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    case COMPLETE:
                        lockResult = handleCompleteBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    case CANCELCOMPLETE:
                        lockResult = handleCancelCompleteBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    case ROLLBACKDELETE:
                        lockResult = handleRollBackDeleteBizBills(draftBillMap, draftAmountLockNewInfo);
                        break;
                    default:
                        break;
                }
            }finally {
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "updateBills");
            }
        }
        logger.info("updateBills is end,"+ JSON.toJSONString(lockResult));
        return lockResult;
    }

    /**
     * Enforces originalsubbillamount = locked + available and locked >= used, counting missing
     * amounts as zero. Example: original 100, locked 40, available 50 fails because 90 is not 100.
     * Regenerate items are only logged so that their repair can go on; any other failing item
     * throws.
     */
    private static void checkAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            DynamicObject draftBill = draftBillMap.get(billId);

            BigDecimal originalSubbillAmount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
            BigDecimal usedAmount =  draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal availableAmount =  draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");

            boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
            boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;
            if(isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)){
                logger.error("isReGenerate is true,originalSubbillAmountFlag:"+originalSubbillAmountFlag+",lockedAmountFlag:"+lockedAmountFlag+",draftbillno:"+draftBill.getString("draftbillno"));
            }else if(!isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)){
                logger.error("originalSubbillAmountFlag:"+originalSubbillAmountFlag+",lockedAmountFlag:"+lockedAmountFlag+",draftbillno:"+draftBill.getString("draftbillno"));
                throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”必须同时满足：原始子票包金额=锁定金额+可用金额且锁定金额>=使用金额。", "LockDraftHelper_6", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
            }
        }
    }

    /**
     * Runs the finish steps in one transaction: draft amounts, then ledger rows, then re-locking
     * of regenerate drafts. The result comes from the re-lock step, and the ledger step's own
     * result is not used. Any exception rolls back all three.
     */
    private static LockResult handleFinishBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        try (TXHandle tx = TX.required()) {
            try{
                updateFinishDraftBill(draftBillMap, draftAmountLockNewInfo );
                updateFinishDraftBillLog(draftBillMap, draftAmountLockNewInfo);
                // 占用更新异常处理：发生部分生效部分不生效场景
                return relockRegeneratedDrafts(draftBillMap, draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleFinishBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * 占用更新异常处理：发生部分生效部分不生效场景
     * @param draftBillMap
     * @param draftAmountLockNewInfo
     */
    private static LockResult relockRegeneratedDrafts(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        // Removes non-regenerate drafts from the shared draft map. The map is changed in place.
        // The request's sub-info list is then swapped for the regenerate subset, and lockBills
        // runs on the update path, where failures are logged rather than thrown. The original list
        // is put back in the finally block. When nothing is flagged, success entries are built
        // from the sub-infos' existing log ids.
        LockResult lockResult =new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> allDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        List<DraftAmountLockSubInfo> reGenerateSubInfoList = lockSubInfoList.stream().filter(v->v.isReGenerate()).collect(Collectors.toList());
        List<Long> reGenerateDraftIds = reGenerateSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        // removeAll drops every occurrence, so a draft listed both as regenerate and not is kept
        // in the map.
        allDraftIds.removeAll(reGenerateDraftIds);
        for (Long noReGeneratedraft : allDraftIds) {
            draftBillMap.remove(noReGeneratedraft);
        }
        // 异常流程：
        if (!EmptyUtil.isEmpty(reGenerateDraftIds)) {
            logger.info("isReGenerate lockBills is start"+ JSON.toJSONString(draftAmountLockNewInfo));
            draftAmountLockNewInfo.setLockSubInfoList(reGenerateSubInfoList);
            try {
                lockResult = lockBills(draftBillMap, draftAmountLockNewInfo,true);
            } finally {
                // Putting the list back matters because the request object belongs to the caller
                // and is logged and reused after this method.
                draftAmountLockNewInfo.setLockSubInfoList(lockSubInfoList);
            }
            logger.info("isReGenerate lockBills is end"+ JSON.toJSONString(lockResult));
        // 正常流程：
        }else {
            // Normal finish: each draft keeps the ledger row it already had.
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                getSuccessResult(lockResult, sourceBillId,draftAmountLockSubInfo.getBillId(),draftAmountLockSubInfo.getBillLogId());
            }
        }
        return lockResult;
    }

    /**
     * Settles locked amounts when a business document finishes. For a partial transfer, used grows
     * by the deal, amount shrinks by it, and the sub-bill range start moves forward. Special trade
     * types and full-amount deals instead give the deal back from locked to available and keep the
     * range. Drafts with no positive locked amount are skipped without an error. Only usedamount
     * is written back to the in-memory draft.
     */
    private static void updateFinishDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        String billTrade = draftAmountLockNewInfo.getBillTrade();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
            // The range is read from subbillrange; a missing value becomes an empty string, which
            // gives an empty new range and a zero start and quantity.
            String originalSubBillRange = draftBill.getString("subbillrange") == null ? "" : draftBill.getString("subbillrange");

            usedAmount.add(dealAmount);
            amount.subtract(dealAmount);
            BigDecimal newDealAmount = dealAmount;
            // Example: range "1-10000" with deal 30 becomes "3001-10000", start flag 3001 and
            // quantity 7000.
            String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, dealAmount);
            long subBillStartFlag = 0 ;
            long subBillQuantity = 0 ;
            if(EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-")){
                subBillStartFlag =Long.parseLong(updateOriginalSubBillRange.split("-")[0]);
                subBillQuantity =calculateSubBillQuantity(updateOriginalSubBillRange);
            }
            BigDecimal udpateLockedAmount = BigDecimal.ZERO;
            BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
            BigDecimal udpateUsedAmount =dealAmount;

            // Special trade types give the lock back: locked decreases and available increases by
            // the deal, while used, amount and the range stay as they were.
            if(specialTradeType.contains(billTrade)){
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag =newStartflag;
                subBillQuantity =newQuantity;

                udpateLockedAmount =dealAmount;
                udpateAvailableAmount =dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
                newDealAmount = BigDecimal.ZERO;
            }
            // 如果比较相等就全锁定
            if (amount.compareTo(dealAmount) == 0) {
                // A deal equal to the whole remaining amount gives the lock back in the same way,
                // without splitting the range.
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag =newStartflag;
                subBillQuantity =newQuantity;

                newDealAmount = BigDecimal.ZERO;
                udpateLockedAmount =dealAmount;
                udpateAvailableAmount =dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
            }

            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount");
            logger.error("updateFinishDraftBill update sql fail,billId:"+billId+",lockedAmount:"+lockedAmount);
            // No positive lock means there is nothing to settle, so the draft is passed over and
            // the ledger step still runs for it.
            if(null == lockedAmount || lockedAmount.compareTo(BigDecimal.ZERO) <= 0){
                continue;
            }
            // The guard compares used and amount with the values read from the draft above, so a
            // concurrent change to this draft gives 0 rows.
            int result = DB.update(DBRouteConst.TMC,SQL_FINISH_UPDATE_AMOUNT, new Object[]{udpateLockedAmount,udpateAvailableAmount, udpateUsedAmount, newDealAmount,
                    updateOriginalSubBillRange ,subBillQuantity,subBillStartFlag,billId, usedAmount,amount,udpateLockedAmount});
            if (result > 0) {
                draftBill.set("usedamount", usedAmount.add(udpateUsedAmount));
            } else {
                // A regenerate item whose update fails is only logged so that the re-lock step can
                // still process it; any other failure throws and rolls back the finish.
                if(isReGenerate){
                    logger.error("isReGenerate is true,updateFinishDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                }else{
                    logger.error("isReGenerate is false,updateFinishDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                    throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                }
            }
        }
    }

    /**
     * 重新计算票据子票据范围
     * @param originalSubBillRange 原始子票据范围
     * @param updateUsedAmount 已用金额更新值
     * @return 更新值
     */
    private static String calculateOriginalSubBillRange(String originalSubBillRange, BigDecimal updateUsedAmount) {
        // Moves the start of a "start-end" range by the amount times 100, keeping the end.
        // Example: "1-10000" with 30 gives "3001-10000"; with -30 it goes back. Any fraction below
        // hundredths is dropped by longValue. Input without a dash gives an empty string.
        String range = "";
        if(EmptyUtil.isNoEmpty(originalSubBillRange) && originalSubBillRange.contains("-")){
            String[] ranges = originalSubBillRange.split("-");
            long startRange = updateUsedAmount.multiply(new BigDecimal("100")).add(BigDecimal.valueOf(Long.parseLong(ranges[0]))).longValue() ;
            range = startRange+"-"+ranges[1];
        }
        return range;
    }

    /**
     * Counts the positions in an inclusive "start-end" range: "3001-10000" gives 7000. Input
     * without a dash gives 0.
     */
    private static long calculateSubBillQuantity(String updateSubbillRange) {
        long subbillRange = 0L;
        if(EmptyUtil.isNoEmpty(updateSubbillRange) && updateSubbillRange.contains("-")){
            String[] ranges = updateSubbillRange.split("-");
            long subBillEndFlag = Long.parseLong(ranges[1]);
            long subBillStartFlag =Long.parseLong(ranges[0]);
            subbillRange = subBillEndFlag - subBillStartFlag +1 ;
        }
        return subbillRange;
    }

    /**
     * Updates the ledger rows of a finished request, based on the in-memory draft. By this point
     * only usedamount reflects the finish update; locked and available are the values read before
     * it. By default the row gets those locked, available and used values. Special trade types and
     * full-amount deals record the deal moved from locked to available. Drawfail requests mark the
     * row FAIL, others SUCCESS. A sub-info whose row is missing still gets a result entry.
     */
    private static LockResult updateFinishDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        String billTrade = draftAmountLockNewInfo.getBillTrade();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
            BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
            // Each row is loaded one at a time by the log id carried on the sub-info.
            DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                BigDecimal updateLockedAmount = lockedAmount;
                BigDecimal updateAvailableAmount = availableAmount;
                BigDecimal updateUsedAmount = usedAmount;
                if(specialTradeType.contains(billTrade)){
                    updateLockedAmount = lockedAmount.subtract(dealAmount);
                    updateAvailableAmount =availableAmount.add(dealAmount);
                }
                if (amount.compareTo(dealAmount) == 0) {
                    updateLockedAmount = lockedAmount.subtract(dealAmount);
                    updateAvailableAmount =availableAmount.add(dealAmount);
                    updateUsedAmount = usedAmount;
                }

                if (draftAmountLockNewInfo.isDrawfail()){
                    draftBillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                }else{
                    draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                }
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("usedamount", updateUsedAmount);
                updateDraftBillLogList.add(draftBillLog);
            }
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }

        return lockResult;
    }

    /**
     * Runs the cancel steps for drafts and ledger rows in one transaction and returns the ledger
     * step's result; any exception rolls back both.
     */
    private static LockResult handleCancelBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        try (TXHandle tx = TX.required()) {
            try{
                updateCancelDraftBill(draftBillMap, draftAmountLockNewInfo);
                return updateCancelDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleCancelBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }


    /**
     * Reverses a finish. In the partial case used decreases and amount increases by the deal, and
     * the range start moves back. In the whole-bill case the deal is locked again from available
     * and the range is left alone. Unlike finish, every failed guarded update throws.
     */
    private static void updateCancelDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal originalsubbillamount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
            String originalSubBillRange = draftBill.getString("subbillrange") == null ? "" : draftBill.getString("subbillrange");

            // The negative amount moves the range start back. Example: "3001-10000" with deal 30
            // becomes "1-10000", start 1 and quantity 10000.
            BigDecimal updateUsedAmount = BigDecimal.ZERO.subtract(dealAmount);
            amount.add(dealAmount);
            BigDecimal newDealAmount = dealAmount;
            String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
            long subBillStartFlag = 0 ;
            long subBillQuantity = 0 ;
            String draftBillStatusStr = draftBill.getString("draftbillstatus");
            String billTrade = draftAmountLockNewInfo.getBillTrade();
            boolean isDrawfail = draftAmountLockNewInfo.isDrawfail();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            // If the range is empty and the trade is not whole-bill, start and quantity stay 0 and
            // an empty range is written.
            if(EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-")){
                if(!isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade,isDrawfail,billLogId)) {
                    subBillStartFlag = Long.parseLong(updateOriginalSubBillRange.split("-")[0]);
                    subBillQuantity = calculateSubBillQuantity(updateOriginalSubBillRange);
                }
            }


            BigDecimal udpateLockedAmount = BigDecimal.ZERO;
            BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
            BigDecimal udpateUsedAmount = dealAmount;
            // isWholeBillTrade is evaluated twice per draft, and for drawfail requests each call
            // queries the ledger row again.
            if(isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade,isDrawfail,billLogId)){
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag =newStartflag;
                subBillQuantity =newQuantity;

                newDealAmount = BigDecimal.ZERO;
                udpateLockedAmount =dealAmount;
                udpateAvailableAmount =dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
            }
            // Partial case: used returns by the deal, amount grows by it, and available must still
            // be at least 0. Whole case: locked grows and available shrinks by the deal, and
            // available must cover it.
            int result = DB.update(DBRouteConst.TMC,SQL_CANCEL_UPDATE_AMOUNT, new Object[]{udpateLockedAmount,udpateAvailableAmount, udpateUsedAmount, newDealAmount,updateOriginalSubBillRange ,subBillQuantity,subBillStartFlag,billId, usedAmount,amount,udpateAvailableAmount});

            if (result <= 0) {
                logger.info("updateCancelDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
            }
        }

    }

    /**
     * 判断是否为整单转让单据类型
     * @param amount 票据金额
     * @param dealAmount 删除/撤销金额
     * @param draftBillStatusStr 票据状态
     * @param billTrade 业务交易类型
     * @param isDrawFail 为true时按流水是否拆分判断
     * @param billlogid 流水id
     * @return
     */
    private static boolean isWholeBillTrade(BigDecimal amount, BigDecimal dealAmount,
                                            String draftBillStatusStr, String billTrade,boolean isDrawFail,Long billlogid ) {
        // Decides whether a cancel or delete covers the whole bill. For drawfail requests with a
        // log id, the answer comes from the ledger row: an unsplit row means whole. Otherwise the
        // trade is whole when the draft's amount equals the deal and the draft is not
        // "registered". A registered draft also counts as whole when the trade type is one of the
        // special types. Example: amount 100, deal 100, status "registered", trade type pledge
        // gives false.
        List<String> specialTradeType = Arrays.asList(DraftTradeTypeEnum.REFUND.getValue(),
                DraftTradeTypeEnum.RLSPLEDGE.getValue(),DraftTradeTypeEnum.PAYINTEREST.getValue(),DraftTradeTypeEnum.RETRIEVE.getValue());
        if(isDrawFail && EmptyUtil.isNoEmpty(billlogid)){
            DynamicObject draftBillLog = QueryServiceHelper.queryOne("cdm_draftbill_log", "id,issplit",new QFilter[] { new QFilter("id", "=", billlogid) });
            boolean issplit = draftBillLog.getBoolean("issplit");
            return !issplit;
        }else{
            return amount.compareTo(dealAmount)==0
                    && (!"registered".equals(draftBillStatusStr)
                    || "registered".equals(draftBillStatusStr) && specialTradeType.contains(billTrade));
        }
    }

    /**
     * Resets the ledger rows of a cancelled request to in-process and unsplit. It rebuilds their
     * amounts from the in-memory draft, which the cancel SQL did not refresh. In the partial case
     * used becomes used minus deal. The range becomes originalsubbillrang moved by that new used,
     * and amount becomes amount plus deal. In the whole-bill case the range is the original one,
     * used is 0, locked grows by the deal and available is set to 0.
     */
    private static LockResult updateCancelDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
                BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
                // The base here is the draft's original range, not its current one, so moving it
                // by the remaining used amount rebuilds the range. Example: original "1-10000",
                // used 30, deal 30 gives a move of 0 and "1-10000"; amount 70 becomes 100.
                String originalSubBillRange = draftBill.getString("originalsubbillrang") == null ? "" : draftBill.getString("originalsubbillrang");
                BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");


                BigDecimal updateUsedAmount = usedAmount.subtract(dealAmount);
                BigDecimal newDealAmount = dealAmount;
                String updateSubbillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
                String draftBillStatusStr = draftBill.getString("draftbillstatus");
                boolean isDrawfail = draftAmountLockNewInfo.isDrawfail();
                BigDecimal updateLockedAmount = lockedAmount;
                BigDecimal updateAvailableAmount = availableAmount;
                String billTrade = draftAmountLockNewInfo.getBillTrade();
                if(isWholeBillTrade(amount, dealAmount,draftBillStatusStr,billTrade,isDrawfail,billLogId)){
                    updateSubbillRange = originalSubBillRange;
                    newDealAmount = BigDecimal.ZERO;

                    updateUsedAmount = BigDecimal.ZERO;
                    updateLockedAmount=lockedAmount.add(dealAmount);
                    updateAvailableAmount = BigDecimal.ZERO;
                }

                BigDecimal updateAmount = amount.add(newDealAmount);
                draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                draftBillLog.set("issplit", false);
                draftBillLog.set("splitedsubbillid", 0L);
                draftBillLog.set("usedamount", updateUsedAmount);
                draftBillLog.set("amount", updateAmount);
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("subbillrange", updateSubbillRange);
                updateDraftBillLogList.add(draftBillLog);
            }
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }

        return lockResult;
    }

    /**
     * Gives back the locked amounts and then marks the ledger rows deleted, in one transaction;
     * any exception rolls back both.
     */
    private static LockResult handleDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        try (TXHandle tx = TX.required()) {
            try{
                updateDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                return updateDeleteDraftBillLog(draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleDeleteBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }
    /**
     * 完结--更新流水业务状态
     * @param draftBillMap
     * @param draftAmountLockNewInfo
     */
    private static LockResult handleCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        // Completion gives each draft's lock back and marks its ledger row SUCCESS, in one
        // transaction that rolls back on any exception.
        try (TXHandle tx = TX.required()) {
            try{
                updateCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                return updateCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleCompleteBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * 反完结--更新流水业务状态
     * @param draftBillMap
     * @param draftAmountLockNewInfo
     */
    private static LockResult handleCancelCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        // Undoing completion locks the amounts again and returns the ledger rows to in-process, in
        // one transaction.
        try (TXHandle tx = TX.required()) {
            try{
                updateCancelCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                return updateCancelCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleCancelCompleteBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }


    /**
     * Undoing a delete locks the amounts again and clears the rows' delete flag, in one
     * transaction.
     */
    private static LockResult handleRollBackDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        try (TXHandle tx = TX.required()) {
            try{
                updateRollBackDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                return updateRollBackDeleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            }catch (Exception e){
                tx.markRollback();
                logger.error("handleRollBackDeleteBizBills tx-> has error:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * For each sub-info with both a draft id and a source bill id, gives the deal amount back from
     * locked to available. This happens only if an active, unsplit ledger row links that source
     * bill and draft. Drafts with no positive lock are skipped, and a failed guarded update
     * throws.
     */
    private static void updateDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            boolean changeRelease = draftAmountLockSubInfo.isChangeRelease();
            if(EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)){
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                // Split rows are excluded here, so a draft whose row was split keeps its lock
                // unless the change-release fallback below finds a row.
                qFilter.and("issplit", "=", '0');
                DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log",
                        "id", qFilter.toArray());
                // 未找到流水且为换票释放时，按票据查询流水
                if(EmptyUtil.isEmpty(draftBillLogs) &&  changeRelease){
                    // For change releases the lookup widens to any active row of the draft,
                    // whatever bill it came from.
                    QFilter qFilterNew = new QFilter("draftid", "=", billId);
                    qFilterNew.and("deleteflag", "=", '0');
                     draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log",
                            "id", qFilterNew.toArray());
                }
                if(!EmptyUtil.isEmpty(draftBillLogs)){
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    availableAmount.add(dealAmount);
                    lockedAmount.subtract(dealAmount);
                    logger.error("updateFinishDraftBill update sql fail,billId:"+billId+",lockedAmount:"+lockedAmount);
                    if(lockedAmount.compareTo(BigDecimal.ZERO) <= 0){
                        continue;
                    }
                    // Expected locked and available are the values read from the in-memory draft;
                    // the guard then needs locked to cover the deal.
                    int result = DB.update(DBRouteConst.TMC,SQL_DELETE_UPDATE_AMOUNT, new Object[]{dealAmount,dealAmount, billId, lockedAmount, availableAmount, dealAmount});

                    if (result <= 0) {
                        logger.info("updateDeleteDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }

    }

    /**
     * 更新流水删除标识为true
     * @param draftAmountLockNewInfo
     */
    private static LockResult updateDeleteDraftBillLog(DraftLockInfo draftAmountLockNewInfo) {
        // Marks the sub-info's own ledger row deleted once the same source-bill lookup as in
        // updateDeleteDraftBill, without the unsplit filter, finds any active row. The flagged row
        // is the one named by the sub-info, not necessarily the one found. Drafts for which the
        // lookup finds nothing get no result entry.
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId= draftAmountLockSubInfo.getBillLogId();
            boolean changeRelease = draftAmountLockSubInfo.isChangeRelease();
            if(EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)){
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                        "id", qFilter.toArray());
                // The same change-release fallback as in the draft step, so both steps agree on
                // which drafts count as released.
                if(EmptyUtil.isEmpty(draftBillLogs) && changeRelease){
                    QFilter qFilterNew = new QFilter("draftid", "=", billId);
                    qFilterNew.and("deleteflag", "=", '0');
                    draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                            "id", qFilterNew.toArray());
                }
                if(!EmptyUtil.isEmpty(draftBillLogs)){
                    DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
                    if (EmptyUtil.isNoEmpty(draftBillLog)) {
                        draftBillLog.set("deleteflag", true);
                        updateDraftBillLogList.add(draftBillLog);
                    }
                    getSuccessResult(lockResult, sourceBillId, billId, billLogId);
                }
            }
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }


    /**
     * Gives back the locked amount of each draft whose named ledger row is active and not yet
     * SUCCESS. Rows already marked SUCCESS are skipped, so running completion twice does not give
     * back an amount twice. Drafts with no positive lock are passed over, and a failed guarded
     * update throws.
     */
    private static void updateCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        // Rows are loaded by the log ids on the sub-infos; a sub-info whose row is missing or
        // deleted does nothing.
        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id,bizstatus", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0) {
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                if( !EmptyUtil.isEmpty(draftBillLog) &&
                        !StringUtils.equals(draftBillLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())){
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    availableAmount.add(dealAmount);
                    lockedAmount.subtract(dealAmount);
                    logger.error("updateFinishDraftBill update sql fail,billId:"+billId+",lockedAmount:"+lockedAmount);
                    if(lockedAmount.compareTo(BigDecimal.ZERO) <= 0){
                        continue;
                    }
                    int result = DB.update(DBRouteConst.TMC,SQL_DELETE_UPDATE_AMOUNT, new Object[]{dealAmount,dealAmount, billId, lockedAmount, availableAmount, dealAmount});
                    if (result <= 0) {
                        logger.info("updateCompleteDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }
    }

    /**
     * Marks each active, not yet successful ledger row SUCCESS. The row records the draft's
     * earlier in-memory amounts with the deal moved from locked to available. Rows already
     * successful keep their values but still appear in the result. If none of the rows load, the
     * result stays empty.
     */
    private static LockResult updateCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id,bizstatus,lockedamount,availableamount", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0){
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                // This check matches the draft step, so a row is changed only when that draft's
                // lock was given back in this call.
                if (EmptyUtil.isNoEmpty(draftBillLog) &&
                        !StringUtils.equals(draftBillLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.subtract(dealAmount);
                    draftBillLog.set("lockedamount", updateLockedAmount);
                    draftBillLog.set("availableamount", updateAvailableAmount);
                    draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    updateDraftBillLogList.add(draftBillLog);
                }
                getSuccessResult(lockResult, sourceBillId, billId, billLogId);
            }
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }

        return lockResult;
    }


    /**
     * Locks the deal amount again for each draft whose named ledger row is still active. There is
     * no status check, so every matched row leads to a re-lock. Example: available 70, locked 0,
     * deal 30 gives available 40 and locked 30. A failed guarded update throws.
     */
    private static void updateCancelCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0) {
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                if( !EmptyUtil.isEmpty(draftBillLog)){
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    availableAmount.subtract(dealAmount);
                    lockedAmount.add(dealAmount);
                    int result = DB.update(DBRouteConst.TMC,SQL_UPDATE_AMOUNT, new Object[]{dealAmount, dealAmount, billId, availableAmount, lockedAmount,dealAmount});
                    if (result <= 0) {
                        logger.info("updateCancelCompleteDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }
    }

    /**
     * Returns each matched ledger row to in-process. The row records the draft's earlier in-memory
     * amounts with the deal moved from available to locked.
     */
    private static LockResult updateCancelCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id,bizstatus,lockedamount,availableamount", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0){
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                if (EmptyUtil.isNoEmpty(draftBillLog)) {
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.add(dealAmount);
                    draftBillLog.set("lockedamount", updateLockedAmount);
                    draftBillLog.set("availableamount", updateAvailableAmount);
                    draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                    updateDraftBillLogList.add(draftBillLog);
                }
                getSuccessResult(lockResult, sourceBillId, billId, billLogId);
            }
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }


    /**
     * Locks the deal amount again for each sub-info whose named log id is among the rows found for
     * this source bill and its drafts. Only rows whose delete flag is still false are found by
     * this query.
     */
    private static void updateRollBackDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        // Rows are found by source bill and draft ids, and a row counts only when its id is also
        // the one named on the sub-info.
        QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        qFilter.and("draftid", "in", billIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0) {
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                if( !EmptyUtil.isEmpty(draftBillLog)){
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    availableAmount.subtract(dealAmount);
                    lockedAmount.add(dealAmount);
                    int result = DB.update(DBRouteConst.TMC,SQL_UPDATE_AMOUNT, new Object[]{dealAmount, dealAmount, billId, availableAmount, lockedAmount,dealAmount});
                    if (result <= 0) {
                        logger.info("updateRollBackDeleteDraftBill update sql fail,billId:"+billId+",dealAmount:"+dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功,可能存在其他单据占用，请重试。", "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
                    }
                }
            }
        }
    }

    /**
     * Returns matched ledger rows to in-process with the deal moved from available to locked, and
     * sets their delete flag back to false.
     */
    private static LockResult updateRollBackDeleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<DynamicObject>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();

        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        qFilter.and("draftid", "in", billIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id,bizstatus,lockedamount,availableamount,deleteflag", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o,(o1, o2) -> o1,HashMap::new));
        if(!EmptyUtil.isEmpty(draftBillLogsMap) && draftBillLogsMap.size() > 0){
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                Long billId = draftAmountLockSubInfo.getBillId();
                Long billLogId= draftAmountLockSubInfo.getBillLogId();
                DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
                if (EmptyUtil.isNoEmpty(draftBillLog)) {
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.add(dealAmount);
                    draftBillLog.set("lockedamount", updateLockedAmount);
                    draftBillLog.set("availableamount", updateAvailableAmount);
                    draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                    draftBillLog.set("deleteflag",false);
                    updateDraftBillLogList.add(draftBillLog);
                }
                getSuccessResult(lockResult, sourceBillId, billId, billLogId);
            }
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }

    /**
     * Builds one message for all drafts that a lock transfer found held by another bill. Drafts
     * are grouped by holder bill type, and each group's holder bills are loaded by id and keyed by
     * type plus id. A draft whose holder cannot be found gets the "holder deleted" text; otherwise
     * the holder's bill number is named. A closing prompt is added when there is at least one
     * line.
     */
    private static String getErrorMsg(List<DynamicObject> failOpDrafts) {
        logger.info(String.format("获取锁定票据失败信息,failOpDrafts-size:%s",failOpDrafts.size()));
        StringBuilder errorMsg = new StringBuilder();
        Map<String, List<DynamicObject>> draftMap = failOpDrafts.stream()
                .collect(Collectors.groupingBy(o -> o.getString("locksourcebilltype")));
        logger.info(String.format("获取锁定票据失败信息,draftMap-size:%s",draftMap.size()));
        Map<String, DynamicObject> lockBillMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entrySet : draftMap.entrySet()) {
            String key = entrySet.getKey();
            List<DynamicObject> value = entrySet.getValue();
            logger.info(String.format("获取锁定票据失败信息,draftMap-key:%s,value:%s",key,value.size()));
            List<Long> ids = value.stream().map(o -> o.getString("locksourcebillid"))
                    .filter(EmptyUtil::isNoEmpty).map(Long::valueOf).collect(Collectors.toList());
            logger.info(String.format("获取锁定票据失败信息,ids:%s",JSON.toJSONString(ids)));
            // Drafts with an empty holder type load nothing, so they fall through to the "holder
            // deleted" text.
            if (EmptyUtil.isNoEmpty(key)) {
                DynamicObject[] lockBills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(key));
                DynamicObject[] loadNoAuth = BusinessDataServiceHelper.load(key, "id", new QFilter[] { new QFilter("id", "in", ids) });
                Stream.of(lockBills)
                        .forEach(temp -> {
                            DynamicObject object = lockBillMap.put(key + temp.getString("id"), temp);
                        });
            }
        }
        for (DynamicObject failOpDraft : failOpDrafts) {
            String lockSourceBillType = failOpDraft.getString("locksourcebilltype");
            String lockSourceBillId = failOpDraft.getString("locksourcebillid");
            DynamicObject lockBill = lockBillMap.get(lockSourceBillType + lockSourceBillId);
            if (null == lockBill) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("票据“%1$s”已被占用，被占用单据已被删除。", "LockDraftHelper_3",
                                "tmc-cdm-business", new Object[0]),
                        failOpDraft.getString("draftbillno")));
            } else {
                errorMsg.append(String.format(
                        ResManager.loadKDString("票据【%1$s】被【%2$s】占用。", "LockDraftHelper_1",
                                "tmc-cdm-business", new Object[0]),
                        failOpDraft.getString("draftbillno"), lockBill.getString("billno")));
            }
        }
        if (errorMsg.length() > 0) {
            errorMsg.append(ResManager.loadKDString("请重新选择票据进行提交", "LockDraftHelper_2",
                    "tmc-cdm-business", new Object[0]));
        }
        logger.info(String.format("获取锁定票据失败信息,msg:%s",errorMsg));
        return errorMsg.toString();
    }

    /**
     * 票据池引用《付款单》
     * @param draftId
     * @return
     */
    public static Boolean draftIsQuoteCas(Long draftId) {
        // True when any payment bill in paid status lists this draft in its draftbill collection.
        QFilter filter = new QFilter("draftbill.fbasedataid", "in", draftId);
        QFilter filter1 = new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue());
        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{filter,filter1});
        if (EmptyUtil.isNoEmpty(objs) && objs.length>0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True when any receipt bill not in paid status lists this draft.
     */
    public static Boolean draftIsQuoteRec(Long draftId) {
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "=", draftId);
        filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        if (TmcDataServiceHelper.exists("cas_recbill", new QFilter[] {filter})) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the display name of the first kind of document found referencing any of the drafts,
     * or an empty string. The order is payment bill, receipt bill of the company, payment apply
     * bill, then payment schedule bill of the company. Payment and receipt bills created from a
     * drafttradebill, or carrying the given trade bill id as source id, are not counted.
     */
    public static String draftIsQuoteCasBill(List<Long> draftId,long companyid,long drafttradeId) {
        logger.info("draftIsQuoteCasBill companyid:"+companyid+",drafttradeId:"+drafttradeId);
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftId);
        //来源为票据池交易单据时允许引用
        filter.and("sourcebilltype", "!=","cdm_drafttradebill");
        filter.and("sourcebillid", "!=",drafttradeId);
        if (QueryServiceHelper.exists("cas_paybill",new QFilter[] {filter})) {
            return ResManager.loadKDString("付款单", "LockDraftHelper_10", "tmc-cdm-business", new Object[0]);
        }
        // The receipt check reuses the payment filter, including the source exclusions, and adds
        // the company condition.
        if (QueryServiceHelper.exists("cas_recbill",new QFilter[] {filter,new QFilter("org","=",companyid)})) {
            return ResManager.loadKDString("收款单", "LockDraftHelper_11", "tmc-cdm-business", new Object[0]);
        }

        QFilter filterPayApply = new QFilter("cas_payinfo.entry_draftbill.fbasedataid.id", "in", draftId);
        if (QueryServiceHelper.exists("cas_payapplybill",new QFilter[] {filterPayApply})) {
            return ResManager.loadKDString("资金支付申请单", "LockDraftHelper_12", "tmc-cdm-business", new Object[0]);
        }
        QFilter filterPsd = new QFilter("draftno.fbasedataid.id", "in", draftId);
        filterPsd.and("company","=",companyid);
        if (QueryServiceHelper.exists("psd_schedulebill",new QFilter[] {filterPsd})) {
            return ResManager.loadKDString("付款排程单", "LockDraftHelper_13", "tmc-cdm-business", new Object[0]);
        }
        return "";
    }

    /**
     * Returns the draft ids listed on receipt bills that are not in paid status and reference any
     * of the given drafts. The ids are read from each matching bill's draftbill collection.
     */
    public static Set<Long> draftIsQuoteRecs(Set<Long>  draftIds) {
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftIds);
        filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        DynamicObject[] payBills = TmcDataServiceHelper.load("cas_recbill", "draftbill.fbasedataid.id", new QFilter[] {filter});
        Set<Long> exsitPaySet = new HashSet<>(8);
        if (EmptyUtil.isNoEmpty(payBills)) {
            for (DynamicObject payBill : payBills) {
                DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
                for (DynamicObject draftbill : draftbills) {
                    exsitPaySet.add(draftbill.getLong("fbasedataid.id"));
                }
            }
        }
        return exsitPaySet;
    }

    /**
     * Drafts whose source is "cas" are never reported as referenced, whatever payment bills exist.
     */
    public static Boolean draftDtIsQuoteCas(DynamicObject draft) {
        Long draftId = draft.getLong("id");
        String source = draft.getString("source");
        if ("cas".equals(source)) {
            return Boolean.FALSE;
        }
        return draftIsQuoteCas(draftId);
    }

    /**
     * Same "cas" exclusion as above, checked against receipt bills.
     */
    public static Boolean draftDtIsQuoteRec(DynamicObject draft) {
        Long draftId = draft.getLong("id");
        String source = draft.getString("source");
        if ("cas".equals(source)) {
            return Boolean.FALSE;
        }
        return draftIsQuoteRec(draftId);
    }

    /**
     * Returns the log id for a draft from the first successful result whose source bill id
     * matches. Later results are not searched even if that first one lacks the draft. Returns null
     * when nothing matches.
     */
    public static Long findBillLogIdFromResult(List<LockResult> lockResults, Long draftBillId, Long bizBillId) {
        Long billLogId = null;
        for (LockResult lockResult : lockResults) {
            boolean isSuccess = lockResult.isSuccess();
            // The source bill id of a successful result is unboxed here, so results must carry
            // one.
            if(isSuccess && lockResult.getSourceBillId().longValue() == bizBillId.longValue()){
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                billLogId = billIdLogIdMap.get(draftBillId);
                return billLogId;
            }
        }
        return billLogId;
    }


    /**
     * Gives the entry, draft and ledger-id field names used by each supported bill type; an
     * unknown type gives an empty map.
     */
    public static Map<String,String> getParamType(String dataTypeStr) {
        Map<String, String> billParamMap = new HashMap<>();
        switch (dataTypeStr) {
            case "cdm_pledge_apply":
            case "cdm_discount_apply":
            case "cdm_drafttradebill":
                billParamMap.put("entry","entrys");
                billParamMap.put("draftbill","draftbill");
                billParamMap.put("billlog","billlogid");
                break;
            case "cdm_draftallocation":
            case "cdm_billpoolbiz":
                billParamMap.put("entry","entryentity");
                billParamMap.put("draftbill","e_draftbill");
                billParamMap.put("billlog","draftbilllogid");
                break;
            default:
        }
        return billParamMap;
    }

    /**
     * Regenerates ledger rows for a trade bill whose split failed. Entries whose row has bizstatus
     * "fail" and is split mark their drafts for regeneration. Those drafts are then locked again
     * in strict mode through lockBills, with each sub-info flagged to regenerate and carrying its
     * old log id.
     */
    public static void reCallAddLog(DynamicObject data) {
         String draftBillTranstatus = data.getString("draftbilltranstatus");
         Boolean isRepayGen = data.getBoolean("isrepaygen");
         DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
         // The log ids come from the current entries; a failed, split row among them is what marks
         // a draft for regeneration.
         Set<Long> billLogIdSet = entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());
         DynamicObject[] billLogIdArr = TmcDataServiceHelper.load("cdm_draftbill_log","id,bizstatus,issplit,draftid",
                 new QFilter[]{new QFilter("id", "in",billLogIdSet),new QFilter("bizstatus","=","fail"),new QFilter("issplit","=","1")});
         Set<Long> needRegenBIllLogBillSet =new HashSet<>();
         if (EmptyUtil.isNoEmpty(billLogIdArr)) {
             Set<Long> draftidSet = Arrays.stream(billLogIdArr).map(e -> e.getLong("draftid")).collect(Collectors.toSet());
             // 拆票失败的票据需要重新生成流水
             needRegenBIllLogBillSet.addAll(draftidSet);
         }
 		
        // Even when the bill is failing or repay-generated, only drafts in the regeneration set
        // are included, so an empty set leads to no lock call.
        if ("failing".equals(draftBillTranstatus) || isRepayGen || EmptyUtil.isNoEmpty(needRegenBIllLogBillSet)) {
            String tradeType = data.getString("tradetype");
            List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(data.getString("billno"));
            draftLockInfo.setSourceBillId(data.getLong("id"));
            List<DraftAmountLockSubInfo> draftAmountLockInfolist = new ArrayList<>(8);
            for (DynamicObject entry : entrys) {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                if (needRegenBIllLogBillSet.contains(draftBillId)) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(draftBillId);
                    BigDecimal dealAmount = entry.getBigDecimal("billamt");
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    long billLogId = entry.getLong("billlogid");
                    draftAmountLockInfo.setBillLogId(billLogId);
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(tradeType);
                    draftAmountLockInfo.setReGenerate(true);
                    draftAmountLockInfolist.add(draftAmountLockInfo);
                }
            }
            if (EmptyUtil.isNoEmpty(draftAmountLockInfolist)) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfolist);
                saveDraftAmountLockInfos.add(draftLockInfo);

                logger.info("PledgeApplySaveService lockBillsByLog is start," + JSON.toJSONString(saveDraftAmountLockInfos));
                // Strict mode, so any failure here is rethrown to the caller.
                lockBills(saveDraftAmountLockInfos, true);
                logger.info("PledgeApplySaveService lockBillsByLog is end,");
            }
        }
    }

    /**
     * Throws when any result has a source bill id but is not successful. Results without a source
     * id, such as those from empty requests, are ignored.
     */
    public static void checkHasFail(List<LockResult> lockResultList) {
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "LockDraftHelper_9", "tmc-cdm-business", new Object[0]));
            }
        }
    }


    /**
     * Builds one lock request per allocation bill. The sub-infos hold the current entries' drafts
     * with e_subbillamt and their log ids. Drafts present in the saved copy of the bill but
     * missing from the current entries are added as DELETE sub-infos. All bills must share the
     * first bill's type, because that type loads the saved copies. Each bill gives a request, even
     * an empty one.
     */
    public static List<DraftLockInfo> getAllocateLockAndReleaseInfo(DynamicObject[] dataEntities) {
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // 加载库中已保存的单据
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        // The saved copies are loaded from the database so that removed entries can be told apart
        // from current ones.
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long,DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if(EmptyUtil.isNoEmpty(tradeBillDyArr)){
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            String  bizType = data.getString("biztype");
            long tradeBillId = data.getLong("id");
            String billNoStr =data.getString("billno");
            draftLockInfo.setBillTrade(bizType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // A draft listed twice gives two sub-infos, both with the first entry's amount and log
            // id, because the maps keep the first value.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long,Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            // 1、组装当前分录票据的锁定信息
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L:draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO :draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(bizType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            
            // A new bill with no saved copy gives only lock sub-infos.
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if(EmptyUtil.isNoEmpty(tradeBillDB)) {
            	// 2、库中有而当前分录已移除的票据组装释放信息
	            DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity");
	            List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
	            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
	            HashMap<Long,Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
	            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
	            for (Long lockDraftIdDB : lockDraftIdsDB) {
	            	// A draft counts as removed only when it is missing from the current entries.
	            	if(!lockDraftIds.contains(lockDraftIdDB)){
	            		 DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
	                     draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
	                     Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L:draftIdLogIdMapDB.get(lockDraftIdDB);
	                     draftAmountreleaseSubInfo.setBillLogId(draftLogId);
	                     BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO :draftIdDealAmountMapDB.get(lockDraftIdDB);
	                     draftAmountreleaseSubInfo.setDealAmount(dealAmount);
	                     draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
	                     draftAmountreleaseSubInfo.setBillTrade(bizType);
	                     releaseSubInfoList.add(draftAmountreleaseSubInfo);
	            	}
	            }
	            draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }

    /**
     * 自动分票不处理已分配的
     * @param dataEntities
     * @param autoAllocation
     * @param draftIdAndEntryMap 应收票据数据包id和已分配或分票申请单明细
     * @return
     */
	public static List<DraftLockInfo> getPoolLockAndReleaseInfo(DynamicObject[] dataEntities, boolean autoAllocation, Map<Long, DynamicObject> draftIdAndEntryMap) {
        // Builds lock and release requests for pool bills in the same way as
        // getAllocateLockAndReleaseInfo, using e_billamt. A business type of "join" becomes
        // "intopool" and anything else "outpool". Requests without any sub-info are left out.
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // 加载库中已保存的单据
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long,DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if(EmptyUtil.isNoEmpty(tradeBillDyArr)){
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr =data.getString("billno");
            String bussinessType = data.getString("businesstype");
            if("join".equals(bussinessType)) {
            	bussinessType = "intopool";
            }else{
            	bussinessType = "outpool";
            }
            draftLockInfo.setBillTrade(bussinessType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long,Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            // 1、过滤掉已分配的
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
            	// With automatic allocation, drafts already in the allocated-entry map are
            	// skipped. They stay in the current id list, so they are not treated as removed
            	// below.
            	if(autoAllocation) {
            		DynamicObject allocBillEntry = draftIdAndEntryMap.get(lockDraftId);
            		if(EmptyUtil.isNoEmpty(allocBillEntry)) continue; // 过滤掉已分配的
            	}
            	DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L:draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO :draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(bussinessType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            if(EmptyUtil.isNoEmpty(lockSubInfoList)) draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            // Release sub-infos are added only for drafts in the saved copy that are missing from
            // the current entries.
            if(EmptyUtil.isNoEmpty(tradeBillDB)) {
            	// 2、库中有而当前分录已移除的票据组装释放信息
	            DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity");
	            List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
	            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
	            HashMap<Long,Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
	            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
	            for (Long lockDraftIdDB : lockDraftIdsDB) {
	            	if(!lockDraftIds.contains(lockDraftIdDB)){
	            		 DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
	                     draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
	                     Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L:draftIdLogIdMapDB.get(lockDraftIdDB);
	                     draftAmountreleaseSubInfo.setBillLogId(draftLogId);
	                     BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO :draftIdDealAmountMapDB.get(lockDraftIdDB);
	                     draftAmountreleaseSubInfo.setDealAmount(dealAmount);
	                     draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
	                     draftAmountreleaseSubInfo.setBillTrade(bussinessType);
	                     releaseSubInfoList.add(draftAmountreleaseSubInfo);
	            	}
	            }
	            if(EmptyUtil.isNoEmpty(releaseSubInfoList)) draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            if(EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
            	lockAndReleaseInfoList.add(draftLockInfo);
            }
        }
        return lockAndReleaseInfoList;
	}
	
	/**
	 * 拒付退款获取操作信息
	 * @param formEleUpdate
	 * @param data
	 * @return
	 */
	public static DraftOperateInfo fillOperateInfoForRejectRefund(boolean formEleUpdate, DynamicObject data) {
		// Builds operation info for a reject refund. Only entries whose transaction succeeded and
		// whose draft is endorsed are included. An entry asks for a split only when its
		// isneedsplit flag is set and the trade type is a split type. The element draft id is
		// fixed at 0.
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
		DraftOperateInfo draftOperateInfo = new DraftOperateInfo();
		draftOperateInfo.setDraftBillIdFromEle(0L);
		draftOperateInfo.setTradeBillId(data.getLong("id"));
		draftOperateInfo.setFormEleUpdate(formEleUpdate);
		draftOperateInfo.setNumber(data.getString("billno"));
		draftOperateInfo.setDyTypename(data.getDynamicObjectType().getName());
        String  tradeType = data.getString("tradetype");
        draftOperateInfo.setTradetype(tradeType);
        // The split type is decided once per bill and combined with each entry's own flag below.
        boolean isSplitType = splitTradeType.contains(tradeType);
        draftOperateInfo.setIsequalsplit(data.getBoolean("isequalsplit"));
        draftOperateInfo.setRejectRefundGen(data.getBoolean("isrejectrefundgen"));
		// 只收集交易成功且票据已背书的明细
		List<DraftOperateSubInfo> draftOperateSubInfoList =new ArrayList<DraftOperateSubInfo>(10);
		for (DynamicObject entry : entries) {
			DynamicObject draft = entry.getDynamicObject("draftbill");
			if(EmptyUtil.isNoEmpty(draft) && 
					(StringUtils.equals(entry.getString("transtatus"), "success") && StringUtils.equals(draft.getString("draftbillstatus"), DraftBillStatusEnum.ENDORSED.getValue()))){
				DraftOperateSubInfo draftOperateSubInfo = new DraftOperateSubInfo();
				boolean isEntrySplit =entry.getBoolean("isneedsplit");
				boolean isNeedSplit = isEntrySplit && isSplitType;
				draftOperateSubInfo.setBillamt(entry.getBigDecimal("billamt"));
				draftOperateSubInfo.setDraftbillId(draft.getLong("id"));
				draftOperateSubInfo.setDraftbilltranstatus(draft.getString("draftbilltranstatus"));
				draftOperateSubInfo.setTranstatus(entry.getString("transtatus"));
				draftOperateSubInfo.setBilllog(entry.getLong("billlogid"));
				draftOperateSubInfo.setIsneedsplit(isNeedSplit);
				draftOperateSubInfo.setSourcebillid(draft.getLong("sourcebillid"));
				draftOperateSubInfo.setSubbillendflag(draft.getLong("subbillendflag"));
				draftOperateSubInfoList.add(draftOperateSubInfo);
			}
		}
		draftOperateInfo.setDraftOperateSubInfoList(draftOperateSubInfoList);
		return draftOperateInfo;
	}

	/**
	 * 获取操作信息
	 * @param formEleUpdate
	 * @param data
	 * @return
	 */
	public static DraftOperateInfo fillOperateInfo(boolean formEleUpdate, DynamicObject data,
			long draftBillIdFromEle,boolean isRepayOrReJect) {
		// Builds operation info for every entry that is neither a repay nor a reject refund. When
		// isRepayOrReJect is set, only entries whose transaction succeeded are included. Each
		// entry's draft must be set, because its fields are read before any filtering.
		logger.info("fillOperateInfo is start");
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
		DraftOperateInfo draftOperateInfo = new DraftOperateInfo();
		draftOperateInfo.setDraftBillIdFromEle(draftBillIdFromEle);
        draftOperateInfo.setTradeBillId(data.getLong("id"));
        draftOperateInfo.setFormEleUpdate(formEleUpdate);
        draftOperateInfo.setNumber(data.getString("billno"));
        draftOperateInfo.setDyTypename(data.getDynamicObjectType().getName());
        String  tradeType = data.getString("tradetype");
        draftOperateInfo.setTradetype(tradeType);
        boolean isSpliType = splitTradeType.contains(tradeType);
        draftOperateInfo.setIsequalsplit(data.getBoolean("isequalsplit"));
        draftOperateInfo.setRejectRefundGen(data.getBoolean("isrejectrefundgen"));
		// 收集需要操作的明细
		List<DraftOperateSubInfo> draftOperateSubInfoList =new ArrayList<DraftOperateSubInfo>(8);
		for (DynamicObject entry : entrys) {
			DraftOperateSubInfo draftOperateSubInfo = new DraftOperateSubInfo();
			DynamicObject draft = entry.getDynamicObject("draftbill");
			boolean entryIsrepay = entry.getBoolean("entryisrepay");
			boolean entryIsreject = entry.getBoolean("entryisrejectrefund");
			long billLog = entry.getLong("billlogid");
			boolean isEntrySplit =entry.getBoolean("isneedsplit");
			boolean isNeedSplit = isEntrySplit && isSpliType;
			BigDecimal billAmount = entry.getBigDecimal("billamt");
			String transtatus = entry.getString("transtatus");
			String transStatus = draft.getString("draftbilltranstatus");
			long sourcebillid = draft.getLong("sourcebillid");
			long subbillendflag =draft.getLong("subbillendflag");
			draftOperateSubInfo.setBillamt(billAmount);
			draftOperateSubInfo.setDraftbillId(draft.getLong("id"));
			draftOperateSubInfo.setDraftbilltranstatus(transStatus);
			draftOperateSubInfo.setTranstatus(transtatus);
			draftOperateSubInfo.setBilllog(billLog);
			draftOperateSubInfo.setIsneedsplit(isNeedSplit);
			draftOperateSubInfo.setSourcebillid(sourcebillid);
			draftOperateSubInfo.setSubbillendflag(subbillendflag);
			// Both flags are checked first, so repay and reject-refund entries are never added
			// here whatever the other conditions.
			if (!entryIsrepay && !entryIsreject) {
				if(!isRepayOrReJect){
					draftOperateSubInfoList.add(draftOperateSubInfo);
				}else if(isRepayOrReJect && StringUtils.equals(transtatus, "success")){
					draftOperateSubInfoList.add(draftOperateSubInfo);
				}
			}
		}
		draftOperateInfo.setDraftOperateSubInfoList(draftOperateSubInfoList);
		return draftOperateInfo;
	}

	/**
	 * Returns the trade bills whose source is one of the fixed sources, plus bills generated by an
	 * allocation of the bill's own pool.
	 */
	public static List<DynamicObject> getNotChangeTradeBills(DynamicObject[] dataEntities) {
		Set<String> notChangeSet = new HashSet<>(4);
		notChangeSet.add("hand");
		notChangeSet.add("receiablebill");
		notChangeSet.add("payablebill");
		notChangeSet.add("cas");
		notChangeSet.add("fromcollect");
		List<DynamicObject> notChangeTradeBillS = Arrays.stream(dataEntities).filter(e -> notChangeSet.contains(e.getString("source"))).collect(Collectors.toList());
		notChangeTradeBillS = findFromAllocButNeedLockTrade(dataEntities, notChangeTradeBillS);
		return notChangeTradeBillS;
	}

	/**
	 * 找出由本票据池间接分票生成、需要锁定的交易单
	 * @param dataEntities
	 * @param notChangeTradeBillS
	 * @return
	 */
	private static List<DynamicObject> findFromAllocButNeedLockTrade(DynamicObject[] dataEntities, List<DynamicObject> notChangeTradeBillS) {
		// Picks the trade bills generated from allocations whose pool uses indirect dispatch and
		// whose pool company equals the trade bill's company. These are added to the given list,
		// which is changed in place when it is not empty; otherwise the matches replace it.
		List<DynamicObject> fromAllocTradeBillS = Arrays.stream(dataEntities).filter(e -> "cdm-draftallocate".equals(e.getString("source"))).collect(Collectors.toList());
		if(EmptyUtil.isNoEmpty(fromAllocTradeBillS)){
			Set<Long> alloBillIdSet = fromAllocTradeBillS.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
			// Only allocation bills of biztype "allocate" whose pool's dispatchrule is "indirect"
			// are returned, keyed below by id with the pool's company as value.
			DynamicObjectCollection allocDraftColls = QueryServiceHelper.query("cdm_draftallocation", "id,billpool,billpool.company",
					new QFilter[]{new QFilter("id", "in", alloBillIdSet), new QFilter("biztype", "=", "allocate"), new QFilter("billpool.dispatchrule", "=", "indirect")});
			Map<Long, Long> allocIdAndCreatePoolIdMap = allocDraftColls.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("billpool.company")));
			if(EmptyUtil.isNoEmpty(allocIdAndCreatePoolIdMap) && allocIdAndCreatePoolIdMap.size()>0){
				// 是本票据池间接生成的分票单，需要锁定交易单之间的划转
				List<DynamicObject> needLockAllocTradeDraftList = fromAllocTradeBillS.stream().filter(e -> allocIdAndCreatePoolIdMap.containsKey(e.getLong("sourcebillid")) && allocIdAndCreatePoolIdMap.get(e.getLong("sourcebillid")) == e.getDynamicObject("company").getLong("id")).collect(Collectors.toList());
				if(EmptyUtil.isNoEmpty(needLockAllocTradeDraftList)){
					if(EmptyUtil.isNoEmpty(notChangeTradeBillS)){
						notChangeTradeBillS.addAll(needLockAllocTradeDraftList);
					}else{
						notChangeTradeBillS = needLockAllocTradeDraftList;
					}
				}
			}
		}
		return notChangeTradeBillS;
	}

	/**
	 * 获取换锁信息
	 * @param dataEntities
	 * @return
	 */
	public static List<DraftLockInfo> getChangeLockInfo(DynamicObject[] dataEntities) {
        // Builds requests that move locks from a trade bill's source document to the trade bill
        // itself, which is the target. The source comes from the bill's source field. "cas" uses
        // the payment bill, limited to drafts listed on it. "bizapply" uses the discount or pledge
        // apply bill, and other trade types are skipped. drafttradebill, repay and fromcollect use
        // drafttradebill. Allocation sources use the allocation bill. Any other source, or a
        // missing source id, skips the bill.
        List<DraftLockInfo> changeInfoList = new ArrayList<>(8);
        // 加载库中已保存的单据
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long,DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if(EmptyUtil.isNoEmpty(tradeBillDyArr)){
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
		// 找到公司是票据池的分票数据的源单据id（交易单）(需要锁定的)
		List<DynamicObject> fromAllocButNeedLockTradeList = findFromAllocButNeedLockTrade(dataEntities,new ArrayList<>());
		// Trade bills from an allocation of their own pool are collected here; for them no source
		// bill is set below.
		Set<Long> needLockAllocTradeIdSet = new HashSet<>(16);
		if(EmptyUtil.isNoEmpty(fromAllocButNeedLockTradeList)) needLockAllocTradeIdSet = fromAllocButNeedLockTradeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		for (DynamicObject data : dataEntities) {
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = data.getLong("id");
			String tradeType =data.getString("tradetype");
			String billNoStr =data.getString("billno");
			draftLockInfo.setBillTrade(tradeType);
			draftLockInfo.setTargetBillId(tradeBillId);
			draftLockInfo.setTargetBillType(sourceBillTypeStr);
			draftLockInfo.setBizBillNo(billNoStr);
			Long sourcebillId = data.getLong("sourcebillid");
			String source = data.getString("source");
			List<Long> draftIdList = new ArrayList<>(8);
			boolean isFromCas = false;
			if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				draftLockInfo.setSourceBillId(sourcebillId);
				draftLockInfo.setSourceBillType("cas_paybill");
				isFromCas = true;
				DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill",
						new QFilter[]{new QFilter("id", "=", sourcebillId)});
				if (EmptyUtil.isNoEmpty(paybills)) {
					draftIdList = paybills[0].getDynamicObjectCollection("draftbill").stream().filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null).map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				}
			} else if ("bizapply".equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				// Only discount and pledge apply bills can be the source; any other trade type
				// from "bizapply" gives no request.
				if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
					draftLockInfo.setSourceBillId(sourcebillId);
					draftLockInfo.setSourceBillType("cdm_discount_apply");
				} else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
					draftLockInfo.setSourceBillId(sourcebillId);
					draftLockInfo.setSourceBillType("cdm_pledge_apply");
				} else {
					continue;
				}

			} else if (SourceEnum.CDM_DRAFTTRADEBILL.getValue().equals(source) || "repay".equals(source) || "fromcollect".equals(source)) {
				if (!EmptyUtil.isNoEmpty(sourcebillId)) continue;
				draftLockInfo.setSourceBillId(sourcebillId);
				draftLockInfo.setSourceBillType("cdm_drafttradebill");

			} else if ("cdm-draftallocate".equals(source)) {
				if (!EmptyUtil.isNoEmpty(sourcebillId)) continue;
				// 不是 本票据池间接生成的分票单 , 需要锁定交易单之间的划转
				if (EmptyUtil.isEmpty(needLockAllocTradeIdSet) || !needLockAllocTradeIdSet.contains(tradeBillId)) {
					// Trade bills found earlier as own-pool allocations keep no source id or type,
					// so the request has only the target bill.
					draftLockInfo.setSourceBillId(sourcebillId);
					draftLockInfo.setSourceBillType("cdm_draftallocation");
				}

			} else continue;
			// 汇总分录中票据的转让金额与流水
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
			// Entry amounts and log ids are compared with the saved copy of the bill, so unchanged
			// drafts can be skipped.
			List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
			HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
			HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

			HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(8);
			HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(8);
			DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
			if(EmptyUtil.isNoEmpty(tradeBillDB)) {
				DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
				draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
				draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
			}

			// 组装锁定信息
			List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
			for (Long lockDraftId : lockDraftIds) {
				// For payment-bill sources, drafts not listed on the payment bill are not
				// transferred.
				if(isFromCas && !draftIdList.contains(lockDraftId)) {
					continue;
				}
				DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
				draftAmountLockSubInfo.setBillId(lockDraftId);
				Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L:draftIdLogIdMap.get(lockDraftId);
				draftAmountLockSubInfo.setBillLogId(billLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO :draftIdDealAmountMap.get(lockDraftId);
				draftAmountLockSubInfo.setDealAmount(dealAmount);

				// 金额与库中一致且已有流水的，不生成
				BigDecimal transAmountDb = draftIdDealAmountMapDB.get(lockDraftId);
				boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
				Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
				boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
				// A draft whose amount equals the saved amount and that already has a saved log id
				// gets no sub-info; a changed amount or a missing log id gives one.
				if(isTransAmountEquals && hasBillLogId) {
					continue;
				}

				draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
				draftAmountLockSubInfo.setBillTrade(tradeType);
				lockSubInfoList.add(draftAmountLockSubInfo);
			}
			draftLockInfo.setLockSubInfoList(lockSubInfoList);
			// Bills with nothing to transfer give no request.
			if(!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) changeInfoList.add(draftLockInfo);
		}
		return changeInfoList;
	}

	/**
	 * Builds DELETE requests that free the drafts of the given trade bills, all assumed to share
	 * the first bill's type. The source bill id is the trade bill's own id, or its sourcebillid
	 * when the source is "fromcollect". Drafts listed on a source payment bill are not freed.
	 * Entries with changeflag set are marked as change releases, which widens the later ledger
	 * lookup.
	 */
	public static List<DraftLockInfo> getReleaseInfo(List<DynamicObject> dataEntities) {
		String tradeBillType = dataEntities.get(0).getDataEntityType().getName();
		List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
		for (DynamicObject tradebill : dataEntities) {
			Long sourcebillId = tradebill.getLong("sourcebillid");
			String source = tradebill.getString("source");
			List<Long> draftIdList = new ArrayList<>(8);
			boolean isFromCas = false;
			// For "cas" bills the payment bill's drafts are loaded so that they can be kept out of
			// the release below.
			if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				isFromCas = true;
				DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill",
						new QFilter[]{new QFilter("id", "=", sourcebillId)});
				if (EmptyUtil.isNoEmpty(paybills)) {
					draftIdList = paybills[0].getDynamicObjectCollection("draftbill").stream().filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null).map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				}
			}
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = tradebill.getLong("id");
			String billno =tradebill.getString("billno");
			String tradeType = tradebill.getString("tradetype");
			draftLockInfo.setBillTrade(tradeType);
			draftLockInfo.setSourceBillType(tradeBillType);
			// Bills from "fromcollect" release under their source bill id, so the ledger rows
			// found are those written for that source bill.
			if("fromcollect".equals(source)) {
				long sourceBillId = tradebill.getLong("sourcebillid");
				draftLockInfo.setSourceBillId(sourceBillId);
			}else {
				draftLockInfo.setSourceBillId(tradeBillId);
			}
			draftLockInfo.setBizBillNo(billno);
	        draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());

	        // 汇总分录中票据的金额与流水
	        DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
	        List<Long> lockDraftIds = new ArrayList<>(16);
	        HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(16);
			HashMap<Long,Long> draftIdLogIdMap = new HashMap<>(16);
	        Set<Long> changeDraftSet = new HashSet<>(16);
	        // A repeated draft overwrites the maps, so all its sub-infos carry the last entry's
	        // amount and log id, while the id list keeps every occurrence.
	        for (DynamicObject entry : entrys) {
	            long draftId = entry.getDynamicObject("draftbill").getLong("id");
				lockDraftIds.add(draftId);
	            BigDecimal billamount = entry.getBigDecimal("billamt");
				long billLogId = entry.getLong("billlogid");
				draftIdDealAmountMap.put(draftId,billamount);
				draftIdLogIdMap.put(draftId,billLogId);
	            if(entry.getBoolean("changeflag")){
                    changeDraftSet.add(draftId);
                }
	        }
	        // 组装释放信息
	        List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
	        for (Long lockDraftId : lockDraftIds) {
				// Drafts still listed on the source payment bill are left locked.
				if(isFromCas && draftIdList.contains(lockDraftId)) {
					continue;
				}
				DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
				draftAmountreleaseSubInfo.setBillId(lockDraftId);
	            Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L:draftIdLogIdMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setBillLogId(draftLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO :draftIdDealAmountMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(tradeType);
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
                // A change release lets the delete step fall back to any active ledger row of the
                // draft when none exists for this source bill.
                if(changeDraftSet.contains(lockDraftId)){
                    draftAmountreleaseSubInfo.setChangeRelease(true);
                }
	        }
			if(EmptyUtil.isNoEmpty(releaseSubInfoList)){
				draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
				releaseInfoList.add(draftLockInfo);
			}
        }
		return releaseInfoList;
	}
}
