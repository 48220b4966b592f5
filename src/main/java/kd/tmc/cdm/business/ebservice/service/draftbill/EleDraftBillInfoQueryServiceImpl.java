/*
 * Queries one electronic bill's face information by reusing the parent query service and adding
 * the bill number to its request.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 按票号查询单张电票的票面信息（查询类别 info，查询信息的 obj 为电票）：与电票明细查询相同，请求中带电票的票号，
 * 结果经 EleDraftBillUpdater.queryUpdate 回写本地电票
 */
public class EleDraftBillInfoQueryServiceImpl extends EleDraftBillQueryServiceImpl {

    private final EleDraftBillQueryInfo queryInfo;

    public EleDraftBillInfoQueryServiceImpl(EleDraftBillQueryInfo queryInfo) {
        super(queryInfo);
        this.queryInfo = queryInfo;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The cast relies on the parent returning an EleDraftBillQueryRequestBuilder; any other
        // builder type throws ClassCastException here.
        EleDraftBillQueryRequestBuilder builder = (EleDraftBillQueryRequestBuilder) super.getRequestBuilder();
        // queryInfo.getObj() must be non-null and carry billno.
        builder.setNoteNo(queryInfo.getObj().getString("billno"));
        return builder;
    }
}
