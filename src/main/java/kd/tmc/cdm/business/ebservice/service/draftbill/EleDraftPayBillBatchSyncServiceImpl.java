/*
 * Pulls the trade results for one batch of payable electronic bills from the bank and, for each
 * bill still open, writes them back and pushes them into payable storage. Bills are indexed by
 * string id at construction, and one NoteResult per bill id is seeded in input order.
 * handleResultBody marks each matched detail as success and skips bills that belong to another
 * batch or are already finished. It then saves the synced bill and calls storage outside the
 * current transaction, so a storage failure turns only that bill's result into an error. Nothing
 * changes before the request, and rollback or a bank exception only fills in the results.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 先付后收-保存草稿后-同步监管信息：按批次号同步付票电票（出票登记等）的交易结果，回写付票电票，
 * 再调用付票入库（更新应付票据的交易状态与票面，交易成功且收款人已收票时确认出票）
 */
public class EleDraftPayBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftPayBillBatchSyncServiceImpl.class);

    private final List<DynamicObject> bills;
    /**
     * String-keyed so that reply detailSeqID values can be looked up directly; the order follows
     * the input list.
     */
    private final Map<String, DynamicObject> billMap = new LinkedHashMap<>();
    private final Map<Long, NoteResult> result = new LinkedHashMap<>();

    public EleDraftPayBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
        for (DynamicObject bill : bills) {
            billMap.put(bill.getString("id"), bill);
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.put(bill.getLong("id"), noteResult);
        }
    }

    @Override
    public boolean validate() {
        // Only the first bill's company decides whether the bank may be called now; an empty list
        // throws.
        return EleBillCommonHelper.isCorrectTimeToEB(new ArrayList<>(result.values()),
                bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {
        // 同步不改动电票
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        DraftBillSyncResponseBody responseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        // getDetails must be non-null; each detail is matched to a request bill by detailSeqID.
        for (DraftBillSyncDetail syncInfo : responseBody.getDetails()) {
            DynamicObject bill = billMap.get(syncInfo.getDetailSeqID());
            if (bill == null) {
                logger.info("EleDraftPayBillBatchSyncServiceImpl detailSeqID = {} is not in request", syncInfo.getDetailSeqID());
                continue;
            }
            NoteResult noteResult = result.get(bill.getLong("id"));
            // Success is set before the batch and finished checks, so a skipped bill still reports
            // success without being touched.
            noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            // 其他批次的交易或已完成的交易不再处理
            if (!bill.getString("batchseqid").equals(responseBody.getBatchSeqId()) || isFinished(bill)) {
                continue;
            }
            // syncUpdate writes the bank result onto the bill; opstatus is then set to
            // sync-success and the bill is saved on its own before storage runs.
            EleDraftPayBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
            TmcDataServiceHelper.save(new DynamicObject[]{bill});
            // 交易状态与票面写回应付票据（交易成功且收款人已收票时确认出票），入库在事务外执行（外票）
            try (TXHandle handle = TX.notSupported()) {
                try {
                    PayEleBillStorageService.storage(Collections.singletonList(bill.getLong("id")), false);
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("EleDraftPayBillBatchSyncServiceImpl storage eleBillId = " + bill.getPkValue() + " error:", e);
                    noteResult.setStatusCode(EBResultStatusCode.ERROR);
                    noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0", "tmc-cdm-business"));
                }
            }
        }
        // Bills with no matching detail in the reply end up as errors.
        for (NoteResult noteResult : result.values()) {
            if (noteResult.getStatusCode() == null) {
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的结果中没有该电票的交易。", "EleDraftPayBillBatchSyncServiceImpl_0", "tmc-cdm-business"));
            }
        }
    }

    /** 交易成功且收款人已收票的付票电票不再同步 */
    private static boolean isFinished(DynamicObject bill) {
        // With grdbag set, the bill counts as received only when notestatus is CS03 and cirstatus
        // is TF0301; otherwise ticketstatus must equal INVOICESIGNED. This and a BANK_SUCCESS
        // ebstatus are both needed to stop syncing.
        boolean received = bill.getBoolean("grdbag")
                ? EleDraftNoteStatusEnum.CS03.getValue().equals(bill.getString("notestatus")) && EleDraftCirStatusEnum.TF0301.getValue().equals(bill.getString("cirstatus"))
                : EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(bill.getString("ticketstatus"));
        return EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus")) && received;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Built from the same batch data source, so the batch number and account come from the
        // first bill.
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return new ArrayList<>(result.values());
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteReceivable";
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
