/*
 * Reverses the issuing of payable drafts. For each bill it finds the downstream receivable drafts
 * to delete. When the company's write-back parameter is on, it also undoes the source payment in
 * the cas or ifm module. It collects the source cash payment bills of paid-off promissory drafts,
 * then resets the draft's transaction and status fields. The receivable deletes, cancelBook and
 * the save of all bills run once after the loop. Payment bills whose matchflag was "0" are kept in
 * a field that afterProcess later reads, so process must run first on the same instance.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableCancelDrawService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayableCancelDrawService.class);
	/**
	 * Filled by process with ids of cash payment bills whose matchflag was "0"; afterProcess reads
	 * it to set their matchflag to "8".
	 */
	private Set<Long> needUpdateCasPaySet = new HashSet<>(16);
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(21);
        selector.add("draftbillno");
        selector.add("issuedate");
        selector.add("creditlimit");
        selector.add("draftbilltranstatus");
        selector.add("draftbillexpiredate");
        selector.add("sourcebillid");
        selector.add("draftbilltype");
        selector.add("draftbilltype.settlementtype");
        selector.add("draftbilltype.billmedium");
        selector.add("draftbillstatus");
        selector.add("bizdate");
        selector.add("eledraftstatus");
        selector.add("releatedcasbillentrys");
        selector.add("eledraftstatusnew");
        selector.add("releatedcasbillentrys.rel_billtype");
        selector.add("releatedcasbillentrys.rel_billno");
        selector.add("releatedcasbillentrys.rel_billid");
        selector.add("releatedcasbillentrys.rel_bizdate");
        selector.add("releatedcasbillentrys.rel_billamount");
        selector.add("releatedcasbillentrys.rel_createtime");
        selector.add("releatedcasbillentrys.rel_modifytime");
        selector.add("releatedcasbillentrys.rel_isrefuse");
        return selector;
    }

    /**
     * Receivable bill ids go into a set, so duplicates collapse. Payment bill ids go into a list,
     * so a payment bill reached from two drafts is listed twice. Both are collected first so that
     * the delete and cancelBook each run once for the whole batch.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        HashSet<Long> ids = new HashSet<>(10);
        List<Long> payIds = new ArrayList<>(10);
        for(DynamicObject data : dataEntities) {
            //找到下游单据的id
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{data.getLong("id")});
            // Only targets of entity cdm_receivablebill are taken; other downstream bill types are
            // left alone.
            HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
            if (null != pkValues && pkValues.size() > 0) {
                ids.addAll(pkValues);
            }
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read for each bill's own company, so bills of different companies
            // in one batch can take different paths here.
            boolean isSucWriteBack = (boolean)SystemParamServiceHelper.getAppParameter(appId, "08",
                    data.getLong("company.id"), "issucwriteback");
            if (isSucWriteBack) {
                String sourcebillid = data.getString("sourcebillid");
                String sourceStr = data.getString("source");
                // sourcebillid is parsed before the switch, so with write-back on it must hold a
                // numeric id even when the source is neither cas nor ifm.
                long sourCasBillId = Long.parseLong(sourcebillid);
                Set<DynamicObject> billSet = new HashSet<>(1);
                switch (sourceStr) {
                    case "cas":
                        // The source cash bill's payment is cancelled first, then this single bill
                        // is passed to updateDratBillCasEntry with "delete" and the source id.
                        writePayStatus(sourcebillid);
                        billSet.add(data);
                        DraftHelper.updateDratBillCasEntry(billSet, "cas_paybill", "delete", sourCasBillId);
                        break;
                    case "ifm":
                        // A non-empty message from the ifm call aborts the operation with a
                        // KDBizException naming the bill number. The throw comes before this
                        // method's save of the batch.
                        String failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "B");
                        if (EmptyUtil.isNoEmpty(failErrorMsg)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据 %1$s 付款交易处理付款失败：%2$s。",
                                    "PayableBillSubmitService_2", "tmc-cdm-business", new Object[0]),
                                    data.getString("billno"), failErrorMsg));
                        }
                        billSet.add(data);
                        DraftHelper.updateDratBillCasEntry(billSet,"ifm_transhandlebill", "delete", sourCasBillId);
                        break;

                    // Any other source gets no write-back.
                    default:
                        break;
                }
            }
            //已付款汇票需要反写现金付款单匹配标识
            String draftStatus = data.getString("draftbillstatus");
            // This check must stay ahead of the status reset further down, which turns PAYOFFED
            // into REGISTERED and would hide paid-off drafts from it.
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(draftStatus) && DraftHelper.isPromissory(data.getDynamicObject("draftbilltype"))){
                Map<String, HashSet<Long>> SrcMap = BFTrackerServiceHelper.findSourceBills("cdm_payablebill", new Long[]{data.getLong("id")});
                // Only upstream bills of entity cas_paybill are collected; other source types are
                // ignored.
                HashSet<Long> payBillIds = SrcMap.get("cas_paybill");
                if (null != payBillIds && payBillIds.size() > 0){
                    Iterator<Long> iterator = payBillIds.iterator();
                    while (iterator.hasNext()){
                        payIds.add(iterator.next());
                    }
                }
            }
            // The transaction status is cleared for every bill. eledraftstatus is cleared only for
            // the electric medium, and eledraftstatusnew is set to "registering" for all bills.
            data.set("draftbilltranstatus", null);
            String billmedium = data.getDynamicObject("draftbilltype").getString("billmedium");
            if (BillMediumEnum.ELECTRIC.getValue().equals(billmedium)){
                data.set("eledraftstatus",null);
            }
            // Example: a PAYOFFED draft goes back to REGISTERED, while a draft in any other status
            // keeps its status.
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(data.getString("draftbillstatus"))){
                data.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            }
            data.set("eledraftstatusnew","registering");
        }
        //批量删除应收票据
        if (null != ids && ids.size() > 0) {
            TmcOperateServiceHelper.execOperate("delete", "cdm_receivablebill", ids.toArray(), OperateOption.create());
        }
        //批量撤销占用的付款单
        if (null != payIds && payIds.size() > 0){
            //撤销付款单的占用记录
            DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "cancelBook", new Object[]{"cas_paybill", payIds});
            //记录需要重新赋值匹配标识的付款单
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,matchflag", new QFilter[] {
                    new QFilter("id","in",payIds)});
            if (EmptyUtil.isNoEmpty(payBills) && payBills.size() > 0){
                for (DynamicObject payBill : payBills) {
                    String matchflag = payBill.getString("matchflag");
                    // Only bills whose matchflag is exactly "0" are recorded for afterProcess; all
                    // others keep their flag.
                    if (EmptyUtil.isNoEmpty(matchflag) && "0".equals(matchflag)){
                        needUpdateCasPaySet.add(payBill.getLong("id"));
                    }
                }
            }
        }
        // The reset fields of all bills are saved only after the receivable deletes and cancelBook
        // have run.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        logger.info("needUpdateCasPaySet size is:" + needUpdateCasPaySet.size());
        if (EmptyUtil.isNoEmpty(needUpdateCasPaySet)){
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus,matchflag", new QFilter[]{
                    new QFilter("id", "in", needUpdateCasPaySet)});
            if (payBills.length > 0) {
                for (DynamicObject payBill : payBills) {
                    payBill.set("matchflag", "8");
                }
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(payBills);
                }
            }
        }
    }

    /**
     * 撤销现金付款单
     * @param sourceBillId 来源付款单id
     */
    private void writePayStatus(String sourceBillId) {
        try (TXHandle tx = TX.requiresNew()) {
            if (EmptyUtil.isNoEmpty(sourceBillId) && !"0".equals(sourceBillId)) {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(sourceBillId))});
                if (payBills.length > 0) {
                    //撤销现金付款单的已付款状态
                    long id = Long.parseLong(sourceBillId);
                    List<Long> idList = new ArrayList<>();
                    idList.add(id);
                    OperateOption create = OperateOption.create();
                    //从付款单页面操作
                    create.setVariableValue("isfrombill", "y");
                    //来源于付款单
                    create.setVariableValue("isfrompaydraft", "Y");
                    TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill", idList.toArray(), create);
                }
            }
        }
    }
}
