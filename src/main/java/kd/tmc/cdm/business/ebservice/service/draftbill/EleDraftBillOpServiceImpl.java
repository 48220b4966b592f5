/*
 * Submits one business operation on a group of electronic bills to the bank as a single batch and
 * records whether the bank accepted each bill. beforeRequest stamps a fresh batch number, the
 * operation type and a processing status on every bill, saves them and remembers the prior values.
 * rollback restores those values, handleEBException marks every bill as bank-failed, and
 * handleResultBody passes each returned detail to the updater and saves the matched bills. One
 * NoteResult per bill id is kept in input order, and getEBResult returns them in a new list.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票业务操作（收票电票的签收、拒签、撤销、背书、贴现、提示付款、质押、质押解除；付票电票的出票登记）：
 * 同一申请账号、同一票据类型的一组电票编一个批次号提交银行，银行的受理结果逐张回写电票（operateUpdate），
 * 交易结果由之后按批次号的同步取回
 */
public class EleDraftBillOpServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillOpServiceImpl.class);

    private final String subBizType;
    private final List<DynamicObject> bills;
    private final IEleDraftBillUpdater<?, DraftRecBillNoteDetail, ?> updater;
    /**
     * Keyed by bill id and seeded in the constructor, so every bill has a result even if the bank
     * leaves it out; a duplicate id keeps a single entry.
     */
    private final Map<Long, NoteResult> result = new LinkedHashMap<>();
    /** 提交前的批次号与交易状态，请求未被受理时恢复 */
    private final Map<Long, Object[]> before = new HashMap<>();

    /**
     * @param subBizType 业务类型（ElcDraftBillOpEnum 的值）
     * @param bills 电票
     * @param updater 受理结果回写（收票或付票电票）
     */
    public EleDraftBillOpServiceImpl(String subBizType, List<DynamicObject> bills, IEleDraftBillUpdater<?, DraftRecBillNoteDetail, ?> updater) {
        this.subBizType = subBizType;
        this.bills = bills;
        this.updater = updater;
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.put(bill.getLong("id"), noteResult);
        }
    }

    @Override
    public boolean validate() {
        // The helper receives the same NoteResult objects that getEBResult later returns, so any
        // status it sets on them carries through. Only the first bill's company is checked, and an
        // empty list throws.
        return EleBillCommonHelper.isCorrectTimeToEB(new ArrayList<>(result.values()),
                bills.get(0).getDynamicObject("company").getLong("id"));
    }

    /**
     * 编批次号，电票置为银企处理中
     */
    @Override
    public void beforeRequest() {
        // One id shared by the whole batch; the pay-bill batch sync later compares each bill's
        // batchseqid with the batch number in the reply.
        String batchSeqId = String.valueOf(DB.genGlobalLongId());
        for (DynamicObject bill : bills) {
            // The snapshot order is batchseqid, prebatchseqid, ebstatus, tradetype, and rollback
            // reads the array by these positions, so both places must change together.
            before.put(bill.getLong("id"), new Object[]{bill.get("batchseqid"), bill.get("prebatchseqid"), bill.get("ebstatus"), bill.get("tradetype")});
            // Copied before batchseqid is overwritten; otherwise the previous batch number would
            // be lost.
            bill.set("prebatchseqid", bill.getString("batchseqid"));
            bill.set("batchseqid", batchSeqId);
            bill.set("tradetype", subBizType);
            bill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
        }
        // Saved before the request is sent, so the processing state is persisted even if the call
        // never returns.
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        logger.info("EleDraftBillOpServiceImpl.beforeRequest subBizType = {},batchSeqId = {},size = {}", subBizType, batchSeqId, bills.size());
    }

    /**
     * 请求未被银行受理：电票恢复提交前的批次号与状态
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        logger.info("EleDraftBillOpServiceImpl.rollback " + errMsg);
        for (DynamicObject bill : bills) {
            // Null when beforeRequest did not record this bill, in which case its fields are left
            // as they are.
            Object[] old = before.get(bill.getLong("id"));
            if (old != null) {
                bill.set("batchseqid", old[0]);
                bill.set("prebatchseqid", old[1]);
                bill.set("ebstatus", old[2]);
                bill.set("tradetype", old[3]);
            }
        }
        // Every bill in the list is saved again, whether or not it was restored.
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        for (NoteResult noteResult : result.values()) {
            // ROLLBACK marks the batch as never accepted, which differs from the ERROR code set
            // when the bank rejects it.
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * 银行拒绝整批请求：电票交易失败
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        logger.info("EleDraftBillOpServiceImpl.handleEBException " + errMsg);
        for (DynamicObject bill : bills) {
            // Batch number and trade type stay as stamped; only the status and bank message show
            // the rejection.
            bill.set("ebstatus", EbStatus.BANK_FAIL.getName());
            bill.set("bankmsg", errMsg);
        }
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * 逐张回写银行的受理结果：受理为成功，拒绝为失败并带银行说明
     */
    @Override
    public void handleResultBody(String resultBody) {
        // Details are mapped straight to DraftRecBillNoteDetail, the detail type the updater
        // takes.
        List<DraftRecBillNoteDetail> details = JSON.parseObject(resultBody).getJSONArray("details").toJavaList(DraftRecBillNoteDetail.class);
        Map<String, DynamicObject> billMap = new HashMap<>(bills.size());
        // Keys are the id as a string because each detailSeqID is looked up as a string.
        bills.forEach(bill -> billMap.put(bill.getString("id"), bill));
        List<DynamicObject> updated = new ArrayList<>(details.size());
        for (DraftRecBillNoteDetail detail : details) {
            DynamicObject bill = billMap.get(detail.getDetailSeqID());
            // Details for bills outside this batch are logged and skipped.
            if (bill == null) {
                logger.info("EleDraftBillOpServiceImpl.handleResultBody detailSeqID = {} is not in request", detail.getDetailSeqID());
                continue;
            }
            updater.operateUpdate(bill, detail);
            updated.add(bill);
            NoteResult noteResult = result.get(bill.getLong("id"));
            // Only an explicit BANK_FAIL status counts as rejected; any other or missing status is
            // treated as accepted. Example: a detail whose ebStatus is null gives SUCCESS.
            if (EbStatus.BANK_FAIL.getName().equals(detail.getEbStatus())) {
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(detail.getBankMsg());
            } else {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }
        }
        // Saves only the bills the bank reported on, in reply order.
        TmcDataServiceHelper.save(updated.toArray(new DynamicObject[0]));
        for (NoteResult noteResult : result.values()) {
            // A status that is still null means no detail matched this bill, so it becomes an
            // error.
            if (noteResult.getStatusCode() == null) {
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银行未返回该电票的受理结果。", "EleDraftBillOpServiceImpl_0", "tmc-cdm-business"));
            }
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new EleDraftBillOpRequestBuilder(subBizType, new EleDraftBillBatchRequestDataSource(bills));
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
        return "/kapi/app/note/operateNote";
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
