/*
 * Confirms, cancels and splits drafts for a trade bill, and keeps amount locks, draft bill logs,
 * receivable bills and electronic receipts in step. confirm runs inside a required transaction. It
 * finishes the amount locks through LockDraftHelper.updateBills and, for split-capable trade
 * types, hands the drafts it locked to split. It then returns one result per draft id. split loads
 * the logs, the parent receivable bills and their receipts, and builds a child bill and child
 * receipt with fillSubBillInfo and fillSubEleBillInfo. For a change-bill it may swap the parent
 * and child receipts through fillInfoWhenChangeBill. cancel reverses the amount locks, deletes the
 * child bill and receipt made for the trade bill, and returns the sub-range and amount to the
 * receipt.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Holds no per-call state: each call builds its own maps and lists. The only fields are the
 * logger, a lock service taken from the factory, and the list of trade types that confirm always
 * splits.
 */
public class DraftOperateService implements IDraftOperateService {

    private static Log LOGGER = LogFactory.getLog(DraftOperateService.class);
    private IDraftLockService newLockService = DraftLockServiceFactory.getServiceImpl();//单据事务锁定 解锁

    /**
     * confirm tests membership with exact List.contains, so a trade type in this list goes to
     * split whatever the isequalsplit flag says. A BILLSPLIT value that differs only in letter
     * case reaches split only through the isequalsplit branch.
     */
    private static final List<String> ALLOWSPLITTYPES =  Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),DraftTradeTypeEnum.DISCOUNT.getValue(),
        DraftTradeTypeEnum.PLEDGE.getValue(),DraftTradeTypeEnum.BILLSPLIT.getValue());//允许拆票单据类型

    /**
     * The returned list holds at most one result per draft id, and the first result wins.
     * Child-bill results from split or from earlier splits come before placeholder results, so a
     * draft that has a child keeps the result that carries it.
     */
    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {
        LOGGER.info("DraftOperateService confirm is start that:"+ SerializationUtils.toJsonString(info));
        long tradeBillId = info.getTradeBillId();
        long draftBillId=info.getDraftBillIdFromEle();
        boolean formEleUpdate=info.isFormEleUpdate();
        boolean isRejectRefundGen = info.isRejectRefundGen();
        String tradeType = info.getTradetype();
        final List<DraftOperateResultInfo> draftOperateResultInfoList=new ArrayList<DraftOperateResultInfo>(8);
        final List<DraftOperateResultInfo> draftOperateSubInfoListDealRepeat=new ArrayList<DraftOperateResultInfo>(8);
        // Everything below, including the lock update and the saves inside split, runs in this
        // transaction. Any exception marks it for rollback and is rethrown, so a failure leaves no
        // part of the work saved.
        try(final TXHandle tx = TX.required()) {
            try {
                long sourceId = info.getTradeBillId();//业务单id
                String sourceName = info.getDyTypename();//单据标识
                final List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();//票据额度
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);//额度更新子类
                Set<Long> billLogIdSet=new HashSet<>(8);//票据历史log id
                Set<Long> needCallBillIdSet=new HashSet<>(8);//需要进行业务操作的id
                Set<Long>  draftIdSplitedSet = new HashSet<>(8);//已经拆票完成的子票据id
                //生成事务锁定单据
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillId(sourceId);//外部业务单id
                draftLockInfo.setSourceBillType(sourceName);//外部业务单类型
                draftLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());//完成
                draftLockInfo.setBizBillNo(info.getNumber());
                draftLockInfo.setBillTradeStatus(info.getTradetype());
                draftLockInfo.setBillTrade(info.getTradetype());
                draftLockInfo.setDrawfail(info.isDrawfail());

                // Counts as a receipt-driven call only when the info carries a draft id and the
                // update flag is set. Only in that case are entries for other drafts skipped and
                // failed entries marked for regeneration.
                boolean isFromEle = EmptyUtil.isNoEmpty(draftBillId) && formEleUpdate;//来自回单
                // Gathers the distinct log ids first, so all logs load in one batch on the next
                // line instead of one load per entry.
                for (DraftOperateSubInfo entry : entrys) {
                    long billlogid = entry.getBilllog();//票据历史id
                    billLogIdSet.add(billlogid);
                }
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
                // The keys come from a set of log ids, so toMap meets no duplicate key when each
                // loaded log has its own id.
                Map<Long, DynamicObject> logIdAndDyMap  = Arrays.stream(draftbillLogs).collect(Collectors.toMap(log -> log.getLong("id"), log -> log));
                Map<Long, DynamicObject> supperIdAndLogIdMap=new HashMap<>(8);

                // Entries whose billlog is empty get no lock info and no split. They still appear
                // in the returned list through the placeholder step further down.
                for (DraftOperateSubInfo entry : entrys) {
                    long billlogid = entry.getBilllog();//票据历史id
                    long draftbillId = entry.getDraftbillId();
                    if (EmptyUtil.isNoEmpty(billlogid)) {
                        DynamicObject draftBillLog = logIdAndDyMap.get(billlogid);
                        final String bizstatus = draftBillLog.getString("bizstatus");
                        boolean issplit = draftBillLog.getBoolean("issplit");//是否已经拆票
                        long splitedsubbillid = draftBillLog.getLong("splitedsubbillid");//拆票后子票据id
                        //已拆票且不在处理中、未生成拒收退票时，直接取已拆出的子票据
                        if ((!LogBizStatusEnum.PROCESS.getValue().equals(bizstatus) && !isRejectRefundGen) && issplit) {
                            draftIdSplitedSet.add(splitedsubbillid);
                            supperIdAndLogIdMap.put(draftbillId,draftBillLog);
                            LOGGER.info("DraftOperateService will continue:"+bizstatus+",isRejectRefundGen:"+isRejectRefundGen);
                            continue;
                        }
                        long draftBillid = entry.getDraftbillId();
                        //来自回单时只处理回单对应的票据
                        if (isFromEle && draftBillid != draftBillId) {
                            LOGGER.info("DraftOperateService will continue isFromEle:"+isFromEle);
                            continue;
                        }
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(draftBillid);//票据id
                        draftAmountLockInfo.setDealAmount(entry.getBillamt());//成交金额
                        draftAmountLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());//完成
                        draftAmountLockInfo.setBillLogId(billlogid);//票据历史id
                        draftAmountLockInfo.setBillTrade(info.getTradetype());
                        String draftStatus = entry.getDraftbilltranstatus();//在途回单 成功、失败
                        boolean isFailed = DraftTranStatusEnum.FAILING.getValue().equals(draftStatus);
                        // Only receipt-driven entries whose transit status is FAILING are flagged
                        // for regeneration. Trade-bill calls never set the flag, whatever their
                        // status.
                        if (isFromEle && isFailed) {
                            draftAmountLockInfo.setReGenerate(true);
                        }
                        draftAmountLockInfos.add(draftAmountLockInfo);
                        // This set is later placed on info as needDealDraftIdSet. split skips
                        // every entry whose draft id is not in it, so only drafts locked here can
                        // be split.
                        needCallBillIdSet.add(draftBillid);//需要进行拆票或者生成子户相应金额
                    }
                }
                //需要对额度进行更新
                if(EmptyUtil.isNoEmpty(draftAmountLockInfos)){
                    // Lock finishing and splitting run only when at least one entry passed the
                    // filters. A confirm whose entries were all already split only reads back
                    // existing children.
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                    List<DraftLockInfo> draftLockInfoList = new ArrayList<>();
                    draftLockInfoList.add(draftLockInfo);
                    //获取票据金额
                    LockDraftHelper.updateBills(draftLockInfoList, true);
                    //查看是否拆票
                    boolean isequalsplit = info.getIsequalsplit();
                    // Compared ignoring case, unlike the list lookup on the next line.
                    boolean isSplitType = tradeType.equalsIgnoreCase(DraftTradeTypeEnum.BILLSPLIT.getValue());
                    if((isSplitType && isequalsplit) || ALLOWSPLITTYPES.contains(tradeType)){
                        //拆票
                        info.setNeedDealDraftIdSet(needCallBillIdSet);
                        // needDealDraftIdSet must be set before split runs, because split calls
                        // contains on it for every entry.
                        LOGGER.info("DraftOperateService will split");
                        List<DraftOperateResultInfo> billLogIdAndSubBillMap = split(info);//拆票单
                        draftOperateResultInfoList.addAll(billLogIdAndSubBillMap);
                    }
                }
                // 已经拆票的票据，取出本业务单对应的子票据
                if (EmptyUtil.isNoEmpty(draftIdSplitedSet)) {
                    // These ids come from logs already marked as split. They are loaded back only
                    // if the child was created for this same trade bill.
                    LOGGER.info("draftIdSplitedSet is："+ SerializationUtils.toJsonString(draftIdSplitedSet));
                    // equaltradebillid is written by fillSubBillInfo, so this filter keeps only
                    // children cut for tradeBillId. A child created by another trade bill from the
                    // same parent is ignored.
                    DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{new QFilter("id", "in", draftIdSplitedSet),new QFilter("equaltradebillid", "=",tradeBillId)});
                    if(EmptyUtil.isNoEmpty(subBills)){
                        final Set<Long> draftBillIdSet = Arrays.stream(subBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());//子票据id
                        // The first load fetched only the id field, so the children are loaded
                        // again with the full receivable-bill entity before being returned.
                        DynamicObject[] subBillArr = BusinessDataServiceHelper.load(draftBillIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        for (DynamicObject subBill : subBillArr) {
                            long supperBillId = subBill.getLong("supperbillid");//子票据上存的父票据id
                            DraftOperateResultInfo draftOperateResultInfo=new DraftOperateResultInfo();
                            draftOperateResultInfo.setDraftId(supperBillId);//票据id
                            draftOperateResultInfo.setSubBillDy(subBill);//子票据
                            // supperIdAndLogIdMap is keyed by parent draft id, and that matches
                            // the child's supperbillid. When a log is found, the result gets that
                            // log's dealamount and id.
                            DynamicObject billLogDy = supperIdAndLogIdMap.get(supperBillId);
                            if(EmptyUtil.isNoEmpty(billLogDy)){
                                draftOperateResultInfo.setDealAmount(billLogDy.getBigDecimal("dealamount"));//成交金额
                                draftOperateResultInfo.setLogid(billLogDy.getLong("id"));
                            }
                            draftOperateResultInfoList.add(draftOperateResultInfo);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                    // Every result at this point carries a child bill, either from split or from
                    // the reload above. The set collects those child ids for the F7 reload.
                    final Set<Long> suBillIdSet = draftOperateResultInfoList.stream().map(result -> {
                        DynamicObject subBillDy = result.getSubBillDy();
                        return subBillDy.getLong("id");
                    }).collect(Collectors.toSet());
                    //以票据F7重新加载子票据
                    final DynamicObject[] subBillF7DyArr = TmcDataServiceHelper.load(suBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    // Keys each F7 view by its parent id. If two children in this batch shared a
                    // parent, Collectors.toMap would throw IllegalStateException, and the catch
                    // would roll back the whole confirm.
                    final Map<Long, DynamicObject> idAndDyMap = Arrays.stream(subBillF7DyArr).collect(Collectors.toMap(f7 -> f7.getLong("supperbillid"), f7 -> f7));
                    for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                        final long draftId = draftOperateResultInfo.getDraftId();
                        // The lookup is by parent draft id. A result with no F7 match keeps the
                        // receivable-bill object it already had.
                        DynamicObject recbillDy = idAndDyMap.get(draftId);//父票据id
                        if(EmptyUtil.isNoEmpty(recbillDy)){
                            draftOperateResultInfo.setSubBillDy(recbillDy);
                        }
                    }
                }

                final List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();
                // For example, if the results cover draft 7 with a log id, and the entries name
                // drafts 7 and 8, only draft 8 gets a placeholder. That placeholder has a draft id
                // and log id but no child bill.
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                    //已经存在log 的单据，数据已经被返回
                    //如果有些子票据没有生成
                    LOGGER.info("draftOperateResultInfoList is not null");
                    // A result counts as covered only when both its log id and draft id are
                    // non-empty. Results without a log id do not stop a placeholder for the same
                    // draft.
                    final Set<Long> hasBillLogIdDradtIdSet = draftOperateResultInfoList.stream().filter(result-> EmptyUtil.isNoEmpty(result.getLogid()) && EmptyUtil.isNoEmpty(result.getDraftId())).map(DraftOperateResultInfo::getDraftId).collect(Collectors.toSet());
                    final List<DraftOperateSubInfo> onwayData = draftOperateSubInfoList.stream().filter(sub -> !hasBillLogIdDradtIdSet.contains(sub.getDraftbillId())).collect(Collectors.toList());
                    for (DraftOperateSubInfo draftOperateSubInfo : onwayData) {
                        DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());
                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());
                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }

                } else {
                    LOGGER.info("draftOperateResultInfoList is null");
                    // With no split results, every entry becomes a placeholder, including entries
                    // skipped earlier for an empty log id or a different receipt draft.
                    for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {
                        DraftOperateResultInfo draftOperateResultInfo=new DraftOperateResultInfo();
                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());
                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());
                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }
                }
                // When two entries share a draft id with different logs, only the first result for
                // that draft is returned. The second log's id does not reach the caller.
                Set<Long> draftIdSet=new HashSet<>(8);
                //need deal repeat data
                //如果一张票据对应多个log要去重
                for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                    final long draftId = draftOperateResultInfo.getDraftId();
                    if (!draftIdSet.contains(draftId)) {
                        draftIdSet.add(draftId);
                        draftOperateSubInfoListDealRepeat.add(draftOperateResultInfo);
                    }
                }
                return draftOperateSubInfoListDealRepeat;
            }catch(Exception e){
                LOGGER.error("DraftOperateService has error:",e);
                // Rolls back everything done in this transaction, including work done in split,
                // before the exception goes on to the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 撤销操作
     *
     * 回退额度，删除本业务单生成的拆票子票据及其回单，并退回原回单的子票范围和金额
     */
    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {

        // Runs in the caller's transaction context, since it opens none itself. Lock reversal
        // comes first, then the results are built, then children are deleted per entry. All
        // receipt changes are saved in one batch at the end.
        LOGGER.info("DraftOperateService cancel is start"+ SerializationUtils.toJsonString(info));
        final List<DraftOperateResultInfo> draftOperateResultInfoList=new ArrayList<>(8);
        long tradeBillId = info.getTradeBillId();//业务单id
        boolean isequalsplit = info.getIsequalsplit();
        String tradetype = info.getTradetype();
        Set<Long> tradeBillIdSet = new HashSet<>(8);
        Set<Long> draftBillIdSet = new HashSet<>(8);
        Set<Long> eleBillIdSet = new HashSet<>(8);
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
        // tradeBillIdSet only ever holds the one tradeBillId. Source ids are added even when they
        // are empty, so eleBillIdSet is non-empty whenever there is at least one entry.
        for (DraftOperateSubInfo entry : entrys) {
            long draftBillId = entry.getDraftbillId();
            long sourcebillid = entry.getSourcebillid();
            draftBillIdSet.add(draftBillId);
            eleBillIdSet.add(sourcebillid);
            tradeBillIdSet.add(tradeBillId);
        }
        Map<String, DynamicObject> splittradebillidMap =new HashMap<>();
        Map<Long,DynamicObject> sourcebillIdAndEleMap=new HashMap<>();
        DynamicObject[] eleBillArr=null;
        if(eleBillIdSet.size()>0){
            //业务单、票据id找到票据拆票单
            splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);
            //回单
            eleBillArr = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid,amount,subrange,startno", new QFilter[]{new QFilter("id","in",eleBillIdSet)});
            // Keyed by each receipt's sourceid, and looked up further down by the entry's draft
            // bill id. A receipt whose sourceid does not equal the draft id gets no range or
            // amount rollback.
            sourcebillIdAndEleMap = Arrays.stream(eleBillArr).collect(Collectors.toMap(x -> x.getLong("sourceid"), x -> x));
        }
        // Used as the lock's source type, so the reversal matches the source bill that confirm
        // locked.
        String dyType = info.getDyTypename();//业务单类型
        Set<DynamicObject> saveEleBillIdSet=new HashSet<>();
        //更新事务金额
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        // Mirrors the FINISH lock info built in confirm, but with CANCEL, and it includes every
        // entry. There is no filter on empty log ids or already-split logs.
        draftLockInfo.setSourceBillId(tradeBillId);//外部业务单id
        draftLockInfo.setSourceBillType(dyType);//外部业务单类型
        draftLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());//取消
        draftLockInfo.setBizBillNo(info.getNumber());
        draftLockInfo.setBillTrade(info.getTradetype());
        draftLockInfo.setDrawfail(info.isDrawfail());
        List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);
        //生成事务锁定单据
        for (DraftOperateSubInfo entry : entrys) {
            long billlogid = entry.getBilllog();//票据历史id

            DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
            draftAmountLockInfo.setBillTrade(info.getTradetype());
            draftAmountLockInfo.setBillId(entry.getDraftbillId());//票据id
            draftAmountLockInfo.setDealAmount(entry.getBillamt());//成交金额
            draftAmountLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());//取消
            draftAmountLockInfo.setBillLogId(billlogid);//票据历史id
            draftAmountLockInfos.add(draftAmountLockInfo);//事务更新
        }
        // Replaces the sub-info list as a whole here, whereas confirm appends to the list that
        // already exists.
        draftLockInfo.setLockSubInfoList(draftAmountLockInfos);
        List<DraftLockInfo> draftLockInfoList=new ArrayList<>();
        draftLockInfoList.add(draftLockInfo);
        //此方法只是更新金额
        LockDraftHelper.updateBills(draftLockInfoList, false);

        // One result per entry, with no child bill and no de-duplication. This differs from
        // confirm's results.
        List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();
        for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {
            DraftOperateResultInfo draftOperateResultInfo=new DraftOperateResultInfo();
            long draftbillId = draftOperateSubInfo.getDraftbillId();
            long billlog = draftOperateSubInfo.getBilllog();
            draftOperateResultInfo.setDraftId(draftbillId);
            draftOperateResultInfo.setLogid(billlog);
            draftOperateResultInfoList.add(draftOperateResultInfo);
        }
        //更新票据
        for (DraftOperateSubInfo entry : entrys) {
            // The deal amount drives both the sub-range rollback and the amount returned to the
            // receipt below.
            BigDecimal dealTradeAmount = entry.getBillamt();
            long draftBillId = entry.getDraftbillId();
            // The key format is tradeBillId + "_" + draftBillId, for example "1001_2002". It must
            // match the keys in the map built by TradeBillHelper.getTradeBillIdAndSubBillMap.
            String keyStr=tradeBillId+"_"+draftBillId;
            DynamicObject subRec = splittradebillidMap.get(keyStr);
            // Entries with no child bill for this trade bill leave the child bills and receipts
            // untouched. Their amounts are still reversed by the lock update above.
            if(EmptyUtil.isNoEmpty(subRec)){
                // Read before the child is deleted, because the child's receipt is deleted by this
                // id afterwards.
                long sourceid = subRec.getLong("sourcebillid");//子票据对应的回单id
                //判断拆票单是否是手工拆票
                if("billsplit".equals(tradetype)&&!isequalsplit){
                    //手工拆票只能进行取消操作
                    TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_receivablebill", new Object[]{subRec.getLong("id")}, OperateOption.create());
                }else{
                    // Used when the trade type is not the literal "billsplit", or when it is an
                    // equal split. Manual splits instead go through the deletesplitbill operation
                    // on the receivable bill.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_receivablebill"), new Object[]{subRec.getLong("id")});
                }
                //删除生成的回单
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"), new Object[]{sourceid});
                //回退回单子户编号
                DynamicObject eleBill = sourcebillIdAndEleMap.get(draftBillId);
                // The child bill and its receipt are already deleted at this point. Only the range
                // and amount rollback is skipped when no receipt was loaded for the draft.
                if(null==eleBill){
                    continue;
                }
                // Expected to be two numbers joined by a hyphen. Only the part before the hyphen
                // is used.
                String subBillRange = eleBill.getString("subrange");//分配 回单子票范围
                // Taken from the entry, not from the receipt, as the end of the restored range.
                long subbillEndflag = entry.getSubbillendflag();//取消之后的子票据结束号
                // One sub-bill number per cent. For example, a deal amount of 12.34 gives 1234.
                // longValue drops any fraction below a cent.
                long changeNum = dealTradeAmount.multiply(new BigDecimal("100")).longValue();
                // The -1 limit keeps trailing empty parts, so splitting "5001-" still yields two
                // elements.
                String[] splitArr = subBillRange.split("-", -1);
                // For example, subrange "5001-10000" with changeNum 1234 and end flag 10000
                // becomes "3767-10000", because 5001 - 1234 = 3767.
                String newEleSubRange=(Long.parseLong(splitArr[0]) - changeNum)+"-"+subbillEndflag;
                //回单的可用金额需要退回
                BigDecimal newEleAmount = eleBill.getBigDecimal("amount").add(dealTradeAmount);//票面额
                // For example, a receipt amount of 50.00 with a deal amount of 12.34 becomes
                // 62.34, matching the range widened on the line above.
                eleBill.set("subrange", newEleSubRange);//子户编号
                eleBill.set("amount", newEleAmount);
                // Collected so that every changed receipt is saved in the single call after the
                // loop.
                saveEleBillIdSet.add(eleBill);
            }
        }
        // Saves an empty array when no entry had a child bill with a loaded receipt.
        TmcDataServiceHelper.save(saveEleBillIdSet.toArray(new DynamicObject[0]));
        return draftOperateResultInfoList;
    }

    /**
     * 拆票生成子票据以及子户并更新父户余额
     */
    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo info) {

        // Writes to the database but opens no transaction itself. When called from confirm it runs
        // inside confirm's transaction, so a failure here rolls back the lock update too.
        LOGGER.info("dealSplitTrade is start");
        final List<DraftOperateResultInfo> draftOperateResultInfos=new ArrayList<>(8);
        // Zero means a trade-bill call that handles every needed draft. A non-zero value limits
        // the work to the one draft named by the receipt.
        long draftId=info.getDraftBillIdFromEle();//如果从回单那边来，有一个票据id
        long tradeBillId = info.getTradeBillId();//交易业务单id 票据域传进来的
        boolean isDrawfail = info.isDrawfail();
        // Drives success detection: in receipt calls, an empty transtatus counts as failure, not
        // success.
        boolean isFromEle = info.isFormEleUpdate();//判断是否是来自回单的请求
        // Must not be null. Every entry is tested against it before any work is done.
        Set<Long> needCallBillIdSet = info.getNeedDealDraftIdSet();//在额度事务操作那边生成的需要操作的票据id
        //如果是来自电子回单的只处理回单对应的票据，如果是来自操作票据的需要处理所有票据。
        boolean isCallByEleByOneBill = draftId != 0L;//是否来自电子回单，来自回单是一张一张处理，来自业务单是所有一起处理
        // Maps log id to draft id, only for drafts in needCallBillIdSet. Its keys and values drive
        // the log and bill loads below.
        Map<Long, Long> billLogIdAndBillIdMap = new HashMap<>(8);
        String tradeBillno = info.getNumber();
        LOGGER.info("dealSplitTrade tradeBillno is start:"+tradeBillno);
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();//获取子票据信息
        // Returns an empty list without loading or saving anything.
        if (EmptyUtil.isEmpty(entrys)) {
            LOGGER.info("entrys is null");
            return draftOperateResultInfos;
        }
        for (DraftOperateSubInfo entry : entrys) {
            Long billlogid = entry.getBilllog();
            long draftBillId = entry.getDraftbillId();
            if (!needCallBillIdSet.contains(draftBillId)) {
                LOGGER.info("needCallBillIdSet contains not " + " draftBillId:" + draftBillId);
                continue;
            }
            //到此处的票据都是需要进行操作的
            billLogIdAndBillIdMap.put(billlogid, draftBillId);
        }
        // The key set is a live view of the map. It is only read here.
        Set<Long> billLogIdSet = billLogIdAndBillIdMap.keySet();//log id
        DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        Map<Long, DynamicObject> supperLogIdAndDyMap=new HashMap<>(8);
        // When none of the needed logs can be loaded, nothing is saved and the result list stays
        // empty.
        if (EmptyUtil.isNoEmpty(draftbillLogs)) {

            // Maps a parent log id to its downstream child log, for logs that already have one. It
            // is used to retry on a child log after a failed receipt.
            supperLogIdAndDyMap = getSubLogIdData(draftbillLogs);

            Object[] objects = billLogIdAndBillIdMap.values().toArray();
            //票据历史
            Map<Long, DynamicObject> billLogIdAndLogDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // Loads the parent receivable bills, one per needed draft.
            DynamicObject[] recBills = BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            if (EmptyUtil.isNoEmpty(recBills)) {
                // Each bill's sourcebillid is the id of the receipt it came from. These ids are
                // then loaded as receipts.
                Map<Long, Long> recBillIdAndEleIdMap = Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));//票据id 回单id
                Map<Long, DynamicObject> recBillIdMap = Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));//主票据信息
                Set<Long> sourceIdSet = new HashSet<>(recBillIdAndEleIdMap.values());//回单id
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                //票据和对应的回单
                Map<Long, DynamicObject> recbillIdAndEleMap = Arrays.stream(eleRecDeals).collect(Collectors.toMap(e -> e.getLong("sourceid"), e -> e));
                // Collected during the loop and saved after it in a fixed order: logs, changed
                // parent bills, parent receipts, new child bills, then new child receipts.
                List<DynamicObject> newSubRecBills = new ArrayList<>();//子票据可能有多条
                List<DynamicObject> newRecBills = new ArrayList<>();
                List<DynamicObject> newSubEleBills = new ArrayList<>();
                List<DynamicObject> supperEleBills = new ArrayList<>();
                List<DynamicObject> billLogSets = new ArrayList<>();
                for (DraftOperateSubInfo entry : entrys) {
                    DraftOperateResultInfo draftOperateResultInfo=new DraftOperateResultInfo();
                    long billLogId = entry.getBilllog();//票据历史id
                    long supperRecBillId = entry.getDraftbillId();//票据id
                    if (!needCallBillIdSet.contains(supperRecBillId)) {
                        continue;
                    }
                    LOGGER.info("billLogId:"+billLogId+",supperRecBillId is:"+supperRecBillId+",draftId is:"+draftId+",isCallByEleByOneBill:"+isCallByEleByOneBill);
                    //如果是来自单笔回单只处理一笔
                    if (isCallByEleByOneBill && draftId != supperRecBillId) {
                        // In a single-receipt call, only the entry for the receipt's draft is
                        // handled.
                        continue;
                    }
                    String transtatus = entry.getTranstatus();
                    // Defaults to success. For example, a trade-bill call with an empty transtatus
                    // counts as success, while a receipt call or a non-empty transtatus is
                    // compared with SUCCESS.
                    boolean isSuccessStatus = true;
                    if (isFromEle || EmptyUtil.isNoEmpty(transtatus)) {
                        isSuccessStatus = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                    }

                    // The parent log by default. It is swapped for the downstream log when a
                    // failed receipt has to be retried on that log.
                    DynamicObject draftbillLog = billLogIdAndLogDyMap.get(billLogId);
                    // The key is the parent log id, so a value here means this log already
                    // produced a downstream log.
                    DynamicObject subLogDy = supperLogIdAndDyMap.get(billLogId);//是否有下游子票据
                    String ebStatus = info.getEbStatusStr();
                    //单笔回单时，银行处理中的状态不回退下游log
                    boolean isProcessSplit = false;
                    // Processing or unknown bank states count only in single-receipt calls.
                    // Trade-bill calls always leave isProcessSplit false.
                    if(isCallByEleByOneBill){
                        // BANK_UNKNOWN is compared as a literal string, while processing uses the
                        // EbStatus name.
                        isProcessSplit =  EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus);//银行处理中
                    }
                    // On a failed receipt that is not still processing, work moves to the
                    // downstream log. Both logs get issplit cleared and the parent goes back to
                    // PROCESS. That lets the !issplit test below cut a new child from the
                    // downstream log's dealamount.
                    if (EmptyUtil.isNoEmpty(subLogDy) && !isSuccessStatus && !isProcessSplit) {//有下游单据,回单上状态失败
                        LOGGER.info("billLogId has sub logId:" + billLogId);
                        draftbillLog = subLogDy;//历史log
                        DynamicObject supperBillLog = billLogIdAndLogDyMap.get(billLogId);//上游票据log
                        supperBillLog.set("issplit", false);
                        draftbillLog.set("issplit", false);
                        supperBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                        billLogSets.add(supperBillLog);
                    }
                    // 票据历史
                    boolean issplit = draftbillLog.getBoolean("issplit");
                    //标识是否需要拆票
                    boolean isneedsplit = entry.isIsneedsplit();
                    // The parent bill whose range and amounts the child is cut from. Its transit
                    // status is only logged.
                    DynamicObject supperRecBill = recBillIdMap.get(supperRecBillId);//票据
                    String draftbillTranstatus = supperRecBill.getString("draftbilltranstatus");
                    LOGGER.info("issplit is:" + issplit + ",isneedsplit is :" + isneedsplit + ",isSuccessStatus is:" + isSuccessStatus+",supperRecStatus:"+draftbillTranstatus);
                    // A log already marked as split gets no second child. Only its updatebizbillid
                    // and status are refreshed below.
                    if (!issplit && isneedsplit) {
                        //没有分票的数据才进行拆票
                        DynamicObject subRecBill = fillSubBillInfo(info, isSuccessStatus, draftbillLog, supperRecBill);//子票据
                        // The child gets a fresh global id inside fillSubBillInfo, so its id can
                        // be logged before it is saved.
                        LOGGER.info("subRecBill is:" + subRecBill.getLong("id"));
                        // Keyed by the receipt's sourceid. A parent bill with no matching receipt
                        // still gets its child bill, but no child receipt.
                        DynamicObject eleRecDeal = recbillIdAndEleMap.get(supperRecBillId);//回单
                        if(EmptyUtil.isNoEmpty(eleRecDeal)){
                            boolean drawfail = info.isDrawfail();
                            // Must follow fillSubBillInfo, because it reads the child's range,
                            // code and bill number, and writes the new receipt id back into the
                            // child.
                            DynamicObject newEleBill = fillSubEleBillInfo(isSuccessStatus, subRecBill, eleRecDeal, drawfail);
                            String ebStatusStr = info.getEbStatusStr();
                            boolean splitChangeBillNew = info.isIsneedchangebill();//是否需要换票新生成票据
                            // In the trade-bill path, the parent receipt keeps the range above the
                            // child. For example, a child ending at 3000 and a parent ending at
                            // 10000 give "3001-10000", 7000 units, and an amount of 70.00.
                            if(!isFromEle){
                                //操作拆票
                                long eleBillNewStartFlag = subRecBill.getLong("subbillendflag")+1;
                                long enFlag = supperRecBill.getLong("subbillendflag");
                                String eleBillNewRange=eleBillNewStartFlag+"-"+enFlag;
                                // The range is inclusive, hence the +1.
                                long quanlity = enFlag - eleBillNewStartFlag+1;
                                BigDecimal eleRecDealAmount = (new BigDecimal(quanlity)).multiply(new BigDecimal("0.01"));
                                eleRecDeal.set("subrange",eleBillNewRange);
                                eleRecDeal.set("amount",eleRecDealAmount);
                            }else if(isCallByEleByOneBill){
                                // Change-bill swaps the two receipts and stages the parent bill
                                // for update. Otherwise the new receipt has its batch, trade type
                                // and bank status fields cleared.
                                LOGGER.info("orgId splitChangeBill that"+splitChangeBillNew+",draftId:"+draftId+",ebStatusStr :"+ebStatusStr);
                                // With change-bill, fillInfoWhenChangeBill writes the parent
                                // bill's new receipt link, which is why the parent goes into
                                // newRecBills.
                                if(splitChangeBillNew){
                                    //需要换票
                                    fillInfoWhenChangeBill(eleRecDeal, newEleBill, subRecBill, supperRecBill, isSuccessStatus,ebStatusStr);
                                    // Only the change-bill path stages the parent bill for update.
                                    // Other paths leave the parent bill unsaved here.
                                    newRecBills.add(supperRecBill);
                                }else{
                                    // Clears the bank transaction fields copied from the parent
                                    // receipt, so the child receipt does not carry the parent's
                                    // batch or status.
                                    newEleBill.set("batchseqid",null);
                                    newEleBill.set("prebatchseqid",null);
                                    newEleBill.set("tradetype",null);
                                    newEleBill.set("opstatus",null);
                                    newEleBill.set("ebstatus",null);
                                    newEleBill.set("bankmsg",null);
                                }
                            }
                            // Read after any change-bill swap. The swap does not touch tradetype
                            // on the parent receipt, so this is still the parent's original
                            // operation.
                            String tradeTypeEle = eleRecDeal.getString("tradetype");//回单操作
                            LOGGER.info("tradeTypeEle is:" + tradeTypeEle);
                            // For a cancel operation, both receipts are HOLD and the child bill is
                            // REGISTERED. For a successful endorse or discount, change-bill gives
                            // new HOLD and parent HISTORYHOLD, and otherwise the reverse. A
                            // failure gives both HOLD.
                            if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equalsIgnoreCase(tradeTypeEle)) {
                                newEleBill.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                eleRecDeal.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                //子票据子票态改为登记
                                subRecBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
                            } else if (ElcDraftBillOpEnum.NOTEENDORSE.getValue().equalsIgnoreCase(tradeTypeEle) //背书
                                    || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equalsIgnoreCase(tradeTypeEle)) {//贴现
                                // Other operation types keep the query types already set by
                                // fillSubEleBillInfo or fillInfoWhenChangeBill.
                                if (isSuccessStatus) {//回单成功
                                    if(splitChangeBillNew){
                                        newEleBill.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                        eleRecDeal.set("querydrafttype",EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                    }else{
                                        newEleBill.set("querydrafttype",EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                        eleRecDeal.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                    }
                                } else {//当回单为失败时候两个都是在持
                                    newEleBill.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                    eleRecDeal.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                                }
                            }
                            // A bank failure or a change-bill clears the counterparty on the new
                            // receipt. Otherwise the parent receipt loses it.
                            boolean isFailSplit = EbStatus.BANK_FAIL.getName().equals(ebStatusStr);

                            if(!isFailSplit && !splitChangeBillNew){
                                eleRecDeal.set("tradeoppname",null);
                            }else{
                                newEleBill.set("tradeoppname", null);//操作人置空
                            }
                            // Both receipts are staged only when the parent receipt was found.
                            newSubEleBills.add(newEleBill);
                            supperEleBills.add(eleRecDeal);
                        }
                        //父户余额是否发生变化
                        BigDecimal supperRecAvaiAmount = supperRecBill.getBigDecimal("availableamount");
                        // These parent amounts are only logged. This method does not change them.
                        BigDecimal supperRecLockAmount = supperRecBill.getBigDecimal("lockedamount");
                        BigDecimal supperRecUsedAmount = supperRecBill.getBigDecimal("usedamount");
                        LOGGER.info("supperRecBill is:" + supperRecBill.getLong("id") + ",supperRecAvaiAmount is:" + supperRecAvaiAmount + ",supperRecLockAmount :" + supperRecLockAmount + ",supperRecUsedAmount:" + supperRecUsedAmount);
                        // Saved later as a new record, since the child carries an id freshly made
                        // by fillSubBillInfo.
                        newSubRecBills.add(subRecBill);
                        // Since && binds tighter than ||, this reads as (failed and
                        // receipt-driven) or drawfail. The status set here is replaced by the
                        // assignment after the if/else below.
                        if (!isSuccessStatus && isFromEle || isDrawfail) {
                            draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                        } else {
                            draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                        }
                        // confirm reads issplit and splitedsubbillid on later calls to reuse this
                        // child instead of splitting again.
                        draftbillLog.set("issplit", true);
                        //表示已经拆票成功
                        draftbillLog.set("splitedsubbillid", subRecBill.getLong("id"));
                        // The result pairs the parent draft id with the new child and the log's
                        // deal amount, which is the form confirm merges and returns.
                        draftOperateResultInfo.setSubBillDy(subRecBill);//子票据
                        draftOperateResultInfo.setDraftId(supperRecBill.getLong("id"));//票据id
                        draftOperateResultInfo.setLogid(draftbillLog.getLong("id"));
                        draftOperateResultInfo.setDealAmount(draftbillLog.getBigDecimal("dealamount"));
                        draftOperateResultInfos.add(draftOperateResultInfo);
                    } else {
                        LOGGER.info("will not gen sub bill");
                    }
                    // Every processed log, split or not, is linked to the calling trade bill.
                    draftbillLog.set("updatebizbillid", tradeBillId);//我们系统相关的业务单id
                    //修改票据历史状态
                    if (isSuccessStatus && !isDrawfail) {
                        // For example, a successful status without drawfail gives SUCCESS. Any
                        // failed status, or drawfail, gives FAIL.
                        draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    } else {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                    }
                    // In the failed-receipt retry, this is the downstream log. The parent log was
                    // already staged above.
                    billLogSets.add(draftbillLog);
                }
                //保存log
                if (EmptyUtil.isNoEmpty(billLogSets)) {
                    // Logs are updated before the children are saved, but all of it is in the
                    // caller's transaction when split runs under confirm.
                    SaveServiceHelper.update(billLogSets.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("billLogSets is null");
                }

                //更新换票后的上游票据
                if (EmptyUtil.isNoEmpty(newRecBills)) {
                    // Holds only parent bills whose receipt link was swapped by
                    // fillInfoWhenChangeBill.
                    SaveServiceHelper.update(newRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newRecBills is null");
                }
                //更新上游回单
                if (EmptyUtil.isNoEmpty(supperEleBills)) {
                    // Saves the parent receipts with any changes to range, amount, query type or
                    // counterparty made in the loop.
                    SaveServiceHelper.update(supperEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("supperEleBills is null");
                }
                //保存子票据
                if (EmptyUtil.isNoEmpty(newSubRecBills)) {
                    // Uses save rather than update, because these children are new records with
                    // freshly made ids.
                    SaveServiceHelper.save(newSubRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubRecBills is null");
                }
                //保存子户,保存回单
                if (EmptyUtil.isNoEmpty(newSubEleBills)) {
                    // Saved last, and each new receipt's id is already stored on its child bill as
                    // sourcebillid.
                    SaveServiceHelper.save(newSubEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubEleBills is null");
                }
            }
        }
        LOGGER.info("dealSplitTrade is end");
        return draftOperateResultInfos;
    }

    /**
     * 拆票时换票：上游回单与子回单互换子票范围、金额和来源信息
     * @param eleRecDeal 上游回单
     * @param subEleRecDeal 子回单
     * @param subRecDeal 子票据
     * @param supperRecDeal 父票据
     * @param isSuccessStatus 是否成功
     * @param ebStatusStr 银行状态
     */
    public void fillInfoWhenChangeBill(DynamicObject eleRecDeal, DynamicObject subEleRecDeal, DynamicObject subRecDeal,
                                       DynamicObject supperRecDeal, boolean isSuccessStatus,String ebStatusStr) {

        // All eight fields of both receipts are read before any are written. If the writes started
        // first, the second half of the swap would copy values already overwritten.
        String supperEleSubRange = eleRecDeal.getString("subrange");
        BigDecimal supperEleAmount = eleRecDeal.getBigDecimal("amount");
        BigDecimal supperEleInitamount = eleRecDeal.getBigDecimal("initamount");
        BigDecimal supperEleLocalAmount = eleRecDeal.getBigDecimal("locamt");
        Long supperEleSourceId = eleRecDeal.getLong("sourceid");
        String supperEleSourcenumber = eleRecDeal.getString("sourcenumber");
        String supperEleUniquecode = eleRecDeal.getString("uniquecode");
        String supperEleInitsubrange = eleRecDeal.getString("initsubrange");

        // The child receipt's values, taken before it is overwritten with the parent's.
        String subEleSubRange = subEleRecDeal.getString("subrange");
        BigDecimal subEleAmount = subEleRecDeal.getBigDecimal("amount");
        BigDecimal subEleInitamount = subEleRecDeal.getBigDecimal("initamount");
        BigDecimal subEleLocalAmount = subEleRecDeal.getBigDecimal("locamt");
        Long subEleSourceId = subEleRecDeal.getLong("sourceid");
        String subEleSourcenumber = subEleRecDeal.getString("sourcenumber");
        String subEleUniquecode = subEleRecDeal.getString("uniquecode");
        String subEleInitsubrange = subEleRecDeal.getString("initsubrange");

        //子回单修到上游
        subEleRecDeal.set("subrange", supperEleSubRange);
        // After the swap, the new receipt holds the parent's original range, amounts, source and
        // codes.
        subEleRecDeal.set("amount", supperEleAmount);
        subEleRecDeal.set("initamount", supperEleInitamount);
        subEleRecDeal.set("locamt", supperEleLocalAmount);
        subEleRecDeal.set("sourceid", supperEleSourceId);
        subEleRecDeal.set("sourcenumber", supperEleSourcenumber);
        subEleRecDeal.set("uniquecode", supperEleUniquecode);
        subEleRecDeal.set("initsubrange", supperEleInitsubrange);
        // The new receipt is marked as a bank-successful sign-in with no batch, and its earlier
        // trade type is cleared.
        subEleRecDeal.set("ebstatus","BANK_SUCCESS");
        //回单操作变为签收
        subEleRecDeal.set("tradetype", ElcDraftBillOpEnum.NOTESIGNIN.getValue());
        // Clears the earlier batch and trade fields, so the receipt carries no bank transaction
        // state from the clone.
        subEleRecDeal.set("pretradetype", null);
        subEleRecDeal.set("prebatchseqid", null);
        subEleRecDeal.set("batchseqid", null);
        //上游状态
        subEleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());

        // The counterparty is cleared on the new receipt, which now holds the parent's data.
        subEleRecDeal.set("tradeoppname", null);

        //子回单上游变为原回单
        eleRecDeal.set("subrange", subEleSubRange);
        // The parent receipt takes the child's range, amount and source, so it now describes the
        // child's part.
        eleRecDeal.set("amount", subEleAmount);
        eleRecDeal.set("initamount", subEleInitamount);
        eleRecDeal.set("locamt", subEleLocalAmount);
        eleRecDeal.set("sourceid", subEleSourceId);
        eleRecDeal.set("sourcenumber", subEleSourcenumber);
        eleRecDeal.set("uniquecode", subEleUniquecode);
        eleRecDeal.set("initsubrange", subEleInitsubrange);
        // After the swap, both receipts are HOLD, although split may set this field again
        // afterwards.
        eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());//下游为在持

        // The links cross over: the child bill points at the original receipt id, and the parent
        // bill at the new receipt id.
        subRecDeal.set("sourcebillid", eleRecDeal.getLong("id"));
        // A processing or unknown bank state leaves the child in the "handleing" state. Anything
        // else sets "success".
        boolean isProcessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebStatusStr) || "BANK_UNKNOWN".equals(ebStatusStr);//银行处理中
        if(isProcessSplit){
            subRecDeal.set("draftbilltranstatus", "handleing");
        }else{
            subRecDeal.set("draftbilltranstatus", "success");
        }
        // Read after the new receipt's id was set in fillSubEleBillInfo, so the parent bill links
        // to the saved new receipt.
        supperRecDeal.set("sourcebillid",subEleRecDeal.getLong("id"));

        // The new receipt's circulation status uses the enum value, while the parent bill gets the
        // literal string.
        subEleRecDeal.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
        supperRecDeal.set("elccirculatestatus", "TF0301");

        // The parent bill's receipt tag is set to "0", and its trade type and bank status are
        // cleared. The parent is saved by split only in this change-bill path.
        supperRecDeal.set("electag", "0");
        supperRecDeal.set("tradetype",null);
        supperRecDeal.set("ebstatus",null);
        LOGGER.info("fillInfoWhenChangeBill that eleRecDeal id" +eleRecDeal.getLong("id")+",supperEleSourceId:"+supperEleSourceId+ "subEleRecDeal："+subEleRecDeal.getLong("id")+",subEleSourceId is:"+subEleSourceId);
    }

    /**
     * 根据日志填充子票据信息
     *
     */
    public DynamicObject fillSubBillInfo(DraftOperateInfo tradebill, boolean isSuccessStatus, DynamicObject draftbillLog,
                                         DynamicObject supperRecBill) {
        //克隆上游票据
        DynamicObject subRecBill = (DynamicObject) OrmUtils.clone(supperRecBill, supperRecBill.getDataEntityType(), true, true);
        // The number is generated from the clone, while it still carries the parent's field
        // values.
        String generateNumber = CodeRuleHelper.generateNumber("cdm_receivablebill", subRecBill, null, null);

        // The clone gets its own bill number and a new global id, so saving it does not overwrite
        // the parent.
        subRecBill.set("billno", generateNumber);//编号
        // DB.genGlobalLongId supplies an id before saving, so fillSubEleBillInfo can link the
        // child receipt to this child at once.
        long subBillId = DB.genGlobalLongId();
        subRecBill.set("id", subBillId);

        // The trade bill's id, type name and trade type are copied onto the child, and confirm
        // later filters children by this id.
        long tadeBillId = tradebill.getTradeBillId();//业务单id
        String dataTypeName = tradebill.getDyTypename();
        String tradeTypeStr = tradebill.getTradetype();
        // 只拆出成交金额的部分

        BigDecimal dealAmount = draftbillLog.getBigDecimal("dealamount");//成交金额
        // One unit per cent. For example, a deal amount of 25.50 gives 2550 sub-bills. With a
        // parent start flag of 5001, the child range is 2451-5000.
        long quanlity = dealAmount.multiply(new BigDecimal("100")).longValue();//单张数量
        subRecBill.set("amount", dealAmount);//本票面额
        subRecBill.set("subbillquantity", quanlity);// 子票据 张数
        subRecBill.set("isequalbill", true);//是否等额票据
        subRecBill.set("originalsubbillamount", dealAmount);// 原始子票据金额
        // The child range ends one below this parent value and reaches back by the quantity.
        long endFlag = supperRecBill.getLong("subbillstartflag");

        // The end is inclusive: start + quantity - 1 = end.
        long subEndFlag = endFlag - 1;
        long subRecBillStartFlag = endFlag - quanlity;

        subRecBill.set("subbillstartflag", subRecBillStartFlag);
        subRecBill.set("subbillendflag", subEndFlag);

        // The same range is stored as both the original and the current sub-bill range.
        String subBillRange = subRecBillStartFlag + "-" + subEndFlag;
        subRecBill.set("originalsubbillrang", subBillRange);//原始子票据范围
        subRecBill.set("subbillrange", subBillRange);//子票据范围
        subRecBill.set("supperbillid", supperRecBill.getLong("id"));//上游票据
        subRecBill.set("equaltradebillid", tadeBillId);//等额业务id
        subRecBill.set("equaltradebilltype", dataTypeName);//来源单据

        String draftBillno = supperRecBill.getString("draftbillno");
        // For example, "<draftbillno>-2451-5000". fillSubEleBillInfo copies it into the new
        // receipt's uniquecode.
        String billidentitycode = draftBillno + "-" + subBillRange;
        subRecBill.set("billidentitycode", billidentitycode);//关联号

        // Stays 0 until fillSubEleBillInfo sets the new receipt's id. Without a receipt, the saved
        // child keeps 0.
        subRecBill.set("sourcebillid", 0L);//来源单据id
        subRecBill.set("source", "cdm");
        subRecBill.set("refunddesc", null);
        subRecBill.set("isfromequalspilt", true);//是否等额拆分
        // Overwrites the value set a few lines above, so the child finally carries the trade type,
        // not the entity name.
        subRecBill.set("equaltradebilltype", tradeTypeStr);//等额交易型单据类型
        // Also resets the entry id to 0, because the cloned values still point at the parent's
        // source.
        subRecBill.set("createtime", new Date());
        subRecBill.set("sourcebillentryid", 0L);//先置为0

        //成功且非出票失败时更新子票态
        boolean drawfail = tradebill.isDrawfail();
        // For a failed or drawfail case, the child keeps the status cloned from the parent.
        if (isSuccessStatus && !drawfail) {
            String billDealStatus = DraftHelper.tradeTypeStatus(tradeTypeStr);
            subRecBill.set("draftbillstatus", billDealStatus);//子票态
        }
        // The transit status is "success" whatever isSuccessStatus is. It may later be changed by
        // fillInfoWhenChangeBill.
        subRecBill.set("draftbilltranstatus", "success");//交易状态
        subRecBill.set("lockedamount", BigDecimal.ZERO);
        subRecBill.set("usedamount", BigDecimal.ZERO);
        // The whole deal amount is available on the child, with nothing locked or used.
        subRecBill.set("availableamount", dealAmount);//可用金额
        subRecBill.set("isfromalloc", false);//是否来自分配
        return subRecBill;
    }

    /**
     * 根据票据填充子票据对应的回单信息
     */
    public DynamicObject fillSubEleBillInfo(boolean isSuccessStatus, DynamicObject subRecBill, DynamicObject eleRecDeal,boolean drawfail) {
        //票据对应的回单信息
        DynamicObject newEleBill = (DynamicObject) OrmUtils.clone(eleRecDeal, eleRecDeal.getDataEntityType(), true, true);

        // Reads fields that fillSubBillInfo has already set, so this must be called after it.
        String subBillCode = subRecBill.getString("billidentitycode");//子票据关联号
        String subRange = subRecBill.getString("subbillrange");
        // The amount is read as a string and stored in amount, locamt and initamount alike.
        String subAmount = subRecBill.getString("amount");
        // The new receipt gets its own global id. The clone would otherwise share the parent
        // receipt's id.
        long eleBillId = DB.genGlobalLongId();
        newEleBill.set("id", eleBillId);
        newEleBill.set("amount", subAmount);//票面额
        newEleBill.set("usedamount", BigDecimal.ZERO);
        newEleBill.set("locamt", subAmount);
        newEleBill.set("sourceid", subRecBill.getLong("id"));//业务id

        // This changes the child bill passed in, which links it to the new receipt before either
        // is saved.
        subRecBill.set("sourcebillid", eleBillId);

        newEleBill.set("sourcenumber", subRecBill.getString("billno"));
        newEleBill.set("subrange", subRange);
        newEleBill.set("uniquecode", subBillCode);
        newEleBill.set("initsubrange", subRange);
        newEleBill.set("initamount", subAmount);
        // The new receipt is always marked as bank-successful, whatever the receipt status was.
        newEleBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
        newEleBill.set("createtime", new Date());
        // With drawfail, the query type keeps the value cloned from the parent receipt, unless
        // split sets it afterwards.
        if(!drawfail){
            if(isSuccessStatus){//成功时子回单为历史持有
                newEleBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }else {
                newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
            }
        }

        return newEleBill;
    }

    /**
     * 根据票据上的logid 获得子票据上的子logid数据
     */
    private  Map<Long, DynamicObject> getSubLogIdData(DynamicObject[] draftbillLogs) {

        // Stays empty when no log has a newchildlogid, and split then never switches to a
        // downstream log.
        Map<Long, DynamicObject> supperLogIdAndDyMap = new HashMap<>();
        // Only logs with a non-empty newchildlogid take part. Each such log maps its own id to its
        // child's id.
        Map<Long, Long> logIdAndSubLogIdMap = Arrays.stream(draftbillLogs).filter(e -> EmptyUtil.isNoEmpty(e.getLong("newchildlogid"))).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("newchildlogid")));
        // The child logs are loaded only when at least one parent log points at one.
        if(EmptyUtil.isNoEmpty(logIdAndSubLogIdMap)){
            Set<Long> subLogIdSet = new HashSet<>(logIdAndSubLogIdMap.values());
            DynamicObject[] subLogs = BusinessDataServiceHelper.load(subLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
            // The map is keyed back to the parent through each child's oldlogid. Two loaded child
            // logs with the same oldlogid would make toMap throw IllegalStateException.
            supperLogIdAndDyMap = Arrays.stream(subLogs).collect(Collectors.toMap(e -> e.getLong("oldlogid"), e -> e));
        }
        return supperLogIdAndDyMap;
    }
}
