/*
 * Serializes a batch of draft bills into one operation request body. Header values come from the
 * batch data source, and each bill becomes one ordered detail object. The same layout carries
 * every operation type, so issue-registration fields are built for every bill. The detail id is
 * the bill id, which lets replies be matched back to bills.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电票业务操作请求（/kapi/app/note/operateNote，贴现试算 /kapi/app/note/queryDiscountCal 同样的报文）：
 * 申请账号、业务类型（ElcDraftBillOpEnum 的值）、批次号，每张电票一条明细：电票id、票号、子票区间、本次交易金额、
 * 交易对手、利率、结算与清算方式、备注；出票登记另带出票人、收款人、承兑人、出票日、到期日、币种、可转让与自动收票标记
 */
public class EleDraftBillOpRequestBuilder implements IEBRequestBuilder {

    /**
     * The operation code is sent as bizSubType and is not checked here.
     */
    private final String subBizType;
    /**
     * Supplies the account, batch number, draft type and the bills, in the order their details are
     * written.
     */
    private final EleDraftBillBatchRequestDataSource dataSource;

    public EleDraftBillOpRequestBuilder(String subBizType, EleDraftBillBatchRequestDataSource dataSource) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
    }

    @Override
    public String buildRequestBody() {
        // An ordered object, so keys appear in insertion order.
        JSONObject request = new JSONObject(true);
        request.put("acct", dataSource.getAcct());
        request.put("bizSubType", subBizType);
        request.put("batchSeqId", dataSource.getBatchSeqId());
        request.put("draftType", dataSource.getDraftType());
        JSONArray details = new JSONArray();
        for (DynamicObject bill : dataSource.getBills()) {
            JSONObject detail = new JSONObject(true);
            // The bill id serves as the detail sequence, so each reply detail can be matched to
            // its bill.
            detail.put("detailSeqID", bill.getString("id"));
            detail.put("billNo", bill.getString("billno"));
            detail.put("subRange", bill.getString("subrange"));
            detail.put("isNewECDS", isNewECDS(bill));
            detail.put("draftType", bill.getString("drafttype"));
            BigDecimal locAmt = bill.getBigDecimal("locamt");
            // Sends the trade amount when positive, otherwise the face amount, without trailing
            // zeros; e.g. locamt 0 and amount 5000.00 sends "5000".
            detail.put("amount", (locAmt.signum() > 0 ? locAmt : bill.getBigDecimal("amount")).stripTrailingZeros().toPlainString());
            detail.put("oppAccName", bill.getString("oppaccname"));
            detail.put("oppAccNo", bill.getString("oppaccno"));
            detail.put("oppBankName", bill.getString("oppbankname"));
            detail.put("oppCnapsCode", bill.getString("oppcnapscode"));
            detail.put("rate", bill.getString("discountrate"));
            detail.put("settleWay", bill.getString("settleway"));
            detail.put("clearType", bill.getString("cleartype"));
            // Dates are sent as yyyyMMdd.
            detail.put("bizDate", DateUtils.formatString(bill.getDate("bizdate"), "yyyyMMdd"));
            detail.put("remark", bill.getString("traderemarks"));
            // 出票要素（出票登记）
            detail.put("drawerAccName", bill.getString("issueticketertext"));
            detail.put("drawerAccNo", bill.getString("issueticketacctext"));
            detail.put("drawerBankName", bill.getString("issueticketbanktext"));
            detail.put("drawerCnapsCode", bill.getString("issueticketbankno"));
            detail.put("payeeAccName", bill.getString("collectionertext"));
            detail.put("payeeAccNo", bill.getString("collectionacctext"));
            detail.put("payeeBankName", bill.getString("collectionbanktext"));
            detail.put("payeeCnapsCode", bill.getString("collectionbankno"));
            detail.put("acceptorAccName", bill.getString("promisertext"));
            detail.put("acceptorAccNo", bill.getString("promiseracctext"));
            detail.put("acceptorBankName", bill.getString("promiserbanktext"));
            detail.put("acceptorCnapsCode", bill.getString("promiserbankno"));
            detail.put("issueDate", DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.put("dueDate", DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            DynamicObject currency = bill.getDynamicObject("currency");
            // Sends the currency number, or null when no currency is set.
            detail.put("currency", currency == null ? null : currency.getString("number"));
            // istransfer 0：不得转让（EM01）
            detail.put("transferFlag", "0".equals(bill.getString("istransfer")) ? "EM01" : "EM00");
            // The boolean field is mapped to "1" or "0".
            detail.put("autoReceive", bill.getBoolean("autoreceive") ? "1" : "0");
            details.add(detail);
        }
        // Details are attached after the loop; an empty bill list sends an empty array.
        request.put("details", details);
        return request.toJSONString();
    }

    /** 接口类型：电票上有则用之，否则按票据状态与子票区间判断，可分包的票按新一代票据 */
    private static String isNewECDS(DynamicObject bill) {
        // A stored interface type is sent as is.
        String interfaceType = bill.getString("interfacetype");
        if (EmptyUtil.isNoEmpty(interfaceType)) {
            return interfaceType;
        }
        String isNew = EleDraftHelper.isNewECDs(bill.getString("notestatus"), bill.getString("subrange"));
        // Otherwise a splittable bill is always treated as new-generation; for other bills the
        // helper decides from note status and sub-range.
        return bill.getBoolean("grdbag") ? EleDraftIsNewECDS.NEW.getValue() : isNew;
    }
}
