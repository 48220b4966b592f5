/*
 * Invalidates trade bills in three stages. First the draft locks are adjusted: bills with a change
 * record have their drafts transferred, and the other bills have their occupation released. Each
 * lock result list goes through checkHasFail before any bill is touched. Then, per bill, the push
 * flag on the discount and pledge applications it came from is cleared, and the related payment
 * bill gets its status written back and these drafts removed from its check details. Finally the
 * bills go to helpers for virtual drafts, reject-refund and fail-repay generated bills, and
 * flagged bills lose their tracker links.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.TradeBillHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.constant.BFRow;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillInvalidService extends AbstractTmcBizOppService{

    private static Log logger = LogFactory.getLog(TradeBillInvalidService.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the header and entry fields read here or handed on
        // to the helpers, such as changeflag, entryisrejectrefund, entryisrepay and isrepaygen; a
        // field missing here may be absent on the entities given to process.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("tradetype");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("sourcebilltype");
        selector.add("isrejectrefundgen");
        selector.add("billno");
        selector.add("entryisrejectrefund");
        selector.add("entryisrepay");
        selector.add("isrepaygen");
        selector.add("changeflag");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException{
        // 存在变更的业务单重新占用票据
        List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(dataEntities);
        // Bills with a change record have their drafts re-occupied through transfer, and the
        // results are checked before the release step and every per-bill write below run.
        if (EmptyUtil.isNoEmpty(changeLockInfoList)){
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
            LockDraftHelper.checkHasFail(lockResultList);
        }

        // 处理未变更过的单子同步释放票据占用
        List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(dataEntities);
        // Bills without a change record have their draft occupation released by passing their
        // release info to the lock service's lock call; an empty bill list or an empty release
        // list skips the call.
        if (EmptyUtil.isNoEmpty(notChangeTradeBillS)){
            List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(notChangeTradeBillS);
            if (EmptyUtil.isNoEmpty(releaseInfoList)){
                List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                LockDraftHelper.checkHasFail(releaseResultList);
            }
        }

        String entityName = dataEntities[0].getDataEntityType().getName();
        // The discount and pledge push flags are cleared even for a bill without entries, while
        // the payment bill write-back needs at least one entry.
        for(DynamicObject tradebill : dataEntities){
            //是否下推处理业务单中勾选的源单
            clearIspushTradeBill(tradebill);
            DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
            if(CollectionUtils.isEmpty(entrys)){
                continue;
            }
            String tradetypeValue = tradebill.getString("tradetype");
            Long billId = tradebill.getLong("id");
            DraftLockInfo info = new DraftLockInfo();

            Long sourcebillId = tradebill.getLong("sourcebillid");
            String source = tradebill.getString("source");
            // When the bill's source is not SourceEnum.CAS, or it carries no source id, the
            // payment bill is looked up through an endorsement selected on a payment bill, and a
            // non-empty result replaces sourcebillId.
            if(!SourceEnum.CAS.getValue().equals(source) || null == sourcebillId || sourcebillId == 0L) {
                String sourcePayBillId = DraftHelper.checkReleatedByPayBillSelectEndorseBill(tradebill);
                if (EmptyUtil.isNoEmpty(sourcePayBillId)){
                    sourcebillId = Long.parseLong(sourcePayBillId);
                }
            }

            // Any non-empty id, whether stored on the bill or found above, triggers both the
            // payment bill status write-back and the removal of these drafts from its check
            // details.
            if (EmptyUtil.isNoEmpty(sourcebillId)){
                // 反写付款单的状态
                this.writePayBillStatus(sourcebillId);

                // Distinct ids of the drafts on the entries, used to pick the matching payment
                // bill rows for the delete.
                Set<Long> draftBillSet = tradebill.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                // 清空支票明细
                Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(draftBillSet, sourcebillId, false, true);
                Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "delete", sourcebillId);
                // Only the payment bills the helper returns as changed are saved, and an empty
                // result saves nothing.
                if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                    SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                }

            }
        }
        // 废弃虚票将票据置为不可用
        TradeBillHelper.handleSupperDraftBill(dataEntities);
        // 处理拒付退回生成的业务单
        kd.tmc.cdm.common.helper.TradeBillHelper.processRejectRefundGenBill(dataEntities);

        // 处理失败重付生成的业务单
        kd.tmc.cdm.common.helper.TradeBillHelper.processFailRepayGenBill(dataEntities);

        // 拒付退回或失败重付生成的业务单，删除其单据关联关系
        deleteRation(dataEntities);
    }

    /**
     * Only bills flagged isrejectrefundgen or isrepaygen are unlinked. If the link lookup returns
     * any row, each tracker row whose target bill id is this bill is deleted inside a new
     * transaction opened just for that statement.
     */
    private void deleteRation(DynamicObject[] dataEntities) {
        for (DynamicObject tradeBill : dataEntities) {
            if (!tradeBill.getBoolean("isrejectrefundgen") && !tradeBill.getBoolean("isrepaygen")){
                continue;
            }
            Long pkValue = (Long) tradeBill.getPkValue();
            // The linked rows are only tested for being non-empty; the delete selects rows by
            // FTBillId and does not use the returned rows.
            List<BFRow> linkedBill = BotpHelper.getLinkedBill(pkValue, true);
            if (linkedBill.size() > 0){
                List<SqlParameter> params = new ArrayList<SqlParameter>();
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("delete from T_BOTP_BillTracker where FTBillId= ?");
                params.add(new SqlParameter(":FTBillId", Types.BIGINT, tradeBill.getPkValue()));
                try (TXHandle txHandle = TX.requiresNew()) {
                    DB.execute(DBRoute.basedata, sBuilder.toString(), params.toArray(new SqlParameter[params.size()]));
                }
            }
        }
    }

    /**
     * 是否下推处理业务单中勾选的源单
     * @param tradebill 业务单对象
     */
    private void clearIspushTradeBill(DynamicObject tradebill) {

        // 根据当前单据查找源单(包括贴现申请单, 质押申请单)
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{tradebill.getLong("id")});
        // An empty map means the bill has no tracked source bill, so nothing is reset.
        if(EmptyUtil.isEmpty(botpMap) || botpMap.size() <= 0 ){
            return ;
        }
        // Each discount application tracked as a source of this bill has ispushtradebill set back
        // to false, and they are saved in one batch; an empty id set skips the load.
        if(botpMap.containsKey("cdm_discount_apply")){
            HashSet<Long> pkValues = botpMap.get("cdm_discount_apply");
            if(null != pkValues && pkValues.size() > 0){
                DynamicObject[] discountApplyBills = TmcDataServiceHelper.load("cdm_discount_apply","id,ispushtradebill", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                for (DynamicObject discountApply: discountApplyBills) {
                    discountApply.set("ispushtradebill", false);
                }
                SaveServiceHelper.save(discountApplyBills);
            }
            botpMap.remove("cdm_discount_apply");
        }
        // Pledge applications get the same reset as discount applications above.
        if(botpMap.containsKey("cdm_pledge_apply")){
            HashSet<Long> pkValues = botpMap.get("cdm_pledge_apply");
            if(null != pkValues && pkValues.size() > 0){
                DynamicObject[] pledgeApplyBills = TmcDataServiceHelper.load("cdm_pledge_apply","id,ispushtradebill", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                for (DynamicObject pledgeApply: pledgeApplyBills) {
                    pledgeApply.set("ispushtradebill", false);
                }
                SaveServiceHelper.save(pledgeApplyBills);
            }
            botpMap.remove("cdm_pledge_apply");
        }
    }

    /**
     * 付款单状态为D或J时反写为已审核，存在委托付款源单时同时反写源单状态为已审核
     * @param sourceBillId 付款单
     */
    private void writePayBillStatus(Long sourceBillId) {
        // Runs in its own new transaction. Any exception while loading or saving marks it for
        // rollback and is rethrown, so neither payment bill is saved on its own and the failure
        // reaches process.
        try(TXHandle txHandle = TX.requiresNew()){
            List<DynamicObject> paybills = new ArrayList<>();
            try{
                DynamicObject[] sourcePayBills =  BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,sourcebillid,sourcebilltype,applyorg,entrustorg",  new QFilter("id","=", sourceBillId).toArray());
                if (sourcePayBills.length > 0) {
                    DynamicObject sourcePayBill = sourcePayBills[0];
                    // Only a payment bill in status D or J is moved to BillStatusEnum.AUDIT; in
                    // any other status it stays out of the save, but its entrusted source bill is
                    // still checked.
                    if (Objects.equals(sourcePayBill.getString("billstatus"), "D") || Objects.equals(sourcePayBill.getString("billstatus"), "J")){
                        sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        paybills.add(sourcePayBill);
                    }
                    DynamicObject srcPaybill = querySourceBills(sourcePayBill);
                    if (null != srcPaybill) {
                        if ("D".equals(srcPaybill.getString("billstatus")) || "J".equals(srcPaybill.getString("billstatus"))) {
                            srcPaybill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                            paybills.add(srcPaybill);
                        }
                    }
                    // Saves zero, one or two bills; for example a payment bill in D whose source
                    // is in J saves both, and one in another status whose source is in D saves
                    // only the source.
                    SaveServiceHelper.save(paybills.toArray(new DynamicObject[0]));
                }
            }catch (Exception e){
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查询付款单的委托付款源单
     * @param paybill 当前付款单
     * @return 源单单据
     */
    private DynamicObject querySourceBills(DynamicObject paybill) {
        if (EmptyUtil.isEmpty(paybill)){
            return null;
        }
        DynamicObject srcPayBill = null;
        String sourcebilltype = paybill.getString("sourcebilltype");
        DynamicObject applyorg = paybill.getDynamicObject("applyorg");
        long sourcebillid = paybill.getLong("sourcebillid");
        // A source is loaded only when this payment bill came from another cas_paybill, has an
        // applyorg and has a non-zero source id. The filters further require a non-null, non-zero
        // entrustorg on the source, so otherwise null is returned.
        if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0) {
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", sourcebillid), new QFilter("entrustorg", "is not null", null), new QFilter("entrustorg", "!=", 0)};
            srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill", "id,billstatus", qFilters);
        }
        return srcPayBill;
    }
}
