/*
 * Asks the bank to compute discount interest and net payment for a group of electronic bills
 * without changing them. validate checks the bank-call time window for the first bill's company,
 * and getRequestBuilder packs all bills into one batch under the discount operation value. The
 * reply's details become the result list; on every failure path, fail builds one error row per
 * bill instead. The list belongs to this instance and is cleared at the start of each fill, so it
 * holds only the last outcome.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 获取贴现计算明细：按电票的本次贴现金额、贴现利率与业务日期向银行试算贴现利息与实付金额，每张电票一条明细
 */
public class EleDraftBillDiscountCalServiceImpl implements IEBService<List<EleBillDiscountCalDetail>> {

    private final List<DynamicObject> bills;
    private final List<EleBillDiscountCalDetail> result = new ArrayList<>();

    public EleDraftBillDiscountCalServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
    }

    @Override
    public boolean validate() {
        List<NoteResult> checks = new ArrayList<>();
        checks.add(new NoteResult());
        // Only the first bill's company is checked, so an empty bill list throws here. The single
        // seeded NoteResult is the slot whose error message is read back when the check fails.
        if (EleBillCommonHelper.isCorrectTimeToEB(checks, bills.get(0).getDynamicObject("company").getLong("id"))) {
            return true;
        }
        fail(checks.get(0).getErrMsg());
        return false;
    }

    @Override
    public void beforeRequest() {
        // 试算不改动电票
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        fail(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        fail(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Cleared first so a second call does not append to earlier details or to error rows
        // written by fail.
        result.clear();
        JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
        // A missing details array leaves the result empty instead of throwing.
        for (int i = 0; details != null && i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            // detailSeqID is read as the bill id, the same value fail takes from each bill's id.
            detail.setBillId(d.getLong("detailSeqID"));
            detail.setBillNo(d.getString("billNo"));
            detail.setAmount(d.getBigDecimal("amount"));
            detail.setRate(d.getBigDecimal("rate"));
            // getIntValue gives 0 when days is absent, while the BigDecimal fields stay null.
            detail.setDays(d.getIntValue("days"));
            detail.setInterest(d.getBigDecimal("interest"));
            detail.setDiscountAmount(d.getBigDecimal("discountAmount"));
            detail.setErrMsg(d.getString("errMsg"));
            result.add(detail);
        }
    }

    /** 每张电票一条带错误信息的明细 */
    private void fail(String errMsg) {
        // Replaces any earlier rows so the list holds exactly one error row per bill.
        result.clear();
        for (DynamicObject bill : bills) {
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setBillId(bill.getLong("id"));
            detail.setBillNo(bill.getString("billno"));
            detail.setErrMsg(errMsg);
            result.add(detail);
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Reuses the operation request builder with the discount operation value; the separate
        // endpoint comes from getServiceUrl.
        return new EleDraftBillOpRequestBuilder(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue(), new EleDraftBillBatchRequestDataSource(bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<EleBillDiscountCalDetail> getEBResult() {
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryDiscountCal";
    }

    public Long getBankCateId() {
        // The bank category comes from the first bill's applicant account only.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
