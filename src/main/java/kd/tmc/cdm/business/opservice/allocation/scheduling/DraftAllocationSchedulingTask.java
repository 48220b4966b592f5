/*
 * Drives each unfinished entry of the selected allocation bills at most one step forward per run.
 * execute picks every entry whose status is not success and hands it to runStep. runStep reloads
 * the bill and reads the entry's step and status. From these it starts the first endorsement,
 * creates the down endorsement from the pool company's draft, confirms a finished down trade bill,
 * or leaves the entry alone. It then writes the entry's status and saves the whole bill. Entries
 * waiting on a trade bill stay unchanged until TradeBillSyncTransBillService moves their step on.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据池调度任务：逐行执行已审核调度单未完成分录的调度步骤。
 * 无步骤的分录取第一步（间接调度背书至建池组织，直接调度背书至调入组织）由 EndorseCreateAction 执行，
 * 失败的分录由 EndorseCreateAction 重试；上划完成后进入下拨步骤的分录，由建池组织持有的应收票据生成背书业务处理单，
 * 该业务处理单交易成功后分录记为成功。
 * 步骤异常或失败时只将本分录记为失败。
 */
public class DraftAllocationSchedulingTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DraftAllocationSchedulingTask.class);
    private static final String OP_SUCCESS = "success";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Only bills with billstatus C are scanned; id and entryentity are enough to choose
        // entries, since runStep loads the full bill itself.
        DynamicObject[] allocBills = BusinessDataServiceHelper.load("cdm_draftallocation", "id,entryentity",
                new QFilter[]{new QFilter("billstatus", "=", "C")});
        for (DynamicObject allocBill : allocBills) {
            for (DynamicObject entry : allocBill.getDynamicObjectCollection("entryentity")) {
                // Both blank (pending) and failed entries pass; only success entries are skipped.
                if (!OP_SUCCESS.equals(entry.getString("e_transoptionstatus"))) {
                    runStep(allocBill.getPkValue(), (Long) entry.getPkValue());
                }
            }
        }
    }

    private void runStep(Object allocBillId, Long entryId) {
        // Loaded afresh for every entry because the whole bill is saved at the end; reusing the
        // outer copy could overwrite what the runs for earlier entries of the same bill saved.
        DynamicObject allocBill = TmcDataServiceHelper.loadSingle(allocBillId, "cdm_draftallocation");
        // Passing null makes the context use the entry's own draft as the current bill.
        SchedulingContext context = new SchedulingContext(allocBill, entryId, null);
        DynamicObject entry = context.getTransferEntry();
        String step = entry.getString("e_opbilltsteps");
        boolean isFail = TransBillOpStatusEnum.FAIL.getValue().equals(entry.getString("e_transoptionstatus"));
        boolean isDown = TransferStateEnums.ENDORSEDOWN_CREATE.getValue().equals(step);
        String errorMsg;
        // Stays empty in the first two branches, so a successfully started step leaves the entry
        // pending until its trade bill completes.
        String doneStatus = "";
        try {
            // Looked up before branching so a query error lands in the catch and marks only this
            // entry failed.
            DynamicObject downBill = isDown ? getDownTradeBill(allocBill, entryId) : null;
            // Reads as step empty, or failed and not in the down step. A new indirect entry gets
            // endorseup_create and runs the first action. A failed endorseup_create entry is
            // retried here. A failed endorsedown_create entry goes to the next branch instead.
            if (step.isEmpty() || isFail && !isDown) {
                if (step.isEmpty()) {
                    entry.set("e_opbilltsteps", (context.isIndrectTransfer() ? TransferStateEnums.ENDORSEUP_CREATE
                            : TransferStateEnums.ENDORSE_CREATE).getValue());
                }
                // A false return from the action counts as a failure with a fixed message.
                errorMsg = new EndorseCreateAction().execute(context) ? null : "EndorseCreateAction validate is false";
            } else if (isDown && downBill == null) {
                // Down step with no trade bill yet; this also covers a failed down step whose bill
                // was never created.
                Long recDraftId = getPoolHeldDraft(allocBill, entry);
                // The pool company holds no registered receivable for this draft number yet, so
                // nothing is saved and the next run tries again.
                if (recDraftId == null) {
                    return;
                }
                // The context carries the pool company's receivable id, so the new trade bill
                // works on that draft rather than on the entry's original one.
                SchedulingResult result = new Draft2EndorseBizBillTask(step).excute(new SchedulingContext(allocBill, entryId, recDraftId));
                errorMsg = result.isSuccess() ? null : String.valueOf(result.getErrorMessage());
            } else if (downBill != null && DraftTranStatusEnum.SUCCESS.getValue().equals(downBill.getString("draftbilltranstatus"))) {
                // 下拨业务处理单来源为应收票据，确认完成时不同步调度单，由本任务将分录记为成功
                errorMsg = null;
                doneStatus = OP_SUCCESS;
            } else {
                return;
            }
        } catch (Exception e) {
            // Some exceptions carry no message; toString keeps at least the exception class.
            errorMsg = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        String stepInfo = "allocation " + allocBill.getString("billno") + " entry " + entryId + " step " + entry.getString("e_opbilltsteps");
        if (errorMsg == null) {
            logger.info(stepInfo + " done");
        } else {
            logger.error(stepInfo + " failed: " + errorMsg);
        }
        // On success, doneStatus is written: empty for a started step, success for a finished down
        // step. Any error writes the FAIL value, so a later run retries the entry.
        entry.set("e_transoptionstatus", errorMsg == null ? doneStatus : TransBillOpStatusEnum.FAIL.getValue());
        // Saves the whole allocation bill, including the step set above for a new entry.
        TmcDataServiceHelper.save(new DynamicObject[]{allocBill});
    }

    /**
     * 本分录背书给调入组织的业务处理单（下拨步骤已生成），没有时返回null
     */
    private DynamicObject getDownTradeBill(DynamicObject allocBill, Long entryId) {
        // Matched by entry id and by the bill's incoming company as endorsee; only id and the
        // transaction status are read.
        return QueryServiceHelper.queryOne("cdm_drafttradebill", "id,draftbilltranstatus", new QFilter[]{new QFilter("allocbillentryid", "=", entryId),
                new QFilter("beendorsor", "=", allocBill.getDynamicObject("incompany").getPkValue())});
    }

    /**
     * 建池组织现持有的该票据（上划背书完成后生成的应收票据）
     */
    private Long getPoolHeldDraft(DynamicObject allocBill, DynamicObject entry) {
        // The pool's company is the holder of the draft after the up endorsement.
        DynamicObject poolCompany = allocBill.getDynamicObject("billpool").getDynamicObject("company");
        // Matches by draft number rather than id, because the pool company's receivable is a
        // separate record from the entry's draft; only registered receivables of rptype
        // receivebill count.
        DynamicObject recDraft = QueryServiceHelper.queryOne("cdm_receivablebill", "id", new QFilter[]{
                new QFilter("company", "=", poolCompany.getPkValue()),
                new QFilter("draftbillno", "=", entry.getDynamicObject("e_draftbill").getString("draftbillno")),
                new QFilter("rptype", "=", "receivebill"),
                new QFilter("draftbillstatus", "=", "registered")});
        return recDraft == null ? null : recDraft.getLong("id");
    }
}
