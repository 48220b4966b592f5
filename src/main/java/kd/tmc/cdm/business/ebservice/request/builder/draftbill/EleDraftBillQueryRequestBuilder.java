/*
 * Builds the draft detail query body by converting the query bean to JSON and overlaying the
 * account, currency, category, batch sequence and note number from the query info.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;

/**
 * 电票明细查询请求（/kapi/app/note/queryNoteDetail）：查询报文体加上查询账号、币种、查询类别、查询批次号，按票号查询时带票号
 */
public class EleDraftBillQueryRequestBuilder implements IEBRequestBuilder {

    private final DraftBillQueryRequestBody body;
    private final EleDraftBillQueryInfo queryInfo;
    /**
     * Stays null unless setNoteNo is called before building, for queries by note number.
     */
    private String noteNo;

    public EleDraftBillQueryRequestBuilder(DraftBillQueryRequestBody body, EleDraftBillQueryInfo queryInfo) {
        this.body = body;
        this.queryInfo = queryInfo;
    }

    /** 按票号查询时的票号 */
    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    @Override
    public String buildRequestBody() {
        // Keys set after this replace same-named fields from the body.
        JSONObject request = (JSONObject) JSON.toJSON(body);
        request.put("acct", queryInfo.getAcct());
        request.put("currency", queryInfo.getCurrencyNumber());
        request.put("bizSubType", queryInfo.getBizSubType());
        request.put("queryBatchSeq", queryInfo.getQueryBatchSeq());
        request.put("noteNo", noteNo);
        return request.toJSONString();
    }
}
