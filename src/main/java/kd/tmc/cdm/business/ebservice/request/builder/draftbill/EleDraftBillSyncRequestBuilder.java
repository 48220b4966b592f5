/*
 * Builds the sync request for a batch of bills: the account and batch number, then one detail per
 * bill in data-source order.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电票交易同步请求（/kapi/app/note/queryNoteReceivable）：申请账号、批次号，每张电票一条明细（detailSeqID 为电票id、票号、子票区间）
 */
public class EleDraftBillSyncRequestBuilder implements IEBRequestBuilder {

    private final EleDraftBillBatchRequestDataSource dataSource;

    public EleDraftBillSyncRequestBuilder(EleDraftBillBatchRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String buildRequestBody() {
        // An ordered object keeps keys in insertion order.
        JSONObject request = new JSONObject(true);
        request.put("acct", dataSource.getAcct());
        request.put("batchSeqId", dataSource.getBatchSeqId());
        JSONArray details = new JSONArray();
        for (DynamicObject bill : dataSource.getBills()) {
            JSONObject detail = new JSONObject(true);
            // The bill id serves as the detail sequence, so the reply's details can be matched
            // back to bills.
            detail.put("detailSeqID", bill.getString("id"));
            detail.put("billNo", bill.getString("billno"));
            detail.put("subRange", bill.getString("subrange"));
            details.add(detail);
        }
        // An empty bill list sends an empty details array.
        request.put("details", details);
        return request.toJSONString();
    }
}
