/*
 * Builds and saves an endorsement business bill (cdm_drafttradebill) from a single receivable
 * draft as a scheduling task, creating it directly rather than through the conversion service.
 * excute stores the context, and createEndorseIndirect loads the receivable draft named by the
 * context's current bill id. createEndorseBizBillByDraft then fills a new bill from that draft and
 * the allocation bill, and the bill is saved. The task result receives the saved bill id on
 * success, or the failing operation name and the message on failure.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应收票据生成背书业务单任务
 */
public class Draft2EndorseBizBillTask extends AbstractEndorseTask {

    private static Log logger = LogFactory.getLog(Draft2EndorseBizBillTask.class);

    public Draft2EndorseBizBillTask(String name) {
        super(name);
    }

    @Override
    public SchedulingResult excute(SchedulingContext ctx) {
        // Stored first, because getContext() supplies the allocation bill, the draft id, the entry
        // id and the business date used while building.
        context = ctx;
        createEndorseIndirect();
        return getResult();
    }

    /**
     * 根据应收票据创建并保存背书业务单
     */
    private void createEndorseIndirect() {
        DynamicObject allocBill = getContext().getAllocBill();
        Long recDraftId = getContext().getCurrentBillId();
        // The context's current bill id is treated as the id of a receivable draft.
        DynamicObject recDraft = TmcDataServiceHelper.loadSingle(recDraftId, "cdm_receivablebill");
        DynamicObject endorseBizBillFromDraft = null;
        try {
            endorseBizBillFromDraft = createEndorseBizBillByDraft(allocBill, recDraft);
        } catch (Exception ex) {
            // An exception while building leaves the bill unsaved; the failing operation and the
            // exception message are recorded, and the method returns.
            result.setFailedOp(getName());
            result.setErrorMessage(ex.getMessage());
            logger.error("createRecDraftIndirect() exception:", ex);
            return;
        }

        endorseBizBillFromDraft.set("billstatus", "C");
        OperationResult saveEndorseBizBillResult = saveBill("save", endorseBizBillFromDraft);
        if (saveEndorseBizBillResult.isSuccess()) {
            List<Object> ids = saveEndorseBizBillResult.getSuccessPkIds();
            getResult().setResultBillId((Long) ids.get(0));
            getResult().setSuccess(true);
        } else {
            result.setFailedOp(getName());
            result.setSuccess(false);
            result.setErrorMessage(TmcOperateServiceHelper.decodeErrorMsg(saveEndorseBizBillResult));
        }

    }

    /**
     * 根据应收票据新建背书业务单
     * @param allocBill         调拨单
     * @param receivableDraft   单据：应收票据
     */
    private DynamicObject createEndorseBizBillByDraft(DynamicObject allocBill, DynamicObject receivableDraft) {
        // The bill starts blank; its fields come only from the receivable draft, the allocation
        // bill and the fixed values set below.
        DynamicObject newDraftTradeBill = BusinessDataServiceHelper.newDynamicObject("cdm_drafttradebill");
        DynamicObject billCompany = receivableDraft.getDynamicObject("company");
        newDraftTradeBill.set("company", billCompany);
        // The bill type is looked up by its number for cdm_drafttradebill, and the trade type is
        // set to endorsement.
        DynamicObject billType = BaseDataHelper.getBillType("cdm_drafttradebill", "cdm_tradebill_endorse_BT_S");
        newDraftTradeBill.set("billtype",billType);
        newDraftTradeBill.set("tradetype", DraftTradeTypeEnum.ENDORSE.getValue());
        // The endorsee is the receiving company of the allocation bill, and its name is copied
        // into beendorsortext.
        DynamicObject beendorsor = allocBill.getDynamicObject("incompany");
        newDraftTradeBill.set("payeetype", "bos_org");
        newDraftTradeBill.set("payeetypetext", "bos_org");
        newDraftTradeBill.set("beendorsor", beendorsor);
        newDraftTradeBill.set("beendorsortext", beendorsor.getString("name"));
        newDraftTradeBill.set("drafttype", receivableDraft.getDynamicObject("draftbilltype"));
        //带出银行账号和联行号
        DynamicObject bankacct = allocBill.getDynamicObject("inaccount");
        if (bankacct != null){
            newDraftTradeBill.set("bankacct", bankacct.getString("bankaccountnumber"));
            // 查询开户银行的联行号
            DynamicObject bank = bankacct.getDynamicObject("bank");
            // The bank and bankcode fields come from the bd_bebank record referenced by the bank's
            // bd_finorginfo row, and are set only when that reference is non-empty.
            DynamicObject finorg = QueryServiceHelper.queryOne("bd_finorginfo", "id,bebank", new QFilter[]{new QFilter("id", "=", bank.getLong("id"))});
            Long bebank = finorg.getLong("bebank");
            if (EmptyUtil.isNoEmpty(bebank)) {
                // 开户银行有设置联行号
                DynamicObject bebankObj = BusinessDataServiceHelper.loadSingle(bebank, "bd_bebank");
                newDraftTradeBill.set("bank", bebankObj);
                newDraftTradeBill.set("bankcode", bebankObj.getString("union_number"));
            }
        }

        newDraftTradeBill.set("bizdate", getContext().getAllocBill().getDate("bizdate"));
        // Each bill covers one draft: the count is 1, and the currency and amount are copied from
        // the receivable draft, so a 50,000 draft gives an amount of 50,000.
        newDraftTradeBill.set("draftcount", 1); // 张数默认1
        newDraftTradeBill.set("currency", receivableDraft.getDynamicObject("currency"));
        newDraftTradeBill.set("amount", receivableDraft.getBigDecimal("amount")); // 总金额
        newDraftTradeBill.set("billstatus", "C");
        // allocbillentryid, together with the source bill id, source bill type and source tag,
        // links the new bill back to the allocation entry and the receivable draft.
        newDraftTradeBill.set("allocbillentryid", getContext().getEntryId());
        newDraftTradeBill.set("sourcebillid", receivableDraft.getPkValue());
        newDraftTradeBill.set("sourcebilltype", "cdm_receivablebill");
        newDraftTradeBill.set("source", "cdm-draftallocate");
        //背书业务单明细
        DynamicObjectCollection entrys = newDraftTradeBill.getDynamicObjectCollection("entrys");
        // The single detail row points to the same draft, loaded through the cdm_draftbillf7
        // entity by the receivable draft's primary key.
        DynamicObject entry = entrys.addNew();
        //关联票据
        DynamicObject draftBillObjF7 = TmcDataServiceHelper.loadSingle(receivableDraft.getPkValue(), "cdm_draftbillf7");
        entry.set("draftbill", draftBillObjF7);

        return newDraftTradeBill;
    }
}
