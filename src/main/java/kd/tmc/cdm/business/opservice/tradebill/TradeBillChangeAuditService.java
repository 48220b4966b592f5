/*
 * Runs when a bill-change document for an endorsement trade bill is audited. The outgoing drafts
 * in the bechange entries are replaced inside the matching cdm_drafttradebill by the incoming
 * drafts from the havechange entries. Their log rows are then marked deleted, and any amount they
 * still hold is released through the draft lock service. Finally their transaction status is set
 * to success with one SQL update. After processing, unless the operation variable changeBillWay is
 * "1", electronic drafts are submitted for trade bills whose company parameter enables it. Both
 * modes read changeBillWay from the same operation variables.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Description: 票据背书业务换票审核时，执行此服务
 */
public class TradeBillChangeAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillChangeAuditService.class);

    /**
     * Adds the entry fields that the later steps read from the change bills: tradebillno, both
     * entry collections and the b_-prefixed fields of the outgoing entries. A field dropped here
     * would not be loaded for process and afterProcess.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        //换入票据分录字段
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("billoldelestatus");
        selector.add("oldstatus");
        selector.add("transtatus");
        //被换票据分录字段
        selector.add("b_draftbill");
        selector.add("b_billlogid");
        selector.add("b_billamt");
        selector.add("b_billoldelestatus");
        selector.add("b_oldstatus");
        selector.add("b_transtatus");

        selector.add("id");
        selector.add("tradetype");

        selector.add("tradebillno");
        selector.add("b_tradeentryid");

        return selector;
    }

    /**
     * The three steps run in sequence on the same batch. The first saves the rewritten trade
     * bills, the second releases amounts and saves logs, and the third updates draft status. An
     * exception in a later step surfaces after the earlier saves were issued.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        //查询票据背书单
        Object[] tradeNos = Arrays.stream(dataEntities).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        // This first query only resolves bill numbers to primary keys. The full load by id on the
        // next statement brings back complete trade bills, including their entrys collection,
        // which replaceTradeBillEntry edits.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();

        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws IllegalStateException if two loaded trade bills share a billno,
        // so bill numbers must be unique within the batch.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap(
                tradeBill -> tradeBill.getString("billno"), Function.identity()
        ));

        //替换原背书分录中的票据
        replaceTradeBillEntry(dataEntities, tradeNoToTradeBillMap);

        //更新被换票据的中间表，如果是已占用，则释放中间表的额度
        updateBillLogInfo(dataEntities);

        //更新被换票据的交易状态为交易成功
        updateDraftBillTranStatus(dataEntities);
    }

    /**
     * Runs after process, so the trade bills it reloads already carry the replaced entries saved
     * there.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        //换票后按参数自动提交电票
        submitEle(dataEntities);
    }

    /**
     * Gathers every outgoing log id across all change bills and loads the logs in one batch. For
     * each change bill it builds at most one DraftLockInfo, holding release sub entries only for
     * logs that still hold an amount. Every loaded log is flagged deleted whether or not it
     * releases an amount.
     */
    private void updateBillLogInfo(DynamicObject[] dataEntities){
        //获取被换票据的日志信息
        List<Object> logIdList = new ArrayList<>(10);
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            logIdList.addAll(beChangeEntries.stream().map(b -> b.getLong("b_billlogid")).collect(Collectors.toList()));
        });
        DynamicObject[] beChangeLogList = TmcDataServiceHelper.load(logIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        Map<Long, DynamicObject> idToLogMap = Arrays.stream(beChangeLogList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        //释放可能占用的额度
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        Set<DynamicObject> beChangeLogUpdateSet = new HashSet<>(8);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // Takes the id of any entry whose log was loaded, falling back to 0L when none of this
            // bill's entries has a loaded log. Such a bill is skipped entirely: nothing is
            // released and no log is flagged.
            long anyLogId = beChangeEntries.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid"))))
                    .map((e) -> e.getLong("b_billlogid"))
                    .findAny()
                    .orElse(0L);

            if (EmptyUtil.isEmpty(anyLogId)) {
                continue;
            }

            String tradeType = changeBill.getString("tradetype");
            // The lock header's source bill id, source bill type and business bill number come
            // from this one log. They are shared by all the sub entries built for the change bill.
            DynamicObject anyLog = idToLogMap.get(anyLogId);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(anyLog.getLong("sourcebillid"));
            draftLockInfo.setSourceBillType(anyLog.getString("sourcebilltype"));
            draftLockInfo.setBizBillNo(anyLog.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);
            for (DynamicObject entry : beChangeEntries) {
                DynamicObject beChangeLog = idToLogMap.get(entry.getLong("b_billlogid"));
                if (EmptyUtil.isEmpty(beChangeLog)) {
                    continue;
                }
                // The deleted flag is set on the in-memory log here, but it is only persisted at
                // the end, after the release result has been checked.
                beChangeLog.set("deleteflag", true);
                beChangeLogUpdateSet.add(beChangeLog);
                if (this.needToReleaseAmount(beChangeLog)) {
                    DraftAmountLockSubInfo releaseSubInfo = new DraftAmountLockSubInfo();
                    releaseSubInfo.setBillId(beChangeLog.getLong("draftid"));
                    releaseSubInfo.setBillLogId(beChangeLog.getLong("id"));
                    releaseSubInfo.setDealAmount(beChangeLog.getBigDecimal("dealamount"));
                    // OperateTypeEnum.DELETE with the log's dealamount tells the lock service to
                    // drop this log's amount lock for the draft in draftid.
                    releaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                    releaseSubInfo.setBillTrade(tradeType);
                    subInfoList.add(releaseSubInfo);
                }
            }
            // A change bill whose logs all fail needToReleaseAmount adds no lock request, although
            // its logs are still flagged deleted.
            if (EmptyUtil.isNoEmpty(subInfoList)) {
                draftLockInfo.setLockSubInfoList(subInfoList);
                lockInfoList.add(draftLockInfo);
            }
        }
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
            // checkResult throws if any release failed. In that case the log update below is never
            // reached.
            checkResult(lockResultList);
        }
        if (EmptyUtil.isNoEmpty(beChangeLogUpdateSet)) {
            SaveServiceHelper.update(beChangeLogUpdateSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Collects the b_draftbill id of every outgoing entry across all change bills and sets their
     * status in a single SQL statement on t_cdm_draftbill_f.
     */
    private void updateDraftBillTranStatus(DynamicObject[] dataEntities){
        //修改被换票据的交易状态为交易成功
        List<Long> beChangeBillIds = new ArrayList<>(10);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            beChangeEntries.forEach(beChangeEntry ->
                    beChangeBillIds.add(beChangeEntry.getDynamicObject("b_draftbill").getLong("id")));
        }

        String sql = "update t_cdm_draftbill_f set fdraftbilltranstatus = ? where fid in (" +
                TmcBusinessBaseHelper.idListToString(beChangeBillIds) + ")";
        int result = DB.update(DBRouteConst.TMC, sql, new Object[]{DraftTranStatusEnum.SUCCESS.getValue()});
                // Fewer updated rows than collected ids raises an error. For example, 3 ids where
                // only 2 rows match throws. A draft listed twice also counts twice in the list but
                // updates only one row, so it throws as well.
                if (result < beChangeBillIds.size()) {
                    throw new KDBizException(ResManager.loadKDString("恢复被换票据的交易状态为交易成功时失败。", "TradeBillChangeAuditService_0", "tmc-cdm-business"));
                }
    }


    /**
     * && binds tighter than ||, so this reads as PROCESS, or FAIL and not split. A PROCESS log
     * releases regardless of issplit. A FAIL log with issplit true keeps its amount. Any other
     * status returns false.
     */
    private boolean needToReleaseAmount(DynamicObject beChangeLog) {
        //处理中 或者 失败未拆分的票据释放占用额度
        return StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.PROCESS.getValue()) ||
                StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.FAIL.getValue()) &&
                        !beChangeLog.getBoolean("issplit");
    }

    /**
     * 根据业务换票数据，替换原背书分录中的票据，并标记需要拆分的新分录。
     *
     * @param dataEntities        业务换票数据
     * @param tradeNoToTradeBillMap 背书单号与背书单的映射
     */
    private void replaceTradeBillEntry(DynamicObject[] dataEntities, Map<String, DynamicObject> tradeNoToTradeBillMap) {
        // Trade bills are collected and saved in one call after the loop. Electronic drafts are
        // gathered into a set across all change bills and saved last.
        List<DynamicObject> tradeBillList = new ArrayList<>(8);
        // In auto mode ("1"), new entries inherit the replaced entry's transtatus and bank
        // message, and electag is left untouched. In any other mode, electag is reset to "0".
        boolean autoChangeBill = "1".equals(getOperationVariable().get("changeBillWay"));
        logger.info("autoChangeBill is:" + autoChangeBill);
        Set<DynamicObject> needUpdateEleDrafts = new HashSet<>(16);
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));

            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            List<Long> beChangeBillIds = beChangeEntries.stream()
                    .map(beChangeEntry -> beChangeEntry.getDynamicObject("b_draftbill").getLong("id"))
                    .collect(Collectors.toList());
            String tranStatus = "";
            String bankMsg = "";
            //找替换前数据
            for (DynamicObject entry : entries) {
                if(beChangeBillIds.contains(entry.getDynamicObject("draftbill").getLong("id"))){
                    tranStatus = entry.getString("transtatus");
                    bankMsg = entry.getString("e_bankmsg");
                }
            }

            // Every existing entry whose draft is among the outgoing drafts is removed before the
            // incoming entries are appended.
            entries.removeIf(entry -> beChangeBillIds.contains(entry.getDynamicObject("draftbill").getLong("id")));

            //获取电子票据, 置空电子票据的“交易对手”字段
            DynamicObject[] eleDraftColl = BusinessDataServiceHelper.load("cdm_electronicbill", "id,tradeoppname",
                    new QFilter[]{new QFilter("sourceid", "in", beChangeBillIds)});
            for (DynamicObject eleDraft : eleDraftColl) {
                eleDraft.set("tradeoppname", null);
                needUpdateEleDrafts.add(eleDraft);
            }

            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            // Each incoming entry becomes a new trade bill entry, with its values copied field by
            // field and changeflag set to mark it as coming from a bill change.
            for (DynamicObject haveChangeEntry : haveChangeEntries) {
                DynamicObject newEntry = entries.addNew();
                newEntry.set("draftbill", haveChangeEntry.getDynamicObject("draftbill"));
                newEntry.set("billamt", haveChangeEntry.getBigDecimal("billamt"));
                newEntry.set("billoldelestatus", haveChangeEntry.getString("billoldelestatus"));
                newEntry.set("oldstatus", haveChangeEntry.getString("oldstatus"));
                newEntry.set("transtatus", haveChangeEntry.getString("transtatus"));
                newEntry.set("billlogid", haveChangeEntry.getString("billlogid"));
                newEntry.set("changeflag", true);

                // Overrides the transtatus just copied from the change entry with the status
                // captured from the replaced entry.
                if (autoChangeBill) {
                    newEntry.set("transtatus",tranStatus);
                    logger.info("bankMsg is:" + bankMsg);
                    newEntry.set("e_bankmsg",bankMsg);
                }


                //票据金额大于交易金额时，标记需要拆分
                BigDecimal amount = newEntry.getDynamicObject("draftbill").getBigDecimal("amount");
                BigDecimal billAmount = newEntry.getBigDecimal("billamt");
                if (amount.compareTo(billAmount) > 0) {
                    newEntry.set("isneedsplit", true);
                }
            }
            if (!autoChangeBill) {
                tradeBill.set("electag", "0");
            }
            tradeBillList.add(tradeBill);
        });

        TmcDataServiceHelper.save(tradeBillList.toArray(new DynamicObject[0]));

        if (EmptyUtil.isNoEmpty(needUpdateEleDrafts)) {
            TmcDataServiceHelper.save(needUpdateEleDrafts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Only results that carry a non-empty source bill id and report failure count as failures. A
     * single such result aborts with an error, while a null or empty result list passes.
     */
    private void checkResult(List<LockResult> lockResultList) {
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            List<LockResult> failLockResultList = lockResultList.stream().filter(e ->
                    EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business"));
            }
        }
    }

    /**
     * Skips everything in auto change mode. Otherwise it keeps only change bills whose company
     * parameter allows auto submit, reloads their trade bills by bill number and keeps those in a
     * qualifying transaction status. It then runs the submitele operation without throwing, tagged
     * with submitEleSource so the operation can tell this caller apart.
     */
    private void submitEle(DynamicObject[] dataEntities) {
        if ("1".equals(this.getOperationVariable().get("changeBillWay"))) {
            return;
        }
        // 返回符合提交电票条件的换票单
        DynamicObject[] dataList = getAutoSubmitEleDataListByCdmParameter(dataEntities);
        logger.info("【票据背书业务换票】换票完新票自动提交电票，需要提交电票的换票单数量: {}", EmptyUtil.isEmpty(dataList) ? 0 : dataList.length);
        if (EmptyUtil.isEmpty(dataList)) {
            return;
        }
        Object[] tradeNos = Arrays.stream(dataList).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        List<DynamicObject> submitEleList = Arrays.stream(draftTradeBillList).filter(tradeBill -> this.isSubmitEle(tradeBill.getString("draftbilltranstatus"))).collect(Collectors.toList());
        logger.info("【票据背书业务换票】换票完新票自动提交电票，origin length: {}， need submit length: {}",
            EmptyUtil.isEmpty(draftTradeBillList) ? 0 : draftTradeBillList.length,
            EmptyUtil.isEmpty(submitEleList) ? 0 : submitEleList.size());
        Object[] draftTradeBillIds = submitEleList.stream().map(DataEntityBase::getPkValue).toArray();
        logger.info("【票据背书业务换票】换票完新票自动提交电票，draftTradeBillIds = {}", Arrays.toString(draftTradeBillIds));
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("submitEleSource", "tradeChangeBill");
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("submitele", "cdm_drafttradebill", submitEleList.toArray(new DynamicObject[0]), opOption);
        logger.info("【票据背书业务换票】换票完新票提交电票结果：isSuccess：{}，isNeedSign：{}", operationResult.isSuccess(), operationResult.isNeedSign());
        if (!operationResult.isSuccess()) {
            List<Object> successIdList = operationResult.getSuccessPkIds();
            // Failed ids are those not in the success list. For example, ids [A, B, C] with
            // successes [A] give [B, C]. An empty or null success list treats all ids as failed.
            Object[] errorIds = EmptyUtil.isNoEmpty(successIdList) ? Arrays.stream(draftTradeBillIds).filter((id) -> !successIdList.contains(id)).toArray() : draftTradeBillIds;
            DynamicObject[] tradeBills = TmcDataServiceHelper.load(errorIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            Arrays.stream(tradeBills).forEach(tradeBill -> {
                // Failed trade bills get electag "0" and are saved before the exception below is
                // thrown.
                tradeBill.set("electag", "0");
            });
            TmcDataServiceHelper.save(tradeBills);
            List<IOperateInfo> errorMsgList = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();

            // Each error is appended as its primary key, a full-width comma and the message, with
            // no separator between consecutive errors.
            for (IOperateInfo iOperateInfo : errorMsgList) {
                sb.append(iOperateInfo.getPkValue()).append("，");
                sb.append(iOperateInfo.getMessage());
            }

            // When signing is required, a fixed message asks for a manual submit or for the system
            // parameter to be switched off. Otherwise the collected per-bill errors are reported.
            if (!operationResult.isNeedSign()) {
                logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {},不成功数量的错误信息 = {}", operationResult.getSuccessPkIds().size(), sb.toString());
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{sb.toString()});
            } else {
                throw new KDBizException(ResManager.loadKDString("由于配置了加签、验签，换票后自动提交电票失败，请在业务处理单上手动提交电票或者关闭“换票自动提交电票”系统参数。", "TradeBillChangeAuditService_1", "tmc-cdm-business"));
            }
        } else {
            logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {}", operationResult.getSuccessPkIds().size());
        }
    }

    /**
     * Only the FAILING, HANDLEING and PORSUCCESS transaction statuses qualify for automatic
     * electronic submission.
     */
    private boolean isSubmitEle(String tranStatus) {
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.HANDLEING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    /**
     * The changebilltosubmitele parameter is read once per distinct company id, which must parse
     * as a long. Change bills without a company are dropped, and companies missing from the map
     * default to false.
     */
    private DynamicObject[] getAutoSubmitEleDataListByCdmParameter(DynamicObject[] dataEntities) {
        Set<Object> companySet = Arrays.stream(dataEntities).filter((changeBill) ->
            EmptyUtil.isNoEmpty(changeBill.getDynamicObject("company"))).
            map((changeBill) -> changeBill.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
        Map<Object, Boolean> autoSubmitEleMap = new HashMap<>(8);
        companySet.forEach((companyId) -> {
            Boolean b = autoSubmitEleMap.put(companyId, DraftHelper.getCdmParameterBoolean(Long.parseLong(companyId.toString()), "changebilltosubmitele"));
        });
        return Arrays.stream(dataEntities).filter((changeBill) -> {
            DynamicObject company = changeBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                return false;
            } else {
                return autoSubmitEleMap.getOrDefault(company.getPkValue(), false);
            }
        }).toArray(DynamicObject[]::new);
    }
}
